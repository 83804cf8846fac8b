/*
 * A FrameLayout overlay that owns three popovers placed over a picture plan: a menu popover for
 * Select mode, a measure popover for Measure mode and a note popover. Selection setters record one
 * shape (wall line, rect, angle or highlighter) or a note and then call showOrHidePopover. That
 * method hands the selection to the popover for the current action mode and positions it through
 * showPopoverAtCenterPoint, which maps model coordinates to screen coordinates using the stored
 * scale and offset. Callbacks from the menu views, navigator and draft popup are passed on to a
 * PicturePopupLayerDelegate. setPlan must run before the selection and measure methods, because
 * the popovers are created only in init and are used without null checks.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.popover.MenuDistanceView;
import com.bosch.measuringmaster.ui.popover.MenuPopover;
import com.bosch.measuringmaster.ui.popover.MenuSelectPictureColorView;
import com.bosch.measuringmaster.ui.popover.MenuSelectWallSideView;
import com.bosch.measuringmaster.ui.popover.NotePopover;
import com.bosch.measuringmaster.ui.popover.TitlePopover;
import com.bosch.measuringmaster.ui.popup.PlanDraftPopup;
import com.bosch.measuringmaster.ui.popup.PlanNavigatorPopup;
import com.bosch.measuringmaster.utils.UndoManager;

public class PicturePopupLayerView extends FrameLayout implements MenuDistanceView.MenuDistanceDelegate,
		MenuSelectWallSideView.MenuSelectWallSideDelegate, PlanNavigatorPopup.NavigatorHandler,
		PlanDraftPopup.OnDraftImageListener, AbstractBaseActivity.OnSoftKeyboardListener,
		MenuSelectPictureColorView.MenuPictureColorDelegate, NotePopover.AudioNoteModified {
	/**
	 * Menu popover used in Select mode; its pages depend on whether the plan is a thermal picture
	 * (see init).
	 */
	private MenuPopover selectedPopover;
	/**
	 * Popover titled with the distance label, shown in Measure mode for the selected shape.
	 */
	private TitlePopover measurePopover;
	private NotePopover notePopover;
	/**
	 * Shape selections: when one of these four changes, its setter clears the other three, so
	 * showPopoverAtCenterPoint acts on one shape.
	 */
	private WallLineModel selectedWallLine;
	private WallRectModel selectedWallRect;
	private WallDrawAngleModel selectedAngle;
	private HighlighterModel selectedHighlighter;
	private NoteModel selectedNote;

	/**
	 * Model-to-screen transform: screen = model * translationScale / constScreenScale +
	 * translationDx (or Dy). With constScreenScale 15, scale 3 and dx -40, x = 400 maps to 400 * 3
	 * / 15 - 40 = 40.
	 */
	private float constScreenScale;
	private float translationScale = 0;
	private float translationDx = 0;
	private float translationDy = 0;

	private MeasureMode measureMode;
	private PlanActionMode actionMode;
	private PictureModel plan;

	/*
	 * Constructors
	 */

	public PicturePopupLayerView(Context context) {
		super(context);
	}

	public PicturePopupLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PicturePopupLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	 * Callbacks Interface
	 */

	public interface PicturePopupLayerDelegate {
		void onStartNavigatorMove();

		void onNotePopupShowOrHide(UndoManager undoManager);

		void onDraftActivationChanged(boolean enable);

		void onDraftVisibilityChanged(float value);

		void onImportDraftImage(Uri urlToImage, float blowUpFactor);

		void onWallSideSelected(WallSideSelection wallSide);

		void onMeasureLengthChanged(boolean changed);

		void onColorChanged(int colorValue);
	}

	/**
	 * Some callbacks check this for null before use; the draft callbacks call it directly.
	 */
	private PicturePopupLayerDelegate picturePopupLayerDelegate;

	/*
	 * Measure
	 */

	@Override
	public void onMeasureLengthChanged(boolean addToHistory) {
		if (picturePopupLayerDelegate != null)
			picturePopupLayerDelegate.onMeasureLengthChanged(addToHistory);
		showPopoverAtCenterPoint(true, true);
	}

	/**
	 * Only a real change triggers showOrHidePopover, so setting the same mode again leaves the
	 * popovers as they are.
	 */
	public void setActionMode(PlanActionMode actionMode) {
		if (this.actionMode != actionMode) {
			this.actionMode = actionMode;
			showOrHidePopover();
		}
	}

	public void setMeasureMode(MeasureMode measureMode) {
		if (this.measureMode != measureMode) {
			this.measureMode = measureMode;
			showOrHidePopover();
		}
	}

	/*
	 * Handle Current Measure Display
	 */

	public void setMeasureValue(float newMeasureValue) {
		setMeasureValue(newMeasureValue, false);
	}

	/**
	 * The menu popover takes priority over the measure popover; if neither is visible the value is
	 * dropped. isFixed is passed on as the popover's auto-commit flag.
	 */
	public void setMeasureValue(float newMeasureValue, boolean isFixed) {
		if (getSelectedPopover().isVisible()) {
			getSelectedPopover().setAutoCommit(isFixed);
			getSelectedPopover().setMeasureValue(newMeasureValue);
		}
		else if (measurePopover.isVisible()) {
			measurePopover.setAutoCommit(isFixed);
			measurePopover.setMeasureValue(newMeasureValue);
		}
	}

	/*
	 * Handle Measure Popover
	 */

	public void setPlan(PictureModel plan, boolean visible) {
		// init builds new popovers for this plan and, through setTranslation, already places any
		// visible one; the second call then places them again when visible is true.
		init(getContext(), plan);
		showPopoverAtCenterPoint(true, visible);
	}

	public void setPicturePopupLayerDelegate(PicturePopupLayerDelegate picturePopupLayerDelegate) {
		this.picturePopupLayerDelegate = picturePopupLayerDelegate;
	}

	/**
	 * Clears only the selected note and keeps any shape selection; hiding the note popover hands
	 * the plan's main undo manager back to the delegate.
	 */
	public void hideAllPopups() {
		if (selectedPopover != null) {
			selectedPopover.hidePopup();
		}
		if (measurePopover != null) {
			measurePopover.hidePopup();
		}
		if (notePopover != null) {
			notePopover.hidePopup();
			enableDisableNoteUndo(plan.getUndoManager());
		}
		selectedNote = null;
	}

	public void hideNotePopups() {
		if (notePopover != null) {
			notePopover.hidePopup();
		}
		// Runs even when no note popover exists, so the delegate always gets the main undo manager
		// back.
		enableDisableNoteUndo(plan.getUndoManager());
		selectedNote = null;
	}

	/**
	 * Selecting a note whose popover is already open toggles it closed. needHideAfter is worked
	 * out before showOrHidePopover, because that call would show the popover again. Passing null
	 * only clears the field here; the popover is then hidden by hideNotePopups or hideAllPopups.
	 */
	public void setSelectedNote(NoteModel note) {
		boolean needHideAfter = false;

		if (selectedNote != note) {
			selectedNote = note;
			// A new note makes the popover centre on the note again.
			notePopover.setFixedCenter(true);
		}
		if (selectedNote != null && notePopover.getSelectedNote() == selectedNote && notePopover.isVisible())
			needHideAfter = true;

		if (selectedNote != null) {
			showOrHidePopover();
		}

		if (needHideAfter) {
			notePopover.hidePopup();
			enableDisableNoteUndo(plan.getUndoManager());
		}
	}

	public void setDraggingStarted(boolean draggingStarted) {
		measurePopover.setDragging(draggingStarted);
	}

	/**
	 * A new line resets the menu to its first page and recentres both popovers. Selecting the line
	 * whose popover is already open closes that popover after showOrHidePopover has run. Null
	 * hides the menu popover.
	 */
	public void setSelectedWallLine(WallLineModel wallLine) {
		boolean needHideAfter = false;
		boolean needHideMeasureAfter = false;

		if (selectedWallLine != wallLine) {
			selectedWallLine = wallLine;
			selectedAngle = null;
			selectedWallRect = null;
			selectedHighlighter = null;

			setMenuPopoverSelectedItemPosition(0);
			getSelectedPopover().setFixedCenter(true);
			measurePopover.setFixedCenter(true);
		}

		// Both flags are taken from the state before showOrHidePopover, which may show the popover
		// and so would change isVisible.
		if (selectedWallLine != null && getSelectedPopover().getSelectedWallLine() == selectedWallLine && getSelectedPopover().isVisible())
			needHideAfter = true;

		if (selectedWallLine != null && measurePopover.getSelectedWallLine() == selectedWallLine && measurePopover.isVisible())
			needHideMeasureAfter = true;

		showOrHidePopover();

		if (wallLine == null) {
			getSelectedPopover().hidePopup();
		}
		if (needHideAfter) {
			getSelectedPopover().hidePopup();
		}
		else if (needHideMeasureAfter) {
			measurePopover.hidePopup();
		}
	}

	/**
	 * Position 0 is the first page passed to the MenuPopover constructor in init.
	 */
	public void setMenuPopoverSelectedItemPosition(int selectedItemPosition) {
		selectedPopover.setSelectedItemPosition(selectedItemPosition);
	}

	public int getMenuItemPosition() {
		return selectedPopover.getSelectedItemPosition();
	}

	public void setSelectedWallRect(WallRectModel wallRect) {
		boolean needHideAfter = false;
		boolean needHideMeasureAfter = false;

		if (selectedWallRect != wallRect) {
			selectedWallRect = wallRect;
			selectedWallLine = null;
			selectedAngle = null;
			selectedHighlighter = null;

			setMenuPopoverSelectedItemPosition(0);
			getSelectedPopover().setFixedCenter(true);
			measurePopover.setFixedCenter(true);
		}
		// Clearing the rect clears all shape selections, even if the rect field was already null.
		if (wallRect == null) {
			selectedWallLine = null;
			selectedAngle = null;
			selectedHighlighter = null;
		}
		if (selectedWallRect != null && getSelectedPopover().getSelectedWallRect() == selectedWallRect && getSelectedPopover().isVisible())
			needHideAfter = true;

		if (selectedWallRect != null && measurePopover.getSelectedWallRect() == selectedWallRect && measurePopover.isVisible())
			needHideMeasureAfter = true;

		showOrHidePopover();

		if(wallRect == null) {
			getSelectedPopover().hidePopup();
		}
		if (needHideAfter) {
			getSelectedPopover().hidePopup();
		}
		else if (needHideMeasureAfter) {
			measurePopover.hidePopup();
		}
	}

	public void setSelectedHighlighter(HighlighterModel highlighterModel) {
		boolean needHideAfter = false;
		boolean needHideMeasureAfter = false;

		if (selectedHighlighter != highlighterModel) {
			selectedHighlighter = highlighterModel;
			selectedAngle = null;
			selectedWallLine = null;
			selectedWallRect = null;
			// Thermal menus have only the colour page, so page 1 exists only for non-thermal
			// plans, where it is the colour page.
			if(plan != null && !plan.isThermalPicture()){
				setMenuPopoverSelectedItemPosition(1);
			}
			getSelectedPopover().setFixedCenter(true);
			measurePopover.setFixedCenter(true);
		}

		if (selectedHighlighter != null && getSelectedPopover().getSelectedHighlighter() == selectedHighlighter && getSelectedPopover().isVisible())
			needHideAfter = true;

		if (selectedHighlighter != null && measurePopover.getSelectedHighlighter() == selectedHighlighter && measurePopover.isVisible())
			needHideMeasureAfter = true;

		showOrHidePopover();

		// Null hides the menu popover directly. Otherwise showOrHidePopover might leave it showing
		// the highlighter it had before.
		if(highlighterModel == null) {
			getSelectedPopover().hidePopup();
		}

		if (needHideAfter) {
			getSelectedPopover().hidePopup();
		}
		else if (needHideMeasureAfter) {
			measurePopover.hidePopup();
		}
	}

	/**
	 * Works like the other shape setters, but passing null does not hide the menu popover
	 * explicitly here.
	 */
	public void setSelectedWallAngle(WallDrawAngleModel wallDrawAngle) {
		boolean needHideAfter = false;
		boolean needHideMeasureAfter = false;

		if (selectedAngle != wallDrawAngle) {
			selectedAngle = wallDrawAngle;
			selectedWallLine = null;
			selectedWallRect = null;
			selectedHighlighter = null;
			setMenuPopoverSelectedItemPosition(0);
			getSelectedPopover().setFixedCenter(true);
			measurePopover.setFixedCenter(true);
		}
		if (wallDrawAngle == null) {
			selectedWallLine = null;
			selectedWallRect = null;
			selectedHighlighter = null;
		}

		if (selectedAngle != null && getSelectedPopover().getSelectedAngle() == selectedAngle && getSelectedPopover().isVisible())
			needHideAfter = true;

		if (selectedAngle != null && measurePopover.getSelectedAngle() == selectedAngle && measurePopover.isVisible())
			needHideMeasureAfter = true;

		showOrHidePopover();

		if (needHideAfter) {
			getSelectedPopover().hidePopup();
		}
		else if (needHideMeasureAfter) {
			measurePopover.hidePopup();
		}
	}

	/**
	 * Called on pan or zoom. The new transform only moves popovers that are already visible.
	 */
	public void setTranslation(float constScreenScale, float translationScale, float translationDx,
			float translationDy) {
		this.constScreenScale = constScreenScale;
		this.translationScale = translationScale;
		this.translationDx = translationDx;
		this.translationDy = translationDy;

		showPopoverAtCenterPoint(true, true);
	}

	/**
	 * Shapes are checked in a fixed order (line, rect, angle, highlighter, note), and only the
	 * first non-null one is placed. With updateTranslation true, the shape branches return early
	 * when neither shape popover is visible, so a pan does not reopen a closed popover.
	 */
	public void showPopoverAtCenterPoint(boolean updateTranslation, boolean visible) {
		if(!visible)
			return;

		int centerX;
		int centerY;

		if (selectedWallLine != null) {
			if (updateTranslation && !getSelectedPopover().isVisible() && !measurePopover.isVisible())
				return;

			CGPoint centerPoint = selectedWallLine.getCenterPoint();

			centerX = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
			centerY = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);

			// The action mode decides which popover appears; in other modes no shape popover is
			// shown.
			if (actionMode == PlanActionMode.Select) {
				getSelectedPopover().showPopupAtPosition(centerX, centerY);
			}
			else if (actionMode == PlanActionMode.Measure) {
				measurePopover.showPopupAtPosition(centerX, centerY);
			}
		}
		else if (selectedWallRect != null) {
			if (updateTranslation && !getSelectedPopover().isVisible() && !measurePopover.isVisible())
				return;

			CGPoint centerPoint = selectedWallRect.getCenterPoint();

			centerX = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
			centerY = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);

			if (actionMode == PlanActionMode.Select) {
				getSelectedPopover().showPopupAtPosition(centerX, centerY);
			}
			else if (actionMode == PlanActionMode.Measure) {
				measurePopover.showPopupAtPosition(centerX, centerY);
			}
		}
		else if (selectedAngle != null) {
			if (updateTranslation && !getSelectedPopover().isVisible() && !measurePopover.isVisible())
				return;

			CGPoint centerPoint = selectedAngle.getCenterPoint();

			centerX = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
			centerY = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);

			if (actionMode == PlanActionMode.Select) {
				getSelectedPopover().showPopupAtPosition(centerX, centerY);
			}
			else if (actionMode == PlanActionMode.Measure) {
				measurePopover.showPopupAtPosition(centerX, centerY);
			}
		}
		else if (selectedHighlighter != null) {
			if (updateTranslation && !getSelectedPopover().isVisible() && !measurePopover.isVisible())
				return;

			// A highlighter has no centre point of its own, so the centre of its bounds is used.
			CGPoint centerPoint = CGPoint.Make(selectedHighlighter.getHighlighterBounds().centerX(), selectedHighlighter.getHighlighterBounds().centerY());

			centerX = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
			centerY = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);

			if (actionMode == PlanActionMode.Select) {
				getSelectedPopover().showPopupAtPosition(centerX, centerY);
			}
			else if (actionMode == PlanActionMode.Measure) {
				measurePopover.showPopupAtPosition(centerX, centerY);
			}
		}
		else if (selectedNote != null) {
			CGPoint noteCenter = selectedNote.getPosition().copy();

			centerX = (int) (noteCenter.x * translationScale / constScreenScale + translationDx);
			centerY = (int) (noteCenter.y * translationScale / constScreenScale + translationDy);

			// Text box notes never get a note popover.
			if ((actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select) && !selectedNote.getNoteType().equals(NoteType.TextBox)) {
				notePopover.refreshAudioIcon();
				notePopover.showPopupAtPosition(centerX, centerY);
				// While the note popover is open, the delegate works with the note undo manager
				// instead of the main one.
				enableDisableNoteUndo(plan.getNoteUndoManager());
			}
		}
	}

	/*
	 * Helper
	 */

	private void init(Context context, final PictureModel plan) {
		// Thermal plans get a menu with only the colour view; other plans get distance then
		// colour. This page order is what positions 0 and 1 in the selection setters rely on.
		this.plan = plan;
		if (plan.isThermalPicture()) {
			setSelectedPopover(new MenuPopover(this, R.string.colors, new MenuSelectPictureColorView(context, this)));
		}
		else {
			setSelectedPopover(new MenuPopover(this, R.string.distance, new MenuDistanceView(context, plan, this, true),
					new MenuSelectPictureColorView(context, this)));
		}
		measurePopover = new TitlePopover(this, R.string.distance, new MenuDistanceView(context, plan, this, true));
		notePopover = new NotePopover(this);
		notePopover.setListener(this);
		// The content offset is negated to give the translation. The zoom scale is split by the
		// fixed screen scale 15 in showPopoverAtCenterPoint.
		setTranslation(15.0f, plan.getZoomScale(), -plan.getContentOffset().x, -plan.getContentOffset().y);
	}

	/**
	 * Three steps: hide popovers that do not fit the selection or mode, give one popover its new
	 * selection, then force the placement of whatever is selected.
	 */
	private void showOrHidePopover() {
		if (selectedWallLine == null || selectedWallRect == null || selectedAngle == null || selectedHighlighter == null || actionMode != PlanActionMode.Select) {
			getSelectedPopover().hidePopup();
		}

		if (selectedWallLine == null || selectedWallRect == null || selectedAngle == null || selectedHighlighter == null || actionMode != PlanActionMode.Measure) {
			measurePopover.hidePopup();
		}

		// A note popover is kept only in Note or Select mode with a note selected; hiding it gives
		// the main undo manager back to the delegate.
		if (selectedNote == null || (actionMode != PlanActionMode.Note && actionMode != PlanActionMode.Select)) {
			notePopover.hidePopup();
			enableDisableNoteUndo(plan.getUndoManager());
		}

		// An else-if chain, so each call updates at most one popover field, taken in this order; a
		// note is passed on only when no shape field differs.
		if (actionMode == PlanActionMode.Select && getSelectedPopover().getSelectedWallLine() != selectedWallLine) {
			getSelectedPopover().setSelectedWallLine(selectedWallLine);
		}
		else if (actionMode == PlanActionMode.Measure && measurePopover.getSelectedWallLine() != selectedWallLine) {
			measurePopover.setSelectedWallLine(selectedWallLine);
		}
		else if (actionMode == PlanActionMode.Select && getSelectedPopover().getSelectedWallRect() != selectedWallRect) {
			getSelectedPopover().setSelectedWallRect(selectedWallRect);
		}
		else if (actionMode == PlanActionMode.Measure && measurePopover.getSelectedWallRect() != selectedWallRect) {
			measurePopover.setSelectedWallRect(selectedWallRect);
		}
		else if (actionMode == PlanActionMode.Select && getSelectedPopover().getSelectedAngle() != selectedAngle) {
			getSelectedPopover().setSelectedAngle(selectedAngle);
		}
		else if (actionMode == PlanActionMode.Select && getSelectedPopover().getSelectedHighlighter() != selectedHighlighter) {
			getSelectedPopover().setSelectedHighlighter(selectedHighlighter, plan.isThermalPicture());
		}
		else if (actionMode == PlanActionMode.Measure && measurePopover.getSelectedAngle() != selectedAngle) {
			measurePopover.setSelectedAngle(selectedAngle);
		}

		else if (actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select) {
			if (notePopover.getSelectedNote() != selectedNote) {
				notePopover.setSelectedNote(selectedNote);
			}
		}

		// updateTranslation false skips the visibility checks, so the selected item's popover is
		// shown even if it was hidden.
		if((selectedWallLine != null) || (selectedWallRect != null) || (selectedAngle != null) || (selectedHighlighter != null) || (selectedNote != null))
		showPopoverAtCenterPoint(false, true);
	}

	public MenuPopover getSelectedPopover() {
		return selectedPopover;
	}

	public void setSelectedPopover(MenuPopover selectedPopover) {
		this.selectedPopover = selectedPopover;
	}

	@Override
	public void dragNavigatorStart() {
		if (picturePopupLayerDelegate != null)
			picturePopupLayerDelegate.onStartNavigatorMove();
	}

	@Override
	public void dragNavigator() {
	}

	@Override
	public void dragNavigatorEnd() {
	}

	/**
	 * Hides the menu and measure popovers but leaves the note popover open.
	 */
	@Override
	public void hideNavigatorPopup() {
		if (getSelectedPopover() != null)
			getSelectedPopover().hidePopup();
		if (measurePopover != null)
			measurePopover.hidePopup();
	}

	/*
	 * DraftImage Handling
	 */

	@Override
	public void onDraftActivationChanged(boolean enable) {
		picturePopupLayerDelegate.onDraftActivationChanged(enable);
	}

	@Override
	public void onDraftVisibilityChanged(float value) {
		// The visibility value is stored on the plan before the delegate is told.
		plan.setDraftVisibility(value);
		picturePopupLayerDelegate.onDraftVisibilityChanged(value);
	}

	@Override
	public void onDraftImageChanged(Uri urlToImage, float blowUpFactor) {
		// A null Uri removes the plan's draft image file instead of setting a new one; the
		// delegate is called in both cases.
		if (urlToImage != null) {
			plan.setDraftImage(getContext(), urlToImage);
		}
		else {
			plan.deleteDraftImageFile();
		}
		picturePopupLayerDelegate.onImportDraftImage(urlToImage, blowUpFactor);
	}

	@Override
	public void onSelectWallSide(WallSideSelection wallSide) {
		if (picturePopupLayerDelegate != null)
			picturePopupLayerDelegate.onWallSideSelected(wallSide);
	}

	@Override
	public void onSofKeyboardChanged(boolean isOpen) {
	}

	/*
	 * MenuSelectPictureColorView.MenuPictureColorDelegate
	 * Implementation
	 */

	@Override
	public void onColorChanged(int colorValue) {
		if (picturePopupLayerDelegate != null)
			picturePopupLayerDelegate.onColorChanged(colorValue);
		// After a colour change the visible popover is placed again over its item.
		showPopoverAtCenterPoint(true, true);
	}

	public boolean isNotePopupVisible() {
		return notePopover.isVisible();
	}

	public NotePopover getNotePopover() {
		return notePopover;
	}

	@Override
	public void onAudioNoteModified() {
		// A change to an audio note marks the plan as modified; nothing happens before setPlan.
		if (plan != null) {
			plan.setModified(true);
		}
	}

	/**
	 * Undo registration on the note undo manager is turned back on, whichever manager is passed.
	 * The delegate then receives the manager now in use: the note manager when the popover is
	 * shown, the main manager when it is hidden.
	 */
	private void enableDisableNoteUndo(UndoManager undoManagerNote) {
		plan.getNoteUndoManager().enableUndoRegistration();
		if (picturePopupLayerDelegate != null) {
			picturePopupLayerDelegate.onNotePopupShowOrHide(undoManagerNote);
		}
	}

}
