/*
 * Renders a picture plan onto a canvas: the background photo or thermal image, wall lines,
 * rectangles, circle markers, angles, highlighters, notes, measurement labels, export badges and
 * the hot, cold and center spot markers of thermal pictures. onDraw hands every frame to drawPlan,
 * which applies the clip and the pan and zoom, merges each element kind's base and insert lists,
 * sorts them, strokes all outlines, fills them, and then adds labels, notes and badges. Many draw
 * steps share the same Paint, Path and RectF fields, so each step resets the parts it uses.
 * Callers choose the output by setting the display mode and the export, JPEG, thumbnail and
 * draw-image flags before the draw. Text boxes are created lazily and kept between frames.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.GTCMetaDataContainer;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Extends the inherited thermo view, which supplies screenTransform, exportSettings and the shared
 * paint and shape helpers used below. It also listens for settings changes so that a new unit or
 * label option redraws the view.
 */
public class PictureBaseView extends BasePictureThermoView implements AppSettings.OnSettingsChangedListener {

    public static final int DP_CAP_LENGTH = 15;
    public static final int DP_HIGHLIGHTED_CAP_LENGTH = 17;
    /**
     * Kept so that resources can be read, dp values converted and the temporary ThermalDrawingView
     * built during export.
     */
    private Context mContext;
    /******************************* DRAWING MEMBER *******************************************/
    private Paint wallLinePaint;
    private Paint fillColorPaint;
    private Paint fillColorGreyPaint;
    private Paint objFillPaint;
    private Paint posLinePaint;
    private Paint wallHelpPaint;
    private Paint indexFontPaint;
    private Paint labelFontPaint;
    private Paint ovalPaint;
    private Paint circleRectPaint;
    /**
     * strokePath gathers outline geometry and fillPath gathers fill geometry. Both are rewound per
     * element instead of being reallocated on each frame.
     */
    private Path strokePath;
    private Path fillPath;
    private Path clipPath;
    /**
     * A scratch rectangle reused for spot-marker bounds and badge backgrounds, and passed to the
     * note drawing helper. Every user sets it right before reading it.
     */
    private RectF wallRect;
    private Typeface lockIconFont;
    private TextPaint lockPaint;
    private TextPaint textPaint;
    /**
     * With the default of 1.0, constMaxDistance starts at 3.0. setScreenScale later recomputes it
     * as 18 times constScreenScale.
     */
    protected float constScreenScale = 1.0f;
    protected float constMaxDistance = 3.0f * constScreenScale;
    protected PlanActionMode actionMode;
    protected NoteType noteType;
    protected DisplayMode displayMode;
    protected WallDrawMode wallDrawMode;
    protected WallLineModel selectedLineModel;
    protected WallRectModel selectedRectModel;
    protected WallRectModel selectedCircleMarkerModel;
    protected WallDrawAngleModel selectedAngleModel;
    protected HighlighterModel selectedHighlighterModel;
    protected NoteModel selectedNote;
    protected PictureModel plan;
    /**
     * Zoom factor applied to the canvas in drawPlan. Strokes, fonts and icons are divided by it to
     * keep a constant size on screen. Labels and notes are only drawn while it exceeds 0.6, except
     * in export.
     */
    private float translationScale;
    protected float translationDx;
    protected float translationDy;
    /**
     * Built in init as a copy of the screen matrix and passed to the text-label helper together
     * with screenTransform.
     */
    public Matrix invertTransform;
    /**
     * False after init and set to true by setPlan, so interaction is only allowed once a plan
     * exists.
     */
    protected boolean userInteractionEnabled;
    protected AppSettings appSettings;
    protected MeasureMode measureMode;
    protected ArrayList<CGPoint> visibleVerticalGuidingLines;
    protected ArrayList<CGPoint> visibleHorizontalGuidingLines;
    protected MeasureLineModel selectedMeasureLine;
    protected MeasureLineModel dragMeasureLine;
    private Paint textLabelFillpaint;
    private Paint textLabelPaint;
    private Rect textBounds;
    private RectF mBounds;
    private int text_lbl_text_size;
    private int boschBlueColor;
    private int boschPictureNoteColor;
    private int boschTodoNoteColor;
    private int boschTextNoteColor;
    /**
     * Membership in finishedNotes or finishedTodos decides whether drawBadge fills a badge with
     * its category colour or with grey.
     */
    public List<NoteModel> finishedNotes;
    public List<NoteModel> finishedTodos;
    /**
     * The subset of notes badged during a thumbnail pass. Their numbers start at thumbStartIndex
     * instead of 1, so a thumbnail can continue a numbering sequence.
     */
    private List<NoteModel> thumbNotes;
    private boolean thumbNailDrawing = false;
    private boolean noteThumbNailDrawing = false;
    private int thumbStartIndex;
    /**
     * Note images handed to the note drawing helper, keyed by an int.
     */
    public SparseArray<Bitmap> imageMap;
    /**
     * When set, the background photo is decoded with the 32-bit ARGB config instead of the decoder
     * default.
     */
    private boolean drawImageFlag = false;
    /**
     * getTextbox and getRectTextbox lazily create and return this same field, so whichever runs
     * first decides its initial colours, padding and angle. The line and rect labels then share
     * one box.
     */
    TextboxShape textbox;
    TextboxShape mTextBoxLineOne;
    TextboxShape mTextBoxLineTwo;
    private float textbox_padding_hori;
    private float textbox_padding_vert;
    /**
     * One-shot flag: the next drawPlan draws without the pan and zoom translation and then clears
     * it.
     */
    private boolean picturePdfExport = false;
    private boolean jpegExport = false;
    private boolean pdfExport = false;
    private GTCMetaDataContainer gtcThermalData;
    /**
     * Stays false until makeCanvasVisible, and drawPlan hides the view for thermal pictures while
     * it is false.
     */
    private boolean shouldShowThermalImage;

    public boolean isPicturePdfExport() {
        return picturePdfExport;
    }

    /**
     * Must be set right before the export draw, because drawPlan consumes and resets the flag on
     * the first frame it renders.
     */
    public void setPicturePdfExport(boolean picturePdfExport) {
        this.picturePdfExport = picturePdfExport;
    }

    /**
     * Get the finished notes.
     *
     * @return the list of finished notes.
     */
    public List<NoteModel> getFinishedNotes() {
        return finishedNotes;
    }

    /**
     * Set the list of finished notes.
     *
     * @param finishedNotes the list of finished notes.
     */
    public void setFinishedNotes(List<NoteModel> finishedNotes) {
        this.finishedNotes = finishedNotes;
    }

    /**
     * Get the finished todo notes.
     *
     * @return the list of finished todo notes.
     */
    public List<NoteModel> getFinishedTodos() {
        return finishedTodos;
    }

    /**
     * Set the list of finished todo notes.
     *
     * @param finishedTodos the list of finished todo notes.
     */
    public void setFinishedTodos(List<NoteModel> finishedTodos) {
        this.finishedTodos = finishedTodos;
    }

    public GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    /**
     * The thermal metadata is passed to ThermalDrawingView when a thermal picture is exported, so
     * it must be set before that draw.
     */
    public void setGtcThermalData(GTCMetaDataContainer gtcThermalData) {
        this.gtcThermalData = gtcThermalData;
    }

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public PictureBaseView(Context context) {
        // All three constructors store the context and run init after super, so the paints, paths
        // and matrices exist before the first onDraw.
        super(context);
        this.mContext = context;
        init(context);
    }

    /**
     * Constructor.
     *
     * @param context the context.
     * @param attrs   the attribute.
     */
    public PictureBaseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    /**
     * Constructor.
     *
     * @param context  the context.
     * @param attrs    the attribute.
     * @param defStyle the defStyle.
     */

