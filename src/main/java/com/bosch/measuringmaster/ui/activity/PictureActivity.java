/*
 * Runs the screen for drawing on a photo or thermal picture. onCreate finds the project and
 * picture named in the launch extras, and a camera or gallery pick starts when the picture has no
 * image yet. A drawing view, a popup layer, menus and a tablet details panel are wired around the
 * static currentPictureModel. Menu choices set the action mode, selection events move the chosen
 * shape into view, and a drawing undo manager and a note undo manager decide the state of the
 * undo, redo and delete buttons. Device measurements are written into the selected shape and
 * saved. Export builds a PDF through a background service or renders a JPEG here, then shares it
 * or uploads it to a Procore folder chosen after an OAuth step.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.enums.WallDrawMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTextBoxModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.GLMPicturePdfExportService;
import com.bosch.measuringmaster.service.project.GTCThermalPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.fragment.ExportDialogFragment;
import com.bosch.measuringmaster.ui.fragment.PictureDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.ProcoreTargetFolderFragment;
import com.bosch.measuringmaster.ui.fragment.TextNoteDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.PicturesDialogFragment;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.view.PictureBaseView;
import com.bosch.measuringmaster.ui.view.PictureDrawView;
import com.bosch.measuringmaster.ui.view.PicturePopupLayerView;
import com.bosch.measuringmaster.ui.view.SketchOrientationHandler;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.GLMGTCPictureMenuModulHandler;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.OnMenuSelectedListener;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;
import com.bosch.measuringmaster.utils.Screen;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own views, menu handler, undo manager, settings and export
 * dialogs, so most callbacks below end up changing the same shared state: actionMode, the
 * selection inside glmPictureDrawView and the static currentPictureModel.
 */
public class PictureActivity extends BasePictureActivity implements IBTDeviceManager.OnBTDeviceListener, PictureModel.ShowBracketsNotificationListener, UndoManager.UndoManagerDidCloseUndoGroupNotification, View.OnClickListener, PicturePopupLayerView.PicturePopupLayerDelegate, OnMenuSelectedListener, PictureDrawView.DrawPlanViewDelegate, IPdfExporter, ExportDialogFragment.onPDFDismissListner, AppSettings.OnSettingsChangedListener, NoteAdapter.OnTextChangedListener, NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener, ProcoreTargetFolderFragment.onProcoreTargetFolderDismissListner, ProcoreTargetFolderFragment.ontargetFolderSelectedEventListener {

    public static final int WALL_COLOR = Color.WHITE;

    /**
     * Value of Context.RECEIVER_NOT_EXPORTED: the receiver only gets broadcasts from this app.
     */
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    /**
     * activeIcon, activeTool and tool are filled in onSaveInstanceState from the menu handler and
     * read back in onCreate; when activeTool is 0 the action mode is rebuilt from tool, the
     * integer form of the saved action mode, instead of from the highlighted tool id.
     */
    protected int activeIcon;
    protected int activeTool;

    /**
     * Written to the saved state together with activeIcon; onCreate reads it back but only
     * activeIcon, activeTool and tool drive the restored menu state.
     */
    protected int selectedToolId;
    protected int tool;
    /**
     * indicates if note activity was opened from notes menu
     */
    protected boolean openedFromNote;
    protected boolean openedFromTodo;

    /**
     * Tool mode shared with the draw view, the popup layer and the menu handler; onCreate resets
     * it to None unless a rotation is being restored, and onMenuSelected replaces it with the mode
     * for the chosen menu id.
     */
    public PlanActionMode actionMode;

    protected MeasureMode measureMode;
    protected WallDrawMode wallDrawMode;
    public PictureDetailsFragment glmPictureDetailsFragment;

    /**
     * Owns the tool menus and maps menu ids to action, measure, wall draw and note modes; it is
     * created in onCreate before any menu state is restored into it.
     */
    public GLMGTCPictureMenuModulHandler menuHandler;
    protected PicturePopupLayerView popupLayerView;
    public boolean planCreatedFlag;
    /**
     * True from createPlanImage until onActivityResult; it is carried through the saved state as
     * camera_open so a recreated activity knows a capture was in progress.
     */
    private boolean cameraOpen = false;
    /**
     * One progress dialog field is shared by loading, JPEG export, PDF export and upload; each
     * flow replaces it, and the receivers and savePlan dismiss it only when it is still showing.
     */
    ProgressDialog progress;
    private NoteType noteType;
    private String openedNoteId;
    /**
     * Set by onNoteTextChanged while the note undo manager has any history; savePlan treats it as
     * a change even after the drawing undo stack is empty.
     */
    private boolean noteChanged;
    /**
     * Export chooser dialog built in onExportPlan; isAlertDialogOpen tracks whether it is up and
     * is saved so onCreate can show it again after recreation.
     */
    AlertDialog alertDialog;
    private boolean isAlertDialogOpen = false;


    /**
     * Applies the device's current measuring mode, taken from the serialized sync container of a
     * broadcast, to the draw view. A null container and modes 62, 0 and 60 are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SYNC_CONTAINER_RECEIVED".equals(intent.getAction())) {

                MTSyncContainer containerForSyncing = (MTSyncContainer) intent.getSerializableExtra("SYNC_CONTAINER");
                if (containerForSyncing != null && containerForSyncing.getMode() != 62 && containerForSyncing.getMode() != 0 && containerForSyncing.getMode() != 60) {
                    // inclination mode of the device
                    if (containerForSyncing.getMode() == 22) {
                        Toast.makeText(PictureActivity.this, R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
                    } else {
                        // Mode, reference level and the cleared send-command flag are set together
                        // so the draw view matches what the device reports rather than a command
                        // it sent itself.
                        glmPictureDrawView.setMeasurementMode(containerForSyncing.getMode());
                        glmPictureDrawView.setReferenceLevel(containerForSyncing.getDistReference());
                        glmPictureDrawView.setIsSendCommand(false);
                    }
                }
            }
        }
    };
    /**
     * Kept in step by onDialogDismiss and written to the saved state as PDF_ALERT_OPEN; onCreate
     * reopens the tablet export dialog when it was open.
     */
    boolean isPDFDialogOpen = false;
    protected ImageView toolsHelpIcon;
    protected TextView toolsHelpText;
    protected boolean isToolbarOpen = false;

    /**
     * Read from the saved state key ORIENTATION_CHANGE, so in a recreated instance it is true
     * whenever the previous instance saved state outside a camera session; while true, first-run
     * centering, the delayed tool preselection and setPlanActionMode are skipped.
     */
    public boolean isOrientationChanged = false;

    private DrawerLayout mDrawerLayout;
    protected boolean isOpen = false;
    /**
     * Static, so the model outlives this activity instance and getPlan can return it to other
     * classes. onCreate assigns it only when a picture id in the current project matches the
     * extras; otherwise the earlier value remains.
     */
    public static PictureModel currentPictureModel;
    /**
     * Only assigned on tablets in setupUIViewElements; every read of it in this class sits behind
     * a tablet check.
     */
    public View detailsSlideIn;
    /**
     * Path of the image just picked or captured; while it is non-null, onCreate and onResume do
     * not start another image pick, and onImportBackgroundImage clears it once the image is
     * applied.
     */
    private String selectedPicturePath = null;
    public LinearLayout gtcOverlay;
    /**
     * Static path of the last PDF reported by the export service; onActivityResult reuses it for
     * sending by mail when the PDF viewer returns cancelled.
     */
    private static String filePath;
    public String noteIdToBeAttached;
    public boolean isNoteAttachedSuccessfully = false;
    /**
     * Identifier of the picture note that received the attached content; setResultForIntent
     * returns it, and onBackPressed checks that it still exists before doing so.
     */
    private static String newGeneratedId;
    /**
     * Set when the created PDF belongs to a single picture.
     */
    private boolean mIsIndividualPicture = false;
    /**
     * Holds the user's language key while exportPdf temporarily switches to the default language;
     * the PDF receiver and handleShareFileCreated restore it when not null.
     */
    String setLocale = null;
    private View menuBottom, menuLeft, menuDraft;
    /**
     * Static gate for the text-box note dialog: onSelectedNoteChanged shows the dialog only while
     * it is true and sets it to false right after showing it.
     */
    public static boolean showNoteDialog = true;
    public boolean isNoteDeletedSuccessfully = false;
    boolean notesCheckPrev = true, todoCheckPrev = true, anglesCheckPrev = true, selfMeasuredCheck = true;
    /**
     * Set by deletePlanAndExit so a focus change during the closing activity does not show the
     * loading dialog again.
     */
    public boolean isBackPressed = false;
    File file = null;
    /**
     * Destination for Procore uploads with companyId, projectId, folderId and their names; filled
     * from request 301 or targetFolderSelectedEvent, then handed to both the PDF and JPEG uploads.
     */
    private JSONObject targetFolder = new JSONObject();
    /**
     * Chooses between sharing and uploading once an export file exists. The menu handlers set it
     * right after calling the export method; onExportPlan only opens a dialog, so the flag is
     * already in place when the user picks PDF or JPEG.
     */
    private boolean uploadToProcore = false;

    /**
     * Makes onResume register the sketch receiver only once per instance; onDestroy unregisters
     * it, so it stays active across pause and resume.
     */
    private boolean sketchReceiverRegistered = false;

