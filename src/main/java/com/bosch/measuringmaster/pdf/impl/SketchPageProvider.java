/*
 * Builds sketch pages by calling the inherited createPage and printing, then swallowing, any
 * exception it throws.
 */
package com.bosch.measuringmaster.pdf.impl;

import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class SketchPageProvider extends PageProviderBase {
	
	@Override
	public Page createSketchPage(int pagecount, double position, int[] rgbvalues, Font font, PDF pdf, String actualSubTitleText, boolean borderline)
	{
		Page page = null;
		try 
		{
			page = this.createPage(pagecount, position, rgbvalues, font,  pdf, actualSubTitleText, borderline);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// A null result here means createPage threw.
		return page;
	}
}
