/*
 * A draggable popover built on FrameLayout: it adds itself to a parent ViewGroup, inflates a
 * layout with a title bar and a content frame, and places itself by setting top and left margins
 * clamped inside the parent's visible rectangle. The selection setters store a model and forward
 * non-null ones to an optional MenuItemView, and some also set the title. Whether a note is
 * selected, together with orientation and device type, decides whether show places the popover at
 * coordinates or slides it up from the bottom. Touches on the inflated root drag it once past the
 * touch slop, and otherwise end as a click. The layout must be inflated through setRootView before
 * show, which throws without it.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.ui.view.Motion;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

/**
 * A popover with a title that can be dragged around inside its parent view.
 */
public class TitlePopover extends FrameLayout implements PopupWindow.OnDismissListener, View.OnTouchListener {

    /**
     * Mirrored into the menu view by setAutoCommit.
     */
    private boolean autoCommit;
    /**
     * Cleared as soon as a drag actually moves the popover.
     */
    private boolean fixedCenter;
    private ViewGroup frame;
    /**
     * While true, the phone-portrait paths of show and showPopupAtPosition do nothing, so a drag
     * is not interrupted by a slide-in.
     */
    public boolean isDragging;
    protected ViewGroup itemViewContainer;
    /**
     * Motion captured at ACTION_DOWN; ACTION_UP measures the whole gesture against it to tell a
     * click from a drag.
     */
    private Motion mInitialMotion;
    /**
     * Last motion that was applied as a move; each ACTION_MOVE is measured against it, so sub-slop
     * movement keeps adding up until it passes the slop.
     */
    private Motion mMotion;
    private int mOldXPosition;
    private int mOldYPosition;
    protected OnClickListener mOnClickListener;
    /**
     * Scaled touch slop in pixels, read in init; movement up to this distance still counts as a
     * tap.
     */
    private int mTouchSlop;
    protected RecyclerView menuItemList;
    private PopupWindow.OnDismissListener onDismissListener;
    /**
     * Parent's global visible rectangle, recomputed on every getParentRect call; setPosition reads
     * it right after that call.
     */
    private Rect parentRect;
    private RelativeLayout popoverTitleView;
    /**
     * Inflated popover layout; null until setRootView runs, and show refuses to run without it.
     */
    private ViewGroup root;
    protected WallDrawAngleModel selectedAngle;
    protected CrossHairModel selectedCrossHair;
    protected HighlighterModel selectedHighlighter;
    protected MeasureLineModel selectedMeasureLine;
    protected NoteModel selectedNote;
    protected ObjectModel selectedObject;
    protected PlanObjectModel selectedPlanObject;
    protected WallModel selectedWall;
    protected WallAngleModel selectedWallAngle;
    protected WallLineModel selectedWallLine;
    protected WallRectModel selectedWallRect;
    protected WallSideModel selectedWallSide;
    private TextView titleView;
    protected int mWidth = LayoutParams.WRAP_CONTENT;
    protected int mHeight = LayoutParams.WRAP_CONTENT;
    /**
     * Current left and top margins in pixels after clamping; (0, 0) is a special value that
     * setPosition keeps exactly.
     */
    private int mXPos = 200;
    private int mYPos = 200;
    /**
     * Duration in milliseconds of the slide-up animation in portrait on phones.
     */
    private int mAnimationSpeed = 500;
    protected boolean isMenuListPresent = false;
    private MenuItemView menuItemView;

    public boolean isMenuListPresent() {
        return isMenuListPresent;
    }

    public void setMenuListPresent(boolean isMenuListPresent) {
        this.isMenuListPresent = isMenuListPresent;
    }

    /**
     * Each View-style constructor only reads the touch slop; no layout is inflated, so root stays
     * null until setRootView.
     */
    public TitlePopover(Context context) {
        super(context);
        init(context);
    }

    public TitlePopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitlePopover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TitlePopover(ViewGroup parent) {
        this(parent, R.layout.popover_title);
    }

    /**
     * Attaches itself to the parent unless already attached, starts invisible, then inflates resId
     * as the root layout.
     */
    public TitlePopover(ViewGroup parent, int resId) {
        this(parent.getContext());
        if (getParent() == null) {
            parent.addView(this);
        }
        setVisibility(INVISIBLE);
        setRootView(resId);
    }

