package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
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
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PdfPageSize;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.pdf.util.PdfScale;
import com.bosch.measuringmaster.pdf.util.PdfSizeInfo;
import com.bosch.measuringmaster.ui.view.WallBaseView;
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

public class WallPdfExportFactory extends PdfExportBase{

	/**
	 * Only addWallPage assigns this, not the constructor, so validateForPlanOrWall and the title
	 * lookup depend on addWallPage having run first.
	 */
	Context mContext;

	public WallPdfExportFactory(Context context)
	{
		super(context);
	}


	@Override
	public int addWallPage(PDF pdf,Context context,boolean refCodingProtocol, Font font,WallModel wall, WallSideModel wallSide,int pageNumber, PlanModel plan,Path path,boolean textNotes,boolean todoNotes) throws Exception  {	

		this.wall=wall;
		mContext = context;
		
		// With no page factory nothing is drawn and the incoming page number is returned
		// unchanged.
		AbstractFactory sketchFactory = FactoryProvider.getFactory("PAGE");
		if (sketchFactory != null) {

			PageProvider amb = sketchFactory.createPageTemplate("SKETCH");
			setPageCounter(pageNumber);

			Font planFont;

			// A null font falls back to the measurement font held by the base class.
			if(font==null) {
				planFont = mPdfFontMeasurement;
			}
			else {
				planFont = font;
			}
			setFonts(this.wall);

			// Starting vertical offset for content; drawPdfWallImage and addNotesAndTodos advance
			// it.
			mCurrentPosition=90.0;
			mPdfPage = amb.createSketchPage(pageNumber, mCurrentPosition, rgb_GreylightColor, planFont, pdf, "", false);


			// In reference-coding mode the page gets only the header, with no wall image and no
			// notes.
			if(!refCodingProtocol)
				drawPdfWallImage(pdf, wallSide, path,plan);





			{
				String temp=validateForPlanOrWall(plan,this.wall);



				// An 800-wide grey band at (20, 22) sits behind the label and title, which are
				// drawn at y 44.
				PdfExportUtils.drawRectangularBoxTable(20.0, 22.0, 800.0, 35.0, rgb_GreylightColor, mPdfPage);


				PdfExportUtils.drawText(mPdfPage, temp+" : ", this.wall.getThermalHeader(), 30.0, 44.0, rgb_Blue);

				String str;
				String truncatedProjectTitle =  truncate(this.wall.getName(), 100);
				// An empty wall name falls back to the plan name plus the change-view string, or
				// to the empty truncated name when there is no plan.
				if((!this.wall.getName().isEmpty() && !this.wall.getName().equals("")))
					str=truncatedProjectTitle;
				else {
					if(plan!=null)
						str=plan.getName() + " - "+ mContext.getResources().getString(R.string.change_view);
					else
						str=truncatedProjectTitle;
				}

				// The title x is derived from the label width w as w + 30 + w/4 + 5 (integer
				// division), so a 100-pixel label puts the title at 160.
				android.graphics.Rect newSize =calculateBounds(temp + " : ");
				int width=newSize.width();

				PdfExportUtils.drawTextProjectOverview(false,mPdfPage, str, this.wall.getThermalHeader(), width+30 + width/4+5, 44.0, rgb_Black,mContext);


				// The page number goes at the bottom right, 30 points in from the right edge, at y
				// 588.
				PdfExportUtils.drawText(mPdfPage, getPageCounter()+"", this.wall.getThermalHeader(), mPdfPage.getWidth()-30.0, 588.0, rgb_Black);

			}


			// Notes are appended only when exporting a side other than First; the returned counter
			// then includes any note pages.
			if(!refCodingProtocol)
				if(!wallSide.getWallSide().equals(WallSideSelection.First))
					addNotesAndTodos(pdf, this.wall, planFont, getPageCounter(), wallSide, plan,path,textNotes,todoNotes);

			return getPageCounter();
		}


		return pageNumber;
	}

