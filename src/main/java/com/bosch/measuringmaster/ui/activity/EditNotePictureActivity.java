/*
 * Displays one element of a text note in a one-item list and lets the user rotate, replace or
 * delete its picture. onCreate resolves the project, then the note through NoteActivity.findNote,
 * then the element from the intent extras, and closes the screen when no element is found. Each
 * picture action edits the shared note in place and ends in onPictureChanged, which sets
 * noteChanged, marks the note modified, redraws the row and updates the buttons. Text edits
 * reported by the adapter only set noteChanged. saveNote writes the note through the project
 * manager on pause and on back, but only while noteChanged is set.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture of one note element in full width together with the element's text, and lets
 * the user rotate, replace or remove the picture. The note is changed in place; the screen that
 * holds the note stores it, and this screen stores it as well when it closes.
 */
public class EditNotePictureActivity extends AbstractBaseActivity implements View.OnClickListener,
        NoteAdapter.OnTextChangedListener, AbstractBaseActivity.ImageImporter {

    /**
     * Intent extra keys. A missing NOTE_ELEMENT_ID selects the note's last element, and a missing
     * ATTACHED_ID is read as "0", meaning the note is not attached to any item.
     */
    public static final String NOTE_ELEMENT_ID = "NOTE_ELEMENT_ID";
    public static final String NOTE_ID = "NOTE_ID";
    public static final String ATTACHED_ID = "ATTACHED_ID";

    /**
     * Degrees added per tap of the rotate button, so four taps turn the picture a full circle.
     */
    private static final int ROTATION_STEP_DEGREES = 90;

    private ProjectModel project;
    private NoteModel note;
    private NoteElementModel element;
    private NoteAdapter noteAdapter;
    /**
     * Set by picture actions and text edits and cleared after a save; saveNote writes nothing
     * while it is false.
     */
    private boolean noteChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves project and note null, so the null checks in saveNote make the
        // later onPause call do nothing.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }
        // An empty bundle stands in for missing extras, so the getString calls below yield null or
        // their defaults instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        project = MeasuringMasterApp.getProjectManager(this).getProjectById(MeasuringMasterApp.getSelectedprojID());
        note = NoteActivity.findNote(this, project, extras.getString(NOTE_ID), extras.getString(ATTACHED_ID, "0"));
        element = findElement(note, extras.getString(NOTE_ELEMENT_ID));
        // findElement falls back to the last element, so this only triggers when the note was not
        // found or has no elements.
        if (element == null) {
            finish();
            return;
        }

        View view = View.inflate(this, R.layout.activity_edit_note_picture, null);
        setContentView(view);

        ListView elementList = (ListView) view.findViewById(R.id.edit_note_picture_list);
        noteAdapter = new NoteAdapter(this, R.layout.list_item_edit_note_picture);
        elementList.setAdapter(noteAdapter);
        // The adapter gets a fresh list holding just this element, so only it is shown, while
        // edits made through the row still act on the note's own element object.
        List<NoteElementModel> shownElements = new ArrayList<>();
        shownElements.add(element);
        noteAdapter.set(shownElements);

        view.findViewById(R.id.btn_rotate_picture).setOnClickListener(this);
        view.findViewById(R.id.btn_replace_picture).setOnClickListener(this);
        view.findViewById(R.id.btn_delete_picture).setOnClickListener(this);
        // Starts with rotate and delete disabled when the element has no picture, leaving only
        // replace usable.
        refreshButtons();

        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        setActionBarMode(23);
        setTitle(note.getName());
    }

    /**
     * The element with the given id, or the note's last element (the one pictures are added to)
     * when there is no id.
     */
    private static NoteElementModel findElement(NoteModel noteModel, String elementId) {
        // A missing note or an empty element list gives null, which makes onCreate close the
        // screen.
        if (noteModel == null || noteModel.getNoteElements() == null || noteModel.getNoteElements().isEmpty()) {
            return null;
        }
        List<NoteElementModel> elements = noteModel.getNoteElements();
        if (elementId != null) {
            for (NoteElementModel candidate : elements) {
                if (candidate != null && elementId.equals(candidate.getIdentifier())) {
                    return candidate;
                }
            }
        }
        // Also reached when the id matches nothing. For example, with elements a, b, c the id of b
        // returns b, while a null or unknown id returns c.
        return elements.get(elements.size() - 1);
    }

    private void refreshButtons() {
        boolean hasImage = element.hasImage();
        findViewById(R.id.btn_rotate_picture).setEnabled(hasImage);
        findViewById(R.id.btn_delete_picture).setEnabled(hasImage);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_rotate_picture:
                // This repeats the enabled state of the buttons, so a click that arrives without a
                // picture changes nothing.
                if (element.hasImage()) {
                    element.rotateImage(this, element.getImageFile(), ROTATION_STEP_DEGREES);
                    onPictureChanged();
                }
                break;
            case R.id.btn_replace_picture:
                openPictureImportOptions();
                break;
            case R.id.btn_delete_picture:
                if (element.hasImage()) {
                    // The picture is removed through the note rather than the element;
                    // onPictureChanged then disables rotate and delete.
                    note.removeNoteElementImage(element);
                    onPictureChanged();
                }
                break;
            default:
                break;
        }
    }

    private void openPictureImportOptions() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] items = new String[]{getResources().getString(R.string.import_from_gallery),
                getResources().getString(R.string.take_photo)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 is the first dialog item (gallery); any other index opens the camera.
                // This screen is handed over as the ImageImporter in both cases.
                if (which == 0) {
                    requestImageFromGallery(EditNotePictureActivity.this);
                } else {
                    requestImageFromCamera(EditNotePictureActivity.this);
                }
            }
        });
        builder.show();
    }

    @Override
    public void importFileFromContentUri(Intent data) {
        // Replacing always overwrites this one element's picture, whichever element was chosen in
        // NoteActivity.
        element.setImage(this, note.getImagesFolder(), FileNameUtil.getUri(data));
        onPictureChanged();
    }

    @Override
    public void importFileFromPath(Uri filePath) {
        // From Android 7 (API 24) on, setImage receives the Uri itself; on older versions it
        // receives the plain path string taken from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            element.setImage(this, note.getImagesFolder(), filePath);
        } else {
            element.setImage(this, note.getImagesFolder(), filePath.getPath());
        }
        onPictureChanged();
    }

    private void onPictureChanged() {
        // The order matters: the flag and the note's modified mark come before the redraw, and
        // refreshButtons then reads the element's new picture state.
        noteChanged = true;
        note.setModified(true);
        noteAdapter.notifyDataSetChanged();
        refreshButtons();
    }

    @Override
    public void onNoteTextChanged() {
        // Only the flag is set here; saveNote marks the note modified when it writes.
        noteChanged = true;
    }

    private void saveNote() {
        if (project != null && note != null && noteChanged) {
            note.setModified(true);
            MeasuringMasterApp.getProjectManager(this).saveNote(project, note);
            // Clearing the flag stops a second write. For example, onBackPressed saves, and the
            // onPause that follows finds the flag false and returns.
            noteChanged = false;
        }
    }

    @Override
    protected void onPause() {
        saveNote();
        super.onPause();
    }

    @Override
    public void onActionBarItemClick(View view) {
        // The close icon finishes without saving here; the onPause that follows finishing calls
        // saveNote.
        if (view.getId() == R.id.icon_nav_close) {
            closeSoftKeyboard();
            finish();
            return;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    public void onBackPressed() {
        closeSoftKeyboard();
        // Saving before super.onBackPressed means the note is written while the screen is still
        // open.
        saveNote();
        super.onBackPressed();
    }
}
