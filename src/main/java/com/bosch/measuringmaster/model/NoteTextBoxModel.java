/*
 * Models a note shown as a text box: its text, a done flag, plan and wall links, and bookkeeping
 * for project, name, dates, version and deleted state. Text edits go through setText, which
 * records the previous text in the shared UndoManager so that an undo can restore it through the
 * private UndoEntry. Notes are built by the public constructors, by newInstance or by one of two
 * fromJSON readers, and toJSON writes the same keys back. getComparator and compareTo order notes
 * by name or by date.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteTextBoxModel implements Comparable<NoteTextBoxModel> {
    /**
     * Format version that toJSON always writes and that the float-versioned fromJSON forces onto
     * each note it reads.
     */
    private static final int CONST_TEXT_BOX_NOTE_DATA_VERSION = 1;
    /**
     * Sort keys for getComparator, which uses the absolute value of its argument to pick the field
     * and the sign to pick the direction.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;
    private String name;
    private String identifier;
    private String projectIdentifier;
    private Date created;
    private Date modifiedDate;
    /**
     * Set through setModified, which also stamps modifiedDate when the flag becomes true.
     */
    private boolean modified;
    private boolean isDeleted;

    private String noteIdentifier;

    private String text;

    private UndoManager undoManager;

    private boolean done;
    private int version;

    private String planIdentifier;
    private String wallIdentifier;
    private WallSideSelection wallSide;

    /**
     * Undo record holding an action code and the arguments needed to replay it against target; for
     * setNote, data[0] is the text from before the edit.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        public static final int setNote = 1;

        private final NoteTextBoxModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(NoteTextBoxModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            // Only setNote is handled, and any other code does nothing. The replay goes through
            // setText, so while registration is enabled, the restore itself records the text it
            // replaces.
            switch (action) {
                case UndoEntry.setNote:
                    target.setText((String) data[0]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    /**
     * Leaves undoManager, text and dates null for newInstance and the fromJSON readers to fill as
     * needed.
     */
    private NoteTextBoxModel() {
        this.identifier = JsonUtils.createIdentifier();
    }

    public NoteTextBoxModel(String text, UndoManager undoManager) {
        this.identifier = JsonUtils.createIdentifier();
        this.undoManager = undoManager;
        this.text = text;
        this.done = false;
        this.created = new Date();
    }

    /**
     * Under org.json opt rules, a missing identifier gets a fresh one, missing text becomes an
     * empty string and missing done becomes false. Name, modifiedDate and version are not read
     * here.
     */
    public static NoteTextBoxModel fromJSON(JSONObject json, UndoManager undoManager) {
        NoteTextBoxModel note = new NoteTextBoxModel();
        note.identifier = json.optString("identifier", JsonUtils.createIdentifier());
        note.text = json.optString("text");
        note.done = json.optBoolean("done");
        note.undoManager = undoManager;
        note.created = JsonUtils.dateFromRfc3339(json.optString("created"));
        // Falls back to the current time when the created value gives a null date.
        if (note.created == null) {
            note.created = new Date();
        }
        return note;
    }

    public NoteTextBoxModel(String identifier, String projectIdentifier, String name, Date createdDate, Date modifiedDate, int version, boolean modified, boolean isDeleted) {
        this.identifier = identifier;
        this.projectIdentifier = projectIdentifier;
        this.name = name;
        this.created = new Date();
        this.modifiedDate = modifiedDate;
        this.version = version;
        this.modified = modified;
        this.isDeleted = isDeleted;

    }

    public void setCreatedDate(Date createdDate) {
        this.created = createdDate;
    }

    /**
     * setModified(true) stamps modifiedDate with the current time, then created takes that same
     * Date, so a new note starts with equal created and modified times; no undo manager is
     * attached.
     */
    public static NoteTextBoxModel newInstance(String name) {
        NoteTextBoxModel model = new NoteTextBoxModel();
        model.setName(name);
        model.setModified(true);
        model.setCreatedDate(model.getModifiedDate());
        return model;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedDate() {
        return created;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only true refreshes modifiedDate; false clears the flag and keeps the last timestamp.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            this.modifiedDate = new Date();
        }
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    /**
     * A missing identifier makes getString throw; the exception is logged and null is returned.
     * Text and done are not read, created and modifiedDate stay null when parsing gives null, and
     * the version read from JSON is then replaced by the constant.
     */
    public static NoteTextBoxModel fromJSON(JSONObject json, float version) {
        if (json == null) return null;
        try {
            NoteTextBoxModel note = new NoteTextBoxModel();
            note.identifier = json.getString("identifier");
            note.version = json.optInt("version", CONST_TEXT_BOX_NOTE_DATA_VERSION);
            note.name = json.optString("name");
            note.created = JsonUtils.dateFromRfc3339(json.optString("created"));
            note.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            note.setModifiedDate(note.modifiedDate);
            note.version = CONST_TEXT_BOX_NOTE_DATA_VERSION;
            return note;
        } catch (JSONException e) {
            Log.e("NoteTodoModel ", "JSONException ", e);
            return null;
        }
    }

    public String getNoteIdentifier() {
        return noteIdentifier;
    }

    public String getPlanIdentifier() {
        return planIdentifier;
    }

    public String getText() {
        return text;
    }

    public String getWallIdentifier() {
        return wallIdentifier;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setNoteIdentifier(String noteIdentifier) {
        this.noteIdentifier = noteIdentifier;
    }

    public void setPlanIdentifier(String planIdentifier) {
        this.planIdentifier = planIdentifier;
    }

    /**
     * Needs a non-null undo manager, which only the two-argument constructor and fromJSON(json,
     * undoManager) supply. The entry captures the old text before the assignment, so an undo
     * restores the value from before this call.
     */
    public void setText(String text) {
        if (undoManager.isUndoRegistrationEnabled()) {
            // Register undo
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Edit note",
                    UndoEntry.setNote, this.text));
        }
        this.text = text;
    }

    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    /**
     * name and modifiedDate are written only when set, and org.json drops a key whose value is
     * null, so a null text leaves no key. A JSONException is logged and the partly filled object
     * is still returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("text", this.text);
            json.put("done", this.done);
            json.put("created", JsonUtils.dateToRfc3339(this.created));
            json.put("version", CONST_TEXT_BOX_NOTE_DATA_VERSION);
            if (name != null) {
                json.put("name", name);
            }
            if (modifiedDate != null) {
                json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            }
        } catch (JSONException e) {
            Log.e("NoteTodoModel ", "JSONException ", e);
        }
        return json;
    }

    /**
     * The field chosen by sortOrder must be non-null in both notes. A key outside 1 to 3,
     * including 0, makes every pair compare as equal, because 0 negated is still 0.
     */
    public static Comparator<NoteTextBoxModel> getComparator(final int sortOrder) {
        Comparator comparator = new Comparator<NoteTextBoxModel>() {
            public int compare(NoteTextBoxModel o1, NoteTextBoxModel o2) {
                int returnVal = 0;
                switch (Math.abs(sortOrder)) {
                    // The name result is negated at the final return for a positive sortOrder, so
                    // 1 puts "Beam" before "Attic", while -1 gives alphabetical order.
                    case SORT_BY_NAME:
                        returnVal = o1.name.compareTo(o2.name);
                        break;
                    case SORT_BY_CREATED:
                        // The plain result is kept for a positive sortOrder, so 2 lists the oldest
                        // created first and -2 lists the newest first.
                        returnVal = o1.created.compareTo(o2.created);
                        return (sortOrder > 0) ? returnVal : returnVal * -1;
                    case SORT_BY_MODIFIED:
                        // The result is negated for a positive sortOrder, so 3 lists the most
                        // recently modified first.
                        returnVal = o1.modifiedDate.compareTo(o2.modifiedDate);
                        return (sortOrder > 0) ? returnVal * -1 : returnVal;
                }
                return (sortOrder > 0) ? returnVal * -1 : returnVal;
            }
        };
        return comparator;
    }

    /**
     * Orders by name alone; a null argument counts as smaller, and this note's name must be
     * non-null.
     */
    @Override
    public int compareTo(NoteTextBoxModel other) {
        if (other != null) {
            return this.name.compareTo(other.name);
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        // Returns the note text, which is null for notes built without any.
        return text;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
