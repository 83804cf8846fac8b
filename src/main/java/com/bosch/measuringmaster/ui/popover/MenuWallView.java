/*
 * Lays out a center widget and six satellite widgets, all supplied by subclasses, in a pattern
 * turned by the selected wall's angle and by screen or device rotation. onMeasure computes each
 * widget's center and the view size; onLayout then places every widget at its center. While a
 * field is being edited, widgets get default centers near the top-left corner, and the edited
 * field animates there and back. The editing flags are shared between the two passes and are reset
 * on detach.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

/********
 * Popup menu for wall editing
 */
public abstract class MenuWallView extends MenuValueView {

	public MenuWallView(Context context, String title) {
		super(context, title);
	}
	
	public MenuWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuWallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Chooses which rotation table onMeasure applies.
	 */
	private boolean typeQuickSketch;
	
	public boolean isTypeQuickSketch() {
		return typeQuickSketch;
	}

	public void setTypeQuickSketch(boolean typeQuickSketch) {
		this.typeQuickSketch = typeQuickSketch;
	}

    /**
     * Re-layout so the new wall's angle is measured.
     */
    @Override
    public void setSelectedWall(WallModel model) {
        super.setSelectedWall(model);
        requestLayout();
    }

    /**
     * Editing state read by onMeasure and positionChild; mIsEditingFieldMoved makes each animation
     * run only once.
     */
    private boolean mIsEditing;
    private MenuValueField mEditingField;
    private boolean mIsEditingFieldMoved;

    @Override
    protected void onStartEditing(int index) 
    {
    		// The next measure pass switches to default centers, and the next layout animates this
    		// field to its default.
    		mIsEditing = true;
        mEditingField = getValueField(index);
        super.onStartEditing(index);
    }

    @Override
    protected void onEndEditing() {
    		mIsEditing = false;
        super.onEndEditing();
    }

