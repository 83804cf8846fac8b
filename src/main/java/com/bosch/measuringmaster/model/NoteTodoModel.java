/*
 * Models a to-do note with text, a done flag, plan and wall links, and bookkeeping for project,
 * name, dates, version, modified and deleted state, with no undo support. Notes are built by the
 * constructors, by newInstance or by one of two fromJSON readers, and toJSON writes the same keys
 * back. getComparator and compareTo order notes by name or by created or modified date.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteTodoModel implements Comparable<NoteTodoModel> {

    /**
     * Format version that toJSON always writes and that the float-versioned fromJSON sets on each
     * note it reads.
     */
    private static final int CONST_TODO_DATA_VERSION = 1;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;
    private String name;
    private String identifier;
    private String projectIdentifier;
    private Date created;
    private Date modifiedDate;
    private boolean modified;
    private boolean isDeleted;
    private String noteIdentifier;

    private String text;
    private boolean done;
    private String planIdentifier;
    private String wallIdentifier;
    private WallSideSelection wallSide;
    private int version;


    /**
     * Expects a non-null json. A missing identifier gets a fresh one, missing text becomes empty,
     * missing done becomes false, and created falls back to now when its parsed date is null.
     * Name, modifiedDate and version are not read here.
     */
    public static NoteTodoModel fromJSON(JSONObject json) {
        NoteTodoModel note = new NoteTodoModel();
        note.identifier = json.optString("identifier", JsonUtils.createIdentifier());
        note.text = json.optString("text");
        note.done = json.optBoolean("done");
        note.created = JsonUtils.dateFromRfc3339(json.optString("created"));
        if (note.created == null) {
            note.created = new Date();
        }
        return note;
    }

    /**
     * Sets only the text and the given identifier, leaving created null and done false.
     */
    public NoteTodoModel(String identifier, String text) {
        this.text = text;
        this.identifier = identifier;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public NoteTodoModel(String text) {
        this.identifier = JsonUtils.createIdentifier();
        this.text = text;
        this.done = false;
        this.created = new Date();
    }

    public NoteTodoModel(String identifier, String projectIdentifier, String name, Date createdDate, Date modifiedDate, int version, boolean modified, boolean isDeleted) {

        this.identifier = identifier;
        this.projectIdentifier = projectIdentifier;
        this.name = name;
        this.created = new Date();
        this.modifiedDate = modifiedDate;
        this.version = version;
        this.modified = modified;
        this.isDeleted = isDeleted;

    }

    /**
     * Generates an identifier and leaves every other field at its default, for newInstance and the
     * fromJSON readers to fill.
     */
    private NoteTodoModel() {

        this.identifier = JsonUtils.createIdentifier();

    }

    public void setCreatedDate(Date createdDate) {
        this.created = createdDate;
    }

    /**
     * setModified(true) stamps modifiedDate with the current time, then created takes that same
     * Date, so both start equal.
     */
    public static NoteTodoModel newInstance(String name) {
        NoteTodoModel model = new NoteTodoModel();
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

    /**
     * A missing identifier makes getString throw; the exception is logged and the method falls
     * through to return null. Text and done are not read, created and modifiedDate stay null when
     * parsing gives null, and the stored version is replaced by the constant.
     */
    public static NoteTodoModel fromJSON(JSONObject json, float version) {
        if (json == null) return null;
        try {
            NoteTodoModel note = new NoteTodoModel();
            note.identifier = json.getString("identifier");
            note.version = json.optInt("version", CONST_TODO_DATA_VERSION);
            note.name = json.optString("name");
            note.created = JsonUtils.dateFromRfc3339(json.optString("created"));
            note.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            note.setModifiedDate(note.modifiedDate);
            note.version = CONST_TODO_DATA_VERSION;
            return note;
        } catch (JSONException e) {
            Log.e("NoteTodoModel ", "JSONException ", e);
        }
        return null;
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

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only true refreshes modifiedDate; passing false keeps the previous timestamp.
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


    public String getName() {
        return name;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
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

    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    /**
     * name and modifiedDate are written only when non-null, and org.json drops a key whose value
     * is null, so a null text is left out. A JSONException is logged and the partly filled object
     * is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("text", this.text);
            json.put("done", this.done);
            json.put("created", JsonUtils.dateToRfc3339(this.created));
            json.put("version", CONST_TODO_DATA_VERSION);
            if (name != null) json.put("name", name);
            if (modifiedDate != null) {
                json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            }
        } catch (JSONException e) {
            Log.e("NoteTodoModel ", "JSONException ", e);
        }
        return json;
    }

    /**
     * The absolute value of sortOrder picks the field and its sign picks the direction. Values
     * outside 1 to 3 make all notes compare as equal, and the chosen field must be non-null in
     * both notes.
     */
    public static Comparator<NoteTodoModel> getComparator(final int sortOrder) {

        Comparator comparator = new Comparator<NoteTodoModel>() {
            public int compare(NoteTodoModel o1, NoteTodoModel o2) {
                int returnVal = 0;


                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        returnVal = o1.name.compareTo(o2.name);
                        break;

                    case SORT_BY_CREATED:
                        // The operands are swapped here, unlike in the text box comparator, so a
                        // positive 2 lists the newest created first and -2 lists the oldest first.
                        returnVal = o2.created.compareTo(o1.created);
                        return (sortOrder > 0) ? returnVal : returnVal * -1;

                    case SORT_BY_MODIFIED:
                        // A positive 3 negates the result, listing the most recently modified
                        // first.
                        returnVal = o1.modifiedDate.compareTo(o2.modifiedDate);
                        return (sortOrder > 0) ? returnVal * -1 : returnVal;
                }

                // Reached only for name sorting or an unknown key. A positive 1 reverses
                // alphabetical order, so "Beam" comes before "Attic", while -1 keeps alphabetical
                // order.
                return (sortOrder > 0) ? returnVal * -1 : returnVal;
            }
        };
        return comparator;

    }

    /**
     * Compares names only; a null argument counts as smaller, and this note's name must be
     * non-null.
     */
    @Override
    public int compareTo(NoteTodoModel o) {
        if (o != null) {
            return this.name.compareTo(o.name);
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        return text;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