    /**
     * Uses the default title layout, then puts the menu view into the content frame and gives it a
     * back-reference to this popover.
     */
    public TitlePopover(ViewGroup parent, int resId, MenuItemView menuItem) {
        this(parent);
        setTitle(resId);
        setContentView(menuItem);
        setMenuListPresent(true);
        if (menuItem != null) {
            menuItemView = menuItem;
            menuItemView.setPopover(this);
        }
    }

    public MenuItemView getMenuItemView() {
        return menuItemView;
    }

    protected RecyclerView getMenuItemList() {
        return menuItemList;
    }

    /**
     * Only hides the popover; in this class the dismiss listener is reached only through
     * onDismiss.
     */
    public void dismiss() {
        hidePopup();
    }

    /**
     * Once a layout is inflated, callers get the bounds of that layout instead of this wrapping
     * FrameLayout.
     */
    public boolean getGlobalVisibleRect(Rect rect, Point point) {
        if (root != null) {
            return root.getGlobalVisibleRect(rect, point);
        }
        return super.getGlobalVisibleRect(rect, point);
    }

    public MeasureLineModel getSelectedMeasureLine() {
        return this.selectedMeasureLine;
    }

    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    public NoteModel getSelectedNote() {
        return this.selectedNote;
    }

    public WallSideModel getSelectedWallSide() {
        return this.selectedWallSide;
    }

    public ObjectModel getSelectedObject() {
        return this.selectedObject;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return this.selectedPlanObject;
    }

    public WallModel getSelectedWall() {
        return this.selectedWall;
    }

    public WallAngleModel getSelectedWallAngle() {
        return this.selectedWallAngle;
    }

    public int getXPos() {
        return this.mXPos;
    }

    public int getYPos() {
        return this.mYPos;
    }

    /**
     * hidePopup and showPopup only switch visibility, with no animation and no repositioning.
     */
    public void hidePopup() {
        setVisibility(View.INVISIBLE);
    }

    public void showPopup() {
        setVisibility(View.VISIBLE);
    }

    public void setDragging(boolean start) {
        this.isDragging = start;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Returns whether the popover is marked as fixed to its position.
     *
     * @return true if the popover is fixed, false if it may be moved.
     */
    public boolean isFixedCenter() {
        return fixedCenter;
    }

    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    public boolean isVisible() {
        return isShowing();
    }

    public void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public int getmOldXPosition() {
        return mOldXPosition;
    }

    public void setmOldXPosition(int mOldXPosition) {
        this.mOldXPosition = mOldXPosition;
    }

    public int getmOldYPosition() {
        return mOldYPosition;
    }

    public void setmOldYPosition(int mOldYPosition) {
        this.mOldYPosition = mOldYPosition;
    }

    /**
     * Saves the current position as the old one unless either coordinate is zero, then offsets by
     * the drag distance; for example at (200, 200) a distance of (15, -5) asks setPosition for
     * (215, 195), which may clamp it.
     */
    public void moveTo(Motion motion) {
        if (mXPos != 0 && mYPos != 0) {
            setmOldXPosition(mXPos);
            setmOldYPosition(mYPos);
        }
        setPosition(mXPos + (int) motion.distanceX, mYPos + (int) motion.distanceY);
    }

    /**
     * Relays the PopupWindow dismiss callback to the listener from setOnDismissListener, if one is
     * set.
     */
    @Override
    public void onDismiss() {
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Motion motion;
        // Returning true for down, move and up keeps the whole gesture with this listener; other
        // actions such as cancel return false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotion = Motion.raw(event);
                mMotion = mInitialMotion;
                return true;

            case MotionEvent.ACTION_MOVE:
                // The delta is taken from the last applied motion, and mMotion only advances when
                // a move is applied, so small jitters never shift the popover.
                motion = mMotion.delta(event);
                if (!isSwipeMotion(motion)) return true;

                mMotion = motion;
                moveTo(motion);
                setFixedCenter(false);
                return true;

            case MotionEvent.ACTION_UP:
                // Measured from the initial touch-down, so a drag that comes back near its start
                // point still counts as a click.
                motion = mInitialMotion.delta(event);
                if (!isSwipeMotion(motion))
                    performClick();

                return true;
        }
        return false;
    }

    /**
     * Also pushed into the menu view so both agree on whether edits apply without confirmation.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
        if (menuItemView != null)
            menuItemView.setAutoCommit(autoCommit);
    }

    /**
     * @param resId a resource id to inflate a layout within the popover's frame
     * @return View that was inflated as the popover content
     */

