/*
 * Runs the editor for one side of one wall. onCreate reads the project, optional plan and wall ids
 * from the launch extras and loads the wall. setWallSide builds a WallSideModel and hands it to
 * both the draw view and the popup layer, which call back into this activity for selection, drag,
 * size-check and photo events. Tool menus set a WallActionMode that is pushed into the draw view.
 * Edits go through the wall's undo manager, or through the separate note undo manager while a note
 * popover is shown, and each change ends in didChangeUndoStack, which refreshes the undo, redo and
 * delete buttons. Laser distances, texture photos and a project note waiting to be attached all
 * feed into the current side, and the wall is written on pause, on state save and on back.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.TextureType;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.WallPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.fragment.TextNoteDialogFragment;
import com.bosch.measuringmaster.ui.fragment.WallDetailsFragment;
import com.bosch.measuringmaster.ui.popover.MenuCeilingHeightView;
import com.bosch.measuringmaster.ui.popover.MenuDimensionView;
import com.bosch.measuringmaster.ui.popover.MenuWallHeightView;
import com.bosch.measuringmaster.ui.view.WallDrawView;
import com.bosch.measuringmaster.ui.view.WallPopupLayerView;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.OnMenuSelectedListener;
import com.bosch.measuringmaster.utils.UndoManager;
import com.bosch.measuringmaster.utils.WallMenuModulHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * The wall editor. It shows one side of a wall as a front view (WallDrawView) with the tool menus
 * (select, doors, windows, sockets, notes, texture photo), the popovers for the selected object or
 * note, the wall height, length, ceiling and floor popovers, undo and redo, and measurements from
 * a connected laser meter. The wall is saved when the screen is left.
 * <p>
 * Extras (keys prefixed with this class' name): KEY_PROJECT_ID and KEY_WALL_ID; KEY_WALL_CREATED
 * for a new wall; KEY_NOTE_ID with NOTE_ACTIVITY or TODO_ACTIVITY to place an unattached note or
 * to-do on the wall. A wall of a floor plan is opened with KEY_PLAN_ID and KEY_WALL_SIDE as well.
 */
