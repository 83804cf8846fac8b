/*
 * Animates a view's layout width on each frame and pins its height to a fixed value, asking for a
 * new layout every time. A width or height of 0 leaves that dimension unchanged.
 */
package com.bosch.measuringmaster.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	private View mView;
	private int mHeight;
	private int mWidth;
	private int mStartWidth;
	private boolean mIsExpand;

	public ResizeAnimation(View v, int width, int height, int startWidth,
			boolean isExpand) {
		mView = v;
		mWidth = width;
		mHeight = height;
		mStartWidth = startWidth;
		mIsExpand = isExpand;

	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		if (mWidth != 0) {
			// Expanding grows the width from 0 to mWidth and ignores mStartWidth. Shrinking moves
			// it from mStartWidth to mWidth: with a start of 300, a target of 100 and time 0.5,
			// the width is 200.
			if (mIsExpand)
				mView.getLayoutParams().width = (int) (mWidth * interpolatedTime);
			else {
				int targetWidth = mWidth
						+ (int) ((mStartWidth - mWidth) * (1f - interpolatedTime));
				mView.getLayoutParams().width = targetWidth;
			}

		}

		if (mHeight != 0)
			mView.getLayoutParams().height = mHeight;
		mView.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

}
