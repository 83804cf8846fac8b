/*
 * Fills the view with a repeating grid tile and moves and scales the view itself so the grid
 * follows a pan and zoom. The tile size comes from the density value and the unit in app settings.
 * setScale stores density, zoom and offset, and changes only the view's translation, pivot and
 * scale unless the density changed. onDraw builds the tile paint on demand through
 * createGridPattern and drawGridPattern, and setting paintGridPattern to null forces a rebuild on
 * the next draw. Settings are read, and the listener registered while attached, only when the view
 * was created with an Activity context.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;

public class PlanGridView extends View implements AppSettings.OnSettingsChangedListener {

    /**
     * When paintGridPattern is null the tile is rebuilt in the next onDraw; paintLine is the one
     * stroke paint reused for every grid line.
     */
    private Paint paintGridPattern, paintLine;

    private AppSettings appSettings;

    /**
     * The largest power of two not above scale, e.g. scale 3 gives 2 and scale 0.3 gives 0.25.
     */
    private double logScale;

    private float scale;
    /**
     * Unit-dependent multiplier of the tile side, set by updateGridScale; 1 for meters.
     */
    private float scaleFactor;

    private float dx, dy;

    /**
     * Tile side is 1000 / screenScale * scaleFactor pixels, so 15 in meters gives about 66.7.
     */
    private float screenScale = 15f;

    public PlanGridView(Context context) {
        super(context);
        init(context);
    }

    public PlanGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void onSettingsChanged(AppSettings appSettings) {
        updateGridScale(appSettings);
    }

    /**
     * Only a density change clears the tile; zoom and pan just adjust view transform properties,
     * so gestures cause no bitmap work.
     */
    public void setScale(float dpi, float scale, float dx, float dy) {
        if (this.screenScale !=  dpi) {
            this.screenScale = dpi;
            this.paintGridPattern = null;
            invalidate();
        }
        if (this.scale != scale || this.dx != dx || this.dy != dy) {
            if (this.scale != scale) {
                // The zero guard keeps log2 away from 0. Example: scale 3 gives log2 about 1.58,
                // floor 1, exp2(1) = 2.
                if (scale != 0) this.logScale = exp2(Math.floor(log2(scale)));
                this.scale = scale;
            }
            if (this.scale != 0){
                // factor lies in [1, 2), e.g. scale 3 over logScale 2 is 1.5, so the drawn grid
                // stretches at most twofold before the next power of two takes over.
                double factor = scale / logScale;
                double outsideFactor = (1000f / screenScale) * scaleFactor * this.scale;
                // baseMeasure works out to tile side times factor, the on-screen tile period;
                // translating by the offset modulo that period keeps the shift within one tile
                // while the pattern looks continuous.
                float baseMeasure = (float) (outsideFactor / logScale);
                this.dx = dx;
                this.dy = dy;
                setTranslationX(this.dx % baseMeasure);
                setTranslationY(this.dy % baseMeasure);
                // Pivot at the top-left so scaling grows from the origin and the translation stays
                // in the same pixel units as dx and dy.
                setPivotX(0);
                setPivotY(0);
                setScaleX((float) factor);
                setScaleY((float) factor);
            }
        }
    }

    private Paint createGridPattern() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        // In the layout editor a plain fill paint without shader is returned.
        if (isInEditMode()) return p;

        float minSize = (1000f / screenScale) * scaleFactor;
        Bitmap gridImage = Bitmap.createBitmap((int) minSize, (int) minSize,
                Bitmap.Config.ARGB_8888);
        final float delta = gridImage.getWidth();
        drawGridPattern(delta, gridImage);
        BitmapShader bitmapShader = new BitmapShader(gridImage, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        // The bitmap side is the truncated tile size, so the local matrix stretches it back to the
        // exact period; e.g. 66.67 over 66 scales by about 1.01.
        m.preScale(minSize / delta, minSize / delta);
        bitmapShader.setLocalMatrix(m);
        p.setShader(bitmapShader);
        p.setAlpha(128);
        return p;
    }

    /**
     * Nine fine lines each way at the tenths, a line at the half that overdraws the fifth fine
     * line in another colour, and lines along the top and left edges; since the tile repeats,
     * those edges form the major lines between tiles.
     */
    private void drawGridPattern(float width, Bitmap backingBitmap) {
        Canvas c = new Canvas(backingBitmap);
        float deltaGridSm = width / 10f;
        float deltaLeftTop = deltaGridSm + 0.25f;
        c.drawColor(0xC0F8F8F8);
        paintLine.setStrokeWidth(0.5f);
        paintLine.setColor(0xffd0d0d0);
        for (float delta = deltaLeftTop; delta < width; delta += deltaGridSm) {
            c.drawLine(0.25f, delta, width, delta, paintLine); // - Horizontal
            c.drawLine(delta, 0.25f, delta, width, paintLine); // | Vertical
        }
        paintLine.setColor(0xffc0c0c0);
        float start = width /2f + 0.25f;
        c.drawLine(0.0f, start, width, start, paintLine);
        c.drawLine(start, 0.0f, start, width, paintLine);
        paintLine.setColor(0xffa0a0a0);
        c.drawLine(0.0f, 0.25f, width, 0.25f, paintLine);  // - Horizontal
        c.drawLine(0.25f, 0.0f, 0.25f, width, paintLine); // | Vertical
    }

    /**
     * Doubles once per whole unit of the exponent and inverts for negatives, e.g. -2 gives 4 then
     * 0.25; setScale passes only floored values.
     */
    private double exp2(double exponent) {
        double result = 1;
        double sign = exponent >= 0 ? 1 : -1;
        for (double i = 1; i <= Math.abs(exponent); i++) {
            result = result * 2;
        }
        result = sign >= 0 ? result : (1f / result);
        return result;
    }

    private void init(Context context) {
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(1.0f);

        // Without an Activity context appSettings stays null, so no listener is added when
        // attached.
        if (context instanceof Activity)
        {
            appSettings = MeasuringMasterApp
                    .getSettingsManager((Activity) context).getAppSettings();
            updateGridScale(appSettings);
        }
    }

    private double log2(float value) {
        return Math.log(value) / Math.log(2d);
    }

    /**
     * Inch and fractional inch share one case, feet and feet-fraction another, yards use their own
     * factor, and every other unit keeps the meter tile.
     */
    private void updateGridScale(AppSettings appSettings) {
        Unit unit = appSettings.getUnit();
        if (unit.equals(Unit.yd)) {
            scaleFactor = (float) (1 / (unit.getFactor() * 1e3));
        } else if (unit.equals(Unit.in) || unit.equals(Unit.fractin)) {
            scaleFactor = (float) (1 / (Unit.in.getFactor() * 20));
        } else if (unit.equals(Unit.ft) || unit.equals(Unit.ftfractin)) {
            scaleFactor = (float) (1 / (Unit.ft.getFactor() * 4 * 100));
        } else {
            // Default Meter
            scaleFactor = 1;
        }
        // Clearing the paint makes the next onDraw rebuild the tile at the new size; invalidate is
        // posted to the UI thread whatever thread calls this.
        paintGridPattern = null;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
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
        if (paintGridPattern == null) paintGridPattern = createGridPattern();
        // drawPaint fills the whole canvas with the repeating shader.
        canvas.drawPaint(paintGridPattern);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
