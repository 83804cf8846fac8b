package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.BasePictureModel;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.LightColors;
import com.bosch.measuringmaster.utils.Screen;

import java.util.List;

public class BasePictureThermoView extends View {
    public static final int SELECTED_COLOR = 0xffed4646;
    public static final int MOVING_COLOR = 0xffd0d0d0;
    public static final int POSITION_COLOR = 0xb03ab6fc;
    public static final int ALIGNED_COLOR = 0xff20a020;
    public static final int HELPER_COLOR = 0x30000000;
    public static final int WALL_COLOR = Color.WHITE;  // White, #ffffff
    public static final int WALL_FILL_COLOR = 0xfffae42a;
    public static final int WALL_PATTERN_COLOR = 0xff181818;
    public static final double constPlanWidthMM = 57720.;
    public static final double constPlanHeightMM = 40800.;
    public ExportSettings exportSettings;
    public Matrix screenTransform;

    /**
     * Extra width and height added in getMaxSize. Only the height has a setter here; the width is
     * set directly through the public field.
     */
    public float maxHeightOffset = 0;
    public float maxWidthOffset = 0;
    /**
     * When true, drawHighlighter skips the black or white contrast stroke in export mode.
     */
    private boolean pictureThumbnail = false;

    public BasePictureThermoView(Context context) {
        super(context);
    }

    public BasePictureThermoView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BasePictureThermoView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Returns displayMode unchanged; currentDisplayMode is not read.
     */
    public DisplayMode setDisplayMode(DisplayMode displayMode, DisplayMode currentDisplayMode) {
        return displayMode;
    }

    public Matrix getScreenMatrix() {
        return screenTransform;
    }

    public boolean isPictureThumbnail() {
        return pictureThumbnail;
    }

    public void setPictureThumbnail(boolean pictureThumbnail) {
        this.pictureThumbnail = pictureThumbnail;
    }

    /**
     * Draws a 25 dp circle centred on the point. First comes a light grey fill at alpha 190,
     * blended with ADD on API 11 and above so it lightens what lies beneath. Then comes a 2 dp
     * grey outline. A null point draws nothing.
     */
    public void drawEndpointMarker(Canvas canvas, PointModel point) {
        if (point == null) {
            return;
        }
        Paint fillPaint = new Paint();
        fillPaint.setColor(0xffcccccc);
        fillPaint.setAlpha(190);
        fillPaint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }

        canvas.drawCircle(point.getX(), point.getY(), Screen.dpToPx(25) / 2, fillPaint);

        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Screen.dpToPx(2));
        canvas.drawCircle(point.getX(), point.getY(), Screen.dpToPx(25) / 2, strokePaint);
    }

    /**
     * With white set, returns a 7 px red stroke with butt caps; otherwise a 5 px stroke in the
     * translucent HELPER_COLOR. Both use DST_OVER, so the stroke lands behind pixels that are
     * already drawn and shows only where the destination is still transparent.
     */
    public Paint getPaint(boolean white) {
        Paint paint = new Paint();
        int color = HELPER_COLOR;
        int width = 5;
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        if (white) {
            color = Color.RED;
            width = 7;
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setStrokeWidth(width);
        paint.setColor(color);
        return paint;
    }

    /**
     * With white set, returns a 13 px stroke in the given color with round caps. Otherwise color
     * is ignored and a 12 px HELPER_COLOR stroke is returned. Unlike getPaint it keeps the normal
     * blend mode, so it draws on top.
     */
    public Paint getExportPaint(boolean white, int color) {
        Paint paint = new Paint();
        int width = 12;
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        if (white) {
            width = 13;
            paint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            color = HELPER_COLOR;
        }

        paint.setStrokeWidth(width);
        paint.setColor(color);
        return paint;
    }

    /**
     * Truncates the size to whole pixels and records it as the measured size, e.g. 320.7 by 240.2
     * becomes 320 by 240.
     */
    public void setSize(CGSize size) {
        setMeasuredDimension((int)size.getWidth(), (int)size.getHeight());
    }

    public void setSize(float x, float y) {
        setMeasuredDimension((int)x, (int)y);
    }

    public void setExportSettings(ExportSettings eSettings) {
        this.exportSettings = eSettings;
    }

    /**
     * For each highlighter, recomputes its stroke path and draws it in layers. Selected ones get
     * endpoint markers and a red DST_OVER outline. In export mode every one gets another red
     * outline and, unless this is a thumbnail, a 13 px contrast stroke. The stroke itself is drawn
     * last in drawPaint, on top. drawPaint keeps the last item's color and width after the call.
     */
    public void drawHighlighter(Canvas canvas, List<HighlighterModel> highlighterList, Path drawPath, Paint drawPaint, float strokeWidth, DisplayMode displayMode) {
        for (HighlighterModel highlighter : highlighterList) {
            drawPath.reset();
            // Recompute the path first; getStrokePath below returns it.
            highlighter.calculatePath();
            // From here drawPath refers to the highlighter's own stroke path, not to the Path the
            // caller passed in.
            drawPath = highlighter.getStrokePath();

            int highlighterColor = highlighter.getColor();

            drawPaint.setColor(highlighterColor);

            drawPaint.setStrokeWidth(strokeWidth);

            if (highlighter.isSelected()) {
                drawEndpointMarker(canvas, highlighter.getStartPoint());
                drawEndpointMarker(canvas, highlighter.getEndPoint());
                canvas.drawPath(drawPath, getPaint(true));
            }

            // Export output gets the red outline even when the highlighter is not selected.
            if(displayMode == DisplayMode.Export){
                canvas.drawPath(drawPath, getPaint(true));

                if(!isPictureThumbnail()){
                    // Colors listed in LightColors get a black contrast stroke and all others a
                    // white one. It is drawn before drawPaint, so the colored stroke lies over it.
                    if (this.getLightColorForPdf(highlighterColor)) {
                        canvas.drawPath(drawPath, getExportPaint(true, Color.BLACK));
                    }else{
                        canvas.drawPath(drawPath, getExportPaint(true, Color.WHITE));
                    }
                }
            }

            canvas.drawPath(drawPath, drawPaint);
        }
    }

    /**
     * Linear search for an exact ARGB match in LightColors, so a color with the same RGB but a
     * different alpha does not count as light.
     */
    public boolean getLightColorForPdf (final int color){
        boolean ifLight = false;
        int[] lightColorArray = LightColors.array();
        for (int aLightColorArray : lightColorArray) {
            if (aLightColorArray == color) {
                ifLight = true;
                break;
            }
        }
        return ifLight;
    }

    /**
     * Creates a white bold paint only when none is passed, then sets the text size on whichever
     * paint is returned. Callers keep the result to reuse it on later calls.
     */
    public Paint getIndexPaint(float scaledTextSize, Paint indexPaint) {
        if (indexPaint == null) {
            indexPaint = new Paint();
            indexPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            indexPaint.setAntiAlias(true);
            indexPaint.setColor(Color.WHITE);
        }
        indexPaint.setTextSize(scaledTextSize);
        return indexPaint;
    }

    /**
     * Same lazy pattern as getIndexPaint, for a left-aligned white label paint; a reused paint
     * only gets its text size updated.
     */
    public Paint getLabelPaint(float scaledTextSize, Paint labelPaint) {
        if(labelPaint == null){
            labelPaint = new Paint();
            labelPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setAntiAlias(true);
            labelPaint.setAlpha(0xFF000000);
            labelPaint.setColor(Color.WHITE);
        }
        labelPaint.setTextSize(scaledTextSize);
        return labelPaint;
    }

    /**
     * Draws every TextBox note as its first text element on a white box, rotated to match the
     * picture, and stores the box corners back on the note through setBounds. With dstOverFlag,
     * text is full size and rotation comes from the image, or is zero for the original picture.
     * Without it, text size is divided by scale and the screen rotation is used, except that a
     * thermal PictureModel is not rotated. textFillRectF and boundCharRect must be non-null.
     */
    public void drawTextLabels(Canvas canvas,
                                  boolean originalPicture,
                                  List<NoteModel> listOfNotes,
                                  BasePictureModel basePictureModel,
                                  Matrix pointTransform,
                                  Matrix screenTransform,
                                  Context context,
                                  RectF textFillRectF,
                                  Paint dstOverWhitePaint,
                                  Paint drawPaint,
                                  Rect boundCharRect,
                                  float scale,
                                  float vPadding,
                                  float hPadding,
                                  boolean dstOverFlag
    ) {
        for (NoteModel text : listOfNotes) {
            if (text.getNoteType() == NoteType.TextBox) {
                float textSize;
                // Without dstOverFlag the size is divided by scale, e.g. 40 px at scale 2 becomes
                // 20 px.
                if(dstOverFlag){
                    textSize = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size));
                }else{
                    textSize = Screen.dpToPixel(
                            getContext(),
                            getResources().getInteger(R.integer.text_label_text_size)) / scale;
                }
                // Notes without text elements keep an empty string. They still get bounds, but no
                // box is drawn and drawText draws nothing.
                String textString = "";
                if (text.getNoteTextBoxElements() != null && text.getNoteTextBoxElements().size() > 0) {
                    textString = text.getNoteTextBoxElements().get(0).getText();
                }
                // Each note starts from a copy of screenTransform, because the previous iteration
                // inverted pointTransform in place.
                pointTransform.reset();
                pointTransform.set(screenTransform);
                CGPoint pos = text.getPosition();
                float[] textLocation = {pos.x, pos.y};
                // transform global -> local
                screenTransform.mapPoints(textLocation);
                // Non-PictureModel models are cast to ThermoModel in the image-rotation cases here
                // and below, so they must be ThermoModel there.
                boolean pictureControlProductFlag = false;
                if (basePictureModel instanceof PictureModel) {
                    pictureControlProductFlag = true;
                    if (dstOverFlag){
                        if (originalPicture) {
                            // A zero rotation leaves the matrix unchanged for the original
                            // picture.
                            pointTransform.postRotate(0, textLocation[0], textLocation[1]);
                        } else {
                            pointTransform.postRotate(DeviceUtils.getImageRotationAngle(context, ((PictureModel) basePictureModel).getCreateRotationAngle()), textLocation[0], textLocation[1]);
                        }
                    } else{
                        if (!((PictureModel) basePictureModel).isThermalPicture()) {
                            pointTransform.postRotate(DeviceUtils.getScreenRotationAngle(context), textLocation[0], textLocation[1]);
                        }
                    }
                } else {
                    if (dstOverFlag){
                        if (originalPicture) {
                            pointTransform.postRotate(0, textLocation[0], textLocation[1]);
                        } else {
                            pointTransform.postRotate(DeviceUtils.getImageRotationAngle(context, ((ThermoModel) basePictureModel).getCreateRotationAngle()), textLocation[0], textLocation[1]);
                        }
                    } else{
                        pointTransform.postRotate(DeviceUtils.getScreenRotationAngle(context), textLocation[0], textLocation[1]);
                    }
                }
                //calculate screen coordinates
                float[] point = {pos.x, pos.y};
                // The rotation is about the text's own screen position, so the anchor lands
                // exactly where screenTransform puts it. The rotation only matters for the inverse
                // mapping of the box corners below.
                pointTransform.mapPoints(point);

                canvas.save();

                // The corner radius shrinks with scale, e.g. 10 at scale 1 and 5 at scale 2.
                dstOverWhitePaint.setPathEffect(new CornerPathEffect(10.0f / scale));

                drawPaint.setTextSize(textSize);
                drawPaint.setTextAlign(Paint.Align.CENTER);
                if (boundCharRect != null) {
                    boundCharRect.setEmpty();
                }
                // boundCharRect receives the text's pixel bounds at the size just set; an empty
                // string gives an empty rect.
                drawPaint.getTextBounds(textString, 0, textString.length(), boundCharRect);

                if (textFillRectF != null) {
                    textFillRectF.setEmpty();
                }

                // The box is centred on the anchor and padded by vPadding and hPadding divided by
                // scale. For example, text of 100 by 20 at point (300,200) with both paddings 10
                // and scale 1 gives left 240, top 180, right 360 and bottom 220.
                textFillRectF.top = point[1] - boundCharRect.height() / 2 - vPadding / scale;
                textFillRectF.left = point[0] - boundCharRect.width() / 2 - hPadding / scale;
                textFillRectF.bottom = point[1] + boundCharRect.height() / 2 + vPadding / scale;
                textFillRectF.right = point[0] + boundCharRect.width() / 2 + hPadding / scale;

                //invert matrix: local -> global
                pointTransform.invert(pointTransform);

                // pointTransform now holds the inverse. Only the left-top and right-bottom corners
                // are mapped back from screen to model coordinates, which also undoes the
                // rotation.
                float[] filledBackgroundPoint = {
                        textFillRectF.left,
                        textFillRectF.top,
                        textFillRectF.right,
                        textFillRectF.bottom,
                };

                pointTransform.mapPoints(filledBackgroundPoint);

                // Without dstOverFlag the stored angle is always the screen rotation, even for a
                // thermal picture whose matrix was not rotated. With dstOverFlag it is zero for
                // the original picture and the model's create rotation angle otherwise.
                if(dstOverFlag){
                    if (originalPicture) {
                        text.setBounds(filledBackgroundPoint, 0, boundCharRect.height());
                    } else {
                        if (pictureControlProductFlag){
                            text.setBounds(filledBackgroundPoint, DeviceUtils.getImageRotationAngle(context, ((PictureModel) basePictureModel).getCreateRotationAngle()), boundCharRect.height());
                        } else {
                            text.setBounds(filledBackgroundPoint, DeviceUtils.getImageRotationAngle(context, ((ThermoModel) basePictureModel).getCreateRotationAngle()), boundCharRect.height());
                        }
                    }
                } else{
                    text.setBounds(filledBackgroundPoint, DeviceUtils.getScreenRotationAngle(context), boundCharRect.height());

                }

                // Only non-empty text gets the canvas rotation and the white box. The rotation is
                // about the anchor, so box and text turn around their own centre.
                if (!textString.equals("")) {
                    if (pictureControlProductFlag) {
                        if (dstOverFlag){
                            if (originalPicture) {

                                canvas.rotate(0, point[0], point[1]);

                            } else {
                                // When the captured orientation angle is not -1, the angle is
                                // derived from it and the landscape flag; otherwise from the
                                // create rotation angle. pointTransform and setBounds use the
                                // create rotation angle in both cases.
                                if (basePictureModel.getCapturedImageOrientationAngle() != -1) {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, DeviceUtils.getCameraOrientationAngle(context, basePictureModel.getCapturedImageOrientationAngle(), basePictureModel.isImageOrientationTypeLandscape())), point[0], point[1]);
                                } else {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, ((PictureModel) basePictureModel).getCreateRotationAngle()), point[0], point[1]);
                                }
                            }
                        } else {
                            if (!((PictureModel) basePictureModel).isThermalPicture()) {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(context), point[0], point[1]);
                            }
                        }
                    } else {
                        if (dstOverFlag){
                            if (originalPicture) {
                                canvas.rotate(0, point[0], point[1]);
                            } else {
                                if (basePictureModel.getCapturedImageOrientationAngle() != -1) {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, DeviceUtils.getCameraOrientationAngle(context, basePictureModel.getCapturedImageOrientationAngle(), basePictureModel.isImageOrientationTypeLandscape())), point[0], point[1]);
                                } else {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, ((ThermoModel) basePictureModel).getCreateRotationAngle()), point[0], point[1]);
                                }
                            }
                        } else {
                            canvas.rotate(DeviceUtils.getScreenRotationAngle(context), point[0], point[1]);
                        }
                    }

                    canvas.drawRect(textFillRectF, dstOverWhitePaint);
                }

                // The baseline sits a third of the text size below the anchor to centre the text
                // in the box, e.g. 12 px down for 36 px text. restore undoes the rotation before
                // the next note.
                canvas.drawText(textString, point[0], point[1] + textSize / 3, drawPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Returns actionMode unchanged; currentActionMode must be non-null because equals is called on
     * it.
     */
    public PlanActionMode setActionMode(PlanActionMode actionMode, PlanActionMode currentActionMode) {
        if (currentActionMode.equals(actionMode)) ;
        return actionMode;
    }

    /**
     * Returns the decoded bitmap for a drawable id from the cache, decoding and storing it on a
     * miss. A null cache is replaced by an array local to this call, so nothing is kept for later
     * calls.
     */
    public Bitmap getImage(int resource, SparseArray<Bitmap> bitmaps) {
        if (bitmaps == null) {
            bitmaps = new SparseArray<>();
        }
        Bitmap bitmap = bitmaps.get(resource);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), resource);
            bitmaps.put(resource, bitmap);
        }
        return bitmap;
    }

    public void drawNotesTodos(Canvas canvas, NoteModel marker, boolean selected, float alpha, Paint whiteFill, Paint pinFill,
                                  RectF bounds, Path drawPath, Matrix screenTransform, NoteModel markerSelected, float screenScale, Context context, SparseArray<Bitmap> bitmapCache, int markerColor) {

        int id = selected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
        if (marker.getNoteType() == NoteType.Image) {
            id = selected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
        } else if (marker.getNoteType() == NoteType.Todos) {
            id = selected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
        }

        Bitmap image = getImage(id, bitmapCache);

        if (markerSelected == marker) {
            pinFill.setColor(SELECTED_COLOR);
        } else {
            pinFill.setColor(markerColor);
        }

        CGPoint scaledPosition;
        CGPoint pos = marker.getPosition();

        float[] localTextPoint = {pos.x, pos.y};
        screenTransform.mapPoints(localTextPoint);

        scaledPosition = new CGPoint(localTextPoint[0], localTextPoint[1]);

        float scale = screenScale;
        // Icon size is divided by screenScale, e.g. a 96 px bitmap at scale 2 takes 48 px.
        float width = image.getWidth() / scale;
        float height = image.getHeight() / scale;

        Matrix matrix  = new Matrix();

        // The icon is turned by the screen rotation angle into a new bitmap on every call. That
        // rotated copy is drawn, not the cached original.
        matrix.postRotate(DeviceUtils.getScreenRotationAngle(context));
        Bitmap rotatedBMP  = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        bounds.set(scaledPosition.x - width / 2, scaledPosition.y - height / 2, scaledPosition.x + width / 2, scaledPosition.y + height / 2);
        drawPath.rewind();
        // The oval is grown by alpha on every side, then bounds is shrunk back so the icon fills
        // the unexpanded rect. For example, a 48 px icon with alpha 4 sits in a 56 px pin.
        bounds.inset(-alpha, -alpha);
        drawPath.addOval(bounds, Path.Direction.CW);
        bounds.inset(alpha, alpha);
        canvas.drawPath(drawPath, whiteFill);
        canvas.drawPath(drawPath, whiteFill);
        canvas.drawPath(drawPath, pinFill);
        canvas.drawBitmap(rotatedBMP, null, bounds, null);
    }

    public void setMaxHeightOffset(float maxHeightOffset) {
        this.maxHeightOffset = maxHeightOffset;
    }

    /**
     * Returns the size gained by zooming plus the offset fields. For example, zoom 2 on a 1000 by
     * 600 view with zero offsets gives (1000, 600), and zoom 1 gives just the offsets.
     */
    public CGPoint getMaxSize(float zoomFactor) {
        float calcWidthForZoom = (zoomFactor - 1) * getWidth() + this.maxWidthOffset;
        float calcHeightForZoom = (zoomFactor - 1) * getHeight() + this.maxHeightOffset;
        return new CGPoint(calcWidthForZoom, calcHeightForZoom);
    }

    /**
     * Draws a diamond centred on the point, from the bottom vertex through left, top and right.
     * Size 20 at (50,50) has vertices (50,60), (40,50), (50,40) and (60,50). The half size uses
     * integer division, so size 21 also gives a 20 px diamond.
     */
    public void drawRhombus(Canvas canvas, Paint paint, int x_center_points, int y_center_points, int rhombusSize) {
        int halfRhombusSize = rhombusSize / 2;
        Path path = new Path();
        path.moveTo(x_center_points, y_center_points + halfRhombusSize);
        path.lineTo(x_center_points - halfRhombusSize, y_center_points);
        path.lineTo(x_center_points, y_center_points - halfRhombusSize);
        path.lineTo(x_center_points + halfRhombusSize, y_center_points);
        path.lineTo(x_center_points, y_center_points + halfRhombusSize);
        path.close();
        canvas.drawPath(path, paint);
    }
}
