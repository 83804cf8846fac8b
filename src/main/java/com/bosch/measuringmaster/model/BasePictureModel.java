/*
 * Holds the annotation state of a picture (its notes, highlighters, draft image placement and
 * capture orientation) and lets callers change highlighters with undo support. Note operations
 * required by INoteManager are forwarded to a private NoteManagerImpl, with the plan argument
 * replaced by null. Adding or removing a highlighter first registers an UndoEntry carrying the
 * opposite action on the given UndoManager, then changes allHighlighters. UndoEntry.execute later
 * performs that action on the ThermoModel or PictureModel it was built with. allNotes and
 * allHighlighters start null here, so they must be assigned before the lookup, hit-test and add or
 * remove methods run.
 */
package com.bosch.measuringmaster.model;

import android.widget.ImageView;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.project.INoteManager;
import com.bosch.measuringmaster.project.impl.NoteManagerImpl;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Model class that represents base picture model
 */
public class BasePictureModel implements INoteManager {

    /**
     * class implementation for dirty state operation for save action
     *
     */
    public static class UndoEntry implements UndoManager.IUndoEntry {

        /********************************************************************
         * Actions
         */
        public static final int removeThermo = 1;
        public static final int removeNote = 2;
        public static final int addNote = 3;
        public static final int addThermo = 4;
        public static final int setUndoDate = 5;
        public static final int addHighlighter = 6;
        public static final int removeHighlighter = 7;
        public static final int addWallLine = 8;
        public static final int addWallRect = 9;
        public static final int addWallAngle = 10;
        public static final int removeWallLine = 11;
        public static final int removeWallRect = 12;
        public static final int removeAngle = 13;
        /**
         * Circle marker actions expect a WallRectModel in data[0], the same type used by the wall
         * rectangle actions.
         */
        public static final int addCircleMarker = 14;
        public static final int removeCircleMarker = 15;
        /********************************************************************
         * thermo and picture targets of the action
         */
        private ThermoModel target = null;
        /**
         * Each constructor fills exactly one of target and pictureTarget and leaves the other
         * null; execute uses this to pick where an action is applied.
         */
        private PictureModel pictureTarget = null;
        /********************************************************************
         * action id
         */
        private final int action;
        /********************************************************************
         * action name
         */
        private final String actionName;
        /********************************************************************
         * Data on which action is dependent on
         */
        private final Object[] data;

        /**
         * @param target
         * @param actionName
         * @param action
         * @param data
         */
        public UndoEntry(PictureModel target, String actionName, int action,
                         Object... data) {
            // Leaves target null, so note, undo-date and highlighter actions go to pictureTarget;
            // data[0] must hold the object type the chosen action casts to.
            this.action = action;
            this.actionName = actionName;
            this.pictureTarget = target;
            this.data = data;
        }

