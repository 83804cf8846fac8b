/*
 * Draws a thermal image by painting a 160-by-120 grid of temperature readings as 4-pixel cells
 * into a new 640-by-480 offscreen bitmap, then fits that bitmap to the display. Each cell's colour
 * comes from a palette chosen by the data's palette index. Callers supply the readings and a
 * PictureModel through drawThermalImageDrawing, and a pan and zoom through setTranslation; onDraw
 * does the rest each time the view is drawn. While painting, the positions of the first hot and
 * cold cells are recorded into the PictureModel. The finished bitmap may get rounded corners and,
 * for PDF export, a watermark, and is passed to the UpdateDrawingImage callback.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.colorpalette.ColorPaletteMgr;
import com.bosch.measuringmaster.colorpalette.impl.ColorPaletteMgrImpl;
import com.bosch.measuringmaster.model.GTCMetaDataContainer;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ThermalDrawingView extends PictureDrawView {

    Paint thermalPaint;
    Paint tempThermalScalePaint;
    Paint textThermalPaint;
    Path fillPath;
    String minTempValue,centerTempValue, maxTempValue;
    DecimalFormat df;
    /**
     * Palette channel tables, reloaded on every draw; a cell's index picks the same position in
     * all three.
     */
    int[] redPixels, greenPixels, bluePixels;
    private Context mContext;
    /**
     * Pan and zoom applied before the fit-to-screen transform; this scale field starts at 0 until
     * setTranslation is called.
     */
    private float translationScale;
    protected float translationDx, translationDy;
    PictureModel pictureModel;
    boolean _mustDraw;
    private GTCMetaDataContainer gtcThermalData;
    UpdateDrawingImage updateDrawingImage;
    Bitmap bitmap;
    /**
     * When true, each drawn bitmap gets the watermark overlay before display.
     */
    boolean isFromPDFExport;

    /**
     * Receives the final bitmap after each draw, so other code can reuse exactly what was shown.
     */
    public interface UpdateDrawingImage {
        public void drawUpdatedThermalImage(Bitmap thermalImage);
    }

    public void setUpdateDrawingImage(UpdateDrawingImage updateDrawingImage) {
        this.updateDrawingImage = updateDrawingImage;
    }

    public void setPictureModel(PictureModel pictureModel) {
        this.pictureModel = pictureModel;
    }

    public void setIsFromPdfExport(boolean isFromPdfExport) {
        this.isFromPDFExport = isFromPdfExport;
    }

    @Override
    public float getTranslationDx() {
        return translationDx;
    }

    @Override
    public void setTranslation(float translationScale, float translationDx, float translationDy) {
        this.translationScale = translationScale;
        this.translationDx = translationDx;
        this.translationDy = translationDy;
    }

    @Override
    public void setPlan(PictureModel plan) {
        super.setPlan(plan);
    }

    @Override
    public GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    @Override
    public void setGtcThermalData(GTCMetaDataContainer gtcThermalData) {
        this.gtcThermalData = gtcThermalData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ThermalDrawingView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ThermalDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ThermalDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Shared by all constructors; creates the paints and the reusable path once, so drawing does
     * not allocate them per cell.
     */
    private void init() {
        fillPath = new Path();
        df = new DecimalFormat("#.#");
        thermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thermalPaint.setStyle(Paint.Style.FILL);
        tempThermalScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempThermalScalePaint.setStyle(Paint.Style.FILL);
        textThermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textThermalPaint.setStyle(Paint.Style.FILL);
        textThermalPaint.setTextSize(30f);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws first, so the thermal image is painted over whatever it drew.
        super.onDraw(canvas);
        drawThermalImage(canvas);
    }


    /**
     * Only stores the inputs without requesting a redraw; pictureModel must be non-null whenever
     * thermal data is set, because drawing writes labels and spot positions into it.
     */
    public void drawThermalImageDrawing(PictureModel gtcPictureModel, GTCMetaDataContainer gtcThermalData){
        setGtcThermalData(gtcThermalData);
        pictureModel = gtcPictureModel;
    }

    private void drawThermalImage(Canvas aCanvas) {
        int iReferenceWidth = 0;
        int iReferenceHeight = 0;
        Point point = new Point();
        RectF cgRect;
        DeviceUtils.getDisplaySizeBasedOnOrientation(mContext, point);
        int deviceWidth = point.x;
        int deviceHeight = point.y;

        // 160 by 120 readings at 4 pixels per cell fill exactly this 640 by 480 reference area.
        iReferenceWidth=640;
        iReferenceHeight=480;
        cgRect = new RectF(0.0f, 0.0f, iReferenceWidth, iReferenceHeight);
        float fMultiplyScreenRect1 = 0;
        float fMultiplyScreenRect2 = 0;

        // On landscape-headed tablets the reported width and height are swapped relative to the
        // image, so the factors use the opposite axes.
        if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
            fMultiplyScreenRect1 = deviceHeight / (float) iReferenceWidth;
            fMultiplyScreenRect2 = deviceWidth / (float) iReferenceHeight;
        } else {
            fMultiplyScreenRect1 = deviceWidth / (float) iReferenceWidth;
            fMultiplyScreenRect2 = deviceHeight / (float) iReferenceHeight;
        }

        // Pan and zoom go on first, so the fit transforms below are applied inside them.
        aCanvas.translate(translationDx, translationDy);
        aCanvas.scale(translationScale, translationScale);
        int width = 640;
        int height = 480;
        // The cells are painted into this bitmap, not the view canvas, so the whole image can be
        // post-processed before it is shown.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (null != getGtcThermalData()) {
            df.setRoundingMode(RoundingMode.HALF_UP);
            pictureModel.setGtcMinTempValueLabel(getGtcThermalData().min);
            pictureModel.setGtcMaxTempValueLabel(getGtcThermalData().max);
            pictureModel.setGtcCenterTempValueLabel(getGtcThermalData().center);

            int ui8ColorPalletteIndex = getGtcThermalData().getUi8ColorPalletteIndex();
            ColorPaletteMgr colorPaletteMgr = new ColorPaletteMgrImpl();

            /*restore solid pixels*/
            bluePixels = colorPaletteMgr.bluePixels(ui8ColorPalletteIndex);
            greenPixels = colorPaletteMgr.greenPixels(ui8ColorPalletteIndex);
            redPixels = colorPaletteMgr.redPixels(ui8ColorPalletteIndex);
            // Portrait scales by the width factor and centres vertically. Example: a width of 1080
            // gives a factor of 1.6875 and an image height of 810, so with a height of 1920 the
            // offset is 960 - 405 = 555.
            if (!DeviceUtils.isLandscape(getContext())) {

                float fEllipseYOrigin;
                if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                    fEllipseYOrigin = (deviceWidth / 2 - iReferenceHeight * fMultiplyScreenRect1 / 2);
                    aCanvas.translate(0, fEllipseYOrigin);
                } else {
                    fEllipseYOrigin = (deviceHeight / 2 - iReferenceHeight * fMultiplyScreenRect1 / 2);
                    aCanvas.translate(0, fEllipseYOrigin);
                }
                aCanvas.scale(fMultiplyScreenRect1, fMultiplyScreenRect1);
            } else {
                // Landscape shifts right by the action bar height and scales so the 480 rows fill
                // the display height.
                aCanvas.translate(DeviceUtils.getActionBarHeight(), 0);
                aCanvas.scale(fMultiplyScreenRect2, fMultiplyScreenRect2);

            }
            //iterating for heights
            for (int x = getGtcThermalData().yOffset; x < (120 - getGtcThermalData().yOffset); x++) {
                //iterating for width
                for (int y = getGtcThermalData().xOffset; y < (160 - getGtcThermalData().xOffset); y++) {

                    // x walks rows and y walks columns; the offsets trim the same number of cells
                    // from both ends, so yOffset 2 keeps rows 2 to 117.
                    float idx = getGtcThermalData().thermalValues[x][y];

                    //scale the value between min and max onto palette index 0..1023
                    idx -= getGtcThermalData().min;
                    // Example: with min 20 and max 30, a reading of 25 gives 5 * 1023 / 10 =
                    // 511.5, rounded to 512. If max equals min, 0/0 is NaN and Math.round turns it
                    // into 0.
                    int index = Math.round(idx * 1023.0f / (getGtcThermalData().max - getGtcThermalData().min));
                    thermalPaint.setColor(Color.rgb(redPixels[index], greenPixels[index], bluePixels[index]));

                    // Rewind clears the previous cell's rectangle but keeps the path's storage for
                    // reuse.
                    fillPath.rewind();

                    // Column y maps to horizontal pixels and row x to vertical ones, at 4 pixels
                    // per reading.
                    float xCGRect = (4 * y);
                    float yCGRect = (4 * x);

                    fillPath.addRect(MathUtils.CGRectMake(cgRect.left + xCGRect, cgRect.top + yCGRect, 4, 4),
                            Path.Direction.CW);

                    canvas.drawPath(fillPath, thermalPaint);

                    //store hot spot value into pictureModel
                    if ((getGtcThermalData().thermalValues[x][y] == getGtcThermalData().max) &&
                            getGtcThermalData().isHotSpotEnabled() && !pictureModel.isHotSpot()) {
                        // Only the first cell in row-by-row order that equals max is recorded.
                        // Because the flag stays set on the model, later draws keep that position.
                        // The coordinates are the cell's top-left corner in bitmap pixels.
                        pictureModel.setHotSpot(true);
                        pictureModel.setHotSpotX(cgRect.left + xCGRect);
                        pictureModel.setHotSpotY(cgRect.top + yCGRect);
                    }

                    //store cold spot value into pictureModel
                    if ((getGtcThermalData().thermalValues[x][y] == getGtcThermalData().min) &&
                            getGtcThermalData().isColdSpotEnabled() && !pictureModel.isColdSpot()) {
                        // Same rule as the hot spot, applied to the first cell equal to min.
                        pictureModel.setColdSpot(true);
                        pictureModel.setColdSpotX(cgRect.left + xCGRect);
                        pictureModel.setColdSpotY(cgRect.top + yCGRect);
                    }

                    //store center spot value into pictureModel
                    if (getGtcThermalData().isCenterSpotEnabled()) {
                        pictureModel.setCenterSpot(true);
                    }
                }
            }
            thermalPaint.setAntiAlias(true);

        }
        if(null!=getGtcThermalData()) {
            // Rounded corners are added only when both offsets trim a border.
            if (getGtcThermalData().xOffset > 0 && getGtcThermalData().yOffset > 0) {
                Bitmap roundedBitmap = createRoundedEdgesForThermalImage(bitmap);
                if (isFromPDFExport) {
                    roundedBitmap = createWatermarkOverlayOnBitmap(roundedBitmap);
                }
                // Drawn at the origin of the transformed canvas, so the translations and scales
                // above place and size it.
                aCanvas.drawBitmap(roundedBitmap, 0, 0, thermalPaint);
                if (null != updateDrawingImage) {
                    updateDrawingImage.drawUpdatedThermalImage(roundedBitmap);
                }
            } else {
                if (isFromPDFExport) {
                    bitmap = createWatermarkOverlayOnBitmap(bitmap);
                }
                aCanvas.drawBitmap(bitmap, 0, 0, thermalPaint);
                if (null != updateDrawingImage) {
                    updateDrawingImage.drawUpdatedThermalImage(bitmap);
                }
            }
        }
    }

    /**
     * Copies bmp into a new bitmap of the same size and config, then draws the faded, resized logo
     * centred horizontally and 3 pixels above the bottom edge; the input bitmap is not drawn on.
     */
    public Bitmap createWatermarkOverlayOnBitmap(Bitmap bmp) {
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_watermark_logo);
        Bitmap icon = BitmapUtils.makeTransparent(logo, 85);
        icon = BitmapUtils.getResizedBitmap(icon, 200, 45);

        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmp, new Matrix(), null);

        // Example: a 640-wide image with a 200-wide icon puts the icon's left edge at 220.
        canvas.drawBitmap(icon, (bmp.getWidth() - icon.getWidth()) / 2, bmp.getHeight() - icon.getHeight() - 3, new Paint());
        return result;
    }

    /**
     * Paints an opaque rounded rectangle over the area left after trimming the offsets, then
     * SRC_IN copies the original only where that shape is. The trimmed border and the rounded
     * corners therefore come out transparent.
     */
    public Bitmap createRoundedEdgesForThermalImage(Bitmap originalBitmap) {
        Bitmap output = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        int x = getGtcThermalData().xOffset * 4;
        int y = getGtcThermalData().yOffset * 4;
        int color= ContextCompat.getColor(mContext, R.color.rounded_edge);
        final Paint paint = new Paint();
        // Example: xOffset 5 gives x = 20, so the kept area runs from 20 to 620 horizontally.
        final Rect clipRect = new Rect(x, y, 640 - x, 480 - y);
        final RectF rectF = new RectF(clipRect);
        final float roundPx = Screen.dpToPx(8);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source and destination rectangles are the same, so the pixels are copied without
        // scaling.
        canvas.drawBitmap(originalBitmap, clipRect, clipRect, paint);

        return output;
    }
}
