/*
 * Circular magnifier for a floor plan. It inflates the magnifier layout in init, so planView
 * exists from construction, and the setters forward action mode, measure mode and plan to it. It
 * uses the same placement rule, translation offset and circular clip and background scheme as the
 * picture magnifier. Position updates move the view through its margins.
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
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.CGVector;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.utils.MathUtils;

public class MagnifierView extends FrameLayout{

    private Path clipPath;
    private Paint paint;
    private int height;
    private int width;

    PlanModel plan;
    PlanBaseView planView;

    public MagnifierView(Context context) {
        super(context);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * planView is bound in init, so these forwarders need no null checks.
     */
    public void setActionMode(PlanActionMode mode){
        planView.setActionMode(mode);
    }
    public void setMeasureMode(MeasureMode mode){
        planView.setMeasureMode(mode);
    }
    public void setPlan(PlanModel model){
        plan = model;
        planView.setPlan(plan);
        planView.setDisplayMode(DisplayMode.Magnifier);
    }

    /**
     * Left-edge example with width 100 (radius 110): a touch at (40, 300) first gives dx about
     * 77.8, but 40 - 77.8 < 50. So dx becomes -10, which is not positive, so dy takes the full
     * 110. Because 300 - 110 >= 50, the lens centre ends at (50, 190), straight above the touch.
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
        if((ty - dy) < this.width /2){
            dy = ty - this.width /2;
        }
        float dx = (float)(dy > 0 ? Math.sqrt(radius2 - dy*dy) : radius);

        if((tx - dx) < this.width /2){
            dx = tx - this.width /2;
            dy = (float)(dx > 0 ? Math.sqrt(radius2 - dx*dx) : radius);
            if((ty - dy) < this.width /2){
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
        this.setCenter((int)cx, (int)(cy + offsety));
    }

    /**
     * The final 4 is passed unchanged to setScreenScale; the caller's tx and ty refer to the
     * lens's top-left corner.
     */
    public void setTranslation(float scale, float angle, float tx, float ty) {
        float offset = width / 2;

        tx += offset;
        ty += offset;

        planView.setScreenScale(scale, 4);
        planView.setTranslation(angle, tx, ty);
    }

    private void init(Context context){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe0ebf7);

        LayoutInflater.from(context).inflate(R.layout.magnifier, this);

        BitmapDrawable drawable = ((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.ol_magnifier));
        this.height = drawable.getBitmap().getHeight();
        this.width = drawable.getBitmap().getWidth();

        planView = (PlanBaseView)this.findViewById(R.id.plan_base_view);
        this.setWillNotDraw(false);
    }

    private void setCenter(int cx, int cy){
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ((ViewGroup.MarginLayoutParams)this.getLayoutParams()).setMargins(cx - this.width /2, cy - this.height /2, 0, 0);
            this.requestLayout();
        }
    }

    private float lastRadius;

    /**
     * The path is built once, because width / 2 never changes after init.
     */
    private void updateClipPath(float radius){
        if(lastRadius != radius){
            lastRadius = radius;
            clipPath.rewind();
            clipPath.addCircle(radius, radius, radius - 7.0f, Path.Direction.CW);
            clipPath.close();
            planView.setClipPath(clipPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }

    /**
     * Children are measured with the width and height specs swapped, then the measured values are
     * swapped back. The final width therefore follows widthMeasureSpec and the final height
     * follows heightMeasureSpec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
