package com.bosch.measuringmaster.project;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.BasePictureModel;
import com.bosch.measuringmaster.model.BasePlanModel;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.List;

/**
 *
 * Interface defining the generic business/operation functionalities associated with a note
 *
 */
public interface INoteManager {

    /**
     * Add an empty text note to notes list
     *
     * @param notes The picture notes model
     * @param note The note model
     * @return The new picture notes model
     */
    List<NoteModel> addEmptyTextNote(
        List<NoteModel> notes, NoteModel note
    );

    /**
     * Remove a text note from notes list
     *
     * @param notes The picture notes model
     * @param note The note model
     * @return The new picture notes model
     */
    List<NoteModel> removeTextNote(
        List<NoteModel> notes, NoteModel note
    );

    /**
     * Add a new note to notes list
     *
     * @param notes The list of notes
     * @param note The note being added
     * @param undoManager The undo/redo manager
     * @param picture The picture model
     * @param plan The plan model
     * @return The list of notes including the new note added
     */
    List<NoteModel> addNote(
        List<NoteModel> notes, NoteModel note,
        UndoManager undoManager,
        BasePictureModel picture,
        BasePlanModel plan
    );

    /**
     * Remove a note from notes list
     *
     * @param notes The list of notes
     * @param note The note being removed
     * @param undoManager The undo/redo manager
     * @param picture The picture model
     * @param plan The plan model
     * @return The new list of notes
     */
    List<NoteModel> removeNote(
        List<NoteModel> notes, NoteModel note,
        UndoManager undoManager,
        BasePictureModel picture,
        BasePlanModel plan
    );

    /**
     * Register the undo entry for an empty note already contained in the notes list
     *
     * @param notes The list of notes
     * @param note The note being saved
     * @param undoManager The undo/redo manager
     * @param picture The picture model
     * @param plan The plan model
     * @return The list of notes
     */
    List<NoteModel> saveEmptyNote(
        List<NoteModel> notes, NoteModel note,
        UndoManager undoManager,
        BasePictureModel picture,
        BasePlanModel plan
    );

    /**
     * Find the note which complies with the hit test
     *
     * @param notes The list of notes of a particular wall
     * @param point The point where the hit test is performed
     * @param mag The magnitude
     * @param selection The drawing side selection for filtering the notes
     * @return The note
     */
    NoteModel hitNoteTest(
        List<NoteModel> notes,
        CGPoint point,
        float mag,
        WallSideSelection selection
    );

}
