/*
 * Displays and edits a text note: its elements in a list, a picture and an audio record kept on
 * the last element, and the item the note is attached to. onCreate resolves the note from the
 * extras, or from saved state after recreation, through findNote, which loads missing parts of the
 * project on demand, and closes the screen unless a text note is found. Picture, audio and text
 * changes set noteChanged, and saveNote writes the note before the picture or attach screen opens,
 * on pause and on back. After attaching, the result carries a new note id and owner id, which
 * replace note and attachedId and survive recreation through onSaveInstanceState. On tablets a
 * NoteDetailsFragment panel is slid in and out through onShowOverview.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.fragment.NoteDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.AudioDialogFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileNameUtil;

import java.io.File;

/**
 * Shows one text note of the project: its text, picture and audio record. A note that is not yet
 * placed on a plan, wall, picture or thermo measurement can be attached to one from here. On
 * tablets the note's details (name, project data) slide in from the top.
 */
public class NoteActivity extends AbstractBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, NoteAdapter.OnTextChangedListener,
        AbstractBaseActivity.ImageImporter, AudioDialogFragment.AudioNoteDialogListener {

    /**
     * Intent extra keys. KEY_NOTE_ID and KEY_ATTACHED_ID also serve as saved-state keys, so the
     * same lookup works after recreation.
     */
    public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID";
    public static final String KEY_ATTACHED_ID = "com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID";
    public static final String KEY_NOTE_CREATED = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_CREATED";
    public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";

    /** request code of the attach screen */
    private static final int REQUEST_ATTACH_NOTE = 2100;
    /** result code of the attach screen when the note no longer exists */
    private static final int RESULT_NOTE_DELETED = 1;

    private ProjectModel project;
    private NoteModel note;
    /**
     * Null or "0" means the note belongs to the project itself; any other value is the id of the
     * plan, wall, picture or thermo measurement holding it.
     */
    private String attachedId;
    /**
     * True only for a note just created, as passed in the extras; it is forced to false when the
     * screen is recreated.
     */
    private boolean noteCreatedFlag;
    /**
     * Set by any edit and cleared by saveNote; it is kept across recreation under
     * "KEY_NOTE_MODIFIED".
     */
    private boolean noteChanged;

    private ListView noteElementsList;
    private NoteAdapter noteAdapter;
    private ImageView audioIcon;
    private TextView attachText;

    private NoteDetailsFragment noteDetailsFragment;
    /**
     * Stays null on phones, which makes every panel method return without doing anything.
     */
    private View detailsSlideIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String noteId = extras.getString(KEY_NOTE_ID);
        attachedId = extras.getString(KEY_ATTACHED_ID, "0");
        noteCreatedFlag = extras.getBoolean(KEY_NOTE_CREATED, false);
        if (savedInstanceState != null) {
            // after attaching, the note lives under a new id and owner
            noteId = savedInstanceState.getString(KEY_NOTE_ID, noteId);
            attachedId = savedInstanceState.getString(KEY_ATTACHED_ID, attachedId);
            // Clearing the flag keeps a recreated screen from opening the name in edit mode a
            // second time.
            noteCreatedFlag = false;
            noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED", false);
        }

        // An unknown or missing project id falls back to the selected project. If both lookups
        // give null, findNote returns null and the screen closes.
        project = loadProject(extras.getString(KEY_PROJECT_ID));
        note = findNote(this, project, noteId, attachedId);
        // A note of any other type closes the screen, just as a missing one does.
        if (note == null || note.getNoteType() != NoteType.Text) {
            finish();
            return;
        }

        View view = View.inflate(this, R.layout.activity_note, null);
        setContentView(view);

        noteElementsList = (ListView) view.findViewById(R.id.note_elements_list);
        noteAdapter = new NoteAdapter(this, R.layout.list_item_note);
        noteAdapter.setOnItemClickListener(this);
        noteElementsList.setAdapter(noteAdapter);
        // Guarantees at least one element, so pictures and audio always have a last element to
        // attach to. The empty element is added to the note itself.
        if (note.getNoteElements().isEmpty()) {
            note.addEmptyNoteElement();
        }
        noteAdapter.set(note.getNoteElements());

        view.findViewById(R.id.icon_camera).setOnClickListener(this);
        audioIcon = (ImageView) view.findViewById(R.id.icon_audio);
        audioIcon.setOnClickListener(this);
        attachText = (TextView) view.findViewById(R.id.note_attach_text);
        attachText.setOnClickListener(this);
        // Both refreshes run after the adapter is filled, because the audio icon reads the last
        // element from the adapter.
        refreshAudioIcon();
        refreshAttachText();

        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = view.findViewById(R.id.note_details_slide_in);
            noteDetailsFragment = NoteDetailsFragment.newInstance();
            noteDetailsFragment.setOnClickListener(this);
            Bundle arguments = new Bundle(extras);
            getFragmentManager().beginTransaction().replace(R.id.note_details_frame, noteDetailsFragment).commit();
            noteDetailsFragment.setArguments(arguments);
            noteDetailsFragment.setCurrentNote(project, note);
            noteDetailsFragment.setEditForFirstTime(noteCreatedFlag);
            noteDetailsFragment.setDetailsMode(noteCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(26);
            setNavTitle(note.getName());
            if (noteCreatedFlag) {
                // a new note starts with its name in edit mode
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            onShowOverview(true, true);
                            noteDetailsFragment.onEdit();
                        }
                    }
                }, 500);
            }
        } else {
            setupActionBar(true, ConstantsUtils.NOTES_HEADER);
            setActionBarMode(8);
            setTitle(note.getName());
        }
    }

    /**
     * The project that is selected in the app, or the one with the given id.
     */
    private ProjectModel loadProject(String projectId) {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        ProjectModel projectModel = null;
        if (projectId != null) {
            projectModel = projectManager.getProjectById(projectId);
        }
        if (projectModel == null) {
            projectModel = projectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());
        }
        return projectModel;
    }

    /**
     * Looks a note or to-do up by its id: among the project's own notes and to-dos when it is not
     * attached (attached id "0"), else among the notes of the plan, wall, picture or thermo
     * measurement it is attached to. Parts of the project not loaded yet are loaded first.
     */
    static NoteModel findNote(AbstractBaseActivity activity, ProjectModel project, String noteId, String attachedId) {
        // A null project or id gives null. The lists are only loaded when the project does not
        // hold them yet.
        if (project == null || noteId == null) {
            return null;
        }
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(activity);
        if (!project.hasNote()) {
            projectManager.loadProjectNote(project, 20.0f);
        }
        if (!project.hasTodo()) {
            projectManager.loadProjectTodo(project, 20.0f);
        }
        NoteModel found = project.getNoteById(noteId);
        if (found == null) {
            found = project.getTodoById(noteId);
        }
        // A note in the project's own notes or to-dos is returned even when an attached id is
        // given. The items are only searched when it is missing and the attached id is set and not
        // "0"; for example, id "n1" with attached id "0" gives null if n1 is not in the project
        // lists.
        if (found != null || attachedId == null || "0".equals(attachedId)) {
            return found;
        }
        // All four item kinds are loaded because the attached id alone does not tell which kind it
        // names.
        if (!project.hasPlans()) {
            projectManager.loadProjectPlans(project, 20.0f);
        }
        if (!project.hasWalls()) {
            projectManager.loadProjectWalls(project, 20.0f);
        }
        if (!project.hasPictureList()) {
            projectManager.loadProjectPicture(project, 20.0f);
        }
        if (!project.hasThermoMeasuring()) {
            projectManager.loadProjectThermo(project, 20.0f);
        }
        // Kinds are checked in the order plan, wall, picture, thermo. The first item whose id
        // matches decides the result, even when that item does not hold the note, in which case
        // null comes back without checking later kinds.
        PlanModel plan = project.getPlanById(attachedId);
        if (plan != null) {
            return plan.getNoteById(noteId);
        }
        WallModel wall = project.getWallById(attachedId);
        if (wall != null) {
            return wall.getNoteById(noteId);
        }
        PictureModel picture = project.getPictureModelById(attachedId);
        if (picture != null) {
            return picture.getNoteById(noteId);
        }
        ThermoModel thermo = project.getThermoById(attachedId);
        if (thermo != null) {
            return thermo.getNoteById(noteId);
        }
        return null;
    }

    /**
     * Name of the plan, wall, picture or thermo measurement the note is attached to, or null.
     */
    static String getAttachedName(ProjectModel project, String attachedId) {
        // Uses the same order as findNote. For an attached id that belongs to no item, the text
        // falls back to the selection prompt.
        if (project == null || attachedId == null || "0".equals(attachedId)) {
            return null;
        }
        if (project.getPlanById(attachedId) != null) {
            return project.getPlanById(attachedId).getName();
        }
        if (project.getWallById(attachedId) != null) {
            return project.getWallById(attachedId).getName();
        }
        if (project.getPictureModelById(attachedId) != null) {
            return project.getPictureModelById(attachedId).getName();
        }
        if (project.getThermoById(attachedId) != null) {
            return project.getThermoById(attachedId).getName();
        }
        return null;
    }

    private void refreshAttachText() {
        String attachedName = getAttachedName(project, attachedId);
        if (attachedName != null) {
            // For example, an item named Kitchen shows the added_to string, a space, then Kitchen
            // in double quotes.
            attachText.setText(getResources().getString(R.string.added_to) + " \"" + attachedName + "\"");
        } else {
            attachText.setText(R.string.select_to_add_note);
        }
    }

    /**
     * Read from the adapter, which holds the note's element list. It gives null before the adapter
     * exists or while it is empty.
     */
    private NoteElementModel getLastElement() {
        if (noteAdapter == null || noteAdapter.getCount() == 0) {
            return null;
        }
        return noteAdapter.getItem(noteAdapter.getCount() - 1);
    }

    private void refreshAudioIcon() {
        NoteElementModel element = getLastElement();
        // An empty path counts as no recording, the same as null.
        if (element != null && element.getAudioFilePath() != null && !element.getAudioFilePath().isEmpty()) {
            audioIcon.setImageResource(R.drawable.ic_audio_play_default);
        } else {
            audioIcon.setImageResource(R.drawable.ic_audio);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.icon_camera:
                openPictureImportOptions();
                break;
            case R.id.icon_audio:
                NoteElementModel element = getLastElement();
                // createNew is true when the last element has no recording. The dialog then
                // records into the note's audio folder; otherwise it opens the existing file.
                openAudioPopUp(element == null || element.getAudioFilePath() == null
                        || element.getAudioFilePath().isEmpty());
                break;
            case R.id.note_attach_text:
                openAttachScreen();
                break;
            case R.id.btn_save:
                // the details fragment has stored the new name
                setNavTitle(note.getName());
                // Closes the details panel with animation after its save; the panel's title was
                // updated just above.
                onShowOverview(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id argument is compared against view ids, so which part of the row was tapped
        // decides whether the picture screen or the audio dialog opens.
        NoteElementModel element = noteAdapter.getItem(position);
        if (element == null) {
            return;
        }
        if (id == R.id.note_image_view) {
            // Pending edits are written first, because the picture screen looks the note up again
            // by its id and attached id.
            saveNote();
            Intent editPicture = new Intent(this, EditNotePictureActivity.class);
            editPicture.putExtra(EditNotePictureActivity.NOTE_ELEMENT_ID, element.getIdentifier());
            editPicture.putExtra(EditNotePictureActivity.NOTE_ID, note.getIdentifier());
            editPicture.putExtra(EditNotePictureActivity.ATTACHED_ID, attachedId);
            startActivity(editPicture);
        } else if (id == R.id.note_audio_view) {
            // Tapping the audio part of a row always opens the existing recording, not a new one.
            openAudioPopUp(false);
        }
    }

    /**
     * The attach screen lists the project's plans, walls, pictures and thermo measurements; for an
     * attached note it shows where the note is.
     */
    private void openAttachScreen() {
        // Pending edits are written first, because the attach screen works on the stored note.
        saveNote();
        Intent intent = new Intent(this, NoteAttachActivity.class);
        // A null attached id is sent as "0". The note's id goes into both note id keys.
        intent.putExtra(NoteAttachActivity.KEY_NOTE_ATTACHED_ID, attachedId != null ? attachedId : "0");
        intent.putExtra(NoteAttachActivity.KEY_NOTE_ID_TO_BE_ATTACHED, note.getIdentifier());
        intent.putExtra(NoteAttachActivity.KEY_NOTE_ID, note.getIdentifier());
        startActivityForResult(intent, REQUEST_ATTACH_NOTE);
    }

    private void openPictureImportOptions() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] items = new String[]{getResources().getString(R.string.import_from_gallery),
                getResources().getString(R.string.take_photo)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    requestImageFromGallery(NoteActivity.this);
                } else {
                    requestImageFromCamera(NoteActivity.this);
                }
            }
        });
        builder.show();
    }

    private void openAudioPopUp(boolean createNew) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any earlier audio dialog with the same tag is removed in the same transaction, so at
        // most one shows.
        Fragment prevDialog = getFragmentManager().findFragmentByTag("AudioDialog");
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);
        AudioDialogFragment audioDialog = AudioDialogFragment.newInstance(this);
        NoteElementModel element = getLastElement();
        // With no last element the dialog is shown without a file. createNew passes the audio
        // folder and false; otherwise it passes the recorded file and true.
        if (element != null) {
            if (createNew) {
                audioDialog.setAudioFile(note.getAudioFolder(), false);
            } else {
                audioDialog.setAudioFile(new File(element.getAudioFilePath()), true);
            }
        }
        audioDialog.setListener(this);
        // Back and outside taps do not close the dialog, so it ends only through the listener
        // callbacks below.
        audioDialog.setCancelable(false);
        audioDialog.show(ft, "AudioDialog");
    }

    @Override
    public void importFileFromContentUri(Intent data) {
        // Pictures always go to the last element; nothing happens while the adapter is empty.
        NoteElementModel element = getLastElement();
        if (element != null) {
            element.setImage(this, note.getImagesFolder(), FileNameUtil.getUri(data));
            onNoteModified();
        }
    }

    @Override
    public void importFileFromPath(Uri filePath) {
        NoteElementModel element = getLastElement();
        if (element != null) {
            // From Android 7 (API 24) on, setImage gets the Uri itself; older versions get its
            // path string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                element.setImage(this, note.getImagesFolder(), filePath);
            } else {
                element.setImage(this, note.getImagesFolder(), filePath.getPath());
            }
            onNoteModified();
        }
    }

    @Override
    public void onSaveClick(AudioDialogFragment dialog, File audioFile) {
        NoteElementModel element = getLastElement();
        if (element != null) {
            // Both the file and its absolute path are stored; refreshAudioIcon and the audio click
            // read only the path.
            element.setAudioFile(audioFile);
            element.setAudioFilePath(audioFile.getAbsolutePath());
            onNoteModified();
        }
        // The icon is refreshed even when there was no element to update.
        refreshAudioIcon();
    }

    @Override
    public void onDeleteClick(AudioDialogFragment dialog) {
        NoteElementModel element = getLastElement();
        if (element != null) {
            element.deleteAudioFile();
            onNoteModified();
        }
        refreshAudioIcon();
    }

    /**
     * Cancelling leaves the note and noteChanged as they were.
     */
    @Override
    public void onCancelClick() {
    }

    @Override
    public void onNoteTextChanged() {
        // Only the flag is set; saveNote marks the note modified before writing.
        noteChanged = true;
    }

    private void onNoteModified() {
        noteChanged = true;
        note.setModified(true);
        if (noteAdapter != null) {
            noteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the note (or the item it is attached to) when anything changed.
     */
    private void saveNote() {
        // Nothing is written before onCreate has found the project and the note.
        if (project == null || note == null) {
            return;
        }
        if (noteChanged) {
            note.setModified(true);
        }
        // This also writes a note already marked modified by other code, even when noteChanged is
        // false.
        if (note.isModified()) {
            MeasuringMasterApp.getProjectManager(this).saveNote(project, note);
        }
        // Cleared whether or not a write happened, so a save on back followed by onPause writes at
        // most once unless the note is still marked modified.
        noteChanged = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noteAdapter != null) {
            // the picture may have been changed in EditNotePictureActivity
            noteAdapter.notifyDataSetChanged();
            // Reruns the audio icon check when the screen comes back to the front.
            refreshAudioIcon();
        }
    }

    @Override
    protected void onPause() {
        saveNote();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (note != null) {
            // The current id and owner are stored, not the ones from the extras, so a recreated
            // screen finds the attached copy. The pending-change flag goes with them.
            outState.putString(KEY_NOTE_ID, note.getIdentifier());
            outState.putString(KEY_ATTACHED_ID, attachedId);
            outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ATTACH_NOTE) {
            return;
        }
        // The note id and attached id extras are read from the attach screen's result. If the copy
        // cannot be found, the screen keeps showing the old note unchanged.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("EXTRA_KEY_NOTE_ID") != null) {
            // the note was copied onto the chosen item under a new id
            String newNoteId = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String newAttachedId = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            NoteModel attachedNote = findNote(this, project, newNoteId, newAttachedId);
            if (attachedNote != null) {
                note = attachedNote;
                attachedId = newAttachedId;
                // The adapter is switched to the copy's elements, so later edits and saves act on
                // the attached note.
                noteAdapter.set(note.getNoteElements());
                refreshAttachText();
                refreshAudioIcon();
                if (noteDetailsFragment != null) {
                    noteDetailsFragment.setCurrentNote(project, note);
                }
            }
        } else if (resultCode == RESULT_NOTE_DELETED) {
            finish();
        } else if (findNote(this, project, note.getIdentifier(), attachedId) == null) {
            // the note was deleted while it was open on the chosen item
            finish();
        }
    }

    @Override
    public void onActionBarItemClick(View view) {
        // Arrow toggles the panel with animation, the back text goes through onBackPressed, and
        // the menu text closes the panel without animation. Every id, including these, is then
        // passed on to the base class.
        switch (view.getId()) {
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            case R.id.text_nav_back:
                hideSoftKeyboard();
                onBackPressed();
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            default:
                break;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    public void onBackPressed() {
        // On a tablet with the panel open, back only closes the panel and the screen stays open.
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }
        closeSoftKeyboard();
        // The note is written before super.onBackPressed leaves the screen.
        saveNote();
        super.onBackPressed();
    }

    private void toggleOverview(boolean animate) {
        if (detailsSlideIn != null) {
            // Flips the panel: open becomes closed and closed becomes open.
            onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
        }
    }

    /**
     * Slides the details panel (tablet only) in from the top or out again; closing it drops
     * unsaved edits of the name.
     */
    private void onShowOverview(final boolean show, boolean animate) {
        // Returns when the panel is already in the wanted state, for example show true while it is
        // visible. Only a real change reaches cancel and the slide.
        if (!DeviceUtils.isTablet(this) || detailsSlideIn == null
                || show == (detailsSlideIn.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (!show) {
            // cancel runs before the slide, so unsaved name edits are dropped as soon as the panel
            // starts to close.
            noteDetailsFragment.cancel();
        }
        slideDetailsPanel(detailsSlideIn, show, animate);
    }
}
