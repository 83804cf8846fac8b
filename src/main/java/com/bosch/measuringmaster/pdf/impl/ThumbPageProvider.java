/*
 * Builds a thumbnail page through the base createPage, then for a reference-coding protocol adds a
 * boxed table; exceptions are printed and the page, possibly null, is returned.
 */
package com.bosch.measuringmaster.pdf.impl;

import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class ThumbPageProvider extends PageProviderBase {


	@Override
	public Page createThumbPage(int refGroup,
			double currentPosition, int[] BG_COLOR, boolean refCodingProtocol, Font font, PDF pdf,String header, boolean withHatchBox) {
		Page page = null;
		try {
			
			
			page = createPage(refGroup, currentPosition, BG_COLOR, font, pdf,header, withHatchBox);

			if (refCodingProtocol && page!=null) {
				// The box starts at the page's horizontal midpoint and ends 22 points short of the
				// right edge.
				PdfExportUtils.drawRectangularBoxTable(page.getWidth()/2.0, 55.0, page.getWidth()/2.0-25.0+3.0, page.getHeight()-40.0-35.0, BG_COLOR, page);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return page;
	}


}