public class WallViewActivity extends AbstractBaseActivity implements IBTDeviceManager.OnBTDeviceListener,
        WallDrawView.WallDrawViewDelegate, WallPopupLayerView.WallPopupLayerDelegate, OnMenuSelectedListener,
        UndoManager.UndoManagerDidCloseUndoGroupNotification, View.OnClickListener,
        AppSettings.OnSettingsChangedListener, NoteAdapter.OnTextChangedListener,
        NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener,
        MenuWallHeightView.AlertMessagesHandler, MenuCeilingHeightView.AlertMessagesHandler,
        MenuDimensionView.AlertMessageWarningHandler {

    /**
     * Intent extra keys; each is the full class-qualified name, so extras from other screens
     * cannot collide with them.
     */
    public static final String KEY_WALL_ID = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID";
    public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID";
    public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_NOTE_ID";
    public static final String KEY_WALL_CREATED = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_CREATED";
    public static final String NOTE_ACTIVITY = "com.bosch.measuringmaster.ui.activity.WallViewActivity.NOTE_ACTIVITY";
    public static final String TODO_ACTIVITY = "com.bosch.measuringmaster.ui.activity.WallViewActivity.TODO_ACTIVITY";
    /** Plan the wall belongs to; absent for a wall of the project's wall list. */
    public static final String KEY_PLAN_ID = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PLAN_ID";
    /** Value of the WallSideSelection to show; the first side when absent. */
    public static final String KEY_WALL_SIDE = "com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_SIDE";

    /**
     * Passed as the flags argument of registerReceiver on Android 13 and later; see
     * registerAppReceiver.
     */
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;
    /**
     * Request codes for the two texture sources; onActivityResult consumes both and hands every
     * other code to the base class.
     */
    private static final int REQUEST_TEXTURE_CAMERA = 401;
    private static final int REQUEST_TEXTURE_GALLERY = 402;
    /** Highest wall height accepted for both sides, in millimetres. */
    private static final double MAX_WALL_HEIGHT = 6000d;

    /**
     * Shared with the draw view: set when a tap on a text box should open the text dialog, cleared
     * while such a dialog is shown.
     */
    public static boolean showNoteDialog = true;

    /**
     * Owns the tool menus and the current WallActionMode; onMenuSelected reads the chosen tool
     * back from it.
     */
    public WallMenuModulHandler menuHandler;
    protected WallDrawView wallDrawView;
    protected WallPopupLayerView wallPopupLayerView;
    protected TextView toolsHelpText;
    protected ImageView toolsHelpIcon;
    public WallDetailsFragment wallDetailsFragment;
    public View detailsSlideIn;

    /**
     * Set in onCreate from the extra or from the app's selected project. Every save and export
     * path returns early while it is null.
     */
    public ProjectModel currentProject;
    /**
     * Non-null only for a wall opened from a floor plan; this decides whether saving, the images
     * folder, the side switch and the export work on the plan or on the wall alone.
     */
    private PlanModel currentPlan;
    private WallModel currentWall;
    private WallSideModel wallSideModel;
    private IProjectManager projectController;

    /**
     * Last mode resolved in onMenuSelected and mirrored into the draw view.
     */
    public WallActionMode wallActionMode = WallActionMode.None;
    protected boolean openedFromNote;
    protected boolean openedFromTodo;
    /**
     * True for a wall that has just been created. It forces the first saveWall to write even with
     * no edits, and it opens the tablet details panel in edit mode.
     */
    public boolean wallCreatedFlag;
    /**
     * Id of a project note or to-do that is waiting to be copied into the next note placed on the
     * wall. It is cleared after a successful attach, or when a tool other than note or to-do is
     * chosen.
     */
    public String noteIdToBeAttached;
    /**
     * Survives recreation through the saved state, so onCreate does not read the note id from the
     * extras again once the note has been attached.
     */
    public boolean isNoteAttachedSuccessfully = false;
    /**
     * Identifier of the wall note that received the attached content; onBackPressed returns it to
     * the caller.
     */
    private String newGeneratedId;
    /**
     * Sticky flag raised by note text, audio and to-do edits; only saveWall clears it, after
     * writing.
     */
    private boolean noteChanged;
    /**
     * Text-box note whose dialog is open; onCreateNote only fills it when the dialog reports the
     * same identifier.
     */
    private NoteModel noteModelForTextBox;
    private TextNoteDialogFragment noteDialog;
    private ProgressDialog progress;
    /** side whose texture photo is being taken, and the file it goes to */
    private WallSideModel textureSide;
    private File textureCaptureFile;
    /**
     * Unique name the texture file gets in the images folder, chosen in getPicture before the
     * camera or gallery opens and kept in the saved state across recreation.
     */
    private String pendingTextureFileName;

    /**
     * Export result receiver, registered in onResume and unregistered in onPause. It undoes the
     * orientation lock set in onExportWall and closes the progress dialog before it looks at the
     * action.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                handleShareFileCreated(intent);
                setPreviousExportSettings();
            } else {
                Toast.makeText(getApplicationContext(), R.string.editor_pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and the action bar overlay feature are requested before super.onCreate
        // and setContentView, because Android rejects window features requested after the content
        // is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // Without storage permission the activity restarts itself and returns before any view or
        // model is set up; onResume and onPause check the same condition so that they skip work on
        // such an instance.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String projectId = extras.getString(KEY_PROJECT_ID);
        String wallId = extras.getString(KEY_WALL_ID);
        String planId = extras.getString(KEY_PLAN_ID);
        // The side extra defaults to the first side. Any value other than First or Second is also
        // mapped to First, because setWallSide and the title only deal with those two.
        WallSideSelection side = WallSideSelection.fromValue(extras.getInt(KEY_WALL_SIDE, WallSideSelection.First.getValue()));
        if (side != WallSideSelection.First && side != WallSideSelection.Second) {
            side = WallSideSelection.First;
        }
        openedFromNote = extras.getBoolean(NOTE_ACTIVITY);
        openedFromTodo = extras.getBoolean(TODO_ACTIVITY);
        wallCreatedFlag = extras.getBoolean(KEY_WALL_CREATED, false);
        // A saved side wins over the extra, so a side switched by the user survives rotation.
        if (savedInstanceState != null) {
            side = WallSideSelection.fromValue(savedInstanceState.getInt("WALL_SIDE", side.getValue()));
        }

        projectController = MeasuringMasterApp.getProjectManager(this);

        View view = View.inflate(this, R.layout.activity_wall_view, null);
        setContentView(view);

        wallDrawView = (WallDrawView) findViewById(R.id.wall_draw_view);
        wallDrawView.addWallDrawViewDelegate(this);
        wallPopupLayerView = (WallPopupLayerView) findViewById(R.id.wall_popup_layer);
        wallPopupLayerView.setWallPopupLayerDelegate(this);
        setOnSoftKeyboardListener(wallPopupLayerView);
        toolsHelpText = (TextView) findViewById(R.id.txtHelpName);
        toolsHelpIcon = (ImageView) findViewById(R.id.imgHintIcon);

        // Load project, plan and wall
        currentProject = findProject(projectId);
        // Plans or walls are loaded only when the project has none in memory yet. The wall is then
        // looked up in the plan when a plan id was given, otherwise in the project's wall list.
        if (currentProject != null) {
            if (planId != null) {
                if (!currentProject.hasPlans()) {
                    projectController.loadProjectPlans(currentProject, 20.0f);
                }
                currentPlan = currentProject.getPlanById(planId);
                if (currentPlan != null) {
                    currentWall = currentPlan.getWallById(wallId);
                }
            } else {
                if (!currentProject.hasWalls()) {
                    projectController.loadProjectWalls(currentProject, 20.0f);
                }
                currentWall = currentProject.getWallById(wallId);
            }
        }
        // Any lookup failure (unknown project, plan or wall id) ends here with a toast and finish,
        // so the rest of the class may assume currentWall is non-null after onCreate.
        if (currentWall == null) {
            Toast.makeText(this, R.string.editor_wall_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        menuHandler = new WallMenuModulHandler(view, this);
        menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE
                : ConstantsUtils.ORIENTATION_PORTRAIT, true);

        // setWallSide must run before restoreState, because restoreState stores the new
        // wallSideModel as the texture side of a pending camera capture.
        setupUIViewElements(extras);
        setWallSide(side);

        menuHandler.setOnToolSelectedListener(this);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            selectStartTool();
        }

        // The note to attach is read from the extras only while no attach has happened yet. A note
        // id that no longer matches a project note or to-do is dropped; otherwise the note tool of
        // that note's type is selected.
        if (!isNoteAttachedSuccessfully) {
            noteIdToBeAttached = extras.getString(KEY_NOTE_ID, null);
        }
        if (noteIdToBeAttached != null) {
            NoteModel unattached = findUnattachedNote(noteIdToBeAttached);
            if (unattached != null) {
                menuHandler.setNoteType(unattached.getNoteType());
                menuHandler.setWallActionMode(WallActionMode.Notes, false);
            } else {
                noteIdToBeAttached = null;
            }
        }
        didChangeUndoStack();
    }

    /**
     * Falls back to the app's selected project when no id was passed. The loaded projects are
     * compared ignoring case, and only when none matches is the id asked of the project manager
     * directly.
     */
    private ProjectModel findProject(String projectId) {
        if (projectId == null) {
            projectId = MeasuringMasterApp.getSelectedprojID();
        }
        if (projectId == null) {
            return null;
        }
        for (ProjectModel project : projectController.getProjects()) {
            if (project.getIdentifier().equalsIgnoreCase(projectId)) {
                return project;
            }
        }
        return projectController.getProjectById(projectId);
    }

    /**
     * Starting tool: the note tool when opened from a note, the to-do tool when opened from a
     * to-do, Select otherwise.
     */
    private void selectStartTool() {
        if (openedFromNote) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
            menuHandler.setWallActionMode(WallActionMode.Notes, false);
        } else if (openedFromTodo) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
            menuHandler.setWallActionMode(WallActionMode.Notes, false);
        } else {
            menuHandler.setWallActionMode(WallActionMode.Select, false);
        }
    }

    /**
     * Reads back the keys written by onSaveInstanceState; both methods must keep the same key
     * names.
     */
    private void restoreState(Bundle savedInstanceState) {
        noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
        isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");
        newGeneratedId = savedInstanceState.getString("KEY_NEW_NOTE_ID");
        pendingTextureFileName = savedInstanceState.getString("TEXTURE_FILE_NAME");
        // A stored capture path means the camera was open when the activity was destroyed, so the
        // file and the current side are restored for onActivityResult.
        String capture = savedInstanceState.getString("TEXTURE_CAPTURE_FILE");
        if (capture != null) {
            textureCaptureFile = new File(capture);
            textureSide = wallSideModel;
        }
        int activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
        int activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
        WallActionMode mode = WallActionMode.fromValue(savedInstanceState.getInt("WALL_ACTION_MODE"));
        // A stored tool of 0 means no tool was highlighted, so the highlight is left as it is.
        if (activeTool != 0) {
            menuHandler.setHighlightedTool(activeIcon, activeTool);
        }
        // A restored None mode falls back to the starting tool instead of leaving the editor
        // without a mode.
        if (mode == WallActionMode.None) {
            selectStartTool();
        } else {
            menuHandler.setWallActionMode(mode, false);
        }
        String objectId = savedInstanceState.getString("OBJECT_SELECTED_ID");
        if (objectId != null) {
            // The selection is matched by identifier, because the saved state holds only the id of
            // the selected object.
            for (ObjectModel object : currentWall.getAllObjects()) {
                if (objectId.equals(object.getIdentifier())) {
                    wallDrawView.setSelectedObject(object);
                }
            }
        }
        if (DeviceUtils.isTablet(this) && wallDetailsFragment != null) {
            wallDetailsFragment.setDetailsMode(savedInstanceState.getBoolean("DETAILS_FRAGMENT"));
            String name = savedInstanceState.getString("WALL_NAME");
            if (name != null) {
                wallDetailsFragment.setEditPlanName(name, true);
            }
            if (savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
                onShowOverview(true, false);
            }
        }
    }

    /**
     * On tablets the details fragment is created with the launch extras as its arguments and is
     * bound to the project and wall. A freshly created wall opens it in edit mode. Phones only get
     * the plan header in the action bar.
     */
    public void setupUIViewElements(final Bundle arguments) {
        detailsSlideIn = findViewById(R.id.wall_details_slide_in);
        if (DeviceUtils.isTablet(this)) {
            wallDetailsFragment = WallDetailsFragment.newInstance();
            wallDetailsFragment.setOnClickListener(this);
            wallDetailsFragment.setArguments(arguments);
            getFragmentManager().beginTransaction().replace(R.id.wall_details_frame, wallDetailsFragment).commit();
            wallDetailsFragment.setCurrentWall(currentProject, currentWall);
            wallDetailsFragment.setEditForFirstTime(wallCreatedFlag);
            wallDetailsFragment.setDetailsMode(wallCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            // undo, redo and delete are in the action bar on tablets too
            setActionBarMode(13);
        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);
            setActionBarMode(13);
        }
        setNavTitle(currentWall.getName());
    }

    /**
     * Shows the given side of the wall. A wall of a plan takes its length and offsets from the
     * plan; a wall of the wall list stands on its own.
     */
    public void setWallSide(WallSideSelection side) {
        if (currentPlan != null) {
            wallSideModel = WallSideModel.createWithPlan(currentPlan, currentWall, side);
        } else {
            wallSideModel = WallSideModel.createWithoutPlan(currentWall, side);
        }
        // The slope model is pointed back at the side that owns it before anything reads slope
        // points from it.
        wallSideModel.getSlopeModel().setWallSideModel(wallSideModel);
        // Notes and objects are clamped against the side the wall refers to.
        currentWall.setWallSideModel(wallSideModel);
        // The popovers are built for the side first, as the draw view reports its selection
        // changes to them.
        wallPopupLayerView.setWallSideModel(wallSideModel, currentPlan != null);
        // Selections belong to the previous side, so they are cleared before the draw view
        // receives the new side.
        wallDrawView.deselectNote();
        wallDrawView.setSelectedObject(null);
        wallDrawView.setWallSideModel(wallSideModel);
        // The popup layer copies the draw view's scale and offsets, so popovers line up with the
        // redrawn side.
        wallPopupLayerView.setTranslation(wallDrawView.getScaleFactor(), wallDrawView.getTranslationDx(),
                wallDrawView.getTranslationDy());
        String name = currentWall.getName();
        // Only plan walls have two sides worth naming, so only they get the side label appended in
        // parentheses to the wall name in the title.
        if (currentPlan != null) {
            name = name + " (" + getString(side == WallSideSelection.Second ? R.string.editor_side_2 : R.string.editor_side_1) + ")";
        }
        setNavTitle(name);
    }

    public WallSideModel getWallSideModel() {
        return wallSideModel;
    }

    public WallModel getWall() {
        return currentWall;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same guard as onPause, so the receiver and the listeners are registered and
        // unregistered in pairs.
        if (!DeviceUtils.checkStoragePermission(this) || currentWall == null) {
            return;
        }
        registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        currentWall.getUndoManager().registerDidCloseUndoGroupNotification(this);
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
        // A note popover that stayed open across the pause is refreshed, since its content may
        // have changed elsewhere.
        if (wallPopupLayerView.getNotePopover() != null && wallPopupLayerView.isNotePopupVisible()) {
            wallPopupLayerView.getNotePopover().refreshNoteAdapter();
        }
        didChangeUndoStack();
    }

    @Override
    protected void onPause() {
        // The progress dialog is dismissed here so it does not outlive the window. Pending note
        // text is committed before saveWall, so that the typed text is part of what gets written.
        if (DeviceUtils.checkStoragePermission(this) && currentWall != null) {
            if (progress != null) {
                progress.dismiss();
            }
            unregisterReceiver(mReceiverPDF);
            currentWall.getUndoManager().removeDidCloseUndoGroupNotification(this);
            if (appSettings != null) {
                appSettings.removeOnSettingsChangedListener(this);
            }
            saveNoteTextWithoutSpace();
            saveWall();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (wallDrawView != null) {
            wallDrawView.removeWallDrawViewDelegate(this);
        }
        super.onDestroy();
    }

    /**
     * On Android 13 and later the receiver is registered with flags; older versions register it
     * behind a permission string instead. A null scheduler handler means onReceive runs on the
     * main thread.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * A wall of a plan is written with its plan; a wall of the wall list on its own.
     */
    private void saveWall() {
        if (currentProject == null || currentWall == null) {
            return;
        }
        UndoManager um = currentWall.getUndoManager();
        // Writes only when something may have changed: a new wall, a note edit, the modified flag,
        // or any undo or redo history. For example, opening a wall and leaving it untouched writes
        // nothing.
        boolean changed = wallCreatedFlag || noteChanged || currentWall.isModified()
                || (um != null && (um.canUndo() || um.canRedo()));
        if (!changed) {
            return;
        }
        // The modified flag is set on wall and project, and the thumbnail is cleared, before the
        // write. Plan walls mark and save the whole plan, because the wall is stored inside it.
        currentWall.setModified(true);
        currentWall.setThumbImage(null);
        currentProject.setModified(true);
        if (currentPlan != null) {
            currentPlan.setModified(true);
            currentPlan.setThumbImage(null);
            projectController.savePlan(currentProject, currentPlan);
        } else {
            projectController.saveWall(currentProject, currentWall);
        }
        wallCreatedFlag = false;
        noteChanged = false;
    }

    @Override
    public void onBackPressed() {
        // On a tablet, back first closes an open details panel and goes no further.
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }
        if (currentWall != null) {
            // Selections are cleared and note text is committed before the save, and both undo
            // histories are emptied after it, so nothing can be undone once the editor is left.
            wallDrawView.deselectNote();
            wallDrawView.setSelectedObject(null);
            saveNoteTextWithoutSpace();
            saveWall();
            currentWall.getUndoManager().removeAllActions();
            currentWall.getNoteUndoManager().removeAllActions();
            // The result tells the caller about an attached note. RESULT_OK carries the new note
            // id and the wall id while the note is still on the wall. RESULT_FIRST_USER means a
            // note was attached but is gone again, for example after an undo.
            if (isNoteAttachedSuccessfully && currentWall.noteWithIdentifier(newGeneratedId) != null) {
                Intent returnIntent = getIntent();
                returnIntent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
                returnIntent.putExtra("EXTRA_KEY_ATTACHED_ID", currentWall.getIdentifier());
                setResult(RESULT_OK, returnIntent);
            } else if (isNoteAttachedSuccessfully) {
                setResult(RESULT_FIRST_USER, getIntent());
            }
        }
        closeSoftKeyboard();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentWall == null || menuHandler == null) {
            return;
        }
        saveNoteTextWithoutSpace();
        int activeIcon = menuHandler.getHighlightedMenu();
        outState.putInt("ACTIVE_ICON", activeIcon);
        outState.putInt("ACTIVE_TOOL", menuHandler.getHighlightedTool(activeIcon));
        // A null mode is stored as 0.
        outState.putInt("WALL_ACTION_MODE", menuHandler.getWallActionMode() != null
                ? menuHandler.getWallActionMode().getValue() : 0);
        // The shown side is saved so that onCreate can bring the same side back after recreation.
        outState.putInt("WALL_SIDE", wallSideModel.getWallSide().getValue());
        if (wallDrawView.getSelectedObject() != null) {
            outState.putString("OBJECT_SELECTED_ID", wallDrawView.getSelectedObject().getIdentifier());
        }
        // Tablet state: whether the details panel is open, its edit mode and the name being
        // edited, so that restoreState can reopen the panel as it was.
        if (DeviceUtils.isTablet(this) && wallDetailsFragment != null) {
            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE);
            outState.putBoolean("DETAILS_FRAGMENT", wallDetailsFragment.getDetailsMode());
            outState.putString("WALL_NAME", wallDetailsFragment.getPlanName());
        }
        outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
        outState.putString("KEY_NEW_NOTE_ID", newGeneratedId);
        outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
        outState.putString("TEXTURE_FILE_NAME", pendingTextureFileName);
        if (textureCaptureFile != null) {
            outState.putString("TEXTURE_CAPTURE_FILE", textureCaptureFile.getAbsolutePath());
        }
        // Saving here as well covers the case where the process is killed without onPause work
        // being followed by back navigation.
        saveWall();
    }

    /**
     * Clicks of the details view (tablet). Action bar items reach actionBarClick through the base.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Saving in the details panel puts the possibly renamed wall's name in the title and
            // closes the panel.
            case R.id.btn_save:
                setNavTitle(currentWall.getName());
                onShowOverview(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void actionBarClick(View v) {
        switch (v.getId()) {
            // The details panel is closed before the delete, so that a half-edited panel does not
            // stay open over the changed wall.
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            default:
                break;
        }
        // The base class also sees every action bar click after the wall-specific handling.
        super.actionBarClick(v);
    }

    @Override
    public void onActionBarItemClick(final View view) {
        switch (view.getId()) {
            case R.id.text_nav_back:
                onBackPressed();
                break;
            case R.id.btn_nav_share:
                onExportWall();
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            default:
                break;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu exists on phones only. Side switching is offered for plan walls only,
        // because walls of the list have a single side model.
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_wall_view, menu);
            MenuItem switchSide = menu.findItem(R.id.action_wall_switch_side);
            if (switchSide != null) {
                switchSide.setVisible(currentPlan != null);
            }
            MenuItem export = menu.findItem(R.id.action_wall_export);
            if (export != null) {
                // the wall export works on walls of the wall list
                export.setVisible(currentPlan == null);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_wall_switch_side:
                switchWallSide();
                return true;
            case R.id.action_wall_export:
                onExportWall();
                return true;
            case R.id.action_wall_settings:
                startNextActivity(SettingsActivity.class);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the other side of a plan wall. */
    public void switchWallSide() {
        if (wallSideModel == null) {
            return;
        }
        // Pending note text is committed and the note popovers are hidden before the switch, so no
        // popover stays bound to a note of the side being left.
        saveNoteTextWithoutSpace();
        wallPopupLayerView.hideNotePopups();
        setWallSide(wallSideModel.getWallSide() == WallSideSelection.First ? WallSideSelection.Second : WallSideSelection.First);
        didChangeUndoStack();
    }

    @Override
    public void onMenuSelected(final int menuId) {
        // Choosing any tool other than note or to-do gives up the pending attach, so a later note
        // is placed empty.
        if (noteIdToBeAttached != null && menuId != R.id.menu_feedback_note && menuId != R.id.menu_feedback_todo) {
            noteIdToBeAttached = null;
        }
        // A menu id of 0 leaves the help text and icon as they are.
        if (menuId != 0) {
            toolsHelpText.setText(getHelpTextForId(menuId));
            toolsHelpIcon.setImageResource(getImageForHelpText(menuId));
        }
        onShowOverview(false, true);

        // A module icon without a chosen tool reports 0, which the handler reads as Select; the
        // mode the handler has just set is the one meant then.
        WallActionMode mode = menuId != 0 ? menuHandler.getWallActionModeForId(menuId) : WallActionMode.None;
        if (mode == WallActionMode.None && menuHandler.getWallActionMode() != null) {
            mode = menuHandler.getWallActionMode();
        }
        wallActionMode = mode;
        ObjectType objectType = menuHandler.getObjectTypeForId(menuId);
        NoteType noteType = menuHandler.getNoteTypeForId(menuId);
        TextureType textureType = menuHandler.getTextureTypeForId(menuId);

        // A selected note survives only in the Select and Notes modes, and a selected object only
        // in the Select and Object modes. For example, switching from Select to a texture tool
        // clears both selections.
        if (wallActionMode != WallActionMode.Select && wallActionMode != WallActionMode.Notes) {
            wallDrawView.deselectNote();
        }
        if (wallActionMode != WallActionMode.Select && wallActionMode != WallActionMode.Object) {
            wallDrawView.setSelectedObject(null);
        }
        wallDrawView.setActionMode(wallActionMode);
        wallDrawView.setObjectType(objectType);
        wallDrawView.setNoteType(noteType);
        wallDrawView.setTextureType(textureType);
        // The wall height and ceiling popovers always close on a tool change, whatever the mode.
        wallPopupLayerView.showWallHeightPopup(false, false, 0, 0);
        wallPopupLayerView.showCeilingHeightPopup(false, 0, false);
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
    }

    /**
     * Maps a tool id to its help string. It has the same cases as getImageForHelpText, and any id
     * not listed, such as Select, falls back to the select help; the two switches must be changed
     * together.
     */
    public String getHelpTextForId(final int id) {
        switch (id) {
            case R.id.menu_create_door:
                return getString(R.string.editor_help_door);
            case R.id.menu_create_window:
                return getString(R.string.editor_help_window);
            case R.id.menu_create_energy:
                return getString(R.string.editor_help_energy);
            case R.id.menu_feedback:
            case R.id.menu_feedback_note:
                return getString(R.string.editor_help_note);
            case R.id.menu_feedback_todo:
                return getString(R.string.editor_help_todo);
            case R.id.menu_text:
                return getString(R.string.editor_help_textbox);
            case R.id.menu_texture:
            case R.id.menu_texture_photo:
                return getString(R.string.editor_help_texture);
            default:
                return getString(R.string.editor_help_wall_select);
        }
    }

    /**
     * Icon counterpart of getHelpTextForId, with the same cases and the same Select fallback.
     */
    public int getImageForHelpText(final int id) {
        switch (id) {
            case R.id.menu_create_door:
                return R.drawable.ic_menu_modul_create_door;
            case R.id.menu_create_window:
                return R.drawable.ic_menu_modul_create_window;
            case R.id.menu_create_energy:
                return R.drawable.ic_menu_modul_create_energy;
            case R.id.menu_feedback:
            case R.id.menu_feedback_note:
                return R.drawable.ic_menu_modul_feedback;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_menu_modul_todo;
            case R.id.menu_text:
                return R.drawable.ic_menu_modul_textbox;
            case R.id.menu_texture:
            case R.id.menu_texture_photo:
                return R.drawable.ic_menu_modul_photos;
            default:
                return R.drawable.ic_menu_modul_select;
        }
    }

    @Override
    public void didChangeUndoStack() {
        if (currentWall == null || wallDrawView == null) {
            return;
        }
        UndoManager um = currentWall.getUndoManager();
        UndoManager noteUndo = currentWall.getNoteUndoManager();
        // While a note popover is visible, the buttons follow the note undo manager; otherwise
        // they follow the wall's manager. onUndo and onRedo choose the same way.
        boolean notes = wallPopupLayerView != null && wallPopupLayerView.isNotePopupVisible();
        if (menuUndoButton != null) {
            menuUndoButton.setEnabled(notes ? noteUndo.canUndo() : um.canUndo());
        }
        if (menuRedoButton != null) {
            menuRedoButton.setEnabled(notes ? noteUndo.canRedo() : um.canRedo());
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
        // The draw view is told about the stack change and redrawn, because undo and redo change
        // model data it has drawn.
        wallDrawView.undoStackChanged();
        wallDrawView.invalidate();
    }

    public void onUndo() {
        if (currentWall == null) {
            return;
        }
        UndoManager um = currentWall.getUndoManager();
        UndoManager noteUndo = currentWall.getNoteUndoManager();
        // The note history is used first when a note popover is open and can undo. Typed text is
        // committed first, so that the undo acts on recorded text. Afterwards the note list is
        // refreshed, and the to-do popover as well for a to-do.
        if (wallPopupLayerView.isNotePopupVisible() && noteUndo != null && noteUndo.canUndo()) {
            saveNoteTextWithoutSpace();
            noteUndo.undo();
            wallPopupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (wallPopupLayerView.getNotePopover().getSelectedNote() != null
                    && wallPopupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                wallPopupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (um.canUndo()) {
            // A wall undo clears both selections first, so no popover stays tied to an object or
            // note the undo may remove or move. The screen scale is then recomputed for a size
            // that may have changed.
            wallDrawView.deselectNote();
            wallDrawView.setSelectedObject(null);
            um.undo();
            wallDrawView.updateScreenScale(false);
        }
        didChangeUndoStack();
    }

    public void onRedo() {
        if (currentWall == null) {
            return;
        }
        UndoManager um = currentWall.getUndoManager();
        UndoManager noteUndo = currentWall.getNoteUndoManager();
        // Mirrors onUndo, using the note history when its popover is open and the wall history
        // otherwise.
        if (wallPopupLayerView.isNotePopupVisible() && noteUndo != null && noteUndo.canRedo()) {
            noteUndo.redo();
            wallPopupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (wallPopupLayerView.getNotePopover().getSelectedNote() != null
                    && wallPopupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                wallPopupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (um.canRedo()) {
            wallDrawView.deselectNote();
            wallDrawView.setSelectedObject(null);
            um.redo();
            wallDrawView.updateScreenScale(false);
        }
        didChangeUndoStack();
    }

    /**
     * Removes the selected object or note of the wall.
     */
    public void onDelete() {
        if (currentWall == null) {
            return;
        }
        ObjectModel object = wallDrawView.getSelectedObject();
        NoteModel note = wallDrawView.getSelectedNote();
        // An object takes precedence over a note. Deleting an object also drops the measurement
        // references to it in the project. Text boxes are not removed here; the text dialog's
        // delete handles them.
        if (object != null) {
            wallDrawView.setSelectedObject(null);
            currentWall.removeObject(object);
            if (measurementMgr != null && currentProject != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), object.getIdentifier(), false);
            }
        } else if (note != null && note.getNoteType() != NoteType.TextBox) {
            wallDrawView.deselectNote();
            currentWall.removeNote(note);
        }
        // The wall is marked modified even when nothing was selected.
        currentWall.setModified(true);
        didChangeUndoStack();
    }

    /**
     * Each pan or zoom of the draw view is copied to the popup layer, so popovers stay pinned to
     * their items; the scale parameter is ignored in favour of the draw view's current values.
     */
    @Override
    public void doScrolling(float scaleFactor) {
        wallPopupLayerView.setTranslation(wallDrawView.getScaleFactor(), wallDrawView.getTranslationDx(),
                wallDrawView.getTranslationDy());
    }

    @Override
    public void onDragStarted() {
        // A drag closes the open menus and the object popover, which would otherwise float at a
        // stale position.
        menuHandler.closeAllMenus();
        wallPopupLayerView.hideObjectPopover();
    }

    @Override
    public void onDragObject() {
        wallPopupLayerView.hideObjectPopover();
        wallPopupLayerView.hideNotePopups();
    }

    @Override
    public void onDragging() {
        doScrolling(wallDrawView.getScaleFactor());
    }

    @Override
    public void onDragEnded() {
        // When a drag ends the popovers realign, and the undo buttons update for the move that was
        // just recorded.
        doScrolling(wallDrawView.getScaleFactor());
        didChangeUndoStack();
    }

    @Override
    public void onSelectedObjectChanged(ObjectModel newObject, ObjectModel previousObject) {
        wallPopupLayerView.setSelectedObject(newObject);
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
    }

    /**
     * The draw view passes the newly selected note first. A text box opens the text dialog, other
     * notes the note popover.
     */
    @Override
    public void onSelectedNoteChanged(NoteModel newNote, NoteModel previousNote) {
        // Changing to another note empties the note undo history, so undo never edits a note that
        // is no longer shown.
        if (previousNote != null && newNote != previousNote) {
            currentWall.getNoteUndoManager().removeAllActions();
        }
        if (newNote != null) {
            // The note undo manager is wired into the new note: into the first element for a text
            // note, and into the to-do list, together with this activity as listener, for a to-do.
            if (newNote.getNoteType() == NoteType.Text && newNote.getNoteElements() != null
                    && !newNote.getNoteElements().isEmpty() && newNote.getNoteElements().get(0) != null) {
                newNote.getNoteElements().get(0).setNoteElementUndoManager(currentWall.getNoteUndoManager());
            } else if (newNote.getNoteType() == NoteType.Todos) {
                newNote.setTodoListener(this);
                newNote.setToDoUndoManager(currentWall.getNoteUndoManager());
            }
            // A pending project note is copied into the note that was just placed or selected,
            // when its type matches.
            if (noteIdToBeAttached != null) {
                attachUnattachedNote(newNote);
            }
        }

        if (newNote != null && newNote.getNoteType() == NoteType.TextBox) {
            noteModelForTextBox = newNote;
            wallPopupLayerView.hideNotePopups();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            final Fragment dialogPrev = getFragmentManager().findFragmentByTag("noteDialog");
            // The text dialog opens only when no dialog with the tag noteDialog exists and the
            // flag allows it. The flag stays false until onTexNoteDialogDismiss, so a second tap
            // cannot stack a second dialog.
            if (dialogPrev == null && showNoteDialog) {
                Bundle bundle = new Bundle();
                noteDialog = TextNoteDialogFragment.newInstance(this);
                bundle.putString("mEmptyIdentifier", newNote.getIdentifier());
                bundle.putString("ACTIVITY_NAME", "WALLVIEW_ACTIVITY");
                // An existing text box passes its id and current text, so the dialog opens in edit
                // mode; a new text box passes only mEmptyIdentifier.
                if (newNote.getNoteTextBoxElements() != null && !newNote.getNoteTextBoxElements().isEmpty()
                        && newNote.getNoteTextBoxElements().get(0) != null) {
                    bundle.putString("noteId", newNote.getIdentifier());
                    bundle.putString("textBox", newNote.getNoteTextBoxElements().get(0).getText());
                }
                noteDialog.setArguments(bundle);
                noteDialog.show(ft, "noteDialog");
                showNoteDialog = false;
            }
        } else {
            // Any other note, or no note at all, commits pending text, closes the keyboard and
            // shows that note's popover, or hides it for null.
            saveNoteTextWithoutSpace();
            closeSoftKeyboard();
            wallPopupLayerView.setSelectedNote(newNote);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
    }

    @Override
    public void onShowCeilingHeightPopover(boolean show, float y, boolean isCeiling) {
        wallPopupLayerView.showCeilingHeightPopup(show, y, isCeiling);
    }

    @Override
    public void onShowWallHeightPopover(boolean show, boolean isBottom, float x, float y) {
        wallPopupLayerView.showWallHeightPopup(show, isBottom, x, y);
    }

    @Override
    public void setWallActionMode(WallActionMode mode) {
        if (menuHandler != null && mode != null && mode != WallActionMode.None) {
            menuHandler.setWallActionMode(mode, false);
        }
    }

    @Override
    public void showWallHeightWarning() {
        showAlert(R.string.editor_object_too_large);
    }

    /**
     * True when the new height is too low for the objects on the wall; the draw view then puts the
     * old height back.
     */
    @Override
    public boolean checkForObjectDimensionWithInWall(WallSideModel sideModel, double heightValue) {
        // Example: objects needing 2300 mm, a new height of 2500 mm and a lower suspended space of
        // 300 mm give 2300 > 2200, so the value is refused.
        boolean invalid = requiredWallHeight(sideModel) > heightValue - sideModel.getBottomSuspendedSpace();
        if (invalid) {
            showAlert(R.string.editor_object_too_large);
        }
        return invalid;
    }

    /** Texture photo: the file name is chosen when the photo is requested. */
    @Override
    public String getFileName() {
        return pendingTextureFileName;
    }

    /**
     * A tap on the wall in texture mode asks for a photo of the wall, from the camera or the
     * gallery.
     */
    @Override
    public void getPicture(final WallSideModel sideModel) {
        // The side is remembered here because the result arrives later, when another side may be
        // shown. The file name joins the side value and a random UUID, so each photo gets its own
        // name and never overwrites an earlier texture.
        textureSide = sideModel;
        pendingTextureFileName = "texture_" + sideModel.getWallSide().getValue() + "_" + UUID.randomUUID().toString() + ".jpg";
        String[] options = new String[]{getString(R.string.take_photo), getString(R.string.import_from_gallery)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_texture_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takeTexturePhoto();
                        } else {
                            pickTexturePhoto();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void takeTexturePhoto() {
        // The camera always writes to the same texture.jpeg in the data folder. storeTexture then
        // copies it under the unique name, so this file is only a buffer.
        File dir = FileUtils.getDataDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        textureCaptureFile = new File(dir, "texture.jpeg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileURI(textureCaptureFile));
        // The grant flags let the camera app write to and read from the file URI passed in
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TEXTURE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.editor_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickTexturePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // When no app handles the request, only a toast is shown, and the pending name stays
        // unused.
        try {
            startActivityForResult(intent, REQUEST_TEXTURE_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.editor_no_gallery, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both texture requests are consumed here. Only RESULT_OK is processed, and the capture
        // file reference is cleared in every case, including cancel.
        if (requestCode == REQUEST_TEXTURE_CAMERA || requestCode == REQUEST_TEXTURE_GALLERY) {
            if (resultCode == RESULT_OK) {
                boolean done = false;
                try {
                    if (requestCode == REQUEST_TEXTURE_CAMERA) {
                        // A camera result is read from the capture file, a gallery result from the
                        // returned content URI. A missing file, a null URI or an IOException ends
                        // in the failure toast.
                        done = textureCaptureFile != null && textureCaptureFile.exists()
                                && storeTexture(new FileInputStream(textureCaptureFile));
                    } else if (data != null && data.getData() != null) {
                        done = storeTexture(getContentResolver().openInputStream(data.getData()));
                    }
                } catch (IOException e) {
                    Log.e("WallViewActivity", "texture photo", e);
                }
                if (!done) {
                    Toast.makeText(this, R.string.editor_texture_failed, Toast.LENGTH_SHORT).show();
                }
            }
            textureCaptureFile = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the photo into the images folder of the wall (or of its plan) and makes it the
     * texture of the side it was taken for, as one undo step.
     */
    private boolean storeTexture(InputStream in) throws IOException {
        if (in == null || pendingTextureFileName == null) {
            return false;
        }
        // Falls back to the shown side when no side was remembered.
        WallSideModel side = textureSide != null ? textureSide : wallSideModel;
        // creates the images folder when needed and closes the stream
        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, new File(getImagesFolderForTexture(), pendingTextureFileName));
        // The name goes to the side the photo was taken for: the second side sets the side 2
        // texture name, any other side sets the side 1 name.
        if (side.getWallSide() == WallSideSelection.Second) {
            currentWall.setWallTextureImageNameForSide2(pendingTextureFileName);
        } else {
            currentWall.setWallTextureImageNameForSide1(pendingTextureFileName);
        }
        currentWall.setModified(true);
        wallDrawView.invalidate();
        didChangeUndoStack();
        return true;
    }

    /**
     * Plan walls keep images with their plan and list walls keep them with the wall. The folder is
     * set on the model the first time, for example projects/P/plans/A/images for project P and
     * plan A, and reused afterwards.
     */
    private File getImagesFolderForTexture() {
        if (currentPlan != null) {
            if (currentPlan.getImagesFolder() == null) {
                currentPlan.setImagesFolder(new File(FileUtils.getDirectory("projects/" + currentProject.getIdentifier()),
                        "plans/" + currentPlan.getIdentifier() + "/images"));
            }
            return currentPlan.getImagesFolder();
        }
        if (currentWall.getImagesFolder() == null) {
            currentWall.setImagesFolder(new File(FileUtils.getDirectory("projects/" + currentProject.getIdentifier()),
                    "walls/" + currentWall.getIdentifier() + "/images"));
        }
        return currentWall.getImagesFolder();
    }

    /**
     * While a note popover opens or closes, the buttons follow the given manager; a null manager
     * leaves them unchanged.
     */
    @Override
    public void onNotePopupShowOrHide(UndoManager undoManager) {
        if (undoManager == null) {
            return;
        }
        if (menuUndoButton != null) {
            menuUndoButton.setEnabled(undoManager.canUndo());
        }
        if (menuRedoButton != null) {
            menuRedoButton.setEnabled(undoManager.canRedo());
        }
    }

    /**
     * Height the objects of the side need above the lower suspended space: the highest object top.
     */
    private double requiredWallHeight(WallSideModel side) {
        double required = 0;
        // Objects of the whole wall are scanned, but Energy objects count only on their own side.
        // Energy objects use a fixed 120 in place of their size. Example: a door centred at y 1000
        // with height 2000 and a bottom space of 0 needs 2000.
        for (ObjectModel object : side.getWall().getAllObjects()) {
            if (object.getObjectType() == ObjectType.Energy && object.getWallSide() != side.getWallSide()) {
                continue;
            }
            double height = object.getObjectType() == ObjectType.Energy ? 120 : object.getSize().getHeight();
            required = Math.max(required, object.getPosition().y + height / 2 - side.getBottomSuspendedSpace());
        }
        return required;
    }

    /** Length the objects of the side need: the right-most object edge. */
    private double requiredWallLength(WallSideModel side) {
        double required = 0;
        // Like requiredWallHeight, but it works on positions converted to this side with
        // positionFromObject. Example: a window centred at x 2500 with width 900 needs a length of
        // 2950.
        for (ObjectModel object : side.getWall().getAllObjects()) {
            if (object.getObjectType() == ObjectType.Energy && object.getWallSide() != side.getWallSide()) {
                continue;
            }
            double width = object.getObjectType() == ObjectType.Energy ? 120 : object.getSize().getWidth();
            required = Math.max(required, side.positionFromObject(object).x + width / 2);
        }
        return required;
    }

    /**
     * True when the entered value does not fit. Without an object the value is a new wall length
     * (the length popover is open) or height, which must still hold every object; with an object
     * it is a new object width or height, which must fit into the wall side.
     */
    @Override
    public boolean checkForObjectsSizeWithRespectWall(WallSideModel side, ObjectModel object, double value,
                                                      boolean withWarning, boolean allDirectionCheck,
                                                      boolean checkBoundsPerpendicular) {
        // Missing sides and non-positive values are never reported here; other checks handle them.
        if (side == null || value <= 0) {
            return false;
        }
        boolean invalid;
        if (object == null) {
            // Without an object, the open popover decides the meaning: the bottom wall popover
            // edits the length, anything else edits the height.
            boolean isLength = wallPopupLayerView.isWallPopoverVisible() && wallPopupLayerView.isBottom();
            if (isLength) {
                invalid = requiredWallLength(side) > value;
            } else {
                invalid = requiredWallHeight(side) > value - side.getBottomSuspendedSpace();
            }
        } else {
            double visibleHeight = side.getMeasureHeight() - side.getTopSuspendedSpace() - side.getBottomSuspendedSpace();
            // For an object the value is refused only when it exceeds both the side length and the
            // visible height. Example: with length 3000 and visible height 2400, a value of 2800
            // passes and 3100 is refused.
            invalid = value > side.getWallSideLength() && value > visibleHeight;
        }
        if (invalid && withWarning) {
            showAlert(R.string.editor_object_too_large);
        }
        return invalid;
    }

    /**
     * Unlike the checks above, true means the size fits. Example: length 4000, height 2500, no top
     * space and a bottom space of 100 leave 2400, so a 900 by 2100 object fits. With no side at
     * all it also returns true.
     */
    @Override
    public boolean checkForObjectSizeWithValues(double width, double height) {
        if (wallSideModel == null) {
            return true;
        }
        double visibleHeight = wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace()
                - wallSideModel.getBottomSuspendedSpace();
        return width <= wallSideModel.getWallSideLength() && height <= visibleHeight;
    }

    /**
     * The entered height differs from the other side's height: the user chooses whether only this
     * side or both sides take it.
     */
    @Override
    public void showHideAlertMsg(final double newValue, final DistanceMeasurement measurementPopOver) {
        // The side is captured when the dialog opens, so the answer changes that side even if the
        // shown side changes before the user chooses.
        final WallSideModel side = wallSideModel;
        new AlertDialog.Builder(this)
                .setMessage(R.string.editor_height_both_sides)
                .setPositiveButton(R.string.editor_both_sides, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is clamped to 0 to 6000 mm, so 7000 becomes 6000 and -5
                        // becomes 0. Both heights and the object positions are recalculated inside
                        // one undo group, so one undo reverts all of them.
                        double height = Math.max(0, Math.min(MAX_WALL_HEIGHT, newValue));
                        side.getUndoManager().beginUndoGrouping();
                        side.getWall().setMeasureHeight1(height, measurementPopOver);
                        side.getWall().setMeasureHeight2(height, measurementPopOver);
                        side.getWall().calculatePreviousPositions(side.getMeasureHeight(), true);
                        side.getUndoManager().endUndoGrouping();
                        onWallChanged();
                    }
                })
                .setNegativeButton(R.string.editor_this_side, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        side.getUndoManager().beginUndoGrouping();
                        // Only the captured side takes the clamped height, again as one undo group
                        // together with the position recalculation.
                        side.setMeasureHeight(Math.max(0, Math.min(MAX_WALL_HEIGHT, newValue)), measurementPopOver);
                        side.getWall().calculatePreviousPositions(side.getMeasureHeight(), true);
                        side.getUndoManager().endUndoGrouping();
                        onWallChanged();
                    }
                })
                .show();
    }

    /**
     * After a height change the slope points are checked against the new height, the screen scale
     * is recomputed and the buttons refresh.
     */
    private void onWallChanged() {
        currentWall.setModified(true);
        wallSideModel.getSlopeModel().validateSlopePoints();
        wallDrawView.updateScreenScale(false);
        didChangeUndoStack();
    }

    @Override
    public void showHideAlertMsgForHeight() {
        showAlert(R.string.editor_height_too_small);
    }

    @Override
    public void showHideAlertMsgForLength() {
        showAlert(R.string.editor_length_too_small);
    }

    @Override
    public void showHideAlertForSuspendedHeight() {
        showAlert(R.string.editor_suspended_too_large);
    }

    private void showAlert(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Project notes are searched first and to-dos second, so an id found in both resolves to the
     * note.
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
     * Copies the project note or to-do that waits to be attached into the note just placed on the
     * wall and removes it from the project's unattached list. A note of another type (a text box,
     * or a note while a to-do waits) is only selected.
     */
    private void attachUnattachedNote(NoteModel target) {
        NoteModel source = findUnattachedNote(noteIdToBeAttached);
        // On a type mismatch nothing is copied and the pending id stays set, so the next placed
        // note of the right type can still take it.
        if (source == null || target.getNoteType() != source.getNoteType()) {
            return;
        }
        UndoManager manager = target.getUndoManager();
        // All copying runs in one undo group of the target's manager, so that undo handles it as
        // one step.
        manager.beginUndoGrouping();
        if (source.getNoteType() == NoteType.Todos || target.getNoteType() == NoteType.Todos) {
            // For to-dos the items and the name are copied, and the project to-do is deleted from
            // the project after being given the target's undo manager.
            for (NoteTodoModel todoModel : source.getTodos()) {
                target.addTodo(todoModel);
            }
            target.setName(source.getName());
            NoteModel projectTodo = currentProject.getTodoById(noteIdToBeAttached);
            if (projectTodo != null) {
                projectTodo.setToDoUndoManager(target.getUndoManager());
                projectController.deleteTodo(currentProject, projectTodo);
            }
        } else {
            // For notes the target's elements are reset, and each element with an image is pointed
            // at the target's images folder before it is added. The project note is then deleted
            // from the project's unattached notes.
            target.resetNoteElements();
            for (NoteElementModel elementModel : source.getNoteElements()) {
                if (elementModel != null && elementModel.hasImage()) {
                    elementModel.setImage(this, target.getImagesFolder(), elementModel.getImageFile().getPath());
                }
                target.addNoteElement(elementModel);
            }
            target.setName(source.getName());
            NoteModel projectNote = currentProject.getNoteById(noteIdToBeAttached);
            if (projectNote != null) {
                projectNote.setUndoManager(currentWall.getUndoManager());
                projectController.deleteUnattachedNote(currentProject, projectNote);
            }
        }
        manager.endUndoGrouping();
        // Records the result that onBackPressed reports and ends the pending attach.
        newGeneratedId = target.getIdentifier();
        isNoteAttachedSuccessfully = true;
        noteIdToBeAttached = null;
        currentWall.setModified(true);
    }

    public void onEditNote(String mIdentifier, String mText) {
        // Blank or whitespace-only text is ignored. Only the first text-box element is changed,
        // and only when the note has one. The keyboard closes and the view redraws in every case.
        if (mText != null && mText.trim().length() > 0 && currentWall != null) {
            NoteModel note = currentWall.noteWithIdentifier(mIdentifier);
            if (note != null && note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty()
                    && note.getNoteTextBoxElements().get(0) != null) {
                note.getNoteTextBoxElements().get(0).setText(mText);
                note.setModified(true);
                currentWall.setModified(true);
            }
        }
        closeSoftKeyboard();
        wallDrawView.invalidate();
    }

    public void onDeleteNote(String mIdentifier) {
        if (currentWall == null) {
            return;
        }
        NoteModel note = currentWall.noteWithIdentifier(mIdentifier);
        // Removes the note only when the id names the currently selected note; other ids just
        // redraw.
        if (wallDrawView.getSelectedNote() != null && note == wallDrawView.getSelectedNote()) {
            currentWall.removeNote(note);
            wallDrawView.deselectNote();
            currentWall.setModified(true);
        }
        wallDrawView.invalidate();
    }

    public void onDeleteEmptyNote(String mIdentifier) {
        if (currentWall == null) {
            return;
        }
        NoteModel note = currentWall.noteWithIdentifier(mIdentifier);
        // Same guard as onDeleteNote, but the note goes through removeTextNote and the wall is not
        // marked modified.
        if (wallDrawView.getSelectedNote() != null && note == wallDrawView.getSelectedNote()) {
            currentWall.removeTextNote(note);
            wallDrawView.deselectNote();
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
        wallDrawView.invalidate();
    }

    public void onCreateNote(String mIdentifier, String mText) {
        // Only the text box that opened the dialog, identified by its id, receives the text, and
        // only when the text is not blank. The new element records its changes in the wall's undo
        // manager.
        if (currentWall != null && noteModelForTextBox != null && mText != null && mText.trim().length() > 0
                && noteModelForTextBox.getIdentifier().equals(mIdentifier)) {
            NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(mText, currentWall.getUndoManager());
            currentWall.saveEmptyNote(noteModelForTextBox);
            noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
            noteModelForTextBox.setModified(true);
            currentWall.setModified(true);
        }
        closeSoftKeyboard();
        wallDrawView.invalidate();
    }

    /**
     * Clears the selection and re-enables the dialog guard set in onSelectedNoteChanged, so that
     * the next tap on a text box opens a dialog again.
     */
    public void onTexNoteDialogDismiss() {
        if (wallDrawView.getSelectedNote() != null) {
            wallDrawView.deselectNote();
        }
        showNoteDialog = true;
    }

    public void hideSoftKeyboard() {
        closeSoftKeyboard();
    }

    @Override
    public void onNoteTextChanged() {
        if (currentWall != null) {
            UndoManager noteUndo = currentWall.getNoteUndoManager();
            if (menuUndoButton != null) {
                menuUndoButton.setEnabled(noteUndo.canUndo());
            }
            if (menuRedoButton != null) {
                menuRedoButton.setEnabled(noteUndo.canRedo());
            }
            // Any note undo or redo history marks the note as changed, and the flag stays raised
            // until saveWall clears it.
            noteChanged = noteChanged || noteUndo.canUndo() || noteUndo.canRedo();
        }
    }

    @Override
    public void onNoteAudioChanged() {
        if (wallPopupLayerView != null && wallPopupLayerView.getNotePopover() != null) {
            wallPopupLayerView.getNotePopover().refreshAudioIcon();
        }
        noteChanged = true;
        onNoteTextChanged();
    }

    @Override
    public void onTodoUpdate() {
        noteChanged = true;
        onNoteTextChanged();
    }

    /**
     * Copies the text held for undo into the element's text, unless it is empty or ends in a
     * space. It then sets the held text to a single space, so a repeated call does nothing until
     * new text arrives. Example: held text Fix socket is committed, while Fix followed by a space
     * is not.
     */
    public void saveNoteTextWithoutSpace() {
        if (wallPopupLayerView != null && wallPopupLayerView.getNotePopover() != null) {
            NoteElementModel noteElementModel = wallPopupLayerView.getNotePopover().getNoteElement();
            if (noteElementModel != null && noteElementModel.getNoteUndoText() != null
                    && !noteElementModel.getNoteUndoText().endsWith(" ") && !noteElementModel.getNoteUndoText().isEmpty()) {
                noteElementModel.setElementText(noteElementModel.getNoteUndoText());
                noteElementModel.setNoteUndoText(" ");
                onNoteTextChanged();
            }
        }
    }

    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement measurement, boolean moreDataExpected) {
        // The popover update is posted to the UI thread, since it touches views. The base class
        // receives the measurement on the calling thread. A null measurement is dropped.
        if (measurement != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMeasurement(measurement);
                }
            });
            super.onMeasurementResult(measurement);
        }
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {
    }

    /**
     * A distance (the device reports metres) goes into the open popover: object, wall height or
     * length, ceiling or floor, or note.
     */
    protected void onMeasurement(DistanceMeasurement measurement) {
        int type = measurement.getResultType();
        // These result types are not taken as a value; the user only gets the hint toast.
        if (type == 4 || type == 22 || type == 2 || type == 10 || type == 3) {
            Toast.makeText(this, R.string.editor_select_item_for_measurement, Toast.LENGTH_SHORT).show();
            return;
        }
        // A value needs a target: an open wall, suspension or note popover, or a selected object.
        // Otherwise only the hint toast is shown.
        boolean popoverOpen = wallPopupLayerView.isWallPopoverVisible() || wallPopupLayerView.isSuspensionPopupVisible()
                || wallPopupLayerView.isNotePopupVisible() || wallDrawView.getSelectedObject() != null;
        if (!popoverOpen) {
            Toast.makeText(this, R.string.editor_select_item_for_measurement, Toast.LENGTH_SHORT).show();
            return;
        }
        // Metres become millimetres, the unit of the model, so 2.345 becomes 2345.
        wallPopupLayerView.setMeasureValue(measurement.getResultValue() * 1000);
        currentWall.setModified(true);
        wallDrawView.invalidate();
        didChangeUndoStack();
    }

    @Override
    public void onDeviceConnected(final MTBluetoothDevice device) {
        super.onDeviceConnected(device);
        // Each connection change is broadcast as well, so other receivers in the app can react to
        // it.
        sendBroadcast(new Intent("DEVICE_CONNECTED"));
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        sendBroadcast(new Intent("DEVICE_DISCONNECTED"));
    }

    @Override
    public void onSettingsChanged(final AppSettings settings) {
        // Listeners may be called off the UI thread, so the redraw is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wallDrawView != null) {
                    wallDrawView.invalidate();
                }
            }
        });
    }

    @Override
    protected void onSofKeyboardChanged(final boolean isKeyboardOpen) {
        View bottom = findViewById(R.id.wallbootomLLView);
        View left = findViewById(R.id.wallLeftLLView);
        // An opening keyboard hides the bottom and left tool bars, and a closing one shows them
        // again. A bar that is already GONE is left alone when the keyboard opens.
        if (bottom != null && (bottom.getVisibility() != View.GONE || !isKeyboardOpen)) {
            showViewAnimated(bottom, !isKeyboardOpen);
        }
        if (left != null && (left.getVisibility() != View.GONE || !isKeyboardOpen)) {
            showViewAnimated(left, !isKeyboardOpen);
        }
        super.onSofKeyboardChanged(isKeyboardOpen);
    }

    public void toggleOverview(final boolean animate) {
        if (detailsSlideIn != null) {
            onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
        }
    }

    /**
     * Tablets only. A request for the state the panel is already in does nothing. Closing cancels
     * edits in the details fragment, and opening closes the tool menus first.
     */
    private void onShowOverview(final boolean show, final boolean animate) {
        if (!DeviceUtils.isTablet(this) || detailsSlideIn == null) {
            return;
        }
        final View overlay = detailsSlideIn;
        if (show == (overlay.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (!show) {
            if (wallDetailsFragment != null) {
                wallDetailsFragment.cancel();
            }
        } else {
            menuHandler.closeAllMenus();
        }
        slideDetailsPanel(overlay, show, animate);
    }

    public void onExportWall() {
        // Only walls of the project's wall list are exported. Note text is committed and the wall
        // is forced to save, so the service reads what is on screen.
        if (currentProject == null || currentWall == null || currentPlan != null) {
            return;
        }
        saveNoteTextWithoutSpace();
        currentWall.setModified(true);
        saveWall();
        progress = ProgressDialog.show(this, "", getString(R.string.editor_exporting_pdf), true);
        // Orientation is locked while the progress dialog shows; mReceiverPDF releases it when the
        // service reports back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Intent createPdf = new Intent(this, WallPdfExportService.class);
        createPdf.putExtra("ProjectID", currentProject.getIdentifier());
        createPdf.putExtra("WallId", currentWall.getIdentifier());
        createPdf.putExtra("QuickSketchFlag", false);
        // The export language follows the app locale and falls back to en when there are no
        // settings.
        createPdf.putExtra("language", appSettings != null ? appSettings.getLocale().getLanguage() : "en");
        startService(createPdf);
    }

    void handleShareFileCreated(Intent pdfIntent) {
        if (pdfIntent == null) {
            return;
        }
        String filePath = pdfIntent.getStringExtra("PDF_FILE_PATH");
        try {
            if (filePath == null) {
                Toast.makeText(this, R.string.editor_pdf_create_error, Toast.LENGTH_SHORT).show();
            } else {
                File pdfFile = new File(filePath);
                if (pdfFile.exists()) {
                    Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
                    pdfViewIntent.setType("application/pdf");
                    PackageManager pm = getPackageManager();
                    // The PDF opens in a viewer when any app handles application/pdf. Otherwise it
                    // is sent by mail, named after the project and the wall. A missing file path
                    // shows the error toast, and a missing file does nothing.
                    List<ResolveInfo> appsList = pm.queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (appsList.size() > 0) {
                        pdfViewIntent.setDataAndType(FileUtils.getFileURI(pdfFile), "application/pdf");
                        pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(pdfViewIntent);
                    } else {
                        exportPdfViaMail(filePath, currentProject.getName() + "_" + currentWall.getName());
                    }
                }
            }
            // The broadcast is removed once it has been handled.
            removeStickyBroadcast(pdfIntent);
        } catch (final ActivityNotFoundException anfe) {
            Log.e("WallViewActivity", "ActivityNotFoundException ", anfe);
        }
    }
}
