package com.bosch.measuringmaster.model;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.project.INoteManager;
import com.bosch.measuringmaster.project.impl.NoteManagerImpl;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.List;

/**
 * Model class that represents base plan model
 */
public class BasePlanModel implements INoteManager {

    /**
     * all notes of the plan
     */
    public List<NoteModel> allNotes;

    /**
     * Accessor method for the instance variable "allNotes"
     *
     * @return the allNotes
     */
    public List<NoteModel> getAllNotes() {
        return allNotes;
    }

    /**
     * Method to know whether a plan has any notes
     *
     * @return True if plan has any notes, else false
     */
    public boolean hasNotes() {
        return this.allNotes != null && this.allNotes.size() > 0;
    }


    /**
     * This method is used to get a note by its identifier
     *
     * @param identifier
     * @return
     */
    public NoteModel getNoteById(String identifier) {

        for (NoteModel notes : allNotes) {
            if (notes.getIdentifier().equals(identifier)) {
                return notes;
            }
        }
        return null;
    }

    /**
     * Removes the note contained in floor plan
     *
     * @param allNotes
     * @param note
     * @param undoManager
     * @param pictureModel
     * @param planModel
     * @return
     */
    @Override
    public List<NoteModel> removeNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        return noteManager.removeNote(allNotes, note, undoManager, null, planModel);
    }

    /**
     * Used to add new note to floor plan
     *
     * @param allNotes
     * @param note
     * @param undoManager
     * @param pictureModel
     * @param planModel
     * @return
     */
    @Override
    public List<NoteModel> addNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        return noteManager.addNote(allNotes, note, undoManager, null, planModel);
    }

    @Override
    public List<NoteModel> saveEmptyNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, BasePictureModel pictureModel, BasePlanModel planModel) {
        return noteManager.saveEmptyNote(allNotes, note, undoManager, null, planModel);
    }

    /**
     * Unlike the picture model, the plan forwards wallSelection, so hit tests can depend on the
     * selected wall side.
     */
    @Override
    public NoteModel hitNoteTest(List<NoteModel> allNotes, CGPoint point, float clearance, WallSideSelection wallSelection) {
        return noteManager.hitNoteTest(allNotes, point, clearance, wallSelection);
    }

    @Override
    public List<NoteModel> removeTextNote(List<NoteModel> allNotes, NoteModel olderNote) {
        return noteManager.removeTextNote(allNotes, olderNote);
    }

    @Override
    public List<NoteModel> addEmptyTextNote(List<NoteModel> allNotes, NoteModel newNote) {
        return noteManager.addEmptyTextNote(allNotes, newNote);
    }

    /**
     * Reference to note manager instance
     */
    private INoteManager noteManager = new NoteManagerImpl();
}
