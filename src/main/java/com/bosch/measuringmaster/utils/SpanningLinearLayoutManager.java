package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A linear layout manager that shares the available space evenly among its items, so a short
 * horizontal list (for example the tabs of a popover) always spans the whole width. With three
 * items in a 600 px wide list each item becomes 200 px wide.
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

	public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return spanLayoutSize(super.generateDefaultLayoutParams());
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
		return spanLayoutSize(super.generateLayoutParams(c, attrs));
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return spanLayoutSize(super.generateLayoutParams(lp));
	}

	/**
	 * Parameters are only accepted when they already have the spanned size; otherwise the
	 * recycler asks for new ones, so a change of the item count or of the list size is picked up.
	 */
	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
		boolean layoutParamsCheck = super.checkLayoutParams(lp);
		// With no items there is nothing to divide by, so only the base check decides.
		if (!layoutParamsCheck || getItemCount() == 0) {
			return layoutParamsCheck;
		}
		if (getOrientation() == HORIZONTAL) {
			// Uses the same rounding as spanLayoutSize; if it differed, the parameters would never
			// match and would be regenerated on every layout pass.
			return lp.width == (int) Math.round(getHorizontalSpace() / (double) getItemCount());
		}
		return lp.height == (int) Math.round(getVerticalSpace() / (double) getItemCount());
	}

	private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams layoutParams) {
		// Before the first layout there are no items and no size yet; the parameters stay as they
		// are then.
		if (getItemCount() == 0) {
			return layoutParams;
		}
		if (getOrientation() == HORIZONTAL) {
			// Each item is rounded on its own: 3 items in 100 px give 33 px each (99 px in all),
			// and 3 items in 200 px give 67 px each (201 px, one more than fits).
			layoutParams.width = (int) Math.round(getHorizontalSpace() / (double) getItemCount());
		} else if (getOrientation() == VERTICAL) {
			layoutParams.height = (int) Math.round(getVerticalSpace() / (double) getItemCount());
		}
		return layoutParams;
	}

	@Override
	public boolean canScrollVertically() {
		// Only a vertical list may scroll, and only as far as the base class allows.
		return getOrientation() == VERTICAL && super.canScrollVertically();
	}

	@Override
	public boolean canScrollHorizontally() {
		// All items fit side by side, so a horizontal spanning list never scrolls.
		return false;
	}

	private int getHorizontalSpace() {
		// Space inside the padding: 600 px with 20 px padding on each side leaves 560 px.
		return getWidth() - getPaddingRight() - getPaddingLeft();
	}

	private int getVerticalSpace() {
		return getHeight() - getPaddingBottom() - getPaddingTop();
	}
}