        /**
         * @param target
         * @param actionName
         * @param action
         * @param data
         */
        public UndoEntry(ThermoModel target, String actionName, int action,
                         Object... data) {
            // Leaves pictureTarget null, so only actions that check target or use it directly
            // (notes, undo date, highlighters, cross-hairs) can run on such an entry.
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        /**
         * Applies the stored action by reading only data[0] and casting it to the type that action
         * expects; an action code outside the listed constants matches no case and does nothing.
         */
        @SuppressWarnings("incomplete-switch")
        @Override
        public void execute() {
            switch (action) {
                // Cross-hair cases call target without a null check, so they work only on entries
                // built with a ThermoModel.
                case removeThermo:
                    target.removeCrossHair((CrossHairModel) data[0]);
                    break;
                // Shared cases prefer the thermo target and otherwise use the picture target; when
                // both are null the action is skipped without error.
                case removeNote:
                    if (target != null) {
                        target.removeNote((NoteModel) data[0]);
                    } else {
                        if (pictureTarget != null) {
                            pictureTarget.removeNote((NoteModel) data[0]);
                        }
                    }
                    break;
                case addNote:
                    if (target != null) {
                        target.addNote((NoteModel) data[0]);
                    } else {
                        if (pictureTarget != null) {
                            pictureTarget.addNote((NoteModel) data[0]);
                        }
                    }
                    break;
                case addThermo:
                    target.addCrossHair((CrossHairModel) data[0]);
                    break;
                case setUndoDate:
                    if (target != null) {
                        target.setUndoDate((Date) data[0]);
                    } else {
                        if (pictureTarget != null) {
                            pictureTarget.setUndoDate((Date) data[0]);
                        }
                    }
                    break;
                // Registered by removeHighlighter below, so executing the entry puts the removed
                // highlighter back on the target.
                case addHighlighter:
                    if (target != null) {
                        target.addHighlighter((HighlighterModel) data[0]);
                    } else {
                        if (pictureTarget != null) {
                            pictureTarget.addHighlighter((HighlighterModel) data[0]);
                        }
                    }
                    break;
                // Registered by addHighlighter below, so executing the entry takes the added
                // highlighter off the target again.
                case removeHighlighter:
                    if (target != null) {
                        target.removeHighlighter((HighlighterModel) data[0]);
                    } else {
                        if (pictureTarget != null) {
                            pictureTarget.removeHighlighter((HighlighterModel) data[0]);
                        }
                    }
                    break;
                // Wall, angle and circle-marker cases call pictureTarget without a null check, so
                // they need an entry built with a PictureModel.
                case addWallLine:
                    pictureTarget.addWallLine((WallLineModel) data[0]);
                    break;

                case addWallRect:
                    pictureTarget.addWallRect((WallRectModel) data[0]);
                    break;
                case addWallAngle:
                    pictureTarget.addWallAngles((WallDrawAngleModel) data[0]);
                    break;
                case removeWallLine:
                    pictureTarget.removeWallLine((WallLineModel) data[0]);
                    break;
                case removeWallRect:
                    pictureTarget.removeWallRect((WallRectModel) data[0]);
                    break;
                case removeAngle:
                    pictureTarget.removeWallAngle((WallDrawAngleModel) data[0]);
                    break;
                case addCircleMarker:
                    pictureTarget.addCircleMarker((WallRectModel) data[0]);
                    break;
                case removeCircleMarker:
                    pictureTarget.removeCircleMarker((WallRectModel) data[0]);
                    break;
            }

        }

        /**
         * Returns the label given at construction, for example "Add highlighter" for entries
         * created by addHighlighter.
         */
        @Override
        public String getActionName() {
            return actionName;
        }

    }

    /**
     * all notes of pictures
     */
    public List<NoteModel> allNotes;

    /**
     * all Highlighters of pictures
     */
    public List<HighlighterModel> allHighlighters;

    /**
     * draft image identifier
     */
    public String draftImageIdentifier;
    /**
     * Created once and changed in place by setDraftOffset; getDraftOffset hands out this same
     * instance, so a caller that modifies it changes the model.
     */
    public CGPoint draftOffset = new CGPoint();
    public float draftScale;
    public float draftVisibility;
    public float draftScreenScale;
    public int draftViewWidth;
    public int draftViewHeight;

    /**
     * Read by the one-argument displayDraftImage as the image path; stays null until set.
     */
    public String pathToPicture;

    /**
     * -1 is the starting value until an orientation angle is stored.
     */
    public int capturedImageOrientationAngle = -1;
    // flag for landscape orientation of the image.
    public boolean imageOrientationTypeLandscape;


    public int getCapturedImageOrientationAngle() {
        return capturedImageOrientationAngle;
    }

    public void setCapturedImageOrientationAngle(
            int capturedImageOrientationAngle) {
        this.capturedImageOrientationAngle = capturedImageOrientationAngle;
    }

    public boolean isImageOrientationTypeLandscape() {
        return imageOrientationTypeLandscape;
    }

    public void setImageOrientationTypeLandscape(
            boolean imageOrientationTypeLandscape) {
        this.imageOrientationTypeLandscape = imageOrientationTypeLandscape;
    }

    public int getDraftViewWidth() {
        return draftViewWidth;
    }

    public void setDraftViewWidth(int draftViewWidth) {
        this.draftViewWidth = draftViewWidth;
    }

    public int getDraftViewHeight() {
        return draftViewHeight;
    }

    public void setDraftViewHeight(int draftViewHeight) {
        this.draftViewHeight = draftViewHeight;
    }

    public float getDraftScreenScale() {
        return draftScreenScale;
    }

    public void setDraftScreenScale(float draftScreenScale) {
        this.draftScreenScale = draftScreenScale;
    }

    public String getPathToPicture() {
        return pathToPicture;
    }

    public void setPathToPicture(String pathToPicture) {
        this.pathToPicture = pathToPicture;
    }

    public float getDraftScale() {
        return draftScale;
    }

    public void setDraftScale(float draftScale) {
        this.draftScale = draftScale;
    }

    /**
     * Copies x and y into the existing draftOffset instead of replacing it, so references obtained
     * earlier from getDraftOffset see the new values.
     */
    public void setDraftOffset(float x, float y) {
        draftOffset.set(x, y);
    }

