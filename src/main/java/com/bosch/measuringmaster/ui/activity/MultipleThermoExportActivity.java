/*
 * Lets the user pick thermal images from the currently selected project and export them as JPEG
 * files or as one PDF. initData loads and sorts the project's thermo entries and sizes
 * checkBoxStateHolder to match. initView then builds one thumbnail row per entry, whose taps flip
 * the flag at the same index. enableDisableExportButton recounts the flags after every change. The
 * JPEG path writes each selected entry to a file and hands the collected URIs to exportAsJpeg,
 * while the PDF path starts PDFExportService and waits for mReceiverPDF to get the finished file's
 * path. That receiver is registered in onResume and unregistered in onPause, both only when the
 * storage permission check passes.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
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
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.ThermoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MultipleThermoExportActivity extends AbstractBaseActivity {

    public static final int WALL_COLOR = -1;
    Button export_jpeg;
    Button export_pdf;
    Button cancel;
    ProgressDialog progress;
    TextView photoSelected;
    Boolean onExport = true;
    ProjectModel currentProject;
    /**
     * Holds ThermoModel entries in sorted order; a position here matches the same index in
     * checkBoxStateHolder and in the view tags set by initView.
     */
    ArrayList thermoList;
    private LinearLayout lyt_image_items;
    private LayoutInflater mInflater;
    /**
     * Path of the last PDF reported by the export broadcast; being static, it is still readable in
     * onActivityResult when the PDF viewer returns.
     */
    private static String filePath;
    /**
     * The entry exportJpegImage renders; the JPEG loop sets it just before each call, and
     * exportJpegImage reads it back through getPlan().
     */
    private ThermoModel plan;
    private int noOfPhotosSelected = 0;
    /**
     * Content URIs of the JPEG files written in the current export, appended to by
     * exportJpegImage.
     */
    ArrayList<Uri> uris = new ArrayList<>();
    /**
     * One selection flag per thermoList entry, by index.
     */
    boolean[] checkBoxStateHolder;
    File file = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission the layout is never set and no views are looked up, which is
        // why onPause and onResume repeat the same check before touching the receiver.
        if(!DeviceUtils.checkStoragePermission(MultipleThermoExportActivity.this))
        {
            restartActivity(MultipleThermoExportActivity.this);
        }
        else {

            setContentView(R.layout.multiple_picture_export);
            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(27);
            setTitle(getResources().getString(R.string.export));
            export_jpeg = (Button) findViewById(R.id.btn_jpeg);
            export_jpeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both lists are rebuilt on every click, so a previous export's selection does
                    // not carry into this one.
                    pdfThermoList.clear();
                    uris = new ArrayList<>();
                    for (int i = 0; i < checkBoxStateHolder.length; i++) {
                        if (checkBoxStateHolder[i]) {
                            ThermoModel model = (ThermoModel) thermoList.get(i);
                            if (model != null) {
                                pdfThermoList.add(model.getIdentifier());
                                plan = model;
                                // Each call writes one file and appends one URI, so three checked
                                // entries normally yield three URIs; a failed write is caught
                                // inside exportJpegImage and simply adds no URI.
                                exportJpegImage(MultipleThermoExportActivity.this);
                            }
                        }

                    }
                    // All URIs collected above go out in one call together with the project name.
                    exportAsJpeg(uris, currentProject.getName());

                    closeSoftKeyboard();
                }
            });

            export_pdf = (Button) findViewById(R.id.btn_pdf);
            export_pdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays up until mReceiverPDF gets a result or onPause dismisses
                    // it.
                    progress = ProgressDialog.show(MultipleThermoExportActivity.this, "",
                            getApplicationContext().getResources().getString(
                                    R.string.exporting_to_pdf), true);
                    requestMultipleThermoExport();

                    closeSoftKeyboard();

                }
            });


            cancel = (Button) findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();
                }
            });

            photoSelected = (TextView) findViewById(R.id.txt_selected_photo);
            mInflater = LayoutInflater.from(this);
            // initData tolerates a null project by leaving the list empty.
            currentProject = MeasuringMasterApp
                    .getProjectManager(MeasuringMasterApp.getActivity())
                    .getProjectById(MeasuringMasterApp.getSelectedprojID());

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // initData must run first, because initView needs thermoList, and
            // enableDisableExportButton needs checkBoxStateHolder plus the buttons and text view
            // found above.
            initData();
            initView();
            enableDisableExportButton();
        }

    }

    public File exportJpegImage(final Context context) {
        Bitmap result = null;

        // Renders the bitmap for the entry held in plan, using the inherited exportSettings.
        result = ThermoUtils.generateThermoJpegImage(context, plan, exportSettings,this);

        try {
            // Files go into a folder named after the app under the public Pictures directory,
            // created on first use.
            File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(filepath, getResources().getString(R.string.app_name));

            if (!dir.exists())
                dir.mkdirs();

            // Name is project name, underscore, thermo name and a random UUID, e.g. "House_Wall"
            // plus the UUID plus ".jpeg"; the UUID keeps repeated exports of the same entry from
            // overwriting each other.
            file = new File(
                    dir,
                    currentProject.getName() + "_" + getPlan().getName() + UUID.randomUUID().toString() + ".jpeg");
            FileOutputStream fOut = new FileOutputStream(file);

            // Compresses at JPEG quality 70.
            result.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

            fOut.flush();
            fOut.close();
            file = new File(file.getPath());
            Uri uri = FileUtils.getFileURI(file);
            uris.add(uri);
            // Asks the media scanner to index the new file so it shows up in gallery apps; older
            // releases get an ACTION_MEDIA_MOUNTED broadcast instead.
            if (Build.VERSION.SDK_INT >= 19) {

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                Uri contentUri = Uri.fromFile(file);

                intent.setData(contentUri);

                sendBroadcast(intent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + file)));
            }
            progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The written file reaches callers through the uris list and the file field, not through
        // the return value.
        return null;

    }

    private void initData() {
        thermoList = new ArrayList<>();
        if (currentProject != null) {
            // Thermo data is loaded into the project only when it has none yet.
            if (!currentProject.hasThermoMeasuring()) {
                MeasuringMasterApp.getProjectManager(this).loadProjectThermo(currentProject, 20.0f);
            }
            for (int i = 0; i < currentProject.getThermoList().size(); i++) {
                thermoList.add(currentProject.getThermoList().get(i));
            }
            // Sorting fixes the index of each entry, which the checkbox flags and view tags rely
            // on.
            Collections.sort(thermoList, ThermoModel.getComparator(3));
        }
        // Every entry starts unselected.
        checkBoxStateHolder = new boolean[thermoList.size()];
        for (int i = 0; i < thermoList.size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    private void initView() {
        lyt_image_items = (LinearLayout) findViewById(R.id.multiple_export_image_item);
        for (int i = 0; i < thermoList.size(); i++) {
            ThermoModel model = (ThermoModel) thermoList.get(i);
            View view = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);
            ImageView thumb = (ImageView) view.findViewById(R.id.image_item);
            // The thumbnail and checkbox both carry index i as their tag so their click handlers
            // can find the matching flag.
            thumb.setTag(i);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.image_preview_checkbox);
            checkBox.setTag(i);
            final int selectedItem = i;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A thumbnail tap toggles the flag; the loop acts only at j == selectedItem,
                    // so it just syncs this row's checkbox and refreshes the buttons.
                    checkBoxStateHolder[(int) view.getTag()] = !checkBoxStateHolder[(int) view.getTag()];
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (selectedItem == j) {
                            if (checkBoxStateHolder[j]) {
                                checkBox.setChecked(true);
                                enableDisableExportButton();
                            } else {
                                checkBox.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A checkbox tap copies the box's new checked state into its flag.
                    checkBoxStateHolder[(int) view.getTag()] = ((CheckBox) view).isChecked();
                    enableDisableExportButton();
                }
            });
            // A null entry gets an empty thumbnail.
            Bitmap icon = model != null ? model.createThermoThumbImage(MultipleThermoExportActivity.this) : null;
            thumb.setImageBitmap(icon);
            view.setTag(i);
            lyt_image_items.addView(view);
        }
    }

    /**
     * Counts selected flags and enables both export buttons only if at least one is set; otherwise
     * they are dimmed to half opacity and made unclickable.
     */
    private void enableDisableExportButton() {
        noOfPhotosSelected = 0;
        Boolean isAnySelected = false;
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                noOfPhotosSelected++;
                isAnySelected = true;
            }
        }
        if (isAnySelected) {
            export_pdf.setClickable(true);
            export_pdf.setAlpha(1f);
            export_jpeg.setClickable(true);
            export_jpeg.setAlpha(1f);
        } else {
            export_pdf.setAlpha(0.5f);
            export_pdf.setClickable(false);
            export_jpeg.setAlpha(0.5f);
            export_jpeg.setClickable(false);
        }
        // The plural string is used only above one, so 2 gives "2  " plus photos_selected, while 0
        // and 1 use photo_selected.
        String photoSelectedText = noOfPhotosSelected + "  " + ((noOfPhotosSelected > 1) ? getString(R.string.photos_selected) : getString(R.string.photo_selected));
        photoSelected.setText(photoSelectedText);
    }

    @Override
    public void onPause() {
        // Unregisters only under the same permission condition used to register in onResume.
        if(DeviceUtils.checkStoragePermission(MultipleThermoExportActivity.this)) {
            if (progress != null)
                progress.dismiss();
            unregisterReceiver(mReceiverPDF);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the PDF path from the broadcast. If the file exists and some app resolves ACTION_VIEW
     * for application/pdf, it opens the file there with request code 10. With no viewer it shows a
     * toast and falls back to mail. A missing path shows the creation error toast.
     */
    void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File fPDF = new File(filePath);
                    if (fPDF.exists()) {
                        Intent intentPDF = new Intent(Intent.ACTION_VIEW);
                        intentPDF.setType("application/pdf");
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intentPDF, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            Uri uri = FileUtils.getFileURI(fPDF);
                            // From Android N the viewer is granted read access to the URI through
                            // this flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intentPDF.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intentPDF.setDataAndType(uri, "application/pdf");
                            startActivityForResult(intentPDF, 10);
                        } else {
                            Toast.makeText(MultipleThermoExportActivity.this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath, currentProject.getName());
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                // Clears any sticky copy of this broadcast once it has been handled.
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PROJECT_PDF_CREATED leads to opening the file; any other action dismisses the
            // dialog and shows the creation error.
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
                Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onResume() {
        if(DeviceUtils.checkStoragePermission(MultipleThermoExportActivity.this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later take the not-exported flag directly; older releases
                // restrict senders with a permission instead.
                registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"), ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            onExport = true;
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 10 matches the viewer started in handleShareFileCreated; when the viewer
            // returns RESULT_CANCELED, the same PDF is offered by mail using the stored path.
            case 10:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:

                        String filePath = MultipleThermoExportActivity.filePath;
                        if (filePath != null) {
                            exportPdfViaMail(filePath, currentProject.getName());
                        } else {
                            Toast.makeText(MultipleThermoExportActivity.this, getString(R.string.pdf_create_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onActionBarItemClick(final View view) {

        // Process the clicked Action Bar Item

        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * One shared empty list fills every category this screen does not export.
     */
    ArrayList<String> emptyList = new ArrayList<>();
    ArrayList<String> pdfThermoList = new ArrayList<>();

    /**
     * Collects the identifiers of checked entries in sorted order and starts PDFExportService; the
     * result arrives later through mReceiverPDF.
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
        Intent pdfCreate = new Intent(getApplicationContext(), PDFExportService.class);
        pdfCreate.putExtra("ProjectID", currentProject.getIdentifier());
        pdfCreate.putExtra("SortedPlans", emptyList);
        pdfCreate.putExtra("SortedQuickSketch", emptyList);
        pdfCreate.putExtra("SORTED_WALLS", emptyList);
        pdfCreate.putExtra("SortedPictures", emptyList);
        // Only the thermo list carries data, e.g. checking entries 0 and 2 sends those two
        // identifiers in that order.
        pdfCreate.putExtra("SortedThermos", pdfThermoList);
        pdfCreate.putExtra("MaterialCalculator", false);
        pdfCreate.putExtra("AreaCalculator", emptyList);
        pdfCreate.putExtra("SELECTED_AREAS", emptyList);
        pdfCreate.putExtra("SELECTED_NAMES", emptyList);
        pdfCreate.putExtra("notescheck", true);
        pdfCreate.putExtra("todocheck", true);
        pdfCreate.putExtra("isProjectLevelExport", false);
        // The PDF language follows the app settings' locale.
        pdfCreate.putExtra("language", appSettings.getLocale().getLanguage());
        startService(pdfCreate);
    }

    /**
     * Returns the entry most recently set by the JPEG export loop, or null before any JPEG export.
     */
    public ThermoModel getPlan() {
        return plan;
    }
}
