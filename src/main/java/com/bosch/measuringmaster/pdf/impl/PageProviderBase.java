/*
 * Builds PDF pages for the export: createPage makes a new A4 landscape page, optionally draws the
 * title bar in the given colour, and writes a non-empty project name in blue at the top left. The
 * tabular, sketch and thumbnail page methods return null in this class.
 */
package com.bosch.measuringmaster.pdf.impl;

import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.A4;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class PageProviderBase implements PageProvider {
    final int[] rgb_Black = {0, 0, 0};
    final int[] rgb_BlueTitle = {0, 73, 134};
    final int[] rgb_White = {255, 255, 255};
    /**
     * Last page created. It is returned by createPage.
     */
    private Page mPage;

    @Override
    public Page createPage(int pageCounter, double mCurrentPosition, int[] rgb, Font mPdfFontTitle, PDF mPDF, String projectName, boolean drawBg) throws Exception {
        // If the Page constructor throws, the error is printed and mPage keeps the previous page,
        // or null on the first call.
        try {
            this.mPage = new Page(mPDF, A4.LANDSCAPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (drawBg) {
            PdfExportUtils.drawRectangularBoxTable(20.0d, 22.0d, 800.0d, 35.0d, rgb, this.mPage);
        }
        // The name is drawn only when it is non-null and non-empty.
        if (projectName != null && (!projectName.equals("") || !projectName.isEmpty())) {
            PdfExportUtils.drawText(this.mPage, projectName, mPdfFontTitle, 30.0d, 42.0d, this.rgb_BlueTitle);
        }
        return this.mPage;
    }

    @Override
    public Page createTabularPage(int mPageCounter, double mCurrentPosition, int[] pdfTitleColor, Font mPdfFontTitle, PDF mPDF, String projectName, String reportName, Font mPdfFontLeftPageName, boolean drawBg) {
        return null;
    }

    @Override
    public Page createSketchPage(int pageCounterSketch, double counterSketch, int[] mRgb_BlueLight, Font mPdfFontLeftPageName, PDF mPDF, String projectName, boolean b) {
        return null;
    }

    @Override
    public Page createThumbPage(int mPageCounter, double mCurrentPosition, int[] pdfTitleColor, boolean drawRec, Font mPdfFontTitle, PDF mPDF, String reportName, boolean drawBG) {
        return null;
    }
}
