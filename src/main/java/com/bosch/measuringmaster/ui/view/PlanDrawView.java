/*
 * Turns touches on the floor-plan canvas into editing actions. These are drawing walls, rectangles
 * and polygons; dragging walls, wall ends, notes, plan objects, measure lines and breakthroughs;
 * tapping to select or create items; and panning and pinch-zooming. dispatchTouchEvent converts
 * each touch into plan coordinates and decides once per gesture which of the four tagged
 * recognizers start. handleGesture then feeds Began, Changed and Ended to the matching handle
 * method. While the finger moves, the model is changed with undo registration off; on release the
 * start state is restored silently and the final state is reapplied inside an undo group, so one
 * undo reverts the gesture. Quick-sketch plans keep extra direction, guiding-point and
 * stored-position state across the helper methods, and selection and drag progress go to the
 * registered delegates.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.LineTouchPos;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.enums.UIGestureRecognizerState;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.enums.WallTouchPos;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.CGVector;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most fields below describe the touch sequence in progress and are reset on each ACTION_DOWN or
 * in the default branch of the gesture handlers. polygonLastPoint and recentlyBranchedWall outlive
 * a single gesture, so a later tap or draw can continue from them.
 */
@SuppressWarnings({"unused", "checkstyle:membername"})
public class PlanDrawView extends PlanBaseView {
    // Extra vertical scroll room in pixels that setTranslation adds to the height the plan may be
    // moved by; it stays 0 until setMaxHeightOffset is called.
    private float maxHeightOffset;
    // While a breakthrough is dragged, this holds the other object on the same wall whose
    // rectangle overlaps it. Each drag step starts from a fresh placeholder ObjectModel and sets
    // the field to null again once no overlap remains.
    public ObjectModel overlappingBreakThrough;
    public ObjectModel selectedBreakThrough;
    private int currentColor;
    // Left reference of the dragged breakthrough just before its first overlapping step. Zero
    // means nothing is recorded, which is why drag end and the overlap loop both test it against
    // 0.
    public float selectedBreakThroughLastValidLeftReference;

    // DRAWING TOLERANCE VALUES
    private final int MAIN_OFFSET_VALUE = 500;
    // MINOR_OFFSET_VALUE (150) and MAIN_OFFSET_VALUE (500) are screen-sized margins that callers
    // divide by the zoom scale. At scale 2, the minor one becomes a 75-unit quick-sketch snap
    // radius and the main one a 250-unit band for deciding whether a movement runs horizontally or
    // vertically.
    private final int MINOR_OFFSET_VALUE = 150;
    // The point that follows the finger: a wall end, the end of a wall being drawn, or a temporary
    // point at a wall or measure line centre. Null when nothing is dragged; the default branches
    // of both handlers clear it.
    private PointModel dragPoint;
    // Last vertex of the polygon being built by taps or draws. The next polygon step connects a
    // wall from it, and null means no polygon is open.
    private PointModel polygonLastPoint;
    // Points created by createPoint while a quick-sketch drag splits walls;
    // registerNewlySplitPointsForUndo registers their removal for undo and then empties the list.
    protected ArrayList<PointModel> newlySplitPoints;
    // Plan position where the current quick-sketch wall starts. It moves to the new corner when a
    // line branches and to the older wall's start when a branch is reverted.
    CGPoint currentWallTranslatedStart;
    // Tags that gestureRecognizerShouldBegin uses to tell which recognizer it is deciding for.
    private static final int DRAW_RECOGNIZER = 1;
    private static final int DRAG_RECOGNIZER = 2;
    private static final int TAP_RECOGNIZER = 3;
    private static final int DRAG_PLAN_RECOGNIZER = 4;
    private static final boolean IS_CIRCULAR_MODE = false;
    // Finer margins that removeSlantWalls tries after MINOR_OFFSET_VALUE to tell a tiny diagonal
    // wall that should go from one that should be straightened.
    private final int SMALL_OFFSET_VALUE = 10;
    private final int UNIT_OFFSET_VALUE = 5;
    // The value 20 is used twice: as the thickness of quick-sketch walls, and in
    // dispatchTouchEvent as the pixel slop per axis that a move must exceed before draw or drag
    // recognition starts.
    private final int QUICK_LINE_THICKNESS_VALUE = 20;
    // Last movement direction seen in quick sketch. H means the finger stayed in the band around
    // the start's y, V the band around its x. The setters in this class keep at most one of the
    // two true, and both are cleared when a quick-sketch gesture ends.
    private boolean movementWasInHRange = false;
    private boolean movementWasInVRange = false;
    // Set after refreshQuickSketchWithStartPoint branches or reverts a wall, so no further corner
    // is created until the finger enters a horizontal or vertical band again and the flag is
    // cleared.
    private boolean notInHVRange = false;
    // Axis-projected target for the end of the current quick-sketch wall. It is null before first
    // use and CGPoint.Zero when no guide applies; both cases are treated as no guide.
    private CGPoint guidingPoint = null;
    private boolean drawingInProgress;
    // When true, dispatchTouchEvent returns false for every event without touching any gesture
    // state.
    private boolean isTouchInterceptDisabled;
    // The Started flags are decided per gesture in dispatchTouchEvent; the Enabled flags below
    // them are fixed per action mode in setActionMode and gate which Started flags can become
    // true.
    private boolean tapRecognizerStarted;
    private boolean drawRecognizerStarted;
    private boolean dragRecognizerStarted;
    private boolean dragPlanRecognizerStarted;
    private boolean tapRecognizerEnabled;
    private boolean drawRecognizerEnabled;
    private boolean dragRecognizerEnabled;
    private boolean dragPlanRecognizerEnabled;
    private boolean scalePlanRecognizerEnabled;
    // Cached from the plan in setPlan; the undo groups opened in this class use either this field
    // or plan.getUndoManager().
    private UndoManager undoManager;
    // Which part of the hit wall the drag began on (Start, End, the Wall body, or None); it
    // selects the branch in the Changed and Ended drag code.
    private WallTouchPos touchWallLocation;
    // Same role as touchWallLocation for the measure line being dragged: start point, end point,
    // or the whole line through its centre.
    private LineTouchPos touchLineLocation;
    // Reused by the angle hit test in handleTapGesture to build each corner sector and read its
    // bounds.
    private RectF rect;
    private Path path;
    private ScaleGestureDetector scaleDetector;
    // Listeners that receive every selection, drag and scroll event; addDrawPlanViewDelegate keeps
    // each one in the list only once.
    private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
    // The breakthrough's left reference when its drag began; drag end restores it silently so that
    // the undo step is recorded from this value.
    private float breakThroughInitialLeftWallReference;
    private CGPoint newPosition;
    // Plan coordinates of ACTION_DOWN, clamped to the drawing area and rounded in metric units.
    // Hit tests use it throughout the gesture, and draw Began may replace it with a snapped or
    // projected position.
    private CGPoint translatedStart;
    // The wall whose body is being dragged; null for endpoint drags and for everything else.
    private WallModel dragWall;
    // Raw view pixels of ACTION_DOWN, used for the slop check, plan panning and the first
    // magnifier position.
    private CGPoint touchStart;
    private CGPoint translatedPosition;
    // Plan position of the dragged item at gesture start. newX = touch + (translatedDragStart -
    // translatedStart) keeps the grab offset, and Ended restores this position before recording
    // undo.
    private CGPoint translatedDragStart;
    // View translation (dx, dy) captured when a plan pan begins; each move adds the finger's pixel
    // delta to it.
    private CGPoint translationDragStart;
    // startSplitWall and endSplitWall are walls the new wall starts or ends on. They are passed to
    // plan.addWall or plan.splitWall at the end, then cleared.
    private WallModel startSplitWall;
    private WallModel endSplitWall;
    // Point identifier mapped to that point's position before the current quick-sketch drag first
    // moved it. storePoint keeps only the first value per key, so undo can return each point to
    // where it started.
    private HashMap<String, CGPoint> undoPointStorageDictionary;
    // Looked up by id among the parent's children in setPlan and setMeasureMode; it stays null
    // when the parent has no such view, and each use checks for that.
    private MagnifierView magnifierView;
    private UIGestureRecognizerState recognizerState;
    // The wall most recently finished at a quick-sketch corner. If the finger swings back along
    // that wall's axis, refreshQuickSketchWithStartPoint undoes the branch and resumes drawing
    // that wall.
    private WallModel recentlyBranchedWall;

    // Each of the three standard view constructors calls init after the super constructor, so all
    // fields are ready whichever one inflation uses.
    public PlanDrawView(Context context) {
        super(context);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * init Views and variables
     */
    private void init(Context context) {
        // In the layout editor, init returns before creating anything, so fields such as
        // drawPlanViewDelegates stay null there.
        if (isInEditMode()) {
            // let Android Studio display layout correctly
            return;
        }
        // Both touch locations start as None so a drag that hits nothing takes no endpoint branch.
        touchWallLocation = WallTouchPos.None;
        touchLineLocation = LineTouchPos.None;
        currentColor = WallModel.getDefaultWallColor();
        movedPointsOnDragging = new ArrayList<>();
        undoPointStorageDictionary = new HashMap<>();
        newlySplitPoints = new ArrayList<>();

        // The scale detector reports to ScaleListener, which recomputes zoom and translation
        // around the pinch focus.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        drawPlanViewDelegates = new ArrayList<>();

        rect = new RectF();
        path = new Path();
    }

    /**
     * Add a delegate for receiving events
     *
     * @param delegate
     */
    public void addDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        // Skipping a delegate already in the list keeps it from receiving every event twice.
        if (!drawPlanViewDelegates.contains(delegate)) {
            drawPlanViewDelegates.add(delegate);
        }
    }

    // A selected text-box note makes this return false even when a wall or other item is also
    // selected; otherwise any one selected item is enough.
    public boolean canDelete() {
        boolean oResult = false;
        if (null != selectedNote && selectedNote.getNoteType() == NoteType.TextBox) {
            return false;
        }
        if (null != selectedWall
                || null != selectedNote
                || null != selectedPlanObject
                || null != selectedMeasureLine
                || null != selectedBreakThrough) {
            oResult = true;
        }
        return oResult;
    }

    // Notifies the delegates with null only when a line was actually selected, so repeated calls
    // send no events.
    public void deselectMeasureLine() {
        if (null != selectedMeasureLine) {
            selectedMeasureLine = null;
            delegateOnSelectedMeasureLineChanged(null);
            invalidate();
        }
    }

    public void deselectNote() {
        // sanity check
        if (null == selectedNote) {
            return;
        }

        // The previous note is kept so the delegates receive (null, previous) after the field is
        // cleared and the view redrawn.
        NoteModel oNoteModel = selectedNote;
        selectedNote = null;
        invalidate();

        delegateOnSelectedNoteChanged(selectedNote, oNoteModel);
    }

    public void deselectPlanObject() {
        // sanity check
        if (null == selectedPlanObject) {
            return;
        }

        // Same pattern as deselectNote: clear, redraw, then tell the delegates the new (null) and
        // previous selection.
        PlanObjectModel oPlanObject = selectedPlanObject;
        selectedPlanObject = null;
        invalidate();

        delegateOnSelectedPLanObjectChanged(selectedPlanObject, oPlanObject);
    }

    // The model's own isSelected flag is cleared as well as the view field, since
    // selectBreakthrough sets both.
    public void deselectBreakthrough() {
        if (null != selectedBreakThrough) {
            selectedBreakThrough.isSelected = false;
            selectedBreakThrough = null;
            delegateOnSelectedObjectChanged(null);
            invalidate();
        }
    }

    public void deselectWall() {
        // sanity check
        if (null == selectedWall) {
            return;
        }

        // The wall model's selected flag is cleared before the field is nulled, and the delegates
        // get (null, previous).
        WallModel oWallModel = selectedWall;

        selectedWall.setSelected(false);
        selectedWall = null;
        invalidate();

        delegateOnSelectedWallChanged(selectedWall, oWallModel);
    }

    // The selected angle is a reused object that is cleared rather than nulled; the method acts
    // only while it is bound to a wall.
    public void deselectWallAngle() {
        WallAngleModel selectedWallAngle = getSelectedWallAngle();
        if (null != selectedWallAngle.getWall()) {
            selectedWallAngle.clear();
            delegateOnSelectedWallAngleChanged(null);
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With interception disabled, every event returns false and none of the state below
        // changes.
        if (isTouchInterceptDisabled) {
            return false;
        }

        // ACTION_DOWN starts a new gesture: every recognizer stops, the state returns to Start,
        // and fresh point objects replace those left by the previous gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Fresh start
            tapRecognizerStarted = false;
            drawRecognizerStarted = false;
            dragRecognizerStarted = false;
            dragPlanRecognizerStarted = false;
            recognizerState = UIGestureRecognizerState.Start;
            touchStart = new CGPoint(ev.getX(), ev.getY());
            translatedStart = new CGPoint();
            translatedPosition = new CGPoint();
            translatedDragStart = new CGPoint();
            translationDragStart = new CGPoint();
            currentWallTranslatedStart = new CGPoint();

            // Screen to plan conversion: subtract the view translation, divide by zoom, multiply
            // by constScreenScale. With dx = -100, scale 2 and a touch at x = 400, x becomes (400
            // + 100) / 2 * constScreenScale = 250 * constScreenScale.
            translatedStart.x = (touchStart.x - getTranslationDx()) / getTranslationScale() * constScreenScale;
            translatedStart.y = (touchStart.y - getTranslationDy()) / getTranslationScale() * constScreenScale;


            // Clamped into the drawing area before any hit test, so a touch near the edge still
            // starts inside the plan.
            verifyPosition(translatedStart);

            // In metric units, positions snap to whole plan units; later move positions are
            // rounded the same way so offsets stay whole.
            if (isMetricUnit()) {
                translatedStart.x = (float) Math.round(translatedStart.x);
                translatedStart.y = (float) Math.round(translatedStart.y);
            }

            // Until a drag target is chosen, the drag start equals the touch start, so the grab
            // offset is zero.
            translatedDragStart.set(translatedStart);

        } else {
            // Recognizers are chosen only once, while the state is still Start; later events reuse
            // the decision.
            if (recognizerState == UIGestureRecognizerState.Start) {
                final float dx = Math.abs(ev.getX() - touchStart.x);
                final float dy = Math.abs(ev.getY() - touchStart.y);
                // Start gesture recognizers based on first movement far enough from start point
                if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                    recognizerState = UIGestureRecognizerState.Began;
                    tapRecognizerStarted = gestureRecognizerShouldBegin(ev, TAP_RECOGNIZER);
                } else if (dx < QUICK_LINE_THICKNESS_VALUE && dy < QUICK_LINE_THICKNESS_VALUE) {
                    // Too close to start, wait for more events.
                } else {
                    recognizerState = UIGestureRecognizerState.Began;
                    // The order matters: the plan-drag check reads dragRecognizerStarted, so
                    // panning starts only when no item drag claimed the gesture. Several
                    // recognizers can still run together, for example draw and drag.
                    drawRecognizerStarted = gestureRecognizerShouldBegin(ev, DRAW_RECOGNIZER);
                    dragRecognizerStarted = gestureRecognizerShouldBegin(ev, DRAG_RECOGNIZER);
                    dragPlanRecognizerStarted = gestureRecognizerShouldBegin(ev, DRAG_PLAN_RECOGNIZER);
                }
            }

            // Every event after the first goes to the started handlers. On the first qualifying
            // event the state is Began, and later events arrive as Changed.
            handleGesture(recognizerState, ev);

            // A release is sent again as Ended right after the same event was handled. A tap is
            // therefore decided and finished on one ACTION_UP, and a drag gets a final Changed and
            // then Ended.
            if (ev.getAction() == MotionEvent.ACTION_CANCEL
                    || ev.getAction() == MotionEvent.ACTION_UP) {
                // End things on UP or CANCEL events
                recognizerState = UIGestureRecognizerState.Ended;
                handleGesture(recognizerState, ev);
            }
            // Switch to STATE change after first moment of "live" gesture recognition
            if (recognizerState == UIGestureRecognizerState.Began) {
                recognizerState = UIGestureRecognizerState.Changed;
            }
        }

        // The pinch detector sees every event, including the first, whenever scaling is enabled,
        // independent of the recognizers above.
        if (scalePlanRecognizerEnabled) {
            // scale only if enabled for the current action mode
            scaleDetector.onTouchEvent(ev);
        }

