package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairType;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws a thermo picture with its crosshairs, highlighters,
 * notes/todos and text labels.
 */
public class ThermoBaseView extends BasePictureThermoView implements AppSettings.OnSettingsChangedListener {

	/**
	 * Chosen interaction tool; drawPlan only draws crosshairs while it is Select, Note, CrossHair
	 * or Highlighter, and only draws notes while it is Select or Note.
	 */
	protected PlanActionMode actionMode;
	protected DisplayMode displayMode;

	protected NoteType noteType;
	protected CrossHairType crossHairType;

	protected AppSettings appSettings;

	/**
	 * Model-units-per-pixel factor; setScreenScale replaces it and rebuilds screenTransform as a
	 * scale of 1/constScreenScale.
	 */
	protected float constScreenScale = 1.0f;

	/**
	 * Starts at 600 times the initial screen scale, but setScreenScale overwrites it with 18 times
	 * the new scale.
	 */
	protected float constMaxDistance = constScreenScale * 600;

	/**
	 * Divisor in the screen-scale formula used by updateScreenScale and by the magnifier crosshair
	 * mapping.
	 */
	private float screenPages = 4.0f;

	protected ThermoModel thermo;
	protected CrossHairModel selectedCrossHair;
	// For drawings
	protected HighlighterModel selectedHighlighterModel;

	protected NoteModel selectedNote;

	/**
	 * Scratch path handed to drawHighlighter on every draw.
	 */
	private Path strokePath;
	private Paint wallLinePaint;
	private Path fillPath;
	/**
	 * Scratch rectangle reused by crosshair, badge and note drawing; each user sets it before
	 * reading it.
	 */
	private RectF wallRect;
	/**
	 * Applied with canvas.clipPath before any translation, so it is expressed in view pixels
	 * rather than model units.
	 */
	private Path clipPath;

	/**
	 * Pan offset and zoom factor set by setTranslation and applied to the canvas at the start of
	 * drawPlan, except during a PDF export pass.
	 */
	private float translationDx;
	private float translationDy;
	private float translationScale;

	/**
	 * Built in init as a copy of the initial screenTransform; setScreenScale does not update it,
	 * and it is passed to drawTextLabels.
	 */
	public Matrix invertTransform;

	/**
	 * Never reassigned in this class, so updateScreenScale recomputes the scale on every measure
	 * pass that has a positive height.
	 */
	private boolean dynamicScreenScale = true;

	private Context context;

	private int text_lbl_text_size;
	private float fontSize;
	private Paint textLabelPaint;
	private Rect textBounds;

	private RectF mBounds;

	private int boschBlueColor;

	private Paint textLabelFillpaint;
	private float textbox_padding_vert;
	private float textbox_padding_hori;

	private Paint indexFontPaint;
	private Paint labelFontPaint;

	/**
	 * False after init and set to true by setThermo.
	 */
	protected boolean userInteractionEnabled;
	/**
	 * One-shot flag: drawPlan checks it, draws once without pan or zoom, and then clears it.
	 */
	private boolean thermoPdfExport = false;
	private Paint objFillPaint;

	/**
	 * Toggled by mRunnable; while a crosshair is being edited, drawCrossHair draws the faded copy
	 * only when this is true, so the marker alternates on each post.
	 */
	boolean ifRedrawforEdit = false;
	private Handler mHandler;
	/**
	 * Posted by drawCrossHair after each draw of a dragged or edited crosshair. It flips the blink
	 * flag, swings the shared rotation angle and requests another draw, which posts it again,
	 * forming the animation loop.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			ifRedrawforEdit = !ifRedrawforEdit;
			// Alternates the rotation between two values: -15 becomes 15, and any other value
			// drops by 30, so 15 becomes -15. wobbleCrossHairView reads this angle.
			if (ConstantsUtils.ROTATION_COUNT == -15) {
				ConstantsUtils.ROTATION_COUNT += 30;
			} else {
				ConstantsUtils.ROTATION_COUNT -= 30;
			}
			// Clears every pending copy of this runnable, because drawCrossHair posts a new one on
			// each draw, so at most one tick stays queued.
			mHandler.removeCallbacks(mRunnable);
			invalidate();
		}
	};
	private boolean drawImageFlag = false;

	public boolean isThermoPdfExport() {
		return thermoPdfExport;
	}

	/**
	 * Setting this to true makes only the next drawPlan call skip the pan and zoom transform.
	 */
	public void setThermoPdfExport(boolean thermoPdfExport) {
		this.thermoPdfExport = thermoPdfExport;
	}

