package com.bosch.measuringmaster.pdf.util;

import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF whose pages all stay open for drawing until the document is closed. pdfjet writes out a
 * page's content as soon as the next page is added; the project export draws its table of contents
 * on the first pages after all section pages exist, so the pages are handed on only at close, in
 * the order they were made.
 */
public class DeferredPagesPDF extends PDF {

    private final List<Page> openPages = new ArrayList<>();

    public DeferredPagesPDF(OutputStream os) throws Exception {
        super(os);
    }

    @Override
    public void addPage(Page page) {
        // Only collected here, so pdfjet gets no page before close and every page stays open for
        // drawing.
        openPages.add(page);
    }

    @Override
    public void close() throws Exception {
        // Pages are handed on in creation order, which keeps the page order of the document.
        for (Page page : openPages) {
            super.addPage(page);
        }
        // Cleared so that a second close adds no page twice.
        openPages.clear();
        super.close();
    }
}
