/*
 * Stand-in for the android.support v7 DividerItemDecoration class, which the build can't get (the
 * recyclerview library is not part of support-v4 r7). Leaves room for and draws the theme's list
 * divider after every item: below it in a VERTICAL list, to its right in a HORIZONTAL one.
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final Drawable mDivider;
    private final int mOrientation;
    private final Rect mBounds = new Rect();

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // A theme without listDivider fails later here; the library logs it and adds no divider.
        mDivider = a.getDrawable(0);
        a.recycle();
        // Other values count as HORIZONTAL here; the library throws.
        mOrientation = orientation;
    }

    /** The divider's thickness: at least one pixel. */
    private int dividerSize() {
        int size = mOrientation == VERTICAL ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth();
        return Math.max(size, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        int size = dividerSize();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            if (mOrientation == VERTICAL) {
                mDivider.setBounds(parent.getPaddingLeft(), mBounds.bottom - size,
                        parent.getWidth() - parent.getPaddingRight(), mBounds.bottom);
            } else {
                mDivider.setBounds(mBounds.right - size, parent.getPaddingTop(), mBounds.right,
                        parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, dividerSize());
        } else {
            outRect.set(0, 0, dividerSize(), 0);
        }
    }
}
