/*
 * Shows material calculator results for the plans and walls the caller selected, one pager page
 * each plus an overview page, and exports them as PDF or XLS through background services. onCreate
 * reads the ID lists from the intent, loads the current project and builds the pager. The share
 * button opens a dialog. The PDF path switches some locales to English and starts
 * MaterialCalculationPdfExportService; mReceiverPDF then opens a viewer or mail and restores the
 * locale. The XLS path computes details with MaterialCalculatorUtils and starts
 * ProjectXLSExportService; mReceiverXLS mails the file. Receivers exist only between onResume and
 * onPause, and only when storage permission is granted.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.MaterialCalculatorPlan;
import com.bosch.measuringmaster.model.MaterialCalculatorWall;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.service.project.MaterialCalculationPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.adapter.MaterialCalculatorListAdapter;
import com.bosch.measuringmaster.ui.fragment.dialog.MaterialCalculaterScreenAdapter;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.xls.ProjectXLSExportService;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.MaterialCalculatorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the calculator pages and receives results from the two export services, so its fields are
 * shared between the UI thread, broadcast callbacks and the XLS worker thread.
 */
public class MaterialCalculatorListActivity extends AbstractBaseActivity implements
        View.OnClickListener, MaterialCalculatorListAdapter.OnCheckBoxSelectionChanges, IPdfExporter, AppSettings.OnSettingsChangedListener {

    private GridView gridViewMaterial;
    /**
     * Identifiers passed in by the caller. Their sizes fix the page count, both are handed to the
     * pager adapter and the PDF service, and the back button clears them.
     */
    ArrayList<String> selectedPlanIds, selectedWallIds;
    /**
     * One progress dialog shared by both export paths. The new one replaces the previous reference
     * on each export; receivers, error paths and onPause dismiss it.
     */
    private ProgressDialog progress;
    private static final String OPEN_PDF_INTENT_TYPE = "application/pdf";
    /**
     * Path of the last PDF reported by the service. It is kept so that onActivityResult can still
     * mail the file after the viewer is closed.
     */
    private String filePath;
    private ProjectModel currentProject;
    private PlanModel planModel;
    private WallModel wallModel;
    AppSettings appSettings;
    private ExportSettings expSettings;
    AlertDialog alertDialog;
    ViewPager measurement_pager;
    ImageView rightNav, leftNav;

    /**
     * True while the export dialog is on screen. Every dismissal path resets it, including the
     * dialog's own dismiss listener.
     */
    Boolean isAlertDialogOpen = false;
    private MaterialCalculatorPlan selectedPlanDetail;
    private MaterialCalculatorWall selectedWallDetail;
    ArrayList<String> selectedHeaders;
    /**
     * Together with setLocale, this remembers what to restore after a PDF export. It holds the
     * locale string that was active before the switch to English, and setLocale holds the previous
     * language key. A non-null setLocale is what triggers the restore in handleShareFileCreated.
     */
    String setLocaleKey = null;
    private String setLocale;
    MaterialCalculaterScreenAdapter materialCalculaterAdapter;

    /**
     * Null until the first XLS export. Each XLS click rebuilds both lists from the selected IDs,
     * and computeAllCalculations reads them.
     */
    List<PlanModel> plansList = null;
    List<WallModel> wallList = null;
    /**
     * Results sent to the XLS service. The click handler clears them before each export.
     * computeAllCalculations appends to the plan and wall lists but replaces the two overview
     * lists outright.
     */
    ArrayList<MaterialCalculatorPlan> selectedPlanDetails = new ArrayList<>();
    ArrayList<MaterialCalculatorWall> selectedWallDetails  = new ArrayList<>();
    private ArrayList<MaterialCalculatorOverview> selectedOverviewPlanDetails = new ArrayList<>();
    private ArrayList<MaterialCalculatorOverview> selectedOverviewWallDetails = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if app have permission to access storage or not
        if(!DeviceUtils.checkStoragePermission(MaterialCalculatorListActivity.this)) {
            restartActivity(MaterialCalculatorListActivity.this);
        } else {

            // Both extras must be present as ArrayLists of strings, because the arrow visibility
            // check and the page count below read their sizes directly.
            selectedPlanIds = (ArrayList<String>) getIntent().getSerializableExtra("selectedPlanIds");
            selectedWallIds = (ArrayList<String>) getIntent().getSerializableExtra("selectedWallIds");

            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(18);
            setTitle(R.string.material_calculator_list);

            setContentView(R.layout.activity_material_calculator_list);

            leftNav = (ImageButton) findViewById(R.id.left_nav);
            gridViewMaterial = (GridView) findViewById(R.id.grid_material_list);
            rightNav = (ImageButton) findViewById(R.id.right_nav);

            // To hide right navigation arrow if only 1 item exists
            if ((selectedPlanIds.size() == 1 && selectedWallIds.size() == 0 ) || (selectedWallIds.size() == 1 && selectedPlanIds.size() == 0)){
                rightNav.setVisibility(View.GONE);
            }else {
                rightNav.setVisibility(View.VISIBLE);
            }

            if (this instanceof Activity) {
                appSettings = MeasuringMasterApp.getSettingsManager((Activity) this).getAppSettings();
            }

            // appSettings must already be loaded here, because the unit copy below reads it.
            expSettings = MeasuringMasterApp.getSettingsManager(MaterialCalculatorListActivity.this).getExportSettings();

            if (expSettings != null) {
                // If the user never changed export settings, the export unit follows the unit
                // shown in the app.
                if (!expSettings.isSettingsModified()) {
                    expSettings.setUnit(appSettings.getUnit());
                }
            }

            // The project must be loaded before the pager is built, since the adapter receives it.
            currentProject = getCurrentProject();
            // fill measurements page
            setUpViewPagerMeasurementsContainer();
        }
    }

    @Override
    public void onPause() {
        // This mirrors the registration condition in onResume. Dismissing the progress dialog here
        // keeps it from outliving the paused window.
        if(DeviceUtils.checkStoragePermission(MaterialCalculatorListActivity.this)) {
            if (progress != null) {
                progress.dismiss();
            }
            unregisterReceiver(mReceiverPDF);
            unregisterReceiver(mReceiverXLS);
        }
        super.onPause();
    }

    /**
     * For the Thai, Arabic, Farsi and Korean export locales, this switches the default locale and
     * the resource configuration to English and sets the app language key to the default. Before
     * doing so it records the previous locale string in setLocaleKey and the previous key in
     * setLocale, which handleShareFileCreated uses to undo the switch. Any other locale leaves
     * everything untouched.
     */
    private void itemsToExport() {
        Configuration configuration = new Configuration();
        // The four branches differ only in which resource string they compare against and store.
        // The comparison uses the full locale string, so a locale string equal to lang_ko matches
        // the last branch.
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export))) {
            setLocaleKey = getResources().getString(R.string.lang_thai_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            configuration.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            // Passing null display metrics updates only the configuration. Strings loaded after
            // this come out in English.
            getResources().updateConfiguration(configuration, null);
        } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export))) {
            setLocaleKey = getResources().getString(R.string.lang_arabic_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            configuration.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))) {
            setLocaleKey = getResources().getString(R.string.lang_farsi_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            configuration.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            setLocaleKey = getResources().getString(R.string.lang_ko);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            configuration.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if app have permission to access storage or not
        if(DeviceUtils.checkStoragePermission(MaterialCalculatorListActivity.this)) {
            // Both PDF actions go to the same receiver, which tells success from error by the
            // action.
            DeviceUtils.registerAppReceiver(MeasuringMasterApp.getActivity(), mReceiverPDF, new IntentFilter("PROJECT_PDF_ERROR"));

            // A non-null return for the created filter means a result is already waiting. It is
            // handled at once, as if the receiver had just been called.
            Intent intent = DeviceUtils.registerAppReceiver(MeasuringMasterApp.getActivity(), mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
            if (intent != null) {
                handleShareFileCreated(intent);
            }
            // Both XLS actions also share one receiver, registered after the PDF ones.
            DeviceUtils.registerAppReceiver(MeasuringMasterApp.getActivity(), mReceiverXLS, new IntentFilter(ProjectXLSExportService.ACTION_PROJECT_CSV_CREATED));
            DeviceUtils.registerAppReceiver(MeasuringMasterApp.getActivity(), mReceiverXLS, new IntentFilter(ProjectXLSExportService.ACTION_PROJECT_CSV_ERROR));

            // Redraws the pages when the activity comes back to the front.
            if (materialCalculaterAdapter != null){
                materialCalculaterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dismisses the progress dialog and reads the PDF path. If the file exists, it opens the file
     * in a viewer when one is installed, and otherwise shows a toast and mails it. Afterwards it
     * restores any locale switched for the export and removes the sticky broadcast. A null path
     * only shows an error, while an existing path to a missing file does nothing visible.
     */
    void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        filePath = intent.getStringExtra("PDF_FILE_PATH");

        try {
            if (filePath != null) {
                File file = new File(filePath);

                if (file.exists()) {
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setType(OPEN_PDF_INTENT_TYPE);

                    // Queries for a viewer with the type alone before attaching the file URI. An
                    // empty result sends the user down the mail route instead of a failing start.
                    List<ResolveInfo> list = MeasuringMasterApp.getActivity().getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);

                    if (list.size() > 0) {
                        target.setDataAndType(FileUtils.getFileURI(file), OPEN_PDF_INTENT_TYPE);

                        // From Android N on, the viewer needs an explicit read grant on the URI to
                        // open the file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Request code 10 is matched in onActivityResult, which mails the PDF when
                        // the viewer returns RESULT_CANCELED.
                        startActivityForResult(target, 10);
                    } else {
                        // open mail composer via Intent
                        Toast.makeText(MeasuringMasterApp.getActivity(), R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                        exportPdfViaMail(filePath, currentProject.getName());
                    }
                }
            } else {
                Toast.makeText(MeasuringMasterApp.getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }

            // This reverses the English switch made by itemsToExport. setLocaleKey is the
            // remembered locale string and setLocale the remembered language key.
            if (setLocale != null) {
                Configuration configuration = new Configuration();
                Locale locale = new Locale(setLocaleKey);
                Locale.setDefault(locale);
                configuration.locale = locale;
                appSettings.setLanguageKey(setLocale);
                getResources().updateConfiguration(configuration, null);
            }

            // Removing the sticky broadcast stops the next onResume registration from handing back
            // the same result again.
            MeasuringMasterApp.getActivity().removeStickyBroadcast(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment", "ActivityNotFoundException ", e);
        }
    }

    /**
     * After the base class hands the PDF to mail, the activity closes.
     */
    @Override
    protected void exportPdfViaMail(String filePath, String projectName) {
        super.exportPdfViaMail(filePath, projectName);
        finish();
    }

    /**
     * Builds the pager from the selected IDs and wires the arrows to step one page at a time, with
     * visibility updated on each page change. count is captured once here, so changing the ID
     * lists later does not change the arrow logic.
     */
    private void setUpViewPagerMeasurementsContainer() {

        materialCalculaterAdapter = new MaterialCalculaterScreenAdapter(getFragmentManager(), selectedPlanIds, selectedWallIds, currentProject);
        measurement_pager = (ViewPager) findViewById(R.id.pager);
        measurement_pager.setAdapter(materialCalculaterAdapter);

        // Number of pages: one per plan and wall plus the overview page
        final int count = selectedPlanIds.size() + selectedWallIds.size() + 1;
        // Export is enabled as soon as the pages exist.
        enableExportButton(true);

        leftNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back one page. On page 0 it re-selects the same page, so the index never
                // goes negative.
                int tab = measurement_pager.getCurrentItem();
                if (tab > 0) {
                    tab--;
                    measurement_pager.setCurrentItem(tab);
                } else if (tab == 0) {
                    measurement_pager.setCurrentItem(tab);
                }
            }
        });

        rightNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No upper bound is checked here, because ViewPager clamps setCurrentItem to the
                // last page.
                int tab = measurement_pager.getCurrentItem();
                tab++;
                measurement_pager.setCurrentItem(tab);
            }
        });

        // Update the navigation arrows when the page changes
        measurement_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateNavi(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Show or hide the navigation arrows for the given page
            private void updateNavi(int position) {

                    // Example: with 2 plans and 1 wall, count is 4. Page 0 hides the left arrow,
                    // pages 1 and 2 show both arrows, and page 3 hides the right arrow. A count of
                    // 1 hides both.
                    if (count == 1) {
                        leftNav.setVisibility(View.GONE);
                        rightNav.setVisibility(View.GONE);
                    } else if (position == count - 1) {
                        leftNav.setVisibility(View.VISIBLE);
                        rightNav.setVisibility(View.GONE);
                    } else if (position > 0) {
                        leftNav.setVisibility(View.VISIBLE);
                        rightNav.setVisibility(View.VISIBLE);
                    } else {
                        leftNav.setVisibility(View.GONE);
                        rightNav.setVisibility(View.VISIBLE);
                    }
                }
        });
    }



    // To get current project object from MeasuringMasterApp using selected ProjectID
    private ProjectModel getCurrentProject() {
        // Also stores the project in currentProject, so callers may use either the return value or
        // the field.
        String selectedProjID = MeasuringMasterApp.getSelectedprojID();
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(selectedProjID);

        return currentProject;
    }

    @Override
    public void onActionBarItemClick(View clickedMenuItem) {
        int id = clickedMenuItem.getId();

        // The share button opens the export dialog. The back button clears the selections, closes
        // any open dialog and finishes.
        if (id == R.id.btn_nav_share) {
            onExportList();
        } else if (id == R.id.img_back_btn) {

            if (selectedPlanIds != null) {
                selectedPlanIds.clear();
            }

            if (selectedWallIds != null) {
                selectedWallIds.clear();
            }

            if (alertDialog != null && alertDialog.isShowing()) {
                isAlertDialogOpen = false;
                alertDialog.dismiss();
            }
            finish();
        }
    }
    /**
     * Builds a fresh dialog on each call and shows it before checking the project. With no project
     * the dialog still appears, but its two options get no click handlers.
     */
    public void onExportList() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                isAlertDialogOpen = false;
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_material_list_export, null);
        alertDialog.setView(dialogView);

        alertDialog.show();
        isAlertDialogOpen = true;

        LinearLayout pdfLayout = (LinearLayout) dialogView.findViewById(R.id.lyt_export_pdf);
        LinearLayout xlsLayout = (LinearLayout) dialogView.findViewById(R.id.lyt_export_xls);

        if (currentProject == null) {
            return;
        }

        // itemsToExport must run before exportPdf so that the previous locale is recorded in both
        // setLocaleKey and setLocale for the later restore.
        pdfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsToExport();
                exportPdf(exportSettings);
                isAlertDialogOpen = false;
                alertDialog.dismiss();
            }
        });

        xlsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentProject != null) {
                    // Rebuilds the model lists from the selected IDs. Null or empty IDs are
                    // skipped, and contains() keeps a model from being added twice. Because the
                    // lists are created fresh just above, the clear() checks find them empty.
                    plansList = new ArrayList<>();

                    if (plansList != null && plansList.size() != 0) {
                        plansList.clear();
                    }
                    for (String planId : selectedPlanIds) {
                        if (planId != null && !planId.isEmpty()) {
                            planModel = currentProject.getPlanById(planId);
                        }

                        if (planModel != null && !plansList.contains(planModel)) {
                            if (plansList != null) {
                                plansList.add(planModel);
                            }
                        }
                    }

                    wallList = new ArrayList<>();
                    if (wallList != null && wallList.size() != 0) {
                        wallList.clear();
                    }

                    for (String wallId : selectedWallIds) {
                        if (wallId != null && !wallId.isEmpty()) {
                            // planModel and wallModel are fields, so a lookup result stays set
                            // across loop turns and across clicks.
                            wallModel = currentProject.getWallById(wallId);
                        }
                        if (wallModel != null && !wallList.contains(wallModel)) {
                            if (wallList != null) {
                                wallList.add(wallModel);
                            }
                        }
                    }
                }

                // The lists are cleared first because computeAllCalculations appends. Without
                // this, a second export would repeat every row.
                if (selectedPlanDetails != null) {
                    selectedPlanDetails.clear();
                }
                if (selectedWallDetails != null) {
                    selectedWallDetails.clear();
                }
                if (selectedOverviewPlanDetails != null) {
                    selectedOverviewPlanDetails.clear();
                }
                if (selectedOverviewWallDetails != null) {
                    selectedOverviewWallDetails.clear();
                }

                // The calculations run on the UI thread. Only the service start moves to the
                // worker thread.
                computeAllCalculations();

                exportToXLS(getExportSettings());

                isAlertDialogOpen = false;
                alertDialog.dismiss();

            }
        });
    }

    /**
     * Loads export settings lazily if onCreate did not, and returns null when none can be
     * obtained.
     */
    private ExportSettings getExportSettings() {
        if (this.expSettings == null) {
            // restore export settings
            if (getApplicationContext() != null) {
                this.expSettings = MeasuringMasterApp.getSettingsManager(MaterialCalculatorListActivity.this).getExportSettings();
            }
        }
        return this.expSettings;
    }
    /**
     * Shows a cancelable progress dialog and starts the XLS service from a worker thread. The
     * posted callback reacts only to a false result. On success the dialog stays up until
     * mReceiverXLS gets the service's broadcast.
     */
    public void exportToXLS(final ExportSettings exportSettings) {
            final boolean showProgressDialog = true;
            progress = ProgressDialog.show(MaterialCalculatorListActivity.this, "", getString(R.string.exporting_to_xls), showProgressDialog);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean noError = renderXLSMaterial(exportSettings, selectedPlanDetails, selectedWallDetails, selectedOverviewPlanDetails, selectedOverviewWallDetails, selectedHeaders);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The service reports the written file to mReceiverXLS, which sends it.
                            if (!noError) {
                                progress.dismiss();
                                Toast.makeText(MaterialCalculatorListActivity.this, getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            t.start();
    }

    /**
     * Packs the computed lists, the headers, the project identifier and the app locale's language
     * code into extras for ProjectXLSExportService, then returns true once the service is started.
     */
    private boolean renderXLSMaterial(Object IExportSettings, ArrayList<MaterialCalculatorPlan> selectedPlanDetails,
                                      ArrayList<MaterialCalculatorWall> selectedWallDetails, ArrayList<MaterialCalculatorOverview> selectedOverviewPlanDetails,
                                      ArrayList<MaterialCalculatorOverview> selectedOverviewWallDetails, ArrayList<String> headerArrayList){
        // call the method to create plans into xls files
        Intent intent = new Intent(MaterialCalculatorListActivity.this, ProjectXLSExportService.class);

        intent.putExtra("SELECTED_PLANS", selectedPlanDetails);
        intent.putExtra("SELECTED_WALLS", selectedWallDetails);
        intent.putExtra("SELECTED_PLANS_OVERVIEW", selectedOverviewPlanDetails);
        intent.putExtra("SELECTED_WALLS_OVERVIEW", selectedOverviewWallDetails);
        intent.putExtra("SELECTED_HEADERS", headerArrayList);
        intent.putExtra("PROJECT_ID", currentProject.getIdentifier());

        String localeLanguage = appSettings.getLocale().getLanguage();
        intent.putExtra("SELECTED_LOCALE_LANGUAGE", localeLanguage);
        startService(intent);
        return true;
    }

    /**
     * Mails the exported XLS through ACTION_SEND with a mail MIME type, using the project name as
     * subject. Returns false only when no app can take the intent.
     */
    public boolean sendXLS() {
        try {
            File root;

            if (FileUtils.isExternalStorageAccessible()) {
                root = getExternalFilesDir(null);
            } else {
                root = getFilesDir();
            }

            // Expects the file under the "export" folder of external files storage, or of internal
            // storage when external is not accessible. For a project named House, the name is
            // House_ followed by the material_calculator string and .xls.
            final String dir = root.getPath() + File.separatorChar + "export";
            String filePath = dir + File.separatorChar + currentProject.getName() + "_" + getResources().getString(R.string.material_calculator)+ ".xls";
            File file = new File(filePath);
            Uri uri = FileUtils.getFileURI(file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            // NEW_TASK is set on the send intent before it is started.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("message/rfc822");
            startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e("AbstractBaseActivity", "ActivityNotFoundException ", ex);
        }
        return false;
    }

    // Offer the PDF by mail once the preview has been closed
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled result for request code 10 triggers mailing. Any other request code or
        // result is ignored.
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());
            } else {
                Toast.makeText(MeasuringMasterApp.getActivity(), MeasuringMasterApp.getActivity().getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than created is treated as an export error: the progress dialog
            // closes and an error toast appears.
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                // By the time this check runs, intent has already been dereferenced by getAction
                // above.
                if (intent != null) {
                    handleShareFileCreated(intent);
                }
            } else {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(MeasuringMasterApp.getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final BroadcastReceiver mReceiverXLS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog closes and the sticky broadcast is removed before the outcome is
            // checked, for both success and error actions.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            MeasuringMasterApp.getActivity().removeStickyBroadcast(intent);
            // On success, sendXLS rebuilds the file path itself instead of reading it from the
            // broadcast. A false return from sendXLS shows the send-failure toast.
            if (!ProjectXLSExportService.ACTION_PROJECT_CSV_CREATED.equals(intent.getAction())) {
                Toast.makeText(MaterialCalculatorListActivity.this, getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
            } else if (!sendXLS()) {
                Toast.makeText(MaterialCalculatorListActivity.this, getString(R.string.failed_to_send_xls), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public boolean sendPdf(Activity caller, IPdfRenderer renderer) {
        return false;
    }

    @Override
    public void exportPdf(Activity clientActivity, ExportSettings exportSettings, ArrayList<String> filePaths, ArrayList<String> fileNames, ArrayList<String> downloadUrls, ArrayList<String> scanEids, ArrayList<String> measurementTypes, ArrayList<String> measurementIds, ArrayList<String> uniqueResSizes, Boolean sketchFlag, Boolean countryCodeFlag, Boolean planIdFlag, ArrayList<String> sourceFPathList, ArrayList<String> destFPathList, ArrayList<String> mdmVideoForCVSFPath) {

    }

    @Override
    public boolean renderPdf(IPdfRenderer renderer, ExportSettings exportSettings) {
        return false;
    }

    @Override
    public void exportPdf(ExportSettings settings) {
        // The last argument makes the progress spinner indeterminate.
        progress = ProgressDialog.show(MaterialCalculatorListActivity.this, "", MaterialCalculatorListActivity.this.getString(R.string.exporting_to_pdf), true);
        Configuration configuration = new Configuration();

        // Repeats the English switch for the same four locales and stores the previous key in
        // setLocale. The restore after the PDF arrives also needs setLocaleKey, which
        // itemsToExport sets on the dialog path.
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            Locale locale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(locale);
            configuration.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        }

        // Keep the current orientation while the export runs
        if (Build.VERSION.SDK_INT >= 18)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The PDF service gets only the plan and wall identifiers and the project identifier. The
        // XLS path, by contrast, sends results computed on this side.
        Intent intent = new Intent(MaterialCalculatorListActivity.this, MaterialCalculationPdfExportService.class);
        intent.putStringArrayListExtra("selectedPlans", selectedPlanIds);
        intent.putStringArrayListExtra("selectedWalls", selectedWallIds);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("PlanId", false);
        intent.putExtra("QuickSketchFlag", false);

        // The language code comes from appSettings' locale.
        String localeLanguage = appSettings.getLocale().getLanguage();
        intent.putExtra("language", localeLanguage);
        startService(intent);
    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer renderer, ExportSettings exportSettings, ArrayList<String> filePaths, ArrayList<String> selectedPlanIds, ArrayList<String> selectedWallIds, boolean sketchFlag) {
        return false;
    }

    /**
     * Sorts the plan and wall lists with comparator 3 when they hold more than one entry, then
     * computes one detail object per model and appends it. The overview lists are replaced by
     * MaterialCalculatorUtils' result. Example: 3 plans and 2 walls give 3 plan details, 2 wall
     * details, and both overview lists. With no walls, the wall overview list keeps the empty list
     * cleared before the call.
     */
    private void computeAllCalculations() {

        Boolean unit = true;
        if (plansList != null && plansList.size() > 0) {
            if (plansList.size() > 1) {
                Collections.sort(plansList, PlanModel.getComparator(3));
            }

            for (int i = 0; i < plansList.size(); i++) {
                // Each plan's calculation also receives the whole sorted plan list along with the
                // export and app settings.
                selectedPlanDetail = MaterialCalculatorUtils.computePlanDetails(plansList.get(i), expSettings, appSettings, plansList, MeasuringMasterApp.getActivity().getApplicationContext(), unit);
                selectedPlanDetails.add(selectedPlanDetail);
            }
        }

        if (wallList != null && wallList.size() > 0) {
            if (wallList.size() > 1) {
                Collections.sort(wallList, WallModel.getComparator(3));
            }

            for (int i = 0; i < wallList.size(); i++) {
                selectedWallDetail = MaterialCalculatorUtils.computeWallObjects(wallList.get(i), expSettings, appSettings, getApplicationContext(), unit);
                selectedWallDetails.add(selectedWallDetail);
            }
        }

        if (plansList != null && plansList.size() > 0) {
                // The plan and wall overviews use the same call and differ only in the first
                // boolean, true for plans and false for walls. Both calls receive both model lists
                // and the selected plan IDs.
                selectedOverviewPlanDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList, wallList, selectedPlanIds, currentProject,
                        appSettings, expSettings, getApplicationContext(), true, true);
        }

        if(wallList != null && wallList.size() > 0) {
            selectedOverviewWallDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList, wallList, selectedPlanIds, currentProject, appSettings, expSettings, getApplicationContext(), false, true);
        }
    }
    @Override
    public void onCheckboxClick(int planListsize, int wallListSize) {

    }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }
}
