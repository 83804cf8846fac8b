/*
 * Circular magnifier overlay that shows a picture or thermo image under the user's finger.
 * setPicture or setThermoPicture inflates the matching layout and puts the hosted view into
 * Magnifier display mode. setPosition moves the lens beside the touch point by changing this
 * view's margins. setTranslation pans and scales the hosted view so the touched spot appears at
 * the lens centre. One circular path, built on the first setPosition, clips the hosted view and
 * fills the lens background. The lens size comes from the ol_magnifier bitmap read in init.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.CGVector;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.utils.MathUtils;

/**
 * Either hosted view may be null, so every forwarding method checks both.
 */
public class GLMMagnifierView extends FrameLayout{

    private Path clipPath;
    private Paint paint;
    private int height;
    private int width;

    PictureModel pictureModel;
    PictureBaseView pictureView;

    ThermoModel thermoModel;
    ThermoBaseView thermoPictureView;

    public GLMMagnifierView(Context context) {
        super(context);
        init(context);
    }

    public GLMMagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GLMMagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActionMode(PlanActionMode mode){
        if(pictureView !=null) {
            pictureView.setActionMode(mode);
        }
        if(thermoPictureView !=null) {
            thermoPictureView.setActionMode(mode);
        }
    }

    /**
     * Inflates the picture layout into this frame and binds the model; call it before the first
     * setPosition, because the clip path is handed only to views that exist when it is built.
     */
    public void setPicture(PictureModel model, Context context){
        LayoutInflater.from(context).inflate(R.layout.magnifier_glm, this);

        pictureModel = model;
        pictureView = (PictureBaseView)this.findViewById(R.id.picture_base_view);
        pictureView.setPlan(pictureModel);
        pictureView.setDisplayMode(DisplayMode.Magnifier);
    }

    public void setThermoPicture(ThermoModel model, Context context){
        LayoutInflater.from(context).inflate(R.layout.magnifier_thermo, this);

        thermoModel = model;
        thermoPictureView = (ThermoBaseView)this.findViewById(R.id.thermo_picture_base_view);
        thermoPictureView.setThermo(thermoModel);
        thermoPictureView.setDisplayMode(DisplayMode.Magnifier);
    }


    /**
     * The lens centre sits one radius (60 plus half the bitmap width) up and left of the touch, at
     * 45 degrees, and is pushed inward near the top or left edge. Example with width 100: radius
     * 110, angle_r about 77.8; a touch at (300, 60) gives 60 - 77.8 < 50, so dy = 10 and dx =
     * sqrt(12100 - 100), about 109.5, and the lens centre lands at (190, 50).
     */
    public void setPosition(float cx, float cy) {
        final float radius = 60 + this.width / 2;
        final float radius2 = radius * radius;
        final float angle_r = (float)(radius * 0.7071067811865476);

        float tx = cx;
        float ty = cy;

        float offsety = 0;

        ty -= offsety;

        float dy = angle_r;
        // Caps dy so the lens centre stays at least half a width below the top.
        if((ty - dy) < this.width /2){
            dy = ty - this.width /2;
        }
        // A dy of zero or less puts the lens level with or below the touch, so the whole radius
        // goes sideways.
        float dx = (float)(dy > 0 ? Math.sqrt(radius2 - dy*dy) : radius);

        if((tx - dx) < this.width /2){
            dx = tx - this.width /2;
            dy = (float)(dx > 0 ? Math.sqrt(radius2 - dx*dx) : radius);
            if((ty - dy) < this.width /2){
                // Near both edges, the vector from the top-edge limit is passed to
                // MathUtils.CGVectorWithLength with the radius; a zero vector falls back to the
                // 45-degree diagonal.
                CGVector v = CGVector.Make(dx, ty - this.width /2);
                if(v.dx == 0 && v.dy == 0){
                    v = CGVector.Make(angle_r, angle_r);
                }else{
                    MathUtils.CGVectorWithLength(v, radius);
                }
                dx = (float)v.dx;
                dy = (float)v.dy;

            }
        }

        this.updateClipPath(this.width /2);
        cx = tx - dx;
        cy = ty - dy;
        // The centre is truncated to int pixels before it becomes margins.
        this.setCenter((int)cx, (int)(cy + offsety));
    }

    /**
     * Adding half the width shifts the target point to the lens centre instead of its top-left
     * corner.
     */
    public void setTranslation(float scale, float angle, float tx, float ty) {
        float offset = width / 2;

        tx += offset;
        ty += offset;

        if (pictureView !=null) {
            pictureView.setScreenScale(scale, 4);
            pictureView.setTranslation(angle, tx, ty);
        }

        if(thermoPictureView !=null) {
            thermoPictureView.setScreenScale(scale, 4);
            thermoPictureView.setTranslation(angle, tx, ty);
        }
    }

    private void init(Context context){
        // Forces software rendering for this view on API levels above Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe0ebf7);
        BitmapDrawable drawable = ((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.ol_magnifier));
        this.height = drawable.getBitmap().getHeight();
        this.width = drawable.getBitmap().getWidth();
        // ViewGroups skip onDraw by default, and onDraw paints the lens background here.
        this.setWillNotDraw(false);
    }

    /**
     * Only moves the view when its layout params support margins; otherwise the call does nothing.
     */
    private void setCenter(int cx, int cy){
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ((ViewGroup.MarginLayoutParams)this.getLayoutParams()).setMargins(cx - this.width /2, cy - this.height /2, 0, 0);
            this.requestLayout();
        }
    }

    private float lastRadius;

    /**
     * lastRadius starts at 0, so the first call always builds the circle; later calls with the
     * same radius return early. The circle is inset 7 pixels from the half width.
     */
    private void updateClipPath(float radius){
        if(lastRadius != radius){
            lastRadius = radius;
            clipPath.rewind();
            clipPath.addCircle(radius, radius, radius - 7.0f, Path.Direction.CW);
            clipPath.close();
            if(pictureView !=null) {
                pictureView.setClipPath(clipPath);
            }
            if(thermoPictureView !=null) {
                thermoPictureView.setClipPath(clipPath);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so this fill lies under the hosted view.
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }
}
