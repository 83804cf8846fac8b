/*
 * Rotates a child view by an angle taken from the device rotation. Measuring swaps the width and
 * height specs when the angle is an odd multiple of 90, layout places the child in this view's
 * bounds rotated about the centre, drawing rotates the canvas back by the negative angle, and
 * touch points are mapped through the same matrix before dispatch. The angle is fixed in
 * LayoutParams built during inflation, which read the static context and fromFloorPlan, so both
 * must be set before children are inflated. The static fields are shared by all instances and hold
 * the last value written.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class SketchOrientationHandler extends ViewGroup {
	
	/**
	 * Written by every constructor and read by LayoutParams and invalidateChildInParent, so it
	 * holds the context of the most recently built instance.
	 */
	private static Context mContext;
	
	/**
	 * Set to the raw angle by LayoutParams, then to 0 or 90 by onLayout.
	 */
	public static int mScreenOrientation;
	
	/**
	 * Built in onLayout and reused to map touches; it is the identity until the first layout.
	 */
	private final Matrix rotateMatrix = new Matrix();
    private final Rect rotateRectView = new Rect();
    private final RectF rotateRectTemp1 = new RectF();
    private final RectF rotateRectTemp2 = new RectF();
    private final float[] dispacthViewTouchPoints = new float[2];
    private final float[] dispatchChildTouchPoints = new float[2];
    
    /**
     * When true, LayoutParams subtract 90 from the device rotation.
     */
    public static boolean fromFloorPlan;
    
    // Disables the rotation for Landscape Headed Tab GTC Screens
    public static boolean landscapeHeadedTabGTC;
    /**
     * mIsAngleChanged starts true so the first layout computes the rotated rectangle.
     */
    private int mAngle;
    private boolean mIsAngleChanged = true;
    
	public SketchOrientationHandler(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWillNotDraw(false);
	}
	
	public SketchOrientationHandler(Context context){
		this(context, null);
		mContext = context;
	}
	
	public View getView(){
		return getChildAt(0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child sets the measured size in turn, so with several children the last one
		// decides it.
		for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v!= null) {
            	onMeasureView(v, widthMeasureSpec, heightMeasureSpec);
            }
            else
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	private void onMeasureView(View v,
            int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams st = (LayoutParams) v.getLayoutParams();
        if (mAngle != st.angle){
        	mAngle = st.angle;
        	// With the flag set a new angle collapses to 0 and the child is laid out unrotated.
        	if(landscapeHeadedTabGTC)
        	 mAngle = 0;
        	mIsAngleChanged = true;
        }
        
        // True for 90, 270 and -90. The child is measured with swapped specs, so in a 1080 by 1920
        // view it sees 1920 wide and 1080 tall, and this view's size resolves from the child's
        // swapped size.
        if (Math.abs(mAngle % 180) == 90) {
        	measureChild(v, heightMeasureSpec, widthMeasureSpec);
        	int width = resolveSize(v.getMeasuredHeight(), widthMeasureSpec);
        	int height = resolveSize(v.getMeasuredWidth(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
        	measureChild(v, widthMeasureSpec, heightMeasureSpec);
        	 int widthResolve = resolveSize(v.getMeasuredWidth(), widthMeasureSpec);
         	 int heightResolve = resolveSize(v.getMeasuredHeight(), heightMeasureSpec);
             setMeasuredDimension(widthResolve, heightResolve);
        }
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The rotated child rectangle is recomputed after an angle change or when this view's
		// bounds change.
		if (mIsAngleChanged || changed) {
            final RectF rectF = rotateRectTemp1;
            final RectF rectFTemp = rotateRectTemp2;
            // Own bounds rotated about their centre; a 1080 by 1920 view at 90 degrees gives a
            // 1920 by 1080 rectangle at left -420, top 420.
            rectF.set(0, 0, r - l, b - t);
            rotateMatrix.setRotate(mAngle, rectF.centerX(), rectF.centerY());
            rotateMatrix.mapRect(rectFTemp, rectF);
            rectFTemp.round(rotateRectView);
            mIsAngleChanged = false;
        }
		if (Math.abs(mAngle % 180) == 90) {
			// 0 when the content is turned sideways, 90 otherwise.
			mScreenOrientation = 0;
        } else {
        	mScreenOrientation = 90;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v!= null) {
            	// Every child gets the same rotated rectangle.
            	v.layout(rotateRectView.left, rotateRectView.top, rotateRectView.right, rotateRectView.bottom);
            }
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
        // Rotating by the negative angle turns the child's content back upright inside this view's
        // frame.
        canvas.rotate(-mAngle, getWidth() / 2.0f, getHeight() / 2.0f);
        super.dispatchDraw(canvas);
        canvas.restore();
	}
	
	/**
	 * Posts a full invalidate of this view to the UI thread besides the normal dirty-region
	 * propagation; the context must be an Activity.
	 */
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				invalidate();
			}
		});
		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		dispacthViewTouchPoints[0] = event.getX();
		dispacthViewTouchPoints[1] = event.getY();
        // The touch point is rotated by the same matrix as the layout and written back into the
        // event, so children receive coordinates in their rotated frame.
        rotateMatrix.mapPoints(dispatchChildTouchPoints, dispacthViewTouchPoints);
        event.setLocation(dispatchChildTouchPoints[0], dispatchChildTouchPoints[1]);
		return super.dispatchTouchEvent(event);
	}
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
		
		public int angle;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SkecthOrientation_Handler);
			// The styled attribute is read first, then replaced by the device rotation below.
			angle = ta.getInt(0, 0);
			if(fromFloorPlan){
				angle = DeviceUtils.getScreenRotationAngle(mContext) - 90;
			}
			else{
				angle = DeviceUtils.getScreenRotationAngle(mContext);
			}
			mScreenOrientation = angle;
			ta.recycle();
		}
		
		/**
		 * Params copied from another type keep angle 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
	}
	
	@Override
	public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Other params types are converted through generateLayoutParams(p), which gives angle 0.
		return p instanceof LayoutParams;
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
