/*
 * Stand-in for the android.support v7 LinearLayoutManager class, which the build can't get (the
 * recyclerview library is not part of support-v4 r7). Places the items of a RecyclerView one
 * after the other in a row (HORIZONTAL) or a column (VERTICAL) and scrolls them along that axis.
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mOrientation;
    private boolean mReverseLayout;
    /** How far the items are scrolled from the start, in pixels. */
    private int mScrollOffset;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        mReverseLayout = reverseLayout;
    }

    /** Takes the orientation from the android:orientation attribute of the list (default VERTICAL). */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation},
                defStyleAttr, defStyleRes);
        setOrientation(a.getInt(0, VERTICAL));
        a.recycle();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation != mOrientation) {
            mOrientation = orientation;
            mScrollOffset = 0;
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    void scrollToStart() {
        mScrollOffset = 0;
    }

    /** Measures every item; the list wraps the sum of the items along the axis and the largest across. */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                          int heightSpec) {
        int along = 0;
        int across = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            if (mOrientation == HORIZONTAL) {
                along += w;
                across = Math.max(across, h);
            } else {
                along += h;
                across = Math.max(across, w);
            }
        }
        int contentWidth = mOrientation == HORIZONTAL ? along : across;
        int contentHeight = mOrientation == HORIZONTAL ? across : along;
        setMeasuredDimension(
                chooseSize(widthSpec, contentWidth + getPaddingLeft() + getPaddingRight(), getMinimumWidth()),
                chooseSize(heightSpec, contentHeight + getPaddingTop() + getPaddingBottom(), getMinimumHeight()));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Measured again within the list's final size (items matching the parent fill it).
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChildWithMargins(child, 0, 0);
            }
        }
        mScrollOffset = clampOffset(mScrollOffset);
        layoutItems();
    }

    private int totalLength() {
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            total += mOrientation == HORIZONTAL
                    ? getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin
                    : getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
        }
        return total;
    }

    private int viewportLength() {
        return mOrientation == HORIZONTAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int clampOffset(int offset) {
        int max = Math.max(0, totalLength() - viewportLength());
        return Math.max(0, Math.min(offset, max));
    }

    private void layoutItems() {
        int count = getChildCount();
        int pos = (mOrientation == HORIZONTAL ? getPaddingLeft() : getPaddingTop()) - mScrollOffset;
        for (int n = 0; n < count; n++) {
            View child = getChildAt(mReverseLayout ? count - 1 - n : n);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            if (mOrientation == HORIZONTAL) {
                int top = getPaddingTop();
                layoutDecoratedWithMargins(child, pos, top, pos + w, top + h);
                pos += w;
            } else {
                int left = getPaddingLeft();
                layoutDecoratedWithMargins(child, left, pos, left + w, pos + h);
                pos += h;
            }
        }
    }

    private int scrollBy(int delta) {
        int newOffset = clampOffset(mScrollOffset + delta);
        int consumed = newOffset - mScrollOffset;
        if (consumed != 0) {
            mScrollOffset = newOffset;
            layoutItems();
        }
        return consumed;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy) : 0;
    }
}