    public View setContentView(int resId) {
        // When frame is non-null, LayoutInflater attaches the new layout to it and returns the
        // frame itself; before setRootView, frame is null and the inflated view is returned
        // unattached.
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resId, frame);
    }

    /**
     * Sets the custom view contents of the popover
     *
     * @param view view to use as the popover's content
     */
    public void setContentView(View view) {
        // Does nothing before setRootView because frame is still null.
        if (frame != null) frame.addView(view);
    }

    /**
     * Sets whether the popover is marked as fixed to its position.
     *
     * @param fixedCenter true if the popover is fixed, false if it may be moved
     */
    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
    }

    /**
     * Places the popover at the rectangle's top-left corner, then sizes the inflated root to the
     * rectangle's width and height.
     */
    public void setGlobalVisibleRect(Rect rect) {

        showPopupAtPosition(rect.left, rect.top);

        if (root != null) {
            root.getLayoutParams().width = rect.width();
            root.getLayoutParams().height = rect.height();
            root.forceLayout();
        }
    }

    /**
     * forceLayout only marks the root for a fresh layout; the next layout pass applies the new
     * height. setWidth works the same way.
     */
    public void setHeight(int height) {
        if (root != null) {
            root.getLayoutParams().height = height;
            root.forceLayout();
        }
    }

    public void setMeasureValue(float floatValue, int decNumber) {
        if (menuItemView != null)
            menuItemView.setMeasureValue(floatValue);
    }

    public void setMeasureValue(float floatValue) {
        if (menuItemView != null)
            menuItemView.setMeasureValue(floatValue);
    }

    /**
     * The listener is stored and also registered with the view. onTouch calls performClick, which
     * goes through the view's own registration.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
        super.setOnClickListener(listener);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * This setter and the ones like it store null to clear the selection but forward only non-null
     * models to the menu view.
     */
    public void setSelectedMeasureLine(MeasureLineModel measureLineModel) {
        selectedMeasureLine = measureLineModel;
        if (menuItemView != null && measureLineModel != null)
            menuItemView.setSelectedMeasureLine(measureLineModel);
    }

    public void setSelectedCrossHair(CrossHairModel crossHairModel) {
        selectedCrossHair = crossHairModel;
        if (menuItemView != null && crossHairModel != null)
            menuItemView.setSelectedCrossHair(crossHairModel);

    }

    public void setSelectedNote(NoteModel noteModel) {
        selectedNote = noteModel;
        if (menuItemView != null && noteModel != null)
            menuItemView.setSelectedNote(noteModel);
    }

    public void setSelectedPlanObject(PlanObjectModel planModel) {
        selectedPlanObject = planModel;
        if (menuItemView != null && planModel != null)
            menuItemView.setSelectedPlanObject(planModel);
    }

    /**
     * The title comes from the object's type name even without a menu view; an empty name leaves
     * the previous title in place.
     */
    public void setSelectedObject(ObjectModel objectModel) {
        selectedObject = objectModel;
        if (objectModel != null) {
            String objectTypeName = objectModel.getObjectTypeName(getContext());

            if (!TextUtils.isEmpty(objectTypeName))
                this.setTitle(objectTypeName);

            if (menuItemView != null)
                menuItemView.setSelectedObject(objectModel);
        }
    }

    public WallLineModel getSelectedWallLine() {
        return selectedWallLine;
    }

    /**
     * The Distance title is set only when a menu view exists.
     */
    public void setSelectedWallLine(WallLineModel wallLineModel) {
        selectedWallLine = wallLineModel;
        if (menuItemView != null && wallLineModel != null) {
            setTitle(R.string.distance);
            menuItemView.setSelectedWallLine(wallLineModel);
        }
    }

    public WallRectModel getSelectedWallRect() {
        return selectedWallRect;
    }

    public void setSelectedWallRect(WallRectModel selectedRect) {
        selectedWallRect = selectedRect;
        if (selectedRect != null) {
            if (selectedRect.getResultMeasurement() != null)
                selectedRect.getResultMeasurement().getResultType();
            else selectedRect.getMeasurementType();

            // The Area title is set only when a menu view exists, as with the angle and
            // highlighter setters.
            if (menuItemView != null) {
                setTitle(R.string.area);
                menuItemView.setSelectedWallRect(selectedRect);
            }
        }
    }

    public WallDrawAngleModel getSelectedAngle() {
        return selectedAngle;
    }

    public HighlighterModel getSelectedHighlighter() {
        return selectedHighlighter;
    }

    public void setSelectedAngle(WallDrawAngleModel wallDrawAngleModel) {
        selectedAngle = wallDrawAngleModel;
        if (menuItemView != null && wallDrawAngleModel != null) {
            setTitle(R.string.angle);
            menuItemView.setSelectedAngle(wallDrawAngleModel);
        }
    }

    public void setSelectedHighlighter(HighlighterModel iHighlighterModel, boolean fromDraw) {
        selectedHighlighter = iHighlighterModel;
        if (menuItemView != null && iHighlighterModel != null) {
            setTitle(R.string.colors);
            menuItemView.setSelectedHighlighter(iHighlighterModel);
        }
    }

    public void setSelectedWall(WallModel wallSelection) {
        selectedWall = wallSelection;
        if (menuItemView != null && wallSelection != null)
            menuItemView.setSelectedWall(wallSelection);
    }

    public void setSelectedWallAngle(WallAngleModel wallAngle) {
        selectedWallAngle = wallAngle;
        if (menuItemView != null && wallAngle != null)
            menuItemView.setSelectedWallAngle(wallAngle);
    }

    /**
     * Unlike the other selection setters, this one forwards null to the menu view as well.
     */
    public void setSelectedWallSide(WallSideModel wallSide) {
        if (selectedWallSide != wallSide)
            selectedWallSide = wallSide;

        if (menuItemView != null)
            menuItemView.setSelectedWallSide(selectedWallSide);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    /**
     * Has no effect until setRootView has found the title view.
     */
    public void setTitle(String title) {
        if (titleView != null)
            titleView.setText(title);
    }

    public void setWidth(int width) {
        if (root != null) {
            root.getLayoutParams().width = width;
            root.forceLayout();
        }
    }

    /**
     * Reuses the last clamped position.
     */
    public void show() {
        show(mXPos, mYPos);
    }

    /**
     * Place the parent of the pop-up window at the specified absolute
     * coordinates.
     *
     * @param x The x point of orientation.
     * @param y The y point of orientation.
     */
    public void show(int x, int y) {

        // Cancels any running slide-in before the popover is shown again.
        clearAnimation();

        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        //if its landscape make the popover visible.
        //in portrait mode(except for tablet), animate from bottom of the screen.
        if (isWallObjectOrNoteSelected() || DeviceUtils.isLandscape(getContext()) || DeviceUtils.isTablet(getContext())) {
            if (isWallObjectOrNoteSelected())
                popoverTitleView.setVisibility(View.VISIBLE);
            else
                popoverTitleView.setVisibility(View.GONE);

            setVisibility(View.VISIBLE);
            // The wrap-content measure supplies the measured width and height that setPosition
            // uses for clamping, and it installs the fresh layout params that setPosition then
            // adds margins to.
            measure();
            setPosition(x, y);

        } else if (!isDragging) {
            popoverTitleView.setVisibility(View.GONE);
            animatePopUpToTop();
        }
    }

    /**
     * Replaces the layout params with full-width, bottom-anchored ones, so any earlier margins are
     * dropped.
     */
    private void animatePopUpToTop() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);
        // Animates only when coming from hidden; the popover starts its own height below its
        // resting place, and that height is 0 if it has never been laid out.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            int viewBottom = getHeight();
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, viewBottom, 0);
            translateAnimation.setDuration(mAnimationSpeed);
            startAnimation(translateAnimation);
        }
    }

    public void showPopupAtPosition(CGPoint xyPoint) {
        showPopupAtPosition((int) xyPoint.x, (int) xyPoint.y);
    }

    /**
     * In the positioned mode, a visible popover records the target as its old position (unless the
     * current x or y is zero) and moves; a hidden one records it and goes through show. In
     * portrait on phones it shows only if some selection exists and no drag is running.
     */
    public void showPopupAtPosition(int x, int y) {
        //if its landscape make the popover visible.
        //in portrait mode(except for tablet), animate from bottom of the screen.
        if (isWallObjectOrNoteSelected() || DeviceUtils.isLandscape(getContext()) || DeviceUtils.isTablet(getContext())) {
            if (isShowing()) {

                if (mXPos != 0 && mYPos != 0) {
                    setmOldXPosition(x);
                    setmOldYPosition(y);
                }

                moveTo(x, y);

            } else {
                setmOldXPosition(x);
                setmOldYPosition(y);

                show(x, y);
            }
        } else if (!isDragging) {
            if (isAnyObjectSelected())
                show(x, y);
        }
    }

    /**
     * Measured sizes are only valid after a measure pass; show calls measure before setPosition
     * for this reason.
     */
    private int getWindowHeight() {
        return this.getMeasuredHeight();
    }

    private int getWindowWidth() {
        return this.getMeasuredWidth();
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Strictly greater than the slop, so a movement exactly at the slop still counts as a tap.
     */
    private boolean isSwipeMotion(Motion motion) {
        return Math.abs(motion.distance) > mTouchSlop;
    }

    /**
     * The layout must contain the frame, popover_title and popover_rect_title ids; it is inflated
     * with no parent and added to this view afterwards.
     */
    private void setRootView(int id) {
        LayoutInflater inflator = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = (ViewGroup) inflator.inflate(id, null);
        frame = (ViewGroup) root.findViewById(R.id.frame);
        titleView = (TextView) root.findViewById(R.id.popover_title);
        popoverTitleView = (RelativeLayout) root.findViewById(R.id.popover_rect_title);

        titleView.setGravity(Gravity.CENTER);

        // touches anywhere in the popover view drag the popover
        root.setOnTouchListener(this);
        addView(root);
    }

    /**
     * Only when a note is selected: the popover is measured again at wrap content, and 100 ms
     * later its current position is clamped again so the new size stays inside the parent.
     */
    protected void afterLayout() {
        if (isWallObjectOrNoteSelected()) {
            measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePosition();
                }
            }, 100);
        }
    }

    protected Rect getParentRect() {
        // Reset first so that each call reflects the parent's current visible area; the result
        // stays null while the popover has no parent.
        parentRect = null;
        if (parentRect == null && getParent() != null) {
            parentRect = new Rect();
            ((ViewGroup) getParent()).getGlobalVisibleRect(parentRect);
        }
        return parentRect;
    }

    /**
     * Swaps in new wrap-content FrameLayout params, so any margins from before are dropped until
     * setPosition sets them again.
     */
    protected void measure() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        measure(params.width, params.height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            afterLayout();
        }
    }

    /**
     * Clamps each coordinate into [margin, parent size − popover size − margin]; for example, with
     * a 1080 px wide parent, a 400 px wide popover and a 12 px margin, x = 900 becomes 668, and x
     * = −50 becomes 12. Without a parent only the lower bound applies.
     */
    protected void setPosition(int x, int y) {
        // The cast needs FrameLayout params, which measure installs and which a FrameLayout parent
        // provides.
        LayoutParams params = (LayoutParams) getLayoutParams();

        int margin = Screen.dip2px(4.0F);
        if (getParentRect() != null) {
            mXPos = Math.max(margin, Math.min(parentRect.width() - getWindowWidth() - margin, x));
            mYPos = Math.max(margin, Math.min(parentRect.height() - getWindowHeight() - margin, y));
        } else {
            mXPos = Math.max(margin, x);
            mYPos = Math.max(margin, y);
        }

        // A request for exactly (0, 0) skips the margin and the clamp and pins the popover to the
        // parent's corner.
        if (x == 0 && y == 0) {
            mXPos = 0;
            mYPos = 0;
        }

        params.setMargins(mXPos, mYPos, 0, 0);
        requestLayout();
    }

    /**
     * Clamps the current position again, which keeps the popover inside the parent after its size
     * changes.
     */
    protected void updatePosition() {
        setPosition(mXPos, mYPos);
    }

    /**
     * True exactly when a note is selected; it chooses the positioned mode and the visible title
     * bar in show and showPopupAtPosition, and it triggers repositioning in afterLayout.
     */
    public boolean isWallObjectOrNoteSelected() {
        return getSelectedNote() != null;
    }

    /**
     * True if any of the twelve stored selections is non-null; in portrait on phones this decides
     * whether showPopupAtPosition shows anything.
     */
    public boolean isAnyObjectSelected() {
        return getSelectedNote() != null
                || getSelectedWallSide() != null
                || getSelectedObject() != null
                || selectedAngle != null
                || selectedCrossHair != null
                || selectedHighlighter != null
                || selectedMeasureLine != null
                || selectedPlanObject != null
                || selectedWall != null
                || selectedWallLine != null
                || selectedWallRect != null
                || selectedWallAngle != null;
    }

    /**
     * Does nothing in this class.
     */
    public void resetAdapter() {
    }
}
