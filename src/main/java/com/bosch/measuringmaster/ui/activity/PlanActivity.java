/*
 * Runs the plan editor screen. onCreate resolves the project and plan from the intent extras and
 * registers this activity as delegate of the draw view and popup layer. MenuModulHandler reports
 * tool choices to onMenuSelected, which pushes the action, measure, wall-draw and note modes into
 * the views. Edits go into two undo managers of the plan, one for the drawing and one for note
 * content, and didChangeUndoStack refreshes undo, redo and delete after changes. Selection
 * callbacks from the draw view open popovers or the text-box dialog, or finish attaching a waiting
 * project note; laser measurements are posted to the UI thread and handed to the open popover.
 * savePlan writes the plan on pause, on state saving, on Back, before opening the wall editor and
 * before PDF export, whose result returns as a broadcast.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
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
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.DetailedPlanPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.fragment.PlanDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.TextNoteDialogFragment;
import com.bosch.measuringmaster.ui.view.DrawPlanViewDelegate;
import com.bosch.measuringmaster.ui.view.MagnifierView;
import com.bosch.measuringmaster.ui.view.PlanDrawView;
import com.bosch.measuringmaster.ui.view.PlanGridView;
import com.bosch.measuringmaster.ui.view.PlanPopupLayerView;
import com.bosch.measuringmaster.ui.view.ScaleRatioView;
import com.bosch.measuringmaster.ui.view.SketchOrientationHandler;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.MenuModulHandler;
import com.bosch.measuringmaster.utils.OnMenuSelectedListener;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.util.List;

/**
 * The floor plan editor. It shows one plan (or quick sketch) of the current project in a
 * PlanDrawView, with the tool menus (select, draw walls, stairs, breakthroughs, measure, notes),
 * the popovers for the selected item, undo and redo, the background (draft) image, the
 * navigator, and measurements from a connected laser meter. The plan is saved when the screen is
 * left.
 * <p>
 * Extras: KEY_PLAN_ID (the plan), optionally KEY_PROJECT_ID (else the selected project),
 * KEY_PLAN_CREATED (a new plan, whose details are edited first on tablets), and KEY_NOTE_ID with
 * NOTE_ACTIVITY or TODO_ACTIVITY when an unattached note or to-do is to be placed on the plan; the
 * result then carries EXTRA_KEY_NOTE_ID and EXTRA_KEY_ATTACHED_ID.
 */
