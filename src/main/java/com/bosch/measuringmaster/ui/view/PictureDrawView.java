package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.UIGestureRecognizerState;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.enums.WallTouchPos;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.CGVector;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.RemoteControlCommandsUtils;
import com.bosch.measuringmaster.utils.Screen;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on PictureBaseView, whose plan, actionMode, wallDrawMode, noteType, selected models,
 * constScreenScale and constMaxDistance are read and written here. The base translation getters
 * and setTranslation define the screen-to-plan mapping that every handler in this class uses.
 */
public class PictureDrawView extends PictureBaseView {

    /**
     * Identifiers handed to gestureRecognizerShouldBegin to pick which recognizer's start
     * conditions are evaluated; they are only compared with each other, never stored.
     */
    private static final int DRAG_PLAN_RECOGNIZER = 4;
    private static final int DRAG_RECOGNIZER = 2;
    private static final int DRAW_RECOGNIZER = 1;
    private static final int TAP_RECOGNIZER = 3;

    /**
     * Bounds used to confine drawing on thermal pictures, built once from the display size by
     * setThermalShapeRect. It stays null for other pictures, and every bounds check below then
     * takes its !isThermalPicture branch.
     */
    RectF shapeLimitRect = null;
    /**
     * Stroke thickness passed to every line, rectangle, circle marker and angle created in the
     * Began step of handleDrawGesture.
     */
    private float LINE_THICKNESS = 50.0f;
    /**
     * Angle tolerance while drawing an angle. A direction change larger than this moves drawing
     * from state 1 to state 2, and on Ended the second arm must deviate by more than this for the
     * side-selection step to run.
     */
    private float MAX_INITIAL_LINE_ANGLE = 10.0f;
    /**
     * Distance in dp, converted with Screen.dpToPx, that the finger must be from point1 before the
     * drawing direction of a new angle is sampled.
     */
    private int DP_MIN_LENGTH = 75;
    /**
     * Minimum dp length of the arm from point2 to point3 checked when an angle is finished.
     */
    private int DP_LENGTH = 50;
    /**
     * Progress of the angle being drawn: 0 idle, 1 while point2 follows the finger, 2 once point2
     * is locked as the vertex and point3 follows. Only an angle that reached 2 is added to the
     * plan on Ended.
     */
    private int DRAWING_ANGLE_STATE = 0;
    private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
    /**
     * Copy of the selected highlighter's point list taken when its drag begins. It feeds the
     * thermal bounds check in Changed and the undo replay on Ended, and it must hold at least one
     * point by then.
     */
    private ArrayList<PointModel> highlighterPoints;
    /**
     * The object being dragged by the drag recognizer. Began resets all five and then sets at most
     * one, chosen from the current selection.
     */
    private WallDrawAngleModel dragAngleModel;
    private WallLineModel dragLineModel;
    private WallRectModel dragRectModel;
    private WallRectModel dragCircleMarkerRectModel;
    private HighlighterModel dragHighlighterModel;
    /**
     * Point moved by the current gesture: the end or corner of a shape being drawn, or the real or
     * temporary handle of a shape being dragged. Changed in handleDragGesture stops early while it
     * is null.
     */
    private PointModel dragPoint;
    /**
     * Copies of a rectangle's or angle's corners taken when a drag begins. Ended restores them
     * with undo paused so the final positions can be re-applied as one recorded change.
     */
    private PointModel dragPoint1;
    private PointModel dragPoint2;
    private PointModel dragPoint3;
    private PointModel dragPoint4;
    /**
     * Part of the selected line or rectangle the drag started on (Wall, Start, End, Point1..4 or
     * None). It selects the centre, endpoint or corner branch in both Changed and Ended.
     */
    private WallTouchPos touchWallLocation;
    private AngleTypeSelection touchAngleLocation;
    /**
     * Plan position of the handle being dragged, taken at gesture start. Its offset from
     * translatedStart is added to the finger so the handle keeps its distance from the finger
     * instead of jumping under it.
     */
    public CGPoint translatedDragStart;
    /**
     * Current finger position in plan coordinates, recomputed on every Changed event of the draw
     * and drag handlers.
     */
    public CGPoint translatedPosition;
    /**
     * Plan position of the ACTION_DOWN point, clamped by verifyPosition. Every hit test in this
     * class uses it, and drawing or tapping on a line body can replace it with its projection onto
     * that line.
     */
    public CGPoint translatedStart;
    //the start of the touch on the screen
    public CGPoint touchStart;
    /**
     * View translation captured when a plan pan begins; Changed adds the finger's screen movement
     * to it.
     */
    public CGPoint translationDragStart;
    /**
     * When true, dispatchTouchEvent returns false at once and neither the recognizers nor the
     * pinch detector see the event.
     */
    public boolean isTouchInterceptDisabled;
    /**
     * Each *Enabled flag is set from the action mode in setActionMode. Each *Started flag is
     * decided once per gesture in dispatchTouchEvent and routes events in handleGesture.
     */
    public boolean drawRecognizerStarted;
    public boolean drawRecognizerEnabled;
    public boolean dragRecognizerStarted;
    public boolean dragRecognizerEnabled;
    public boolean tapRecognizerStarted;
    public boolean tapRecognizerEnabled;
    public boolean dragPlanRecognizerStarted;
    public boolean dragPlanRecognizerEnabled;
    /**
     * Lets pinch events reach scaleDetector; true in every action mode except None.
     */
    public boolean scalePlanRecognizerEnabled;
    /**
     * Last finger position in plan coordinates. Whole highlighters, rectangles and angles move by
     * the difference between the new finger position and this point, after which it advances.
     */
    CGPoint mTouchPoint;
    private Vibrator vibrator;
    private ScaleGestureDetector scaleDetector;
    /**
     * Phase of the gesture in progress. ACTION_DOWN sets it to Start, and dispatchTouchEvent moves
     * it through Began and Changed to Ended.
     */
    private UIGestureRecognizerState recognizerState;
    /**
     * Direction from point1 to the finger, sampled the first time the finger is more than
     * DP_MIN_LENGTH dp away while an angle is drawn. It is null until then, and Began resets it
     * for each new angle.
     */
    private Float mLineAngle;
    /**
     * Undo manager taken from the plan in setPlan. Some steps pause or group both this one and
     * plan.getUndoManager() together.
     */
    private UndoManager undoManager;
    /**
     * Sibling magnifier found by id in setPlan. It stays null when the parent is not a ViewGroup
     * or has no such view.
     */
    private GLMMagnifierView magnifierView;
    /**
     * False only when setTranslation last saw zero offset on both axes and zoom 1. Single-finger
     * plan panning changes nothing while it is false.
     */
    private boolean canUserFlingView = false;
    private int currentColor;
    /**
     * Extra horizontal scroll range added by getMaxSize on top of the zoom-dependent range.
     */
    private float maxWidthOffset = 0.0f;
    /**
     * Mode value sent back by delegateOnViewTapRelease. setMeasurementMode stops overwriting it
     * once isSendCommand is true.
     */
    private int previousMeasurementType = 0;
    /**
     * Last known measurement mode. Drawing and tapping compare it with the fixed values 2, 3, 4
     * and 10 to decide which command to send.
     */
    private int measurementType = 0;
    /**
     * Reference levels passed unchanged with every remote command; init reads them from the device
     * controller.
     */
    private int referenceLevel = 0;
    private int angleReferenceLevel = 0;
    /**
     * Set by sendCommandToGLM. While true, setMeasurementMode updates only measurementType and
     * leaves previousMeasurementType alone.
     */
    private boolean isSendCommand = false;
    /**
     * Start point of the selected highlighter when its drag began, used on Ended to compute the
     * offset replayed for undo.
     */
    float startX = 0.0f;
    float startY = 0.0f;


    /**
     * Every constructor calls init after the base constructor, so the delegate list, the pinch
     * detector and the measurement values exist before any touch arrives.
     */
    public PictureDrawView(Context context) {
        super(context);
        init(context);
    }

