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

    private static final int MIN_DRAWER_MARGIN_DP = 64;
    private static final int SCRIM_COLOR = 0x99000000;

    /** Listener for drawer events. */
    public interface DrawerListener {
        /**
         * The support library's DrawerListener also declares onDrawerSlide and
         * onDrawerStateChanged; this stub's declares only open and close, so no slide or state
         * events are delivered.
         */
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener mDrawerListener;
    private Drawable mShadowLeft;
    private Drawable mShadowRight;
    private final int mMinDrawerMargin;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
        setWillNotDraw(false);
    }

    /** The listener that hears the drawers open and close. */
    public void setDrawerListener(DrawerListener listener) {
        mDrawerListener = listener;
    }

    /** The shadow drawn beside the drawer of the given edge (Gravity.START/END/LEFT/RIGHT). */
    public void setDrawerShadow(int resId, int gravity) {
        Drawable shadow = getContext().getDrawable(resId);
        if (absoluteEdge(gravity) == Gravity.LEFT) {
            mShadowLeft = shadow;
        } else {
            mShadowRight = shadow;
        }
        invalidate();
    }

    public void openDrawer(int gravity) {
        // With no drawer on that edge, findDrawerWithGravity gives null and setOpen throws
        // NullPointerException, here and in closeDrawer; the support library throws
        // IllegalArgumentException naming the gravity.
        setOpen(findDrawerWithGravity(gravity), true);
    }

    public void closeDrawer(int gravity) {
        setOpen(findDrawerWithGravity(gravity), false);
    }

    public boolean isDrawerOpen(View drawer) {
        // The support library throws IllegalArgumentException when the view is not a drawer; this
        // stub reads the flag of any child with these LayoutParams, which stays false for content
        // children.
        return ((LayoutParams) drawer.getLayoutParams()).open;
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawerWithGravity(drawerGravity);
        return drawer != null && isDrawerOpen(drawer);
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
        if (mDrawerListener != null) {
            if (open) {
                mDrawerListener.onDrawerOpened(drawer);
            } else {
                mDrawerListener.onDrawerClosed(drawer);
            }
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

    private boolean isDrawerView(View child) {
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
        // The support library throws IllegalArgumentException unless both specs are EXACTLY
        // (outside edit mode); this stub takes the spec sizes whatever the mode, so AT_MOST and
        // UNSPECIFIED specs are accepted.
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
            canvas.drawColor(SCRIM_COLOR);
        } else if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).open) {
            boolean left = getDrawerEdge(child) == Gravity.LEFT;
            Drawable shadow = left ? mShadowLeft : mShadowRight;
            if (shadow != null) {
                int w = Math.max(shadow.getIntrinsicWidth(), 0);
                int x = left ? child.getRight() : child.getLeft() - w;
                shadow.setBounds(x, child.getTop(), x + w, child.getBottom());
                shadow.draw(canvas);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Unlike the support library, a drag from the screen edge never opens a drawer here and
        // the back key does not close one; only openDrawer, closeDrawer and a tap on the scrim
        // change the state.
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
            setOpen(open, false);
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
    private static class LayoutParams extends MarginLayoutParams {
        private static final int[] ATTRS = new int[]{android.R.attr.layout_gravity};

        int gravity = Gravity.NO_GRAVITY;
        boolean open;

        LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