	/**
	 * Each constructor stores the context in mContext and then runs init. A subclass must not draw
	 * before super returns, because the paints and paths are created in init.
	 */
	public ThermoBaseView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public ThermoBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public ThermoBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init(context);
	}

	/**
	 * When true, drawPlan skips the export-badge block and draws only the text labels in export
	 * style.
	 */
	public void setJpegExport(boolean jpegExport) {
		this.jpegExport = jpegExport;
	}

	/**
	 * Draws one frame in model coordinates. The steps run in this order: clip, transform, optional
	 * magnifier photo and crosshairs, highlighters, crosshairs, notes, and export badges and
	 * labels. The order sets the layering, so later items paint over earlier ones.
	 */
	public void drawPlan(Canvas canvas) {

		// Without a model there is nothing to draw. This also protects every thermo call further
		// down.
		if (thermo == null)
			return;
		// The clip is applied before translate and scale, so it stays fixed to the view while the
		// content pans and zooms underneath it.
		if (clipPath != null) {
			canvas.clipPath(clipPath);
		}
		if (isThermoPdfExport()) {
			canvas.translate(0, 0);
			canvas.scale(1.0f, 1.0f);
			this.setThermoPdfExport(false);
		} else {
			canvas.translate(translationDx, translationDy);
			canvas.scale(translationScale, translationScale);
		}

		// Copies of both highlighter lists are merged, so sorting here leaves the model's own
		// lists in their original order.
		List<HighlighterModel> highlighters = new ArrayList<HighlighterModel>();
		List<HighlighterModel> insertHighlighters = new ArrayList<HighlighterModel>();

		highlighters.addAll(thermo.getAllHighlighters());
		insertHighlighters.addAll(thermo.getInsertHighlighters());

		if (insertHighlighters.size() > 0)
			highlighters.addAll(insertHighlighters);

		// Relies on HighlighterModel's natural ordering to decide which stroke paints over which.
		Collections.sort(highlighters);
		
		// In magnifier mode the photo is drawn faded according to draft visibility. For example, a
		// draft visibility of 0.25 gives visibility 0.75 and scale 0.6. A visibility of 1 or more
		// gives a scale of 0 or less, which skips the photo and the crosshairs.
		if (displayMode == DisplayMode.Magnifier) {
			double sub = (double) Math.max(thermo.getDraftVisibility(), 0.0f);
			double visibilityPoiImage = 1.0 - sub;
			double scale = visibilityPoiImage * 0.8;
			if (scale > 0.0) {

				// Screen dimensions are normalised to the picture's orientation: portrait paths
				// put the smaller side in screen_width, and the landscape-tablet path puts the
				// larger side there. These become the target area for decoding and fitting.
				float scale_t = constScreenScale;
				DisplayMetrics displayMetrics = new DisplayMetrics();
				Activity activity = (Activity) getContext();
				/* get width and height of device */
				activity.getWindowManager().getDefaultDisplay()
						.getMetrics(displayMetrics);
				int screen_width = 0, screen_height = 0;
				// Seven-inch tablets and phones take the scale factor from a dimension resource.
				// Other tablets use a landscape or portrait constant, chosen by the model's
				// tablet-orientation flag.
				if (DeviceUtils.isTablet(getContext())) {
					if (getContext().getResources().getInteger(
							R.integer.screen_size) == 7) {
						TypedValue outValue = new TypedValue();
						getResources().getValue(
								R.dimen.thermo_crosshair_scale_factor, outValue,
								true);
						scale_t = outValue.getFloat();
						if(displayMetrics.widthPixels < displayMetrics.heightPixels)
						{
							screen_width = displayMetrics.widthPixels;
							screen_height = displayMetrics.heightPixels;
						}
						else
						{
							screen_width = displayMetrics.heightPixels;
							screen_height = displayMetrics.widthPixels;
						}
					}

					else if (thermo.isTaborientationCheck()) {
						// A landscape tablet puts the larger display side in screen_width.
						scale_t = ConstantsUtils.PRE_SCALE_FACTOR_TAB_LANDSCAPE_HEAD;
						if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
							screen_width = displayMetrics.widthPixels;
							screen_height = displayMetrics.heightPixels;
						} else {
							screen_width = displayMetrics.heightPixels;
							screen_height = displayMetrics.widthPixels;
						}
					} else {
						scale_t = ConstantsUtils.PRE_SCALE_FACTOR_TAB_PORTRAIT_HEAD;

						if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
							screen_width = displayMetrics.widthPixels;
							screen_height = displayMetrics.heightPixels;
						} else {

							screen_width = displayMetrics.heightPixels;
							screen_height = displayMetrics.widthPixels;
						}

					}
				}

				else {
					TypedValue outValue = new TypedValue();
					getResources().getValue(
							R.dimen.thermo_crosshair_scale_factor, outValue, true);
					scale_t = outValue.getFloat();
					if(displayMetrics.widthPixels < displayMetrics.heightPixels)
					{
						screen_width = displayMetrics.widthPixels;
						screen_height = displayMetrics.heightPixels;
					}
					else
					{
						screen_width = displayMetrics.heightPixels;
						screen_height = displayMetrics.widthPixels;
					}
				}
				// Decodes the picture at a size bounded by the screen. When decoding fails (null),
				// the photo is skipped but the crosshairs are still drawn.
				Bitmap dstBitmap = BitmapUtils.decodeFile(thermo.getPathToPicture(), screen_width, screen_height);

				if (dstBitmap != null) {
					int width = dstBitmap.getWidth();
					int heigth = dstBitmap.getHeight();
					float originalWidth = width;
					float originalHeight = heigth;
					int screenWidth = screen_width;
					float scaleScreen = screen_height;
					// Fits the bitmap inside the screen area while keeping its aspect ratio, then
					// centres it. For example, a 2000×1000 bitmap on 1080×1920 gives scale1 0.54
					// and scale2 1.92. The minimum, 0.54, yields 1080×540 placed at X 0 and Y 690.
					float scale1 = (float) screenWidth / originalWidth;
					float scale2 = scaleScreen / originalHeight;
					float scale_i = Math.min(scale1, scale2);
					float widthScale_i = originalWidth * scale_i;
					float heightScale_i = originalHeight * scale_i;
					float X_i = (screenWidth - widthScale_i) / 2;
					float Y_i = (scaleScreen - heightScale_i) / 2;
					RectF targetRect = new RectF(X_i, Y_i, X_i + widthScale_i,
							Y_i + heightScale_i);
					objFillPaint.setAlpha(255 * 3);
					canvas.save();
					canvas.drawBitmap(dstBitmap, null, targetRect, objFillPaint);
					canvas.restore();
				}

				// The index counts only crosshairs that carry a measurement. Unmeasured crosshairs
				// reuse the previous number and get no label, because onAddingIndexMeasurement
				// ignores a null measurement.
				int index = 0;
				for (CrossHairModel model : thermo.getAllCrossHairs()) {
					// count to Calculate PIN
					if (model.getThermoMeasurement() != null) {
						index++;
					}
					CGPoint p = model.getPosition();
					float shadowOffset = 5.0f / translationScale;
					float[] pts = new float[] { p.x, p.y };

					boolean isSelected = selectedCrossHair == model;
					Bitmap bitmap = getImage(
							isSelected ? thermo.returnCrossHairActive(model
									.getThermoMeasurement()) : thermo
									.returnCrossHairNormal(model.getThermoMeasurement(), displayMode),
							imageMap);
					// The selected crosshair is not drawn in magnifier mode at all. The index is
					// still incremented above, so the numbers of the following crosshairs stay
					// stable.
					if (model == selectedCrossHair) {
						continue;
					} else {
						int screenWidth = 0;
						// Device configuration
						if (DeviceUtils.isLandscape(mContext)) {
							screenWidth = getRootView().getWidth();

						} else {
							screenWidth = getRootView().getHeight();
						}
						if (screenWidth > 0) {
							// Maps model positions to pixels by 1/factor, with factor =
							// constPlanHeightMM / screenPages / root-view size. For example, a
							// plan height of 8000 over 4 pages on 1000 px gives factor 2, so
							// positions are halved. If the root view is not yet laid out (size 0),
							// the points stay unmapped.
							float factor = (float) (constPlanHeightMM / screenPages / screenWidth);
							Matrix transform = new Matrix();
							transform.preScale(1.0f / factor, 1.0f / factor);
							transform.mapPoints(pts);
						}
					}
					// Dividing by the zoom keeps the icon at a constant size on screen, whatever
					// the canvas scale.
					float w = bitmap.getWidth() / translationScale;
					float h = bitmap.getHeight() / translationScale;
					wallRect.set(pts[0] - w / 2.0f, pts[1] - h / 2.0f, pts[0]
							+ w / 2.0f, pts[1] + h / 2.0f);
					fillPath.rewind();
					// Grows the rectangle by the shadow offset before the oval is built. The
					// bitmap is then drawn into that enlarged rectangle here, unlike in
					// drawCrossHair.
					wallRect.inset(-shadowOffset, -shadowOffset);
					fillPath.addOval(wallRect, Path.Direction.CW);
					canvas.save();
					canvas.drawBitmap(bitmap, null, wallRect, null);
					canvas.restore();
					onAddingIndexMeasurement(canvas, pts, model.getThermoMeasurement(), index);

				}
			}
		}

		// Export strokes are drawn thicker, 6 instead of 4, in canvas units.
		float strokeWidth = displayMode == DisplayMode.Export ? 6.0f : 4.0f;
		wallLinePaint.setStrokeWidth(strokeWidth);

		drawHighlighter(canvas, highlighters, strokePath, wallLinePaint, strokeWidth, displayMode);

		/* Draw CrossHairs */
		if (displayMode == DisplayMode.Drawing
				|| displayMode == DisplayMode.Export) {
			if (actionMode == PlanActionMode.Select
					|| actionMode == PlanActionMode.Note
					|| actionMode == PlanActionMode.CrossHair
					|| actionMode == PlanActionMode.Highlighter) {
				// Markers and notes are hidden when zoomed out to 0.6 or below.
				if (translationScale > 0.6) {

					drawCrossHair(canvas, displayMode);
				}
			}
		}

		if (displayMode == DisplayMode.Drawing) {

			if (actionMode == PlanActionMode.Select
					|| actionMode == PlanActionMode.Note) {
				if (translationScale > 0.6) {
					// Radius and stroke width are divided by the zoom so that on-screen sizes stay
					// constant.
					float r = 5.0f / translationScale;
					Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
					pnt.setStyle(Paint.Style.STROKE);
					pnt.setStrokeCap(Paint.Cap.ROUND);
					pnt.setStrokeJoin(Paint.Join.ROUND);
					pnt.setAlpha(255);
					Paint pnt2 = new Paint(Paint.ANTI_ALIAS_FLAG);
					pnt2.setStyle(Paint.Style.FILL_AND_STROKE);
					pnt2.setColor(-334806);
					pnt2.setFilterBitmap(true);
					pnt2.setDither(true);
					pnt.setStrokeWidth(1.3f / translationScale);
					pnt2.setColor(-1379588);
					/* draw notes icon and todo icon on screen */
					for (NoteModel model : thermo.getAllNotes()) {
						boolean isSelected = selectedNote == model;
						if (model.getNoteType() == NoteType.TextBox) {
							// nothing
						} else if (model.getNoteType() == NoteType.Text) {
							drawNotesTodos(canvas, model, isSelected, r, pnt2, pnt,
									wallRect, fillPath, screenTransform,
									selectedNote, translationScale, mContext,
									imageMap, boschBlueColor);
						}
					}

					for (NoteModel model : thermo.getAllNotes()) {
						boolean isSelected = selectedNote == model;

						if (model.getNoteType() == NoteType.TextBox) {
							// nothing
						} else if (model.getNoteType() == NoteType.Text) {
							// nothing
						} else {
							drawNotesTodos(canvas, model, isSelected, r, pnt2, pnt,
									wallRect, fillPath, screenTransform,
									selectedNote, translationScale, mContext,
									imageMap, boschBlueColor);
						}
					}

					// Text labels are drawn last in this block so they sit above the note icons.
					// The final false selects non-export label styling.
					drawTextLabels(canvas, false, thermo.getAllNotes(), thermo,
							invertTransform, screenTransform, mContext, mBounds,
							textLabelFillpaint, textLabelPaint, textBounds,
							translationScale, textbox_padding_vert,
							textbox_padding_hori,false
							);

				}
			}
		}
		/*
		 * Canvas for Export Settings
		 */

		if (exportSettings != null && !isJpegExport() ) {
			// The badge paints are rebuilt on every export draw. drawBadge then overrides the text
			// size and the fill color, so the values set here are only defaults.
			textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(65);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(Color.WHITE);
			fillColorGreyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillColorGreyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			fillColorGreyPaint.setColor(Color.GRAY);
			fillColorGreyPaint.setDither(true);

			fillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			fillColorPaint.setFilterBitmap(true);
			fillColorPaint.setDither(true);
			// Each note type gets its own counter starting at 1, in note-list order. Only types
			// enabled in the export settings are counted, so disabled types leave no gaps.
			int imageIndex = 1;
			int notesIndex = 1;
			int todosIndex = 1;

			for (NoteModel model : thermo.getAllNotes()) {
				if (model.getNoteType() == NoteType.Image
						&& exportSettings.isExportPictures()) {
					// The image badge is coloured as finished if the note is in the finished-notes
					// list; otherwise it is drawn grey.
					drawBadge(canvas, imageIndex, 13.0f,
							-6739928, model.getPosition(),
							thermo.getDraftScreenScale(), model.getNoteType(),
							getFinishedNotes(), model);
					++imageIndex;
				}

				else if (model.getNoteType() == NoteType.Todos
						&& exportSettings.isExportTodos()) {
					drawBadge(canvas, todosIndex, 13f,
							-12209808, model.getPosition(),
							thermo.getDraftScreenScale(), model.getNoteType(),
							getFinishedTodos(), model);
					++todosIndex;

				} else if (model.getNoteType() == NoteType.Text
						&& exportSettings.isExportNotes()) {

					drawBadge(canvas, notesIndex, 13.0f, -16758394,
							model.getPosition(), thermo.getDraftScreenScale(),
							model.getNoteType(), getFinishedNotes(), model);
					++notesIndex;
				}
			}
			// Labels are drawn with export styling (last argument true) after the badges, so they
			// sit above them.
			drawTextLabels(canvas, false, thermo.getAllNotes(), thermo,
					invertTransform, screenTransform, mContext, mBounds,
					textLabelFillpaint, textLabelPaint, textBounds,
					translationScale, textbox_padding_vert,
					textbox_padding_hori,true);
		}
		
		// A JPEG export skips the badges but still draws the labels in export styling.
		if (isJpegExport()) {
			drawTextLabels(canvas, false, thermo.getAllNotes(), thermo,
					invertTransform, screenTransform, mContext, mBounds,
					textLabelFillpaint, textLabelPaint, textBounds,
					translationScale, textbox_padding_vert,
					textbox_padding_hori,true);
		}
	}

	private boolean jpegExport = false;

	public boolean isJpegExport() {
		return jpegExport;
	}

	/**
	 * Supplied from outside through the setters. drawBadge calls contains on these lists, so they
	 * must be non-null whenever export badges are drawn.
	 */
	public List<NoteModel> finishedNotes;
	public List<NoteModel> finishedTodos;

	/**
	 * Draws the index badge of an exported note, todo or image.
	 *
	 * @param canvas
	 * @param index
	 *            : drawn index
	 * @param radius
	 *            : badge size
	 * @param color
	 *            : badge color of a finished entry
	 * @param mapPoint
	 *            : position of the note
	 * @param zoomScale
	 *            : draft screen scale
	 */
	private void drawBadge(Canvas canvas, int index, float radius, int color,
						   CGPoint mapPoint, float zoomScale, NoteType noteType,
						   List<NoteModel> finishedNotes, NoteModel model) {

		// The display metrics come from the application's current activity rather than from this
		// view's context. Their scaledDensity decides the text size, the badge size and the
		// offsets used below.
		Activity mainActivity = MeasuringMasterApp.getActivity();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		Matrix transform = new Matrix();
		/* got draft screen scale and use it as scale factor */
		zoomScale = 1.0f / zoomScale;
		// The note position is divided by the draft screen scale. For example, a scale of 0.5 maps
		// (10, 20) to (20, 40).
		transform.preScale(zoomScale, zoomScale);

		String numberIndex = String.format(AbstractBaseActivity.getLocale(), "%d", index);

		// Above a scaled density of 2, the large variant is used: 55 px text, a 100 px box and a
		// 120 px rhombus, against 35, 50 and 60 otherwise.
		if (displayMetrics.scaledDensity > 2.0f)
			textPaint.setTextSize(55);
		else
			textPaint.setTextSize(35);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		float textwidth = textPaint.measureText(numberIndex);
		// The badge width is the larger of the radius and the text width plus half the radius.
		// With radius 13 and a 20 px wide number, this gives 26.5, and the box is shifted left by
		// half of it.
		float maxDimension = Math.max(radius, (textwidth + (radius / 2)));

		float[] pts = new float[] { mapPoint.x, mapPoint.y };
		transform.mapPoints(pts);
		if (displayMetrics.scaledDensity > 2.0f)
			MathUtils.CGRectMake(wallRect, pts[0] - maxDimension / 2,
					pts[1] - radius / 2, 100, 100);
		else
			MathUtils.CGRectMake(wallRect, pts[0] - maxDimension / 2,
					pts[1] - radius / 2, 50, 50);

		fillColorPaint.setColor(color);
		fillColorPaint.setStrokeWidth(2.0f);
        // Two-digit indices move the large rhombus 60 px right instead of 50, to make room for the
        // wider text.
        int rhombusOffsetX = 50;
		if (index > 9)
			rhombusOffsetX = 60;
		if (noteType == NoteType.Todos) {
			if (finishedNotes.contains(model)) {
				canvas.drawRect(wallRect, fillColorPaint);
			} else {
				canvas.drawRect(wallRect, fillColorGreyPaint);

			}
		} else {
			if (finishedNotes.contains(model)) {

				if (displayMetrics.scaledDensity <= 2.0f)
					drawRhombus(canvas, fillColorPaint,
							(int) (pts[0] - maxDimension / 2) + 40,
							((int) (pts[1] - radius / 2) + 25), 60);
				else
					drawRhombus(canvas, fillColorPaint,
							rhombusOffsetX
									+ (int) (pts[0] - maxDimension / 2),
							((int) (pts[1] - radius / 2) + 40), 120);
			} else {
				if (displayMetrics.scaledDensity <= 2.0f)
					drawRhombus(canvas, fillColorGreyPaint,
							(int) (pts[0] - maxDimension / 2) + 40,
							((int) (pts[1] - radius / 2) + 25), 60);
				else
					drawRhombus(canvas, fillColorGreyPaint,
							rhombusOffsetX
									+ (int) (pts[0] - maxDimension / 2),
							((int) (pts[1] - radius / 2) + 40), 120);
			}

		}

		float xpoint = pts[0];
		// Small vertical nudge that scales with the radius: 0.09 × 13 / 2 ≈ 0.585 for the callers'
		// radius of 13. It shifts the pivot used for text rotation.
		float fontoff = 0.09f * radius / 2;
		float ypoint = pts[1] + fontoff;
		// Saves once before the orientation branches. Most branches rotate around the nudged point
		// and restore after drawing the index.
		canvas.save();
		int orientationAngle = thermo.getCapturedImageOrientationAngle();

		// A captured-image orientation of -1 means none was recorded. In that case the branches
		// below use the model's creation rotation angle instead, with the same rotation choices as
		// calculateRotationangle.
		if (orientationAngle != -1) {
			if (DeviceUtils.isTablet(mContext)) {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				// For landscape tablets, orientation 3 rotates by 180, orientation 8 by 90, any
				// other value except 1 by -90, and 1 draws unrotated. Each branch offsets the text
				// by 15.5 px in a different direction.
				if (thermo.isTaborientationCheck()) {
					if (thermo.getCapturedImageOrientationAngle() == 1
							|| thermo.getCapturedImageOrientationAngle() == 3) {
						if (thermo.getCapturedImageOrientationAngle() == 3) {
							canvas.rotate(180, xpoint, ypoint);
							canvas.drawText(numberIndex, pts[0] - 15.5f,
									pts[1], textPaint);
							canvas.restore();
						} else {
							canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1]
									+ (radius * 2.2f), textPaint);
						}
					} else if (thermo.getCapturedImageOrientationAngle() == 8) {
						canvas.rotate(90, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.rotate(-90, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] - 15.5f, pts[1]
								+ (radius * 2.2f), textPaint);
						canvas.restore();
					}
				} else {
					// For portrait tablets, 8 rotates by 180, 6 draws unrotated, 3 rotates by -90,
					// and any other value rotates by 90.
					if (thermo.getCapturedImageOrientationAngle() == 6
							|| thermo.getCapturedImageOrientationAngle() == 8) {

						if (thermo.getCapturedImageOrientationAngle() == 8) {
							canvas.rotate(180, xpoint, ypoint);

							canvas.drawText(numberIndex, pts[0] - 15.5f,
									pts[1], textPaint);
							canvas.restore();
						} else {
							canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1]
									+ (radius * 2.2f), textPaint);
						}

					} else if (thermo.getCapturedImageOrientationAngle() == 3) {
						canvas.rotate(-90, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] - 15.5f, pts[1]
								+ (radius * 2.2f), textPaint);
						canvas.restore();
					} else {
						canvas.rotate(90, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1], textPaint);
						canvas.restore();
					}

				}

			} else {
				// for change in font
				float offset = 15.5f;
				float del = 2.2f;
				// On dense phone screens, the text offset grows from 15.5 to 30.5 and the vertical
				// factor from 2.2 to 4.2 radii.
				if (displayMetrics.scaledDensity <= 2.0f) {

				} else {
					del = 4.2f;
					offset = 30.5f;
				}

				// Devices whose manufacturer string matches this value get per-orientation
				// rotations: 3 rotates by -90 and 1 by -270. Other devices rotate by -270 only
				// when the model reports a landscape image.
				if (Build.MANUFACTURER.equals("samsung")) {
					if (thermo.getCapturedImageOrientationAngle() == 3) {
						canvas.rotate(-90, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] - offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					} else if (thermo.getCapturedImageOrientationAngle() == 1) {
						canvas.rotate(-270, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					}
				} else {
					if (thermo.isImageOrientationTypeLandscape()) {
						canvas.rotate(-270, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					}
				}

			}

		} else {

			// With no captured orientation, the creation rotation angle is used: 2 rotates by 180,
			// 0 draws unrotated, and the third case differs between landscape tablets (1 rotates
			// by 90) and portrait tablets (3 rotates by -90).
			if (DeviceUtils.isTablet(mContext)) {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				if (thermo.isTaborientationCheck()) {
					if (thermo.getCreateRotationAngle() == 0
							|| thermo.getCreateRotationAngle() == 2) {
						if (thermo.getCreateRotationAngle() == 2) {
							canvas.rotate(180, xpoint, ypoint);
							canvas.drawText(numberIndex, pts[0] - 15.5f,
									pts[1], textPaint);
							canvas.restore();
						} else {
							canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1]
									+ (radius * 2.2f), textPaint);
						}
					} else if (thermo.getCreateRotationAngle() == 1) {
						canvas.rotate(90, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.rotate(-90, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] - 15.5f, pts[1]
								+ (radius * 2.2f), textPaint);

						canvas.restore();
					}
				} else {

					if (thermo.getCreateRotationAngle() == 0
							|| thermo.getCreateRotationAngle() == 2) {

						if (thermo.getCreateRotationAngle() == 2) {
							canvas.rotate(180, xpoint, ypoint);
							canvas.drawText(numberIndex, pts[0] - 15.5f,
									pts[1], textPaint);
							canvas.restore();
						} else {
							canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1]
									+ (radius * 2.2f), textPaint);
						}

					} else if (thermo.getCreateRotationAngle() == 3) {
						canvas.rotate(-90, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] - 15.5f, pts[1]
								+ (radius * 2.2f), textPaint);
						canvas.restore();
					} else {
						canvas.rotate(90, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] + 15.5f, pts[1], textPaint);
						canvas.restore();
					}

				}

			} else {
				// for change in font
				float offset = 15.5f;
				float del = 2.2f;
				if (displayMetrics.scaledDensity <= 2.0f) {

				} else {
					del = 4.2f;
					offset = 30.5f;
				}

				if (Build.MANUFACTURER.equals("samsung")) {
					if (thermo.getCreateRotationAngle() == 3) {
						canvas.rotate(-90, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] - offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					} else if (thermo.getCreateRotationAngle() == 1) {
						canvas.rotate(-270, xpoint, ypoint);

						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					}
				} else {
					// On phones from other manufacturers, creation angles 1 and 3 are both drawn
					// rotated by -270.
					if (thermo.getCreateRotationAngle() == 3
							|| thermo.getCreateRotationAngle() == 1) {
						canvas.rotate(-270, xpoint, ypoint);
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1], textPaint);
						canvas.restore();
					} else {
						canvas.drawText(numberIndex, pts[0] + offset,
								pts[1] + (radius * del), textPaint);
						canvas.restore();
					}
				}

			}

		}

	}

	/**
	 * Draws every crosshair marker at its screen-mapped position, followed by its index and
	 * temperature label. The selected marker is animated by posting mRunnable while dragging or
	 * editing is enabled in ThermoDrawView.
	 */
	private void drawCrossHair(Canvas canvas, DisplayMode displayMode) {

		// The shadow offset is taken before the export override below, so it still reflects the
		// live zoom.
		float shadowOffset = 5.0f / translationScale;
		// Export writes 1.0 into the shared zoom field. It stays 1.0 for the rest of this draw and
		// for later frames until setTranslation is called again.
		if (displayMode == DisplayMode.Export)
			translationScale = 1.0f;
		int index = 0;
		for (CrossHairModel model : thermo.getAllCrossHairs()) {
			if(model.getThermoMeasurement() != null)
				index++;
			/**
			 * Check if selectedCrossHair == model
			 */
			boolean isSelected = selectedCrossHair == model;
			// The selected crosshair uses the active icon and the others the normal icon for the
			// current display mode. Both depend on the crosshair's measurement, which may be null.
			int bitmapId = isSelected ? thermo.returnCrossHairActive(model
					.getThermoMeasurement()) : thermo
					.returnCrossHairNormal(model.getThermoMeasurement(),
							displayMode);
			Bitmap bitmap = getImage(bitmapId, imageMap);
			CGPoint p = model.getPosition();
			float[] pts = new float[] { p.x, p.y };
			// screenTransform scales model units by 1/constScreenScale to get canvas units, before
			// the canvas zoom is applied.
			screenTransform.mapPoints(pts);

			float w = bitmap.getWidth() / translationScale;
			float h = bitmap.getHeight() / translationScale;

			wallRect.set(pts[0] - w / 2.0f, pts[1] - h / 2.0f, pts[0] + w
					/ 2.0f, pts[1] + h / 2.0f);
			fillPath.rewind();
			// Grows the rectangle to build the oval, then shrinks it back, so the bitmap is drawn
			// at its own size while fillPath holds the enlarged outline.
			wallRect.inset(-shadowOffset, -shadowOffset);
			fillPath.addOval(wallRect, Path.Direction.CW);
			wallRect.inset(shadowOffset, shadowOffset);
			if (isSelected == false) {
				canvas.drawBitmap(bitmap, null, wallRect, null);
			} else if (isSelected && ThermoDrawView.isCrossHairDragEnabled()) {
				// While dragging, a rotated copy at the current swing angle is drawn. The runnable
				// posted 400 ms later flips that angle and redraws, producing a wobble.
				Bitmap bitmapSwing = getImage(bitmapId, imageMap);
				Bitmap bitmap1 = wobbleCrossHairView(bitmapSwing);
				canvas.drawBitmap(bitmap1, null, wallRect, null);
				mHandler.postDelayed(mRunnable, 400);
			} else if (isSelected && ThermoDrawView.isCrossHairEditEnabled()) {
				// While editing, every other tick draws a copy with paint alpha 0 instead of the
				// icon, producing a blink every 500 ms.
				if (ifRedrawforEdit) {
					bitmap = blinkCrossHairView(bitmap, 0);
				}
				canvas.drawBitmap(bitmap, null, wallRect, null);
				mHandler.postDelayed(mRunnable, 500);
			} else if (isSelected) {
				canvas.drawBitmap(bitmap, null, wallRect, null);
			}
			// Called for every crosshair, but it draws nothing when the measurement is null.
			onAddingIndexMeasurement(canvas, pts, model.getThermoMeasurement(),index);
		}
	}

	// Add measurement index for drawing
	public void onAddingIndexMeasurement(Canvas canvas, float[] pts, ThermoMeasurement model,int index) {
		// draw Index for CH
		if (model != null) {
			// The label-overflow thresholds add the label offset, the rect offset and 2 dp, all
			// read from integer resources.
			int indexX = getResources().getInteger(
					R.integer.crosshair_label_x_offset_dp)
					+ getResources().getInteger(
							R.integer.crosshair_label_rect_offset_left_dp) + 2;
			int indexY = getResources().getInteger(
					R.integer.crosshair_label_y_offset_dp)
					+ getResources().getInteger(
							R.integer.crosshair_label_rect_offset_top_dp) + 2;
			// The font size is converted from dp to pixels, then divided by the zoom so the index
			// keeps a constant on-screen size.
			float fontsize = DeviceUtils
					.dpToPixel(
							context,
							getResources().getInteger(
									R.integer.crosshair_index_font_size))
					/ translationScale;
			Rect bounds = new Rect();
			canvas.save();
			// In Export the text is rotated to the picture orientation from
			// calculateRotationangle; in all other modes it follows the current screen rotation.
			int angle = calculateRotationangle();
			/*
			 * Export mode rotates by the picture orientation, other modes by the screen rotation
			 */
			if (displayMode == DisplayMode.Export) {
				canvas.rotate(angle, pts[0] - (bounds.width() / 2), pts[1]
						+ (bounds.height() / 2));
			} else {
				canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext),
						pts[0] - (bounds.width() / 2),
						pts[1] + (bounds.height() / 2));
			}

			// The number is centred on the crosshair point using its measured text bounds.
			getIndexFontPaint(fontsize).getTextBounds(String.valueOf(index), 0,
					String.valueOf(index).length(), bounds);
			canvas.drawText(String.valueOf(index), pts[0]
					- (bounds.width() / 2), pts[1] + (bounds.height() / 2),
					getIndexFontPaint(fontsize));

			// The index rotation is discarded here, and a new save is taken for the temperature
			// label, which uses its own pivot.
			canvas.restore();
			canvas.save();
			// The temperature label is drawn only when the setting is on, in Fahrenheit when
			// getTemperatureUnit returns true and in Celsius otherwise.
			if (appSettings.isShowThermoTemperatureLabels()) {
				String thermoMeasurementValue;
				boolean localePreview = false;
				ThermoMeasurementUnit unit;
				if (appSettings.getTemperatureUnit()) {
					unit = ThermoMeasurementUnit.FAHRENHEIT;
				} else {
					unit = ThermoMeasurementUnit.CELSIUS;
				}
				thermoMeasurementValue = AppSettings.formatThermoMeasurement(
						model.getTempIR(), unit, context,
						false, localePreview);

				Rect tMeasurement = new Rect();
				getIndexFontPaint(fontsize).getTextBounds(
						thermoMeasurementValue, 0,
						thermoMeasurementValue.length(), tMeasurement);
				Point point = new Point();

				// The label goes to the right of and below the marker, but flips to the left or
				// above when offset plus threshold would pass the canvas edge.
				if ((pts[0] + getPixelValue(indexX) / translationScale) > canvas
						.getWidth()) {
					point.x = (int) (pts[0] - (getPixelValue(getResources()
							.getInteger(
									R.integer.crosshair_label_x_offset_dp)) / translationScale));
				} else {
					point.x = (int) (pts[0] + (getPixelValue(getResources()
							.getInteger(
									R.integer.crosshair_label_x_offset_dp)) / translationScale));
				}

				if ((pts[1] + getPixelValue(indexY) / translationScale) > canvas
						.getHeight()) {
					point.y = (int) (pts[1] - (getPixelValue((int) (getResources()
							.getInteger(
									R.integer.crosshair_label_y_offset_dp) / translationScale))));
				} else {
					point.y = (int) (pts[1] + (getPixelValue((int) (getResources()
							.getInteger(
									R.integer.crosshair_label_y_offset_dp) / translationScale))));
				}

				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				// No label box or text is drawn in magnifier mode.
				if (displayMode != DisplayMode.Magnifier) {
					/*
					 * Export mode rotates by the picture orientation, other
					 * modes by the screen rotation
					 */
					if (displayMode == DisplayMode.Export) {
						canvas.rotate(angle, point.x, point.y);
					} else {
						canvas.rotate(
								DeviceUtils.getScreenRotationAngle(mContext),
								point.x, point.y);
					}

					// The box extends on each side by the y-offset resource plus 15 dp
					// horizontally and by the rect-top resource vertically, all divided by the
					// zoom.
					float left = point.x
							- ((getPixelValue(getResources().getInteger(
									R.integer.crosshair_label_y_offset_dp) + 15)) / translationScale);
					float top = point.y
							- (getPixelValue(getResources()
									.getInteger(
											R.integer.crosshair_label_rect_offset_top_dp)) / translationScale);
					float right = point.x
							+ ((getPixelValue(getResources().getInteger(
									R.integer.crosshair_label_y_offset_dp) + 15)) / translationScale);
					float bottom = point.y
							+ getPixelValue(getResources().getInteger(
									R.integer.crosshair_label_rect_offset_top_dp))
							/ translationScale;
					canvas.drawRect(left, top, right, bottom, paint);
					Path swiggle = new Path();
					// The value is drawn along a horizontal path spanning its measured width,
					// centred on the label point. Tablets in export use a fixed 24 px font.
					if (displayMode == DisplayMode.Export) {
						swiggle.moveTo(
								point.x - (tMeasurement.width() / 2) ,
								point.y + (tMeasurement.height() / 2));
						swiggle.lineTo(
								point.x + (tMeasurement.width() / 2) ,
								point.y + (tMeasurement.height() / 2));
						if(DeviceUtils.isTablet(context))
							canvas.drawTextOnPath(thermoMeasurementValue , swiggle , 0, 0, getLabelFontPaint(24.0f));
						else
							canvas.drawTextOnPath(thermoMeasurementValue , swiggle , 0, 0, getLabelFontPaint(fontsize));
					} else {
						swiggle.moveTo(
								point.x - (tMeasurement.width() / 2),
								point.y + (tMeasurement.height() / 2));
						swiggle.lineTo(
								point.x + (tMeasurement.width() / 2),
								point.y + (tMeasurement.height() / 2));
						canvas.drawTextOnPath(thermoMeasurementValue , swiggle , 0, 0, getLabelFontPaint(fontsize));
					}
				}
				canvas.restore();
			}

		}

	}

	/**
	 * Returns the rotation, in degrees, used by onAddingIndexMeasurement for export labels. It
	 * follows the same branch table as drawBadge: the captured-image orientation when it is not
	 * -1, otherwise the model's creation rotation angle, split by tablet orientation and by device
	 * manufacturer.
	 */
	private int calculateRotationangle() {
		int orientationAngle = thermo.getCapturedImageOrientationAngle();
		if (orientationAngle != -1) {
			if (DeviceUtils.isTablet(mContext)) {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				// Landscape tablets: 1 returns 0, 3 returns 180, 8 returns 90, and any other value
				// returns -90.
				if (thermo.isTaborientationCheck()) {
					if (thermo.getCapturedImageOrientationAngle() == 1
							|| thermo.getCapturedImageOrientationAngle() == 3) {
						int angle = 0;
						if (thermo.getCapturedImageOrientationAngle() == 3) {
							angle = 180;

						}
						return angle;

					} else if (thermo.getCapturedImageOrientationAngle() == 8) {
						return 90;
					}

					else {
						return -90;
					}
				}

				else {

					// Portrait tablets: 6 returns 0, 8 returns 180, 3 returns -90, and any other
					// value returns 90.
					if (thermo.getCapturedImageOrientationAngle() == 6
							|| thermo.getCapturedImageOrientationAngle() == 8) {

						int angle = 0;
						if (thermo.getCapturedImageOrientationAngle() == 8) {
							angle = 180;

						}
						return angle;

					} else if (thermo.getCapturedImageOrientationAngle() == 3) {

						return -90;

					} else {

						return 90;
					}

				}

			} else {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				// Phones from this manufacturer: 3 returns -90, 1 returns -270, and anything else
				// returns 0. Other phones return -270 only for a landscape image.
				if (Build.MANUFACTURER.equals("samsung")) {
					if (thermo.getCapturedImageOrientationAngle() == 3) {
						return -90;
					} else if (thermo.getCapturedImageOrientationAngle() == 1) {
						return -270;
					} else {

						return 0;
					}
				} else {

					if (thermo.isImageOrientationTypeLandscape()) {
						return -270;
					} else {
						return 0;

					}

				}
			}

		}

		else {
			if (DeviceUtils.isTablet(mContext)) {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				// With no captured orientation on landscape tablets, creation angle 0 returns 0, 2
				// returns 180, 1 returns 90, and any other value returns -90.
				if (thermo.isTaborientationCheck()) {
					if (thermo.getCreateRotationAngle() == 0
							|| thermo.getCreateRotationAngle() == 2) {
						int angle = 0;
						if (thermo.getCreateRotationAngle() == 2) {
							angle = 180;

						}
						return angle;

					}

					else if (thermo.getCreateRotationAngle() == 1) {
						return 90;

					} else {
						return -90;
					}
				}

				else {

					if (thermo.getCreateRotationAngle() == 0
							|| thermo.getCreateRotationAngle() == 2) {

						int angle = 0;
						if (thermo.getCreateRotationAngle() == 2) {
							angle = 180;

						}
						return angle;

					} else if (thermo.getCreateRotationAngle() == 3) {

						return -90;

					} else {

						return 90;
					}

				}

			} else {
				Log.d("angle----------", "angle---" + thermo.getCreateRotationAngle());

				// Phones without a captured orientation: this manufacturer maps 3 to -90 and 1 to
				// -270. Other manufacturers map both 1 and 3 to -270. Every remaining value
				// returns 0.
				if (Build.MANUFACTURER.equals("samsung")) {
					if (thermo.getCreateRotationAngle() == 3) {
						return -90;
					} else if (thermo.getCreateRotationAngle() == 1) {
						return -270;
					} else {

						return 0;
					}
				} else {

					if (thermo.getCreateRotationAngle() == 3
							|| thermo.getCreateRotationAngle() == 1) {
						return -270;
					} else {
						return 0;

					}

				}
			}
		}
	}

	public PlanActionMode getActionMode() {
		return actionMode;
	}

	public float getScreenScale() {
		return constScreenScale;
	}

	public CrossHairModel getSelectedCrossHair() {
		return selectedCrossHair;
	}

	public HighlighterModel getSelectedHighlighter() {
		return selectedHighlighterModel;
	}

	/**
	 * Redraws only when the selection actually changes. Passing null clears the selection.
	 */
	public void setSelectedCrossHair(CrossHairModel model) {
		if (selectedCrossHair != model) {
			selectedCrossHair = model;
			invalidate();
		}
	}

	public void setSelectedNote(NoteModel model) {
		if (selectedNote != model) {
			selectedNote = model;
			invalidate();
		}
	}

	public float getTranslationDx() {
		return translationDx;
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	public void setNoteType(NoteType type) {
		noteType = type;
		invalidate();
	}

	public float getTranslationDy() {
		return translationDy;
	}

	public float getTranslationScale() {
		return translationScale;
	}

	/**
	 * The inherited two-argument method decides the resulting mode from the new and the current
	 * value.
	 */
	public void setActionMode(PlanActionMode mode) {
		actionMode = setActionMode(mode, actionMode);

		invalidate();
	}

	/**
	 * Takes effect on the next draw; callers invalidate themselves.
	 */
	public void setClipPath(Path clipPath) {
		this.clipPath = clipPath;
	}

	public Path getClipPath() {
		return clipPath;
	}

	/**
	 * Sets the display mode and redraws the view.
	 * 
	 * @param displayMode
	 */
	public void setDisplayMode(final DisplayMode displayMode) {
		// The resulting mode comes from the inherited resolver, which is given both the requested
		// and the current mode.
		this.displayMode = setDisplayMode(displayMode, this.displayMode);
		invalidate();
	}

	public void setCrossHairType(CrossHairType type) {
		crossHairType = type;
		invalidate();
	}

	/**
	 * Must be called before measuring or drawing relies on the model. The model's zoom and content
	 * offset become the initial translation.
	 */
	public void setThermo(ThermoModel thermo) {
		this.thermo = thermo;
		CGPoint offset = thermo.getContentOffset();
		float scale = thermo.getZoomScale();
		userInteractionEnabled = true;
		// Negating the content offset turns a scroll position into a canvas translation: an offset
		// of (100, 50) translates by (-100, -50).
		setTranslation(scale, -offset.x, -offset.y);
		invalidate();
	}

	public void setScreenScale(float screenScale) {
		setScreenScale(screenScale, screenPages);

	}

	/**
	 * Pushes the scale into the model both as screen scale and as draft screen scale. drawBadge
	 * later divides positions by the draft value. The pages argument is ignored here.
	 */
	public void setScreenScale(float constScreenScale, float pages) {
		thermo.setScreenScale(constScreenScale);
		this.constScreenScale = constScreenScale;
		constMaxDistance = this.constScreenScale * 18.0f;
		// Rebuilt rather than modified, so the scale is never applied twice.
		screenTransform = new Matrix();

		screenTransform.preScale(1.0f / this.constScreenScale,
				1.0f / this.constScreenScale);
		thermo.setDraftScreenScale(constScreenScale);
	}

	/**
	 * Stores the pan and zoom used by drawPlan and schedules a redraw.
	 */
	public void setTranslation(float scale, float dx, float dy) {
		translationDx = dx;
		translationDy = dy;
		translationScale = scale;
		invalidate();
	}

	private Paint fillColorPaint;
	private Paint fillColorGreyPaint;
	private TextPaint textPaint;

	/**
	 * Shared setup for all constructors. It creates the handler used for crosshair animation, the
	 * paints and the scratch geometry. Settings are attached only when the context is an Activity.
	 */
	private void init(Context context) {
		// Software rendering keeps Canvas.clipPath usable on hardware-accelerated pipelines that
		// lack it.
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		mHandler = new Handler();

		userInteractionEnabled = false;
		this.context = context;

		textbox_padding_vert = DeviceUtils.dpToPixel(this.getContext(), 5);
		textbox_padding_hori = DeviceUtils.dpToPixel(this.getContext(), 5);

		// With a non-Activity context, appSettings stays null. The attach and detach hooks check
		// for this, but onAddingIndexMeasurement reads it whenever a measured crosshair is drawn.
		if (context instanceof Activity) {
			this.appSettings = MeasuringMasterApp.getSettingsManager(
					(Activity) context).getAppSettings();
		}

		text_lbl_text_size = context.getResources().getInteger(R.integer.text_label_text_size);

		boschBlueColor = ContextCompat.getColor(
				getContext(), R.color.boschBlueColor);

		this.actionMode = PlanActionMode.None;
		displayMode = DisplayMode.None;

		// The initial screen scale is 1.0, so this starts as the identity. invertTransform copies
		// that state.
		screenTransform = new Matrix();
		screenTransform.preScale(1.0f / constScreenScale,
				1.0f / constScreenScale);

		strokePath = new Path();
		fillPath = new Path();

		invertTransform = new Matrix(screenTransform);
		wallRect = new RectF();
		fillPath = new Path();

		// Create Label Paint
		textLabelPaint = new Paint();
		textLabelPaint.setTextAlign(Paint.Align.CENTER);
		textLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textLabelPaint.setAntiAlias(true);
		textLabelPaint.setColor(Color.BLACK);
		textLabelPaint.setTextSize(fontSize);

		textLabelFillpaint = new Paint();
		textLabelFillpaint.setColor(Color.LTGRAY);
		textLabelFillpaint.setAntiAlias(true);
		textLabelFillpaint.setDither(true);
		textLabelFillpaint.setStrokeJoin(Paint.Join.ROUND);
		textLabelFillpaint.setStrokeCap(Paint.Cap.ROUND);

		textBounds = new Rect();
		mBounds = new RectF();

		// Stroke paint for highlighters; drawPlan sets its width on every frame.
		wallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wallLinePaint.setStyle(Paint.Style.STROKE);
		wallLinePaint.setColor(-15198184);
		wallLinePaint.setStrokeWidth(1.0f);

		wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
		wallLinePaint.setStrokeJoin(Paint.Join.ROUND);

		strokePath = new Path();
		fillPath = new Path();

		// White fill used when drawing the magnifier photo.
		objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		objFillPaint.setStyle(Paint.Style.FILL);
		objFillPaint.setAlpha(229);
		objFillPaint.setColor(Color.WHITE);
	}

	/**
	 * Derives the screen scale from the measured height: constPlanHeightMM / screenPages / height.
	 * Heights of zero or less are ignored, which avoids dividing by zero before layout.
	 */
	private void updateScreenScale() {
		if (dynamicScreenScale) {
			int height = getMeasuredHeight();
			if (height > 0) {
				float screenScale = (float) (constPlanHeightMM / screenPages / height);
				setScreenScale(screenScale);
			}
		}
	}

	/**
	 * The settings listener is registered only while the view is attached, so a detached view
	 * receives no redraw requests.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (appSettings != null) {
			appSettings.addOnSettingsChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (appSettings != null) {
			appSettings.removeOnSettingsChangedListener(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPlan(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Recomputes the scale after each measure, so thermo must already be set once the height
		// is positive.
		updateScreenScale();
	}

	/**
	 * Delegates to the inherited factory, which receives the size and the cached paint field.
	 */
	public Paint getIndexFontPaint(float fontSize) {
		return getIndexPaint(fontSize, indexFontPaint);
	}

	private Paint getLabelFontPaint(float fontSize) {
		return getLabelPaint(fontSize, labelFontPaint);
	}

	/**
	 * Converts a dp value into pixels using the context saved in init.
	 */
	protected float getPixelValue(int height) {
		return DeviceUtils.dpToPixel(context, height);
	}

	// Blink Crosshair
	private Bitmap blinkCrossHairView(Bitmap source, int degrees) {
		// Returns a same-sized copy drawn with the given alpha. drawCrossHair passes 0, so the
		// copy is fully transparent. The AlphaAnimation built here is configured but never
		// started.
		int w = source.getWidth();
		int h = source.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setAlpha(degrees);
		Animation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(50); // You can manage the time of the blink with this parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);

		canvas.drawBitmap(source, 0, 0, paint);
		return bitmap;
	}

	// Rotate Crosshair
	private Bitmap wobbleCrossHairView(Bitmap source) {
		// Returns a same-sized copy rotated about its centre by the shared ROTATION_COUNT angle.
		// Corners that rotate out of the frame are cropped.
		int w = source.getWidth();
		int h = source.getHeight();
		Bitmap finalBitmap = Bitmap.createBitmap(w, h, source.getConfig());
		Canvas canvas = new Canvas(finalBitmap);
		/* Create a rectangle with the dimensions of the original bitmap. */
		Rect originalRect = new Rect(0, 0, w, h);
		/* Create a matrix that will be used to rotate the bitmap. */
		Matrix matrix = new Matrix();
		/* Get the center of the original bitmap. */
		float originalCenterX = originalRect.exactCenterX();
		float originalCenterY = originalRect.exactCenterY();
		// Moves the centre to the origin, rotates, then moves it back, so the rotation pivots on
		// the bitmap centre.
		matrix.postTranslate(-source.getWidth() / 2, -source.getHeight() / 2);
		matrix.postRotate(ConstantsUtils.ROTATION_COUNT);
		matrix.postTranslate(originalCenterX, originalCenterY);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(source, matrix, paint);
		matrix.reset();

		return finalBitmap;

	}

	@Override
	public void onSettingsChanged(AppSettings settings) {

		// Posts the redraw to the UI thread whatever thread reports the change. This assumes the
		// view's context is an Activity.
		Activity act = (Activity) this.getContext();
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidate();
			}
		});

	}

	public void setDrawImageFlag(boolean drawImageFlag) {
		this.drawImageFlag = drawImageFlag;
	}

	public List<NoteModel> getFinishedNotes() {
		return finishedNotes;
	}

	public void setFinishedNotes(List<NoteModel> finishedNotes) {
		this.finishedNotes = finishedNotes;
	}

	public List<NoteModel> getFinishedTodos() {
		return finishedTodos;
	}

	public void setFinishedTodos(List<NoteModel> finishedTodos) {
		this.finishedTodos = finishedTodos;
	}

	/**
	 * Icon cache passed to getImage and to the note drawing; it must be assigned before markers or
	 * notes are drawn.
	 */
	public SparseArray<Bitmap> imageMap;
	private Context mContext;

}
