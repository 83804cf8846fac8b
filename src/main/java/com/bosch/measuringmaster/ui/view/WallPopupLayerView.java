/*
 * Overlays popovers on a drawn wall side: one for the selected object, one for the selected note,
 * and two titled ones for wall height or length and for ceiling or floor height. setWallSideModel
 * must run before any show, hide or selection method, because it creates the popovers those
 * methods use without null checks. Model points become screen points by multiplying by the scale
 * factor from setTranslation and adding its translation offsets. Showing one popover hides the
 * others, and each show or hide of the note popover tells the delegate whether the wall's note
 * undo manager or its regular undo manager now applies.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.popover.MenuCeilingHeightView;
import com.bosch.measuringmaster.ui.popover.MenuDimensionView;
import com.bosch.measuringmaster.ui.popover.MenuPopover;
import com.bosch.measuringmaster.ui.popover.MenuPositionView;
import com.bosch.measuringmaster.ui.popover.MenuTypeView;
import com.bosch.measuringmaster.ui.popover.MenuWallHeightView;
import com.bosch.measuringmaster.ui.popover.NotePopover;
import com.bosch.measuringmaster.ui.popover.TitlePopover;
import com.bosch.measuringmaster.utils.UndoManager;

public class WallPopupLayerView extends FrameLayout implements AbstractBaseActivity.OnSoftKeyboardListener, NotePopover.AudioNoteModified {

    /**
     * Wall side whose positions, wall and undo managers every popover works from; it is null until
     * setWallSideModel runs.
     */
    WallSideModel wallSideModel;

    ObjectModel selectedObject;

    MenuPopover objectPopover;

    /**
     * Note the layer considers selected; setSelectedNote compares against it to tell a re-tap of
     * the same note from a new selection.
     */
    NoteModel selectedNote;

    NotePopover notePopover;

    private TitlePopover wallPopover;
    private TitlePopover ceilingPopover;

    /**
     * Zoom and pan of the drawing, kept from setTranslation and used to turn model coordinates
     * into popover positions.
     */
    private float scaleFactor;
    private float translationDx, translationDy;

    /**
     * Which edge the last height popover was opened for; the ceiling popover clears isBottom.
     */
    private boolean isBottom, isCeiling;

    private WallPopupLayerDelegate wallPopupLayerDelegate;

    public boolean isHeight() {
        return isHeight;
    }

    public void setHeight(boolean height) {
        isHeight = height;
    }

    /**
     * Set only when the wall popover opens for height rather than length, and cleared when the
     * ceiling popover opens.
     */
    private boolean isHeight;

    public boolean isCeiling() {
        return isCeiling;
    }

    public boolean isBottom() {
        return isBottom;
    }

    /**
     * Reads the ceiling popover directly, so it needs setWallSideModel to have run first.
     */
    public boolean isSuspensionPopupVisible() {
        return ceilingPopover.isVisible();
    }

    public boolean isWallPopoverVisible() {
        return wallPopover != null && wallPopover.isVisible();
    }

    public WallPopupLayerView(Context context) {
        super(context);

        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {

    }

    public void setWallPopupLayerDelegate(WallPopupLayerDelegate wallPopupLayerDelegate) {
        this.wallPopupLayerDelegate = wallPopupLayerDelegate;
    }

    /**
     * Only the first visible popover, checked in the order object, wall, ceiling, note, receives
     * the value; if none is visible the value is dropped.
     */
    public void setMeasureValue(float measureValue) {
        if (objectPopover.isVisible()) {
            objectPopover.setMeasureValue(measureValue, 1);
        } else if (wallPopover.isVisible()) {
            wallPopover.setMeasureValue(measureValue);
        } else if (ceilingPopover.isVisible()) {
            ceilingPopover.setMeasureValue(measureValue);
        } else if (notePopover.isVisible()) {
            notePopover.setMeasureValue(measureValue);
        }
    }

    /**
     * Tapping the note that is already shown hides its popover, tapping it while hidden shows it,
     * and a different note is loaded into the popover and shown; null hides it and clears its
     * note.
     */
    public void setSelectedNote(NoteModel note) {
        if (selectedNote != note) {
            selectedNote = note;

            // A newly selected note makes the popover center on its fixed anchor point.
            notePopover.setFixedCenter(true);
        }

        if (selectedNote != null) {
            wallPopover.hidePopup();
            ceilingPopover.hidePopup();

            CGPoint point = wallSideModel.positionFromNote(selectedNote);
            point.x = point.x * getScaleFactor() + getTranslationDx();
            // The y position also subtracts the scaled top suspended space, e.g. y 200, scale 2,
            // dy 10 and suspended space 30 give 200*2+10-60 = 350.
            point.y = (float)(point.y * getScaleFactor() + getTranslationDy() - wallSideModel.getTopSuspendedSpace() * getScaleFactor());

            if (notePopover.getSelectedNote() == selectedNote) {
                if (notePopover.isVisible()) {
                    notePopover.hidePopup();
                    // Hiding the note popover hands undo back to the wall's regular undo manager,
                    // while showing it switches to the note undo manager.
                    enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
                }
                else {
                    notePopover.refreshAudioIcon();
                    notePopover.showPopupAtPosition(point);
                    enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());
                }
            }
            else {
                // The flag is false only when the popover already held some note while hidden.
                boolean needUpdatePopoverLocation = true;
                if (notePopover.getSelectedNote() != null &&
                        !notePopover.isVisible())
                    needUpdatePopoverLocation = false;

                notePopover.setSelectedNote(selectedNote);

                notePopover.refreshAudioIcon();
                notePopover.showPopupAtPosition(point);
                enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());

                if (needUpdatePopoverLocation) {
                    notePopover.refreshAudioIcon();
                    notePopover.showPopupAtPosition(point);
                    enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());
                }
            }
        }
        else {
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            notePopover.setSelectedNote(null);
        }
    }

    public void hideNotePopups(){
      if(notePopover.isVisible()){
          notePopover.hidePopup();
      }
      enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
      selectedNote = null;
    }

    /**
     * Like setSelectedNote: the same object toggles its popover, a new object is loaded and shown
     * after a delay, and null hides every popover except the note one.
     */
    public void setSelectedObject(ObjectModel object) {
        if (selectedObject != object) {
            selectedObject = object;

            objectPopover.setFixedCenter(true);
        }

        if (selectedObject != null) {
            wallPopover.hidePopup();
            ceilingPopover.hidePopup();

            CGPoint point = wallSideModel.positionFromObject(selectedObject);

            // Screen position of the object, e.g. x 50, scale 1.5 and dx 20 give posX 95.
            final int posX =
                    (int)(point.x * getScaleFactor() + getTranslationDx());

            final int posY =
                    (int)(point.y * getScaleFactor() + getTranslationDy());


            if (objectPopover.getSelectedObject() == selectedObject) {
                if (objectPopover.isVisible())
                    objectPopover.hidePopup();
                else {
                    objectPopover.showPopupAtPosition(posX, posY);
                }
            } else {
                boolean needUpdatePopoverLocation = true;
                if (objectPopover.getSelectedObject() != null &&
                        !objectPopover.isVisible())
                    needUpdatePopoverLocation = false;

                objectPopover.setSelectedObject(selectedObject);

                if (needUpdatePopoverLocation) {
                    // show after a short delay so the popover picks up the new object first
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            objectPopover.showPopupAtPosition(posX, posY);
                        }
                    }, 100);
                }
            }
        }
        else {
            if (ceilingPopover.isVisible())
                ceilingPopover.hidePopup();
            if (wallPopover.isVisible())
                wallPopover.hidePopup();

            objectPopover.hidePopup();
            objectPopover.setSelectedObject(null);
        }
    }

    /**
     * After a zoom or pan, a visible note popover is hidden and then re-shown through
     * setSelectedNote, which finds the same note with a hidden popover and shows it at the newly
     * mapped point.
     */
    public void setTranslation(float scaleFactor, float translationX, float translationY) {
        translationDx = translationX;
        translationDy = translationY;

        this.scaleFactor = scaleFactor;

        if (notePopover != null && selectedNote != null) {
            if (notePopover.isVisible()) {
                notePopover.hidePopup();
                enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
                setSelectedNote(selectedNote);
            }
        }
    }

    /**
     * Builds fresh popovers each call, so any popover shown for a previous wall side is no longer
     * referenced here.
     */
    public void setWallSideModel(WallSideModel wallSideModel, boolean isPlan) {
        this.wallSideModel = wallSideModel;

        objectPopover = new MenuPopover(this,
                R.string.objects,
                new MenuDimensionView(getContext(), this.wallSideModel),
                new MenuPositionView(getContext(), this.wallSideModel),
                new MenuTypeView(getContext(), this.wallSideModel));

        notePopover = new NotePopover(this);
        notePopover.setListener(this);

        MenuCeilingHeightView ceilingHeightView =
                new MenuCeilingHeightView(getContext(), wallSideModel);
        // Only the ceiling height view receives the plan flag.
        ceilingHeightView.setPlan(isPlan);

        wallPopover = new TitlePopover(this, R.string.wall_height,new MenuWallHeightView(getContext(), wallSideModel) );
        ceilingPopover = new TitlePopover(this, R.string.ceiling, ceilingHeightView);

    }

    /**
     * When show is false, or the popover is already visible, the call hides the wall popover
     * instead of re-opening it.
     */
    public void showWallHeightPopup(boolean show, boolean isBottom, float x, float y) {
        if (show && !wallPopover.isVisible()) {
            objectPopover.hidePopup();
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            ceilingPopover.hidePopup();

            this.isBottom = isBottom;
            // A non-bottom request marks the popover as a height popover; isHeight is not cleared
            // here for bottom requests.
            if (!isBottom)
                setHeight(true);

            // Default anchor is 100 model units left of the origin at half the view's pixel
            // height, scaled and shifted; getHeight here is the view's height in pixels, not
            // isHeight. Bottom requests replace it with the given x and y.
            int posX = (int) (-100 * getScaleFactor() + getTranslationDx());
            int posY = (int) (getHeight() / 2 * getScaleFactor() + getTranslationDy());
            wallPopover.setTitle(isBottom ? R.string.wall_length: R.string.wall_height);


            if (wallPopover.getMenuItemView() != null)
                wallPopover.getMenuItemView().setIsTop(isBottom);

            if (isBottom) {
                posX = (int) x;
                posY = (int) y;
            }

            wallPopover.setSelectedWallSide(wallSideModel);
            wallPopover.showPopupAtPosition(posX, posY);
        } else {
            wallPopover.hidePopup();
        }
    }

    public void setMenuPopoverSelectedItemPosition(int position) {
        objectPopover.setSelectedItemPosition(position);
    }

    /**
     * The hide is delayed by 100 ms, the same delay used when showing the object popover, on the
     * calling thread's handler.
     */
    public void hideObjectPopover() {
        if (objectPopover != null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    objectPopover.hidePopup();
                }
            }, 100);
        }

    }

    /**
     * When show is false, or the popover is already visible, the ceiling popover is hidden
     * instead.
     */
    public void showCeilingHeightPopup(boolean show, float y, boolean isCeiling) {
        if (show && !ceilingPopover.isVisible()) {
            objectPopover.hidePopup();
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            wallPopover.hidePopup();

            // x is right of the wall side's middle by 80 scaled units, e.g. length 400, scale 1
            // and dx 0 give 200 + 80 = 280; y is used as given, without scaling.
            double posX =
                    (wallSideModel.getWallSideLength()/2.0 * getScaleFactor() +
                            getTranslationDx()) + 80 * getScaleFactor();
            double posY =
                    y;
            // Logs the current scale factor at error level each time the popover opens.
            Log.e("this.getScaleFactor()", "this.getScaleFactor()"+this.getScaleFactor());

            this.isCeiling = isCeiling;
            this.isBottom = false;
            this.isHeight = false;
            ceilingPopover.setTitle(isCeiling ? R.string.ceiling : R.string.floor);

            if (ceilingPopover.getMenuItemView() != null)
                ceilingPopover.getMenuItemView().setIsTop(isCeiling);

            ceilingPopover.setSelectedWallSide(wallSideModel);
            ceilingPopover.showPopupAtPosition((int)posX, (int) posY);
        } else {
            ceilingPopover.hidePopup();
        }

    }

    private float getScaleFactor() {
        return scaleFactor;
    }

    private float getTranslationDx() {
        return translationDx;
    }

    private float getTranslationDy() {
        return translationDy;
    }

    public int getMenuItemPosition(){
        return objectPopover.getSelectedItemPosition();
    }

    /**
     * Unlike most methods here, this one is callable before setWallSideModel and returns false
     * then.
     */
    public boolean isNotePopupVisible() {
        if (notePopover != null) {
            return notePopover.isVisible();
        }

        return false;
    }

    @Override
    public void onSofKeyboardChanged(boolean opened) {
    }


    public NotePopover getNotePopover(){
        return notePopover;
    }


    /**
     * An audio change in the note popover marks the whole wall as modified, so the change counts
     * as unsaved.
     */
    @Override
    public void onAudioNoteModified() {
        if(wallSideModel != null && wallSideModel.getWall() != null) {
            wallSideModel.getWall().setModified(true);
        }
    }

    /**
     * Always re-enables registration on the wall's note undo manager, whichever manager is passed,
     * then tells the delegate which manager should now drive undo; the wall and its note undo
     * manager must exist.
     */
    private void enableDisableNoteUndo(UndoManager undoManager){
        wallSideModel.getWall().getNoteUndoManager().enableUndoRegistration();
        if(wallPopupLayerDelegate != null){
            wallPopupLayerDelegate.onNotePopupShowOrHide(undoManager);
        }

    }

    /**
     * Implemented by the host so its undo controls can follow the active undo manager when the
     * note popover opens or closes.
     */
    public interface WallPopupLayerDelegate{
        void onNotePopupShowOrHide(UndoManager undoManager);
    }
}
