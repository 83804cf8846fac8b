/*
 * Manages the popovers, popups and total-surface label drawn over a plan view. setPlan builds
 * fresh popovers in init. The selection setters record the chosen wall, note, measure line, plan
 * object or wall angle and then call showOrHidePopover. That method hides every popover that does
 * not fit the current selection and action mode, binds the selection to the matching popover, and
 * places it through showPopoverAtCenterPoint. Positions map plan coordinates to screen pixels
 * using the state stored by setTranslation. Events from the child menus and popups are passed on
 * to the PlanPopupLayerDelegate. Most methods need setPlan to have run first, because the popovers
 * and child views are only assigned in init.
 */
package com.bosch.measuringmaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.RoomModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.popover.MenuLengthView;
import com.bosch.measuringmaster.ui.popover.MenuMeasureLineView;
import com.bosch.measuringmaster.ui.popover.MenuObjectDimensionView;
import com.bosch.measuringmaster.ui.popover.MenuPopover;
import com.bosch.measuringmaster.ui.popover.MenuSelectColorView;
import com.bosch.measuringmaster.ui.popover.MenuSelectWallSideView;
import com.bosch.measuringmaster.ui.popover.MenuThicknessView;
import com.bosch.measuringmaster.ui.popover.NotePopover;
import com.bosch.measuringmaster.ui.popover.TitlePopover;
import com.bosch.measuringmaster.ui.popover.WallAnglePopover;
import com.bosch.measuringmaster.ui.popup.PlanDraftPopup;
import com.bosch.measuringmaster.ui.popup.PlanNavigatorPopup;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Objects;
import com.bosch.measuringmaster.utils.PlanUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the delegate or listener for its own menus, the navigator and draft popups, the soft
 * keyboard, settings changes and audio note edits. It passes most of these events on to
 * planPopupLayerDelegate.
 */
