/*
 * Stand-in for the android.support v7 RecyclerView class, which the build can't get (the
 * recyclerview library is not part of support-v4 r7). A small list container: its Adapter creates
 * and binds one ViewHolder per item, its LayoutManager measures and places the item views, and its
 * ItemDecorations add space and draw around the items. Every item of the adapter is a child view
 * (the app's lists are short); a drag scrolls the items along the axis that the LayoutManager can
 * scroll.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();

    /** The holders of the items, in adapter order; each one's view is a child. */
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mDataChanged = true;
    private final Rect mTmpRect = new Rect();

    private final int mTouchSlop;
    private boolean mDragging;
    private float mDownPos;
    private float mLastPos;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    private void markDataChanged() {
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    private void removeAllHolders() {
        mHolders.clear();
        removeAllViews();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        removeAllHolders();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
        }
        markDataChanged();
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        // A null manager throws here, unlike the library, which accepts null and leaves the list
        // without a layout manager.
        layout.mRecyclerView = this;
        // Item views get layout params of the new manager.
        removeAllHolders();
        markDataChanged();
    }

    /** Every item is a child here, so the size never depends on the hint. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * The app's lists only ever change as a whole (notifyDataSetChanged), which a list does not
     * animate, so the animator has nothing to run.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    /** The item view's bounds including its decoration insets and margins. */
    public void getDecoratedBoundsWithMargins(View view, Rect outBounds) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        Rect insets = lp.mDecorInsets;
        outBounds.set(view.getLeft() - insets.left - lp.leftMargin,
                view.getTop() - insets.top - lp.topMargin,
                view.getRight() + insets.right + lp.rightMargin,
                view.getBottom() + insets.bottom + lp.bottomMargin);
    }

    /** Gives the item view layout params of the LayoutManager, as it asks for them. */
    private void applyLayoutParams(View itemView) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp == null) {
            itemView.setLayoutParams(mLayout.generateDefaultLayoutParams());
        } else if (!(lp instanceof LayoutParams) || !mLayout.checkLayoutParams((LayoutParams) lp)) {
            itemView.setLayoutParams(mLayout.generateLayoutParams(lp));
        }
    }

    /** Makes the children match the adapter: one bound holder per item, in adapter order. */
    @SuppressWarnings("unchecked")
    private void fillFromAdapter() {
        if (!mDataChanged || mAdapter == null || mLayout == null) {
            return;
        }
        mDataChanged = false;
        int count = mAdapter.getItemCount();
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1);
        }
        removeAllViewsInLayout();
        for (int position = 0; position < count; position++) {
            if (position == mHolders.size()) {
                // The view type is always 0 and holders are reused by position alone, whereas the
                // library asks the adapter for getItemViewType(position) and keeps holders per
                // type.
                mHolders.add(mAdapter.onCreateViewHolder(this, 0));
            }
            ViewHolder holder = mHolders.get(position);
            applyLayoutParams(holder.itemView);
            mAdapter.onBindViewHolder(holder, position);
            addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams(), true);
        }
    }

    Rect getItemDecorInsetsForChild(View child) {
        Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
        insets.set(0, 0, 0, 0);
        for (ItemDecoration decor : mItemDecorations) {
            mTmpRect.set(0, 0, 0, 0);
            decor.getItemOffsets(mTmpRect, child, this);
            insets.left += mTmpRect.left;
            insets.top += mTmpRect.top;
            insets.right += mTmpRect.right;
            insets.bottom += mTmpRect.bottom;
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        mLayout.setMeasureSpecs(widthSpec, heightSpec);
        fillFromAdapter();
        mLayout.onMeasure(widthSpec, heightSpec);
    }

    void setMeasuredDimensionFromManager(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null) {
            return;
        }
        mLayout.setMeasureSpecs(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        fillFromAdapter();
        mLayout.onLayoutChildren();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mItemDecorations) {
            decor.onDraw(c, this);
        }
    }

    private boolean canScroll() {
        return mLayout != null && (mLayout.canScrollHorizontally() || mLayout.canScrollVertically());
    }

    /** Follows a drag along the scrolling axis; true while the items are being dragged. */
    private boolean trackDrag(MotionEvent e) {
        float pos = mLayout.canScrollHorizontally() ? e.getX() : e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPos = pos;
                mLastPos = pos;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(pos - mDownPos) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    mLayout.scrollBy((int) (mLastPos - pos));
                    invalidate();
                }
                mLastPos = pos;
                break;
            // Lifting the finger stops the scroll where it is, whereas the library goes on with a
            // fling at the release velocity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return canScroll() && trackDrag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScroll()) {
            return false;
        }
        trackDrag(e);
        return true;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return mLayout.generateLayoutParams(getContext(), attrs);
    }

    /** Provides the item views: creates holders and binds data to them. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Every item may have changed: the lists bind all items again. */
        public final void notifyDataSetChanged() {
            for (RecyclerView list : mRecyclerViews) {
                list.markDataChanged();
            }
        }
    }

    /** Holds an item view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Layout parameters of item views: margins plus the insets of the item decorations. */
    public static class LayoutParams extends MarginLayoutParams {
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Adds space around item views and draws on the list (dividers and the like). */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Animates changes of the items (see setItemAnimator). */
    public abstract static class ItemAnimator {
    }

    /** Measures and places the item views of a RecyclerView. */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        private int mWidth;
        private int mHeight;
        private int mWidthMode;
        private int mHeightMode;

        public abstract LayoutParams generateDefaultLayoutParams();

        public boolean checkLayoutParams(LayoutParams lp) {
            return lp != null;
        }

        public LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            return lp instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) lp)
                    : new LayoutParams(lp);
        }

        public LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
            return new LayoutParams(c, attrs);
        }

        /** Measures the children and sets the RecyclerView's size. */
        abstract void onMeasure(int widthSpec, int heightSpec);

        /** Places the children within getWidth() x getHeight(). */
        abstract void onLayoutChildren();

        /** Scrolls the children by delta pixels along the axis that can scroll. */
        abstract void scrollBy(int delta);

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        void setMeasureSpecs(int wSpec, int hSpec) {
            mWidthMode = MeasureSpec.getMode(wSpec);
            mWidth = mWidthMode == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(wSpec);
            mHeightMode = MeasureSpec.getMode(hSpec);
            mHeight = mHeightMode == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(hSpec);
        }

        void setMeasuredDimension(int widthSize, int heightSize) {
            mRecyclerView.setMeasuredDimensionFromManager(widthSize, heightSize);
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getPaddingLeft() {
            return mRecyclerView.getPaddingLeft();
        }

        public int getPaddingTop() {
            return mRecyclerView.getPaddingTop();
        }

        public int getPaddingRight() {
            return mRecyclerView.getPaddingRight();
        }

        public int getPaddingBottom() {
            return mRecyclerView.getPaddingBottom();
        }

        /** The number of items in the adapter. */
        public int getItemCount() {
            // With no adapter set this throws, whereas the library returns 0.
            return mRecyclerView.mAdapter.getItemCount();
        }

        int getChildCount() {
            return mRecyclerView.getChildCount();
        }

        View getChildAt(int index) {
            return mRecyclerView.getChildAt(index);
        }

        /** Measures the child with its margins and decoration insets. */
        void measureChildWithMargins(View child) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = mRecyclerView.getItemDecorInsetsForChild(child);
            int widthSpec = getChildMeasureSpec(mWidth, mWidthMode,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + insets.left
                            + insets.right, lp.width, canScrollHorizontally());
            int heightSpec = getChildMeasureSpec(mHeight, mHeightMode,
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + insets.top
                            + insets.bottom, lp.height, canScrollVertically());
            child.measure(widthSpec, heightSpec);
        }

        int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredWidth() + insets.left + insets.right;
        }

        int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredHeight() + insets.top + insets.bottom;
        }

        /** Lays the child out in the given box, which includes its insets and margins. */
        void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            child.layout(left + insets.left + lp.leftMargin, top + insets.top + lp.topMargin,
                    right - insets.right - lp.rightMargin, bottom - insets.bottom - lp.bottomMargin);
        }

        /** A child's measure spec, given the parent's size and mode and the space used. */
        static int getChildMeasureSpec(int parentSize, int parentMode, int padding,
                                       int childDimension, boolean canScroll) {
            int size = Math.max(0, parentSize - padding);
            if (childDimension >= 0) {
                return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
            }
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                if (parentMode == MeasureSpec.UNSPECIFIED) {
                    return MeasureSpec.makeMeasureSpec(canScroll ? 0 : size, MeasureSpec.UNSPECIFIED);
                }
                return MeasureSpec.makeMeasureSpec(size, parentMode);
            }
            if (canScroll) {
                return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            return MeasureSpec.makeMeasureSpec(size,
                    parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        }

        /** The size for a measure spec, given the wanted and the minimum size. */
        static int chooseSize(int spec, int desired, int min) {
            int size = MeasureSpec.getSize(spec);
            switch (MeasureSpec.getMode(spec)) {
                case MeasureSpec.EXACTLY:
                    return size;
                case MeasureSpec.AT_MOST:
                    return Math.min(size, Math.max(desired, min));
                default:
                    return Math.max(desired, min);
            }
        }
    }
}