    /**
     * Handles the broadcasts that report whether creating a sketch from the picked image
     * succeeded, then builds the picture folders, applies the image and saves the project and
     * picture.
     */
    private final BroadcastReceiver mSketchCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Releases the orientation lock taken while the loading dialog was shown, for both
            // success and error.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("SKETCH_CREATE_OK".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Folder layout is projects/<project id>/pictures/<picture id>; mkdir creates only
                // the last level, so the project folder has to exist already.
                File projectFolder = FileUtils.getDirectory("projects/" + currentProject.getIdentifier());
                File pictureFolder = new File(projectFolder, "pictures/" + currentPictureModel.getIdentifier());
                if (!pictureFolder.exists()) {
                    pictureFolder.mkdir();
                }
                File imagesFolder = new File(pictureFolder, "images");
                // An existing images folder means the picture is being retaken, so old images go
                // and the details panel is not opened again; a new folder is a first capture, and
                // showDetailsFragment centres the view and opens the details in edit mode.
                if (imagesFolder.exists()) {
                    // replace the images of a retaken picture
                    getPlan().deleteDraftImageFile();
                    FileUtils.deleteFolder(imagesFolder);
                    imagesFolder.mkdir();
                } else {
                    imagesFolder.mkdir();
                    showDetailsFragment();
                }
                // The rotation angle from the sketch step defaults to 0 when the extra is missing.
                currentPictureModel.setRotationAngle(intent.getIntExtra("ORIENTATION_ANGLE", 0));
                currentPictureModel.setImagesFolder(imagesFolder);
                // The background import reads the path back from the model, so it runs after the
                // images folder and the plan picture image have been set.
                projectController.setPlanPictureImage(getPlan(), new File(FileUtils.getDataDir().toString()));
                onImportBackgroundImage(Uri.parse(getPlan().getPathToPicture()), 0.0f);
                // createProject saves the project record and savePlan saves the picture itself;
                // both run so a newly captured picture appears in the project.
                createProject();
                savePlan();
            } else if ("SKETCH_CREATE_ERROR".equals(intent.getAction())) {
                Toast.makeText(PictureActivity.this, getResources().getString(R.string.import_picture_problem), Toast.LENGTH_SHORT).show();
                // Only a picture that never had an image is deleted, so a failed retake keeps the
                // previous image.
                if (currentPictureModel.getPathToPicture() == null) {
                    deletePlanAndExit();
                }
            }
        }
    };

    /**
     * Receives the result of the PDF export service, restores the language that exportPdf replaced
     * and then shares or uploads the file.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The language is restored before the action is checked, so a failed export also gets
            // the user's language back.
            if (null != setLocale) {
                appSettings.setLanguageKey(setLocale);
            }
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    // Procore upload and local sharing exclude each other, and the choice follows
                    // the uploadToProcore flag set by the menu item that began the export.
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        handleShareFileCreated(intent);
                    }
                    // After each successful export the export settings are put back to the values
                    // held before the export dialog changed them; tablets and phones use different
                    // restore rules.
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        setPreviousExportSettings();
                    } else {
                        setPreviousExportSettingsForTablet();
                    }
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the upload result in a dialog after the upload service reports back. The message is
     * built from the picture name with spaces turned into underscores, so "Site photo" becomes
     * "Document Site_photo" followed by the service's result message.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String result = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String resultMessage = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    AlertDialogueUtil.displayAlertDialogue(PictureActivity.this, result, "Document " + currentPictureModel.getName().replace(' ', '_') + resultMessage);
                }
            } else {
                Toast.makeText(PictureActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Tablet-only PDF export dialog; onSaveInstanceState asks it to store its state while it is
     * visible.
     */
    private ExportDialogFragment exportPDFChooserDialog;
    /**
     * positionPrev and unitPrev hold the decimal places and unit that belong to the other saved
     * export flags.
     */
    int positionPrev;
    Unit unitPrev;
    /**
     * Identifier of the last note removed through onDelete or onDeleteNote, used to detect whether
     * the opened note was the one deleted.
     */
    String deletedNoteId;
    private IProjectManager projectController;
    ProcoreTargetFolderFragment procoreTargetFolderFragment;
    /**
     * The text-box note awaiting text from the dialog; onCreateNote adds text only to this note,
     * and only when the dialog reports the same identifier.
     */
    NoteModel noteModelForTextBox;
    TextNoteDialogFragment noteDialog;
    /**
     * Launch extras, kept because onCreate reads the note id from them a second time after state
     * restore.
     */
    Bundle projBundle;
    String planID;

    /**
     * Starts the Procore upload for a created PDF. The progress dialog stays up until the upload
     * result receiver dismisses it. The upload gets the picture name with underscores, no second
     * path and the type "PDF"; the flag is reset only when the file exists, and the sticky
     * broadcast is removed even when there was no path.
     */
    public void uploadFileToProcore(Intent pdfIntent) {
        progress = ProgressDialog.show(this, "", "Uploading to Procore", true);
        if (pdfIntent != null) {
            filePath = pdfIntent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    if (new File(filePath).exists()) {
                        String fileName = currentPictureModel.getName().replace(' ', '_');
                        UploadToVendorProcore.startActionUpload(getApplicationContext(), fileName, filePath, "", "PDF", targetFolder);
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                removeStickyBroadcast(pdfIntent);
            } catch (final ActivityNotFoundException anfe) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", anfe);
            }
        }
    }

    /**
     * Scrolling keeps the background, thermal image and popup layer at the draw view's
     * translation, with maxOffset used as the translation scale for all of them.
     */
    @Override
    public void doScrolling(final float maxOffset) {
        updateTranslation(maxOffset, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), maxOffset, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
    }

    /**
     * Same synchronisation as doScrolling, run once more when scrolling ends so the last position
     * is applied.
     */
    @Override
    public void endScrolling(final float maxOffset) {
        updateTranslation(maxOffset, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), maxOffset, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
    }

    /**
     * Back first closes the export chooser, and on tablets with an open details panel it only
     * closes that panel. Otherwise the selection and flags are reset, pending note text is
     * committed and the picture is saved before the undo histories are emptied and the result for
     * an attached note is set.
     */
    @Override
    public void onBackPressed() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                isAlertDialogOpen = false;
                alertDialog.dismiss();
            }
        }
        // The tablet check comes first, so detailsSlideIn is never read on phones, where it stays
        // null.
        if ((DeviceUtils.isTablet(this)) && (!PictureActivity.currentPictureModel.isThermalPicture()) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;

        }

        if (currentPictureModel != null) {
            currentPictureModel.clearUndoStack();
            glmPictureDrawView.deselectObjectModels();
            currentPictureModel.resetFlags();
        }

        // Pending note text is committed before savePlan so the save includes the last words
        // typed.
        saveNoteTextWithoutSpace();
        savePlan();
        if (null != currentPictureModel) {
            currentPictureModel.getUndoManager().removeAllActions();
            currentPictureModel.getNoteUndoManager().removeAllActions();
        }

        // The attached note still exists on the picture, so the caller gets RESULT_OK with the new
        // note id and the picture id.
        if (isNoteAttachedSuccessfully && currentPictureModel.getNoteById(newGeneratedId) != null) {
            setResultForIntent();
            finish();

        }
        if (isNoteAttachedSuccessfully && currentPictureModel.getNoteById(newGeneratedId) == null && currentProject.getNoteById(openedNoteId) == null && currentProject.getTodoById(openedNoteId) == null) {
            setResultForIntentDeleted();
            finish();

        }
        saveTitleText();
        closeSoftKeyboard();
        super.onBackPressed();

    }

    /**
     * Saves the title through the base class overload, using the localized pictures string as its
     * argument.
     */
    private void saveTitleText() {

        saveTitleText(getResources().getString(R.string.pictures));

    }

    /**
     * super.onClick runs first so the base class sees every click before the ids handled here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.icon_nav_bluetooth:
                processBTClick();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            // Retaking starts a new image pick and closes the tablet details panel.
            case R.id.btn_retake_photo:
                createPlanImage();
                onShowOverview(false, true);
                break;
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete(v);
                break;
            // The title shows the thermal name when the picture is thermal and that name is
            // non-empty, otherwise the plain name; leaving edit mode happens after the panel
            // starts to close.
            case R.id.btn_save:
                if (!currentPictureModel.isThermalPicture()){
                    setNavTitle(currentPictureModel.getName());
                }
                else{
                    setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());
                }
                onShowOverview(false, true);
                glmPictureDetailsFragment.setEditMode(false);
                break;
            default:
                break;
        }
    }

    /**
     * Delete, undo and redo from the action bar go through the same handlers as the in-screen
     * buttons, then the base class gets the click.
     */
    @Override
    protected void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete(v);
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;

        }

        super.actionBarClick(v);

    }

    /**
     * While the note popover is visible the undo and redo buttons follow the note undo manager,
     * otherwise the drawing undo manager; the delete button follows whether the draw view has
     * something it can delete.
     */
    @Override
    public void didChangeUndoStack() {

        if (currentPictureModel != null) {
            final UndoManager um = currentPictureModel.getUndoManager();
            final UndoManager noteUndo = currentPictureModel.getNoteUndoManager();
            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canUndo() : um.canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canRedo() : um.canRedo());
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            glmPictureDrawView.invalidate();
        }
    }

    /**
     * Removes the first selected item, checked in the order line, rectangle, circle marker, angle,
     * highlighter, note, so only one item goes per call. Measured shapes also drop their
     * measurement reference, and the selection is cleared afterwards so the identifier can still
     * be read for that call.
     */
    private void onDelete(final View v) {
        if (glmPictureDrawView.getSelectedWallLine() != null) {
            currentPictureModel.removeWallLine(glmPictureDrawView.getSelectedWallLine());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedWallLine().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedWallRect() != null) {
            currentPictureModel.removeWallRect(glmPictureDrawView.getSelectedWallRect());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedWallRect().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedCircleRectModel() != null) {
            currentPictureModel.removeCircleMarker(glmPictureDrawView.getSelectedCircleRectModel());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedCircleRectModel().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedAngleModel() != null) {
            currentPictureModel.removeWallAngle(glmPictureDrawView.getSelectedAngleModel());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedAngleModel().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedHighlighter() != null) {
            currentPictureModel.removeHighlighter(glmPictureDrawView.getSelectedHighlighter());
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedNote() != null) {
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            currentPictureModel.removeNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if( null != openedNoteId &&  deletedNoteId.equals(openedNoteId)){
                isNoteDeletedSuccessfully = true;
            }
        }
    }

    /**
     * Execute the undo command. Currently there are 2 context screen possible: 1) note screen 2) drawing in the plans First undo checks is performed on the
     * note screen, and afterwards the main screen elements are checked.
     */
    private void onUndo() {

        // Note undo wins whenever the note manager can undo, whether or not the note popover is
        // visible; pending note text is committed first so it becomes part of the undone history.
        if (currentPictureModel != null) {
            final UndoManager um = currentPictureModel.getUndoManager();
            final UndoManager noteUndo = currentPictureModel.getNoteUndoManager();
            if (noteUndo != null && noteUndo.canUndo()) {
                saveNoteTextWithoutSpace();
                noteUndo.undo();
                popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
                if (popupLayerView.getNotePopover().getSelectedNote() != null && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                    popupLayerView.getNotePopover().refreshToDoPopOver();

                }
            } else {
                // Selections are cleared before a drawing undo so nothing selected can refer to a
                // restored or removed shape, and wall corners are recalculated afterwards.
                if (um.canUndo()) {
                    glmPictureDrawView.deselectObjectModels();
                    glmPictureDrawView.deselectNote();
                    um.undo();
                    currentPictureModel.invalidateAllWallCorners();
                    glmPictureDrawView.invalidate();
                }
            }
            // Button states are recomputed with the same rule as didChangeUndoStack.
            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canUndo() : um.canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canRedo() : um.canRedo());
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

            if (glmPictureDrawView != null) {
                glmPictureDrawView.invalidate();
            }
        }
    }
    /**
     * Draft activation goes through the base class with None as the fallback mode, then the flag
     * is stored for later checks.
     */
    @Override
    public void onDraftActivationChanged(final boolean draftActivated) {
        draftActivationChanged(glmPictureDrawView, PlanActionMode.None, actionMode, draftActivated);
        isDraftActivated = draftActivated;
    }

    /**
     * After a drag the popup layer may show popovers again, the note is deselected and the buttons
     * are refreshed.
     */
    @Override
    public void onDragEnded() {
        if (glmPictureDrawView != null) {
            popupLayerView.setDraggingStarted(false);
            glmPictureDrawView.deselectNote();
            didChangeUndoStack();
        }
    }

    /**
     * Uses the draw view's current translation scale to keep the background, thermal image and
     * popup layer aligned; onWindowFocusChanged, onNotePopop and onSofKeyboardChanged call it to
     * resync positions.
     */
    @Override
    public void onDragging() {
        updateTranslation(glmPictureDrawView.getTranslationScale(), glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), glmPictureDrawView.getTranslationScale(), glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
    }

    /**
     * A drag hides every popup and closes the menus so they do not drift while the content moves.
     */
    @Override
    public void onDragStarted() {
        if (popupLayerView != null) {
            popupLayerView.setDraggingStarted(true);
            popupLayerView.setSelectedNote(null);
            popupLayerView.hideAllPopups();
        }

        menuHandler.closeAllMenus();
    }

    /**
     * The placeholder is set first; a null uri removes the background image, a non-null one
     * applies the picture and marks the picked path as used.
     */
    private void onImportBackgroundImage(final Uri imageUri, final float maxTouchSlop) {
        setPlaceHolderForBgImage(getPlan(), maxTouchSlop);
        if (imageUri != null) {
            setBackgroundImage(currentPictureModel, glmPictureDrawView, draftView, glmPicureThermalView, getPlan());
            selectedPicturePath = null;
        } else {
            removeBackgroundImage(draftView);
        }
    }

    /**
     * Mirrors onUndo with the note manager taking precedence, but pending note text is not
     * committed before a redo.
     */
    private void onRedo() {

        if (currentPictureModel != null) {
            final UndoManager um = currentPictureModel.getUndoManager();
            final UndoManager noteUndo = currentPictureModel.getNoteUndoManager();
            if (noteUndo != null && noteUndo.canRedo()) {
                noteUndo.redo();
                popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
                if (popupLayerView.getNotePopover().getSelectedNote() != null && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                    popupLayerView.getNotePopover().refreshToDoPopOver();

                }
            } else {
                if (um.canRedo()) {
                    glmPictureDrawView.deselectObjectModels();
                    glmPictureDrawView.deselectNote();
                    um.redo();
                    currentPictureModel.invalidateAllWallCorners();
                    glmPictureDrawView.invalidate();
                }
            }

            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canUndo() : um.canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canRedo() : um.canRedo());
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

            if (glmPictureDrawView != null) {
                glmPictureDrawView.invalidate();
            }
        }
    }

    /**
     * noteChanged follows whether the note manager has any history, so savePlan marks the picture
     * modified after note edits.
     */
    @Override
    public void onNoteTextChanged() {
        if (currentPictureModel != null && menuUndoButton != null && menuRedoButton != null) {
            UndoManager noteUndo = currentPictureModel.getNoteUndoManager();
            menuUndoButton.setEnabled(noteUndo.canUndo());
            menuRedoButton.setEnabled(noteUndo.canRedo());
            noteChanged = (noteUndo.canUndo() || noteUndo.canRedo());
        }

    }

    /**
     * Called with the undo manager of the popup being shown or hidden so the buttons follow that
     * manager.
     */
    @Override
    public void onNotePopupShowOrHide(final UndoManager undomanager) {
        if (menuUndoButton != null && menuRedoButton != null) {
            menuUndoButton.setEnabled(undomanager.canUndo());
            menuRedoButton.setEnabled(undomanager.canRedo());
        }

    }

    /**
     * Set to true in onCreate; the first time the window gains focus, setup that needs the
     * laid-out views runs once and the field goes back to false.
     */
    public boolean firstFocus;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Runs once per instance, on the first focus gain: positions are synced and, when the
        // picture has no image yet, a loading dialog shows while the orientation is locked until
        // the sketch receiver unlocks it.
        if (firstFocus && hasFocus) { // called when the app is opened
            firstFocus = false;

            onDragging();

            if (null != getPlan()) {
                if (getPlan().getPathToPicture() == null && !isBackPressed) {

                    progress = ProgressDialog.show(this, "", getString(R.string.loading), true);
                    progress.setProgressStyle(android.R.attr.progressBarStyleSmall);
                    // On API 18 and later the orientation is locked as it is; earlier versions
                    // lock to the sensor variant of the current orientation, landscape or
                    // portrait.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        int currentOrientation = getResources().getConfiguration().orientation;
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }

                }
            }
        }

        updateSystemUiVisibility();

        // A newly created picture is centred: with a container 1080 wide and a draw view 2000
        // wide, (1080 - 2000) / -2 gives 460, so the view moves by 460 and the content offset is
        // set to -460.
        if (this.planCreatedFlag && !this.isOrientationChanged) {

            final float drawViewCenterAdaptX = (getContainerWidth() - glmPictureDrawView.getWidth()) / -2.0f;
            final float drawViewCenterAdaptY = (getContainerHeight() - glmPictureDrawView.getHeight()) / -2.0f;
            glmPictureDrawView.setTranslation(1, drawViewCenterAdaptX, drawViewCenterAdaptY);
            getPlan().getContentOffset().set(-drawViewCenterAdaptX, -drawViewCenterAdaptY);
        }

        // The 500 ms delay lets the layout settle before the details panel opens or a tool is
        // preselected; nothing here runs during a rotation restore.
        if (hasFocus && actionMode == PlanActionMode.None) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For a new picture on tablets the details panel opens straight into editing
                    // so the user can name the picture first.
                    if(planCreatedFlag){
                        cameraFlag = false;
                        if ((DeviceUtils.isTablet(PictureActivity.this)) && !isOrientationChanged) {
                            glmPictureDetailsFragment.setEditForFirstTime(planCreatedFlag);
                            onShowOverview(true, true);
                            glmPictureDetailsFragment.onEdit();
                        }
                    }

                    if (!isOrientationChanged) {
                        if (openedFromNote) {
                            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                            menuHandler.setActionMode(PlanActionMode.Note, true);
                        } else if (openedFromTodo) {
                            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                            menuHandler.setActionMode(PlanActionMode.Note, true);
                        } else {
                            menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create_line);
                            actionMode = menuHandler.getActionModeForId(R.id.menu_create_line);
                            menuHandler.setActionMode(actionMode, false);
                            setPlanActionMode(actionMode);
                        }
                    }
                }
            }, 500);

        }
    }

    /**
     * Applies a scale and offset to the background and thermal views, using the draft offset and
     * draft scale held by the picture.
     */
    public void setDraftViewTranslation(final float screenScale, final float xOffset, final float yOffset) {
        setViewTranslation(screenScale, xOffset, yOffset, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
    }

    /**
     * Binds a picture to the draw view and the popup layer, sets the title, starts in Select mode
     * and, for non-thermal pictures with a stored path, loads the background image. getPlan reads
     * the static field, which onCreate assigns just before calling this.
     */
    public void setPlan(PictureModel pictureModel) {
        if (glmPictureDrawView != null && pictureModel != null) {

                if (!pictureModel.isThermalPicture()){
                    setNavTitle(pictureModel.getName());
                }
                else{
                    setNavTitle((pictureModel.getThermalName() != null && !pictureModel.getThermalName().isEmpty()) ? pictureModel.getThermalName() : pictureModel.getName());
                }

            glmPictureDrawView.setPlan(pictureModel);
            popupLayerView.setPlan(pictureModel, true);
            glmPictureDrawView.setDisplayMode(DisplayMode.Drawing);

            actionMode = PlanActionMode.Select;
            glmPictureDrawView.setActionMode(actionMode);
            popupLayerView.setActionMode(actionMode);

            // Add notification listener to handle the changes of the angle measurement bracket
            pictureModel.setShowBracketsNotificationListener(this);
            final boolean restored = isOrientationChanged;

            if (getPlan().getPathToPicture() != null && getPlan().getPathToPicture().length() > 0) {
                if (!getPlan().isThermalPicture()) {
                    onImportBackgroundImage(Uri.parse(getPlan().getPathToPicture()), 0.0f);
                }
            }
        }
    }

    public void makeCanvasVisible() {
        glmPictureDrawView.makeCanvasVisible();
    }

    /**
     * Returns early without a project or picture. The picture is marked modified and its thumbnail
     * dropped when there is a new image file, a newly created picture, undo or redo history, or a
     * note change; the project is marked modified only when the picture has an images folder.
     */
    private void savePlan() {
        if (currentProject == null || currentPictureModel == null) {
            return;
        }
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        if (mImageFile != null || planCreatedFlag || currentPictureModel.getUndoManager().canUndo() || currentPictureModel.getUndoManager().canRedo() || noteChanged) {
            currentPictureModel.setModified(true);
            currentPictureModel.setThumbImage(null);
        }

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        if (currentPictureModel.getImagesFolder() == null) {
            currentProject.setModified(false);
        } else {
            currentProject.setModified(true);
        }

        // The undo stack is cleared after saving, so a second savePlan without new edits finds no
        // drawing history.
        projectManager.savePictureModel(currentProject, getPlan());
        currentPictureModel.clearUndoStack();
    }

    /**
     * The fullscreen flag and overlay action bar feature are requested before super.onCreate and
     * setContentView, since window features must be requested before content is added. Without
     * storage permission the activity restarts instead of loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
        } else {
            SketchOrientationHandler.fromFloorPlan = false;
            projBundle = getIntent().getExtras();
             // The plan, project and note ids and the opening flags all come from the launch
             // extras; a missing bundle here would stop onCreate.
             planID = projBundle.getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");

            String mProjectId = projBundle.getString("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID");

            openedNoteId = projBundle.getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID");
            openedFromNote = projBundle.getBoolean("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY");
            openedFromTodo = projBundle.getBoolean("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY");
            planCreatedFlag = projBundle.getBoolean("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            projectController = MeasuringMasterApp.getProjectManager(this);

            final ViewConfiguration configuration = ViewConfiguration.get(this);
            // The scaled touch slop is kept for gesture handling in the base class.
            mTouchSlop = configuration.getScaledTouchSlop();
            configuration.getScaledMinimumFlingVelocity();
            View view;
            view = View.inflate(this, R.layout.activity_glm_picture, null);
            setContentView(view);
            firstFocus = true;

            glmPictureDrawView = (PictureDrawView) findViewById(R.id.glm_picture_draw_view);

            glmPictureDrawView.addDrawPlanViewDelegate(this);

            popupLayerView = (PicturePopupLayerView) view.findViewById(R.id.glm_picture_popup_layer);

            popupLayerView.setPicturePopupLayerDelegate(this);
            setOnSoftKeyboardListener(popupLayerView);

            draftView = (ImageView) findViewById(R.id.glm_picture_image_view);
            glmPicureThermalView = (ImageView) findViewById(R.id.glm_picture_thermal_view);

            menuBottom = findViewById(R.id.frame_menu_bottom);

            menuHandler = new GLMGTCPictureMenuModulHandler(view, this, false);

            menuLeft = view.findViewById(R.id.frame_menu_left);

            toolsHelpText = (TextView) findViewById(R.id.txtHelpName);
            toolsHelpText.setText(getResources().getString(R.string.select_draw_line));
            toolsHelpIcon = (ImageView) findViewById(R.id.imgHintIcon);
            toolsHelpIcon.setImageResource(getImageForHelpText(R.id.menu_create));

            // Only tablets have the in-screen undo, redo, delete and calculator buttons in this
            // layout; they start disabled until didChangeUndoStack sees history.
            if (DeviceUtils.isTablet(this)) {
                menuUndoButton = (ImageView) findViewById(R.id.menu_undo);
                menuUndoButton.setOnClickListener(this);
                menuUndoButton.setEnabled(false);
                menuRedoButton = (ImageView) findViewById(R.id.menu_redo);
                menuRedoButton.setOnClickListener(this);
                menuRedoButton.setEnabled(false);
                menuDeleteButton = (ImageView) findViewById(R.id.menu_delete);
                menuDeleteButton.setEnabled(false);
                menuDeleteButton.setOnClickListener(this);
                findViewById(R.id.menu_calculator).setOnClickListener(this);

            }

            // Phones pass their current landscape or portrait orientation to the menu handler;
            // tablets always pass 3.
            if (!DeviceUtils.isTablet(this)) {
                menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE : ConstantsUtils.ORIENTATION_PORTRAIT);
            } else {
                menuHandler.setOrientation(3);
            }

            // Load project and picture
            for (int i = 0; i < projectController.getProjects().size(); i++) {
                if (projectController.getProjects().get(i).getIdentifier().equalsIgnoreCase(mProjectId)) {
                    currentProject = projectController.getProjects().get(i);
                }
            }

            if (currentProject != null) {
                // Pictures are loaded on demand when the project has no picture list yet, with 20
                // as the argument to loadProjectPicture.
                if (!currentProject.hasPictureList()) {
                    MeasuringMasterApp.getProjectManager(this).loadProjectPicture(currentProject, 20);
                }
                for (int i = 0; i < currentProject.getPictures().size(); i++) {

                    if (currentProject.getPictures().get(i).getIdentifier().equalsIgnoreCase(planID)) {
                        currentPictureModel = currentProject.getPictures().get(i);
                        setPlan(currentPictureModel);
                    }
                }
            }

            // When the system bars change, a device without a reported navigation bar size shifts
            // the background up by half the navigation bar height: a height of 96 gives a draft
            // offset of -48, and a device with a bar size gets 0.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    final Point navBarSize = DeviceUtils.getNavigationBarSize(getApplicationContext());
                    final int navBarHeight = DeviceUtils.getNavigationBarHeight(getApplicationContext(), true);
                    getPlan().setDraftOffset(0, (navBarSize.y == 0) ? -(navBarHeight / 2) : 0);
                    setDraftViewTranslation(getPlan().getZoomScale(), glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
                }
            });

            // The launch extras are passed as the bundle parameter and become the tablet details
            // fragment's arguments.
            setupUIViewElements(this.projBundle, view);

            actionMode = PlanActionMode.None;

            menuHandler.setOnToolSelectedListener(this);
            menuHandler.setActionMode(actionMode, false);

            // State restore: the export chooser is reopened when it was up, and tool, toolbar and
            // selection state are rebuilt from the saved ids.
            if (null != savedInstanceState) {
                cameraOpen = savedInstanceState.getBoolean("camera_open");
                noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
                isAlertDialogOpen = savedInstanceState.getBoolean("isAlertDialogOpen", false);
                if(isAlertDialogOpen){
                    onExportPlan();
                }

                selectedPicturePath = savedInstanceState.getString("PICTURE_PATH");
                isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
                selectedToolId = savedInstanceState.getInt("SELECTED_ID");
                activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
                activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
                tool = savedInstanceState.getInt("TOOL");
                isToolbarOpen = savedInstanceState.getBoolean("TOOLBAR_OPEN");
                // With no active tool saved, the action mode comes from the saved action mode
                // integer; otherwise the highlighted icon is looked up in the phone menu child
                // view or the tablet left menu, and the tool is activated.
                if (activeTool == 0) {
                    actionMode = menuHandler.getActionModeForSavedId(tool);
                } else {
                    actionMode = menuHandler.getActionModeForId(activeTool);
                    final ImageView highlighticon = !DeviceUtils.isTablet(this) ? (ImageView) menuHandler.getChild().findViewById(activeIcon) : (ImageView) menuLeft.findViewById(activeIcon);
                    menuHandler.setToolBarOpen(isToolbarOpen);
                    menuHandler.setActiveTool(highlighticon, activeTool);
                    menuHandler.setHighlightedTool(activeIcon, activeTool);
                }

                menuHandler.setMenuIconHighlighted(activeIcon);
                menuHandler.setActionMode(actionMode, isToolbarOpen);
                glmPictureDrawView.setIsSendCommand(savedInstanceState.getBoolean("IS_SEND_COMMAND", false));
                glmPictureDrawView.setPreviousMeasurementMode(savedInstanceState.getInt("MEASUREMENT_TYPE", 0));

                // The note popover is reopened after a 10 ms delay so it is placed after the views
                // are laid out.
                final String noteId = savedInstanceState.getString("NOTE_POP_UP_OPEN");
                if (noteId != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onNotePopop(noteId);
                        }
                    }, 10);
                }
                // The saved id is looked up as every shape kind; the first match in the order
                // line, rectangle, angle, highlighter, circle marker is selected again.
                final String selectedId = savedInstanceState.getString("WALL_SELECTED_ID");

                if (selectedId != null) {
                    final WallLineModel mSelectedLineModel = currentPictureModel.getWallLineById(selectedId);
                    final WallRectModel mSelectedRectModel = currentPictureModel.getWallRectById(selectedId);
                    final WallDrawAngleModel mSelectedAngleModel = currentPictureModel.getWallAngleById(selectedId);
                    final HighlighterModel mSelectedHighlighterModel = currentPictureModel.getHighlighterById(selectedId);
                    final WallRectModel mSelectedCircleMarkerModel = currentPictureModel.getCircleMarkerById(selectedId);
                    if (mSelectedLineModel != null) {
                        glmPictureDrawView.selectLineModel(mSelectedLineModel);
                    } else if (mSelectedRectModel != null) {
                        glmPictureDrawView.SelectedRectModel(mSelectedRectModel);
                    } else if (mSelectedAngleModel != null) {
                        glmPictureDrawView.SelectedAngleModel(mSelectedAngleModel);
                    } else if (mSelectedHighlighterModel != null) {
                        glmPictureDrawView.selectHighlighter(mSelectedHighlighterModel);
                    } else if (mSelectedCircleMarkerModel != null) {
                        glmPictureDrawView.setSelectedCircleMarkerModel(mSelectedCircleMarkerModel);
                    }
                    final int selectedItemPos = savedInstanceState.getInt("SELECTED_MENU_ITEM_POSITION");
                    // The popover menu position is restored for every selection except
                    // highlighters.
                    if (glmPictureDrawView.getSelectedHighlighter() == null) {
                        popupLayerView.setMenuPopoverSelectedItemPosition(selectedItemPos);
                    }

                }

                final boolean showDetailsFragment;
                final boolean isDetailsFragmentInEditMode;

                // On tablets the details panel's edit mode and the typed name are restored, and
                // the panel is reopened without waiting for a tap when it was open.
                if (DeviceUtils.isTablet(this)) {
                    showDetailsFragment = savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN");
                    isDetailsFragmentInEditMode = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                    glmPictureDetailsFragment.setEditMode(isDetailsFragmentInEditMode);
                    String name = savedInstanceState.getString("PLAN_NAME");
                    glmPictureDetailsFragment.setEditPlanName(name, true);

                    if (showDetailsFragment) {
                        onShowOverview(true, true);
                    }
                }
            }

            // A fresh start begins with no tool; only a restored rotation keeps the mode rebuilt
            // above.
            if(!isOrientationChanged) {
                actionMode = PlanActionMode.None;

            }

            // Each pre-draw listener removes itself on first use and records the view's measured
            // size in the picture; the thermal view's listener writes the same two fields, and
            // createJpegImage crops to these values.
            draftView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    draftView.getViewTreeObserver().removeOnPreDrawListener(this);
                    PictureModel pictureModel = getPlan();
                    pictureModel.setDraftViewHeight(draftView.getMeasuredHeight());
                    pictureModel.setDraftViewWidth(draftView.getMeasuredWidth());

                    return true;
                }
            });
            glmPicureThermalView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    glmPicureThermalView.getViewTreeObserver().removeOnPreDrawListener(this);
                    PictureModel pictureModel = currentPictureModel;
                    pictureModel.setDraftViewHeight(glmPicureThermalView.getMeasuredHeight());
                    pictureModel.setDraftViewWidth(glmPicureThermalView.getMeasuredWidth());

                    return true;
                }
            });
            // With no picture image, no camera in progress and no picked path, the image pick
            // starts at once.
            if (null != getPlan()) {
                if (getPlan().getPathToPicture() == null && !cameraFlag && selectedPicturePath == null) {
                    createPlanImage();
                }

            }


            // The attach flag is restored before the note id is read again, so a note that was
            // already attached is not offered a second time.
            if (null != savedInstanceState) {
                isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");
                if(savedInstanceState.getBoolean("PDF_ALERT_OPEN")){
                    initializePDFExportDialog();
                }
            }

            if (!isNoteAttachedSuccessfully) {
                noteIdToBeAttached = projBundle.getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", null);
            }

            if (noteIdToBeAttached != null) {
                NoteModel noteByUnattachedId = null;

                if (currentProject != null && currentProject.getNote().size() > 0){
                    for (int i = 0; i < currentProject.getNote().size(); i++) {
                        if (currentProject.getNote().get(i).getIdentifier().equals(noteIdToBeAttached)) {
                            noteByUnattachedId = currentProject.getNote().get(i);
                        }
                    }
                }

                if (currentProject != null) {
                    if (currentProject.getTodo().size() > 0) {
                        for (int i = 0; i < currentProject.getTodo().size(); i++) {
                            if (currentProject.getTodo().get(i).getIdentifier().equals(noteIdToBeAttached)) {
                                noteByUnattachedId = currentProject.getTodo().get(i);
                            }
                        }

                    }
                }

                // A pending attachment opens the screen in Note mode with the feedback menu
                // highlighted and the matching note type set, ready for the user to pick a target.
                if(noteByUnattachedId != null) {
                    actionMode = PlanActionMode.Note;
                    menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                    menuHandler.setNoteType(noteByUnattachedId.getNoteType());
                    noteIdToBeAttached = projBundle.getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", null);
                }

            }

        }

    }

    /**
     * Syncs positions first so the popover is placed against the current translation, then selects
     * the note in both the draw view and the popup layer and shows its popover centred.
     */
    private void onNotePopop(String noteId) {
        onDragging();
        if (currentPictureModel != null) {
            glmPictureDrawView.selectNote(currentPictureModel.getNoteById(noteId));
            popupLayerView.setSelectedNote(currentPictureModel.getNoteById(noteId));
            popupLayerView.showPopoverAtCenterPoint(false, true);
        }
    }

    /**
     * The same storage permission check as in onResume decides whether the receivers were
     * registered, so they are unregistered only in that case.
     */
    @Override
    protected void onPause() {

        if (DeviceUtils.checkStoragePermission(this)) {
            if (progress != null) {
                progress.dismiss();
            }

            unregisterReceiver(mReceiverProcoreExport);
            unregisterReceiver(mReceiverPDF);
            unregisterReceiver(mReceiver);
            if (appSettings != null) {
                appSettings.removeOnSettingsChangedListener(this);
            }
            saveTitleText();
        }
        super.onPause();
    }

    /**
     * Leaving through the home button saves the picture and drops the picked path.
     */
    @Override
    public void onUserLeaveHint() {
        selectedPicturePath = null;
        savePlan();
        super.onUserLeaveHint();
    }

    /**
     * Sets up the details fragment (tablet), the action bar and the navigation title.
     *
     * @param savedInstanceState
     * @param view
     */
    public void setupUIViewElements(final Bundle savedInstanceState, final View view) {

        // On tablets the details fragment is put into its frame, given the current project and
        // picture, and left in edit mode for a newly created picture; phones only get the action
        // bar and title.
        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = findViewById(R.id.glm_picute_details_slide_in);

            glmPictureDetailsFragment = PictureDetailsFragment.newInstance();

            glmPictureDetailsFragment.setOnClickListener(this);

            getFragmentManager().beginTransaction().replace(R.id.glm_picture_details_frame, glmPictureDetailsFragment).commit();
            glmPictureDetailsFragment.setArguments(savedInstanceState);
            glmPictureDetailsFragment.setCurrentPlan(currentProject, currentPictureModel);
            glmPictureDetailsFragment.setIsPictureCreated(planCreatedFlag);
            glmPictureDetailsFragment.setEditMode(planCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(4);
            if(currentPictureModel!= null){
            if (!currentPictureModel.isThermalPicture()){
                setNavTitle(currentPictureModel.getName());
            }
            else{
                setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());
            }}

        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);

            if(currentPictureModel!= null){
            if (!currentPictureModel.isThermalPicture()){
                setNavTitle(currentPictureModel.getName());
            }
            else{
                setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());
            }}
            setActionBarMode(13);
        }

        // Runs once at the end so the buttons start in the state the current undo history allows.
        didChangeUndoStack();
    }

    /**
     * After the base class handles the connection, other parts of the app are informed through a
     * DEVICE_CONNECTED broadcast.
     */
    @Override
    public void onDeviceConnected(final MTBluetoothDevice device) {
        super.onDeviceConnected(device);
        sendBroadcast(new Intent("DEVICE_CONNECTED"));

    }

    /**
     * Disconnection is passed on the same way with DEVICE_DISCONNECTED.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        sendBroadcast(new Intent("DEVICE_DISCONNECTED"));

    }

    /**
     * Receivers are registered only with storage permission, mirroring onPause. The sketch
     * receiver is registered once per instance, and button states and the undo group listener are
     * set up again for the current picture.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DeviceUtils.checkStoragePermission(this)) {
            registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
            registerAppReceiver(mReceiver, new IntentFilter("SYNC_CONTAINER_RECEIVED"));
            registerAppReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
            updateSystemUiVisibility();
            if (null != getPlan()) {
                if (!sketchReceiverRegistered) {
                    registerAppReceiver(mSketchCreationReceiver, new IntentFilter("SKETCH_CREATE_OK"));
                    registerAppReceiver(mSketchCreationReceiver, new IntentFilter("SKETCH_CREATE_ERROR"));
                    sketchReceiverRegistered = true;
                }

                final UndoManager um = currentPictureModel.getUndoManager();
                final UndoManager noteUndo = currentPictureModel.getNoteUndoManager();
                menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canUndo() : um.canUndo());
                menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndo.canRedo() : um.canRedo());
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
                um.registerDidCloseUndoGroupNotification(this);
                glmPictureDrawView.invalidate();

            }

            // A note popover that stayed open while paused reloads its list so it shows current
            // data.
            if (popupLayerView != null && popupLayerView.getNotePopover() != null && popupLayerView.isNotePopupVisible()) {
                popupLayerView.getNotePopover().refreshNoteAdapter();

            }

            if (appSettings != null) {
                appSettings.addOnSettingsChangedListener(this);
            }

            // Coming back without a picture image and without a camera or pick in progress starts
            // the image pick again.
            if (null != getPlan()) {
                if (getPlan().getPathToPicture() == null && !cameraFlag && selectedPicturePath == null) {
                    createPlanImage();
                }

            }


        }
    }

    /**
     * Marks the camera as open and keeps the file returned by the base class, which
     * onActivityResult then uses as the capture target.
     */
    private void createPlanImage() {
        cameraOpen = true;
        mImageFile = createBackgroundImage();

    }

    /**
     * Every receiver in this class is registered through this helper, so the export restriction
     * applies on every API level.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The not-exported flag takes effect from API 33; from there on the receiver only gets
            // broadcasts sent from inside this app. Older versions ignore the flag, so there the
            // receiver requires the app's signature permission instead.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * The undo group listener is removed first. The picture is saved unless the instance is going
     * away for a rotation, and the sketch receiver is unregistered only when a picture exists,
     * which matches onResume registering it only in that case.
     */
    @Override
    protected void onDestroy() {

        if (null != currentPictureModel) {
            final UndoManager um = currentPictureModel.getUndoManager();
            um.removeDidCloseUndoGroupNotification(this);
            if (!isOrientationChanged) {
                savePlan();
            }

            unregisterReceiver(mSketchCreationReceiver);
        }

        super.onDestroy();
    }

    /**
     * Marks the whole project modified and saves it as a picture project.
     */
    private void createProject() {
        final IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        getCurrentProject().setModified(true);
        projectManager.savePictureProject(currentProject);
    }

    /**
     * The flags are cleared before the picture is deleted so focus and resume handling in the
     * closing activity do not show loading or start the camera again.
     */
    private void deletePlanAndExit() {
        isBackPressed = true;
        cameraFlag = false;
        planCreatedFlag = false;
        projectController.deletePictureModel(currentProject, currentPictureModel, false);
        finish();
    }

    /**
     * Passes the display rotation at the moment of the call, so the sketch knows how the device
     * was held.
     */
    private void createSketch(final String path) {
        this.createPictureSketch(getWindowManager().getDefaultDisplay().getRotation(), currentPictureModel, path);
    }

    /**
     * Opens the created PDF in a viewer when any app handles application/pdf, otherwise offers it
     * by mail. A PLAN_ID extra marks a single-picture export, which onActivityResult checks after
     * the viewer returns.
     */
    void handleShareFileCreated(Intent pdfIntent) {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        if (pdfIntent != null) {

            filePath = pdfIntent.getStringExtra("PDF_FILE_PATH");
            String mIdentifier = pdfIntent.getStringExtra("PLAN_ID");

            try {

                if (filePath == null) {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                } else {
                    File mPdffile = new File(filePath);
                    if (mPdffile.exists()) {
                        Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
                        pdfViewIntent.setType("application/pdf");
                        PackageManager pm = getPackageManager();

                        // if device support pdf to open
                        List<ResolveInfo> appsList = pm.queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        // On Android N and later the file uri needs a read grant for the viewer;
                        // request 10 brings the user back to onActivityResult.
                        if (appsList.size() > 0) {
                            pdfViewIntent.setDataAndType(FileUtils.getFileURI(mPdffile), "application/pdf");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            if (null != mIdentifier) {
                                mIsIndividualPicture = true;
                            }
                            startActivityForResult(pdfViewIntent, 10);
                        } else {
                            Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();

                            // The mail name is the project name, an underscore and the thermal
                            // name when set, else the picture name, for example "House_Kitchen".
                            String thermalPlanName = "";
                            if(currentPictureModel.isThermalPicture() && !currentPictureModel.getThermalName().isEmpty())
                                thermalPlanName = currentPictureModel.getThermalName();
                            else
                                thermalPlanName = currentPictureModel.getName();

                            if (null != mIdentifier) {
                                // Export single picture
                                exportPdfViaMail(filePath, this.currentProject.getName() + "_" + thermalPlanName);


                            } else {
                                // Export multiple pictures
                                exportPdfViaMail(filePath, this.currentProject.getName() + "_" + thermalPlanName);
                            }


                        }
                    }
                }

                // The language swapped out for the export is restored and the sticky broadcast
                // removed whichever branch ran.
                if (null != setLocale) {
                    appSettings.setLanguageKey(setLocale);
                }
                removeStickyBroadcast(pdfIntent);
            } catch (final ActivityNotFoundException anfe) {

                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", anfe);
            }

        }
    }

    /**
     * Camera flags are cleared first, for every request. Request 200 handles the captured or
     * picked image, 10 the return from the PDF viewer, 300 the OAuth login and 301 the folder
     * choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        cameraFlag = false;
        cameraOpen = false;

        if (requestCode == 200 && resultCode == RESULT_OK) {

            // The result counts as a camera capture written to the app file when there is no data,
            // when it has no action and no uri, or when its action is image capture or inline
            // data; anything else is taken as a gallery pick.
            boolean apkInternalData = true;

            if (data != null) {
                // camera results may come with or without data
                String action = data.getAction();
                if (action == null) {
                    apkInternalData = (data.getData() == null);
                } else {
                    apkInternalData = (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals("inline-data"));
                }
            }

            if (apkInternalData) {
                // Without a prepared file the capture falls back to plan.jpeg in the app data
                // folder, created when missing.
                if (mImageFile == null) {
                    File appCacheFolder = new File(FileUtils.getDataDir().toString());

                    if (!appCacheFolder.exists()) {
                        appCacheFolder.mkdir();
                    }
                    mImageFile = new File(appCacheFolder, "plan.jpeg");
                }

            } else {
                mImageFile = FileUtils.chooseImageFromGallery(this, data, "plan.jpeg");
            }
            // A usable path starts the sketch and records the capture rotation; otherwise an error
            // is shown and the empty picture is deleted.
            if (mImageFile != null && mImageFile.toString() != null && mImageFile.toString().length() > 0) {
                selectedPicturePath = mImageFile.toString();
                createSketch(mImageFile.toString());
                saveCapturedImageRotation(mImageFile.toString(), currentPictureModel);
            } else {
                showPictureImportErrorToast();
                deletePlanAndExit();
            }

        } else if (requestCode == 10 && resultCode == RESULT_CANCELED) {
            // Back from the viewer, the same PDF is offered by mail; the single-picture flag is
            // cleared after use.
            if (null != filePath && currentPictureModel != null) {
                String thermalPlanName = "";
                if(currentPictureModel.isThermalPicture() && !currentPictureModel.getThermalName().isEmpty())
                    thermalPlanName = PictureActivity.currentPictureModel.getThermalName();
                else
                    thermalPlanName = currentPictureModel.getName();

                if (mIsIndividualPicture) {
                    // Export single picture
                    exportPdfViaMail(filePath, this.currentProject.getName() + "_" + thermalPlanName);
                    mIsIndividualPicture = false;
                } else {
                    // Export multiple pictures
                    exportPdfViaMail(filePath, this.currentProject.getName() + "_" + thermalPlanName);
                }


            } else {

                Toast.makeText(this, getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 300) {
            // A successful login continues straight to choosing the target folder.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        } else if(requestCode == 301) {
            // The chosen folder's ids and names come back as extras, then the export chooser opens
            // so the user can pick PDF or JPEG.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                try {
                    targetFolder.put("companyId", data.getStringExtra("companyId"));
                    targetFolder.put("companyName", data.getStringExtra("companyName"));
                    targetFolder.put("projectId", data.getStringExtra("projectId"));
                    targetFolder.put("projectName", data.getStringExtra("projectName"));
                    targetFolder.put("folderId", data.getStringExtra("folderId"));
                    targetFolder.put("folderName", data.getStringExtra("folderName"));
                    onExportPlan();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        }
        // Any cancelled request while the picture still has no image deletes the picture and
        // closes, so an aborted first capture leaves no empty picture.
        if (resultCode == RESULT_CANCELED && null != currentPictureModel && currentPictureModel.getPathToPicture() == null) {
            deletePlanAndExit();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Accepts a folder only when the JSON holds companyId, projectId and folderId; the old folder
     * is cleared first, and a missing name key throws a JSONException that is caught and logged,
     * leaving the ids already copied.
     */
    @Override
    public void targetFolderSelectedEvent(String tagetFolder) {
        try {
            JSONObject jsonObject = new JSONObject(tagetFolder);
            if(jsonObject.has("companyId") && jsonObject.has("projectId") && jsonObject.has("folderId")){
                emptyJsonObject(targetFolder);
                targetFolder.put("companyId", jsonObject.get("companyId"));
                targetFolder.put("projectId", jsonObject.get("projectId"));
                targetFolder.put("folderId", jsonObject.get("folderId"));
                targetFolder.put("companyName", jsonObject.get("companyName"));
                targetFolder.put("projectName", jsonObject.get("projectName"));
                targetFolder.put("folderName", jsonObject.get("folderName"));
                onExportPlan();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first remaining key until none are left; keys() is asked for again after each
     * removal.
     */
    public void emptyJsonObject(JSONObject jsonObject){

        while (jsonObject.length() > 0) {
            jsonObject.remove(jsonObject.keys().next());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Static access to the current picture for the methods here and for other classes.
     */
    public static PictureModel getPlan() {
        return currentPictureModel;
    }

    public void setCurrentPlan(PictureModel pictureModel) {
        currentPictureModel = pictureModel;
    }

    /**
     * Finishes the activity right after the toast.
     */
    private void showPictureImportErrorToast() {
        Toast.makeText(this, R.string.import_picture_problem, Toast.LENGTH_LONG).show();
        finish();

    }

    /**
     * The toast appears only when a shape is selected; the inclination flag picks the hint to turn
     * the device instead of the invalid assignment message.
     */
    private void showMeasurementInvalidErrorToast(final boolean isInclinationMode) {
        //do not enter assignment when conditions do not match

        if (glmPictureDrawView != null) {
            if (glmPictureDrawView.isShapeSelected()) {
                if (isInclinationMode) {
                    Toast.makeText(this, R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.invalid_measurement_assignment, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Centres the draw view the same way as onWindowFocusChanged, then after 500 ms opens the
     * tablet details panel in edit mode; only when no tool is active.
     */
    public void showDetailsFragment(){
        final float drawViewCenterAdaptX = (getContainerWidth() - glmPictureDrawView.getWidth()) / -2.0f;
        final float drawViewCenterAdaptY = (getContainerHeight() - glmPictureDrawView.getHeight()) / -2.0f;
        glmPictureDrawView.setTranslation(1, drawViewCenterAdaptX, drawViewCenterAdaptY);
        if (getPlan() != null)
            getPlan().getContentOffset().set(-drawViewCenterAdaptX, -drawViewCenterAdaptY);

        if (actionMode == PlanActionMode.None) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((DeviceUtils.isTablet(PictureActivity.this))) {
                        glmPictureDetailsFragment.setEditMode(true);
                        menuHandler.setActionMode(PlanActionMode.None, true);
                    } else {
                        menuHandler.setActionMode(PlanActionMode.None, true);
                    }

                }
            }, 500);

        }
    }
    /**
     * Tablet-only, and a no-op when the panel already has the requested visibility. Hiding cancels
     * editing in the fragment and switches a None mode to Draw; showing closes the menus.
     */
    private void onShowOverview(final boolean show, final boolean animate) {
        if (DeviceUtils.isTablet(this)) {
            final View overlay = detailsSlideIn;
            if (show == (overlay.getVisibility() == View.VISIBLE)) {
                return;
            }

            if (!show) {
                glmPictureDetailsFragment.cancel();
                if (actionMode == PlanActionMode.None) {
                    menuHandler.setActionMode(PlanActionMode.Draw, true);
                }

            } else {
                menuHandler.closeAllMenus();

            }

            // The panel slides over 450 ms from -height to 0 when shown or from 0 to -height when
            // hidden; with a height of 600 it enters from 600 px above. It becomes visible at the
            // start of showing and gone at the end of hiding, so it stays visible throughout the
            // animation.
            if (animate) {
                int height = overlay.getMeasuredHeight();

                TranslateAnimation translation = new TranslateAnimation(0, 0, (show) ? -height : 0, (show) ? 0 : -height);
                translation.setDuration(450);
                translation.setFillAfter(false);
                translation.setFillEnabled(false);
                translation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (show) {
                            toolsHelpText.setVisibility(View.GONE);
                            toolsHelpIcon.setVisibility(View.GONE);
                            overlay.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (!show) {
                            toolsHelpText.setVisibility(View.VISIBLE);
                            toolsHelpIcon.setVisibility(View.VISIBLE);
                            overlay.setVisibility(View.GONE);
                        }

                    }
                });
                overlay.startAnimation(translation);

            } else {
                overlay.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            // The arrow turns to 180 degrees while the panel is open and back to 0 when closed.
            getIconNavArrow().animate().setDuration(450).rotation(show ? 180.0f : 0.0f);
        }
    }

    /**
     * Menus hide while the soft keyboard is open, and positions are resynced after it closes
     * because the visible area changes.
     */
    @Override
    protected void onSofKeyboardChanged(final boolean isKeyboardOpen) {
        showMenus(!isKeyboardOpen);
        super.onSofKeyboardChanged(isKeyboardOpen);

        if (!isKeyboardOpen) {
            onDragging();
        }
    }

    private void showMenus(final boolean show) {
        showViewAnimated(menuLeft, show);
        showViewAnimated(menuBottom, show);
        showViewAnimated(menuDraft, show);
    }

    /**
     * A tool change drops any pending note attachment and updates the help text and icon unless
     * menuId is 0. Every mode the menu handler derives from the id is pushed to the popup layer
     * and draw view, and every mode but Select clears the shape selection.
     */
    @Override
    public void onMenuSelected(final int menuId) {
        if (noteIdToBeAttached != null) {
            noteIdToBeAttached = null;
        }
        if (menuId != 0) {
            toolsHelpText.setText(returnCorrespondingHelpText(menuId));
            toolsHelpIcon.setImageResource(getImageForHelpText(menuId));
        }
        onShowOverview(false, true);
        if (glmPictureDrawView != null) {
            glmPictureDrawView.deselectNote();
            actionMode = menuHandler.getActionModeForId(menuId);
            if (actionMode != PlanActionMode.Select) {
                glmPictureDrawView.deselectObjectModels();
            }
            popupLayerView.setActionMode(actionMode);
            glmPictureDrawView.setActionMode(actionMode);
            measureMode = menuHandler.getMeasureModeForId(menuId);
            popupLayerView.setMeasureMode(measureMode);
            wallDrawMode = menuHandler.getWallDrawModeForId(menuId);
            noteType = menuHandler.getNoteTypeForId(menuId);
            glmPictureDrawView.setNoteType(noteType);
            glmPictureDrawView.setDisplayMode(DisplayMode.Drawing);
            glmPictureDrawView.setWallDrawMode(wallDrawMode);
            if (actionMode == PlanActionMode.Measure) {
                glmPictureDrawView.deselectNote();
            }
            if (actionMode == PlanActionMode.Select) {
                glmPictureDrawView.deselectNote();
            }
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

            }
            // A selected rectangle or, failing that, a circle marker is passed as the rectangle so
            // the shape stays in view above the popover.
            repositionShape(glmPictureDrawView.getSelectedWallLine(), (glmPictureDrawView.getSelectedWallRect() != null ? glmPictureDrawView.getSelectedWallRect() : glmPictureDrawView.getSelectedCircleRectModel()), glmPictureDrawView.getSelectedAngleModel(), glmPictureDrawView.getSelectedHighlighter());
        }

    }

    /**
     * Flips the tablet details panel and leaves its edit mode first.
     */
    public void toggleOverview(final boolean animate) {
        glmPictureDetailsFragment.setEditMode(false);
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
    }

    /**
     * Export and Procore export differ only in the flag set after the call, which later chooses
     * between sharing and uploading.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rename_glm_picture:
                editPlan();

                return true;
            case R.id.action_settings_glm_picture:
                startNextActivity(SettingsActivity.class);

                return true;
            case R.id.action_export:
                onExportPlan();
                uploadToProcore = false;
                return true;
            case R.id.action_export_to_procore:
                onExportPlanToProcore();
                uploadToProcore = true;
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chooser shows before the project check, so with no project it appears without click
     * handlers. Each choice closes the chooser and the keyboard after starting its export.
     */
    public void onExportPlan() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isAlertDialogOpen = false;
            }
        });
        View view = getLayoutInflater().inflate(R.layout.alertdialog_picture_export, null);
        alertDialog.setView(view);
        alertDialog.show();
        isAlertDialogOpen = true;
        LinearLayout pdf = (LinearLayout) view.findViewById(R.id.lyt_export_pdf);
        LinearLayout jpeg = (LinearLayout) view.findViewById(R.id.lyt_export_jpeg);
        if (currentProject == null) {
            return;
        } else {
            pdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportPdf(exportSettings);
                    isAlertDialogOpen = false;
                    alertDialog.dismiss();
                    closeSoftKeyboard();
                }
            });
            jpeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createJpegImage(getApplicationContext());
                    isAlertDialogOpen = false;
                    alertDialog.dismiss();
                    closeSoftKeyboard();
                }
            });
        }
    }

    /**
     * Renders the picture and its drawings into a JPEG in the public Pictures folder, then shares
     * or uploads it. Every path returns null, and the written file stays in the file field.
     * Nothing is drawn or saved when the picture image cannot be decoded.
     */
    public File createJpegImage(Context mContext) {

        progress = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);

        final ExportSettings exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        // Unless the user changed the export settings, the export uses the app's display unit.
        if (!exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }
        Path path = new Path();
        Matrix matrix = new Matrix();
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int[] availableSize = DeviceUtils.getAvailableSpaceForPicture(displayMetrics, mContext);
        int width = availableSize[0];
        int height = availableSize[1];
        // The picture bounds are computed into path before any drawing.
        currentPictureModel.calculatePictureBoundsAndPath(path, true);
        Bitmap planBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.drawColor(Color.WHITE);
        canvas.setBitmap(planBitmap);
        final Bitmap imageFromFilePath = BitmapFactory.decodeFile(getPlan().getPathToPicture());
        if (null != imageFromFilePath) {
            int bgWidth = imageFromFilePath.getWidth();
            int bgHeight = imageFromFilePath.getHeight();

            // fit the picture into the available space, centered
            final float scaleX = width / (float) bgWidth;
            // Fits and centres the picture: a 4000 x 3000 image in 1000 x 800 gives scales 0.25
            // and about 0.267, takes 0.25, draws 1000 x 750 at left 0 and top 25.
            final float scaleY = height / (float) bgHeight;
            final float scale = Math.min(scaleX, scaleY);
            float newWidth = scale * bgWidth;
            float newHeight = scale * bgHeight;
            float left = (width - newWidth) / 2f;
            float top = (height - newHeight) / 2f;

            RectF sourceRect = new RectF(left, top, left + newWidth, top + newHeight);

            canvas.save();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(imageFromFilePath, null, sourceRect, null);
            canvas.restore();
            path.transform(matrix);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setColor(0xFFFAE42A);
            if (DeviceUtils.isTablet(mContext)) {
                mPaint.setStrokeWidth(8.0f);
            } else {
                mPaint.setStrokeWidth(5.0f);
            }

            // An export-mode picture view draws the shapes, notes and measurements of the current
            // picture over the background on the same canvas.
            PictureBaseView pictureBaseView = new PictureBaseView(this);
            pictureBaseView.setPlan(currentPictureModel);
            pictureBaseView.setExportSettings(exportSettings);
            pictureBaseView.setDisplayMode(DisplayMode.Export);
            pictureBaseView.setJpegExport(true);
            pictureBaseView.setActionMode(PlanActionMode.Draw);
            pictureBaseView.setRotation(0);
            pictureBaseView.setPicturePdfExport(true);
            pictureBaseView.setDrawImageFlag(true);
            pictureBaseView.draw(canvas);

            Matrix m = new Matrix();
            String manufacturer = android.os.Build.MANUFACTURER;
            // The rotation comes from the EXIF orientation recorded at capture; -1 means none was
            // recorded, and the display rotation saved at creation is used instead. The
            // manufacturer string tested here gets its own rules, and other devices rotate by -90
            // only for landscape captures.
            if (currentPictureModel.getCapturedImageOrientationAngle() != -1) {
                if (manufacturer.equals("samsung")) {
                    int currentOrientation = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    if (DeviceUtils.isTablet(mContext)) {
                        // On tablets the rule depends on whether the display's natural orientation
                        // and its current rotation (1 or 3 are 90 and 270 degrees) disagree; then
                        // 270 and 90 EXIF rotations are undone, otherwise normal and 180 captures
                        // are turned.
                        if (!DeviceUtils.isLandscape(mContext) && (currentOrientation == 1 || currentOrientation == 3) || (DeviceUtils.isLandscape(mContext) && (currentOrientation == 0 || currentOrientation == 2))) {
                            if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                                m.postRotate(-90);
                            } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_90) {
                                m.postRotate(90);
                            }
                        } else {
                            if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                                m.postRotate(-90);
                            } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                                m.postRotate(90);
                            }
                        }
                    } else {
                        if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                            m.postRotate(-90);
                        } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                            m.postRotate(90);
                        }
                    }
                } else// others
                {
                    if (currentPictureModel.isImageOrientationTypeLandscape())
                        m.postRotate(-90);
                }
            } else {
                // Without EXIF data, a creation rotation of 3 turns by 90 and 1 by -90 for the
                // tested manufacturer, while other devices turn by -90 for either.
                if (manufacturer.equals("samsung")) {
                    if (currentPictureModel.getCreateRotationAngle() == 3) {
                        m.postRotate(90);
                    } else if (currentPictureModel.getCreateRotationAngle() == 1) {
                        m.postRotate(-90);
                    }
                } else// others
                {
                    if (currentPictureModel.getCreateRotationAngle() == 3 || currentPictureModel.getCreateRotationAngle() == 1)
                        m.postRotate(-90);
                }
            }
            Canvas canvas1 = new Canvas(planBitmap);

            // The saved image is cut to the smaller of the bitmap size and the measured draft view
            // size, e.g. a 1000 x 800 bitmap with a 900 x 850 view gives 900 x 800, and the
            // rotation matrix is applied while copying.
            Bitmap croppedBitmap = Bitmap.createBitmap(planBitmap, 0, 0, planBitmap.getWidth() < getPlan().getDraftViewWidth() ? planBitmap.getWidth() : getPlan().getDraftViewWidth(), planBitmap.getHeight() < getPlan().getDraftViewHeight() ? planBitmap.getHeight() : getPlan().getDraftViewHeight(), m, true);

            canvas1.drawBitmap(croppedBitmap, null, sourceRect, new Paint());

            try {
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File myDir = new File(root, getResources().getString(R.string.app_name));

                if (!myDir.exists()) {
                    myDir.mkdirs();
                }
                // A random UUID in the file name keeps repeated exports of the same picture from
                // overwriting each other.
                file = new File(myDir, currentProject.getName() + "_" + getPlan().getName() + UUID.randomUUID().toString() + ".jpeg");

                FileOutputStream outputStream = new FileOutputStream(file);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

                outputStream.flush();
                outputStream.close();

                // On KitKat and later the media scanner is asked for the single file so it appears
                // in galleries.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + file)));
                }
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
                return null;
            }
            ArrayList<Uri> listForJPGShare = new ArrayList<>();
            file = new File(file.getPath());
            listForJPGShare.add(FileUtils.getFileURI(file));

            // The Procore flag decides whether the file goes to the upload service or to the share
            // sheet.
            if (uploadToProcore) {
                exportAsJpegToProcore(file.getPath());
                return null;
            }else{
                exportAsJpeg(listForJPGShare, currentProject.getName() + "_" + getPlan().getName());
            }

        }

        return null;
    }

    /**
     * Uploads a JPEG together with the original picture path under the picture name with spaces
     * replaced by underscores. The flag is reset only when the file exists, and the progress
     * dialog waits for the upload result receiver.
     */
    protected void exportAsJpegToProcore(String path) {

        progress = ProgressDialog.show(this, "", "Uploading to Procore", true);
        if (path != null) {
            if (new File(path).exists()) {

                String fileName = getPlan().getName().replace(' ', '_');
                UploadToVendorProcore.startActionUpload(getApplicationContext(), fileName, path, currentPictureModel.getPathToPicture(), "JPEG",targetFolder);
                uploadToProcore = false;

            }
        } else {
            Toast.makeText(this, "Unable to export image", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The export dialog reports whether it is open so onSaveInstanceState can store it.
     */
    @Override
    public void onDialogDismiss(boolean isDialogOpen) {
        isPDFDialogOpen = isDialogOpen;
    }

    /**
     * Shows the rename dialog for the current project and picture.
     */
    public void editPlan() {

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        PicturesDialogFragment editNamePictureDialogFragment = PicturesDialogFragment.newInstance(this, false);
        editNamePictureDialogFragment.setCurrentPlan(currentProject, currentPictureModel);
        editNamePictureDialogFragment.show(fragmentTransaction, "pictureDialog");
    }

    /**
     * Same actions as onOptionsItemSelected for the same ids.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rename_glm_picture:
                editPlan();
                return true;
            case R.id.action_export:
                onExportPlan();
                uploadToProcore = false;
                return true;
            case R.id.action_settings_glm_picture:
                startNextActivity(SettingsActivity.class);
                return true;
            case R.id.action_export_to_procore:
                onExportPlanToProcore();
                uploadToProcore = true;
                return true;
            default:
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Login and refresh-token states both open the OAuth activity under request 300; an
     * authenticated state goes straight to folder selection, and any other state does nothing.
     */
    private void onExportPlanToProcore() {
        String authenticationState = ProcoreOAuthUtil.getPrcoreAuthenticationState(PictureActivity.this);

        if (authenticationState.equals("procore_auth_login")) {
            //If not logged in show login page
            startOAuth2ProcoreActivity();
            return;
        }
        else if (authenticationState.equals("procore_auth_refresh_token")) {
            //if access token expired, refresh the token
            startOAuth2ProcoreActivity();
            return;
        }
        else if (authenticationState.equals("procore_auth_authenticated")) {
            //If everything good select the target folder
            selectProcoreTargetFolder();
            return;
        }
    }

    /**
     * Tablets pick the folder in a dialog fragment that reports back through
     * targetFolderSelectedEvent; phones use an activity under request 301.
     */
    private void selectProcoreTargetFolder() {

        if(DeviceUtils.isTablet(getApplicationContext())){
            procoreTargetFolderFragment = ProcoreTargetFolderFragment.newInstance(PictureActivity.this, "Procore-target-folder");
            procoreTargetFolderFragment.setProcoreTargetFolderDismissListner(this);
            String currentTag = ExportDialogFragment.class.getName();
            procoreTargetFolderFragment.show(getFragmentManager(), currentTag);
        }else{
            Intent in = new Intent(this, ProcoreTargetFolderActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(in, 301);
        }
    }

    private void startOAuth2ProcoreActivity() {
        Intent in = new Intent(this, OAuth2ProcoreActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(in, 300);
    }

    /**
     * Back from the action bar runs the full onBackPressed save and result logic before finishing.
     */
    @Override
    public void onActionBarItemClick(final View view) {
        switch (view.getId()) {
            case R.id.text_nav_back:
                onBackPressed();
                finish();
                break;
            case R.id.icon_nav_menu:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.btn_nav_share:
                onExportPlan();
                uploadToProcore = false;
                break;
            case R.id.btn_nav_share_procore:
                onExportPlanToProcore();
                uploadToProcore = true;
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                if (DeviceUtils.isTablet(this))
                    glmPictureDetailsFragment.setDetailsEditMode(false);
                break;
        }
        super.onActionBarItemClick(view);
    }

    /**
     * Phones only: each of the first four items gets six leading spaces, and an ImageSpan replaces
     * the first one so the icon sits before the title. The order of share and Procore items in the
     * menu resource has to match these indexes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_picture, menu);
            MenuItem menuitem = menu.getItem(0);
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_menu_more_edit);
            String buttonTitle = "      " + menuitem.getTitle();
            SpannableString spannableString = new SpannableString(buttonTitle);
            spannableString.setSpan(imageSpan, 0, 1, 0);
            menuitem.setTitle(spannableString);

            MenuItem menuItem = menu.getItem(1);
            ImageSpan imageSpan1 = new ImageSpan(this, R.drawable.ic_popover_settings);
            String buttonTitle1 = "      " + menuItem.getTitle();
            SpannableString spannableString1 = new SpannableString(buttonTitle1);
            spannableString1.setSpan(imageSpan1, 0, 1, 0);
            menuItem.setTitle(spannableString1);

            MenuItem shareMenuItem = menu.getItem(2);
            ImageSpan shareimageSpan = new ImageSpan(this, R.drawable.ic_nav_share);
            shareimageSpan.getDrawable().setAlpha(255);
            String shareButton = "      " + shareMenuItem.getTitle();
            SpannableString spannableStringshare = new SpannableString(shareButton);
            spannableStringshare.setSpan(shareimageSpan, 0, 1, 0);
            shareMenuItem.setTitle(spannableStringshare);

            MenuItem shareMenuPro = menu.getItem(3);
            ImageSpan procoreMenuExport = new ImageSpan(this, R.drawable.ic_menu_procore_export);
            procoreMenuExport.getDrawable().setAlpha(255);
            String shareButtonProcore = "      " + shareMenuPro.getTitle();
            SpannableString spannableStringshareprocore = new SpannableString(shareButtonProcore);
            spannableStringshareprocore.setSpan(procoreMenuExport, 0, 1, 0);
            shareMenuPro.setTitle(spannableStringshareprocore);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }

    }
    /**
     * A line selection moves the line into view above its popover and refreshes the delete button.
     */
    @Override
    public void onSelectedWallLineChanged(WallLineModel selectedLineModel) {
        if(popupLayerView != null) {
            popupLayerView.setSelectedWallLine(selectedLineModel);
            repositionShape(selectedLineModel, null, null, null);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
        }
    }

    /**
     * On phones in portrait mode, zooms and moves the selected shape into the space above the visible popover.
     */
    private void repositionShape(WallLineModel mSelectedWallLine, WallRectModel mSelectedRectModel, WallDrawAngleModel mSelectedAngleModel, HighlighterModel mSelectedHighlighter) {
        // Only portrait phones reposition; the free height is the screen height minus the action
        // bar and popover, halved, and the size of the shape's extent is fed to scaleTheShape.
        boolean repositionedTheShape = false;
        if (!DeviceUtils.isLandscape(this) && !DeviceUtils.isTablet(this)) {
            float currentScale = currentPictureModel.getZoomScale();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            CGPoint centerPoint = null;
            if (popupLayerView != null && popupLayerView.getSelectedPopover() != null && popupLayerView.getSelectedPopover().isVisible()) {
                float thresholdTargetHeight = ((size.y - (getResources().getDimension(R.dimen.action_bar_height)) - (popupLayerView.getSelectedPopover() == null ? 0 : popupLayerView.getSelectedPopover().getViewHeight())) / 2);

                // Lines use their length, highlighters their bounds height, rectangles their
                // longest side and angles their longer arm; each also provides the centre point
                // that is moved.
                if (mSelectedWallLine != null && mSelectedWallLine.isSelected()) {
                    repositionedTheShape = true;
                    CGPoint point1 = mSelectedWallLine.getStartPoint().getPosition();
                    CGPoint point2 = mSelectedWallLine.getEndPoint().getPosition();

                    double distance = Screen.getDistance(point1, point2);
                    currentScale = scaleTheShape(thresholdTargetHeight, currentPictureModel.getZoomScale(), distance, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerPoint = Screen.getLineMidpoint(point1, point2);

                } else if (mSelectedHighlighter != null && mSelectedHighlighter.isSelected()) {
                    repositionedTheShape = true;

                    currentScale = scaleTheShape(thresholdTargetHeight, currentScale, mSelectedHighlighter.getHighlighterBounds().height(), glmPictureDrawView, currentPictureModel.getZoomScale());

                    centerPoint = Screen.getHighlighterMidPoint(mSelectedHighlighter);

                } else if (mSelectedRectModel != null && mSelectedRectModel.isSelected()) {
                    repositionedTheShape = true;
                    // Get Length
                    double length1 = MathUtils.DistanceBetweenPoints(mSelectedRectModel.getPoint1().getPosition(), mSelectedRectModel.getPoint2().getPosition());
                    double length2 = MathUtils.DistanceBetweenPoints(mSelectedRectModel.getPoint2().getPosition(), mSelectedRectModel.getPoint3().getPosition());
                    double length3 = MathUtils.DistanceBetweenPoints(mSelectedRectModel.getPoint3().getPosition(), mSelectedRectModel.getPoint4().getPosition());
                    double length4 = MathUtils.DistanceBetweenPoints(mSelectedRectModel.getPoint4().getPosition(), mSelectedRectModel.getPoint1().getPosition());
                    double maxLength = Math.max(Math.max(Math.max(length1, length2), length3), length4);
                    currentScale = scaleTheShape(thresholdTargetHeight, currentScale, maxLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerPoint = Screen.getRectangleMidPoint(mSelectedRectModel.getPoint1(), mSelectedRectModel.getPoint2(), mSelectedRectModel.getPoint3(), mSelectedRectModel.getPoint4());

                } else if (mSelectedAngleModel != null && mSelectedAngleModel.isSelected()) {
                    repositionedTheShape = true;
                    // Get Length
                    double length1 = MathUtils.DistanceBetweenPoints(mSelectedAngleModel.getPoint1().getPosition(), mSelectedAngleModel.getPoint2().getPosition());
                    double length2 = MathUtils.DistanceBetweenPoints(mSelectedAngleModel.getPoint2().getPosition(), mSelectedAngleModel.getPoint3().getPosition());
                    double maxLength = Math.max(length1, length2);
                    currentScale = scaleTheShape(thresholdTargetHeight, currentScale, maxLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerPoint = Screen.getAngleMidPoint(mSelectedAngleModel.getPoint1(), mSelectedAngleModel.getPoint2(), mSelectedAngleModel.getPoint3());
                }

            } else {
                // Without a visible popover the maximum height offset is reset and the current
                // zoom and translation are applied again.
                glmPictureDrawView.setMaxHeightOffset(0);
                glmPictureDrawView.setTranslation(currentScale, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
                setDraftViewTranslation(currentScale, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
            }

            // The selected shape's centre is mapped through the screen matrix and placed at half
            // the screen width and half the free height. With a 1920 px screen, a 168 px action
            // bar and a 600 px popover, the target y is 576 and translateY is 576 minus the mapped
            // y times the scale.
            if (repositionedTheShape && centerPoint != null) {
                if (popupLayerView != null && popupLayerView.getSelectedPopover() != null) {
                    glmPictureDrawView.setMaxHeightOffset(popupLayerView.getSelectedPopover().getViewHeight());

                }

                float pts[] = new float[]{centerPoint.x, centerPoint.y};
                glmPictureDrawView.getScreenMatrix().mapPoints(pts);
                // Get Center

                float standardWidth = size.x / 2;
                float standardHeight = ((size.y - (getResources().getDimension(R.dimen.action_bar_height)) - (popupLayerView.getSelectedPopover() != null ? popupLayerView.getSelectedPopover().getViewHeight() : 0)) / 2);

                float translateX = standardWidth - (pts[0] * currentScale);
                float translateY = standardHeight - (pts[1] * currentScale);

                glmPictureDrawView.setTranslation(currentScale, translateX, translateY);
                setDraftViewTranslation(currentScale, translateX, translateY);
                glmPictureDrawView.invalidate();
            }
        }
    }

    /**
     * Stores dialog, camera, measurement and menu state, the selected note or shape id and tablet
     * details state. Only one WALL_SELECTED_ID survives, since each later shape kind overwrites
     * it, and selected shapes are deselected after their id is stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != currentPictureModel) {
            outState.putBoolean("isAlertDialogOpen",isAlertDialogOpen);
            outState.putBoolean("camera_open", cameraOpen);
            outState.putBoolean("IS_SEND_COMMAND", glmPictureDrawView.getIsSendCommand());
            outState.putInt("MEASUREMENT_TYPE", glmPictureDrawView.getPreviousMeasurementMode());
            selectedToolId = menuHandler.getHighlightedMenu();
            activeIcon = menuHandler.getHighlightedMenu();
            activeTool = menuHandler.getHighlightedTool(activeIcon);

            tool = menuHandler.getIntValueForActionMode(menuHandler.getPlanActionMode());

            isToolbarOpen = menuHandler.getToolBarOpen();

            // Pending note text is committed before the state is stored.
            saveNoteTextWithoutSpace();
            outState.putInt("SELECTED_ID", selectedToolId);
            outState.putInt("ACTIVE_ICON", activeIcon);
            outState.putInt("ACTIVE_TOOL", activeTool);
            outState.putInt("TOOL", tool);
            outState.putBoolean("TOOLBAR_OPEN", isToolbarOpen);
            final NoteModel note = glmPictureDrawView.getSelectedNote();

            if (note != null) {
                outState.putString("NOTE_POP_UP_OPEN", glmPictureDrawView.getSelectedNote().getIdentifier());
            }

            if (selectedPicturePath != null && mImageFile != null && mImageFile.toString() != null) {
                selectedPicturePath = mImageFile.toString();
                outState.putString("PICTURE_PATH", selectedPicturePath);
            }
            // Outside a camera session the key is written as true for the new instance, while this
            // instance's own flag is cleared so its onDestroy still saves the picture.
            if (!cameraFlag) {
                isOrientationChanged = false;
                outState.putBoolean("ORIENTATION_CHANGE", true);
            }

            if (null != PictureActivity.currentPictureModel) {
                if (DeviceUtils.isTablet(this)) {
                    outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE ? true : false);
                    outState.putBoolean("DETAILS_FRAGMENT", glmPictureDetailsFragment.getDetailsMode());
                    outState.putString("PLAN_NAME", glmPictureDetailsFragment.getPlanName());
                    if (!cameraFlag) {
                        outState.putBoolean("DETAILS_FRAGMENT", glmPictureDetailsFragment.getDetailsMode());

                    }
                    // On tablets the name typed in the details panel is written into the picture
                    // before recreation.
                    PictureActivity.currentPictureModel.setName(glmPictureDetailsFragment.getEditText(R.id.plan_name_edit_text));


                }
                outState.putInt("SELECTED_MENU_ITEM_POSITION", popupLayerView.getMenuItemPosition());

                if (glmPictureDrawView.getSelectedWallLine() != null) {

                    outState.putString("WALL_SELECTED_ID", glmPictureDrawView.getSelectedWallLine().getIdentifier());

                    final WallLineModel lineFromModel = currentPictureModel.getWallLineById(glmPictureDrawView.getSelectedWallLine().getIdentifier());
                    if (lineFromModel != null) {
                        glmPictureDrawView.deselectWallLines();
                    }
                }

                if (glmPictureDrawView.getSelectedHighlighter() != null) {
                    outState.putString("WALL_SELECTED_ID", glmPictureDrawView.getSelectedHighlighter().getIdentifier());
                    final HighlighterModel highlighterFromModel = currentPictureModel.getHighlighterById(glmPictureDrawView.getSelectedHighlighter().getIdentifier());
                    if (highlighterFromModel != null) {
                        glmPictureDrawView.deselectHighlighters();
                    }

                }

                if (glmPictureDrawView.getSelectedWallRect() != null) {
                    outState.putString("WALL_SELECTED_ID", glmPictureDrawView.getSelectedWallRect().getIdentifier());
                    final WallRectModel rectFromModel = currentPictureModel.getWallRectById(glmPictureDrawView.getSelectedWallRect().getIdentifier());
                    if (rectFromModel != null) {
                        glmPictureDrawView.deselectWallRect();
                    }

                }

                if (glmPictureDrawView.getSelectedCircleRectModel() != null) {
                    outState.putString("WALL_SELECTED_ID", glmPictureDrawView.getSelectedCircleRectModel().getIdentifier());
                    final WallRectModel mCircularMarkerFromModel = currentPictureModel.getCircleMarkerById(glmPictureDrawView.getSelectedCircleRectModel().getIdentifier());
                    if (mCircularMarkerFromModel != null) {
                        glmPictureDrawView.deselectCirlceMarker();
                    }

                }

                if (glmPictureDrawView.getSelectedAngleModel() != null) {
                    outState.putString("WALL_SELECTED_ID", glmPictureDrawView.getSelectedAngleModel().getIdentifier());
                    final WallDrawAngleModel angleFromModel = currentPictureModel.getWallAngleById(glmPictureDrawView.getSelectedAngleModel().getIdentifier());
                    if (angleFromModel != null) {
                        glmPictureDrawView.deselectWallAngle();
                    }
                }
                outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);
                if(exportPDFChooserDialog != null && exportPDFChooserDialog.isVisible()){
                    exportPDFChooserDialog.store();
                }
                outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS",isNoteAttachedSuccessfully);
                outState.putBoolean("KEY_NOTE_MODIFIED",noteChanged);
            }
        }
    }

    /**
     * Empty or whitespace-only text is ignored; otherwise the note's first text box element
     * receives the text when the note has one.
     */
    public void onEditNote(String mIdentifier, String mText) {
        if (mText != null && mText.trim().length() > 0) {
            NoteModel note = getPlan().getNoteById(mIdentifier);
            if (note != null && note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty() && note.getNoteTextBoxElements().get(0) != null)
                note.getNoteTextBoxElements().get(0).setText(mText);
        }
        closeSoftKeyboard();

        glmPictureDrawView.invalidate();
    }

    /**
     * Deletes only when the id belongs to the note that is currently selected, since the check is
     * by reference.
     */
    public void onDeleteNote(String mIdentifier) {
        final NoteModel note = getPlan().getNoteById(mIdentifier);

        if (glmPictureDrawView.getSelectedNote() != null && note == glmPictureDrawView.getSelectedNote()) {
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            getPlan().removeNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if( null != openedNoteId &&  deletedNoteId.equals(openedNoteId)){
                isNoteDeletedSuccessfully = true;
            }
        }
    }

    /**
     * Same check as onDeleteNote, but removes the note as an empty text note and refreshes the
     * delete button.
     */
    public void onDeleteEmptyNote(String mIdentifier) {

        final NoteModel note = getPlan().getNoteById(mIdentifier);

        if (glmPictureDrawView.getSelectedNote() != null && note == glmPictureDrawView.getSelectedNote()) {
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            getPlan().removeTextNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

            }
        }

    }

    @Override
    public void onSelectedNoteChanged(final NoteModel mNoteModelForTextBox, NoteModel note) {

        if (note != null && mNoteModelForTextBox != note) {
            PictureModel currentPictureModel = PictureActivity.currentPictureModel;
            if (currentPictureModel != null) {
                currentPictureModel.getNoteUndoManager().removeAllActions();
            }
        }
        if (mNoteModelForTextBox != null && mNoteModelForTextBox.getNoteElements() != null && mNoteModelForTextBox.getNoteElements().get(0) != null && PictureActivity.currentPictureModel != null) {
            NoteElementModel noteElementModel = mNoteModelForTextBox.getNoteElements().get(0);

            noteElementModel.setNoteElementUndoManager(PictureActivity.currentPictureModel.getNoteUndoManager());
        } else if (mNoteModelForTextBox != null && PictureActivity.currentPictureModel != null) {
            mNoteModelForTextBox.setTodoListener(this);
            mNoteModelForTextBox.setToDoUndoManager(PictureActivity.currentPictureModel.getNoteUndoManager());

        }

        // Copy the unattached project note or todo into the selected note
        NoteModel noteByUnattachedId = null;

        if (noteIdToBeAttached != null) {
            if (currentProject != null && currentProject.getNote().size() > 0){
                for (int i = 0; i < currentProject.getNote().size(); i++) {
                    if (currentProject.getNote().get(i).getIdentifier().equals(noteIdToBeAttached)) {
                        noteByUnattachedId = currentProject.getNote().get(i);
                    }
                }
            }

            if (currentProject != null) {
                if (currentProject.getTodo().size() > 0) {
                    for (int i = 0; i < currentProject.getTodo().size(); i++) {
                        if (currentProject.getTodo().get(i).getIdentifier().equals(noteIdToBeAttached)) {
                            noteByUnattachedId = currentProject.getTodo().get(i);
                        }
                    }

                }
            }


            if (noteByUnattachedId != null) {
                if (noteByUnattachedId.getNoteType() == NoteType.Text) {
                    if (noteByUnattachedId != null) {
                        mNoteModelForTextBox.resetNoteElements();
                        final UndoManager manager = mNoteModelForTextBox.getUndoManager();
                        manager.beginUndoGrouping();

                        // Elements with images are saved again into the target note's images
                        // folder before being added.
                        for (NoteElementModel elementModel : noteByUnattachedId.getNoteElements()) {
                            if (elementModel != null) {
                                if (elementModel.hasImage()) {
                                    elementModel.setImage(this, mNoteModelForTextBox.getImagesFolder(), elementModel.getImageFile().getPath());
                                }

                            }
                            mNoteModelForTextBox.addNoteElement(elementModel);
                        }
                        mNoteModelForTextBox.setName(noteByUnattachedId.getName());
                        final IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);

                        currentProject.getNoteById(noteIdToBeAttached).setUndoManager(getPlan().getUndoManager());
                        projectManager.deleteUnattachedNote(currentProject, currentProject.getNoteById(noteIdToBeAttached));
                        manager.endUndoGrouping();


                        // The target note's id is kept so onBackPressed can return it to the
                        // caller.
                        newGeneratedId = mNoteModelForTextBox.getIdentifier();
                        isNoteAttachedSuccessfully = true;
                    }
                } else {
                    if (noteByUnattachedId != null) {
                        final UndoManager manager = mNoteModelForTextBox.getUndoManager();
                        manager.beginUndoGrouping();

                        for (NoteTodoModel todoModel : noteByUnattachedId.getTodos()) {
                            mNoteModelForTextBox.addTodo(todoModel);
                        }
                        mNoteModelForTextBox.setName(noteByUnattachedId.getName());
                        final IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
                        currentProject.getTodoById(noteIdToBeAttached).setToDoUndoManager(mNoteModelForTextBox.getUndoManager());
                        projectManager.deleteTodo(currentProject, currentProject.getTodoById(noteIdToBeAttached));
                        manager.endUndoGrouping();
                        newGeneratedId = mNoteModelForTextBox.getIdentifier();
                        isNoteAttachedSuccessfully = true;

                    }
                }
            }
        }

        // Text-box notes open the text dialog once, unless one with the same tag is already shown;
        // other note types go to the popup layer after pending text is committed and the keyboard
        // closed.
        if (mNoteModelForTextBox != null && mNoteModelForTextBox.getNoteType().equals(NoteType.TextBox)) {

            this.noteModelForTextBox = mNoteModelForTextBox;

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            final Fragment dialogPrev = getFragmentManager().findFragmentByTag("noteDialog");
            popupLayerView.setSelectedNote(null);

            if (dialogPrev == null && showNoteDialog) {
                Bundle bundle = new Bundle();
                noteDialog = TextNoteDialogFragment.newInstance(this);
                bundle.putString("mEmptyIdentifier", mNoteModelForTextBox.getIdentifier());
                bundle.putString("ACTIVITY_NAME", "PICTURE_ACTIVITY");
                if (mNoteModelForTextBox.getNoteTextBoxElements() != null && !mNoteModelForTextBox.getNoteTextBoxElements().isEmpty()
                        && mNoteModelForTextBox.getNoteTextBoxElements().get(0) != null) {
                    bundle.putString("noteId", mNoteModelForTextBox.getIdentifier());
                    bundle.putString("textBox", mNoteModelForTextBox.getNoteTextBoxElements().get(0).getText());
                }
                noteDialog.setArguments(bundle);
                noteDialog.show(ft, "noteDialog");
                showNoteDialog = false;
            }


        } else {
            if (null != popupLayerView) {
                saveNoteTextWithoutSpace();
                closeSoftKeyboard();
                popupLayerView.hideNotePopups();
                popupLayerView.setSelectedNote(mNoteModelForTextBox);
            }
        }

        if (null != menuDeleteButton) {
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

        }
    }

    /**
     * Closing the text dialog also ends the note selection in the draw view.
     */
    public void onTexNoteDialogDismiss() {
        if (glmPictureDrawView.getSelectedNote() != null)
            glmPictureDrawView.deselectNote();
    }

    /**
     * Ignored while a rotation is restored so the restored tool is not replaced.
     */
    @Override
    public void setPlanActionMode(PlanActionMode planActionMode) {
        if (menuHandler != null && !isOrientationChanged) {
            menuHandler.setActionMode(planActionMode, isOpen);
        }
    }

    /**
     * Unlike setPlanActionMode this always reaches the menu handler.
     */
    @Override
    public void setActionMode(PlanActionMode planActionMode) {
        if (menuHandler != null) {
            menuHandler.setActionMode(planActionMode, isOpen);
        }
    }

    @Override
    public void onColorChanged(int selectedColor) {
        glmPictureDrawView.invalidate();
    }

    @Override
    public void onSelectedWallRectChanged(WallRectModel selectedRectModel) {
        onSelectedRectModelChanged(selectedRectModel);
    }

    /**
     * Adds text only to the text-box note the dialog was opened for: the empty note is saved into
     * the picture first, then a text box element is added and the note marked modified.
     */
    public void onCreateNote(String mIdentifier, String mText) {
        if (null != currentPictureModel) {
            if (mText != null && mText.trim().length() > 0) {
                if (noteModelForTextBox.getIdentifier().equals(mIdentifier)) {
                    NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(mText, currentPictureModel.getUndoManager());
                    getPlan().saveEmptyNote(noteModelForTextBox);
                    noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
                    noteModelForTextBox.setModified(true);
                }
            }
        }
        closeSoftKeyboard();
        glmPictureDrawView.invalidate();
    }

    @Override
    public void onSelectedCircleMarkerChanged(WallRectModel selectedRectModel) {
        onSelectedRectModelChanged(selectedRectModel);
    }

    /**
     * Selecting a highlighter clears line, rectangle and circle marker selections, moves it into
     * view and refreshes the delete button.
     */
    @Override
    public void onSelectedHighlighterChanged(HighlighterModel selectedHighlighterModel) {
        glmPictureDrawView.deselectWallLines();
        glmPictureDrawView.deselectWallRect();
        glmPictureDrawView.deselectCirlceMarker();
        if(popupLayerView != null) {
            popupLayerView.setSelectedHighlighter(selectedHighlighterModel);
            repositionShape(null, null, null, selectedHighlighterModel);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
        }
    }

    /**
     * Rectangles and circle markers share one model type, so isCircular decides which other kind
     * of selection to clear; lines and highlighters are always cleared.
     */
    private void onSelectedRectModelChanged(WallRectModel selectedRectModel) {

        glmPictureDrawView.deselectWallLines();
        glmPictureDrawView.deselectHighlighters();
        if (null != selectedRectModel && selectedRectModel.isCircular())
            glmPictureDrawView.deselectWallRect();
        else
            glmPictureDrawView.deselectCirlceMarker();

        if (popupLayerView != null) {
            popupLayerView.setSelectedWallRect(selectedRectModel);
            repositionShape(null, selectedRectModel, null, null);
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            }
        }
    }

    /**
     * The view update runs on the UI thread, while the base class handles the result on the
     * calling thread.
     */
    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement measurement, boolean restore) {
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

    /**
     * Distance results fill the selected line or the touched side of the selected angle, area
     * results the selected rectangle, and angle results the selected angle at a point; anything
     * else gets an error toast when a shape is selected. The picture is saved after every
     * measurement.
     */
    protected void onMeasurement(DistanceMeasurement measurement) {
        if (measurement.getResultType() == 1 || measurement.getResultType() == 7 || measurement.getResultType() == 8
                || measurement.getResultType() == 9 || measurement.getResultType() == 6 || measurement.getResultType() == 14) { // distance measurement

            // A distance of 2.345 is stored as 2345.
            float currentMeasure = measurement.getResultValue() * 1000; // value is in meter. multiply 1000 to convert into millimeter.

            if (glmPictureDrawView.getSelectedWallLine() != null) { // for line distance measurement.

                glmPictureDrawView.getSelectedWallLine().setMeasureLength1(currentMeasure, measurement);
                popupLayerView.setSelectedWallLine(glmPictureDrawView.getSelectedWallLine());
                popupLayerView.setMeasureValue(currentMeasure);
                glmPictureDrawView.getSelectedWallLine().setMeasurementType(measurement.getResultType());
            } else if (glmPictureDrawView.getSelectedAngleModel() != null) { // for Angle measurement
                if (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) {
                    glmPictureDrawView.getSelectedAngleModel().setMeasureLength1(currentMeasure, measurement);
                } else if (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                    glmPictureDrawView.getSelectedAngleModel().setMeasureLength2(currentMeasure, measurement);
                } else {
                    // do not enter assignment when conditions do not match
                    showMeasurementInvalidErrorToast(false);
                }
                popupLayerView.setSelectedWallAngle(glmPictureDrawView.getSelectedAngleModel());
            } else {
                // do not enter assignment when conditions do not match
                showMeasurementInvalidErrorToast(false);
            }
        } else if (measurement.getResultType() == 2 || measurement.getResultType() == 10 || measurement.getResultType() == 3) { // Area measurement

            if (glmPictureDrawView.getSelectedWallRect() != null) {
                // Types 2 and 10 are used as they are, other area types multiplied by 1000; the
                // value is then multiplied by a million, so 1.5 of type 2 becomes 1,500,000 and
                // 0.002 of type 3 becomes 2,000,000.
                float resultAreaInmm2 = 0;
                if ((measurement.getResultType() != 2) && (measurement.getResultType() != 10))
                    resultAreaInmm2 = (measurement.getResultValue().floatValue() * 1000);
                else
                    resultAreaInmm2 = (measurement.getResultValue().floatValue());
                resultAreaInmm2 = resultAreaInmm2 * 1000 * 1000;
                // A separate measurement holds the converted value, while the original is kept
                // beside it.
                DistanceMeasurement distanceMeasurement = new DistanceMeasurement();
                distanceMeasurement.setResultValue(resultAreaInmm2);
                distanceMeasurement.setResultType(measurement.getResultType());
                distanceMeasurement.setResultManual(false);
                glmPictureDrawView.getSelectedWallRect().setResultMeasurement(distanceMeasurement, measurement, resultAreaInmm2, false);
                glmPictureDrawView.getSelectedWallRect().setMeasureLength1(resultAreaInmm2);
                glmPictureDrawView.getSelectedWallRect().setMeasurementType(measurement.getResultType());
                glmPictureDrawView.getSelectedWallRect().setIsManualEntry(false);
                popupLayerView.setSelectedWallRect(glmPictureDrawView.getSelectedWallRect());
                popupLayerView.setMeasureValue(resultAreaInmm2);
            } else {
                // do not enter assignment when conditions do not match
                showMeasurementInvalidErrorToast(false);
            }
        } else if (measurement.getResultType() == 22) { // inclination measurement

            if (glmPictureDrawView.getSelectedAngleModel() != null) {

                showMeasurementInvalidErrorToast(true);

            }

        } else if (measurement.getResultType() == 4) { // Angle measurement

            // An angle is accepted only while one of the angle's three points is selected.
            if (glmPictureDrawView.getSelectedAngleModel() != null) {
                if ((glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.Point1) || (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.Point2) || (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.Point3)) {
                    final float angle = measurement.getResultValue();
                    glmPictureDrawView.getSelectedAngleModel().setMeasureAngle(angle, measurement);
                    popupLayerView.setSelectedWallAngle(glmPictureDrawView.getSelectedAngleModel());
                    popupLayerView.setMeasureValue(angle);
                } else {
                    showMeasurementInvalidErrorToast(false);

                }

            } else {
                // do not enter assignment when conditions do not match
                showMeasurementInvalidErrorToast(false);
            }
        }

        // Keeps the updated shape in view above its refreshed popover.
        if (glmPictureDrawView.getSelectedWallLine() != null || glmPictureDrawView.getSelectedAngleModel() != null || glmPictureDrawView.getSelectedWallRect() != null) {
            repositionShape(glmPictureDrawView.getSelectedWallLine(),  glmPictureDrawView.getSelectedWallRect()  , glmPictureDrawView.getSelectedAngleModel(), glmPictureDrawView.getSelectedHighlighter());
        }
        savePlan();
        glmPictureDrawView.invalidate();

    }

    /**
     * An angle selection moves the angle into view and refreshes the delete button when the popup
     * layer exists.
     */
    @Override
    public void onSelectedWallAngelChanged(WallDrawAngleModel selectedAngelModel) {
        if(popupLayerView != null){
            popupLayerView.setSelectedWallAngle(selectedAngelModel);
            repositionShape(null, null, selectedAngelModel, null);
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());

            }
        }
    }

    /**
     * When enabled the menus fade to 0.1 alpha, and on tablets an open details panel closes; when
     * disabled they return to full opacity.
     */
    @Override
    public void onUserTouchEnable(final boolean isEnable) {
        if (DeviceUtils.isTablet(PictureActivity.this) && null != currentPictureModel) {
            findViewById(R.id.frame_menu_left).setAlpha(isEnable ? 0.1f : 1.0f);
            findViewById(R.id.frame_menu_bottom).setAlpha(isEnable ? 0.1f : 1.0f);
            if (detailsSlideIn.getVisibility() == View.VISIBLE && isEnable) {
                this.toggleOverview(true);
            }
        } else {
            findViewById(R.id.picture_bootomLLView).setAlpha(isEnable ? 0.1f : 1.0f);
            findViewById(R.id.picture_LeftLLView).setAlpha(isEnable ? 0.1f : 1.0f);
            findViewById(R.id.hintLayoutContainer).setAlpha(isEnable ? 0.1f : 1.0f);

        }
    }


    /**
     * Tablet-only PDF export dialog that reports back to this activity for export and dismissal.
     */
    private void initializePDFExportDialog(){
        if (DeviceUtils.isTablet(getApplicationContext())) {
            exportPDFChooserDialog = ExportDialogFragment.newInstance(PictureActivity.this, getString(R.string.plan_export));
            exportPDFChooserDialog.setPdfExporter(PictureActivity.this);
            exportPDFChooserDialog.setPdfListner(this);
            String currentTag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), currentTag);
            isPDFDialogOpen = true;
        }
    }

    /**
     * Unknown ids, and the default case, show the select help text.
     */
    public String returnCorrespondingHelpText(final int id) {
        switch (id) {
            case R.id.menu_text:
                return getResources().getString(R.string.help_thermo_textlabel);
            case R.id.menu_rectangle:
                return getResources().getString(R.string.select_draw_rectangle);
            case R.id.menu_highlighter:
                return getResources().getString(R.string.select_draw_highlighter);
            case R.id.menu_angle:
                return getResources().getString(R.string.select_draw_angle);
            case R.id.menu_select:
                return getResources().getString(R.string.help_thermo_select);
            case R.id.menu_emissivity:
                return getResources().getString(R.string.help_emissivity);
            case R.id.menu_create_line:
            case R.id.menu_create:
                return getResources().getString(R.string.select_draw_line);
            case R.id.menu_create_rectangle:
                return getResources().getString(R.string.select_draw_rectangle);
            case R.id.menu_create_circle:
                return getResources().getString(R.string.select_draw_circle);
            case R.id.menu_create_marker:
                return getResources().getString(R.string.select_draw_marker);
            case R.id.menu_feedback:
                return getResources().getString(R.string.help_add_note);
            case R.id.menu_feedback_note:
                return getResources().getString(R.string.help_thermo_notes);
            case R.id.menu_feedback_todo:
                return getResources().getString(R.string.help_thermo_todo);

        }
        return getResources().getString(R.string.help_thermo_select);
    }

    /**
     * Reuses the launch intent as the result and adds the note and picture ids.
     */
    private void setResultForIntent() {

        Intent returnIntent = getIntent();
        returnIntent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
        returnIntent.putExtra("EXTRA_KEY_ATTACHED_ID", currentPictureModel.getIdentifier());
        setResult(RESULT_OK, returnIntent);

    }

    /**
     * RESULT_FIRST_USER tells the caller the opened note no longer exists.
     */
    private void setResultForIntentDeleted() {
        Intent returnIntent = getIntent();
        setResult(RESULT_FIRST_USER, returnIntent);
    }

    /**
     * Languages matched here are exported with the English locale; the user's key is stored in
     * setLocale and restored by the PDF receiver. The orientation is locked until the receiver
     * releases it, and the thermal or regular export service gets the project id, plan id and
     * language.
     */
    @Override
    public void exportPdf(final ExportSettings exportSettings) {
        progress = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);
        Configuration config = new Configuration();
        // these languages are exported with the English locale
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            Locale locale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(locale);
            config.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        final Intent createPdf;
        if (currentPictureModel.isThermalPicture()) {
            createPdf = new Intent(this, GTCThermalPdfExportService.class);
        } else {
            createPdf = new Intent(this, GLMPicturePdfExportService.class);
        }
        final String mProjectID = currentProject.getIdentifier();
        createPdf.putExtra("ProjectID", mProjectID);
        createPdf.putExtra("PlanId", planID);
        createPdf.putExtra("language", appSettings.getLocale().getLanguage());
        startService(createPdf);
    }

    /**
     * The remaining exporter members do nothing here; export in this class goes through the
     * service started above.
     */
    @Override
    public void exportPdf(Activity mActivity, ExportSettings exportSettings, ArrayList<String> notes, ArrayList<String> todos, ArrayList<String> angles, ArrayList<String> distances, ArrayList<String> noteTitles, ArrayList<String> subtitle, ArrayList<String> footers, Boolean showNotes, Boolean showTodos, Boolean showAngles, ArrayList<String> array_picture_names, ArrayList<String> picture_paths, ArrayList<String> picture_descriptions) {

    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    @Override
    public boolean renderPdf(IPdfRenderer renderView, ExportSettings exportSettings) {
        return false;
    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer renderView, ExportSettings exportSettings, ArrayList<String> notes, ArrayList<String> todos, ArrayList<String> angles, boolean showAngles) {
        return false;
    }

    @Override
    public boolean sendPdf(Activity mActivity, IPdfRenderer renderView) {
        return false;
    }

    /**
     * Export settings are put back on every stop, using the tablet or phone rule.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (DeviceUtils.isTablet(getApplicationContext())) {
            setPreviousExportSettingsForTablet();
        } else {
            setPreviousExportSettings();
        }

    }

    /**
     * Outside rotation restore and with no note popover visible, popups and selections are
     * cleared. Every picture thumbnail is dropped so it is redrawn with the new settings, and
     * tablets copy the export options into the saved fields.
     */
    @Override
    public void onSettingsChanged(final AppSettings settings) {
        // Refresh popups, selection and thumbnails after a settings change
        if ((!isOrientationChanged) && (!popupLayerView.getNotePopover().isVisible())) {
            popupLayerView.hideAllPopups();
            glmPictureDrawView.deselectObjectModels();
        }

        if ((currentProject != null) && (currentProject.hasPictures())) {
            for (int index = 0; index < currentProject.getPictures().size(); index++) {
                currentProject.getPictures().get(index).setThumbImage(null);
            }
        }

        ExportSettings exportSettings = getExportSettings();
        if ((null != exportSettings) && (DeviceUtils.isTablet(this))) {
            //keeps export setting changes in tablet for making changes in other physical screens
            notesCheckPrev = exportSettings.isExportNotes();
            todoCheckPrev = exportSettings.isExportTodos();
            anglesCheckPrev = exportSettings.isExportAngles();
            selfMeasuredCheck = exportSettings.isExportOnlySelfMeasured();
            unitPrev = exportSettings.getUnit();
            positionPrev = exportSettings.getDecimalPlaces();
        }


    }

    /**
     * Unchanged settings get the stored values written back; settings changed in the settings
     * screen become the new stored values. The changed flag is reset either way.
     */
    public void setPreviousExportSettingsForTablet() {

        ExportSettings exportSettings = getExportSettings();

        if ((null != exportSettings) && (!exportSettings.isSettingsChanged())) {   //Make changes only when settings stored from android app are changed
            exportSettings.setExportNotes(notesCheckPrev);
            exportSettings.setExportTodos(todoCheckPrev);
            exportSettings.setExportAngles(anglesCheckPrev);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheck);
            exportSettings.setDecimalPlaces(positionPrev);
            exportSettings.setUnit(unitPrev);
            exportSettings.store();
        }
        else{       //if settings are changed from export settings preference store it
            if(exportSettings.isSettingsChanged()){
                notesCheckPrev = exportSettings.isExportNotes();
                todoCheckPrev = exportSettings.isExportTodos();
                anglesCheckPrev = exportSettings.isExportAngles();
                selfMeasuredCheck = exportSettings.isExportOnlySelfMeasured();
                unitPrev = exportSettings.getUnit();
                positionPrev = exportSettings.getDecimalPlaces();
            }
        }
        exportSettings.setSettingsChanged(false);        //Reset settigns changed for future use
    }

    /**
     * Fullscreen layout flags are set only on devices reported to have a navigation bar.
     */
    public void updateSystemUiVisibility() {
        // Check if this device has navigation buttons before setting this flag
        if (hasNavBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

    }

    /**
     * An audio change refreshes the popover's audio icon and the undo buttons.
     */
    @Override
    public void onNoteAudioChanged() {
        if(popupLayerView != null && popupLayerView.getNotePopover() != null){
            popupLayerView.getNotePopover().refreshAudioIcon();
        }
        onNoteTextChanged();

    }

    /**
     * Commits pending note text that is non-empty and does not end in a space: "paint wall"
     * becomes the element text and the pending text resets to one space, while "paint " waits.
     */
    public void saveNoteTextWithoutSpace(){

        if(popupLayerView != null && popupLayerView.getNotePopover() != null){
            NoteElementModel  noteElementModel = popupLayerView.getNotePopover().getNoteElement();
            if (noteElementModel != null && noteElementModel.getNoteUndoText() != null && !(noteElementModel.getNoteUndoText().endsWith(" ")) && !(noteElementModel.getNoteUndoText().isEmpty())) {
                popupLayerView.getNotePopover().getNoteElement().setElementText(noteElementModel.getNoteUndoText());
                noteElementModel.setNoteUndoText(" ");
                onNoteTextChanged();
            }
        }

    }

    @Override
    public void onTodoUpdate() {
        onNoteTextChanged();
    }

    /**
     * Thermal measurements are ignored on this screen.
     */
    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {

    }
    /**
     * Icon for the help bar, with the same ids and select fallback as returnCorrespondingHelpText.
     */
    public int getImageForHelpText(final int id) {
        switch (id) {
            case R.id.menu_text:
                return R.drawable.ic_textlabel_infobar;
            case R.id.menu_rectangle:
                return R.drawable.ic_rectangle;
            case R.id.menu_highlighter:
                return R.drawable.ic_highlighter;
            case R.id.menu_angle:
                return R.drawable.ic_angle_infobar;
            case R.id.menu_select:
                return R.drawable.ic_select;
            case R.id.menu_emissivity:
                return R.drawable.ic_emissivity;
            case R.id.menu_create_line:
            case R.id.menu_create:
                return R.drawable.ic_create;
            case R.id.menu_create_rectangle:
                return R.drawable.ic_rectangle;
            case R.id.menu_create_circle:
                return R.drawable.ic_circle;
            case R.id.menu_create_marker:
                return R.drawable.ic_marker;
            case R.id.menu_feedback:
                return R.drawable.ic_create;
            case R.id.menu_feedback_note:
                return R.drawable.ic_notes_infobar;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_checkmark_infobar;
        }
        return R.drawable.ic_select;
    }

    /**
     * These callbacks have no effect on this screen.
     */
    @Override
    public void onStartNavigatorMove() {

    }

    @Override
    public void onViewSpaceTapRelease() {

    }

    @Override
    public void gtcZoomInOut(float scaleFactor, float fixX, float fixY) {

    }

    @Override
    public void onDraftVisibilityChanged(float transparency) {

    }

    @Override
    public void onImportDraftImage(Uri imageUri, float maxTouchSlop) {

    }

    @Override
    public void onMeasureLengthChanged(boolean draw) {

    }

    @Override
    public void onWallSideSelected(WallSideSelection wallSideSelection) {

    }
}