public class PlanPopupLayerView extends FrameLayout implements
        MenuMeasureLineView.MenuMeasureLineDelegate,
        MenuLengthView.MenuLengthDelegate,
        MenuSelectWallSideView.MenuSelectWallSideDelegate,
        PlanNavigatorPopup.NavigatorHandler,
        PlanDraftPopup.OnDraftImageListener,
        AbstractBaseActivity.OnSoftKeyboardListener,
        AppSettings.OnSettingsChangedListener,
        NotePopover.AudioNoteModified {

    /**
     * Receives the events this layer forwards: navigator drags, draft image and visibility
     * changes, the wall side choice, measure length toggles and which undo manager to use while a
     * note popover is open.
     */
    public interface PlanPopupLayerDelegate {
        void hideMenuMeasureLine();

        void onColorChanged(int color);

        void onDoNavigatorMove(CGSize move);

        void onDraftActivationChanged(boolean state);

        void onDraftVisibilityChanged(float alpha);

        void onEndNavigatorMove(CGSize move);

        void onImportDraftImage(Uri imageUri, float scale);

        void onMeasureLengthChanged(boolean isLength);

        /**
         * Receives the plan's note undo manager when a note popover is shown, and the plan's
         * general undo manager when it is hidden.
         */
        void onNotePopupShowOrHide(UndoManager undoManager);

        void onStartNavigatorMove();

        void onWallSideSelected(WallSideSelection wallSideSelection);
    }

    /**
     * Together with measureMode and the selected models, decides which popover may be visible.
     * Change it only through setActionMode so the label and popovers are refreshed.
     */
    private PlanActionMode actionMode;
    private AppSettings appSettings;
    /**
     * Divisor in the plan-to-screen mapping; init sets it to 15.
     */
    private float constScreenScale;
    private TitlePopover measureLinePopover;
    /**
     * Wall menu popover used in Select mode; init replaces it on every setPlan.
     */
    private MenuPopover selectedPopover;
    private PlanModel plan;
    private PlanDraftPopup planDraftPopup;
    private PlanNavigatorPopup navigatorPopup;
    private PlanObjectModel selectedPlanObject;
    private MenuPopover planObjectPopover;
    private PlanPopupLayerDelegate planPopupLayerDelegate;
    /**
     * Wall popover used in Measure mode; its menu view is built with the measure flag set.
     */
    private TitlePopover measurePopover;
    private WallModel selectedWall;
    private NoteModel selectedNote;
    private NotePopover notePopover;
    private MeasureLineModel selectedMeasureLine;
    private WallAngleModel selectedWallAngle;

    private TitlePopover anglePopover;

    private TextView totalSurfaceLabel;

    private MeasureMode measureMode;

    /**
     * Screen x = planX * translationScale / constScreenScale + translationDx, and the same for y.
     * For example, plan x 300 with scale 1, constScreenScale 15 and dx 20 gives 300 / 15 + 20 = 40
     * px.
     */
    private float translationDx;
    private float translationDy;
    private float translationScale;

    public PlanPopupLayerView(Context context) {
        super(context);
    }

    public PlanPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanPopupLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * getter for PlanDraftPopup
     *
     * @return planDraftPopup
     */
    public PlanDraftPopup getPlanDraftPopup() {
        return planDraftPopup;
    }

    /**
     * Does nothing until init has found the label. The label is visible only in Measure mode with
     * Area measuring. It then shows the sum of detected room surfaces, leaving out rooms for which
     * PlanUtils.checkIfWallBracketsPresent reports true for the room's walls.
     */
    public void calculateTotalSurface() {
        if (totalSurfaceLabel != null) {
            if (actionMode != PlanActionMode.Measure || measureMode != MeasureMode.Area) {
                totalSurfaceLabel.setVisibility(View.GONE);
                return;
            }
            totalSurfaceLabel.setVisibility(View.VISIBLE);

            double totalSurface = 0;
            List<RoomModel> roomModelList = plan.getAllDetectedRooms();
            if (roomModelList != null) {
                for (RoomModel roomModel : roomModelList) {
                    // Gathers the wall ids touching every corner of the room. The set drops walls
                    // that are shared by two corners.
                    Set<String> wallIds = new HashSet<String>();
                    for (PointModel point : roomModel.getPoints()) {
                        wallIds.addAll(point.getWallIdentifiers());
                    }
                    if (!PlanUtils.checkIfWallBracketsPresent(wallIds, plan)) {
                        totalSurface += roomModel.getSurface();
                    }
                }
            }

            // A zero total hides the label again, but its text is still rewritten below.
            if (totalSurface == 0) {
                totalSurfaceLabel.setVisibility(View.GONE);
            }

            if (appSettings != null) {
                // The raw surface is multiplied by the unit factor before formatting. The true
                // flag is passed to the settings formatter.
                String formatedUnit = appSettings.getFormattedUnitValue((totalSurface * appSettings.getUnit().getFactor()), true, false);
                String st;
                String ss;
                st = appSettings.getUnit().getShortName(null);
                // For the Taiwanese foot unit, the unit text inside the formatted value is
                // replaced by a dedicated area symbol. Every other unit just gets ² appended.
                if (st.equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                    ss = formatedUnit.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                } else {
                    ss = formatedUnit + "²";
                }
                totalSurfaceLabel.setText(String.format("%s: %s", new Object[]{getContext().getString(R.string.total_surface), ss}));
            }

        }
    }

    /**
     * Forwards the navigator's current move offset while dragging. The delegate gets start, then
     * repeated moves, then end with the final offset.
     */
    public void dragNavigator() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onDoNavigatorMove(navigatorPopup.getMove());
        }
    }

    public void dragNavigatorEnd() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onEndNavigatorMove(navigatorPopup.getMove());
        }
    }

    public void dragNavigatorStart() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onStartNavigatorMove();
        }
    }

    /**
     * The note popover also acts as the activity's image importer. This is null before init.
     */
    public AbstractBaseActivity.ImageImporter getImageImporter() {
        return notePopover;
    }

    /**
     * Hides every popover and the navigator, then clears all five selections without calling
     * showOrHidePopover. The next setter therefore starts from nothing selected.
     */
    public void hideAllPopups() {
        if (selectedPopover != null) {
            selectedPopover.hidePopup();
        }
        if (measurePopover != null) {
            measurePopover.hidePopup();
        }
        if (measureLinePopover != null) {
            measureLinePopover.hidePopup();
        }
        if (anglePopover != null) {
            anglePopover.hidePopup();
        }
        if (notePopover != null) {
            notePopover.hidePopup();
            // Hiding a note popover restores the plan's general undo manager in the delegate. Note
            // undo registration is re-enabled as well.
            enableDisableNoteUndo(plan.getUndoManager());
        }
        if (planObjectPopover != null) {
            planObjectPopover.hidePopup();
        }
        if (navigatorPopup != null) {
            navigatorPopup.showPopup(false);
        }
        this.selectedWall = null;
        this.selectedNote = null;
        this.selectedMeasureLine = null;
        this.selectedWallAngle = null;
        this.selectedPlanObject = null;
    }

    /**
     * Unlike hideAllPopups, this touches the plan even when notePopover is null, so a plan must
     * already be set.
     */
    public void hideNotePopups() {
        if (notePopover != null) {
            notePopover.hidePopup();
        }
        enableDisableNoteUndo(plan.getUndoManager());
        this.selectedNote = null;
    }

    /**
     * navigatorPopup is looked up in init, so this needs setPlan to have run.
     */
    public void hideNavigatorPopup() {
        navigatorPopup.showPopup(false);
    }

    public void invalidateMeasureLinePopover() {
    }

    public void invalidateNavigatorPopup() {
        navigatorPopup.invalidate();
    }

    public void invalidateSelectedPopover() {
        selectedPopover.invalidate();
    }

    /**
     * Both visibility checks need init to have found the draft and navigator popups; only the note
     * check is null-guarded.
     */
    public boolean isDraftPopupVisible() {
        return planDraftPopup.isVisible();
    }

    public boolean isNavigatorPopupVisible() {
        return navigatorPopup.isVisible();
    }

    public boolean isNotePopupVisible() {
        if (notePopover != null) {
            return notePopover.isVisible();
        }

        return false;
    }

    /**
     * Forwarded without a null check, so the delegate must be set before the draft popup reports
     * anything.
     */
    public void onDraftActivationChanged(boolean state) {
        planPopupLayerDelegate.onDraftActivationChanged(state);
    }

    /**
     * A null uri means the draft was removed, so the stored draft file is deleted. Otherwise the
     * image is attached to the plan. In both cases the delegate gets the uri and scale.
     */
    public void onDraftImageChanged(Uri imageUri, float scale) {
        if (imageUri != null) {
            plan.setDraftImage(getContext(), imageUri);
        } else {
            plan.deleteDraftImageFile();
        }
        planPopupLayerDelegate.onImportDraftImage(imageUri, scale);
    }

    /**
     * The alpha is stored on the plan and also passed to the delegate so it can redraw.
     */
    public void onDraftVisibilityChanged(float alpha) {
        plan.setDraftVisibility(alpha);
        planPopupLayerDelegate.onDraftVisibilityChanged(alpha);
    }

    public void onMeasureLengthChanged(boolean isLength) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onMeasureLengthChanged(isLength);
        }
        // With canBeHidden true, this only moves a popover that is already visible after the
        // switch.
        showPopoverAtCenterPoint(true, true);
    }

    public void onSelectWallSide(WallSideSelection selection) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onWallSideSelected(selection);
        }
    }

    /**
     * A unit change reformats the total surface label.
     */
    public void onSettingsChanged(AppSettings settings) {
        calculateTotalSurface();
    }

    /**
     * When the keyboard closes while the note popover is open, focus is cleared from its editor.
     * Requires init, because notePopover is not null-checked.
     */
    public void onSofKeyboardChanged(boolean visible) {
        if (!visible && notePopover.isVisible()) {
            notePopover.clearFocus();
        }
    }

    /**
     * Only a real change triggers the refresh. Setting the same mode again leaves the popovers as
     * they are.
     */
    public void setActionMode(PlanActionMode actionMode) {
        if (this.actionMode != actionMode) {
            this.actionMode = actionMode;
            calculateTotalSurface();
            showOrHidePopover();
        }
    }

    public void setDraftImage(Uri imageUri) {
        if (planDraftPopup != null) {
            planDraftPopup.setDraftImage(imageUri);
        }
    }

    public boolean getDraftActiveState() {
        return planDraftPopup.isActivated();
    }

    public void setMeasureMode(MeasureMode measureMode) {
        if (this.measureMode != measureMode) {
            this.measureMode = measureMode;
            calculateTotalSurface();
            showOrHidePopover();
        }
    }

    /**
     * Defaults commit to false, so the value is written without auto-commit.
     */
    public void setMeasureValue(float value, int controlTag) {
        setMeasureValue(value, false, controlTag);
    }

    /**
     * Sends an incoming value to the first visible popover, in this order: wall menu, wall
     * measure, plan object, measure line, angle. At most one popover receives it. editTextId picks
     * the field inside that popover. All five popovers must exist, so init must have run.
     */
    public void setMeasureValue(float value, boolean commit, int editTextId) {
        if (getSelectedPopover().isVisible()) {
            getSelectedPopover().setAutoCommit(commit);
            getSelectedPopover().setMeasureValue(value, editTextId);
        } else if (measurePopover.isVisible()) {
            measurePopover.setAutoCommit(commit);
            measurePopover.setMeasureValue(value, editTextId);
        } else if (planObjectPopover.isVisible()) {
            planObjectPopover.setAutoCommit(commit);
            planObjectPopover.setMeasureValue(value, editTextId);
        } else if (measureLinePopover.isVisible()) {
            measureLinePopover.setAutoCommit(commit);
            measureLinePopover.setMeasureValue(value, editTextId);
        } else if (anglePopover.isVisible()) {
            anglePopover.setAutoCommit(commit);
            anglePopover.setMeasureValue(value, editTextId);
        }
    }

    /**
     * Old popovers are hidden and selections cleared before init replaces them, so no popover from
     * the previous plan stays on screen. With canBeHidden true, the final call only moves popovers
     * that are already visible.
     */
    public void setPlan(PlanModel plan2) {
        hideAllPopups();
        init(getContext(), plan2);
        showPopoverAtCenterPoint(true, true);
    }

    public void setPlanPopupLayerDelegate(PlanPopupLayerDelegate planPopupLayerDelegate) {
        this.planPopupLayerDelegate = planPopupLayerDelegate;
    }

    /**
     * A second selection of the same line closes its popover. The visible state is sampled before
     * showOrHidePopover, which rebinds and reshows, and then the popover is hidden again. A
     * different line only flags the popover with setFixedCenter(true).
     */
    public void setSelectedMeasureLine(MeasureLineModel measureLine) {
        int setposition = 0;

        if (this.selectedMeasureLine != measureLine) {
            this.selectedMeasureLine = measureLine;
            this.measureLinePopover.setFixedCenter(true);
        }

        if (this.selectedMeasureLine != null && measureLinePopover.getSelectedMeasureLine() == this.selectedMeasureLine && this.measureLinePopover.isVisible()) {
            setposition = 1;
        }

        showOrHidePopover();

        if (setposition == 1) {
            measureLinePopover.hidePopup();
        }
    }

    /**
     * Same toggle as for measure lines. Closing the note popover also hands the general undo
     * manager back to the delegate.
     */
    public void setSelectedNote(NoteModel note) {
        int setposition = 0;
        if (selectedNote != note) {
            selectedNote = note;
            notePopover.setFixedCenter(true);
        }
        if (selectedNote != null && notePopover.getSelectedNote() == selectedNote && this.notePopover.isVisible()) {
            setposition = 1;

        }


        showOrHidePopover();

        if (setposition == 1) {
            notePopover.hidePopup();
            enableDisableNoteUndo(plan.getUndoManager());
        }

    }

    /**
     * Same toggle as for measure lines, applied to the plan object popover.
     */
    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        int setposition = 0;
        if (this.selectedPlanObject != selectedPlanObject) {
            this.selectedPlanObject = selectedPlanObject;

            this.planObjectPopover.setFixedCenter(true);
        }

        if (this.selectedPlanObject != null && planObjectPopover.getSelectedPlanObject() == this.selectedPlanObject && this.planObjectPopover.isVisible()) {
            setposition = 1;
        }


        showOrHidePopover();

        if (setposition == 1) {
            planObjectPopover.hidePopup();
        }


    }

    /**
     * Bypasses showOrHidePopover and shows or hides the angle popover directly. Objects.equals
     * handles a null on either side. For example, text position (150, 75) with scale 2,
     * constScreenScale 15 and offset (10, 10) is shown at (30, 20).
     */
    public void setSelectedWallAngle(WallAngleModel selectedWallAngle) {
        if (this.selectedWallAngle != selectedWallAngle) {
            this.selectedWallAngle = selectedWallAngle;
        }
        if (!Objects.equals(anglePopover.getSelectedWallAngle(), this.selectedWallAngle)) {
            anglePopover.setFixedCenter(true);
        }
        anglePopover.setSelectedWallAngle(this.selectedWallAngle);
        if (this.selectedWallAngle == null) {
            anglePopover.hidePopup();
        } else {
            CGPoint centerPoint = this.selectedWallAngle.getTextPos();
            int cx = (int) (((centerPoint.x * this.translationScale) / this.constScreenScale) + this.translationDx);
            int cy = (int) (((centerPoint.y * this.translationScale) / this.constScreenScale) + this.translationDy);
            anglePopover.showPopupAtPosition(cx, cy);
        }
    }

    /**
     * Updates the navigator's focus rectangle and moves any visible popover so it follows panning
     * and zooming.
     */
    public void setTranslation(float constScreenScale2, float scale, float dx, float dy) {
        this.constScreenScale = constScreenScale2;
        this.translationScale = scale;
        this.translationDx = dx;
        this.translationDy = dy;
        setFocusRect();
        showPopoverAtCenterPoint(true, true);
    }

    /**
     * Reads the wall menu page; needs init to have created the wall menu.
     */
    public int getMenuItemPosition() {
        return this.selectedPopover.getSelectedItemPosition();
    }

    /**
     * Only acts when show is true; false leaves the popup unchanged. The listener is attached
     * before showing, and orientation and plan are set after.
     */
    public void showDraftPopup(boolean show, int orientation, boolean animated) {
        if (show && planDraftPopup != null) {
            this.planDraftPopup.setOnDraftImageListener(this);
            this.planDraftPopup.showPopup(show, animated);
            this.planDraftPopup.setOrientation(orientation);
            this.planDraftPopup.setPlan(plan);
        }
    }

    public void showNavigatorPopup(boolean show) {
        if (show) {
            // The focus rectangle is recomputed 50 ms later through a Handler on the calling
            // thread's looper. setFocusRect therefore reads the view size at that later time.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    PlanPopupLayerView.this.setFocusRect();
                }
            }, 50);
        }
        navigatorPopup.showPopup(show);
    }

    /**
     * Does nothing unless autoCommit is true. The first non-null selection wins, checked as wall,
     * note, plan object, then angle and measure line. With canBeHidden true, a popover that is
     * hidden stays hidden. With false, it is shown at the mapped position.
     */
    public void showPopoverAtCenterPoint(boolean canBeHidden, boolean autoCommit) {
        int y;
        int x;
        if (autoCommit) {
            if (this.selectedWall != null) {
                // when hiding is allowed, only reposition a wall popover that is already shown
                if (canBeHidden && !getSelectedPopover().isVisible() && !measurePopover.isVisible()) {
                    return;
                }
                CGPoint centerPoint = this.selectedWall.getCenterPoint();
                x = (int) (((centerPoint.x * this.translationScale) / this.constScreenScale) + this.translationDx);
                y = (int) (((centerPoint.y * this.translationScale) / this.constScreenScale) + this.translationDy);
                // The same wall uses the menu popover in Select mode and the measure popover in
                // Measure mode. Other modes show nothing.
                if (this.actionMode == PlanActionMode.Select) {
                    this.getSelectedPopover().showPopupAtPosition(x, y);
                } else if (this.actionMode == PlanActionMode.Measure) {
                    this.measurePopover.showPopupAtPosition(x, y);
                }
            } else if (this.selectedNote != null) {
                if (canBeHidden && !this.notePopover.isVisible()) {
                    return;
                }
                CGPoint centerPoint2 = this.selectedNote.getPosition().copy();
                x = (int) (((centerPoint2.x * this.translationScale) / this.constScreenScale) + this.translationDx);
                y = (int) (((centerPoint2.y * this.translationScale) / this.constScreenScale) + this.translationDy);
                // Text box notes never get a popover, and neither do modes other than Note and
                // Select. The position is computed before this check but not used.
                if (!((this.actionMode == PlanActionMode.Note || this.actionMode == PlanActionMode.Select) && !this.selectedNote.getNoteType().equals(NoteType.TextBox))) {
                    return;
                }
                this.notePopover.refreshAudioIcon();
                this.notePopover.showPopupAtPosition(x, y);
                // While the note popover is open, the delegate works with the plan's note undo
                // manager.
                enableDisableNoteUndo(this.plan.getNoteUndoManager());
            } else if (this.selectedPlanObject != null) {
                if (canBeHidden && !this.planObjectPopover.isVisible()) {
                    return;
                }
                CGPoint centerPoint3 = this.selectedPlanObject.getPosition().copy();
                x = (int) (((centerPoint3.x * this.translationScale) / this.constScreenScale) + this.translationDx);
                y = (int) (((centerPoint3.y * this.translationScale) / this.constScreenScale) + this.translationDy);
                if (this.actionMode == PlanActionMode.Select) {
                    this.planObjectPopover.showPopupAtPosition(x, y);
                }
            } else if (this.actionMode == PlanActionMode.Measure && this.measureMode == MeasureMode.Angle && this.anglePopover.isVisible()) {
                CGPoint centerPoint4 = this.anglePopover.getSelectedWallAngle().getTextPos();
                x = (int) (((centerPoint4.x * this.translationScale) / this.constScreenScale) + this.translationDx);
                y = (int) (((centerPoint4.y * this.translationScale) / this.constScreenScale) + this.translationDy);
                this.anglePopover.showPopupAtPosition(x, y);
            } else if (this.selectedMeasureLine != null && this.actionMode == PlanActionMode.Measure && this.measureMode == MeasureMode.Point2Point && (this.measureLinePopover.isVisible() || !canBeHidden)) {
                CGPoint centerPoint5 = this.measureLinePopover.getSelectedMeasureLine().getCenterPoint();
                x = (int) (((centerPoint5.x * this.translationScale) / this.constScreenScale) + this.translationDx);
                y = (int) (((centerPoint5.y * this.translationScale) / this.constScreenScale) + this.translationDy);
                this.measureLinePopover.showPopupAtPosition(x, y);
            }
        }
    }

    /**
     * Creates every popover fresh, so earlier instances are dropped. Quick sketch plans get a wall
     * menu with only the length page, built with the quick sketch flag. Full plans also get
     * thickness, wall side and color pages.
     */
    private void init(Context context, PlanModel plan2) {
        this.plan = plan2;
        if (!this.plan.isQuickSketch()) {
            setSelectedPopover(new MenuPopover(this, R.string.wall, new MenuLengthView(context, this.plan, this, false, false), new MenuThicknessView(context), new MenuSelectWallSideView(context, this), new MenuSelectColorView(context)));
        } else {
            setSelectedPopover(new MenuPopover(this, R.string.wall, new MenuLengthView(context, this.plan, this, true, false)));
        }
        this.planObjectPopover = new MenuPopover(this, R.string.stairs, new MenuObjectDimensionView(context));
        this.measurePopover = new TitlePopover(this, R.string.measurement, new MenuLengthView(context, this.plan, this, plan2.isQuickSketch(), true));
        this.measureLinePopover = new TitlePopover(this, R.string.measurement, new MenuMeasureLineView(this, context));
        this.anglePopover = new TitlePopover(this, R.string.angle, new WallAnglePopover(this, context));
        this.notePopover = new NotePopover(this);
        notePopover.setListener(this);

        // The layout must contain the navigator, draft popup and total surface label with these
        // ids; they are found as children of this view.
        this.navigatorPopup = (PlanNavigatorPopup) findViewById(R.id.plan_navigator_popup);
        this.navigatorPopup.initWithPlan(this.plan);
        this.navigatorPopup.setNavigatorHandler(this);
        this.planDraftPopup = (PlanDraftPopup) findViewById(R.id.plan_draft_popup);

        this.totalSurfaceLabel = (TextView) findViewById(R.id.label_total_surface);

        // The first mapping uses the plan's zoom and its negated content offset. An offset of (40,
        // 0) gives dx -40.
        setTranslation(15.0f, this.plan.getZoomScale(), -this.plan.getContentOffset().x, -this.plan.getContentOffset().y);
        // Settings are read only from an Activity context. Otherwise appSettings stays null and
        // the surface text is never set.
        if (context instanceof Activity) {
            this.appSettings = MeasuringMasterApp.getSettingsManager((Activity) context).getAppSettings();
        }
    }

    /**
     * Sends the navigator the visible plan region in plan units: origin is the negated offset
     * divided by scale, and size is the view size divided by scale. At rotation 90 or -90, width
     * and height are swapped; at 0 or 180, they are not. Any other angle sends nothing. Example:
     * scale 30 / 15 = 2, dx -100 and width 1080 give x 50 and width 540.
     */
    private void setFocusRect() {
        float width = (float) getWidth();
        float height = (float) getHeight();
        float scale = this.translationScale / this.constScreenScale;
        if (navigatorPopup != null) {
            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                navigatorPopup.setFocusRect((-this.translationDx) / scale, (-this.translationDy) / scale, width / scale, height / scale);
            }
            if (!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                navigatorPopup.setFocusRect((-this.translationDx) / scale, (-this.translationDy) / scale, height / scale, width / scale);
            }
            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                navigatorPopup.setFocusRect((-this.translationDx) / scale, (-this.translationDy) / scale, height / scale, width / scale);
            }
            if (DeviceUtils.isLandscape(getContext()) || !(DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                return;
            }
            navigatorPopup.setFocusRect((-this.translationDx) / scale, (-this.translationDy) / scale, width / scale, height / scale);
            return;
        }
    }

    /**
     * Hides first and binds second. Each popover whose selection is null or whose mode does not
     * fit is hidden, and the angle popover is always hidden. Then at most one popover is rebound
     * to the current selection, and the position call runs with canBeHidden false so that popover
     * becomes visible.
     */
    private void showOrHidePopover() {
        if ((this.selectedWall == null || this.actionMode != PlanActionMode.Select) && getSelectedPopover() != null) {
            getSelectedPopover().hidePopup();
        }
        if ((this.selectedWall == null || this.actionMode != PlanActionMode.Measure) && this.measurePopover != null) {
            this.measurePopover.hidePopup();
        }
        if ((this.selectedNote == null || !(this.actionMode == PlanActionMode.Note || this.actionMode == PlanActionMode.Select)) && this.notePopover != null) {
            this.notePopover.hidePopup();
            enableDisableNoteUndo(this.plan.getUndoManager());
        }
        if ((this.selectedPlanObject == null || this.actionMode != PlanActionMode.Select) && this.planObjectPopover != null) {
            this.planObjectPopover.hidePopup();
        }
        if (this.selectedMeasureLine == null && this.measureLinePopover != null) {
            this.measureLinePopover.hidePopup();
        }
        if (this.anglePopover != null) {
            this.anglePopover.hidePopup();
        }
        // The else branch runs only in Select mode when the wall menu holds a different wall. That
        // wall menu is then rebound before the final show.
        if (this.actionMode != PlanActionMode.Select || getSelectedPopover() == null || getSelectedPopover().getSelectedWall() == this.selectedWall) {
            if (this.actionMode == PlanActionMode.Measure && this.measurePopover != null && this.measurePopover.getSelectedWall() != this.selectedWall) {
                this.measurePopover.setSelectedWall(this.selectedWall);
                showPopoverAtCenterPoint(false, true);
                return;
            } else if (this.actionMode == PlanActionMode.Measure && this.measureMode == MeasureMode.Point2Point && this.measureLinePopover != null && this.measureLinePopover.getSelectedMeasureLine() != this.selectedMeasureLine) {
                this.measureLinePopover.setSelectedMeasureLine(this.selectedMeasureLine);
                showPopoverAtCenterPoint(false, true);
                return;
            } else if ((this.actionMode != PlanActionMode.Note && this.actionMode != PlanActionMode.Select) || this.notePopover == null || this.notePopover.getSelectedNote() == this.selectedNote) {
                if (this.actionMode == PlanActionMode.Select && this.planObjectPopover != null && this.planObjectPopover.getSelectedPlanObject() != this.selectedPlanObject) {
                    this.planObjectPopover.setSelectedPlanObject(this.selectedPlanObject);
                }
            } else {
                this.notePopover.setSelectedNote(this.selectedNote);
                showPopoverAtCenterPoint(false, true);
                return;
            }
        } else {
            getSelectedPopover().setSelectedWall(this.selectedWall);
        }
        showPopoverAtCenterPoint(false, true);
    }

    public MenuPopover getSelectedPopover() {
        return selectedPopover;
    }

    public TitlePopover getMeasureLinePopover() {
        return measureLinePopover;
    }

    public TitlePopover getAnglePopover() {
        return anglePopover;
    }

    public MenuPopover getPlanObjectPopover() {
        return planObjectPopover;
    }

    public TitlePopover getMeasurePopover() {
        return measurePopover;
    }

    /**
     * Replaces the wall menu. The popover's selected wall and page are whatever the new instance
     * holds.
     */
    public void setSelectedPopover(MenuPopover selectedPopover) {
        this.selectedPopover = selectedPopover;
    }

    /**
     * Null-safe, so it can run before init.
     */
    public void setMenuPopoverSelectedItemPosition(int menuItemPosition) {
        if (selectedPopover != null) {
            this.selectedPopover.setSelectedItemPosition(menuItemPosition);
        }
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }

    /**
     * A new wall resets the menu to its first page, invalidates the navigator and flags both wall
     * popovers with setFixedCenter(true). Selecting the wall again while its popover is open
     * closes it. The wall menu is checked first, then the measure popover, and at most one is
     * hidden.
     */
    public void setSelectedWall(WallModel selectedWall) {
        int setposition = 0;
        int measureLength = 0;
        if (this.selectedWall != selectedWall) {
            this.selectedWall = selectedWall;
            setMenuPopoverSelectedItemPosition(0);
            invalidateNavigatorPopup();
            getSelectedPopover().setFixedCenter(true);
            this.measurePopover.setFixedCenter(true);
        }
        if (this.selectedWall != null && getSelectedPopover().getSelectedWall() == this.selectedWall && getSelectedPopover().isVisible()) {
            setposition = 1;
        }
        if (this.selectedWall != null && this.measurePopover.getSelectedWall() == this.selectedWall && this.measurePopover.isVisible()) {
            measureLength = 1;
        }
        showOrHidePopover();
        if (setposition != 0) {
            getSelectedPopover().hidePopup();
        } else if (measureLength != 0) {
            this.measurePopover.hidePopup();
        }
    }

    /**
     * Registers only if appSettings is already set, which happens in init. A view attached before
     * setPlan is not registered by this call.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.appSettings != null) {
            this.appSettings.addOnSettingsChangedListener(this);
        }
    }

    /**
     * Unregisters before the view is detached, so settings changes stop reaching this view.
     */
    protected void onDetachedFromWindow() {
        if (this.appSettings != null) {
            this.appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    public NotePopover getNotePopover() {
        return notePopover;
    }

    /**
     * Any audio note change marks the plan as modified.
     */
    @Override
    public void onAudioNoteModified() {
        if (plan != null) {
            plan.setModified(true);
        }
    }

    /**
     * Always re-enables registration on the note undo manager, then tells the delegate which
     * manager to use. Requires a non-null plan.
     */
    private void enableDisableNoteUndo(UndoManager undoManager) {
        plan.getNoteUndoManager().enableUndoRegistration();
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onNotePopupShowOrHide(undoManager);
        }
    }

    /**
     * Passes the measure line menu's hide request to the delegate; nothing happens without one.
     */
    @Override
    public void hideMenuMeasureLine() {

        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.hideMenuMeasureLine();
        }
    }

}