    public PictureBaseView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    /**
     * Draws the current plan and all contained elements.
     *
     * @param canvas the canvas.
     */
    public void drawPlan(Canvas canvas) {
        // Without a plan there is nothing to draw, and every later step dereferences plan.
        if (plan == null) {
            return;
        }


        // Thermal pictures stay hidden until makeCanvasVisible is called. The rest of this pass
        // still runs.
        if (plan.isThermalPicture() && !shouldShowThermalImage) {
            setVisibility(View.GONE);
        }

        if (clipPath != null) {
            /*
             * Restricts the visible area of the canvas to be drawn upon to the
             * area given by the path clipPath.
             */
            canvas.clipPath(clipPath);
        }

        // The picture-PDF export leaves the canvas transform as the caller set it, then clears the
        // flag so later frames use the pan and zoom again.
        if (isPicturePdfExport()) {
            canvas.translate(0, 0);
            canvas.scale(1, 1);
            setPicturePdfExport(false);
        } else {
            //translate and scale the canvas to fit the plan
            canvas.translate(translationDx, translationDy);
            canvas.scale(translationScale, translationScale);
        }


        // fetch all walls from base plan and split between base plan and
        // walls to insert (new walls)
        List<WallLineModel> baseLines = plan.getAllWallLines();
        List<WallLineModel> insertLines = plan.getInsertWallLines();

        List<WallRectModel> baseCircleMarkers = plan.getAllCircleMarkers();
        List<WallRectModel> insertCircleMarkers = plan.getInsertCircleMarkers();

        //List and section for the highlighter
        List<HighlighterModel> baseHighlighter = new ArrayList<HighlighterModel>();
        List<HighlighterModel> insertHighlighter = new ArrayList<HighlighterModel>();
        baseHighlighter.addAll(plan.getAllHighlighters());
        insertHighlighter.addAll(plan.getInsertHighlighters());

        // fetch rects
        List<WallRectModel> baseRects = plan.getAllWallRects();
        List<WallRectModel> insertRects = plan.getInsertWallRects();

        // fetch angles
        List<WallDrawAngleModel> baseAngles = plan.getAllWallAngles();
        List<WallDrawAngleModel> insertAngles = plan.getInsertWallAngles();

        // sort lines according to individual z order
        if (insertLines.size() > 0) {
            baseLines.addAll(insertLines);
        }
        // Sorting uses the models' natural ordering, which the existing comments describe as z
        // order. Elements later in a list are drawn over earlier ones.
        Collections.sort(baseLines);
        // sort rects according to individual z order
        if (insertRects.size() > 0) {
            baseRects.addAll(insertRects);
        }
        Collections.sort(baseRects);
        // sort circle markers according to individual z order
        if (insertCircleMarkers.size() > 0) {
            baseCircleMarkers.addAll(insertCircleMarkers);
        }
        Collections.sort(baseCircleMarkers);
        // sort angles according to individual z order
        if (insertAngles.size() > 0) {
            baseAngles.addAll(insertAngles);
        }
        Collections.sort(baseAngles);

        // sort highlighter according to individual z order
        if (insertHighlighter.size() > 0) {
            baseHighlighter.addAll(insertHighlighter);
        }
        Collections.sort(baseHighlighter);


        // Resets the width left over from the previous frame, which the note pass may have set to
        // a zoom-dependent value.
        wallLinePaint.setStrokeWidth(1f);

        // The stroke and background block runs when there is at least one element of any kind, or
        // when the plan has a draft image to show.
        if (baseLines.size() > 0 || baseRects.size() > 0 || baseAngles.size() > 0 || baseHighlighter.size() > 0 || baseCircleMarkers.size() > 0 || plan.hasDraftImage()) {
            // line thickness
            float lineThickness;


            // The background picture is painted into the canvas only for export and magnifier
            // rendering.
            if (displayMode == DisplayMode.Export || displayMode == DisplayMode.Magnifier) {

                // Negative draft visibility is clamped to 0, and the picture is drawn while 1
                // minus visibility stays positive. A visibility of 0.3 gives 0.56 and draws, 1.0
                // gives 0 and skips, and -0.5 clamps to 0 and draws.
                double valPd = Math.max(plan.getDraftVisibility(), 0f);
                double v = 1 - valPd;
                if (v * 0.8 > 0) {

                    // Reads the display metrics through an Activity cast, so this path requires
                    // the view's context to be an Activity.
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth;
                    int screenHeight;
                    // Picks the box the picture is fitted into. Tablets with the orientation check
                    // use the longer side as width; all other cases use the shorter side. Metrics
                    // of 1080 by 1920 give 1920 by 1080 in the first case and 1080 by 1920
                    // otherwise.
                    if (DeviceUtils.isTablet(getContext())) {
                        if (plan.isTaborientationCheck()) {

                            if (metrics.widthPixels > metrics.heightPixels) {
                                screenWidth = metrics.widthPixels;
                                screenHeight = metrics.heightPixels;
                            } else {
                                screenWidth = metrics.heightPixels;
                                screenHeight = metrics.widthPixels;
                            }


                        } else {

                            if (metrics.widthPixels < metrics.heightPixels) {
                                screenWidth = metrics.widthPixels;
                                screenHeight = metrics.heightPixels;
                            } else {
                                screenWidth = metrics.heightPixels;
                                screenHeight = metrics.widthPixels;
                            }

                        }
                    } else {
                        if (metrics.widthPixels < metrics.heightPixels) {
                            screenWidth = metrics.widthPixels;
                            screenHeight = metrics.heightPixels;
                        } else {
                            screenWidth = metrics.heightPixels;
                            screenHeight = metrics.widthPixels;
                        }
                    }
                    // Thermal export decodes a sibling file whose path has the first name suffix
                    // replaced by the second; a path without that suffix is decoded unchanged. A
                    // null decode just skips the bitmap.
                    if (plan.isThermalPicture() && displayMode == DisplayMode.Export) {


                        String path = plan.getPathToPicture();
                        Bitmap src;
                        src = BitmapFactory.decodeFile(path.replace("X.JPG", "Q.JPG"));
                        if (src != null) {
                            final int bmpWidth = src.getWidth();
                            final int bmpHeight = src.getHeight();
                            final float availableWidth = screenWidth;
                            final float availableHeight = screenHeight;
                            // Fits the bitmap inside the box while keeping its aspect ratio, then
                            // centres it. A 4000 by 3000 bitmap in 1080 by 1920 takes scale 0.27,
                            // becomes 1080 by 810, and gets horizontal offset 0 and vertical
                            // offset 555.
                            final float scale = Math.min(availableWidth / bmpWidth, availableHeight / bmpHeight);
                            final float adaptedWidth = bmpWidth * scale;
                            final float adaptedHeight = bmpHeight * scale;
                            final float hFactor = (availableWidth - adaptedWidth) / 2F;
                            final float vFactor = (availableHeight - adaptedHeight) / 2F;
                            final RectF tmpRect = new RectF(hFactor, vFactor, hFactor + adaptedWidth, vFactor + adaptedHeight);
                            objFillPaint.setAlpha(3 * 255);
                            canvas.save();
                            canvas.drawBitmap(src, null, tmpRect, objFillPaint);
                            canvas.restore();
                        }

                        // A new ThermalDrawingView with identity translation draws the thermal
                        // overlay straight onto this canvas, so it inherits the transform applied
                        // above.
                        ThermalDrawingView mvThermalFR = new ThermalDrawingView(mContext);
                        mvThermalFR.setIsFromPdfExport(isPdfExport());
                        mvThermalFR.setTranslation(1, 0, 0);
                        mvThermalFR.drawThermalImageDrawing(plan, gtcThermalData);
                        canvas.save();
                        mvThermalFR.draw(canvas);
                        canvas.restore();

                    } else if (isDrawImageFlag()) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        final Bitmap bmp = BitmapFactory.decodeFile(plan.getPathToPicture(), opt);
                        if (bmp != null) {
                            final int bmpWidth = bmp.getWidth();
                            final int bmpHeight = bmp.getHeight();
                            final float availableWidth = screenWidth;
                            final float availableHeight = screenHeight;
                            final float scale = Math.min(availableWidth / bmpWidth, availableHeight / bmpHeight);
                            final float adaptedWidth = bmpWidth * scale;
                            final float adaptedHeight = bmpHeight * scale;
                            final float hFactor = (availableWidth - adaptedWidth) / 2F;
                            final float vFactor = (availableHeight - adaptedHeight) / 2F;
                            final RectF tmpRect = new RectF(hFactor, vFactor, hFactor + adaptedWidth, vFactor + adaptedHeight);
                            objFillPaint.setAlpha(3 * 255);
                            canvas.save();
                            canvas.drawBitmap(bmp, null, tmpRect, objFillPaint);
                            canvas.restore();
                        }
                    } else {
                        // Thumbnail drawing skips the full-size background decode, so only the
                        // overlays are drawn.
                        if (!isThumbNailDrawing()) {

                            String path = plan.getPathToPicture();
                            Bitmap src;
                            src = BitmapFactory.decodeFile(path);
                            if (src != null) {
                                final int bmpWidth = src.getWidth();
                                final int bmpHeight = src.getHeight();
                                final float availableWidth = screenWidth;
                                final float availableHeight = screenHeight;
                                final float scale = Math.min(availableWidth / bmpWidth, availableHeight / bmpHeight);
                                final float adaptedWidth = bmpWidth * scale;
                                final float adaptedHeight = bmpHeight * scale;
                                final float hFactor = (availableWidth - adaptedWidth) / 2F;
                                final float vFactor = (availableHeight - adaptedHeight) / 2F;
                                final RectF tmpRect = new RectF(hFactor, vFactor, hFactor + adaptedWidth, vFactor + adaptedHeight);
                                objFillPaint.setAlpha(3 * 255);
                                canvas.save();
                                canvas.drawBitmap(src, null, tmpRect, objFillPaint);
                                canvas.restore();
                            }
                        }
                    }
                }


            }

            // Exported strokes are 6 units wide and on-screen strokes 4, so lines stay readable
            // after the export is scaled.
            if (displayMode == DisplayMode.Export) {
                lineThickness = 6.0F;
            } else {
                lineThickness = 4.0F;
            }

            wallLinePaint.setStrokeWidth(lineThickness);


            // draw color line
            drawHighlighter(canvas, baseHighlighter, strokePath, wallLinePaint, lineThickness, displayMode);


            // Each wall writes its outline into strokePath (the fill path argument is null), and
            // the outline is mapped through screenTransform from plan units to canvas units.
            for (WallLineModel wallLine : baseLines) {

                // draw lines with stroke
                strokePath.rewind();
                wallLine.drawWallFillPath(null, strokePath);
                strokePath.transform(screenTransform);

                int wallColor = wallLine.getWallColor();
                wallLinePaint.setColor(wallColor);
                wallLinePaint.setStrokeWidth(lineThickness);
                // For a selected wall, the centre segment is appended, the endpoint markers drawn
                // and the halo stroked before the final stroke at the end of the loop, so the wall
                // colour lies over the halo.
                if (wallLine.isSelected()) {
                    strokePath.moveTo(wallLine.getStartPoint().getX(),
                            wallLine.getStartPoint().getY());
                    strokePath.lineTo(wallLine.getEndPoint().getX(),
                            wallLine.getEndPoint().getY());

                    // draw endpoint markers
                    drawEndpointMarker(canvas, wallLine.getStartPoint());
                    drawEndpointMarker(canvas, wallLine.getEndPoint());
                    // draw selection halo
                    canvas.drawPath(strokePath, getPaint(true));
                }

                // In export, the wall colour is stroked and then a black or white contrast outline
                // is chosen from how light the wall colour is. Thumbnails skip the outline. The
                // last stroke of the loop then redraws the colour over it.
                if (displayMode == DisplayMode.Export) {
                    strokePath.moveTo(wallLine.getStartPoint().getX(),
                            wallLine.getStartPoint().getY());
                    strokePath.lineTo(wallLine.getEndPoint().getX(),
                            wallLine.getEndPoint().getY());
                    // draw halo
                    canvas.drawPath(strokePath, wallLinePaint);
                    if (!isPictureThumbnail()) {
                        if (getLightColorForPdf(wallColor)) {
                            canvas.drawPath(strokePath, (getExportPaint(true, Color.BLACK)));
                        } else {
                            canvas.drawPath(strokePath, (getExportPaint(true, Color.WHITE)));
                        }
                    }
                }
                canvas.drawPath(strokePath, wallLinePaint);
            }


            // draw rectangle (without fill)
            for (WallRectModel wallRect : baseRects) {
                // Rects and circle markers share one routine, which branches on isCircular.
                drawRectOrCircleMarkerShape(canvas, wallRect, lineThickness);

            }


            // draw circle marker  (without fill)
            for (WallRectModel circleMarker : baseCircleMarkers) {
                drawRectOrCircleMarkerShape(canvas, circleMarker, lineThickness);

            }

            // draw angles
            if (baseAngles.size() > 0) {
                // Angles are stroked first. Selection decoration is then drawn on top of the
                // stroke.
                for (WallDrawAngleModel wallAngle : baseAngles) {

                    // draw lines with stroke
                    strokePath.rewind();
                    wallAngle.drawWallFillPath(null, strokePath);
                    strokePath.transform(screenTransform);

                    int wallColor = wallAngle.getWallColor();
                    wallLinePaint.setColor(wallColor);
                    wallLinePaint.setStrokeWidth(lineThickness);

                    canvas.drawPath(strokePath, wallLinePaint);

                    if (wallAngle.isSelected()) {

                        // When a single leg was touched, the path is rewound to that leg alone, so
                        // only it gets the halo and two endpoint markers. Legs with a null point
                        // are skipped.
                        if (wallAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                                || wallAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {

                            // only 1 - 2 Line allowed to move
                            if (wallAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) {
                                if (wallAngle.getPoint1() != null
                                        && wallAngle.getPoint2() != null) {
                                    strokePath.rewind();
                                    strokePath.moveTo(wallAngle.getPoint1().getX(), wallAngle
                                            .getPoint1().getY());
                                    strokePath.lineTo(wallAngle.getPoint2().getX(), wallAngle
                                            .getPoint2().getY());
                                    // draw endpoint markers
                                    drawEndpointMarker(canvas,
                                            wallAngle.getPoint1());
                                    drawEndpointMarker(canvas,
                                            wallAngle.getPoint2());
                                }
                            } else {
                                // only 2 - 3 Line allowed to move
                                if (wallAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                                    if (wallAngle.getPoint2() != null
                                            && wallAngle.getPoint3() != null) {
                                        strokePath.rewind();
                                        strokePath.moveTo(wallAngle.getPoint2().getX(), wallAngle
                                                .getPoint2().getY());
                                        strokePath.lineTo(wallAngle.getPoint3().getX(), wallAngle
                                                .getPoint3().getY());
                                        // draw endpoint markers
                                        drawEndpointMarker(canvas,
                                                wallAngle.getPoint2());
                                        drawEndpointMarker(canvas,
                                                wallAngle.getPoint3());
                                    }
                                }
                            }

                            // draw selection halo
                            canvas.drawPath(strokePath, getPaint(true));
                        } else {
                            if (wallAngle.getPoint1() != null
                                    && wallAngle.getPoint2() != null
                                    && wallAngle.getPoint3() != null) {

                                strokePath.moveTo(wallAngle.getPoint1().getX(), wallAngle
                                        .getPoint1().getY());
                                strokePath.lineTo(wallAngle.getPoint2().getX(), wallAngle
                                        .getPoint2().getY());
                                strokePath.lineTo(wallAngle.getPoint3().getX(), wallAngle
                                        .getPoint3().getY());

                                canvas.drawPath(strokePath, getPaint(true));

                                // draw endpoint markers
                                drawEndpointMarker(canvas,
                                        wallAngle.getPoint1());
                                drawEndpointMarker(canvas,
                                        wallAngle.getPoint2());
                                drawEndpointMarker(canvas,
                                        wallAngle.getPoint3());
                            }
                        }

                    }


                    // Export appends the polyline and then each leg to the same path without
                    // rewinding, so each contrast pass also redraws the earlier segments. The
                    // final stroke puts the wall colour over all of them.
                    if (displayMode == DisplayMode.Export) {
                        if (wallAngle.getPoint1() != null && wallAngle.getPoint2() != null && wallAngle.getPoint3() != null) {
                            strokePath.moveTo(wallAngle.getPoint1().getX(), wallAngle.getPoint1().getY());
                            strokePath.lineTo(wallAngle.getPoint2().getX(), wallAngle.getPoint2().getY());
                            strokePath.lineTo(wallAngle.getPoint3().getX(), wallAngle.getPoint3().getY());
                            if (!isPictureThumbnail()) {
                                if (getLightColorForPdf(wallColor)) {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.BLACK)));
                                } else {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.WHITE)));
                                }
                            }
                        }
                        if (wallAngle.getPoint1() != null && wallAngle.getPoint2() != null) {
                            strokePath.moveTo(wallAngle.getPoint1().getX(), wallAngle.getPoint1().getY());
                            strokePath.lineTo(wallAngle.getPoint2().getX(), wallAngle.getPoint2().getY());
                            if (!isPictureThumbnail()) {
                                if (getLightColorForPdf(wallColor)) {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.BLACK)));
                                } else {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.WHITE)));
                                }
                            }
                        }

                        if (wallAngle.getPoint2() != null && wallAngle.getPoint3() != null) {
                            strokePath.moveTo(wallAngle.getPoint2().getX(), wallAngle.getPoint2().getY());
                            strokePath.lineTo(wallAngle.getPoint3().getX(), wallAngle.getPoint3().getY());
                            if (!isPictureThumbnail()) {
                                if (getLightColorForPdf(wallColor)) {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.BLACK)));
                                } else {
                                    canvas.drawPath(strokePath, (getExportPaint(true, Color.WHITE)));
                                }
                            }
                        }
                        canvas.drawPath(strokePath, wallLinePaint);


                    }
                }

            }
        }


        // Fills are drawn after every stroke, so a fill covers the inner half of its own outline.
        // Each wall writes only its fill geometry here.
        for (WallLineModel wallLine : baseLines) {
            fillPath.rewind();
            wallLine.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            // Fill colour rules, tested in order: connected and aligned, then connected and not
            // selected, then selected, all only outside export. Otherwise Navigator mode uses the
            // wall colour and the default is kept. A connected, unaligned, selected wall in
            // Drawing mode falls to the third rule.
            int fillColor = 0xFFFAE42A; // yellow (unconnected
            // line - not
            // closed)
            if (wallLine.isConnected() && wallLine.isAligned()&& (displayMode != DisplayMode.Export)) {
                fillColor = 0xFF20A020; // green, closed wall
            } else if (wallLine.isConnected() && !wallLine.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFD0D0D0; // grey, connected wall
            } else if (wallLine.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFED4646;
            } else if (actionMode == PlanActionMode.Navigator) {
                fillColor = wallLine.getWallColor();
            }

            fillColorPaint.setColor(fillColor);

            // fill lines
            canvas.drawPath(fillPath, fillColorPaint);

        }


        // fill rects
        for (WallRectModel wallRect : baseRects) {
            // Rects use the same fill colour rules as walls.
            fillPath.rewind();
            wallRect.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            int fillColor = 0xFFFAE42A; // yellow (unconnected
            // line - not
            // closed)
            if (wallRect.isConnected() && wallRect.isAligned()&& (displayMode != DisplayMode.Export)) {
                fillColor = 0xFF20A020; // green, closed wall
            } else if (wallRect.isConnected() && !wallRect.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFD0D0D0; // grey, connected wall
            } else if (wallRect.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFED4646;
            } else if (actionMode == PlanActionMode.Navigator) {
                fillColor = wallRect.getWallColor();
            }
            fillColorPaint.setColor(fillColor);
            canvas.drawPath(fillPath, fillColorPaint);
        }

        // fill angles
        for (WallDrawAngleModel wallAngle : baseAngles) {
            // Angles use the same fill colour rules as walls and rects.
            fillPath.rewind();
            wallAngle.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            int fillColor = 0xFFFAE42A; // yellow (unconnected
            // line - not
            // closed)
            if (wallAngle.isConnected() && wallAngle.isAligned()&& (displayMode != DisplayMode.Export)) {
                fillColor = 0xFF20A020; // green, closed wall
            } else if (wallAngle.isConnected() && !wallAngle.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFD0D0D0; // grey, connected wall
            } else if (wallAngle.isSelected() && (displayMode != DisplayMode.Export)) {
                fillColor = 0xFFED4646;
            } else if (actionMode == PlanActionMode.Navigator) {
                fillColor = wallAngle.getWallColor();
            }

            fillColorPaint.setColor(fillColor);
            canvas.drawPath(fillPath, fillColorPaint);
        }


        // Measurement labels appear only in the drawing, magnifier or export display modes, in an
        // editing action mode (Measure only when not measuring angles), and when zoom exceeds 0.6
        // or the view is exporting. At zoom 0.5 in Drawing mode no labels are drawn.
        if ((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier
                || displayMode == DisplayMode.Export)
                && (actionMode == PlanActionMode.Highlighter
                || actionMode == PlanActionMode.Draw
                || actionMode == PlanActionMode.Rectangle
                || actionMode == PlanActionMode.Circle
                || actionMode == PlanActionMode.Angle || actionMode == PlanActionMode.Select
                || actionMode == PlanActionMode.Note|| (actionMode == PlanActionMode.Measure
                && measureMode != MeasureMode.Angle))

                && (translationScale > 0.6 || displayMode == DisplayMode.Export))

        {
            // Export settings read from the settings manager are used for rect labels outside
            // thumbnails. Line and angle labels use the inherited exportSettings field.
            ExportSettings currentExportSettings = MeasuringMasterApp
                    .getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();

            for (WallLineModel wallLine : baseLines) {
                if (!wallLine.isValid()) {
                    continue;
                }

                // In export, a line without a positive measured length is skipped when there are
                // no export settings or when only self-measured values are exported.
                if ((displayMode == DisplayMode.Export && !(wallLine.getMeasureLength1() > 0))
                        && (exportSettings == null || exportSettings.isExportOnlySelfMeasured())) {
                    continue;
                }

                drawMeasureValue(canvas, wallLine, exportSettings);

            }

            // draw size of rectangles
            for (WallRectModel wallRect : baseRects) {
                if (!wallRect.isValid()) {
                    continue;
                }

                if ((displayMode == DisplayMode.Export && !(wallRect.getMeasureLength1() > 0))
                        && (currentExportSettings == null || currentExportSettings.isExportOnlySelfMeasured())) {
                    continue;
                }
                // Exported rects outside thumbnails take the freshly read settings. Thumbnails and
                // on-screen rects use the inherited field.
                if (displayMode == DisplayMode.Export) {

                    if (!isPictureThumbnail()) {
                        drawMeasureRect(canvas, wallRect, currentExportSettings);
                    } else {
                        drawMeasureRect(canvas, wallRect, exportSettings);
                    }
                } else {
                    drawMeasureRect(canvas, wallRect, exportSettings);
                }

            }

            // draw angles of angles
            for (WallDrawAngleModel wallAngle : baseAngles) {
                if (!wallAngle.isValid()) {
                    continue;
                }

                // An angle with no positive length or angle value in export is still labelled here
                // before continue; continue only prevents a second label.
                if ((displayMode == DisplayMode.Export && !(wallAngle.getMeasureLength1() > 0)
                        && !(wallAngle.getMeasureLength2() > 0) && !(wallAngle.getMeasureAngle() > 0))
                        && (exportSettings == null || exportSettings.isExportOnlySelfMeasured())) {
                    if (displayMode == DisplayMode.Export) {
                        drawMeasureAngle(canvas, wallAngle, exportSettings);
                    }
                    continue;
                }

                drawMeasureAngle(canvas, wallAngle, exportSettings);
            }

        }


        // Notes are drawn only while editing in Drawing mode with Select or Note and zoom above
        // 0.6. The radius and stroke are divided by zoom to keep their size on screen.
        if (displayMode == DisplayMode.Drawing
                && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)
                && (translationScale > 0.6)) {
            float radiusNote = 5.0f / translationScale;
            wallLinePaint.setStrokeWidth(1.3f / translationScale);
            fillColorPaint.setColor(0xFFEAF2FC);
            // Text notes are drawn in a first pass and other non-textbox notes in a second, so the
            // other types sit on top. Textbox notes are left to drawTextLabels.
            for (NoteModel note : plan.getAllNotes()) {
                boolean selected = selectedNote == note;
                if (note.getNoteType() != NoteType.TextBox && note.getNoteType() == NoteType.Text) {
                    drawNotesTodos(canvas, note, selected, radiusNote, fillColorPaint,
                            wallLinePaint, wallRect, fillPath, screenTransform, selectedNote, translationScale, mContext, imageMap, boschBlueColor);
                }
            }
            for (NoteModel note : plan.getAllNotes()) {
                boolean selected = selectedNote == note;
                if (note.getNoteType() != NoteType.TextBox && note.getNoteType() != NoteType.Text) {
                    drawNotesTodos(canvas, note, selected, radiusNote, fillColorPaint,
                            wallLinePaint, wallRect, fillPath, screenTransform, selectedNote, translationScale, mContext, imageMap, boschBlueColor);
                }
            }

            drawTextLabels(canvas, false, plan.getAllNotes(), plan, invertTransform,
                    screenTransform, mContext, mBounds, textLabelFillpaint,
                    textLabelPaint, textBounds, translationScale, textbox_padding_vert, textbox_padding_hori, false);

        }


        // Badges are drawn only for non-JPEG export with settings present. Full drawings number
        // every enabled category, and thumbnail passes number only their own subset.
        if (!isJpegExport()) {
            if (displayMode == DisplayMode.Export && exportSettings != null && !isThumbNailDrawing()) {

                // Badge size is one seventieth of the view height divided by zoom. A 1400-pixel
                // view at zoom 2 gives 10.
                float badgeSize = ((float) getMeasuredHeight() / 70) / getTranslationScale();

                if (!isPictureThumbnail()) {
                    int pictureNr = 1;
                    int todoNr = 1;
                    int noteNr = 1;
                    for (NoteModel note : plan.getAllNotes()) {
                        if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures()) {
                            drawBadge(canvas, pictureNr, badgeSize, boschPictureNoteColor, note.getPosition(),
                                    note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
                            pictureNr++;
                        } else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos()) {
                            drawBadge(canvas, todoNr, badgeSize, boschTodoNoteColor, note.getPosition(),
                                    note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
                            todoNr++;
                        } else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()) {
                            drawBadge(canvas, noteNr, badgeSize, boschTextNoteColor, note.getPosition(),
                                    note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
                            noteNr++;
                        }
                    }
                }
                drawTextLabelsInPdf(canvas, false);

            }


            List<NoteModel> tempThumbNote = getThumbNotes();
            int tempThumbIndex = getThumbStartIndex();
            if (displayMode == DisplayMode.Export && exportSettings != null && isThumbNailDrawing()) {

                float badgeSize = ((float) getMeasuredHeight() / 70) / getTranslationScale();

                int todoNr = tempThumbIndex;
                int noteNr = tempThumbIndex;
                for (NoteModel note : tempThumbNote) {
                    if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos() && !isNoteThumbNailDrawing()) {
                        drawBadge(canvas, todoNr, badgeSize, boschTodoNoteColor, note.getPosition(),
                                note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
                        todoNr++;
                    } else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes() && isNoteThumbNailDrawing()) {
                        drawBadge(canvas, noteNr, badgeSize, boschTextNoteColor, note.getPosition(),
                                note.getNoteType(), getFinishedNotes(), getFinishedNotes(), note);
                        noteNr++;
                    }
                }
            }
        }
        // JPEG export draws only the text labels, with no numbered badges.
        if (isJpegExport()) {
            drawTextLabelsInPdf(canvas, true);
        }

        // Spot markers use coordinates in the thermal image frame. The canvas is mapped from that
        // frame to the display, on top of the transform set earlier in this method.
        if (plan.isHotSpot() || plan.isColdSpot() || plan.isCenterSpot()) {

            Point size = new Point();
            DeviceUtils.getDisplaySizeBasedOnOrientation(mContext, size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            float scale = 1;
            int originalWidthThermal = 640;
            int originalHeightThermal = 480;
            // Tablets whose natural orientation is landscape swap the roles of screen width and
            // height in the scale.
            if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                scale = (float) screenHeight / originalWidthThermal;
                float factor = (float) screenWidth / originalHeightThermal; //from 640tiff to 480tiff

                if (!DeviceUtils.isLandscape(getContext())) {
                    canvas.translate(0, (screenWidth / 2) - ((originalHeightThermal * scale) / 2));
                    canvas.scale(scale, scale);
                } else {
                    float ratio = DeviceUtils.getActionBarHeight();
                    canvas.translate(ratio, 0);
                    canvas.scale(factor, factor);
                }
            } else {
                // In portrait, the frame is scaled to full width and centred vertically. A 1080 by
                // 1920 display gives scale 1.6875, a frame height of 810 and a vertical shift of
                // 555. In landscape, the frame is shifted right by the action bar height and
                // scaled by height over 480.
                scale = (float) screenWidth / originalWidthThermal;
                float factor = (float) screenHeight / originalHeightThermal; //from 640tiff to 480tiff

                if (!DeviceUtils.isLandscape(getContext())) {
                    canvas.translate(0, (screenHeight / 2) - ((originalHeightThermal * scale) / 2));
                    canvas.scale(scale, scale);
                } else {
                    float ratio = DeviceUtils.getActionBarHeight();
                    canvas.translate(ratio, 0);
                    canvas.scale(factor, factor);
                }
            }
            // Hot and cold markers are drawn whenever their flags are set. The center marker
            // additionally requires a thermal picture and is placed at the frame centre.
            if (plan.isHotSpot()) {
                float actionButtonHeight = 5f;
                showHotSpotMarker(canvas, actionButtonHeight, actionButtonHeight, displayMode);
            }
            if (plan.isColdSpot()) {
                float actionButtonHeight = 5f;
                showColdSpotMarker(canvas, actionButtonHeight, actionButtonHeight, displayMode);
            }
            if (plan.isThermalPicture()) {
                if (plan.isCenterSpot()) {
                    float actionButtonHeight = 5f;
                    showCenterSpotMarker(canvas, actionButtonHeight, actionButtonHeight, originalWidthThermal, originalHeightThermal, displayMode);
                }
            }

        }
    }


    /**
     * Places the center marker at the middle of the given frame size, using integer halves. Export
     * fixes the scale at 1; otherwise the icon is divided by zoom to keep its size on screen. A
     * 48-pixel icon at zoom 2 centred at 320,240 spans 308 to 332 horizontally.
     */
    public void showCenterSpotMarker(Canvas canvas, float wInset, float hInset, int displayWidth, int displayHeight, DisplayMode mode) {
        float actualscale = translationScale;

        if (mode == DisplayMode.Export) {
            actualscale = 1;
        }
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_centerspot);
        float centerSpotMarkerWidth = icon.getWidth() / actualscale;
        float centerSpotMarkerHeight = icon.getHeight() / actualscale;
        wallRect.set(displayWidth / 2 - centerSpotMarkerWidth / 2, displayHeight / 2 - centerSpotMarkerHeight / 2, displayWidth / 2 + centerSpotMarkerWidth / 2, displayHeight / 2 + centerSpotMarkerHeight / 2);

        // The label is offset from the centre by an eighth of the icon size, minus a quarter of
        // the inset. The inset is then fixed at 5 for the marker itself.
        float labelXOffset2 = centerSpotMarkerWidth / 8.00f;
        float labelYOffset2 = centerSpotMarkerHeight / 8.00f;


        float xOffset = displayWidth / 2 + labelXOffset2;
        float yOffset = displayHeight / 2 + labelYOffset2;

        float paddingFromCenterSpot = wInset / 4.00f;

        xOffset = xOffset - paddingFromCenterSpot;
        yOffset = yOffset - paddingFromCenterSpot;

        // The label is drawn before the icon, so the icon covers any overlap.
        showMeasurementLabel(canvas, xOffset, yOffset, plan.getGtcCenterTempValueLabel(), true, actualscale);
        wInset = 5;
        hInset = 5;

        drawMarker(wInset, hInset, icon, canvas, actualscale);


    }

    /**
     * Centres the cold-spot icon on the plan's cold-spot coordinates, with the same export and
     * zoom sizing as the center marker, and labels it with the minimum temperature.
     */
    public void showColdSpotMarker(Canvas canvas, float wInset, float hInset, DisplayMode mode) {
        float actualscale = translationScale;

        if (mode == DisplayMode.Export) {
            actualscale = 1;
        }
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_coldspot);
        float coldSpotMarkerWidth = icon.getWidth() / actualscale;
        float coldSpotMarkerHeight = icon.getHeight() / actualscale;
        wallRect.set(plan.getColdSpotX() - coldSpotMarkerWidth / 2, plan.getColdSpotY() - coldSpotMarkerHeight / 2, plan.getColdSpotX() + coldSpotMarkerWidth / 2, plan.getColdSpotY() + coldSpotMarkerHeight / 2);


        float xOffset = plan.getColdSpotX();
        float yOffset = plan.getColdSpotY();


        showMeasurementLabel(canvas, xOffset, yOffset, plan.getGtcMinTempValueLabel(), false, actualscale);

        drawMarker(wInset, hInset, icon, canvas, actualscale);


    }

    /**
     * Same as the cold-spot marker, but it uses the hot-spot coordinates and the maximum
     * temperature label.
     */
    public void showHotSpotMarker(Canvas canvas, float wInset, float hInset, DisplayMode mode) {
        float actualscale = translationScale;

        if (mode == DisplayMode.Export) {
            actualscale = 1;
        }
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_hotspot);

        float hotSpotMarkerWidth = icon.getWidth() / actualscale;
        float hotSpotMarkerHeight = icon.getHeight() / actualscale;
        wallRect.set(plan.getHotSpotX() - hotSpotMarkerWidth / 2, plan.getHotSpotY() - hotSpotMarkerHeight / 2, plan.getHotSpotX() + hotSpotMarkerWidth / 2, plan.getHotSpotY() + hotSpotMarkerHeight / 2);

        float xOffset = plan.getHotSpotX();
        float yOffset = plan.getHotSpotY();
        showMeasurementLabel(canvas, xOffset, yOffset, plan.getGtcMaxTempValueLabel(), false, actualscale);
        drawMarker(wInset, hInset, icon, canvas, actualscale);

    }


    //Shows the temperature label of the center, hot and cold spot markers
    public void showMeasurementLabel(Canvas canvas, float xPosition, float yPosition, double lblTemperatureIndex, boolean approxTempValue, float scale) {
        // On tablets, any scale above 1.5 is replaced with exactly 2, which caps the shrinking of
        // the label at zoom levels such as 3.
        float actualscale = scale;
        if (DeviceUtils.isTablet(getContext()) && actualscale > 1.5f) {
            actualscale = 2;
        }
        int labelXoffsetdp = getResources().getInteger(R.integer.crosshair_label_x_offset_dp) + getResources().getInteger(R.integer.crosshair_label_rect_offset_left_dp) + 2;
        int labelYoffsetdp = getResources().getInteger(R.integer.crosshair_label_y_offset_dp) + getResources().getInteger(R.integer.crosshair_label_rect_offset_top_dp) + 2;

        // The font size in dp comes from a resource, is converted to pixels and is divided by the
        // effective scale, so the text keeps its size on screen.
        float indexFontSize = DeviceUtils.dpToPixel(mContext, getResources().getInteger(R.integer.crosshair_index_font_size_thermal)) / actualscale;
        Rect indexFontBounds = new Rect();
        canvas.save();

        getIndexFontPaint(indexFontSize).getTextBounds(String.valueOf(lblTemperatureIndex), 0, String.valueOf(lblTemperatureIndex).length(), indexFontBounds);

        // The label is drawn only when temperature labels are enabled. The unit is Fahrenheit when
        // the stored temperature unit flag is true and Celsius otherwise.
        if (appSettings.isShowThermoTemperatureLabels()) {
            ThermoMeasurementUnit unit = appSettings.getTemperatureUnit() ? ThermoMeasurementUnit.FAHRENHEIT : ThermoMeasurementUnit.CELSIUS;
            String tempIndexStr = AppSettings.formatThermoMeasurement((float) lblTemperatureIndex, unit, mContext, false, false);

            // Approximate readings (the center spot) get a one-character prefix, which also widens
            // the background box by 2 dp.
            String approxPrefix = (approxTempValue ? "\u223c" : "");
            tempIndexStr = approxPrefix + tempIndexStr;

            Rect textBounds = new Rect();
            getIndexFontPaint(indexFontSize).getTextBounds(tempIndexStr, 0, tempIndexStr.length(), textBounds);

            Point labelPos = new Point();


            // The label is placed right of and below the point unless it would pass the 640 or 480
            // edge of the frame, in which case it flips to the left or up.
            if (640 < xPosition + textBounds.width() + getPixelValue(labelXoffsetdp) / actualscale) {
                labelPos.x = (int) (xPosition - (getPixelValue(getResources().getInteger(R.integer.crosshair_label_x_offset_dp_thermal)) / actualscale));
            } else {
                labelPos.x = (int) (xPosition + (getPixelValue(getResources().getInteger(R.integer.crosshair_label_x_offset_dp_thermal)) / actualscale));
            }

            if (480 < yPosition + getPixelValue(labelYoffsetdp) / actualscale) {
                labelPos.y = (int) (yPosition - (getPixelValue(getResources().getInteger(R.integer.crosshair_label_y_offset_dp_thermal)) / actualscale));
            } else {
                labelPos.y = (int) (yPosition + (getPixelValue(getResources().getInteger(R.integer.crosshair_label_y_offset_dp_thermal)) / actualscale));
            }

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            // A black background box is drawn around labelPos. Its half-width comes from the
            // thermal y-offset resource (plus the prefix allowance) and its half-height from the
            // rect top-offset resource, both divided by scale.
            canvas.drawRect(labelPos.x - (getPixelValue(getResources().getInteger(R.integer.crosshair_label_y_offset_dp_thermal) + ((approxPrefix.length()) * 2)) / actualscale),
                    (labelPos.y - (getPixelValue(mContext.getResources().getInteger(R.integer.crosshair_label_rect_offset_top_dp_thermal)) / actualscale)),
                    labelPos.x + (getPixelValue(getResources().getInteger(R.integer.crosshair_label_y_offset_dp_thermal) + ((approxPrefix.length()) * 2)) / actualscale),
                    (labelPos.y + (getPixelValue(mContext.getResources().getInteger(R.integer.crosshair_label_rect_offset_top_dp_thermal)) / actualscale)), paint);

            int imageHeight = textBounds.height();
            int width = textBounds.width();
            // The text is laid along a horizontal path that starts half its measured width left of
            // labelPos, which centres it in the box.
            Path pathLbl = new Path();
            pathLbl.moveTo(labelPos.x - width / 2, labelPos.y + imageHeight / 2);
            pathLbl.lineTo(labelPos.x + width / 2 + 3, labelPos.y + imageHeight / 2);


            canvas.drawTextOnPath(tempIndexStr, pathLbl, 0, 0, getLabelFontPaint(indexFontSize));
            canvas.restore();
        }


    }


    /**
     * Both font helpers pass the same shared paint to the inherited builders with the requested
     * size.
     */
    private Paint getIndexFontPaint(float fontSize) {
        return getIndexPaint(fontSize, indexFontPaint);
    }

    private Paint getLabelFontPaint(float fontSize) {
        return getLabelPaint(fontSize, indexFontPaint);
    }

    protected float getPixelValue(int dp) {
        return DeviceUtils.dpToPixel(mContext, dp);
    }


    /**
     * Only clears the hiding condition for thermal pictures. It does not reset the visibility that
     * drawPlan may already have set.
     */
    public void makeCanvasVisible() {
        shouldShowThermalImage = true;
    }

    /**
     * Expects wallRect to already hold the icon bounds. The negative inset enlarges it by the
     * inset over scale on every side before the icon is stretched into it. An inset of 5 at scale
     * 1 adds 10 units to each dimension.
     */
    private void drawMarker(float wInset, float hInset, Bitmap icon, Canvas canvas, float actualscale) {
        fillPath.rewind();
        fillPath.addOval(wallRect, Path.Direction.CW);
        wallRect.inset(-wInset / actualscale, -hInset / actualscale);
        canvas.drawBitmap(icon, null, wallRect, null);

    }


    /**
     * The model's outline is stroked for rect shapes, while circle markers are drawn as ovals
     * inscribed in the box spanning point1 to point4.
     */
    private void drawRectOrCircleMarkerShape(Canvas canvas, WallRectModel wallRect, float lineThickness) {
        // draw lines with stroke

        strokePath.rewind();
        wallRect.drawWallFillPath(null, strokePath);
        strokePath.transform(screenTransform);

        int wallColor = wallRect.getWallColor();
        wallLinePaint.setColor(wallColor);
        wallLinePaint.setStrokeWidth(lineThickness);
        // The dashed selection paint is one unit thinner than the shape stroke.
        circleRectPaint.setStrokeWidth(lineThickness - 1f);

        // The points are traced in the order 1, 2, 4, 3 because that order walks the box's
        // perimeter. Circular shapes get a dashed box around them and rect shapes the regular
        // halo.
        if (wallRect.isSelected()) {
            // draw the selection outline
            strokePath.moveTo(wallRect.getPoint1().getX(),
                    wallRect.getPoint1().getY());
            strokePath.lineTo(wallRect.getPoint2().getX(),
                    wallRect.getPoint2().getY());

            strokePath.lineTo(wallRect.getPoint4().getX(),
                    wallRect.getPoint4().getY());
            strokePath.lineTo(wallRect.getPoint3().getX(),
                    wallRect.getPoint3().getY());
            strokePath.close();

            // draw endpoint markers
            drawEndpointMarker(canvas, wallRect.getPoint1());
            drawEndpointMarker(canvas, wallRect.getPoint2());
            drawEndpointMarker(canvas, wallRect.getPoint3());
            drawEndpointMarker(canvas, wallRect.getPoint4());

            // draw selection halo
            canvas.drawPath(strokePath, wallRect.isCircular() ? circleRectPaint : getPaint(true));
        }

        // For a circle, the selection halo oval is drawn before the coloured oval, so the colour
        // ends on top.
        if (wallRect.isCircular()) {

            ovalPaint.setStrokeWidth(lineThickness);
            ovalPaint.setColor(wallColor);

            if (wallRect.isSelected()) {
                canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getPaint(true));
            }

            canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), ovalPaint);
        }

        // Rects in export get a closed perimeter with a contrast outline before the final coloured
        // stroke, except in thumbnails.
        if (!wallRect.isCircular()) {
            if (displayMode == DisplayMode.Export) {
                strokePath.moveTo(wallRect.getPoint1().getX(),
                        wallRect.getPoint1().getY());
                strokePath.lineTo(wallRect.getPoint2().getX(),
                        wallRect.getPoint2().getY());
                strokePath.lineTo(wallRect.getPoint4().getX(),
                        wallRect.getPoint4().getY());
                strokePath.lineTo(wallRect.getPoint3().getX(),
                        wallRect.getPoint3().getY());
                strokePath.close();
                if (!isPictureThumbnail()) {
                    if (getLightColorForPdf(wallColor)) {
                        canvas.drawPath(strokePath, (getExportPaint(true, Color.BLACK)));
                    } else {
                        canvas.drawPath(strokePath, (getExportPaint(true, Color.WHITE)));
                    }
                }
            }
            canvas.drawPath(strokePath, wallLinePaint);

        } else {
            // Circles in export get the contrast oval, then the halo oval, then the coloured oval,
            // each drawn over the previous one.
            if (displayMode == DisplayMode.Export) {
                ovalPaint.setStrokeWidth(lineThickness);
                ovalPaint.setColor(wallColor);
                ovalPaint.setStrokeWidth(lineThickness);

                ovalPaint.setColor(wallColor);

                if (!isPictureThumbnail()) {
                    if (getLightColorForPdf(wallColor)) {
                        canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), (getExportPaint(true, Color.BLACK)));
                    } else {
                        canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), (getExportPaint(true, Color.WHITE)));
                    }
                }
                canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getPaint(true));
                canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(), wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), (ovalPaint));
            }

        }
    }

    /**
     * Draws the text labels of the notes for the export.
     *
     * @param canvas the canvas.
     * @param isJpeg true for the JPEG export.
     */
    private void drawTextLabelsInPdf(Canvas canvas, boolean isJpeg) {
        // Passes true for the final argument, while drawPlan's on-screen note pass passes false,
        // which lets the helper tell export from screen drawing.
        drawTextLabels(canvas, isJpeg, plan.getAllNotes(), plan, invertTransform,
                screenTransform, mContext, mBounds, textLabelFillpaint,
                textLabelPaint, textBounds, translationScale, textbox_padding_vert, textbox_padding_hori, true);
    }

    /**
     * Takes effect on the next drawPlan, which clips the canvas to this path before any transform
     * is applied.
     */
    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
    }

    /**
     * Returns the display width instead of the view's position. Callers of getX and getY on this
     * view therefore get screen dimensions.
     */
    @Override
    public float getX() {
        Point size = new Point();
        DeviceUtils.getDisplaySize(mContext, size);
        return size.x;
    }

    @Override
    public float getY() {
        Point size = new Point();
        DeviceUtils.getDisplaySize(mContext, size);
        return size.y;
    }

    /**
     * Draws a badge at the specified position.
     *
     * @param canvas    the canvas.
     * @param number    the badge number.
     * @param size      the badge size.
     * @param color     the color.
     * @param point     the position.
     * @param pin       the note type.
     * @param notemodel the finished notes.
     * @param todos     the finished todos.
     * @param note      the note.
     */
    private void drawBadge(Canvas canvas, int number, float size, int color, CGPoint point, NoteType pin, List<NoteModel> notemodel, List<NoteModel> todos, NoteModel note) {

        // The badge number is formatted with the app's locale, so the digits match the UI
        // language.
        String text = String.format(AbstractBaseActivity.getLocale(), "%d", number);
        float textSize;

        Activity activity = MeasuringMasterApp.getActivity();
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Text size is 35 on displays with a scaled density of at most 2 and 65 above. The badge
        // box sizes and offsets further down use the same threshold.
        if (metrics.scaledDensity <= 2.0f) {

            textPaint.setTextSize(35);

        } else {
            textPaint.setTextSize(65);

        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);


        textSize = textPaint.measureText(text);
        // The width is at least the badge size and grows with the text. Size 10 with text 20 wide
        // gives 25.
        float radius = Math.max(size, textSize + (size / 2));

        float[] fpoint = new float[2];
        fpoint[0] = point.x;
        fpoint[1] = point.y;

        // The note position is mapped to canvas units with screenTransform before the box is
        // placed. A 50 or 100 square is then set above the point.
        screenTransform.mapPoints(fpoint);
        if (metrics.scaledDensity <= 2.0f) {
            MathUtils.CGRectMake(wallRect, fpoint[0] - (radius / 2) + 15, fpoint[1] - (size / 2) - textPaint.getTextSize(), 50, 50);
        } else {
            MathUtils.CGRectMake(wallRect, fpoint[0] - (radius / 2), fpoint[1] - (size / 2) - textPaint.getTextSize(), 100, 100);
        }

        int outlineSize = (int) size / 2;

        fillColorPaint.setColor(color);
        fillColorPaint.setStrokeWidth(2);
        fillColorGreyPaint.setStrokeWidth(2);

        if (plan.isThermalPicture()) {
            if (pin == NoteType.Todos) {
                if (todos.contains(note)) {
                    canvas.drawRect(wallRect, fillColorPaint);
                } else {
                    canvas.drawRect(wallRect, fillColorGreyPaint);
                }
            } else {
                if (notemodel.contains(note)) {
                    if (metrics.scaledDensity <= 2.0f) {
                        drawRhombus(canvas, fillColorPaint, (int) (fpoint[0] - (radius / 2)) + 40, (int) (fpoint[1] - (size / 2)) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorPaint, (int) (fpoint[0] - (radius / 2)) + 50, (int) (fpoint[1] - (size / 2)) - 10, 120);
                    }
                } else {
                    if (metrics.scaledDensity <= 2.0f) {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (fpoint[0] - (radius / 2)) + 40, (int) (fpoint[1] - (size / 2)) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (fpoint[0] - (radius / 2)) + 50, (int) (fpoint[1] - (size / 2)) - 10, 120);
                    }
                }


            }
        } else {
            if (pin == NoteType.Todos) {
                if (todos.contains(note)) {
                    canvas.drawRect(wallRect, fillColorPaint);
                } else {
                    canvas.drawRect(wallRect, fillColorGreyPaint);
                }
            } else {
                if (notemodel.contains(note)) {

                    if (metrics.scaledDensity <= 2.0f) {
                        drawRhombus(canvas, fillColorPaint, (int) (fpoint[0] - (radius / 2)) + 40, (int) (fpoint[1] - (size / 2)) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorPaint, (int) (fpoint[0] - (radius / 2)) + 50, (int) (fpoint[1] - (size / 2)) - 10, 120);
                    }
                } else {

                    if (metrics.scaledDensity <= 2.0f) {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (fpoint[0] - (radius / 2)) + 40, (int) (fpoint[1] - (size / 2)) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (fpoint[0] - (radius / 2)) + 50, (int) (fpoint[1] - (size / 2)) - 10, 120);
                    }

                }

            }
        }

        // pivot point for rotating the badge number
        float tempFpoint = fpoint[0];
        // The pivot sits slightly below the mapped point, and the text is rotated around it to
        // match the plan's recorded orientation.
        float tempyPoint = fpoint[1] + (0.09f * size / 2);
        float radiusOffset = 0;
        float secondRadiyOffset;

        canvas.save();


        // A captured orientation other than -1 selects the rotation and offset from the capture
        // value; otherwise the plan's create rotation is used. Each branch also distinguishes
        // tablet, tablet orientation check, and a specific build manufacturer on phones.
        if (plan.getCapturedImageOrientationAngle() != -1) {

            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCapturedImageOrientationAngle() == 1 || plan.getCapturedImageOrientationAngle() == 3) {
                        if (plan.getCapturedImageOrientationAngle() == 3) {

                            canvas.rotate(180, tempFpoint, tempyPoint);
                            // Numbers above 9 are shifted by a smaller offset than single digits,
                            // so wider text stays centred on the badge.
                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset , fpoint[1], textPaint);
                            canvas.restore();
                        } else {
                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                        }
                    } else if (plan.getCapturedImageOrientationAngle() == 8) {
                        canvas.rotate(90, tempFpoint, tempyPoint);

                        if (number > 9) {
                            radiusOffset = -12.0f;
                        } else {
                            radiusOffset = -12.0f;
                        }
                        canvas.drawText(text,  fpoint[0] + radiusOffset, fpoint[1], textPaint);
                        canvas.restore();
                    } else {
                        canvas.rotate(-90, tempFpoint, tempyPoint);

                        if (number > 9) {
                            radiusOffset = -12.0f;
                        } else {
                            radiusOffset = -12.0f;
                        }
                        canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1] + (4.20f * size) + 35.5f, textPaint);
                        canvas.restore();
                    }
                } else {


                    if (plan.getCapturedImageOrientationAngle() == 6 || plan.getCapturedImageOrientationAngle() == 8) {
                        if (plan.getCreateRotationAngle() == 8) {
                            canvas.rotate(180, tempFpoint, tempyPoint);

                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1], textPaint);
                            canvas.restore();
                        } else {

                            if (number > 9) {
                                radiusOffset = 10.5f;
                                secondRadiyOffset = 5.00f + radiusOffset;
                            } else {
                                radiusOffset = 30.5f;
                                secondRadiyOffset = radiusOffset;
                            }
                            canvas.drawText(text, fpoint[0] + secondRadiyOffset, fpoint[1] + (4.20f * size), textPaint);
                        }

                    } else {
                        if (plan.getCapturedImageOrientationAngle() == 3) {
                            canvas.rotate(-90, tempFpoint, tempyPoint);


                            if (number > 9) {
                                radiusOffset = -10.0f;
                            } else {
                                radiusOffset = -12.0f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1] + (4.20f * size) + 36.0f, textPaint);
                            canvas.restore();
                        } else {
                            if (number > 9) {
                                radiusOffset = 10.50f;
                                radiusOffset = radiusOffset + 5.00f;
                            } else {
                                radiusOffset = 30.50f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                            canvas.restore();
                        }

                    }
                }
            } else {
                //for phone

                if (Build.MANUFACTURER.equals("samsung")) {//for samsung
                    if (plan.getCapturedImageOrientationAngle() == 3) {
                        canvas.rotate(-90, tempFpoint, tempyPoint);

                        if (number > 9) {
                            radiusOffset = 10.5f;
                            radiusOffset = radiusOffset - 5.00f;
                            secondRadiyOffset = 35.0f;
                        } else {
                            radiusOffset = 30.5f;
                            radiusOffset = radiusOffset - 20.00f;
                            secondRadiyOffset = 45.0f;
                        }

                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1] + ( 4.20f * size )+ secondRadiyOffset, textPaint);
                        canvas.restore();
                    } else {
                        if (plan.getCapturedImageOrientationAngle() == 1) {
                            canvas.rotate(-270, tempFpoint, tempyPoint);

                            if (number > 9) {
                                radiusOffset = -10.0f;
                            } else {
                                radiusOffset = -12.0f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                            canvas.restore();
                        } else {
                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, (fpoint[0] + radiusOffset ), fpoint[1] + (4.20f * size), textPaint);
                        }
                    }

                } else {

                    // Other phones rotate the text only when the image was captured in landscape.
                    if (plan.isImageOrientationTypeLandscape()) {
                        canvas.rotate(-270, tempFpoint, tempyPoint);
                        if (number > 9) {
                            radiusOffset = -10.0f;
                        } else {
                            radiusOffset = -12.0f;
                        }
                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                        canvas.restore();
                    } else {
                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }
                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                    }
                }
            }

        } else {
            // Without a captured orientation, the create rotation angle chooses the rotation, with
            // separate tablet and phone tables.
            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {
                        if (plan.getCreateRotationAngle() == 2) {
                            canvas.rotate(180, tempFpoint, tempyPoint);

                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset , fpoint[1], textPaint);
                            canvas.restore();
                        } else {
                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                        }
                    } else if (plan.getCreateRotationAngle() == 1) {
                        canvas.rotate(90, tempFpoint, tempyPoint);

                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }
                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                        canvas.restore();

                    } else {

                        canvas.rotate(-90, tempFpoint, tempyPoint);


                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }


                        canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1] + ( 4.20f*size), textPaint);
                        canvas.restore();
                    }
                } else {


                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {
                        if (plan.getCreateRotationAngle() == 2) {
                            canvas.rotate(180, tempFpoint, tempyPoint);

                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1], textPaint);
                            canvas.restore();
                        } else {

                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset,fpoint[1] + (4.20f * size), textPaint);
                        }

                    } else {
                        if (plan.getCreateRotationAngle() == 3) {
                            canvas.rotate(-90, tempFpoint, tempyPoint);


                            if (number > 9) {
                                radiusOffset = 10.5f;
                            } else {
                                radiusOffset = 30.5f;
                            }
                            canvas.drawText(text, fpoint[0] - radiusOffset , fpoint[1] + (4.20f * size), textPaint);
                            canvas.restore();

                        } else {
                            canvas.rotate(90, tempFpoint, tempyPoint);

                            if (number > 9) {
                                radiusOffset = -10.0f;
                            } else {
                                radiusOffset = -12.0f;
                            }
                            canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                            canvas.restore();
                        }

                    }
                }
            } else {
                //for phone

                if (Build.MANUFACTURER.equals("samsung")) {//for samsung
                    if (plan.getCreateRotationAngle() == 3) {
                        canvas.rotate(-90, tempFpoint, tempyPoint);

                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }
                        canvas.drawText(text, fpoint[0] - radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                        canvas.restore();

                    } else if (plan.getCreateRotationAngle() == 1) {
                        canvas.rotate(-270, tempFpoint, tempyPoint);
                        if (number > 9) {
                            radiusOffset = -10.0f;
                        } else {
                            radiusOffset = -12.0f;
                        }
                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                        canvas.restore();

                    } else {
                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }
                        canvas.drawText(text, (fpoint[0] + radiusOffset ), fpoint[1] + (4.20f * size), textPaint);
                    }

                } else {// for phone


                    if (plan.getCreateRotationAngle() == 3 || plan.getCreateRotationAngle() == 1) {
                        canvas.rotate(-270, tempFpoint, tempyPoint);
                        if (number > 9) {
                            radiusOffset = -10.0f;
                        } else {
                            radiusOffset = -12.0f;
                        }
                        canvas.drawText(text, fpoint[0] + radiusOffset, fpoint[1], textPaint);
                        canvas.restore();
                    } else {
                        if (number > 9) {
                            radiusOffset = 10.5f;
                        } else {
                            radiusOffset = 30.5f;
                        }
                        canvas.drawText(text,  fpoint[0] + radiusOffset, fpoint[1] + (4.20f * size), textPaint);
                    }


                }
            }

        }
    }


    /**
     * Recreated only once, but the text size is updated on every call: divided by zoom on screen
     * so it stays constant, and absolute in export. A 14 dp font at density 2 is 28 px, or 14
     * units at zoom 2.
     */
    private TextboxShape getTextbox() {
        if (textbox == null) {
            textbox = new TextboxShape();
            textbox.setBackgroundColor(Color.BLACK);
            textbox.setTextColor(Color.WHITE);

            if (displayMode == DisplayMode.Export) {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)));
            } else {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)) / translationScale);
            }

            textbox.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        } else {
            if (displayMode == DisplayMode.Export) {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)));
            } else {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)) / translationScale);
            }
        }
        return textbox;
    }


    /**
     * Sets colours, padding, the starting angle (from the current screen rotation) and the size
     * only on first creation. Later callers set the angle themselves.
     */
    private TextboxShape getRectTextbox() {
        if (textbox == null) {
            textbox = new TextboxShape();
            textbox.setBackgroundColor(Color.BLACK);
            textbox.setTextColor(Color.WHITE);

            int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());
            textbox.setAngle(rotationAngle);
            textbox.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)));

            textbox.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return textbox;
    }


    /**
     * Draws the measurement value of a line in a textbox.
     *
     * @param canvas                the canvas.
     * @param lineModel             the line.
     * @param currentExportSettings the export settings.
     */
    private void drawMeasureValue(Canvas canvas, WallLineModel lineModel, ExportSettings currentExportSettings) {


        // Length 1 is formatted with the unit settings only when positive. Otherwise the label
        // text stays empty.
        double decimalsLength = lineModel.getMeasureLength1();

        // length 1 is the main value
        String unitText = "";
        if (decimalsLength > 0) {
            unitText = String.format("%s",
                    appSettings.getFormattedUnitValue(decimalsLength, true, true, currentExportSettings));
        }


        PointModel startPointModel;
        PointModel endPointModel;
        // The endpoints are ordered by x, so the label's angle is computed from left to right.
        if (lineModel.getStartPoint().getX() > lineModel.getEndPoint().getX()) {
            startPointModel = lineModel.getEndPoint();
            endPointModel = lineModel.getStartPoint();
        } else {
            startPointModel = lineModel.getStartPoint();
            endPointModel = lineModel.getEndPoint();
        }

        getTextbox().setText(unitText);
        double labelOverlapsLength = Screen.getDistance(lineModel.getStartPoint().getPosition(), lineModel.getEndPoint().getPosition());

        // The label sits 15 dp off the line. If the line is shorter than the label width plus 20
        // dp, 8 dp more is added. At density 2, a 100 px line with a 90 px label leaves 10, which
        // is under 40, so the extra applies.
        float paddingLabelBottomDp = Screen.dpToPixel(getContext(), 15);

        // check if a length label does not fit in the wall length
        if (Screen.dpToPixel(getContext(), 20) > labelOverlapsLength - getTextbox().getBounds().width()) {
            paddingLabelBottomDp += Screen.dpToPixel(getContext(), 8);
        }


        DisplayMode displayTypeMode = displayMode;
        float finalpaddingLabelBottomDp = paddingLabelBottomDp;

        // The label centre is the midpoint of a copy of the line shifted by the padding.
        CGPoint[] parallelBottom = Screen.createParallelLineSegment(startPointModel.getPosition(), endPointModel.getPosition(), finalpaddingLabelBottomDp);
        CGPoint middleDividerLineBottom = Screen.getLineMidpoint(parallelBottom[0], parallelBottom[1]);
        // The line angle is turned by 180 and then corrected by screen rotation. A raw 30 becomes
        // -150 and, at rotation 90, back to 30.
        float angleBottom = Screen.getAngleBetweenPoints(startPointModel.getPosition(), endPointModel.getPosition(), false);
        angleBottom = angleBottom - 180;
        if ((DeviceUtils.getScreenRotationAngle(mContext) == 90 || DeviceUtils.getScreenRotationAngle(mContext) == 270) && angleBottom < 0) {
            angleBottom = angleBottom + 180;
        }
        if (DeviceUtils.getScreenRotationAngle(mContext) == 180) {
            angleBottom = angleBottom + 180;
        }
        if (DeviceUtils.getScreenRotationAngle(mContext) == -90 && angleBottom > 0) {
            angleBottom = angleBottom + 180;
        }
        // In export, the angle is recomputed from the line and normalised for the export rotation,
        // then applied to the same shared box that getTextbox returns.
        if (displayTypeMode == DisplayMode.Export) {
            int rotationExportAngle = checkMeasureValues();

            String MANUFACTURER = Build.MANUFACTURER;
            if (rotationExportAngle != 0)// other than 0
            {
                angleBottom = Screen.getAngleBetweenPoints(startPointModel.getPosition(), endPointModel.getPosition(), false);
                // The MANUFACTURER constant returns the manufacturer of the product/hardware. e.g. samsung
                if (MANUFACTURER.equals("samsung")) {
                    if (rotationExportAngle == 90) {
                        if (angleBottom > 180) {
                            angleBottom = angleBottom - 180;
                        }
                    } else {
                        if (!DeviceUtils.isLandscapeHeadedTab(getContext())) {
                            if (angleBottom < 180) {
                                angleBottom = angleBottom + 180;
                            }
                        } else {
                            angleBottom = angleBottom - 180;
                        }
                    }
                } else {
                    if (angleBottom > 180) {
                        angleBottom = angleBottom - 180;
                    }
                }
            } else {
                if (angleBottom > 90) {
                    angleBottom = angleBottom + 180;
                }
            }
            getRectTextbox().setAngle(angleBottom);
        } else {
            getTextbox().setAngle(angleBottom);
        }
        getTextbox().setCenter(middleDividerLineBottom);
        getTextbox().draw(canvas);
    }

    /**
     * Draws the size of a rectangle in a textbox.
     *
     * @param canvas                the canvas.
     * @param wallModel             the rect.
     * @param currentExportSettings the export settings.
     */
    private void drawMeasureRect(Canvas canvas, WallRectModel wallModel, ExportSettings currentExportSettings) {

        // calculate area
        double area = 0f;
        // A stored result measurement supplies the value, its type and its manual flag. Without
        // one, the value stays 0, so no text is produced, and the type comes from the model.
        int meassurementType = 0;
        boolean isResultManual = false;
        if (wallModel.getResultMeasurement() != null) {
            area = wallModel.getResultMeasurement().getResultValue().floatValue();
            meassurementType = wallModel.getResultMeasurement().getResultType();
            isResultManual = wallModel.getResultMeasurement().isResultManual();
        } else {
            meassurementType = wallModel.getMeasurementType();
        }

        Unit unit = appSettings.getUnit();
        // text position
        String unitText = "";
        // Exports outside thumbnails use the export unit. This dereferences currentExportSettings,
        // so that path needs it to be non-null.
        if (displayMode == DisplayMode.Export && !isPictureThumbnail()) {
            unit = currentExportSettings.getUnit();
        }

        if (area > 0) {
            String unitExponent;
            // Types 2 and 10 get the squared superscript and all other types the cubed one.
            if (meassurementType == 2 || meassurementType == 10) {
                unitExponent = "\u00B2";
            } else {
                unitExponent = "\u00B3";
            }
            // With the Taiwanese-foot unit, squared values get a fixed trailing unit character.
            // Cubed values are formatted with a special helper plus the metre label and the cubed
            // superscript.
            if ((meassurementType == 2 || meassurementType == 10) && unit.getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot))) {
                unitText = appSettings.getFormattedUnitValueAreaAndVolume(area, false, isResultManual, currentExportSettings,false) + "\u576A";
            } else if (unit.getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot)) && unitExponent.equals("\u00B3")) {
                unitText = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(area, false, true, currentExportSettings) + getContext().getString(R.string.unit_m) + "\u00B3";
            } else {
                unitText = appSettings.getFormattedUnitValueAreaAndVolume(area, true, isResultManual, currentExportSettings,(meassurementType == 3)) + unitExponent;
            }

        }

        getRectTextbox().setText(unitText);


        // get four points from rect
        double pointsArrayX[] = new double[4];
        // The corners are stored in perimeter order 1, 2, 4, 3 for the centroid. If any corner is
        // null, all eight values stay 0.
        double pointsArrayY[] = new double[4];
        if (wallModel.getPoint1() != null
                && wallModel.getPoint2() != null
                && wallModel.getPoint3() != null
                && wallModel.getPoint4() != null) {
            pointsArrayX[0] = (double) (wallModel.getPoint1().getX());
            pointsArrayX[1] = (double) (wallModel.getPoint2().getX());
            pointsArrayX[2] = (double) (wallModel.getPoint4().getX());
            pointsArrayX[3] = (double) (wallModel.getPoint3().getX());

            pointsArrayY[0] = (double) (wallModel.getPoint1().getY());
            pointsArrayY[1] = (double) (wallModel.getPoint2().getY());
            pointsArrayY[2] = (double) (wallModel.getPoint4().getY());
            pointsArrayY[3] = (double) (wallModel.getPoint3().getY());
        }

        CGPoint centerRect = Screen.computePolygonCentroid(pointsArrayX, pointsArrayY);

        // Exported rect labels are rotated by the image rotation derived from the capture
        // orientation or create rotation. On screen they follow the current screen rotation.
        if (displayMode == DisplayMode.Export) {

            if (plan.getCapturedImageOrientationAngle() != -1) {
                int rotationExportAngle = DeviceUtils.getCameraOrientationAngle(getContext(), plan.getCapturedImageOrientationAngle(), plan.isImageOrientationTypeLandscape());

                int rotationAngle = DeviceUtils.getImageRotationAngle(getContext(), rotationExportAngle);
                getRectTextbox().setAngle(rotationAngle);


            } else {
                int rotationAngle = DeviceUtils.getImageRotationAngle(getContext(), plan.getCreateRotationAngle());
                getRectTextbox().setAngle(rotationAngle);
            }


        } else {
            int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());

            getRectTextbox().setAngle(rotationAngle);
        }

        getRectTextbox().setCenter(centerRect);

        getRectTextbox().draw(canvas);
    }


    /**
     * Maps the plan's recorded orientation, the device class, the tablet orientation check and the
     * build manufacturer to the rotation used for exported labels. For example, a tablet without
     * the check and a captured value of 8 yields 180, and a non-matching phone with a landscape
     * capture yields -270.
     */
    private int checkMeasureValues() {
        int rotationExportAngle = 0;

        // A captured orientation of -1 means none was recorded, and the plan's create rotation is
        // used instead.
        if (plan.getCapturedImageOrientationAngle() != -1) {
            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCapturedImageOrientationAngle() == 1 || plan.getCapturedImageOrientationAngle() == 3) {
                        if (plan.getCapturedImageOrientationAngle() == 3) {
                            rotationExportAngle = 180;
                        } else {
                            rotationExportAngle = DeviceUtils.getScreenRotationAngle(getContext());

                        }

                    } else if (plan.getCapturedImageOrientationAngle() == 8) {
                        rotationExportAngle = 90;
                    } else {
                        rotationExportAngle = -90;
                    }
                } else {
                    if (plan.getCapturedImageOrientationAngle() == 6 || plan.getCapturedImageOrientationAngle() == 8) {
                        if (plan.getCapturedImageOrientationAngle() == 8) {
                            rotationExportAngle = 180;

                        } else {
                            rotationExportAngle = DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else {
                        if (plan.getCapturedImageOrientationAngle() == 3) {
                            rotationExportAngle = -90;
                        } else {
                            rotationExportAngle = 90;
                        }

                    }
                }

            } else {

                // The MANUFACTURER constant returns the manufacturer of the product/hardware. e.g. samsung
                if (Build.MANUFACTURER.equals("samsung")) {
                    rotationExportAngle = 0;
                    if (plan.getCapturedImageOrientationAngle() == 3) {
                        rotationExportAngle = -90;
                    } else if (plan.getCapturedImageOrientationAngle() == 1) {
                        rotationExportAngle = 90;
                    }

                } else {
                    rotationExportAngle = 0;
                    if (plan.isImageOrientationTypeLandscape()) {
                        rotationExportAngle = -270;
                    }


                }
            }
        } else {
            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {

                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {
                        if (plan.getCreateRotationAngle() == 2) {
                            rotationExportAngle = 180;

                        } else {
                            rotationExportAngle = DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else {
                        if (plan.getCreateRotationAngle() == 1) {
                            rotationExportAngle = 90;
                        } else {
                            rotationExportAngle = -90;
                        }

                    }
                } else {
                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {
                        if (plan.getCreateRotationAngle() == 2) {
                            rotationExportAngle = 180;
                        } else {
                            rotationExportAngle = DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else {
                        if (plan.getCreateRotationAngle() == 3) {
                            rotationExportAngle = -90;
                        } else {
                            rotationExportAngle = 90;
                        }

                    }
                }
            } else {
                // Phones without a captured orientation use the current screen rotation.
                rotationExportAngle = DeviceUtils.getScreenRotationAngle(getContext());
            }
        }

        return rotationExportAngle;

    }


    /**
     * Draws the measurement value of an angle in a 3 textboxes.
     *
     * @param canvas               the canvas.
     * @param wallAngle            the wallAngle.
     * @param currentExportSettings ExportSettings
     */
    private void drawMeasureAngle(Canvas canvas, WallDrawAngleModel wallAngle, ExportSettings currentExportSettings) {
        // Each leg length is formatted only when positive, and the angle only when it is non-zero,
        // so missing values give empty labels.
        double decimalsLength = wallAngle.getMeasureLength1();
        String unitLineOne = "";
        if (decimalsLength > 0) {
            unitLineOne = String.format("%s",
                    appSettings.getFormattedUnitValue(decimalsLength, true, true, currentExportSettings));
        }


        decimalsLength = wallAngle.getMeasureLength2();
        String unitLineTwo = "";
        if (decimalsLength > 0) {
            unitLineTwo = String.format("%s",
                    appSettings.getFormattedUnitValue(decimalsLength, true, true, currentExportSettings));
        }

        String unitAngle = "";
        double angleDecimal = wallAngle.getMeasureAngle();
        if (angleDecimal != 0) {
            unitAngle = formatAngleValue(angleDecimal) + "°";
        } else {
            unitAngle = "";
        }

        getRectTextbox().setText(unitAngle);

        if (unitAngle == null || unitAngle.length() == 0) {
            getTextbox().setText("");
        }

        // position for text area
        double ux = wallAngle.getPoint1().getY() - wallAngle.getPoint2().getY();
        double uy = wallAngle.getPoint1().getX() - wallAngle.getPoint2().getX();
        double firstLineAngle = Math.atan2(ux, uy);
        double vx = wallAngle.getPoint3().getY() - wallAngle.getPoint2().getY();
        double vy = wallAngle.getPoint3().getX() - wallAngle.getPoint2().getX();
        double secondLineAngle = Math.atan2(vx, vy);
        CGPoint point2 = wallAngle.getPoint2().getPosition();

        double x1 = point2.x + 100 * Math.cos(firstLineAngle);
        double y1 = point2.y + 100 * Math.sin(firstLineAngle);

        double x2 = point2.x + 100 * Math.cos(secondLineAngle);
        double y2 = point2.y + 100 * Math.sin(secondLineAngle);

        CGPoint thirdPoint = Screen.getLineMidpoint(new CGPoint((float) (x1), (float) (y1)), new CGPoint((float) (x2), (float) (y2)));
        double parallelLineAngle = Screen.getAngleBetweenPoints(thirdPoint, wallAngle.getPoint2().getPosition(), false);


        double firstLineTotalAngle = Screen.getAngleBetweenPoints(wallAngle.getPoint1().getPosition(), wallAngle.getPoint2().getPosition(), false);
        double secondLineTotalAngle = Screen.getAngleBetweenPoints(wallAngle.getPoint3().getPosition(), wallAngle.getPoint2().getPosition(), false);

        // The sweep between the legs is wrapped into the range from 0 (exclusive) to 360. If it
        // exceeds 180, the bisector is flipped. First 30 and second 300 give 270, so the label
        // moves to the opposite side.
        float endAngle = (float) (secondLineTotalAngle - firstLineTotalAngle); // sweep angle
        if (0 >= endAngle) {
            endAngle = (float) (endAngle + 360.0);
        }

        if (endAngle > 180) {

            parallelLineAngle = parallelLineAngle + 180;
        }


        // The angle label sits on the bisector at 40 dp, or at a third of the shorter leg if that
        // is less. Legs of 90 and 300 give 30 when 40 dp is 80 px.
        float radiusPadding = Screen.dpToPixel(getContext(), 40);
        float minLineLength = (float) Math.min(Screen.getDistance(wallAngle.getPoint1().getPosition(), wallAngle.getPoint2().getPosition()), Screen.getDistance(wallAngle.getPoint3().getPosition(), wallAngle.getPoint2().getPosition())) / 3;

        float radiusOffsetAngle = radiusPadding > minLineLength ? minLineLength : radiusPadding;

        float angleTextX = (float) (wallAngle.getPoint2().getX() + radiusOffsetAngle * Math
                .cos(Math.toRadians(parallelLineAngle)));
        float angleTextY = (float) (wallAngle.getPoint2().getY() + radiusOffsetAngle * Math
                .sin(Math.toRadians(parallelLineAngle)));

        // The angle text box follows the export rotation in export and the screen rotation
        // otherwise.
        if (displayMode == DisplayMode.Export) {
            int rotationExportAngle = checkMeasureValues();
            getRectTextbox().setAngle(rotationExportAngle);
        } else {
            int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());

            getRectTextbox().setAngle(rotationAngle);
        }
        getRectTextbox().setCenter(new CGPoint(angleTextX, angleTextY));

        // draw angle text
        getRectTextbox().draw(canvas);



        // label of the first line
        drawLineText(wallAngle.getPoint1(), wallAngle.getPoint2(), unitLineOne, true);
        // label of the second line
        drawLineText(wallAngle.getPoint2(), wallAngle.getPoint3(), unitLineTwo, false);

        getLineOneTextbox().draw(canvas);
        getLineTwoTextbox().draw(canvas);
    }

    /**
     * The angle is set only when the box is created. drawLineText updates it on every frame.
     */
    private TextboxShape getLineOneTextbox() {
        if (mTextBoxLineOne == null) {
            mTextBoxLineOne = new TextboxShape();
            mTextBoxLineOne.setBackgroundColor(Color.BLACK);
            mTextBoxLineOne.setTextColor(Color.WHITE);
            if (displayMode == DisplayMode.Export) {
                int rotationExportAngle = checkMeasureValues();
                mTextBoxLineOne.setAngle(rotationExportAngle);
            } else {
                int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());
                mTextBoxLineOne.setAngle(rotationAngle);
            }

            mTextBoxLineOne.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)));

            mTextBoxLineOne.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return mTextBoxLineOne;
    }

    private TextboxShape getLineTwoTextbox() {
        if (mTextBoxLineTwo == null) {
            mTextBoxLineTwo = new TextboxShape();
            mTextBoxLineTwo.setBackgroundColor(Color.BLACK);
            mTextBoxLineTwo.setTextColor(Color.WHITE);
            if (displayMode == DisplayMode.Export) {
                int rotationExportAngle = checkMeasureValues();
                mTextBoxLineTwo.setAngle(rotationExportAngle);
            } else {
                int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());
                mTextBoxLineTwo.setAngle(rotationAngle);
            }


            mTextBoxLineTwo.setTextSize(Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.font_size)));

            mTextBoxLineTwo.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return mTextBoxLineTwo;
    }

    /**
     * Both legs are oriented away from vertex point2, because the first leg is reversed. The
     * return value is the configured box for that leg.
     */
    private TextboxShape drawLineText(final PointModel pointModelStart, final PointModel pointModelEnd, String unitLine, boolean firstLine) {
        PointModel lineStartPointModel;
        PointModel lineEndPointModel;
        if (firstLine) {
            lineStartPointModel = pointModelEnd;
            lineEndPointModel = pointModelStart;
        } else {
            lineStartPointModel = pointModelStart;
            lineEndPointModel = pointModelEnd;
        }

        double labelOverlapsLength = Screen.getDistance(pointModelStart.getPosition(), pointModelEnd.getPosition());

        // The first leg's label is offset 15 dp, plus 8 dp when cramped. The second leg's offset
        // is reduced by 48 or 43 dp, which makes it negative and puts that label on the opposite
        // side. At density 2, that gives -50 or -40 px.
        float padding = Screen.dpToPixel(getContext(), 15);
        final float paddingLabel = Screen.dpToPixel(getContext(), 20);
        float finaloffset = padding;

        if (firstLine) {
            getLineOneTextbox().setText(unitLine);

            // check if a length label does not fit in the wall length
            if (paddingLabel > labelOverlapsLength - getLineOneTextbox().getBounds().width()) {
                final float extraPadding = Screen.dpToPixel(getContext(), 8);
                padding += extraPadding;
                finaloffset = padding;
            }
        } else {
            getLineTwoTextbox().setText(unitLine);

            // check if a length label does not fit in the wall length
            if (paddingLabel > labelOverlapsLength - getLineTwoTextbox().getBounds().width()) {
                final float extraPadding = Screen.dpToPixel(getContext(), 8);
                final float minusPadding = Screen.dpToPixel(getContext(), 48);
                padding += extraPadding;
                padding -= minusPadding;
                finaloffset = padding;
            } else {
                final float extraPadding = Screen.dpToPixel(getContext(), 8);
                final float minusPadding = Screen.dpToPixel(getContext(), 43);
                padding += extraPadding;
                padding -= minusPadding;
                finaloffset = padding;
            }
        }


        CGPoint[] parallelBottom = Screen.createParallelLineSegment(lineStartPointModel.getPosition(), lineEndPointModel.getPosition(), finaloffset);
        CGPoint middleDividerLineBottom = Screen.getLineMidpoint(parallelBottom[0], parallelBottom[1]);
        float centerAngleBottom = Screen.getAngleBetweenPoints(lineStartPointModel.getPosition(), lineEndPointModel.getPosition(), false);

        int rotationAngle = DeviceUtils.getScreenRotationAngle(getContext());
        // Outside the 90 and 270 rotations, a leg is turned by 180 only when it runs left to
        // right. At those two rotations it is always turned.
        if (firstLine) {
            if (rotationAngle != 90 && rotationAngle != 270) {
                if (lineStartPointModel.getX() < lineEndPointModel.getX()) {
                    centerAngleBottom = centerAngleBottom - 180;
                }
            } else {
                centerAngleBottom = centerAngleBottom - 180;
            }
        } else {
            if (rotationAngle != 90 && rotationAngle != 270) {
                if (lineStartPointModel.getX() < lineEndPointModel.getX()) {
                    centerAngleBottom = centerAngleBottom - 180;
                }
            } else {
                centerAngleBottom = centerAngleBottom - 180;
            }
        }

        // At rotations 90 and 270, negative angles are lifted by 180. At -90, angles between 0 and
        // 270 are shifted down by 360 and then lifted by 180 if negative.
        if (rotationAngle == 90 || rotationAngle == 270 || rotationAngle == -90) {
            if (centerAngleBottom < 0 && rotationAngle != -90) {
                centerAngleBottom = centerAngleBottom + 180;
            }

            if (rotationAngle == -90) {
                if (centerAngleBottom > 0 && (centerAngleBottom < 270)) {
                    centerAngleBottom = centerAngleBottom - 180 - 180;
                    if (centerAngleBottom < 0) {
                        centerAngleBottom = centerAngleBottom + 180;
                    }
                }
            }
        }


        if (DeviceUtils.getScreenRotationAngle(mContext) == 180) {
            centerAngleBottom = centerAngleBottom + 180;
        }

        // Export labels take the export-normalised angle, and screen labels take the
        // rotation-adjusted angle.
        if (firstLine) {
            getLineOneTextbox().setCenter(middleDividerLineBottom);
            if (displayMode == DisplayMode.Export) {
                float angle = setLabelAngle(centerAngleBottom, lineStartPointModel, lineEndPointModel);
                getLineOneTextbox().setAngle(angle);
            } else {
                getLineOneTextbox().setAngle(centerAngleBottom);
            }


            return getLineOneTextbox();
        } else {
            getLineTwoTextbox().setCenter(middleDividerLineBottom);
            if (displayMode == DisplayMode.Export) {
                float angle = setLabelAngle(centerAngleBottom, lineStartPointModel, lineEndPointModel);
                getLineTwoTextbox().setAngle(angle);
            } else {
                getLineTwoTextbox().setAngle(centerAngleBottom);
            }

            return getLineTwoTextbox();
        }
    }

    /**
     * Recomputes the raw leg angle when the export rotation is non-zero and folds it per
     * manufacturer and orientation. Otherwise it only corrects the on-screen angle: 120 becomes
     * 300, and at rotation -90, -45 becomes 315 and -120 becomes 60.
     */
    private float setLabelAngle(float centerAngleBottom, PointModel lineStartPointModel, PointModel lineEndPointModel) {
        float centerAngleBottomFinal = centerAngleBottom;
        int rotationExportAngle = checkMeasureValues();
        if (rotationExportAngle != 0)// other than 0
        {
            centerAngleBottomFinal = Screen.getAngleBetweenPoints(lineStartPointModel.getPosition(), lineEndPointModel.getPosition(), false);
            // The MANUFACTURER constant returns the manufacturer of the product/hardware. e.g. samsung
            if (!Build.MANUFACTURER.equals("samsung")) {
                if (centerAngleBottomFinal > 180)
                    centerAngleBottomFinal = centerAngleBottomFinal - 180;
            } else {

                if (rotationExportAngle == 90) {
                    if (centerAngleBottomFinal > 180) {
                        centerAngleBottomFinal = centerAngleBottomFinal - 180;
                    }
                } else {
                    if (!DeviceUtils.isLandscapeHeadedTab(getContext())) {
                        if (centerAngleBottomFinal < 180)
                            centerAngleBottomFinal = centerAngleBottomFinal + 180;
                    } else {
                        if (centerAngleBottomFinal > 90 && centerAngleBottomFinal < 270) {
                            centerAngleBottomFinal = centerAngleBottomFinal - 180;
                        }
                    }
                }
            }

        } else {
            if ((centerAngleBottomFinal > 90) && (centerAngleBottomFinal < 180)) {
                centerAngleBottomFinal = centerAngleBottomFinal + 180;
            } else if (centerAngleBottomFinal < 0 && centerAngleBottomFinal > -90 && DeviceUtils.getScreenRotationAngle(mContext) == -90) {
                centerAngleBottomFinal = 360 + centerAngleBottomFinal;
            } else {
                if ((centerAngleBottomFinal < -90) && (centerAngleBottomFinal > -180) && DeviceUtils.getScreenRotationAngle(mContext) == -90) {
                    centerAngleBottomFinal = centerAngleBottomFinal + 180;
                }
            }
        }

        return centerAngleBottomFinal;

    }


    public PlanActionMode getActionMode() {
        return actionMode;
    }

    public float getScreenScale() {
        return constScreenScale;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    public float getTranslationDx() {
        return translationDx;
    }

    public void setNoteType(NoteType type) {
        this.noteType = type;
        invalidate();
    }

    public float getTranslationDy() {
        return translationDy;
    }

    public float getTranslationScale() {
        return translationScale;
    }


    /**
     * Passes the new and current mode to the inherited two-argument overload, which returns the
     * mode to store, then redraws.
     */
    public void setActionMode(PlanActionMode actionMode) {
        this.actionMode = setActionMode(actionMode, this.actionMode);
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = setDisplayMode(displayMode, this.displayMode);
        invalidate();
    }


    /**
     * Requires a non-null plan. The stored content offset is negated into the pan, and the zoom
     * becomes the scale. An offset of 100,50 at zoom 1.5 gives translation -100,-50 and scale 1.5.
     */
    public void setPlan(PictureModel plan) {
        this.plan = plan;
        final CGPoint pointfOffset = plan.getContentOffset();
        final float scale = plan.getZoomScale();

        userInteractionEnabled = true;
        setTranslation(scale, -pointfOffset.x, -pointfOffset.y);
        invalidate();
    }

    public void setScreenScale(float screenScale) {
        // Delegates with a fixed maximum distance of 4.0.
        setScreenScale(screenScale, 4.0f);
    }

    /**
     * Forwards the scale to the plan and then rebuilds constMaxDistance as 18 times
     * constScreenScale (18 at the default). The screen matrix is rebuilt as 1 over
     * constScreenScale, and the plan receives that constant as its draft scale.
     */
    public void setScreenScale(float screenScale, float constantMaxDistance) {
        if (plan != null) {
            plan.setScreenScale(screenScale);
        }
        constMaxDistance = 18.0f * constScreenScale;
        // screen matrix.
        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        if (plan != null) {
            plan.setDraftScreenScale(constScreenScale);
        }
    }


    /**
     * Only stores the pan and zoom and requests a redraw. drawPlan applies them to the canvas.
     */
    public void setTranslation(float scale, float dx, float dy) {
        this.translationScale = scale;
        this.translationDx = dx;
        this.translationDy = dy;
        invalidate();
    }


    private void init(Context context) {
        // Forces software rendering for this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        text_lbl_text_size = context.getResources().getInteger(R.integer.text_label_text_size);

        // check if user interaction is allowed at start time
        userInteractionEnabled = false;
        textbox_padding_vert = DeviceUtils.dpToPixel(getContext(), 5);
        textbox_padding_hori = DeviceUtils.dpToPixel(getContext(), 5);
        actionMode = PlanActionMode.None;
        displayMode = DisplayMode.None;

        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        invertTransform = new Matrix(screenTransform);


        fillPath = new Path();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        visibleVerticalGuidingLines = new ArrayList<CGPoint>();
        visibleHorizontalGuidingLines = new ArrayList<CGPoint>();


        userInteractionEnabled = false;
        // Settings are only available when the context is an Activity. Otherwise appSettings stays
        // null, which isMetricUnit and the attach and detach hooks check for.
        if (context instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager((Activity) context).getAppSettings();
        }
        boschBlueColor = getResources().getColor(R.color.boschBlueColor);
        boschPictureNoteColor = getResources().getColor(R.color.boschPictureNoteColor);
        boschTodoNoteColor = getResources().getColor(R.color.boschTodoNoteColor);
        boschTextNoteColor = getResources().getColor(R.color.boschTextNoteColor);


        actionMode = PlanActionMode.None;
        wallDrawMode = WallDrawMode.None;
        displayMode = DisplayMode.None;

        wallRect = new RectF();


        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        strokePath = new Path();
        fillPath = new Path();


        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Loads the icon font from the assets folder at construction, so the asset must be
        // present.
        lockIconFont = Typeface.createFromAsset(context.getAssets(), "fonts/lockicons.ttf");
        lockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        lockPaint.setTextAlign(Paint.Align.LEFT);
        lockPaint.setTypeface(lockIconFont);


        wallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallLinePaint.setStyle(Paint.Style.STROKE);
        wallLinePaint.setColor(0xFF181818);
        wallLinePaint.setStrokeWidth(1.0f);
        wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
        wallLinePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePath = new Path();
        fillPath = new Path();

        fillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorPaint.setColor(0xFFFAE42A);
        fillColorPaint.setFilterBitmap(true);
        fillColorPaint.setDither(true);

        fillColorGreyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillColorGreyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorGreyPaint.setColor(Color.GRAY);
        fillColorGreyPaint.setDither(true);


        objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        objFillPaint.setStyle(Paint.Style.FILL);
        objFillPaint.setAlpha(229);
        objFillPaint.setColor(Color.WHITE);


        posLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        posLinePaint.setStyle(Paint.Style.STROKE);
        posLinePaint.setColor(0xB03AB6FC);
        posLinePaint.setStrokeWidth((float) (1.5 / translationScale));
        posLinePaint.setStrokeCap(Paint.Cap.BUTT);
        posLinePaint.setStrokeJoin(Paint.Join.BEVEL);

        wallHelpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallHelpPaint.setStyle(Paint.Style.STROKE);
        wallHelpPaint.setColor(0x30000000);
        wallHelpPaint.setStrokeWidth((float) (1.5 / translationScale));
        wallHelpPaint.setStrokeCap(Paint.Cap.BUTT);
        wallHelpPaint.setStrokeJoin(Paint.Join.BEVEL);

        ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ovalPaint.setStyle(Paint.Style.STROKE);

        circleRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleRectPaint.setColor(WallRectModel.getDefaultWallColor());
        circleRectPaint.setStyle(Paint.Style.STROKE);
        // Gives the circle-marker selection box dashes of 5 units on and 5 units off.
        circleRectPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));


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


    /**
     * Registers for settings changes only while attached, so a view that is no longer attached is
     * not redrawn.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (appSettings != null)
        {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregisters before calling super, the reverse of the attach order.
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        drawPlan(canvas);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Keeps the dimensions the superclass measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Without settings, metric units are assumed.
     */
    protected boolean isMetricUnit() {
        if(appSettings == null) {
            return true;
        } else {
            return AppSettings.isMetricUnit(appSettings.getUnit());
        }
    }


    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        this.wallDrawMode = wallDrawMode;
    }


    public WallDrawAngleModel getSelectedAngleModel() {
        return selectedAngleModel;
    }

    public WallRectModel getSelectedCircleRectModel() {
        return selectedCircleMarkerModel;
    }

    public HighlighterModel getSelectedHighlighter() {
        return selectedHighlighterModel;
    }

    public void setSelectedAngleModel(WallDrawAngleModel selectedAngleModel) {
        this.selectedAngleModel = selectedAngleModel;
    }


    /**
     * Posts the redraw through the Activity's UI thread, so the context must be an Activity.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                invalidate();
            }
        });

    }

    /**
     * Formats with the default locale: at most one fraction digit, no grouping, and at least one
     * integer digit, so 1234.56 becomes 1234.6 and 0.5 stays 0.5.
     */
    private String formatAngleValue(final double value) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        return numberFormat.format((value));
    }

    public List<NoteModel> getThumbNotes() {
        return thumbNotes;
    }

    public void setThumbNotes(List<NoteModel> thumbNotes) {
        this.thumbNotes = thumbNotes;
    }

    public boolean isThumbNailDrawing() {
        return thumbNailDrawing;
    }

    /**
     * Set before an export draw so that drawPlan skips the full background image and badges only
     * the thumbNotes subset.
     */
    public void setThumbNailDrawing(boolean thumbNailDrawing) {
        this.thumbNailDrawing = thumbNailDrawing;
    }

    public boolean isNoteThumbNailDrawing() {
        return noteThumbNailDrawing;
    }

    public void setNoteThumbNailDrawing(boolean noteThumbNailDrawing) {
        this.noteThumbNailDrawing = noteThumbNailDrawing;
    }

    public int getThumbStartIndex() {
        return thumbStartIndex;
    }

    public void setThumbStartIndex(int thumbStartIndex) {
        this.thumbStartIndex = thumbStartIndex;
    }

    public boolean isDrawImageFlag() {
        return drawImageFlag;
    }

    public void setDrawImageFlag(boolean drawImageFlag) {
        this.drawImageFlag = drawImageFlag;
    }


    /**
     * Read by drawPlan and passed to ThermalDrawingView when a thermal picture is exported.
     */
    public void setPdfExport(boolean pdfExport) {
        this.pdfExport = pdfExport;
    }

    /**
     * A JPEG export draws only text labels, without numbered badges.
     */
    public void setJpegExport(boolean jpegExport) {
        this.jpegExport = jpegExport;
    }

    public boolean isJpegExport() {
        return jpegExport;
    }

    public boolean isPdfExport() {
        return pdfExport;
    }


}
