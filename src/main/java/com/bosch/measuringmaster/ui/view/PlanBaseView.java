/*
 * Renders a floor plan model onto an Android canvas. drawPlan, called from onDraw, pans and zooms
 * the canvas by translationDx, translationDy and translationScale, then maps each model coordinate
 * through screenTransform, which divides by constScreenScale. Layers are drawn in a fixed order:
 * draft image, room fills, corner angles, help lines, wall fills with embedded objects, wall
 * dimensions, point circles, stairs, room areas, measure lines, drag crosshairs, notes and text
 * boxes. displayMode, actionMode and measureMode decide which layers appear. All helpers share one
 * set of Paint, Path, Matrix and RectF fields, so each step must set the colour, width and text
 * size it needs. Setters store plan, mode, selection and transform state, and many of them call
 * invalidate.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectSubType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.RoomModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Most state is protected, so subclasses can set selections, guide lines and modes that drawPlan
 * reads. The view is a settings listener only while it is attached to a window.
 */
public class PlanBaseView extends View implements
		AppSettings.OnSettingsChangedListener {
	/**
	 * Tablet label base size; getMeasureFontSize uses the same 10 for normal plans and 14 for
	 * quick sketches.
	 */
	private static final float MEASURE_FONT_SIZE = 10.0f;
	private static final float STAIRCASE_MEASURE_FONT_SIZE_PHONE = 10.0f;
	protected final static float MEASURE_FONT_SIZE_PHONE = 30.0f;
	/**
	 * Model units per canvas unit before pan and zoom. screenTransform scales by its inverse, so
	 * with the default 15 a model coordinate of 1500 lands at canvas 100.
	 */
	protected float constScreenScale = 60f / 4f;
	/**
	 * Point circle radius in model units, 240 at the default scale. drawPlan divides it by
	 * translationScale, so after screenTransform and the canvas zoom a tablet circle stays about
	 * 16 pixels on screen at any zoom.
	 */
	protected float constCycleRadius = 16f * constScreenScale;
	protected int constWallPatternWidth = 4;
	/**
	 * Both distances are multiples of constScreenScale in model units (270 and 180 at the default
	 * 15), and setScreenScale recomputes them whenever the scale changes.
	 */
	protected float constMaxDistance = 18f * constScreenScale;
	protected float constMaxAlignDistance = 12f * constScreenScale;

	protected final int SMALL_OFFSET_VALUE = 10;

	/**
	 * Added to a label's measured width when deciding whether the dimension line fits beside it;
	 * half of it offsets the text from the line centre.
	 */
	public static final int MEASUREMENT_LABLE_PADDING = 4;

	/**
	 * ARGB colours with alpha in the top byte; the fully opaque ones begin with 0xff.
	 */
	public static final int WINDOW_FILL_COLOR = 0xfff0f5fd;
	public static final int WALL_PATTERN_COLOR = 0xff181818;
	public static final int WALL_FILL_COLOR = 0xffe8e8e8;
	public static final int WALL_COLOR = 0xffffffff;
	public static final int POSITION_COLOR = 0xb03ab6fc;
	public static final int STEPS_STROKE_COLOR = 0xff303030;
	public static final int STEPS_FILL_COLOR = 0xffffffff;

	public static final int MOVING_COLOR = 0xffd0d0d0;
	public static final int ALIGNED_COLOR = 0xff20a020;

	public static final int SELECTED_COLOR = 0xff2898fc;
	/**
	 * Same hue as SELECTED_COLOR with alpha 0x40, used to fill a selected angle wedge under its
	 * opaque outline.
	 */
	public static final int SELECTED2_COLOR = 0x402898fc;
	public static final int HIGHLIGHTED_COLOR = 0x80285072;

	public static final int HELPER_COLOR = 0x30000000;
	public static final int ROOM_COLOR = 0x403ab6fc;
	public static final int CYCLE_COLOR = 0xff285072;
	public static final int MEASURE_COLOR = 0xff2040d0;
	public static final int LENGTH_COLOR = 0xff505050;
	public static final int OBJECT_FILL_COLOR = 0xffffffff;

	public static final int GUIDE_LINE_COLOR = 0xffff0000;

	public final static int LOCK_ERROR_COLOR = 0xffb00000;

	/**
	 * Remembered so the one-argument setScreenScale can pass the last value on.
	 */
	private float screenPages = 4;

	/**
	 * Rebuilt on each pass that draws angles: no grouping, at least one integer digit and at most
	 * one decimal, so 90.0 prints as "90" and 45.27 as "45.3".
	 */
	private NumberFormat angleFormater;
	protected DisplayMode displayMode;
	protected PlanActionMode actionMode;
	protected MeasureMode measureMode;
	protected ObjectType objectType;
	/**
	 * Pan in view pixels and zoom factor. They are applied to the canvas before screenTransform,
	 * so a screen pixel is dx + scale × model / constScreenScale. setTranslation is their only
	 * writer.
	 */
	private float translationDx;
	private float translationDy;
	private float translationScale;
	protected CGPoint currentPosition;
	/**
	 * Scratch bounds for text boxes, reused on every note so no objects are allocated per frame.
	 */
	private RectF mBounds;
	private Rect textBounds;
	/**
	 * Five dp in pixels; drawPlan divides them by translationScale so the box padding keeps the
	 * same on-screen size at any zoom.
	 */
	private float textbox_padding_hori;
	private float textbox_padding_vert;

	protected NoteType noteType;

	/**
	 * Public list reached through the getter and setter below; drawPlan itself reads notes from
	 * the plan.
	 */
	public List<NoteModel> finishedNotes;

	public List<NoteModel> getFinishedNotes() {
		return finishedNotes;
	}

	public void setFinishedNotes(List<NoteModel> finishedNotes) {
		this.finishedNotes = finishedNotes;
	}

	protected NoteModel selectedNote;

	protected ObjectModel selectedObject;

	/**
	 * Selection and drag state read by drawPlan to pick highlight colours, angle targets and
	 * crosshairs; a null value means nothing is selected or dragged.
	 */
	protected PlanObjectModel selectedPlanObject;
	protected MeasureLineModel dragMeasureLine;
	protected MeasureLineModel selectedMeasureLine;
	protected WallModel selectedWall;
	protected WallAngleModel selectedWallAngle;
	private PointModel dragPoint;
	protected PlanModel plan;
	private ExportSettings exportSettings;
	private WallModel dragWall;
	protected ArrayList<PointModel> movedPointsOnDragging;
	/**
	 * Starts false in init and becomes true once setPlan has loaded a plan.
	 */
	protected boolean userInteractionEnabled;

	private float deviceScreenScale = 0;
	/**
	 * Bitmaps keyed by drawable resource id (or by file hash), created lazily by the getImage
	 * overloads.
	 */
	private SparseArray<Bitmap> imageMap;
	private Typeface lockIconFont;
	private TextPaint lockPaint;

	/**
	 * Font metrics recomputed on each draw pass from the current zoom; drawMeasureValue overwrites
	 * the font height, offset and line offsets on each wall side it draws.
	 */
	private float fontSize;
	private float fontSizeStairCasePDF;
	private float fontHeight;
	private float fontOffs;
	private float wallLabelFontSize;
	private float measureLabelFontSize;
	private float lineOffset;
	private float lineOffset2;
	private float radius;

	private Context mContext;

	protected WallDrawMode wallDrawMode;
	/**
	 * Applied before the pan and zoom, so the path is in view pixel coordinates; a null path
	 * disables clipping.
	 */
	private Path clipPath;
	/**
	 * While drawing a polygon this point is skipped in the regular circle loop and drawn
	 * afterwards both filled and ringed, so it stands out as the open end.
	 */
	private PointModel polygonLastPoint;
	/**
	 * Guide line anchors in model coordinates. drawPlan divides them by constScreenScale and
	 * stretches each line across the visible width or height.
	 */
	protected ArrayList<CGPoint> visibleVerticalGuidingLines;
	protected ArrayList<CGPoint> visibleHorizontalGuidingLines;
	protected boolean isGuideLinesSet;

	/**
	 * Sets the measured size directly, truncating the floats (120.9 becomes 120). The guide lines
	 * and crosshairs span getMeasuredWidth and getMeasuredHeight, so this size sets their length.
	 */
	public void setSize(float width, float height) {
		super.setMeasuredDimension((int) width, (int) height);
	}

	public void setSize(CGSize size) {
		super.setMeasuredDimension((int) size.getWidth(),
				(int) size.getHeight());
	}

	/**
	 * All three constructors keep the context and run init, which creates every paint, path and
	 * matrix that drawPlan needs.
	 */
	public PlanBaseView(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}

	public PlanBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(context);
	}

	public PlanBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init(context);
	}

	/**
	 * Draws one full frame. Layers later in the method paint over earlier ones, and shared paints
	 * and paths are reset per layer, so moving a block changes both what covers what and which
	 * paint state it inherits.
	 */
	public void drawPlan(Canvas canvas) {
		// With no plan loaded nothing is drawn; every later step dereferences plan.
		if (plan == null)
			return;

		// In-progress insert walls are appended to the same list, so they are sorted and drawn
		// with the others and also take part in angle and label drawing.
		List<WallModel> walls = plan.getAllWalls();

		List<WallModel> insertWalls = plan.getInsertWalls();

		// Insert walls take the plan's floor-plan flag, which the wall geometry and label
		// orientation code both read.
		for (WallModel w : insertWalls) {
			w.setFromFloorPlan(plan.isFromFloorPlan());
		}
		if (insertWalls.size() > 0) {
			walls.addAll(insertWalls);
		}
		// Sorted by WallModel's natural order, so walls later in that order are painted over
		// earlier ones.
		Collections.sort(walls);
		// wallLinePaint keeps the width left by the previous frame's last step, so it is reset
		// before any outline is drawn.
		wallLinePaint.setStrokeWidth(1);
		// Clipping happens before translate and scale, so the clip path stays fixed on screen
		// while the plan pans and zooms underneath.
		if (clipPath != null)
			canvas.clipPath(clipPath);
		// After these two calls a canvas point (x, y) lands at (dx + scale·x, dy + scale·y). For
		// example, model x 3000 at constScreenScale 15 becomes 200, then ×2 zoom is 400, then +50
		// pan is 450 pixels.
		canvas.translate(translationDx, translationDy);
		canvas.scale(translationScale, translationScale);

		// Label scale factor labelScale shrinks with the square root of the zoom, so text grows more slowly
		// than the plan. Example: translationScale 4 and constScreenScale 15 give 1/sqrt(4) = 0.5,
		// times max(1, 15/15) = 1, so labelScale = 0.5. Export takes the larger of 1.1/sqrt(s) and 1.1/s,
		// which is 0.55 here; below a zoom of 1 the 1.1/s term wins and keeps export text from
		// getting too small.
		float labelScale = (displayMode == DisplayMode.Export
				? Math.max((float) (1.1 / Math.sqrt(translationScale)), 1.1f / translationScale)
				: (float) (1.0 / Math.sqrt(translationScale)))
				* Math.max(1f, 15f / constScreenScale);

		// Tablets scale the 10 or 14 base size; phones use 30. With labelScale 0.5 a tablet gets 5
		// (7 in a quick sketch) and a phone gets 15, while the phone staircase size is 10 × 0.5 =
		// 5.
		if (DeviceUtils.isTablet(getContext())) {
			fontSize = labelScale*getMeasureFontSize();
			fontSizeStairCasePDF = labelScale*getMeasureFontSize();
		}
		else {
			fontSize = MEASURE_FONT_SIZE_PHONE * labelScale;
			fontSizeStairCasePDF = STAIRCASE_MEASURE_FONT_SIZE_PHONE * labelScale;
		}
		// Filled lazily by the angle step and reused by the point circle step, so the plan's point
		// list is fetched at most once per frame.
		List<PointModel> allPoints = null;
		// An empty plan skips the draft, rooms, angles, help lines and outlines, but the fill,
		// stairs, area and note steps below still run.
		if (walls.size() > 0) {
			// The draft image appears only in export and in the magnifier, never on the main
			// drawing surface.
			if ((displayMode == DisplayMode.Export || displayMode == DisplayMode.Magnifier)) {

				if (plan.hasDraftImage()) {

					// The visibility setting fades the draft: 0 gives opacity 0.8, 0.5 gives 0.4,
					// and 1 or more gives 0 so nothing is drawn. Negative values are clamped to 0,
					// giving 0.8.
					double opacity = 0.8 * (1.0 - Math.max(plan.getDraftVisibility(), 0));

					if (opacity > 0) {
						CGPoint draftPosition = plan.getDraftPosition();
						CGSize draftImageSize = plan.getDraftImageSize();
						double ds = plan.getDraftScale();
						// The scaled size is not passed through screenTransform, unlike the
						// position, so dw and dh act directly as canvas units. Draft scale 0.5 on
						// a 2000×1000 image gives 1000×500.
						float dw = (float) (ds * draftImageSize.getWidth());
						float dh = (float) (ds * draftImageSize.getHeight());

						DisplayMetrics displayMetrics = new DisplayMetrics();
						WindowManager windowManage = ((Activity) getContext())
								.getWindowManager();

						windowManage.getDefaultDisplay().getMetrics(displayMetrics);
						// The navigation bar size shifts the draft origin. In portrait the bar
						// height is added to y. In landscape a tablet adds the bar height to x,
						// while a phone adds the bar width to y.
						Point navPoint = DeviceUtils.getNavigationBarSize(mContext);

						float[] pts = null;

						if (DeviceUtils.isTablet(getContext())) {
							if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
								pts = new float[]{draftPosition.x,
										draftPosition.y + navPoint.y};
							} else {
								pts = new float[]{draftPosition.x
										+ navPoint.y, draftPosition.y};
							}
						} else {
							if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
								pts = new float[]{draftPosition.x,
										draftPosition.y + navPoint.y};
							} else {
								pts = new float[]{draftPosition.x,
										draftPosition.y + navPoint.x};
							}
						}

						// Only the origin goes from model to canvas units; the size computed above
						// is used unchanged.
						screenTransform.mapPoints(pts);

						wallRect.set(pts[0], pts[1], pts[0] + dw, pts[1] + dh);

						Bitmap draftImage = getImage(plan.getDraftImageFile());

						// Opacity becomes alpha, so 0.8 gives 204. objFillPaint keeps that alpha
						// until the wall object step resets it to 255.
						objFillPaint.setAlpha((int) (255 * opacity));
						canvas.drawBitmap(draftImage, null, wallRect,
								objFillPaint);

					}
				}
			}

			// Fill the detected rooms while measuring areas
			if (displayMode == DisplayMode.Drawing) {
				// Rooms get a translucent fill and outline only while measuring areas on the
				// drawing surface.
				if ((actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area)) {

					// The outline thins with zoom: at zoom 4 it is 0.5 / 2 = 0.25 canvas units,
					// which is one pixel after the ×4 canvas scale.
					float lineWidth = (float) (0.5 / Math.sqrt(translationScale));
					wallLinePaint.setStrokeWidth(lineWidth);
					List<RoomModel> rooms = plan.getAllDetectedRooms();
					for (RoomModel r : rooms) {
						// A room is skipped if any wall touching any of its corners shows brackets
						// on either side; checkIfWallBracketsPresent stops at the first such wall.
						Set<String> wallIds = new HashSet<String>();
						for (PointModel p : r.getPoints()) {
							wallIds.addAll(p.getWallIdentifiers());
						}
						boolean found = checkIfWallBracketsPresent(wallIds);
						if (!found) {
							// The outline is built in model coordinates and mapped once, instead
							// of mapping each corner separately.
							strokePath.rewind();
							boolean first = true;
							for (PointModel p : r.getPoints()) {
								if (first) {
									strokePath.moveTo(p.getX(), p.getY());
									first = false;
								} else
									strokePath.lineTo(p.getX(), p.getY());
							}
							strokePath.close();
							strokePath.transform(screenTransform);
							wallLinePaint.setColor(CYCLE_COLOR);
							fillColorPaint.setColor(ROOM_COLOR);
							canvas.drawPath(strokePath, fillColorPaint);
							canvas.drawPath(strokePath, wallLinePaint);

						}

					}

				}
			}

			// Angles are shown while selecting, drawing or measuring angles on screen above zoom
			// 0.6, or in export when the export settings ask for angles.
			if (((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && (actionMode == PlanActionMode.Select
					|| actionMode == PlanActionMode.Draw || (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle)) && (translationScale > 0.6))
					|| (displayMode == DisplayMode.Export && exportSettings != null && exportSettings.isExportAngles())) {

				allPoints = plan.getAllPoints();
				List<PointModel> anglePoints = allPoints;
				// On screen in select or draw mode, only the selected wall's two ends are
				// labelled, or every connected point while a point is dragged. With neither, the
				// list stays empty and no angle is drawn.
				if (((actionMode == PlanActionMode.Select) || (actionMode == PlanActionMode.Draw)) && !(displayMode == DisplayMode.Export)) {
					anglePoints = new ArrayList<PointModel>();
					if (selectedWall != null) {
						anglePoints.add(selectedWall.getStartPoint());
						anglePoints.add(selectedWall.getEndPoint());
					} else if (dragPoint != null) {
						for (PointModel p : allPoints) {
							if (p.isConnected())
								anglePoints.add(p);
						}
					}
				}
				if (anglePoints.size() > 0) {

					angleFormater = NumberFormat.getInstance();

					angleFormater.setGroupingUsed(false);
					angleFormater.setMinimumIntegerDigits(1);
					angleFormater.setMinimumFractionDigits(0);
					angleFormater.setMaximumFractionDigits(1);
					// Arc radius in model units scales with labelScale. At 0.5 and
					// constScreenScale 15 it is 0.5 × 690 = 345, with labels on a 241.5 radius and
					// a 0.25 stroke.
					float radius2 = labelScale * (46f * constScreenScale);
					float radiusFont = (float) (radius2 * 0.7);
					float strokeH = (float) (0.5 * labelScale);
					float textH = DeviceUtils.isTablet(getContext()) ? MEASURE_FONT_SIZE * labelScale
							: MEASURE_FONT_SIZE_PHONE * labelScale;
					// Quick sketches use the zoom-scaled size directly; other plans pass it
					// through fontSizeConstant, which adds a zoom-dependent amount.
					textPaint.setTextSize(plan.isQuickSketch() ? fontSize : fontSizeConstant(fontSize));
					float textPadding = 11f * labelScale;
					strokePath.rewind();

					wallLinePaint.setStrokeWidth(strokeH);

					for (PointModel p : anglePoints) {
						// Only points shared by two or more walls form a corner with an angle.
						if (p.getWallIdentifiers().size() > 1) {

							for (WallModel w : plan.getConnectedWallsForPoint(
									p, null)) {
								w.drawWallFillPath(null, null);
								CGPoint c;
								double sa;
								boolean useStartAngle = true;
								double wa;
								double ma;
								// At the start point the arc begins along the wall's direction. At
								// the end point the direction is turned by π so the arc still
								// opens away from the corner: 0.5 becomes about 3.64, and 4.0
								// becomes about 0.86.
								if (w.getStartPoint() == p) {
									c = w.getPs1();
									sa = w.getStartArc();
									wa = w.getWallArc();
									ma = w.getMeasureStartArc();
								} else {
									wa = w.getWallArc();
									if (wa >= Math.PI)
										wa -= Math.PI;
									else
										wa += Math.PI;
									c = w.getPe2();
									sa = w.getEndArc();
									ma = w.getMeasureEndArc();
									useStartAngle = false;
								}
								// Corners under 0.1 radians (about 5.7°) are skipped, since an arc
								// and label would not fit.
								if (sa > 0.1) {
									float labelRadius = radiusFont;
									// The selected corner is drawn as a filled wedge 10% larger
									// than the normal arc, and its label moves 5% further out.
									if (selectedWallAngle != null && selectedWallAngle.getWall() == w && selectedWallAngle.useStartAngle() == useStartAngle) {
										float bigRadius = radius2 * 1.1f;
										wallRect.set(c.x - bigRadius, c.y
														- bigRadius, c.x + bigRadius,
												c.y + bigRadius);

										fillPath.rewind();
										// The sweep is negative, so the arc runs from the wall
										// direction back by the corner angle; lineTo the centre
										// then closes it into a wedge.
										fillPath.addArc(wallRect,
												(float) Math.toDegrees(wa),
												(float) Math.toDegrees(-sa));
										fillPath.lineTo(wallRect.centerX(),
												wallRect.centerY());
										fillPath.close();
										fillPath.transform(screenTransform);
										wallLinePaint
												.setStrokeWidth(strokeH * 2);
										wallLinePaint
												.setColor(SELECTED_COLOR);
										fillColorPaint
												.setColor(SELECTED2_COLOR);
										canvas.drawPath(fillPath, wallLinePaint);
										canvas.drawPath(fillPath, fillColorPaint);
										wallLinePaint.setStrokeWidth(strokeH);
										labelRadius = radiusFont * 1.05f;
									} else {
										wallRect.set(c.x - radius2, c.y - radius2,
												c.x + radius2, c.y + radius2);
										// Unselected arcs are collected into one path and stroked
										// together after the loop.
										strokePath.addArc(wallRect, (float) Math.toDegrees(wa),
												(float) Math.toDegrees(-sa));
									}
									// A measured angle (ma > 0) is shown in the measure colour, a
									// computed one in the length colour.
									textPaint.setColor(ma > 0 ? MEASURE_COLOR : LENGTH_COLOR);

									// The measured value is formatted as it stands, while the
									// computed one is converted from radians: sa = π/2 with no
									// measurement prints "90°". A measured value that differs from
									// the computed one by at least 0.002 is wrapped in
									// parentheses.
									String angleValue = ma > 0 ? angleFormater.format(ma > 0 ? ma : sa) : angleFormater.format((ma > 0 ? ma : sa) * 180 / Math.PI);
									String text = String.format(
											ma > 0 && Math.abs(sa - ma) >= 0.002 ? "(%s°)" : "%s°",
											angleValue
									);
									// The label sits on the arc's bisector. For wa = 0 and sa =
									// π/2 the angle is −π/4, placing it at (c.x + 0.707r, c.y −
									// 0.707r).
									double ang = wa - sa / 2;
									float x = c.x + (float) Math.cos(ang)
											* labelRadius;
									float y = c.y + (float) Math.sin(ang)
											* labelRadius;

									// A zero-size rect is mapped to get the label point in canvas
									// units through the same matrix as the paths.
									wallRect.set(x, y, x, y);
									screenTransform.mapRect(wallRect);
									canvas.save();

									// The rotation follows a pattern repeated in drawPlan. For a
									// tablet plan from a floor plan, landscape with display
									// rotation 1 or 3, or portrait with 0 or 2, uses the screen
									// angle minus 90, and other cases use the screen angle. In
									// export those two cases rotate by 0 and the rest by 90; other
									// exports use the plan's preview rotation.
									if (displayMode == DisplayMode.Export) {
										if (DeviceUtils.isTablet(mContext)
												&& plan.isFromFloorPlan()) {
											if (DeviceUtils.isLandscape(mContext)
													&& (rotation == 1 || rotation == 3)) {
												canvas.rotate(
														0,
														wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											} else if (!DeviceUtils
													.isLandscape(mContext)
													&& (rotation == 0 || rotation == 2)) {
												canvas.rotate(
														0,
														wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											} else {
												canvas.rotate(90,
														wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											}
										} else {

											canvas.rotate(plan.getPreviewRotationAngle(), wallRect.left, wallRect.top - ((textPadding - textH) / 2));

										}

									} else {
										if (DeviceUtils.isTablet(mContext)
												&& plan.isFromFloorPlan()) {
											if (DeviceUtils.isLandscape(mContext)
													&& (rotation == 1 || rotation == 3)) {
												canvas.rotate(DeviceUtils
														.getScreenRotationAngle(mContext) - 90, wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											} else if (!DeviceUtils
													.isLandscape(mContext)
													&& (rotation == 0 || rotation == 2)) {
												canvas.rotate(
														DeviceUtils
																.getScreenRotationAngle(mContext) - 90, wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											} else {
												canvas.rotate(
														DeviceUtils
																.getScreenRotationAngle(mContext), wallRect.left,
														wallRect.top
																- ((textPadding - textH) / 2));
											}
										} else {
											canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), wallRect.left,
													wallRect.top
															- ((textPadding - textH) / 2));
										}
									}

									// The baseline moves by half the gap between padding and text
									// height. Tablet with labelScale 0.5: (5.5 − 5) / 2 = 0.25 up.
									// Phone: (5.5 − 15) / 2 = −4.75, so the text moves 4.75 down.
									canvas.drawText(text, wallRect.left,
											wallRect.top
													- ((textPadding - textH) / 2),
											textPaint);
									canvas.restore();
								}
							}
						}
					}
					// Any non-selected arcs gathered in the loop are mapped and stroked in one
					// call.
					if (!strokePath.isEmpty()) {
						strokePath.transform(screenTransform);
						wallLinePaint.setColor(LENGTH_COLOR);
						canvas.drawPath(strokePath, wallLinePaint);
					}
				}
			}

			// Help lines appear while drawing on the main surface, or in select mode under any
			// display mode.
			if (((displayMode == DisplayMode.Drawing) && (actionMode == PlanActionMode.Draw)) || actionMode == PlanActionMode.Select) {
				strokePath.rewind();

				// drawing help lines...
				strokePath.rewind();
				for (WallModel w : walls) {
					// Below zoom 0.6 only the selected wall keeps its help lines, so the
					// zoomed-out view stays readable.
					if ((translationScale >= 0.6) || w.isSelected()) {
						w.drawHelpLinesToPath(strokePath);
					}
				}
				if (!strokePath.isEmpty()) {
					strokePath.transform(screenTransform);
					// 1.5 / zoom canvas units is 1.5 pixels after the canvas scale, at any zoom.
					wallHelpPaint.setStrokeWidth(1.5f / getTranslationScale());
					canvas.drawPath(strokePath, wallHelpPaint);
				}
			}
			// Every wall outline is stroked in its own wall colour at width 1, which the zoom then
			// scales.
			wallLinePaint.setStrokeWidth(1);
			for (WallModel w : walls) {
				strokePath.rewind();
				w.drawWallFillPath(null, strokePath);
				strokePath.transform(screenTransform);
				int wallColor2 = w.getWallColor();
				wallLinePaint.setColor(wallColor2);

				canvas.drawPath(strokePath, wallLinePaint);
			}

		}

		// Normal plans fill walls and embedded objects here; quick sketches draw theirs later
		// through handleDrawingWalls.
		if (!plan.isQuickSketch()) {
			for (WallModel w : walls) {

				fillPath.rewind();
				w.drawWallFillPath(fillPath, null);

				fillPath.transform(screenTransform);

				// Guide lines are drawn only for a selected, connected wall that is not being
				// dragged as a whole.
				if (displayMode != DisplayMode.Export && w.isConnected() && w.isSelected() && !w.isWallDrag()) {
					if (w.isAlignedHorizontal() && w.getWallLength() > 0) {
						// The start point's x, in canvas units, becomes a vertical line. Its ends
						// (−dy / scale and (height − dy) / scale) undo the pan and zoom to cover
						// the view: height 1000, dy −200 and zoom 2 give 100 to 600.
						float y = w.getStartPoint().getX() / constScreenScale;
						if (displayMode != DisplayMode.Export && displayMode != DisplayMode.Magnifier) {
							canvas.drawLine(y, -translationDy / translationScale, y, ((getMeasuredHeight() - translationDy) / translationScale), guideColorPaint);
						}

						// Stored horizontal guides span the visible width with the same inverse
						// mapping.
						for (CGPoint p : visibleHorizontalGuidingLines) {
							y = p.y / constScreenScale;

							canvas.drawLine(-translationDx / translationScale, y,
									((getMeasuredWidth() - translationDx) / translationScale), y, guideColorPaint);

						}
					}
					if (w.isAlignedVertical() && w.getWallLength() > 0) {
						float x = w.getStartPoint().getY() / constScreenScale;
						if (displayMode != DisplayMode.Export && displayMode != DisplayMode.Magnifier) {
							canvas.drawLine(-translationDx / translationScale, x, ((getMeasuredWidth() - translationDx) / translationScale), x, guideColorPaint);
						}

						for (CGPoint p : visibleVerticalGuidingLines) {
							x = p.x / constScreenScale;

							canvas.drawLine(x, -translationDy / translationScale, x, ((getMeasuredHeight() - translationDy) / translationScale), guideColorPaint);

						}
					}
				}

				// Fill priority: aligned green, then moving grey for connected unselected walls,
				// then selected blue, then the wall's own colour in navigator mode, otherwise the
				// default fill. Export skips the first three.
				int fillColor = (w.isConnected() && w.isAligned() && displayMode != DisplayMode.Export) ? ALIGNED_COLOR
						: (w.isConnected() && !w.isSelected() && displayMode != DisplayMode.Export) ? MOVING_COLOR
								: (w.isSelected() && displayMode != DisplayMode.Export) ? SELECTED_COLOR
										: actionMode == PlanActionMode.Navigator ? w.getWallColor() : WALL_FILL_COLOR;
				fillColorPaint.setColor(fillColor);

				canvas.drawPath(fillPath, fillColorPaint);

				// Display all objects in wall...
				List<ObjectModel> objects = w.getAllObjects();
				// Objects are clipped to the wall's fill so openings never draw outside the wall
				// body.
				if (objects.size() > 0) {
					canvas.save();
					canvas.clipPath(fillPath);
					objFillPaint.setAlpha(255);
					wallLinePaint.setAlpha(255);
					wallLinePaint.setColor(WALL_PATTERN_COLOR);
					wallLinePaint.setStrokeWidth(0.25f);
					// transform moves the origin to the wall start and rotates by the wall arc,
					// giving wall-local coordinates with x along the wall and y across its
					// thickness. rotate2Transform uses the oriented arc for breakthrough icons.
					rotateTransform.reset();
					rotateTransform
							.preRotate((float) Math.toDegrees(w.getWallArc()));
					rotate2Transform.reset();
					rotate2Transform.preRotate((float) Math.toDegrees(w
							.getOrientedArc()));
					transform.reset();
					transform.preTranslate(w.getStartPoint().getX(), w
							.getStartPoint().getY());
					transform.preConcat(rotateTransform);

					for (ObjectModel o : objects) {
						// Energy objects are not drawn in this step.
						if (o.getObjectType() == ObjectType.Energy) {
							// ignore energy objects here...
							continue;
						}
						int color = o.getObjectType() == ObjectType.Window ? WINDOW_FILL_COLOR
								: OBJECT_FILL_COLOR;
						objFillPaint.setColor(color);
						ObjectSubType t = o
								.getObjectSubTypeForWallSide(WallSideSelection.Second);
						float offset = getOffset(w, o);
						RectF r = wallRect;
						// The opening is centred at its offset along the wall and spans the full
						// thickness. Offset 1500, width 900 and thickness 240 give x 1050–1950 and
						// y −120–120.
						MathUtils.CGRectMake(r, (float) (offset - o.getSize()
										.getWidth() / 2),
								(float) (-w.getWallThickness() / 2), (float) o
										.getSize().getWidth(), (float) w
										.getWallThickness());
						fillPath.rewind();
						fillPath.addRect(r, Path.Direction.CW);
						fillPath.transform(transform);
						fillPath.transform(screenTransform);
						canvas.drawPath(fillPath, objFillPaint);

						strokePath.rewind();
						// Two jamb strokes cross the wall at the opening's ends; the long edges
						// stay open.
						strokePath.moveTo(r.left, r.top);
						strokePath.lineTo(r.left, r.bottom);

						strokePath.moveTo(r.right, r.top);
						strokePath.lineTo(r.right, r.bottom);
						strokePath.transform(transform);
						strokePath.transform(screenTransform);

						canvas.drawPath(strokePath, wallLinePaint);

						// The icon for the second wall side is drawn at the opening centre,
						// rotated with the wall (or with the oriented arc for breakthroughs) and
						// shrunk to 30%. A missing image draws nothing.
						Bitmap image = getImage(o.getImageForObjectSubType(t));
						canvas.save();
						float[] point = new float[]{offset, 0};
						transform.mapPoints(point);
						screenTransform.mapPoints(point);
						canvas.translate(point[0], point[1]);
						canvas.concat(t == ObjectSubType.Breakthrough ? rotate2Transform
								: rotateTransform);
						canvas.scale(0.3f, 0.3f);
						if (image != null)
							canvas.drawBitmap(image, -image.getWidth() / 2,
									-image.getHeight() / 2, fillColorPaint);
						canvas.restore();
					}

					canvas.restore();
				}
			}

		}
		// Wall dimensions are drawn while drawing, selecting, noting or measuring anything except
		// angles, above zoom 0.6, or always in export.
		if ((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier || displayMode == DisplayMode.Export)
				&& (actionMode == PlanActionMode.Draw
				|| actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.Note || (actionMode == PlanActionMode.Measure && measureMode != MeasureMode.Angle))
				&& (translationScale > 0.6 || displayMode == DisplayMode.Export)) {

			// While a point or wall is dragged, bracketed labels show the computed length beside
			// the measured one.
			boolean helpersDrawn = dragPoint != null || dragWall != null;
			// Display the measure values of all walls...

			for (WallModel w : walls) {

				// Invalid walls get no labels.
				if (!w.isValid()) {
					continue;
				}
				boolean selected = w.isSelected()
						&& displayMode != DisplayMode.Export;
				// A selected wall's labels grow by 20%: labelScale 0.5 gives 0.6, so a tablet
				// label is 6 on a normal plan.
				float itemLabelScale = selected ? 1.2f * labelScale : labelScale;

				if (DeviceUtils.isTablet(getContext())) {
					wallLabelFontSize = selected ? itemLabelScale * getMeasureFontSize() : fontSize;
				}else {
					wallLabelFontSize = selected ? itemLabelScale * MEASURE_FONT_SIZE_PHONE : fontSize;
				}

				// In export each side is labelled only if it has a measured length or the export
				// is not limited to self-measured values.
				if (displayMode != DisplayMode.Export
						|| (w.getMeasureLength1() > 0)
						|| !exportSettings.isExportOnlySelfMeasured()) {
					drawMeasureValue(canvas, itemLabelScale, wallLabelFontSize, w, true,
							helpersDrawn, exportSettings);
				}
				if (displayMode != DisplayMode.Export
						|| (w.getMeasureLength2() > 0)
						|| !exportSettings.isExportOnlySelfMeasured()) {
					drawMeasureValue(canvas, itemLabelScale, wallLabelFontSize, w, false,
							helpersDrawn, exportSettings);
				}
			}

		}

		// Point circles are drawn while drawing on screen, or in select mode under any display
		// mode.
		if ((((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && actionMode == PlanActionMode.Draw) || actionMode == PlanActionMode.Select)) {
			strokePath.rewind();
			selectedPath.rewind();
			fillPath.rewind();

			// A tablet circle is 240 / zoom model units, which is 16 pixels on screen. Phones use
			// 2.5 times that: at zoom 2 the radius is 300 model units, or 40 pixels.
			float linewidth = (float) (1.0 / Math.sqrt(translationScale));
			if (DeviceUtils.isTablet(getContext())) {
				radius = constCycleRadius / translationScale;
			}else {
				radius = (float) ((constCycleRadius / translationScale) * 2.5);
			}
			wallLinePaint.setStrokeWidth(linewidth);

			if (allPoints == null)
				allPoints = plan.getAllPoints();
			for (PointModel p : allPoints) {
				// Three paths are built. Highlighted points are filled; selected, connected,
				// highlighted or nearby points get a strong ring; the rest get a faint ring only
				// when zoom ≥ 0.6 in select mode without a drag, or in polygon drawing.
				if (p == polygonLastPoint && actionMode == PlanActionMode.Draw
						&& wallDrawMode == WallDrawMode.Polygon)
					continue;

				if (p.isHighlighted())
					fillPath.addCircle(p.getX(), p.getY(), radius,
							Path.Direction.CW);
				if (p.isSelected() || p.isConnected() || p.isHighlighted()
						|| p.isNearby()) {
					selectedPath.addCircle(p.getX(), p.getY(), radius,
							Path.Direction.CW);
				} else if ((translationScale >= 0.6f && actionMode == PlanActionMode.Select && dragPoint == null)
						|| (translationScale >= 0.6f
						&& actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon))
					strokePath.addCircle(p.getX(), p.getY(), radius,
							Path.Direction.CW);
			}
			if (polygonLastPoint != null) {
				fillPath.addCircle(polygonLastPoint.getX(),
						polygonLastPoint.getY(), radius, Path.Direction.CW);
				selectedPath.addCircle(polygonLastPoint.getX(),
						polygonLastPoint.getY(), radius, Path.Direction.CW);
			}

			// The order fill, faint rings, strong rings puts the strong rings on top.
			if (!fillPath.isEmpty()) {
				fillPath.transform(screenTransform);
				fillColorPaint.setColor(HIGHLIGHTED_COLOR);
				canvas.drawPath(fillPath, fillColorPaint);
			}
			if (!strokePath.isEmpty()) {
				strokePath.transform(screenTransform);
				wallLinePaint.setColor(HELPER_COLOR);
				canvas.drawPath(strokePath, wallLinePaint);
			}
			if (!selectedPath.isEmpty()) {
				selectedPath.transform(screenTransform);
				wallLinePaint.setColor(CYCLE_COLOR);
				canvas.drawPath(selectedPath, wallLinePaint);
			}
		}
		// Only stairs are drawn from the plan objects; other plan object types are skipped.
		List<PlanObjectModel> objects = plan.getAllPlanObjects();
		for (PlanObjectModel ob : objects) {

			if (!PlanObjectType.Stairs.equals(ob.getPlanObjectType()))
				continue;

			rotateTransform.reset();
			// The direction is stored in degrees; the round trip through radians returns the same
			// degrees for setRotate.
			rotateTransform.setRotate((float) Math.toDegrees(ob.getDirection()
					* Math.PI / 180));
			transform.reset();
			transform.setTranslate(ob.getPosition().x, ob.getPosition().y);

			// The rect is centred on the origin, so rotation turns it about its centre before it
			// is moved to the stair position.
			MathUtils.CGRectMake(wallRect, (float) -ob.getSize().getWidth() / 2,
					(float) -ob.getSize().getHeight() / 2, (float) ob.getSize()
							.getWidth(), (float) ob.getSize().getHeight());

			fillPath.reset();
			fillPath.addRect(wallRect, Path.Direction.CW);
			fillPath.transform(rotateTransform);
			fillPath.transform(transform);
			fillPath.transform(screenTransform);
			fillColorPaint.setColor(STEPS_FILL_COLOR);
			canvas.drawPath(fillPath, fillColorPaint);

			if (ob.getStages() > 1) {
				strokePath.reset();

				float stair = (float) (ob.getSize().getHeight() / (float) ob
						.getStages());
				for (int i = 1; i < ob.getStages(); i++) {
					strokePath.moveTo(wallRect.left, wallRect.top + i * stair);
					strokePath.lineTo(wallRect.right, wallRect.top + i * stair);
				}
				strokePath.moveTo(wallRect.left, wallRect.bottom);
				strokePath.lineTo(0, wallRect.top);
				strokePath.moveTo(0, wallRect.top);
				strokePath.lineTo(wallRect.right, wallRect.bottom);

				strokePath.transform(rotateTransform);
				strokePath.transform(transform);
				strokePath.transform(screenTransform);
				wallLinePaint.setColor(STEPS_STROKE_COLOR);
				wallLinePaint.setStrokeWidth(0.5f);
				canvas.drawPath(strokePath, wallLinePaint);
			}

			// Stair measure labels are skipped in background mode and at zoom 0.6 or below, except
			// in export.
			if (displayMode != DisplayMode.Background && (translationScale > 0.6 || displayMode == DisplayMode.Export)) {
				canvas.save();
				canvas.clipPath(fillPath);

				// Offsets place labels a small inset from the rectangle's edges. Staircase font 5
				// at scale 15 gives 60 − h/2, so for height 2000 the width label sits 940 above
				// the centre, 60 inside the top edge.
				float y0 = (float) ((fontSizeStairCasePDF * 0.8f * constScreenScale) - ob.getSize().getHeight() / 2);
				float x0 = (float) ((fontSizeStairCasePDF * 0.8f * constScreenScale) - ob.getSize().getWidth() / 2);
				double direction = ob.getDirection() * Math.PI / 180;

				// Java's % keeps the sign, so a negative direction stays negative and matches none
				// of the flip ranges below.
				direction %= Math.PI * 2;

				// Directions in (π/4, 5π/4] flip the width label to the other edge, and those in
				// (3π/4, 7π/4] flip the length label. At 180° both flip.
				if (direction > Math.PI / 4 && direction <= Math.PI * 5 / 4) {
					y0 = -y0;
				}
				if (direction > Math.PI * 3 / 4 && direction <= Math.PI * 7 / 4) {
					x0 = -x0;
				}

				// Directions in [π/2, 3π/2) turn by π so the width label is not upside down: 180°
				// becomes 0.
				if (direction >= Math.PI / 2 && direction < Math.PI * 3 / 2) {
					direction = (float) ((direction + Math.PI) % (Math.PI * 2));
				}

				double orientation = direction;
				float[] s = new float[]{0, y0};

				rotateTransform.mapPoints(s);

				float x = ob.getPosition().x + s[0];
				float y = ob.getPosition().y + s[1];

				drawStairsMeasures(canvas, fontSizeStairCasePDF, x, y, orientation,
						ob.getSize().getWidth(), ob.getMeasureWidth(), false);

				// The length label runs perpendicular and gets the same turn. From 0 it goes to
				// π/2, which is in range, and ends at 3π/2.
				orientation += Math.PI / 2;
				if (orientation >= Math.PI / 2 && orientation < Math.PI * 3 / 2) {
					orientation += Math.PI;
				}
				orientation = (float) (orientation % (Math.PI * 2));
				s[0] = x0;
				s[1] = 0;

				rotateTransform.mapPoints(s);

				x = ob.getPosition().x + s[0];
				y = ob.getPosition().y + s[1];

				drawStairsMeasures(canvas, fontSizeStairCasePDF, x, y, orientation,
						ob.getSize().getHeight(), ob.getMeasureLength(), false);

				// The area label appears when area export is on or while measuring areas in
				// export; it counts as measured if either side is measured.
				boolean showArea = exportSettings != null
						&& exportSettings.isExportAreas();

				if ((MeasureMode.Area.equals(measureMode)
						&& PlanActionMode.Measure.equals(actionMode) && DisplayMode.Export
						.equals(displayMode)) || showArea) {
					x = ob.getPosition().x;
					y = ob.getPosition().y;

					drawStairsMeasures(
							canvas,
							fontSizeStairCasePDF,
							x,
							y,
							orientation,
							(ob.getSize().getHeight())
									* (ob.getSize().getWidth()),
							ob.getMeasureLength() > 0
									|| ob.getMeasureWidth() > 0 ? (ob
									.getSize().getHeight())
									* (ob.getSize().getWidth()) : 0, true);
				}

				canvas.restore();
			}

			// The outline is drawn last, after the labels' clip is restored, so it stays on top.
			wallLinePaint.setColor(selectedPlanObject == ob ? SELECTED_COLOR : STEPS_STROKE_COLOR);
			wallLinePaint.setStrokeWidth(1f);
			canvas.drawPath(fillPath, wallLinePaint);

		}
		// Room area labels, with the same bracket skip as the room fills, for area measuring on
		// screen or area export.
		if (!plan.isQuickSketch()) {
			if ((displayMode == DisplayMode.Drawing
					&& actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area)
					|| (displayMode == DisplayMode.Export && exportSettings != null
					&& exportSettings.isExportAreas())) {

				// Text and padding shrink with the square root of zoom: at zoom 4 the factor is
				// 0.5, giving size 9 (tablet) or 18.5 (phone) and a baseline 4 below the centre.
				float scaleFactor = (float) (1.0 / Math.sqrt(translationScale));
				float padding = 16 * scaleFactor;

				List<RoomModel> rooms = plan.getAllDetectedRooms();

				for (RoomModel r : rooms) {

					Set<String> wallIds = new HashSet<String>();
					for (PointModel p : r.getPoints()) {
						wallIds.addAll(p.getWallIdentifiers());
					}
					boolean found = checkIfWallBracketsPresent(wallIds);
					if (!found) {
						textPaint.setColor(MEASURE_COLOR);
						if (DeviceUtils.isTablet(getContext())) {
							textPaint.setTextSize(18 * scaleFactor);
						}else {
							textPaint.setTextSize(37 * scaleFactor);
						}


						// The room surface is converted by the unit factor and formatted with the
						// export unit and decimal places when exporting, else with app settings.
						double value = 0f;
						value += r.getSurface();

						String str = null;
						if (exportSettings != null) {
							str = appSettings.getFormattedUnitValue(value
											* appSettings.getUnit().getFactor(), true,
									false, exportSettings.getUnit(),
									exportSettings.getDecimalPlaces());

							// For the Taiwanese-foot unit the unit name is replaced by 坪; every
							// other unit gets a squared sign.
							if (exportSettings.getUnit().getShortName(null)
									.equals(getResources().getString(
											R.string.unit_taiwanese_foot))) {
								str = str.replace(getResources().getString(
										R.string.unit_taiwanese_foot), "坪");
							} else {
								str += "²";
							}
						} else {
							str = appSettings
									.getFormattedUnitValue(value
													* appSettings.getUnit().getFactor(),
											true, false);

							if (appSettings.getUnit().getShortName(null)
									.equals(getResources().getString(
											R.string.unit_taiwanese_foot))) {
								str = str.replace(getResources().getString(
										R.string.unit_taiwanese_foot), "坪");
							} else {
								str += "²";
							}
						}
						// The room centre is mapped into canvas units so the label can rotate
						// about it.
						CGPoint centerPos = r.getCenterPosition();

						float[] cts = new float[]{centerPos.x,
								centerPos.y};
						screenTransform.mapPoints(cts);

						float x = cts[0];
						float y = cts[1] + padding / 2;

						canvas.save();
						if (displayMode == DisplayMode.Export) {
							canvas.rotate(plan.getPreviewRotationAngle(), x, y);
						} else {
							if (DeviceUtils.isTablet(mContext)
									&& plan.isFromFloorPlan()) {
								if (DeviceUtils.isLandscape(mContext)
										&& (rotation == 1 || rotation == 3)) {
									canvas.rotate(
											DeviceUtils
													.getScreenRotationAngle(mContext) - 90, x, y);
								} else if (!DeviceUtils.isLandscape(mContext)
										&& (rotation == 0 || rotation == 2)) {
									canvas.rotate(
											DeviceUtils
													.getScreenRotationAngle(mContext) - 90, x, y);
								} else {
									canvas.rotate(
											DeviceUtils
													.getScreenRotationAngle(mContext), x, y);
								}
							} else {
								canvas.rotate(
										DeviceUtils
												.getScreenRotationAngle(mContext), x, y);
							}
						}

						canvas.drawText(str,
								x,
								y,
								textPaint);
						canvas.restore();

					}

				}

			}
		}

		// Quick-sketch walls are drawn here, after rooms and stairs, so they sit on top of those
		// layers.
		if (plan.isQuickSketch()) {
			handleDrawingWalls(canvas, walls);
		}

		// Measure lines appear on screen while selecting or measuring point to point, and in
		// export whenever export settings exist.
		if (((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && ((actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) || actionMode == PlanActionMode.Select)) || (displayMode == DisplayMode.Export && exportSettings != null)) {

			// A copy, so adding the in-progress line does not change the plan's list.
			List<MeasureLineModel> lines = new ArrayList<MeasureLineModel>(
					plan.getAllMeasureLines());

			if (plan.getInsertMeasureLine() != null) {
				lines.add(plan.getInsertMeasureLine());
			}

			for (MeasureLineModel m : lines) {
				// Unmeasured lines are left out of exports limited to self-measured values.
				if (displayMode == DisplayMode.Export
						&& (m.getMeasureLength() == 0)
						&& exportSettings.isExportOnlySelfMeasured()) {
					continue;
				}
				boolean selected = displayMode != DisplayMode.Export && (m == selectedMeasureLine || m == dragMeasureLine);
				float itemLabelScale = selected ? labelScale * 1.2f : labelScale;
				if (DeviceUtils.isTablet(getContext())) {
					measureLabelFontSize = selected ? itemLabelScale * getMeasureFontSize() : fontSize;
				}else {
					measureLabelFontSize = selected ? itemLabelScale * MEASURE_FONT_SIZE_PHONE : fontSize;
				}

				drawMeasureLine(canvas, itemLabelScale, measureLabelFontSize, m, selected,
						exportSettings);

				// A selected line also gets circles at both ends.
				if (selected) {
					strokePath.rewind();

					float lineWidth = (float) (1.0 / Math.sqrt(translationScale));
					// This local radius uses the tablet formula on every device.
					float radius = constCycleRadius / translationScale;
					CGPoint point = m.getStartPoint();
					strokePath.addCircle(point.x, point.y,
							radius, Path.Direction.CW);
					point = m.getEndPoint();

					strokePath.addCircle(point.x, point.y,
							radius, Path.Direction.CW);
					strokePath.transform(screenTransform);
					wallLinePaint.setStrokeWidth(lineWidth);
					wallLinePaint.setColor(CYCLE_COLOR);
					canvas.drawPath(strokePath, wallLinePaint);
				}
			}
		}

		// Crosshairs mark the dragged wall's two ends or the dragged point.
		if (displayMode == DisplayMode.Drawing
				&& (actionMode == PlanActionMode.Draw
				|| actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)
				&& (dragWall != null || dragPoint != null)) {
			strokePath.rewind();
			if (dragWall != null) {
				drawCrossToPath(strokePath, dragWall.getStartPoint());
				drawCrossToPath(strokePath, dragWall.getEndPoint());
			} else
				drawCrossToPath(strokePath, dragPoint);
			posLinePaint.setStrokeWidth(1.5f / translationScale);
			canvas.drawPath(strokePath, posLinePaint);
		}

		// Note markers and text boxes while drawing...

		if (displayMode == DisplayMode.Drawing
				&& (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)
				&& translationScale > 0.6) {
			// Notes appear while selecting or noting above zoom 0.6. Each is a round marker with a
			// fixed fill, a ring 5 / zoom wider than the icon (selected in blue, others in the
			// resource blue), and a rotated icon. Text notes are drawn first, then the other
			// marker notes, then text boxes.
			float linewidth = 5 / translationScale;
			wallLinePaint.setStrokeWidth(1.3f / translationScale);
			fillColorPaint.setColor(0xffeaf2fc);

			// text notes first, then the remaining marker notes on top
			for (NoteModel m : plan.getAllNotes()) {

				boolean selected = selectedNote == m;

				if (m.getNoteType() != NoteType.Text)
					continue;
				int resId = selected ? R.drawable.ic_plan_notes_active
						: R.drawable.ic_plan_notes_default;

				if (m.getNoteType() == NoteType.Text) {
					resId = selected ? R.drawable.ic_plan_notes_active
							: R.drawable.ic_plan_notes_default;
				} else if (m.getNoteType() == NoteType.Image) {
					resId = selected ? R.drawable.ic_plan_photos_active
							: R.drawable.ic_plan_photos_default;
				} else if (m.getNoteType() == NoteType.Todos) {
					resId = selected ? R.drawable.ic_plan_todo_active
							: R.drawable.ic_plan_todo_default;
				}

				Bitmap image = getImage(resId);
				if (selectedNote == m) {
					wallLinePaint.setColor(SELECTED_COLOR);
				} else {
					wallLinePaint.setColor(boschBlueColor);
				}

				CGPoint pos = m.getPosition();
				float[] pt = new float[]{pos.x, pos.y};
				screenTransform.mapPoints(pt);
				// The icon's pixel size divided by zoom is in canvas units, so after the canvas
				// scale it keeps its native size: 96 pixels at zoom 2 is 48 canvas units.
				float w = (image.getWidth()) / translationScale;
				float h = (image.getHeight()) / translationScale;

				// The icon is rotated by the same screen-rotation pattern as the angle labels.
				Matrix matrix = new Matrix();
				if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
					if (DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
						matrix.postRotate((DeviceUtils.getScreenRotationAngle(mContext)) - 90);
					} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
						matrix.postRotate((DeviceUtils.getScreenRotationAngle(mContext)) - 90);
					} else {
						matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
					}
				} else {
					matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
				}

				// A rotated copy is created for each note on each frame, with filtering on.
				Bitmap roundBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				wallRect.set(pt[0] - w / 2, pt[1] - h / 2, pt[0] + w / 2, pt[1] + h / 2);

				fillPath.rewind();

				// The rect grows by the ring width for the oval, then shrinks back so the icon
				// fills only the inner area.
				wallRect.inset(-linewidth, -linewidth);
				fillPath.addOval(wallRect, Path.Direction.CW);
				wallRect.inset(linewidth, linewidth);

				canvas.drawPath(fillPath, fillColorPaint);
				canvas.drawPath(fillPath, wallLinePaint);
				canvas.drawBitmap(roundBitmap, null, wallRect, null);
			}

			// Marker notes other than text and text boxes are drawn above the text notes.
			for (NoteModel m : plan.getAllNotes()) {

				boolean selected = selectedNote == m;
				if (m.getNoteType() == NoteType.TextBox
						|| m.getNoteType() == NoteType.Text)
					continue;

				int resId1 = selected ? R.drawable.ic_plan_notes_active
						: R.drawable.ic_plan_notes_default;

				if (m.getNoteType() == NoteType.Image) {
					resId1 = selected ? R.drawable.ic_plan_photos_active
							: R.drawable.ic_plan_photos_default;
				} else if (m.getNoteType() == NoteType.Todos) {
					resId1 = selected ? R.drawable.ic_plan_todo_active
							: R.drawable.ic_plan_todo_default;
				}

				Bitmap image = getImage(resId1);

				if (selectedNote == m) {
					wallLinePaint.setColor(SELECTED_COLOR);
				} else {
					wallLinePaint.setColor(boschBlueColor);
				}

				CGPoint pos = m.getPosition();
				float[] pt = new float[]{pos.x, pos.y};
				screenTransform.mapPoints(pt);
				float w = (image.getWidth()) / translationScale;
				float h = (image.getHeight()) / translationScale;

				Matrix matrix = new Matrix();
				if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
					if (DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
						matrix.postRotate((DeviceUtils.getScreenRotationAngle(mContext)) - 90);
					} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
						matrix.postRotate((DeviceUtils.getScreenRotationAngle(mContext)) - 90);
					} else {
						matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
					}
				} else {
					matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
				}

				Bitmap roundBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				wallRect.set(pt[0] - w / 2, pt[1] - h / 2, pt[0] + w / 2, pt[1] + h / 2);

				fillPath.rewind();

				wallRect.inset(-linewidth, -linewidth);
				fillPath.addOval(wallRect, Path.Direction.CW);
				wallRect.inset(linewidth, linewidth);

				canvas.drawPath(fillPath, fillColorPaint);
				canvas.drawPath(fillPath, wallLinePaint);
				canvas.drawBitmap(roundBitmap, null, wallRect, null);
			}

			// Text boxes are drawn last, above all markers.
			for (NoteModel m : plan.getAllNotes()) {

				if (m.getNoteType() == NoteType.TextBox) {

					DisplayMetrics displayMetrics = new DisplayMetrics();
					WindowManager windowManager = ((Activity) getContext())
							.getWindowManager();

					windowManager.getDefaultDisplay().getMetrics(
							displayMetrics);

					float pixels = 0;

					// The size resource is converted from dp to pixels, then divided by zoom so
					// the text keeps its on-screen size.
					pixels = Screen.dpToPixel(getContext(), getResources()
							.getInteger(R.integer.text_label_text_size));

					float mTextSize = pixels / translationScale;

					// Only the first text element is shown; without one the string stays empty.
					String callOutString = "";
					if (m.getNoteTextBoxElements() != null
							&& m.getNoteTextBoxElements().size() > 0) {
						callOutString = m.getNoteTextBoxElements().get(0)
								.getText();
					}
					// screenTransform plus a rotation about the note's own mapped point. Because
					// the pivot is that point, mPosition ends up equal to pt.
					invertTransform.reset();
					invertTransform.set(screenTransform);

					CGPoint pos = m.getPosition();
					float[] pt = new float[]{pos.x, pos.y};

					screenTransform.mapPoints(pt);
					if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
						if (DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
							invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, pt[0], pt[1]);
						} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
							invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, pt[0], pt[1]);
						} else {
							invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), pt[0], pt[1]);
						}
					} else {
						invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), pt[0], pt[1]);
					}

					float[] mPosition = new float[]{pos.x, pos.y};
					invertTransform.mapPoints(mPosition);
					canvas.save();
					textLabelFillpaint.setPathEffect(new CornerPathEffect(10 / translationScale));
					textLabelPaint.setTextSize(mTextSize);
					textLabelPaint.setTextAlign(Paint.Align.CENTER);
					if (textBounds != null)
						textBounds.setEmpty();
					textLabelPaint.getTextBounds(callOutString, 0,
							callOutString.length(), textBounds);

					if (mBounds != null)
						mBounds.setEmpty();

					// The box is the text bounds plus padding. textBounds dimensions are ints, so
					// halving rounds down: width 81 gives 40 on each side.
					mBounds.top = mPosition[1] - (textBounds.height() / 2)
							- textbox_padding_vert / translationScale;
					mBounds.left = mPosition[0] - (textBounds.width() / 2)
							- textbox_padding_hori / translationScale;
					mBounds.bottom = mPosition[1] + (textBounds.height() / 2)
							+ textbox_padding_vert / translationScale;
					mBounds.right = mPosition[0] + (textBounds.width() / 2)
							+ textbox_padding_hori / translationScale;

					// Inverted in place, so the next mapping takes the box corners back out of the
					// rotated canvas frame before they are stored.
					invertTransform.invert(invertTransform);

					float[] floats = new float[]{mBounds.left, mBounds.top,
							mBounds.right, mBounds.bottom};

					// Four floats are mapped as two points: (left, top) and (right, bottom).
					invertTransform.mapPoints(floats);

					if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
						if (DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
							m.setBounds(floats, DeviceUtils.getScreenRotationAngle(MeasuringMasterApp.getActivity()) - 90,
									textBounds.height());
						} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
							m.setBounds(floats, DeviceUtils.getScreenRotationAngle(MeasuringMasterApp.getActivity()) - 90,
									textBounds.height());
						} else {
							m.setBounds(floats, DeviceUtils.getScreenRotationAngle(MeasuringMasterApp.getActivity()),
									textBounds.height());
						}
					} else {
						m.setBounds(floats, DeviceUtils.getScreenRotationAngle(MeasuringMasterApp.getActivity()),
								textBounds.height());
					}

					// The grey rounded background is drawn only for non-empty text, inside the
					// rotation.
					if (!callOutString.equals("")) {

						if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
							if (DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
								canvas.rotate(DeviceUtils.getScreenRotationAngle
										(MeasuringMasterApp.getActivity()) - 90, mPosition[0], mPosition[1]);
							} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
								canvas.rotate(DeviceUtils.getScreenRotationAngle
										(MeasuringMasterApp.getActivity()) - 90, mPosition[0], mPosition[1]);
							} else {
								canvas.rotate(DeviceUtils.getScreenRotationAngle
										(MeasuringMasterApp.getActivity()), mPosition[0], mPosition[1]);
							}
						} else {
							canvas.rotate(DeviceUtils.getScreenRotationAngle
									(MeasuringMasterApp.getActivity()), mPosition[0], mPosition[1]);
						}

						canvas.drawRect(mBounds, textLabelFillpaint);

					}

					// Adding a third of the size to the baseline roughly centres the text on the
					// box.
					canvas.drawText(callOutString, mPosition[0], mPosition[1]
							+ (mTextSize / 3), textLabelPaint);

					canvas.restore();
				}
			}
		}

		// Exported text boxes use the PDF size resource and the plan's preview rotation, and store
		// their bounds in the same way.
		if (displayMode == DisplayMode.Export && exportSettings != null) {
			// text boxes for the export...
			for (NoteModel m : plan.getAllNotes()) {
				if (m.getNoteType() == NoteType.TextBox) {

					if (m.getNoteType() == NoteType.TextBox) {

						DisplayMetrics displayMetrics = new DisplayMetrics();
						WindowManager windowManager = ((Activity) getContext())
								.getWindowManager();

						windowManager.getDefaultDisplay().getMetrics(
								displayMetrics);

						float pixels = 0;

						pixels = Screen.dpToPixel(
								getContext(),
								getResources().getInteger(
										R.integer.text_label_text_size_for_pdf));

						// As on screen, dividing by zoom keeps the text at its pixel size after
						// the canvas scale.
						float mTextSize = pixels / translationScale;

						String callOutString = "";
						if (m.getNoteTextBoxElements() != null
								&& m.getNoteTextBoxElements().size() > 0) {
							callOutString = m.getNoteTextBoxElements().get(0)
									.getText();
						}
						invertTransform.reset();
						invertTransform.set(screenTransform);

						CGPoint pos = m.getPosition();
						float[] pt = new float[]{pos.x,
								pos.y};
						screenTransform.mapPoints(pt);
						if (DeviceUtils.isTablet(mContext)
								&& plan.isFromFloorPlan()) {
							if (DeviceUtils.isLandscape(mContext)
									&& (rotation == 1 || rotation == 3)) {
								invertTransform.postRotate(
										DeviceUtils
												.getScreenRotationAngle(mContext) - 90, pt[0], pt[1]);
							} else if (!DeviceUtils.isLandscape(mContext)
									&& (rotation == 0 || rotation == 2)) {
								invertTransform.postRotate(
										DeviceUtils
												.getScreenRotationAngle(mContext) - 90, pt[0], pt[1]);
							} else {
								invertTransform.postRotate(
										DeviceUtils
												.getScreenRotationAngle(mContext), pt[0], pt[1]);
							}
						} else {
							invertTransform
									.postRotate(
											DeviceUtils
													.getScreenRotationAngle(mContext), pt[0],
											pt[1]);
						}

						float[] mPosition = new float[]{
								pos.x, pos.y};
						invertTransform.mapPoints(mPosition);
						canvas.save();
						textLabelFillpaint
								.setPathEffect(new CornerPathEffect(
										10 / translationScale));
						textLabelPaint.setTextSize(mTextSize);
						textLabelPaint.setTextAlign(Paint.Align.CENTER);
						if (textBounds != null)
							textBounds.setEmpty();
						textLabelPaint.getTextBounds(callOutString, 0,
								callOutString.length(), textBounds);

						if (mBounds != null)
							mBounds.setEmpty();

						mBounds.top = mPosition[1] - (textBounds.height() / 2)
								- textbox_padding_vert / translationScale;
						mBounds.left = mPosition[0]
								- (textBounds.width() / 2)
								- textbox_padding_hori / translationScale;
						mBounds.bottom = mPosition[1]
								+ (textBounds.height() / 2)
								+ textbox_padding_vert / translationScale;
						mBounds.right = mPosition[0]
								+ (textBounds.width() / 2)
								+ textbox_padding_hori / translationScale;

						invertTransform.invert(invertTransform);

						float[] floats = new float[]{mBounds.left, mBounds.top,
								mBounds.right, mBounds.bottom};

						invertTransform.mapPoints(floats);

						if (DeviceUtils.isTablet(mContext)
								&& plan.isFromFloorPlan()) {
							if (DeviceUtils.isLandscape(mContext)
									&& (rotation == 1 || rotation == 3)) {
								m.setBounds(floats,
										DeviceUtils
												.getScreenRotationAngle(mContext) - 90,
										textBounds.height());
							} else if (!DeviceUtils.isLandscape(mContext)
									&& (rotation == 0 || rotation == 2)) {
								m.setBounds(
										floats,
										DeviceUtils
												.getScreenRotationAngle(mContext) - 90,
										textBounds.height());
							} else {
								m.setBounds(
										floats,
										DeviceUtils
												.getScreenRotationAngle(mContext),
										textBounds.height());
							}
						} else {
							m.setBounds(
									floats,
									DeviceUtils
											.getScreenRotationAngle(mContext),
									textBounds.height());
						}
						canvas.save();
						if (!callOutString.equals("")) {

							// The box pivots on the note position by the plan's preview rotation
							// angle.
							if (displayMode == DisplayMode.Export) {
								canvas.rotate(
										plan.getPreviewRotationAngle(),
										mPosition[0], mPosition[1]);
								canvas.drawRect(mBounds, textLabelFillpaint);

								canvas.drawText(callOutString, mPosition[0],
										mPosition[1] + (mTextSize / 3),
										textLabelPaint);

								canvas.restore();

							} else {

								canvas.rotate(DeviceUtils
										.getScreenRotationAngle(MeasuringMasterApp.getActivity()), mPosition[0],
										mPosition[1]);
								canvas.drawRect(mBounds, textLabelFillpaint);
								canvas.drawText(callOutString, mPosition[0], mPosition[1]
										+ (mTextSize / 3), textLabelPaint);
								canvas.restore();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Base label size for tablets: 14 in quick sketches, 10 otherwise. plan must be set.
	 */
	private float getMeasureFontSize() {
		if (plan.isQuickSketch()){
			return 14.0f;
		}
		return 10.0f;
	}

	/**
	 * Quick-sketch wall layer. Each wall is filled black unless it is aligned, moving or selected.
	 * Breakthrough objects that fit fully inside the wall are drawn with short jamb ticks.
	 */
	public void handleDrawingWalls(Canvas canvas, List<WallModel> walls) {
		canvas.save();
		for (WallModel w : walls) {
			fillPath.rewind();
			w.drawWallFillPath(fillPath, null);
			fillPath.transform(screenTransform);
			int fillColor = (w.isConnected() && w.isAligned() && displayMode != DisplayMode.Export) ? ALIGNED_COLOR
					: (w.isConnected() && !w.isSelected() && displayMode != DisplayMode.Export) ? MOVING_COLOR
					: (w.isSelected() && displayMode != DisplayMode.Export) ? SELECTED_COLOR
					: Color.BLACK;

			fillColorPaint.setColor(fillColor);

			canvas.drawPath(fillPath, fillColorPaint);

			// The guide lines are drawn inside the wall loop, so with no walls none appear.
			for (CGPoint p : visibleHorizontalGuidingLines) {
				float y = p.y / constScreenScale;

				canvas.drawLine(-translationDx / translationScale, y,
						((getMeasuredWidth() - translationDx) / translationScale), y, guideColorPaint);

			}

			for (CGPoint p : visibleVerticalGuidingLines) {
				float x = p.x / constScreenScale;

				canvas.drawLine(x, -translationDy / translationScale, x,
						((getMeasuredHeight() - translationDy) / translationScale), guideColorPaint);

			}

			// Display all objects in wall...
			List<ObjectModel> objects = w.getAllObjects();
			if (objects.size() > 0) {

				Iterator<ObjectModel> objectModelIterator = objects.iterator();

				while (objectModelIterator.hasNext()) {
					ObjectModel objectModel = objectModelIterator.next();

					canvas.save();
					objFillPaint.setAlpha(255);
					wallLinePaint.setAlpha(255);
					objFillPaint.setColor(WALL_PATTERN_COLOR);
					objFillPaint.setStrokeWidth(objectModel.isSelected ? 3 : 0.25f);
					// The later setColor wins: grey when highlighted, bright blue when selected,
					// near-white otherwise.
					objFillPaint.setColor(objectModel.isHighlighted ? ContextCompat.getColor(getContext(), R.color.bosch_grey) : objectModel.isSelected ? 0xff0099ff : 0xfff9f9ff);


					// The object is drawn only if its break rect lies strictly between the wall's
					// two end points along the wall's axis. On a vertical wall from y 0 to 3000, a
					// rect at top 500 and height 900 ends at 1400, so it is drawn.
					RectF mBreakRect = w.breakThroughRectForObject(objectModel);
					PointModel mostLeftOrBottom = w.leftOrBottomMostPoint();
					PointModel other = w.getOtherPoint(mostLeftOrBottom);
					boolean shouldDrawObject = false;
					if (w.isWallVertical()) {

						if (mBreakRect.top > other.getY() && (mBreakRect.top + objectModel.getSize().getHeight()) < mostLeftOrBottom.getY()) {
							shouldDrawObject = true;
						}

					} else {
						if (mBreakRect.left > other.getX() && (mBreakRect.left + objectModel.getSize().getWidth()) < mostLeftOrBottom.getX()) {
							shouldDrawObject = true;
						}

					}

					if (shouldDrawObject) {
						fillPath.rewind();
						fillPath.addRect(mBreakRect, Path.Direction.CW);
						fillPath.transform(transform);
						fillPath.transform(screenTransform);
						canvas.drawPath(fillPath, objFillPaint);
						canvas.restore();


						wallLinePaint.setStrokeWidth(2);


						canvas.save();
						wallLinePaint.setColor(objectModel.isHighlighted ? ContextCompat.getColor(getContext(), R.color.bosch_grey) : objectModel.isSelected ? 0xff0099ff : 0xff1e85ff);
						if (w.isWallVertical()) {
							// On a vertical wall the rect's left edge moves out 30 units and its
							// right field becomes a width of thickness + 60. The strokes then
							// cross the wall 30 units past each side at the object's top and
							// bottom: thickness 240 gives 300.
							mBreakRect.left -= 30;
							mBreakRect.right = (float) (w.getWallThickness() + 60);
							strokePath.rewind();
							strokePath.moveTo(mBreakRect.left, mBreakRect.top);
							strokePath.lineTo(mBreakRect.left + mBreakRect.right, mBreakRect.top);

							strokePath.moveTo(mBreakRect.left, mBreakRect.bottom);
							strokePath.lineTo(mBreakRect.left + mBreakRect.right, mBreakRect.bottom);

						} else if (w.isWallHorizontal()) {

							// Horizontal walls do the same across y, with bottom reused as the
							// tick length.
							mBreakRect.top -= 30;
							mBreakRect.bottom = (float) (w.getWallThickness() + 60);
							strokePath.rewind();
							strokePath.moveTo(mBreakRect.left, mBreakRect.top);
							strokePath.lineTo(mBreakRect.left, mBreakRect.top + mBreakRect.bottom);

							strokePath.moveTo(mBreakRect.right, mBreakRect.top);
							strokePath.lineTo(mBreakRect.right, mBreakRect.top + mBreakRect.bottom);

						}

						// These ticks are mapped only by screenTransform, so the rect is taken as
						// already being in model coordinates.
						strokePath.transform(screenTransform);

						canvas.drawPath(strokePath, wallLinePaint);

						canvas.restore();
					}
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Computes where an object's centre lies along the wall, in wall-local units. First-side
	 * objects count back from the side length; second-side objects count forward from their x. A
	 * correction from the wall side's left and right offsets is then added.
	 */
	private float getOffset(WallModel w, ObjectModel o) {
		double offset = 0;
		// Branches depend on the signs of the four side offsets, tested in order, so the first
		// matching test wins. A zero offset passes both ≥0 and ≤0 tests and goes to the earlier
		// branch. If no test matches, offset stays 0.
		if (o.getWallSide() == WallSideSelection.First) {
			if (w.getWallSideModel().getWallSideLeftOffset2() >= 0
					&& w.getWallSideModel().getWallSideRightOffset2() >= 0) {


				// The correction depends on whether the object's x and the position model's x
				// print the same with "%.0f" in the app locale. For example, 1499.6 and 1500.4
				// both print "1500" and count as equal.
				offset = w.getWallSideLength(o.getWallSide()) - o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x))
						? w.getWallSideModel().getWallSideRightOffset2()
						: (-2 * w.getWallSideModel().getWallSideRightOffset2() - w.getWallSideModel().getWallSideLeftOffset2()));
			} else {
				if (w.getWallSideModel().getWallSideLeftOffset() <= 0
						&& w.getWallSideModel().getWallSideRightOffset2() <= 0) {


					offset = w.getWallSideLength(o.getWallSide()) - o.getX() - (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x))
							? w.getWallSideModel().getWallSideRightOffset() : w.getWallSideModel().getWallSideLeftOffset2());
				} else if (w.getWallSideModel().getWallSideLeftOffset2() <= 0
						&& w.getWallSideModel().getWallSideRightOffset() <= 0) {


					offset = w.getWallSideLength(o.getWallSide()) - o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(),
							"%.0f", w.getWallSideModel().positionFromObject(o).x - 2 * w.getWallSideModel().getWallSideLeftOffset()))
							? w.getWallSideModel().getWallSideRightOffset2() - 2 * w.getWallSideModel().getWallSideLeftOffset()
							: w.getWallSideModel().getWallSideLeftOffset() - 2 * w.getWallSideModel().getWallSideRightOffset2());

				} else if (w.getWallSideModel().getWallSideLeftOffset() >= 0
						&& w.getWallSideModel().getWallSideRightOffset() >= 0) {
					offset = w.getWallSideLength(o.getWallSide()) - o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(),
							"%.0f", w.getWallSideModel().positionFromObject(o).x - 2 * w.getWallSideModel().getWallSideLeftOffset()))
							? -2 * w.getWallSideModel().getWallSideLeftOffset() - w.getWallSideModel().getWallSideRightOffset() : w.getWallSideModel().getWallSideLeftOffset());
				}
			}

		} else if (o.getWallSide() == WallSideSelection.Second) {
			// Some second-side branches compare against the position shifted left by twice the
			// left offset; others use the unshifted position.
			if (w.getWallSideModel().getWallSideLeftOffset() >= 0 && w.getWallSideModel().getWallSideRightOffset() >= 0) {
				offset = o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x - 2 * w.getWallSideModel().getWallSideLeftOffset())) ? w.getWallSideModel().getWallSideLeftOffset()
						: w.getWallSideModel().getWallSideRightOffset());

			} else if (w.getWallSideModel().getWallSideLeftOffset() <= 0 && w.getWallSideModel().getWallSideRightOffset2() <= 0) {
				offset = o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x)) ? w.getWallSideModel().getWallSideLeftOffset2()
						: w.getWallSideModel().getWallSideRightOffset());

			} else if (w.getWallSideModel().getWallSideLeftOffset2() <= 0 && w.getWallSideModel().getWallSideRightOffset() <= 0) {
				offset = o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x - 2 * w.getWallSideModel().getWallSideLeftOffset())) ? w.getWallSideModel().getWallSideLeftOffset()
						: w.getWallSideModel().getWallSideRightOffset2());


			} else if (w.getWallSideModel().getWallSideLeftOffset2() >= 0 && w.getWallSideModel().getWallSideRightOffset2() >= 0) {
				offset = o.getX() + (String.format(appSettings.getLocale(), "%.0f", o.getX()).equals(String.format(appSettings.getLocale(), "%.0f", w.getWallSideModel().positionFromObject(o).x)) ? w.getWallSideModel().getWallSideLeftOffset2()
						: w.getWallSideModel().getWallSideRightOffset2());

			}
		}
		return (float) offset;

	}

	/**
	 * Returns true at the first listed wall showing brackets on either side. Unknown identifiers
	 * are ignored, and an empty set gives false.
	 */
	public boolean checkIfWallBracketsPresent(Set<String> wallIds) {
		boolean found = false;
		for (String s : wallIds) {
			WallModel wall = getWallModelFromIdentifier(s);
			if (wall != null && (wall.isShowBrackets1() || wall.isShowBrackets2())) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Linear search over all walls for an exact identifier match; returns null if none matches.
	 * Requires a loaded plan.
	 */
	public WallModel getWallModelFromIdentifier(String identifier) {
		for (WallModel wall : plan.getAllWalls()) {
			if (wall.getIdentifier().equals(identifier)) {
				return wall;
			}
		}
		return null;
	}

	/**
	 * Draws one stair label centred on a model point, turned by the orientation. The label is a
	 * white box 50 canvas units wide and fontSize tall behind the centred text.
	 */
	private void drawStairsMeasures(Canvas canvas, float fontSize,
									float positionX, float positionY, double orientation,
									double ownLength, double measureLength, boolean isAreaUnit) {

		if (appSettings == null)
			return;

		String lengthString = "";
		// Without a loaded app settings object the method returned above. Export settings, when
		// present, supply the unit and decimals.
		lengthString = exportSettings != null ? appSettings
				.getFormattedUnitValue(ownLength, true, true,
						exportSettings.getUnit(),
						exportSettings.getDecimalPlaces(), isAreaUnit)
				: appSettings.getFormattedUnitValue(ownLength, true, true,
				isAreaUnit);

		canvas.save();
		canvas.translate(positionX / constScreenScale,
				positionY / constScreenScale);
		canvas.rotate((float) Math.toDegrees(orientation));

		fillColorPaint.setColor(Color.WHITE);
		// The backing box has a fixed width, so long strings extend past it.
		float width = 50f;
		float height = fontSize;
		MathUtils
				.CGRectMake(wallRect, -width / 2, -height / 2 - 1, width, height);

		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(Paint.Align.CENTER);

		if (measureLength > 0)
			textPaint.setColor(MEASURE_COLOR);
		else
			textPaint.setColor(LENGTH_COLOR);

		// Text is turned 180° when DeviceUtils says the orientation would read upside down.
		if (DeviceUtils.isRotationRequiredForPlan(mContext, orientation, plan.isFromFloorPlan())) {
			canvas.rotate(180);
		} else {
			canvas.rotate(0);
		}

		// In export a label is drawn if it is measured, or if the export is not limited to
		// self-measured values; with no export settings nothing is drawn. On screen it is always
		// drawn.
		if (displayMode == DisplayMode.Export) {
			if (exportSettings != null
					&& exportSettings.isExportOnlySelfMeasured()) {
				if (measureLength > 0) {
					canvas.drawRect(wallRect, fillColorPaint);

					canvas.drawText(lengthString, 0, 1.5f, textPaint);
				}
			} else {
				if (exportSettings != null
						&& !exportSettings.isExportOnlySelfMeasured()) {
					canvas.drawRect(wallRect, fillColorPaint);

					canvas.drawText(lengthString, 0, 1.5f,
							textPaint);
				}
			}
		} else {

			canvas.drawRect(wallRect, fillColorPaint);

			canvas.drawText(lengthString, 0, 1.5f, textPaint);
		}
		canvas.restore();
	}

	/**
	 * Adds a full-width horizontal and full-height vertical line through the point, in canvas
	 * units. The ends undo the pan and zoom, as for guide lines.
	 */
	private void drawCrossToPath(Path path, PointModel p) {
		float x = p.getX() / constScreenScale;
		float y = p.getY() / constScreenScale;

		path.moveTo(-translationDx / translationScale, y);
		path.lineTo((getMeasuredWidth() - translationDx) / translationScale, y);

		path.moveTo(x, -translationDy / translationScale);
		path.lineTo(x, (getMeasuredHeight() - translationDy) / translationScale);

	}

	/**
	 * Draws one measure line's label and dimension marks in a frame centred on the line and
	 * rotated to its oriented angle. f scales the tick height and stroke width.
	 */
	private void drawMeasureLine(Canvas c, float f, float fontSize,
								 MeasureLineModel m, boolean selected, ExportSettings exportSettings) {
		double angle = m.getOrientedArc();
		CGPoint p = m.getCenterPoint();
		float height = 3.0f * f;
		double value1 = m.getLineLength();
		double value2 = m.getMeasureLength();

		float width = (float) (value1 / constScreenScale);

		// The computed length is shown unless a measured length formats differently. For example,
		// "2.50 m" against a measured "2.51 m" shows "(2.51 m)"; if both print the same, the plain
		// text stays.
		String measureString = exportSettings != null ? appSettings
				.getFormattedUnitValue(value1, true, true,
						exportSettings.getUnit(),
						exportSettings.getDecimalPlaces()) : appSettings
				.getFormattedUnitValue(value1, true, true);

		// For fractional inch units the measured value is formatted and parsed back, so it matches
		// what the fraction display shows. A -1 from convertDouble falls back to casting the parse
		// result; a ParseException is logged and the value is kept.
		if (appSettings.getUnit().equals(Unit.ftfractin)
				|| appSettings.getUnit().equals(Unit.fractin)){
			try {
				double finalValue = MathUtils.convertDouble(appSettings
						.getUnitFormatter().parse(MathUtils.formatValue(value2, false,
								appSettings)));

				if (finalValue == -1) {

					value2 = ((Double) appSettings.getUnitFormatter()
							.parse(MathUtils.formatValue(value2, false, appSettings))).doubleValue();

				} else {
					value2 = finalValue;
				}
			} catch (ParseException p1) {
				Log.e("PlanBaseView ", "ParseException ", p1);
			}
		}

		if (value2 > 0) {
			String measureString2 = exportSettings != null ? appSettings
					.getFormattedUnitValue(value2, true, true,
							exportSettings.getUnit(),
							exportSettings.getDecimalPlaces()) : appSettings
					.getFormattedUnitValue(value2, true, true);
			if (!measureString.equals(measureString2))
				measureString = String.format("(%s)", measureString2);
		}

		textPaint.setTextSize(plan.isQuickSketch() ? fontSize : fontSizeConstant(fontSize));
		// The label width plus padding decides whether the dimension line fits beside the text.
		float w = textPaint.measureText(measureString) + MEASUREMENT_LABLE_PADDING;

		// The label is drawn in a frame whose origin is the line centre and whose x axis runs
		// along the line.
		c.save();
		c.translate(p.x / constScreenScale,
				p.y / constScreenScale);
		c.rotate((float) Math.toDegrees(angle));
		wallLinePaint.setColor(value2 > 0 ? MEASURE_COLOR : LENGTH_COLOR);
		textPaint.setColor(value2 > 0 ? MEASURE_COLOR : LENGTH_COLOR);
		// rotate(0) and rotate(-360) leave the canvas unchanged, so only the 180 branches flip the
		// text; DeviceUtils decides when a flip is needed.
		if (plan.isQuickSketch()) {
			if (DeviceUtils.isRotationRequired(mContext, angle)) {
				c.rotate(180);
				c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
						(MEASUREMENT_LABLE_PADDING / 2), textPaint);
			} else {
				c.rotate(0);
				c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
						(MEASUREMENT_LABLE_PADDING / 2), textPaint);
			}
		} else {
			// In export, landscape at display rotation 0 or 2 and portrait at 1 or 3 keep the text
			// unflipped even when a flip would otherwise apply.
			if (DeviceUtils.isRotationRequiredForPlan(mContext, angle, plan.isFromFloorPlan())) {
				if (displayMode == DisplayMode.Export) {
					if (DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2)) {
						c.rotate(0);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					} else if (!DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3)) {
						c.rotate(0);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					} else if (DeviceUtils.isTablet(mContext)
							&& plan.isFromFloorPlan()) {
						if (DeviceUtils.isLandscape(mContext)
								&& (rotation == 1 || rotation == 3)) {
							c.rotate(-360);
							c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
									MEASUREMENT_LABLE_PADDING / 2, textPaint);
						} else if (!DeviceUtils.isLandscape(mContext)
								&& (rotation == 0 || rotation == 2)) {
							c.rotate(-360);
							c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
									MEASUREMENT_LABLE_PADDING / 2, textPaint);
						}
					} else {
						c.rotate(180);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					}
				} else {
					c.rotate(180);
					c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
							MEASUREMENT_LABLE_PADDING / 2, textPaint);
				}
			} else {
				if (displayMode == DisplayMode.Export) {
					if (DeviceUtils.isLandscape(mContext)&&(rotation==0 || rotation==2)) {
						c.rotate(0);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					} else if (!DeviceUtils.isLandscape(mContext)&&(rotation==1 || rotation==3)) {
						c.rotate(0);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					} else if (angle > 0 && angle < Math.PI / 2) {
						c.rotate(0);
						c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
								MEASUREMENT_LABLE_PADDING / 2, textPaint);
					} else {
						if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
							if (DeviceUtils.isLandscape(mContext)
									&& (rotation == 1 || rotation == 3)) {
								c.rotate(-360);
								c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
										MEASUREMENT_LABLE_PADDING / 2, textPaint);
							} else if (!DeviceUtils.isLandscape(mContext)
									&& (rotation == 0 || rotation == 2)) {
								c.rotate(-360);
								c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2,
										MEASUREMENT_LABLE_PADDING / 2, textPaint);
							}
						} else {
							c.rotate(0);
							c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2, MEASUREMENT_LABLE_PADDING / 2, textPaint);
						}
					}

				} else {
					c.rotate(0);
					c.drawText(measureString, MEASUREMENT_LABLE_PADDING / 2, MEASUREMENT_LABLE_PADDING / 2, textPaint);
				}
			}
		}
		wallLinePaint.setColor(selected ? SELECTED_COLOR : LENGTH_COLOR);
		wallLinePaint.setStrokeWidth(0.6f * f);

		// End ticks at ±width/2 span ±height. Line segments fill the gap around the text only if
		// the line is more than 8 wider than the label: width 100 and label 60 give segments −50
		// to −30 and 30 to 50.
		c.drawLine(-width / 2, -height, -width / 2, height, wallLinePaint);
		if (width - w > 8) {
			c.drawLine(-width / 2, 0, -w / 2, 0, wallLinePaint);
			c.drawLine(w / 2, 0, width / 2, 0, wallLinePaint);

		}
		c.drawLine(width / 2, -height, width / 2, height, wallLinePaint);
		c.restore();
	}

	/**
	 * Draws the dimension label for one wall side in a frame centred on that side and rotated
	 * along the wall. f is the item label scale and extendedMeasure adds computed values to
	 * bracketed labels.
	 */
	private void drawMeasureValue(Canvas c, float f, float fontSize,
								  WallModel w, boolean measure1, boolean extendedMeasure,
								  ExportSettings exportSettings) {

		// Offsets scale with f and the base size. At f 0.5 and size 10: font height 7.2, font
		// offset 0.8, line offsets 2.8 and 4.45.
		if (DeviceUtils.isTablet(getContext())) {
			fontHeight = 1.44f * f * getMeasureFontSize();
			fontOffs = 0.16f * f * getMeasureFontSize();
			lineOffset = 0.56f * f * getMeasureFontSize();
			lineOffset2 = 0.89f * f * getMeasureFontSize();
		}else {
			fontHeight = 1.44f * f * MEASURE_FONT_SIZE_PHONE;
			fontOffs = 0.16f * f * MEASURE_FONT_SIZE_PHONE;
			lineOffset = 0.56f * f * MEASURE_FONT_SIZE_PHONE;
			lineOffset2 = 0.89f * f * MEASURE_FONT_SIZE_PHONE;
		}

		// Normal plans use the oriented arc, which can point opposite the wall direction; quick
		// sketches use the wall arc itself.
		double angle;
		if (!plan.isQuickSketch()) {
			angle = w.getOrientedArc();
		}
		else {
			angle = w.getWallArc();
		}

		// Normal plans measure each side separately; quick sketches label the full wall length.
		CGPoint p = w.getWallSideCenter(measure1 ? WallSideSelection.First : WallSideSelection.Second);
		double value1 = w.getWallSideLength(measure1 ? WallSideSelection.First : WallSideSelection.Second);

		if (plan.isQuickSketch()){
			value1 = w.getWallLength();
		}
		double value2 = measure1 ? w.getMeasureLength1() : w.getMeasureLength2();
		// Side 1 goes above the line (negative offsets) when the frame follows the wall direction,
		// and below it when the frame is reversed; side 2 does the opposite. Quick sketches never
		// reverse, so side 1 is always above.
		float shift = (measure1 == (angle == w.getWallArc())) ? (-fontHeight)
				: (fontOffs);

		float lineHeight = (measure1 == (angle == w.getWallArc())) ? (-lineOffset)
				: (lineOffset);
		float lineHeight2 = (measure1 == (angle == w.getWallArc())) ? (-lineOffset2)
				: (lineOffset2);

		float width = (float) (value1 / constScreenScale);

		boolean locked = measure1 ? w.isMeasureLock1() : w.isMeasureLock2();
		int lockColor = value2 > 0 ? MEASURE_COLOR : LENGTH_COLOR;
		boolean wallBrackets = measure1 ? w.isShowBrackets1()
				: w.isShowBrackets2();

		// The caller's stroke width is saved and restored at the end of both paths.
		float stroke = wallLinePaint.getStrokeWidth();
		wallLinePaint.setStrokeWidth(0.5f * f);
		wallLinePaint.setColor(HELPER_COLOR);
		String lockString = "";

		// For fractional inch units the measured value is rounded by a format-and-parse round
		// trip, as in drawMeasureLine. Values at or above 49987 are then set to a fixed value that
		// depends on the unit.
		if (appSettings.getUnit().equals(Unit.ftfractin)
				|| appSettings.getUnit().equals(Unit.fractin)) {
			try {
				double finalValue = MathUtils.convertDouble(appSettings
						.getUnitFormatter().parse(MathUtils.formatValue(value2, false,
								appSettings)));

				if (finalValue == -1) {

					value2 = ((Double) appSettings.getUnitFormatter().parse(MathUtils.formatValue(value2, false,
							appSettings))).doubleValue();

				} else {
					value2 = finalValue;
				}

			} catch (ParseException pe) {
				Log.e("PlanBaseView ", "ParseException ", pe);
			}
			Unit u = appSettings.getUnit();
			if(value2 >= 49987){
				if (u.equals(Unit.fractin))
					value2 = 50012.6;
				else
					value2 = 49987.2;
			}

		}

		// Quick-sketch side 1 is split into segments around breakthrough objects, each with its
		// own dimension.
		if (measure1 && plan.isQuickSketch()) {
			String measureString = "";
			// Unlocked bracketed sides show "[measured]", or "computed [measured]" while dragging;
			// locked sides show the plain value.
			if (value2 > 0) {
				measureString = appSettings.getFormattedUnitValue(value2, true, true,
						exportSettings);
				if (!locked) {
					if (wallBrackets) {
						if (extendedMeasure) {
							measureString = String.format(
									"%s [%s]",
									appSettings.getFormattedUnitValue(
											value1, true, true,
											exportSettings),
									measureString);
						} else {
							measureString = String.format("[%s]",
									measureString);
						}
					}
				}
			} else {
				measureString = appSettings.getFormattedUnitValue(value1, true, true,
						exportSettings);
			}
			if (locked) {
				lockPaint.setTextSize(fontSize);
				lockPaint
						.setColor(wallBrackets ? LOCK_ERROR_COLOR : lockColor);

			}
			textPaint.setTextSize(fontSize);

			textPaint.measureText(measureString);
			List<Float> objCenterPositions = new ArrayList<Float>();
			List<ObjectModel> objs = w.getAllWallObjects();
			// Each breakthrough's centre is collected relative to the side centre. Objects whose
			// left reference exceeds the wall length are skipped.
			for (ObjectModel wallObj : objs) {
				if (wallObj.getObjectType() == ObjectType.Breakthrough) {
					float left = wallObj.getLeftReferenceToWall();
					if (w.getWallLength() < left) {
						continue;
					}
					PointModel p1 = w.leftOrBottomMostPoint();
					CGPoint point1 = p1.getPosition();
					float xShift;
					if (w.isWallHorizontal()) {
						// Horizontal walls flip the sign unless the angle is 0 or has the same
						// ceiling as 2π (7), which covers angles in (6, 7]. For example, start x
						// 0, reference 1000 and centre 1500 give −2500, or +2500 after the flip.
						xShift = point1.x - left - p.x;
						if (!(angle == 0 || Math.ceil(angle) == Math
								.ceil(2 * Math.PI))) {
							xShift = p.x
									- (point1.x - left);

						}
					} else {
						float yShift = point1.y
								- wallObj.getLeftReferenceToWall()
								- p.y;
						// Vertical walls flip when the angle's ceiling is 4 or 5, that is for
						// angles in (3, 5], which covers π and 3π/2.
						if (Math.ceil(angle) == Math.ceil(Math.PI)
								|| Math.ceil(angle) == Math.ceil(Math.PI * 3 / 2)) {
							yShift = p.y
									- (point1.y - wallObj
									.getLeftReferenceToWall());

						}
						xShift = yShift;

					}

					objCenterPositions.add(xShift);
				}
			}
			if (objCenterPositions.size() > 0) {
				c.save();
				c.translate(p.x / constScreenScale,
						p.y / constScreenScale);
				c.rotate((float) Math.toDegrees(angle));
				wallLinePaint.setColor(lockColor);
				textPaint.setColor(lockColor);

				// Sorted ascending, so segments run from the left end across each object in turn.
				Collections.sort(objCenterPositions);

				// Each object takes a fixed 900 model units along the wall, 60 canvas units at the
				// default scale, and its label shows 900 formatted.
				float objWidth = 900f / constScreenScale;
				float scaleFactor = 1f;

				if (value2 > 0) {
					// Segment values are rescaled to the measured length. Computed 3000 against
					// measured 3100 gives a factor of about 0.968, so 20 canvas units at scale 15
					// read as about 310.
					scaleFactor = (float) (value1 / value2);
				}
				// text offset used when a label is drawn upside down
				float flippedShift = (measure1 != (angle == w.getWallArc())) ? (-fontHeight)
						: (fontOffs);
				// x = 0 marks the cursor as not yet started; the first pass moves it to the left
				// end.
				float x = 0;
				for (Float gap : objCenterPositions) {
					if (x == 0) {
						x = -width / 2;
					}
					// The gap before an object runs from the cursor to the object's start, half
					// its width before its centre.
					float objStart = gap / constScreenScale - objWidth / 2;
					float tempLength = objStart - x;
					float segmentValue = Math.abs(tempLength) / scaleFactor * constScreenScale;

					String length = appSettings.getFormattedUnitValue(
							segmentValue, true, true, exportSettings);

					if (!locked) {
						if (wallBrackets) {
							if (extendedMeasure) {
								length = String.format(
										"%s [%s]",
										appSettings.getFormattedUnitValue(
												Math.abs(tempLength),
												true,
												true,
												exportSettings), length);
							} else {
								length = String.format("[%s]", length);
							}
						}
					}

					textPaint.setTextSize(fontSize);

					float l1 = textPaint.measureText(length);
					float center = x + (tempLength / 2);
					float x1 = center - l1 / 2;
					float x2 = center + l1 / 2;

					// Dimension lines need more than 8 units beyond the label's width, and text
					// appears only for values of at least 1.
					if (tempLength - l1 > 8) {
						c.drawLine(x, 0, x, lineHeight2, wallLinePaint);
						c.drawLine(x, lineHeight, x1, lineHeight, wallLinePaint);
						c.drawLine(x2, lineHeight, objStart, lineHeight, wallLinePaint);
						c.drawLine(objStart, 0, objStart, lineHeight2, wallLinePaint);
						if (segmentValue >= 1) {
							// A 180° turn mirrors x, so the flipped text is drawn at −center and
							// the canvas is turned back before the next segment.
							if (DeviceUtils.isRotationRequired(mContext, angle)) {
								c.rotate(180);
								c.drawText(length, -center, flippedShift
										+ fontSize, textPaint);
								c.rotate(-180);
							} else {
								c.drawText(length, center,
										shift + fontSize, textPaint);
							}
						}

					}
					// The cursor moves past the object, whose own span is dimensioned and labelled
					// next.
					x = objStart + objWidth;
					float objCenter = objStart + objWidth / 2;
					x1 = objCenter - l1 / 2;
					x2 = objCenter + l1 / 2;
					length = appSettings.getFormattedUnitValue(900.0, true, true,
							exportSettings);

					if (tempLength - textPaint.measureText(length) > 8) {
						c.drawLine(objStart, 0, objStart, lineHeight2,
								wallLinePaint);
						c.drawLine(objStart, lineHeight, x1, lineHeight,
								wallLinePaint);
						c.drawLine(x2, lineHeight, x,
								lineHeight, wallLinePaint);
						c.drawLine(x, 0, x,
								lineHeight2, wallLinePaint);
					}

					if (DeviceUtils.isRotationRequired(mContext, angle)) {
						c.rotate(180);
						c.drawText(length, -objCenter, flippedShift
								+ fontSize, textPaint);
						c.rotate(-180);
					} else {
						c
								.drawText(length, objCenter,
										shift + fontSize, textPaint);
					}
				}

				// The last segment runs from the cursor to the right end of the side.
				if (x == 0) {
					x = -width / 2;
				}
				float length2 = (width / 2);
				float tempLength = length2 - x;
				float segmentValue = Math.abs(tempLength) / scaleFactor * constScreenScale;

				String length = appSettings.getFormattedUnitValue(segmentValue, true, true,
						exportSettings);
				if (!locked) {
					if (wallBrackets) {
						if (extendedMeasure) {
							length = String.format("%s [%s]",
									appSettings.getFormattedUnitValue(
											Math.abs(tempLength),
											true, true,
											exportSettings), length);
						} else {
							length = String.format("[%s]", length);
						}
					}
				}

				textPaint.setTextSize(fontSize);

				float lenWidth = textPaint.measureText(length);

				float lenX = x;
				float lenCenter = lenX + tempLength / 2;
				float lx_1 = lenCenter - lenWidth / 2;
				float lx_2 = lenCenter + lenWidth / 2;

				if (tempLength - lenWidth > 8) {
					c.drawLine(lenX, 0, lenX, lineHeight2, wallLinePaint);
					c.drawLine(lenX, lineHeight, lx_1, lineHeight, wallLinePaint);
					c.drawLine(lx_2, lineHeight, length2,
							lineHeight, wallLinePaint);
					c.drawLine(length2, 0, length2,
							lineHeight2, wallLinePaint);
					if (segmentValue >= 1) {
						if (DeviceUtils.isRotationRequired(mContext, angle)) {
							c.rotate(180);
							c.drawText(length, -lenCenter,
									flippedShift + fontSize, textPaint);
							c.rotate(-180);
						} else {
							c.drawText(length, lenCenter,
									shift + fontSize, textPaint);
						}
					}
				}
				wallLinePaint.setStrokeWidth(stroke);
				c.restore();
			}
		} else {
			// Normal plans, and quick-sketch side 2, get one label for the whole side.
			if (value2 > 0) {
				lockString = appSettings.getFormattedUnitValue(value2, true, true, exportSettings);
				if (!locked) {
					if (wallBrackets) {
						if (extendedMeasure) {
							lockString = String.format(
									"%s [%s]",
									appSettings.getFormattedUnitValue(value1,
											true, true,
											exportSettings),
									lockString);
						} else {
							lockString = String.format("[%s]", lockString);
						}
					}
				}
			} else {
				lockString = appSettings.getFormattedUnitValue(value1, true, true, exportSettings);
			}
			if (locked) {
				// Four leading spaces leave room for the lock glyph, which is drawn at the label's
				// left edge with the lock icon font.
				lockString = "    " + lockString;
				lockPaint.setTextSize(plan.isQuickSketch() ? fontSize : fontSizeConstant(fontSize));
				lockPaint.setColor(wallBrackets ? LOCK_ERROR_COLOR : lockColor);
			}

			textPaint.setTextSize(plan.isQuickSketch() ? fontSize : fontSizeConstant(fontSize));
			// The measured width includes the padding spaces, so the glyph sits inside the gap cut
			// in the dimension line.
			float lockWidth = textPaint.measureText(lockString) + MEASUREMENT_LABLE_PADDING;

			c.save();
			c.translate(p.x / constScreenScale,
					p.y / constScreenScale);
			c.rotate((float) Math.toDegrees(angle));
			wallLinePaint.setColor(lockColor);
			textPaint.setColor(lockColor);
			// The dimension line is drawn with a gap for the label only if it is more than 8 wider
			// than the label.
			if (width - lockWidth > 8) {
				c.drawLine(-width / 2, 0, -width / 2, lineHeight2,
						wallLinePaint);
				c.drawLine(-width / 2, lineHeight, -lockWidth / 2, lineHeight,
						wallLinePaint);
				c.drawLine(lockWidth / 2, lineHeight, width / 2, lineHeight,
						wallLinePaint);
				c.drawLine(width / 2, 0, width / 2, lineHeight2, wallLinePaint);
			}
			// Exported quick sketches read the current display rotation before choosing the label
			// orientation.
			if (displayMode == DisplayMode.Export && plan.isQuickSketch()){
				rotation = MeasuringMasterApp.getActivity().getWindowManager()
						.getDefaultDisplay().getRotation();
			}
			// After the 180° turn the side test is inverted, so the text stays in the same band on
			// the same side of the wall. At size 10 the unflipped baseline is −4.4; the flipped
			// one is −11.6 in the wall frame, with glyphs hanging toward the line.
			if (DeviceUtils.isRotationRequiredForPlan(mContext, angle, plan.isFromFloorPlan()) && !plan.isQuickSketch()) {
				c.rotate(180);
				shift = (measure1 != (angle == w.getWallArc())) ? (-fontHeight)
						: (fontOffs);

				if (locked)
					c.drawText(getContext().getString(R.string.lock_closed),
							-lockWidth / 2 + MEASUREMENT_LABLE_PADDING / 2,
							shift + fontSize, lockPaint);

				c.drawText(lockString, 0, shift + fontSize, textPaint);

			} else {
				// Upside-down quick-sketch labels in export use device orientation, display
				// rotation and tablet layout to decide between no turn and a 180° turn.
				if (DeviceUtils.isRotationRequired(mContext, angle) && plan.isQuickSketch()){
					if (displayMode == DisplayMode.Export){
						if ((DeviceUtils.isLandscape(mContext) && (rotation == 0 || rotation == 2))
								|| (!DeviceUtils.isLandscape(mContext) && (rotation == 1 || rotation == 3))) {
							if (DeviceUtils.isTablet(mContext)) {
								if (DeviceUtils.isLandscapeHeadedTab(mContext)) {
									c.rotate(0);
								} else {
									c.rotate(180);
								}
							}else {
								c.rotate(0);
							}
						} else {
							if (DeviceUtils.isLandscapeHeadedTab(mContext)) {
								c.rotate(0);
							} else {
								c.rotate(180);
							}
							shift = (measure1 != (angle == w.getWallArc())) ? (-fontHeight) : (fontOffs);
						}

						if (locked){
							c.drawText(getContext().getString(R.string.lock_closed), -lockWidth / 2 + MEASUREMENT_LABLE_PADDING / 2, shift + fontSize, lockPaint);
						}

						c.drawText(lockString, 0, shift + fontSize, textPaint);

					}else {
						c.rotate(180);
						shift = (measure1 != (angle == w.getWallArc())) ? (-fontHeight)
								: (fontOffs);

						if (locked)
							c.drawText(getContext().getString(R.string.lock_closed),
									-lockWidth / 2 + MEASUREMENT_LABLE_PADDING / 2,
									shift + fontSize, lockPaint);

						c.drawText(lockString, 0, shift + fontSize, textPaint);
					}

				} else {
					c.rotate(0);
					if (locked)
						c.drawText(getContext().getString(R.string.lock_closed),
								-lockWidth / 2 + MEASUREMENT_LABLE_PADDING / 2,
								shift + fontSize, lockPaint);

					c.drawText(lockString, 0, shift + fontSize, textPaint);
				}
			}

			wallLinePaint.setStrokeWidth(stroke);
			c.restore();
		}
	}

	/**
	 * Decodes the file through BitmapUtils on each call and returns that result.
	 */
	private Bitmap getImage(File image) {
		if (imageMap == null) {
			imageMap = new SparseArray<Bitmap>();
		}
		Bitmap result = BitmapUtils.loadImageAsBitmap(image);
		if (result == null) {
			imageMap.put(image.hashCode(), result);
		}
		return result;
	}

	/**
	 * Decodes each drawable resource once and keeps it by id. A failed decode stores null, so it
	 * is retried on the next call.
	 */
	public Bitmap getImage(int resId) {
		if (imageMap == null) {
			imageMap = new SparseArray<Bitmap>();
		}
		Bitmap result = imageMap.get(resId);
		if (result == null) {
			result = BitmapFactory.decodeResource(getResources(), resId);
			imageMap.put(resId, result);
		}
		return result;
	}

	public PlanActionMode getActionMode() {
		return actionMode;
	}

	public Matrix getScreenMatrix() {
		return screenTransform;
	}

	/**
	 * Pixels per model unit: zoom 3 at scale 15 gives 0.2, so millimeterToPixel(1000) returns 200.
	 */
	public float getPlanScale() {
		return translationScale / constScreenScale;
	}

	public PlanObjectModel getSelectedPlanObject() {
		return selectedPlanObject;
	}

	public float getScreenScale() {
		return constScreenScale;
	}

	public MeasureLineModel getSelectedMeasureLine() {
		return selectedMeasureLine;
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	/**
	 * Lazily creates an empty angle selection so callers always get an object; drawPlan then
	 * compares its wall against the walls being drawn.
	 */
	public WallAngleModel getSelectedWallAngle() {
		if (selectedWallAngle == null)
			selectedWallAngle = new WallAngleModel();

		return selectedWallAngle;
	}

	public float getTranslationDx() {
		return translationDx;
	}

	public float getTranslationDy() {
		return translationDy;
	}

	public float getTranslationScale() {
		return translationScale;
	}

	public float millimeterToPixel(float mm) {
		return mm * getPlanScale();
	}

	/**
	 * The redraw is posted to the UI thread, whatever thread delivers the change. The context must
	 * be an Activity.
	 */
	@Override
	public void onSettingsChanged(AppSettings settings) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	/**
	 * Setting the same mode again returns early and skips the redraw.
	 */
	public void setActionMode(PlanActionMode actionMode) {
		if (this.actionMode.equals(actionMode))
			return;
		this.actionMode = actionMode;
		invalidate();
	}

	/**
	 * No redraw is requested; the clip applies from the next frame.
	 */
	public void setClipPath(Path clipPath) {
		this.clipPath = clipPath;
	}

	public void setDeviceScreenScale(float scale) {
		deviceScreenScale = scale;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		if (this.displayMode == displayMode)
			return;

		this.displayMode = displayMode;

		invalidate();
	}

	public void setExportSettings(ExportSettings settings) {
		exportSettings = settings;
	}

	public void setMeasureMode(MeasureMode measureMode) {
		this.measureMode = measureMode;
		invalidate();
	}

	public void setNoteType(NoteType noteType) {
		this.noteType = noteType;
		invalidate();
	}

	/**
	 * The plan's content offset is negated into the pan, so offset (100, 50) gives dx −100 and dy
	 * −50. The saved zoom is restored and interaction is enabled. A null plan throws here.
	 */
	public void setPlan(PlanModel plan) {
		this.plan = plan;
		CGPoint offset = plan.getContentOffset();

		float scale = plan.getZoomScale();
		userInteractionEnabled = true;
		setTranslation(scale, -offset.x, -offset.y);

		invalidate();
	}

	public void setScreenScale(float constScreenScale) {
		setScreenScale(constScreenScale, screenPages);
	}

	/**
	 * Recomputes the scale-derived constants and replaces screenTransform with a new matrix, so a
	 * matrix taken earlier from getScreenMatrix keeps the old scale. Scale 20 gives radius 320,
	 * distance 360 and align distance 200. No redraw is requested.
	 */
	public void setScreenScale(float constScreenScale, float screenPages) {
		this.screenPages = screenPages;
		this.constScreenScale = constScreenScale;
		constCycleRadius = 16f * constScreenScale;
		constWallPatternWidth = 4;

		constMaxDistance = 18f * constScreenScale;
		constMaxAlignDistance = 10f * constScreenScale;
		screenTransform = new Matrix();
		screenTransform.preScale(1f / constScreenScale, 1f / constScreenScale);
	}

	public void setSelectedMeasureLine(MeasureLineModel measureLine) {
		selectedMeasureLine = measureLine;
	}

	/**
	 * The only writer of pan and zoom; triggers a redraw.
	 */
	public void setTranslation(float scale, float dx, float dy) {
		translationScale = scale;
		translationDx = dx;
		translationDy = dy;
		invalidate();
	}

	public void setWallDrawMode(WallDrawMode wallDrawMode) {
		this.wallDrawMode = wallDrawMode;

	}

	/**
	 * With no settings the unit counts as metric.
	 */
	protected boolean isMetricUnit() {
		if (appSettings == null)
			return true;
		return AppSettings.isMetricUnit(appSettings.getUnit());
	}

	protected boolean isSnapToAngle() {
		return this.appSettings != null && this.appSettings.isSnapToAngle();
	}

	/**
	 * Registration is paired with removal on detach, so a detached view receives no settings
	 * callbacks.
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
	}

	/**
	 * Null when the context is not an Activity. Most drawing paths call it directly.
	 */
	protected AppSettings appSettings;
	private Matrix screenTransform;

	/**
	 * Display rotation index 0–3 as returned by Display.getRotation, read in init and updated by
	 * rotationView; the label orientation branches test it.
	 */
	private int rotation;

	private Path fillPath;
	private Path selectedPath;
	private Matrix transform;
	private Matrix rotateTransform;
	private Matrix rotate2Transform;



	private Paint objFillPaint;

	protected Paint guideColorPaint;
	private Paint wallLinePaint;
	private Paint wallHelpPaint;

	private Paint textLabelPaint;
	private Paint textLabelFillpaint;


	/**
	 * Simplifies to k − 0.5 × zoom + font, with k = 8 on tablets, 2 × density on phones up to
	 * density 2, and 2.5 above. Tablet zoom 2 adds 7; density 1.5 at zoom 2 adds 2. At tablet zoom
	 * 20 it adds −2, so large zooms shrink labels.
	 */
	public float fontSizeConstant(float font) {

		float fontConntScale = 0;

		if (DeviceUtils.isTablet(getContext())) {
			fontConntScale = 8;
		}
		else {
			if (getResources().getDisplayMetrics().density <= 2.0f) {
				fontConntScale = 2 * getResources().getDisplayMetrics().density;
			} else {
				fontConntScale = 2.5f;
			}
		}

		return (fontConntScale - 2 * translationScale) + (1.5f * translationScale) + font;
	}

	private Paint posLinePaint;

	private Paint fillColorPaint;

	private RectF wallRect;

	private TextPaint textPaint;


	private Path strokePath;

	private Matrix invertTransform;

	private int boschBlueColor;
	private int boschPictureNoteColor;
	private int boschTodoNoteColor;
	private int boschTextNoteColor;

	/**
	 * Builds all drawing objects once, reads the display rotation and app settings, and resolves
	 * the resource colours.
	 */
	private void init(Context context) {
		// Renders through a software layer, so clipPath and the other canvas calls use the
		// software pipeline.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		this.visibleVerticalGuidingLines = new ArrayList<CGPoint>();
		this.visibleHorizontalGuidingLines = new ArrayList<CGPoint>();
		this.userInteractionEnabled = false;

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.rotation = windowManager.getDefaultDisplay().getRotation();
		if (context instanceof Activity)
			appSettings = MeasuringMasterApp.getSettingsManager(
					(Activity) context).getAppSettings();

		textbox_padding_vert = DeviceUtils.dpToPixel(getContext(), 5);
		textbox_padding_hori = DeviceUtils.dpToPixel(getContext(), 5);

		boschBlueColor = ContextCompat.getColor(context, R.color.boschBlueColor);
		boschPictureNoteColor = ContextCompat.getColor(context, R.color.boschPictureNoteColor);
		boschTodoNoteColor = ContextCompat.getColor(context, R.color.boschTodoNoteColor);
		boschTextNoteColor = ContextCompat.getColor(context, R.color.boschTextNoteColor);


		actionMode = PlanActionMode.None;
		wallDrawMode = WallDrawMode.None;
		displayMode = DisplayMode.None;
		rotateTransform = new Matrix();
		rotate2Transform = new Matrix();
		transform = new Matrix();

		screenTransform = new Matrix();
		// Uses the default scale of 15 until setScreenScale replaces the matrix.
		screenTransform.preScale(1f / constScreenScale, 1f / constScreenScale);
		invertTransform = new Matrix(screenTransform);
		wallRect = new RectF();
		strokePath = new Path();
		fillPath = new Path();
		selectedPath = new Path();

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);

		Typeface lockiconFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/lockicons.ttf");

		this.lockIconFont = lockiconFont;

		lockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		lockPaint.setTextAlign(Paint.Align.LEFT);
		lockPaint.setTypeface(lockiconFont);

		wallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wallLinePaint.setStyle(Paint.Style.STROKE);
		wallLinePaint.setColor(WALL_PATTERN_COLOR);
		wallLinePaint.setStrokeWidth(1);
		wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
		wallLinePaint.setStrokeJoin(Paint.Join.ROUND);

				wallRect = new RectF();
				strokePath = new Path();
				fillPath = new Path();
				selectedPath = new Path();

				fillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				fillColorPaint.setColor(WALL_FILL_COLOR);
				fillColorPaint.setFilterBitmap(true);
				fillColorPaint.setDither(true);

				objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				objFillPaint.setStyle(Paint.Style.FILL);
				objFillPaint.setAlpha(229);
				objFillPaint.setColor(OBJECT_FILL_COLOR);

				posLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				posLinePaint.setStyle(Paint.Style.STROKE);
				posLinePaint.setColor(POSITION_COLOR);
				// translationScale is still 0 here. drawPlan sets this width from the live zoom
				// before each crosshair draw, and the help paint's width before each help-line
				// draw.
				posLinePaint.setStrokeWidth((float) (1.5 / translationScale));
				posLinePaint.setStrokeCap(Paint.Cap.BUTT);
				posLinePaint.setStrokeJoin(Paint.Join.BEVEL);

				guideColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				guideColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				guideColorPaint.setColor(GUIDE_LINE_COLOR);
				guideColorPaint.setFilterBitmap(true);
				guideColorPaint.setDither(true);

				wallHelpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				wallHelpPaint.setStyle(Paint.Style.STROKE);
				wallHelpPaint.setColor(HELPER_COLOR);
				wallHelpPaint.setStrokeWidth((float) (1.5 / translationScale));
				wallHelpPaint.setStrokeCap(Paint.Cap.BUTT);
				wallHelpPaint.setStrokeJoin(Paint.Join.BEVEL);

				// ==========For TextBox========
				textLabelPaint = new Paint();
				textLabelPaint.setTextAlign(Paint.Align.CENTER);
				textLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
				textLabelPaint.setAntiAlias(true);
				textLabelPaint.setColor(Color.BLACK);

				textLabelFillpaint = new Paint();
				textLabelFillpaint.setColor(Color.LTGRAY);
				textLabelFillpaint.setAntiAlias(true);
				textLabelFillpaint.setDither(true);
				textLabelFillpaint.setStrokeJoin(Paint.Join.ROUND);
				textLabelFillpaint.setStrokeCap(Paint.Cap.ROUND);
				textBounds = new Rect();
				mBounds = new RectF();
	}

	public ObjectModel getSelectedObject() {
		return selectedObject;
	}

	/**
	 * Stores a display rotation index for the label orientation branches. It takes effect on the
	 * next redraw, since no invalidate is called.
	 */
	public void rotationView(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Returns true for angle −180 with rotation 90 or 180, and for angle 180 with rotation 0 or
	 * −90; every other angle returns false.
	 */
	private boolean reverseCheck(int angle, int rotation) {
		switch (angle){
			case -180:
				return (rotation == 90 || rotation == 180);

			case 180:
				return (rotation == 0 || rotation == -90);
		}

		return false;
	}
}
