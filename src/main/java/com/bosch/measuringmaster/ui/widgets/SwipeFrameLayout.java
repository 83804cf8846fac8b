/*
 * Works as a vertical drawer: it stacks three children and shifts them upward by a pixel offset
 * that follows vertical drags and then slides open or closed. On a down touch, interception starts
 * tracking a Motion unless the touch lies over a ListView, searched through nested groups, so
 * lists keep their own scrolling. Once a drag passes the touch slop, this view takes the gesture.
 * onTouchEvent then moves the offset on each move event and, on release, picks a target and
 * animates to it. Both the drag and the animator go through setDrawerOffset, which clamps the
 * offset, reports expansion changes and requests layout. The limits and thresholds that this
 * relies on are computed in onMeasure, so they stay 0 until the first measure pass.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.view.Motion;
import com.bosch.measuringmaster.utils.Range;

public class SwipeFrameLayout extends FrameLayout {

    /**
     * The factors are subtracted from the maximum. The close threshold is therefore 30% of the
     * maximum offset and the open threshold is 70%; for a maximum of 500 px they are 150 and 350.
     */
    private static final float DRAWER_CLOSE_FACTOR = .70f;
    private static final float DRAWER_OPEN_FACTOR = .30f;

    private static final long DURATION_SLIDE_MS = 400L;

    /**
     * Animates an int offset from its current value to 0 or to mDrawerMaxOffset. Each frame is
     * applied through DrawerUpdateListener.
     */
    private final ValueAnimator mAnimator;

    private final int mMinimumFlingVelocity;
    private final int mTouchSlop;

    private float mDrawerCloseThreshold;
    private float mDrawerOpenThreshold;

    /**
     * Largest offset the drawer can reach: the measured height less child 1's height. It is set
     * only in onMeasure and only when there are at least two children.
     */
    private int mDrawerMaxOffset;

    /**
     * The expansion state last reported, kept so the listener hears only real changes.
     */
    private boolean mIsDrawerExpanded;
    private boolean mIsWall;

    private OnDrawerListener mListener;

    /**
     * Non-null only while a gesture is tracked; reset to null on release or cancel.
     */
    private Motion mMotion;

    /**
     * Current upward shift of the children in pixels, always kept between 0 and mDrawerMaxOffset.
     */
    private int mOffset;

    /**
     * While set, move events are consumed without moving the drawer, but the release is still
     * evaluated.
     */
    private boolean isSwipeDisabled;


    public boolean isWall() {
        return mIsWall;
    }

    public void setWall(boolean wall) {
        mIsWall = wall;
    }

    public SwipeFrameLayout(Context context) {
        this(context, null, 0);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final ViewConfiguration viewConfig = ViewConfiguration.get(context);
        mTouchSlop = viewConfig.getScaledTouchSlop();
        mMinimumFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
        mAnimator = new ValueAnimator();
        mAnimator.setDuration(DURATION_SLIDE_MS);
        mAnimator.addUpdateListener(new DrawerUpdateListener());
    }

    /**
     * Only returning true on a move takes the gesture from the children; down, up and cancel
     * either fall through to the superclass or return false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Over a ListView no Motion is recorded, so the list keeps the gesture and the
                // parent may still intercept.
                if (!isListViewAtPosition(this, event.getY())) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mMotion = new Motion(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    // The delta is only tested here. mMotion keeps the down-state until
                    // onTouchEvent replaces it.
                    return isSwipeMotion(mMotion.delta(event));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the parent lock set on down, whichever path the gesture took.
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the down event when tracking, so later move and up events reach this
                // method when no child consumed the down.
                if (mMotion != null) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    if (!isSwipeDisabled) {
                        // Each move replaces mMotion with its delta, which is both applied as a
                        // drag step and evaluated on release.
                        mMotion = mMotion.delta(event);
                        translateDrawerPosition(mMotion);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMotion != null) {
                    evaluateMotion(mMotion);
                    mMotion = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnDrawerListener(OnDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Only the sign of distance matters: a negative value closes to 0, anything else opens to the
     * maximum. Cancelling first lets the new values replace a slide already running.
     */
    private void animateDrawerPosition(double distance) {
        mAnimator.cancel();
        if (distance < 0) {
            mAnimator.setIntValues(mOffset, 0);
        } else {
            mAnimator.setIntValues(mOffset, mDrawerMaxOffset);
        }
        mAnimator.start();
    }

    /**
     * Measures children with unspecified size and uses the sum of the first two heights. Child 2
     * adds nothing because it sits below the visible area until the drawer opens.
     */
    private int calculateDesiredHeight() {
        if (getChildCount() < 3) {
            return getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
        }
        measureChildren(0, 0);
        View activeView = getChildAt(0);
        View comboView = getChildAt(1);
        return activeView.getMeasuredHeight() + comboView.getMeasuredHeight();
    }

    /**
     * A fast fling goes in the direction opposite to distanceY. A slow release uses thresholds:
     * with max 500, offset 200 and distanceY +10, the drawer closes because 200 < 350; offset 400
     * and +10 opens; offset 200 and -10 opens because 200 > 150; offset 100 and -10 closes.
     */
    private void evaluateMotion(Motion motion) {
        if (Math.abs(motion.velocityY) >= mMinimumFlingVelocity) {
            animateDrawerPosition(-motion.distanceY);
        } else {
            if (motion.distanceY >= 0 && mOffset < mDrawerOpenThreshold) {
                animateDrawerPosition(-1d);
            } else if (motion.distanceY < 0 && mOffset > mDrawerCloseThreshold) {
                animateDrawerPosition(1d);
            } else {
                animateDrawerPosition(motion.distanceY);
            }
        }
    }

    /**
     * Returns the first child in index order whose top..bottom range contains y, with both ends
     * included. x is ignored, and null is returned when no child matches.
     */
    private View getChildAtPosition(ViewGroup parent, float y) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (y >= child.getTop() && y <= child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private boolean isListViewAtPosition(ViewGroup parent, float y) {
        View child = getChildAtPosition(parent, y);
        if (child instanceof ListView) {
            return true;
        } else if (child instanceof ViewGroup) {
            // Converts y into the child's coordinates by subtracting its top before searching
            // deeper.
            return isListViewAtPosition((ViewGroup) child, y - child.getTop());
        }
        return false;
    }

    /**
     * Only the vertical distance counts, so horizontal drags never start a swipe.
     */
    private boolean isSwipeMotion(Motion motion) {
        return Math.abs(motion.distanceY) > mTouchSlop;
    }

    private void onDrawerExpansionChanged(boolean isExpanded) {
        if (isExpanded == mIsDrawerExpanded) {
            return;
        }
        mIsDrawerExpanded = isExpanded;
        if (mListener != null) {
            mListener.onDrawerExpansionChanged(this, isExpanded);
        }
    }

    /**
     * The threshold tests use the unclamped value and its direction. Between the two thresholds
     * the reported state is kept, which gives hysteresis. requestLayout makes onLayout reposition
     * the children at the new offset.
     */
    private void setDrawerOffset(int offset) {
        if (offset == mOffset) {
            return;
        }
        if (offset > mOffset && offset > mDrawerOpenThreshold) {
            onDrawerExpansionChanged(true);
        } else if (offset < mOffset && offset < mDrawerCloseThreshold) {
            onDrawerExpansionChanged(false);
        }
        mOffset = Range.clamp(offset, 0, mDrawerMaxOffset);
        requestLayout();
    }

    private void translateDrawerPosition(Motion motion) {
        // A positive distanceY lowers the offset. Cancelling the animator stops a running slide
        // from overriding the finger.
        setDrawerOffset(Math.round(mOffset - (float) motion.distanceY));
        mAnimator.cancel();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With fewer than three children, no child is laid out at all.
        if (getChildCount() < 3) {
            return;
        }
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        // Example: height 600, child 1 height 100. At offset 0, child 0 spans 0..500 and child 1
        // spans 500..600. At offset 500, child 0 spans -500..0 and child 1 spans 0..100.
        int contentBottom = parentHeight - getChildAt(1).getMeasuredHeight() - mOffset;
        int comboBottom = parentHeight - mOffset;

        // children are stacked vertically and shifted up by the current drawer offset
        getChildAt(0).layout(0, 0 - mOffset, parentWidth, contentBottom);
        getChildAt(1).layout(0, contentBottom, parentWidth, comboBottom);
        getChildAt(2).layout(0, comboBottom, parentWidth, parentHeight + contentBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from a dimension chosen by the wall flag and the height from
        // calculateDesiredHeight; both are forced with EXACTLY, whatever the parent's specs.
        int desiredWidth;
        if (isWall()) {
            desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
        } else {
            desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_width);
        }
        int desiredHeight = calculateDesiredHeight();
        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        if (getChildCount() > 1) {
            // Recomputed on every measure, so the thresholds track the current child sizes.
            mDrawerMaxOffset = getMeasuredHeight() - getChildAt(1).getMeasuredHeight();
            mDrawerOpenThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_OPEN_FACTOR);
            mDrawerCloseThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_CLOSE_FACTOR);
        }
    }

    private class DrawerUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The value is an Integer because the animator is always set with setIntValues.
            // Routing it through setDrawerOffset makes animated moves report expansion the same
            // way drags do.
            int offset = (int) animation.getAnimatedValue();
            setDrawerOffset(offset);
        }
    }

    public interface OnDrawerListener {
        /**
         * Called only when the expansion state actually flips, never twice in a row with the same
         * value.
         */
        void onDrawerExpansionChanged(SwipeFrameLayout drawer, boolean isExpanded);
    }

    public void disableSwipe(boolean b) {
        isSwipeDisabled = b;
        // Disabling snaps the drawer to 0 without animation. This may report a collapse if the
        // offset falls below the close threshold; re-enabling leaves the offset where it is.
        if (isSwipeDisabled) {
            setDrawerOffset(0);
        }
    }
}
