/*
 * Shows a dialog where the user picks which parts of the selected project go into a PDF export,
 * and edits export settings such as unit, decimals, notes, to-dos, angles and an own logo.
 * onCreateView gathers the project's content into sorted lists and turns them into numbered groups
 * of checkable rows, held in listExportChooserHeader and listExportChooserChild. An
 * expandable-list adapter shows these groups and reports taps to onCheckBoxClickExportChooser,
 * which updates the choose-all rows, the Export button and the identifier lists that export()
 * hands to the shared IPdfExporter. Logo import and PDF sharing go through a started service and
 * broadcasts caught by two receivers.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ExportChooserAdapterItem;
import com.bosch.measuringmaster.service.project.ExportLogoService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.CancelProjectPhotoActivity;
import com.bosch.measuringmaster.ui.adapter.ProjectExportChooserExpandableListAdapter;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Export chooser dialog implementation
 */

public class ProjectExportChooserDialogFragment extends AbstractDialogFragment implements AppSettings.OnSettingsChangedListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        ProjectExportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView. Both methods must
     * use the same key for each value, or a recreated dialog silently falls back to defaults for
     * it.
     */
    private final static String ALL_OPTIONS_SELECTED = "ALL_OPTIONS_SELECTED";
    private final static String LIST_DATA_CHILD = "LIST_DATA_CHILD";
    private final static String LIST_DATA_HEADER = "LIST_DATA_HEADER";
    private final static String GROUP_PLAN = "GROUP_PLAN";
    private final static String GROUP_SKETCH = "GROUP_SKETCH";
    private final static String GROUP_WALL = "GROUP_WALL";
    private final static String GROUP_THERMO = "GROUP_THERMO";
    private final static String GROUP_PICTURE = "GROUP_PICTURE";
    private final static String GROUP_THERMALIMAGE = "GROUP_THERMALIMAGE";
    private final static String GROUP_AREA = "GROUP_AREA";
    private static final String IS_EXPORT_SETTINGS = "IS_EXPORT_SETTINGS";
    protected static final String KEY_TITLE = "title";
    /**
     * Static, so the title passed to the most recent newInstance call is shared by every instance
     * of this dialog, not kept per fragment.
     */
    protected static String EXPORT_KEY_TITLE = "";
    /**
     * Static exporter shared by all instances. Calling setPdfExporter on one dialog changes what
     * getPdfExporter returns for every other instance, and export() does nothing while it is
     * unset.
     */
    private static IPdfExporter sPdfExporter;
    private onPDFDismissListner pdfListner;
    AppSettings appSettings;
    private Spinner spinnerUnit, spinnerDecimals;
    private ExportSettings expSettings;
    private ImageView showUploadLogo;
    private ArrayAdapter<Unit> unitsAdapter;
    private Unit selectedUnit;
    /**
     * Position in the decimals spinner. This equals the number of decimal places, because
     * getDecimalsAdapter lists "0" up to the unit's maximum in order.
     */
    private int selectedDecimalPosition;
    /**
     * Group titles in display order. The index of each title, turned into a string, is that
     * group's key in listExportChooserChild, so the two collections must always grow together.
     */
    private List<String> listExportChooserHeader = new ArrayList<>();
    /**
     * Rows of each group, keyed "0", "1" and so on. Built from the lists made in onCreateView, the
     * keys are "0" pictures, "1" walls, "2" area calculations, "3" measurements, "4" plans, "5"
     * quick sketches, "6" material calculation, "7" attachment options, "8" notes and "9" to-dos.
     * Later methods read groups by these fixed keys.
     */
    private HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild = new HashMap<>();
    private ExpandableListView expandableListExportChooser;
    ProjectExportChooserExpandableListAdapter projectExportChooserAdapter;
    CheckBox notesCheckbox, todoCheckbox, anglesCheckbox, selfMeasured, useOwnLogo;
    Button calculateBtn;
    Button chooseAll;
    boolean isAllOptionsSelected = false;
    ProjectModel currentProject;
    ArrayList<PlanModel> planList;
    ArrayList<PlanModel> sketchList;
    ArrayList<WallModel> wallList;
    ArrayList<CalculatorModel> areaList;
    ArrayList<ThermoModel> thermoList;
    ArrayList<PictureModel> pictureList;
    ArrayList<PictureModel> thermalImageList;
    private ArrayList<NoteModel> noteList;
    private ArrayList<NoteModel> todosList;
    /**
     * Scratch field reused by every add*ItemsList method. Each method assigns a fresh list before
     * filling it, so no two groups ever share one row list.
     */
    List<ExportChooserAdapterItem> items;
    /**
     * Identifier lists rebuilt by createPDFExportItems from the ticked rows and passed to the
     * exporter by export().
     */
    private ArrayList<String> sortedPlans;
    Boolean cameraOpen = false;
    ProgressDialog progress;
    TextView dialogTitle;
    ScrollView exportSettingsContent;
    LinearLayout dialogContent, export_settings_dialog_layout;
    TextView backButton;
    Button saveButton, uploadLogo;
    RelativeLayout exportGlobalButton;
    private ArrayList<String> sortedQuickSkecth;
    private ArrayList<String> sortedWalls;
    private ArrayList<String> sortedThermos;
    private ArrayList<String> sortedPictures;
    private ArrayList<String> sortedAreaCalculators;
    Boolean materialCheck = false;
    private ArrayList<String> sortedThermalImages;
    Boolean notescheck = false;
    Boolean todocheck = false;
    private ArrayList<String> sortedNotes;
    private ArrayList<String> sortedTodos;
    boolean notesCheckPrevious;
    boolean todoCheckPrevious;
    Boolean measurementCheck = false;
    private ArrayList<String> sortedMeasurements;
    Boolean notescheckforNotes = false;
    Boolean todocheckforTodos = false;
    TableRow txt_walls;
    TableRow tblerow;
    Boolean anglesCheck = false;
    Boolean measuredAngles = false;
    Boolean isAngleChecked = false;
    Boolean isSelfMeasuredChecked = false;
    Boolean useOwnLogoCheck = false;


    /**
     * Logo file currently being handled. onActivityResult sets it and the logo receiver clears it
     * after each success broadcast, so one camera result never reuses the path of an earlier one.
     */
    protected File mImageFile;
    private Uri outputuri;

    /**
     * Handles the logo service's result broadcasts. Only LOGO_IMPORT_OK is acted on, so an error
     * broadcast leaves the preview and the own-logo checkbox as they were.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LOGO_IMPORT_OK".equals(intent.getAction())) {
                // Reads the imported logo from the root data directory. The views are only touched
                // when the file decodes into a bitmap, so a missing or unreadable file changes
                // nothing on screen.
                mImageFile = new File(FileUtils.getRootDataDir(), "logo.jpeg");
                Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());

                if (bitmap != null) {
                    if (mImageFile != null && mImageFile.exists()) {
                        showUploadLogo.setVisibility(View.VISIBLE);
                        showUploadLogo.setImageDrawable(null);
                        showUploadLogo.setImageURI(Uri.fromFile(mImageFile));
                        showUploadLogo.refreshDrawableState();
                        useOwnLogo.setEnabled(true);

                    } else {
                        useOwnLogo.setChecked(false);
                        useOwnLogo.setEnabled(false);
                        useOwnLogoCheck = false;
                        showUploadLogo.setVisibility(View.GONE);
                    }
                }
                // Cleared so that the next camera result in onActivityResult falls back to a fresh
                // default path.
                mImageFile = null;
            }
        }
    };
    private IMeasurementManager measurementMgr;

    @Override
    void onCreated() {
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    /**
     * Collapse flags indexed by list position. checkGroupClicked and checkGroupClickedFalse set
     * them from group taps, refreshExpandableExportChooserItems collapses the matching positions 0
     * to 4, 6 and 7 after each rebuild, and onSaveInstanceState keeps them across recreation.
     */
    private boolean planGroupClicked = false;
    private boolean sketchGroupClicked = false;
    private boolean areaGroupClicked = false;
    private boolean wallGroupClicked = false;
    private boolean thermoGroupClicked = false;
    private boolean pictureGroupClicked = false;
    private boolean thermalImageGroupClicked = false;
    /**
     * Set while the image chooser is open and reset in onActivityResult whatever the outcome.
     */
    boolean cameraFlag = false;
    /**
     * Distance measurements taken from the measurement manager. It starts empty, so with no
     * manager the measurements group shows only its no-items row.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<>();

    /**
     * True while the export settings panel replaces the chooser. It is saved and restored so a
     * recreated dialog reopens the same panel.
     */
    boolean isExportSettings = false;

    public boolean isExportSettings() {
        return isExportSettings;
    }

    public void setIsExportSettings(boolean isExportSettings) {
        this.isExportSettings = isExportSettings;
    }

    /**
     * The title stored in the arguments is always the localized export string. The title parameter
     * only goes into the static EXPORT_KEY_TITLE, shared by all instances.
     */
    public static ProjectExportChooserDialogFragment newInstance(Context context, String title) {
        ProjectExportChooserDialogFragment fragment = new ProjectExportChooserDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ProjectExportChooserDialogFragment.KEY_TITLE, context.getString(R.string.export));
        fragment.setArguments(arguments);
        EXPORT_KEY_TITLE = title;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_export_chooser:
                // The listener hears false on cancel here and again after export; every call in
                // this class passes false.
                if (getPdfListner() != null) {
                    getPdfListner().onDialogDismiss(false);
                }
                dismiss();
                break;

            case R.id.button_export_global_save:
                // Marking the settings modified makes restore prefer the export unit and decimals
                // over the app-wide ones from then on.
                expSettings = getExportSettings();
                expSettings.setSettingsModified(true);
                dialogContent.setVisibility(View.VISIBLE);
                exportSettingsContent.setVisibility(View.GONE);
                export_settings_dialog_layout.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.VISIBLE);
                setIsExportSettings(false);
                // store must run before the reload below, because
                // loadPreviousExportSettingsNotesAndTodosData reads the notes and to-do flags that
                // store has just copied from the checkboxes. The reload only ticks rows, so
                // unticking a checkbox here does not untick its row.
                store();
                loadPreviousExportSettingsNotesAndTodosData();
                // Rebuilds the adapter so rows ticked from the settings appear, and re-applies
                // collapse flags and the Export button state.
                refreshExpandableExportChooserItems();
                break;

            case R.id.export_global_logo_upload:
                File newFile;
                // Camera apps offered by the chooser write to Templogo.jpeg in the root data
                // directory. mkdir only creates the last directory level, so the parent must
                // already exist for this to succeed.
                File folder = FileUtils.getRootDataDir();
                if (folder.exists()) {
                    newFile = new File(folder, "Templogo.jpeg");
                } else {
                    folder.mkdir();
                    newFile = new File(folder, "Templogo.jpeg");
                }

                openImportImageIntent(Uri.fromFile(newFile), R.string.import_logo);

                break;

            case R.id.export_calculate:
                // Collects the selections and starts the exporter before the dialog closes. The
                // finished PDF is reported later through the PROJECT_PDF_CREATED broadcast.
                export();
                if (getPdfListner() != null) {
                    getPdfListner().onDialogDismiss(false);
                }
                dismiss();
                break;
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both flags drop for any result, including a cancel or a different request code.
        cameraFlag = false;
        cameraOpen = false;
        // 100 is the request code openImportImageIntent gives its chooser; other codes are only
        // passed to the superclass.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Decides between camera and gallery. No result intent counts as camera, as does an
            // intent with no action and no data URI; otherwise a capture action means camera.
            // Example: an intent with no action but a data URI gives isCamera false.
            boolean isCamera = true;

            if (intent != null) {
                String action = intent.getAction();

                if (action == null) {
                    isCamera = (intent.getData() == null);
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            if (isCamera) {
                // The camera wrote to the URI given in EXTRA_OUTPUT, so a default path in the data
                // directory is only filled in when no file is known yet; an existing mImageFile is
                // kept.
                if (mImageFile == null) {
                    File dir = new File(FileUtils.getDataDir().toString());
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    mImageFile = new File(dir, "Templogo.jpeg");
                }
            } else {
                // For a gallery pick, FileUtils turns the returned intent into a file, given
                // Templogo.jpeg as the name.
                mImageFile = FileUtils.chooseImageFromGallery(getActivity(), intent, "Templogo.jpeg");
            }
            if(mImageFile != null) {
                // Only a non-empty path is handed to the import service.
                if (mImageFile.toString() != null && mImageFile.toString().length() > 0) {
                    importLogo(mImageFile.toString());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void importLogo(String newImageFilePath) {

        // The import runs in ExportLogoService with the path under PICTURE_PATH. Its outcome
        // arrives as LOGO_IMPORT_OK or LOGO_IMPORT_ERROR at mReceiver, which onCreateView
        // registered.
        Intent intent = new Intent(getActivity(), ExportLogoService.class);
        intent.putExtra("PICTURE_PATH", newImageFilePath);
        getActivity().startService(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
        // A unit change rebuilds the decimals spinner for that unit's range and keeps the old
        // position where it still fits. Example: position 3 with a unit whose maximum is 2 gives
        // min(2, 3) = 2 in a list of "0" to "2".
        if (parentView == spinnerUnit) {
            // Unit changed
            Unit selected = this.unitsAdapter.getItem(position);
            int currentDecimalPosition = spinnerDecimals.getSelectedItemPosition();
            currentDecimalPosition = Math.min(selected.getMaxDecimalPlaces(), currentDecimalPosition);
            spinnerDecimals.setAdapter(getDecimalsAdapter(selected.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(currentDecimalPosition);
            selectedUnit = selected;
        } else {
            // Decimal places changed
            selectedDecimalPosition = spinnerDecimals.getSelectedItemPosition();
        }
    }

    @Override
    public void onResume() {
        // Registered on every resume and unregistered in onPause, so PDF results only reach the
        // dialog while it is in the foreground.
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        super.onResume();
        // Without storage permission onCreateView set nothing up, so the list is only refreshed
        // when both the permission and the list view are present.
        if (DeviceUtils.checkStoragePermission(getActivity()) && expandableListExportChooser != null) {
            refreshExpandableExportChooserItems();
            enableDisableCalculateButton();
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Consumes only the release of the Back key on this view; the key press and every
            // other key return false and are handled as usual.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }

            });


        }
    }

    /**
     * Builds a chooser whose main choice is the gallery and whose extra entries are
     * CancelProjectPhotoActivity followed by one explicit capture intent per installed camera app,
     * each told to write to outputFileUri.
     */
    public void openImportImageIntent(Uri outputFileUri, int nameResource) {
        cameraFlag = true;
        outputuri = outputFileUri;
        List<Intent> cameraIntents = new ArrayList<Intent>();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = getActivity().getPackageManager();
        // Every activity that handles image capture is listed so each can be offered as its own
        // explicit entry in the chooser.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        Intent intentCamera = new Intent(getActivity(), CancelProjectPhotoActivity.class);
        cameraIntents.add(intentCamera);

        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);

            // Same action string as MediaStore.ACTION_IMAGE_CAPTURE, which onActivityResult
            // compares against to spot a camera result.
            final String ACTION_IMAGE_CAPTURE = "android.media.action.IMAGE_CAPTURE";
            intent.setAction(ACTION_IMAGE_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputuri);

            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();

        // Before KitKat the gallery is asked through ACTION_GET_CONTENT; later versions use
        // ACTION_PICK on external images. Both restrict the type to JPEG.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            final String MIME_TYPE_JPEG = "image/jpeg";
            galleryIntent.setType(MIME_TYPE_JPEG);
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            final String MIME_TYPE_JPEG = "image/jpeg";
            galleryIntent.setType(MIME_TYPE_JPEG);
        }

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(nameResource));

        // String value of Intent.EXTRA_INITIAL_INTENTS; the chooser lists these intents beside the
        // apps matching the gallery intent.
        final String EXTRA_INITIAL_INTENTS = "android.intent.extra.INITIAL_INTENTS";
        chooserIntent.putExtra(EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        // Request code 100 is the one onActivityResult checks for.
        startActivityForResult(chooserIntent, 100);

    }

    @Override
    public void onPause() {
        // Uses the same permission gate as onCreateView. The progress dialog is closed before the
        // PDF receiver is dropped.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            if (progress != null) {
                progress.dismiss();
            }
            getActivity().unregisterReceiver(mReceiverPDF);
        }
        super.onPause();
    }


    /**
     * Handles the exporter's result broadcast: closes any showing progress dialog, then hands a
     * PROJECT_PDF_CREATED intent on to sharing; any other action shows the PDF error toast.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                if (intent != null) {
                    handleShareFileCreated(intent);
                }
            } else {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    /**
     * Static, so the last shared PDF path is common to all instances.
     */
    private static String filePath;

    /**
     * Shares a finished PDF. It reads PDF_FILE_PATH from the broadcast and, when that file exists,
     * sends it as application/pdf with the project name as subject. A missing path shows the error
     * toast, while a path to a missing file sends nothing.
     */
    void handleShareFileCreated(Intent intent) {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }

        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File fileLocation = new File(filePath);
                    if (fileLocation.exists()) {
                        // FileUtils.getFileURI supplies the URI the receiving app will read the
                        // PDF through.
                        Uri path = FileUtils.getFileURI(fileLocation);

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());

                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        emailIntent.setType("application/pdf");
                        // setFlags replaces the earlier flag rather than adding to it, so from
                        // Android N on the intent carries FLAG_GRANT_READ_URI_PERMISSION alone,
                        // letting the receiving app read the file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(emailIntent);
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();

                }
                // Removes the broadcast from the sticky store, so registering the receiver again
                // in onResume does not deliver the same PDF and share it a second time.
                getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Order matters: createPDFExportItems rebuilds the identifier lists and the material flag from
     * the current rows, then checkNotesandTodos fills the notes and to-do flags, and only then are
     * all of them read for the exporter call. With no exporter set, nothing is exported.
     */
    private void export() {
        createPDFExportItems(listExportChooserChild);
        checkNotesandTodos();

        if (getPdfExporter() != null) {
            getPdfExporter().exportPdf(getActivity(), getExportSettings(), sortedPlans, sortedQuickSkecth, sortedWalls, sortedThermos, sortedPictures, sortedAreaCalculators, sortedThermalImages, materialCheck, notescheckforNotes, todocheckforTodos, sortedNotes, sortedTodos, sortedMeasurements);
        }
    }

    /**
     * Reads the attachment group "7", where row 0 is notes and row 1 to-dos. Only when at least
     * one row is ticked are both flags copied; with neither ticked the flags keep their earlier
     * values.
     */
    private void checkNotesandTodos() {

        for (int i = 0; i < listExportChooserChild.get("7").size(); i++) {
            if (listExportChooserChild.get("7").get(i).isSelected()) {
                notescheckforNotes = listExportChooserChild.get("7").get(0).isSelected();
                todocheckforTodos = listExportChooserChild.get("7").get(1).isSelected();
            }
        }
    }

    /**
     * One entry per decimal count from 0 to maxDecimalPlaces, so a position is its own count.
     * Example: 3 gives "0", "1", "2" and "3".
     */
    private SpinnerAdapter getDecimalsAdapter(int maxDecimalPlaces) {
        List<String> decimalsList = new ArrayList<String>();
        for (int i = 0; i <= maxDecimalPlaces; i++) {
            decimalsList.add(String.valueOf(i));
        }
        ArrayAdapter<String> decimalAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item_modified, decimalsList);
        decimalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return decimalAdapter;
    }

    /**
     * Loaded once from the settings manager and cached in expSettings; returns null while nothing
     * is cached and the fragment has no activity.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null && getActivity() != null) {
            expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Persists settings to settings manager
     */
    private void store() {
        ExportSettings aes = getExportSettings();
        if (aes != null) {
            notescheck = notesCheckbox.isChecked();
            todocheck = todoCheckbox.isChecked();
            anglesCheck = anglesCheckbox.isChecked();
            measuredAngles = selfMeasured.isChecked();
            useOwnLogoCheck = useOwnLogo.isChecked();
            aes.setExportNotes(notescheck);
            aes.setExportTodos(todocheck);
            aes.setExportAngles(anglesCheck);
            aes.setExportOnlySelfMeasured(measuredAngles);
            aes.setExportUseOwnLogo(useOwnLogoCheck);

            // getSelectedItemPosition returns -1 when nothing is selected, and the stored decimal
            // places then stay unchanged.
            int pos = spinnerDecimals.getSelectedItemPosition();
            if (pos >= 0) {
                aes.setDecimalPlaces(pos);
            }
            // Save selected unit
            Unit selectedUnit = (Unit) spinnerUnit.getSelectedItem();
            if (selectedUnit != null) {
                aes.setUnit(selectedUnit);
            }
            // Propagates changes
            aes.store();
        }
    }

    /**
     * Restores the views from the export settings
     */
    private void restore() {

        // Each checkbox and its mirror field are set together from the settings, and a checkbox
        // not yet found is skipped.
        ExportSettings expSettings = getExportSettings();
        if (expSettings != null) {
            if (notesCheckbox != null) {
                if (expSettings.isExportNotes()) {
                    notesCheckbox.setChecked(true);
                    notescheck = true;
                } else {
                    notesCheckbox.setChecked(false);
                    notescheck = false;
                }
            }
            if (notesCheckbox != null) {
                if (expSettings.isExportTodos()) {
                    todoCheckbox.setChecked(true);
                    todocheck = true;
                } else {
                    todoCheckbox.setChecked(false);
                    todocheck = false;
                }
            }

            if (selfMeasured != null) {
                if (expSettings.isExportOnlySelfMeasured()) {
                    selfMeasured.setChecked(true);
                    measuredAngles = true;
                } else {
                    selfMeasured.setChecked(false);
                    measuredAngles = false;
                }
            }

            if (anglesCheckbox != null) {
                if (expSettings.isExportAngles()) {
                    anglesCheckbox.setChecked(true);
                    anglesCheck = true;
                } else {
                    anglesCheckbox.setChecked(false);
                    anglesCheck = false;
                }
            }
            if (useOwnLogoCheck != null) {
                if (expSettings.isExportUseOwnLogo()) {
                    useOwnLogo.setChecked(true);
                    useOwnLogoCheck = true;
                } else {
                    useOwnLogo.setChecked(false);
                    useOwnLogoCheck = false;
                }
            }

            // The own-logo option only shows ticked when the setting is on and logo.jpeg exists in
            // the data directory; this overrides the plain setting applied just above.
            File dir = new File(FileUtils.getDataDir().toString());
            File newFile = new File(dir, "logo.jpeg");
            if (useOwnLogo != null) {
                if (expSettings.isExportUseOwnLogo() && newFile.exists()) {
                    useOwnLogo.setChecked(true);
                    useOwnLogoCheck = true;
                } else {
                    useOwnLogo.setChecked(false);
                    useOwnLogoCheck = false;
                }
            }

            // Writes the possibly corrected values back without calling store, so a missing logo
            // also turns the own-logo setting off in the cached settings object.
            expSettings.setExportNotes(notescheck);
            expSettings.setExportTodos(todocheck);
            expSettings.setExportAngles(anglesCheck);
            expSettings.setExportOnlySelfMeasured(measuredAngles);
            expSettings.setExportUseOwnLogo(useOwnLogoCheck);

            // Units
            Unit selectedUnit = null;
            // Until the user has saved the export settings once, the app-wide unit and decimals
            // are shown instead.
            if (expSettings.isSettingsModified()) {
                selectedUnit = expSettings.getUnit();
            } else {
                selectedUnit = appSettings.getUnit();
            }
            if (selectedUnit != null) {
                int pos = unitsAdapter.getPosition(selectedUnit);
                if (pos > -1) {
                    spinnerUnit.setSelection(pos);
                }

                int currentDecimalPosition = -1;
                if (expSettings.isSettingsModified()) {
                    // Capped at 4, the highest decimal position here, and below at the unit's
                    // own maximum.
                    currentDecimalPosition = Math.min(4, expSettings.getDecimalPlaces());
                } else {
                    currentDecimalPosition = Math.min(4, appSettings.getDecimalPlaces());
                }
                // Example: 5 stored decimals with a unit whose maximum is 3 gives min(4, 5) = 4
                // and then min(3, 4) = 3.
                currentDecimalPosition = Math.min(selectedUnit.getMaxDecimalPlaces(), currentDecimalPosition);
                // The adapter is replaced before the selection so the chosen position exists in
                // the new list.
                spinnerDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));

                spinnerDecimals.setSelection(currentDecimalPosition);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed and the background made transparent before inflation, so only
        // the layout's own frame is visible.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = inflater.inflate(R.layout.fragment_export_chooser, container, false);
        // All wiring below depends on storage permission; without it the bare layout is returned,
        // and onResume, onPause and onDestroy skip their work by the same check.
        if (DeviceUtils.checkStoragePermission(getActivity())) {

            currentProject = getCurrentProject();

            view.findViewById(R.id.export_choose_all).setOnClickListener(this);
            view.findViewById(R.id.export_calculate).setOnClickListener(this);
            dialogContent = (LinearLayout) view.findViewById(R.id.dialog_content);
            exportSettingsContent = (ScrollView) view.findViewById(R.id.dialog_content_export_settings);
            export_settings_dialog_layout = (LinearLayout) view.findViewById(R.id.export_settings_dialog_layout);
            dialogTitle = (TextView) view.findViewById(R.id.dialog_title_material);

            //Checkboxes
            notesCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_notes_checkbox);
            todoCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_todo_checkbox);
            anglesCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_angles_checkbox);
            selfMeasured = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_self_measured_checkbox);

            saveButton = (Button) exportSettingsContent.findViewById(R.id.button_export_global_save);
            saveButton.setOnClickListener(this);

            uploadLogo = (Button) exportSettingsContent.findViewById(R.id.export_global_logo_upload);
            uploadLogo.setOnClickListener(this);

            showUploadLogo = (ImageView) exportSettingsContent.findViewById(R.id.own_logo_use);
            useOwnLogo = (CheckBox) exportSettingsContent.findViewById(R.id.use_logo);

            //Expandable Listview
            expandableListExportChooser = (ExpandableListView) view.findViewById(R.id.expandable_list_view_export_chooser);

            //Calculate Button
            calculateBtn = (Button) view.findViewById(R.id.export_calculate);

            planList = new ArrayList<>();
            sketchList = new ArrayList<>();
            wallList = new ArrayList<>();
            thermoList = new ArrayList<>();
            pictureList = new ArrayList<>();
            areaList = new ArrayList<>();
            thermalImageList = new ArrayList<>();
            noteList = new ArrayList<>();
            todosList = new ArrayList<>();
            // appSettings is needed by restore whenever the export settings have never been saved.
            if (getActivity() instanceof Activity) {
                appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
            }
            /**
             * Load all related project data
             */
            if (currentProject != null) {
                // Loads each kind of project content that is not yet loaded. Pictures are loaded
                // for both the picture and the thermal check, because both lists are taken from
                // getPictures.
                if (!currentProject.hasPlans()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20);
                }

                if (!currentProject.hasWalls()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20);
                }

                if (!currentProject.hasThermoMeasuring()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20);
                }

                if (!currentProject.hasPictureList()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20);
                }

                if (!currentProject.hasCalculators()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectCalculators(currentProject, 20);
                }

                if (!currentProject.hasThermalList()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20);
                }

                if (!currentProject.hasNote()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectNote(currentProject, 20);
                }

                if (!currentProject.hasTodo()) {
                    MeasuringMasterApp.getProjectManager(getActivity()).loadProjectTodo(currentProject, 20);
                }


                // Measurements come from the measurement manager rather than the project; with no
                // manager the list stays empty.
                measurementMgr = MeasuringMasterApp.getMeasurementManager(getActivity());
                if (measurementMgr != null) {
                    measurementList = measurementMgr.getMeasurements();

                }
                /**
                 * Gather all related items, sorted, each list starting with a null placeholder
                 */
                PlanModel previewPlanFirst;
                // Each list below takes its matching project items, is sorted with the model's
                // comparator 3, then gets a null at index 0. The add*ItemsList methods skip index
                // 0, so a size of 1 means no real items and yields the no-items row.
                for (int i = 0; i < currentProject.getPlans().size(); i++) {
                    // Plans and quick sketches both come from getPlans and are split by
                    // isQuickSketch.
                    if (!currentProject.getPlans().get(i).isQuickSketch()) {
                        planList.add(currentProject.getPlans().get(i));
                    }
                }

                Collections.sort(planList, PlanModel.getComparator(3));
                previewPlanFirst = null;
                planList.add(0, previewPlanFirst);


                PlanModel previewSketchFirst;
                for (int i = 0; i < currentProject.getPlans().size(); i++) {
                    if (currentProject.getPlans().get(i).isQuickSketch()) {
                        sketchList.add(currentProject.getPlans().get(i));
                    }
                }

                Collections.sort(sketchList, PlanModel.getComparator(3));
                previewSketchFirst = null;
                sketchList.add(0, previewSketchFirst);

                WallModel previewWallFirst;
                for (int i = 0; i < currentProject.getWalls().size(); i++) {

                    wallList.add(currentProject.getWalls().get(i));
                }

                Collections.sort(wallList, WallModel.getComparator(3));

                previewWallFirst = null;
                wallList.add(0, previewWallFirst);


                CalculatorModel previewCalcFirst;
                for (int i = 0; i < currentProject.getCalculator().size(); i++) {

                    areaList.add(currentProject.getCalculator().get(i));
                }

                Collections.sort(areaList, CalculatorModel.getComparator(3));
                previewCalcFirst = null;
                areaList.add(0, previewCalcFirst);


                ThermoModel previewThermoFirst;
                for (int i = 0; i < currentProject.getThermoList().size(); i++) {

                    thermoList.add(currentProject.getThermoList().get(i));
                }

                Collections.sort(thermoList, ThermoModel.getComparator(3));
                previewThermoFirst = null;
                thermoList.add(0, previewThermoFirst);


                PictureModel previewPictrueFirst;
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    // Pictures and thermal images both come from getPictures and are split by
                    // isThermalPicture.
                    if (!currentProject.getPictures().get(i).isThermalPicture()) {
                        pictureList.add(currentProject.getPictures().get(i));
                    }
                }

                Collections.sort(pictureList, PictureModel.getComparator(3));
                previewPictrueFirst = null;
                pictureList.add(0, previewPictrueFirst);


                PictureModel previewThermalFirst;
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    if (currentProject.getPictures().get(i).isThermalPicture()) {
                        thermalImageList.add(currentProject.getPictures().get(i));
                    }
                }

                Collections.sort(thermalImageList, PictureModel.getComparator(3));
                previewThermalFirst = null;
                thermalImageList.add(0, previewThermalFirst);


                NoteModel previewNoteFirst;
                for (int i = 0; i < currentProject.getNote().size(); i++) {
                    // Deleted notes, and below deleted to-dos, are left out of the lists and
                    // therefore out of the export.
                    if (!currentProject.getNote().get(i).isDeleted()) {
                        noteList.add(currentProject.getNote().get(i));
                    }
                }

                Collections.sort(noteList, NoteModel.getComparator(3));
                previewNoteFirst = null;
                noteList.add(0, previewNoteFirst);


                NoteModel previewTodoFirst;
                for (int i = 0; i < currentProject.getTodo().size(); i++) {
                    if (!currentProject.getTodo().get(i).isDeleted()) {
                        todosList.add(currentProject.getTodo().get(i));
                    }
                }

                Collections.sort(todosList, NoteModel.getComparator(3));
                previewTodoFirst = null;
                todosList.add(0, previewTodoFirst);
            }

            // The logo preview and own-logo checkbox follow whether logo.jpeg exists in the data
            // directory; without it the option is unticked and disabled.
            File dir = new File(FileUtils.getDataDir().toString());
            File newFile = new File(dir, "logo.jpeg");
            if (newFile.exists()) {
                showUploadLogo.setVisibility(View.VISIBLE);
                showUploadLogo.setImageDrawable(null);
                showUploadLogo.setImageURI(Uri.fromFile(newFile));
                useOwnLogo.setEnabled(true);

            } else {
                useOwnLogo.setChecked(false);
                useOwnLogo.setEnabled(false);
                useOwnLogoCheck = false;
                showUploadLogo.setVisibility(View.GONE);
            }
            // After recreation the groups and ticks come from the saved bundle instead of being
            // rebuilt, so the user's choices survive rotation.
            if (savedInstanceState != null) {
                isAllOptionsSelected = savedInstanceState.getBoolean(ALL_OPTIONS_SELECTED);
                listExportChooserChild = (HashMap<String, List<ExportChooserAdapterItem>>) savedInstanceState.getSerializable(LIST_DATA_CHILD);
                listExportChooserHeader = (ArrayList<String>) savedInstanceState.getSerializable(LIST_DATA_HEADER);
                planGroupClicked = savedInstanceState.getBoolean(GROUP_PLAN);
                sketchGroupClicked = savedInstanceState.getBoolean(GROUP_SKETCH);
                wallGroupClicked = savedInstanceState.getBoolean(GROUP_WALL);
                thermoGroupClicked = savedInstanceState.getBoolean(GROUP_THERMO);
                pictureGroupClicked = savedInstanceState.getBoolean(GROUP_PICTURE);
                thermalImageGroupClicked = savedInstanceState.getBoolean(GROUP_THERMALIMAGE);
                areaGroupClicked = savedInstanceState.getBoolean(GROUP_AREA);
                selectedUnit = (Unit) savedInstanceState.getSerializable("SELECTED_UNIT");
                selectedDecimalPosition = savedInstanceState.getInt("SELECTED_DECIMAL");
                isExportSettings = savedInstanceState.getBoolean(IS_EXPORT_SETTINGS);
                refreshExpandableExportChooserItems();
            } else if (savedInstanceState == null && currentProject != null) {
                // Fresh start: all groups are built with nothing ticked, apart from tablet padding
                // rows.
                prepareItemsListElements(planList, sketchList, wallList, pictureList, thermoList, areaList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList, measurementList);
                refreshExpandableExportChooserItems();
            }


            chooseAll = (Button) view.findViewById(R.id.export_choose_all);
            chooseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choose all rebuilds every group with all rows ticked, which also discards
                    // earlier individual choices. Before the rebuild, attachment row 0 sets
                    // isAngleChecked and row 1 sets isSelfMeasuredChecked.
                    isAllOptionsSelected = true;
                    isAngleChecked = false;
                    isSelfMeasuredChecked = false;
                    for (int i = 0; i < listExportChooserChild.get("7").size(); i++) {
                        if (listExportChooserChild.get("7").get(i).isSelected()) {
                            if (listExportChooserChild.get("7").get(0).isSelected()) {
                                isAngleChecked = true;
                            }
                            if (listExportChooserChild.get("7").get(1).isSelected()) {
                                isSelfMeasuredChecked = true;
                            }

                        }
                    }
                    prepareItemsListElements(planList, sketchList, wallList, pictureList, thermoList, areaList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList, measurementList);
                    refreshExpandableExportChooserItems();

                }
            });

            LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater1.inflate(R.layout.export_chooser_footer_view, null, false);
            expandableListExportChooser.addFooterView(footerView);

            view.findViewById(R.id.btn_cancel_export_chooser).setOnClickListener(this);
            // Runs after the groups exist, so stored notes and to-do choices can tick the
            // attachment rows.
            loadPreviousExportSettingsNotesAndTodosData();

            spinnerUnit = (Spinner) exportSettingsContent.findViewById(R.id.spinner_unit);
            spinnerUnit.setOnItemSelectedListener(this);

            spinnerDecimals = (Spinner) exportSettingsContent.findViewById(R.id.spinner_decimal);
            spinnerDecimals.setOnItemSelectedListener(this);
            // The units spinner lists Unit.values for this context; restore and the saved-state
            // path find the selection with unitsAdapter.getPosition.
            List<Unit> units = new ArrayList<Unit>();
            units.addAll(Arrays.asList(Unit.values(getActivity())));
            unitsAdapter = new ArrayAdapter<Unit>(getActivity(), R.layout.simple_spinner_item_modified, units);
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUnit.setAdapter(unitsAdapter);

            backButton = (TextView) view.findViewById(R.id.btn_back_export_settings_fragment);
            // Back leaves the settings panel without storing, so changed checkboxes and spinners
            // are not written to the settings.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogContent.setVisibility(View.VISIBLE);
                    exportSettingsContent.setVisibility(View.GONE);
                    export_settings_dialog_layout.setVisibility(View.GONE);
                    dialogTitle.setVisibility(View.VISIBLE);
                    setIsExportSettings(false);
                    refreshExpandableExportChooserItems();
                }
            });

            exportGlobalButton = (RelativeLayout) view.findViewById(R.id.export_global_button_layout);
            // Switches to the settings panel; isExportSettings records this so a recreated dialog
            // shows the same panel.
            exportGlobalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogContent.setVisibility(View.GONE);
                    exportSettingsContent.setVisibility(View.VISIBLE);
                    export_settings_dialog_layout.setVisibility(View.VISIBLE);
                    dialogTitle.setVisibility(View.GONE);
                    setIsExportSettings(true);

                }

            });

            // After recreation the unit and decimals come from the bundle; otherwise restore fills
            // every settings view from the stored settings. restore needs the spinners and units
            // adapter, so it only runs after they are set up.
            if (savedInstanceState != null) {
                if (selectedUnit != null) {

                    int pos = unitsAdapter.getPosition(selectedUnit);
                    if (pos > -1) {
                        spinnerUnit.setSelection(pos);
                    }

                    // Caps the saved position at 4. Example: a saved 6 gives 4, a saved 2 stays 2.
                    int maxFaces = 4;
                    int currentDecimalPosition = Math.min(maxFaces, selectedDecimalPosition);
                    spinnerDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));
                    spinnerDecimals.setSelection(currentDecimalPosition);
                }

                if (!isExportSettings) {
                    dialogContent.setVisibility(View.VISIBLE);
                    exportSettingsContent.setVisibility(View.GONE);
                    export_settings_dialog_layout.setVisibility(View.GONE);
                    dialogTitle.setVisibility(View.VISIBLE);
                    refreshExpandableExportChooserItems();
                } else {


                    dialogContent.setVisibility(View.GONE);
                    exportSettingsContent.setVisibility(View.VISIBLE);
                    export_settings_dialog_layout.setVisibility(View.VISIBLE);
                    dialogTitle.setVisibility(View.GONE);


                }
            } else {
                restore();
            }
            Rect displayRectangle = new Rect();

            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // Sizes the dialog to 90% of the visible frame in each direction. Example: a 1080 x
            // 1920 frame gives 972 x 1728.
            getDialog().getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.height() * 0.9f));


            // One receiver is registered for both the error and the success action of the logo
            // service; onDestroy unregisters it.
            DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter("LOGO_IMPORT_ERROR"));
            DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter("LOGO_IMPORT_OK"));


        }
        return view;
    }


    /**
     * Ticks the notes and to-do rows of attachment group "7" when the settings export them. It
     * only ticks and never unticks, repeats the same assignment once per row of the group, and
     * does nothing before the groups are built.
     */
    private void loadPreviousExportSettingsNotesAndTodosData() {
        ExportSettings expSettings = getExportSettings();
        if (listExportChooserChild != null) {
            if (!listExportChooserChild.isEmpty()) {
                for (int i = 0; i < listExportChooserChild.get("7").size(); i++) {
                    if (expSettings != null) {
                        if (expSettings.isExportNotes()) {
                            listExportChooserChild.get("7").get(0).setSelected(true);
                            notescheck = true;
                        }


                        if (expSettings.isExportTodos()) {
                            listExportChooserChild.get("7").get(1).setSelected(true);
                            todocheck = true;
                        }

                    }


                }


            }

        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the logo receiver under the same permission check that guarded its
        // registration.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            getActivity().unregisterReceiver(mReceiver);
        }

        super.onDestroy();
    }

    /**
     * Clears and rebuilds every group in display order. Each group's key is the header count at
     * insertion, so the order of the calls below fixes the keys the rest of the class reads.
     * isAllOptionsSelected sets the first tick of the choose-all and item rows.
     */
    private void prepareItemsListElements(List<PlanModel> planList, List<PlanModel> sketch, List<WallModel> wallList, List<PictureModel> pictureList, List<ThermoModel> thermoList, List<CalculatorModel> areaList, List<PictureModel> thermalImageList, boolean isAllOptionsSelected, boolean isAngleChecked, boolean isSelfMeasuredChecked, List<NoteModel> noteList, List<NoteModel> todosList, List<DistanceMeasurement> measurementList) {

        if (listExportChooserChild != null) {
            listExportChooserChild.clear();
        }
        if (listExportChooserHeader != null) {
            listExportChooserHeader.clear();
        }

        // Resulting order: pictures 0, walls 1, area calculations 2, measurements 3, plans 4,
        // quick sketches 5, then material 6 and attachment 7 below, notes 8 and to-dos 9.
        addPictureItemsList(pictureList, isAllOptionsSelected);
        addWallItemsList(wallList, isAllOptionsSelected);
        addAreaCalculatorItemsList(areaList, isAllOptionsSelected);
        addMeasurementList(measurementList, isAllOptionsSelected);
        addPlanItemsList(planList, isAllOptionsSelected);
        addQuickSketchItemsList(sketch, isAllOptionsSelected);

        items = new ArrayList<>();
        // The material calculation group always has exactly one row, whatever the project holds.
        ExportChooserAdapterItem optionItem = new ExportChooserAdapterItem();
        optionItem.setName(getResources().getString(R.string.calculation_selected_fucntions));
        optionItem.setIdentifier(getResources().getString(R.string.material_calculator));
        optionItem.setCreatedDate(null);
        optionItem.setIsPlan(false);
        optionItem.setSectionSeperator(false);
        optionItem.setChooseAllEnabled(true);
        optionItem.setSelected(isAllOptionsSelected);
        items.add(optionItem);
        this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        this.listExportChooserHeader.add(getResources().getString(R.string.material_calcualtion));

        //Attachment group with the notes and todos options
        items = new ArrayList<>();
        // The attachment group always holds two rows, notes at 0 and to-dos at 1, which
        // checkNotesandTodos and createPDFExportItems read by index.
        optionItem = new ExportChooserAdapterItem();
        optionItem.setName(getResources().getString(R.string.notes_selected_fucntions));
        optionItem.setIdentifier(getResources().getString(R.string.attachment) + getResources().getString(R.string.note));
        optionItem.setCreatedDate(null);
        optionItem.setIsPlan(false);
        optionItem.setSectionSeperator(false);
        optionItem.setChooseAllEnabled(true);
        optionItem.setSelected(isAllOptionsSelected);
        items.add(optionItem);


        optionItem = new ExportChooserAdapterItem();
        optionItem.setName(getResources().getString(R.string.todos_selected_fucntions));
        optionItem.setIdentifier(getResources().getString(R.string.attachment) + getResources().getString(R.string.to_do));
        optionItem.setCreatedDate(null);
        optionItem.setIsPlan(false);
        optionItem.setSectionSeperator(false);
        optionItem.setChooseAllEnabled(true);
        optionItem.setSelected(isAllOptionsSelected);
        items.add(optionItem);

        this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        this.listExportChooserHeader.add(getResources().getString(R.string.attachment));

        // Notes and to-dos get a single choose-all row, not one row per note; ticking it exports
        // every listed note. With only the placeholder the no-items row is shown instead.
        if (noteList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.notes));
        } else if (noteList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.notes));
        }
        if (todosList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.to_dos));
        } else if (todosList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.to_dos));
        }


    }


    /**
     * Builds the plans group: with real plans, a choose-all row, an always-ticked padding row
     * named "empty" on tablets, then one row per plan from index 1 on; with only the placeholder,
     * one disabled no-items row. Example: 3 plans give 4 rows on a phone and 5 on a tablet.
     */
    private void addPlanItemsList(List<PlanModel> planList, boolean isAllOptionsSelected) {
        if (planList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            // On tablets the padding row sits at index 1 and real items start at 2; on phones real
            // items start at 1.
            if (DeviceUtils.isTablet(getActivity())) {
                ExportChooserAdapterItem emptyRowItem = new ExportChooserAdapterItem();
                emptyRowItem.setName("empty");
                emptyRowItem.setIdentifier("");
                emptyRowItem.setCreatedDate(null);
                emptyRowItem.setIsPlan(false);
                emptyRowItem.setSectionSeperator(false);
                emptyRowItem.setChooseAllEnabled(true);
                emptyRowItem.setSelected(true);
                items.add(emptyRowItem);
            }

            for (int i = 1; i < planList.size(); i++) {
                ExportChooserAdapterItem listItem = new ExportChooserAdapterItem();
                listItem.setName(planList.get(i).getName());
                listItem.setIdentifier(planList.get(i).getIdentifier());
                // Dates are formatted by JsonUtils for display in the row.
                listItem.setCreatedDate(JsonUtils.formatDateForPlanList(planList.get(i).getCreatedDate()));
                listItem.setIsPlan(true);
                listItem.setSectionSeperator(false);
                listItem.setChooseAllEnabled(true);
                listItem.setSelected(isAllOptionsSelected);
                items.add(listItem);
            }

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.plans));
        } else if (planList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.plans));
        }
    }


    /**
     * Same layout as the plans group, for quick sketches, under the quick sketch title.
     */
    private void addQuickSketchItemsList(List<PlanModel> sketchList, boolean isAllOptionsSelected) {
        if (sketchList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            if (DeviceUtils.isTablet(getActivity())) {
                ExportChooserAdapterItem emptyRowItem = new ExportChooserAdapterItem();
                emptyRowItem.setName("empty");
                emptyRowItem.setIdentifier("");
                emptyRowItem.setCreatedDate(null);
                emptyRowItem.setIsPlan(false);
                emptyRowItem.setSectionSeperator(false);
                emptyRowItem.setChooseAllEnabled(true);
                emptyRowItem.setSelected(true);
                items.add(emptyRowItem);
            }

            for (int i = 1; i < sketchList.size(); i++) {
                ExportChooserAdapterItem listItem = new ExportChooserAdapterItem();
                listItem.setName(sketchList.get(i).getName());
                listItem.setIdentifier(sketchList.get(i).getIdentifier());
                listItem.setCreatedDate(JsonUtils.formatDateForPlanList(sketchList.get(i).getCreatedDate()));
                listItem.setIsPlan(true);
                listItem.setSectionSeperator(false);
                listItem.setChooseAllEnabled(true);
                listItem.setSelected(isAllOptionsSelected);
                items.add(listItem);
            }

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        } else if (sketchList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        }
    }

    /**
     * Same layout as the plans group, for walls; wall rows are marked as non-plans.
     */
    private void addWallItemsList(List<WallModel> wallList, boolean isAllOptionsSelected) {
        if (wallList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            if (DeviceUtils.isTablet(getActivity())) {
                ExportChooserAdapterItem emptyRowItem = new ExportChooserAdapterItem();
                emptyRowItem.setName("empty");
                emptyRowItem.setIdentifier("");
                emptyRowItem.setCreatedDate(null);
                emptyRowItem.setIsPlan(false);
                emptyRowItem.setSectionSeperator(false);
                emptyRowItem.setChooseAllEnabled(true);
                emptyRowItem.setSelected(true);
                items.add(emptyRowItem);
            }

            for (int i = 1; i < wallList.size(); i++) {
                ExportChooserAdapterItem listItem = new ExportChooserAdapterItem();
                listItem.setName(wallList.get(i).getName());
                listItem.setIdentifier(wallList.get(i).getIdentifier());
                listItem.setCreatedDate(JsonUtils.formatDateForPlanList(wallList.get(i).getCreatedDate()));
                listItem.setIsPlan(false);
                listItem.setSectionSeperator(false);
                listItem.setChooseAllEnabled(true);
                listItem.setSelected(isAllOptionsSelected);
                items.add(listItem);
            }

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        } else if (wallList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        }
    }


    /**
     * Same layout as the plans group, for area calculators.
     */
    private void addAreaCalculatorItemsList(List<CalculatorModel> areaList, boolean isAllOptionsSelected) {
        if (areaList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            if (DeviceUtils.isTablet(getActivity())) {
                ExportChooserAdapterItem emptyRowItem = new ExportChooserAdapterItem();
                emptyRowItem.setName("empty");
                emptyRowItem.setIdentifier("");
                emptyRowItem.setCreatedDate(null);
                emptyRowItem.setIsPlan(false);
                emptyRowItem.setSectionSeperator(false);
                emptyRowItem.setChooseAllEnabled(true);
                emptyRowItem.setSelected(true);
                items.add(emptyRowItem);
            }

            for (int i = 1; i < areaList.size(); i++) {
                ExportChooserAdapterItem listItem = new ExportChooserAdapterItem();
                listItem.setName(areaList.get(i).getName());
                listItem.setIdentifier(areaList.get(i).getIdentifier());
                listItem.setCreatedDate(JsonUtils.formatDateForPlanList(areaList.get(i).getCreatedDate()));
                listItem.setIsPlan(true);
                listItem.setSectionSeperator(false);
                listItem.setChooseAllEnabled(true);
                listItem.setSelected(isAllOptionsSelected);
                items.add(listItem);
            }

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        } else if (areaList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        }
    }

    /**
     * Measurements have no placeholder, so any entry yields a single choose-all row standing for
     * all measurements, and an empty list yields the no-items row.
     */
    private void addMeasurementList(List<DistanceMeasurement> measurementList, boolean isAllOptionsSelected) {
        if (measurementList.size() > 0) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.measurement_list));
        } else if (measurementList.size() == 0) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.measurement_list));
        }
    }

    /**
     * Same layout as the plans group, for pictures that are not thermal.
     */
    private void addPictureItemsList(List<PictureModel> pictureList, boolean isAllOptionsSelected) {

        if (pictureList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(true);
            exportAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportAdapterItem);
            if (DeviceUtils.isTablet(getActivity())) {
                ExportChooserAdapterItem emptyRowItem = new ExportChooserAdapterItem();
                emptyRowItem.setName("empty");
                emptyRowItem.setIdentifier("");
                emptyRowItem.setCreatedDate(null);
                emptyRowItem.setIsPlan(false);
                emptyRowItem.setSectionSeperator(false);
                emptyRowItem.setChooseAllEnabled(true);
                emptyRowItem.setSelected(true);
                items.add(emptyRowItem);
            }

            for (int i = 1; i < pictureList.size(); i++) {
                ExportChooserAdapterItem listItem = new ExportChooserAdapterItem();
                listItem.setName(pictureList.get(i).getName());
                listItem.setIdentifier(pictureList.get(i).getIdentifier());
                listItem.setCreatedDate(JsonUtils.formatDateForPlanList((pictureList.get(i).getCreatedDate())));
                listItem.setIsPlan(true);
                listItem.setSectionSeperator(false);
                listItem.setChooseAllEnabled(true);
                listItem.setSelected(isAllOptionsSelected);
                items.add(listItem);
            }

            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.pictures));
        } else if (pictureList.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem exportAdapterItem = new ExportChooserAdapterItem();
            exportAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportAdapterItem.setIdentifier("");
            exportAdapterItem.setCreatedDate(null);
            exportAdapterItem.setIsPlan(false);
            exportAdapterItem.setSectionSeperator(false);
            exportAdapterItem.setChooseAllEnabled(false);
            items.add(exportAdapterItem);
            this.listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            this.listExportChooserHeader.add(getResources().getString(R.string.pictures));
        }

    }


    private void addThermoItemsList(List<ThermoModel> thermoList, boolean isAllOptionsSelected) {
        if (thermoList.size() > 0) {

        }

        if (thermoList.size() > 1) {

        } else if (thermoList.size() == 1) {

        }
    }


    private void addThermalItemsList(List<PictureModel> thermalList, boolean isAllOptionsSelected) {

        if (thermalList.size() > 1) {

        } else if (thermalList.size() == 1) {

        }
    }


    /**
     * Replaces the adapter over the shared header and row collections, expands every group, then
     * collapses the positions whose flag says the user closed them. It also syncs the notes and
     * to-do checkboxes once after a settings change, sets the group-click handler and updates the
     * Export button.
     */
    private void refreshExpandableExportChooserItems() {
        projectExportChooserAdapter = new ProjectExportChooserExpandableListAdapter(getActivity(), listExportChooserHeader, listExportChooserChild);
        projectExportChooserAdapter.setCheckBoxChangesListener(this);
        expandableListExportChooser.setAdapter(projectExportChooserAdapter);
        for (int i = 0; i < projectExportChooserAdapter.getGroupCount(); i++) {
            expandableListExportChooser.expandGroup(i);
        }
        if (planGroupClicked) {
            expandableListExportChooser.collapseGroup(0);
        }
        if (sketchGroupClicked) {
            expandableListExportChooser.collapseGroup(1);
        }
        if (wallGroupClicked) {
            expandableListExportChooser.collapseGroup(2);
        }
        if (areaGroupClicked) {
            expandableListExportChooser.collapseGroup(3);
        }
        if (pictureGroupClicked) {
            expandableListExportChooser.collapseGroup(4);
        }
        if (thermoGroupClicked) {
            expandableListExportChooser.collapseGroup(6);
        }
        if (thermalImageGroupClicked) {
            expandableListExportChooser.collapseGroup(7);
        }


        // isSettingsChanged is cleared after the sync, so the checkboxes follow the settings once
        // per change.
        if (getExportSettings().isSettingsChanged()) {
            notesCheckbox.setChecked(getExportSettings().isExportNotes());
            todoCheckbox.setChecked(getExportSettings().isExportTodos());
            notescheck = getExportSettings().isExportNotes();
            todocheck = getExportSettings().isExportTodos();
            getExportSettings().setSettingsChanged(false);
        }

        expandableListExportChooser.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // Returning true consumes the click, so groups beyond position 7, the notes and
                // to-dos, cannot be collapsed.
                if (groupPosition > 7) {
                    return true;
                }
                // The handler runs before the group toggles: an expanded group is about to close,
                // so its flag is set; a closed one is about to open, so its flag is cleared.
                if (parent.isGroupExpanded(groupPosition)) {
                    checkGroupClicked(groupPosition);
                } else {
                    checkGroupClickedFalse(groupPosition);
                }
                return false;
            }
        });
        enableDisableCalculateButton();

    }

    /**
     * Records a collapse for positions 0 to 4, 6 and 7; other positions have no flag and are
     * ignored.
     */
    private void checkGroupClicked(int groupPosition) {
        if (groupPosition == 0) {
            planGroupClicked = true;
        }
        if (groupPosition == 1) {
            sketchGroupClicked = true;
        }
        if (groupPosition == 2) {
            wallGroupClicked = true;
        }
        if (groupPosition == 3) {
            areaGroupClicked = true;
        }
        if (groupPosition == 4) {
            pictureGroupClicked = true;
        }
        if (groupPosition == 6) {
            thermoGroupClicked = true;
        }
        if (groupPosition == 7) {
            thermalImageGroupClicked = true;
        }
    }

    /**
     * Counterpart of checkGroupClicked, run when a closed group is about to open.
     */
    private void checkGroupClickedFalse(int groupPosition) {
        if (groupPosition == 0) {
            planGroupClicked = false;
        }
        if (groupPosition == 1) {
            sketchGroupClicked = false;
        }
        if (groupPosition == 2) {
            wallGroupClicked = false;
        }
        if (groupPosition == 3) {
            areaGroupClicked = false;
        }
        if (groupPosition == 4) {
            pictureGroupClicked = false;
        }
        if (groupPosition == 6) {
            thermoGroupClicked = false;
        }
        if (groupPosition == 7) {
            thermalImageGroupClicked = false;
        }
    }

    /**
     * Called by the adapter when a row is tapped. Separator rows are ignored. A choose-all row,
     * found by its name, sets every row of its group to the opposite of its own current state; any
     * other row toggles alone. Example: tapping an unticked choose-all in a four-row group ticks
     * all four. Choose-all states, identifier lists and the Export button are then recomputed and
     * the adapter redrawn.
     */
    @Override
    public void onCheckBoxClickExportChooser(final int groupPosition, final int childPosititon) {
        if (listExportChooserChild != null) {
            // Keys run from "0" upward without gaps, so any position below the map size has a
            // group.
            if (groupPosition < listExportChooserChild.size()) {
                if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosititon).isSectionSeperator()) {
                    if (listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosititon).getName().equals(getString(R.string.choose_all))) {
                        if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosititon).isSelected()) {

                            for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                                listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(true);

                            }
                        } else {
                            for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                                listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(false);
                            }
                        }

                    } else {
                        listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosititon).setSelected(!listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosititon).isSelected());

                    }

                }

            }
        }


        // These steps run even when no row changed.
        enableDisableChooseAllButton(groupPosition);
        createSelectedDataMaterialList(listExportChooserChild, childPosititon, groupPosition);
        enableDisableCalculateButton();
        projectExportChooserAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps choose-all rows in step with their items for groups 0 to 5: any unticked row clears
     * it, and in a three-row group row 2 sets it. For groups 0 to 4 it is ticked again when every
     * other row is ticked and the group has more than one row. Example: on a phone, choose-all
     * with two ticked plans ends ticked.
     */
    private void enableDisableChooseAllButton(int groupPosition) {
        if (groupPosition <= 5) {
            for (int index = 0; index < listExportChooserChild.get(String.valueOf(groupPosition)).size(); index++) {
                if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(index).isSelected()) {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
                }
            }

            // A three-row group is a choose-all, tablet padding row and one item, or on phones a
            // choose-all and two items. For groups 0 to 4 the scan below may set row 0 again.
            if (listExportChooserChild.get(String.valueOf(groupPosition)).size() == 3) {
                if (listExportChooserChild.get(String.valueOf(groupPosition)).get(2).isSelected()) {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(true);
                } else {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
                }
            }

            if (listExportChooserChild != null) {

                boolean allSelectEnableDisablePlan = true;
                for (int index = 0; index < listExportChooserChild.get("0").size(); index++) {
                    // Rows are told apart by name: every row but the choose-all must be ticked for
                    // the group to count as fully selected. The tablet padding row is always
                    // ticked, so it never blocks this.
                    if (!(listExportChooserChild.get("0").get(index).getName().equals(getResources().getString(R.string.choose_all))) && !listExportChooserChild.get("0").get(index).isSelected()) {
                        allSelectEnableDisablePlan = false;
                        break;
                    }

                }

                boolean allSelectEnableDisableSketch = true;
                for (int index = 0; index < listExportChooserChild.get("1").size(); index++) {
                    if (!(listExportChooserChild.get("1").get(index).getName().equals(getResources().getString(R.string.choose_all))) && !listExportChooserChild.get("1").get(index).isSelected()) {
                        allSelectEnableDisableSketch = false;
                        break;
                    }

                }


                boolean allSelectEnableDisableWall = true;
                for (int index1 = 0; index1 < listExportChooserChild.get("2").size(); index1++) {
                    if (!(listExportChooserChild.get("2").get(index1).getName().equals(getResources().getString(R.string.choose_all))) && !listExportChooserChild.get("2").get(index1).isSelected()) {
                        allSelectEnableDisableWall = false;
                        break;
                    }

                }

                boolean allSelectEnableDisableArea = true;
                for (int index = 0; index < listExportChooserChild.get("3").size(); index++) {
                    if (!(listExportChooserChild.get("3").get(index).getName().equals(getResources().getString(R.string.choose_all))) && !listExportChooserChild.get("3").get(index).isSelected()) {
                        allSelectEnableDisableArea = false;
                        break;
                    }

                }

                boolean allSelectEnableDisablePicture = true;
                for (int index2 = 0; index2 < listExportChooserChild.get("4").size(); index2++) {
                    if (!(listExportChooserChild.get("4").get(index2).getName().equals(getResources().getString(R.string.choose_all))) && !listExportChooserChild.get("4").get(index2).isSelected()) {
                        allSelectEnableDisablePicture = false;
                        break;
                    }

                }


                // The size check leaves single-row groups, which hold only the no-items row,
                // untouched.
                if (allSelectEnableDisablePlan) {
                    if (listExportChooserChild.get("0").size() > 1) {
                        listExportChooserChild.get("0").get(0).setSelected(true);
                    }
                }
                if (allSelectEnableDisableSketch) {
                    if (listExportChooserChild.get("1").size() > 1) {
                        listExportChooserChild.get("1").get(0).setSelected(true);
                    }
                }
                if (allSelectEnableDisableWall) {
                    if (listExportChooserChild.get("2").size() > 1) {
                        listExportChooserChild.get("2").get(0).setSelected(true);
                    }
                }
                if (allSelectEnableDisableArea) {
                    if (listExportChooserChild.get("3").size() > 1) {
                        listExportChooserChild.get("3").get(0).setSelected(true);
                    }
                }
                if (allSelectEnableDisablePicture) {
                    if (listExportChooserChild.get("4").size() > 1) {
                        listExportChooserChild.get("4").get(0).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Recomputes the Export button and rebuilds the identifier lists from the whole map rather
     * than from the tapped row.
     */
    private void createSelectedDataMaterialList(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild, int position, int groupPosition) {

        enableDisableCalculateButton();
        createPDFExportItems(listExportChooserChild);
    }


    /**
     * Export is enabled when anything exportable is ticked: row 0 or any row from index 2 on in
     * groups 0 to 4, or row 0 of groups 5, 8 and 9. Groups 6 and 7 alone never enable it. Groups
     * "0" to "5", "8" and "9" must exist when this runs.
     */
    private void enableDisableCalculateButton() {
        boolean enabled = false;
        if (listExportChooserChild != null) {
            boolean isPlanePresent = listExportChooserChild.get("0").get(0).isSelected();
            for (int i = 2; i < listExportChooserChild.get("0").size(); i++) {
                if (listExportChooserChild.get("0").get(i).isSelected()) {
                    isPlanePresent = true;
                }
            }
            if (listExportChooserChild.get("1").get(0).isSelected()) {
                isPlanePresent = true;
            }
            for (int i = 2; i < listExportChooserChild.get("1").size(); i++) {
                if (listExportChooserChild.get("1").get(i).isSelected()) {
                    isPlanePresent = true;
                }
            }
            if (listExportChooserChild.get("2").get(0).isSelected()) {
                isPlanePresent = true;
            }
            for (int i = 2; i < listExportChooserChild.get("2").size(); i++) {
                if (listExportChooserChild.get("2").get(i).isSelected()) {
                    isPlanePresent = true;
                }
            }
            if (listExportChooserChild.get("3").get(0).isSelected()) {
                isPlanePresent = true;
            }
            for (int i = 2; i < listExportChooserChild.get("3").size(); i++) {
                if (listExportChooserChild.get("3").get(i).isSelected()) {
                    isPlanePresent = true;
                }
            }
            if (listExportChooserChild.get("4").get(0).isSelected()) {
                isPlanePresent = true;
            }
            for (int i = 2; i < listExportChooserChild.get("4").size(); i++) {
                if (listExportChooserChild.get("4").get(i).isSelected()) {
                    isPlanePresent = true;
                }
            }
            if (listExportChooserChild.get("5").get(0).isSelected()) {
                isPlanePresent = true;
            }

            if (listExportChooserChild.get("8").get(0).isSelected()) {
                isPlanePresent = true;
            }

            if (listExportChooserChild.get("9").get(0).isSelected()) {
                isPlanePresent = true;
            }


            enabled = isPlanePresent;
        }
        calculateBtn.setEnabled(enabled);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Reads the class-wide exporter set by setPdfExporter.
     */
    public IPdfExporter getPdfExporter() {
        return sPdfExporter;
    }

    public void setPdfExporter(IPdfExporter pdfExporter) {
        ProjectExportChooserDialogFragment.sPdfExporter = pdfExporter;
    }

    public onPDFDismissListner getPdfListner() {
        return pdfListner;
    }

    public void setPdfListner(onPDFDismissListner pdfListner) {
        this.pdfListner = pdfListner;
    }

    /**
     * Receives the dialog's close; this class passes false on both the cancel and the export path.
     */
    public interface onPDFDismissListner {
        void onDialogDismiss(boolean okPressed);
    }


    /**
     * Looks up the project by the app's selected project ID and caches it in currentProject;
     * onCreateView checks the result for null before using it.
     */
    public ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Saves the groups and their ticks, the collapse flags, the unit, the decimal position and
     * which panel is open; onCreateView reads the same keys back. The header list is cast to
     * ArrayList, the type it is created with.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALL_OPTIONS_SELECTED, isAllOptionsSelected);
        outState.putSerializable(LIST_DATA_CHILD, (Serializable) listExportChooserChild);
        outState.putStringArrayList(LIST_DATA_HEADER, (ArrayList<String>) listExportChooserHeader);
        outState.putBoolean(GROUP_PLAN, planGroupClicked);
        outState.putBoolean(GROUP_SKETCH, sketchGroupClicked);
        outState.putBoolean(GROUP_WALL, wallGroupClicked);
        outState.putBoolean(GROUP_THERMO, thermoGroupClicked);
        outState.putBoolean(GROUP_PICTURE, pictureGroupClicked);
        outState.putBoolean(GROUP_THERMALIMAGE, thermalImageGroupClicked);
        outState.putBoolean(GROUP_AREA, areaGroupClicked);
        outState.putSerializable("SELECTED_UNIT", selectedUnit);
        outState.putInt("SELECTED_DECIMAL", selectedDecimalPosition);
        //Whether the export settings view is shown
        outState.putBoolean(IS_EXPORT_SETTINGS, isExportSettings());
    }

    /**
     * Turns ticked rows into export input. Groups 0, 1, 2, 4 and 5 add the identifier of each
     * ticked row, choose-all and padding rows included; measurements, notes and to-dos add all
     * their items when ticked; the material and attachment flags are set from their rows.
     */
    private void createPDFExportItems(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild) {
        if (listExportChooserChild != null) {
            // Fresh lists on every call, so earlier selections never linger.
            sortedPlans = new ArrayList<>();
            sortedQuickSkecth = new ArrayList<>();
            sortedThermos = new ArrayList<>();
            sortedWalls = new ArrayList<>();
            sortedPictures = new ArrayList<>();
            sortedThermalImages = new ArrayList<>();
            sortedAreaCalculators = new ArrayList<>();
            sortedNotes = new ArrayList<>();
            sortedTodos = new ArrayList<>();
            sortedMeasurements = new ArrayList<>();

            // Key "0" holds pictures and "4" holds plans, matching the insertion order in
            // prepareItemsListElements.
            for (int i = 0; i < listExportChooserChild.get("0").size(); i++) {
                if (listExportChooserChild.get("0").get(i).isSelected()) {
                    sortedPictures.add(listExportChooserChild.get("0").get(i).getIdentifier());
                }
            }

            for (int i = 0; i < listExportChooserChild.get("1").size(); i++) {
                if (listExportChooserChild.get("1").get(i).isSelected()) {
                    sortedWalls.add(listExportChooserChild.get("1").get(i).getIdentifier());
                }
            }
            for (int i = 0; i < listExportChooserChild.get("2").size(); i++) {
                if (listExportChooserChild.get("2").get(i).isSelected()) {
                    sortedAreaCalculators.add(listExportChooserChild.get("2").get(i).getIdentifier());
                }
            }
            for (int i = 0; i < listExportChooserChild.get("3").size(); i++) {
                if (listExportChooserChild.get("3").get(i).isSelected()) {
                    // Any ticked row in the measurements group adds the result name of every
                    // non-null measurement, once per ticked row.
                    for (DistanceMeasurement item : measurementList) {
                        if (item != null) {
                            sortedMeasurements.add(item.getResultName());
                        }
                    }

                }
            }
            for (int i = 0; i < listExportChooserChild.get("4").size(); i++) {
                if (listExportChooserChild.get("4").get(i).isSelected()) {
                    sortedPlans.add(listExportChooserChild.get("4").get(i).getIdentifier());
                }
            }

            for (int i = 0; i < listExportChooserChild.get("5").size(); i++) {
                if (listExportChooserChild.get("5").get(i).isSelected()) {
                    sortedQuickSkecth.add(listExportChooserChild.get("5").get(i).getIdentifier());
                }
            }

            // The material flag ends as the tick of the group's last row; the group has only one
            // row.
            for (int i = 0; i < listExportChooserChild.get("6").size(); i++) {
                materialCheck = listExportChooserChild.get("6").get(i).isSelected();
            }
            // A ticked row copies both attachment rows into the flags. An unticked row only clears
            // the flag of whichever row is unticked, leaving a ticked row's flag as it was.
            for (int i = 0; i < listExportChooserChild.get("7").size(); i++) {
                if (listExportChooserChild.get("7").get(i).isSelected()) {
                    notescheck = listExportChooserChild.get("7").get(0).isSelected();
                    todocheck = listExportChooserChild.get("7").get(1).isSelected();

                } else {
                    if (listExportChooserChild.get("7").get(0).isSelected()) {


                    } else {
                        notescheck = false;

                    }
                    if (listExportChooserChild.get("7").get(1).isSelected()) {


                    } else {
                        todocheck = false;

                    }
                }


            }
            // A ticked notes row adds the identifier of every listed note, skipping the null
            // placeholder; the to-dos below work the same way.
            for (int i = 0; i < listExportChooserChild.get("8").size(); i++) {
                if (listExportChooserChild.get("8").get(i).isSelected()) {
                    for (NoteModel item : noteList) {
                        if (item != null) {
                            sortedNotes.add(item.getIdentifier());
                        }
                    }
                }
            }
            for (int i = 0; i < listExportChooserChild.get("9").size(); i++) {
                if (listExportChooserChild.get("9").get(i).isSelected()) {
                    for (NoteModel item : todosList) {
                        if (item != null) {
                            sortedTodos.add(item.getIdentifier());
                        }
                    }
                }
            }
        }
    }
}