        // Every event is consumed, so parents never receive this view's touches while interception
        // is enabled.
        return true;
    }

    @Override
    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }

    // Returns the disabled flag, so true here means touches are currently ignored.
    public boolean isInterceptTouchAllow() {
        return isTouchInterceptDisabled;
    }

    /**
     * Remove a delegate for receiving events
     *
     * @param delegate
     */
    public void removeDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        drawPlanViewDelegates.remove(delegate);
    }

    /**
     * Select a note and fire an event if required
     *
     * @param noteModel : note to select
     */
    public void selectNote(NoteModel noteModel) {
        // sanity check
        if (null != noteModel && null != selectedWall) {
            // The wall and measure line are deselected only when a real note is selected; a plan
            // object is deselected even when null clears the note selection.
            deselectWall();
        }

        // sanity check
        if (null != selectedPlanObject) {
            deselectPlanObject();
        }

        // sanity check
        if (null != noteModel && null != selectedMeasureLine) {
            deselectMeasureLine();
        }

        // Delegates are notified even when the same note is selected again, but redraw happens
        // only on change.
        NoteModel oNoteModel = selectedNote;

        if (selectedNote != noteModel) {
            selectedNote = noteModel;
            invalidate();
        }

        delegateOnSelectedNoteChanged(selectedNote, oNoteModel);
    }

    /**
     * select BreakThrough
     *
     * @param objectModel : object to select
     */
    public void selectBreakthrough(ObjectModel objectModel) {
        // objectModel must not be null, since every branch sets its isSelected flag; reselecting
        // the same object skips the redraw.
        if (null != selectedBreakThrough) {
            if (selectedBreakThrough != objectModel) {
                selectedBreakThrough.isSelected = false;
                // pick a new breakthrough
                selectedBreakThrough = objectModel;
                selectedBreakThrough.isSelected = true;
                invalidate();
            } else {
                // we selected the current breakthrough again, keep it selected, but no need for a redraw
                selectedBreakThrough.isSelected = true;
            }
        } else {
            selectedBreakThrough = objectModel;
            selectedBreakThrough.isSelected = true;
            invalidate();
        }
        // Delegates hear about the selection every time, even when it did not change.
        delegateOnSelectedObjectChanged(selectedBreakThrough);
    }

    // Redraws this view through both the superclass and its own invalidate.
    public void onInvalidate() {
        super.invalidate();
        invalidate();
    }

    /**
     * @param actionMode : mode to set
     */
    @Override
    public void setActionMode(PlanActionMode actionMode) {
        // The base mode and the magnifier change only when the mode differs, but the enable flags
        // below are recomputed on every call.
        if (this.actionMode != actionMode) {
            super.setActionMode(actionMode);
            if (null != magnifierView) {
                magnifierView.setActionMode(actionMode);
            }
        }
        // Switch off gesture recognizers based on new action mode
        drawRecognizerEnabled = (this.actionMode == PlanActionMode.Draw);
        dragRecognizerEnabled = (this.actionMode != PlanActionMode.None);
        tapRecognizerEnabled = (this.actionMode != PlanActionMode.None);
        // Disable plan dragging in draw mode
        dragPlanRecognizerEnabled = (this.actionMode != PlanActionMode.Draw);
        // disable pinch-zoom in none edit mode
        scalePlanRecognizerEnabled = (this.actionMode != PlanActionMode.None);
    }

    /**
     * disable or allow intercept touch event
     *
     * @param isInterceptTouchDisabled intercept touch or not
     */
    public void setInterceptTouchDisabled(boolean isInterceptTouchDisabled) {
        // true makes dispatchTouchEvent ignore all touches until it is set back to false.
        this.isTouchInterceptDisabled = isInterceptTouchDisabled;
    }

    /**
     * overrides {@link PlanBaseView#setMeasureMode(MeasureMode)}
     */
    @Override
    public void setMeasureMode(MeasureMode measureMode) {
        super.setMeasureMode(measureMode);
        // The magnifier is found again by id on each call, so it works only after the view has a
        // ViewGroup parent that contains it.
        if (getParent() instanceof ViewGroup) {
            ViewGroup rootLayout = (ViewGroup) getParent();
            magnifierView = (MagnifierView) rootLayout.findViewById(R.id.magnifier_view);
        }
        if (null != magnifierView) {
            magnifierView.setMeasureMode(measureMode);
        }
    }

    /**
     * @param plan current plan
     */
    @Override
    public void setPlan(PlanModel plan) {
        // plan must not be null; its undo manager is cached before anything else uses it.
        super.setPlan(plan);
        undoManager = plan.getUndoManager();
        // The magnifier lookup is repeated here so it receives the plan even when setMeasureMode
        // ran before layout.
        if (getParent() instanceof ViewGroup) {
            ViewGroup rootLayout = (ViewGroup) getParent();
            magnifierView = (MagnifierView) rootLayout.findViewById(R.id.magnifier_view);
        }
        if (null != magnifierView) {
            magnifierView.setPlan(plan);
        }
    }

    public void setMaxHeightOffset(float maxHeightOffset) {
        this.maxHeightOffset = maxHeightOffset;
    }

    public void setPolygonLastPoint(PointModel model) {
        polygonLastPoint = model;
    }

    public PointModel getPolygoLastPoint() {
        return polygonLastPoint;
    }

    @Override
    public void setTranslation(float scale, float dx, float dy) {
        // Before layout, the width is 0 and no clamping is done; the base translation is set as
        // given.
        if (getWidth() > 0) {
            // The plan is 57720 by 40800 mm; exceed is how many pixels the content extends beyond
            // the view, with maxHeightOffset adding vertical room.
            float exceedSpaceX = millimeterToPixel(57720) - getWidth();
            float exceedSpaceY = millimeterToPixel(40800) - getHeight();
            exceedSpaceY += maxHeightOffset;
            final float MIN_DISTANCE = 0;
            // dx is kept in [-exceedX, 0]. With exceedX = 1000, dx = 200 becomes 0 and dx = -1500
            // becomes -1000, so the plan cannot scroll past its edges.
            dx = -Math.max(MIN_DISTANCE, Math.min(exceedSpaceX, -dx));
            dy = -Math.max(MIN_DISTANCE, Math.min(exceedSpaceY, -dy));
        }
        super.setTranslation(scale, dx, dy);
        // The plan stores the clamped offset as positive values along with the zoom, so the scroll
        // position is kept with the plan.
        plan.getContentOffset().x = -dx;
        plan.getContentOffset().y = -dy;
        plan.setZoomScale(scale);
    }

    @Override
    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        // Forwards to the base class only on a real change.
        if (this.wallDrawMode != wallDrawMode) {
            super.setWallDrawMode(wallDrawMode);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateDoScrolling(float scale) {
        // This and the helpers below forward one event to every registered delegate in
        // registration order; they differ only in the delegate method called.
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.doScrolling(scale);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateEndScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.endScrolling(scale);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnDragEnded() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragEnded();
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnTouchStarted(boolean enable) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onUserTouchEnable(enable);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnDragging() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragging();
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnDragStarted() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragStarted();
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedMeasureLineChanged(MeasureLineModel model) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedMeasureLineChanged(model);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel previousSelectedNote) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedNoteChanged(selectedNote, previousSelectedNote);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedPLanObjectChanged(PlanObjectModel model, PlanObjectModel oModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedPlanObjectChanged(model, oModel);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedObjectChanged(ObjectModel objectModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedObjectChanged(objectModel);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedWallAngleChanged(WallAngleModel wallAngleModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallAngleChanged(wallAngleModel);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateOnSelectedWallChanged(WallModel selectedWall, WallModel previousSelectedWall) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallChanged(selectedWall, previousSelectedWall);
        }
    }

    /**
     * Call delegate's method
     */
    private void delegateSetActionMode(PlanActionMode actionMode) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.setActionMode(actionMode);
        }
    }

    /**
     * Tells if the gesture recognizer should begin tracking.
     *
     * @param event                the event
     * @param gestureRecognizerTag the tag of the gesture recognizer
     * @return {@code true} if the gesture recognizer should begin tracking, {@code false} otherwise.
     */
    private boolean gestureRecognizerShouldBegin(MotionEvent event, int gestureRecognizerTag) {
        // Drawing needs exactly one finger and Draw mode; the enabled flag already implies Draw,
        // and the mode is checked again below.
        if (drawRecognizerEnabled && gestureRecognizerTag == DRAW_RECOGNIZER) {
            if (event.getPointerCount() != 1 || actionMode != PlanActionMode.Draw) {
                return false;
            }

            // Plan objects are hit-tested with a radius that shrinks with zoom: 300 / sqrt(scale),
            // for example 150 at scale 4.
            float tolerance = 300f * (float) (1 / Math.sqrt(getTranslationScale()));
            final float drawingToleranceFactor = 1f;

            if (PlanActionMode.Draw.equals(actionMode)) {
                // Touching a plan object in Draw mode selects it without notifying delegates and
                // blocks drawing, so the drag recognizer can move it instead.
                PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, tolerance);
                if (null != planObject) {
                    if (selectedPlanObject != planObject) {
                        selectPlanObject(planObject, false);
                    }
                    // no bubbling for planobject
                    return false;
                }
            }

            // A drag starting on the selected wall goes to the drag recognizer, so drawing starts
            // only away from it. With no selection, Stairs mode never draws because stairs are
            // added by tap.
            WallModel selectedWall = getSelectedWall();
            if (null != selectedWall) {
                return selectedWall.hitTest(translatedStart
                        , constMaxDistance * drawingToleranceFactor / getTranslationScale()
                        , false) == WallTouchPos.None;
            } else if (WallDrawMode.Stairs.equals(wallDrawMode)) {
                return false;
            }
            return true;
        } else if (dragRecognizerEnabled && gestureRecognizerTag == DRAG_RECOGNIZER) {
            // wall or stroke selected
            if (event.getPointerCount() == 1 && (plan.hasWalls() || plan.getAllNotes().size() != 0 || plan.getAllMeasureLines().size() != 0 || plan.getAllPlanObjects().size() != 0)) {
                if (PlanActionMode.Measure.equals(actionMode)) {
                    if (measureMode == MeasureMode.Point2Point) {
                        // measure Point2Point

                        // check hit
                        float radius = constMaxDistance / getTranslationScale();
                        touchLineLocation = LineTouchPos.None;
                        // The selected line's ends or body are tested first so that overlapping
                        // lines do not take the drag away from it.
                        if (null != selectedMeasureLine) {
                            touchLineLocation = selectedMeasureLine.hitTest(translatedStart, radius, false);
                            if (touchLineLocation != LineTouchPos.None) {
                                dragMeasureLine = selectedMeasureLine;
                                return true;
                            }
                        }

                        // try another measure line
                        MeasureLineModel measureLine = plan.hitMeasureLineTest(translatedStart, radius, true);
                        // Point-to-point measuring returns true even when no line is hit;
                        // handleDragGesture Began then creates a new measure line from the touch
                        // point.
                        if (null != measureLine) {
                            dragMeasureLine = measureLine;
                            // hit test to determine selected end point
                            touchLineLocation = measureLine.hitTest(translatedStart, radius, false);
                        }
                        // to insure select a point measure, even if the measure is empty
                        return true;
                    }
                    return false;
                } else {
                    // Note
                    float tolerance = ((float) (1 / Math.sqrt(getTranslationScale())) + 1.5f) * 300f;
                    if (PlanActionMode.Note.equals(actionMode) || PlanActionMode.Select.equals(actionMode)) {
                        NoteModel oNote = plan.hitNoteTest(translatedStart, tolerance * 2, null);
                        if (null != oNote) {
                            if (selectedNote != oNote) {
                                selectNote(oNote);
                            }
                            return true;
                        }
                    }
                    // In BreakThrough mode, a drag starts only on the selected breakthrough; its
                    // wall is looked up by identifier and must exist.
                    if (PlanActionMode.BreakThrough.equals(actionMode) && null != selectedBreakThrough) {
                        float radius = constMaxDistance
                                / getTranslationScale();
                        WallModel wall = plan.wallsContainer
                                .getWallWithIdentifier(selectedBreakThrough.getWallIdentifier());
                        if (wall.hitBreakThroughTest(translatedStart, radius) != null) {
                            return true;
                        }
                    }
                    // but don't drag Notes in Note mode
                    if (!PlanActionMode.Note.equals(actionMode)) {
                        // plan object and wall hit test
                        float radius2 = constMaxDistance / getTranslationScale();
                        // In Select mode, plan objects take priority over walls, and selecting one
                        // here skips the delegate notification.
                        if (PlanActionMode.Select.equals(actionMode)) {
                            PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, radius2);
                            if (null != planObject) {
                                if (selectedPlanObject != planObject) {
                                    selectPlanObject(planObject, true);
                                }
                                return true;
                            }
                            // check end hit test for each wall
                            List<WallModel> walls = plan.getAllWalls();
                            // Walls are scanned from last to first so the most recently added wall
                            // under the finger wins; a hit clears note and plan-object selection.
                            for (int i = walls.size() - 1; i >= 0; i--) {
                                WallModel hitWall = walls.get(i);
                                WallTouchPos wallTouchPos = hitWall.hitTest(translatedStart, radius2, false);
                                if (wallTouchPos != WallTouchPos.None) {
                                    deselectPlanObject();
                                    deselectNote();
                                    return true; // only wall part or stroke
                                }
                            }
                        }
                        // In Draw mode, only the selected wall can be dragged; other walls under
                        // the finger start a new drawing instead.
                        if (PlanActionMode.Draw.equals(actionMode) && null != selectedWall) {
                            WallTouchPos pos = selectedWall.hitTest(translatedStart
                                    , radius2
                                    , false);
                            if (pos != WallTouchPos.None) {
                                deselectPlanObject();
                                deselectNote();
                                return true; // only wall part or stroke
                            }
                        }
                        // Outside Note mode a hit plan object is still draggable, and here
                        // selecting it notifies the delegates.
                        PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, radius2);
                        if (null != planObject) {
                            if (selectedPlanObject != planObject) {
                                selectPlanObject(planObject, false);
                            }
                            return true;
                        }
                    }
                }
            }

            return false;
        } else if (tapRecognizerEnabled && gestureRecognizerTag == TAP_RECOGNIZER) {
            // Multi-finger taps are ignored; Note mode always accepts a tap because it creates
            // notes.
            if (event.getPointerCount() != 1) {
                return false;
            }
            if (PlanActionMode.Note.equals(actionMode)) {
                // add Note with a simple tap
                return true;
            } else if (PlanActionMode.Measure.equals(actionMode) && MeasureMode.Point2Point.equals(wallDrawMode)) {
                // for wall divison using tap on in Measure Point2Point Mode
                return plan.getAllMeasureLines().size() > 0;
            } else if (PlanActionMode.Draw.equals(actionMode) && WallDrawMode.Stairs.equals(wallDrawMode)) {
                // to add stairs
                return true;
            }
            // tap attached to wall selection, or a note
            return (plan.hasWalls() || plan.getAllNotes()
                    .size() != 0 || plan.getAllPlanObjects().size() != 0) || (PlanActionMode.Draw.equals(actionMode)
                    && WallDrawMode.Polygon.equals(wallDrawMode));
        } else {
            // Plan panning needs its own enable flag, one finger, and no item drag started for the
            // same gesture.
            return dragPlanRecognizerEnabled && gestureRecognizerTag == DRAG_PLAN_RECOGNIZER && event.getPointerCount() == 1 && !dragRecognizerStarted;
        }
    }

    /**
     * Calls the wall handlers for the drag gesture recognizer.
     *
     * @param state the recognizer state
     * @param event the event
     */
    private boolean handleDragGesture(UIGestureRecognizerState state, MotionEvent event) {
        // NEVER MANIPULATE THIS METHOD
        // handle drag gesture
        if (null == plan) {
            // Without a plan, nothing is handled.
            return false;
        }
        switch (state) {
            // Began picks the drag target in fixed priority: measure line, then note, then plan
            // object, then breakthrough, then a wall body or wall end.
            case Began:
                if (PlanActionMode.Measure.equals(actionMode) && MeasureMode.Point2Point.equals(measureMode)) {
                    // create measure line from structures if required
                    if (null == dragMeasureLine) {
                        // No line was hit, so the previous selection is dropped and a zero-length
                        // insert line is created at the touch, with its end point as the one to
                        // move.
                        deselectMeasureLine();
                        plan.setInsertMeasureLine(plan.createMeasureLineWithStartPoint(translatedStart, translatedStart));
                        dragMeasureLine = plan.getInsertMeasureLine();
                        touchLineLocation = LineTouchPos.End;
                    }

                    // dragPoint is a separate point at the grabbed end or centre, and its position
                    // becomes the drag origin for the grab offset.
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragPoint = plan.createPointWithPosition(dragMeasureLine.getStartPoint());
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragPoint = plan.createPointWithPosition(dragMeasureLine.getEndPoint());
                    } else {
                        dragPoint = plan.createPointWithPosition(dragMeasureLine.getCenterPoint());
                    }
                    translatedDragStart.set(dragPoint.getPosition());
                    delegateOnDragStarted();
                } else if (null != selectedNote && (actionMode.equals(PlanActionMode.Select) || actionMode
                        .equals(PlanActionMode.Note))) {

                    // Notes move only in Select and Note modes; starting from the note's own
                    // position keeps the grab offset.
                    translatedDragStart.set(selectedNote.getPosition());
                    delegateOnDragStarted();
                } else if (null != selectedPlanObject) {
                    translatedDragStart.set(selectedPlanObject.getPosition());
                    delegateOnDragStarted();
                } else if (null != selectedBreakThrough) {
                    // A breakthrough drags from the centre of its rectangle on the wall, and its
                    // current left reference is saved so Ended can record one undo step.
                    WallModel wall = plan.wallsContainer
                            .getWallWithIdentifier(selectedBreakThrough.getWallIdentifier());
                    RectF rect = wall.breakThroughRectForObject(selectedBreakThrough);
                    CGPoint centerPoint = new CGPoint(rect.centerX(), rect.centerY());
                    translatedDragStart.set(centerPoint);
                    breakThroughInitialLeftWallReference = selectedBreakThrough.getLeftReferenceToWall();
                } else {
                    // Selection is cleared only in Select mode; Draw mode keeps the selected wall,
                    // which shouldBegin accepted as the drag target.
                    if (PlanActionMode.Select.equals(actionMode)) {
                        // update selection, but only for Select mode
                        deselectWall();
                    }
                    dragWall = null;
                    touchWallLocation = WallTouchPos.None;
                    float radius = constMaxDistance / getTranslationScale();
                    // The wall closest to the touch is found first, then its own hit test tells
                    // whether the body or an end was touched.
                    WallModel hitWall = plan.hitTest(translatedStart, radius, true);
                    // check hit test
                    if (null != hitWall) {
                        touchWallLocation = hitWall.hitTest(translatedStart, radius, false);
                        // create dragment from structure if required

                        if (touchWallLocation == WallTouchPos.Wall) {
                            // A body drag marks the wall selected and connected, and outside quick
                            // sketch it also sets the wall-drag flag.
                            dragWall = hitWall;
                            dragWall.setSelected(true);
                            dragWall.setConnected(true);
                            if (!plan.isQuickSketch()) {
                                dragWall.setWallDrag(true);
                            }

                            // The body is moved through a temporary point at the wall centre, so
                            // the same grab-offset arithmetic applies as for ends.
                            dragPoint = plan.createPointWithPosition(hitWall.getCenterPoint());
                            translatedDragStart.set(dragPoint.getPosition());
                            // Walls connected to the dragged one are marked connected for the
                            // duration of the drag.
                            List<WallModel> wallModels = plan.getConnectedWallsForWall(dragWall);
                            for (WallModel wallModel : wallModels) {
                                wallModel.setConnected(true);
                            }
                        } else if (touchWallLocation == WallTouchPos.Start) {
                            // For an end drag, dragPoint is the wall's real shared point, so every
                            // wall attached to it follows.
                            dragPoint = hitWall.getStartPoint();
                            if (!plan.isQuickSketch()) {
                                hitWall.setSelected(true);
                            }
                            translatedDragStart.set(dragPoint.getPosition());
                            // Every wall sharing the grabbed point is marked connected; the
                            // default branch clears these flags at the end.
                            List<WallModel> wallModels = plan.getConnectedWallsForPoint(dragPoint, null);
                            for (WallModel wallModel : wallModels) {
                                wallModel.setConnected(true);
                            }
                        } else if (touchWallLocation == WallTouchPos.End) {
                            dragPoint = hitWall.getEndPoint();
                            if (!plan.isQuickSketch()) {
                                hitWall.setSelected(true);
                            }

                            translatedDragStart.set(dragPoint.getPosition());
                            List<WallModel> wallModels = plan.getConnectedWallsForPoint(dragPoint, null);
                            for (WallModel wallModel : wallModels) {
                                wallModel.setConnected(true);
                            }
                        }
                    }

                    // drag or resize started

                    if (null != dragPoint) {
                        // Delegates hear about a drag start only when something grabbable was
                        // found; a miss leaves dragPoint null and Changed does nothing.
                        delegateOnDragStarted();
                    }
                }
                break;
            case Changed:
                // adjust location in case of offset
                float fTouchDeltaX = event.getX();
                float fTouchDeltaY = event.getY();

                float translationScale = getTranslationScale();
                float translationDx = getTranslationDx();
                float translationDy = getTranslationDy();

                // The current finger position is converted to plan units exactly as ACTION_DOWN
                // was, so the two can be subtracted.
                fTouchDeltaX = (fTouchDeltaX - translationDx) / translationScale * constScreenScale;
                fTouchDeltaY = (fTouchDeltaY - translationDy) / translationScale * constScreenScale;

                if (isMetricUnit()) {
                    fTouchDeltaX = (float) Math.round(fTouchDeltaX);
                    fTouchDeltaY = (float) Math.round(fTouchDeltaY);
                }

                // calculate new position
                float ox = (translatedDragStart.x - translatedStart.x);
                float oy = (translatedDragStart.y - translatedStart.y);
                float newX = fTouchDeltaX + ox;
                float newY = fTouchDeltaY + oy;

                if (null != dragMeasureLine) {
                    // Undo is off while moving so intermediate positions are not recorded; Ended
                    // records one step from the start position.
                    plan.getUndoManager().disableUndoRegistration();

                    dragPoint.setPosition(newX, newY);
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(newX, newY);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(newX, newY);
                    } else {
                        dragMeasureLine.setCenterPoint(newX, newY);
                    }

                    plan.getUndoManager().enableUndoRegistration();

                    // The magnifier is shown only while an end of the line is dragged, not when
                    // the whole line moves.
                    if (touchLineLocation == LineTouchPos.Start || touchLineLocation == LineTouchPos.End) {
                        showMagnifierAtPosition(event.getX(), event.getY());
                    }
                    invalidate();
                    delegateOnDragging();
                } else if (null != selectedBreakThrough) {
                    // The breakthrough follows the finger only while the finger stays within 500 /
                    // scale of its wall; otherwise this step leaves it where it is.
                    WallModel wall = plan.wallsContainer
                            .getWallWithIdentifier(selectedBreakThrough.getWallIdentifier());
                    CGPoint newPosition = new CGPoint(fTouchDeltaX, fTouchDeltaY);
                    if (wall.hitTest(newPosition, MAIN_OFFSET_VALUE / getTranslationScale(), false) != WallTouchPos.None) {
                        plan.getUndoManager().disableUndoRegistration();
                        // The left reference before this step, kept in case this step creates an
                        // overlap.
                        float initialValue = selectedBreakThrough.getLeftReferenceToWall();
                        updateBreakThroughObject(selectedBreakThrough, newPosition);
                        boolean noneoverLapped = true;
                        // A fresh placeholder is created on each step and replaced by the real
                        // overlapping object if one is found.
                        overlappingBreakThrough = new ObjectModel(undoManager, ObjectType.Breakthrough);
                        for (ObjectModel objectModel : wall.getAllObjects()) {
                            if (selectedBreakThrough != objectModel) {
                                RectF rect1 = wall.breakThroughRectForObject(objectModel);
                                RectF rect2 = wall.breakThroughRectForObject(selectedBreakThrough);
                                // equals also catches identical rectangles, such as zero-area
                                // ones, that RectF.intersects does not report.
                                if (RectF.intersects(rect1, rect2) || rect1.equals(rect2)) {
                                    noneoverLapped = false;
                                    selectedBreakThrough.isHighlighted = true;
                                    overlappingBreakThrough.isHighlighted = false;
                                    overlappingBreakThrough = objectModel;
                                    // Only the first overlapping step of a run records the last
                                    // valid position; later overlapping steps keep it.
                                    if (selectedBreakThroughLastValidLeftReference == 0) {
                                        selectedBreakThroughLastValidLeftReference = initialValue;
                                    }
                                    break;
                                }
                            }
                        }
                        plan.getUndoManager().enableUndoRegistration();
                        // With no overlap, the highlight and recorded position are cleared, so
                        // drag end commits the current place.
                        if (noneoverLapped) {
                            selectedBreakThrough.isHighlighted = false;
                            selectedBreakThroughLastValidLeftReference = 0;
                            overlappingBreakThrough.isHighlighted = false;
                            selectedObject = null;
                            overlappingBreakThrough = null;
                        }
                        invalidate();
                    }
                } else if (null != selectedNote && (actionMode.equals(PlanActionMode.Select) || actionMode
                        .equals(PlanActionMode.Note))) {

                    // A dragged note or plan object simply takes the offset position, with undo
                    // off until Ended.
                    plan.getUndoManager().disableUndoRegistration();

                    selectedNote.setPosition(newX, newY);
                    plan.getUndoManager().enableUndoRegistration();
                    invalidate();
                    delegateOnDragging();
                } else if (null != selectedPlanObject) {
                    plan.getUndoManager().disableUndoRegistration();

                    selectedPlanObject.setPosition(newX, newY);
                    plan.getUndoManager().enableUndoRegistration();
                    invalidate();
                    delegateOnDragging();
                } else if (null != dragPoint) {

                    // Full-plan body drag: the centre is moved and then checked against the area
                    // limits, vertex snapping and axis snapping.
                    if (WallTouchPos.Wall == touchWallLocation && null != dragWall && !plan.isQuickSketch()) {
                        CGVector vsp = dragWall.getStartVector();
                        CGVector vep = dragWall.getEndVector();

                        // Clamping round trip: the start end is centre plus start vector, and it
                        // is clamped and converted back; the end end is then checked the same way,
                        // so both ends stay inside the area.
                        CGPoint cp = MathUtils.CGPointFromPointAndVector(newX, newY, vsp);
                        verifyPosition(cp);
                        cp = MathUtils.CGPointFromPointAndVector(MathUtils.xFromXSubVector(cp.x, vsp), MathUtils.yFromYSubVector(cp.y, vsp), vep);
                        verifyPosition(cp);
                        newX = MathUtils.xFromXSubVector(cp.x, vep);
                        newY = MathUtils.yFromYSubVector(cp.y, vep);

                        // move dragWall
                        plan.getUndoManager().disableUndoRegistration();

                        dragWall.setCenterPoint(newX, newY);
                        dragPoint.setPosition(dragWall.getCenterPoint());
                        plan.getUndoManager().enableUndoRegistration();


                        // Check for vertex snap
                        float tolerance = constMaxDistance / getTranslationScale();
                        // Vertex snap: if the start end lies within the tolerance of another
                        // point, the whole wall shifts by the start-to-point vector; otherwise the
                        // end end is tried.
                        PointModel pm = plan.findNearestPoint(dragWall.getStartPosition(), tolerance, dragWall.getStartPoint());
                        if (null != pm) {
                            CGVector v = new CGVector(dragWall.getStartPosition(), pm.getPosition());
                            CGPoint cp2 = dragWall.getCenterPoint();
                            newX = MathUtils.xFromXAndVector(cp2.x, v);
                            newY = MathUtils.yFromYAndVector(cp2.y, v);
                        } else {
                            pm = plan.findNearestPoint(dragWall.getEndPosition(), tolerance, dragWall.getEndPoint());
                            if (null != pm) {
                                CGVector v = new CGVector(dragWall.getEndPosition(), pm.getPosition());
                                CGPoint cp2 = dragWall.getCenterPoint();
                                newX = MathUtils.xFromXAndVector(cp2.x, v);
                                newY = MathUtils.yFromYAndVector(cp2.y, v);
                            }
                        }
                        // The snapped centre is clamped again; if clamping moves it more than 0.1,
                        // the snap is dropped and the clamped position is used instead.
                        if (null != pm) {
                            cp = MathUtils.CGPointFromPointAndVector(newX, newY, vsp);
                            verifyPosition(cp);
                            cp = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(cp, vsp), vep);
                            verifyPosition(cp);
                            cp = MathUtils.CGPointFromPointSubVector(cp, vep);
                            // Is the re-adjusted end point in the same location?  If not, don't snap.
                            if (Math.abs(cp.x - newX) > 0.1 || Math.abs(cp.y - newY) > 0.1) {
                                newX = cp.x;
                                newY = cp.y;
                                pm = null;
                            }
                        }


                        // if no vertex hit, check for Wall Axis snap

                        if (null == pm) {
                            // un-highlight all points
                            dragWall.getStartPoint().setHighlighted(false);
                            dragWall.getEndPoint().setHighlighted(false);
                            hideSnapCycle();
                            // Axis snap: each end asks the plan for an aligned position, and the
                            // smaller non-zero shift per axis wins. For v1.dx = 5 and v2.dx = 3,
                            // dx is 3; for v1.dx = 0 and v2.dx = 3, it is 3; for v1.dx = 5 and
                            // v2.dx = 0, it stays 5.
                            if (isSnapToAngle()) {
                                float toleranceAlign = constMaxAlignDistance / getTranslationScale();
                                CGPoint sp = plan.getSnapPosition(dragWall.getStartPosition(), toleranceAlign, dragWall.getStartPoint(), dragWall, true, null);
                                CGVector v1 = new CGVector(dragWall.getStartPosition(), sp);
                                CGPoint ep = plan.getSnapPosition(dragWall.getEndPosition(), toleranceAlign, dragWall.getEndPoint(), dragWall, true, null);
                                CGVector v2 = new CGVector(dragWall.getEndPosition(), ep);
                                // apply dx from pm1 only if dominant
                                if (v1.dx != 0) {
                                    if (v2.dx != 0 && Math.abs(v1.dx) > Math.abs(v2.dx)) {
                                        v1.dx = v2.dx;
                                    }
                                } else {
                                    v1.dx = v2.dx;
                                }
                                // apply dy from pm2 only if dominant
                                if (v1.dy != 0) {
                                    if (v2.dy != 0 && Math.abs(v1.dy) > Math.abs(v2.dy)) {
                                        v1.dy = v2.dy;
                                    }
                                } else {
                                    v1.dy = v2.dy;
                                }
                                // The chosen shift is applied to the centre, then clamped through
                                // both ends again.
                                CGPoint cp2 = dragWall.getCenterPoint();
                                newX = MathUtils.xFromXAndVector(cp2.x, v1);
                                newY = MathUtils.yFromYAndVector(cp2.y, v1);
                                cp = MathUtils.CGPointFromPointAndVector(newX, newY, vsp);
                                verifyPosition(cp);
                                cp = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(cp, vsp), vep);
                                verifyPosition(cp);
                                cp = MathUtils.CGPointFromPointSubVector(cp, vep);
                                // adjust new position if clamped
                                if (!MathUtils.CGPointEqualToPoint(cp, newX, newY)) {
                                    newX = cp.x;
                                    newY = cp.y;
                                }
                            }
                        }

                        // Assign new center point
                        if (!MathUtils.CGPointEqualToPoint(dragWall.getCenterPoint(), newX, newY)) {
                            plan.getUndoManager().disableUndoRegistration();
                            dragWall.setCenterPoint(newX, newY);
                            dragPoint.setPosition(newX, newY);
                            plan.getUndoManager().enableUndoRegistration();
                        }

                        // highlight the connected vertex if found
                        if (null != pm) {
                            dragWall.getStartPoint().setHighlighted(MathUtils.CGPointEqualToPoint(pm.getPosition(), dragWall.getStartPosition()));
                            dragWall.getEndPoint().setHighlighted(MathUtils.CGPointEqualToPoint(pm.getPosition(), dragWall.getEndPosition()));
                        }
                    } else {
                        // update end point
                        if (WallTouchPos.Wall == touchWallLocation) {
                            // Quick-sketch body drag: handleWallMovementWithPoint moves the wall
                            // only along one axis and keeps attached walls straight.
                            handleWallMovementWithPoint(CGPoint.Make(newX, newY), dragWall);
                        } else if (WallTouchPos.Start == touchWallLocation || WallTouchPos.End == touchWallLocation) {
                            if (!plan.isQuickSketch()) {
                                // Full-plan end drag: the position is clamped, then snapped to a
                                // nearby point, or else to an alignment with the nearest wall.
                                newX = this.verifyPositionX(newX);
                                newY = this.verifyPositionY(newY);

                                float tolerance = constMaxAlignDistance / getTranslationScale();
                                // A point within constMaxDistance / scale wins, and no wall split
                                // is planned.
                                PointModel pm = plan.findNearestPoint(newX, newY, constMaxDistance / getTranslationScale(), dragPoint);
                                if (null != pm) {
                                    newX = pm.getX();
                                    newY = pm.getY();
                                    endSplitWall = null;
                                    dragPoint.setHighlighted(true);
                                } else {
                                    // The nearest wall is found at the unclamped finger position,
                                    // and that wall is remembered as endSplitWall so Ended can
                                    // split it at this point.
                                    WallModel wm = plan.findNearestWall(fTouchDeltaX, fTouchDeltaY, tolerance, dragPoint);
                                    CGPoint snapPosition = plan.getSnapPosition(newX, newY, tolerance, dragPoint, null, isSnapToAngle(), wm);
                                    newX = snapPosition.x;
                                    newY = snapPosition.y;
                                    endSplitWall = wm;
                                    hideSnapCycle();
                                    dragPoint.setHighlighted(null != wm);
                                }
                                plan.getUndoManager().disableUndoRegistration();
                                dragPoint.setPosition(newX, newY);
                                // The guide lines are refreshed for the new position; undo stays
                                // off so that only Ended records the move.
                                refreshQuickSketchWithStartPoint(translatedDragStart, dragPoint.getPosition());
                                plan.getUndoManager().enableUndoRegistration();
                            } else {
                                newX = this.verifyPositionX(newX);
                                newY = this.verifyPositionY(newY);

                                float tolerance = constMaxAlignDistance / getTranslationScale();
                                // Quick-sketch end drag snaps to a point within 150 / scale first.
                                PointModel pm = this.findQuickSketchNearestPoint(CGPoint.Make(newX, newY), dragPoint, false);

                                if (null != pm) {
                                    newX = pm.getPosition().x;
                                    newY = pm.getPosition().y;
                                    endSplitWall = null;
                                    dragPoint.setHighlighted(true);
                                } else {
                                    WallModel wm = this.findQuickSketchNearestWall(CGPoint.Make(newX, newY), dragPoint);

                                    // keep only walls crossing the current movement direction
                                    if (null != wm && !((movementWasInHRange && wm.isWallVertical()) || (movementWasInVRange && wm.isWallHorizontal()))) {
                                        wm = null;
                                    }

                                    if (wm != null) {
                                        CGPoint snapPosition = plan.getSnapPosition(newX, newY, tolerance, dragPoint, null, isSnapToAngle(), wm);
                                        newX = snapPosition.x;
                                        newY = snapPosition.y;
                                    }

                                    endSplitWall = wm;
                                    hideSnapCycle();
                                    dragPoint.setHighlighted(null != wm);
                                }
                                plan.getUndoManager().disableUndoRegistration();
                                // The guiding point is the axis-projected position; CGPoint.Zero
                                // means no direction is known yet and the point stays put.
                                CGPoint positionForGuidingLines = findDragGuidingPointForPosition(CGPoint.Make(newX, newY));
                                if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, positionForGuidingLines)) {
                                    // movePoint may return a new point when the old one must be
                                    // split off; every wall attached to the old point is
                                    // re-pointed to it.
                                    PointModel pointCreated = movePoint(dragPoint, positionForGuidingLines, true);

                                    List<WallModel> connectedWallsForPoint = plan.getConnectedWallsForPoint(dragPoint, null);
                                    for (WallModel wallModel : connectedWallsForPoint) {
                                        if (dragPoint.equals(wallModel.getStartPoint())) {
                                            wallModel.setStartPoint(pointCreated);
                                        } else {
                                            wallModel.setEndPoint(pointCreated);
                                        }
                                    }
                                    dragPoint = pointCreated;
                                    // If the guided position lands near another point, dragPoint
                                    // takes that position and the far end of each attached wall is
                                    // realigned. A wall that was horizontal keeps its far x and
                                    // takes the new y, and a vertical one keeps its far y and
                                    // takes the new x.
                                    PointModel pointFromGuidelines = this.findQuickSketchNearestPoint(dragPoint.getPosition(), dragPoint, false);
                                    if (pointFromGuidelines != null) {
                                        Map<String, Boolean> wallAngles = new HashMap<>();
                                        List<WallModel> connectedWalls = plan.getConnectedWallsForPoint(dragPoint, null);
                                        for (WallModel wall : connectedWalls) {
                                            wallAngles.put(wall.getIdentifier(), wall.isWallHorizontal());
                                        }

                                        for (WallModel wall : connectedWalls) {
                                            PointModel otherPoint = wall.getOtherPoint(dragPoint);
                                            boolean wallAngle = wallAngles.get(wall.getIdentifier());
                                            CGPoint assignPoint = CGPoint.Zero;
                                            if (wallAngle) {
                                                assignPoint = CGPoint.Make(otherPoint.getX(), pointFromGuidelines.getY());
                                            } else {
                                                assignPoint = CGPoint.Make(pointFromGuidelines.getX(), otherPoint.getY());
                                            }

                                            if (!MathUtils.CGPointEqualToPoint(assignPoint, CGPoint.Zero)) {
                                                movePointForAssignToWall(wall, otherPoint, assignPoint);
                                            }
                                            dragPoint.setPosition(pointFromGuidelines.getPosition());
                                        }
                                    }
                                }
                                plan.getUndoManager().enableUndoRegistration();
                            }
                        }
                    }

                    // The magnifier follows the finger only for end drags.
                    if (WallTouchPos.Start == touchWallLocation || WallTouchPos.End == touchWallLocation) {
                        showMagnifierAtPosition(event.getX(), event.getY());
                    }
                    // The radius for "nearby" highlighting is 150 / scale in quick sketch and
                    // twice the hit radius otherwise.
                    float tolerance;
                    if (plan.isQuickSketch()) {
                        tolerance = this.normalizedMinorOffset();
                    } else {
                        tolerance = 2 * (constMaxDistance / getTranslationScale());
                    }
                    List<PointModel> allPoints = plan.getAllPoints();
                    // Every plan point is flagged nearby if it is close to either end of the
                    // dragged wall, or to the dragged point; connected points re-post corner
                    // notifications so corners redraw.
                    if (null != dragWall) {
                        for (PointModel pointModel : allPoints) {
                            pointModel.setNearby(pointModel.distanceToPoint(dragWall.getStartPoint()) < tolerance
                                    || pointModel.distanceToPoint(dragWall.getEndPoint()) < tolerance);
                            if (pointModel.isConnected()) {
                                pointModel.postInvalidateCornersNotification();
                            }
                        }
                    } else if (null != dragPoint) {
                        for (PointModel pointModel : allPoints) {
                            pointModel.setNearby(pointModel.distanceToPoint(dragPoint) < tolerance);
                            if (pointModel.isConnected()) {
                                pointModel.postInvalidateCornersNotification();
                            }
                        }
                    }

                    invalidate();
                }
                break;
            // Ended commits the drag. Measure line, note and plan object branches break here,
            // while breakthrough and wall branches fall through into the shared clean-up below.
            case Ended:
                // end dragging
                guidingPoint = CGPoint.Zero;
                drawingInProgress = false;
                if (null != dragMeasureLine) {
                    // The final position is captured before the silent reset below.
                    CGPoint oPoint = dragPoint.getPosition();

                    // Validity is read at the final position because the reset to the start can
                    // make a new line zero-length.
                    boolean wasValid = dragMeasureLine.isValid();

                    // The line first returns to its start without undo, then is set to its final
                    // position inside an undo group, so one undo restores the start.
                    plan.getUndoManager().disableUndoRegistration();
                    // reset fields to take into account multiple wall creation
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(translatedDragStart);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(translatedDragStart);
                    } else {
                        dragMeasureLine.setCenterPoint(translatedDragStart);
                    }

                    plan.getUndoManager().enableUndoRegistration();
                    undoManager.beginUndoGrouping();
                    // reset their values (this forces relative to absolute coords throughout model update)
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(oPoint);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(oPoint);
                    } else {
                        dragMeasureLine.setCenterPoint(oPoint);
                    }

                    // A new insert line is added to the plan only if it was valid at release; an
                    // existing line that ended invalid is removed instead, both inside the same
                    // group.
                    if (null != plan.getInsertMeasureLine()) {
                        if (wasValid) {
                            // add to plan
                            plan.addMeasureLine(plan.getInsertMeasureLine());
                        }
                    } else {
                        if (!wasValid) {
                            // remove from plan
                            plan.removeMeasureLine(dragMeasureLine);
                        }
                    }

                    undoManager.endUndoGrouping();

                    // no selection kept after draw, to insure no bubbling
                    dragMeasureLine = null;
                    // Measure lines are not kept selected after dragging, and the insert line slot
                    // is cleared for the next gesture.
                    dragPoint = null;
                    plan.setInsertMeasureLine(null);
                    if (null != magnifierView) {
                        magnifierView.setVisibility(GONE);
                    }
                    invalidate();
                    delegateOnDragEnded();
                    break;
                } else if (null != selectedNote && (actionMode.equals(PlanActionMode.Select) || actionMode
                        .equals(PlanActionMode.Note))) {

                    // reset position to previous position
                    float x = selectedNote.getPosition().x;
                    // The final note position is read, the note is put back at the drag start
                    // silently, and then it is moved again under undo, so undo returns it to where
                    // the drag began.
                    float y = selectedNote.getPosition().y;
                    // first place the note back at its start location without registering an undo
                    plan.getUndoManager().disableUndoRegistration();
                    selectedNote.setPosition(translatedDragStart);
                    plan.getUndoManager().enableUndoRegistration();
                    // now move the note to its new location, thus registering an undo that will reset the note to its start location
                    undoManager.beginUndoGrouping();

                    selectedNote.setPosition(x, y);
                    undoManager.endUndoGrouping();
                    invalidate();
                    delegateOnDragEnded();
                    break;
                } else if (null != selectedPlanObject) {

                    // reset position to previous position
                    float x = selectedPlanObject.getPosition().x;
                    // Same silent reset and recorded move as for notes, so one undo returns the
                    // plan object to its start.
                    float y = selectedPlanObject.getPosition().y;
                    // first place the object back at its start location without registering an undo
                    plan.getUndoManager().disableUndoRegistration();
                    selectedPlanObject.setPosition(translatedDragStart);
                    plan.getUndoManager().enableUndoRegistration();
                    // now move the object to its new location, thus registering an undo that will reset the object to its start location
                    undoManager.beginUndoGrouping();

                    selectedPlanObject.setPosition(x, y);
                    undoManager.endUndoGrouping();
                    invalidate();
                    delegateOnDragEnded();
                    break;
                } else {
                    if (null != selectedBreakThrough) {
                        // Breakthrough end: the initial left reference is restored silently so the
                        // recorded step starts from it.
                        float oldLeft = selectedBreakThrough.getLeftReferenceToWall();
                        plan.getUndoManager().disableUndoRegistration();
                        selectedBreakThrough
                                .setLeftReferenceToWall(breakThroughInitialLeftWallReference);
                        plan.getUndoManager().enableUndoRegistration();
                        // Still overlapping at release: the breakthrough moves to the last valid
                        // position in one undo group and both highlights clear; otherwise the
                        // final position is recorded.
                        if (selectedBreakThroughLastValidLeftReference != 0 && selectedBreakThrough.isHighlighted) {
                            undoManager.beginUndoGrouping();
                            selectedBreakThrough
                                    .setLeftReferenceToWall(selectedBreakThroughLastValidLeftReference);
                            undoManager.endUndoGrouping();
                            overlappingBreakThrough.isHighlighted = false;
                            selectedBreakThrough.isHighlighted = false;
                            overlappingBreakThrough = null;
                            selectedBreakThroughLastValidLeftReference = 0;
                            invalidate();
                        } else {
                            undoManager.beginUndoGrouping();
                            selectedBreakThrough.setLeftReferenceToWall(oldLeft);
                            undoManager.endUndoGrouping();
                        }
                    } else {
                        // Wall drags notify end first; a wall that was only highlighted for the
                        // drag, not the selected one, loses its selected flag.
                        delegateOnDragEnded();
                        // remove visual feedback
                        if (null != dragPoint) {
                            if (null != dragWall && dragWall != selectedWall) {
                                dragWall.setSelected(false);
                            }

                            if (WallTouchPos.Wall == touchWallLocation && null != dragWall) {
                                // A quick-sketch body drag ends by merging each end with a point
                                // at exactly the same position and recording all stored moves in
                                // one group.
                                if (plan.isQuickSketch()) {
                                    this.checkWallEdgesForExchange(dragWall);
                                } else {
                                    // Radius 0: only points at exactly the wall's end positions
                                    // are merged into its ends.
                                    PointModel pm1 = plan.findNearestPoint(dragWall.getStartPosition(), 0, dragWall.getStartPoint());
                                    PointModel pm2 = plan.findNearestPoint(dragWall.getEndPosition(), 0, dragWall.getEndPoint());

                                    // The wall goes back to its start silently, then to its final
                                    // centre under undo; merging ends and recomputing corners join
                                    // the same group.
                                    float oldX = dragWall.getCenterPoint().x;
                                    float oldY = dragWall.getCenterPoint().y;
                                    plan.getUndoManager().disableUndoRegistration();
                                    dragWall.setCenterPoint(translatedDragStart);
                                    plan.getUndoManager().enableUndoRegistration();
                                    undoManager.beginUndoGrouping();

                                    dragWall.setCenterPoint(oldX, oldY);
                                    if (null != pm1) {
                                        plan.exchangeAllPoints(dragWall.getStartPoint(), pm1);
                                    }
                                    if (null != pm2) {
                                        plan.exchangeAllPoints(dragWall.getEndPoint(), pm2);
                                    }
                                    plan.calculateAllWallCorners();
                                    plan.validateMeasureLocks();
                                    dragWall.setWallDrag(false);
                                    undoManager.endUndoGrouping();
                                }
                            } else if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                                // Quick-sketch end drag: the point returns to its start silently,
                                // and then one of three commits runs: merge with a nearby point,
                                // split the remembered wall, or a plain move.
                                if (plan.isQuickSketch()) {
                                    float oldX = dragPoint.getPosition().x;
                                    float oldY = dragPoint.getPosition().y;
                                    PointModel pm = this.findQuickSketchNearestPoint(CGPoint.Make(oldX, oldY), dragPoint, false);

                                    plan.getUndoManager().disableUndoRegistration();
                                    dragPoint.setPosition(translatedDragStart);
                                    plan.getUndoManager().enableUndoRegistration();


                                    // Merge: stored positions and newly split points are
                                    // registered for undo first, then the dragged point is
                                    // exchanged for the found one, and any moved neighbours snap
                                    // in too.
                                    if (null != pm) {
                                        this.registerForUndoingVariousPoints();
                                        plan.exchangeAllPoints(dragPoint, pm);
                                        this.handleSnapInForMovedPointsOnDragging();
                                    } else if (null != endSplitWall) {
                                        // Split: the point is put at its final position, and the
                                        // crossing wall is split at it in the same undo group as
                                        // the recorded moves.
                                        plan.getUndoManager().beginUndoGrouping();
                                        dragPoint.setPosition(CGPoint.Make(oldX, oldY));
                                        this.registerForUndoingVariousPoints();
                                        plan.splitWall(endSplitWall, dragPoint);
                                        this.handleSnapInForMovedPointsOnDragging();
                                        plan.getUndoManager().endUndoGrouping();
                                    } else {
                                        plan.getUndoManager().beginUndoGrouping();
                                        dragPoint.setPosition(CGPoint.Make(oldX, oldY));
                                        this.registerForUndoingVariousPoints();
                                        this.handleSnapInForMovedPointsOnDragging();
                                        plan.getUndoManager().endUndoGrouping();
                                    }
                                } else {
                                    // Full-plan end drag: the point snaps to a plan point within
                                    // the hit radius; failing that, a guiding-line point built
                                    // from the drag start and the final position is used.
                                    float x = dragPoint.getPosition().x;
                                    float y = dragPoint.getPosition().y;
                                    // find the nearest point given current location
                                    PointModel pm = plan.findNearestPoint(x, y, constMaxDistance / getTranslationScale(), dragPoint);
                                    if (null == pm) {
                                        // apply new logic for theguide lines
                                        pm = getPointByGuidingLines(translatedDragStart, dragPoint.getPosition());
                                    }

                                    // Silent reset and then commit in one undo group: either the
                                    // point stays where it was dropped and endSplitWall is split
                                    // there, or it is exchanged for the found point.
                                    plan.getUndoManager().disableUndoRegistration();
                                    // restore original location before applying changes
                                    dragPoint.setPosition(translatedDragStart);
                                    plan.getUndoManager().enableUndoRegistration();
                                    undoManager.beginUndoGrouping();
                                    if (null == pm) {
                                        dragPoint.setPosition(x, y);
                                        plan.splitWall(endSplitWall, dragPoint);
                                    } else {
                                        plan.exchangeAllPoints(dragPoint, pm);
                                    }
                                    plan.calculateAllWallCorners();
                                    plan.validateMeasureLocks();
                                    undoManager.endUndoGrouping();
                                }
                            }
                        } else {
                            // With no dragPoint, nothing was dragged; the switch is left here, so
                            // the quick-sketch and shared clean-up below do not run.
                            break;
                        }
                    }
                    // Quick-sketch drags also recompute corners, clear direction state and guide
                    // lines, straighten or remove diagonal walls, and forget stored positions.
                    if (this.plan.isQuickSketch()) {
                        plan.calculateAllWallCorners();
                        plan.validateMeasureLocks();
                        movementWasInHRange = false;
                        movementWasInVRange = false;
                        guidingPoint = CGPoint.Zero;
                        resetVisibleGuideLines();
                        removeInvalidWalls();
                        undoPointStorageDictionary.clear();
                    }
                }
            // Reached by fall-through from wall and breakthrough endings, and for any state not
            // handled above. It clears split targets, connected, highlighted, nearby and selected
            // flags on every wall, and hides the magnifier.
            default:
                // no selection kept after draw, to insure no bubbling
                startSplitWall = null;
                endSplitWall = null;
                resetVisibleGuideLines();
                List<WallModel> allWalls = plan.getAllWalls();
                for (WallModel wallModel : allWalls) {
                    wallModel.setConnected(false);
                    wallModel.getStartPoint().setHighlighted(false);
                    wallModel.getStartPoint().setNearby(false);
                    wallModel.getEndPoint().setHighlighted(false);
                    wallModel.getEndPoint().setNearby(false);
                    wallModel.setSelected(false);
                }
                if (null != magnifierView) {
                    magnifierView.setVisibility(GONE);
                }
                dragWall = null;
                dragPoint = null;
                // Corners are invalidated for a full redraw of every wall after the flags change.
                plan.invalidateAllWallCorners();
                invalidate();
                hideSnapCycle();
                break;
        }
        return true;
    }

    private void checkWallEdgesForExchange(WallModel wall) {
        PointModel pm1 = this.findQuickSketchNearestPoint(wall.getStartPoint().getPosition(), wall.getStartPoint(), true);
        PointModel pm2 = this.findQuickSketchNearestPoint(wall.getEndPoint().getPosition(), wall.getEndPoint(), true);
        undoManager.beginUndoGrouping();
        this.registerNewlySplitPointsForUndo();
        this.registerUndoForOtherPoints();
        if (null != pm1) {
            plan.exchangeAllPoints(wall.getStartPoint(), pm1);
        }
        if (null != pm2) {
            plan.exchangeAllPoints(wall.getEndPoint(), pm2);
        }
        plan.calculateAllWallCorners();
        plan.validateMeasureLocks();
        undoManager.endUndoGrouping();
    }

    private void registerForUndoingVariousPoints() {
        this.registerUndoForOtherPoints();
        this.registerNewlySplitPointsForUndo();
    }

    private void registerNewlySplitPointsForUndo() {
        for (PointModel newPoint : newlySplitPoints) {
            plan.registerUndoForRemovePoint(newPoint);
        }
        newlySplitPoints.clear();
    }

    private void registerUndoForOtherPoints() {
        Set<String> points = undoPointStorageDictionary.keySet();
        String[] keys = points.toArray(new String[points.size()]);
        for (String pointKey : keys) {
            PointModel pm = plan.getPointByID(pointKey);
            if (pm != null) {
                CGPoint p = new CGPoint(pm.getPosition());
                plan.getUndoManager().disableUndoRegistration();
                pm.setPosition(undoPointStorageDictionary.get(pointKey));
                plan.getUndoManager().enableUndoRegistration();
                pm.setPosition(p);
            }
        }
        undoPointStorageDictionary.clear();
    }

    private void handleDragPlanGesture(UIGestureRecognizerState state, MotionEvent event) {
        // handle drag gesture for scrolling plan that is bigger than screen
        if (event.getPointerCount() > 1) {
            // A second finger stops panning for the rest of this gesture so that pinch-zoom takes
            // over.
            dragPlanRecognizerStarted = false;
            return;
        }

        switch (state) {
            case Began:
                // The translation at pan start is the base; each move adds the total finger delta
                // since ACTION_DOWN rather than the per-event delta.
                translationDragStart.set(getTranslationDx(), getTranslationDy());
                delegateOnDragStarted();
                break;

            case Changed:
                float deltaX = (event.getX() - touchStart.x);
                float deltaY = (event.getY() - touchStart.y);

                // For example, a start dx of -300 and a finger 100 px to the right give -200;
                // setTranslation then clamps it to the plan bounds.
                float newDx = translationDragStart.x + deltaX;
                float newDy = translationDragStart.y + deltaY;

                setTranslation(getTranslationScale(), newDx, newDy);
                delegateDoScrolling(getTranslationScale());

                break;
            case Ended:
                // Ended reports the final scale, then falls into default, which redraws.
                delegateEndScrolling(getTranslationScale());
            default:
                invalidate();
                break;
        }
    }

    WallModel createNewWallWithStartPointRoom(PointModel startPoint, PointModel endPoint) {
        // Creates a quick-sketch wall of thickness 20 without undo, adds it to the insert walls
        // and makes its end the drag point; callers building a rectangle overwrite dragPoint
        // afterwards.
        plan.getUndoManager().disableUndoRegistration();
        WallModel wallcreated = plan.createWallWithStartPoint(startPoint, endPoint, false, currentColor, QUICK_LINE_THICKNESS_VALUE);
        plan.getInsertWalls().add(wallcreated);
        dragPoint = wallcreated.getEndPoint();
        plan.getUndoManager().enableUndoRegistration();
        return wallcreated;
    }

    private boolean handleDrawGesture(UIGestureRecognizerState state, MotionEvent event) {
        // Drawing needs a plan; the insert walls list is shared with the plan and cleared in
        // default.
        if (plan == null) {
            return false;
        }
        List<WallModel> insertWalls = plan.getInsertWalls();
        WallModel firstInsertWall = null, secondInsertWall = null, thirdInsertWall = null;
        switch (state) {
            case Began:
                // Began: delegates are told a drawing started, any selected wall is dropped, and
                // quick sketch turns on guide lines and clears the breakthrough selection.
                delegateOnTouchStarted(true);
                delegateOnDragStarted();
                deselectWall();
                if (plan.isQuickSketch()) {
                    this.isGuideLinesSet = true;
                    this.drawingInProgress = true;
                    this.deselectBreakthrough();
                }
                PointModel pointModel = null;
                // Outside polygon mode, drawing starts from an existing point near the touch so
                // the new wall connects to it.
                if (wallDrawMode != WallDrawMode.Polygon) {
                    // find a point near startPoint not attached to current insert walls
                    pointModel = plan.findNearestPoint(translatedStart
                            , constMaxDistance / getTranslationScale(), null);
                }
                if (null == pointModel) {
                    // In Line mode with no point nearby but a wall body under the finger, the
                    // start is projected onto that wall and the wall is remembered for splitting.
                    if (wallDrawMode == WallDrawMode.Line) {
                        // find a wall near the start point
                        float radius = constMaxDistance / getTranslationScale();
                        WallModel wall = plan.hitTest(translatedStart, radius, true);
                        if (null != wall && wall.hitTest(translatedStart, radius, false) == WallTouchPos.Wall) {
                            CGVector vn = MathUtils.CGVectorPerpendicular(wall.getNormalizedVector());
                            // Foot of the perpendicular: for a horizontal wall through y = 1000
                            // and a touch at (500, 1030), the start becomes (500, 1000).
                            translatedStart = MathUtils.PointLineLineIntersection(wall.getStartPosition(), wall.getNormalizedVector(), translatedStart, vn);
                            currentWallTranslatedStart.set(translatedStart);
                            startSplitWall = wall;
                        }
                    }
                    // A new point is created at the (possibly projected) start when no existing
                    // point was found.
                    pointModel = plan.createPointWithPosition(translatedStart);
                }
                // Both start fields take the exact point position, whether it was found or
                // created.
                translatedStart.set(pointModel.getPosition());

                currentWallTranslatedStart.set(pointModel.getPosition());
                float wallThickness = appSettings.getWallThickness();
                switch (wallDrawMode) {
                    case Line:
                        plan.getUndoManager().disableUndoRegistration();
                        // Line: one wall whose own end point becomes the drag point. Quick sketch
                        // uses the fixed thickness 20, a full plan uses the settings value.
                        WallModel wall3 = plan.createWallWithStartPoint(pointModel, null, false, currentColor, plan
                                .isQuickSketch() ? QUICK_LINE_THICKNESS_VALUE : wallThickness);
                        plan.setInsertWalls(wall3);
                        dragPoint = wall3.getEndPoint();
                        plan.getUndoManager().enableUndoRegistration();
                        break;
                    // Rect: four walls around four points all at the start; the drag point is the
                    // end of the second wall, the corner opposite the start.
                    case Rect:
                        plan.getUndoManager().disableUndoRegistration();
                        PointModel pointToken1 = plan.createPointWithPosition(pointModel.getPosition());
                        PointModel pointToken2 = plan.createPointWithPosition(pointModel.getPosition());
                        PointModel pointToken3 = plan.createPointWithPosition(pointModel.getPosition());
                        // A full plan builds the ring directly as the insert walls, while quick
                        // sketch adds each wall through createNewWallWithStartPointRoom.
                        if (!plan.isQuickSketch()) {
                            WallModel wall = plan.createWallWithStartPoint(pointModel, pointToken1, false, currentColor, wallThickness);
                            WallModel wall2 = plan.createWallWithStartPoint(pointToken1, pointToken2, false, currentColor, wallThickness);
                            WallModel wall3_1 = plan.createWallWithStartPoint(pointToken2, pointToken3, false, currentColor, wallThickness);
                            WallModel wall4 = plan.createWallWithStartPoint(pointToken3, pointModel, false, currentColor, wallThickness);
                            wall.setWallDrag(true);
                            wall2.setWallDrag(true);
                            wall3_1.setWallDrag(true);
                            wall4.setWallDrag(true);
                            plan.setInsertWalls(wall, wall2, wall3_1, wall4);
                            dragPoint = wall2.getEndPoint();
                        } else {
                            WallModel wall = this.createNewWallWithStartPointRoom(pointModel, pointToken1);
                            WallModel wall2 = this.createNewWallWithStartPointRoom(pointToken1, pointToken2);
                            WallModel wall3_1 = this.createNewWallWithStartPointRoom(pointToken2, pointToken3);
                            WallModel wall4 = this.createNewWallWithStartPointRoom(pointToken3, pointModel);
                            wall.setWallDrag(true);
                            wall2.setWallDrag(true);
                            wall3_1.setWallDrag(true);
                            wall4.setWallDrag(true);

                            dragPoint = wall2.getEndPoint();
                        }
                        plan.getUndoManager().enableUndoRegistration();
                        break;
                    // Polygon: the start is not snapped, and a wall from the previous vertex is
                    // created only if a polygon is open; the new point becomes both the drag point
                    // and the last vertex.
                    case Polygon:
                        // polygon, don't adjust start point
                        if (null != polygonLastPoint) {
                            plan.getUndoManager().disableUndoRegistration();
                            WallModel wall = plan.createWallWithStartPoint(polygonLastPoint, pointModel, false, currentColor, wallThickness);
                            plan.setInsertWalls(wall);
                            plan.getUndoManager().enableUndoRegistration();
                        }
                        dragPoint = pointModel;
                        polygonLastPoint = pointModel;
                        break;
                }

                // start drawing

                if (null != dragPoint) {
                    // The magnifier opens at the raw touch point as soon as there is something to
                    // drag.
                    showMagnifierAtPosition(touchStart);
                    if (wallDrawMode != WallDrawMode.Polygon && null != pointModel) {
                        // next wall can't begin on attached point
                        dragPoint.setHighlighted(true);
                    }
                }
                return true;
            // Changed: the finger is converted to plan units, clamped, and then applied according
            // to the draw mode.
            case Changed:
                // adjust location in case of offset
                float fTouchDeltaX = event.getX();
                float fTouchDeltaY = event.getY();
                float translationScale = getTranslationScale();
                float translationDx = getTranslationDx();
                float translationDy = getTranslationDy();
                translatedPosition.set(
                        (fTouchDeltaX - translationDx) / translationScale * constScreenScale,
                        (fTouchDeltaY - translationDy) / translationScale * constScreenScale);

                if (isMetricUnit()) {
                    translatedPosition.x = Math.round(translatedPosition.x);
                    translatedPosition.y = Math.round(translatedPosition.y);
                }

                // Quick sketch clamps to the plan size from AppSettings; while guide lines are on,
                // currentPosition refers to this same point object.
                if (plan.isQuickSketch()) {
                    translatedPosition.set(this.verifyPosition(this.translatedPosition, plan.isQuickSketch()));
                    if (isGuideLinesSet) {
                        currentPosition = translatedPosition;
                    }
                } else {
                    verifyPosition(translatedPosition);
                }

                // find the nearest point
                float tolerance = constMaxDistance / getTranslationScale();
                // A nearby existing point is looked up once and used by every mode below.
                PointModel pointModel1 = plan.findNearestPoint(translatedPosition, tolerance, null);

                // In modes other than Line and Polygon, an open polygon vertex takes precedence:
                // only that point follows the finger, snapped to a nearby point.
                if (wallDrawMode != WallDrawMode.Line && wallDrawMode != WallDrawMode.Polygon) {
                    if (null != polygonLastPoint) {
                        // polygon wizard guide line apply
                        if (null != pointModel1) {
                            translatedPosition.set(pointModel1
                                    .getPosition());
                        }
                        plan.getUndoManager().disableUndoRegistration();
                        polygonLastPoint.setPosition(translatedPosition);
                        plan.getUndoManager().enableUndoRegistration();
                    } else if (wallDrawMode == WallDrawMode.Rect) {
                        if (!plan.isQuickSketch()) {
                            firstInsertWall = insertWalls.size() > 0 ? insertWalls.get(0) : null;
                            secondInsertWall = insertWalls.size() > 1 ? insertWalls.get(1) : null;
                            thirdInsertWall = insertWalls.size() > 2 ? insertWalls.get(2) : null;

                            // Rect with no point nearby: the far corner snaps back onto the start
                            // when closer than the hit tolerance.
                            if (null == pointModel1) {
                                // Snap to the first point if less than the tolerance (10s of pixels -> mm)
                                if (firstInsertWall.getStartPoint().distanceToPosition(translatedPosition) < tolerance) {
                                    translatedPosition.set(firstInsertWall.getStartPosition());
                                }
                            } else {
                                // connect to an existing point if found
                                translatedPosition.set(pointModel1.getPosition());
                            }

                            plan.getUndoManager().disableUndoRegistration();

                            // Corners follow start S and finger P: (S.x, P.y), (P.x, P.y), (P.x,
                            // S.y). From S = (1000, 1000) and P = (3000, 2000) they are (1000,
                            // 2000), (3000, 2000) and (3000, 1000).
                            firstInsertWall.getEndPoint().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                            secondInsertWall.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                            thirdInsertWall.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                            plan.getUndoManager().enableUndoRegistration();
                            // Corner notifications are posted after the moves so the joins redraw
                            // for the new shape.
                            firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                            firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                            secondInsertWall.getEndPoint().postInvalidateCornersNotification();
                            thirdInsertWall.getEndPoint().postInvalidateCornersNotification();
                        } else {
                            firstInsertWall = this.plan.getInsertWalls().size() > 0 ? this.plan.getInsertWalls().get(0) : null;
                            secondInsertWall = this.plan.getInsertWalls().size() > 1 ? this.plan.getInsertWalls().get(1) : null;
                            thirdInsertWall = this.plan.getInsertWalls().size() > 2 ? this.plan.getInsertWalls().get(2) : null;
                            WallModel fourthInsertWall = this.plan.getInsertWalls().size() > 3 ? this.plan.getInsertWalls().get(3) : null;

                            if (null == pointModel1) {
                                // Snap to the first point if less than the tolerance (10s of pixels -> mm)
                                if (firstInsertWall.getStartPoint().distanceToPosition(translatedPosition) < tolerance) {
                                    translatedPosition.set(firstInsertWall.getStartPosition());
                                }
                            } else {
                                // connect to an existing point if found
                                translatedPosition.set(pointModel1.getPosition());
                            }

                            // Quick-sketch rectangles add guide lines through the finger in both
                            // directions.
                            this.visibleVerticalGuidingLines.add(translatedPosition);
                            this.visibleHorizontalGuidingLines.add(translatedPosition);

                            plan.getUndoManager().disableUndoRegistration();
                            firstInsertWall.getEndPoint().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                            secondInsertWall.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                            // Start points of the following walls are set from the previous wall's
                            // end so the ring stays closed after every move.
                            secondInsertWall.getStartPoint().setPosition(new CGPoint(firstInsertWall.getEndPosition().x, firstInsertWall.getEndPosition().y));
                            thirdInsertWall.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                            thirdInsertWall.getStartPoint().setPosition(new CGPoint(secondInsertWall.getEndPosition().x, secondInsertWall.getEndPosition().y));
                            fourthInsertWall.getStartPoint().setPosition(new CGPoint(thirdInsertWall.getEndPosition().x, thirdInsertWall.getEndPosition().y));
                            plan.getUndoManager().enableUndoRegistration();

                            firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                            firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                            secondInsertWall.getStartPoint().postInvalidateCornersNotification();
                            secondInsertWall.getEndPoint().postInvalidateCornersNotification();
                            thirdInsertWall.getStartPoint().postInvalidateCornersNotification();
                            thirdInsertWall.getEndPoint().postInvalidateCornersNotification();
                        }
                    }
                } else {
                    // Line and Polygon: the split target is recomputed on every move and stays
                    // null unless a wall snap applies.
                    this.endSplitWall = null;
                    // Full-plan order: existing point, then the wall's own start, then alignment
                    // with the nearest wall, which also becomes the wall to split.
                    if (!plan.isQuickSketch()) {
                        if (insertWalls.size() > 0) {
                            firstInsertWall = insertWalls.get(0);
                        }
                        if (firstInsertWall != null) {
                            // Snap to the first point if less than the tolerance (10s of pixels -> mm)
                            if (pointModel1 != null) {
                                translatedPosition.set(pointModel1.getPosition());
                            } else if (firstInsertWall.getStartPoint().distanceToPosition(translatedPosition) < tolerance) {
                                translatedPosition.set(firstInsertWall.getStartPosition());
                            } else {
                                // get reference wall
                                float toleranceAlign = constMaxAlignDistance / getTranslationScale();

                                WallModel pm = plan.findNearestWall(translatedPosition, toleranceAlign, dragPoint);
                                boolean isSnapToPointToAngle = isSnapToAngle();
                                CGPoint snapPosition = plan.getSnapPosition(translatedPosition, toleranceAlign, dragPoint, null, isSnapToPointToAngle, pm);
                                translatedPosition.set(snapPosition);
                                this.endSplitWall = pm;
                            }
                            plan.getUndoManager().disableUndoRegistration();
                            // Set the second position from the last line drag position
                            firstInsertWall.getEndPoint().setPosition(translatedPosition);
                            plan.getUndoManager().enableUndoRegistration();
                            // Guide lines are refreshed from where the current wall starts to the
                            // snapped finger.
                            this.refreshQuickSketchWithStartPoint(this.currentWallTranslatedStart, this.translatedPosition);
                            firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                            firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                        }
                    } else {
                        // Quick sketch uses the 150 / scale radius for the point lookup and the
                        // start check.
                        tolerance = this.normalizedMinorOffset();
                        pointModel1 = this.findQuickSketchNearestPoint(this.translatedPosition, this.dragPoint, false);

                        if (wallDrawMode == WallDrawMode.Line) {
                            this.endSplitWall = null;
                            firstInsertWall = this.plan.getInsertWalls().size() > 0 ? this.plan.getInsertWalls()
                                    .get(0) : null;
                            if (firstInsertWall != null) {
                                if (null != pointModel1) {
                                    translatedPosition.set(pointModel1.getPosition());
                                } else if (firstInsertWall.getStartPoint()
                                        .distanceToPosition(translatedPosition) < tolerance) {
                                    // Snap to the first point if less than the tolerance (10s of pixels -> mm)
                                    translatedPosition.set(firstInsertWall.getStartPoint().getPosition());
                                } else {
                                    // get reference wall
                                    float toleranceAlign =
                                            constMaxAlignDistance / getTranslationScale();
                                    WallModel wm = this.findQuickSketchNearestWall(this.translatedPosition, this.dragPoint);
                                    plan.findNearestWall(this.translatedPosition, toleranceAlign, dragPoint);

                                    // A candidate wall parallel to the one being drawn is
                                    // discarded; only a crossing wall can be snapped to and split.
                                    if (wm != null && ((firstInsertWall.isWallVertical() && wm.isWallVertical()) || (firstInsertWall.isWallHorizontal() && wm.isWallHorizontal()))) {
                                        wm = null;
                                    }

                                    if (wm != null) {
                                        boolean isSnapToPointToAngle = isSnapToAngle();
                                        CGPoint snapPosition =
                                                plan.getSnapPosition(this.translatedPosition, toleranceAlign, dragPoint, null, isSnapToPointToAngle, wm);
                                        this.translatedPosition.set(snapPosition);
                                    }
                                    this.endSplitWall = wm;
                                }

                                // This call may finish the wall at a corner and start a new one,
                                // or revert to the previous wall, so the returned wall replaces
                                // firstInsertWall.
                                WallModel wallModel = this.refreshQuickSketchWithStartPoint(
                                        this.currentWallTranslatedStart, this.translatedPosition,
                                        firstInsertWall);
                                if (null != wallModel) {
                                    firstInsertWall = wallModel;
                                }
                                // The wall being drawn is the only one shown as selected.
                                this.deselectWall();
                                firstInsertWall.setSelected(true);
                                firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                                firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                            }
                        }
                    }
                }

                // The magnifier follows the raw finger, and dragPoint is highlighted only while it
                // sits on an existing point.
                if (null != dragPoint) {
                    showMagnifierAtPosition(fTouchDeltaX, fTouchDeltaY);

                    if (null != pointModel1) {
                        dragPoint.setHighlighted(true);
                    } else {
                        dragPoint.setHighlighted(false);
                        hideSnapCycle();
                    }

                    // Nearby highlighting uses twice the snap tolerance: 2 * constMaxDistance /
                    // scale in a full plan, 2 * 150 / scale in quick sketch.
                    tolerance = 2 * tolerance;
                    List<PointModel> allPoints = plan.getAllPoints();
                    for (PointModel pointModel2 : allPoints) {
                        pointModel2.setNearby(pointModel2.distanceToPoint(dragPoint) < tolerance);
                    }
                }
                // In quick sketch, diagonal walls are straightened or removed after every move,
                // not only at the end.
                if (plan.isQuickSketch()) {
                    this.removeInvalidWalls();
                }
                invalidate();
                break;
            // Ended: a full plan commits the insert walls only if there is at least one and all
            // are valid.
            case Ended:
                // snap if required
                // check for overlap or join wizard
                if (!plan.isQuickSketch()) {
                    // end drawing
                    delegateOnDragEnded();
                    delegateOnTouchStarted(false);
                    this.resetVisibleGuideLines();
                    // snap 1st point if required
                    boolean snap = insertWalls.size() > 0;
                    for (WallModel wallModel : insertWalls) {
                        snap = snap && wallModel.isValid();
                    }
                    if (snap) {
                        // Line and Polygon commit the first insert wall; its end is merged with a
                        // point at exactly that position, or else with a guiding-line point.
                        if (wallDrawMode == WallDrawMode.Line || wallDrawMode == WallDrawMode.Polygon) {
                            firstInsertWall = insertWalls.size() > 0 ? insertWalls.get(0) : null;
                            plan.getUndoManager().disableUndoRegistration();
                            PointModel pm1 = plan.findNearestPoint(firstInsertWall.getEndPosition(), 0, null);
                            if (pm1 == null) {
                                //apply guidinglines
                                pm1 = getPointByGuidingLines(firstInsertWall.getStartPosition(), firstInsertWall.getEndPosition());
                            }
                            // After a merge the polygon is closed, so polygonLastPoint is cleared.
                            if (null != pm1) {
                                if (null != firstInsertWall) {
                                    firstInsertWall.setEndPoint(pm1);
                                    polygonLastPoint = null;
                                } else {
                                    polygonLastPoint = pm1;
                                }
                            }
                            plan.getUndoManager().enableUndoRegistration();
                            if (null != firstInsertWall) {
                                firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                                firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                            }

                            // Adding the wall with both split targets, recomputing corners and
                            // checking measure locks form one undo step.
                            plan.getUndoManager().beginUndoGrouping();
                            plan.addWall(firstInsertWall, startSplitWall, endSplitWall);
                            plan.calculateAllWallCorners();
                            plan.validateMeasureLocks();
                            plan.getUndoManager().endUndoGrouping();
                        } else if (wallDrawMode == WallDrawMode.Rect) {
                            firstInsertWall = insertWalls.size() > 0 ? insertWalls.get(0) : null;
                            secondInsertWall = insertWalls.size() > 1 ? insertWalls.get(1) : null;
                            thirdInsertWall = insertWalls.size() > 2 ? insertWalls.get(2) : null;

                            plan.getUndoManager().disableUndoRegistration();

                            // For a rectangle, only the far corner is merged with an existing
                            // point at exactly its position, and it is shared by the second and
                            // third walls.
                            PointModel pm1 = plan.findNearestPoint(secondInsertWall.getEndPosition(), 0, null);

                            if (null != pm1) {
                                secondInsertWall.setEndPoint(pm1);
                                thirdInsertWall.setStartPoint(pm1);
                            }

                            plan.getUndoManager().enableUndoRegistration();

                            firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                            firstInsertWall.getEndPoint().postInvalidateCornersNotification();
                            secondInsertWall.getEndPoint().postInvalidateCornersNotification();
                            thirdInsertWall.getEndPoint().postInvalidateCornersNotification();
                            // All four walls are added and lose their drag flag within one undo
                            // group.
                            undoManager.beginUndoGrouping();
                            for (WallModel wallModel : insertWalls) {
                                plan.addWall(wallModel);
                                wallModel.setWallDrag(false);
                            }
                            plan.calculateAllWallCorners();
                            plan.validateMeasureLocks();
                            undoManager.endUndoGrouping();
                        }
                    } else {
                        // An invalid polygon draw still leaves the open vertex on an existing
                        // point at exactly the same spot, so the next wall connects to it.
                        if (wallDrawMode == WallDrawMode.Polygon && null != polygonLastPoint) {
                            PointModel pm1 = plan.findNearestPoint(polygonLastPoint.getPosition(), 0, null);
                            if (null != pm1) {
                                polygonLastPoint = pm1;
                            }
                        }
                    }
                } else {
                    firstInsertWall = this.plan.getInsertWalls().size() > 0 ? this.plan.getInsertWalls().get(0)
                            : null;
                    float minorOffset = this.normalizedMinorOffset();
                    // Quick sketch: when the finger ends within 150 / scale of where the first
                    // insert wall starts and undo is possible, the latest undo step is undone.
                    if (firstInsertWall.getStartPoint()
                            .distanceToPosition(this.translatedPosition) < minorOffset && this.plan.getUndoManager()
                            .canUndo()) {
                        plan.getUndoManager().undo();
                    }

                    // Delegates are told the drawing ended, then the position fields are cleared
                    // and the insert walls are committed by finishDrawingForInsertWalls.
                    delegateOnDragEnded();
                    this.resetVisibleGuideLines();
                    delegateOnTouchStarted(false);
                    this.deselectWall();
                    this.isGuideLinesSet = false;
                    this.drawingInProgress = false;
                    currentPosition.set(null);
                    translatedStart.set(null);
                    translatedPosition.set(null);
                    this.recentlyBranchedWall = null;
                    this.finishDrawingForInsertWalls();
                    for (WallModel model : this.plan.getAllWalls()) {
                        model.setSelected(false);
                    }
                    // Direction flags, guiding point and stored positions are cleared so the next
                    // quick-sketch gesture starts with no leftover state.
                    this.movementWasInHRange = false;
                    this.movementWasInVRange = false;
                    this.removeInvalidWalls();
                    guidingPoint = CGPoint.Zero;
                    undoPointStorageDictionary.clear();
                }
            // Both draw endings fall through into this shared clean-up, which clears highlight,
            // nearby and connected flags, hides the magnifier and empties the insert walls.
            default:
                // end drawing
                startSplitWall = null;
                endSplitWall = null;
                this.delegateOnTouchStarted(false);
                this.isGuideLinesSet = false;
                for (WallModel wallModel : insertWalls) {
                    wallModel.setSelected(false);
                }
                for (WallModel model : this.plan.getAllWalls()) {
                    model.setConnected(false);
                    model.getStartPoint().setHighlighted(false);
                    model.getEndPoint().setHighlighted(false);
                    model.getStartPoint().setNearby(false);
                    model.getEndPoint().setNearby(false);
                }
                if (null != magnifierView) {
                    magnifierView.setVisibility(GONE);
                }
                dragPoint = null;
                // Clearing the plan's insert walls here means committed walls remain only in the
                // plan.
                insertWalls.clear();
                plan.invalidateAllWallCorners();
                invalidate();
                this.hideSnapCycle();
                break;
        }
        return true;
    }

    /**
     * handle user gestures
     *
     * @param state
     * @param event
     */
    private void handleGesture(UIGestureRecognizerState state, MotionEvent event) {

        if (drawRecognizerStarted) {
            handleDrawGesture(state, event);
        }

        if (dragRecognizerStarted) {
            handleDragGesture(state, event);
        }

        if (tapRecognizerStarted) {
            handleTapGesture(state, event);
        }

        if (dragPlanRecognizerStarted) {
            handleDragPlanGesture(state, event);
        }
    }

    /**
     * Calls the wall handlers for the tap gesture recognizer.
     *
     * @param state the recognizer state
     * @param event the event
     */
    private void handleTapGesture(UIGestureRecognizerState state, MotionEvent event) {
        // handle tap gesture
        if (state != UIGestureRecognizerState.Ended) {
            // Taps act only on Ended, the second handleGesture call for the release.
            return;
        }

        // un-duplicated wall hit test
        float radius = constMaxDistance / getTranslationScale();

        // add note on tap in any mode, but reselecting an existing one
        if (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note) {
            // check if a note has been hit, to allow editing
            float tolerance = ((float) (1 / Math.sqrt(getTranslationScale())) + 1.5f) * 300f;
            // In Select and Note modes, tapping the selected note again deselects it, unless it is
            // a text box.
            if (selectedNote != null) {
                // pass the point if a note is actually selected
                if (selectedNote.hitTest(translatedStart, tolerance) && !selectedNote.getNoteType().equals(NoteType.TextBox)) {
                    deselectNote();
                    return;
                }
            }
            // Only when no note is hit do the next lines matter: an open note is just closed, and
            // Note mode creates a new one.
            NoteModel note = plan.hitTest(translatedStart, tolerance);
            // if no note hit, add new Note in relevant mode
            if (null == note) {
                if (selectedNote != null) {
                    // if a current note open for editing, deselect it
                    deselectNote();
                } else if (actionMode == PlanActionMode.Note) {
                    //add note in Note mode only
                    switch (noteType) {
                        case Todos:
                            note = plan.createNoteAtPosition(this.getResources().getString(R.string.to_do)
                                    , translatedStart, noteType);
                            break;
                        case TextBox:
                            note = plan.createTextBoxAtPosition(getResources().getString(R.string.note)
                                    , translatedStart, noteType);
                            break;
                        default:
                            note = plan.createNoteAtPosition(getResources().getString(R.string.note)
                                    , translatedStart, noteType);
                            break;
                    }

                    // A text box is added with addEmptyTextNote outside any group; other notes are
                    // added and selected inside one undo group, closed after selecting.
                    if (noteType == NoteType.TextBox) {
                        plan.addEmptyTextNote(note);
                    } else {
                        plan.getUndoManager().beginUndoGrouping();
                        plan.addNote(note);
                    }
                    if (noteType != NoteType.TextBox) {
                        selectNote(note);
                        plan.getUndoManager().endUndoGrouping();
                    }
                    // switch back to select mode
                    delegateSetActionMode(PlanActionMode.Select);
                }
            }

            // A found or created note is selected and ends the tap; a text box also sets the
            // activity's static showNoteDialog flag.
            if (null != note) {
                if (note.getNoteType() == NoteType.TextBox) {
                    PlanActivity.showNoteDialog = true;
                }
                selectNote(note);
                return;
            }

            // In Note mode nothing else reacts to a tap.
            if (actionMode == PlanActionMode.Note) {
                // no other interest when in Note mode
                return;
            }
        }

        if (actionMode == PlanActionMode.Select || (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Stairs)) {
            // The plan-object radius shrinks with zoom: at scale 4 it is 23 * 0.5 *
            // constScreenScale.
            float objectRadius = constScreenScale * 23f * (float) (1 / Math.sqrt(getTranslationScale()));
            // check if already selected stairs is hit
            if (null != selectedPlanObject) {
                // Tapping the selected plan object reselects it and notifies the delegates, even
                // when it was already selected.
                if (selectedPlanObject.hitTest(translatedStart, objectRadius)) {
                    // pass the point if a plan object is actually selected
                    selectPlanObject(selectedPlanObject, false);
                    return;
                }
            }
            // check hit
            PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, objectRadius);
            if (null != planObject) {
                // select for next drag
                selectPlanObject(planObject, false);
                return;
            }
            // if nothing hit, add one, select and switch to select if in draw stairs mode
            if (actionMode == PlanActionMode.Draw) {
                // In Stairs draw mode, a tap on empty space adds stairs, selects them and switches
                // the delegates to Select mode.
                planObject = plan.createPlanObjectAtPosition(translatedStart, PlanObjectType.Stairs);
                plan.addPlanObject(planObject);
                selectPlanObject(planObject, false);
                delegateSetActionMode(PlanActionMode.Select);
                return;
            } else if (actionMode == PlanActionMode.Draw) {
                // plan object exists, but none hit, no deselect, in draw stairs mode
                return;
            }
        }

        // check a wall is hit
        if (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.BreakThrough) {
            // In Select and BreakThrough modes, a breakthrough hit on a wall toggles: an
            // unselected one is selected and the wall deselected, a selected one is deselected.
            WallModel wall = plan.hitWallTest(translatedStart, radius, false);
            if (null != wall) {
                WallTouchPos touchPos = wall.hitTest(translatedStart, radius, false);
                if (touchPos != WallTouchPos.None) {
                    ObjectModel breakThrough = wall.hitBreakThroughTest(translatedStart, radius);
                    if (breakThrough != null) {
                        if (!breakThrough.isSelected) {
                            deselectWall();
                            selectBreakthrough(breakThrough);
                            return;
                        }
                        deselectBreakthrough();

                    } else if (actionMode != PlanActionMode.Select) {
                        // New breakthroughs are refused on walls shorter than 1000 plan units; the
                        // dialog's OK sets BreakThrough mode again.
                        if (wall.getWallLength() < 1000) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                            builder.setTitle(this.getResources().getString(R.string.breakthrough));
                            builder.setMessage(this.getResources().getString(R.string.breakthrough_length))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    PlanDrawView.this
                                                            .setActionMode(PlanActionMode.BreakThrough);
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            deselectBreakthrough();
                            WallSideSelection wallSide = null;
                            // The side is chosen by comparing the wall's left-or-bottom-most point
                            // with its end point.
                            PointModel leftPtMost = wall.leftOrBottomMostPoint();
                            if (leftPtMost == wall.getEndPoint()) {
                                wallSide = WallSideSelection.Second;
                            } else {
                                wallSide = WallSideSelection.First;
                            }
                            // The new breakthrough is positioned along the wall from the tap and
                            // added in one undo group, but only if its rectangle overlaps none on
                            // that wall.
                            ObjectModel breakThroughObject = new ObjectModel(
                                    this.translatedStart, ObjectType.Breakthrough, wallSide,
                                    undoManager);
                            breakThroughObject.setWallIdentifier(wall.getIdentifier());
                            this.updateBreakThroughObject(breakThroughObject, translatedStart);
                            boolean noneoverLapped = true;
                            for (ObjectModel objectModel : wall.getAllObjects()) {
                                RectF rect1 = wall.breakThroughRectForObject(objectModel);
                                RectF rect2 = wall.breakThroughRectForObject(breakThroughObject);
                                if (RectF.intersects(rect1, rect2)) {
                                    noneoverLapped = false;
                                }
                            }
                            if (noneoverLapped) {
                                selectBreakthrough(breakThroughObject);
                                plan.getUndoManager().beginUndoGrouping();
                                wall.addObject(breakThroughObject);
                                plan.getUndoManager().endUndoGrouping();
                            }
                        }
                    }
                    invalidate();
                } else {
                    deselectBreakthrough();
                }
            } else {
                deselectBreakthrough();
            }
            // The tapped wall's selected flag is cleared afterwards; in BreakThrough mode nothing
            // else handles the tap.
            if (wall != null) {
                wall.setSelected(false);
            }
            if (actionMode == PlanActionMode.BreakThrough) {
                return;
            }
        }

        // check for angle hit test if in measure mode
        if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle) {
            //connected wall is hit
            radius = 46f * (float) (1 / Math.sqrt(getTranslationScale())) * constScreenScale;
            List<PointModel> pointModelList = plan.getAllPoints();
            for (PointModel pointModel : pointModelList) {
                // Angle mode looks only at points shared by at least two walls, since an angle
                // needs two walls.
                if (pointModel.getWallIdentifiers().size() <= 1) {
                    continue;
                }
                List<WallModel> connectedWallsForPoint = plan.getConnectedWallsForPoint(pointModel, null);
                for (WallModel wallModel : connectedWallsForPoint) {
                    // drawWallFillPath is called before the corner point and arc values of the
                    // wall are read.
                    wallModel.drawWallFillPath(null, null);
                    CGPoint ps = wallModel.getPs1();
                    double startAngle = wallModel.getStartArc();
                    double swipeAngle = wallModel.getWallArc();
                    // At the wall's end side, its end corner and end arc are used, and the sweep
                    // turns by half a turn: 0.5 becomes about 3.64, and 4 becomes about 0.86.
                    if (wallModel.getStartPoint() != pointModel) {
                        ps = wallModel.getPe2();
                        startAngle = wallModel.getEndArc();
                        if (Double.compare(swipeAngle, Math.PI) >= 0) {
                            swipeAngle -= Math.PI;
                        } else {
                            swipeAngle += Math.PI;
                        }
                    }
                    // A sector of radius 46 / sqrt(scale) * constScreenScale around the corner is
                    // built as an arc plus a line to the centre.
                    rect.set(
                            ps.x - radius,
                            ps.y - radius,
                            ps.x + radius,
                            ps.y + radius);
                    // we are clicking on a wall models. create a path for the points of the wall model
                    path.rewind();
                    path.addArc(rect
                            , (float) Math.toDegrees(swipeAngle)
                            , (float) Math.toDegrees(-startAngle));
                    path.lineTo(rect.centerX(), rect.centerY());
                    path.close();
                    // computeBounds overwrites rect with the sector's bounding box, and the tap is
                    // tested against that box, not the exact sector.
                    path.computeBounds(rect, true);
                    if (rect.contains(translatedStart.x, translatedStart.y)) {
                        // add offset to path as requested
                        float offset = (float) (1 / Math.sqrt(getTranslationScale())) * 32f * constScreenScale;
                        // The angle label is placed 32 / sqrt(scale) * constScreenScale from the
                        // corner in the direction swipe - start / 2.
                        double angle = (float) (swipeAngle - startAngle / 2);
                        WallAngleModel wallAngleModel = getSelectedWallAngle();
                        wallAngleModel.set(wallModel, pointModel);
                        wallAngleModel.getCorner().set(ps);
                        wallAngleModel.getTextPos().set((float) (ps.x + Math.cos(angle) * offset), (float) (ps.y
                                + Math.sin(angle) * offset));
                        delegateOnSelectedWallAngleChanged(getSelectedWallAngle());
                        // look no further
                        invalidate();
                        return;
                    }
                }
            }
            // A tap outside every sector clears the angle selection and ends the tap.
            deselectWallAngle();
            return;
        }

        // check for measure in point 2 point mode 
        if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) {
            // make sure a measure line can be selected at the curernt zoom level
            radius = constMaxDistance / getTranslationScale();
            // A second tap on the selected measure line selects it again, notifying the delegates
            // once more.
            if (selectedMeasureLine != null) {
                LineTouchPos touchPos = getSelectedMeasureLine().hitTest(translatedStart, radius, false);
                if (touchPos != LineTouchPos.None) {
                    // same line edit if a measure has been tapped twice
                    selectMeasureLine(getSelectedMeasureLine());
                    return;
                }
            }

            // wall part hit
            MeasureLineModel measureLine = plan.hitMeasureLineTest(translatedStart, radius, true);
            // Any other line under the tap is selected; a miss deselects.
            if (null != measureLine) {
                selectMeasureLine(measureLine);
                return;
            }
            deselectMeasureLine();
            return;
        }

        // nothing to do on tap in area measure mode
        if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
            return;
        }
        // check hit & select selected plan object part if allowed, note, or a wall
        radius = constMaxDistance / getTranslationScale();

        // if selected, check hit & don't update uncnecessarily
        PointModel drawStartPoint = null;
        // A tap on the selected wall reselects it, or in polygon mode turns a tapped end into the
        // next polygon vertex.
        if (null != selectedWall) {
            WallTouchPos touchWall = selectedWall.hitTest(translatedStart, radius, false);
            if (touchWall != WallTouchPos.None) {
                if (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                    // if returning to a new wall part, just set last point to close the loop or not
                    if (touchWall == WallTouchPos.Start) {
                        drawStartPoint = selectedWall.getStartPoint();
                    } else if (touchWall == WallTouchPos.End) {
                        drawStartPoint = selectedWall.getEndPoint();
                    }

                    // break any existing polygon edition?
                    if (null != polygonLastPoint) {
                        // When the open polygon already has a wall to that vertex, the polygon is
                        // closed instead of adding a duplicate wall.
                        if (polygonLastPoint.hasWallToPoint(drawStartPoint)) {
                            polygonLastPoint = null;
                        }
                    }
                } else {
                    selectWall(selectedWall);
                }
                if (null == drawStartPoint) {
                    return;
                }
            }
        }

        // No selected wall was hit, so any wall under the tap is considered next, but a plan
        // object over it wins.
        if (null == drawStartPoint) {
            // hit a wall ?
            WallModel wall = plan.hitWallTest(translatedStart, radius, true);
            if (null != wall) {
                float radius3 = constScreenScale * 23f * (float) (1 / Math.sqrt(getTranslationScale()));
                PlanObjectModel planObjectModel = plan.hitPlanObjectTest(translatedStart, radius3);
                if (planObjectModel != null) {
                    selectPlanObject(planObjectModel, false);
                    return;
                }
                // select or start drawing
                if (PlanActionMode.Draw == actionMode && WallDrawMode.Polygon == wallDrawMode) {
                    WallTouchPos touchWall = wall.hitTest(translatedStart, radius, false);
                    if (touchWall == WallTouchPos.Start) {
                        drawStartPoint = wall.getStartPoint();
                    } else if (touchWall == WallTouchPos.End) {
                        drawStartPoint = wall.getEndPoint();
                    }
                    // break any existing polygon edition?
                    if (null != polygonLastPoint) {
                        if (polygonLastPoint.hasWallToPoint(drawStartPoint)) {
                            polygonLastPoint = null;
                        }
                    }
                }
                // A wall hit with no end to continue from ends any polygon and selects the wall.
                if (null == drawStartPoint) {
                    polygonLastPoint = null;
                    //pick new wall
                    selectWall(wall);
                    return;
                }
            }
            deselectWall();
        }

        // Polygon taps: a wall is added from the open vertex to the tapped or new point. Tapping
        // empty A then empty B creates point A and then wall A-B, leaving B open.
        if (PlanActionMode.Draw == actionMode && WallDrawMode.Polygon == wallDrawMode) {
            // Polygon mode : loop edit
            deselectWall();
            // alreadyExist stays true only when a polygon was open and an existing end was tapped;
            // the polygon then closes.
            boolean alreadyExist = true;
            if (null == polygonLastPoint) {
                alreadyExist = false;
            }
            if (null == drawStartPoint) {
                alreadyExist = false;
                drawStartPoint = plan.createPointWithPosition(translatedStart);
            }

            if (null != polygonLastPoint && polygonLastPoint != drawStartPoint) {
                float wallThickness = appSettings.getWallThickness();
                WallModel wallModel = plan.createWallWithStartPoint(polygonLastPoint, drawStartPoint, false, currentColor, wallThickness);
                wallModel.setSelected(false);
                wallModel.setConnected(false);
                // Each polygon wall gets its own undo group, with corners recalculated inside it.
                undoManager.beginUndoGrouping();
                plan.addWall(wallModel);
                plan.calculateAllWallCorners();
                plan.validateMeasureLocks();
                undoManager.endUndoGrouping();
                plan.invalidateAllWallCorners();
                delegateOnDragEnded();
            }
            // keep last point, but close on first re-hit
            polygonLastPoint = alreadyExist ? null : drawStartPoint;
            invalidate();
        } else {
            deselectWall();
            deselectPlanObject();
        }
    }

    public void updateBreakThroughObject(ObjectModel objectModel, CGPoint pt) {
        // The object's wall must exist; left references are measured from its left-or-bottom-most
        // point along x for horizontal walls and along y otherwise.
        WallModel wall = plan.wallsContainer.getWallWithIdentifier(objectModel.getWallIdentifier());
        PointModel leftMostPoint = wall.leftOrBottomMostPoint();
        PointModel anotherPt = wall.getOtherPoint(leftMostPoint);
        float newLeft;
        if (wall.isWallHorizontal()) {
            // newLeft = leftmost coordinate minus tap coordinate. If that minus half the width is
            // below 0, it becomes width/2 + 2.
            newLeft = leftMostPoint.getX() - pt.x;
            if (newLeft - objectModel.getSize().getWidth() / 2 < 0) {
                newLeft = (float) (objectModel.getSize().getWidth() / 2 + 2);
            } else {
                // Otherwise, when the far edge leftmost - newLeft - width/2 falls below the other
                // point, newLeft shrinks by the difference plus 2. For leftmost 3000, tap 2000,
                // width 200 and other 1000: newLeft = 1000, edge = 1900, which is not below 1000,
                // so 1000 stays.
                float cRect = (float) (leftMostPoint.getX() - newLeft
                        - objectModel.getSize().getWidth() / 2);
                if (cRect < anotherPt.getX()) {
                    newLeft = newLeft - (anotherPt.getX() - cRect) - 2;
                }
            }
        } else {
            newLeft = leftMostPoint.getY() - pt.y;
            if (newLeft - objectModel.getSize().getWidth() / 2 < 0) {
                newLeft = (float) (objectModel.getSize().getWidth() / 2 + 2);
            } else {
                float cRect = (float) (leftMostPoint.getY() - newLeft
                        - objectModel.getSize().getWidth() / 2);
                if (cRect < anotherPt.getY()) {
                    newLeft = newLeft - (anotherPt.getY() - cRect) - 2;
                }
            }
        }
        // The reference is written without undo; callers record the undo step themselves.
        plan.getUndoManager().disableUndoRegistration();
        objectModel.setLeftReferenceToWall(newLeft);
        plan.getUndoManager().enableUndoRegistration();
    }

    private PointModel getPointByGuidingLines(CGPoint currentPoint, CGPoint originalPosition) {
        // A movement counts as horizontal when both ends lie within 500 / scale of the same y, and
        // vertical when they lie within it of the same x.
        boolean movementInHRange = this.isInHorizontalRangeForPoint1(currentPoint, originalPosition, 500);
        boolean movementInVRange = this.isInVerticalRangeForPoint1(currentPoint, originalPosition, 500);

        CGPoint globalGuidePoint = CGPoint.Zero;
        this.resetVisibleGuideLines();
        if (movementInHRange && movementInVRange) {
            globalGuidePoint = CGPoint.Zero;
        }
        // For a horizontal move, the first plan point whose x is within 150 / scale of the end
        // yields a point at (that x, end y). At scale 1, from (1000, 1000) to (3000, 1100) with a
        // point at (3050, 4000), it returns (3050, 1100).
        if (movementInHRange) {
            PointModel model1 = null;
            for (PointModel pointModel : this.plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(currentPoint, pointModel.getPosition())) {
                    if (!MathUtils.CGPointEqualToPoint(globalGuidePoint, pointModel.getPosition())) {
                        if (this.isInVerticalRangeForPoint1(pointModel.getPosition(), originalPosition, 150)) {
                            model1 = pointModel;
                            break;
                        }
                    }
                }
            }
            if (model1 != null) {
                float x = model1.getPosition().x;
                // The returned point is built directly, not through the plan, so callers must
                // exchange or attach it to put it into the plan.
                return new PointModel(new CGPoint(x, originalPosition.y), this.plan.getUndoManager());
            }
        }

        if (movementInVRange) {
            PointModel model1 = null;
            for (PointModel pointModel : this.plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(currentPoint, pointModel.getPosition())) {
                    if (!MathUtils.CGPointEqualToPoint(globalGuidePoint, pointModel.getPosition())) {
                        if (this.isInHorizontalRangeForPoint1(pointModel.getPosition(), originalPosition, 150)) {
                            model1 = pointModel;
                            break;
                        }
                    }
                }
            }
            if (model1 != null) {
                float y = model1.getPosition().y;
                return new PointModel(new CGPoint(originalPosition.x, y), this.plan.getUndoManager());
            }
        }
        // Null means no aligned point was found; guide lines are always reset as a side effect.
        return null;
    }

    private void removeInvalidWalls() {
        this.removeSlantWalls();
    }

    private void removeSlantWalls() {
        // Only valid walls that are neither horizontal nor vertical are examined; the list is
        // built first so removal does not disturb the iteration.
        List<WallModel> walls = plan.getAllWalls();
        List<WallModel> slantWalls = new ArrayList<>();
        for (WallModel model : walls) {
            if (model.isValid() && !model.isWallHorizontal() && !model.isWallVertical()) {
                slantWalls.add(model);
            }
        }
        plan.getUndoManager().disableUndoRegistration();
        for (WallModel model : slantWalls) {
            // Each diagonal wall is tested for ends sharing y or x within 150 / scale; matching
            // neither removes it without undo.
            boolean isreleation = this.isInHorizontalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.MINOR_OFFSET_VALUE);
            boolean isreleationb = this.isInVerticalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.MINOR_OFFSET_VALUE);
            CGPoint currentPosition;
            if (!isreleation && !isreleationb) {
                plan.removeOnlyWall(model);
            } else {
                // If both match, the margins tighten to 10 and then 5; still both at 5 means a
                // tiny wall, which is removed. (1000, 1000)-(1003, 1004) is removed.
                if (isreleation && isreleationb) {
                    isreleation = this.isInHorizontalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.SMALL_OFFSET_VALUE);
                    isreleationb = this.isInVerticalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.SMALL_OFFSET_VALUE);
                }
                if (isreleation && isreleationb) {
                    isreleation = this.isInHorizontalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.UNIT_OFFSET_VALUE);
                    isreleationb = this.isInVerticalRangeForPoint1(model.getStartPoint().getPosition(), model.getEndPoint().getPosition(), this.UNIT_OFFSET_VALUE);
                }
                if (isreleation && isreleationb) {
                    plan.removeOnlyWall(model);
                } else if (isreleation) {
                    // Only y matches: the end takes the start's y, for example (1000, 1000)-(3000,
                    // 1080) becomes horizontal at y 1000; only x matches straightens it
                    // vertically.
                    currentPosition = new CGPoint(CGPoint.Make(model.getEndPoint().getX(), model.getStartPoint().getY()));
                    model.getEndPoint().setPosition(currentPosition);
                } else if (isreleationb) {
                    currentPosition = new CGPoint(CGPoint.Make(model.getStartPoint().getX(), model.getEndPoint().getY()));
                    model.getEndPoint().setPosition(currentPosition);
                }
            }
        }
        plan.getUndoManager().enableUndoRegistration();
    }

    private void handleSnapInForMovedPointsOnDragging() {
        // Each point moved as a neighbour during the drag merges with a point at exactly its
        // position; the list is emptied for the next drag.
        for (PointModel model : this.movedPointsOnDragging) {
            PointModel pm2 = this.findQuickSketchNearestPoint(model.getPosition(), model, true);
            if (null != pm2) {
                plan.exchangeAllPoints(model, pm2);
            }
        }
        this.movedPointsOnDragging.clear();
    }

    private void refreshQuickSketchWithStartPoint(CGPoint startpoint, CGPoint variablePoint) {
        // Shows at most one vertical and one horizontal guide: the first point whose x,
        // respectively y, is within 150 / scale of the moving point, skipping points at the start
        // and at CGPoint.Zero.
        CGPoint currentPosition = CGPoint.Zero;
        this.resetVisibleGuideLines();
        for (PointModel pointModel : this.plan.getAllPoints()) {
            if (!MathUtils.CGPointEqualToPoint(startpoint, pointModel.getPosition())) {
                if (!MathUtils.CGPointEqualToPoint(currentPosition, pointModel.getPosition())) {
                    if (this.isInVerticalRangeForPoint1(pointModel.getPosition(), variablePoint, this.MINOR_OFFSET_VALUE)) {
                        this.visibleVerticalGuidingLines.add(pointModel.getPosition());
                        break;
                    }
                }
            }
        }

        for (PointModel pointModel : this.plan.getAllPoints()) {
            if (!MathUtils.CGPointEqualToPoint(startpoint, pointModel.getPosition())) {
                if (!MathUtils.CGPointEqualToPoint(currentPosition, pointModel.getPosition())) {
                    if (this.isInHorizontalRangeForPoint1(pointModel.getPosition(), variablePoint, this.MINOR_OFFSET_VALUE)) {
                        this.visibleHorizontalGuidingLines.add(pointModel.getPosition());
                        break;
                    }
                }
            }
        }
    }

    private WallModel refreshQuickSketchWithStartPoint(CGPoint startpoint, CGPoint variablePoint, WallModel wall) {
        // Core quick-sketch line step. It decides whether the finger is in the horizontal band (y
        // within 500 / scale of the start) or the vertical band, and moves, branches or reverts
        // the wall to match.
        boolean isreleation = this.isInHorizontalRangeForPoint1(startpoint, variablePoint,
                this.MAIN_OFFSET_VALUE);
        boolean isreleationb = this.isInVerticalRangeForPoint1(startpoint, variablePoint,
                this.MAIN_OFFSET_VALUE);

        plan.getUndoManager().disableUndoRegistration();
        // A guiding point left from the previous step is applied to the wall end first.
        if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, this.guidingPoint)
                && this.guidingPoint != null) {
            wall.getEndPoint().setPosition(this.guidingPoint);
        }
        plan.getUndoManager().enableUndoRegistration();
        this.resetVisibleGuideLines();
        // Inside both bands, close to the start, the guiding point resets to zero.
        if (isreleation && isreleationb) {
            this.guidingPoint = CGPoint.Zero;
        }
        // Horizontal: a guide runs through the start, the end is projected to (finger x, start y),
        // and one vertical guide marks an aligned point.
        if (isreleation) {
            this.visibleHorizontalGuidingLines.add(startpoint);
            float x = variablePoint.x;
            for (PointModel pointModel : plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(startpoint, pointModel
                        .getPosition())) {
                    if (!MathUtils.CGPointEqualToPoint(this.guidingPoint,
                            pointModel.getPosition())) {
                        if (this.isInVerticalRangeForPoint1(pointModel.getPosition(),
                                variablePoint, this.MINOR_OFFSET_VALUE)) {
                            this.visibleVerticalGuidingLines.add(pointModel.getPosition());
                            break;
                        }
                    }
                }
            }

            this.guidingPoint = new CGPoint(x, startpoint.y);
            plan.getUndoManager().disableUndoRegistration();
            if (this.guidingPoint != null) {
                // If the previous movement was vertical and the last finished wall is horizontal,
                // the finger has swung back along it. The branch is undone and drawing resumes on
                // that wall, whose end takes the guiding point.
                if (this.movementWasInVRange && this.recentlyBranchedWall != null
                        && this.recentlyBranchedWall.isWallHorizontal()) {
                    if (plan.getUndoManager().canUndo()) {
                        plan.getUndoManager().undo();
                    }
                    plan.getInsertWalls().remove(wall);
                    plan.getInsertWalls().add(this.recentlyBranchedWall);
                    this.dragPoint = this.recentlyBranchedWall.getEndPoint();
                    this.recentlyBranchedWall.getEndPoint().setPosition(this.guidingPoint);
                    this.currentWallTranslatedStart = this.recentlyBranchedWall.getStartPoint().getPosition();
                    this.recentlyBranchedWall.setSelected(true);
                    this.recentlyBranchedWall.setConnected(true);
                    this.translatedPosition.set(wall.getStartPoint().getPosition());
                    wall = this.recentlyBranchedWall;
                    wall.setSelected(false);
                    this.recentlyBranchedWall.setConnected(false);
                    this.recentlyBranchedWall = null;
                    // After reverting, the wall connected at the resumed wall's start becomes the
                    // new revert candidate.
                    if (plan.getConnectedWallsForWallStart(wall).size() != 0) {
                        this.recentlyBranchedWall = plan.getConnectedWallsForWallStart(wall).get(0);
                    }
                    this.notInHVRange = true;
                } else {
                    // Normal case: the end sits on the horizontal projection and branching is
                    // allowed again.
                    wall.getEndPoint().setPosition(this.guidingPoint);
                    this.notInHVRange = false;
                }
            }
            plan.getUndoManager().enableUndoRegistration();

            this.movementWasInHRange = true;
            this.movementWasInVRange = false;
        } else if (isreleationb) {
            // Vertical band: mirror of the horizontal case, with a guide through the start and the
            // end projected to (start x, finger y).
            this.visibleVerticalGuidingLines.add(startpoint);
            float y = variablePoint.y;
            for (PointModel pointModel : plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(startpoint, pointModel
                        .getPosition())) {
                    if (!MathUtils.CGPointEqualToPoint(this.guidingPoint,
                            pointModel.getPosition())) {
                        if (this.isHorizontalRangePoint(pointModel.getPosition(),
                                variablePoint, this.MINOR_OFFSET_VALUE)) {
                            this.visibleHorizontalGuidingLines.add(pointModel.getPosition());
                            break;
                        }
                    }
                }
            }

            this.guidingPoint = new CGPoint(startpoint.x, y);
            plan.getUndoManager().disableUndoRegistration();
            if (this.guidingPoint != null) {
                if (this.movementWasInHRange && this.recentlyBranchedWall != null
                        && this.recentlyBranchedWall.isWallVertical()) {
                    if (plan.getUndoManager().canUndo()) {
                        plan.getUndoManager().undo();
                    }
                    plan.getInsertWalls().remove(wall);
                    plan.getInsertWalls().add(this.recentlyBranchedWall);
                    this.dragPoint = this.recentlyBranchedWall.getEndPoint();
                    this.recentlyBranchedWall.getEndPoint().setPosition(this.guidingPoint);
                    this.currentWallTranslatedStart = this.recentlyBranchedWall.getStartPoint().getPosition();
                    this.recentlyBranchedWall.setSelected(true);
                    this.recentlyBranchedWall.setConnected(true);
                    this.translatedPosition.set(wall.getStartPoint().getPosition());
                    wall = this.recentlyBranchedWall;
                    wall.setSelected(false);
                    this.recentlyBranchedWall.setConnected(false);
                    this.recentlyBranchedWall = null;
                    if (plan.getConnectedWallsForWallStart(wall).size() != 0) {
                        this.recentlyBranchedWall = plan.getConnectedWallsForWallStart(wall).get(0);
                    }
                    this.notInHVRange = true;
                } else {
                    wall.getEndPoint().setPosition(this.guidingPoint);
                    this.notInHVRange = false;
                }
            }
            plan.getUndoManager().enableUndoRegistration();
            this.movementWasInHRange = false;
            this.movementWasInVRange = true;
        } else if ((this.movementWasInHRange || this.movementWasInVRange) && !this.notInHVRange) {
            // Leaving a band after moving along it creates a corner at the projection. From (1000,
            // 1000) moving right, a finger at (3000, 1800) gives a corner at (3000, 1000).
            CGPoint cgPoint = this.movementWasInHRange ? new CGPoint(variablePoint.x, startpoint.y)
                    : new CGPoint(startpoint.x, variablePoint.y);
            this.currentWallTranslatedStart = cgPoint;
            // Finishing the wall at the corner and starting a new one from it form one undo group;
            // the new wall's end takes the finger position.
            plan.getUndoManager().beginUndoGrouping();
            PointModel pointModel = plan.createPointWithPosition(cgPoint);
            pointModel.setSelected(false);
            wall.setEndPoint(pointModel);
            wall.setSelected(false);
            this.finishDrawingForWall(wall);
            // Only a valid finished wall becomes the candidate for a later revert.
            if (wall.isValid()) {
                this.recentlyBranchedWall = wall;
            }
            this.guidingPoint.set(variablePoint);
            wall = this.createNewWallwithStartPoint(pointModel);
            if (null != wall) {
                plan.getUndoManager().disableUndoRegistration();
                wall.getEndPoint().setPosition(this.guidingPoint);
                plan.getUndoManager().enableUndoRegistration();
                plan.getUndoManager().endUndoGrouping();
            }

            // Guides mark the corner and one point aligned with the finger; notInHVRange then
            // blocks a second branch until a band is re-entered.
            if (this.movementWasInHRange) {
                this.visibleVerticalGuidingLines.add(cgPoint);
                this.updateVisibleGuidingLinesForPoint(variablePoint,
                        new ArrayList<>(Arrays.asList(cgPoint)), false);
            } else if (this.movementWasInVRange) {
                this.visibleHorizontalGuidingLines.add(cgPoint);
                this.updateVisibleGuidingLinesForPoint(variablePoint,
                        new ArrayList<>(Arrays.asList(cgPoint)), true);
            }
            this.notInHVRange = true;
        }
        // Returns the wall now being drawn, which may differ from the one passed in.
        return wall;
    }

    private void updateVisibleGuidingLinesForPoint(CGPoint variablePoint,
                                                   List<CGPoint> excludedPoints, boolean shouldHorizontal) {
        // Adds one guide for the first non-excluded point aligned with variablePoint within margin
        // / (2 * scale). A true flag tests x and fills the vertical list, false tests y and fills
        // the horizontal list.
        for (PointModel point : plan.getAllPoints()) {
            if (!excludedPoints.contains(point.getPosition())) {
                if (shouldHorizontal) {
                    if (this.isVerticalRangePoint(point.getPosition(), variablePoint,
                            this.MINOR_OFFSET_VALUE)) {
                        this.visibleVerticalGuidingLines.add(point.getPosition());
                        break;
                    }
                } else if (this.isHorizontalRangePoint(point.getPosition(), variablePoint,
                        this.MINOR_OFFSET_VALUE)) {
                    this.visibleHorizontalGuidingLines.add(point.getPosition());
                    break;
                }
            }
        }
    }

    private WallModel createNewWallwithStartPoint(PointModel pointModel) {
        // Creates an open-ended quick-sketch wall as the only insert wall and hands its end to the
        // finger.
        plan.getUndoManager().disableUndoRegistration();
        WallModel wallModel = plan.createWallWithStartPoint(pointModel, null, false, currentColor, this.QUICK_LINE_THICKNESS_VALUE);
        if (null != wallModel) {
            plan.setInsertWalls(wallModel);
            this.dragPoint = wallModel.getEndPoint();
            plan.getUndoManager().enableUndoRegistration();
        }
        return wallModel;
    }

    /**
     * Call when dragging wall : hide or show guide line according to current wall movement
     */
    private void handleWallMovementWithPoint(CGPoint endPoint, WallModel dragWall) {
        // Quick-sketch body drag: the movement direction is read from the wall centre to the new
        // centre with the 500 / scale bands.
        this.resetVisibleGuideLines();

        boolean movementInHRange = this.isInHorizontalRangeForPoint1(this.dragPoint.getPosition(), endPoint, this.MAIN_OFFSET_VALUE);
        boolean movementInVRange = this.isInVerticalRangeForPoint1(this.dragPoint.getPosition(), endPoint, this.MAIN_OFFSET_VALUE);

        // Walls with neighbours move only across themselves: a horizontal wall vertically, a
        // vertical wall horizontally; a free wall moves in either direction.
        boolean isPointHasConnectedWall = plan.getConnectedWallsForWall(dragWall).size() > 0;
        CGPoint snapPosition = CGPoint.Zero;
        if (movementInVRange && (!isPointHasConnectedWall || dragWall.isWallHorizontal())) {
            this.movementWasInHRange = false;
            this.movementWasInVRange = true;
        } else if (movementInHRange && (!isPointHasConnectedWall || dragWall.isWallVertical())) {
            this.movementWasInHRange = true;
            this.movementWasInVRange = false;
        }

        // The new centre is projected on the chosen axis, and guides exclude the wall's own
        // points.
        if (movementWasInHRange) {
            snapPosition = CGPoint.Make(endPoint.x, this.dragPoint.getPosition().y);
            this.updateVisibleGuidingLinesForPoint(snapPosition, new ArrayList<>(Arrays.asList(this.dragPoint.getPosition(), dragWall.getStartPoint().getPosition(), dragWall.getEndPoint().getPosition())), true);
        } else if (movementWasInVRange) {
            snapPosition = CGPoint.Make(this.dragPoint.getPosition().x, endPoint.y);
            this.updateVisibleGuidingLinesForPoint(snapPosition, new ArrayList<>(Arrays.asList(this.dragPoint.getPosition(), dragWall.getStartPoint().getPosition(), dragWall.getEndPoint().getPosition())), false);
        }

        if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, snapPosition)) {
            // Start and end at the new centre are computed by keeping the wall's half-vector.
            CGPoint cgPoint = startPointForWallModel(dragWall, snapPosition);
            CGPoint endCgPoint = endPointForWallModel(dragWall, snapPosition);

            // An end shared with a parallel neighbour is split off so the neighbour stays put.
            // When the end's target leaves the span tested in
            // isConnectingWallRequiredOnPointMovement, a short connecting wall is added.
            if (this.shouldCreateNewPointForMovingWall(dragWall, dragWall.getStartPoint(), dragWall.getStartPoint().getPosition())) {
                PointModel startPointWalls = this.createPoint(dragWall.getStartPoint(), dragWall.getStartPoint().getPosition(), isConnectingWallRequiredOnPointMovement(dragWall.getStartPoint(), cgPoint));
                dragWall.getStartPoint().setSelected(false);
                plan.getUndoManager().disableUndoRegistration();
                dragWall.setStartPoint(startPointWalls);
                plan.getUndoManager().enableUndoRegistration();
            }

            if (this.shouldCreateNewPointForMovingWall(dragWall, dragWall.getEndPoint(), dragWall.getEndPoint().getPosition())) {
                PointModel endPointWalls = this.createPoint(dragWall.getEndPoint(), dragWall.getEndPoint().getPosition(), isConnectingWallRequiredOnPointMovement(dragWall.getEndPoint(), endCgPoint));
                dragWall.getEndPoint().setSelected(false);
                plan.getUndoManager().disableUndoRegistration();
                dragWall.setEndPoint(endPointWalls);
                plan.getUndoManager().enableUndoRegistration();
            }

            // Original end positions are stored for undo before the move; later stores for the
            // same point are ignored.
            this.storePoint(dragWall.getStartPoint(), dragWall.getStartPoint().getPosition());
            this.storePoint(dragWall.getEndPoint(), dragWall.getEndPoint().getPosition());

            plan.getUndoManager().disableUndoRegistration();
            // The wall is centred on the projected position, and dragPoint follows so the next
            // step measures from it.
            dragWall.setCenterPoint(snapPosition);
            this.dragPoint.setPosition(dragWall.getCenterPoint());
            plan.getUndoManager().enableUndoRegistration();
            // Finally, each end may snap to a nearby point while attached walls stay axis-aligned.
            handleWallEdgesSnapIn(dragWall);
        }
    }

    private boolean isConnectingWallRequiredOnPointMovement(PointModel pointModel, CGPoint position) {
        // Returns true as soon as one connected wall has the position beyond its two endpoints,
        // ordered by leftOrBottomMostPoint, along x for a horizontal wall or along y for a
        // vertical one.
        boolean create = false;
        List<WallModel> walls = plan.getConnectedWallsForPoint(pointModel, null);
        for (WallModel wallModel : walls) {
            PointModel lastPoint = wallModel.leftOrBottomMostPoint();
            PointModel firstPoint = wallModel.getOtherPoint(lastPoint);
            if (wallModel.isWallHorizontal()) {
                if (position.x > lastPoint.getX() || position.x < firstPoint.getX()) {
                    create = true;
                    break;
                }
            } else if (wallModel.isWallVertical()) {
                if (position.y > lastPoint.getY() || position.y < firstPoint.getY()) {
                    create = true;
                    break;
                }
            }
        }
        return create;
    }

    private PointModel createPoint(PointModel pointModel, CGPoint position, boolean createWall) {
        // The new point is always recorded as newly split so its creation can be undone.
        PointModel point = plan.createPointWithPosition(position);
        newlySplitPoints.add(point);
        undoManager.disableUndoRegistration();
        // With createWall, a thickness-20 wall joins the old point to the new one and becomes the
        // only insert wall, all without undo.
        if (createWall) {
            WallModel wallModel = plan.createWallWithStartPoint(pointModel, point, false, currentColor, QUICK_LINE_THICKNESS_VALUE);
            wallModel.getStartPoint().postInvalidateCornersNotification();
            wallModel.getEndPoint().postInvalidateCornersNotification();
            if (null != wallModel) {
                plan.setInsertWalls(wallModel);
            }
            wallModel.setSelected(false);
        }
        undoManager.enableUndoRegistration();
        return point;
    }

    private boolean shouldCreateNewPointForMovingWall(WallModel wallModel, PointModel pointModel, CGPoint position) {
        // Returns true when another wall at the point is parallel to the moving wall and the
        // position shares x (for horizontal walls) or y (for vertical walls) with the point.
        boolean isMovingWallHorizontal = wallModel.isWallHorizontal();
        List<WallModel> wallsToPoint = plan.getConnectedWallsForPoint(pointModel, null);
        boolean isPointVertical = isExactVerticalPoint(pointModel.getPosition(), position);
        boolean isPointHorizontal = isExactHorizontalPoint(pointModel.getPosition(), position);
        for (WallModel connectedWallModel : wallsToPoint) {
            if (wallModel != connectedWallModel) {
                if (connectedWallModel.isWallHorizontal() && isMovingWallHorizontal && isPointVertical) {
                    return true;
                }
                if (connectedWallModel.isWallVertical() && !isMovingWallHorizontal && isPointHorizontal) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleWallEdgesSnapIn(WallModel wallModel) {
        // The centre is clamped through both ends exactly like the full-plan wall drag.
        CGPoint newPosition = new CGPoint(wallModel.getCenterPoint());
        CGVector vsp = wallModel.getStartVector();
        CGVector vep = wallModel.getEndVector();

        newPosition = this.verifyPosition(MathUtils
                .CGPointFromPointAndVector(newPosition, vsp), this.plan.isQuickSketch());
        newPosition = MathUtils.CGPointFromPointSubVector(newPosition, vsp);
        newPosition = this.verifyPosition(MathUtils
                .CGPointFromPointAndVector(newPosition, vep), this.plan.isQuickSketch());
        newPosition = MathUtils.CGPointFromPointSubVector(newPosition, vep);

        WallTouchPos wallTouchPos = WallTouchPos.None;
        // Vertex snap within 150 / scale, start end first, then end end; wallTouchPos records
        // which end snapped.
        PointModel pm = this.findQuickSketchNearestPoint(wallModel.getStartPoint().getPosition(), wallModel
                .getStartPoint(), false);
        if (null != pm) {
            CGVector v = MathUtils.CGVectorCreate(wallModel.getStartPoint()
                    .getPosition(), pm.getPosition());
            newPosition = MathUtils.CGPointFromPointAndVector(wallModel.getCenterPoint(), v);
            wallTouchPos = WallTouchPos.Start;
        } else {
            pm = this.findQuickSketchNearestPoint(wallModel.getEndPoint().getPosition(), wallModel.getEndPoint(),
                    false);
            if (null != pm) {
                CGVector v = MathUtils.CGVectorCreate(wallModel.getEndPoint()
                        .getPosition(), pm.getPosition());
                newPosition = MathUtils.CGPointFromPointAndVector(wallModel.getCenterPoint(), v);
                wallTouchPos = WallTouchPos.End;
            }
        }

        // The snapped centre is clamped again; if clamping moves it by more than 0.1 the snap is
        // dropped.
        if (null != pm) {
            CGPoint cpAdjusted = this.verifyPosition(MathUtils
                    .CGPointFromPointAndVector(newPosition, vsp), this.plan.isQuickSketch());
            cpAdjusted = MathUtils.CGPointFromPointSubVector(cpAdjusted, vsp);
            cpAdjusted = this.verifyPosition(MathUtils
                    .CGPointFromPointAndVector(cpAdjusted, vep), this.plan.isQuickSketch());
            cpAdjusted = MathUtils.CGPointFromPointSubVector(cpAdjusted, vep);
            // Is the re-adjusted end point in the same location?  If not, don't snap.
            if (Math.abs(cpAdjusted.x - newPosition.x) > 0.1 || Math.abs(cpAdjusted.y - newPosition.y) > 0.1) {
                newPosition = cpAdjusted;
                pm = null;
            }
        }

        if (null == pm) {
            // un-highlight all points
            wallModel.getStartPoint().setHighlighted(false);
            wallModel.getEndPoint().setHighlighted(false);
            hideSnapCycle();
        }

        // Assign new center point
        if (!MathUtils.CGPointEqualToPoint(wallModel.getCenterPoint(), newPosition)) {
            // New ends are the centre ± half the wall vector; wall (1000, 1000)-(3000, 1000)
            // centred at (2000, 1500) gets (1000, 1500) and (3000, 1500).
            float xDistanceFromStart = (wallModel.getEndPoint().getPosition().x - wallModel.getStartPoint().getPosition().x) / 2;
            float yDistanceFromStart = (wallModel.getEndPoint().getPosition().y - wallModel.getStartPoint().getPosition().y) / 2;
            CGPoint startPoint = CGPoint.Make(newPosition.x - xDistanceFromStart, newPosition.y - yDistanceFromStart);
            CGPoint endPoint = CGPoint.Make(newPosition.x + xDistanceFromStart, newPosition.y + yDistanceFromStart);
            CGPoint adjustedPoint;

            // After a snap, the unsnapped end of a vertical or horizontal wall keeps its old y or
            // x respectively, so only the snapped end's axis changes.
            if (wallTouchPos != WallTouchPos.None) {
                if (wallModel.isWallVertical()) {
                    if (wallTouchPos == WallTouchPos.Start) {
                        adjustedPoint = CGPoint.Make(startPoint.x, wallModel.getEndPoint().getY());
                        endPoint = adjustedPoint;
                    } else {
                        adjustedPoint = CGPoint.Make(endPoint.x, wallModel.getStartPoint().getY());
                        startPoint = adjustedPoint;
                    }
                }
                if (wallModel.isWallHorizontal()) {
                    if (wallTouchPos == WallTouchPos.Start) {
                        adjustedPoint = CGPoint.Make(wallModel.getEndPoint().getX(), startPoint.y);
                        endPoint = adjustedPoint;
                    } else {
                        adjustedPoint = CGPoint.Make(wallModel.getStartPoint().getX(), endPoint.y);
                        startPoint = adjustedPoint;
                    }
                }
            }

            plan.getUndoManager().disableUndoRegistration();
            // Connected walls are realigned first so they stay horizontal or vertical, then both
            // ends move through movePoint, which may split shared points.
            this.updateConnectedWallsForPoint(wallModel.getStartPoint(), startPoint, wallModel);
            this.updateConnectedWallsForPoint(wallModel.getEndPoint(), endPoint, wallModel);
            wallModel.setStartPoint(this.movePoint(wallModel.getStartPoint(), startPoint, false));
            wallModel.setEndPoint(this.movePoint(wallModel.getEndPoint(), endPoint, false));
            this.dragPoint.setPosition(wallModel.getCenterPoint());
            plan.getUndoManager().enableUndoRegistration();
        }

        // highlight the connected vertex if found
        if (null != pm) {
            wallModel.getStartPoint().setHighlighted(MathUtils.CGPointEqualToPoint(pm.getPosition(), wallModel.getStartPoint().getPosition()));
            wallModel.getEndPoint().setHighlighted(MathUtils.CGPointEqualToPoint(pm.getPosition(), wallModel.getEndPoint().getPosition()));
        }
    }

    private void updateConnectedWallsForPoint(PointModel pointModel, CGPoint startPoint, WallModel wallModel) {
        // Each other wall at the point has its far point moved so it stays straight: a horizontal
        // one takes the new y, a vertical one the new x.
        List<WallModel> walls = plan.getConnectedWallsForPoint(pointModel, wallModel);
        for (WallModel model : walls) {
            PointModel otherPoint = model.getOtherPoint(pointModel);
            if (model.isWallHorizontal()) {
                CGPoint assignPoint = new CGPoint(otherPoint.getX(), startPoint.y);
                this.movePointForAssignToWall(model, otherPoint, assignPoint);
            } else if (model.isWallVertical()) {
                CGPoint assignPoint = new CGPoint(startPoint.x, otherPoint.getY());
                this.movePointForAssignToWall(model, otherPoint, assignPoint);
            }
        }
    }

    private void movePointForAssignToWall(WallModel wallModel, PointModel pointModel, CGPoint assignPoint) {
        // The wall is re-pointed when movePoint returns a different point, at whichever end the
        // old point occupied.
        if (!MathUtils.CGPointEqualToPoint(pointModel.getPosition(), assignPoint)) {
            PointModel pointAssigned = movePoint(pointModel, assignPoint, true);
            if (pointModel.equals(wallModel.getStartPoint())) {
                wallModel.setStartPoint(pointAssigned);
            } else {
                wallModel.setEndPoint(pointAssigned);
            }
        }
    }

    private PointModel movePoint(PointModel pointModel, CGPoint point, boolean isbroken) {
        // A point already at the target is returned unchanged without touching undo.
        if (!MathUtils.CGPointEqualToPoint(pointModel.getPosition(), point)) {
            boolean broken = false;
            List<WallModel> wallsToMoveWithPoint = plan.getConnectedWallsForPoint(pointModel, null);
            // A point shared by several walls is split when any valid one of them reports a
            // parallel neighbour for the new position.
            if (wallsToMoveWithPoint.size() > 1) {
                for (WallModel model : wallsToMoveWithPoint) {
                    if (model.isValid()) {
                        broken = shouldCreateNewPointForMovingWall(model, pointModel, point);
                        if (broken) {
                            break;
                        }
                    }
                }
            }

            plan.getUndoManager().beginUndoGrouping();
            // Splitting creates a new point at the target, optionally with a connecting wall, and
            // stores the old position under the new point's id.
            if (broken) {
                PointModel point1 = null;
                boolean create = this.isConnectingWallRequiredOnPointMovement(pointModel, point);
                pointModel.setSelected(false);
                point1 = this.createPoint(pointModel, point, create);

                if (isbroken) {
                    this.storePoint(point1, pointModel.getPosition());
                }
                pointModel = point1;
            } else {
                if (isbroken) {
                    this.storePoint(pointModel, pointModel.getPosition());
                }
                // Without a split, the point moves in place; with isbroken, its original position
                // is stored first.
                pointModel.setPosition(point);
            }
            plan.getUndoManager().endUndoGrouping();
        }
        // Callers must use the returned point, which may be a new one.
        return pointModel;
    }

    private void storePoint(PointModel pm, CGPoint position) {
        String key = pm.getIdentifier();
        float x = position.x;
        float y = position.y;
        // The first stored position per point wins, so repeated moves during a drag keep the
        // pre-drag location.
        if (undoPointStorageDictionary.get(key) == null) {
            undoPointStorageDictionary.put(key, CGPoint.Make(x, y));
        }
    }

    /**
     * Normalized minor offset between points
     */
    private float normalizedMinorOffset() {
        // At scale 2 this is 75 plan units, and smaller as the zoom grows.
        return this.MINOR_OFFSET_VALUE / getTranslationScale();
    }

    /**
     * find the Quick Sketch Nearest point to given point
     */
    private PointModel findQuickSketchNearestPoint(CGPoint translatedPosition, PointModel dpm, boolean doSnapping) {
        // doSnapping asks for a point at exactly the position (radius 0); otherwise the 150 /
        // scale radius applies.
        float radius = doSnapping == true ? 0 : this.normalizedMinorOffset();
        PointModel pm = plan.findNearestPoint(translatedPosition, radius, dpm);
        if (pm == null || pm.getPosition() == null)
            return null;
        boolean canJoin = this.canPoint(pm.getPosition(), translatedPosition);
        if (!canJoin) {
            pm = null;
        }
        return pm;
    }

    private boolean isExactHorizontalPoint(CGPoint point1, CGPoint point2) {
        // Exact float equality: points on the same horizontal or vertical line only when
        // coordinates are identical.
        return (point1.y == point2.y);
    }

    private boolean isExactVerticalPoint(CGPoint point1, CGPoint point2) {
        return (point1.x == point2.x);
    }

    private boolean canPoint(CGPoint point1, CGPoint point2) {
        return true;
    }

    private void hideSnapCycle() {
    }

    private CGPoint findDragGuidingPointForPosition(CGPoint newPosition) {
        // Quick-sketch end drag: direction comes from the drag start with the 500 / scale bands;
        // inside both bands the previous direction is kept.
        CGPoint globalGuidePoint = new CGPoint();

        this.resetVisibleGuideLines();
        boolean movementInHRange = this.isInHorizontalRangeForPoint1(this.translatedDragStart, newPosition, this.MAIN_OFFSET_VALUE);
        boolean movementInVRange = this.isInVerticalRangeForPoint1(this.translatedDragStart, newPosition, this.MAIN_OFFSET_VALUE);

        if (movementInHRange && movementInVRange) {
            // do nothing
        } else if (movementInHRange) {
            this.movementWasInHRange = true;
            this.movementWasInVRange = false;
        } else if (movementInVRange) {
            this.movementWasInHRange = false;
            this.movementWasInVRange = true;
        }
        // Horizontal movement: the guide is (finger x, drag point y), and vertical walls at the
        // dragged point have their far end moved to the new x so they stay vertical.
        if (this.movementWasInHRange) {
            globalGuidePoint = new CGPoint(newPosition.x, this.dragPoint.getY());
            List<CGPoint> excludedPoints = new ArrayList<CGPoint>() {
                private static final long serialVersionUID = 1L;

                {
                    dragPoint.getPosition();
                }
            };
            excludedPoints.add(this.dragPoint.getPosition());
            float wallCount = 0;
            List<WallModel> wallModels = plan.getConnectedWallsForPoint(this.dragPoint, null);
            for (WallModel wallModel : wallModels) {
                if (wallModel.isWallVertical()) {
                    wallCount = wallCount + 1;
                }
            }
            boolean didJoin = false;
            for (WallModel wall : wallModels) {
                if (wall.isWallVertical()) {
                    PointModel pointModel = wall.getOtherPoint(this.dragPoint);
                    CGPoint pp = new CGPoint(globalGuidePoint.x, pointModel.getPosition().y);
                    // With exactly one such vertical wall, its far end may snap to a nearby point;
                    // the guide x then follows that point and the point is kept for merging at
                    // drag end.
                    if (wallCount == 1 && !didJoin) {
                        PointModel pm = this.findQuickSketchNearestPoint(pp, pointModel, false);
                        if (null != pm) {
                            globalGuidePoint.set(CGPoint.Make(pm.getX(), globalGuidePoint.y));
                            pp.set(CGPoint.Make(globalGuidePoint.x, pointModel.getPosition().y));
                            pointModel.setHighlighted(true);
                            if (!this.movedPointsOnDragging.contains(pointModel)) {
                                this.movedPointsOnDragging.add(pointModel);
                            }
                            didJoin = true;
                        } else {
                            pointModel.setHighlighted(false);
                            this.hideSnapCycle();
                        }
                    }
                    if (!MathUtils.CGPointEqualToPoint(pointModel.getPosition(), pp)) {
                        this.movePointForAssignToWall(wall, pointModel, pp);
                    }
                    // Moved far ends are excluded from guide lines so the guides show other
                    // points.
                    excludedPoints.add(pointModel.getPosition());
                }
            }
            this.updateVisibleGuidingLinesForPoint(globalGuidePoint, excludedPoints, true);
        } else if (this.movementWasInVRange) {
            // Vertical movement mirrors the horizontal case for horizontal walls, with the far
            // end's original position stored first.
            globalGuidePoint = new CGPoint(this.dragPoint.getX(), newPosition.y);
            List<CGPoint> excludedPoints = new ArrayList<CGPoint>() {
                private static final long serialVersionUID = 1L;

                {
                    dragPoint.getPosition();
                }
            };
            excludedPoints.add(this.dragPoint.getPosition());
            float wallCount = 0;
            List<WallModel> wallModels = plan.getConnectedWallsForPoint(this.dragPoint, null);
            for (WallModel wallModel : wallModels) {
                if (wallModel.isWallHorizontal()) {
                    wallCount = wallCount + 1;
                }
            }
            boolean didJoin = false;
            for (WallModel wall : wallModels) {
                if (wall.isWallHorizontal()) {
                    PointModel pointModel = wall.getOtherPoint(this.dragPoint);
                    CGPoint pp = new CGPoint(pointModel.getPosition().x, globalGuidePoint.y);
                    if (wallCount == 1 && !didJoin) {
                        PointModel pm = this.findQuickSketchNearestPoint(pp, pointModel, false);
                        if (null != pm) {
                            globalGuidePoint.set(CGPoint.Make(globalGuidePoint.x, pm.getY()));
                            pp.set(CGPoint.Make(pointModel.getPosition().x, globalGuidePoint.y));
                            pointModel.setHighlighted(true);
                            if (!this.movedPointsOnDragging.contains(pointModel)) {
                                this.movedPointsOnDragging.add(pointModel);
                            }
                            didJoin = true;
                        } else {
                            pointModel.setHighlighted(false);
                            this.hideSnapCycle();
                        }
                    }
                    if (!MathUtils.CGPointEqualToPoint(pointModel.getPosition(), pp)) {
                        this.storePoint(pointModel, pointModel.getPosition());
                        this.movePointForAssignToWall(wall, pointModel, pp);
                    }
                    excludedPoints.add(pointModel.getPosition());
                }
            }
            this.updateVisibleGuidingLinesForPoint(globalGuidePoint, excludedPoints, false);
        }
        // The returned guide is compared by the caller with CGPoint.Zero to tell whether any
        // direction applied.
        return globalGuidePoint;
    }

    private void finishDrawingForWall(WallModel wallModel) {
        // Line walls: the end merges with a nearby point, and the start moves onto the same axis
        // so the wall stays straight: (start x, point y) after horizontal movement, (point x,
        // start y) after vertical movement.
        if (wallDrawMode == WallDrawMode.Line) {
            plan.getUndoManager().disableUndoRegistration();
            PointModel pm1 = this.findQuickSketchNearestPoint(wallModel.getEndPoint().getPosition(), wallModel.getEndPoint(), false);
            if (null != pm1 && null != wallModel) {
                CGPoint oPoint = new CGPoint(CGPoint.Zero);
                if (this.movementWasInHRange) {
                    oPoint = new CGPoint(wallModel.getStartPoint().getX(), pm1.getPosition().y);
                } else if (this.movementWasInVRange) {
                    oPoint = new CGPoint(pm1.getPosition().x, wallModel.getStartPoint().getY());
                }
                wallModel.setStartPoint(this.movePoint(wallModel.getStartPoint(), oPoint, true));
                wallModel.setEndPoint(pm1);
            }
            plan.getUndoManager().enableUndoRegistration();

            if (null != wallModel) {
                wallModel.getStartPoint().postInvalidateCornersNotification();
                wallModel.getEndPoint().postInvalidateCornersNotification();
            }

            // The wall is added once, with the split targets, in one undo group with the corner
            // and lock updates.
            plan.getUndoManager().beginUndoGrouping();
            if (!plan.getAllWalls().contains(wallModel)) {
                plan.addWall(wallModel, startSplitWall, endSplitWall);
            }
            plan.calculateAllWallCorners();
            plan.validateMeasureLocks();
            plan.getUndoManager().endUndoGrouping();
        }

        // Rectangles add every insert wall and clear their drag flag in one undo group.
        if (wallDrawMode == WallDrawMode.Rect) {
            WallModel firstInsertWall = plan.getInsertWalls().size() > 0 ? plan.getInsertWalls().get(0) : null;
            WallModel secondInsertWall = plan.getInsertWalls().size() > 1 ? plan.getInsertWalls().get(1) : null;
            WallModel thirdInsertWall = plan.getInsertWalls().size() > 2 ? plan.getInsertWalls().get(2) : null;

            if (firstInsertWall != null) {
                firstInsertWall.getStartPoint().postInvalidateCornersNotification();
                firstInsertWall.getEndPoint().postInvalidateCornersNotification();
            }
            if (secondInsertWall != null) {
                secondInsertWall.getStartPoint().postInvalidateCornersNotification();
                secondInsertWall.getEndPoint().postInvalidateCornersNotification();
            }
            if (thirdInsertWall != null) {
                thirdInsertWall.getStartPoint().postInvalidateCornersNotification();
                thirdInsertWall.getEndPoint().postInvalidateCornersNotification();
            }

            undoManager.beginUndoGrouping();
            for (WallModel wall : plan.getInsertWalls()) {
                plan.addWall(wall);
                wall.setWallDrag(false);
            }
            plan.calculateAllWallCorners();
            plan.validateMeasureLocks();
            undoManager.endUndoGrouping();
        }
        // Split targets are cleared for the next wall.
        this.startSplitWall = null;
        this.endSplitWall = null;
    }

    private CGPoint startPointForWallModel(WallModel wallModel, CGPoint point) {
        // Start of the wall if its centre were at point: point minus half the wall vector.
        CGPoint startPoint = wallModel.getStartPoint().getPosition();
        CGPoint endPoint = wallModel.getEndPoint().getPosition();
        float xDistanceFromStart = (endPoint.x - startPoint.x) / 2;
        float yDistanceFromstart = (endPoint.y - startPoint.y) / 2;
        return CGPoint.Make(point.x - xDistanceFromStart, point.y - yDistanceFromstart);
    }

    private CGPoint endPointForWallModel(WallModel wallModel, CGPoint point) {
        CGPoint startPoint = wallModel.getStartPoint().getPosition();
        CGPoint endPoint = wallModel.getEndPoint().getPosition();
        float xDistanceFromStart = (endPoint.x - startPoint.x) / 2;
        float yDistanceFromstart = (endPoint.y - startPoint.y) / 2;
        return CGPoint.Make(point.x + xDistanceFromStart, point.y + yDistanceFromstart);
    }

    private WallModel findQuickSketchNearestWall(CGPoint position, PointModel pointModel) {
        // Nearest wall within 150 / scale of the position, skipping walls attached to pointModel.
        return plan.findNearestWall(position, this.normalizedMinorOffset(), pointModel);
    }

    private void finishDrawingForInsertWalls() {
        // Only valid insert walls are committed; the list is always emptied.
        for (WallModel insertWall : plan.getInsertWalls()) {
            if (insertWall.isValid()) {
                this.finishDrawingForWall(insertWall);
            }
        }
        plan.getInsertWalls().clear();
    }

    /**
     * its called in reset case, so don't remove or demolish
     */
    private void resetVisibleGuideLines() {
        // New lists are assigned rather than cleared, so lists handed out earlier keep their
        // contents.
        this.visibleVerticalGuidingLines = new ArrayList<>();
        this.visibleHorizontalGuidingLines = new ArrayList<>();
    }

    private boolean isInVerticalRangeForPoint1(CGPoint point1, CGPoint point2, int margin) {
        // Identical points are never in range, so a movement that has not moved picks no
        // direction.
        if (MathUtils.CGPointEqualToPoint(point1, point2)) {
            return false;
        }

        float zoomFactor = this.getTranslationScale();

        float lowerThreshold = margin / zoomFactor;
        float oLowerThreshold = point1.x - lowerThreshold;
        float upperThreshold = margin / zoomFactor;
        float oUpperThreshold = point1.x + upperThreshold;

        // Strict bounds: at scale 1 with margin 500, x values 499 apart are in range and 500 apart
        // are not.
        return (oLowerThreshold < point2.x && point2.x < oUpperThreshold);
    }

    private boolean isInHorizontalRangeForPoint1(CGPoint point1, CGPoint point2, int margin) {
        if (MathUtils.CGPointEqualToPoint(point1, point2)) {
            return false;
        }
        float zoomFactor = this.getTranslationScale();
        float lowerThreshold = margin / zoomFactor;
        float oLowerThreshold = point1.y - lowerThreshold;
        float upperThreshold = margin / zoomFactor;
        float floatUpperThreshold = point1.y + upperThreshold;

        return (oLowerThreshold < point2.y && point2.y < floatUpperThreshold);
    }

    private boolean isVerticalRangePoint(CGPoint point1, CGPoint point2, int margin) {
        // Half-width band: margin / (2 * scale), with no identical-point exclusion.
        float zoomFactor = this.getTranslationScale();
        float lowerThreshold = margin / (zoomFactor * 2);
        float oLowerThreshold = point1.x - lowerThreshold;
        float upperThreshold = margin / (zoomFactor * 2);
        float floatUpperThreshold = point1.x + upperThreshold;
        return (oLowerThreshold < point2.x && point2.x < floatUpperThreshold);
    }

    private boolean isHorizontalRangePoint(CGPoint point1, CGPoint point2, int margin) {
        float zoomFactor = this.getTranslationScale();
        float lowerThreshold = margin / (zoomFactor * 2);
        float oLowerThreshold = point1.y - lowerThreshold;
        float upperThreshold = margin / (zoomFactor * 2);
        float floatUpperThreshold = point1.y + upperThreshold;

        return (oLowerThreshold < point2.y && point2.y < floatUpperThreshold);
    }

    /**
     * Select a measure line and fire an event
     *
     * @param measureLine : measure line to select
     */
    private void selectMeasureLine(MeasureLineModel measureLine) {
        // Selecting a real line drops wall and note selection; the delegates are notified even
        // when nothing changed.
        if (null != measureLine && null != selectedWall) {
            deselectWall();
        }
        if (null != measureLine && null != selectedNote) {
            deselectNote();
        }
        if (selectedMeasureLine != measureLine) {
            selectedMeasureLine = measureLine;
            invalidate();
        }
        delegateOnSelectedMeasureLineChanged(selectedMeasureLine);
    }

    /**
     * Select a plan object and fire an event if required
     *
     * @param planObject        : plan object to select
     * @param skipNotification  : do not inform the delegates
     */
    public void selectPlanObject(PlanObjectModel planObject, boolean skipNotification) {
        // Only a non-null object clears the wall and note selection; passing null just clears the
        // plan-object selection.
        if (null != planObject) {
            if (null != selectedWall) {
                deselectWall();
            }
            if (null != selectedNote) {
                deselectNote();
            }
        }
        PlanObjectModel oPlanObject = selectedPlanObject;
        if (selectedPlanObject != planObject) {
            selectedPlanObject = planObject;
            invalidate();
        }
        // skipNotification lets hit tests select an object without telling the delegates.
        if (!skipNotification) {
            delegateOnSelectedPLanObjectChanged(selectedPlanObject, oPlanObject);
        }
    }

    /**
     * Select a wall and fire an event
     *
     * @param wallModel : wall to select
     */
    public void selectWall(WallModel wallModel) {
        // A real wall clears every other kind of selection first.
        if (null != wallModel) {
            if (null != selectedNote) {
                deselectNote();
            }
            if (null != selectedPlanObject) {
                deselectPlanObject();
            }
            if (null != selectedMeasureLine) {
                deselectMeasureLine();
            }
            if (null != selectedBreakThrough) {
                deselectBreakthrough();
            }
        }
        WallModel oWallModel = getSelectedWall();
        if (selectedWall != wallModel) {
            if (null != selectedWall) {
                selectedWall.setSelected(false);
            }
            selectedWall = wallModel;
            if (null != selectedWall) {
                selectedWall.setSelected(true);
            }
            invalidate();
        } else {
            // Reselecting the current wall sets its flag again, and the delegates are notified in
            // both cases.
            selectedWall.setSelected(true);
        }
        delegateOnSelectedWallChanged(selectedWall, oWallModel);
    }

    private void showMagnifierAtPosition(CGPoint point) {
        showMagnifierAtPosition(point.x, point.y);
    }

    private void showMagnifierAtPosition(float x, float y) {
        if (null != magnifierView) {
            // The magnifier zooms 1.5 times the current scale and centres on the plan position
            // under the finger plus the grab offset.
            float magnifierScale = getTranslationScale() * 1.5f;
            magnifierView.setPosition(x, y);
            CGSize dragOffset = new CGSize(translatedDragStart.x - translatedStart.x,
                    translatedDragStart.y - translatedStart.y);
            // Screen to plan without constScreenScale, since the offset is divided by
            // constScreenScale.
            double positionX = (x - getTranslationDx()) / getTranslationScale();
            double positionY = (y - getTranslationDy()) / getTranslationScale();
            CGPoint position = CGPoint.Make(positionX + dragOffset.getWidth() / constScreenScale,
                    positionY + dragOffset.getHeight() / constScreenScale);
            // A negative translation puts the computed position at the magnifier's origin.
            magnifierView.setTranslation(constScreenScale, magnifierScale, -position.x * magnifierScale,
                    -position.y * magnifierScale);
            magnifierView.setVisibility(VISIBLE);
        }
    }

    /**
     * keep the point inside the drawing area
     */
    private void verifyPosition(CGPoint point) {
        // Points inside [20, 57700] by [20, 40780] are left alone; (60000, 10) becomes (57700,
        // 20).
        if (point.x > 57700.0 || point.x < 20f || point.y > 40780.0 || point.y < 20f) {
            point.x = (float) Math.max(20.0, Math.min(point.x, 57700.0));
            point.y = (float) Math.max(20.0, Math.min(point.y, 40780.0));
        }
    }

    /**
     * keep the point inside the drawing area; returns the point only in quick sketch mode
     */
    private CGPoint verifyPosition(CGPoint point, boolean isQuickSketch) {
        if (isQuickSketch) {
            // Quick sketch clamps to the plan size from AppSettings times constScreenScale, less a
            // 20-unit margin, and returns the same point object.
            point.x = (float) Math.max(20.0, Math.min(point.x, constScreenScale * AppSettings.constPlanWidthMM - 20.0));
            point.y = (float) Math.max(20.0, Math.min(point.y, constScreenScale * AppSettings.constPlanHeightMM - 20.0));
            return point;
        }
        verifyPosition(point);
        return null;
    }

    private float verifyPositionX(float x) {
        // Same limits as verifyPosition, applied to one coordinate.
        if (x > 57700.0 || x < 20f) {
            return (float) Math.max(20.0, Math.min(x, 57700.0));
        }
        return x;
    }

    private float verifyPositionY(float y) {
        if (y > 40780.0 || y < 20f) {
            return (float) Math.max(20.0, Math.min(y, 40780.0));
        }
        return y;
    }

    /**
     * A {@link ScaleGestureDetector.SimpleOnScaleGestureListener} for pinching the plan
     * view together or apart to adjust its zoom level.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Zoom is limited to between a quarter and sixteen times.
         */
        public static final float MIN_ZOOM_SCALE = 0.25f;
        public static final float MAX_ZOOM_SCALE = 16f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Zooms around the pinch focus. At dx 0, focus 500, scale 1 and factor 1.1, the
            // translation becomes -50; plan x under the focus stays (500 + 50) / 1.1 = 500.
            float currentFactor = getTranslationScale();

            // calculate the new focal point of the zoom, in coords relative to current translation
            float xShift = (getTranslationDx() - detector.getFocusX()) / currentFactor;
            float yShift = (getTranslationDy() - detector.getFocusY()) / currentFactor;

            // cannot simply set zoom to scaleFactor as it will snap the plan back to origin. Instead
            // adjust for it by the proportion between the relative position of the focus to the previous focus
            float newFactor = detector.getScaleFactor() * currentFactor;
            // The translation moves by the focus offset times the scale change so the point under
            // the fingers stays put.
            float newTransX = getTranslationDx() + (xShift * (newFactor - currentFactor));
            float newTransY = getTranslationDy() + (yShift * (newFactor - currentFactor));

            // clamp the scale factor to ensure it doesn't infinitely grow or shrink.
            float clampedFactor = Math.max(MIN_ZOOM_SCALE, Math.min(newFactor, MAX_ZOOM_SCALE));

            // At a limit the clamped scale equals the current one, so nothing changes and no
            // scroll event is sent.
            if (currentFactor != clampedFactor) {
                setTranslation(clampedFactor, newTransX, newTransY);
                delegateDoScrolling(clampedFactor);
            }

            return true;
        }
    }
}