    /**
     * gets draft offset
     *
     * @return returns CGPoint for draft
     */
    public CGPoint getDraftOffset() {
        return draftOffset;
    }

    public void setDraftVisibility(float draftVisibility) {
        this.draftVisibility = draftVisibility;
    }

    /**
     * sets draft image to existing image view
     *
     * @param path      : path to image
     * @param imageView : ImageView reference
     */
    public void displayDraftImage(String path, ImageView imageView) {
        // Lets ImageFormatter load the image at the caller's path, passing draftImageIdentifier
        // along with it.
        ImageFormatter.displayImage(path, draftImageIdentifier, imageView);
    }

    /**
     * displays draft image
     *
     * @param imageView
     */
    public void displayDraftImage(ImageView imageView) {
        // Works like the two-argument form but takes the path from pathToPicture.
        ImageFormatter.displayImage(getPathToPicture(),
                draftImageIdentifier, imageView);
    }

    /**
     * This method is used to get image visibility at the time of drafting
     *
     * @return
     */
    public float getDraftVisibility() {
        return draftVisibility;
    }

    /**
     * Removes note from the existing note list and performs necessary undo actions
     *
     * @param allNotes
     * @param arrowModel
     * @param undoManager
     * @param pictureModel
     * @return
     */
    @Override
    public List<NoteModel> removeNote(List<NoteModel> allNotes, NoteModel arrowModel, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        // Forwards to the shared note manager with planModel replaced by null, so the caller's
        // plan argument is ignored and only pictureModel is passed on.
        return noteManager.removeNote(allNotes, arrowModel, undoManager, pictureModel, null);
    }

    /**
     * adds note to the existing note list and performs necessary undo actions
     *
     * @param allNotes
     * @param arrowModel
     * @param undoManager
     * @param pictureModel
     * @return
     */
    @Override
    public List<NoteModel> addNote(List<NoteModel> allNotes, NoteModel arrowModel, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        // As in removeNote, the plan argument is dropped and pictureModel is passed on unchanged.
        return noteManager.addNote(allNotes, arrowModel, undoManager, pictureModel, null);
    }

    @Override
    public List<NoteModel> saveEmptyNote(List<NoteModel> allNotes, NoteModel arrowModel, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        // Same forwarding rule as addNote: the plan argument is replaced by null.
        return noteManager.saveEmptyNote(allNotes, arrowModel, undoManager, pictureModel, null);
    }

    @Override
    public NoteModel hitNoteTest(List<NoteModel> allNotes, CGPoint point, float clearance, WallSideSelection wallSelection) {
        // Passes null instead of the caller's wallSelection, so the wall side given here is never
        // forwarded to the note manager.
        return noteManager.hitNoteTest(allNotes, point, clearance, null);
    }

    @Override
    public List<NoteModel> removeTextNote(List<NoteModel> allNotes, NoteModel noteModel) {
        // Text note operations are forwarded unchanged, with no picture or plan context.
        return noteManager.removeTextNote(allNotes, noteModel);
    }

    @Override
    public List<NoteModel> addEmptyTextNote(List<NoteModel> allNotes, NoteModel noteModel) {
        return noteManager.addEmptyTextNote(allNotes, noteModel);
    }


    /**
     * Reference to note manager instance
     */
    private INoteManager noteManager = new NoteManagerImpl();

