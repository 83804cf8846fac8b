/*
 * Stand-in for the android.support DrawerLayout class, which the build can't get (support-v4 r7
 * predates it). A container whose child with layout_gravity start/left (or end/right) is a drawer
 * that opens over the content; the other children fill the layout. Opening and closing are
 * immediate; a tap on the dimmed content closes an open drawer.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


public class DrawerLayout extends ViewGroup {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;

    private static final int MIN_DRAWER_MARGIN_DP = 64;
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    /** Listener for drawer events. */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener mDrawerListener;
    private Drawable mShadowLeft;
    private Drawable mShadowRight;
    private int mScrimColor = DEFAULT_SCRIM_COLOR;
    private final int mMinDrawerMargin;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
        setWillNotDraw(false);
    }

    /** The listener that hears the drawers open and close. */
    public void setDrawerListener(DrawerListener listener) {
        mDrawerListener = listener;
    }

    /** The shadow drawn beside the drawer of the given edge (Gravity.START/END/LEFT/RIGHT). */
    private void setDrawerShadow(Drawable shadowDrawable, int gravity) {
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (abs == Gravity.LEFT) {
            mShadowLeft = shadowDrawable;
        } else if (abs == Gravity.RIGHT) {
            mShadowRight = shadowDrawable;
        }
        invalidate();
    }

    public void setDrawerShadow(int resId, int gravity) {
        setDrawerShadow(getContext().getDrawable(resId), gravity);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity "
                    + Gravity.toString(gravity));
        }
        openDrawer(drawer);
    }

    public void openDrawer(View drawerView) {
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        setOpen(drawerView, true);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity "
                    + Gravity.toString(gravity));
        }
        closeDrawer(drawer);
    }

    public void closeDrawer(View drawerView) {
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        setOpen(drawerView, false);
    }

    public boolean isDrawerOpen(View drawer) {
        if (!isDrawerView(drawer)) {
            throw new IllegalArgumentException("View " + drawer + " is not a drawer");
        }
        return ((LayoutParams) drawer.getLayoutParams()).open;
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawerWithGravity(drawerGravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerVisible(int drawerGravity) {
        return isDrawerOpen(drawerGravity);
    }

    private void setOpen(View drawer, boolean open) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.open == open) {
            return;
        }
        lp.open = open;
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
        DrawerListener l = mDrawerListener;
        if (l != null) {
            l.onDrawerStateChanged(STATE_SETTLING);
            l.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                l.onDrawerOpened(drawer);
            } else {
                l.onDrawerClosed(drawer);
            }
            l.onDrawerStateChanged(STATE_IDLE);
        }
        if (open) {
            drawer.requestFocus();
        }
    }

    private int absoluteEdge(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private int getDrawerEdge(View child) {
        return absoluteEdge(((LayoutParams) child.getLayoutParams()).gravity);
    }

    boolean isDrawerView(View child) {
        if (child == null || !(child.getLayoutParams() instanceof LayoutParams)) {
            return false;
        }
        int edge = getDrawerEdge(child);
        return edge == Gravity.LEFT || edge == Gravity.RIGHT;
    }

    private View findDrawerWithGravity(int gravity) {
        int edge = absoluteEdge(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && getDrawerEdge(child) == edge) {
                return child;
            }
        }
        return null;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).open) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child) && !((LayoutParams) child.getLayoutParams()).open) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (isDrawerView(child)) {
                int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        mMinDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width);
                int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                int contentWidthSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, widthSize - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY);
                int contentHeightSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, heightSize - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (isDrawerView(child)) {
                int left;
                if (getDrawerEdge(child) == Gravity.LEFT) {
                    left = lp.open ? lp.leftMargin : -childWidth;
                } else {
                    left = lp.open ? width - childWidth - lp.rightMargin : width;
                }
                int vgrav = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int height = b - t;
                int top;
                if (vgrav == Gravity.BOTTOM) {
                    top = height - lp.bottomMargin - childHeight;
                } else if (vgrav == Gravity.CENTER_VERTICAL) {
                    top = (height - childHeight) / 2;
                } else {
                    top = lp.topMargin;
                }
                child.layout(left, top, left + childWidth, top + childHeight);
            } else {
                child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + childWidth,
                        lp.topMargin + childHeight);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child) && findOpenDrawer() != null) {
            canvas.drawColor(mScrimColor);
        } else if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).open) {
            if (getDrawerEdge(child) == Gravity.LEFT && mShadowLeft != null) {
                int w = mShadowLeft.getIntrinsicWidth();
                mShadowLeft.setBounds(child.getRight(), child.getTop(), child.getRight() + Math.max(w, 0),
                        child.getBottom());
                mShadowLeft.draw(canvas);
            } else if (getDrawerEdge(child) == Gravity.RIGHT && mShadowRight != null) {
                int w = mShadowRight.getIntrinsicWidth();
                mShadowRight.setBounds(child.getLeft() - Math.max(w, 0), child.getTop(), child.getLeft(),
                        child.getBottom());
                mShadowRight.draw(canvas);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View open = findOpenDrawer();
        if (open != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Touches outside the open drawer belong to the scrim.
            return !isInside(open, ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View open = findOpenDrawer();
        if (open == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isInside(open, ev)) {
            closeDrawer(open);
        }
        return true;
    }

    private static boolean isInside(View v, MotionEvent ev) {
        return ev.getX() >= v.getLeft() && ev.getX() < v.getRight()
                && ev.getY() >= v.getTop() && ev.getY() < v.getBottom();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** Layout parameters with the gravity that marks a drawer child. */
    public static class LayoutParams extends MarginLayoutParams {
        private static final int[] ATTRS = new int[]{android.R.attr.layout_gravity};

        public int gravity = Gravity.NO_GRAVITY;
        boolean open;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            this(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            this.gravity = source.gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
