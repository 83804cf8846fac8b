/*
 * Draws a horizontal color-palette scale for a thermal image. It shows 1024 thin color cells from
 * the palette chosen by the thermal metadata, with the minimum temperature label at the left and
 * the maximum at the right. Nothing is drawn until setGtcThermalData supplies data. The unit,
 * Fahrenheit or Celsius, comes from the app settings, which init reads only when the view's
 * context is an Activity.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.colorpalette.ColorPaletteMgr;
import com.bosch.measuringmaster.colorpalette.impl.ColorPaletteMgrImpl;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.GTCMetaDataContainer;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class CustomScaleView extends View {
    /**
     * Stored for callers; onDraw does not read it.
     */
    float screenScale;

    public float getScreenScale() {
        return screenScale;
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }

    DecimalFormat df;
    Path thermalFillPath;

    ColorPaletteMgr colorPaletteMgr;

    Paint labelThermalPaint;
    Paint tempThermalScalePaint;
    Paint textThermalPaint;

    /**
     * Channel arrays of the current palette, refetched on each draw. Each must hold at least 1024
     * entries, since every index up to 1023 is read.
     */
    int[] bluePixels;
    int[] greenPixels;
    int[] redPixels;


    private GTCMetaDataContainer gtcThermalData;

    protected AppSettings appSettings;

    public GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    public void setGtcThermalData(GTCMetaDataContainer gtcThermalData) {
        this.gtcThermalData = gtcThermalData;
    }

    public CustomScaleView(Context context) {
        super(context);
        colorPaletteMgr = new ColorPaletteMgrImpl();
        init();
    }

    public CustomScaleView(Context context, AttributeSet attrs){
        super(context, attrs);
        colorPaletteMgr = new ColorPaletteMgrImpl();
        init();
    }

    public CustomScaleView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        colorPaletteMgr = new ColorPaletteMgrImpl();
        init();
    }

    /**
     * The paints and the decimal format are built once here and reused by every onDraw. The cell
     * height follows the 15 dp text size of textThermalPaint.
     */
    private void init() {
        this.thermalFillPath = new Path();
        if (getContext() instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager((Activity) getContext()).getAppSettings();
        }

        df = new DecimalFormat("#.#");
        tempThermalScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempThermalScalePaint.setStyle(Paint.Style.FILL);

        textThermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textThermalPaint.setStyle(Paint.Style.FILL);

        textThermalPaint.setTextSize(Screen.dpToPx(15));

        labelThermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelThermalPaint.setStyle(Paint.Style.FILL);

        labelThermalPaint.setTextSize(Screen.dpToPx(10));        // size of the temperature value text
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // appSettings must have been set by init, since its temperature unit is read here.
        if (getGtcThermalData() != null) {
            df.setRoundingMode(RoundingMode.HALF_UP);

            ThermoMeasurementUnit thermalScaleUnit;
            if(appSettings.getTemperatureUnit()) {
                thermalScaleUnit = ThermoMeasurementUnit.FAHRENHEIT;
            }else{
                thermalScaleUnit = ThermoMeasurementUnit.CELSIUS;
            }

            String minValueStr = AppSettings.formatThermoMeasurement(getGtcThermalData().min, thermalScaleUnit, getContext(), false, false);
            String maxValueStr = AppSettings.formatThermoMeasurement(getGtcThermalData().max, thermalScaleUnit, getContext(), false, false);

            //cell size
            float itemSize = textThermalPaint.getTextSize();
            float drawItemWidth;    //width to draw color item
            float cellPadding = 5;
            int cellPaddingPx = Screen.dpToPx(cellPadding);
            // horizontal offset of the scale on each side
            float textPadding = (cellPadding - cellPadding / 4.0f) * itemSize;
            //Drawing itemsCount pixels
            int itemsCount = 1024;

            // Cells share the width left after the padding on both sides. For example, 45 px text
            // gives padding 3.75 × 45 = 168.75 px, so a 1080 px view has cells of (1080 − 337.5) /
            // 1024 ≈ 0.73 px.
            drawItemWidth = ((float)getWidth() - 2.0f * textPadding) / (float)itemsCount;

            //Color palette
            int ui8ColorPalletteIndex = getGtcThermalData().getUi8ColorPalletteIndex();

            // The arrays are fetched on every draw, so a changed palette index shows on the next
            // redraw.
            bluePixels = colorPaletteMgr.bluePixels(ui8ColorPalletteIndex);
            greenPixels = colorPaletteMgr.greenPixels(ui8ColorPalletteIndex);
            redPixels = colorPaletteMgr.redPixels(ui8ColorPalletteIndex);
            //Drawing color items
            for(int i=0; i<itemsCount; i++) {
                // Each cell is a filled rectangle one cell wide and itemSize tall at the top of
                // the view, colored from entry i of the three channel arrays.
                tempThermalScalePaint.setColor(Color.rgb(redPixels[i],greenPixels[i], bluePixels[i]));
                RectF item = MathUtils.CGRectMake(i*drawItemWidth + textPadding, 0, drawItemWidth, itemSize);
                thermalFillPath.rewind();
                thermalFillPath.addRect(item, Path.Direction.CW);
                canvas.drawPath(thermalFillPath, tempThermalScalePaint);
            }
            //Draw min/max temperature
            canvas.drawText(minValueStr, itemSize + cellPaddingPx, itemSize - cellPaddingPx, labelThermalPaint);
            // The maximum label starts after the last cell, offset by the label text size. Both
            // labels share the baseline itemSize minus the padding in px.
            canvas.drawText(maxValueStr, itemsCount*drawItemWidth + textPadding + labelThermalPaint.getTextSize(), itemSize - cellPaddingPx, labelThermalPaint);

        }

    }

}