    /**
     * Method to add a highlighter; registers the removal as its undo action
     *
     * @param highlighter
     * @param undoManager
     * @param pictureModel
     */
    public void addHighlighter(HighlighterModel highlighter, UndoManager undoManager, BasePictureModel pictureModel) {
        // A highlighter already in the list (by equals) returns before any undo entry is
        // registered, so the undo history and the list stay in step.
        if (this.allHighlighters.contains(highlighter)) {
            return;
        }
        // The entry targets pictureModel, which may be a different object from this one; anything
        // that is not a ThermoModel is cast to PictureModel, so pictureModel must be one of these
        // two types.
        if (pictureModel instanceof ThermoModel) {
            if (undoManager.isUndoRegistrationEnabled()) {
                // Only registered while the UndoManager has registration enabled; the highlighter
                // is added either way.
                undoManager.registerUndoWithTarget(new UndoEntry((ThermoModel) pictureModel, "Add highlighter", UndoEntry.removeHighlighter, highlighter));
            }
        } else {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry((PictureModel) pictureModel, "Add highlighter", UndoEntry.removeHighlighter, highlighter));
            }
        }
        // Clears the deleted flag that removeHighlighter sets, so a highlighter added again after
        // removal is no longer marked deleted.
        highlighter.setIsDeleted(false);
        this.allHighlighters.add(highlighter);

    }

    /**
     * Method to remove a highlighter; registers the re-adding as its undo action
     *
     * @param highlighter
     * @param undoManager
     * @param pictureModel
     */
    public void removeHighlighter(HighlighterModel highlighter, UndoManager undoManager, BasePictureModel pictureModel) {
        // Removing a highlighter that is not in the list does nothing and registers no undo entry.
        if (!this.allHighlighters.contains(highlighter)) {
            return;
        }
        if (pictureModel instanceof ThermoModel) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry((ThermoModel) pictureModel, "Remove highlighter", UndoEntry.addHighlighter, highlighter));
            }
        } else {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry((PictureModel) pictureModel, "Remove highlighter", UndoEntry.addHighlighter, highlighter));
            }
        }
        // The flag is set on the highlighter object itself, so any other holder of this same
        // instance sees it as deleted once it leaves the list.
        highlighter.setIsDeleted(true);
        this.allHighlighters.remove(highlighter);
    }

    /**
     * Accessor method for the instance variable "allHighlighters"
     *
     * @return the allHighlighters
     */
    public List<HighlighterModel> getAllHighlighters() {
        return allHighlighters;
    }

    /**
     * Method to know whether a drawing has any highlighters
     *
     * @return True if exists, else false
     */
    public boolean hasHighlighters() {
        // Returns false both when the list was never assigned and when it is empty.
        return this.allHighlighters != null && this.allHighlighters.size() > 0;
    }

    /**
     * Method to perform a hit test across the set of highlighters
     *
     * @param point
     * @param clearance
     * @return
     */
    public HighlighterModel hitHighlightersTest(CGPoint point,
                                                float clearance) {
        // Sorts allHighlighters in place by point count, so those with fewer points are tested
        // first and win where several overlap. For example, if a 3-point and a 10-point
        // highlighter both lie within clearance of point, the 3-point one is returned. This also
        // changes the stored list order.
        Collections.sort(allHighlighters, new Comparator<HighlighterModel>() {

            @Override
            public int compare(HighlighterModel h1, HighlighterModel h2) {
                // Both sizes are non-negative, so their difference cannot overflow and is a valid
                // comparator result.
                return h1.getHighlighterPoints().size() - h2.getHighlighterPoints().size();
            }
        });
        // Returns the first hit in sorted order, or null when no highlighter lies within clearance
        // of point.
        for (HighlighterModel highlighter : allHighlighters) {
            if (highlighter.hitTest(point, clearance)) {
                return highlighter;
            }
        }
        return null;
    }

    /**
     * Accessor method for the instance variable "allNotes"
     *
     * @return the allNotes
     */
    public List<NoteModel> getAllNotes() {
        return allNotes;
    }

    /**
     * Method to know whether a drawing has any notes
     *
     * @return True if exists, else false
     */
    public boolean hasNotes() {
        // Returns false both when the list was never assigned and when it is empty.
        return this.allNotes != null && this.allNotes.size() > 0;
    }

    /**
     * This method is used to get a note by its identifier
     *
     * @param identifier
     * @return
     */
    public NoteModel getNoteById(String identifier) {

        // Linear search that returns the first note whose identifier equals the argument, or null
        // when none matches; a null argument matches nothing, because equals(null) is false.
        for (NoteModel notes : allNotes) {
            if (notes.getIdentifier().equals(identifier)) {
                return notes;
            }
        }
        return null;
    }

    /**
     * @param identifier
     * @return
     */
    public HighlighterModel getHighlighterById(String identifier) {

        // Same linear search as getNoteById, run over allHighlighters.
        for (HighlighterModel highlighters : allHighlighters) {
            if (highlighters.getIdentifier().equals(identifier)) {
                return highlighters;
            }
        }
        return null;
    }

    /**
     * Set images folder for notes
     *
     * @param notes
     * @param photoFolder
     */
    public void setImagesFolder(List<NoteModel> notes, File photoFolder) {
        // Assigns the same folder to every note in the list passed in, which need not be allNotes;
        // an empty list changes nothing.
        for (NoteModel note : notes)
            note.setImagesFolder(photoFolder);
    }

    /**
     * Set Audio folder for notes
     *
     * @param notes
     * @param audioFolder
     */
    public void setAudioFolder(List<NoteModel> notes, File audioFolder) {
        // Audio counterpart of setImagesFolder: each note in the given list receives the same
        // audio folder.
        for (NoteModel note : notes)
            note.setAudioFolder(audioFolder);
    }

}
