package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.TextureType;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.WallSlopeModel;
import com.bosch.measuringmaster.model.WallViewPointModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.io.File;
import java.util.Locale;

/**
 * Draws one side of a wall as seen from the front: the wall face with its suspended ceiling and
 * floor strips, the slopes at its upper corners, the objects (doors, windows, sockets), the notes,
 * the texture photo and the length and height dimensions.
 * <p>
 * Wall coordinates are millimetres. x runs from 0 (left edge) to the side length; y runs
 * downwards and is 0 at the lower edge of the top suspended space, so the wall face spans
 * y = -topSuspendedSpace to y = measureHeight - topSuspendedSpace. A wall point p is drawn at
 * translation + scaleFactor * p on the canvas. On screen the scale is fitted to the view
 * (updateScreenScale); with a fixed screen scale (export) it stays at 1, so the caller scales the
 * canvas itself. The PDF export with a scale ratio gives size and translation in view pixels of
 * pdfPixelsPerMillimetre() to the paper millimetre, and scales the canvas by the view pixels per
 * wall millimetre.
 * <p>
 * The edit view (WallDrawView) adds touch handling; the PDF export draws this view off-screen.
 */
public class WallBaseView extends View implements AppSettings.OnSettingsChangedListener {

	public static final int WALL_FILL_COLOR = 0xffffffff;
	public static final int WALL_STROKE_COLOR = 0xff303030;
	public static final int SUSPENDED_FILL_COLOR = 0xffe8e8e8;
	public static final int SUSPENDED_PATTERN_COLOR = 0xffb0b0b0;
	public static final int SLOPE_FILL_COLOR = 0xffd0d0d0;
	public static final int OBJECT_FILL_COLOR = 0xffffffff;
	public static final int WINDOW_FILL_COLOR = 0xfff0f5fd;
	public static final int OBJECT_STROKE_COLOR = 0xff505050;
	public static final int ENERGY_FILL_COLOR = 0xffe8e8e8;
	public static final int SELECTED_COLOR = 0xff2898fc;
	public static final int MEASURE_COLOR = 0xff2040d0;
	public static final int LENGTH_COLOR = 0xff505050;
	public static final int HANDLE_COLOR = 0xff285072;
	public static final int NOTE_FILL_COLOR = 0xffeaf2fc;

	/** Space in dp that is kept free around the wall when it is fitted into the view. */
	private static final float SCREEN_MARGIN_HORIZONTAL_DP = 70f;
	private static final float SCREEN_MARGIN_VERTICAL_DP = 60f;
	/** Text size of dimension labels on screen, in dp. */
	private static final float LABEL_TEXT_SIZE_DP = 13f;
	/** Text size of dimension labels on paper, in mm. */
	private static final float LABEL_TEXT_SIZE_PAPER_MM = 2.5f;
	/** Radius of the slope handles on screen, in dp. */
	private static final float HANDLE_RADIUS_DP = 9f;

	protected WallActionMode actionMode;
	protected ObjectType objectType;
	protected NoteType noteType;
	protected TextureType textureType;
	/** Pixels (canvas units) per millimetre of wall. */
	protected float scaleFactor = 1.0f;
	/** Set by a tap near the top edge of the wall; the next drag then changes the wall height. */
	protected boolean canDragForHeightAdjustment;
	protected AppSettings appSettings;

	private WallSideModel wallSideModel;
	private NoteModel selectedNote;
	private ObjectModel selectedObject;
	private final CGSize translation = new CGSize();
	private ExportSettings exportSettings;

	private boolean fixScreenScale;
	private boolean jpegExport;
	private boolean pdfExport;
	private boolean thumbNailDrawing;
	private boolean thumbNailDrawn;
	private float pdfConstantScaleRatio;

	/** Size given by setSize for off-screen drawing; 0 while the view is laid out normally. */
	private int fixedWidth;
	private int fixedHeight;
	/** Set once the translation has been chosen, so a new layout does not move the wall again. */
	private boolean translationInitialised;

	private SparseArray<Bitmap> imageMap;
	private Bitmap textureImage;
	private String textureImagePath;

	private Paint fillPaint;
	private Paint strokePaint;
	private Paint patternPaint;
	private TextPaint textPaint;
	private Paint labelFillPaint;
	private Paint bitmapPaint;
	private Path path;
	private RectF rect;
	private Rect textBounds;
	private float density;

	public WallBaseView(Context context) {
		super(context);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	protected void init(Context context) {
		// Path effects and the texture bitmap render the same on every device in software.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		actionMode = WallActionMode.None;
		objectType = ObjectType.None;
		noteType = NoteType.None;
		textureType = TextureType.None;
		density = context.getResources().getDisplayMetrics().density;
		if (context instanceof Activity) {
			// Without an Activity context, appSettings stays null until setAppSettings, and
			// lengths then use the fallback format.
			appSettings = MeasuringMasterApp.getSettingsManager((Activity) context).getAppSettings();
		}

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeJoin(Paint.Join.MITER);

		patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		patternPaint.setStyle(Paint.Style.STROKE);
		patternPaint.setColor(SUSPENDED_PATTERN_COLOR);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT);

		labelFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelFillPaint.setStyle(Paint.Style.FILL);
		labelFillPaint.setColor(Color.LTGRAY);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);

