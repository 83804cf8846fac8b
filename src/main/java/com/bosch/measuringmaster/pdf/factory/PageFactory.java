/*
 * Maps a page-template name to a new page provider; it only hands out page templates, so its
 * export-content method returns null for every input.
 */
package com.bosch.measuringmaster.pdf.factory;

import android.content.Context;

import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.impl.SketchPageProvider;
import com.bosch.measuringmaster.pdf.impl.TabularPageProvider;
import com.bosch.measuringmaster.pdf.impl.ThumbPageProvider;

public class PageFactory extends AbstractFactory {

	@Override
	public PdfExport createExportContent(String contentType, Context context) {
		return null;
	}

	@Override
	public PageProvider createPageTemplate(String contentType) {

		// A null name returns null before equalsIgnoreCase is called, so a missing type never
		// throws here.
		if (contentType == null) {
			return null;
		}

		// Matching ignores case, so "sketch" and "Sketch" both give a SketchPageProvider; any
		// other name falls through to null.
		if (contentType.equalsIgnoreCase("SKETCH")) {
			return new SketchPageProvider();
		} else if (contentType.equalsIgnoreCase("THUMB")) {
			return new ThumbPageProvider();
		} else if (contentType.equalsIgnoreCase("TABULAR")) {
			return new TabularPageProvider();
		}

		return null;
	}
}
