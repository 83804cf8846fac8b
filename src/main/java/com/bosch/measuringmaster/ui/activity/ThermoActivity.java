/*
 * Drives the editing screen for one thermo measurement of a project. It loads the project and the
 * measurement named in the intent extras, lets the user place cross hairs, highlighter strokes,
 * text labels, notes and to-dos on the measurement's photo, and writes the model back through the
 * project manager. Measurements and pictures from the detector are routed onto cross hairs; a
 * measurement with no fitting target waits in pendingMeasurement until onCrossHairAdded runs. The
 * model keeps two undo managers, one for the drawing and one for the open note popover, and undo,
 * redo and the button states pick between them by whether the note popup is visible. Photo import,
 * PDF export and upload report back through three broadcast receivers registered in onResume and
 * unregistered in onPause, with a progress dialog and a locked orientation covering the wait.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.ThermoExportService;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.fragment.ProcoreTargetFolderFragment;
import com.bosch.measuringmaster.ui.fragment.TextNoteDialogFragment;
import com.bosch.measuringmaster.ui.fragment.ThermoDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.CrossHairOptionsChooserFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.ExpandGISPictureFragment;
import com.bosch.measuringmaster.ui.view.ThermoDrawView;
import com.bosch.measuringmaster.ui.view.ThermoPopupLayerView;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.OnMenuSelectedListener;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;
import com.bosch.measuringmaster.utils.ThermoMenuModulHandler;
import com.bosch.measuringmaster.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Editor of a thermo measurement: a photo of the measured surface on which cross hairs mark the
 * spots measured with the thermo detector. A measurement that the detector sends over Bluetooth
 * is assigned to the selected cross hair, or to the next one placed. The photo also takes notes,
 * to-dos, text labels and highlighter strokes. A new thermo measurement starts with the camera.
 */
