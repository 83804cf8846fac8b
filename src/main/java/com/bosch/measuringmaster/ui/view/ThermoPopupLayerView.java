/*
 * Manages three popovers over a thermal image plan: a measurement and picture menu, a note popover
 * and a color popover. It chooses which one to show from the selected crosshair, note or
 * highlighter and the current action mode. setPlan must run before any selection setter, because
 * init creates the popovers those setters use. Each setter records its selection and then calls
 * showOrHidePopover, which hides popovers that no longer apply, passes the selections to them and
 * places the remaining one with showPopoverAtCenterPoint. Popover callbacks go on to a
 * ThermoPopupLayerDelegate, and showing or hiding the note popup reports the active UndoManager to
 * it.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.popover.MenuGISPictureView;
import com.bosch.measuringmaster.ui.popover.MenuPopover;
import com.bosch.measuringmaster.ui.popover.MenuSelectPictureColorView;
import com.bosch.measuringmaster.ui.popover.MenuThermoMeasurementsView;
import com.bosch.measuringmaster.ui.popover.NotePopover;
import com.bosch.measuringmaster.utils.UndoManager;

public class ThermoPopupLayerView extends FrameLayout implements AppSettings.OnSettingsChangedListener, MenuGISPictureView.MenuSelectGISPictureDelegate, NotePopover.AudioNoteModified, MenuSelectPictureColorView.MenuPictureColorDelegate {

    /**
     * Divisor in the plan-to-view mapping; init sets it to 15.
     */
    private float constScreenScale;
    /**
     * Zoom factor that multiplies plan coordinates before the divisor is applied.
     */
    private float translationScale;
    /**
     * Horizontal view offset added after scaling; init sets it to the negated plan content offset.
     */
    private float translationDx;
    private float translationDy;
    private ThermoModel plan;
    private CrossHairModel selectedCrossHair;
    private MenuPopover selectedPopover;
    private NotePopover notePopover;
    private NoteModel selectedNote;
    private MenuPopover menuPopover;
    private MenuPopover colorPopover;
    private HighlighterModel selectedHighlighter;
    private AppSettings appSettings;
    private PlanActionMode actionMode;

    /**
     * Static, so every instance shares it; while true, showPopoverAtCenterPoint returns without
     * placing any popover.
     */
    private static boolean isCrossHairOptionsVisible = false;
    private ThermoPopupLayerDelegate thermoPopupLayerDelegate;

    public ThermoPopupLayerView(Context context) {
        super(context);
    }

    public ThermoPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThermoPopupLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Acts on the measurement menu popover, so init must have run first.
     */
    public void setMenuPopoverSelectedItemPosition(int position){
        selectedPopover.setSelectedItemPosition(position);
    }

    public int getMenuItemPosition() {
        return selectedPopover.getSelectedItemPosition();
    }

    public void setActionMode(PlanActionMode mode) {
        if (actionMode != mode) {
            this.actionMode = mode;
            showOrHidePopover();
        }
    }

    public void setMeasureValue(float value) {
        setMeasureValue(value, false);
    }

    /**
     * The value is dropped unless the menu is visible; autoCommit is set before the value, so the
     * popover already has the flag when the value arrives.
     */
    public void setMeasureValue(float value, boolean autoCommit) {
        if (this.getSelectedPopover().isVisible()) {
            this.getSelectedPopover().setAutoCommit(autoCommit);
            this.getSelectedPopover().setMeasureValue(value);
        }
    }

    public static boolean isCrossHairOptionsVisible() {
        return isCrossHairOptionsVisible;
    }

    public void setCrossHairOptionsVisible(boolean value) {
        isCrossHairOptionsVisible = value;
    }

    /**
     * Each call runs init, which builds new popovers and resets the translation from the plan's
     * zoom and offset.
     */
    public void setPlan(ThermoModel plan, boolean animated) {
        init(this.getContext(), plan);
    }

    public void setThermoPopupLayerDelegate(ThermoPopupLayerDelegate thermoPopupLayerDelegate) {
        this.thermoPopupLayerDelegate = thermoPopupLayerDelegate;
    }

    /**
     * Selecting the same crosshair again while its menu shows it toggles the menu off; a crosshair
     * without a thermo measurement never keeps the menu open. A new crosshair resets the menu to
     * item 0 and sets the title from its measurement mode.
     */
    public void setSelectedCrossHair(CrossHairModel crossHair) {
        boolean forceHideCrossHairOptions = false;
        boolean crossHairChanged = this.selectedCrossHair != crossHair;

        if (crossHairChanged) {
            this.selectedCrossHair = crossHair;
            this.getSelectedPopover().setSelectedCrossHair(crossHair);
            setMenuPopoverSelectedItemPosition(0);
            this.getSelectedPopover().setFixedCenter(true);
            setPopoverTitle(this.selectedCrossHair);
        }

        if (!crossHairChanged && this.selectedCrossHair != null && this.getSelectedPopover().getSelectedCrossHair() == this.selectedCrossHair && this.getSelectedPopover().isVisible())
            forceHideCrossHairOptions = true;

        if (this.selectedCrossHair != null && this.selectedCrossHair.getThermoMeasurement() == null)
            forceHideCrossHairOptions = true;

        // showOrHidePopover may reopen the menu, so a forced hide must come after it to win.
        showOrHidePopover();
        if (forceHideCrossHairOptions) {
            this.getSelectedPopover().hidePopup();
        }
    }

    /**
     * Same toggle rule as crosshairs, applied to the color popover; a new highlighter moves the
     * measurement menu to item 1, and a null highlighter hides that menu.
     */
    public void setSelectedHighlighter(HighlighterModel selectedHighlighter) {
        boolean forceHideColorPopup = false;

        if (this.selectedHighlighter != selectedHighlighter) {
            this.selectedHighlighter = selectedHighlighter;
            setMenuPopoverSelectedItemPosition(1);
            colorPopover.setFixedCenter(true);
        }

        if (this.selectedHighlighter != null && colorPopover.getSelectedHighlighter() == this.selectedHighlighter && colorPopover.isVisible())
            forceHideColorPopup = true;

        if (selectedHighlighter != null){
            showOrHidePopover();
        } else
            this.getSelectedPopover().hidePopup();

        if (forceHideColorPopup) {
            colorPopover.hidePopup();
        }
    }

    /**
     * Maps measurement mode 0, 1 and 2 to specific titles, and any other mode to the user-mode
     * title; without a measurement the title stays unchanged.
     */
    private void setPopoverTitle(CrossHairModel selectedCrossHair) {
        if (null == selectedCrossHair) return;

        if (null == selectedCrossHair.getThermoMeasurement()) return;

        ThermoMeasurement thermoMeasurement = selectedCrossHair.getThermoMeasurement();
        int textResourceId = R.string.measurement_mode_user_mode;
        if (thermoMeasurement != null) {
            switch (thermoMeasurement.getMeasMode()) {
                case 0:
                    textResourceId = R.string.surface_temp;
                    break;
                case 1:
                    textResourceId = R.string.measurement_mode_thermal_bridge;
                    break;
                case 2:
                    textResourceId = R.string.measurement_mode_dew_point;
                    break;
            }
        }

        this.getSelectedPopover().setTitle(getResources().getString(textResourceId));
    }

    /**
     * Selecting the visible note again hides its popup, and the plan's main undo manager is then
     * handed to the delegate in place of the note one.
     */
    public void setSelectedNote(NoteModel note) {
        boolean forceHideNotePopup = false;
        if (this.selectedNote != note) {
            this.selectedNote = note;
            notePopover.setFixedCenter(true);
        }

        if (this.selectedNote != null && notePopover.getSelectedNote() == this.selectedNote && notePopover.isVisible())
            forceHideNotePopup = true;

        showOrHidePopover();
        if (forceHideNotePopup) {
            notePopover.hidePopup();
            enableDisableNoteUndo(this.plan.getUndoManager());
        }
    }

    /**
     * Storing new values repositions the popover that is already visible.
     */
    public void setTranslation(float constScreenScale, float translationScale, float translationDx, float translationDy) {
        this.constScreenScale = constScreenScale;
        this.translationScale = translationScale;
        this.translationDx = translationDx;
        this.translationDy = translationDy;
        showPopoverAtCenterPoint(true, true);
    }

    /**
     * A force value of false does nothing. A true isVisibleChanged only moves a popover that is
     * already showing. Only the first non-null selection, in the order crosshair, note,
     * highlighter, is handled.
     */
    public void showPopoverAtCenterPoint(boolean isVisibleChanged, boolean force) {
        if (!force || isCrossHairOptionsVisible())
            return;

        // Plan coordinates are mapped to view coordinates using the current zoom and offset
        if (selectedCrossHair != null) {
            if (this.selectedCrossHair.getThermoMeasurement() != null) {
                if (isVisibleChanged && !this.getSelectedPopover().isVisible()) return;
                CGPoint ptHotSpot = selectedCrossHair.getPosition();
                // Example: a plan x of 50, a scale of 30, a divisor of 15 and a dx of -100 give 50
                // * 30 / 15 - 100 = 0.
                int popupCenterX = (int) ((ptHotSpot.x * this.translationScale) / this.constScreenScale + this.translationDx);
                int popupCenterY = (int) ((ptHotSpot.y * this.translationScale) / this.constScreenScale + this.translationDy);

                if (actionMode == PlanActionMode.Select) {
                    this.selectedPopover.showPopupAtPosition(popupCenterX, popupCenterY);
                }

                setPopoverTitle(selectedCrossHair);
            }
        } else if (selectedNote != null) {
            CGPoint ptHotSpot = selectedNote.getPosition().copy();
            int popupCenterX = (int) ((ptHotSpot.x * this.translationScale) / this.constScreenScale + this.translationDx);
            int popupCenterY = (int) ((ptHotSpot.y * this.translationScale) / this.constScreenScale + this.translationDy);

            // Note mode shows the popup for every note type, while Select mode skips TextBox
            // notes. While the popup shows, the delegate gets the note undo manager.
            if (actionMode == PlanActionMode.Note || (actionMode == PlanActionMode.Select && !selectedNote.getNoteType().equals(NoteType.TextBox))) {
                notePopover.refreshAudioIcon();
                notePopover.showPopupAtPosition(popupCenterX, popupCenterY);
                enableDisableNoteUndo(this.plan.getNoteUndoManager());
            }
        }else if (selectedHighlighter != null) {
            // The early return checks the menu and note popovers, not the color popover.
            if (isVisibleChanged && !this.getSelectedPopover().isVisible() && !notePopover.isVisible()) return;
            // The highlighter popover is anchored at the centre of the highlighter's bounds.
            CGPoint ptHotSpot = CGPoint.Make(selectedHighlighter.getHighlighterBounds().centerX(), selectedHighlighter.getHighlighterBounds().centerY());
            int popupCenterX = (int) ((ptHotSpot.x * this.translationScale) / this.constScreenScale + this.translationDx);
            int popupCenterY = (int) ((ptHotSpot.y * this.translationScale) / this.constScreenScale + this.translationDy);

            if (actionMode == PlanActionMode.Select) {
                this.colorPopover.showPopupAtPosition(popupCenterX, popupCenterY);
            }
        }
    }

    /**
     * plan and both other popovers must exist before setTranslation, because setTranslation calls
     * showPopoverAtCenterPoint, which can use them and plan's undo managers. Negating the content
     * offset shifts points left and up as the plan scrolls right and down.
     */
    private void init(Context context, ThermoModel plan) {
        setSelectedPopover(new MenuPopover(this, R.string.thermo_measuring, new MenuThermoMeasurementsView(context, plan, this), new MenuGISPictureView(context, this)));
        this.plan = plan;
        notePopover = new NotePopover(this);
        colorPopover = new MenuPopover(this, R.string.colors, new MenuSelectPictureColorView(context, this));
        notePopover.setListener(this);
        setTranslation(15f, plan.getZoomScale(), -plan.getContentOffset().x, -plan.getContentOffset().y);
    }

    /**
     * First hides each popover whose selection is null or whose mode does not allow it. Then it
     * pushes the current selections into the popovers, and finally positions whichever should
     * show.
     */
    private void showOrHidePopover() {
        if (selectedCrossHair == null || actionMode != PlanActionMode.Select)
            this.getSelectedPopover().hidePopup();

        if (selectedNote == null || (actionMode != PlanActionMode.Note && actionMode != PlanActionMode.Select)){
            notePopover.hidePopup();
            // Hiding the note popup hands the plan's main undo manager back to the delegate.
            enableDisableNoteUndo(this.plan.getUndoManager());
        }

        if (selectedHighlighter == null || (actionMode != PlanActionMode.Note && actionMode != PlanActionMode.Select))
            colorPopover.hidePopup();

        if (actionMode == PlanActionMode.Select && selectedCrossHair != null)
            this.getSelectedPopover().setSelectedCrossHair(selectedCrossHair);
        // The note is reassigned only when it differs, which avoids resetting a popover already
        // showing that note.
        if (actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select)
            if (notePopover.getSelectedNote() != selectedNote)
                notePopover.setSelectedNote(selectedNote);
        if (actionMode == PlanActionMode.Select) {
            if (colorPopover.getSelectedHighlighter() != selectedHighlighter) {
                colorPopover.setSelectedHighlighter(selectedHighlighter, true);
            }
        }
        showPopoverAtCenterPoint(false, true);
    }

    /**
     * Clears the note selection and always restores the main undo manager, even when no note was
     * selected.
     */
    public void hideNotePopups() {
        if (selectedNote != null) {
            notePopover.hidePopup();
        }
        enableDisableNoteUndo(this.plan.getUndoManager());
        selectedNote = null;
    }

    /**
     * Clears the highlighter selection; the popover is hidden only if one was selected.
     */
    public void hideColorPopup() {
        if (selectedHighlighter != null)
            colorPopover.hidePopup();
        selectedHighlighter = null;
    }

    public MenuPopover getSelectedPopover() {
        return selectedPopover;
    }

    public MenuPopover getColorPopover() {
        return colorPopover;
    }

    public void setSelectedPopover(MenuPopover menuPopover) {
        selectedPopover = menuPopover;
    }

    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    /**
     * The picture choice goes to the delegate unchanged.
     */
    @Override
    public void onGISPictureSelected(String gisPictures) {
        thermoPopupLayerDelegate.onGISPictureSelected(gisPictures);
    }

    /**
     * After the delegate applies the color, the popover is moved again only if it is still
     * visible.
     */
    @Override
    public void onColorChanged(int color) {
        if (thermoPopupLayerDelegate != null)
            thermoPopupLayerDelegate.onColorChanged(color);
        showPopoverAtCenterPoint(true, true);
    }

    /**
     * The settings listener is registered only while the view is attached to a window.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appSettings != null)
            appSettings.addOnSettingsChangedListener(this);
    }

    /**
     * The listener is removed before the superclass detaches.
     */
    protected void onDetachedFromWindow() {
        if (appSettings != null)
            appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Any settings change closes the measurement menu.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        getSelectedPopover().hidePopup();
    }

    public boolean isNotePopupVisible() {
        return notePopover.isVisible();
    }

    public NotePopover getNotePopover() {
        return notePopover;
    }

    /**
     * A change to an audio note marks the plan as modified; nothing happens before a plan is set.
     */
    @Override
    public void onAudioNoteModified() {
        if (plan != null)
            plan.setModified(true);
    }

    /**
     * Callbacks through which the layer reports picture and color choices and undo-manager
     * switches.
     */
    public interface ThermoPopupLayerDelegate {
        void onMeasurementsSelected();

        void onGISPictureSelected(String picturesPositions);

        void onColorChanged(int color);

        void onNotePopupShowOrHide(UndoManager undoManager);
    }

    /**
     * Undo registration is always re-enabled on the note undo manager, whichever manager is
     * passed, and the delegate is then told which manager is now active.
     */
    private void enableDisableNoteUndo(UndoManager undoManager){
        plan.getNoteUndoManager().enableUndoRegistration();
        if(thermoPopupLayerDelegate != null)
            thermoPopupLayerDelegate.onNotePopupShowOrHide(undoManager);
    }

}
