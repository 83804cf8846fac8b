/*
 * Draws the selected wall as a filled, outlined bar with pointed ends, centred in the view and
 * turned to the wall's angle. onMeasure settles the view size, rebuilds the bar path and records
 * its centre. onDraw then moves the canvas to that centre and rotates it by the wall angle plus an
 * offset picked from the device and screen rotation. setSelectedWall supplies the angle and asks
 * for a redraw when it changes. The two centre points only serve the CenterableWidget contract and
 * play no part in drawing.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

@SuppressWarnings("unused")
public class MenuDrawWallView extends View implements CenterableWidget {

    /**
     * Positions kept for the CenterableWidget contract. Each setter copies coordinates into these
     * fixed instances, and each getter returns the instance itself, so a caller holding one sees
     * later changes.
     */
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();

    /**
     * Midpoint of the measured area and the origin for drawing; it is set in onMeasure.
     */
    private final CGPoint wallCenter = new CGPoint();
    /**
     * Half the bar's thickness in pixels: the path runs from -wallWidth to +wallWidth across its
     * axis, so the drawn bar is twice this wide.
     */
    private final float wallWidth = Screen.dip2px(6f);
    private WallModel selectedWall;
    private WallLineModel selectedWallLine;
    /**
     * Wall angle in degrees, the unit Canvas.rotate takes.
     */
    private double wallAngle;
    private Paint paintFill;
    private Paint paintStroke;
    private Path path;
    /**
     * Orientation offset in degrees added to wallAngle. It is recomputed on each draw and keeps
     * its previous value when the screen angle matches none of the four handled cases.
     */
    double arc = 0;

    public MenuDrawWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MenuDrawWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuDrawWallView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Null is ignored, so the last wall stays drawn. The model's arc is in radians and is turned
     * into degrees. A redraw is requested only when the wall object or its angle differs; for
     * example, the same wall going from 0.5 rad to 1.0 rad (about 28.6° to 57.3°) still redraws.
     */
    public void setSelectedWall(WallModel selectedWall) {
        if (selectedWall == null)
            return;
        double wallAngle = Math.toDegrees(selectedWall.getWallArc());
        if (selectedWall != this.selectedWall || wallAngle != this.wallAngle) {
            this.selectedWall = selectedWall;
            this.wallAngle = wallAngle;
            invalidate();
        }
    }

    /**
     * Stores the line and redraws when the line or its angle changes, but leaves wallAngle
     * untouched. The drawn rotation therefore still comes from the last wall given to
     * setSelectedWall, and nothing is drawn until such a wall exists.
     */
    public void setSelectedWallLine(WallLineModel selectedWallLine) {
        if (selectedWallLine == null)
            return;
        double wallAngle = Math.toDegrees(selectedWallLine.getWallArc());
        if (selectedWallLine != this.selectedWallLine || wallAngle != this.wallAngle) {
            this.selectedWallLine = selectedWallLine;
            invalidate();
        }
    }

    /**
     * Sets up the shared path and the two paints: a thin dark grey outline and a blue fill, both
     * antialiased with round caps and joins.
     */
    private void init(Context context) {
        path = new Path();

        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setColor(0xFF505050);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(Screen.dip2px(1f));
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);

        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setColor(0xFF2898FC);
        paintFill.setStyle(Paint.Style.FILL);
        paintStroke.setStrokeWidth(Screen.dip2px(1f));
        paintFill.setStrokeCap(Paint.Cap.ROUND);
        paintFill.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void setDefaultCenter(CGPoint point) {
        setDefaultCenter(point.x, point.y);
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
    public void setCenter(CGPoint point) {
        setCenter(point.x, point.y);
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
    public View view() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a wall there is no angle to show, so the view stays empty.
        if (selectedWall == null) return;
        canvas.save();
        {
            // The path is built around (0,0), so moving the origin to the view centre and rotating
            // there spins the bar about its own middle.
            canvas.translate(wallCenter.x, wallCenter.y);

            // Picks an offset for the current screen rotation. The two branches map the same four
            // screen angles to different offsets; for example, screen 90 gives 0 in the first
            // branch and -90 in the second.
            if (DeviceUtils.getDeviceRotationAngle(getContext(), selectedWall.isFromFloorPlan())) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 0) {
                    arc = 90;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 90) {
                    arc = 0;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                    arc = 180;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                    arc = -90;
                }
            } else {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 0) {
                    arc = 0;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 90) {
                    arc = -90;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                    arc = 90;
                } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                    arc = -180;
                }
            }

            // With wallAngle 30 and arc -90 the bar is drawn at -60 degrees. The fill is drawn
            // first so the outline stays visible on top.
            canvas.rotate((float) wallAngle + (float) arc);
            canvas.drawPath(path, paintFill);
            canvas.drawPath(path, paintStroke);
        }
        // Restores the untranslated, unrotated canvas for any drawing that follows.
        canvas.restore();
    }

    /**
     * Starts from the dimension resources as the preferred size. EXACTLY takes the parent's size,
     * AT_MOST caps the preferred size, and UNSPECIFIED keeps it. The path and centre depend on the
     * final size, so both are rebuilt on every measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
        // adjust dimensions
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, wSize);
        }
        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, hSize);
        }

        path.reset();
        // Half-length of the bar: half the shorter side less an 8dp margin. The halving is integer
        // division, so a 101px side gives 50.
        float len = Math.min(width, height) / 2 - Screen.dip2px(8f);
        float px = -len;
        float f = wallWidth;
        // Example: for a 200x100 view, with 8dp as 16px and wallWidth as 12px, len is 34. The
        // points are (-34,0), (-22,-12), (22,-12), (34,0), (22,12), (-22,12), giving a six-sided
        // bar 68px long and 24px thick with pointed ends.
        path.moveTo(px, 0);
        path.lineTo(px + f, -f);
        path.lineTo(len - f, -f);
        path.lineTo(len, 0);
        path.lineTo(len - f, f);
        path.lineTo(px + f, f);
        path.close();
        wallCenter.set(width / 2f, height / 2f);
        setMeasuredDimension(width, height);
    }

}
