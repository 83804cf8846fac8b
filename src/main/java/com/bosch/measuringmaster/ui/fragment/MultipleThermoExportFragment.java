/*
 * Shows a dialog of the selected project's thermal measurements as thumbnails with checkboxes, and
 * shares the chosen ones either as separate JPEG files or as one PDF. The selection lives in
 * checkBoxStateHolder, which is indexed like the sorted thermoList. Every toggle recounts it,
 * updates the label and enables or dims both export buttons. JPEG export renders each chosen model
 * into the public Pictures folder, collects a URI for each file and starts one send intent with
 * all of them. PDF export passes the chosen identifiers to PDFExportService and waits for a
 * "PROJECT_PDF_CREATED" broadcast, whose receiver is registered in onResume and unregistered in
 * onPause; it then opens the PDF in a viewer or falls back to sending it.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.ThermoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The class-level click listener serves only the cancel ids; the export buttons, thumbnails and
 * checkboxes get their own anonymous listeners.
 */
public class MultipleThermoExportFragment extends DialogFragment implements View.OnClickListener {

    TextView photoSelected;
    Button btn_dialog_cancel;
    ProgressDialog progress;
    Button btn_export_jpeg, btn_export_pdf;
    private ThermoModel plan;
    ProjectModel currentProject;
    CheckBox checkBoxImage;
    /**
     * One flag per entry of thermoList at the same index, true meaning selected; it is replaced in
     * initData after sorting and again by the saved array when the dialog is recreated.
     */
    boolean[] checkBoxStateHolder;
    public static final int WALL_COLOR = Color.WHITE;
    ThermoModel picModel;
    private LinearLayout lyt_image_items;
    private LayoutInflater mInflater;
    /**
     * Raw list holding ThermoModel entries, so every read casts the element back to ThermoModel.
     */
    ArrayList thermoList;
    private AppSettings appSettings;
    /**
     * Holds the most recent JPEG written by exportJpegImage; each call overwrites it.
     */
    File file = null;
    Boolean onExport = true;
    /**
     * Number of true flags, recomputed by enableDisableExportButton and written to the saved
     * state.
     */
    private int noOfPhotosSelected = 0;
    /**
     * URIs of the JPEGs written during one JPEG export click; the click handler starts a fresh
     * list each time.
     */
    ArrayList<Uri> uris = new ArrayList<Uri>();
    private boolean orientationChange = false;
    /**
     * Set as soon as either export button is pressed; while it is false, onSaveInstanceState
     * removes the thumbnail rows during a configuration change.
     */
    private boolean exportCalled = false;
    /**
     * Sent for every content category other than thermos, so only the thermo extra carries
     * identifiers.
     */
    ArrayList<String> emptyList=new ArrayList<>();
    /**
     * Identifiers of the selected thermo models, cleared and rebuilt on each PDF request.
     */
    ArrayList<String> pdfThermoList=new ArrayList<>();

    WifiSettingsChangedListener wifiSettingsChangedListener;

    public interface WifiSettingsChangedListener {
        void wifiSettings();
    }

    public void setWifiSettingsChangedListener(WifiSettingsChangedListener wifiSettingsChangedListener) {
        this.wifiSettingsChangedListener = wifiSettingsChangedListener;
    }

    public interface OnCheckBoxSelectionChanges {
        public void onCheckboxClick(final int position);
    }

    /**
     * The arguments bundle is empty; the dialog finds its project through the app-wide selected
     * project ID when the view is built.
     */
    public static MultipleThermoExportFragment newInstance(Context context) {
        MultipleThermoExportFragment multiExport = new MultipleThermoExportFragment();
        Bundle args = new Bundle();
        multiExport.setArguments(args);
        return multiExport;
    }