	/**
	 * Rasterises at 300 dpi, or at 150 dpi after an out-of-memory error, onto a white A4 bitmap.
	 * It writes the bitmap to the cache as a JPEG and places it at the page origin. Any Exception
	 * is printed and leaves the page without the image.
	 */
	private void drawPdfWallImage(PDF pdf, WallSideModel wallSide, Path path,PlanModel plan) {
		try{
			rect=new   RectF();
			size=new    CGSize();
			thumbPath=new Path();
			transform=new Matrix();

			sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(PdfPageSize.A4);

			paintFill=new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFill.setStyle(Paint.Style.FILL);

			paintStroke=new Paint(Paint.ANTI_ALIAS_FLAG);
			paintStroke.setStyle(Paint.Style.STROKE);

			boschRegularFont=Typeface.createFromAsset(context.getAssets(),"fonts/bosan03l.ttf");

			paintText=new TextPaint(Paint.ANTI_ALIAS_FLAG);

			paintText.setTypeface(boschRegularFont);
			paintText.setTextAlign(Paint.Align.LEFT);
			float pageWidth,pageHeight,lineWidth,lineHeight,fontSize;
			float dpi=300.0f;

			double maxScale = sizeInfo.getScaleForDPI(dpi);

			// DPI 300 is used now for PDF. If Out of memory problem is happening, then Scale Down DPI to 150
			int width = (int)(sizeInfo.pageSize.getWidth() * maxScale);
			int height = (int)(sizeInfo.pageSize.getHeight() * maxScale); 

			try
			{
				// Only the first allocation is guarded; an OutOfMemoryError in the 150 dpi retry
				// is an Error, not an Exception, so it propagates out of this method.
				bitmap=  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				pdfCanvas = new Canvas(bitmap);
				pdfCanvas.drawColor(Color.WHITE);

			}
			catch (OutOfMemoryError e)
			{
				dpi = 150.0f;
				maxScale = sizeInfo.getScaleForDPI(dpi);

				width = (int)(sizeInfo.pageSize.getWidth() * maxScale);
				height = (int)(sizeInfo.pageSize.getHeight() * maxScale);

				bitmap=  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				pdfCanvas = new Canvas(bitmap);
				pdfCanvas.drawColor(Color.WHITE);
			}


			// Scales the canvas so later coordinates are in the same units as pageBorderInMM,
			// widthInMM and heightInMM.
			pdfCanvas.scale((float)(maxScale * sizeInfo.pxPmm), (float)(maxScale * sizeInfo.pxPmm));

			// Clip Rect  
			MathUtils.CGRectMake(rect,sizeInfo.pageBorderInMM,sizeInfo.pageBorderInMM, sizeInfo.widthInMM, sizeInfo.heightInMM);
			pdfCanvas.clipRect(rect);


			// Move view by border to get only paper
			pdfCanvas.translate(sizeInfo.pageBorderInMM,sizeInfo.pageBorderInMM);
			Activity activity= MeasuringMasterApp.getActivity();
			expSettings=MeasuringMasterApp.getSettingsManager(activity).getExportSettings();
			appSettings=MeasuringMasterApp.getSettingsManager(activity).getAppSettings();

			pageWidth=sizeInfo.widthInMM;
			pageHeight=sizeInfo.heightInMM;
			lineWidth=12;
			lineHeight=12;
			fontSize=17;

			// The drawable area is the page width less 12 and the page height less 17 + 12.
			CGSize textSize=CGSize.Make(pageWidth-lineWidth,pageHeight-fontSize-lineHeight);

			Path p=new Path();
			wallSide.getThumbnailPath(p);


			RectF  cpathRect=wall.calculateWallBoundsAndPath(p);






			// Uses the larger of the two axis ratios, so the wall fits both ways; for example,
			// 2000×500 bounds in a 200×250 area give max(10, 2) = 10.
			double pathScale =  Math.max((double)cpathRect.width()/textSize.getWidth(),(double)cpathRect.height()/textSize.getHeight());

			float rotationAngle=0;


			PdfScale scaleResult;

			boolean showScale = true;

			// Without a plan the scale flag is false and no rotation applies; with a plan the
			// plan's preview rotation angle is used.
			if(plan==null){
				scaleResult = sizeInfo.wallScaleFromScaleRatio((float)pathScale, !showScale);
			}else{
				scaleResult = sizeInfo.wallScaleFromScaleRatio((float)pathScale, showScale);
				rotationAngle=plan.getPreviewRotationAngle();
			}

			// Locale.US keeps the digits ASCII; the ratio is truncated to an int.
			String text = String.format(Locale.US, "1 : %d  (%s %s)", (int)scaleResult.ratio, sizeInfo.name, context.getString(R.string.print));

			paintStroke.setStrokeWidth(0.09f );
			paintFill.setColor(-10461088);
			paintStroke.setColor(-10461088);
			// The outline spans three scale segments along the bottom edge; filling the first and
			// third segments below gives alternating blocks.
			MathUtils.CGRectMake(rect, 0, pageHeight - 2.5f, scaleResult.width * 3, 2.5f);
			pdfCanvas.drawRect(rect, paintStroke);

			drawText(scaleResult.string, rect.centerX(), rect.centerY() - 1, boschRegularFont, 1.8f, -10461088);

			String str=context.getResources().getString(R.string.scale_ratio);
			drawText(str + " : " + text, rect.right + 1,rect.centerY() - 2.5f, boschRegularFont, 3.6f, -10461088);

			MathUtils.CGRectMake(rect, 0, pageHeight - 2.5f, scaleResult.width, 2.5f);
			pdfCanvas.drawRect(rect, paintFill);
			MathUtils.CGRectMake(rect, scaleResult.width * 2, pageHeight - 2.5f, scaleResult.width, 2.5f);
			pdfCanvas.drawRect(rect, paintFill);

			// save/restore keeps any canvas changes made while drawing the sketch path away from
			// the view drawing that follows.
			pdfCanvas.save();

			if (path != null)
			{
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);


				drawWallSketch(path, null, bounds, null, 0, null, wallSide,0,20,false,false,false, null, expSettings, null, false, rotationAngle);
			}
			pdfCanvas.restore();

			// After the restore the first border translate is still in effect, so the view drawing
			// is offset by twice the border.
			pdfCanvas.translate(sizeInfo.pageBorderInMM,sizeInfo.pageBorderInMM);



			WallBaseView wallView = new WallBaseView(context);
			wallView.setWallSideModel(wallSide);
			wallView.setExportSettings(expSettings);
			wallView.setAppSettings(appSettings);
			wallView.setThumbNailDrawing(false);
			wallView.setThumbNailDrawn(true);
			wallView.setActionMode(WallActionMode.None);
			wallView.setFixScreenScale(true);
			wallView.setJpegExport(false);
			wallView.setPdfExport(true);

			wallView.setPDFConstantScaleRatio(scaleResult.ratio);
			setScaleRatioWall(scaleResult.ratio);

			float scaleToHDThumb;
			// The device-dependent factor sizes the view, then is divided by the scale ratio to
			// become the canvas scale.
			if(DeviceUtils.isTablet(context)){
				if(DeviceUtils.isLandscape(context)){
					scaleToHDThumb = 4.655f;
				}else{
					scaleToHDThumb = 5.39f;
				}
			}else{
				scaleToHDThumb = 4.9f;
			}



			wallView.setSize(scaleToHDThumb * (float)textSize.getWidth(), scaleToHDThumb* (float)textSize.getHeight());
			// For example, 4.9 with a ratio of 50 gives a canvas scale of 0.098.
			scaleToHDThumb = scaleToHDThumb / scaleResult.ratio;
			/*This point can be considered as wall top left hand point to get wall as center adjust it with left minus*/
			float tx = (float)(( -cpathRect.left) + (textSize.getWidth() * scaleResult.ratio - cpathRect.width()) / 2) * scaleToHDThumb;
			float ty = (float)(( - cpathRect.top) + (textSize.getHeight() * scaleResult.ratio - cpathRect.height()) / 2) * scaleToHDThumb;

			wallView.setTranslation(tx, ty);



			// The fixed 6 by 23 offset is applied in current canvas units, before the view scale.
			pdfCanvas.translate(6,23);
			pdfCanvas.scale(scaleToHDThumb, scaleToHDThumb);
			wallView.draw(pdfCanvas);

			File cacheDir = context.getCacheDir();

			// The file name is fixed, so each export overwrites the same cache file.
			File imgFile = new File(cacheDir, "plan.jpeg");
			FileOutputStream fos = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			fos.flush();
			fos.close();
			FileInputStream insJpeg = new FileInputStream(imgFile);
			Image jpeg = new Image(pdf, insJpeg, ImageType.JPG);

			if(imgFile.exists()){
				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = true;
				ops.inDither = false;
				BitmapFactory.decodeFile(imgFile.getAbsolutePath(), ops);
				ops.inJustDecodeBounds = false;



				jpeg.setPosition(0, 0);
				// Scaling by 70/dpi gives about 0.233 at 300 dpi and about 0.467 at 150 dpi, so
				// the placed image keeps the same size on the page either way.
				jpeg.scaleBy(70.0f / dpi);


				jpeg.drawOn(mPdfPage);
				// Moves the vertical cursor past the image plus a 24-unit gap.
				mCurrentPosition += jpeg.getHeight() + 24.0;
				insJpeg.close();

			}









		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Null text draws nothing and reports zero width.
	 */
	private float drawText(String text, float x, float y, Typeface typeface, float textSize, int textColor) {
		if (text == null) {
			return 0.0f;
		}
		return drawText(text, x, y, typeface, textSize, textColor, Paint.Align.LEFT);
	}

	/**
	 * Text is drawn at 100 times its size on a canvas scaled by 0.01, so small sizes such as 1.8
	 * are laid out as 180. The baseline sits textSize below y, so y acts as the top. The returned
	 * width is converted back to canvas units.
	 */
	private float drawText(String text, float x, float y, Typeface typeface, float textSize, int textColor, Paint.Align align) {

		float refactor = 100.0f;
		Canvas canvas = this.pdfCanvas;

		canvas.save();
		canvas.scale(0.01f, 0.01f);
		paintText.setTextSize(textSize * refactor);
		paintText.setTextAlign(align);
		paintText.setTypeface(typeface);
		paintText.setColor(textColor);
		canvas.drawText(text, x * refactor, (y + textSize) * refactor, paintText);

		canvas.restore();

		return paintText.measureText(text) / refactor;
	}




	/**
	 * Returns the walls string without a plan and the plans string with one; returns null when the
	 * wall is null.
	 */
	private String validateForPlanOrWall(PlanModel aplan,WallModel aWall) {
		String temp=null;

		if(aplan==null && aWall!=null)
			temp=mContext.getResources().getString(R.string.walls);

		else if(aplan!=null && aWall!=null)
			temp=mContext.getResources().getString(R.string.plans);
		return temp;
	}


	/**
	 * Notes are split by type only to decide which page kinds are needed; each page builder still
	 * receives the full note list and both flags.
	 */
	private void addNotesAndTodos(PDF pdf, WallModel aWall, Font font,
			int pageNumber, WallSideModel wallSideModel, PlanModel plan,Path path,boolean addTextNotes,boolean addTodoNotes) {
		ArrayList<NoteModel> notes=new ArrayList<NoteModel>();
		ArrayList<NoteModel>todo=new ArrayList<NoteModel>();
		ArrayList<WallSideModel> wallSideList = new ArrayList<WallSideModel>();

		if(aWall!=null){
			for(NoteModel model:aWall.getAllNotes())//Note List
			{
				if(model.getNoteType()==NoteType.Text)
					notes.add(model);
				else if(model.getNoteType()==NoteType.Todos)
					todo.add(model);
			}



			Path thumbPath = new Path();
			// The thumbnail path always comes from the First side, whichever side is being
			// exported.
			WallSideModel sideModel=new WallSideModel(wall, WallSideSelection.First);
			wallSideList.add(sideModel);
			wallSideList.add(new WallSideModel(wall, WallSideSelection.Second));

			sideModel.getThumbnailPath(thumbPath);

			// Adds a 20-unit gap before the note pages.
			mCurrentPosition+=20.0;
			if(notes.size()>0 && addTextNotes)//For notes
			{
				setPageCounter(addTextNotePages(pdf,aWall.getAllNotes(),thumbPath,font,getPageCounter(),"WALL",wallSideModel,plan,addTextNotes,addTodoNotes));
			}

			if(todo.size()>0 && addTodoNotes)
			{
				setPageCounter(addTodoNotePages(pdf,aWall.getAllNotes(),thumbPath,font,getPageCounter(),"WALL",wallSideModel,plan,addTextNotes,addTodoNotes));
			}



		}	
	}
	
	/**
	 * Keeps an existing header font; if no project-name font is available either, the header stays
	 * null.
	 */
	public void setFonts(WallModel aPlan){		
		if (aPlan.getThermalHeader() == null ) {
			if(mPdfFontProjectName!=null)			
				aPlan.setThermalHeader(mPdfFontProjectName);	
		}	

	}

}
