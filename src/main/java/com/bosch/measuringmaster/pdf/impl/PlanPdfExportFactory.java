package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PdfPageSize;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.pdf.util.PdfScale;
import com.bosch.measuringmaster.pdf.util.PdfSizeInfo;
import com.bosch.measuringmaster.ui.view.PlanBaseView;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PlanPdfExportFactory extends PdfExportBase{
	
	public PlanPdfExportFactory(Context context){
		super(context);
	}
	
	@Override
	public int addPlanPage(PDF pdf,PlanModel planModel ,Context context, boolean bnotes, Font font, String language, int pageCounter,boolean bTxtNotes,boolean bTodos) throws Exception
	{
		try{
	        this.plan = planModel;

	        // check if PageFactory is available
	        AbstractFactory factory = FactoryProvider.getFactory("PAGE");
	        // Without a registered page factory nothing is drawn and the caller's counter comes
	        // back unchanged.
	        if (factory == null)
	        	return pageCounter;
	        
	        PageProvider page = factory.createPageTemplate("SKETCH");
            setPageCounter(pageCounter);
            Font headerFont = (font == null) ? mPdfFontMeasurement : font;
		    String englishFont = (language == null) ? setEnglishFont : language;
            setFonts(plan);            
		    mCurrentPosition = 90.0;
		    String generateTitle = context.getResources().getString(R.string.plans);
			if (plan.isQuickSketch())
			{
				generateTitle = context.getResources().getString(R.string.quick_sketch);
			}
			mPdfPage = page.createSketchPage(pageCounter, mCurrentPosition, rgb_GreylightColor, headerFont, pdf, "", false);			
            // When bnotes is true the plan image and the notes pages are both skipped, leaving
            // only the header, title and page number.
            if (!bnotes)
            	drawPdfPlanImage(pdf, context);            
            // draws the header rect
            PdfExportUtils.drawRectangularBoxTable(20.0, 22.0, 800.0, 35.0, rgb_GreylightColor, mPdfPage);
            // draws the title and plan name
            PdfExportUtils.drawText(mPdfPage, generateTitle + " : ", plan.getThermalHeader(), 30.0, 44.0, rgb_Blue);
            String midtitle = truncate(plan.getName(), 100);
            Rect textBounds = calculateBounds(generateTitle + " : ");
            // The name starts past the measured title width plus a quarter of that width and 35
            // points, so a 100-point title puts it at 160.
            PdfExportUtils.drawText(mPdfPage, midtitle, plan.getThermalHeader(), textBounds.width() + 30 + textBounds.width()/4 + 5, 44.0, rgb_Black);            
            // The page number sits 30 points in from the right edge at a fixed y of 588.
            PdfExportUtils.drawText(mPdfPage, "" + getPageCounter(), plan.getThermalHeader(), mPdfPage.getWidth() - 30.0, 588.0, rgb_Black);
            
            if (!bnotes){
            	mCurrentPosition += 12.0;
            	//draws plan notes pages
            	addNotesAndTodos(pdf, plan, headerFont, getPageCounter(), bTxtNotes, bTodos);
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	    // The counter is read back after the try, so a failure anywhere above still returns
	    // whatever count was last set, never an exception.
	    return getPageCounter();
	}
	
	/**
	 * The pagenumber argument is not used; the current page counter is read again for each notes
	 * page.
	 */
	private void addNotesAndTodos(PDF pdf, PlanModel plan,  Font headerFont, int pagenumber, boolean bTxtNotes, boolean bTodos){
		ArrayList<NoteModel> lstTextNotes = new ArrayList<NoteModel>();
		ArrayList<NoteModel> lstTodos = new ArrayList<NoteModel>();

		if (plan != null){
			for (NoteModel note : plan.getAllNotes())
			{
				if (note.getNoteType() == NoteType.Text)
				{
					lstTextNotes.add(note);
				}
				else if (note.getNoteType() == NoteType.Todos)
				{
					lstTodos.add(note);
				}
			}

			// loads the plan thumbnail path
			Path thumbPath = new Path();
			plan.getThumbnailPath(thumbPath);
			mCurrentPosition += 20.0;
			// draws the text notes pdf page
			if (lstTextNotes.size() > 0 && bTxtNotes)
				addTextNotePages(pdf, plan.getAllNotes(), thumbPath, headerFont, getPageCounter(), "PLAN", null, null,bTxtNotes,bTodos);
			// draws the todo list page
			if (lstTodos.size() > 0 && bTodos)
				addTodoNotePages(pdf, plan.getAllNotes(), thumbPath, headerFont, getPageCounter(), "PLAN", null, null, bTxtNotes, bTodos);
		}
	}
	
	private void drawPdfPlanImage(PDF pdf, Context context)
	{
		// renders the plan model into a high resolution bitmap and places it on the pdf page
		
		try
		{
		// gets shared objects and variables
		rect = new RectF();
		this.size = new CGSize();
		thumbPath = new Path();
		transform = new Matrix();
		
		// calculates the pdf size and rectangular borders		
		sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(PdfPageSize.A4);
		
		// init the basic drawing brushes.
		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setStyle(Paint.Style.FILL);
		
		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setStyle(Paint.Style.STROKE);
		
		AssetManager assets = context.getAssets();
		boschRegularFont = Typeface.createFromAsset(assets, "fonts/bosan03l.ttf");
		
		paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTypeface(boschRegularFont);
		paintText.setTextAlign(Paint.Align.LEFT);
		
		// calculates the maximum supported resolution to avoid out of memory errors
		int desiredDPI = 300;
		double scaleToSize = sizeInfo.getScaleForDPI(desiredDPI);
		int lWidth = (int) (sizeInfo.pageSize.getWidth() * scaleToSize);
		int lHeight = (int) (sizeInfo.pageSize.getHeight() * scaleToSize);
		
		try
		{
			// creates the pdf page image buffer, if it fails drop the image resolution
			bitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
			pdfCanvas = new Canvas(bitmap);
			pdfCanvas.drawColor(Color.WHITE);
		}
			catch (OutOfMemoryError e){
			desiredDPI = 150;
			scaleToSize = sizeInfo.getScaleForDPI(desiredDPI);
			lWidth = (int) (sizeInfo.pageSize.getWidth() * scaleToSize);
			lHeight = (int) (sizeInfo.pageSize.getHeight() * scaleToSize);
			
			bitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
			pdfCanvas = new Canvas(bitmap);
			pdfCanvas.drawColor(Color.WHITE);
		}

		// From here on the canvas works in millimetres, so all later sizes, stroke widths and text
		// sizes are in mm.
		double worldToDPI = sizeInfo.pxPmm * scaleToSize;
		// translate the canvas to this printable area, this configuration step is done only once.
		pdfCanvas.scale((float)worldToDPI, (float)worldToDPI);
		MathUtils.CGRectMake(rect, sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM, sizeInfo.widthInMM,sizeInfo.heightInMM);
		pdfCanvas.clipRect(rect);
		
		pdfCanvas.translate(sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM);

		// gets the ExportSettings
		Activity activity = MeasuringMasterApp.getActivity();
		expSettings = MeasuringMasterApp.getSettingsManager(activity).getExportSettings();

		// define the image drawing size that ideally should be fit in the A4 pdf page
		float withDrawBoxWidth = 12f;
		
		// 17 mm is kept free for the scale bar at the bottom and 12 mm for margins; the unrotated
		// plan is shifted down by the same 17 mm.
		CGSize size = CGSize.Make(sizeInfo.widthInMM - withDrawBoxWidth, sizeInfo.heightInMM - 17f - withDrawBoxWidth);
		
		// calculates the correct plan model to destination image ratio
		RectF boundsWithExportSettings = plan.getBoundsWithExportSettings(expSettings);
		double ratioX = boundsWithExportSettings.width() / size.getWidth();
		double ratioY = boundsWithExportSettings.height() / size.getHeight();
		final boolean isLandscapeHeadedTab = DeviceUtils.isLandscapeHeadedTab(context);
		// The larger of the two ratios is used so the whole plan fits both width and height of the
		// drawing area.
		PdfScale scale = sizeInfo.scaleFromScaleRatio((float)Math.max(ratioX, ratioY), isLandscapeHeadedTab);
		String scaleString = String.format(Locale.US, "1 : %d  (%s %s)", (int)scale.ratio, sizeInfo.name, context.getString(R.string.print));
		final int color = 0xFF606060;
		// Line
		paintStroke.setStrokeWidth(0.09f);
		// Fill color
		paintFill.setColor(color);
		// Path color
		paintStroke.setColor(color);
		final float lineMarginTop = 1.0f;
		// Scale box height 1,25mm
		final float lineHeight = 1.25f;
		
		// draws the scale line box.
		MathUtils.CGRectMake(rect, 0f, sizeInfo.heightInMM - lineHeight * 2.0f, scale.width * 3.0f, lineHeight * 2.0f);
		pdfCanvas.drawRect(rect, paintStroke);
		drawText(scale.string, rect.centerX(), rect.centerY() - lineMarginTop, boschRegularFont, 1.8f, color);
		drawText(context.getResources().getString(R.string.scale_ratio) + " : " + scaleString, rect.right + 1, rect.centerY() - lineHeight * 2.0f, boschRegularFont, 3.6f, color);
		MathUtils.CGRectMake(rect, 0f, sizeInfo.heightInMM - lineHeight * 2.0f, scale.width, lineHeight * 2.0f);
		pdfCanvas.drawRect(rect, paintFill);    
		MathUtils.CGRectMake(rect, scale.width * 2.0f, sizeInfo.heightInMM - lineHeight * 2.0f, scale.width, lineHeight * 2.0f);
		pdfCanvas.drawRect(rect, paintFill);
		
		// creates the plan view model
		
		planView = new PlanBaseView(activity);
		planView.setDeviceScreenScale(plan.getScreenScale());
		// The view is six times the drawing area; the final 1/6 canvas scale maps it back, so plan
		// coordinates get six times the resolution.
		planView.setSize((float)size.getWidth() * 6.0f, (float)size.getHeight() * 6.0f);
		
		planView.setPlan(plan);
		planView.setExportSettings(expSettings);
		planView.setDisplayMode(DisplayMode.Export);
		planView.setActionMode(PlanActionMode.Draw);
		
		// calculates the translation offset that centers the plan bounds in the drawing area, scaled to plan view units
		float planScale = 6.0f / scale.ratio;
		// Centres the plan: half the unused width in plan units is added after moving the left
		// bound to zero, then everything is scaled by 6 / ratio.
		float translationXmm = (float) ((-boundsWithExportSettings.left) + (size.getWidth() * scale.ratio - boundsWithExportSettings.width()) / 2.0) * planScale;
		float translationYmm = (float) ((-boundsWithExportSettings.top) + (size.getHeight() * scale.ratio - boundsWithExportSettings.height()) / 2.0) * planScale;
     
	    rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		planView.setTranslation(planScale * planView.getScreenScale(), translationXmm, translationYmm);
		
		// rotates the plan according to its preview rotation
		pdfCanvas.rotate(-plan.getPreviewRotationAngle());
		// Only 0, 90, -90 and 180 degrees get an offset; other angles are rotated but not shifted
		// back onto the page.
		if (plan.getPreviewRotationAngle() == 0 ){
			pdfCanvas.translate(0, 17f);
		}else if(plan.getPreviewRotationAngle() == 90){
			pdfCanvas.translate(-((int)sizeInfo.pageSizeInMM.getHeight() + 6 + sizeInfo.pageBorderInMM+30),41);
		}else if(plan.getPreviewRotationAngle() == -90){
			pdfCanvas.translate(-30,-((int)sizeInfo.pageSizeInMM.getHeight() + 6 + sizeInfo.pageBorderInMM));
		}else if(plan.getPreviewRotationAngle() == 180){
			pdfCanvas.translate(-(int)sizeInfo.pageSizeInMM.getWidth(),-(int)sizeInfo.pageSizeInMM.getHeight() + 6 + sizeInfo.pageBorderInMM);
		}

		double planScaleRatio = 1.0 / 6.0;
		pdfCanvas.scale((float)planScaleRatio, (float)planScaleRatio);

		// draw the plan using the desired bitmap resolution
		planView.drawPlan(pdfCanvas);
		
        // The same cache file name is reused on every export, so each plan overwrites the previous
        // image.
        File  tempFile = new File(context.getCacheDir(), "plan.jpeg");
        // Compressing the bitmap and writing it to the path that is just opened for write
	    FileOutputStream fos = new FileOutputStream(tempFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);  
        fos.flush();
        fos.close();
        
        FileInputStream fis = new FileInputStream(tempFile);
	    Image im = new Image(pdf, fis, ImageType.JPG);

	    if (tempFile.exists()) {
	        BitmapFactory.Options checkSize= new BitmapFactory.Options();
	        checkSize.inJustDecodeBounds = true;
	        checkSize.inDither = false;
	        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), checkSize);
	        checkSize.inJustDecodeBounds = false;

		    im.setPosition(0, 0);
		 	// The bitmap is at desiredDPI; scaling by 70/dpi keeps the printed size fixed
		 	// whichever resolution was reached, e.g. 70/300 at full quality.
		 	im.scaleBy(70f / (float)desiredDPI);
	 	    // offset the y pos with the final image height;
	 	    im.drawOn(mPdfPage);
	 	    // The next content is placed below the image with a 24-point gap.
	 	    mCurrentPosition +=  (double)im.getHeight() + 24;
	        
	        fis.close();
	    } 	        
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
	
	/** 
	* Draws text onto the pdf canvas.
	* 
	* @param text - the text that will be drawn
	* @param x - the X coordinate of the origin of the text being drawn
	* @param y - the Y coordinate of the top of the text being drawn
	* @param typeface - the @see {@link Typeface} (character font) to use when drawing this text
	* @param textScale - the text size, in mm
	* @param colorInt - the color to use when drawing this text
	* @returns the text's horizontal width after drawing
	*/
	private float drawText(String text, float x, float y, Typeface typeface, float textScale, int colorInt){
		if (text != null){
			return drawText(text, x, y, typeface, textScale, colorInt, Paint.Align.LEFT);
		}
		return 0f;
	}
	
	private float drawText(String text, float x, float y, Typeface typeface, float textScale, int colorInt, Paint.Align textAlign){
		pdfCanvas.save();
		// Text is drawn at 100 times its size on a 1/100 scaled canvas, since millimetre-sized
		// fonts would be too small for the paint to render accurately.
		float toMM = 1f/100.0f;
		pdfCanvas.scale(toMM, toMM);
		
		paintText.setTextSize(textScale * 100.0f);
		paintText.setTextAlign(textAlign);
		paintText.setTypeface(typeface);
		paintText.setColor(colorInt);
		// The y passed in is the top of the text, so the text size is added to reach the baseline.
		pdfCanvas.drawText(text,x * 100.0f,(y + textScale) * 100.0f,paintText);
		
		pdfCanvas.restore();
		return paintText.measureText(text)/100.0f;
	}
	
	public void setFonts(PlanModel plan){
		// An existing header font on the plan is kept; it is only filled in when missing and a
		// project-name font exists.
		if (plan.getThermalHeader() == null && mPdfFontProjectName != null)
			plan.setThermalHeader(mPdfFontProjectName);
	}
}
