package com.bosch.measuringmaster.project.impl;

import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.BasePictureModel;
import com.bosch.measuringmaster.model.BasePlanModel;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.INoteManager;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Implementation of the generic business/operation functionalities associated with a note
 *
 */
public class NoteManagerImpl implements INoteManager {

    /**
     * Remove a note from notes list
     *
     * @param notes The list of notes
     * @param note The note being removed
     * @param undoManager The undo/redo manager
     * @param pictureModel The picture model
     * @param planModel The plan model
     * @return The new list of notes
     */
    @Override
    public List<NoteModel> removeNote(List<NoteModel> notes,
                                      NoteModel note,
                                      UndoManager undoManager,
                                      BasePictureModel pictureModel,
                                      BasePlanModel planModel) {

        // A note that is not in the list is left alone, so no undo entry is registered and the
        // delete flag stays unchanged.
        if (!notes.contains(note)) {
            return notes;
        }

        // Undo registration of note removal for pictures/plan(walls)
        if (pictureModel != null) {
            // Thermo pictures are checked first; every other picture model is cast to
            // PictureModel, so any other subtype would fail the cast.
            if (pictureModel instanceof ThermoModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new BasePictureModel.UndoEntry(
                            (ThermoModel)pictureModel,
                            "Remove note",
                            3,
                            note
                        )
                    );
                }
            }
            else if (undoManager.isUndoRegistrationEnabled()) {
                // The action code 3 is shared by the thermo and picture branches for removal.
                undoManager.registerUndoWithTarget(
                    new BasePictureModel.UndoEntry(
                        (PictureModel)pictureModel,
                        "Remove note",
                        3,
                        note
                    )
                );
            }
        }
        // Picture and plan are independent, so passing both registers two undo entries.
        if (planModel != null) {
            // Any BasePlanModel that is not a PlanModel is cast to WallModel, and the wall entry
            // uses a different action code than the plan entry.
            if (planModel instanceof PlanModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new PlanModel.UndoEntry(
                            (PlanModel)planModel,
                            "Remove note",
                            5,
                            note
                        )
                    );
                }
            } else {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new WallModel.UndoEntry(
                            (WallModel)planModel,
                            "Remove note",
                            6,
                            note
                        )
                    );
                }
            }
        }

        // The note object is flagged rather than discarded, so an undo can restore the same
        // instance.
        note.setDeleteFlag(true);

        // Remove note from list of notes of plan/wall
        undoManager.disableUndoRegistration();
        notes.remove(note);
        undoManager.enableUndoRegistration();

        return notes;
    }

    /**
     * Add a new note to notes list
     *
     * @param notes The list of notes
     * @param note The note being added
     * @param undoManager The undo/redo manager
     * @param pictureModel The picture model
     * @param planModel The plan model
     * @return The list of notes including the new note
     */
    @Override
    public List<NoteModel> addNote(List<NoteModel> notes,
                                   NoteModel note,
                                   UndoManager undoManager,
                                   BasePictureModel pictureModel,
                                   BasePlanModel planModel) {

        // Adding a note that is already present is a no-op, which keeps duplicates out of the
        // list.
        if (notes.contains(note)) {
            return notes;
        }

        // Undo registration of note addition for pictures/plan(walls)
        if (pictureModel != null) {
            // This mirrors removeNote: picture removal uses code 3 and addition uses 2. For walls,
            // removal uses 6 and addition uses 4.
            if (pictureModel instanceof ThermoModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new BasePictureModel.UndoEntry(
                            (ThermoModel)pictureModel,
                            "Add note",
                            2,
                            note
                        )
                    );
                }
            }
            else if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(
                    new BasePictureModel.UndoEntry(
                        (PictureModel)pictureModel,
                        "Add note",
                        2,
                        note
                    )
                );
            }
        }
        if (planModel != null) {
            if (planModel instanceof PlanModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new PlanModel.UndoEntry(
                            (PlanModel)planModel,
                            "Add note",
                            2,
                            note
                        )
                    );
                }
            }
            else {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new WallModel.UndoEntry(
                            (WallModel)planModel,
                            "Add note",
                            4,
                            note
                        )
                    );
                }
            }
        }

        // Clears a delete flag that an earlier removeNote may have set on this same instance.
        note.setDeleteFlag(false);

        // Add note to the list of notes of plan/wall
        notes.add(note);

        return notes;
    }

    /**
     * Register the undo entry for an empty note already contained in the notes list
     *
     * @param notes The list of notes
     * @param note The note being saved
     * @param undoManager The undo/redo manager
     * @param pictureModel The picture model
     * @param planModel The plan model
     * @return The list of notes
     */
    @Override
    public List<NoteModel> saveEmptyNote(List<NoteModel> notes,
                                         NoteModel note,
                                         UndoManager undoManager,
                                         BasePictureModel pictureModel,
                                         BasePlanModel planModel) {

        // Only notes that are already in the list get an add-undo entry, because the note was
        // inserted earlier without one.
        if (!notes.contains(note)) {
            return notes;
        }

        // Undo registration of note addition for pictures/plan(walls)
        if (pictureModel != null) {
            // The entries here are the same ones addNote registers, so undoing treats the empty
            // note like a normal addition.
            if (pictureModel instanceof ThermoModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                        new BasePictureModel.UndoEntry(
                                (ThermoModel)pictureModel,
                                "Add note",
                                2,
                                note
                                )
                    );
                }
            }
            else if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(
                    new BasePictureModel.UndoEntry(
                            (PictureModel)pictureModel,
                            "Add note",
                            2,
                            note
                    )
                );
            }
        }
        if (planModel != null) {
            if (planModel instanceof PlanModel) {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                            new PlanModel.UndoEntry(
                                    (PlanModel)planModel,
                                    "Add note",
                                    2,
                                    note
                            )
                    );
                }
            }
            else {
                if (undoManager.isUndoRegistrationEnabled()) {
                    undoManager.registerUndoWithTarget(
                            new WallModel.UndoEntry(
                                    (WallModel)planModel,
                                    "Add note",
                                    4,
                                    note
                            )
                    );
                }
            }
        }

        // The list is returned unchanged and the delete flag is not touched.
        return notes;
    }

    /**
     * Find the note which complies with the hit test
     *
     * @param notes The list of notes of a particular wall
     * @param point The point where the hit test is performed
     * @param mag The magnitude
     * @param wallSideSelection The drawing side selection for filtering the notes
     * @return The note
     */
    public NoteModel hitNoteTest(List<NoteModel> notes,
                                 CGPoint point,
                                 float mag,
                                 WallSideSelection wallSideSelection) {

        List<NoteModel> hitNotes = new ArrayList<>();
        List<NoteModel> hitTextNotes = new ArrayList<>();
        List<NoteModel> hitTodoNotes = new ArrayList<>();
        List<NoteModel> hitTextBoxNotes = new ArrayList<>();


        for (NoteModel note : notes) {
            // A note matching the selected wall side is hit tested; when a side is selected,
            // notes on the other side are skipped. Notes without a side show on both sides and
            // are hit tested like any other.
            if ((wallSideSelection != null) && note.getWallSide() == wallSideSelection) {
                if (note.hitTest(point, mag)) {
                    hitNotes.add(note);
                }
                continue;
            }
            if (wallSideSelection != null && note.getWallSide() != WallSideSelection.None) {
                continue;
            }

            if (note.hitTest(point, mag)) {
                hitNotes.add(note);
            }
        }

        // If more than one note is hit, the first textbox is returned, then the first todo, then the first text note
        for (NoteModel note : hitNotes) {
            if (note.getNoteType() == NoteType.TextBox) {
                hitTextBoxNotes.add(note);
                // Each list is re-sorted after every insert with comparator 3, so its first
                // element is the one that comparator ranks first.
                Collections.sort(hitTextBoxNotes,NoteModel.getComparator(3));
            }
            if (note.getNoteType() == NoteType.Todos) {
                hitTodoNotes.add(note);
                Collections.sort(hitTodoNotes,NoteModel.getComparator(3));
            }
            if (note.getNoteType() == NoteType.Text) {
                hitTextNotes.add(note);
                Collections.sort(hitTextNotes,NoteModel.getComparator(3));
            }
        }

        Iterator<NoteModel> textBoxIterator = hitTextBoxNotes.iterator();
        if (textBoxIterator.hasNext()) {
            return textBoxIterator.next();
        }

        Iterator<NoteModel> todoIterator = hitTodoNotes.iterator();
        if (todoIterator.hasNext()) {
            return todoIterator.next();
        }

        Iterator<NoteModel> textIterator = hitTextNotes.iterator();
        if (textIterator.hasNext()) {
            return textIterator.next();
        }

        // Returns null when nothing is hit, when the list is empty, or when no hit note has one of
        // the three handled types.
        return null;

    }
    /**
     * This removes a note without registering any undo entry, unlike removeNote.
     */
    public List<NoteModel> removeTextNote(
                                        List<NoteModel> notes,
                                        NoteModel note) {
        if (!notes.contains(note)) {

        return notes;
       }

         note.setDeleteFlag(true);

        notes.remove(note);

        return notes;

    }
    /**
     * This adds a note without registering an undo entry; saveEmptyNote registers one later for
     * the note already in the list.
     */
    public List<NoteModel> addEmptyTextNote(
                                           List<NoteModel> notes, NoteModel note) {

        if (notes.contains(note)) {
            return notes;
        }

        note.setDeleteFlag(false);

        // Add text note to the list of notes
        notes.add(note);

        return notes;

    }
    /**
     * Points every note in the list at the same images folder.
     */
    public void setImagesFolder(List<NoteModel> notes, File theImagesFolder) {
        for (NoteModel note : notes) {
            note.setImagesFolder(theImagesFolder);
        }
    }

    /**
     * Points every note in the list at the same audio folder.
     */
    public void setAudioFolder(List<NoteModel> notes, File theAudioFolder) {
        for (NoteModel note : notes) {
            note.setAudioFolder(theAudioFolder);
        }
    }

}