	@Override
	protected int getValuesPadding() {
		return 0;
	}

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        mIsEditingFieldMoved = false;
        mEditingField = null;
        mIsEditing = false;
    }

    /**
     * Puts the widget's top-left corner 4dp in from the origin: an 80x40 px widget with 4dp of 8
     * px gets center (48, 28).
     */
    private void setDefaultCenter(CenterableWidget satellite) {
        float childHalfWidth = satellite.view().getMeasuredWidth() / 2f;
        float childHalfHeight = satellite.view().getMeasuredHeight() / 2f;
        float padding = Screen.dip2px(4);
        satellite.setDefaultCenter(childHalfWidth + padding, childHalfHeight + padding);
    }

    private void positionChild(CenterableWidget satellite) {
        float childHalfWidth = satellite.view().getMeasuredWidth() / 2f;
        float childHalfHeight = satellite.view().getMeasuredHeight() / 2f;
        float cx = satellite.getCenter().x - childHalfWidth;
        float cy = satellite.getCenter().y - childHalfHeight;
        float defCX = satellite.getDefaultCenter().x - childHalfWidth;
        float defCY = satellite.getDefaultCenter().y - childHalfHeight;
        // This is the first layout after editing starts: the field jumps to its ring position and
        // animates to its default.
        if (mIsEditing && !mIsEditingFieldMoved && satellite == mEditingField) {
            mIsEditingFieldMoved = true;
            translate(satellite, cx, cy, defCX, defCY);
        } else if (!mIsEditing && mIsEditingFieldMoved && satellite == mEditingField) {
            translate(satellite, defCX, defCY, cx, cy);
            mIsEditingFieldMoved = false;
            mEditingField = null;
        } else if (satellite != mEditingField) {
            satellite.view().setX(cx);
            satellite.view().setY(cy);
        }
    }

    private void translate(CenterableWidget satellite, float x0, float y0, float x, float y) {
        satellite.view().setX(x0);
        satellite.view().setY(y0);
        satellite.view().animate().setDuration(TRANSLATE_DURATION)
                .setInterpolator(TRANSLATE_INTERPOLATOR)
                .x(x).y(y);
    }

    protected abstract CenterableWidget getCenterWidget();

    protected abstract CenterableWidget getSateliteWidget1();

    protected abstract CenterableWidget getSateliteWidget2();

    protected abstract CenterableWidget getSatliteWidget3();

    protected abstract CenterableWidget getSatliteWidget4();

    protected abstract CenterableWidget getSatliteWidget5();

    protected abstract CenterableWidget getSatliteWidget6();

    /**
     * The smaller of satellites 1 and 2 sets the size used for every satellite offset.
     */
    private int getWidthFields() {
        return Math.min(getSateliteWidget1().view().getMeasuredWidth(), getSateliteWidget2().view().getMeasuredWidth());
    }

    private int getHeightFields() {
        return Math.min(getSateliteWidget1().view().getMeasuredHeight(), getSateliteWidget2().view().getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A spec of 0 is UNSPECIFIED, so each child takes its preferred size before measured sizes
        // are read.
        measureChildren(0, 0);
        super.onLayout(changed, left, top, right, bottom);
        positionChild(getCenterWidget());
        positionChild(getSateliteWidget1());
        positionChild(getSateliteWidget2());
        positionChild(getSatliteWidget3());
        positionChild(getSatliteWidget4());
        positionChild(getSatliteWidget5());
        positionChild(getSatliteWidget6());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(0, 0);

        float centerXPosition =  getCenterWidget().view().getMeasuredWidth() / 2f;
        float centerYPosition =  getCenterWidget().view().getMeasuredHeight() / 2f;
        double rotationAngle = 0;

        int widthSatellite = getWidthFields();
        int heightSatellite = getHeightFields();
        
        float offsetX = widthSatellite / 2f;
        float offsetY =  heightSatellite / 2f;
        // Satellites sit 12dp plus half a satellite width from the center.
        float radius = Screen.dip2px(12) + offsetX;
        
        
        if (getSelectedWall()!=null)
    	{
    		// With no wall selected, the angle stays 0.
    		rotationAngle = getSelectedWall().getWallArc();
    	}
        // adjust the wall angle to the current screen rotation
        if(isTypeQuickSketch())
        {
	        // Quick sketch: screen -90 subtracts 90°, 90 adds 90°, 0 adds 180°, and 180 leaves the
	        // angle as it is.
	        if(DeviceUtils.getScreenRotationAngle(getContext()) == -90)
	        	rotationAngle -= Math.toRadians(90);
	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 90)
	        	rotationAngle += Math.toRadians(90);
	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 0)
	        	rotationAngle +=  Math.toRadians(180);
        }
        else
        {
        	boolean fromFloorPlan = false;
        	if(getSelectedWall() != null && getSelectedWall().isFromFloorPlan()) {
        		fromFloorPlan = true;
        	}
        	// When this returns true: screen 0 adds 90°, -90 adds 180°, 90 nets 0, and 180 nets
        	// -90°. Otherwise -90 adds 90°, 90 subtracts 90°, and 180 subtracts 180°.
        	if(DeviceUtils.getDeviceRotationAngle(getContext(), fromFloorPlan))
        	{
    	        if(DeviceUtils.getScreenRotationAngle(getContext()) == 0)
    	        	rotationAngle += Math.toRadians(90);
    	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == -90)
    	        	rotationAngle = rotationAngle + Math.toRadians(90) + Math.toRadians(90);
    	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 90)
    	        	rotationAngle = rotationAngle - Math.toRadians(90) + Math.toRadians(90);
    	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 180)
    	        	rotationAngle = rotationAngle - Math.toRadians(180) + Math.toRadians(90);
        	}
        	else
        	{
	        if(DeviceUtils.getScreenRotationAngle(getContext()) == -90)
	        	rotationAngle += Math.toRadians(90);
	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 90)
	        	rotationAngle -= Math.toRadians(90);
	        else if(DeviceUtils.getScreenRotationAngle(getContext()) == 180)
	        	rotationAngle -= Math.toRadians(180);
        	}
        }

        // cosOffsetX equals cosRadius and sinOffsetY equals sinRadius. At angle 0 with radius r,
        // satellites 5 and 6 sit at r above and below the center, and satellites 1–4 sit at (±r,
        // ±r).
        double sin = Math.sin(rotationAngle);
        float sinRadius = (float) sin * radius;
        float cosRadius = (float) Math.cos(rotationAngle) * radius;
        float cosOffsetX = (float) Math.cos(rotationAngle) * radius;
        float sinOffsetY = (float) Math.sin(rotationAngle) * radius;
        // The half-size is the rotated radius plus the satellite half-size, or the center widget's
        // half-size if that is larger.
        float cX = Math.max(Math.abs(sinRadius) + offsetX, centerXPosition);
        float cY = Math.max(Math.abs(cosRadius) + offsetY, centerYPosition);

        int widthLayout = Math.round(cX * 2f);
        int heightLayout = Math.round(cY * 2f);

        // While editing, ring centers keep their last non-editing values and only the default
        // centers are refreshed.
        if (!mIsEditing) {
            getCenterWidget().setCenter(cX, cY);
            getSateliteWidget1().setCenter(cX + sinRadius - cosOffsetX, cY - cosRadius - sinOffsetY);
            getSateliteWidget2().setCenter(cX - sinRadius - cosOffsetX, cY + cosRadius - sinOffsetY);
            getSatliteWidget3().setCenter(cX + cosOffsetX + sinOffsetY, cY + sinOffsetY - cosOffsetX);
            getSatliteWidget4().setCenter(cX + cosOffsetX - sinOffsetY, cY + sinOffsetY + cosOffsetX);
            getSatliteWidget5().setCenter(cX + sinRadius, cY - cosRadius);
            getSatliteWidget6().setCenter(cX - sinRadius, cY + cosRadius);
        } else {
            setDefaultCenter(getCenterWidget());
            setDefaultCenter(getSateliteWidget1());
            setDefaultCenter(getSateliteWidget2());
            setDefaultCenter(getSatliteWidget3());
            setDefaultCenter(getSatliteWidget4());
            setDefaultCenter(getSatliteWidget5());
            setDefaultCenter(getSatliteWidget6());
        }
        // Width is capped at the computed size; height is left unconstrained.
        int widthMSpec = View.MeasureSpec.makeMeasureSpec(widthLayout, View.MeasureSpec.AT_MOST);
        int heightMSpec = View.MeasureSpec.makeMeasureSpec(heightLayout, View.MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMSpec, heightMSpec);
    }
}
