/*
 * Builds a tabular page in two steps. The inherited createPage first lays out the base page.
 * drawTable then paints a blue title bar with white header text at the given vertical position.
 * Exceptions are printed and swallowed, so the result may be null.
 */
package com.bosch.measuringmaster.pdf.impl;

import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class TabularPageProvider extends PageProviderBase {
	
	@Override
	public Page createTabularPage(int pagecount, double position, int[] rgbvalues, Font font, PDF pdf, 
			String actualSubTitleText, String tabularHeaderTitle, Font headerFont, boolean borderline)
	{
		Page page = null;
		try 
		{
			page = this.createPage(pagecount, position, rgbvalues, font,  pdf, actualSubTitleText, borderline);
			// Runs only when createPage did not throw. A failure inside drawTable is caught there,
			// so the page is still returned.
			drawTable(position, page, tabularHeaderTitle, headerFont);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return page;
	}
	
	private void drawTable(double position, Page page, String tableHeaderTitle, Font font){
		try 
		{
			PdfExportUtils.drawRectangularBox(50.0, position, 750.0, 30.0, rgb_BlueTitle, page);
			PdfExportUtils.drawText(page, tableHeaderTitle, font, 60.0, position + 20.0, rgb_White);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