		path = new Path();
		rect = new RectF();
		textBounds = new Rect();
	}

	public WallSideModel getWallSideModel() {
		return wallSideModel;
	}

	public void setWallSideModel(WallSideModel wallSideModel) {
		this.wallSideModel = wallSideModel;
		this.selectedNote = null;
		this.selectedObject = null;
		textureImage = null;
		textureImagePath = null;
		// A new side is centred again, and its selection and texture cache start empty.
		translationInitialised = false;
		updateScreenScale(false);
		invalidate();
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	public void setSelectedNote(NoteModel note) {
		this.selectedNote = note;
		invalidate();
	}

	public ObjectModel getSelectedObject() {
		return selectedObject;
	}

	public void setSelectedObject(ObjectModel object) {
		this.selectedObject = object;
		invalidate();
	}

	public void setActionMode(WallActionMode actionMode) {
		this.actionMode = actionMode == null ? WallActionMode.None : actionMode;
		// The height drag is only offered right after a tap in select mode.
		canDragForHeightAdjustment = false;
		invalidate();
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType == null ? ObjectType.None : objectType;
	}

	public void setNoteType(NoteType noteType) {
		this.noteType = noteType == null ? NoteType.None : noteType;
	}

	public void setTextureType(TextureType textureType) {
		this.textureType = textureType == null ? TextureType.None : textureType;
	}

	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}

	public void setFixScreenScale(boolean fixScreenScale) {
		this.fixScreenScale = fixScreenScale;
		if (fixScreenScale) {
			// The caller's canvas scale alone then sets the size. updateScreenScale leaves scale
			// and translation alone while this is set.
			scaleFactor = 1.0f;
		}
	}

	public void setJpegExport(boolean jpegExport) {
		this.jpegExport = jpegExport;
	}

	public void setPdfExport(boolean pdfExport) {
		this.pdfExport = pdfExport;
	}

	/**
	 * The scale ratio of the printed drawing (for example 50 for 1 : 50). Labels are then sized so
	 * they come out LABEL_TEXT_SIZE_PAPER_MM high on paper.
	 */
	public void setPDFConstantScaleRatio(float ratio) {
		this.pdfConstantScaleRatio = ratio;
	}

	public void setThumbNailDrawing(boolean thumbNailDrawing) {
		this.thumbNailDrawing = thumbNailDrawing;
	}

	public void setThumbNailDrawn(boolean thumbNailDrawn) {
		this.thumbNailDrawn = thumbNailDrawn;
	}

	/**
	 * Gives the view a size for off-screen drawing (export). Fractions are dropped.
	 */
	public void setSize(int width, int height) {
		fixedWidth = width;
		fixedHeight = height;
		// Laying the view out makes getWidth and getHeight report the size without a parent.
		setMeasuredDimension(width, height);
		layout(0, 0, width, height);
	}

	public void setSize(float width, float height) {
		setSize((int) width, (int) height);
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public CGSize getTranslation() {
		return translation;
	}

	public float getTranslationDx() {
		return (float) translation.getWidth();
	}

	public float getTranslationDy() {
		return (float) translation.getHeight();
	}

	public void setTranslation(float x, float y) {
		translation.set(x, y);
		translationInitialised = true;
		invalidate();
	}

	/**
	 * Turns a point in view pixels into wall coordinates, in place. The same point is returned.
	 */
	public CGPoint convertToPoint(CGPoint point) {
		// A zero scale counts as 1 so this never divides by zero.
		float s = scaleFactor == 0 ? 1 : scaleFactor;
		// This is the inverse of translation + scaleFactor × p. It does not take the PDF scale
		// ratio into account.
		point.x = (float) ((point.x - translation.getWidth()) / s);
		point.y = (float) ((point.y - translation.getHeight()) / s);
		return point;
	}

	private int viewWidth() {
		if (fixedWidth > 0)
			return fixedWidth;
		// Before the first layout, the measured size stands in for the laid-out size.
		return getWidth() > 0 ? getWidth() : getMeasuredWidth();
	}

	private int viewHeight() {
		if (fixedHeight > 0)
			return fixedHeight;
		return getHeight() > 0 ? getHeight() : getMeasuredHeight();
	}

	/**
	 * Fits the wall side into the view. With keepFloorLine the scale only shrinks when the wall no
	 * longer fits, and the floor line stays where it is on the screen, so the wall grows or
	 * shrinks under the finger while its height is dragged. Without it the wall is centred.
	 * A fixed screen scale (export) keeps scale and translation as set by the caller.
	 */
	public void updateScreenScale(boolean keepFloorLine) {
		if (wallSideModel == null || fixScreenScale)
			return;
		int width = viewWidth();
		int height = viewHeight();
		if (width <= 0 || height <= 0)
			return;

		double length = Math.max(1, wallSideModel.getWallSideLength());
		double wallHeight = Math.max(1, wallSideModel.getMeasureHeight());
		double top = wallSideModel.getTopSuspendedSpace();

		float marginX = SCREEN_MARGIN_HORIZONTAL_DP * density;
		float marginY = SCREEN_MARGIN_VERTICAL_DP * density;
		// The bottom menu and the hint bar cover part of the view on phones.
		if (!DeviceUtils.isTablet(getContext())) {
			marginY *= 1.5f;
		}
		// The usable area never falls below 30 % of the view, so a small view with wide margins
		// still gets a positive scale.
		double availableWidth = Math.max(width - 2 * marginX, width * 0.3);
		double availableHeight = Math.max(height - 2 * marginY, height * 0.3);
		// Worked example for a phone at density 3 with a 1080 × 1920 view and a 4000 × 2500 mm
		// wall. The margins are 210 and 270 px, which leaves 660 × 1380 px. The scale is
		// min(0.165, 0.552) = 0.165 px/mm.
		float fitScale = (float) Math.min(availableWidth / length, availableHeight / wallHeight);

		if (keepFloorLine && translationInitialised) {
			// Screen y of the floor line before the scale changes; the floor is at wall y =
			// wallHeight - top.
			float floorY = (float) (translation.getHeight() + (wallHeight - top) * scaleFactor);
			// The scale only changes when the wall overflows the usable area, and fitScale is
			// smaller then. A wall that shrinks keeps its scale.
			if (wallHeight * scaleFactor > availableHeight || length * scaleFactor > availableWidth) {
				scaleFactor = fitScale;
			}
			// the floor line keeps its place on the screen
			float ty = (float) (floorY - (wallHeight - top) * scaleFactor);
			translation.set(translation.getWidth(), ty);
		} else {
			scaleFactor = fitScale;
			// Worked example: a 660 px wide wall in a 1080 px view starts at x = 210.
			float tx = (float) ((width - length * scaleFactor) / 2.0);
			// The wall face starts at y = -top, so its upper edge lands at the centred position.
			float ty = (float) ((height - wallHeight * scaleFactor) / 2.0 + top * scaleFactor);
			setTranslation(tx, ty);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A real change of size centres the wall again, rather than keeping the floor line.
		if (!fixScreenScale && w > 0 && h > 0 && (w != oldw || h != oldh)) {
			translationInitialised = false;
			updateScreenScale(false);
		}
	}

	/**
	 * Decoded resources are cached by resource id, so each icon is decoded only once for the life
	 * of the view.
	 */
	public Bitmap getImage(int resId) {
		if (imageMap == null) {
			imageMap = new SparseArray<Bitmap>();
		}
		Bitmap result = imageMap.get(resId);
		if (result == null) {
			// Each decoded bitmap stays in the cache for the life of the view.
			result = BitmapFactory.decodeResource(getResources(), resId);
			if (result == null) {
				// An icon that can't be decoded is replaced by an empty square of the same role,
				// so hit areas computed from it stay valid.
				int size = (int) (32 * density);
				result = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
			}
			imageMap.put(resId, result);
		}
		return result;
	}

	/**
	 * The texture photo of the shown side, or null. It lies in the plan's images folder when the
	 * wall belongs to a plan, else in the wall's own images folder.
	 */
	public static File getTextureFile(WallSideModel sideModel) {
		if (sideModel == null || sideModel.getWall() == null)
			return null;
		WallModel wall = sideModel.getWall();
		// Only the Second side uses the second name; every other side uses the first.
		String name = sideModel.getWallSide() == WallSideSelection.Second ? wall.getWallTextureImageName2()
				: wall.getWallTextureImageName1();
		if (name == null || name.isEmpty())
			return null;
		File folder = sideModel.getPlan() != null ? sideModel.getPlan().getImagesFolder() : wall.getImagesFolder();
		if (folder == null)
			return null;
		return new File(folder, name);
	}

	private Bitmap getTextureImage() {
		File file = getTextureFile(wallSideModel);
		// A texture file that is gone also clears the cached bitmap.
		if (file == null || !file.exists()) {
			textureImage = null;
			textureImagePath = null;
			return null;
		}
		// The modification time is part of the key, so a photo saved again under the same name is
		// loaded again.
		String key = file.getAbsolutePath() + ":" + file.lastModified();
		if (textureImage == null || !key.equals(textureImagePath)) {
			textureImage = BitmapUtils.loadImageAsBitmap(file);
			textureImagePath = key;
		}
		return textureImage;
	}

	@Override
	public void onSettingsChanged(AppSettings settings) {
		// The listener may be called from any thread. invalidate must run on the UI thread, so it
		// is posted there.
		post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (appSettings != null) {
			// The listener is removed again on detach. appSettings is null when the context was
			// not an Activity and setAppSettings was not called first.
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

	private boolean isExport() {
		return pdfExport || jpegExport || fixScreenScale;
	}

	/** Length in wall units of one screen pixel (or of a comparable paper line in export). */
	private float pixel() {
		if (isExport()) {
			// With a scale ratio, one line unit is 0.1 mm on paper; at 1 : 50 that is 5 wall
			// millimetres.
			if (pdfConstantScaleRatio > 0)
				return pdfConstantScaleRatio * 0.1f;
			// Without a ratio the unit follows the wall size, for example 10 mm for a 6000 mm long
			// side. wallSideModel must be set here, which drawWall ensures.
			return (float) Math.max(wallSideModel.getWallSideLength(), wallSideModel.getMeasureHeight()) / 600f;
		}
		// On screen one pixel is 1 / scaleFactor millimetres, for example 5 mm at 0.2 px/mm. A
		// zero scale counts as 1 so this never divides by zero.
		return 1.0f / (scaleFactor == 0 ? 1 : scaleFactor);
	}

	private float labelTextSize() {
		if (isExport()) {
			if (pdfConstantScaleRatio > 0)
				return pdfConstantScaleRatio * LABEL_TEXT_SIZE_PAPER_MM;
			// Labels are the longest side divided by 45, for example 100 mm for a 4500 mm wall.
			return (float) Math.max(wallSideModel.getWallSideLength(), wallSideModel.getMeasureHeight()) / 45f;
		}
		return LABEL_TEXT_SIZE_DP * density * pixel();
	}

	/** The PDF export's view pixels per paper millimetre; they depend on the device as there. */
	private float pdfPixelsPerMillimetre() {
		if (DeviceUtils.isTablet(getContext()))
			return DeviceUtils.isLandscape(getContext()) ? 4.655f : 5.39f;
		return 4.9f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWall(canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		// An off-screen view (export) is never laid out by a parent, so View.draw would skip
		// onDraw for a view without size; the wall is drawn directly then.
		if (getParent() == null) {
			drawWall(canvas);
			return;
		}
		super.draw(canvas);
	}

	/**
	 * Draws the whole wall side into the canvas.
	 */
	public void drawWall(Canvas canvas) {
		if (wallSideModel == null || wallSideModel.getWall() == null)
			return;

		final float length = (float) wallSideModel.getWallSideLength();
		final float height = (float) wallSideModel.getMeasureHeight();
		final float top = (float) wallSideModel.getTopSuspendedSpace();
		final float bottom = (float) wallSideModel.getBottomSuspendedSpace();
		final float px = pixel();

		canvas.save();
		float scale = scaleFactor;
		if (pdfExport && pdfConstantScaleRatio > 0) {
			// The canvas, scaled by the view pixels per wall millimetre, is taken back to view pixels.
			scale = pdfPixelsPerMillimetre() / pdfConstantScaleRatio;
			canvas.scale(1 / (pdfPixelsPerMillimetre() * scale), 1 / (pdfPixelsPerMillimetre() * scale));
		}
		canvas.translate((float) translation.getWidth(), (float) translation.getHeight());
		canvas.scale(scale, scale);

		// wall face
		rect.set(0, -top, length, height - top);
		fillPaint.setColor(WALL_FILL_COLOR);
		canvas.drawRect(rect, fillPaint);

		// Thumbnails leave out the texture photo, the dimensions and the notes.
		Bitmap texture = thumbNailDrawing ? null : getTextureImage();
		if (texture != null) {
			// The photo is stretched over the whole face. The suspended strips and slopes drawn
			// next cover it.
			canvas.drawBitmap(texture, null, rect, bitmapPaint);
		}

		drawSuspendedSpaces(canvas, length, height, top, bottom, px);
		drawSlopes(canvas, length, px);

		// The paints are shared by every step, so each step sets the colour, width and effect it
		// needs.
		strokePaint.setPathEffect(null);
		strokePaint.setColor(WALL_STROKE_COLOR);
		strokePaint.setStrokeWidth(2 * px);
		rect.set(0, -top, length, height - top);
		canvas.drawRect(rect, strokePaint);

		// Objects come after the outline, so door and window frames lie over the wall edge.
		drawObjects(canvas, top, px);

		if (!thumbNailDrawing) {
			drawDimensions(canvas, length, height, top, bottom, px);
			drawNotes(canvas, height, top, px);
		}

		if (!isExport()) {
			if (actionMode == WallActionMode.Select) {
				drawSlopeHandles(canvas, px);
			}
			drawCeilingIcons(canvas, length, height, top, px);
			if (canDragForHeightAdjustment) {
				// The top edge is marked while it can be dragged to change the height.
				strokePaint.setColor(SELECTED_COLOR);
				strokePaint.setStrokeWidth(4 * px);
				canvas.drawLine(0, -top, length, -top, strokePaint);
			}
		}
		canvas.restore();
	}

	private void drawSuspendedSpaces(Canvas canvas, float length, float height, float top, float bottom, float px) {
		patternPaint.setStrokeWidth(px);
		if (top > 0) {
			rect.set(0, -top, length, 0);
			drawHatchedRect(canvas, rect, px);
		}
		if (bottom > 0) {
			rect.set(0, height - top - bottom, length, height - top);
			drawHatchedRect(canvas, rect, px);
		}
	}

	private void drawHatchedRect(Canvas canvas, RectF area, float px) {
		fillPaint.setColor(SUSPENDED_FILL_COLOR);
		canvas.drawRect(area, fillPaint);
		canvas.save();
		canvas.clipRect(area);
		float step = 12 * px;
		path.rewind();
		// Each line rises by the area height over the same x distance, so the lines run at 45°.
		// Starting one height left of the area fills the lower left corner as well. The clip cuts
		// off the parts outside the area.
		for (float x = area.left - area.height(); x < area.right; x += step) {
			path.moveTo(x, area.bottom);
			path.lineTo(x + area.height(), area.top);
		}
		canvas.drawPath(path, patternPaint);
		canvas.restore();
		strokePaint.setColor(SUSPENDED_PATTERN_COLOR);
		strokePaint.setStrokeWidth(px);
		canvas.drawRect(area, strokePaint);
	}

	/**
	 * Each upper corner can be cut by a slope running from a point on the top edge over a centre
	 * point to a point on the side edge.
	 */
	private void drawSlopes(Canvas canvas, float length, float px) {
		WallSlopeModel slope = wallSideModel.getSlopeModel();
		if (slope == null || slope.getLeftTopPoint() == null)
			return;

		// The factor is 1 because the canvas already carries the scale; the points come out in
		// wall millimetres.
		CGPoint lt = slope.actualPositionForPoint(slope.getLeftTopPoint(), 1.0f);
		CGPoint lc = slope.actualPositionForPoint(slope.getLeftCenterPoint(), 1.0f);
		CGPoint lb = slope.actualPositionForPoint(slope.getLeftBottomPoint(), 1.0f);
		CGPoint rt = slope.actualPositionForPoint(slope.getRightTopPoint(), 1.0f);
		CGPoint rc = slope.actualPositionForPoint(slope.getRightCenterPoint(), 1.0f);
		CGPoint rb = slope.actualPositionForPoint(slope.getRightBottomPoint(), 1.0f);

		fillPaint.setColor(SLOPE_FILL_COLOR);
		strokePaint.setColor(WALL_STROKE_COLOR);
		strokePaint.setStrokeWidth(1.5f * px);

		// A corner is only drawn when at least one of its points has left the corner. The polygon
		// starts at y = 0, below the top suspended space.
		if (lt.x > 0 || lc.x > 0 || lc.y > 0 || lb.y > 0) {
			path.rewind();
			path.moveTo(0, 0);
			path.lineTo(lt.x, 0);
			path.lineTo(lc.x, lc.y);
			path.lineTo(0, lb.y);
			path.close();
			canvas.drawPath(path, fillPaint);
			canvas.drawPath(path, strokePaint);
		}
		// This mirrors the left corner, measured from the right edge at x = length.
		if (rt.x < length || rc.x < length || rc.y > 0 || rb.y > 0) {
			path.rewind();
			path.moveTo(length, 0);
			path.lineTo(rt.x, 0);
			path.lineTo(rc.x, rc.y);
			path.lineTo(length, rb.y);
			path.close();
			canvas.drawPath(path, fillPaint);
			canvas.drawPath(path, strokePaint);
		}
	}

	private void drawSlopeHandles(Canvas canvas, float px) {
		WallSlopeModel slope = wallSideModel.getSlopeModel();
		if (slope == null || slope.getLeftTopPoint() == null)
			return;
		// The radius is 9 dp on screen at any zoom.
		float radius = HANDLE_RADIUS_DP * density * px;
		for (WallViewPointModel point : slope.getAllPoints()) {
			if (point == null)
				continue;
			CGPoint p = slope.actualPositionForPoint(point, 1.0f);
			fillPaint.setColor(point.isSelected() ? SELECTED_COLOR : Color.WHITE);
			canvas.drawCircle(p.x, p.y, radius, fillPaint);
			strokePaint.setColor(HANDLE_COLOR);
			strokePaint.setStrokeWidth(2 * px);
			canvas.drawCircle(p.x, p.y, radius, strokePaint);
		}
	}

	private void drawObjects(Canvas canvas, float top, float px) {
		WallSideSelection side = wallSideModel.getWallSide();
		for (ObjectModel object : wallSideModel.getWall().getAllObjects()) {
			// sockets and switches only show on their own side
			if (object.getObjectType() == ObjectType.Energy && object.getWallSide() != side)
				continue;
			RectF frame = wallSideModel.rectFromObject(object);
			// Moves the frame into drawing coordinates, where the wall face starts at y = -top.
			frame.offset(0, -top);
			boolean selected = object == selectedObject;
			strokePaint.setColor(selected ? SELECTED_COLOR : OBJECT_STROKE_COLOR);
			strokePaint.setStrokeWidth((selected ? 3 : 1.5f) * px);

			switch (object.getObjectType()) {
			case Door:
				fillPaint.setColor(OBJECT_FILL_COLOR);
				canvas.drawRect(frame, fillPaint);
				canvas.drawRect(frame, strokePaint);
				// inner frame and handle
				float inset = Math.min(frame.width(), frame.height()) * 0.06f;
				// The inner frame has no inset at the bottom, so it reaches the bottom of the door
				// frame.
				rect.set(frame.left + inset, frame.top + inset, frame.right - inset, frame.bottom);
				canvas.drawRect(rect, strokePaint);
				fillPaint.setColor(selected ? SELECTED_COLOR : OBJECT_STROKE_COLOR);
				// The handle is never smaller than 2 pixels across its radius, so narrow doors
				// still show it.
				canvas.drawCircle(rect.right - rect.width() * 0.12f, rect.centerY(), Math.max(rect.width() * 0.035f, 2 * px), fillPaint);
				break;
			case Window:
				fillPaint.setColor(WINDOW_FILL_COLOR);
				canvas.drawRect(frame, fillPaint);
				canvas.drawRect(frame, strokePaint);
				canvas.drawLine(frame.centerX(), frame.top, frame.centerX(), frame.bottom, strokePaint);
				canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), strokePaint);
				break;
			case Energy:
				fillPaint.setColor(ENERGY_FILL_COLOR);
				canvas.drawOval(frame, fillPaint);
				canvas.drawOval(frame, strokePaint);
				// The cross reaches 15 % of the width past the oval. For a width of 80 mm, r = 52
				// while the oval radius is 40.
				float r = frame.width() / 2 + frame.width() * 0.15f;
				canvas.drawLine(frame.centerX() - r, frame.centerY(), frame.centerX() + r, frame.centerY(), strokePaint);
				canvas.drawLine(frame.centerX(), frame.centerY() - r, frame.centerX(), frame.centerY() + r, strokePaint);
				break;
			default:
				fillPaint.setColor(OBJECT_FILL_COLOR);
				canvas.drawRect(frame, fillPaint);
				canvas.drawRect(frame, strokePaint);
				break;
			}

			if (selected && !isExport() && object.getObjectType() != ObjectType.Energy) {
				drawObjectDimensions(canvas, object, frame, top, px);
			}
		}
	}

	/**
	 * Width above the object, height beside it and the distances to the left edge and to the
	 * floor, for the selected object.
	 */
	private void drawObjectDimensions(Canvas canvas, ObjectModel object, RectF frame, float top, float px) {
		float floorY = (float) (wallSideModel.getMeasureHeight() - top);
		float gap = 14 * density * px;
		textPaint.setColor(SELECTED_COLOR);
		strokePaint.setColor(SELECTED_COLOR);
		strokePaint.setStrokeWidth(px);
		// The dash is 6 px drawn and 4 px left out at any zoom.
		strokePaint.setPathEffect(new DashPathEffect(new float[]{6 * px, 4 * px}, 0));

		drawHorizontalDimension(canvas, frame.left, frame.right, frame.top - gap, formatLength(frame.width()), px, false);
		drawVerticalDimension(canvas, frame.top, frame.bottom, frame.right + gap, formatLength(frame.height()), px, false);
		// The distance to the left edge is only shown when the object is not already touching that
		// edge.
		if (frame.left > 0) {
			drawHorizontalDimension(canvas, 0, frame.left, frame.centerY(), formatLength(frame.left), px, false);
		}
		// The distance to the floor is only shown when the object ends above the floor.
		if (frame.bottom < floorY) {
			drawVerticalDimension(canvas, frame.bottom, floorY, frame.centerX(), formatLength(floorY - frame.bottom), px, false);
		}
		// The dash is removed again, as strokePaint is shared with the other drawing steps.
		strokePaint.setPathEffect(null);
	}

	private void drawDimensions(Canvas canvas, float length, float height, float top, float bottom, float px) {
		float gap = 30 * density * px;
		if (isExport()) {
			// In an export the gap is 2.2 label heights, so it scales with the printed text.
			gap = labelTextSize() * 2.2f;
		}
		textPaint.setTextSize(labelTextSize());

		// length below the wall; a measured value is shown in the measure colour
		double measuredLength = wallSideModel.getMeasureLength();
		// Only a value greater than 0 counts as measured.
		int lengthColor = measuredLength > 0 ? MEASURE_COLOR : LENGTH_COLOR;
		textPaint.setColor(lengthColor);
		strokePaint.setColor(lengthColor);
		strokePaint.setStrokeWidth(px);
		drawHorizontalDimension(canvas, 0, length, height - top + gap, formatLength(length), px, true);

		// height left of the wall on screen, where a tap opens the height popup; in an export the
		// margin is on the right, so it goes there
		double measuredHeight = wallSideModel.getMeasureHeightReal();
		int heightColor = measuredHeight > 0 ? MEASURE_COLOR : LENGTH_COLOR;
		textPaint.setColor(heightColor);
		strokePaint.setColor(heightColor);
		float heightX = isExport() ? length + gap : -gap;
		drawVerticalDimension(canvas, -top, height - top, heightX, formatLength(height), px, true);

		// the suspended spaces right of the wall
		float suspendedX = isExport() ? length + 2 * gap : length + gap;
		textPaint.setColor(LENGTH_COLOR);
		strokePaint.setColor(LENGTH_COLOR);
		if (top > 0) {
			drawVerticalDimension(canvas, -top, 0, suspendedX, formatLength(top), px, true);
		}
		if (bottom > 0) {
			drawVerticalDimension(canvas, height - top - bottom, height - top, suspendedX, formatLength(bottom), px, true);
		}
	}

	private void drawHorizontalDimension(Canvas canvas, float x1, float x2, float y, String label, float px, boolean ticks) {
		canvas.drawLine(x1, y, x2, y, strokePaint);
		if (ticks) {
			float t = 6 * density * px;
			if (isExport())
				t = labelTextSize() * 0.5f;
			canvas.drawLine(x1, y - t, x1, y + t, strokePaint);
			canvas.drawLine(x2, y - t, x2, y + t, strokePaint);
		}
		drawLabel(canvas, label, (x1 + x2) / 2, y, 0, px);
	}

	private void drawVerticalDimension(Canvas canvas, float y1, float y2, float x, String label, float px, boolean ticks) {
		canvas.drawLine(x, y1, x, y2, strokePaint);
		if (ticks) {
			float t = 6 * density * px;
			if (isExport())
				t = labelTextSize() * 0.5f;
			canvas.drawLine(x - t, y1, x + t, y1, strokePaint);
			canvas.drawLine(x - t, y2, x + t, y2, strokePaint);
		}
		// Turned by -90°, the label reads from bottom to top along the line.
		drawLabel(canvas, label, x, (y1 + y2) / 2, -90, px);
	}

	/**
	 * Draws a label centred on (x, y) on a white box, turned by the given angle.
	 */
	private void drawLabel(Canvas canvas, String label, float x, float y, float angle, float px) {
		if (label == null || label.isEmpty())
			return;
		textPaint.getTextBounds(label, 0, label.length(), textBounds);
		float pad = textPaint.getTextSize() * 0.25f;
		canvas.save();
		canvas.rotate(angle, x, y);
		rect.set(x - textBounds.width() / 2f - pad, y - textBounds.height() / 2f - pad,
				x + textBounds.width() / 2f + pad, y + textBounds.height() / 2f + pad);
		// drawNotes expects LTGRAY in this paint, so the colour is put back.
		int color = labelFillPaint.getColor();
		labelFillPaint.setColor(Color.WHITE);
		canvas.drawRect(rect, labelFillPaint);
		labelFillPaint.setColor(color);
		// The baseline sits half the text height below y, so the text is about centred on the
		// line.
		canvas.drawText(label, x, y + textBounds.height() / 2f, textPaint);
		canvas.restore();
	}

	private String formatLength(double millimeter) {
		if (appSettings != null) {
			if (isExport() && exportSettings != null) {
				return appSettings.getFormattedUnitValue(millimeter, true, true, exportSettings);
			}
			return appSettings.getFormattedUnitValue(millimeter, true, true);
		}
		// Without settings the length is shown in whole millimetres, for example 2487.6 becomes
		// "2488 mm". Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%.0f mm", millimeter);
	}

	private boolean isNoteVisible(NoteModel note) {
		// A note without a side, or with None, shows on both sides.
		if (note.getWallSide() != null && note.getWallSide() != WallSideSelection.None
				&& note.getWallSide() != wallSideModel.getWallSide())
			return false;
		if (isExport() && exportSettings != null) {
			if (note.getNoteType() == NoteType.Todos)
				return exportSettings.isExportTodos();
			if (note.getNoteType() == NoteType.Text || note.getNoteType() == NoteType.Image)
				return exportSettings.isExportNotes();
		}
		// Note types that the export settings do not name are always shown.
		return true;
	}

	private void drawNotes(Canvas canvas, float height, float top, float px) {
		WallModel wall = wallSideModel.getWall();
		if (wall.getAllNotes() == null)
			return;

		// markers first, text boxes on top
		for (NoteModel note : wall.getAllNotes()) {
			// Text boxes are left for the second pass, so they cover the markers.
			if (note.getNoteType() == NoteType.TextBox || !isNoteVisible(note))
				continue;
			boolean selected = note == selectedNote;
			int resId;
			if (note.getNoteType() == NoteType.Image) {
				resId = selected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
			} else if (note.getNoteType() == NoteType.Todos) {
				resId = selected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
			} else {
				resId = selected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
			}
			Bitmap image = getImage(resId);
			CGPoint pos = wallSideModel.positionFromNote(note);
			float x = pos.x;
			float y = pos.y - top;
			// Icons keep their size on screen whatever the zoom.
			float w = image.getWidth() * px;
			float h = image.getHeight() * px;
			if (isExport()) {
				// In an export the icons are 2.5 label heights wide instead of following the
				// bitmap size.
				w = labelTextSize() * 2.5f;
				h = w;
			}
			rect.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
			float ring = 4 * px;
			// The ring grows the oval by 4 px on each side; after the oval is drawn the rect is
			// shrunk back for the icon.
			rect.inset(-ring, -ring);
			fillPaint.setColor(NOTE_FILL_COLOR);
			canvas.drawOval(rect, fillPaint);
			strokePaint.setColor(selected ? SELECTED_COLOR : MEASURE_COLOR);
			strokePaint.setStrokeWidth(1.5f * px);
			canvas.drawOval(rect, strokePaint);
			rect.inset(ring, ring);
			canvas.drawBitmap(image, null, rect, bitmapPaint);
		}

		for (NoteModel note : wall.getAllNotes()) {
			if (note.getNoteType() != NoteType.TextBox || !isNoteVisible(note))
				continue;
			String text = "";
			if (note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty()
					&& note.getNoteTextBoxElements().get(0) != null) {
				text = note.getNoteTextBoxElements().get(0).getText();
				if (text == null)
					text = "";
			}
			CGPoint pos = wallSideModel.positionFromNote(note);
			float x = pos.x;
			float y = pos.y - top;
			textPaint.setTextSize(labelTextSize() * 1.2f);
			textPaint.setColor(Color.BLACK);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			float padH = 5 * density * px;
			float padV = 5 * density * px;
			rect.set(x - textBounds.width() / 2f - padH, y - textBounds.height() / 2f - padV,
					x + textBounds.width() / 2f + padH, y + textBounds.height() / 2f + padV);

			// The note hit test runs along a horizontal line through the note position, in note
			// coordinates (y measured from the floor); the box ends are stored for it.
			float noteTop = height - top - rect.top;
			float noteBottom = height - top - rect.bottom;
			// The bounds are written while drawing, so the hit test sees the box of the last draw.
			// A text box that was never drawn has no bounds from here.
			note.setBounds(new float[]{rect.left, noteTop, rect.right, noteBottom}, 0, textBounds.height());

			// Empty text gets no background, but its bounds are still stored from the padding
			// alone.
			if (!text.isEmpty()) {
				// The corner effect rounds the corners of the rectangle with a 10 px radius.
				labelFillPaint.setPathEffect(new CornerPathEffect(10 * px));
				labelFillPaint.setColor(note == selectedNote ? 0xffa8d0f8 : Color.LTGRAY);
				canvas.drawRect(rect, labelFillPaint);
				labelFillPaint.setPathEffect(null);
				labelFillPaint.setColor(Color.LTGRAY);
			}
			canvas.drawText(text, x, y + textBounds.height() / 2f, textPaint);
		}
	}

	/**
	 * The arrows at the middle of the upper and lower edge open the ceiling and floor popups. Their
	 * places must match the touch areas in WallDrawView.
	 */
	private void drawCeilingIcons(Canvas canvas, float length, float height, float top, float px) {
		Bitmap up = getImage(R.drawable.ic_ceiling_up_plan);
		float upW = up.getWidth() * px;
		float upH = up.getHeight() * px;
		float upX = (length - upH) / 2.0f;
		// The up arrow reaches a quarter of its height above the top edge.
		float upY = -top - upH / 4.0f;
		rect.set(upX, upY, upX + upW, upY + upH);
		canvas.drawBitmap(up, null, rect, bitmapPaint);

		Bitmap down = getImage(R.drawable.ic_ceiling_down_plan);
		float downH = down.getHeight() * px;
		float downX = (length - downH) / 2.0f;
		// The down arrow sits three quarters above the floor edge and one quarter below it.
		float downY = height - downH * 3.0f / 4.0f - top;
		rect.set(downX, downY, downX + downH, downY + downH);
		canvas.drawBitmap(down, null, rect, bitmapPaint);
	}
}
