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
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final int mOrientation;
    private final boolean mReverseLayout;
    /** How far the items are scrolled from the start, in pixels. */
    private int mScrollOffset;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Other values lay out as a column and scroll neither way here; the library throws
        // IllegalArgumentException.
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    /** Takes the orientation from the android:orientation attribute of the list (default VERTICAL). */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation},
                defStyleAttr, defStyleRes);
        mOrientation = a.getInt(0, VERTICAL);
        a.recycle();
        // This is always false here; the library also reads reverseLayout and stackFromEnd from
        // the attributes.
        mReverseLayout = false;
    }

    public int getOrientation() {
        return mOrientation;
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

    /** The child's measured width or height, with its decoration insets and margins. */
    private int extent(View child, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return horizontal ? getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin
                : getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    /** Measures every item; the list wraps the sum of the items along the axis and the largest across. */
    @Override
    void onMeasure(int widthSpec, int heightSpec) {
        boolean horizontal = mOrientation == HORIZONTAL;
        int along = 0;
        int across = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChildWithMargins(child);
            along += extent(child, horizontal);
            across = Math.max(across, extent(child, !horizontal));
        }
        setMeasuredDimension(
                chooseSize(widthSpec, (horizontal ? along : across) + getPaddingLeft() + getPaddingRight(),
                        mRecyclerView.getMinimumWidth()),
                chooseSize(heightSpec, (horizontal ? across : along) + getPaddingTop() + getPaddingBottom(),
                        mRecyclerView.getMinimumHeight()));
    }

    @Override
    void onLayoutChildren() {
        // Measured again within the list's final size (items matching the parent fill it).
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i));
        }
        mScrollOffset = clampOffset(mScrollOffset);
        layoutItems();
    }

    private int clampOffset(int offset) {
        boolean horizontal = mOrientation == HORIZONTAL;
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            total += extent(getChildAt(i), horizontal);
        }
        int viewport = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(offset, total - viewport));
    }

    private void layoutItems() {
        int count = getChildCount();
        int pos = (mOrientation == HORIZONTAL ? getPaddingLeft() : getPaddingTop()) - mScrollOffset;
        for (int n = 0; n < count; n++) {
            // Reversed items still start at the top or left edge here; the library's reverse
            // layout starts from the bottom or right.
            View child = getChildAt(mReverseLayout ? count - 1 - n : n);
            int w = extent(child, true);
            int h = extent(child, false);
            if (mOrientation == HORIZONTAL) {
                layoutDecoratedWithMargins(child, pos, getPaddingTop(), pos + w, getPaddingTop() + h);
                pos += w;
            } else {
                layoutDecoratedWithMargins(child, getPaddingLeft(), pos, getPaddingLeft() + w, pos + h);
                pos += h;
            }
        }
    }

    @Override
    void scrollBy(int delta) {
        int newOffset = clampOffset(mScrollOffset + delta);
        if (newOffset != mScrollOffset) {
            mScrollOffset = newOffset;
            layoutItems();
        }
    }
}