public class PlanActivity extends AbstractBaseActivity implements IBTDeviceManager.OnBTDeviceListener,
        PlanModel.ShowBracketsNotificationListener, UndoManager.UndoManagerDidCloseUndoGroupNotification,
        View.OnClickListener, PlanPopupLayerView.PlanPopupLayerDelegate, OnMenuSelectedListener,
        DrawPlanViewDelegate, AppSettings.OnSettingsChangedListener, NoteAdapter.OnTextChangedListener,
        NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener {

    /**
     * Looked up with getPlanById in the resolved project; when nothing matches, a toast is shown
     * and the activity finishes.
     */
    public static final String KEY_PLAN_ID = "com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID";
    /**
     * When absent, findProject falls back to the app's selected project id.
     */
    public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";
    /**
     * Read in onCreate only while no attach has succeeded yet; the id is searched among the
     * project's notes first, then among its to-dos.
     */
    public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID";
    /**
     * When true, savePlan writes even without undo history, the tablet details panel starts in
     * edit mode, and the line tool is chosen even if the plan already has walls.
     */
    public static final String KEY_PLAN_CREATED = "com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED";
    /**
     * Boolean extras; on a fresh start, a set flag preselects the note or to-do tool instead of
     * select or draw.
     */
    public static final String NOTE_ACTIVITY = "com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY";
    public static final String TODO_ACTIVITY = "com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY";

    /**
     * Value of Context.RECEIVER_NOT_EXPORTED: the receivers only get broadcasts from this app.
     */
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    /**
     * Shared with the draw view: set when a tap on a text box should open the text dialog, cleared
     * while such a dialog is shown, so a second one is not stacked on it.
     */
    public static boolean showNoteDialog = true;

    /**
     * Last mode derived in onMenuSelected; onDraftActivationChanged gives it back to the draw view
     * when the draft is deactivated.
     */
    public PlanActionMode actionMode = PlanActionMode.None;
    /**
     * Taken from the chosen menu id alone in onMenuSelected and forwarded to the draw view, popup
     * layer and magnifier.
     */
    protected MeasureMode measureMode = MeasureMode.None;
    protected WallDrawMode wallDrawMode = WallDrawMode.None;
    protected NoteType noteType = NoteType.None;

    /**
     * Created in onCreate after the plan was found, so it is still null when onCreate returned
     * early; setPlanActionMode and onSaveInstanceState check it.
     */
    public MenuModulHandler menuHandler;
    protected PlanDrawView planDrawView;
    protected PlanPopupLayerView popupLayerView;
    protected PlanGridView planGridView;
    protected ScaleRatioView scaleRatioView;
    protected ImageView draftView;
    protected MagnifierView magnifierView;
    protected TextView toolsHelpText;
    protected ImageView toolsHelpIcon;
    /**
     * Created in setupUIViewElements on tablets; it stays null on phones.
     */
    public PlanDetailsFragment planDetailsFragment;
    /**
     * Looked up on every device; its visibility is what Back, onShowOverview and
     * onSaveInstanceState take as the details panel being open.
     */
    public View detailsSlideIn;

    public ProjectModel currentProject;
    /**
     * Stays null when onCreate returns early (no storage permission, or plan not found), which is
     * why the lifecycle callbacks test it.
     */
    private PlanModel currentPlan;
    private IProjectManager projectController;

    /** indicates if the plan was opened to place a note or to-do from the notes lists */
    protected boolean openedFromNote;
    protected boolean openedFromTodo;
    public boolean planCreatedFlag;
    /**
     * Project note or to-do to be copied into the next note placed on the plan. It is cleared by a
     * successful attach, by choosing a tool other than note or to-do, or when onCreate cannot find
     * it.
     */
    public String noteIdToBeAttached;
    /**
     * Once true, onCreate no longer reads KEY_NOTE_ID, and Back returns a result to the caller; it
     * survives recreation through the saved state.
     */
    public boolean isNoteAttachedSuccessfully = false;
    /**
     * Identifier of the plan note that received the attached content; returned to the caller as
     * EXTRA_KEY_NOTE_ID.
     */
    private String newGeneratedId;
    /**
     * Set by note text, audio and to-do changes; it makes savePlan write even when the plan's own
     * undo stack is empty, and savePlan resets it after writing.
     */
    private boolean noteChanged;
    private boolean isDraftActivated;

    /**
     * Text box last selected; onCreateNote fills it only when the dialog reports the same
     * identifier.
     */
    private NoteModel noteModelForTextBox;
    private TextNoteDialogFragment noteDialog;
    private ProgressDialog progress;
    private AlertDialog alertDialog;
    private String planID;

    /** touch handling for moving the draft image while it is activated */
    private ScaleGestureDetector draftScaleDetector;
    /**
     * Start values of a gesture (finger, draft position, plan offsets), so each move is applied as
     * an offset from the gesture start instead of adding up per-event steps.
     */
    private final CGPoint draftTouchStart = new CGPoint();
    private final CGPoint draftPositionStart = new CGPoint();
    private final CGSize navigatorStartTranslation = new CGSize();

    /**
     * Gets the broadcast of the PDF export service started in onExportPlan; registered in onResume
     * and unregistered in onPause.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The orientation lock taken in onExportPlan is released whatever the outcome.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Any other action is treated as a failed export and only shows the error toast.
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
        // Window flags and features must be set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // Without storage permission nothing else is set up and the activity is restarted, as in
        // the other editors.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }

        // Cleared each time this editor is created.
        SketchOrientationHandler.fromFloorPlan = false;
        Bundle extras = getIntent().getExtras();
        // An intent without extras is treated as an empty bundle, so the getters below return null
        // or false instead of throwing.
        if (extras == null) {
            extras = new Bundle();
        }
        planID = extras.getString(KEY_PLAN_ID);
        String projectId = extras.getString(KEY_PROJECT_ID);
        openedFromNote = extras.getBoolean(NOTE_ACTIVITY);
        openedFromTodo = extras.getBoolean(TODO_ACTIVITY);
        planCreatedFlag = extras.getBoolean(KEY_PLAN_CREATED, false);

        projectController = MeasuringMasterApp.getProjectManager(this);

        View view = View.inflate(this, R.layout.activity_plan, null);
        setContentView(view);

        planDrawView = (PlanDrawView) findViewById(R.id.plan_draw_view);
        // This activity gets selection, drag and mode callbacks from the draw view; onDestroy
        // removes the delegate again.
        planDrawView.addDrawPlanViewDelegate(this);
        popupLayerView = (PlanPopupLayerView) findViewById(R.id.plan_popup_layer);
        popupLayerView.setPlanPopupLayerDelegate(this);
        // The popup layer is registered with the base class as soft-keyboard listener.
        setOnSoftKeyboardListener(popupLayerView);
        planGridView = (PlanGridView) findViewById(R.id.plan_grid_view);
        scaleRatioView = (ScaleRatioView) findViewById(R.id.plan_scale_ratio_view);
        draftView = (ImageView) findViewById(R.id.plan_draft_image_view);
        magnifierView = (MagnifierView) findViewById(R.id.magnifier_view);
        toolsHelpText = (TextView) findViewById(R.id.txtHelpName);
        toolsHelpIcon = (ImageView) findViewById(R.id.imgHintIcon);

        // Pinches on the draft area change the draft scale through DraftScaleListener.
        draftScaleDetector = new ScaleGestureDetector(this, new DraftScaleListener());
        // Pivot at the top-left corner, so scaling grows the image right and down from the point
        // that updateDraftTranslation places as its top-left.
        draftView.setPivotX(0);
        draftView.setPivotY(0);
        View draftTouchArea = findViewById(R.id.plan_draft_touch_area);
        // The touch area is visible only while the draft is activated (onDraftActivationChanged);
        // otherwise touches reach the plan.
        draftTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDraftTouch(event);
            }
        });

        // Load project and plan
        currentProject = findProject(projectId);
        if (currentProject != null) {
            // Loads the project's plans when none are loaded yet, so getPlanById below can find
            // the requested one.
            if (!currentProject.hasPlans()) {
                projectController.loadProjectPlans(currentProject, 20.0f);
            }
            currentPlan = currentProject.getPlanById(planID);
        }
        // Also covers a project that was not found, since currentPlan stays null then.
        if (currentPlan == null) {
            Toast.makeText(this, R.string.editor_plan_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        menuHandler = new MenuModulHandler(view, this);
        // The menu layout depends on the orientation at start and on whether the plan is a quick
        // sketch.
        menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE
                : ConstantsUtils.ORIENTATION_PORTRAIT, currentPlan.isQuickSketch());

        // Runs after the plan is known, because the details fragment and the title read it;
        // setPlan then configures the plan views.
        setupUIViewElements(extras);
        setPlan(currentPlan);

        menuHandler.setOnToolSelectedListener(this);

        // A recreated activity restores tool, selection and panels; a fresh start picks the
        // default tool.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            selectStartTool();
        }

        // After a note was attached, the intent id must not be used again, or a recreated
        // activity would attach it a second time.
        if (!isNoteAttachedSuccessfully) {
            noteIdToBeAttached = extras.getString(KEY_NOTE_ID, null);
        }
        // The waiting note must still exist in the project: then the matching note tool (note or
        // to-do type) is activated so the next tap on the plan places it; otherwise the pending
        // attach is dropped.
        if (noteIdToBeAttached != null) {
            NoteModel unattached = findUnattachedNote(noteIdToBeAttached);
            if (unattached != null) {
                menuHandler.setNoteType(unattached.getNoteType());
                menuHandler.setActionMode(PlanActionMode.Note, false);
            } else {
                noteIdToBeAttached = null;
            }
        }
        // Sets undo, redo and delete for the loaded plan's history.
        didChangeUndoStack();
    }

    private ProjectModel findProject(String projectId) {
        // A missing extra falls back to the app-wide selected project.
        if (projectId == null) {
            projectId = MeasuringMasterApp.getSelectedprojID();
        }
        if (projectId == null) {
            return null;
        }
        // Loaded projects are compared ignoring case; when none matches, the manager is asked by
        // id.
        for (ProjectModel project : projectController.getProjects()) {
            if (project.getIdentifier().equalsIgnoreCase(projectId)) {
                return project;
            }
        }
        return projectController.getProjectById(projectId);
    }

    /**
     * A new plan starts with the line tool; a plan opened for a note or to-do starts with that
     * note tool.
     */
    private void selectStartTool() {
        if (openedFromNote) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
            menuHandler.setActionMode(PlanActionMode.Note, false);
        } else if (openedFromTodo) {
            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
            menuHandler.setActionMode(PlanActionMode.Note, false);
        } else if (currentPlan.hasWalls() && !planCreatedFlag) {
            menuHandler.setActionMode(PlanActionMode.Select, false);
        } else {
            menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create_line);
            menuHandler.setActionMode(PlanActionMode.Draw, false);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
        isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");
        newGeneratedId = savedInstanceState.getString("KEY_NEW_NOTE_ID");
        // Keys match the ones written in onSaveInstanceState.
        int activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
        int activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
        int tool = savedInstanceState.getInt("TOOL");
        boolean isToolbarOpen = savedInstanceState.getBoolean("TOOLBAR_OPEN");
        PlanActionMode mode;
        // A stored 0 means no highlighted tool was saved, so the mode is rebuilt from the saved
        // action-mode value; otherwise the highlighted menu and tool are restored and the mode is
        // taken from the tool id.
        if (activeTool == 0) {
            mode = menuHandler.getActionModeForSavedId(tool);
        } else {
            mode = menuHandler.getActionModeForId(activeTool);
            menuHandler.setHighlightedTool(activeIcon, activeTool);
        }
        menuHandler.setToolBarOpen(isToolbarOpen);
        // A restored None mode falls back to the start tool, as on a fresh start.
        if (mode == PlanActionMode.None) {
            selectStartTool();
        } else {
            menuHandler.setActionMode(mode, false);
        }

        String selectedWallId = savedInstanceState.getString("WALL_SELECTED_ID");
        // A saved selection is restored only when its id still resolves in the plan.
        if (selectedWallId != null && currentPlan.getWallById(selectedWallId) != null) {
            planDrawView.selectWall(currentPlan.getWallById(selectedWallId));
        }
        final String noteId = savedInstanceState.getString("NOTE_POP_UP_OPEN");
        if (noteId != null && currentPlan.getNoteById(noteId) != null) {
            planDrawView.selectNote(currentPlan.getNoteById(noteId));
        }
        // The fragment gets back its edit mode and a name typed before recreation; the panel is
        // reopened without animation.
        if (DeviceUtils.isTablet(this) && planDetailsFragment != null) {
            planDetailsFragment.setDetailsMode(savedInstanceState.getBoolean("DETAILS_FRAGMENT"));
            String name = savedInstanceState.getString("PLAN_NAME");
            if (name != null) {
                planDetailsFragment.setEditPlanName(name, true);
            }
            if (savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
                onShowOverview(true, false);
            }
        }
        if (savedInstanceState.getBoolean("NAVIGATOR_OPEN")) {
            popupLayerView.showNavigatorPopup(true);
        }
    }

    /**
     * Sets up the details fragment (tablet), the action bar and the navigation title.
     */
    public void setupUIViewElements(final Bundle arguments) {
        detailsSlideIn = findViewById(R.id.plan_details_slide_in);
        if (DeviceUtils.isTablet(this)) {
            // The fragment receives the activity's extras as arguments and starts in edit mode
            // when the plan was just created.
            planDetailsFragment = PlanDetailsFragment.newInstance();
            planDetailsFragment.setOnClickListener(this);
            planDetailsFragment.setArguments(arguments);
            getFragmentManager().beginTransaction().replace(R.id.plan_details_frame, planDetailsFragment).commit();
            planDetailsFragment.setIsQuickSketch(currentPlan.isQuickSketch());
            planDetailsFragment.setCurrentPlan(currentProject, currentPlan);
            planDetailsFragment.setEditForFirstTime(planCreatedFlag);
            planDetailsFragment.setDetailsMode(planCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            // undo, redo and delete are in the action bar on tablets too
            setActionBarMode(13);
        } else {
            // Phones use the plan header; tablets use the default header with the details fragment
            // next to the plan.
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);
            setActionBarMode(13);
        }
        // The title shows the plan name on both device types.
        setNavTitle(currentPlan.getName());
    }

    public void setPlan(PlanModel plan) {
        currentPlan = plan;
        setNavTitle(plan.getName());
        // A plan keeps the screen scale it was drawn with; a new plan takes the one of this screen.
        if (plan.getScreenScale() <= 0) {
            plan.setScreenScale(getDynamicScreenScale());
        }
        // Each view gets the same plan model, so selections and popovers refer to the same
        // objects.
        planDrawView.setScreenScale(plan.getScreenScale());
        planDrawView.setPlan(plan);
        planDrawView.setDisplayMode(DisplayMode.Drawing);
        popupLayerView.setPlan(plan);
        if (magnifierView != null) {
            magnifierView.setPlan(plan);
            // The magnifier starts hidden; onDragEnded hides it again after each drag.
            magnifierView.setVisibility(View.GONE);
        }
        // The plan's brackets notifications come to onShowBracketsNotification; onDestroy detaches
        // the listener.
        plan.setShowBracketsNotificationListener(this);
        // The draft image and all views that follow the zoom are placed for the plan's current
        // translation.
        showDraftImage();
        updateTranslation();
    }

    public PlanModel getPlan() {
        return currentPlan;
    }

    public ProjectModel getCurrentProject() {
        return currentProject;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same conditions as the early returns of onCreate, so nothing is registered for an
        // activity that has no plan.
        if (!DeviceUtils.checkStoragePermission(this) || currentPlan == null) {
            return;
        }
        // Registered on each resume and unregistered in onPause, so export results are handled
        // only while the screen is in front.
        registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        currentPlan.getUndoManager().registerDidCloseUndoGroupNotification(this);
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
        // An open note popover rebuilds its list when the screen comes back.
        if (popupLayerView.getNotePopover() != null && popupLayerView.isNotePopupVisible()) {
            popupLayerView.getNotePopover().refreshNoteAdapter();
        }
        // Undo, redo and delete are refreshed, since the histories may have changed while paused.
        didChangeUndoStack();
        planDrawView.invalidate();
    }

    @Override
    protected void onPause() {
        // Same condition as onResume, so unregisterReceiver runs only when the receiver was
        // registered.
        if (DeviceUtils.checkStoragePermission(this) && currentPlan != null) {
            // Closes the export progress dialog, because the receiver that would close it is
            // unregistered next.
            if (progress != null) {
                progress.dismiss();
            }
            unregisterReceiver(mReceiverPDF);
            currentPlan.getUndoManager().removeDidCloseUndoGroupNotification(this);
            if (appSettings != null) {
                appSettings.removeOnSettingsChangedListener(this);
            }
            // Pending note text is committed first, so it is part of what savePlan writes and
            // counts towards noteChanged.
            saveNoteTextWithoutSpace();
            savePlan();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both guards are needed because onCreate may have returned before the plan or the draw
        // view was set.
        if (currentPlan != null) {
            currentPlan.setShowBracketsNotificationListener(null);
        }
        if (planDrawView != null) {
            planDrawView.removeDrawPlanViewDelegate(this);
        }
        super.onDestroy();
    }

    /**
     * The receiver of this activity is registered as not exported from API 33 on, where the flag
     * takes effect, and under the app's signature permission before.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            // Before API 33 the receiver is guarded by the app's permission instead; the null
            // scheduler runs onReceive on the main thread.
            registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Writes the plan when something changed: a new plan, an undo history or a note change. The
     * thumbnail is dropped then, so the lists draw it again.
     */
    private void savePlan() {
        if (currentProject == null || currentPlan == null) {
            return;
        }
        UndoManager um = currentPlan.getUndoManager();
        // Any undo or redo entry counts as a change, as do a just-created plan, a note change and
        // the plan's own modified flag. Example: a plan opened and closed without edits or note
        // changes is not written.
        if (planCreatedFlag || um.canUndo() || um.canRedo() || noteChanged || currentPlan.isModified()) {
            currentPlan.setModified(true);
            currentPlan.setThumbImage(null);
            currentProject.setModified(true);
            projectController.savePlan(currentProject, currentPlan);
            // Clearing the flags stops repeated writes only when the undo managers are also empty,
            // as they are after Back.
            planCreatedFlag = false;
            noteChanged = false;
        }
    }

    @Override
    public void onBackPressed() {
        // An open alert is closed and Back goes on.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // On a tablet, Back first closes the open details view.
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }
        if (currentPlan != null) {
            // Selections are cleared before the save; after it, the plan's flags and both undo
            // histories are cleared. This order matters, since savePlan decides whether to write
            // from canUndo and canRedo.
            planDrawView.deselectWall();
            planDrawView.deselectNote();
            saveNoteTextWithoutSpace();
            savePlan();
            currentPlan.resetFlags();
            currentPlan.getUndoManager().removeAllActions();
            currentPlan.getNoteUndoManager().removeAllActions();

            // After a note was attached the caller gets the new note id and this plan's id. If the
            // attached note is gone again, the caller is told with RESULT_FIRST_USER.
            if (isNoteAttachedSuccessfully && currentPlan.getNoteById(newGeneratedId) != null) {
                setResultForIntent();
            } else if (isNoteAttachedSuccessfully && currentPlan.getNoteById(newGeneratedId) == null) {
                setResult(RESULT_FIRST_USER, getIntent());
            }
        }
        // The keyboard is closed before the activity finishes.
        closeSoftKeyboard();
        super.onBackPressed();
    }

    private void setResultForIntent() {
        // Reuses the starting intent, so the caller gets back the extras it sent along with the
        // two new ones.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
        returnIntent.putExtra("EXTRA_KEY_ATTACHED_ID", currentPlan.getIdentifier());
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when onCreate returned early.
        if (currentPlan == null || menuHandler == null) {
            return;
        }
        // Pending note text is committed before state is captured.
        saveNoteTextWithoutSpace();
        int activeIcon = menuHandler.getHighlightedMenu();
        outState.putInt("ACTIVE_ICON", activeIcon);
        // restoreState treats a stored 0 as no highlighted tool and then uses the TOOL value.
        outState.putInt("ACTIVE_TOOL", menuHandler.getHighlightedTool(activeIcon));
        outState.putInt("TOOL", menuHandler.getIntValueForActionMode(menuHandler.getPlanActionMode()));
        outState.putBoolean("TOOLBAR_OPEN", menuHandler.getToolBarOpen());
        if (planDrawView.getSelectedWall() != null) {
            outState.putString("WALL_SELECTED_ID", planDrawView.getSelectedWall().getIdentifier());
        }
        if (planDrawView.getSelectedNote() != null) {
            outState.putString("NOTE_POP_UP_OPEN", planDrawView.getSelectedNote().getIdentifier());
        }
        outState.putBoolean("NAVIGATOR_OPEN", popupLayerView.isNavigatorPopupVisible());
        if (DeviceUtils.isTablet(this) && planDetailsFragment != null) {
            // The panel's open state, edit mode and the name being typed are stored so
            // restoreState can rebuild the tablet details view.
            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE);
            outState.putBoolean("DETAILS_FRAGMENT", planDetailsFragment.getDetailsMode());
            outState.putString("PLAN_NAME", planDetailsFragment.getPlanName());
        }
        outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
        outState.putString("KEY_NEW_NOTE_ID", newGeneratedId);
        outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
        // The plan is written now, so a recreated activity loads the current state.
        savePlan();
    }

    /**
     * Clicks of the details view (tablet). Action bar items reach actionBarClick through the base.
     */
    @Override
    public void onClick(View v) {
        // The base class handles its own views first.
        super.onClick(v);
        switch (v.getId()) {
            // Saving in the details panel shows the possibly renamed plan in the title, closes the
            // panel and leaves edit mode.
            case R.id.btn_save:
                setNavTitle(currentPlan.getName());
                onShowOverview(false, true);
                if (planDetailsFragment != null) {
                    planDetailsFragment.setDetailsMode(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void actionBarClick(View v) {
        switch (v.getId()) {
            // Closing the details panel first cancels any edit in the fragment before the selected
            // item is removed.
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
        super.actionBarClick(v);
    }

    @Override
    public void onActionBarItemClick(final View view) {
        switch (view.getId()) {
            case R.id.text_nav_back:
                onBackPressed();
                break;
            case R.id.btn_nav_share:
                onExportPlan();
                break;
            // The arrow toggles the details panel; onShowOverview ignores it on phones.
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
        // Phones get the options menu with background, navigator, export and settings; tablets do
        // not inflate it.
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_plan, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_plan_background:
                onShowDraftPopup();
                return true;
            case R.id.action_plan_navigator:
                popupLayerView.showNavigatorPopup(!popupLayerView.isNavigatorPopupVisible());
                return true;
            case R.id.action_plan_export:
                onExportPlan();
                return true;
            case R.id.action_plan_settings:
                startNextActivity(SettingsActivity.class);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onShowDraftPopup() {
        // Open tool menus are closed before the draft popover is shown.
        menuHandler.closeAllMenus();
        popupLayerView.showDraftPopup(true, DeviceUtils.isLandscape(this) ? ConstantsUtils.ORIENTATION_LANDSCAPE
                : ConstantsUtils.ORIENTATION_PORTRAIT, true);
    }

    @Override
    public void onMenuSelected(final int menuId) {
        // Choosing another tool ends the pending attach of a note.
        if (noteIdToBeAttached != null && menuId != R.id.menu_feedback_note && menuId != R.id.menu_feedback_todo) {
            noteIdToBeAttached = null;
        }
        // Id 0 has no help entry, so the hint text and icon keep their current values.
        if (menuId != 0) {
            toolsHelpText.setText(getHelpTextForId(menuId));
            toolsHelpIcon.setImageResource(getImageForHelpText(menuId));
        }
        // Choosing any tool closes the tablet details panel.
        onShowOverview(false, true);

        // The handler's current mode is the default; an id that maps to a mode other than None
        // overrides it. Example: if the handler reports Select and the chosen id maps to None,
        // actionMode stays Select; if the id maps to Draw, Draw is used.
        actionMode = menuHandler.getPlanActionMode() != null ? menuHandler.getPlanActionMode() : menuHandler.getActionModeForId(menuId);
        if (menuId != 0) {
            PlanActionMode modeForId = menuHandler.getActionModeForId(menuId);
            if (modeForId != PlanActionMode.None) {
                actionMode = modeForId;
            }
        }
        // Unlike actionMode, these three come from the chosen id alone.
        measureMode = menuHandler.getMeasureModeForId(menuId);
        wallDrawMode = menuHandler.getWallDrawModeForId(menuId);
        noteType = menuHandler.getNoteTypeForId(menuId);

        // The note selection is always dropped; other selections survive only where the new mode
        // uses them: plan objects and breakthroughs in Select, walls in Select and Measure, and
        // measure lines and wall angles in Measure.
        planDrawView.deselectNote();
        if (actionMode != PlanActionMode.Select) {
            planDrawView.deselectPlanObject();
            planDrawView.deselectBreakthrough();
        }
        if (actionMode != PlanActionMode.Select && actionMode != PlanActionMode.Measure) {
            planDrawView.deselectWall();
        }
        if (actionMode != PlanActionMode.Measure) {
            planDrawView.deselectMeasureLine();
            planDrawView.deselectWallAngle();
        }
        // Picking a tool returns the draw view to drawing display mode.
        planDrawView.setDisplayMode(DisplayMode.Drawing);
        planDrawView.setActionMode(actionMode);
        planDrawView.setMeasureMode(measureMode);
        planDrawView.setWallDrawMode(wallDrawMode);
        planDrawView.setNoteType(noteType);
        popupLayerView.setActionMode(actionMode);
        popupLayerView.setMeasureMode(measureMode);
        if (magnifierView != null) {
            magnifierView.setActionMode(actionMode);
            magnifierView.setMeasureMode(measureMode);
        }
        // Delete follows whatever selection is left after the deselects above.
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    public String getHelpTextForId(final int id) {
        // Top-level menu ids share the text of their first tool, and any id not listed falls back
        // to the select help.
        switch (id) {
            case R.id.menu_create:
            case R.id.menu_create_line:
                return getString(R.string.editor_help_draw_line);
            case R.id.menu_create_rectangle:
                return getString(R.string.editor_help_draw_rectangle);
            case R.id.menu_create_polygon:
                return getString(R.string.editor_help_draw_polygon);
            case R.id.menu_create_stairs:
                return getString(R.string.editor_help_draw_stairs);
            case R.id.menu_create_color:
                return getString(R.string.editor_help_draw_color);
            case R.id.menu_breakthrough:
                return getString(R.string.editor_help_breakthrough);
            case R.id.menu_measure:
            case R.id.menu_measure_single:
                return getString(R.string.editor_help_measure_single);
            case R.id.menu_measure_point_to_point:
                return getString(R.string.editor_help_measure_point_to_point);
            case R.id.menu_measure_angle:
                return getString(R.string.editor_help_measure_angle);
            case R.id.menu_measure_area:
                return getString(R.string.editor_help_measure_area);
            case R.id.menu_feedback:
            case R.id.menu_feedback_note:
                return getString(R.string.editor_help_note);
            case R.id.menu_feedback_todo:
                return getString(R.string.editor_help_todo);
            case R.id.menu_text:
                return getString(R.string.editor_help_textbox);
            default:
                return getString(R.string.editor_help_select);
        }
    }

    public int getImageForHelpText(final int id) {
        // The polygon tool shows the line icon; ids not listed fall back to the select icon.
        switch (id) {
            case R.id.menu_create:
            case R.id.menu_create_line:
                return R.drawable.ic_menu_modul_create_line;
            case R.id.menu_create_rectangle:
                return R.drawable.ic_menu_modul_create_rectangle;
            case R.id.menu_create_polygon:
                return R.drawable.ic_menu_modul_create_line;
            case R.id.menu_create_stairs:
                return R.drawable.ic_menu_modul_create_stairs;
            case R.id.menu_create_color:
                return R.drawable.ic_menu_modul_create_color;
            case R.id.menu_breakthrough:
                return R.drawable.ic_menu_modul_breakthrough;
            case R.id.menu_measure:
            case R.id.menu_measure_single:
                return R.drawable.ic_menu_modul_measure_single;
            case R.id.menu_measure_point_to_point:
                return R.drawable.ic_menu_modul_measure_point_to_point;
            case R.id.menu_measure_angle:
                return R.drawable.ic_menu_modul_measure_angle;
            case R.id.menu_measure_area:
                return R.drawable.ic_menu_modul_measure_area;
            case R.id.menu_feedback:
            case R.id.menu_feedback_note:
                return R.drawable.ic_menu_modul_feedback;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_menu_modul_todo;
            case R.id.menu_text:
                return R.drawable.ic_menu_modul_textbox;
            default:
                return R.drawable.ic_menu_modul_select;
        }
    }

    @Override
    public void didChangeUndoStack() {
        if (currentPlan == null) {
            return;
        }
        UndoManager um = currentPlan.getUndoManager();
        UndoManager noteUndo = currentPlan.getNoteUndoManager();
        // While the note popover is visible the buttons follow the note history, otherwise the
        // plan history; onUndo and onRedo use the note history in that case when it has an entry.
        boolean notes = popupLayerView != null && popupLayerView.isNotePopupVisible();
        if (menuUndoButton != null) {
            menuUndoButton.setEnabled(notes ? noteUndo.canUndo() : um.canUndo());
        }
        if (menuRedoButton != null) {
            menuRedoButton.setEnabled(notes ? noteUndo.canRedo() : um.canRedo());
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
        if (popupLayerView != null) {
            // The popup layer's total and the navigator are refreshed after each stack change.
            popupLayerView.calculateTotalSurface();
            popupLayerView.invalidateNavigatorPopup();
        }
        planDrawView.invalidate();
    }

    /**
     * Note edits are undone before plan edits; pending note text is committed first so that it
     * becomes part of the history being undone.
     */
    public void onUndo() {
        if (currentPlan == null) {
            return;
        }
        UndoManager um = currentPlan.getUndoManager();
        UndoManager noteUndo = currentPlan.getNoteUndoManager();
        // With the note popover open and a note entry to undo, only the note history moves;
        // otherwise the plan history moves when it has an entry.
        if (popupLayerView.isNotePopupVisible() && noteUndo != null && noteUndo.canUndo()) {
            saveNoteTextWithoutSpace();
            noteUndo.undo();
            // The note list and, for a to-do note, the to-do popover are redrawn with the restored
            // content.
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null
                    && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (um.canUndo()) {
            // Selections and popovers are dropped first, so nothing stays bound to an item that
            // the undo removes.
            deselectAll();
            um.undo();
            // Wall corners are recomputed because the undone step may have moved, added or removed
            // walls.
            currentPlan.invalidateAllWallCorners();
        }
        didChangeUndoStack();
    }

    public void onRedo() {
        if (currentPlan == null) {
            return;
        }
        UndoManager um = currentPlan.getUndoManager();
        UndoManager noteUndo = currentPlan.getNoteUndoManager();
        if (popupLayerView.isNotePopupVisible() && noteUndo != null && noteUndo.canRedo()) {
            noteUndo.redo();
            // Same refresh as in onUndo for the note list and to-do popover.
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null
                    && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (um.canRedo()) {
            deselectAll();
            // Plan-level redo clears selections and recomputes corners, as undo does.
            um.redo();
            currentPlan.invalidateAllWallCorners();
        }
        didChangeUndoStack();
    }

    private void deselectAll() {
        // Clears every kind of selection of the draw view and closes all popovers; used before
        // plan-level undo and redo.
        planDrawView.deselectWall();
        planDrawView.deselectNote();
        planDrawView.deselectPlanObject();
        planDrawView.deselectMeasureLine();
        planDrawView.deselectWallAngle();
        planDrawView.deselectBreakthrough();
        popupLayerView.hideAllPopups();
    }

    /**
     * Removes the selected item: a wall, a note, a stair, a measure line or a breakthrough.
     */
    public void onDelete() {
        if (currentPlan == null) {
            return;
        }
        // Only the first non-null selection is removed, in the order wall, note, plan object,
        // measure line, breakthrough.
        final WallModel wall = planDrawView.getSelectedWall();
        final NoteModel note = planDrawView.getSelectedNote();
        final PlanObjectModel planObject = planDrawView.getSelectedPlanObject();
        final MeasureLineModel measureLine = planDrawView.getSelectedMeasureLine();
        final ObjectModel breakThrough = planDrawView.selectedBreakThrough;
        if (wall != null) {
            planDrawView.deselectWall();
            currentPlan.removeWall(wall);
            // References that the measurement manager keeps to the wall in this project are
            // removed as well.
            if (measurementMgr != null && currentProject != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), wall.getIdentifier(), false);
            }
            // Corners of neighbouring walls are recomputed without the removed wall.
            currentPlan.invalidateAllWallCorners();
        } else if (note != null) {
            // Text boxes are not deleted here; the method returns before popups, flags or buttons
            // change.
            if (note.getNoteType() == NoteType.TextBox) {
                return;
            }
            planDrawView.deselectNote();
            currentPlan.removeNote(note);
        } else if (planObject != null) {
            planDrawView.deselectPlanObject();
            currentPlan.removePlanObject(planObject);
        } else if (measureLine != null) {
            planDrawView.deselectMeasureLine();
            currentPlan.removeMeasureLine(measureLine);
        } else if (breakThrough != null) {
            // A breakthrough is removed from the wall named by its wall identifier; when that wall
            // no longer exists, only the selection is cleared.
            WallModel owner = currentPlan.getWallById(breakThrough.getWallIdentifier());
            planDrawView.deselectBreakthrough();
            if (owner != null) {
                owner.removeObject(breakThrough);
            }
        }
        popupLayerView.hideAllPopups();
        // Marked modified so savePlan writes even when the removal left no undo entry.
        currentPlan.setModified(true);
        didChangeUndoStack();
    }

    private void updateTranslation() {
        if (planDrawView == null || currentPlan == null) {
            return;
        }
        // Copies the draw view's zoom and pan to every overlay; it is called after each drag step,
        // scroll, navigator move and plan change.
        float screenScale = planDrawView.getScreenScale();
        float scale = planDrawView.getTranslationScale();
        float dx = planDrawView.getTranslationDx();
        float dy = planDrawView.getTranslationDy();
        popupLayerView.setTranslation(screenScale, scale, dx, dy);
        if (planGridView != null) {
            planGridView.setScale(screenScale, scale, dx, dy);
            // Full plans always show the grid; quick sketches follow the plan's grid setting.
            planGridView.setVisibility(currentPlan.isGridVisible() || !currentPlan.isQuickSketch() ? View.VISIBLE : View.GONE);
        }
        if (scaleRatioView != null) {
            scaleRatioView.setScale(scale, screenScale);
        }
        updateDraftTranslation();
    }

    /**
     * The draft image is placed like the plan draws it: its position is in plan units, and its
     * size is the image size times the draft scale, both zoomed with the plan.
     */
    private void updateDraftTranslation() {
        if (draftView == null || currentPlan == null || !currentPlan.hasDraftImage()) {
            return;
        }
        float screenScale = planDrawView.getScreenScale();
        float scale = planDrawView.getTranslationScale();
        CGPoint draftPosition = currentPlan.getDraftPosition();
        // Example: with screenScale 2, zoom 1, dx 10 and a draft x of 100 plan units, the view's
        // left edge lands at 10 + 100 * 1 / 2 = 60 pixels.
        draftView.setTranslationX(planDrawView.getTranslationDx() + draftPosition.x * scale / screenScale);
        draftView.setTranslationY(planDrawView.getTranslationDy() + draftPosition.y * scale / screenScale);
        float imageWidth = draftView.getDrawable() != null ? draftView.getDrawable().getIntrinsicWidth() : 0;
        CGSize draftSize = currentPlan.getDraftImageSize();
        // The image view shows the bitmap at its own size; it is stretched to the draft size.
        float sizeFactor = (imageWidth > 0 && draftSize != null && draftSize.getWidth() > 0)
                ? (float) (draftSize.getWidth() / imageWidth) : 1.0f;
        // Example: a 500 px wide bitmap with a draft width of 1000 gives sizeFactor 2; at zoom 1.5
        // and draft scale 0.5 the view is scaled by 1.5 * 0.5 * 2 = 1.5.
        float s = scale * currentPlan.getDraftScale() * sizeFactor;
        draftView.setScaleX(s);
        draftView.setScaleY(s);
    }

    private void showDraftImage() {
        if (currentPlan.hasDraftImage()) {
            draftView.setVisibility(View.VISIBLE);
            File draftFile = currentPlan.getDraftImageFile();
            // The image file is loaded directly; when no bitmap results, the plan model fills the
            // view itself.
            Bitmap bitmap = draftFile != null ? BitmapUtils.loadImageAsBitmap(draftFile) : null;
            if (bitmap != null) {
                draftView.setImageBitmap(bitmap);
            } else {
                currentPlan.displayDraftImage(draftView, null);
            }
            // Draft visibility 0 gives alpha 0.8 and visibility 1 gives 0, with negative values
            // treated as 0. Example: visibility 0.25 gives 0.8 * 0.75 = 0.6.
            draftView.setAlpha((float) (0.8 * (1.0 - Math.max(currentPlan.getDraftVisibility(), 0))));
            updateDraftTranslation();
        } else {
            // Without a draft the view is emptied and hidden.
            draftView.setImageDrawable(null);
            draftView.setVisibility(View.GONE);
        }
    }

    private boolean onDraftTouch(MotionEvent event) {
        // Returning false while the draft is inactive lets the touch go on to the views below.
        if (!isDraftActivated || currentPlan == null || !currentPlan.hasDraftImage()) {
            return false;
        }
        // The scale detector sees every event; while it scales, or with more than one finger, the
        // drag code is skipped so pinch and move do not act at once.
        draftScaleDetector.onTouchEvent(event);
        if (draftScaleDetector.isInProgress() || event.getPointerCount() > 1) {
            return true;
        }
        float screenScale = planDrawView.getScreenScale();
        float scale = planDrawView.getTranslationScale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Finger and draft position are recorded at touch-down; every later event is
                // measured from them, not from the previous event.
                draftTouchStart.set(event.getX(), event.getY());
                draftPositionStart.set(currentPlan.getDraftPosition());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // screen pixels back to plan units
                float dx = (event.getX() - draftTouchStart.x) / scale * screenScale;
                float dy = (event.getY() - draftTouchStart.y) / scale * screenScale;
                // Example: at zoom 2 and screen scale 3, a 40 px drag moves the draft 40 / 2 * 3 =
                // 60 plan units.
                currentPlan.setDraftPosition(draftPositionStart.x + dx, draftPositionStart.y + dy);
                updateDraftTranslation();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Only the end of the drag marks the plan modified.
                    currentPlan.setModified(true);
                }
                return true;
            default:
                return true;
        }
    }

    private class DraftScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (currentPlan != null) {
                // The draft scale is multiplied by each step's factor and kept between 0.05 and
                // 20. Example: scale 18 pinched by 1.2 would give 21.6 and is held at 20.
                float newScale = Math.max(0.05f, Math.min(20f, currentPlan.getDraftScale() * detector.getScaleFactor()));
                currentPlan.setDraftScale(newScale);
                currentPlan.setModified(true);
                updateDraftTranslation();
            }
            return true;
        }
    }

    @Override
    public void setPlanActionMode(PlanActionMode planActionMode) {
        if (menuHandler != null) {
            // Mode requests from the draw view or popup layer go through the menu handler instead
            // of straight to the views.
            menuHandler.setActionMode(planActionMode, false);
        }
    }

    @Override
    public void setActionMode(PlanActionMode planActionMode) {
        if (menuHandler != null) {
            menuHandler.setActionMode(planActionMode, false);
        }
    }

    @Override
    public void onUserTouchEnable(boolean userTouchEnable) {
        // While something is drawn, the menus fade so the plan stays visible under them.
        float alpha = userTouchEnable ? 0.1f : 1.0f;
        View bottom = findViewById(R.id.bootomLLView);
        View left = findViewById(R.id.LeftLLView);
        View qsBottom = findViewById(R.id.qs_bootomLLView);
        View qsLeft = findViewById(R.id.qs_LeftLLView);
        View hint = findViewById(R.id.plan_hintLayoutContainer);
        // Menus of both layouts are looked up; the ones absent from the current layout are null
        // and skipped.
        for (View v : new View[]{bottom, left, qsBottom, qsLeft, hint}) {
            if (v != null) {
                v.setAlpha(alpha);
            }
        }
        // On tablets, starting to draw also closes the details panel.
        if (DeviceUtils.isTablet(this) && userTouchEnable && detailsSlideIn != null
                && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
        }
    }

    @Override
    public void onSelectedWallChanged(WallModel newWall, WallModel previousWall) {
        // The draw view passes the newly selected wall first.
        popupLayerView.setSelectedWall(newWall);
        // Delete availability is refreshed on each selection change, here and in the callbacks
        // below.
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    @Override
    public void onSelectedPlanObjectChanged(PlanObjectModel newPlanObject, PlanObjectModel previousPlanObject) {
        // The popup layer gets the newly selected plan object, or null when the selection is
        // cleared.
        popupLayerView.setSelectedPlanObject(newPlanObject);
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    @Override
    public void onSelectedObjectChanged(ObjectModel newObject) {
        // Only the delete button reacts to this selection.
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    @Override
    public void onSelectedWallAngleChanged(WallAngleModel wallAngleModel) {
        // The angle popover follows the selected wall angle.
        popupLayerView.setSelectedWallAngle(wallAngleModel);
    }

    @Override
    public void onSelectedMeasureLineChanged(MeasureLineModel measureLineModel) {
        popupLayerView.setSelectedMeasureLine(measureLineModel);
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    /**
     * The draw view passes the newly selected note first and the previous one second. A text box
     * opens the text dialog; other notes open the note popover. A note or to-do waiting to be
     * attached is copied into a newly placed note here.
     */
    @Override
    public void onSelectedNoteChanged(NoteModel newNote, NoteModel previousNote) {
        // Switching to another note drops the note history, so undo cannot change a note that is
        // no longer shown.
        if (previousNote != null && newNote != previousNote && currentPlan != null) {
            currentPlan.getNoteUndoManager().removeAllActions();
        }
        if (newNote != null && currentPlan != null) {
            // The selected note records into the plan's note history: the first element of a text
            // note, or the to-do list, whose changes also come to onTodoUpdate.
            if (newNote.getNoteType() == NoteType.Text && newNote.getNoteElements() != null
                    && !newNote.getNoteElements().isEmpty() && newNote.getNoteElements().get(0) != null) {
                newNote.getNoteElements().get(0).setNoteElementUndoManager(currentPlan.getNoteUndoManager());
            } else if (newNote.getNoteType() == NoteType.Todos) {
                newNote.setTodoListener(this);
                newNote.setToDoUndoManager(currentPlan.getNoteUndoManager());
            }
        }

        // The attach runs before the popover gets the note, so the popover opens on the copied
        // content.
        if (newNote != null && noteIdToBeAttached != null) {
            attachUnattachedNote(newNote);
        }

        // A text box is edited in a dialog instead of the popover, so the popover's note is
        // cleared.
        if (newNote != null && newNote.getNoteType() == NoteType.TextBox) {
            this.noteModelForTextBox = newNote;
            popupLayerView.setSelectedNote(null);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            final Fragment dialogPrev = getFragmentManager().findFragmentByTag("noteDialog");
            // No second dialog while one with this tag exists or showNoteDialog is false;
            // onTexNoteDialogDismiss sets the flag back to true.
            if (dialogPrev == null && showNoteDialog) {
                Bundle bundle = new Bundle();
                noteDialog = TextNoteDialogFragment.newInstance(this);
                // The identifier and the screen name are always sent; noteId and textBox are added
                // only when the box already has a first text element.
                bundle.putString("mEmptyIdentifier", newNote.getIdentifier());
                bundle.putString("ACTIVITY_NAME", currentPlan.isQuickSketch() ? "QUICKSKETCH_ACTIVITY" : "PLAN_ACTIVITY");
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
            // For other notes, pending text of the previous note is committed and the keyboard
            // closed before the popover switches; a cleared selection also hides the note
            // popovers.
            saveNoteTextWithoutSpace();
            closeSoftKeyboard();
            if (newNote == null) {
                popupLayerView.hideNotePopups();
            }
            popupLayerView.setSelectedNote(newNote);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    private NoteModel findUnattachedNote(String noteId) {
        // Looks in the project's notes first, then in its to-dos; null when neither has the id or
        // no project is loaded.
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
     * Copies the content of the project note or to-do that waits to be attached into the note
     * just placed on the plan, and removes it from the project's unattached list. A note of another
     * type (a text box, or a note while a to-do waits) is only selected.
     */
    private void attachUnattachedNote(NoteModel target) {
        NoteModel source = findUnattachedNote(noteIdToBeAttached);
        if (source == null || target.getNoteType() != source.getNoteType()) {
            return;
        }
        UndoManager manager = target.getUndoManager();
        // Each branch runs inside one undo group on the target's manager, so the copy is grouped
        // as one step.
        if (source.getNoteType() == NoteType.Todos || target.getNoteType() == NoteType.Todos) {
            manager.beginUndoGrouping();
            for (NoteTodoModel todoModel : source.getTodos()) {
                target.addTodo(todoModel);
            }
            target.setName(source.getName());
            // The project to-do is taken from the unattached list once its entries are copied.
            NoteModel projectTodo = currentProject.getTodoById(noteIdToBeAttached);
            if (projectTodo != null) {
                projectTodo.setToDoUndoManager(target.getUndoManager());
                projectController.deleteTodo(currentProject, projectTodo);
            }
            manager.endUndoGrouping();
        } else {
            // The placed note's elements are reset first, so it holds only the source content.
            target.resetNoteElements();
            manager.beginUndoGrouping();
            for (NoteElementModel elementModel : source.getNoteElements()) {
                if (elementModel != null && elementModel.hasImage()) {
                    // An element with an image is given the target note's images folder and its
                    // current image path before being added.
                    elementModel.setImage(this, target.getImagesFolder(), elementModel.getImageFile().getPath());
                }
                target.addNoteElement(elementModel);
            }
            target.setName(source.getName());
            // The project note is removed from the unattached list after its elements are copied.
            NoteModel projectNote = currentProject.getNoteById(noteIdToBeAttached);
            if (projectNote != null) {
                projectNote.setUndoManager(currentPlan.getUndoManager());
                projectController.deleteUnattachedNote(currentProject, projectNote);
            }
            manager.endUndoGrouping();
        }
        // Recorded for the result to the caller; the flag also stops onCreate from reading
        // KEY_NOTE_ID again after recreation.
        newGeneratedId = target.getIdentifier();
        isNoteAttachedSuccessfully = true;
        noteIdToBeAttached = null;
        // Marked modified so the attach is written even if the grouping left no plan undo entry.
        currentPlan.setModified(true);
    }

    @Override
    public void onDragStarted() {
        // Popovers and menus are closed while the plan moves; onDragEnded shows the popover again
        // at the centre point.
        popupLayerView.hideAllPopups();
        menuHandler.closeAllMenus();
    }

    @Override
    public void onDragging() {
        // Overlays follow the plan on every drag step.
        updateTranslation();
    }

    @Override
    public void onDragEnded() {
        updateTranslation();
        popupLayerView.showPopoverAtCenterPoint(true, true);
        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
        }
        // A drag may have changed the drawing, so the buttons and navigator are refreshed.
        didChangeUndoStack();
    }

    @Override
    public void doScrolling(float speed) {
        updateTranslation();
    }

    @Override
    public void endScrolling(float speed) {
        updateTranslation();
    }

    @Override
    public void hideMenuMeasureLine() {
        planDrawView.deselectMeasureLine();
    }

    @Override
    public void onColorChanged(int color) {
        // The plan is marked modified so savePlan writes the new colour.
        currentPlan.setModified(true);
        planDrawView.invalidate();
    }

    @Override
    public void onStartNavigatorMove() {
        // Keeps the plan's pan offsets at the start of the move, so each move applies the
        // navigator's total offset.
        navigatorStartTranslation.set(planDrawView.getTranslationDx(), planDrawView.getTranslationDy());
    }

    /**
     * The navigator reports how far its focus rectangle moved, in plan units; the plan moves the
     * other way.
     */
    @Override
    public void onDoNavigatorMove(CGSize move) {
        if (move == null) {
            return;
        }
        // Example: zoom 2 and screen scale 4 give factor 0.5; a navigator move of 100 plan units
        // to the right takes the plan from dx 30 to 30 - 50 = -20.
        float factor = planDrawView.getTranslationScale() / planDrawView.getScreenScale();
        // The zoom is kept; only the offsets change.
        planDrawView.setTranslation(planDrawView.getTranslationScale(),
                (float) (navigatorStartTranslation.getWidth() - move.getWidth() * factor),
                (float) (navigatorStartTranslation.getHeight() - move.getHeight() * factor));
        updateTranslation();
    }

    @Override
    public void onEndNavigatorMove(CGSize move) {
        // The final offset is applied once more and the plan is marked modified.
        onDoNavigatorMove(move);
        currentPlan.setModified(true);
    }

    @Override
    public void onDraftActivationChanged(boolean state) {
        isDraftActivated = state;
        // While the draft is moved, the plan does not take touches, so they reach the draft.
        planDrawView.setInterceptTouchDisabled(state);
        // The draw view has no tool while the draft moves and gets the last menu mode back
        // afterwards.
        planDrawView.setActionMode(state ? PlanActionMode.None : actionMode);
        View touchArea = findViewById(R.id.plan_draft_touch_area);
        if (touchArea != null) {
            touchArea.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDraftVisibilityChanged(float alpha) {
        // Same mapping as showDraftImage: visibility 0.5 gives alpha 0.8 * 0.5 = 0.4.
        draftView.setAlpha((float) (0.8 * (1.0 - Math.max(alpha, 0))));
        currentPlan.setModified(true);
    }

    @Override
    public void onImportDraftImage(Uri imageUri, float scale) {
        // Releases any orientation lock, then loads and places the new draft from the plan.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        currentPlan.setModified(true);
        showDraftImage();
        updateTranslation();
    }

    @Override
    public void onMeasureLengthChanged(boolean isLength) {
        planDrawView.invalidate();
    }

    @Override
    public void onNotePopupShowOrHide(UndoManager undoManager) {
        // A null manager leaves the buttons unchanged.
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
     * "Change view" in the wall popover opens the wall editor for the chosen side of the selected
     * wall.
     */
    @Override
    public void onWallSideSelected(WallSideSelection wallSideSelection) {
        WallModel wall = planDrawView.getSelectedWall();
        if (wall == null || currentProject == null) {
            return;
        }
        // The plan is saved before leaving, since the wall editor receives only ids.
        saveNoteTextWithoutSpace();
        currentPlan.setModified(true);
        savePlan();
        popupLayerView.hideAllPopups();
        Intent intent = new Intent(this, WallViewActivity.class);
        intent.putExtra(WallViewActivity.KEY_PROJECT_ID, currentProject.getIdentifier());
        intent.putExtra(WallViewActivity.KEY_WALL_ID, wall.getIdentifier());
        intent.putExtra(WallViewActivity.KEY_PLAN_ID, currentPlan.getIdentifier());
        intent.putExtra(WallViewActivity.KEY_WALL_SIDE, wallSideSelection.getValue());
        // The wall is opened as an existing wall, not as a new one.
        intent.putExtra(WallViewActivity.KEY_WALL_CREATED, false);
        startActivity(intent);
    }

    public void onEditNote(String mIdentifier, String mText) {
        // Blank text is ignored and the old text kept; only the first text element of the box is
        // changed.
        if (mText != null && mText.trim().length() > 0 && currentPlan != null) {
            NoteModel note = currentPlan.getNoteById(mIdentifier);
            if (note != null && note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty()
                    && note.getNoteTextBoxElements().get(0) != null) {
                note.getNoteTextBoxElements().get(0).setText(mText);
                note.setModified(true);
                currentPlan.setModified(true);
            }
        }
        closeSoftKeyboard();
        planDrawView.invalidate();
    }

    public void onDeleteNote(String mIdentifier) {
        if (currentPlan == null) {
            return;
        }
        // A note with this id that is not the current selection is left in place.
        final NoteModel note = currentPlan.getNoteById(mIdentifier);
        // Only the currently selected note can be deleted this way.
        if (planDrawView.getSelectedNote() != null && note == planDrawView.getSelectedNote()) {
            currentPlan.removeNote(note);
            planDrawView.deselectNote();
            currentPlan.setModified(true);
        }
        planDrawView.invalidate();
    }

    public void onDeleteEmptyNote(String mIdentifier) {
        if (currentPlan == null) {
            return;
        }
        final NoteModel note = currentPlan.getNoteById(mIdentifier);
        if (planDrawView.getSelectedNote() != null && note == planDrawView.getSelectedNote()) {
            // Unlike onDeleteNote, this uses removeTextNote and does not mark the plan modified.
            currentPlan.removeTextNote(note);
            planDrawView.deselectNote();
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
        planDrawView.invalidate();
    }

    public void onCreateNote(String mIdentifier, String mText) {
        // The text must be non-blank and the identifier must match the text box that opened the
        // dialog; otherwise nothing is added.
        if (currentPlan != null && noteModelForTextBox != null && mText != null && mText.trim().length() > 0
                && noteModelForTextBox.getIdentifier().equals(mIdentifier)) {
            // The new text element records into the plan's main history, not the note history.
            NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(mText, currentPlan.getUndoManager());
            currentPlan.saveEmptyNote(noteModelForTextBox);
            noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
            noteModelForTextBox.setModified(true);
            currentPlan.setModified(true);
        }
        closeSoftKeyboard();
        planDrawView.invalidate();
    }

    public void onTexNoteDialogDismiss() {
        // Clears the selection and allows the dialog for the next text-box tap.
        if (planDrawView.getSelectedNote() != null) {
            planDrawView.deselectNote();
        }
        showNoteDialog = true;
    }

    public void hideSoftKeyboard() {
        closeSoftKeyboard();
    }

    @Override
    public void onNoteTextChanged() {
        if (currentPlan != null) {
            UndoManager noteUndo = currentPlan.getNoteUndoManager();
            if (menuUndoButton != null) {
                menuUndoButton.setEnabled(noteUndo.canUndo());
            }
            if (menuRedoButton != null) {
                menuRedoButton.setEnabled(noteUndo.canRedo());
            }
            // Once true, noteChanged stays true until savePlan resets it.
            noteChanged = noteChanged || noteUndo.canUndo() || noteUndo.canRedo();
        }
    }

    @Override
    public void onNoteAudioChanged() {
        if (popupLayerView != null && popupLayerView.getNotePopover() != null) {
            // The audio icon of the open popover shows the new recording state.
            popupLayerView.getNotePopover().refreshAudioIcon();
        }
        noteChanged = true;
        onNoteTextChanged();
    }

    @Override
    public void onTodoUpdate() {
        // To-do changes count as note changes even when they left no undo entry.
        noteChanged = true;
        onNoteTextChanged();
    }

    /**
     * Text typed into the note popover is kept in an undo buffer until a space ends the word; it
     * is committed here so nothing is lost when the popover closes.
     */
    public void saveNoteTextWithoutSpace() {
        if (popupLayerView != null && popupLayerView.getNotePopover() != null) {
            NoteElementModel noteElementModel = popupLayerView.getNotePopover().getNoteElement();
            // Only a non-empty buffer not ending in a space is pending. After committing, the
            // buffer becomes a single space. Example: "kitchen" is written to the element and
            // replaced by " ", while "kitchen " is left alone.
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
        if (measurement != null) {
            // The view update is posted to the UI thread; the base class receives the measurement
            // right away.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMeasurement(measurement);
                }
            });
            super.onMeasurementResult(measurement);
        }
    }

    /**
     * Thermal measurements cause no change in this editor.
     */
    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {
    }

    /**
     * A distance goes to the open popover of the selected wall, stair or measure line (the device
     * reports metres, the plan keeps millimetres); an angle goes to the angle popover or the stair
     * direction.
     */
    protected void onMeasurement(DistanceMeasurement measurement) {
        if (popupLayerView == null || currentPlan == null) {
            return;
        }
        int type = measurement.getResultType();
        // At least one of the five popovers must be visible, otherwise the user is asked to select
        // an item.
        boolean anyPopover = popupLayerView.getSelectedPopover().isVisible() || popupLayerView.getMeasurePopover().isVisible()
                || popupLayerView.getPlanObjectPopover().isVisible() || popupLayerView.getMeasureLinePopover().isVisible()
                || popupLayerView.getAnglePopover().isVisible();
        if (!anyPopover) {
            Toast.makeText(this, R.string.editor_select_item_for_measurement, Toast.LENGTH_SHORT).show();
            return;
        }
        float value;
        // Result type 4 is passed on unchanged, types 2, 10 and 3 are refused with the same hint,
        // and every other type is scaled by 1000. Example: 3.25 becomes 3250.
        if (type == 4) {
            value = measurement.getResultValue();
        } else if (type == 2 || type == 10 || type == 3) {
            Toast.makeText(this, R.string.editor_select_item_for_measurement, Toast.LENGTH_SHORT).show();
            return;
        } else {
            value = measurement.getResultValue() * 1000;
        }
        // The value and its type are handed to the popup layer for the open popover.
        popupLayerView.setMeasureValue(value, true, type);
        currentPlan.setModified(true);
        planDrawView.invalidate();
        // Buttons and navigator are refreshed for the changed drawing.
        didChangeUndoStack();
    }

    @Override
    public void onDeviceConnected(final MTBluetoothDevice device) {
        super.onDeviceConnected(device);
        // The connection state is broadcast after the base class handled the connection;
        // disconnects do the same.
        sendBroadcast(new Intent("DEVICE_CONNECTED"));
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        sendBroadcast(new Intent("DEVICE_DISCONNECTED"));
    }

    /**
     * Told when a measured length no longer matches the drawn plan; the plan then shows the
     * measure brackets.
     */
    @Override
    public void onShowBracketsNotification(float value) {
        // The message is skipped once the user chose not to see it again, a choice kept on the
        // plan model.
        if (currentPlan == null || currentPlan.isDontShowBracketsMessage()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.editor_brackets_message)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.editor_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentPlan.setDontShowBracketsMessage(true);
                    }
                })
                .show();
    }

    @Override
    public void onShowUnlockNotification() {
        Toast.makeText(this, R.string.editor_unlock_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSettingsChanged(final AppSettings settings) {
        // The work is posted to the UI thread; the cached thumbnail is dropped and popovers are
        // closed, except that an open note popover stays.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPlan != null) {
                    currentPlan.setThumbImage(null);
                }
                if (popupLayerView != null && !popupLayerView.isNotePopupVisible()) {
                    popupLayerView.hideAllPopups();
                }
                if (planDrawView != null) {
                    planDrawView.invalidate();
                }
            }
        });
    }

    @Override
    protected void onSofKeyboardChanged(final boolean isKeyboardOpen) {
        // Menus are hidden while the keyboard is open and shown again when it closes.
        showMenus(!isKeyboardOpen);
        super.onSofKeyboardChanged(isKeyboardOpen);
    }

    private void showMenus(final boolean show) {
        View bottom = findViewById(R.id.bootomLLView);
        View left = findViewById(R.id.LeftLLView);
        // Hiding skips menus already gone; showing always animates them in.
        if (bottom != null && bottom.getVisibility() != View.GONE || show) {
            showViewAnimated(bottom, show);
        }
        if (left != null && left.getVisibility() != View.GONE || show) {
            showViewAnimated(left, show);
        }
    }

    public void toggleOverview(final boolean animate) {
        if (planDetailsFragment != null) {
            // Leaves edit mode, then opens the panel if hidden or closes it if shown.
            planDetailsFragment.setDetailsMode(false);
        }
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
    }

    private void onShowOverview(final boolean show, final boolean animate) {
        if (!DeviceUtils.isTablet(this) || detailsSlideIn == null) {
            return;
        }
        final View overlay = detailsSlideIn;
        // Nothing happens when the panel already is in the wanted state.
        if (show == (overlay.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (!show) {
            // Closing cancels the fragment's unsaved edits; opening closes the tool menus.
            if (planDetailsFragment != null) {
                planDetailsFragment.cancel();
            }
        } else {
            menuHandler.closeAllMenus();
        }
        slideDetailsPanel(overlay, show, animate);
    }

    /**
     * The plan is saved, then the PDF service renders it; the PDF-created broadcast opens it.
     */
    public void onExportPlan() {
        if (currentProject == null || currentPlan == null) {
            return;
        }
        saveNoteTextWithoutSpace();
        // Marked modified so the save below always writes and the service reads the current plan.
        currentPlan.setModified(true);
        savePlan();
        progress = ProgressDialog.show(this, "", getString(R.string.editor_exporting_pdf), true);
        // The orientation is locked while the service works, so a rotation does not recreate the
        // activity before the result arrives; the receiver unlocks it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Intent createPdf = new Intent(this, DetailedPlanPdfExportService.class);
        createPdf.putExtra("ProjectID", currentProject.getIdentifier());
        createPdf.putExtra("PlanId", currentPlan.getIdentifier());
        createPdf.putExtra("QuickSketchFlag", currentPlan.isQuickSketch());
        // The PDF uses the app's language, or English when no settings are loaded.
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
                    // Installed viewers are queried with a type-only intent; when none handles
                    // PDFs, the file is offered by mail under the name project_plan.
                    List<ResolveInfo> appsList = pm.queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (appsList.size() > 0) {
                        pdfViewIntent.setDataAndType(FileUtils.getFileURI(pdfFile), "application/pdf");
                        // The viewer gets read permission for the file URI.
                        pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(pdfViewIntent);
                    } else {
                        exportPdfViaMail(filePath, currentProject.getName() + "_" + currentPlan.getName());
                    }
                }
            }
            // The sticky broadcast is removed so the same result is not delivered again on the
            // next registration.
            removeStickyBroadcast(pdfIntent);
        } catch (final ActivityNotFoundException anfe) {
            // A viewer that cannot be started is logged and nothing else happens.
            Log.e("PlanActivity", "ActivityNotFoundException ", anfe);
        }
    }
}