public class ThermoActivity extends BasePictureActivity implements View.OnClickListener,
        ThermoDrawView.DrawPlanViewDelegate, ThermoPopupLayerView.ThermoPopupLayerDelegate,
        OnMenuSelectedListener, UndoManager.UndoManagerDidCloseUndoGroupNotification,
        CrossHairOptionsChooserFragment.CrossHairOptionSelection, DialogInterface.OnDismissListener,
        NoteAdapter.OnTextChangedListener, NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener,
        ProcoreTargetFolderFragment.ontargetFolderSelectedEventListener {

    /**
     * Log tag for the target folder parsing errors and for failures to store a detector picture.
     */
    private static final String TAG = "ThermoActivity";
    /** request code of the camera or gallery for the photo of the measured surface */
    private static final int REQUEST_THERMO_IMAGE = 200;
    /** request codes of the document server's sign-in and target folder screens */
    private static final int REQUEST_SIGN_IN = 300;
    private static final int REQUEST_TARGET_FOLDER = 301;
    /**
     * The six folder keys, read as intent extras from the phone's folder screen in
     * onActivityResult and copied from any folder JSON into targetFolder in
     * targetFolderSelectedEvent; only companyId, projectId and folderId are checked for presence.
     */
    private static final String[] TARGET_FOLDER_KEYS = {"companyId", "companyName", "projectId", "projectName",
            "folderId", "folderName"};
    /**
     * Passed as the flags argument of registerReceiver on API 33 and later in registerAppReceiver;
     * older versions register with a permission string instead.
     */
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    /**
     * Static, so a text label dialog that is pending is not opened twice; the draw view sets it
     * when a text label is tapped, and it is cleared once the dialog shows.
     */
    public static boolean showNoteDialog = true;

    /**
     * The measurement being edited. Null means onCreate finished the activity or
     * deleteThermoAndExit ran; the photo receiver, onResume, onPause and saveThermo return early
     * on null.
     */
    public ThermoModel currentThermo;
    /**
     * Created only on tablets in onCreate and left null on phones, so its uses sit behind
     * DeviceUtils.isTablet or detailsSlideIn checks.
     */
    public ThermoDetailsFragment thermoDetailsFragment;
    /**
     * Owns the tool menus, takes this activity as its tool listener in onCreate, and maps menu ids
     * to action modes and note types.
     */
    public ThermoMenuModulHandler menuHandler;
    protected ThermoPopupLayerView popupLayerView;
    /**
     * Kept in step with the draw view and the popup layer: setThermo and onMenuSelected set all
     * three together.
     */
    public PlanActionMode actionMode = PlanActionMode.None;
    /**
     * Kind of note the draw view creates next, taken from the menu id in onMenuSelected.
     */
    private NoteType noteType = NoteType.None;

    /**
     * Loads, saves and deletes projects, measurements and notes; fetched from the application in
     * onCreate before any other use.
     */
    private IProjectManager projectController;
    /**
     * Tablet-only slide-in panel that hosts thermoDetailsFragment. Its visibility is the open
     * state that onShowOverview, toggleOverview, onBackPressed and the saved state read.
     */
    private View detailsSlideIn;
    /**
     * Hint bar text and icon, refreshed from getHelpText and getHelpIcon on every menu selection
     * with a non-zero id.
     */
    private TextView toolsHelpText;
    private ImageView toolsHelpIcon;
    /**
     * Shown while the photo sketch, the PDF or the upload is made. Each path that shows it also
     * locks the orientation, and dismissProgress closes it when the result arrives, on pause or on
     * destroy.
     */
    private ProgressDialog progressDialog;

    /**
     * True when the caller has just created this measurement. It forces a save, opens the details
     * after the first photo, and is cleared by saveThermo and deleteThermoAndExit.
     */
    private boolean planCreatedFlag;
    /**
     * With openedFromTodo, picks the note or to-do tool as the first tool when there is no saved
     * state.
     */
    private boolean openedFromNote;
    private boolean openedFromTodo;
    /**
     * True while the camera or gallery is open. It is saved across recreation, so onCreate does
     * not launch the camera a second time while the photo is still missing.
     */
    private boolean cameraOpen;
    /**
     * Set by note text, audio and to-do edits, whose history lives only in the note undo manager;
     * saveThermo uses it to force a write and then clears it.
     */
    private boolean noteChanged;
    /**
     * Read from saved state and true after every recreation from saved state. It keeps
     * setPlanActionMode from overriding the restored tool and stops the details from opening again
     * for a new measurement.
     */
    private boolean isOrientationChanged;
    /**
     * Lets onWindowFocusChanged align the popups with the draw view only once, on the first focus
     * gain.
     */
    private boolean firstFocus;
    /**
     * File that the camera writes or that receives the gallery copy. It is kept in the saved state
     * so the result can still be found if the activity was recreated during capture.
     */
    private File thermoImageFile;

    /** a measurement from the thermo detector that waits for a cross hair */
    private ThermoMeasurement pendingMeasurement;

    /** the next PDF goes to the document server, into the target folder, instead of being shown */
    private boolean uploadToProcore;
    /**
     * Filled by targetFolderSelectedEvent and handed to the upload once the PDF exists. The same
     * object is reused, so a later selection overwrites its keys and removes the names it lacks.
     */
    private final JSONObject targetFolder = new JSONObject();

    /**
     * Id the caller opened the screen for; deleting a note with this id sets
     * isNoteDeletedSuccessfully for the result built in onBackPressed.
     */
    private String openedNoteId;
    /**
     * Project note or to-do waiting to be moved onto the next note selected here.
     * attachUnattachedNote clears it on success, and any menu selection clears it too.
     */
    private String noteIdToBeAttached;
    /**
     * Survives recreation, so onCreate does not read the id again for a note whose content has
     * already moved.
     */
    private boolean isNoteAttachedSuccessfully;
    private boolean isNoteDeletedSuccessfully;
    /**
     * Id of the note that received the moved content, returned to the caller in onBackPressed.
     */
    private String newGeneratedId;
    /**
     * The text label whose dialog is open; onCreateNote adds text only when the dialog's id
     * matches this label.
     */
    private NoteModel noteModelForTextBox;
    private TextNoteDialogFragment noteDialog;

    /**
     * Receives the result of createPictureSketch. On success it stores the processed photo in the
     * measurement's images folder, drops the thumbnail, shows the image and saves, and a new
     * measurement then opens its details. On failure a measurement that still has no photo is
     * deleted.
     */
    private final BroadcastReceiver sketchCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lifts the orientation lock taken when the photo was handed off; it runs first, so
            // the lock is lifted even when the measurement is gone.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            dismissProgress();
            if (currentThermo == null) {
                return;
            }
            if ("SKETCH_CREATE_OK".equals(intent.getAction())) {
                File imagesFolder = getThermoImagesFolder();
                // a retaken photo replaces the old one
                currentThermo.deleteDraftImageFile();
                // Rotation reported with the sketch, 0 when the extra is missing.
                currentThermo.setRotationAngle(intent.getIntExtra("ORIENTATION_ANGLE", 0));
                currentThermo.setImagesFolder(imagesFolder);
                // Sets the measurement's picture from the app data folder, the folder
                // onActivityResult falls back to for the captured file; this runs after the images
                // folder above has been set.
                projectController.setThermoPictureImage(currentThermo, new File(FileUtils.getDataDir().toString()));
                // Drops the cached thumbnail, which no longer matches the new photo.
                currentThermo.setThumbImage(null);
                currentThermo.setModified(true);
                onImportBackgroundImage();
                saveThermo();
                if (planCreatedFlag) {
                    showDetailsForNewThermo();
                }
            } else if ("SKETCH_CREATE_ERROR".equals(intent.getAction())) {
                Toast.makeText(ThermoActivity.this, R.string.import_picture_problem, Toast.LENGTH_SHORT).show();
                // A failed retake keeps the earlier photo; only a measurement without any photo is
                // removed.
                if (currentThermo.getPathToPicture() == null) {
                    deleteThermoAndExit();
                }
            }
        }
    };

    /**
     * Takes the PDF broadcast that follows exportThermo, both when the PDF is to be shown and when
     * it is to be uploaded.
     */
    private final BroadcastReceiver pdfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            handlePdfCreated(intent);
        }
    };

    /**
     * Reports the upload result: the broadcast's result extra becomes the alert title, and the
     * message names the document with spaces turned into underscores, the same name that
     * handlePdfCreated used for the upload.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            AlertDialogueUtil.displayAlertDialogue(ThermoActivity.this, intent.getStringExtra("PROCORE_UPLOAD_RESULT"),
                    "Document titled " + currentThermo.getName().replace(' ', '_')
                            + intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE"));
        }
    };

    /**
     * Without storage permission the activity restarts itself before anything else runs. It then
     * reads the measurement and project ids from the extras, loads the project's thermo
     * measurements, notes and to-dos first when they are not in memory, and finishes when the
     * measurement cannot be found. Views are wired by device type: tablets get a side menu, undo,
     * redo and delete buttons and the details panel, while phones use the action bar. Saved state
     * restores the tool and selection; otherwise the first tool follows the caller. A measurement
     * without a photo opens the camera at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }
        // An intent without extras gets an empty bundle, so every lookup below yields null or
        // false.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String thermoId = extras.getString(KEY_PLAN_ID);
        String projectId = extras.getString(KEY_PROJECT_ID);
        planCreatedFlag = extras.getBoolean(KEY_PLAN_CREATED, false);
        openedNoteId = extras.getString(KEY_NOTE_ID);
        openedFromNote = extras.getBoolean(NOTE_ACTIVITY);
        openedFromTodo = extras.getBoolean(TODO_ACTIVITY);

        projectController = MeasuringMasterApp.getProjectManager(this);
        if (projectId != null) {
            currentProject = projectController.getProjectById(projectId);
        }
        if (currentProject == null) {
            // Falls back to the base class's current project when the id is missing or unknown.
            getCurrentProject();
        }
        if (currentProject != null) {
            // Each part is loaded only when the project does not hold it yet, so reopening the
            // screen does not read it again.
            if (!currentProject.hasThermoMeasuring()) {
                projectController.loadProjectThermo(currentProject, 20.0f);
            }
            if (!currentProject.hasNote()) {
                projectController.loadProjectNote(currentProject, 20.0f);
            }
            if (!currentProject.hasTodo()) {
                projectController.loadProjectTodo(currentProject, 20.0f);
            }
            // If this yields null, the activity finishes just below.
            currentThermo = currentProject.getThermoById(thermoId);
        }
        if (currentThermo == null) {
            finish();
            return;
        }
        // Needs both currentProject and currentThermo for the folder path, so it comes after the
        // finish check.
        prepareThermoFolders();

        View view = View.inflate(this, R.layout.activity_thermo, null);
        setContentView(view);
        // Arms the one-time popup alignment in onWindowFocusChanged.
        firstFocus = true;

        draftView = (ImageView) view.findViewById(R.id.thermo_picture_image_view);
        thermoDrawView = (ThermoDrawView) view.findViewById(R.id.thermo_draw_view);
        thermoDrawView.addDrawPlanViewDelegate(this);
        popupLayerView = (ThermoPopupLayerView) view.findViewById(R.id.thermo_popup_layer);
        popupLayerView.setThermoPopupLayerDelegate(this);
        toolsHelpText = (TextView) view.findViewById(R.id.txtHelpName);
        toolsHelpIcon = (ImageView) view.findViewById(R.id.imgHintIcon);

        menuHandler = new ThermoMenuModulHandler(view, this);
        // Tablets always show the side menu; phones choose the menu layout from the current
        // orientation.
        if (DeviceUtils.isTablet(this)) {
            view.findViewById(R.id.thermo_tablet_menu).setVisibility(View.VISIBLE);
            menuHandler.setOrientation(3);
        } else {
            view.findViewById(R.id.thermo_tablet_menu).setVisibility(View.GONE);
            menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext())
                    ? ConstantsUtils.ORIENTATION_LANDSCAPE : ConstantsUtils.ORIENTATION_PORTRAIT);
        }
        menuHandler.setOnToolSelectedListener(this);

        if (DeviceUtils.isTablet(this)) {
            // tablets have undo, redo and delete beside the drawing; phones in the action bar
            view.findViewById(R.id.thermo_tools).setVisibility(View.VISIBLE);
            menuUndoButton = (ImageView) view.findViewById(R.id.menu_undo);
            menuRedoButton = (ImageView) view.findViewById(R.id.menu_redo);
            menuDeleteButton = (ImageView) view.findViewById(R.id.menu_delete);
            // All three buttons route to onClick.
            for (ImageView button : new ImageView[]{menuUndoButton, menuRedoButton, menuDeleteButton}) {
                button.setOnClickListener(this);
            }
        } else {
            view.findViewById(R.id.thermo_tools).setVisibility(View.GONE);
        }

        // The details fragment is replaced into its frame and then given a copy of the extras, the
        // project and measurement, and whether the picture was just created.
        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = view.findViewById(R.id.thermo_details_slide_in);
            thermoDetailsFragment = ThermoDetailsFragment.newInstance();
            thermoDetailsFragment.setOnClickListener(this);
            getFragmentManager().beginTransaction().replace(R.id.thermo_details_frame, thermoDetailsFragment).commit();
            thermoDetailsFragment.setArguments(new Bundle(extras));
            thermoDetailsFragment.setCurrentPlan(currentProject, currentThermo);
            thermoDetailsFragment.setIsPictureCreated(planCreatedFlag);
            // A newly created measurement opens its details in edit mode.
            thermoDetailsFragment.setEditMode(planCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(4);
        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);
            setActionBarMode(13);
        }
        setNavTitle(currentThermo.getName());

        // Binds the model to the views and resets the tool to Select; the restore or the initial
        // tool selection below then overrides that tool.
        setThermo(currentThermo);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            selectInitialTool();
        }

        // a note or to-do of the project that is to be placed on this thermo measurement
        if (!isNoteAttachedSuccessfully) {
            // After a successful move on an earlier instance, the id is not read again, so the
            // note is not attached twice.
            noteIdToBeAttached = extras.getString(KEY_NOTE_ID, null);
        }
        if (noteIdToBeAttached != null) {
            // The id may name a note or a to-do; only one still in the project is attached.
            NoteModel unattachedNote = findUnattachedNote(noteIdToBeAttached);
            if (unattachedNote != null) {
                // Switches to the note tool of the matching type, so the user's next tap places
                // the note that takes the content.
                actionMode = PlanActionMode.Note;
                menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                menuHandler.setNoteType(unattachedNote.getNoteType());
                // selecting the tool clears the id, so it is taken again
                noteIdToBeAttached = extras.getString(KEY_NOTE_ID, null);
            } else {
                noteIdToBeAttached = null;
            }
        }

        // cameraOpen from the saved state keeps a recreation during capture from starting the
        // camera again.
        if (currentThermo.getPathToPicture() == null && !cameraOpen) {
            createThermoImage();
        }
    }

    /**
     * Folders below the project folder for the photo, GIS pictures and note media.
     */
    private void prepareThermoFolders() {
        // Each folder is set only when the model has none, so stored paths are kept.
        File imagesFolder = getThermoImagesFolder();
        if (currentThermo.getImagesFolder() == null) {
            currentThermo.setImagesFolder(imagesFolder);
        }
        if (currentThermo.getAudioFolder() == null) {
            // The audio folder is a sibling of images, for example projects/<project
            // id>/thermos/<thermo id>/audios.
            File audioFolder = new File(imagesFolder.getParentFile(), "audios");
            if (!audioFolder.exists()) {
                audioFolder.mkdirs();
            }
            currentThermo.setAudioFolder(audioFolder);
        }
    }

    /**
     * Builds projects/<project id>/thermos/<thermo id>/images under the FileUtils base directory
     * and creates it when it does not exist yet.
     */
    private File getThermoImagesFolder() {
        File projectFolder = FileUtils.getDirectory("projects/" + currentProject.getIdentifier());
        File imagesFolder = new File(projectFolder, "thermos/" + currentThermo.getIdentifier() + "/images");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        return imagesFolder;
    }

    /**
     * Binds a measurement to the draw and popup views and starts in Select mode with the drawing
     * display.
     */
    public void setThermo(ThermoModel thermo) {
        currentThermo = thermo;
        // the undo manager must exist before cross hairs are created, they share it
        thermo.getUndoManager();
        thermo.getNoteUndoManager();
        thermoDrawView.setThermo(thermo);
        popupLayerView.setPlan(thermo, true);
        thermoDrawView.setDisplayMode(DisplayMode.Drawing);
        actionMode = PlanActionMode.Select;
        thermoDrawView.setActionMode(actionMode);
        popupLayerView.setActionMode(actionMode);
        // An empty path counts as no photo, so no background is loaded.
        if (thermo.getPathToPicture() != null && thermo.getPathToPicture().length() > 0) {
            onImportBackgroundImage();
        }
    }

    /**
     * Places the photo behind the draw view, or removes it when the path is null, then calls
     * onDragging so the popups match the new image.
     */
    private void onImportBackgroundImage() {
        setPlaceHolderForBgImage(currentThermo, 0.0f);
        if (currentThermo.getPathToPicture() != null) {
            setBackgroundImage(null, thermoDrawView, draftView, null, currentThermo);
        } else {
            removeBackgroundImage(draftView);
        }
        onDragging();
    }

    /**
     * Runs only on a fresh start: a caller from the notes or to-do list lands on that tool, any
     * other caller on the cross hair tool.
     */
    private void selectInitialTool() {
        if (openedFromNote) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
            menuHandler.setActionMode(PlanActionMode.Note, false);
        } else if (openedFromTodo) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
            menuHandler.setActionMode(PlanActionMode.Note, false);
        } else {
            menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create);
            menuHandler.setActionMode(PlanActionMode.CrossHair, false);
        }
    }

    /**
     * Reads back what onSaveInstanceState stored: flags, the capture file, the tool, the selected
     * note or cross hair and the details panel state.
     */
    private void restoreState(Bundle savedInstanceState) {
        isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE", false);
        cameraOpen = savedInstanceState.getBoolean("camera_open", false);
        noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED", false);
        isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS", false);
        newGeneratedId = savedInstanceState.getString("KEY_NEW_NOTE_ID");
        String picturePath = savedInstanceState.getString("PICTURE_PATH");
        if (picturePath != null) {
            thermoImageFile = new File(picturePath);
        }
        // ACTIVE_TOOL is 0 when no tool was highlighted or the key is missing; the plain action
        // mode stored under TOOL then decides, and None becomes Select.
        int activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
        int activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
        int tool = savedInstanceState.getInt("TOOL");
        if (activeTool == 0) {
            PlanActionMode mode = menuHandler.getActionModeForSavedId(tool);
            menuHandler.setActionMode(mode == PlanActionMode.None ? PlanActionMode.Select : mode, false);
        } else {
            menuHandler.setHighlightedTool(activeIcon, activeTool);
            menuHandler.setActionMode(menuHandler.getActionModeForId(activeTool), false);
        }
        // A saved note selection is applied after a 10 ms delay on a later turn of the main loop;
        // the note may be gone by then, hence the null check.
        final String noteId = savedInstanceState.getString("NOTE_POP_UP_OPEN");
        if (noteId != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NoteModel note = currentThermo.getNoteById(noteId);
                    if (note != null) {
                        thermoDrawView.selectNote(note);
                    }
                }
            }, 10);
        }
        // The cross hair is selected only if it still exists in the measurement.
        String crossHairId = savedInstanceState.getString("CROSSHAIR_SELECTED_ID");
        if (crossHairId != null && currentThermo.getCrossHairById(crossHairId) != null) {
            thermoDrawView.selectCrossHair(currentThermo.getCrossHairById(crossHairId));
        }
        // Reopens the details panel without animation, in the mode it had.
        if (DeviceUtils.isTablet(this) && savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
            thermoDetailsFragment.setEditMode(savedInstanceState.getBoolean("DETAILS_FRAGMENT"));
            onShowOverview(true, false);
        }
    }

    /**
     * Opens the camera (or gallery) for the photo of the measured surface.
     */
    private void createThermoImage() {
        // Set before the launch so a recreation during capture does not launch again;
        // onActivityResult clears it.
        cameraOpen = true;
        thermoImageFile = createBackgroundImage();
    }

    /**
     * Handles three request codes: the photo, the sign-in to the document server and the phone's
     * folder screen. Every result is also passed to the base class at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_THERMO_IMAGE) {
            cameraOpen = false;
            if (resultCode == RESULT_OK) {
                // Decides whether the photo is already in app storage or must be copied from the
                // gallery. No result intent means camera; an intent without action is the camera
                // only when it carries no data URI; with an action, only the capture action or
                // inline-data mean camera.
                boolean apkInternalData = true;
                if (data != null) {
                    String action = data.getAction();
                    if (action == null) {
                        apkInternalData = (data.getData() == null);
                    } else {
                        apkInternalData = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals("inline-data");
                    }
                }
                if (apkInternalData) {
                    // If the path was lost, the camera file is taken as plan.jpeg in the app data
                    // folder.
                    if (thermoImageFile == null) {
                        File appCacheFolder = new File(FileUtils.getDataDir().toString());
                        if (!appCacheFolder.exists()) {
                            appCacheFolder.mkdir();
                        }
                        thermoImageFile = new File(appCacheFolder, "plan.jpeg");
                    }
                } else {
                    // Copies the chosen gallery image to plan.jpeg; a null result leads to the
                    // error branch below.
                    thermoImageFile = FileUtils.chooseImageFromGallery(this, data, "plan.jpeg");
                }
                if (thermoImageFile != null && thermoImageFile.toString().length() > 0) {
                    // Orientation stays locked while the sketch is made, so the screen does not
                    // rotate until sketchCreationReceiver gets the result and unlocks it.
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    saveCapturedImageRotation(thermoImageFile.toString(), currentThermo);
                    createPictureSketch(getWindowManager().getDefaultDisplay().getRotation(), currentThermo,
                            thermoImageFile.toString());
                } else {
                    Toast.makeText(this, R.string.import_picture_problem, Toast.LENGTH_LONG).show();
                    deleteThermoAndExit();
                }
            } else if (currentThermo != null && currentThermo.getPathToPicture() == null) {
                // a thermo measurement needs its photo
                deleteThermoAndExit();
            }
        } else if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
            // After a successful sign-in, the upload continues with the folder choice.
            selectTargetFolder();
        } else if (requestCode == REQUEST_TARGET_FOLDER && resultCode == RESULT_OK && data != null) {
            // Repacks the folder screen's extras into JSON, so the phone result takes the same
            // path as the tablet dialog. A missing extra is null, and a JSON put with null removes
            // the key, so a result without folderId ends in the error toast.
            JSONObject folder = new JSONObject();
            try {
                for (String key : TARGET_FOLDER_KEYS) {
                    folder.put(key, data.getStringExtra(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Target folder", e);
            }
            targetFolderSelectedEvent(folder.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the measurement from the project and finishes. planCreatedFlag is cleared and
     * currentThermo nulled first, so the save in onPause is skipped.
     */
    private void deleteThermoAndExit() {
        planCreatedFlag = false;
        if (currentProject != null && currentThermo != null) {
            projectController.deleteThermoModel(currentProject, currentThermo, false);
        }
        currentThermo = null;
        finish();
    }

    /**
     * Tablet only: opens the details panel in first-time edit mode after the first photo of a new
     * measurement. It is skipped after recreation, when the panel state comes from the saved
     * state.
     */
    private void showDetailsForNewThermo() {
        if (DeviceUtils.isTablet(this) && thermoDetailsFragment != null && !isOrientationChanged) {
            thermoDetailsFragment.setEditForFirstTime(true);
            onShowOverview(true, true);
            thermoDetailsFragment.onEdit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain while a measurement is loaded.
        if (firstFocus && hasFocus && currentThermo != null) {
            firstFocus = false;
            // the popups follow the draw view once it has its size
            onDragging();
        }
    }

    /**
     * Handles a detector measurement on the UI thread through runOnUiThread. The selected cross
     * hair takes it when it has no measurement yet, or when edit mode was turned on for it from
     * the long-press options. Otherwise the measurement is parked in pendingMeasurement and the
     * cross hair tool is selected, so the next cross hair placed receives it through
     * onCrossHairAdded; a newer measurement replaces one already parked.
     */
    @Override
    public void didReceiveGISMeasurement(final ThermoMeasurement thermoMeasurement) {
        if (thermoMeasurement == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished between the post and the run.
                if (currentThermo == null || thermoDrawView == null) {
                    return;
                }
                CrossHairModel selected = thermoDrawView.getSelectedCrossHair();
                if (selected != null && (selected.getThermoMeasurement() == null || ThermoDrawView.isCrossHairEditEnabled())) {
                    assignMeasurement(selected, thermoMeasurement);
                } else {
                    // the next cross hair placed takes the measurement
                    pendingMeasurement = thermoMeasurement;
                    menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create);
                    menuHandler.setActionMode(PlanActionMode.CrossHair, false);
                }
            }
        });
    }

    /**
     * Stores a detector picture for a cross hair. The target is the cross hair holding this very
     * measurement object, compared by reference so the last match in the list wins, or else the
     * selected cross hair; with neither, the picture is dropped. The bytes go to gis_<cross hair
     * id>.jpg in the images folder and replace an earlier picture of that cross hair.
     */
    @Override
    public void didReceiveGISPicture(final ThermoMeasurement thermoMeasurement, final byte[] pictureData) {
        if (pictureData == null || pictureData.length == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentThermo == null) {
                    return;
                }
                CrossHairModel target = null;
                for (CrossHairModel crossHair : currentThermo.getAllCrossHairs()) {
                    if (crossHair.getThermoMeasurement() == thermoMeasurement) {
                        target = crossHair;
                    }
                }
                if (target == null) {
                    target = thermoDrawView.getSelectedCrossHair();
                }
                if (target == null) {
                    return;
                }
                File pictureFile = new File(getThermoImagesFolder(), "gis_" + target.getIdentifier() + ".jpg");
                try {
                    // A write failure is only logged, and the cross hair keeps its previous
                    // picture path.
                    org.apache.commons.io.FileUtils.writeByteArrayToFile(pictureFile, pictureData);
                    target.setPathToGISPicture(pictureFile.getAbsolutePath());
                    currentThermo.setModified(true);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot store the detector picture", e);
                }
            }
        });
    }

    /**
     * Attaches a measurement to a cross hair, stamps the date, and ends edit mode and the pending
     * state. The popup's selection is cleared and the cross hair selected again, so the popup
     * shows the new value; didChangeUndoStack then refreshes the buttons.
     */
    private void assignMeasurement(CrossHairModel crossHair, ThermoMeasurement measurement) {
        // the cross hair is saved with its measurement, which is stored (and read back) under an id
        if (measurement.getSavingMeasurementID() == null) {
            measurement.setSavingMeasurementID(UUID.randomUUID().toString());
        }
        UndoManager undoManager = currentThermo.getUndoManager();
        // Only the measurement change sits inside the undo group; the date set after it is
        // outside.
        undoManager.beginUndoGrouping();
        crossHair.setThermoMeasurement(measurement);
        undoManager.endUndoGrouping();
        crossHair.setMeasurementDate(new Date());
        thermoDrawView.setCrossHairEditEnabled(false);
        pendingMeasurement = null;
        currentThermo.setModified(true);
        // Drops the thumbnail, which no longer matches.
        currentThermo.setThumbImage(null);
        popupLayerView.setSelectedCrossHair(null);
        thermoDrawView.selectCrossHair(crossHair);
        thermoDrawView.invalidate();
        didChangeUndoStack();
    }

    /**
     * A measurement parked by didReceiveGISMeasurement goes to the cross hair just placed.
     */
    @Override
    public void onCrossHairAdded(CrossHairModel crossHair) {
        currentThermo.setModified(true);
        if (pendingMeasurement != null && crossHair != null) {
            assignMeasurement(crossHair, pendingMeasurement);
        }
        updateDeleteButton();
    }

    /**
     * Passes the new selection, which may be null, on to the popup layer.
     */
    @Override
    public void onSelectedCrossHairChanged(CrossHairModel newSelectedCrossHair, CrossHairModel oldSelectedCrossHair) {
        if (popupLayerView != null) {
            popupLayerView.setSelectedCrossHair(newSelectedCrossHair);
        }
        updateDeleteButton();
    }

    @Override
    public void onTapOnCrossHair() {
        updateDeleteButton();
    }

    /**
     * Opens the options dialog for a long-pressed cross hair, first removing an earlier dialog
     * with the same tag so only one exists. The dialog gets the cross hair id and, when it has a
     * measurement, that measurement's saving id. The popup layer is told the options are showing
     * and the cross hair's popover is hidden; both option callbacks below and onDismiss clear that
     * flag again.
     */
    @Override
    public void onCrossHairLongPress(CrossHairModel crossHair) {
        if (crossHair == null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("crossHairOptions");
        if (previous != null) {
            ft.remove(previous);
        }
        CrossHairOptionsChooserFragment options = CrossHairOptionsChooserFragment.newInstance(this);
        Bundle args = new Bundle();
        args.putString("crosshair_id", crossHair.getIdentifier());
        if (crossHair.getThermoMeasurement() != null) {
            args.putString("measurementid", crossHair.getThermoMeasurement().getSavingMeasurementID());
        }
        options.setArguments(args);
        options.setSelectedCrossHair(crossHair);
        options.setCrossHairOptionListner(this);
        popupLayerView.setCrossHairOptionsVisible(true);
        popupLayerView.getSelectedPopover().hidePopup();
        options.show(ft, "crossHairOptions");
    }

    @Override
    public void onCrossHairLongTapOptionEditCrosshair(String crossHairId, String currentMeasurementId,
                                                      CrossHairModel crossHairModel) {
        // the next measurement of the detector replaces the one of this cross hair
        popupLayerView.setCrossHairOptionsVisible(false);
        if (crossHairModel != null) {
            thermoDrawView.selectCrossHair(crossHairModel);
        }
        // Edit mode lets didReceiveGISMeasurement overwrite a cross hair that already has a value;
        // assignMeasurement turns it off again.
        thermoDrawView.setCrossHairEditEnabled(true);
        thermoDrawView.invalidate();
    }

    /**
     * Turns on dragging for the chosen cross hair; onDragEnded marks the measurement modified when
     * the move is done.
     */
    @Override
    public void onCrossHairLongTapOptionMovable(String crossHairId, String currentMeasurementId,
                                                CrossHairModel crossHairModel) {
        popupLayerView.setCrossHairOptionsVisible(false);
        if (crossHairModel != null) {
            thermoDrawView.selectCrossHair(crossHairModel);
        }
        thermoDrawView.setCrossHairDragEnabled(true);
        thermoDrawView.invalidate();
    }

    /**
     * Any dismissed dialog that reports here clears the popup layer's options-visible flag.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        popupLayerView.setCrossHairOptionsVisible(false);
    }

    @Override
    public void onMeasurementsSelected() {
        thermoDrawView.invalidate();
    }

    /**
     * Shows the detector picture in an enlarged dialog, with picturesPositions passed through as
     * the path to display; null does nothing.
     */
    @Override
    public void onGISPictureSelected(String picturesPositions) {
        if (picturesPositions == null) {
            return;
        }
        ExpandGISPictureFragment pictureFragment = ExpandGISPictureFragment.newInstance(this);
        pictureFragment.setPathToDisplayPicture(picturesPositions);
        pictureFragment.show(getFragmentManager(), "gisPicture");
    }

    /**
     * Only marks the measurement modified and redraws; the colour is not applied here.
     */
    @Override
    public void onColorChanged(int color) {
        currentThermo.setModified(true);
        thermoDrawView.invalidate();
    }

    /**
     * Looks the id up among the project's notes first, then among its to-dos; null when the
     * project or id is missing or the id is in neither.
     */
    private NoteModel findUnattachedNote(String noteId) {
        if (currentProject == null || noteId == null) {
            return null;
        }
        NoteModel note = currentProject.getNoteById(noteId);
        if (note == null) {
            note = currentProject.getTodoById(noteId);
        }
        return note;
    }

    /**
     * Reacts to a note selection in the draw view. A newly selected note starts with an empty note
     * undo history, which is wired into text notes through their first element and into to-do
     * lists through the list. A waiting project note is moved into the selected one. A text label
     * opens its text dialog, at most once while showNoteDialog allows; any other selection shows
     * the note popover.
     */
    @Override
    public void onSelectedNoteChanged(NoteModel newSelectedNote, NoteModel oldSelectedNote) {
        // The previous note's popover history must not apply to a different note.
        if (newSelectedNote != null && oldSelectedNote != newSelectedNote) {
            currentThermo.getNoteUndoManager().removeAllActions();
        }
        if (newSelectedNote != null && newSelectedNote.getNoteType() == NoteType.Text
                && newSelectedNote.getNoteElements() != null && !newSelectedNote.getNoteElements().isEmpty()
                && newSelectedNote.getNoteElements().get(0) != null) {
            newSelectedNote.getNoteElements().get(0).setNoteElementUndoManager(currentThermo.getNoteUndoManager());
        } else if (newSelectedNote != null && newSelectedNote.getNoteType() == NoteType.Todos) {
            newSelectedNote.setTodoListener(this);
            newSelectedNote.setToDoUndoManager(currentThermo.getNoteUndoManager());
        }

        // The selected note takes the waiting content; attachUnattachedNote returns early when the
        // types differ.
        if (noteIdToBeAttached != null && newSelectedNote != null) {
            attachUnattachedNote(newSelectedNote);
        }

        if (newSelectedNote != null && newSelectedNote.getNoteType() == NoteType.TextBox) {
            noteModelForTextBox = newSelectedNote;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment previous = getFragmentManager().findFragmentByTag("noteDialog");
            popupLayerView.setSelectedNote(null);
            // The dialog opens only when none is showing and no other is pending;
            // onTexNoteDialogDismiss resets the static flag.
            if (previous == null && showNoteDialog) {
                Bundle bundle = new Bundle();
                noteDialog = TextNoteDialogFragment.newInstance(this);
                // The label's id always goes to the dialog; noteId and the current text are added
                // only when the label already has a text element.
                bundle.putString("mEmptyIdentifier", newSelectedNote.getIdentifier());
                bundle.putString("ACTIVITY_NAME", "THERMO_ACTIVITY");
                if (newSelectedNote.getNoteTextBoxElements() != null && !newSelectedNote.getNoteTextBoxElements().isEmpty()
                        && newSelectedNote.getNoteTextBoxElements().get(0) != null) {
                    bundle.putString("noteId", newSelectedNote.getIdentifier());
                    bundle.putString("textBox", newSelectedNote.getNoteTextBoxElements().get(0).getText());
                }
                noteDialog.setArguments(bundle);
                noteDialog.show(ft, "noteDialog");
                showNoteDialog = false;
            }
        } else if (popupLayerView != null) {
            // Any other selection, including none, closes the keyboard and swaps the note popover.
            closeSoftKeyboard();
            popupLayerView.hideNotePopups();
            popupLayerView.setSelectedNote(newSelectedNote);
        }
        updateDeleteButton();
    }

    /**
     * Moves the content of the project note or to-do list that this screen was opened for into
     * the note just placed, and removes it from the project.
     */
    private void attachUnattachedNote(NoteModel target) {
        NoteModel source = findUnattachedNote(noteIdToBeAttached);
        // A note and a to-do list cannot be merged, so a type mismatch leaves everything as it
        // was, with the id still waiting.
        if (source == null || source.getNoteType() != target.getNoteType()) {
            return;
        }
        // The move is one undo group on the target's own undo manager if it has one, else on the
        // measurement's.
        UndoManager manager = target.getUndoManager() != null ? target.getUndoManager() : currentThermo.getUndoManager();
        manager.beginUndoGrouping();
        if (source.getNoteType() == NoteType.Text) {
            // Text notes replace the target's elements, while to-dos in the branch below are
            // appended to the existing ones.
            target.resetNoteElements();
            for (NoteElementModel elementModel : source.getNoteElements()) {
                // An element with an image gets its image set again against the target's images
                // folder before it is added.
                if (elementModel != null && elementModel.hasImage()) {
                    elementModel.setImage(this, target.getImagesFolder(), elementModel.getImageFile().getPath());
                }
                target.addNoteElement(elementModel);
            }
            target.setName(source.getName());
            source.setUndoManager(currentThermo.getUndoManager());
            // The source is removed from the project only after its content has moved.
            projectController.deleteUnattachedNote(currentProject, source);
        } else {
            for (NoteTodoModel todoModel : source.getTodos()) {
                target.addTodo(todoModel);
            }
            target.setName(source.getName());
            source.setToDoUndoManager(target.getUndoManager());
            projectController.deleteTodo(currentProject, source);
        }
        manager.endUndoGrouping();
        target.setModified(true);
        currentThermo.setModified(true);
        // Records the outcome for onBackPressed and clears the waiting id, so later selections do
        // not attach again.
        newGeneratedId = target.getIdentifier();
        isNoteAttachedSuccessfully = true;
        noteIdToBeAttached = null;
    }

    /**
     * Called by the text label dialog with new text. Blank text, or a dialog for a different
     * label, adds nothing; otherwise the label is saved and gets a text element on the
     * measurement's undo manager. The keyboard closes and the view redraws either way.
     */
    public void onCreateNote(String mIdentifier, String mText) {
        if (currentThermo != null && noteModelForTextBox != null && mText != null && mText.trim().length() > 0
                && noteModelForTextBox.getIdentifier().equals(mIdentifier)) {
            NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(mText, currentThermo.getUndoManager());
            currentThermo.saveEmptyNote(noteModelForTextBox);
            noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
            noteModelForTextBox.setModified(true);
            currentThermo.setModified(true);
        }
        closeSoftKeyboard();
        thermoDrawView.invalidate();
    }

    /**
     * Replaces the text of the label's first text element; blank text keeps the old text.
     */
    public void onEditNote(String mIdentifier, String mText) {
        if (mText != null && mText.trim().length() > 0) {
            NoteModel note = currentThermo.getNoteById(mIdentifier);
            if (note != null && note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty()
                    && note.getNoteTextBoxElements().get(0) != null) {
                note.getNoteTextBoxElements().get(0).setText(mText);
                note.setModified(true);
                currentThermo.setModified(true);
            }
        }
        closeSoftKeyboard();
        thermoDrawView.invalidate();
    }

    /**
     * Deletes only when the dialog's note is still the selected one; a note that is not selected
     * is left alone.
     */
    public void onDeleteNote(String mIdentifier) {
        NoteModel note = currentThermo.getNoteById(mIdentifier);
        if (note != null && note == thermoDrawView.getSelectedNote()) {
            String deletedNoteId = note.getIdentifier();
            currentThermo.removeNote(note);
            thermoDrawView.deselectNote();
            if (deletedNoteId.equals(openedNoteId)) {
                isNoteDeletedSuccessfully = true;
            }
        }
        updateDeleteButton();
    }

    /**
     * Follows the same selection rule as onDeleteNote, but removes through removeTextNote and does
     * not touch the result for the caller.
     */
    public void onDeleteEmptyNote(String mIdentifier) {
        NoteModel note = currentThermo.getNoteById(mIdentifier);
        if (note != null && note == thermoDrawView.getSelectedNote()) {
            currentThermo.removeTextNote(note);
            thermoDrawView.deselectNote();
        }
        updateDeleteButton();
    }

    /**
     * Lets the next tap on a label open the dialog again and drops the selection.
     */
    public void onTexNoteDialogDismiss() {
        showNoteDialog = true;
        if (thermoDrawView.getSelectedNote() != null) {
            thermoDrawView.deselectNote();
        }
    }

    /**
     * Text typed into the note popover; undo and redo follow the note's undo history.
     */
    @Override
    public void onNoteTextChanged() {
        if (currentThermo == null) {
            return;
        }
        UndoManager noteUndo = currentThermo.getNoteUndoManager();
        if (menuUndoButton != null && menuRedoButton != null) {
            menuUndoButton.setEnabled(noteUndo.canUndo());
            menuRedoButton.setEnabled(noteUndo.canRedo());
        }
        // Note edits go only to the note undo manager, so this flag is what makes saveThermo write
        // them.
        noteChanged = true;
    }

    /**
     * An audio change refreshes the popover's audio icon and then counts as a note edit.
     */
    @Override
    public void onNoteAudioChanged() {
        if (popupLayerView != null && popupLayerView.getNotePopover() != null) {
            popupLayerView.getNotePopover().refreshAudioIcon();
        }
        onNoteTextChanged();
    }

    /**
     * A to-do change counts as a note edit.
     */
    @Override
    public void onTodoUpdate() {
        onNoteTextChanged();
    }

    /**
     * Sets undo and redo from the manager the popover reports when it opens or closes.
     */
    @Override
    public void onNotePopupShowOrHide(UndoManager undoManager) {
        if (menuUndoButton != null && undoManager != null) {
            menuUndoButton.setEnabled(undoManager.canUndo());
            menuRedoButton.setEnabled(undoManager.canRedo());
        }
    }

    @Override
    public void onSelectedHighlighterChanged(HighlighterModel pHighlighterModel) {
        if (popupLayerView != null) {
            popupLayerView.setSelectedHighlighter(pHighlighterModel);
        }
        updateDeleteButton();
    }

    /**
     * Applies a tool chosen in the menu. Any choice cancels a waiting note attachment, closes the
     * details panel and clears the note selection, and a non-zero id updates the hint bar. Every
     * tool except Select also clears cross hair and highlighter selections and the colour popup.
     * The action mode and note type for the id then go to both views.
     */
    @Override
    public void onMenuSelected(int menuId) {
        noteIdToBeAttached = null;
        if (menuId != 0) {
            toolsHelpText.setText(getHelpText(menuId));
            toolsHelpIcon.setImageResource(getHelpIcon(menuId));
        }
        onShowOverview(false, true);
        if (thermoDrawView != null) {
            thermoDrawView.deselectNote();
            actionMode = menuHandler.getActionModeForId(menuId);
            if (actionMode != PlanActionMode.Select) {
                thermoDrawView.deselectCrossHair();
                thermoDrawView.deselectHighlighters();
                popupLayerView.hideColorPopup();
            }
            noteType = menuHandler.getNoteTypeForId(menuId);
            thermoDrawView.setNoteType(noteType);
            popupLayerView.setActionMode(actionMode);
            thermoDrawView.setActionMode(actionMode);
            updateDeleteButton();
        }
    }

    /**
     * Maps a menu id to its hint text, for example menu_feedback_todo to help_thermo_todo; ids not
     * listed, including Select, get the select hint.
     */
    private String getHelpText(int menuId) {
        switch (menuId) {
            case R.id.menu_create:
                return getResources().getString(R.string.help_thermo_crosshair);
            case R.id.menu_highlighter:
                return getResources().getString(R.string.select_draw_highlighter);
            case R.id.menu_text:
                return getResources().getString(R.string.help_thermo_textlabel);
            case R.id.menu_feedback:
                return getResources().getString(R.string.help_add_note);
            case R.id.menu_feedback_note:
                return getResources().getString(R.string.help_thermo_notes);
            case R.id.menu_feedback_todo:
                return getResources().getString(R.string.help_thermo_todo);
            default:
                return getResources().getString(R.string.help_thermo_select);
        }
    }

    /**
     * Icons for the same ids; the feedback menu shares the create icon, and unlisted ids get the
     * select icon.
     */
    private int getHelpIcon(int menuId) {
        switch (menuId) {
            case R.id.menu_create:
                return R.drawable.ic_create;
            case R.id.menu_highlighter:
                return R.drawable.ic_highlighter;
            case R.id.menu_text:
                return R.drawable.ic_textlabel_infobar;
            case R.id.menu_feedback:
                return R.drawable.ic_create;
            case R.id.menu_feedback_note:
                return R.drawable.ic_notes_infobar;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_checkmark_infobar;
            default:
                return R.drawable.ic_select;
        }
    }

    /**
     * The draw view asks for a mode change; it is ignored for the whole life of an instance
     * recreated from saved state.
     */
    @Override
    public void setPlanActionMode(PlanActionMode pActionMode) {
        if (menuHandler != null && !isOrientationChanged) {
            menuHandler.setActionMode(pActionMode, false);
        }
    }

    /**
     * Handles the tablet's buttons and the details fragment's save button. Delete closes the
     * details before deleting; save shows the possibly renamed measurement in the title and closes
     * the details.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete();
                break;
            case R.id.btn_save:
                setNavTitle(currentThermo.getName());
                onShowOverview(false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Phone action bar versions of undo, redo and delete; the base class handles the click
     * afterwards.
     */
    @Override
    protected void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_delete:
                onDelete();
                break;
            default:
                break;
        }
        super.actionBarClick(v);
    }

    /**
     * Share exports a PDF to view or mail, and the server share uploads it; the upload flag is set
     * before either, so handlePdfCreated knows what to do with the file. The arrow toggles the
     * details, back closes the keyboard and leaves, and the menu item closes the details without
     * animation.
     */
    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.btn_nav_share:
                uploadToProcore = false;
                exportThermo();
                break;
            case R.id.btn_nav_share_procore:
                uploadToProcore = true;
                uploadThermo();
                break;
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

    /**
     * Deletes one selected item, checked in the order cross hair, highlighter, note. With nothing
     * selected, it still marks the measurement modified and refreshes the view and buttons.
     */
    private void onDelete() {
        if (thermoDrawView.getSelectedCrossHair() != null) {
            CrossHairModel crossHair = thermoDrawView.getSelectedCrossHair();
            thermoDrawView.deselectCrossHair();
            currentThermo.removeCrossHair(crossHair);
        } else if (thermoDrawView.getSelectedHighlighter() != null) {
            HighlighterModel highlighter = thermoDrawView.getSelectedHighlighter();
            thermoDrawView.deselectHighlighters();
            popupLayerView.hideColorPopup();
            currentThermo.removeHighlighter(highlighter);
        } else if (thermoDrawView.getSelectedNote() != null) {
            NoteModel note = thermoDrawView.getSelectedNote();
            currentThermo.removeNote(note);
            thermoDrawView.deselectNote();
            // Deleting the note the caller opened is reported back in onBackPressed.
            if (note.getIdentifier().equals(openedNoteId)) {
                isNoteDeletedSuccessfully = true;
            }
        }
        currentThermo.setModified(true);
        thermoDrawView.invalidate();
        didChangeUndoStack();
    }

    /**
     * While a note popover is open and its history can undo, the note is undone and the popover's
     * list refreshed. Otherwise the drawing's manager undoes after every selection is cleared, so
     * no selection refers to an item the undo may take away.
     */
    private void onUndo() {
        UndoManager undoManager = currentThermo.getUndoManager();
        UndoManager noteUndo = currentThermo.getNoteUndoManager();
        if (noteUndo != null && noteUndo.canUndo() && popupLayerView.isNotePopupVisible()) {
            noteUndo.undo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null
                    && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (undoManager.canUndo()) {
            thermoDrawView.deselectCrossHair();
            thermoDrawView.deselectNote();
            thermoDrawView.deselectHighlighters();
            undoManager.undo();
            currentThermo.setModified(true);
        }
        didChangeUndoStack();
    }

    /**
     * Mirrors onUndo with redo: the note history first while its popover shows, else the drawing
     * history.
     */
    private void onRedo() {
        UndoManager undoManager = currentThermo.getUndoManager();
        UndoManager noteUndo = currentThermo.getNoteUndoManager();
        if (noteUndo != null && noteUndo.canRedo() && popupLayerView.isNotePopupVisible()) {
            noteUndo.redo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null
                    && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (undoManager.canRedo()) {
            thermoDrawView.deselectCrossHair();
            thermoDrawView.deselectNote();
            thermoDrawView.deselectHighlighters();
            undoManager.redo();
            currentThermo.setModified(true);
        }
        didChangeUndoStack();
    }

    /**
     * Runs after each closed undo group, once registered in onResume, and after local edits. The
     * buttons follow the note history while the note popup shows and the drawing history
     * otherwise; it returns early when the undo button is not set.
     */
    @Override
    public void didChangeUndoStack() {
        if (currentThermo == null || menuUndoButton == null) {
            return;
        }
        UndoManager undoManager = currentThermo.getUndoManager();
        UndoManager noteUndo = currentThermo.getNoteUndoManager();
        boolean noteVisible = popupLayerView != null && popupLayerView.isNotePopupVisible();
        menuUndoButton.setEnabled(noteVisible ? noteUndo.canUndo() : undoManager.canUndo());
        menuRedoButton.setEnabled(noteVisible ? noteUndo.canRedo() : undoManager.canRedo());
        updateDeleteButton();
        thermoDrawView.invalidate();
    }

    /**
     * Delete is enabled only while the draw view reports something it can delete.
     */
    private void updateDeleteButton() {
        if (menuDeleteButton != null && thermoDrawView != null) {
            menuDeleteButton.setEnabled(thermoDrawView.canDelete());
        }
    }

    /**
     * Scrolling and zooming move the photo and the popups with the drawing, through
     * followDrawView.
     */
    @Override
    public void doScrolling(float scale) {
        followDrawView(scale);
    }

    @Override
    public void endScrolling(float scale) {
        followDrawView(scale);
    }

    /**
     * Starting a drag hides note popovers and closes every menu.
     */
    @Override
    public void onDragStarted() {
        if (popupLayerView != null) {
            popupLayerView.setSelectedNote(null);
            popupLayerView.hideNotePopups();
        }
        menuHandler.closeAllMenus();
    }

    @Override
    public void onDragging() {
        if (thermoDrawView != null) {
            followDrawView(thermoDrawView.getTranslationScale());
        }
    }

    /**
     * A finished drag counts as a change and may have closed an undo group, so the buttons are
     * refreshed.
     */
    @Override
    public void onDragEnded() {
        currentThermo.setModified(true);
        didChangeUndoStack();
    }

    /**
     * Applies the draw view's scale and translation to the photo, using the measurement's stored
     * draft offset and scale, and to the popup layer so popups stay over their items.
     */
    private void followDrawView(float scale) {
        if (currentThermo == null || draftView == null) {
            return;
        }
        updateTranslation(scale, thermoDrawView, draftView, null, currentThermo.getDraftOffset(),
                currentThermo.getDraftScale(), null);
        popupLayerView.setTranslation(thermoDrawView.getScreenScale(), scale, thermoDrawView.getTranslationDx(),
                thermoDrawView.getTranslationDy());
    }

    @Override
    public void onDraftActivationChanged(boolean pDraftActivation) {
        draftActivationChanged(thermoDrawView, PlanActionMode.None, actionMode, pDraftActivation);
        isDraftActivated = pDraftActivation;
    }

    /**
     * While touch is enabled the menus are dimmed to 0.1 alpha, otherwise shown at 1.0; on tablets
     * an open details panel also closes.
     */
    @Override
    public void onUserTouchEnable(boolean isEnabled) {
        float alpha = isEnabled ? 0.1f : 1.0f;
        if (DeviceUtils.isTablet(this)) {
            findViewById(R.id.thermo_tablet_menu).setAlpha(alpha);
            if (isEnabled && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
                toggleOverview(true);
            }
        } else {
            findViewById(R.id.thermo_bootomLLView).setAlpha(alpha);
            findViewById(R.id.thermo_LeftLLView).setAlpha(alpha);
            findViewById(R.id.thermo_hintLayoutContainer).setAlpha(alpha);
        }
    }

    @Override
    public void onViewSpaceFlingRight() {
    }

    @Override
    public void onViewSpaceFlingLeft() {
    }

    @Override
    public void onViewSpaceTapRelease() {
        updateDeleteButton();
    }

    /**
     * Flips the details panel after leaving edit mode; phones have no panel, so nothing happens.
     */
    public void toggleOverview(boolean animate) {
        if (detailsSlideIn != null) {
            thermoDetailsFragment.setEditMode(false);
            onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
        }
    }

    /**
     * Does nothing on phones or when the panel is already in the requested state. Closing calls
     * the fragment's cancel before sliding out; opening closes the tool menus first.
     */
    private void onShowOverview(final boolean show, boolean animate) {
        if (!DeviceUtils.isTablet(this) || detailsSlideIn == null
                || show == (detailsSlideIn.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (!show) {
            thermoDetailsFragment.cancel();
        } else {
            menuHandler.closeAllMenus();
        }
        slideDetailsPanel(detailsSlideIn, show, animate);
    }

    /**
     * Writes the thermo measurement as a PDF in the background; the PDF is shown or shared when
     * the service reports it.
     */
    private void exportThermo() {
        if (currentThermo == null) {
            return;
        }
        // Saved first, because the service gets only the id and the language.
        saveThermo();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);
        // pdfReceiver lifts this lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Intent exportIntent = new Intent(this, ThermoExportService.class);
        exportIntent.putExtra("PlanId", currentThermo.getIdentifier());
        exportIntent.putExtra("language", getResources().getConfiguration().locale.getLanguage());
        startService(exportIntent);
    }

    /**
     * Uploads the PDF of the thermo measurement to the document server: after the sign-in, if
     * needed, the user chooses the target folder, and then the PDF is written and uploaded.
     */
    private void uploadThermo() {
        // Only the authenticated state skips the sign-in screen, whose result comes back under
        // REQUEST_SIGN_IN.
        if (ProcoreOAuthUtil.AUTH_AUTHENTICATED.equals(ProcoreOAuthUtil.getPrcoreAuthenticationState(this))) {
            selectTargetFolder();
        } else {
            // not signed in, or the access has expired
            Intent signIn = new Intent(this, OAuth2ProcoreActivity.class);
            signIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(signIn, REQUEST_SIGN_IN);
        }
    }

    /**
     * Tablets choose the folder in a dialog, phones on a screen of its own.
     */
    private void selectTargetFolder() {
        if (DeviceUtils.isTablet(this)) {
            // The tablet dialog reports to targetFolderSelectedEvent directly; the phone screen
            // reports through onActivityResult.
            ProcoreTargetFolderFragment.newInstance(this, "Procore-target-folder").show(getFragmentManager(), "targetFolder");
        } else {
            Intent folders = new Intent(this, ProcoreTargetFolderActivity.class);
            folders.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(folders, REQUEST_TARGET_FOLDER);
        }
    }

    /**
     * Accepts a folder only if company, project and folder ids are present, copies the six keys
     * into targetFolder, and starts the export whose PDF is then uploaded. For example,
     * {"companyId":"1","projectId":"2"} lacks folderId and only shows the error toast. Names
     * missing from the input are removed from targetFolder, because opt yields null.
     */
    @Override
    public void targetFolderSelectedEvent(String folderJson) {
        try {
            JSONObject folder = new JSONObject(folderJson);
            if (folder.has("companyId") && folder.has("projectId") && folder.has("folderId")) {
                for (String key : TARGET_FOLDER_KEYS) {
                    targetFolder.put(key, folder.opt(key));
                }
                exportThermo();
            } else {
                Toast.makeText(this, R.string.target_folder_selection_error, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Target folder", e);
        }
    }

    /**
     * Removes the sticky broadcast so a later registration of pdfReceiver does not get it again,
     * then checks that the file exists. In upload mode the flag is reset and the PDF is uploaded
     * into targetFolder under the measurement's name with underscores for spaces, and
     * uploadReceiver reports the result. Otherwise a PDF viewer opens with read permission on the
     * file URI; when none is installed, the PDF goes out by mail named <project>_<measurement>.
     */
    private void handlePdfCreated(Intent pdfIntent) {
        dismissProgress();
        String filePath = pdfIntent.getStringExtra("PDF_FILE_PATH");
        removeStickyBroadcast(pdfIntent);
        if (filePath == null || !new File(filePath).exists()) {
            Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (uploadToProcore) {
            uploadToProcore = false;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.uploading_document), true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            UploadToVendorProcore.startActionUpload(getApplicationContext(), currentThermo.getName().replace(' ', '_'),
                    filePath, "", "PDF", targetFolder);
            return;
        }
        File pdfFile = new File(filePath);
        Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
        pdfViewIntent.setType("application/pdf");
        // A type-only intent is enough to learn whether any installed app can show PDFs.
        List<ResolveInfo> viewers = getPackageManager().queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (viewers.size() > 0) {
            pdfViewIntent.setDataAndType(FileUtils.getFileURI(pdfFile), "application/pdf");
            pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(pdfViewIntent);
        } else {
            Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
            exportPdfViaMail(filePath, currentProject.getName() + "_" + currentThermo.getName());
        }
    }

    /**
     * Closes the dialog only when one is showing, so calling it again does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On API 33 and later the receivers are registered with the not-exported flag; before that,
     * with a permission that senders must hold.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Registers the three receivers and the undo-group listener, then refreshes an open note
     * popover and the buttons. It is skipped without a measurement or without storage permission,
     * the same test onPause uses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (currentThermo == null || !DeviceUtils.checkStoragePermission(this)) {
            return;
        }
        IntentFilter sketchFilter = new IntentFilter("SKETCH_CREATE_OK");
        sketchFilter.addAction("SKETCH_CREATE_ERROR");
        registerAppReceiver(sketchCreationReceiver, sketchFilter);
        registerAppReceiver(pdfReceiver, new IntentFilter("PROJECT_PDF_CREATED"));
        registerAppReceiver(uploadReceiver, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        currentThermo.getUndoManager().registerDidCloseUndoGroupNotification(this);
        if (popupLayerView != null && popupLayerView.getNotePopover() != null && popupLayerView.isNotePopupVisible()) {
            popupLayerView.getNotePopover().refreshNoteAdapter();
        }
        didChangeUndoStack();
    }

    /**
     * Unregisters what onResume registered, closes a progress dialog and saves the measurement
     * before the base class pauses.
     */
    @Override
    protected void onPause() {
        if (currentThermo != null && DeviceUtils.checkStoragePermission(this)) {
            unregisterReceiver(sketchCreationReceiver);
            unregisterReceiver(pdfReceiver);
            unregisterReceiver(uploadReceiver);
            currentThermo.getUndoManager().removeDidCloseUndoGroupNotification(this);
            dismissProgress();
            saveThermo();
        }
        super.onPause();
    }

    /**
     * Stores the tool, flags, capture file, selections and details panel state for restoreState.
     * ORIENTATION_CHANGE is always true here, so every recreated instance counts as rotated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentThermo == null || menuHandler == null) {
            return;
        }
        int activeIcon = menuHandler.getHighlightedMenu();
        outState.putInt("ACTIVE_ICON", activeIcon);
        outState.putInt("ACTIVE_TOOL", menuHandler.getHighlightedTool(activeIcon));
        // The plain mode is stored as well, for the case where no tool was highlighted.
        outState.putInt("TOOL", menuHandler.getIntValueForActionMode(menuHandler.getPlanActionMode()));
        outState.putBoolean("ORIENTATION_CHANGE", true);
        outState.putBoolean("camera_open", cameraOpen);
        outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
        outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
        outState.putString("KEY_NEW_NOTE_ID", newGeneratedId);
        if (thermoImageFile != null) {
            outState.putString("PICTURE_PATH", thermoImageFile.toString());
        }
        if (thermoDrawView.getSelectedNote() != null) {
            outState.putString("NOTE_POP_UP_OPEN", thermoDrawView.getSelectedNote().getIdentifier());
        }
        if (thermoDrawView.getSelectedCrossHair() != null) {
            outState.putString("CROSSHAIR_SELECTED_ID", thermoDrawView.getSelectedCrossHair().getIdentifier());
        }
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null) {
            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE);
            outState.putBoolean("DETAILS_FRAGMENT", thermoDetailsFragment.getDetailsMode());
        }
    }

    /**
     * Writes the thermo measurement when it changed; the project's date follows when the
     * measurement already has its photo folder.
     */
    private void saveThermo() {
        if (currentProject == null || currentThermo == null) {
            return;
        }
        UndoManager undoManager = currentThermo.getUndoManager();
        // A new measurement, a note edit, or any undo or redo history counts as a change even if
        // the modified flag was not set.
        if (planCreatedFlag || noteChanged || undoManager.canUndo() || undoManager.canRedo()) {
            currentThermo.setModified(true);
        }
        if (!currentThermo.isModified()) {
            return;
        }
        // The thumbnail is dropped on every write.
        currentThermo.setThumbImage(null);
        currentProject.setModified(currentThermo.getImagesFolder() != null);
        projectController.saveThermoModel(currentProject, currentThermo);
        // Both flags are cleared only after an actual write.
        planCreatedFlag = false;
        noteChanged = false;
    }

    /**
     * On a tablet with the details open, back only closes them. Otherwise selections are cleared,
     * the measurement is saved and both undo histories are emptied. The caller gets RESULT_OK with
     * the new note id and this measurement's id when a project note moved here and that note still
     * exists. It gets RESULT_FIRST_USER when the opened note was deleted, or when content was
     * attached and the opened note is no longer in the project.
     */
    @Override
    public void onBackPressed() {
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }
        if (currentThermo != null) {
            thermoDrawView.deselectCrossHair();
            thermoDrawView.deselectNote();
            thermoDrawView.deselectHighlighters();
            currentThermo.resetFlags();
            saveThermo();
            currentThermo.clearUndoStack();
            currentThermo.getNoteUndoManager().removeAllActions();
            if (isNoteAttachedSuccessfully && newGeneratedId != null && currentThermo.getNoteById(newGeneratedId) != null) {
                // the note placed here replaces the project note the caller showed
                Intent returnIntent = getIntent();
                returnIntent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
                returnIntent.putExtra("EXTRA_KEY_ATTACHED_ID", currentThermo.getIdentifier());
                setResult(RESULT_OK, returnIntent);
            } else if (isNoteDeletedSuccessfully
                    || (isNoteAttachedSuccessfully && findUnattachedNote(openedNoteId) == null)) {
                setResult(RESULT_FIRST_USER, getIntent());
            }
        }
        closeSoftKeyboard();
        super.onBackPressed();
    }

    /**
     * Closes a progress dialog that is still showing before the window goes away.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