    public PictureDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PictureDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Skips a listener that is already registered, so no delegate receives the same callback
     * twice.
     */
    public void addDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        if (!drawPlanViewDelegates.contains(delegate)) {
            drawPlanViewDelegates.add(delegate);
        }
    }

    private void delegateOnSelectedNoteChanged(NoteModel newNote, NoteModel previousNote) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedNoteChanged(newNote, previousNote);
        }
    }

    @Override
    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    public WallLineModel getSelectedWallLine() {
        return selectedLineModel;
    }

    /**
     * When a non-null note is selected, any selected angle, line, rectangle, circle marker and
     * highlighter is cleared first, so the note is not left selected alongside a shape. Passing
     * null clears only the note. Delegates are notified even when the note did not change.
     */
    public void selectNote(NoteModel note) {
        if (note != null && selectedAngleModel != null) {
            deselectWallAngle();
        }
        if (note != null && selectedLineModel != null) {
            deselectWallLines();
        }
        if (note != null && selectedRectModel != null) {
            deselectWallRect();
        }
        if (note != null && selectedHighlighterModel != null) {
            deselectWallRect();
        }
        if (note != null && selectedCircleMarkerModel != null) {
            deselectCirlceMarker();
        }
        if (note != null && selectedHighlighterModel != null) {
            deselectHighlighters();
        }

        // The previous note is captured before the field changes, so delegates receive both the
        // new and the earlier selection.
        NoteModel previousNote = selectedNote;
        if (selectedNote != note) {
            selectedNote = note;
            invalidate();
        }
        delegateOnSelectedNoteChanged(selectedNote, previousNote);

    }

    public WallRectModel getSelectedWallRect() {
        return selectedRectModel;
    }

    /**
     * Counts only lines, rectangles and angles; a selected highlighter, circle marker or note does
     * not make this true.
     */
    public boolean isShapeSelected() {
        return (getSelectedWallLine() != null || getSelectedWallRect() != null || getSelectedAngleModel() != null);
    }

    /**
     * Consumes every touch unless interception is disabled. The pinch detector receives the event
     * after the state machine, independently of it, so zoom works alongside the one-finger
     * recognizers.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isTouchInterceptDisabled) {
            return false;
        }

        // A new gesture resets all started flags and converts the touch to plan coordinates:
        // (screen - translation) / scale * constScreenScale. For example, translation -100, scale
        // 2 and constScreenScale 1 map a touch at x 300 to (300 + 100) / 2 = 200. The clamped
        // result also becomes the default drag anchor.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            tapRecognizerStarted = false;
            dragRecognizerStarted = false;
            drawRecognizerStarted = false;
            dragPlanRecognizerStarted = false;
            recognizerState = UIGestureRecognizerState.Start;
            touchStart = new CGPoint(event.getX(), event.getY());
            translatedStart = new CGPoint();
            translatedPosition = new CGPoint();
            translatedDragStart = new CGPoint();
            translationDragStart = new CGPoint();
            translatedStart.x = (touchStart.x - getTranslationDx()) / getTranslationScale() * constScreenScale;
            translatedStart.y = (touchStart.y - getTranslationDy()) / getTranslationScale() * constScreenScale;
            verifyPosition(translatedStart);
            translatedDragStart.set(translatedStart);
        } else {
            /*Shape limit is related to thermal picture. If Drawing point is outside of image we want to disable the drawing*/
            if (plan != null && shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(translatedStart.x, translatedStart.y) || (plan != null && !plan.isThermalPicture())) {
                // Recognizers are chosen only once per gesture, while the state is still Start. A
                // non-move event, such as ACTION_UP, arriving before the finger travels far enough
                // starts the tap recognizer. A move must first reach the threshold on either axis.
                if (recognizerState == UIGestureRecognizerState.Start) {
                    float diffX = Math.abs(event.getX() - touchStart.x);
                    float diffY = Math.abs(event.getY() - touchStart.y);
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        recognizerState = UIGestureRecognizerState.Began;
                        tapRecognizerStarted = gestureRecognizerShouldBegin(event, TAP_RECOGNIZER);
                    } else if (actionMode.equals(PlanActionMode.Highlighter)) {
                        if (diffX >= 4.0f || diffY >= 4.0f) {
                            recognizerState = UIGestureRecognizerState.Began;
                            drawRecognizerStarted = gestureRecognizerShouldBegin(event, DRAW_RECOGNIZER);
                            dragRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_RECOGNIZER);
                            dragPlanRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_PLAN_RECOGNIZER);
                        }
                    } else if (diffX >= 20.0f || diffY >= 20.0f) {
                        recognizerState = UIGestureRecognizerState.Began;
                        drawRecognizerStarted = gestureRecognizerShouldBegin(event, DRAW_RECOGNIZER);
                        dragRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_RECOGNIZER);
                        dragPlanRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_PLAN_RECOGNIZER);
                    }
                }

                // On lift or cancel the state becomes Ended for this same event. A quick tap
                // therefore goes Start, Began, Ended within one event, and the tap handler sees
                // only Ended. A gesture that had already reached Changed drops the tap flag.
                if (MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
                    if (recognizerState == UIGestureRecognizerState.Changed) {
                        tapRecognizerStarted = false;
                    }
                    recognizerState = UIGestureRecognizerState.Ended;
                }
            }
            // Runs on every event after ACTION_DOWN and before the handlers. It can withdraw the
            // draw recognizer when the touch began on a shape of the current drawing mode while
            // one is selected, leaving that touch to the drag recognizer.
            disableDrawingOnTouchPosition();
            handleGesture(recognizerState, event);
            // Began reaches the handlers once per gesture and is then promoted, so every later
            // event until lift arrives as Changed.
            if (recognizerState == UIGestureRecognizerState.Began) {
                recognizerState = UIGestureRecognizerState.Changed;
            }
        }
        if (scalePlanRecognizerEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Clears drawRecognizerStarted in a drawing mode when a shape of that mode is selected and the
     * touch start hits a shape of that kind. The hit radius constMaxDistance / scale is in plan
     * units, so it shrinks as the user zooms in, keeping the same size on screen.
     */
    public void disableDrawingOnTouchPosition() {
        float max = constMaxDistance / getTranslationScale();
        if (plan != null) {
            WallLineModel addWallLines = plan.hitLineTest(translatedStart, max, true);
            if (actionMode == PlanActionMode.Draw
                    && selectedLineModel != null && addWallLines != null) {
                WallTouchPos lineHitTest = addWallLines.hitTest(translatedStart, max, false);
                if (lineHitTest != WallTouchPos.None) {
                    drawRecognizerStarted = false;
                }
            }
            WallRectModel addWallRect = plan.hitRectTest(translatedStart, max, true);

            if (actionMode == PlanActionMode.Rectangle
                    && selectedRectModel != null && addWallRect != null) {
                WallTouchPos rectHitTest = addWallRect.hitTest(translatedStart, max, false);
                if (rectHitTest != WallTouchPos.None) {
                    drawRecognizerStarted = false;
                }
            }

            // Circle markers are tested against their circle outline first; only when that misses
            // is the regular handle test used.
            if (actionMode == PlanActionMode.Circle
                    && selectedCircleMarkerModel != null) {
                WallTouchPos circleMarkerHitTest = selectedCircleMarkerModel.hitCircle(translatedStart);
                if (circleMarkerHitTest == WallTouchPos.None) {
                    circleMarkerHitTest = selectedCircleMarkerModel.hitTest(translatedStart, max, false);
                }
                if (circleMarkerHitTest != WallTouchPos.None) {
                    drawRecognizerStarted = false;
                }
            }
            WallDrawAngleModel addWallAngleLine = plan.hitAngleTest(translatedStart, max, true);
            if (actionMode == PlanActionMode.Angle && selectedAngleModel != null && addWallAngleLine != null) {
                AngleTypeSelection angleModelHitTest = addWallAngleLine.hitTest(translatedStart, max, false);
                if (angleModelHitTest != AngleTypeSelection.None) {
                    drawRecognizerStarted = false;
                }
            }

            // Highlighters use radius constScreenScale * 50 / sqrt(scale); at scale 4 that is 25 *
            // constScreenScale, shrinking more slowly with zoom than the 1 / scale radius of the
            // other shapes.
            float iMe = (float) (1.0 / (Math.sqrt(getTranslationScale())));
            float minDistance = constScreenScale * 50 * iMe;
            HighlighterModel addWallHighlighter = plan.hitHighlightersTest(translatedStart, minDistance);
            if (actionMode == PlanActionMode.Highlighter && selectedHighlighterModel != null && addWallHighlighter != null) {
                drawRecognizerStarted = false;
            }
        }
    }

    /**
     * Returns isTouchInterceptDisabled, which is true when dispatchTouchEvent is refusing touches.
     */
    public boolean isInterceptTouchAllow() {
        return isTouchInterceptDisabled;
    }

    public void removeDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        drawPlanViewDelegates.remove(delegate);
    }

    /**
     * The base class and the magnifier hear only real mode changes, but the recognizer flags are
     * recomputed on every call. Drawing is enabled in Draw, Rectangle, Angle, Highlighter and
     * Circle; drag, tap and pinch in every mode except None. Plan drag ends up true in Select and
     * the drawing modes and keeps its previous value in the other modes.
     */
    @Override
    public void setActionMode(PlanActionMode actionMode) {
        if (this.actionMode != actionMode) {
            super.setActionMode(actionMode);
            if (magnifierView != null) {
                magnifierView.setActionMode(actionMode);
            }
        }
        drawRecognizerEnabled = false;
        if (this.actionMode != PlanActionMode.Select
                && (this.actionMode == PlanActionMode.Draw
                || this.actionMode == PlanActionMode.Rectangle
                || this.actionMode == PlanActionMode.Angle
                || this.actionMode == PlanActionMode.Highlighter
                || this.actionMode == PlanActionMode.Circle)) {

            drawRecognizerEnabled = true;
            dragPlanRecognizerEnabled = false;
        }
        dragRecognizerEnabled = this.actionMode != PlanActionMode.None;
        tapRecognizerEnabled = this.actionMode != PlanActionMode.None;
        if (this.actionMode == PlanActionMode.Select
                || this.actionMode == PlanActionMode.Draw
                || this.actionMode == PlanActionMode.Rectangle
                || this.actionMode == PlanActionMode.Angle
                || this.actionMode == PlanActionMode.Highlighter
                || this.actionMode == PlanActionMode.Circle) {
            dragPlanRecognizerEnabled = true;
        }
        scalePlanRecognizerEnabled = this.actionMode != PlanActionMode.None;

    }

    public void setInterceptTouchDisabled(boolean interceptTouch) {
        isTouchInterceptDisabled = interceptTouch;
    }

    /**
     * The plan must not be null, since its undo manager is read directly. The magnifier is looked
     * up among the parent's children, given the picture and hidden for thermal pictures before the
     * thermal bounds are built.
     */
    @Override
    public void setPlan(PictureModel plan) {
        super.setPlan(plan);
        undoManager = plan.getUndoManager();
        if (this.getParent() instanceof ViewGroup) {
            magnifierView = (GLMMagnifierView) ((ViewGroup) this.getParent()).findViewById(R.id.magnifier_glm_view);
        }
        if (magnifierView != null) {
            magnifierView.setPicture(plan, getContext());
            // thermal picture handling
            if (plan.isThermalPicture()) {
                magnifierView.setVisibility(GONE);
            }
        }
        setThermalShapeRect();
    }

    @Override
    public void makeCanvasVisible() {
        super.makeCanvasVisible();
    }

    /**
     * Builds shapeLimitRect only while it is still null, so the first thermal plan decides it.
     * ratioSize is width / 640, or height / 640 when isLandscapeHeadedTab holds. When not in
     * landscape, a band 480 * ratioSize high is centred: width 1280 and height 2000 give ratio 2,
     * topOffset 1000 - 480 = 520 and rect (0, 520, 1280, 1480). In landscape topOffset stays 0.
     */
    private void setThermalShapeRect() {
        if (plan.isThermalPicture()) {
            if (shapeLimitRect == null) {
                Point size = new Point();
                DeviceUtils.getDisplaySizeBasedOnOrientation(getContext(), size);
                int width = size.x;
                int height = size.y;

                float ratioSize = 1;

                float topOffset = 0;
                if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                    ratioSize = (float) height / 640;
                } else {
                    ratioSize = (float) width / 640;
                }

                if (!DeviceUtils.isLandscape(getContext())) {
                    if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                        topOffset = (width / 2) - ((480 * ratioSize) / 2);
                    } else {
                        topOffset = (height / 2) - ((480 * ratioSize) / 2);
                    }
                }


                // When isLandscapeHeadedTab holds, height and width swap roles, so the rect spans
                // the height across and the width down, matching the swapped topOffset formula
                // above.
                if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                    shapeLimitRect = new RectF(0, topOffset, height, width - topOffset);
                } else {
                    shapeLimitRect = new RectF(0, topOffset, width, height - topOffset);
                }
            }
        }
    }

    /**
     * Once the view has been laid out (height > 0), each offset is clamped into [-max, 0]. With
     * maxOffset.x 500, dX -700 becomes -500 and dX 30 becomes 0. The plan then receives the
     * negated offsets and the zoom scale.
     */
    @Override
    public void setTranslation(float zoomScale, float dX, float dY) {
        if (getHeight() > 0) {
            CGPoint maxOffset = getMaxSize(zoomScale);
            dX = -Math.max(0, Math.min(maxOffset.x, -dX));
            dY = -Math.max(0, Math.min(maxOffset.y, -dY));
            // Panning stays possible whenever the view is zoomed or offset; only the exact rest
            // position, zero offset at zoom 1, blocks it.
            canUserFlingView = !(dX == 0 && dY == 0 && zoomScale == 1);
        }
        super.setTranslation(zoomScale, dX, dY);
        if (this.plan != null) {
            this.plan.getContentOffset().x = -dX;
            this.plan.getContentOffset().y = -dY;
            this.plan.setZoomScale(zoomScale);
        }
    }

    /**
     * The scroll range grows with zoom: the extra offset plus (zoom - 1) times the view size. A
     * 1000 px wide view at zoom 2 with maxWidthOffset 0 can move 1000 px; at zoom 1 only the extra
     * offsets remain. maxHeightOffset plays the same role vertically.
     */
    @Override
    public CGPoint getMaxSize(float zoomScale) {
        float maxWidth = maxWidthOffset + (zoomScale - 1) * getWidth();
        float maxHeight = maxHeightOffset + (zoomScale - 1) * getHeight();
        return new CGPoint(maxWidth, maxHeight);
    }

    /**
     * Takes effect the next time setTranslation clamps an offset.
     */
    public void setMaxWidhtOffset(float offset) {
        maxWidthOffset = offset;
    }

    /**
     * Each delegate* helper forwards one event to every registered delegate in registration order.
     */
    private void delegateDoScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.doScrolling(scale);
        }
    }

    private void delegateDoZoom(float scale, float viewX, float viewY) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.gtcZoomInOut(scale, viewX, viewY);
        }
    }

    private void delegateEndScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.endScrolling(scale);
        }
    }

    private void delegateOnDragEnded() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragEnded();
        }
    }

    private void delegateOnTouchStarted(boolean isOnTouchStarted) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onUserTouchEnable(isOnTouchStarted);
        }
    }

    private void delegateOnDragging() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragging();
        }
    }

    private void delegateOnDragStarted() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragStarted();
        }
    }

    private void delegateSetActionMode(PlanActionMode actionMode) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.setActionMode(actionMode);
        }
    }

    /**
     * After the delegates hear the tap, a remote command is sent carrying previousMeasurementType,
     * the mode recorded before the last sendCommandToGLM, plus both reference levels. Unlike
     * sendCommandToGLM it does not change isSendCommand.
     */
    private void delegateOnViewTapRelease() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onViewSpaceTapRelease();
        }
        RemoteControlCommandsUtils.sendCommand(MeasuringMasterApp.getActivity(),
                1, true,
                false, getPreviousMeasurementMode(), referenceLevel, angleReferenceLevel);
    }

    /**
     * Decides whether one recognizer starts for this gesture. dispatchTouchEvent calls it for
     * draw, drag and drag-plan in that order, or for tap alone on a non-move event. The drag
     * branch has side effects: it may select a hit note or deselect the current note.
     */
    private boolean gestureRecognizerShouldBegin(MotionEvent sender, int whichRecognizer) {
        boolean shouldRecognize = false;
        if (drawRecognizerEnabled && whichRecognizer == DRAW_RECOGNIZER) {
            boolean enableModeDrawing = false;
            if (actionMode == PlanActionMode.Select) {
                enableModeDrawing = false;
            } else if (actionMode == PlanActionMode.Draw
                    || actionMode == PlanActionMode.Rectangle
                    || actionMode == PlanActionMode.Angle
                    || actionMode == PlanActionMode.Highlighter
                    || actionMode == PlanActionMode.Circle) {
                enableModeDrawing = true;
            }
            // drawRecognizerEnabled is set only in the drawing modes, so enableModeDrawing is true
            // here and drawing needs exactly one pointer; a multi-finger gesture never draws.
            shouldRecognize = sender.getPointerCount() == 1 || !enableModeDrawing;
        } else if (dragRecognizerEnabled && whichRecognizer == DRAG_RECOGNIZER) {
            if (plan != null){
                // A drag can start only with one finger and at least one note or shape in the
                // plan.
                if (sender.getPointerCount() == 1
                        && (plan.hasWallLines() || plan.getAllNotes().size() != 0
                        || plan.hasWallRects() || plan.hasWallAngles()
                        || plan.hasCircleMarkers() || plan.hasHighlighters())) {

                    // With a line, rectangle, circle marker or angle selected, or a highlighter
                    // selected in Select mode, the drag always starts; handleDragGesture then
                    // works out from the touch which part moves, if any.
                    if (selectedRectModel != null || selectedCircleMarkerModel != null || selectedLineModel != null || getSelectedAngleModel() != null) {
                        shouldRecognize = true;
                    } else if (selectedHighlighterModel != null && actionMode == PlanActionMode.Select) {
                        shouldRecognize = true;
                    } else {
                        // The note radius is 35 * 1.25 * (1 / sqrt(scale) + 1.5): 109.375 at scale
                        // 1 and 87.5 at scale 4.
                        float scaleFactor = (float) (1.0 / (Math.sqrt(getTranslationScale())) + 1.5);
                        float snapDistance = scaleFactor * 35;
                        snapDistance *= 1.25;
                        NoteModel hitNote = plan.hitNoteTest(translatedStart, snapDistance);
                        // A hit note becomes the selection here, before any drag event arrives, so
                        // the note branch of handleDragGesture has a note to move.
                        if (hitNote != null) {
                            if (selectedNote != hitNote) {
                                selectNote(hitNote);
                            }
                            shouldRecognize = true;
                        } else if (actionMode != PlanActionMode.Note) {
                            WallTouchPos hitLocation;
                            snapDistance = constMaxDistance / getTranslationScale();
                            // In Select mode any shape under the finger starts a drag. Angles are
                            // tested first, then lines, rectangles, circle markers and
                            // highlighters, each list from its last element down. The first hit
                            // deselects the note and returns at once.
                            if (actionMode == PlanActionMode.Select) {
                                List<WallDrawAngleModel> wallAngles = plan.getAllWallAngles();
                                for (int i = wallAngles.size() - 1; i >= 0; i--) {
                                    AngleTypeSelection hitAngle = wallAngles.get(i).hitTest(translatedStart, snapDistance, false);
                                    if (hitAngle != AngleTypeSelection.None) {
                                        deselectNote();
                                        return true;
                                    }
                                }
                                List<WallLineModel> allWallLines = plan.getAllWallLines();
                                for (int i = allWallLines.size() - 1; i >= 0; i--) {
                                    hitLocation = allWallLines.get(i).hitTest(translatedStart, snapDistance, false);
                                    if (hitLocation != WallTouchPos.None) {
                                        deselectNote();
                                        return true;
                                    }
                                }
                                List<WallRectModel> allWallRects = plan.getAllWallRects();
                                for (int i = allWallRects.size() - 1; i >= 0; i--) {
                                    hitLocation = allWallRects.get(i).hitTest(translatedStart, snapDistance, false);
                                    if (hitLocation != WallTouchPos.None) {
                                        deselectNote();
                                        return true;
                                    }
                                }
                                List<WallRectModel> allCircleMarkers = plan.getAllCircleMarkers();
                                for (int i = allCircleMarkers.size() - 1; i >= 0; i--) {
                                    hitLocation = allCircleMarkers.get(i).hitTest(translatedStart, snapDistance, false);
                                    if (hitLocation != WallTouchPos.None) {
                                        deselectNote();
                                        return true;
                                    }
                                }
                                List<HighlighterModel> allHighlighters = plan.getAllHighlighters();
                                for (int i = allHighlighters.size() - 1; i >= 0; i--) {
                                    boolean shouldSelect = allHighlighters.get(i).hitTest(translatedStart, snapDistance);
                                    if (shouldSelect) {
                                        deselectNote();
                                        return true;
                                    }
                                }
                            }

                            // These checks also require a selected shape of the current mode. The
                            // highlighter radius here is constScreenScale * 50 times the same
                            // scaleFactor as the note radius, that is 1 / sqrt(scale) + 1.5.
                            WallLineModel addWallLines = plan.hitLineTest(translatedStart, snapDistance, true);
                            WallRectModel addWallRect = plan.hitRectTest(translatedStart, snapDistance, true);
                            WallRectModel addCircleMarkerRect = plan.hitCircleRectTest(translatedStart, snapDistance, true);
                            float minDistance = constScreenScale * 50 * scaleFactor;
                            HighlighterModel addWallHighlighter = plan.hitHighlightersTest(translatedStart, minDistance);
                            if (actionMode == PlanActionMode.Rectangle && selectedRectModel != null && addWallRect != null) {
                                hitLocation = addWallRect.hitTest(translatedStart, snapDistance, false);
                                if (hitLocation != WallTouchPos.None) {
                                    shouldRecognize = true;
                                    deselectNote();
                                }
                            } else if (actionMode == PlanActionMode.Circle && selectedCircleMarkerModel != null && addCircleMarkerRect != null) {
                                hitLocation = addCircleMarkerRect.hitTest(translatedStart, snapDistance, false);
                                if (hitLocation != WallTouchPos.None) {
                                    shouldRecognize = true;
                                    deselectNote();
                                }
                            } else if (actionMode == PlanActionMode.Draw && selectedLineModel != null && addWallLines != null) {
                                hitLocation = addWallLines.hitTest(translatedStart, snapDistance, false);
                                if (hitLocation != WallTouchPos.None) {
                                    shouldRecognize = true;
                                    deselectNote();
                                }
                            } else if (actionMode == PlanActionMode.Highlighter && selectedHighlighterModel != null && addWallHighlighter != null) {
                                shouldRecognize = true;
                                deselectNote();
                            } else if (getSelectedAngleModel() != null && actionMode == PlanActionMode.Angle) {
                                shouldRecognize = true;
                            }
                        }
                    }
                }

            }
        } else if (tapRecognizerEnabled && whichRecognizer == TAP_RECOGNIZER) {
            // A tap is recognised for one finger when the plan is null or has any object, or the
            // mode is Note, Draw or Highlighter. In an empty plan, taps in Select, Rectangle,
            // Angle and Circle are ignored.
            shouldRecognize = (sender.getPointerCount() == 1 && (
                    actionMode == PlanActionMode.Note
                            || plan == null || plan.hasWallAngles()
                            || plan.hasNotes() ||
                            plan.hasWallRects() ||
                            plan.hasCircleMarkers() ||
                            plan.hasWallLines()
                            || plan.hasHighlighters() || actionMode == PlanActionMode.Draw
                            || actionMode == PlanActionMode.Highlighter));
        } else if (dragPlanRecognizerEnabled && whichRecognizer == DRAG_PLAN_RECOGNIZER) {
            // Panning needs Select mode, one finger and no object drag for this gesture.
            // dragRecognizerStarted has already been computed for this event because drag is
            // evaluated first.
            shouldRecognize = (actionMode == PlanActionMode.Select && sender.getPointerCount() == 1 && !dragRecognizerStarted);
        }
        return shouldRecognize;
    }

    /**
     * Creates the new shape on Began, reshapes it on Changed and adds and selects it on Ended. The
     * shape under construction lives in the plan's insert lists, and only element 0 of each list
     * is edited. Every call first clears the shape selection; a null plan makes the call return
     * false.
     */
    private boolean handleDrawGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
        if (plan == null) {
            return false;
        }
        deselectObjectModels();
        List<WallLineModel> insertWallLines = plan.getInsertWallLines();
        List<WallRectModel> insertWallRects = plan.getInsertWallRects();
        List<WallDrawAngleModel> insertWallAngles = plan.getInsertWallAngles();
        List<HighlighterModel> insertHighlighters = plan.getInsertHighlighters();
        List<WallRectModel> insertCircleMarkers = plan.getInsertCircleMarkers();

        // Began and Changed return from inside the switch; only Ended reaches the cleanup after
        // it, which hides the magnifier and empties every insert list.
        switch (recognizerState) {
            case Changed: {
                WallLineModel insertLine = null;
                HighlighterModel insertHighlighter = null;
                // In metric units the plan position is rounded to whole units before clamping, so
                // drawn points land on integer coordinates.
                float currentX = event.getX();
                float currentY = event.getY();
                translatedPosition.set((currentX - getTranslationDx()) / getTranslationScale() * constScreenScale,
                        (currentY - getTranslationDy()) / getTranslationScale() * constScreenScale);
                if (this.isMetricUnit()) {
                    translatedPosition.x = (float) Math.round(translatedPosition.x);
                    translatedPosition.y = (float) Math.round(translatedPosition.y);
                }
                verifyPosition(translatedPosition);
                PointModel nearestPoint = null;
                WallRectModel insertWallRect = null;
                WallDrawAngleModel insertAngleLine = null;
                // Snap radius constMaxDistance / scale: an existing point within it captures the
                // finger.
                float minDistance = constMaxDistance / getTranslationScale();
                nearestPoint = plan.findNearestPoint(translatedPosition, minDistance, null);
                // On thermal pictures a finger outside shapeLimitRect is ignored; the shape keeps
                // its last geometry and no redraw is requested.
                if (shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(translatedPosition.x, translatedPosition.y) || (!plan.isThermalPicture())) {
                    if (wallDrawMode == WallDrawMode.Line) {
                        // The end follows the finger, snapping onto a nearby point, or back onto
                        // the start point when the finger returns within the snap radius.
                        insertLine = insertWallLines.size() > 0 ? insertWallLines.get(0) : null;
                        if (insertLine != null) {
                            // constraint end direction
                            if (nearestPoint != null) {
                                translatedPosition.set(nearestPoint.getPosition());
                            } else if (insertLine.getStartPoint().distanceToPosition(translatedPosition) < minDistance) {
                                translatedPosition.set(insertLine.getStartPosition());
                            }
                            // Undo registration is paused around every live position update so
                            // intermediate moves are not recorded; the result is recorded once on
                            // Ended.
                            plan.getUndoManager().disableUndoRegistration();
                            insertLine.getEndPoint().setPosition(translatedPosition);
                            plan.getUndoManager().enableUndoRegistration();
                            insertLine.getStartPoint().postInvalidateCornersNotification();
                            insertLine.getEndPoint().postInvalidateCornersNotification();
                        }
                    } else if (wallDrawMode == WallDrawMode.Highlighter) {
                        // Each Changed event appends one point at the finger and rebuilds the
                        // path, so stroke density follows the rate of touch events.
                        insertHighlighter = insertHighlighters.size() > 0 ? insertHighlighters.get(0) : null;
                        if (insertHighlighter != null) {
                            plan.getUndoManager().disableUndoRegistration();
                            insertHighlighter.addPoint(plan.createPointWithPosition(translatedPosition));
                            plan.getUndoManager().enableUndoRegistration();
                            insertHighlighter.calculatePath();
                        }
                    } else if (wallDrawMode == WallDrawMode.Rect || wallDrawMode == WallDrawMode.Circle) {
                        // Rectangles and circle markers share WallRectModel and this code path;
                        // wallDrawMode picks the insert list that supplies the model.
                        insertWallRect = (wallDrawMode == WallDrawMode.Rect) ? insertWallRects.size() > 0 ? insertWallRects.get(0) : null : insertCircleMarkers.size() > 0 ? insertCircleMarkers.get(0) : null;
                        if (insertWallRect != null) {
                            // The free corner snaps to a nearby point, or back onto point1 when
                            // the finger returns close to it.
                            if (nearestPoint == null) {
                                if (insertWallRect.getPoint1().distanceToPosition(translatedPosition) < minDistance) {
                                    if (translatedPosition != null) {
                                        translatedPosition.set(insertWallRect.getPoint1().getPosition());
                                    }
                                }
                            } else if (translatedPosition != null) {
                                translatedPosition.set(nearestPoint.getPosition());
                            }
                            plan.getUndoManager().disableUndoRegistration();
                            undoManager.disableUndoRegistration();
                            // The corners are rebuilt from the start and the finger as an
                            // axis-aligned box: start (100, 100) and finger (300, 250) give point2
                            // (300, 100), point3 (100, 250) and point4 (300, 250). Point1 always
                            // stays at translatedStart. Both undo managers are paused meanwhile.
                            insertWallRect.getPoint1().setPosition(new CGPoint(translatedStart.x, translatedStart.y));
                            insertWallRect.getPoint2().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                            insertWallRect.getPoint3().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                            insertWallRect.getPoint4().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                            undoManager.enableUndoRegistration();
                            plan.getUndoManager().enableUndoRegistration();
                            insertWallRect.getPoint1().postInvalidateCornersNotification();
                            insertWallRect.getPoint2().postInvalidateCornersNotification();
                            insertWallRect.getPoint3().postInvalidateCornersNotification();
                            insertWallRect.getPoint4().postInvalidateCornersNotification();
                        }
                    } else {
                        if (wallDrawMode == WallDrawMode.Angle) {
                            insertAngleLine = insertWallAngles.size() > 0 ? insertWallAngles.get(0) : null;
                            if (insertAngleLine != null) {
                                if (nearestPoint == null) {
                                    if (insertAngleLine.getPoint1().distanceToPosition(translatedPosition) < minDistance) {
                                        if (translatedPosition != null) {
                                            translatedPosition.set(insertAngleLine.getPoint1().getPosition());
                                        }
                                    }
                                } else if (translatedPosition != null) {
                                    translatedPosition.set(nearestPoint.getPosition());
                                }
                                plan.getUndoManager().disableUndoRegistration();
                                // While the state is 1, point2 follows the finger; in state 2 it
                                // stays where it was when the direction changed and acts as the
                                // vertex.
                                if (DRAWING_ANGLE_STATE == 1) {
                                    insertAngleLine.getPoint2().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                                }
                                // Direction tracking starts only once the finger is more than
                                // DP_MIN_LENGTH dp from point1. The first sample becomes
                                // mLineAngle, and each later sample is compared with it, always
                                // measured from point1.
                                if (Screen.getDistance(insertAngleLine.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y)) > Screen.dpToPx(DP_MIN_LENGTH)) {
                                    if (this.mLineAngle == null) {
                                        this.mLineAngle = Screen.getAngleBetweenPoints(insertAngleLine.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y), false);
                                    } else {
                                        float newAngle = Screen.getAngleBetweenPoints(insertAngleLine.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y), false);
                                        if (Math.abs(newAngle - this.mLineAngle) > MAX_INITIAL_LINE_ANGLE) {
                                            // first direction change fixes the vertex, afterwards the third point follows
                                            if (DRAWING_ANGLE_STATE == 1) {
                                                DRAWING_ANGLE_STATE = 2;
                                            } else if (DRAWING_ANGLE_STATE == 2) {
                                                insertAngleLine.getPoint3().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                                            }
                                        }
                                    }
                                }
                                plan.getUndoManager().enableUndoRegistration();
                                insertAngleLine.getPoint1().postInvalidateCornersNotification();
                                insertAngleLine.getPoint2().postInvalidateCornersNotification();
                                insertAngleLine.getPoint3().postInvalidateCornersNotification();
                            }
                        }
                    }
                    // While a point is being placed, the magnifier follows the finger, and the
                    // moving point is highlighted when an existing point lies within the snap
                    // radius.
                    if (dragPoint != null) {
                        showMagnifierAtPosition(currentX, currentY, magnifierView, constScreenScale);
                        if (nearestPoint != null) {
                            dragPoint.setHighlighted(true);
                        } else {
                            dragPoint.setHighlighted(false);
                        }
                    }
                    invalidate();
                }
                return true;
            }
            // Delegates hear that touch and drag started. The model for the current wallDrawMode
            // is then created with undo paused, so creating it records nothing until Ended.
            case Began: {
                this.delegateOnTouchStarted(true);
                this.delegateOnDragStarted();
                // In Line mode a start on the body of an existing line is projected onto it: the
                // perpendicular through the touch is intersected with the line's direction, so the
                // new line starts exactly on that line.
                if (wallDrawMode == WallDrawMode.Line) {
                    float hitTestDistance = constMaxDistance / getTranslationScale();
                    WallLineModel hitLine = plan.hitLineTest(translatedStart, hitTestDistance, true);
                    if (hitLine != null) {
                        WallTouchPos hitLineLocation = hitLine.hitTest(translatedStart, hitTestDistance, false);
                        if (hitLineLocation == WallTouchPos.Wall) {
                            CGVector normal = MathUtils.CGVectorPerpendicular(hitLine.getNormalizedVector());
                            translatedStart = MathUtils.PointLineLineIntersection(hitLine.getStartPosition(), hitLine.getNormalizedVector(), translatedStart, normal);
                        }
                    }
                }
                // translatedStart is taken back from the created point, so the rectangle corner
                // math in Changed uses the same start as the point stored in the model.
                PointModel startPoint = plan.createPointWithPosition(translatedStart);
                translatedStart.set(startPoint.getPosition());
                float lineThickness = LINE_THICKNESS;
                // On thermal pictures nothing is created when the start lies outside
                // shapeLimitRect; Changed then finds empty insert lists and moves nothing.
                if (shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(startPoint.getX(), startPoint.getY()) || !plan.isThermalPicture()) {
                    if (wallDrawMode == WallDrawMode.Line) {
                        plan.getUndoManager().disableUndoRegistration();
                        WallLineModel insertLine = plan.createLineWithStartPoint(startPoint, null, false, currentColor, lineThickness);
                        plan.setInsertWallLines(insertLine);
                        dragPoint = insertLine.getEndPoint();
                        plan.getUndoManager().enableUndoRegistration();
                    } else if (wallDrawMode == WallDrawMode.Rect || wallDrawMode == WallDrawMode.Circle) {
                        plan.getUndoManager().disableUndoRegistration();
                        // A rectangle or circle marker starts with four points at the same
                        // position; point4 is the corner that follows the finger.
                        PointModel startPoint1 = plan.createPointWithPosition(startPoint.getPosition());
                        PointModel startPoint2 = plan.createPointWithPosition(startPoint.getPosition());
                        PointModel startPoint3 = plan.createPointWithPosition(startPoint.getPosition());
                        WallRectModel insertRect = plan.createRectWithStartPoint(startPoint, startPoint1, startPoint2, startPoint3, wallDrawMode == WallDrawMode.Circle, currentColor, lineThickness);
                        if (wallDrawMode == WallDrawMode.Rect) {
                            plan.setInsertWallRect(insertRect);
                        } else if (wallDrawMode == WallDrawMode.Circle) {
                            plan.setInsertCircleMarkers(insertRect);
                        }
                        dragPoint = insertRect.getPoint4();
                        plan.getUndoManager().enableUndoRegistration();
                    } else if (wallDrawMode == WallDrawMode.Angle) {
                        plan.getUndoManager().disableUndoRegistration();
                        // The angle starts from point1 with state 1 and a cleared mLineAngle,
                        // ready for direction tracking in Changed; its point3 becomes the drag
                        // point.
                        WallDrawAngleModel insertAngelLine = plan.createAngleWithStartPoint(startPoint, null, null, false, currentColor, lineThickness);
                        DRAWING_ANGLE_STATE = 1;
                        this.mLineAngle = null;
                        plan.setInsertWallAngles(insertAngelLine);
                        dragPoint = insertAngelLine.getPoint3();
                        plan.getUndoManager().enableUndoRegistration();
                    } else if (wallDrawMode == WallDrawMode.Highlighter) {
                        plan.getUndoManager().disableUndoRegistration();
                        // The stroke is built with the cached undo manager and marked selected
                        // while drawn; the start point is its first point.
                        HighlighterModel insertHighlighter = new HighlighterModel(undoManager);
                        insertHighlighter.setSelected(true);
                        insertHighlighter.addPoint(startPoint);
                        plan.setInsertHighlighters(insertHighlighter);
                        dragPoint = insertHighlighter.getEndPoint();
                        plan.getUndoManager().enableUndoRegistration();
                    }
                    if (dragPoint != null) {
                        showMagnifierAtPosition(touchStart);
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            // Commits the drawing: the new shape is added to the plan and selected inside an undo
            // group, and a remote command may follow depending on the last measurement mode.
            case Ended: {
                delegateOnTouchStarted(false);
                delegateOnDragEnded();
                boolean isValid = insertWallLines.size() > 0;
                for (WallLineModel model : insertWallLines) {
                    isValid = isValid && model.isValid();
                }
                if (wallDrawMode == WallDrawMode.Line) {
                    WallLineModel insertLine = insertWallLines.size() > 0 ? insertWallLines.get(0) : null;
                    if (insertLine != null) {
                        insertLine.getStartPoint().postInvalidateCornersNotification();
                        insertLine.getEndPoint().postInvalidateCornersNotification();
                    }
                    plan.getUndoManager().beginUndoGrouping();
                    plan.addWallLines(insertLine, null, null);
                    selectLineModel(insertLine);
                    plan.getUndoManager().endUndoGrouping();
                    // A new line sends command 6 only when the last measurement mode is 2, 3, 10
                    // or 4.
                    if (measurementType == 2 || measurementType == 3 || measurementType == 10 || measurementType == 4) {
                        sendCommandToGLM(6);
                    }
                } else if (wallDrawMode == WallDrawMode.Highlighter) {
                    HighlighterModel insertHighlighter = insertHighlighters.size() > 0 ? insertHighlighters.get(0) : null;
                    if (insertHighlighter != null) {
                        insertHighlighter.calculatePath();
                    }
                    plan.getUndoManager().beginUndoGrouping();
                    selectHighlighter(insertHighlighter);
                    plan.addHighlighter(insertHighlighter);
                    plan.getUndoManager().endUndoGrouping();
                } else if (wallDrawMode == WallDrawMode.Rect || wallDrawMode == WallDrawMode.Circle) {
                    WallRectModel insertRect = (wallDrawMode == WallDrawMode.Rect) ? insertWallRects.size() > 0 ? insertWallRects.get(0) : null : insertCircleMarkers.size() > 0 ? insertCircleMarkers.get(0) : null;
                    plan.getUndoManager().disableUndoRegistration();
                    if (insertRect != null) {
                        // Each corner is looked up with findNearestPoint at radius 0 while undo is
                        // still paused; when a point is returned, the corner takes its
                        // coordinates.
                        PointModel point1 = plan.findNearestPoint(insertRect.getPoint1().getPosition(), 0, null);
                        if (point1 != null) {
                            insertRect.getPoint1().setPosition(point1.getX(), point1.getY());
                        }
                        PointModel point2 = plan.findNearestPoint(insertRect.getPoint2().getPosition(), 0, null);
                        if (point2 != null) {
                            insertRect.getPoint2().setPosition(point2.getX(), point2.getY());
                        }
                        PointModel point3 = plan.findNearestPoint(insertRect.getPoint3().getPosition(), 0, null);
                        if (point3 != null) {
                            insertRect.getPoint3().setPosition(point3.getX(), point3.getY());
                        }
                        PointModel point4 = plan.findNearestPoint(insertRect.getPoint4().getPosition(), 0, null);
                        if (point4 != null) {
                            insertRect.getPoint4().setPosition(point4.getX(), point4.getY());
                        }
                        plan.getUndoManager().enableUndoRegistration();
                        insertRect.getPoint1().postInvalidateCornersNotification();
                        insertRect.getPoint2().postInvalidateCornersNotification();
                        insertRect.getPoint3().postInvalidateCornersNotification();
                        insertRect.getPoint4().postInvalidateCornersNotification();
                    }
                    // Adding and selecting every inserted model is grouped in both undo managers,
                    // and all rectangle corners are recalculated inside the group.
                    undoManager.beginUndoGrouping();
                    plan.getUndoManager().beginUndoGrouping();
                    for (WallRectModel model : (wallDrawMode == WallDrawMode.Rect) ? insertWallRects : insertCircleMarkers) {
                        if (wallDrawMode == WallDrawMode.Rect) {
                            plan.addWallRect(model);
                            SelectedRectModel(model);
                        } else if (wallDrawMode == WallDrawMode.Circle) {
                            plan.addCircleMarker(model);
                            setSelectedCircleMarkerModel(model);
                        }
                    }
                    plan.calculateAllRectCorners();
                    plan.getUndoManager().endUndoGrouping();
                    undoManager.endUndoGrouping();
                    // Rectangles and circle markers send command 2 unless the last measurement
                    // mode is 2, 3 or 10.
                    if (measurementType != 2 &&
                            measurementType != 3 &&
                            measurementType != 10) {
                        sendCommandToGLM(2);
                    }
                } else if (wallDrawMode == WallDrawMode.Angle) {
                    // An angle is committed only after its vertex was locked (state 2); otherwise
                    // the partial angle is dropped when the cleanup below clears the insert list.
                    if (DRAWING_ANGLE_STATE == 2) {
                        WallDrawAngleModel insertAngleLine = insertWallAngles.size() > 0 ? insertWallAngles.get(0) : null;
                        if (insertAngleLine != null) {
                            double referenceAngle = Screen.getAngleBetweenPoints(insertAngleLine.getPoint1().getPosition(), insertAngleLine.getPoint2().getPosition(), false);
                            double deviation = Screen.getAngleBetweenPoints(insertAngleLine.getPoint3().getPosition(), insertAngleLine.getPoint2().getPosition(), false);

                            // The extra step runs only when the arm from point3 to point2 deviates
                            // from the arm from point1 to point2 by more than
                            // MAX_INITIAL_LINE_ANGLE and is longer than DP_LENGTH dp; it sets the
                            // side selection to Point2.
                            if (Math.abs(deviation - referenceAngle) > (double) MAX_INITIAL_LINE_ANGLE) {
                                if (Screen.getDistance(insertAngleLine.getPoint3().getPosition(), insertAngleLine.getPoint2().getPosition()) > Screen.dpToPx(DP_LENGTH)) {
                                    plan.getUndoManager().disableUndoRegistration();
                                    insertAngleLine.getPoint1().setPosition(insertAngleLine.getPoint1().getX(), insertAngleLine.getPoint1().getY());
                                    insertAngleLine.getPoint2().setPosition(insertAngleLine.getPoint2().getX(), insertAngleLine.getPoint2().getY());
                                    insertAngleLine.getPoint3().setPosition(insertAngleLine.getPoint3().getX(), insertAngleLine.getPoint3().getY());
                                    insertAngleLine.setSideSelection(AngleTypeSelection.Point2);
                                    insertAngleLine.getPoint1().postInvalidateCornersNotification();
                                    insertAngleLine.getPoint2().postInvalidateCornersNotification();
                                    insertAngleLine.getPoint3().postInvalidateCornersNotification();
                                }
                            }
                        }
                        plan.getUndoManager().enableUndoRegistration();
                        undoManager.beginUndoGrouping();
                        for (WallDrawAngleModel model : insertWallAngles) {
                            SelectedAngleModel(model);
                            plan.addWallAngles(model);
                        }
                        plan.calculateAllAngleCorners();
                        undoManager.endUndoGrouping();
                        sendCommandToGLM(4);
                        // Resetting the state here means the next Began starts a fresh angle from
                        // state 1.
                        DRAWING_ANGLE_STATE = 0;
                    }
                }
                break;
            }
        }
        delegateOnTouchStarted(false);
        if (magnifierView != null) {
            magnifierView.setVisibility(GONE);
        }
        dragPoint = null;
        insertWallLines.clear();
        insertHighlighters.clear();
        deselectNote();
        insertWallRects.clear();
        insertWallAngles.clear();
        insertCircleMarkers.clear();
        invalidate();
        return true;
    }

    /**
     * Moves the selected object. Began decides what is grabbed and snapshots its state, Changed
     * moves it under the finger with undo paused, and Ended replays the move as a recorded change.
     * Ended has no break and falls into default, which hides the magnifier and clears the drag
     * state.
     */
    private boolean handleDragGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
        if (plan == null) {
            return false;
        }
        CGPoint hitPosition = new CGPoint();
        WallLineModel hitLine;
        WallRectModel hitRect;
        WallRectModel hitCircleRect;
        WallDrawAngleModel hitAngleLine;
        switch (recognizerState) {
            case Began: {
                float currentX = event.getX();
                float currentY = event.getY();
                // mTouchPoint starts at the finger's plan position, and later Changed events take
                // whole-object deltas from it.
                float pointerX = (currentX - getTranslationDx()) / getTranslationScale() * constScreenScale;
                float pointerY = (currentY - getTranslationDy()) / getTranslationScale() * constScreenScale;
                if (mTouchPoint == null) {
                    mTouchPoint = new CGPoint();
                }
                mTouchPoint.x = pointerX;
                mTouchPoint.y = pointerY;
                delegateOnTouchStarted(true);
                dragLineModel = null;
                dragRectModel = null;
                dragCircleMarkerRectModel = null;
                dragAngleModel = null;
                dragHighlighterModel = null;
                touchWallLocation = WallTouchPos.None;
                highlighterPoints = new ArrayList<PointModel>();
                float minDistance = constMaxDistance / getTranslationScale();
                hitLine = plan.hitLineTest(translatedStart, minDistance, true);
                hitRect = plan.hitRectTest(translatedStart, minDistance, false);
                hitAngleLine = plan.hitAngleTest(translatedStart, minDistance, true);
                hitCircleRect = plan.hitCircleRectTest(translatedStart, minDistance, true);

                // A touch on the body of the selected line drags the whole line through a
                // temporary point created at its centre; a touch on an end drags that real end
                // point.
                if (getSelectedWallLine() != null) {
                    touchWallLocation = getSelectedWallLine().hitLineTest(translatedStart, minDistance, true);
                    if (touchWallLocation == WallTouchPos.Wall) {
                        dragLineModel = getSelectedWallLine();
                        dragLineModel.setSelected(true);
                        dragLineModel.setConnected(true);
                        dragPoint = plan.createPointWithPosition(getSelectedWallLine().getCenterPoint());
                        translatedDragStart.set(dragPoint.getPosition());
                    } else if (touchWallLocation != WallTouchPos.None) {
                        dragLineModel = getSelectedWallLine();
                        dragLineModel.setSelected(true);
                        dragLineModel.setConnected(true);
                        if (touchWallLocation == WallTouchPos.Start) {
                            dragPoint = getSelectedWallLine().getStartPoint();
                        } else if (touchWallLocation == WallTouchPos.End) {
                            dragPoint = getSelectedWallLine().getEndPoint();
                        }
                        if (dragPoint != null) {
                            translatedDragStart.set(new CGPoint(dragPoint.getPosition()));
                        }
                    }
                } else if (getSelectedHighlighter() != null) {
                    startX = getSelectedHighlighter().getStartPoint().getPosition().x;
                    startY = getSelectedHighlighter().getStartPoint().getPosition().y;
                    highlighterPoints.addAll((ArrayList<PointModel>) getSelectedHighlighter().getHighlighterPoints().clone());
                    dragHighlighterModel = getSelectedHighlighter();
                    dragHighlighterModel.setUndoManager(undoManager);
                    dragHighlighterModel.setSelected(true);
                    dragPoint = plan.createPointWithPosition(translatedStart);
                    translatedDragStart.set(dragPoint.getPosition());
                } else if (getSelectedWallRect() != null || getSelectedCircleRectModel() != null) {
                    WallRectModel rectModel;
                    if (getSelectedWallRect() != null) {
                        dragRectModel = getSelectedWallRect();
                        dragRectModel.setSelected(true);
                    } else if (getSelectedCircleRectModel() != null) {
                        dragCircleMarkerRectModel = getSelectedCircleRectModel();
                        dragCircleMarkerRectModel.setSelected(true);
                    }

                    if (getSelectedWallRect() != null) {
                        rectModel = getSelectedWallRect();
                    } else {
                        rectModel = getSelectedCircleRectModel();
                    }
                    touchWallLocation = rectModel.hitTest(translatedStart, minDistance, false);
                    dragPoint1 = plan.createPointWithPosition(rectModel.getPoint1().getPosition());
                    dragPoint2 = plan.createPointWithPosition(rectModel.getPoint2().getPosition());
                    dragPoint3 = plan.createPointWithPosition(rectModel.getPoint3().getPosition());
                    dragPoint4 = plan.createPointWithPosition(rectModel.getPoint4().getPosition());
                    if (touchWallLocation == WallTouchPos.Wall || touchWallLocation == WallTouchPos.None) {
                        if (touchWallLocation == WallTouchPos.Wall) {
                            dragPoint = plan.createPointWithPosition(translatedStart);
                            translatedDragStart.set(dragPoint.getPosition());
                        }
                    } else {
                        if (touchWallLocation == WallTouchPos.Point1) {
                            dragPoint = plan.createPointWithPosition(rectModel.getPoint1().getPosition());
                        } else if (touchWallLocation == WallTouchPos.Point2) {
                            dragPoint = plan.createPointWithPosition(rectModel.getPoint2().getPosition());
                        } else if (touchWallLocation == WallTouchPos.Point3) {
                            dragPoint = plan.createPointWithPosition(rectModel.getPoint3().getPosition());
                        } else if (touchWallLocation == WallTouchPos.Point4) {
                            dragPoint = plan.createPointWithPosition(rectModel.getPoint4().getPosition());
                        }
                        translatedDragStart.set(dragPoint.getPosition());
                    }
                } else if (getSelectedAngleModel() != null) {
                    // For an angle, the three points are copied into dragPoint1..3. A side
                    // selection on one of its lines drags the whole angle from a temporary point
                    // at the touch; otherwise the hit point picks which point copy is dragged.
                    dragAngleModel = getSelectedAngleModel();
                    dragAngleModel.setSideSelection(getSelectedAngleModel().getSideSelection());

                    touchAngleLocation = dragAngleModel.hitTest(translatedStart, minDistance, false);
                    dragAngleModel.setSelected(true);
                    dragPoint1 = plan.createPointWithPosition(dragAngleModel.getPoint1().getPosition());
                    dragPoint2 = plan.createPointWithPosition(dragAngleModel.getPoint2().getPosition());
                    dragPoint3 = plan.createPointWithPosition(dragAngleModel.getPoint3().getPosition());
                    if (dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO && dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                        if (dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO || dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE && dragAngleModel.getSideSelection() != AngleTypeSelection.None) {
                            if (touchAngleLocation == AngleTypeSelection.Point1) {
                                dragPoint = plan.createPointWithPosition(dragAngleModel.getPoint1().getPosition());
                            } else if (touchAngleLocation == AngleTypeSelection.Point2) {
                                dragPoint = plan.createPointWithPosition(dragAngleModel.getPoint2().getPosition());
                            } else if (touchAngleLocation == AngleTypeSelection.Point3) {
                                dragPoint = plan.createPointWithPosition(dragAngleModel.getPoint3().getPosition());
                            }

                            if (dragPoint != null) {
                                translatedDragStart.set(dragPoint.getPosition());
                            }
                        }
                    } else {
                        dragPoint = plan.createPointWithPosition(translatedStart);
                        translatedDragStart.set(new CGPoint(dragPoint.getPosition()));
                    }
                } else if (selectedNote != null) {
                    if (actionMode.equals(PlanActionMode.Select) || actionMode.equals(PlanActionMode.Note)) {
                        translatedDragStart.set(selectedNote.getPosition());
                        delegateOnDragStarted();
                    }
                }
                // Shape drags notify onDragStarted only when a drag point exists.
                if (dragPoint != null) {
                    delegateOnDragStarted();
                }
                break;
            }
            // endDrag is the finger plus the offset between the grabbed handle and the touch
            // start, so the handle keeps its distance from the finger. A handle at (200, 200),
            // touched at (210, 195), with the finger now at (310, 295) gives endDrag (300, 300).
            // Metric units round the finger position first.
            case Changed: {
                float currentX = event.getX();
                float currentY = event.getY();
                float pointerX = (currentX - getTranslationDx()) / getTranslationScale() * constScreenScale;
                float pointerY = (currentY - getTranslationDy()) / getTranslationScale() * constScreenScale;
                if (this.isMetricUnit()) {
                    pointerX = Math.round(pointerX);
                    pointerY = Math.round(pointerY);
                }
                translatedPosition.set((currentX - getTranslationDx()) / getTranslationScale() * constScreenScale, (currentY - getTranslationDy()) / getTranslationScale() * constScreenScale);
                float deltaX = translatedDragStart.x - translatedStart.x;
                float deltaY = translatedDragStart.y - translatedStart.y;
                float endDragX = pointerX + deltaX;
                float endDragY = pointerY + deltaY;
                // On thermal pictures the whole step is skipped when endDrag falls outside
                // shapeLimitRect.
                if (shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(endDragX, endDragY) || !plan.isThermalPicture()) {
                    // translate note
                    if (selectedNote != null) {
                        if (actionMode.equals(PlanActionMode.Select) || actionMode.equals(PlanActionMode.Note)) {
                            plan.getUndoManager().disableUndoRegistration();
                            selectedNote.setPosition(endDragX, endDragY);
                            plan.getUndoManager().enableUndoRegistration();
                            invalidate();
                            delegateOnDragging();
                        }
                    }
                    // Without a drag point there is no shape to move, so processing stops after
                    // the note update.
                    if (dragPoint == null) {
                        break;
                    }
                    if (dragLineModel != null) {
                        if (touchWallLocation == WallTouchPos.Wall) {
                            // The new centre is clamped, and on thermal pictures it is applied
                            // only if both ends, centre minus and plus half the line's extent,
                            // stay inside shapeLimitRect. A line from (100, 100) to (300, 200) has
                            // half-extent (100, 50), so centre (400, 400) needs (300, 350) and
                            // (500, 450) inside.
                            float newStartX = verifyPositionX(endDragX);
                            float newStartY = verifyPositionY(endDragY);
                            float ddx = (dragLineModel.getEndPoint().getX() - dragLineModel.getStartPoint().getX()) / 2;
                            float ddy = (dragLineModel.getEndPoint().getY() - dragLineModel.getStartPoint().getY()) / 2;

                            if (shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(newStartX - ddx, newStartY - ddy) && shapeLimitRect.contains(newStartX + ddx, newStartY + ddy) || (!plan.isThermalPicture())) {
                                plan.getUndoManager().disableUndoRegistration();
                                dragLineModel.setCenterPoint(newStartX, newStartY);
                                dragPoint.setPosition(newStartX, newStartY);
                                plan.getUndoManager().enableUndoRegistration();
                            }
                            // The magnifier is placed at the finger and centred on the finger's
                            // plan position at getMagnifierScale; it is shown only for non-thermal
                            // pictures.
                            magnifierView.setPosition(currentX, currentY);
                            magnifierView.setTranslation(constScreenScale, getMagnifierScale(), -translatedPosition.x * getMagnifierScale(), -translatedPosition.y * getMagnifierScale());
                            if (magnifierView != null) {
                                if (plan != null && !plan.isThermalPicture()) {
                                    magnifierView.setVisibility(VISIBLE);
                                }
                            }
                        } else if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                            // An end drag moves only the grabbed endpoint to the clamped endDrag;
                            // the other end stays put.
                            float newStartX = verifyPositionX(endDragX);
                            float newStartY = verifyPositionY(endDragY);
                            plan.getUndoManager().disableUndoRegistration();
                            dragPoint.setPosition(newStartX, newStartY);
                            plan.getUndoManager().enableUndoRegistration();
                            magnifierView.setPosition(currentX, currentY);
                            magnifierView.setTranslation(constScreenScale, getMagnifierScale(), -translatedPosition.x * getMagnifierScale(), -translatedPosition.y * getMagnifierScale());
                            if (magnifierView != null) {
                                if (plan != null && !plan.isThermalPicture()) {
                                    magnifierView.setVisibility(VISIBLE);
                                }
                            }
                        }
                    } else if (dragHighlighterModel != null) {
                        // Highlighters move by the finger's per-event delta, not to an absolute
                        // position. On thermal pictures a step is rejected if any recorded point
                        // shifted by that delta would leave shapeLimitRect. mTouchPoint advances
                        // even for a rejected step, so that movement is dropped rather than
                        // carried over.
                        float diffx = pointerX - mTouchPoint.x;
                        float diffy = pointerY - mTouchPoint.y;
                        mTouchPoint.x = pointerX;
                        mTouchPoint.y = pointerY;
                        boolean doubleCheck = false;
                        if (shapeLimitRect != null && plan.isThermalPicture()) {
                            for (PointModel model : highlighterPoints) {
                                if (!shapeLimitRect.contains(model.getX() + diffx, model.getY() + diffy)) {
                                    doubleCheck = true;
                                    break;
                                }
                            }
                        }
                        if (!doubleCheck) {
                            plan.getUndoManager().disableUndoRegistration();
                            dragHighlighterModel.offsetHighlighterBy(diffx, diffy);
                            plan.getUndoManager().enableUndoRegistration();

                            magnifierView.setPosition(endDragX, endDragY);
                            magnifierView.setTranslation(constScreenScale, getMagnifierScale(), -translatedPosition.x * getMagnifierScale(), -translatedPosition.y * getMagnifierScale());
                            if (magnifierView != null) {
                                if (plan != null && !plan.isThermalPicture()) {
                                    magnifierView.setVisibility(VISIBLE);
                                }
                            }
                        }
                    } else if (dragRectModel != null || dragCircleMarkerRectModel != null) {
                        // A body drag shifts all four corners by the per-event delta, rebuilding
                        // them as new points; on thermal pictures this happens only if all four
                        // shifted corners stay inside shapeLimitRect.
                        WallRectModel rectModel = (dragRectModel != null) ? dragRectModel : dragCircleMarkerRectModel;
                        float newStartX = endDragX;
                        float newStartY = endDragY;
                        if (touchWallLocation == WallTouchPos.Wall) {
                            newStartX = verifyPositionX(endDragX);
                            newStartY = verifyPositionY(endDragY);
                            float diffx = pointerX - mTouchPoint.x;
                            float diffy = pointerY - mTouchPoint.y;
                            mTouchPoint.x = pointerX;
                            mTouchPoint.y = pointerY;

                            if (shapeLimitRect != null && plan.isThermalPicture()) {
                                if (shapeLimitRect.contains(rectModel.getPoint1().getX() + diffx, rectModel.getPoint1().getY() + diffy) && shapeLimitRect.contains(rectModel.getPoint2().getX() + diffx, rectModel.getPoint2().getY() + diffy) && shapeLimitRect.contains(rectModel.getPoint3().getX() + diffx, rectModel.getPoint3().getY() + diffy) && shapeLimitRect.contains(rectModel.getPoint4().getX() + diffx, rectModel.getPoint4().getY() + diffy)) {
                                    CGPoint startPoint1 = new CGPoint(rectModel.getPoint1().getX() + diffx, rectModel.getPoint1().getY() + diffy);
                                    CGPoint startPoint2 = new CGPoint(rectModel.getPoint2().getX() + diffx, rectModel.getPoint2().getY() + diffy);
                                    CGPoint startPoint3 = new CGPoint(rectModel.getPoint3().getX() + diffx, rectModel.getPoint3().getY() + diffy);
                                    CGPoint startPoint4 = new CGPoint(rectModel.getPoint4().getX() + diffx, rectModel.getPoint4().getY() + diffy);
                                    PointModel point1 = plan.createPointWithPosition(startPoint1);
                                    PointModel point2 = plan.createPointWithPosition(startPoint2);
                                    PointModel point3 = plan.createPointWithPosition(startPoint3);
                                    PointModel point4 = plan.createPointWithPosition(startPoint4);
                                    plan.getUndoManager().disableUndoRegistration();
                                    rectModel.setRectPositions(point1, point2, point3, point4);
                                    plan.getUndoManager().enableUndoRegistration();
                                    rectModel.getPoint1().postInvalidateCornersNotification();
                                    rectModel.getPoint2().postInvalidateCornersNotification();
                                    rectModel.getPoint3().postInvalidateCornersNotification();
                                    rectModel.getPoint4().postInvalidateCornersNotification();
                                }
                            } else if (!plan.isThermalPicture()) {
                                CGPoint startPoint1 = new CGPoint(rectModel.getPoint1().getX() + diffx, rectModel.getPoint1().getY() + diffy);
                                CGPoint startPoint2 = new CGPoint(rectModel.getPoint2().getX() + diffx, rectModel.getPoint2().getY() + diffy);
                                CGPoint startPoint3 = new CGPoint(rectModel.getPoint3().getX() + diffx, rectModel.getPoint3().getY() + diffy);
                                CGPoint startPoint4 = new CGPoint(rectModel.getPoint4().getX() + diffx, rectModel.getPoint4().getY() + diffy);
                                PointModel point1 = plan.createPointWithPosition(startPoint1);
                                PointModel point2 = plan.createPointWithPosition(startPoint2);
                                PointModel point3 = plan.createPointWithPosition(startPoint3);
                                PointModel point4 = plan.createPointWithPosition(startPoint4);
                                plan.getUndoManager().disableUndoRegistration();
                                rectModel.setRectPositions(point1, point2, point3, point4);
                                plan.getUndoManager().enableUndoRegistration();
                                rectModel.getPoint1().postInvalidateCornersNotification();
                                rectModel.getPoint2().postInvalidateCornersNotification();
                                rectModel.getPoint3().postInvalidateCornersNotification();
                                rectModel.getPoint4().postInvalidateCornersNotification();
                            }
                        }
                        plan.getUndoManager().disableUndoRegistration();
                        rectModel = (dragCircleMarkerRectModel != null) ? dragCircleMarkerRectModel : dragRectModel;
                        // A corner drag moves the grabbed corner. On thermal pictures the two
                        // neighbours follow to keep the box axis-aligned: corners 1 and 2 share y,
                        // 1 and 3 share x, 2 and 4 share x, and 3 and 4 share y, matching the
                        // layout built while drawing. Elsewhere the other corners stay where they
                        // are.
                        if (touchWallLocation == WallTouchPos.Point1) {
                            newStartX = verifyPositionX(endDragX);
                            newStartY = verifyPositionY(endDragY);
                            dragPoint.setPosition(newStartX, newStartY);
                            rectModel.setStartPoint(dragPoint);
                            if (rectModel != null && plan.isThermalPicture()) {
                                PointModel point2 = rectModel.getPoint2();
                                point2.setPosition(rectModel.getPoint2().getX(), newStartY);
                                rectModel.setPoint2(point2);
                                PointModel point3 = rectModel.getPoint3();
                                point3.setPosition(newStartX, rectModel.getPoint3().getY());
                                rectModel.setPoint3(point3);
                            }

                        } else if (touchWallLocation == WallTouchPos.Point2) {
                            newStartX = verifyPositionX(endDragX);
                            newStartY = verifyPositionY(endDragY);
                            dragPoint.setPosition(newStartX, newStartY);
                            rectModel.setPoint2(dragPoint);
                            if (rectModel != null && plan.isThermalPicture()) {
                                PointModel point1 = rectModel.getPoint1();
                                point1.setPosition(rectModel.getPoint1().getX(), newStartY);
                                rectModel.setPoint1(point1);
                                PointModel point4 = rectModel.getPoint4();
                                point4.setPosition(newStartX, rectModel.getPoint4().getY());
                                rectModel.setPoint4(point4);
                            }


                        } else if (touchWallLocation == WallTouchPos.Point3) {
                            newStartX = verifyPositionX(endDragX);
                            newStartY = verifyPositionY(endDragY);
                            dragPoint.setPosition(newStartX, newStartY);
                            rectModel.setPoint3(dragPoint);
                            if (rectModel != null && plan.isThermalPicture()) {
                                PointModel point1 = rectModel.getPoint1();
                                point1.setPosition(newStartX, rectModel.getPoint1().getY());
                                rectModel.setPoint1(point1);
                                PointModel point4 = rectModel.getPoint4();
                                point4.setPosition(rectModel.getPoint4().getX(), newStartY);
                                rectModel.setPoint4(point4);
                            }

                        } else if (touchWallLocation == WallTouchPos.Point4) {
                            newStartX = verifyPositionX(endDragX);
                            newStartY = verifyPositionY(endDragY);
                            dragPoint.setPosition(newStartX, newStartY);
                            rectModel.setPoint4(dragPoint);
                            if (rectModel != null && plan.isThermalPicture()) {
                                PointModel point2 = rectModel.getPoint2();
                                point2.setPosition(newStartX, rectModel.getPoint2().getY());
                                rectModel.setPoint2(point2);
                                PointModel point3 = rectModel.getPoint3();
                                point3.setPosition(rectModel.getPoint3().getX(), newStartY);
                                rectModel.setPoint3(point3);
                            }
                        }
                        plan.getUndoManager().enableUndoRegistration();
                        magnifierView.setPosition(newStartX, newStartY);
                        magnifierView.setTranslation(constScreenScale, getTranslationScale(), -translatedPosition.x * getMagnifierScale(), -translatedPosition.y * getMagnifierScale());
                        if (magnifierView != null) {
                            if (plan != null && !plan.isThermalPicture()) {
                                magnifierView.setVisibility(VISIBLE);
                            }
                        }

                    } else if (dragAngleModel != null) {
                        // With a point of the angle selected, only that point moves to the clamped
                        // endDrag. With one of its lines selected, all three points move by the
                        // per-event delta while both undo managers are paused.
                        float newStartX = endDragX;
                        float newStartY = endDragY;
                        if (dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO && dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                            if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point1) {
                                newStartX = verifyPositionX(endDragX);
                                newStartY = verifyPositionY(endDragY);
                                plan.getUndoManager().disableUndoRegistration();
                                dragPoint.setPosition(newStartX, newStartY);
                                dragAngleModel.setPoint1(dragPoint);
                                plan.getUndoManager().enableUndoRegistration();
                            } else if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point2) {
                                newStartX = verifyPositionX(endDragX);
                                newStartY = verifyPositionY(endDragY);
                                plan.getUndoManager().disableUndoRegistration();
                                dragPoint.setPosition(newStartX, newStartY);
                                dragAngleModel.setPoint2(dragPoint);
                                plan.getUndoManager().enableUndoRegistration();
                            } else if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point3) {
                                newStartX = verifyPositionX(endDragX);
                                newStartY = verifyPositionY(endDragY);
                                plan.getUndoManager().disableUndoRegistration();
                                dragPoint.setPosition(newStartX, newStartY);
                                dragAngleModel.setPoint3(dragPoint);
                                plan.getUndoManager().enableUndoRegistration();
                            }
                        } else {
                            float diffx = pointerX - mTouchPoint.x;
                            float diffy = pointerY - mTouchPoint.y;
                            mTouchPoint.x = pointerX;
                            mTouchPoint.y = pointerY;
                            CGPoint point1 = new CGPoint(dragAngleModel.getPoint1().getX() + diffx, dragAngleModel.getPoint1().getY() + diffy);
                            CGPoint point2 = new CGPoint(dragAngleModel.getPoint2().getX() + diffx, dragAngleModel.getPoint2().getY() + diffy);
                            CGPoint point3 = new CGPoint(dragAngleModel.getPoint3().getX() + diffx, dragAngleModel.getPoint3().getY() + diffy);
                            plan.getUndoManager().disableUndoRegistration();
                            undoManager.disableUndoRegistration();
                            dragAngleModel.getPoint1().setPosition(point1);
                            dragAngleModel.getPoint2().setPosition(point2);
                            dragAngleModel.getPoint3().setPosition(point3);
                            undoManager.enableUndoRegistration();
                            plan.getUndoManager().enableUndoRegistration();
                        }
                        magnifierView.setPosition(newStartX, newStartY);
                        magnifierView.setTranslation(constScreenScale, getMagnifierScale(), -translatedPosition.x * getMagnifierScale(), -translatedPosition.y * getMagnifierScale());
                        if (magnifierView != null) {
                            if (plan != null && !plan.isThermalPicture()) {
                                magnifierView.setVisibility(VISIBLE);
                            }
                        }
                    }
                    invalidate();
                }
                break;
            }
            // A note's undo step is built by moving it back to translatedDragStart with undo
            // paused, then to its final position inside an undo group, so the recorded change
            // spans the whole drag.
            case Ended: {
                // translated selected note
                if (getSelectedNote() != null) {
                    if (actionMode.equals(PlanActionMode.Select) || actionMode.equals(PlanActionMode.Note)) {
                        float positionX = selectedNote.getPosition().x;
                        float positionY = selectedNote.getPosition().y;

                        plan.getUndoManager().disableUndoRegistration();
                        selectedNote.setPosition(translatedDragStart);
                        plan.getUndoManager().enableUndoRegistration();

                        undoManager.beginUndoGrouping();
                        selectedNote.setPosition(positionX, positionY);
                        undoManager.endUndoGrouping();
                        invalidate();
                        delegateOnDragEnded();
                    }
                }

                // Delegates hear that touch and drag ended even when nothing moved. Breaking here
                // leaves the switch without running the default cleanup.
                delegateOnTouchStarted(false);
                delegateOnDragEnded();
                if (dragPoint == null) {
                    break;
                }
                // Shapes that were dragged but are not the current selection lose their selected
                // flag.
                if (dragLineModel != null && dragLineModel != selectedLineModel) {
                    dragLineModel.setSelected(false);
                }
                if (dragHighlighterModel != null && dragHighlighterModel != selectedHighlighterModel) {
                    dragHighlighterModel.setSelected(false);
                }
                if (dragRectModel != null && dragRectModel != selectedRectModel) {
                    dragRectModel.setSelected(false);
                }
                if (dragCircleMarkerRectModel != null && dragCircleMarkerRectModel != selectedCircleMarkerModel) {
                    dragCircleMarkerRectModel.setSelected(false);
                }
                if (dragAngleModel != null && dragAngleModel != getSelectedAngleModel()) {
                    dragAngleModel.setSelected(false);
                }
                // Lines use the same replay: the centre or the end goes back to its position at
                // drag start with undo paused, then back to the final position so the undo manager
                // records the change. Only the centre move is wrapped in an undo group.
                if (dragLineModel != null) {
                    if (touchWallLocation == WallTouchPos.Wall) {
                        float oldPointX = dragLineModel.getCenterPoint().x;
                        float oldPointY = dragLineModel.getCenterPoint().y;
                        plan.getUndoManager().disableUndoRegistration();
                        dragLineModel.setCenterPoint(translatedDragStart);
                        plan.getUndoManager().enableUndoRegistration();
                        plan.getUndoManager().beginUndoGrouping();
                        dragLineModel.setCenterPoint(oldPointX, oldPointY);
                        plan.getUndoManager().endUndoGrouping();
                    } else if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                        if (touchWallLocation == WallTouchPos.Start && dragPoint != null) {
                            CGPoint oldPoint = new CGPoint(dragLineModel.getStartPosition());
                            CGPoint newPoint = new CGPoint(translatedDragStart);
                            plan.getUndoManager().disableUndoRegistration();
                            dragLineModel.getStartPoint().setPosition(newPoint);
                            plan.getUndoManager().enableUndoRegistration();
                            dragLineModel.getStartPoint().setPosition(oldPoint);

                        } else if (touchWallLocation == WallTouchPos.End && dragPoint != null) {
                            CGPoint oldPoint = new CGPoint(dragLineModel.getEndPosition());
                            CGPoint newPoint = new CGPoint(translatedDragStart);
                            plan.getUndoManager().disableUndoRegistration();
                            dragLineModel.getEndPoint().setPosition(newPoint);
                            plan.getUndoManager().enableUndoRegistration();
                            dragLineModel.getEndPoint().setPosition(oldPoint);
                        }
                    }
                }
                // The final corners are copied into new points, the corners saved in Began are
                // restored with undo paused, and the new points are applied inside one undo group.
                if ((dragRectModel != null || dragCircleMarkerRectModel != null) && (touchWallLocation == WallTouchPos.Point1 || touchWallLocation == WallTouchPos.Point2 || touchWallLocation == WallTouchPos.Point3 || touchWallLocation == WallTouchPos.Point4 || touchWallLocation == WallTouchPos.Wall)) {
                    WallRectModel rectModel = (dragRectModel != null) ? dragRectModel : dragCircleMarkerRectModel;
                    CGPoint oldPoint1 = new CGPoint(rectModel.getPoint1().getPosition());
                    CGPoint oldPoint2 = new CGPoint(rectModel.getPoint2().getPosition());
                    CGPoint oldPoint3 = new CGPoint(rectModel.getPoint3().getPosition());
                    CGPoint oldPoint4 = new CGPoint(rectModel.getPoint4().getPosition());
                    PointModel newPoint1 = plan.createPointWithPosition(oldPoint1);
                    PointModel newPoint2 = plan.createPointWithPosition(oldPoint2);
                    PointModel newPoint3 = plan.createPointWithPosition(oldPoint3);
                    PointModel newPoint4 = plan.createPointWithPosition(oldPoint4);
                    plan.getUndoManager().disableUndoRegistration();
                    rectModel.setRectPositions(dragPoint1, dragPoint2, dragPoint3, dragPoint4);
                    plan.getUndoManager().enableUndoRegistration();
                    plan.getUndoManager().beginUndoGrouping();
                    rectModel.setRectPositions(newPoint1, newPoint2, newPoint3, newPoint4);
                    plan.getUndoManager().endUndoGrouping();
                    rectModel.getPoint1().postInvalidateCornersNotification();
                    rectModel.getPoint2().postInvalidateCornersNotification();
                    rectModel.getPoint3().postInvalidateCornersNotification();
                    rectModel.getPoint4().postInvalidateCornersNotification();
                }
                // Offsets the stroke by the difference between the recorded start and the first
                // point in highlighterPoints with undo paused, then by the opposite amount inside
                // an undo group.
                if (dragHighlighterModel != null) {
                    float diffX = (startX - highlighterPoints.get(0).getX());
                    float diffY = (startY - highlighterPoints.get(0).getY());
                    plan.getUndoManager().disableUndoRegistration();
                    dragHighlighterModel.offsetHighlighterBy(diffX, diffY);
                    plan.getUndoManager().enableUndoRegistration();
                    plan.getUndoManager().beginUndoGrouping();
                    dragHighlighterModel.offsetHighlighterBy(-diffX, -diffY);
                    plan.getUndoManager().endUndoGrouping();
                }

                // An angle with a point or line side selection is replayed the same way: new
                // points from the final positions, the Began copies restored with undo paused,
                // then the new points set inside one undo group.
                if (dragAngleModel != null && (dragAngleModel.getSideSelection() == AngleTypeSelection.Point1 || dragAngleModel.getSideSelection() == AngleTypeSelection.Point2 || dragAngleModel.getSideSelection() == AngleTypeSelection.Point3 || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)) {
                    PointModel newPoint1 = new PointModel(dragAngleModel.getPoint1().getPosition(), plan.getUndoManager());
                    PointModel newPoint2 = new PointModel(dragAngleModel.getPoint2().getPosition(), plan.getUndoManager());
                    PointModel newPoint3 = new PointModel(dragAngleModel.getPoint3().getPosition(), plan.getUndoManager());
                    plan.getUndoManager().disableUndoRegistration();
                    dragAngleModel.setPoint1(dragPoint1);
                    dragAngleModel.setPoint2(dragPoint2);
                    dragAngleModel.setPoint3(dragPoint3);
                    plan.getUndoManager().enableUndoRegistration();
                    plan.getUndoManager().beginUndoGrouping();
                    dragAngleModel.setPoint1(newPoint1);
                    dragAngleModel.setPoint2(newPoint2);
                    dragAngleModel.setPoint3(newPoint3);
                    plan.getUndoManager().endUndoGrouping();
                }
                deselectObjectModels();
            }
            // Reached from Ended by fall-through and directly for any other state. It hides the
            // magnifier, forgets the drag models, points and snapshots, and deselects the note.
            default: {
                if (magnifierView != null) {
                    magnifierView.setVisibility(GONE);
                }
                dragLineModel = null;
                dragRectModel = null;
                dragAngleModel = null;
                dragHighlighterModel = null;
                highlighterPoints = null;
                dragPoint = null;
                dragPoint1 = null;
                dragPoint2 = null;
                dragPoint3 = null;
                dragPoint4 = null;
                deselectNote();
                invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * The magnifier shows content at 1.5 times the current zoom.
     */
    private float getMagnifierScale() {
        return getTranslationScale() * 1.5f;
    }

    /**
     * Pans the picture with one finger; a second finger clears the started flag, so the pan stops
     * for the rest of the gesture. Each Changed event sets the translation to its Began value plus
     * the finger's screen movement since touchStart: (-200, -50) and a move of (30, -20) give
     * (-170, -70), which setTranslation then clamps.
     */
    public void handleDragPlanGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            dragPlanRecognizerStarted = false;
            return;
        }
        switch (recognizerState) {
            case Began:
                translationDragStart.set(getTranslationDx(), getTranslationDy());
                break;

            case Changed:
                float dx = event.getX() - touchStart.x;
                float dy = event.getY() - touchStart.y;
                float translationX = translationDragStart.x + dx;
                float translationY = translationDragStart.y + dy;
                // While canUserFlingView is false, the translation is left unchanged, yet
                // delegates still receive doScrolling.
                if (canUserFlingView) {
                    setTranslation(getTranslationScale(), translationX, translationY);
                }
                delegateDoScrolling(getTranslationScale());
                break;

            // Ended notifies endScrolling and falls into default for a redraw.
            case Ended:
                delegateEndScrolling(getTranslationScale());

            default:
                invalidate();
                break;
        }
    }

    /**
     * Several recognizers can be active in one gesture; each active handler receives the same
     * state and event, in the order draw, drag, tap, plan drag.
     */
    public void handleGesture(UIGestureRecognizerState recognizerState, MotionEvent recognizer) {
        if (drawRecognizerStarted) {
            handleDrawGesture(recognizerState, recognizer);
        }
        if (dragRecognizerStarted) {
            handleDragGesture(recognizerState, recognizer);
        }
        if (tapRecognizerStarted) {
            handleTapGesture(recognizerState, recognizer);
        }
        if (dragPlanRecognizerStarted) {
            handleDragPlanGesture(recognizerState, recognizer);
        }
    }

    /**
     * Clears the shape selection on every call but acts only on Ended. In Select and Note mode
     * notes come first: a tap on the selected note, unless it is a text box, deselects it; a tap
     * on another note selects it; a tap on empty space in Note mode creates one. Otherwise, in
     * Select or a drawing mode, the first shape hit is selected.
     */
    private void handleTapGesture(UIGestureRecognizerState recognizerState, MotionEvent recognizer) {
        deselectObjectModels();
        if (recognizerState != UIGestureRecognizerState.Ended) {
            return;
        }
        if (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note) {
            // Note tap radius constScreenScale * 23 / sqrt(scale); at scale 4 it is 11.5 *
            // constScreenScale.
            float iMe = (float) (1.0 / (Math.sqrt(getTranslationScale())));
            float threshold = constScreenScale * 23 * iMe;
            if (selectedNote != null && selectedNote.hitTest(translatedStart, threshold)) {
                if (!selectedNote.getNoteType().equals(NoteType.TextBox)) {
                    deselectNote();
                    return;
                }
            }
            NoteModel theNote = plan.hitTest(translatedStart, threshold);
            if (theNote == null) {
                if (selectedNote == null) {
                    if (actionMode == PlanActionMode.Note) {
                        // The new note's default text comes from a string resource that depends on
                        // noteType, and the note is placed at the tap.
                        if (noteType == NoteType.Todos) {
                            theNote = plan.createNoteAtPosition(getResources().getString(R.string.to_do), translatedStart, noteType);
                        } else if (noteType == NoteType.TextBox) {
                            theNote = plan.createTextBoxAtPosition(getResources().getString(R.string.note), translatedStart, noteType);
                        } else {
                            theNote = plan.createNoteAtPosition(getResources().getString(R.string.note), translatedStart, noteType);
                        }
                        // Text boxes go through addEmptyTextNote without an undo group. Other
                        // notes are added and selected inside an undo group closed after
                        // selectNote. Every created note is selected again below, and text boxes
                        // also set PictureActivity.showNoteDialog.
                        if (noteType == NoteType.TextBox) {
                            plan.addEmptyTextNote(theNote);
                        } else {
                            plan.getUndoManager().beginUndoGrouping();
                            plan.addNote(theNote);
                        }
                        if (noteType != NoteType.TextBox) {
                            selectNote(theNote);
                            plan.getUndoManager().endUndoGrouping();
                        }
                    }
                } else {
                    // With a note selected, a tap on empty space deselects it. In Select mode the
                    // tap then goes on to the shape tests; in Note mode it stops.
                    deselectNote();
                }
            }
            if (theNote != null) {
                if (theNote.getNoteType() == NoteType.TextBox) {
                    PictureActivity.showNoteDialog = true;
                }
                selectNote(theNote);
                return;
            } else if (actionMode == PlanActionMode.Note) {
                return;
            }
        }
        if (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw || actionMode == PlanActionMode.Rectangle || actionMode == PlanActionMode.Angle || actionMode == PlanActionMode.Highlighter || actionMode == PlanActionMode.Circle) {
            WallLineModel hitLine;
            WallRectModel hitRect;
            WallRectModel hitCircleRect;
            WallDrawAngleModel hitAngelLine;
            float minDistance;
            // Lines, rectangles, circle markers and angles use radius constMaxDistance / scale;
            // highlighters use constScreenScale * 50 / sqrt(scale).
            float maxDistance = constMaxDistance / getTranslationScale();
            hitLine = plan.hitLineTest(translatedStart, maxDistance, true);
            hitRect = plan.hitRectTest(translatedStart, maxDistance, false);
            hitCircleRect = plan.hitCircleRectTest(translatedStart, maxDistance, false);
            hitAngelLine = plan.hitAngleTest(translatedStart, maxDistance, true);
            float iMe = (float) (1.0 / (Math.sqrt(getTranslationScale())));
            minDistance = constScreenScale * 50 * iMe;
            HighlighterModel hitHighlighter = plan.hitHighlightersTest(translatedStart, minDistance);

            // Shapes are tried in the order line, highlighter, rectangle, angle, circle marker;
            // each kind is selectable only in Select or its own drawing mode.
            if (hitLine != null && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw)) {
                WallTouchPos hitLocation = hitLine.hitTest(translatedStart, maxDistance, false);
                if (hitLocation == WallTouchPos.Wall) {
                    // neither start- nor endpoint hit, but the line itself, so we will calculate the pseudo-position
                    CGVector hitNormal = MathUtils.CGVectorPerpendicular(hitLine.getNormalizedVector());
                    translatedStart = MathUtils.PointLineLineIntersection(hitLine.getStartPosition(), hitLine.getNormalizedVector(), translatedStart, hitNormal);
                }
                selectLineModel(hitLine);
                // Selecting a line sends command 6 when the last mode is 2, 3, 10 or 4, just as
                // drawing one does.
                if (measurementType == 2 ||
                        measurementType == 3 ||
                        measurementType == 10 ||
                        measurementType == 4) {
                    sendCommandToGLM(6);
                }
            } else if (hitHighlighter != null && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Highlighter)) {
                selectHighlighter(hitHighlighter);
            } else if (hitRect != null && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Rectangle)) {
                SelectedRectModel(hitRect);
                if (measurementType != 2 &&
                        measurementType != 3 &&
                        measurementType != 10) {
                    sendCommandToGLM(2);
                }
            } else if (hitAngelLine != null && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Angle)) {
                // An angle hit on one of its lines sends command 6 for the modes 2, 3, 10 and 4;
                // any other angle hit sends command 4.
                if (hitAngelLine.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO || hitAngelLine.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                    if (measurementType == 2 ||
                            measurementType == 3 ||
                            measurementType == 10 ||
                            measurementType == 4) {
                        sendCommandToGLM(6);
                    }
                } else {
                    sendCommandToGLM(4);
                }
                SelectedAngleModel(hitAngelLine);
            } else if (hitCircleRect != null && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Circle)) {
                hitCircleRect.setSelected(true);
                setSelectedCircleMarkerModel(hitCircleRect);
            } else {
                // A miss clears all shape selections and reports the empty-space tap, which also
                // sends previousMeasurementType back through delegateOnViewTapRelease.
                deselectObjectModels();
                delegateOnViewTapRelease();
            }
        }
    }

    /**
     * Clears the selected fields and the selected flag on every line, highlighter, rectangle,
     * circle marker and angle in the plan, then reports null selections to delegates. The plan
     * must be set because its lists are read without a null check. Notes stay selected.
     */
    public void deselectObjectModels() {
        if (selectedLineModel != null) {
            selectedLineModel.setSelected(false);
        }
        if (selectedHighlighterModel != null) {
            selectedHighlighterModel.setSelected(false);
        }
        if (selectedRectModel != null) {
            selectedRectModel.setSelected(false);
        }
        if (selectedCircleMarkerModel != null) {
            selectedCircleMarkerModel.setSelected(false);
        }
        if (selectedAngleModel != null) {
            selectedAngleModel.setSelected(false);
            // An angle also loses its side selection, so the next tap or drag does not start from
            // a stale point or line choice.
            selectedAngleModel.setSideSelection(AngleTypeSelection.None);
        }
        selectedLineModel = null;
        selectedHighlighterModel = null;
        selectedRectModel = null;
        selectedAngleModel = null;
        selectedCircleMarkerModel = null;
        List<WallLineModel> allWallLines = plan.getAllWallLines();
        for (WallLineModel line : allWallLines) {
            line.setSelected(false);
        }
        List<HighlighterModel> allWallHighlighters = plan.getAllHighlighters();
        for (HighlighterModel line : allWallHighlighters) {
            line.setSelected(false);
        }
        List<WallRectModel> allWallRects = plan.getAllWallRects();
        for (WallRectModel rect : allWallRects) {
            rect.setSelected(false);
        }
        List<WallRectModel> circleMarkerModels = plan.getAllCircleMarkers();
        for (WallRectModel rect : circleMarkerModels) {
            rect.setSelected(false);
        }
        if (plan.getAllWallAngles().size() > 0) {
            List<WallDrawAngleModel> angelModels = plan.getAllWallAngles();
            for (WallDrawAngleModel rect : angelModels) {
                rect.setSelected(false);
            }
        }

        invalidate();
        delegateOnSelectedWallRectChanged(selectedRectModel);
        delegateOnSelectedWallChanged(selectedLineModel);
        delegateOnSelectedWallAngleChanged(selectedAngleModel);
        delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
        delegateOnSelectedCircleMarkerChanged(selectedCircleMarkerModel);
        invalidate();
    }

    /**
     * Moves the selected flag from the old line to the new one and deselects any note; null clears
     * the line selection. Other shape kinds keep their selection. Delegates are told even when the
     * line did not change.
     */
    public void selectLineModel(WallLineModel lineModel) {
        if (selectedLineModel != lineModel) {
            if (selectedLineModel != null) {
                selectedLineModel.setSelected(false);
            }
            selectedLineModel = lineModel;
            if (selectedLineModel != null) {
                selectedLineModel.setSelected(true);
            }

            if (lineModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedWallChanged(selectedLineModel);
    }

    /**
     * Same pattern for highlighters: the flag moves to the new stroke, any note is deselected, and
     * delegates are always told.
     */
    public void selectHighlighter(HighlighterModel highlighterModel) {
        if (selectedHighlighterModel != highlighterModel) {
            if (selectedHighlighterModel != null) {
                selectedHighlighterModel.setSelected(false);
            }
            selectedHighlighterModel = highlighterModel;
            if (selectedHighlighterModel != null) {
                selectedHighlighterModel.setSelected(true);
            }

            if (highlighterModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
    }

    /**
     * Same pattern for rectangles; it also serves circle-less WallRectModel selection from tapping
     * and drawing.
     */
    public void SelectedRectModel(WallRectModel rectModel) {
        if (selectedRectModel != rectModel) {
            if (selectedRectModel != null) {
                selectedRectModel.setSelected(false);
            }
            selectedRectModel = rectModel;
            if (selectedRectModel != null) {
                selectedRectModel.setSelected(true);
            }

            if (rectModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }

        delegateOnSelectedWallRectChanged(selectedRectModel);
    }

    /**
     * Same pattern for circle markers, kept in their own selected field apart from rectangles.
     */
    public void setSelectedCircleMarkerModel(WallRectModel rectModel) {
        if (selectedCircleMarkerModel != rectModel) {
            if (selectedCircleMarkerModel != null) {
                selectedCircleMarkerModel.setSelected(false);
            }
            selectedCircleMarkerModel = rectModel;
            if (selectedCircleMarkerModel != null) {
                selectedCircleMarkerModel.setSelected(true);
            }

            if (rectModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedCircleMarkerChanged(selectedCircleMarkerModel);
    }

    /**
     * Same pattern for angles, going through the base accessors for the selected angle.
     */
    public void SelectedAngleModel(WallDrawAngleModel lineModel) {
        if (getSelectedAngleModel() != lineModel) {
            if (getSelectedAngleModel() != null) {
                getSelectedAngleModel().setSelected(false);
            }
            setSelectedAngleModel(lineModel);
            if (getSelectedAngleModel() != null) {
                getSelectedAngleModel().setSelected(true);
            }

            if (lineModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedWallAngleChanged(getSelectedAngleModel());
    }

    private void delegateOnSelectedWallChanged(WallLineModel lineModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallLineChanged(lineModel);
        }
    }

    private void delegateOnSelectedHighlighterChanged(HighlighterModel highlighterModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedHighlighterChanged(highlighterModel);
        }
    }

    private void delegateOnSelectedWallRectChanged(WallRectModel rectModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallRectChanged(rectModel);
        }
    }

    private void delegateOnSelectedCircleMarkerChanged(WallRectModel rectModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedCircleMarkerChanged(rectModel);
        }
    }

    private void delegateOnSelectedWallAngleChanged(WallDrawAngleModel lineModel) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallAngelChanged(lineModel);
        }
    }

    /**
     * Creates the delegate list and pinch detector before any touch. When the app's Bluetooth
     * manager and its controller exist, it reads the last measurement mode, used as both current
     * and previous mode, and the two reference levels; otherwise they stay 0.
     */
    public void init(Context context) {
        currentColor = WallLineModel.getDefaultWallColor();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        drawPlanViewDelegates = new ArrayList<DrawPlanViewDelegate>();
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        IBTDeviceManager blueTooth = MeasuringMasterApp.getBTDeviceManager(MeasuringMasterApp.getActivity());
        if (blueTooth != null) {
            GLMDeviceController glmController = blueTooth.getGLMDeviceController();
            if (glmController != null) {
                previousMeasurementType = glmController.getLastMeasurementMode();
                measurementType = glmController.getLastMeasurementMode();
                referenceLevel = glmController.getReferenceLevel();
                angleReferenceLevel = glmController.getAngleReference();
            }
        }
    }

    public int getPreviousMeasurementMode() {
        return previousMeasurementType;
    }

    public void setPreviousMeasurementMode(int value) {
        previousMeasurementType = value;
    }

    /**
     * The current mode always updates, but previousMeasurementType follows it only while
     * isSendCommand is false. The mode recorded by sendCommandToGLM therefore survives until
     * setIsSendCommand(false).
     */
    public void setMeasurementMode(int value) {
        if (!isSendCommand) {
            previousMeasurementType = value;
        }

        measurementType = value;
    }

    public void setReferenceLevel(int value) {
        referenceLevel = value;
    }

    public boolean getIsSendCommand() {
        return isSendCommand;
    }

    public void setIsSendCommand(boolean value) {
        isSendCommand = value;
    }

    private void showMagnifierAtPosition(CGPoint position) {
        showMagnifierAtPosition(position.x, position.y, magnifierView, constScreenScale);
    }

    /**
     * Places the magnifier at screen position (x, y) and centres it on (x - dx) / scale +
     * (translatedDragStart - translatedStart) / screenScale, drawn at 1.5 times the zoom. Nothing
     * happens without a magnifier, and it stays hidden on thermal pictures.
     */
    public void showMagnifierAtPosition(float x, float y, GLMMagnifierView magnifierView, float screenScale) {
        if (magnifierView != null) {
            float magnifierScale = getTranslationScale() * 1.5f;
            magnifierView.setPosition(x, y);
            CGSize dragDistance = new CGSize(translatedDragStart.x - translatedStart.x, translatedDragStart.y - translatedStart.y);
            double xValue = ((x - getTranslationDx()) / getTranslationScale()) + dragDistance.getWidth() / screenScale;
            double yValue = ((y - getTranslationDy()) / getTranslationScale()) + dragDistance.getHeight() / screenScale;
            CGPoint magnifierPosition = CGPoint.Make(xValue, yValue);
            magnifierView.setTranslation(screenScale, magnifierScale, -magnifierPosition.x * magnifierScale, -magnifierPosition.y * magnifierScale);
            if (magnifierView != null) {
                if (plan != null && !plan.isThermalPicture()) {
                    magnifierView.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Forwards only real changes to the base class.
     */
    @Override
    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        if (this.wallDrawMode != wallDrawMode) {
            super.setWallDrawMode(wallDrawMode);
        }
    }

    /**
     * Clamps a plan position in place to x in [20, 57700] and y in [20, 40780]; for example (5,
     * 50000) becomes (20, 40780).
     */
    public void verifyPosition(CGPoint positionToCheck) {
        if (positionToCheck.x > 57700.0 || positionToCheck.x < 20.0f || positionToCheck.y > 40780.0 || positionToCheck.y < 20.0f) {
            positionToCheck.x = (float) Math.max(20.0, Math.min(positionToCheck.x, 57700.0));
            positionToCheck.y = (float) Math.max(20.0, Math.min(positionToCheck.y, 40780.0));
        }
    }

    /**
     * Single-axis versions of verifyPosition used while dragging; they return the clamped value
     * instead of changing a point.
     */
    private float verifyPositionX(float positionX) {
        if (positionX > 57700.0 || positionX < 20.0f) {
            return (float) Math.max(20.0, Math.min(positionX, 57700.0));
        }
        return positionX;
    }

    private float verifyPositionY(float positionY) {
        if (positionY > 40780.0 || positionY < 20.0f) {
            return (float) Math.max(20.0, Math.min(positionY, 40780.0));
        }
        return positionY;
    }

    /**
     * A selected text-box note blocks deletion even when shapes are also selected; otherwise any
     * selected note or shape allows it.
     */
    public boolean canDelete() {
        boolean canDelete = false;
        if (selectedNote != null && selectedNote.getNoteType() == NoteType.TextBox) {
            canDelete = false;
        } else {
            canDelete = (selectedLineModel != null || selectedRectModel != null || selectedAngleModel != null || selectedNote != null || selectedHighlighterModel != null || selectedCircleMarkerModel != null);
        }
        return canDelete;
    }

    /**
     * Does nothing when no note is selected; otherwise delegates receive null as the new note and
     * the deselected note as the previous one.
     */
    public void deselectNote() {
        if (selectedNote == null) {
            return;
        }
        NoteModel lastSelectedNote = selectedNote;
        selectedNote = null;
        invalidate();
        delegateOnSelectedNoteChanged(selectedNote, lastSelectedNote);
    }

    /**
     * Besides clearing the selection, resets the connected, highlighted and nearby flags on every
     * line in the plan and on both of its end points.
     */
    public void deselectWallLines() {
        if (selectedLineModel != null) {
            selectedLineModel.setSelected(false);
        }
        selectedLineModel = null;

        if (plan != null) {
            for (WallLineModel lineModel : plan.getAllWallLines()) {
                lineModel.setConnected(false);
                lineModel.getStartPoint().setHighlighted(false);
                lineModel.getStartPoint().setNearby(false);
                lineModel.getEndPoint().setHighlighted(false);
                lineModel.getEndPoint().setNearby(false);
                if (lineModel.isSelected()) {
                    lineModel.setSelected(false);
                }
            }
        }
    }

    /**
     * Clears only the selected highlighter; strokes carry no connected or highlight flags here.
     */
    public void deselectHighlighters() {
        if (selectedHighlighterModel != null) {
            selectedHighlighterModel.setSelected(false);
        }
        selectedHighlighterModel = null;
    }


    /**
     * Clears the selected rectangle and resets the connected, highlighted and nearby flags on
     * every rectangle and all four of its corners.
     */
    public void deselectWallRect() {
        if (selectedRectModel != null) {
            selectedRectModel.setSelected(false);
        }
        selectedRectModel = null;
        if (plan != null) {

            for (WallRectModel rectModel : plan.getAllWallRects()) {
                rectModel.setConnected(false);
                rectModel.getPoint1().setHighlighted(false);
                rectModel.getPoint1().setNearby(false);
                rectModel.getPoint2().setHighlighted(false);
                rectModel.getPoint2().setNearby(false);
                rectModel.getPoint3().setHighlighted(false);
                rectModel.getPoint3().setNearby(false);
                rectModel.getPoint4().setHighlighted(false);
                rectModel.getPoint4().setNearby(false);
                if (rectModel.isSelected()) {
                    rectModel.setSelected(false);
                }
            }
        }
    }

    /**
     * Same reset as deselectWallRect, applied to the plan's circle markers.
     */
    public void deselectCirlceMarker() {
        if (selectedCircleMarkerModel != null) {
            selectedCircleMarkerModel.setSelected(false);
        }
        selectedCircleMarkerModel = null;
        if (plan != null) {
            for (WallRectModel rectModel : plan.getAllCircleMarkers()) {
                rectModel.setConnected(false);
                rectModel.getPoint1().setHighlighted(false);
                rectModel.getPoint1().setNearby(false);
                rectModel.getPoint2().setHighlighted(false);
                rectModel.getPoint2().setNearby(false);
                rectModel.getPoint3().setHighlighted(false);
                rectModel.getPoint3().setNearby(false);
                rectModel.getPoint4().setHighlighted(false);
                rectModel.getPoint4().setNearby(false);
                if (rectModel.isSelected()) {
                    rectModel.setSelected(false);
                }
            }
        }
    }

    /**
     * Same reset for every angle in the plan and its three points.
     */
    public void deselectWallAngle() {
        if (selectedAngleModel != null) {
            selectedAngleModel.setSelected(false);
        }
        selectedAngleModel = null;
        if (plan != null) {
            for (WallDrawAngleModel rectModel : plan.getAllWallAngles()) {
                rectModel.setConnected(false);
                rectModel.getPoint1().setHighlighted(false);
                rectModel.getPoint1().setNearby(false);
                rectModel.getPoint2().setHighlighted(false);
                rectModel.getPoint2().setNearby(false);
                rectModel.getPoint3().setHighlighted(false);
                rectModel.getPoint3().setNearby(false);

                if (rectModel.isSelected()) {
                    rectModel.setSelected(false);
                }
            }
        }
    }

    /**
     * Marks that a command was sent and records the current mode as the previous one, then sends
     * the command with the stored reference levels. setMeasurementMode then leaves
     * previousMeasurementType alone until setIsSendCommand(false).
     */
    private void sendCommandToGLM(int command) {
        setIsSendCommand(true);
        setPreviousMeasurementMode(measurementType);
        RemoteControlCommandsUtils.sendCommand(MeasuringMasterApp.getActivity(),
                1, true,
                false, command, referenceLevel, angleReferenceLevel);

    }

    /**
     * Callbacks for selection changes, scrolling and drag progress, registered through
     * addDrawPlanViewDelegate; selection callbacks receive null when the selection is cleared.
     */
    public interface DrawPlanViewDelegate {

        /**
         * Receives the new note, null when deselected, and the note that was selected before.
         */
        void onSelectedNoteChanged(NoteModel currentNote, NoteModel previousNote);

        void onSelectedWallLineChanged(WallLineModel lineModel);

        void onSelectedHighlighterChanged(HighlighterModel hilighterModel);

        void onSelectedCircleMarkerChanged(WallRectModel rectModel);

        void onSelectedWallRectChanged(WallRectModel rectModel);

        void onSelectedWallAngelChanged(WallDrawAngleModel angleModel);

        void onDraftActivationChanged(boolean isActive);

        void setPlanActionMode(PlanActionMode planActionMode);

        void setActionMode(PlanActionMode actionMode);

        void doScrolling(float scale);

        void endScrolling(float scale);

        void gtcZoomInOut(float scale, float viewX, float viewY);

        void onViewSpaceTapRelease();

        /**
         * Receives true when a draw or drag gesture starts and false when it ends.
         */
        void onUserTouchEnable(boolean status);

        void onDragging();

        void onDragStarted();

        void onDragEnded();
    }

    /**
     * Pinch zoom that keeps the content under the focus point in place and clamps the zoom to
     * [MIN_ZOOM_SCALE, MAX_ZOOM_SCALE].
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public static final float MIN_ZOOM_SCALE = 1.0f;
        public static final float MAX_ZOOM_SCALE = 3.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The focus is converted to content coordinates at the old scale, and the translation
            // moves by that amount times the zoom change, so dx' = fx - (fx - dx) * new / old.
            // With dx 0, focus 100, scale 1 and factor 1.5, dx' is -50, and content point 100 is
            // drawn again at 100 * 1.5 - 50 = 100.
            float oldScale = getTranslationScale();
            float previousFocusX = (getTranslationDx() - detector.getFocusX()) / oldScale;
            float previousFocusY = (getTranslationDy() - detector.getFocusY()) / oldScale;
            float gTCScale = detector.getScaleFactor() * oldScale;
            float gTCDZoomFactor = gTCScale - oldScale;
            float translationX = getTranslationDx() + previousFocusX * gTCDZoomFactor;
            float translationY = getTranslationDy() + previousFocusY * gTCDZoomFactor;
            float scale = Math.max(MIN_ZOOM_SCALE, Math.min(gTCScale, MAX_ZOOM_SCALE));
            // The translation and the delegates are updated only when the clamped scale differs
            // from the current one, so pinching further at a limit changes nothing. Returning true
            // makes the detector measure the next factor from this event.
            if (oldScale != scale) {
                setTranslation(scale, translationX, translationY);
                delegateDoScrolling(scale);
            }
            return true;
        }
    }
}
