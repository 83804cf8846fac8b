/*
 * Animates a view inside a LinearLayout open or shut by changing one dimension of its layout
 * params on every frame. The constructor fixes the axis (height on tablets or in landscape, width
 * otherwise), records the view's current size on that axis as the target and resets the size to
 * the start value. applyTransformation then scales that target by the interpolated time. setHeight
 * can replace the target before the animation starts, which matters when the view has no size yet.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class MenuAnimation extends Animation {
	public final static int COLLAPSE = 1;
	public final static int EXPAND = 0;
	public static final int ANIM_SLOW = 500;
	public static final int ANIM_MEDIUM = 100;
	public static final int ANIM_FAST = 50;

	private View mView;
	private int mType;
	private LinearLayout.LayoutParams mLinearLayoutParams;
	private int mTarget;

	private Context mContext;
	private int orientation;

	/**
	 * Meant to animate size of a view to a target value.
	 * 
	 * @param view
	 * @param type
	 *            Expand or Collapse
	 * @param duration
	 * @param context
	 * @param orientation
	 */
	public MenuAnimation(View view, int type, int duration, Context context,
			int orientation) {
		this.mContext = context;
		this.setDuration(duration);
		this.setOrientation(orientation);

		mView = view;

		// The view's layout params must be LinearLayout params, otherwise this cast throws
		// ClassCastException.
		mLinearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		mType = type;

		if ((DeviceUtils.isTablet(mContext))
				|| (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
			// getHeight and getWidth give 0 until the view has been laid out, so an expand built
			// before layout has a target of 0 unless setHeight is called.
			mTarget = mView.getHeight();
			if (mType == EXPAND) {
				// EXPAND starts from 0 and grows to the target. COLLAPSE starts from WRAP_CONTENT
				// and shrinks to 0.
				mLinearLayoutParams.height = 0;
			} else {
				mLinearLayoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			mTarget = mView.getWidth();
			if (mType == EXPAND) {
				mLinearLayoutParams.width = 0;
			} else {
				mLinearLayoutParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		view.setVisibility(View.VISIBLE);
	}

	public void setHeight(int targetHeight) {
		this.mTarget = targetHeight;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// The axis check repeats the constructor's test, so every frame resizes the same dimension
		// that was reset there.
		if ((DeviceUtils.isTablet(mContext))
				|| (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
			// For a target of 200 at time 0.25, expand sets 50 and collapse sets 150.
			if (interpolatedTime < 1.0f) {
				if (mType == EXPAND) {
					mLinearLayoutParams.height = (int) (mTarget * interpolatedTime);
				} else {
					mLinearLayoutParams.height = (int) (mTarget * (1 - interpolatedTime));
				}

				mView.requestLayout();
			} else {
				// At the end, an expanded view goes back to WRAP_CONTENT so it can follow later
				// content changes. A collapsed view is set to GONE rather than left at size 0.
				if (mType == EXPAND) {
					mLinearLayoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					mView.requestLayout();
				} else {
					mView.setVisibility(View.GONE);
				}
			}
		} else {
			if (interpolatedTime < 1.0f) {
				if (mType == EXPAND)
					mLinearLayoutParams.width = (int) (mTarget * interpolatedTime);
				else
					mLinearLayoutParams.width = (int) (mTarget * (1 - interpolatedTime));

				mView.requestLayout();
			} else {
				if (mType == EXPAND) {
					mLinearLayoutParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					mView.requestLayout();
				} else {
					mView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