    @Override
    public void onAttach(Context context) {
        // Settings are read here because requestMultipleThermoExport later takes the language from
        // their locale.
        appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this runs before the
        // layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View inflateView = inflater.inflate(R.layout.fragment_dialog_multiple_export, container);
        onExport = false;
        photoSelected = inflateView.findViewById(R.id.txt_selected_photo);
        lyt_image_items = inflateView.findViewById(R.id.multiple_export_image_item);
        btn_dialog_cancel = inflateView.findViewById(R.id.btn_cancel);
        btn_dialog_cancel.setOnClickListener(this);
        mInflater = LayoutInflater.from(getActivity());
        // Loaded before initData and the export listeners, all of which dereference
        // currentProject.
        currentProject = getCurrentProject();
        btn_export_jpeg = inflateView.findViewById(R.id.btn_jpeg);
        btn_export_jpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportCalled = true;
                uris = new ArrayList<>();
                // Walks the flags in list order; each selected model is put into plan because
                // exportJpegImage reads the model from plan rather than from a parameter, and each
                // call appends one URI to uris.
                for (int i = 0; i < checkBoxStateHolder.length; i++) {
                    if (checkBoxStateHolder[i]) {

                        ThermoModel tModel = (ThermoModel) thermoList.get(i);
                        if (tModel != null) {
                            plan = tModel;
                            exportJpegImage(getActivity());
                        }
                    }
                }

                // After all files are written, one send intent carries every URI, then the dialog
                // closes.
                attachMultipleJpeg(uris, currentProject.getName());
                dismiss();

            }
        });
        btn_export_pdf = inflateView.findViewById(R.id.btn_pdf);
        btn_export_pdf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportCalled = true;

                // Indeterminate progress stays up until the PDF receiver or onPause dismisses it.
                progress = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.exporting_to_pdf), true);
                requestMultipleThermoExport();
            }
        });

        // Order matters: initData builds thermoList and the flag array, enableDisableExportButton
        // reads that array and the buttons, and initView adds one row per model and may replace
        // the flags from saved state.
        initData();
        enableDisableExportButton();
        initView(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflateView;
    }

    /**
     * Collects the identifiers of selected models in sorted order and starts the export service;
     * the result arrives later as a broadcast. Example: flags [false, true, true] send the
     * identifiers of thermoList entries 1 and 2.
     */
    public void requestMultipleThermoExport() {
        pdfThermoList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {

                ThermoModel model = (ThermoModel) thermoList.get(i);
                if (model != null) {
                    pdfThermoList.add(model.getIdentifier());
                }
            }
        }
        Intent intent = new Intent(getActivity(), PDFExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("SortedPlans", emptyList);
        intent.putExtra("SortedQuickSketch", emptyList);
        intent.putExtra("SORTED_WALLS", emptyList);
        intent.putExtra("SortedPictures", emptyList);
        intent.putExtra("SortedThermos", pdfThermoList);
        intent.putExtra("MaterialCalculator", false);
        intent.putExtra("AreaCalculator", emptyList);
        intent.putExtra("SELECTED_AREAS", emptyList);
        intent.putExtra("SELECTED_NAMES", emptyList);
        intent.putExtra("notescheck", true);
        intent.putExtra("todocheck", true);
        intent.putExtra("isProjectLevelExport", false);
        intent.putExtra("language", appSettings.getLocale().getLanguage());
        getActivity().startService(intent);

    }

    public ProjectModel getCurrentProject() {
        // Looks the project up by the app-wide selected ID and also stores it in the field as a
        // side effect.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    private void initData() {
        thermoList = new ArrayList();
        // This first array is sized before any thermo loading; the array assigned after sorting
        // replaces it, so the final length matches thermoList.
        checkBoxStateHolder = new boolean[currentProject.getThermoList().size()];


        for (int i = 0; i < currentProject.getThermoList().size(); i++) {
            checkBoxStateHolder[i] = false;
        }
        if (currentProject != null) {

            if (!currentProject.hasThermoMeasuring()) {
                // When the project reports no thermo measurings, the project manager is asked to
                // load them, with 20 passed as given.
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20);
            }
            for (int i = 0; i < currentProject.getThermoList().size(); i++) {
                thermoList.add(currentProject.getThermoList().get(i));
            }

            // Comparator key 3 picks the order; rows and flags both index this sorted list, so
            // sorting has to come before either is created.
            Collections.sort(thermoList, ThermoModel.getComparator(3));
            // Fresh array, all false, whose length equals thermoList's size.
            checkBoxStateHolder = new boolean[thermoList.size()];

        }
    }

    public void initView(Bundle savedInstanceState) {

        // The loop index i is used as the tag of the image, the checkbox and the row, which ties
        // each view back to its slot in checkBoxStateHolder.
        for (int i = 0; i < thermoList.size(); i++) {
            ThermoModel picture = (ThermoModel) thermoList.get(i);
            View view = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);
            ImageView item = view.findViewById(R.id.image_item);
            item.setTag(i);
            final CheckBox checkBoxImage = view.findViewById(R.id.image_preview_checkbox);
            checkBoxImage.setTag(i);
            final int index = i;

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A thumbnail tap flips the flag at the image's tag, then the loop matches the
                    // captured index to sync this row's checkbox and refresh the buttons.
                    checkBoxStateHolder[((int) view.getTag())] = !checkBoxStateHolder[(int) view.getTag()];
                    for (int i = 0; i < checkBoxStateHolder.length; i++) {
                        if (index == i) {

                            if (checkBoxStateHolder[i]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();
                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            });

            checkBoxImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A checkbox tap copies its new checked state straight into the flag at its
                    // tag.
                    checkBoxStateHolder[((int) view.getTag())] = ((CheckBox) view).isChecked();
                    enableDisableExportButton();
                }
            });

            // On recreation the saved array replaces the flags; it is read inside the loop so that
            // each row's checkbox is set from its own index, which relies on the list sorting the
            // same way again.
            if (savedInstanceState != null) {

                noOfPhotosSelected = savedInstanceState.getInt("SELECTED_IMAGES_COUNT");
                checkBoxStateHolder = savedInstanceState.getBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION");
                if (checkBoxStateHolder != null) {
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (index == j) {

                            if (checkBoxStateHolder[j]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();
                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            }

            // A null model leaves the thumbnail null, so the ImageView shows nothing.
            Bitmap thumbNail = null;
            if (picture != null) {
                thumbNail = picture.createThermoThumbImage(getActivity());
            }
            item.setImageBitmap(thumbNail);

            view.setTag(i);
            lyt_image_items.addView(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records that state has been saved at least once.
        if (!orientationChange)
            orientationChange = true;

        outState.putInt("SELECTED_IMAGES_COUNT", noOfPhotosSelected);
        outState.putBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION", checkBoxStateHolder);

        // Only when no export has been started and the activity is being recreated for a
        // configuration change are the rows removed and both flags reset.
        if (!exportCalled) {
            if (orientationChange && getActivity() != null && getActivity().isChangingConfigurations()) {
                lyt_image_items.removeAllViews();
                exportCalled = false;
                orientationChange = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so the receiver is active only
        // while the dialog is resumed.
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is closed on pause, and the receiver is unregistered to match
        // onResume.
        if (progress != null)
            progress.dismiss();
        getActivity().unregisterReceiver(mReceiverPDF);
    }

    /**
     * Counts the true flags; any selection makes both buttons clickable at full opacity, and none
     * makes them unclickable at half opacity.
     */
    private void enableDisableExportButton() {

        noOfPhotosSelected = 0;
        boolean isPhotoSelected = false;
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                noOfPhotosSelected++;
                isPhotoSelected = true;
            }
        }

        if (isPhotoSelected) {
            btn_export_pdf.setClickable(true);
            btn_export_pdf.setAlpha(1.0f);
            btn_export_jpeg.setClickable(true);
            btn_export_jpeg.setAlpha(1.0f);
        } else {
            btn_export_pdf.setAlpha(0.5f);
            btn_export_pdf.setClickable(false);
            btn_export_jpeg.setAlpha(0.5f);
            btn_export_jpeg.setClickable(false);
        }

        // The plural string is used only when the count is above 1; for example 0 and 1 get the
        // singular text and 2 gets the plural.
        String photoSelectedLabel = noOfPhotosSelected + "  " + String.valueOf(noOfPhotosSelected > 1 ? getString(R.string.photos_selected) : getString(R.string.photo_selected));
        photoSelected.setText(photoSelectedLabel);
    }

    /**
     * Renders plan with the current export settings, writes it as JPEG at quality 70 under
     * Pictures/<app name> with a random UUID in the name so that repeated exports do not share a
     * file, asks the media scanner to index it and adds its URI to uris; the method returns null
     * on every path.
     */
    public File exportJpegImage(Context context) {

        ExportSettings exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        Bitmap bitmap = ThermoUtils.generateThermoJpegImage(context, plan, exportSettings, getActivity());
        try {
            File thermalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File mediaStorageDir = new File(thermalDir, getResources().getString(R.string.app_name));
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            file = new File(mediaStorageDir, currentProject.getName() + "_" + getPlan().getName() + UUID.randomUUID().toString() + ".jpeg");

            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, ostream);
            ostream.flush();
            ostream.close();

            // KitKat and later scan the single file; older versions send a media-mounted broadcast
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + file));
                getActivity().sendBroadcast(scanFileIntent);
            }
            progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Turns the file into a shareable URI through FileUtils and appends it for
        // attachMultipleJpeg.
        file = new File(file.getPath());
        Uri uri = FileUtils.getFileURI(file);
        uris.add(uri);
        return null;
    }

    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The expected action dismisses the progress dialog and passes the intent on; any
            // other action dismisses it and shows the creation error toast.
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                if (intent != null) {
                    handleShareFileCreated(intent);
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getActivity(), R.string.pdf_create_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reads PDF_FILE_PATH into the static filePath so onActivityResult can use it later; if the
     * file exists and some activity handles application/pdf, it is opened with request code 10 and
     * a read grant on N and later, otherwise a toast is shown and the PDF is sent by mail; a
     * missing path gives the error toast.
     */
    void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (intent == null)
            return;
        filePath = intent.getStringExtra("PDF_FILE_PATH");

        try {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    Intent openPdfIntent = new Intent(Intent.ACTION_VIEW);
                    openPdfIntent.setType("application/pdf");

                    PackageManager packageManager = getActivity()
                            .getPackageManager();
                    List<ResolveInfo> listView = packageManager
                            .queryIntentActivities(openPdfIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    int resSize = listView.size();
                    if (resSize > 0) {
                        Uri fileURI = FileUtils.getFileURI(file);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            openPdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        openPdfIntent.setDataAndType(fileURI, "application/pdf");
                        this.startActivityForResult(openPdfIntent, 10);
                    } else {
                        Toast.makeText(getActivity(), R.string.pdf_preview_not_present,
                                Toast.LENGTH_LONG).show();
                        exportPdfViaMail(filePath, currentProject.getName());
                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.pdf_create_error,
                        Toast.LENGTH_SHORT).show();
            }

            // Removes the sticky result so it is not delivered again to a later registration.
            getActivity().removeStickyBroadcast(intent);

        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Static, so the last PDF path is shared by all instances of this dialog.
     */
    private static String filePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10 is the request code of the PDF preview started in handleShareFileCreated
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            // Coming back cancelled from the viewer leads to sending the PDF by mail; any other
            // result shows the error toast with "ActivityResult" appended, and the dialog closes
            // in both cases.
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());
            }
        } else {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.pdf_create_error) + "ActivityResult",
                    Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Wraps the single PDF URI in a list for a multi-send intent, with the project name as subject
     * and a new-task flag.
     */
    protected void exportPdfViaMail(String pdfFilePath, String projectName) {

        File file = new File(pdfFilePath);
        ArrayList<Uri> files = new ArrayList<Uri>();
        Uri fileURI = FileUtils.getFileURI(file);
        files.add(fileURI);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, projectName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, files);
        intent.setType("text/html");
        startActivity(intent);

    }

    /**
     * Sends every collected JPEG URI in one intent; the message/rfc822 type narrows the choice to
     * mail apps.
     */
    protected void attachMultipleJpeg(ArrayList<Uri> files, String projectName) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        intent.putExtra(Intent.EXTRA_SUBJECT, projectName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Both ids just close the dialog.
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.cancel_wifi_connect:
                dismiss();
                break;

        }
    }

    /**
     * The model being exported at the moment; the JPEG click loop sets it before each
     * exportJpegImage call.
     */
    public ThermoModel getPlan() {
        return plan;
    }
}
