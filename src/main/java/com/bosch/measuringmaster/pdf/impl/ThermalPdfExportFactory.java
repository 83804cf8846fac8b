package com.bosch.measuringmaster.pdf.impl;

import android.content.Context;

import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;

public class ThermalPdfExportFactory extends PicturePdfExportBaseFactory
{
	/**
	 * Context kept from construction; the drawing helpers use it instead of the per-call context
	 * argument.
	 */
	private Context mContext;

	public ThermalPdfExportFactory(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public int addThermalImagePage(PDF pdf, PictureModel image, Context context, boolean bnotes, Font font, String language, int pageCounter,boolean bTxtNotes, boolean bTodos) throws Exception	
	{
		return addNewPage(pdf, image, context, bnotes, font, language, pageCounter,bTxtNotes,bTodos);
	}

	public int addNewPage(PDF pdf, PictureModel image, Context context, boolean bnotes, Font font, String language, int pageCounter,boolean bTxtNotes,boolean bTodos) 
	{
		try 
		{
			// Set first because drawThermalImage and the page-number text read the shared picture
			// field.
			picture = image;
			// check if PageFactory is available
	        AbstractFactory factory = FactoryProvider.getFactory("PAGE");
	        if (factory == null)
	        	return pageCounter;
	        
			PageProvider page = factory.createPageTemplate("THUMB");
			Font headerFont = (font == null) ? mPdfFontMeasurement : font;
			String englishFont = (language == null) ? setEnglishFont : language;
			setPageCounter(pageCounter);
			setFonts(picture);
			// The layout cursor starts at 90 and is passed to the page template.
			mCurrentPosition = 90.0;
			mPdfPage = page.createThumbPage(pageCounter, mCurrentPosition, rgb_GreylightColor, false, headerFont, pdf, "", false);
			// draw picture thermal image. 
			drawThermalImage( pdf);
            //draw temperature scale.
            drawTemperatureScale(headerFont,  mContext);
            drawThermalData(pdf, headerFont, bnotes, englishFont, image, mContext);
            PdfExportUtils.drawText(mPdfPage, "" + getPageCounter(), picture.getThermalHeader(), mPdfPage.getWidth() - 30.0, 588.0, rgb_Black);

			if (!bnotes)
				addNotesAndTodos(pdf, image, headerFont, bTxtNotes, bTodos);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Any exception earlier leaves the counter as it was last set.
		return getPageCounter();
	}

	
	private void drawThermalImage(PDF pdf)
	{
		drawThermalPicture(pdf, finishedNotes, finishedNotes, picture,  mContext);
	}
}
