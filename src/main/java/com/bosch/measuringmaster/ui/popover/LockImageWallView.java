package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.utils.Screen;

/**
* <br>
* Lock icon view that keeps track of the selected wall and its angle.
*
*/
public class LockImageWallView extends ImageView implements CenterableWidget {

    /*
     * INSTANCE ATTRIBUTES
     */
    private final CGPoint defaultCenter = new CGPoint();
    /**
     * Position set by the host layout, separate from the default center it can reset to.
     */
    private final CGPoint center = new CGPoint();
    private final CGPoint wallCenter = new CGPoint();

    private WallModel selectedWall;
    private double wallAngle;

    private Path path;

    /**
     * Half the thickness of the wall outline, so the drawn wall is twice this wide.
     */
    private final float wallWidth = Screen.dip2px(6);

    /*
     * PUBLIC METHODS
     */
    /**
     * Creates a new wall view instance.
     * 
     * @param context
     *            context instance
     */
    public LockImageWallView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Creates a new wall view instance.
     * 
     * @param context
     *            context instance
     * @param attrs
     *            attributes set
     */
    public LockImageWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Creates a new wall view instance.
     * 
     * @param context
     *            context instance
     * @param attrs
     *            attributes set
     * @param defStyle
     *            default style
     */
    public LockImageWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets selected wall for this view and invalidates the view when the wall or its
     * angle changes.
     * 
     * @param selectedWall
     */
    public void setSelectedWall(WallModel selectedWall) {
        // A null wall is ignored and the previous selection stays.
        if (selectedWall == null) {
            return;
        }
        double angle = Math.toDegrees(selectedWall.getWallArc());
        // Redraws only when the wall instance or its angle in degrees changes, avoiding needless
        // invalidation.
        if (selectedWall != this.selectedWall || angle != wallAngle) {
            this.selectedWall = selectedWall;
            wallAngle = angle;

            invalidate();
        }
    }

    /*
     * INSTANCE METHODS
     */
    private void init(Context context) {
        path = new Path();
        setImageResource(R.drawable.ic_popover_lock_open);
    }

    @Override
    public void setDefaultCenter(CGPoint cgPoint) {
        setDefaultCenter(cgPoint.x, cgPoint.y);
    }

    @Override
    public void setDefaultCenter(float x, float y) {
        defaultCenter.set(x, y);
    }

    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    @Override
    public void setCenter(CGPoint cgPoint) {
        setCenter(cgPoint.x, cgPoint.y);
    }

    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    @Override
    public CGPoint getCenter() {
        return center;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size comes from dimension resources and is only limited by the parent's
        // measure spec.
        int width = getContext().getResources().getDimensionPixelSize(
                R.dimen.popover_wall_view_width);
        int height = getContext().getResources().getDimensionPixelSize(
                R.dimen.popover_view_height);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(width, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        // Half of the shorter side minus an 8 dp margin; for 200 by 100 px the half-length is 50
        // px minus that margin.
        float wallLength = Math.min(width, height) / 2 - Screen.dip2px(8);
        // The path is built around the origin as a hexagon with pointed ends, ready to be
        // translated to wallCenter and rotated.
        path.moveTo(-wallLength, 0);
        path.lineTo(-wallLength + wallWidth, -wallWidth);
        path.lineTo(wallLength - wallWidth, -wallWidth);
        path.lineTo(wallLength, 0);
        path.lineTo(wallLength - wallWidth, wallWidth);
        path.lineTo(-wallLength + wallWidth, wallWidth);
        path.close();

        // Drawing center is the middle of the measured size.
        wallCenter.set(width / 2.0f, height / 2.0f);

        setMeasuredDimension(width, height);
    }

    @Override
    public View view() {
        return this;
    }

}
