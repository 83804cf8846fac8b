/*
 * Hosts the screens that show a selected project's measurements, pictures, thermo readings and
 * thermal images, and exports the measurement list as a PDF or XLS file that is then viewed,
 * mailed, shared or uploaded to Procore. On handsets a navigation drawer picks the screen, and
 * flag fields set in onNavigationDrawerItemSelected steer the options menu. On tablets fragment
 * callbacks set a separate group of flags that steer the action bar share buttons. An export
 * starts a background service and locks the orientation; the service reports back through
 * broadcast receivers, which are registered in onResume and unregistered in onPause. Those
 * receivers dismiss the shared progress dialog, restore the orientation and, depending on
 * uploadToProcore, either share the file or upload it. A Procore export first checks
 * authentication, then picks a target folder stored in targetFolder, and only then runs the
 * export.
 */
package com.bosch.measuringmaster.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.MeasurementValueCheck;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.MeasurementListPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.fragment.CustomerSelection;
import com.bosch.measuringmaster.ui.fragment.MultiplePictureExportFragment;
import com.bosch.measuringmaster.ui.fragment.MultipleThermoExportFragment;
import com.bosch.measuringmaster.ui.fragment.NavigationDrawerFragment;
import com.bosch.measuringmaster.ui.fragment.PictureListFragment;
import com.bosch.measuringmaster.ui.fragment.ProcoreTargetFolderFragment;
import com.bosch.measuringmaster.ui.fragment.RemoteMeasurementListFragment;
import com.bosch.measuringmaster.ui.fragment.ThermalImageListFragment;
import com.bosch.measuringmaster.ui.fragment.ThermoListFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.DownloadDialogFragment;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.xls.MeasurementXLSExportService;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;
import com.bosch.measuringmaster.utils.UnitsConverter;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/* *
	 * This Activity (container) loads the fragment containing measurements.
	 * This can be split screen enabled (Tablet), or a single view (handset)
 */

@SuppressWarnings("ALL")
public class RetrieveCustomerData extends AbstractBaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, CustomerSelection.OnFragmentInteractionListener,
        DownloadDialogFragment.DownloadDialogListener, AppSettings.OnSettingsChangedListener, OnMeasurementsChangedListener,
        RemoteMeasurementListFragment.OnMeasurementListUpdateListener, PictureListFragment.OnPictureListUpdateListener,
        ThermoListFragment.OnThermoListUpdateListener, ThermalImageListFragment.OnThermalImageUpdateListener,
        IPdfExporter, ProcoreTargetFolderFragment.onProcoreTargetFolderDismissListner, ProcoreTargetFolderFragment.ontargetFolderSelectedEventListener {
    /**
     * Bundle key for the tablet's selected position; written in onSaveInstanceState and read back
     * in onCreate only on tablets.
     */
    private static final String KEY_POSITION = "POSITION";

    /**
     * Path of the last PDF reported by the export broadcast. onActivityResult reads it again when
     * the PDF viewer started with request code 10 returns, so it can mail the same file. Being
     * static, it is shared by every instance of this activity.
     */
    private static String filePath;

    // settings
    protected AppSettings appSettings;

    // measurements
    private IMeasurementManager measurementMgr;
    /**
     * Replaced from the measurement manager in onCreate and before each PDF or XLS export.
     * renderXLSMeasurementList sorts this list in place and writes default names into its
     * elements.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<DistanceMeasurement>();
    /**
     * Last selection reported by the tablet fragment through onFragmentInteraction.
     * enableDisableShareIcon maps it to an action bar mode and a share button state, and it
     * survives recreation through KEY_POSITION.
     */
    private int position;
    /**
     * True while the measurement manager holds at least one measurement. It enables or dims the
     * export items in the handset menu and the share buttons on tablets, and is refreshed by
     * onMeasurementsChanged and onMeasurementUpdate.
     */
    private boolean measurementExist = false;
    /**
     * Handset screen flags, set in onNavigationDrawerItemSelected. The menu callbacks use them to
     * pick which items to style, and the export dispatch methods use them to pick what an export
     * acts on.
     */
    private boolean measurementheaderExist = false;
    private boolean multiplePictureExportHeader = false;
    private boolean multipleThermoExportHeader = false;
    private boolean multipleThermalExportHeader = false;
    /**
     * Tablet screen flags. Each of onMeasurementList, onExportThermo, onExportPictures and
     * onExportThermalPictures sets its own flag and clears the other three, so after any of those
     * calls exactly one is true. onActionBarItemClick and callMultipleFragmentExportToProcore read
     * them.
     */
    private boolean pictureExportScreen = false;
    private boolean thermoExportScreen = false;
    private boolean thermalImageExportScreen = false;
    private boolean measurementlistflag = false;
    /**
     * Project whose measurements are exported. It is refreshed by getCurrentProject, and its name
     * and identifier feed the export service, the share subject and the upload file names.
     */
    private ProjectModel currentProject;
    private DrawerLayout mDrawerLayout;

    // number formatter
    private static NumberFormat mNumberFormatter;
    /**
     * Cache filled lazily by getExportSettings; use that method rather than this field, since the
     * field stays null until the first call.
     */
    ExportSettings exportSettings;

    /**
     * Export request from the launching intent's "exportToPlan" extra, read in each onCreate. It
     * drives the drawer and the back-button setup only during that creation.
     */
    private boolean export;
    /**
     * Sticky copy of the "exportToPlan" request. It is saved and restored under
     * "QUICK_SKETCH_TO_PLAN_EXPORT", and while it is true, back navigation starts MainActivity
     * with "exportToPlan" set. onBackPressed clears it.
     */
    private boolean exportFlag;
    /**
     * One progress dialog shared by the PDF export, the XLS export and both upload paths. The
     * receivers dismiss it, and mReceiverXLS treats its showing state as proof that this screen
     * started the running XLS export.
     */
    ProgressDialog progressDialog;
    /**
     * Read only in onActivityResult. When true, the mailed PDF is named after the measurement list
     * string instead of the project, and the flag is then cleared.
     */
    private boolean mIsIndividualPlan = false;

    /**
     * Typeface loaded from the app's assets by setCustomFont and applied to the project name text.
     */
    Typeface mFont_boschsans_regular;

    /**
     * Export choice dialog built by onExportMeasurementList or onExportMeasurementListToProcore;
     * onBackPressed dismisses it if it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * True while an export choice dialog is open. It is saved in onSaveInstanceState so that
     * onCreate can show the dialog again after recreation, and the dialog's dismiss listener
     * resets it.
     */
    private Boolean isAlertDialogOpen = false;

    /**
     * Language key saved by exportToPDF before it switches the resources to English for some
     * languages. The PDF receiver and handleShareFileCreated use it to switch back once the PDF
     * result is handled; it stays null when no switch happened.
     */
    public String setLocale;

    /**
     * For Procore Implementation
     **/
    private JSONObject targetFolder = new JSONObject();
    /**
     * Parallel column lists for the XLS export. renderXLSMeasurementList recreates them on each
     * call and passes them as extras to the XLS service, one entry per spreadsheet row.
     */
    private ArrayList<String> measurementResultValue;
    private ArrayList<String> measurementResultUnit;
    private ArrayList<String> measurementResultDate;
    private ArrayList<String> measurementResultTime;
    private ArrayList<String> measurementResultType;
    private ArrayList<MeasurementValueCheck> measurementResultName;
    /**
     * Header row for the XLS export, holding seven localized column titles.
     */
    private ArrayList<String> measurementHeader;
    /**
     * Chooses what happens to a finished export file: true uploads it to Procore, false views,
     * mails or shares it. The menu and action bar handlers set it, and both upload methods clear
     * it once the upload has started.
     */
    private boolean uploadToProcore = false;
    /**
     * Tablet folder-picker dialog; its selection comes back through targetFolderSelectedEvent.
     */
    ProcoreTargetFolderFragment procoreTargetFolderFragment;

    /**
     * Broadcast Receiver to receive message from the service measurementExportService Activity
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // exportToPDF locked the orientation while the service runs, so any result first hands
            // orientation back to the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Any action other than PROJECT_PDF_CREATED is treated as a failure, which dismisses
            // the progress dialog and shows the PDF error toast.
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only results flagged MEASUREMENT_LIST_SINGLE_EXPORT are handled further; other
                // successful broadcasts just close the progress dialog.
                if (intent != null && intent.getBooleanExtra("MEASUREMENT_LIST_SINGLE_EXPORT", false)) {

                    // The upload path restores the locale here because it never reaches
                    // handleShareFileCreated, which does the same restore on the share path.
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                        // When exportToPDF switched to English, the saved language key is put back
                        // into the default locale, the app settings and the resource
                        // configuration.
                        if (setLocale != null) {
                            Configuration config = new Configuration();
                            Locale locale = new Locale(setLocale);
                            Locale.setDefault(locale);
                            config.locale = locale;
                            appSettings.setLanguageKey(setLocale);
                            getResources().updateConfiguration(config, null);
                        }
                    } else {
                        handleShareFileCreated(intent);
                    }
                    // After either path, the export settings changed for this export are reverted,
                    // with separate methods for handsets and tablets.
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        setPreviousExportSettings();
                    } else {
                        setPreviousExportSettingsForTablet();
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(RetrieveCustomerData.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /** This is used to handle dialog **/
    MultiplePictureExportFragment dialog = null;
    /**
     * Broadcast Receiver to receive the result of the Procore upload
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result of an upload started by uploadFileToProcore or uploadXLSFileToProcore; that
            // upload's progress dialog is closed first.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Status and message come from the upload result extras. The alert title passed on is
            // the literal "Document" joined directly to the message text, with no separator.
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String status = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String messageText = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    String title ="Document";
                    AlertDialogueUtil.displayAlertDialogue(RetrieveCustomerData.this, status, title+messageText);
                }
            } else {
                Toast.makeText(RetrieveCustomerData.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Broadcast Receiver to receive the result of the measurement list XLS export service. The
     * material calculator's XLS export reports with the same actions, so only a result while this
     * screen's export dialog shows is taken.
     */
    private final BroadcastReceiver mReceiverXLS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                return;
            }
            // Orientation is released here because exportToXLS locked it before starting the
            // service.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The result is a sticky broadcast, so it is removed here; otherwise it would be
            // delivered again when onResume registers this receiver once more.
            removeStickyBroadcast(intent);
            // The error action shows the creation failure toast. On success sendXLS shares or
            // uploads the file, and a false return from it shows the send failure toast.
            if (!MeasurementXLSExportService.ACTION_PROJECT_CSV_CREATED.equals(intent.getAction())) {
                Toast.makeText(RetrieveCustomerData.this, RetrieveCustomerData.this.getString(R.string.failed_to_create_xls),
                        Toast.LENGTH_LONG).show();
            } else if (!sendXLS()) {
                Toast.makeText(RetrieveCustomerData.this, RetrieveCustomerData.this.getString(R.string.failed_to_send_xls),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built only when storage permission is granted and the saved export title
        // is not the thermal image string; otherwise restartActivity runs instead of any setup.
        if (DeviceUtils.checkStoragePermission(this)
                && !getExportSettings().getTitleName().equals(getResources().getString(R.string.thermal_image))
        ) {
            setContentView(R.layout.activity_retrieve_customer_data);
            currentProject = getCurrentProject();

            Intent intent = getIntent();
            if (intent != null) {
                export = intent.getBooleanExtra("exportToPlan", false);
                // exportFlag is taken from the intent only while it is still false; saved state
                // can still overwrite it further down in this method.
                if (!exportFlag) {
                    exportFlag = intent.getBooleanExtra("exportToPlan", false);
                }
            }
            // read the application settings
            appSettings = MeasuringMasterApp.getSettingsManager(this).getAppSettings();

            // Handset branch: locks portrait, sets the header from the position and the title from
            // the export settings, then wires the navigation drawer.
            if (!DeviceUtils.isTablet(this)) {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (position == 11) {
                    setupActionBar(true, ConstantsUtils.WIFI_HEADER);
                } else {
                    setupActionBar(true, ConstantsUtils.DETAILS_LIST_HEADER);
                }

                ExportSettings exportSettings = getExportSettings();
                // A non-empty export title names the screen; an empty one falls back to the
                // customer data string. onBackPressed stores an empty title.
                if (exportSettings != null) {
                    if (!exportSettings.getTitleName().isEmpty()) {
                        setTitle(exportSettings.getTitleName());
                    } else {
                        setTitle(R.string.customer_data);
                    }
                }

                setActionBarMode(11);
                NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

                // set up the drawer
                navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), export ? 2 : 1);


                // When opened for an export, the drawer takes over back handling and the intent
                // extra is reset, so reading the same intent again no longer requests the export
                // handling.
                if (export) {
                    navigationDrawerFragment.exportPlanBackHandle();
                    if (intent != null) {
                        intent.putExtra("exportToPlan", false);
                    }
                }

                // open the drawer once, until the user has learned about it
                mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                getActionBar().setDisplayHomeAsUpEnabled(false);
                // 400 ms after layout the drawer is opened once. The preference
                // "navigation_drawer_learned" defaults to true, so on the first run the drawer
                // opens and false is written, and later runs skip the opening.
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RetrieveCustomerData.this);
                        boolean isNavigationDrawerLearned = preferences.getBoolean("navigation_drawer_learned", true);
                        if (isNavigationDrawerLearned) {
                            mDrawerLayout.openDrawer(Gravity.START);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("navigation_drawer_learned", false);
                            editor.apply();
                        }

                    }
                }, 400);
            } else {
                // Tablet branch: no drawer. The title comes from the selected project, the
                // customer selection fragment handles back during an export, and touching the back
                // text finishes the activity.
                setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
                setActionBarMode(8);
                setCustomFont();
                ProjectModel projectModel = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                        .getProjectById(MeasuringMasterApp.getSelectedprojID());

                if (projectModel != null) {
                    setNavTitle(projectModel.getName());
                }
                if (export) {
                    CustomerSelection customerSelection = (CustomerSelection) getFragmentManager().findFragmentById(R.id.fragment_customer_selection);
                    customerSelection.handleBackButtonOnExport();
                    if (intent != null) {
                        intent.putExtra("exportToPlan", false);
                    }
                }
                setCustomFont();
                // The activity finishes on ACTION_DOWN; ACTION_UP calls performClick for
                // accessibility, and returning false lets the view keep handling the touch.
                text_nav_back.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            RetrieveCustomerData.this.finish();
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return false;
                    }
                });
            }
            // Initial measurement state. measurementExist is computed once here and afterwards
            // kept current by the change callbacks.
            measurementMgr = MeasuringMasterApp.getMeasurementManager(this);
            if (measurementMgr != null) {
                measurementList = measurementMgr.getMeasurements();
            }

            if (measurementList == null || measurementList.isEmpty() || measurementList.size() <= 0) {
                measurementExist = false;
            } else {
                measurementExist = true;
            }
            // Registered here and again in every onResume; only onDestroy unregisters.
            measurementMgr.registerChangedNotification(this);
            if (DeviceUtils.isTablet(this)) {
                // initialize or restore current selected sketch position
                if (savedInstanceState != null) {
                    // A restored tablet position drives the share icon state at once, before any
                    // fragment reports again.
                    position = savedInstanceState.getInt(KEY_POSITION);
                   enableDisableShareIcon();
                }
            }
            if (savedInstanceState != null) {
                // A dialog open at save time is shown again, always as the plain export dialog
                // with uploadToProcore cleared, even if the Procore dialog was the one that was
                // open.
                isAlertDialogOpen = savedInstanceState.getBoolean("isAlertDialogOpen", false);
                exportFlag = savedInstanceState.getBoolean("QUICK_SKETCH_TO_PLAN_EXPORT");
                if (isAlertDialogOpen) {
                    onExportMeasurementList();
                    uploadToProcore = false;
                }
            }
        } else {
            // Without storage permission, or with the thermal image title set, the activity
            // restarts instead of building its content.
            restartActivity(this);
        }


    }

    /**
     * Method to get current Export Settings
     */
    private ExportSettings getExportSettings() {
        // Fetched once per activity instance and then reused, so later edits made through the
        // settings manager reach this screen only through this same object.
        if (exportSettings == null) {
            exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Method to get current Project
     */
    public ProjectModel getCurrentProject() {
        // Each call queries the project manager again for the selected project id and replaces
        // currentProject; callers that check for null handle the case of no matching project.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Handset only; tablets use the action bar buttons. Both branches inflate the same menu
        // and reach items by index 0, 1 and 2 (settings, export, Procore export), so the menu
        // resource must keep that order.
        if (!DeviceUtils.isTablet(this)) {
            if (measurementheaderExist) {
                getMenuInflater().inflate(R.menu.menu_measurement_list, menu);

                final MenuItem item = menu.getItem(0);//settings
                final ImageSpan image = new ImageSpan(this, R.drawable.ic_popover_settings);
                // Six leading spaces are added, and the ImageSpan over characters 0 to 1 draws the
                // icon in place of the first space, leaving a gap before the text.
                String newTitle = "      " + item.getTitle();
                SpannableString spanString = new SpannableString(newTitle);
                spanString.setSpan(image, 0, 1, 0);
                item.setTitle(spanString);

                final MenuItem item1 = menu.getItem(1);//Export
                final ImageSpan image1 = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String newTitle1 = "      " + item1.getTitle();
                SpannableString spanString1 = new SpannableString(newTitle1);
                spanString1.setSpan(image1, 0, 1, 0);
                item1.setEnabled(true);
                // Drawable alpha runs from 0 to 255: 255 shows the icon fully, and 130, used for
                // the disabled state below, shows it about half dimmed.
                image1.getDrawable().setAlpha(255);
                spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, spanString1.length(), 0);
                item1.setTitle(spanString1);

                // With no measurements the export item stays visible but is disabled, with a
                // dimmed icon and text colour.
                if (measurementExist) {
                    item1.setVisible(true);
                    item1.setEnabled(true);
                    image1.getDrawable().setAlpha(255);
                    spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString1.length(), 0);
                    item1.setTitle(spanString1);

                } else {
                    item1.setVisible(true);
                    item1.setEnabled(false);
                    image1.getDrawable().setAlpha(130);
                    spanString1
                            .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                    spanString1.length(), 0);
                    item1.setTitle(spanString1);
                }

                // The Procore item follows the same rule as export: enabled only while
                // measurements exist.
                final MenuItem itemProcore = menu.getItem(2);//Export to Procore
                final ImageSpan image2 = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                String newTitle2 = "      " + itemProcore.getTitle();
                SpannableString spanString2 = new SpannableString(newTitle2);
                spanString2.setSpan(image2, 0, 1, 0);
                itemProcore.setEnabled(true);
                image2.getDrawable().setAlpha(255);
                spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString2.length(), 0);
                itemProcore.setTitle(spanString2);

                if (measurementExist) {
                    itemProcore.setVisible(true);
                    itemProcore.setEnabled(true);
                    image2.getDrawable().setAlpha(255);
                    spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString2.length(), 0);
                    itemProcore.setTitle(spanString2);

                } else {
                    itemProcore.setVisible(true);
                    itemProcore.setEnabled(false);
                    image2.getDrawable().setAlpha(130);
                    spanString2
                            .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                    spanString2.length(), 0);
                    itemProcore.setTitle(spanString2);
                }

            } else if (multiplePictureExportHeader || multipleThermoExportHeader || multipleThermalExportHeader) {
                // Picture, thermo and thermal screens: both export items are titled with the plain
                // export string and start enabled. onPrepareOptionsMenu then adjusts their state
                // and the Procore title.
                getMenuInflater().inflate(R.menu.menu_measurement_list, menu);

                final MenuItem item = menu.getItem(0);//settings
                final ImageSpan image = new ImageSpan(this, R.drawable.ic_popover_settings);
                String newTitle = "      " + item.getTitle();
                SpannableString spanString = new SpannableString(newTitle);
                spanString.setSpan(image, 0, 1, 0);
                item.setTitle(spanString);

                final MenuItem item1 = menu.getItem(1);//Export
                final ImageSpan image1 = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String newTitle1 = "      " + getString(R.string.export);
                SpannableString spanString1 = new SpannableString(newTitle1);
                spanString1.setSpan(image1, 0, 1, 0);
                item1.setEnabled(true);
                image1.getDrawable().setAlpha(255);
                spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString1.length(), 0);
                item1.setTitle(spanString1);

                final MenuItem itemProcore = menu.getItem(2);//Export to Procore
                final ImageSpan image2 = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                String newTitle2 = "      " + getString(R.string.export);
                SpannableString spanString2 = new SpannableString(newTitle2);
                spanString2.setSpan(image2, 0, 1, 0);
                itemProcore.setEnabled(true);
                image2.getDrawable().setAlpha(255);
                spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString2.length(), 0);
                itemProcore.setTitle(spanString2);
            }
            // Returning true shows the menu that was built, which is empty when no header flag is
            // set.
            return true;
        } else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners and receivers are attached here and detached in onPause, so results that
        // arrive while the screen is paused are not received then.
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(this);
        }
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
        DeviceUtils.registerAppReceiver(this, mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        DeviceUtils.registerAppReceiver(this, mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));

        // Refreshes the tablet share buttons with the current position and data after returning to
        // the screen.
        enableDisableShareIcon();
        // One receiver object serves both the success and the error action of the XLS service; it
        // tells them apart by the action.
        DeviceUtils.registerAppReceiver(this, mReceiverXLS, new IntentFilter(MeasurementXLSExportService.ACTION_PROJECT_CSV_CREATED));
        DeviceUtils.registerAppReceiver(this, mReceiverXLS, new IntentFilter(MeasurementXLSExportService.ACTION_PROJECT_CSV_ERROR));
    }

    @Override
    public void onPause() {
        // Unregisters exactly the receivers that onResume registered; the measurement notification
        // stays registered until onDestroy.
        super.onPause();
        closeSoftKeyboard();
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiverProcoreExport);
        unregisterReceiver(mReceiverXLS);
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }
    }

    /**
     * Method to Revert the settings for next time
     */
    public void setPreviousExportSettingsForTablet() {
        // When the user did not change the export settings during this export, the saved previous
        // values are written back and stored. When they did change them, the current values become
        // the new previous values instead. Either way the changed flag is cleared for the next
        // export.
        final ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null && !exportSettings.isSettingsChanged()) {

            exportSettings.setExportNotes(notesCheckPrevious);
            exportSettings.setExportTodos(todoCheckPrevious);
            exportSettings.setExportAngles(anglesCheckPrevious);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheckBox);

            exportSettings.setDecimalPlaces(positionPrevious);
            exportSettings.setUnit(unitPrevious);
            exportSettings.store();

        } else if (exportSettings.isSettingsChanged()) {
            notesCheckPrevious = exportSettings.isExportNotes();
            todoCheckPrevious = exportSettings.isExportTodos();
            anglesCheckPrevious = exportSettings.isExportAngles();
            selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();

            unitPrevious = exportSettings.getUnit();
            positionPrevious = exportSettings.getDecimalPlaces();
        }
        exportSettings.setSettingsChanged(false);
    }


    /* *
         *  Check if file is present, if present start Activity for file view
         *  else, call mail intent with file path
         *  input
         *  Intent containing the File  and path
     */
    void handleShareFileCreated(Intent data) {
        // Takes the PDF path from the broadcast. If the file exists and a PDF viewer is installed,
        // it opens the viewer with request code 10; with no viewer it shows a toast and mails the
        // file. A missing path shows the PDF error toast.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        filePath = data.getStringExtra("PDF_FILE_PATH");

        try {
            if (filePath != null) {
                File file = new File(filePath);

                if (file.exists()) {

                    Intent intentPdfViewer = new Intent(Intent.ACTION_VIEW);
                    intentPdfViewer.setType("application/pdf");
                    PackageManager pm = MeasuringMasterApp.getActivity().getPackageManager();
                    // Only activities able to view application/pdf are counted; an empty result
                    // sends the file to mail.
                    List<ResolveInfo> appsList = pm.queryIntentActivities(intentPdfViewer, PackageManager.MATCH_DEFAULT_ONLY);

                    if (appsList.size() > 0) {
                        Uri fileURI = FileUtils.getFileURI(file);
                        intentPdfViewer.setDataAndType(fileURI, "application/pdf");
                        // From API 24 the receiving app needs a read grant for the content URI;
                        // setFlags replaces any flags already set on this intent.
                        if (android.os.Build.VERSION.SDK_INT >= 24) {
                            intentPdfViewer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Request code 10 lets onActivityResult recognise the return from the
                        // viewer and then mail the file.
                        startActivityForResult(intentPdfViewer, 10);
                    } else {
                        Toast.makeText(MeasuringMasterApp.getActivity(), R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                        exportPdfViaMail(filePath, currentProject.getName());
                    }
                }
            } else {
                Toast.makeText(MeasuringMasterApp.getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }

            // Restores the user's language if exportToPDF switched to English for the export.
            if (setLocale != null) {
                Configuration config = new Configuration();
                Locale locale = new Locale(setLocale);
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(setLocale);
                getResources().updateConfiguration(config, null);
            }


            // Removes the sticky PDF result so that re-registering the receiver does not deliver
            // it again.
            MeasuringMasterApp.getActivity().removeStickyBroadcast(data);
        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment", "ActivityNotFoundException ", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the PDF viewer started with code 10 returns RESULT_CANCELED, the file at filePath
        // is mailed. Its name is the measurement list string for an individual plan and the
        // project name otherwise.
        if ((requestCode==10) && (resultCode==Activity.RESULT_CANCELED)) {
            if (filePath != null) {

                if (mIsIndividualPlan) {
                    exportPdfViaMail(filePath, getResources().getString(R.string.measurement_list));
                    mIsIndividualPlan = false;

                } else {
                    exportPdfViaMail(filePath, currentProject.getName());
                }

            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error)+"ActivityResult", Toast.LENGTH_SHORT).show();
            }
        }else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RetrieveCustomerData", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("RetrieveCustomerData", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        } else if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RetrieveCustomerData", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                try {
                    targetFolder.put("companyId", data.getStringExtra("companyId"));
                    targetFolder.put("companyName", data.getStringExtra("companyName"));
                    targetFolder.put("projectId", data.getStringExtra("projectId"));
                    targetFolder.put("projectName", data.getStringExtra("projectName"));
                    targetFolder.put("folderId", data.getStringExtra("folderId"));
                    targetFolder.put("folderName", data.getStringExtra("folderName"));
                    callMultipleActivityExportToProcore(targetFolder.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("RetrieveCustomerData", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        } else {
            Log.e("RetrieveCustomerData ", "ActivityResultNotFound");
        }
    }

    /**
     * Handset Procore dispatch, taken after a folder is chosen. The measurement list opens the
     * Procore export dialog; thermal and picture screens start MultiplePictureExportActivity with
     * the upload flag and folder JSON; the thermo screen only shows a toast.
     */
    private void callMultipleActivityExportToProcore(String targetFolder){
        if (measurementheaderExist) {
            onExportMeasurementListToProcore();
        } else if (multipleThermalExportHeader) {
            Intent i = new Intent(this, MultiplePictureExportActivity.class);
            i.putExtra("isThermal", true);
            i.putExtra("isUploadToProcore", true);
            i.putExtra("targetFolder", targetFolder);
            startActivity(i);
        } else {
            if (multiplePictureExportHeader) {
                Intent i = new Intent(this, MultiplePictureExportActivity.class);
                i.putExtra("isThermal", false);
                i.putExtra("isUploadToProcore", true);
                i.putExtra("targetFolder", targetFolder);
                startActivity(i);
            }
            if (multipleThermoExportHeader) {
                Toast.makeText(getApplicationContext(),"Export to Procore functionality not available",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * For Tablet - Selected Procore Target Folder
     * @param targetFolderString
     */
    @Override
    public void targetFolderSelectedEvent(String targetFolderString) {
        // Tablet folder result. The JSON must contain companyId, projectId and folderId before the
        // export is started; otherwise a selection error toast is shown. Unparsable text is only
        // logged.
        try {
            Log.d("Selected procore taget folder JSON",targetFolderString);
            JSONObject targetFolderObject = new JSONObject(targetFolderString);
            if(targetFolderObject.has("companyId")
                    && targetFolderObject.has("projectId")
                    && targetFolderObject.has("folderId")) {
                callMultipleFragmentExportToProcore(false,true,targetFolderString);
            } else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For Tablet
     */
    private void callMultipleFragmentExportToProcore(Boolean isThermal,Boolean isUploadToProcore,String targetString) {
        // Tablet Procore dispatch, driven by the screen flags. Picture and thermal image screens
        // open the picture export dialog with the upload flag and folder; thermo and measurement
        // list screens show a toast.
        if (pictureExportScreen) {
            callMultiplePictureExportFragment(false,true,targetString);
        } else if (thermoExportScreen) {
            Toast.makeText(getApplicationContext(),"Export to Procore functionality not available",Toast.LENGTH_SHORT).show();
        } else if (measurementlistflag) {
            Toast.makeText(getApplicationContext(),"Export to Procore functionality not available",Toast.LENGTH_SHORT).show();
        } else if (thermalImageExportScreen) {
            callMultiplePictureExportFragment(false,true,targetString);
        }
    }
    /**
     * Creates a new MultiplePictureExportFragment on each call, keeps it in the dialog field,
     * passes the thermal flag, the upload flag and the folder JSON as arguments, and shows it
     * under the class-name tag.
     */
    private void callMultiplePictureExportFragment(Boolean isThermal,Boolean isUploadToProcore,String targetString) {
        String fragmentTag = MultiplePictureExportFragment.class.getName();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        getFragmentManager().findFragmentByTag(fragmentTag);
        dialog = MultiplePictureExportFragment.newInstance(this);
        Bundle args = new Bundle();
        args.putBoolean("isThermal", isThermal);
        args.putBoolean("isUploadToProcore", isUploadToProcore);
        args.putString("targetFolder", targetString);
        dialog.setArguments(args);
        dialog.show(ft, fragmentTag);
    }


    @Override
    protected void onDestroy() {
        // Ends the change notifications registered in onCreate and onResume.
        if(measurementMgr != null) {
            measurementMgr.unregisterChangedNotification(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tablet position, whether an export dialog was open and the export-to-plan
        // flag; onCreate restores all three.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
        outState.putBoolean("isAlertDialogOpen", isAlertDialogOpen);
        outState.putBoolean("QUICK_SKETCH_TO_PLAN_EXPORT",exportFlag);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before every display of the menu, so item state follows the current flags and
        // project contents. It restyles the items created in onCreateOptionsMenu instead of
        // inflating them again.
        if (! DeviceUtils.isTablet(this)) {
            if (measurementheaderExist) {
                //settings
                final MenuItem item = menu.getItem(0);
                final ImageSpan image = new ImageSpan(this, R.drawable.ic_popover_settings);
                // The title already carries the leading spaces added in onCreateOptionsMenu, so
                // the span again covers only the first space.
                SpannableString spanString = new SpannableString(item.getTitle());
                spanString.setSpan(image, 0, 1, 0);
                item.setTitle(spanString);

                //Export
                final MenuItem item1 = menu.getItem(1);
                final ImageSpan image1 = new ImageSpan(this, R.drawable.ic_menu_more_export);
                SpannableString spanString1 = new SpannableString(item1.getTitle());
                spanString1.setSpan(image1, 0, 1, 0);
                item1.setEnabled(true);
                image1.getDrawable().setAlpha(255);
                spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, spanString1.length(), 0);
                item1.setTitle(spanString1);

                if (measurementExist) {
                    item1.setVisible(true);
                    item1.setEnabled(true);
                    image1.getDrawable().setAlpha(255);
                    spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString1.length(), 0);
                    item1.setTitle(spanString1);

                } else {
                    item1.setVisible(true);
                    item1.setEnabled(false);
                    image1.getDrawable().setAlpha(130);
                    spanString1
                            .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                    spanString1.length(), 0);
                    item1.setTitle(spanString1);
                }

                //Export to Procore
                final MenuItem itemProcore = menu.getItem(2);
                final ImageSpan image2 = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                SpannableString spanString2 = new SpannableString(itemProcore.getTitle());
                spanString2.setSpan(image2, 0, 1, 0);
                itemProcore.setEnabled(true);
                image2.getDrawable().setAlpha(255);
                spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, spanString2.length(), 0);
                itemProcore.setTitle(spanString2);

                if (measurementExist) {
                    itemProcore.setVisible(true);
                    itemProcore.setEnabled(true);
                    image2.getDrawable().setAlpha(255);
                    spanString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, spanString2.length(), 0);
                    itemProcore.setTitle(spanString2);
                } else {
                    itemProcore.setVisible(true);
                    itemProcore.setEnabled(false);
                    image2.getDrawable().setAlpha(130);
                    spanString2
                            .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                    spanString2.length(), 0);
                    itemProcore.setTitle(spanString2);
                }
            } else if (multiplePictureExportHeader || multipleThermoExportHeader || multipleThermalExportHeader) {
                // settings
                final MenuItem item = menu.getItem(0);
                final ImageSpan image = new ImageSpan(this, R.drawable.ic_popover_settings);
                SpannableString spanString = new SpannableString(item.getTitle());
                spanString.setSpan(image, 0, 1, 0);
                item.setTitle(spanString);

                final MenuItem item1 = menu.getItem(1);
                final ImageSpan image1 = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String newTitle = "      " + getString(R.string.export);
                SpannableString spanString1 = new SpannableString(newTitle);
                spanString1.setSpan(image1, 0, 1, 0);
                item1.setEnabled(true);
                image1.getDrawable().setAlpha(255);
                spanString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, spanString1.length(), 0);
                item1.setTitle(spanString1);
                // Each check below applies only when its own flag is the single one set; with any
                // other mix the export item keeps the enabled state set just above.
                if(multiplePictureExportHeader && !multipleThermoExportHeader && !multipleThermalExportHeader) {
                    // The picture screen enables export only when the project has pictures, and it
                    // also checks for a missing project.
                    if (getCurrentProject() != null && getCurrentProject().hasPictures()) {
                        item1.setVisible(true);
                        item1.setEnabled(true);
                        image1.getDrawable().setAlpha(255);

                    } else {
                        item1.setVisible(true);
                        item1.setEnabled(false);
                        image1.getDrawable().setAlpha(130);
                        spanString1
                                .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                        spanString1.length(), 0);
                        item1.setTitle(spanString1);
                    }
                }
                if (multipleThermoExportHeader && !multiplePictureExportHeader && !multipleThermalExportHeader) {
                    // The thermo screen enables export only when the project has thermo
                    // measurements.
                    if (getCurrentProject().hasThermoMeasuring()) {
                        item1.setVisible(true);
                        item1.setEnabled(true);
                        image1.getDrawable().setAlpha(255);

                    } else {
                        item1.setVisible(true);
                        item1.setEnabled(false);
                        image1.getDrawable().setAlpha(130);
                        spanString1
                                .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                        spanString1.length(), 0);
                        item1.setTitle(spanString1);
                    }
                }

                if(!multiplePictureExportHeader && !multipleThermoExportHeader && multipleThermalExportHeader) {
                    // The thermal screen enables export only when the project has a thermal list.
                    if (getCurrentProject().hasThermalList()) {
                        item1.setVisible(true);
                        item1.setEnabled(true);
                        image1.getDrawable().setAlpha(255);

                    } else {
                        item1.setVisible(true);
                        item1.setEnabled(false);
                        image1.getDrawable().setAlpha(130);
                        spanString1
                                .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                        spanString1.length(), 0);
                        item1.setTitle(spanString1);
                    }
                }

                // Procore export
                final MenuItem itemProcore = menu.getItem(2);
                final ImageSpan image2 = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                // The Procore item gets its proper title here, replacing the plain export title
                // from onCreateOptionsMenu.
                String newTitleProcore = "      " + getString(R.string.export_to_procore);
                SpannableString spanStringProcore = new SpannableString(newTitleProcore);
                spanStringProcore.setSpan(image2, 0, 1, 0);
                itemProcore.setEnabled(true);
                image2.getDrawable().setAlpha(255);
                spanStringProcore.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, spanStringProcore.length(), 0);
                itemProcore.setTitle(spanStringProcore);
                // The Procore item is gated only for the picture screen; on thermo and thermal
                // screens it stays enabled.
                if(multiplePictureExportHeader && !multipleThermoExportHeader && !multipleThermalExportHeader) {
                    if (getCurrentProject().hasPictures()) {
                        itemProcore.setVisible(true);
                        itemProcore.setEnabled(true);
                        image2.getDrawable().setAlpha(255);

                    } else {
                        itemProcore.setVisible(true);
                        itemProcore.setEnabled(false);
                        image2.getDrawable().setAlpha(130);
                        spanStringProcore
                                .setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                                        spanStringProcore.length(), 0);
                        itemProcore.setTitle(spanStringProcore);
                    }
                }
            }
            return true;
        } else
            return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings opens SettingsActivity. Both export ids open their dialog first and then set
        // uploadToProcore, which is read only when the export result arrives, after the user has
        // chosen in that dialog.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_export) {
            onExportMeasurementList();
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_export_to_procore) {
            onExportMeasurementListToProcore();
            uploadToProcore = true;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InflateParams")
    public void onExportMeasurementList() {
        // Builds the PDF/XLS choice dialog. The dismiss listener clears isAlertDialogOpen however
        // the dialog closes, and the dialog is shown before the project check, so with no current
        // project it opens without click actions.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isAlertDialogOpen = false;
            }
        });
        LayoutInflater inflaterView = getLayoutInflater();
        View dialogView = inflaterView.inflate(R.layout.alertdialog_material_list_export, null);
        alertDialog.setView(dialogView);
        alertDialog.show();

        isAlertDialogOpen = true;

        LinearLayout lay_export_to_pdf = (LinearLayout) dialogView.findViewById(R.id.lyt_export_pdf);
        LinearLayout lay_export_to_xls = (LinearLayout) dialogView.findViewById(R.id.lyt_export_xls);

        if (currentProject == null) {
            return;
        }

        // Choosing PDF starts the export and closes the dialog; the result comes back through
        // mReceiverPDF.
        lay_export_to_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportMeasurementsToPDF();
                isAlertDialogOpen = false;
                alertDialog.dismiss();
                closeSoftKeyboard();
            }
        });

        // Choosing XLS starts the export on a worker thread; the result comes back through
        // mReceiverXLS.
        lay_export_to_xls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportProjectMeasurementsToXLS();
                isAlertDialogOpen = false;
                alertDialog.dismiss();
                closeSoftKeyboard();
            }
        });

    }

    @SuppressLint("InflateParams")
    public void onExportMeasurementListToProcore() {
        // Procore variant of the export dialog, built the same way but offering only the PDF
        // option.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isAlertDialogOpen = false;
            }
        });
        LayoutInflater inflaterView = getLayoutInflater();
        View dialogView = inflaterView.inflate(R.layout.alertdialog_material_list_procore_export, null);
        alertDialog.setView(dialogView);
        alertDialog.show();

        isAlertDialogOpen = true;

        LinearLayout lay_export_to_pdf = (LinearLayout) dialogView.findViewById(R.id.lyt_export_pdf);

        if (currentProject == null) {
            return;
        }

        lay_export_to_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportMeasurementsToPDF();
                isAlertDialogOpen = false;
                alertDialog.dismiss();
                closeSoftKeyboard();
            }
        });
    }

    /*
     * retrieves measurements from current project
     */
    private void onExportMeasurementsToPDF() {
        // Refreshes the list before the export, although the PDF service itself receives only the
        // project id and the language.
        if (measurementMgr != null) {
            measurementList = measurementMgr.getMeasurements();
        }
        exportToPDF();
    }

    /*
     * Called when PDF is Selected
     * Puts different parameters already required to be passed as settings.
     * Create an instance of the service and start the service
     * Show Progress Dialog
     */
    private void exportToPDF() {
        // Shows a progress dialog, temporarily switches to English for the Thai, Arabic, Farsi and
        // Korean export locales, locks the orientation and starts MeasurementListPdfExportService.
        // The receivers undo the locale switch and the orientation lock.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);
        Locale locale;
        Configuration config = new Configuration();
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {

            // The previous language key is saved in setLocale before the default language is
            // stored, so that the result handlers can restore it.
            locale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(locale);
            config.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);

        }
        // keep the current orientation while exporting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 and later can lock the current orientation directly; older versions keep the
            // current landscape or portrait side and follow the sensor only within it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Create an instance of intent and call the service
        Intent measurementExportService = new Intent(this, MeasurementListPdfExportService.class);
        // The service receives the project identifier and language code, and reports back with a
        // PROJECT_PDF_CREATED broadcast.
        measurementExportService.putExtra("ProjectID", currentProject.getIdentifier());
        measurementExportService.putExtra("language", appSettings.getLocale().getLanguage());

        startService(measurementExportService);
    }

    /* *
     * Input (non-Javadoc)
     *
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handles the options menu ids before super, because Activity's own onMenuItemSelected is
        // what calls onOptionsItemSelected; for these three ids the choices made here win. Export
        // routes by header flag: the measurement list opens the export dialog, thermal and
        // pictures start MultiplePictureExportActivity, and thermo starts
        // MultipleThermoExportActivity.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_export) {
            if (measurementheaderExist) {
                onExportMeasurementList();
            } else if (multipleThermalExportHeader) {
                final Intent i = new Intent(this, MultiplePictureExportActivity.class);
                i.putExtra("isThermal", true);
                startActivity(i);
            } else {
                if (multiplePictureExportHeader) {
                    final Intent i = new Intent(this, MultiplePictureExportActivity.class);
                    i.putExtra("isThermal", false);
                    startActivity(i);
                }
                if (multipleThermoExportHeader) {
                    startActivity(new Intent(this, MultipleThermoExportActivity.class));
                }
            }
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_export_to_procore) {
            // The Procore path checks authentication first, so uploadToProcore is already true
            // when the folder choice later leads to an export.
            onExportPlanToProcore();
            uploadToProcore = true;
            return true;
        }
        return super.onMenuItemSelected(featureId, item);

    }

    /**
     * Refreshes the list so that the XLS reflects the measurements as they are when the user
     * chooses XLS.
     */
    private void onExportProjectMeasurementsToXLS() {
        if (measurementMgr != null) {
            measurementList = measurementMgr.getMeasurements();
        }
        exportToXLS();
    }

    public void setUpActionBar() {
        // Reads the selected project again on each call and shows its name as the navigation
        // title.
        ProjectModel projectModel = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        setNavTitle(projectModel.getName());
    }

    @Override
    public void onActionBarItemClick(View view) {
        // Tablet action bar clicks. Share chooses the export from the screen flags, the Procore
        // button runs the authentication and folder flow, the menu icon toggles the drawer, and
        // the back text returns to MainActivity during an export-to-plan flow.
        super.onActionBarItemClick(view);
        switch (view.getId()) {
            case R.id.btn_nav_share:
                if (pictureExportScreen) {
                    callMultipleExport(false,false);
                } else if (thermoExportScreen) {
                    callMultipleThermoExport();
                } else if (measurementlistflag) {
                    onExportMeasurementList();
                    uploadToProcore = false;
                } else if (thermalImageExportScreen) {
                    callMultipleExport(true,false);
                }
                break;
            case R.id.btn_nav_share_procore:
                onExportPlanToProcore();
                break;
            case R.id.icon_nav_menu:
                // toggle drawer
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }

                break;
            case R.id.text_nav_back:
                // CLEAR_TOP brings an existing MainActivity to the front, and the extra tells it
                // to resume the plan export.
                if (exportFlag) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("exportToPlan", true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the thermo export dialog under its class-name tag.
     */
    private void callMultipleThermoExport() {
        MultipleThermoExportFragment dialog = MultipleThermoExportFragment.newInstance(this);
        String fragmentTag = MultipleThermoExportFragment.class.getName();
        dialog.show(getFragmentManager(), fragmentTag);
    }

    /**
     * Same as callMultiplePictureExportFragment but without a target folder, for the plain share
     * path.
     */
    private void callMultipleExport(Boolean isThermal,Boolean isUploadToProcore) {
        String fragmentTag = MultiplePictureExportFragment.class.getName();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        getFragmentManager().findFragmentByTag(fragmentTag);
        dialog = MultiplePictureExportFragment.newInstance(this);
        Bundle args = new Bundle();
        args.putBoolean("isThermal", isThermal);
        args.putBoolean("isUploadToProcore",isUploadToProcore);
        dialog.setArguments(args);
        dialog.show(ft, fragmentTag);
    }

    @Override
    public void onFragmentInteraction(int position) {
        closeSoftKeyboard();
        this.position = position;
        enableDisableShareIcon();
    }

    /* *
     * Enable or disable the share icon depending on whether a measurement / sketch exists
     *
     * @param enabled collection of measurements exists or not
     */
    private void enableShare(boolean enabled) {
        // Drives both share buttons together: full opacity and enabled, or half opacity and
        // disabled. Either button may be null and is then skipped.
        if (btnNavShare != null) {
            btnNavShare.setAlpha(enabled ? 1.0f : 0.5f);
            btnNavShare.setEnabled(enabled);
        }
        // Export to procore
        if (btnNavShareProcore != null) {
            btnNavShareProcore.setAlpha(enabled ? 1.0f : 0.5f);
            btnNavShareProcore.setEnabled(enabled);
        }
    }

    private void setCustomFont() {
        // Loads the typeface from assets on each call and applies it to the project name text.
        mFont_boschsans_regular = Typeface.createFromAsset(getAssets(), "fonts/boschsans_regular.ttf");
        text_customer_project_name.setTypeface(mFont_boschsans_regular);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        closeSoftKeyboard();
        measurementheaderExist = false;
        multiplePictureExportHeader = false;
        multipleThermalExportHeader = false;

        // With the thermo flag set, onPrepareOptionsMenu enables export only when the project has
        // thermo measurements.
        if (position == 7) {
            multipleThermoExportHeader = true;
            multiplePictureExportHeader = false;
            setActionBarMode(29);
            setTitle(getResources().getString(R.string.thermo_measuring));
        } else if (position == 8) {
            multiplePictureExportHeader = true;
            multipleThermoExportHeader = false;
            setActionBarMode(29);
            setTitle(getResources().getString(R.string.pictures));
        } else if (position == 9) {
            measurementheaderExist = true;
            setActionBarMode(29);
            setTitle(getResources().getString(R.string.measurement_list));
        } else if (position == 11) {
            measurementheaderExist = false;
            multiplePictureExportHeader = false;
            multipleThermoExportHeader = false;
            multipleThermalExportHeader = true;
            setActionBarMode(31);
            setTitle(getResources().getString(R.string.thermal_image));
        } else {
            measurementheaderExist = false;
            multiplePictureExportHeader = false;
            multipleThermoExportHeader = false;
            multipleThermalExportHeader = false;
            setActionBarMode(11);
        }
    }

    private void enableDisableShareIcon() {
        // Tablet only: the position picks the action bar mode and what enables sharing. 10 uses
        // measurementExist, 8 thermo data, 9 pictures, 12 the thermal list (only when a project
        // exists), and any other position disables both share buttons.
        if (DeviceUtils.isTablet(this)) {
            if (position == 10) {
                setActionBarMode(28);
                enableShare(measurementExist);
            } else if (position == 8) {
                setActionBarMode(28);
                enableShare(getCurrentProject().hasThermoMeasuring());

            } else if (position == 9) {
                setActionBarMode(28);
                enableShare(getCurrentProject().hasPictures());

            } else if (position == 12 && getCurrentProject() != null) {
                setActionBarMode(36);
                enableShare(getCurrentProject().hasThermalList());
            } else {
                setActionBarMode(8);
                enableShare(false);
            }
        }
    }


    @Override
    public void onDialogAbortClick(DownloadDialogFragment dialog) {
        // dismiss the current dialog
        dialog.dismiss();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // abort history download
        final IBTDeviceManager btDevMgr = MeasuringMasterApp.getBTDeviceManager(this);
        if (btDevMgr != null) {
            final GLMDeviceController controller = btDevMgr.getGLMDeviceController();
            if (controller != null) {
                controller.cancelHistorySync();
            }
        }
    }

    private void exportToXLS() {
        // Shows the progress dialog and locks the orientation as exportToPDF does, then builds the
        // XLS data on a worker thread so the UI stays responsive.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.exporting_to_xls), true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                final boolean noError;
                // do export
                noError = renderXLSMeasurementList(measurementList);
                // the service reports the written file to mReceiverXLS, which shares it; only a
                // failure to start the export is shown here
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a false return is handled here; success is reported later by the
                        // service through mReceiverXLS.
                        if (!noError) {
                            progressDialog.dismiss();

                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            Toast.makeText(RetrieveCustomerData.this, RetrieveCustomerData.this.getString(R.string.failed_to_create_xls),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
        t.start();
    }

    /**
     * With This method XLS will be sent to supported application using intent
     * @return
     */
    public boolean sendXLS() {
        // Rebuilds the XLS path from the app files directory (external when accessible), an
        // "export" folder, the project name and the localized measurement list string. For
        // example, project "Flat" with the string "Measurements" gives
        // <files>/export/Flat_Measurements.xls. It returns false only when no activity takes the
        // share intent.
        try {
            File pathExternalPublicDir = FileUtils.isExternalStorageAccessible() ? getExternalFilesDir(null) : getFilesDir();
            String path = pathExternalPublicDir.getPath();
            String mFileName = path + File.separatorChar + "export" + File.separatorChar + currentProject.getName() + "_" + getResources().getString(R.string.measurement_list) + ".xls";
            File file = new File(mFileName);
            // On the upload path the file goes to Procore; otherwise it is offered through
            // ACTION_SEND with the project name as subject and a mail MIME type.
            if (uploadToProcore) {
                uploadXLSFileToProcore(mFileName);
            } else {
                Uri fileuri = FileUtils.getFileURI(file);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.putExtra(Intent.EXTRA_STREAM, fileuri);
                share.setType("message/rfc822");
                startActivity(share);
            }
        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment ", "ActivityNotFoundException ", e);
            return false;
        }
        return true;
    }

    /*
     * Render xls for the list of measurements
     * input list of measurements made
     * Retrieves name, Value with UOM (Type) and passes them to the XLS export service.
     * Retrieves headers PictureName, Value, UOM, Date, Time, Type, MeasreCheckList
     */
    private boolean renderXLSMeasurementList(List<DistanceMeasurement> measurementList) {
        // Builds the spreadsheet columns, one entry per row, for every measurement, then hands all
        // columns and the header to MeasurementXLSExportService. For an empty or null list only
        // the header and empty columns are sent.
        measurementResultValue = new ArrayList<String>();
        measurementResultUnit = new ArrayList<String>();
        measurementResultDate = new ArrayList<String>();
        measurementResultTime = new ArrayList<String>();
        measurementResultType = new ArrayList<String>();
        measurementResultName = new ArrayList<MeasurementValueCheck>();
        ExportSettings exportSettings = getExportSettings();
        // use the application unit unless the export settings were modified
        if (exportSettings != null && !exportSettings.isSettingsModified()) {
            // With unmodified export settings, the stored export unit is replaced by the app's
            // unit before formatting.
            exportSettings.setUnit(appSettings.getUnit());
        }
        if (measurementList != null && !measurementList.isEmpty() && measurementList.size() > 0) {

            // sort same as list
            Collections.sort(measurementList, DistanceMeasurement.getComparator(2));

            // Draw data
            for (int i = 0; i < measurementList.size(); i++) {
                // Lengths are scaled by 1000 before formatting; areas below use 1000×1000 and
                // volumes 1000×1000×1000, matching the squared and cubed units.
                String mVal = appSettings
                        .getFormattedUnitValue(measurementList.get(i).getResultValue() * 1000.0f, true, true, exportSettings);
                String mVal1 = appSettings.getFormattedUnitValue(measurementList.get(i).getValue1() * 1000, true, true, exportSettings);
                String mVal2 = appSettings.getFormattedUnitValue(measurementList.get(i).getValue2() * 1000, true, true, exportSettings);
                String mVal3 = appSettings.getFormattedUnitValue(measurementList.get(i).getValue3() * 1000, true, true, exportSettings);

                // assign measurement name if not exists
                if (measurementList.get(i).getName1().equals("")) {
                    measurementList.get(i).setName1(getResources().getString(R.string.a));
                }
                if (measurementList.get(i).getName2().equals("")) {
                    measurementList.get(i).setName2(getResources().getString(R.string.b));
                }
                if (measurementList.get(i).getName3().equals("")) {
                    measurementList.get(i).setName3(getResources().getString(R.string.c));
                }

                // Types 2 and 10 are formatted as areas with a superscript two appended. For the
                // unit whose short name equals the unit_taiwanese_foot string, that unit text is
                // replaced by a fixed character instead.
                if (measurementList.get(i).getResultType() == 2 || measurementList.get(i).getResultType() == 10) {
                    String mValue = appSettings.getFormattedUnitAreaVolume(measurementList.get(i).getResultValue() * 1000 * 1000,
                            true, true, measurementList.get(i).getResultType(), exportSettings.getUnit(), exportSettings.getDecimalPlaces());
                    if (this.exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                        mVal = mValue.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576a");
                    } else {
                        mVal = mValue + "\u00b2";
                    }
                } else if (measurementList.get(i).getResultType() == 10) {
                    String mValue = appSettings.getFormattedUnitAreaVolume(measurementList.get(i).getResultValue() * 1000 * 1000,
                            true, true, measurementList.get(i).getResultType(), exportSettings.getUnit(), exportSettings.getDecimalPlaces());
                    if (this.exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                        mVal = mValue.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576a");
                    } else {
                        mVal = mValue + "\u00b2";
                    }
                } else if (measurementList.get(i).getResultType() == 3) {
                    // Type 3 is formatted as a volume with a superscript three. The
                    // unit_taiwanese_foot unit uses its own volume formatter followed by the metre
                    // string and a superscript three.
                    String mValue = appSettings.getFormattedUnitAreaVolume(measurementList.get(i).getResultValue() * 1000 * 1000 * 1000,
                            true, true, measurementList.get(i).getResultType(), exportSettings.getUnit(), exportSettings.getDecimalPlaces());
                    if (this.exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                        String formattedVolumeTW = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(measurementList
                                .get(i).getResultValue() * 1000 * 1000 * 1000, false, true, exportSettings);
                        mVal = formattedVolumeTW + " "+getResources().getString(R.string.unit_m) + "\u00b3";
                    } else {
                        mVal = mValue + "\u00b3";
                    }
                } else if (measurementList.get(i).getResultType() == 4) {
                    // Angles are written in degrees with one decimal: the result for type 4, the
                    // second value for types 7 and 8, and the third value for type 9.
                    mVal = formatAngle(AngleUnit.Degree, measurementList.get(i).getResultValue());
                } else if (measurementList.get(i).getResultType() == 7) {
                    mVal2 = formatAngle(AngleUnit.Degree, measurementList.get(i).getValue2());
                } else if (measurementList.get(i).getResultType() == 8) {
                    mVal2 = formatAngle(AngleUnit.Degree, measurementList.get(i).getValue2());
                } else if (measurementList.get(i).getResultType() == 9) {
                    mVal3 = formatAngle(AngleUnit.Degree, measurementList.get(i).getValue3());
                }
                else if (measurementList.get(i).getResultType() == 10) {


                }

                // Each formatted value is split on spaces into a number and a unit token. For
                // "2.500 m", index 0 is "2.500" and index 1 is "m".
                String mValUnitTemp[] = mVal.split(" ");
                String mValUnitTemp1[] = mVal1.split(" ");
                String mValUnitTemp2[] = mVal2.split(" ");
                String mValUnitTemp3[] = null;
                if (mVal3 != null) {
                    mValUnitTemp3 = mVal3.split(" ");
                }
                // Takes this branch only when the result and the first two sub-values each have a
                // unit token whose first character lies outside '0' to '9' (codes 48 to 57). With
                // "2.500 m", 'm' is code 109, so the unit tokens are used directly; a value such
                // as "5 3/4", whose second token begins with a digit, goes to the else branch.
                if (mValUnitTemp.length > 1 && mValUnitTemp1.length > 1 && mValUnitTemp2.length > 1
                        && (((mValUnitTemp[1].charAt(0) < 48) || (mValUnitTemp[1].charAt(0) > 57)))
                        && (((mValUnitTemp1[1].charAt(0) < 48) || (mValUnitTemp1[1].charAt(0) > 57)))
                        && (((mValUnitTemp2[1].charAt(0) < 48) || (mValUnitTemp2[1].charAt(0) > 57)))) {
                    measurementResultUnit.add(mValUnitTemp[1]);
                    // The number of unit entries matches the rows written below: three for types
                    // 2, 6, 7 and 8, four for types 3, 9, 10 and 14, and one for the rest.
                    if (measurementList.get(i).getResultType() == 2 || measurementList.get(i).getResultType() == 7 ||
                            measurementList.get(i).getResultType() == 8  || measurementList.get(i).getResultType() == 6) {
                        measurementResultUnit.add(mValUnitTemp1[1]);
                        measurementResultUnit.add(mValUnitTemp2[1]);
                    } else if (measurementList.get(i).getResultType() == 10 || measurementList.get(i).getResultType() == 3 || measurementList.get(i).getResultType() == 9 || measurementList.get(i).getResultType()==14) {
                        measurementResultUnit.add(mValUnitTemp1[1]);
                        measurementResultUnit.add(mValUnitTemp2[1]);
                        measurementResultUnit.add(mValUnitTemp3[1]);
                    }
                } else {
                    // Values whose second token is numeric, as with fraction formats, are rejoined
                    // into a single cell, and the unit column gets either a fixed unit or empty
                    // entries.
                    if (measurementList.get(i).getResultType() == 2) {
                        if (mValUnitTemp.length > 1) {
                            // Drops the unit token's final character; replace removes every
                            // occurrence of that character in the token, not only the last one.
                            mValUnitTemp[1] = mValUnitTemp[1].replace(mValUnitTemp[1].substring(mValUnitTemp[1].length() - 1), "");
                            mValUnitTemp[0] = mValUnitTemp[0];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }

                        // For the foot-inch fraction and inch fraction units, the area unit is
                        // written as ft² or in²; other unit names add no entry here.
                        if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.foot_inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_ft) + "\u00b2");
                        else if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_in) + "\u00b2");

                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 10) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[1] = mValUnitTemp[1].replace(mValUnitTemp[1].substring(mValUnitTemp[1].length() - 1), "");
                            mValUnitTemp[0] = mValUnitTemp[0];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }
                        if (mValUnitTemp3.length > 1) {
                            mValUnitTemp3[0] = mValUnitTemp3[0] + mValUnitTemp3[1];
                        }

                        if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.foot_inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_ft) + "\u00b2");
                        else if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_in) + "\u00b2");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 3) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[1] = mValUnitTemp[1].replace(mValUnitTemp[1].substring(mValUnitTemp[1].length() - 1), "");
                            mValUnitTemp[0] = mValUnitTemp[0];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }
                        if (mValUnitTemp3.length > 1) {
                            mValUnitTemp3[0] = mValUnitTemp3[0] + mValUnitTemp3[1];
                        }

                        // Volume counterpart of the area case, using ft³ or in³ for the two
                        // fraction units.
                        if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.foot_inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_ft) + "\u00b3");
                        else if (this.exportSettings.getUnit().getDisplayName(this).equals(getResources().getString(R.string.inch_fractions)))
                            measurementResultUnit.add(getResources().getString(R.string.unit_in) + "\u00b3");

                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 8) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add(mValUnitTemp2[1]);
                    } else if (measurementList.get(i).getResultType() == 7) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add(mValUnitTemp2[1]);
                    } else if (measurementList.get(i).getResultType() == 9) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add(mValUnitTemp3[1]);
                    } else if (measurementList.get(i).getResultType() == 6) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 14) {
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        if (mValUnitTemp1.length > 1) {
                            mValUnitTemp1[0] = mValUnitTemp1[0] + mValUnitTemp1[1];
                        }
                        if (mValUnitTemp2.length > 1) {
                            mValUnitTemp2[0] = mValUnitTemp2[0] + mValUnitTemp2[1];
                        }
                        if (mValUnitTemp3.length > 1) {
                            mValUnitTemp3[0] = mValUnitTemp3[0] + mValUnitTemp3[1];
                        }
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                        measurementResultUnit.add("");
                    } else {
                        // Any other type is a single row with its number parts rejoined and an
                        // empty unit.
                        if (mValUnitTemp.length > 1) {
                            mValUnitTemp[0] = mValUnitTemp[0] + mValUnitTemp[1];
                        }
                        measurementResultUnit.add("");
                    }

                }

                // The result row is flagged false and each sub-value row true in
                // MeasurementValueCheck, which separates results from their component values.
                measurementResultName.add(new MeasurementValueCheck(false, measurementList.get(i).getResultName()));
                measurementResultValue.add(mValUnitTemp[0]);

                // Per type, the sub-value names, values and type labels are appended. Area, wall
                // area, volume, indirect and continuous types label their components as length or
                // angle, type 4 gets the angle label, and types 1 and 5 the length label.
                if (measurementList.get(i).getResultType() == 2) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));

                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);

                    measurementResultType.add(getResources().getString(R.string.measurement_type_area));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 10) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName3()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultValue.add(mValUnitTemp3[0]);
                    measurementResultType.add(getResources().getString(R.string.measurement_type_wall_area));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 3) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName3()));

                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultValue.add(mValUnitTemp3[0]);
                    measurementResultType.add(getResources().getString(R.string.volume));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 7) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultType.add(getResources().getString(R.string.measurement_type_indirect_height));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 8) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultType.add(getResources().getString(R.string.measurement_type_indirect_length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 9) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName3()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultValue.add(mValUnitTemp3[0]);
                    measurementResultType.add(getResources().getString(R.string.measurement_type_double_indirect_height));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 6) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultType.add(getResources().getString(R.string.measurement_type_continuous));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 14) {
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName1()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName2()));
                    measurementResultName.add(new MeasurementValueCheck(true, measurementList.get(i).getName3()));
                    measurementResultValue.add(mValUnitTemp1[0]);
                    measurementResultValue.add(mValUnitTemp2[0]);
                    measurementResultValue.add(mValUnitTemp3[0]);
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                    measurementResultType.add(getResources().getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 4) {
                    measurementResultType.add(getResources().getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 1 || measurementList.get(i).getResultType() == 5) {
                    measurementResultType.add(getResources().getString(R.string.length));
                }

                // Four copies of the creation date and time are appended for each measurement,
                // whatever its row count.
                measurementResultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                measurementResultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                measurementResultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                measurementResultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));

                measurementResultTime.add(JsonUtils.formatTimestampTime(appSettings, measurementList.get(i).getCreatedDate()));
                measurementResultTime.add(JsonUtils.formatTimestampTime(appSettings, measurementList.get(i).getCreatedDate()));
                measurementResultTime.add(JsonUtils.formatTimestampTime(appSettings, measurementList.get(i).getCreatedDate()));
                measurementResultTime.add(JsonUtils.formatTimestampTime(appSettings, measurementList.get(i).getCreatedDate()));
            }
        }

        // The header row, in order: picture name, value, unit, date, time, type and the
        // measurement list title.
        String pictureName = getResources().getString(R.string.picture_name);
        String value = getResources().getString(R.string.value);
        String unit = getResources().getString(R.string.unit);
        String date = getResources().getString(R.string.date);
        String time = getResources().getString(R.string.time);
        String type = getResources().getString(R.string.type);
        String measureCheckList = getResources().getString(R.string.measurement_list);

        measurementHeader = new ArrayList<String>();
        measurementHeader.add(pictureName);
        measurementHeader.add(value);
        measurementHeader.add(unit);
        measurementHeader.add(date);
        measurementHeader.add(time);
        measurementHeader.add(type);
        measurementHeader.add(measureCheckList);

        // start the XLS export service with the collected data
        Intent measurementExportService = new Intent(this, MeasurementXLSExportService.class);
        measurementExportService.putExtra("SELECTED_RESULT_NAME", measurementResultName);
        measurementExportService.putExtra("SELECTED_RESULT_VALUE", measurementResultValue);
        measurementExportService.putExtra("SELECTED_UOM", measurementResultUnit);
        measurementExportService.putExtra("SELECTED_DATE", measurementResultDate);
        measurementExportService.putExtra("SELECTED_TIME", measurementResultTime);
        measurementExportService.putExtra("SELECTED_TYPE", measurementResultType);
        measurementExportService.putExtra("SELECTED_HEADER", measurementHeader);

        startService(measurementExportService);

        // True means the service was started; whether the file was written is known only from the
        // later broadcast.
        return true;
    }

    /**
     * Formats an angle given in degrees for the chosen unit. The static formatter is reset on each
     * call to one fixed decimal without grouping, in the default locale, so 12.345 in Degree mode
     * gives "12.3 °".
     */
    public static String formatAngle(AngleUnit unit, float angleDegree) {
        final StringBuffer angle = new StringBuffer();

        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setGroupingUsed(false);
        mNumberFormatter.setMaximumFractionDigits(1);
        mNumberFormatter.setMinimumFractionDigits(1);

        switch (unit) {

            case Degree:
                angle.append(mNumberFormatter.format(angleDegree) + " \u00B0");
                break;

            case Percents:
                // Percent values above 99 drop their decimals, so a slope of 150.25 % is written
                // as "150 %".
                if (UnitsConverter.degreeToPercent(angleDegree) > 99) {
                    mNumberFormatter.setMaximumFractionDigits(0);
                    mNumberFormatter.setMinimumFractionDigits(0);
                }
                angle.append(mNumberFormatter.format(UnitsConverter.degreeToPercent(angleDegree)) + " %");
                break;

            case InchesPerFoot:
                angle.append(mNumberFormatter.format(UnitsConverter.degreeToInchesPerFeet(angleDegree)));
                angle.append(" in/ft");
                break;

            case MillimetersPerMeter:
                // Millimetres per metre are always written without decimals.
                mNumberFormatter.setMaximumFractionDigits(0);
                mNumberFormatter.setMinimumFractionDigits(0);
                angle.append(mNumberFormatter.format(UnitsConverter.degreeToMillimetersPerMeter(angleDegree)));
                angle.append(" mm/m");
                break;

            default:
                // Other units append the raw float with no formatting or unit.
                angle.append(angleDegree);
                break;
        }
        return angle.toString();
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        // Keeps the settings object passed in, so later formatting uses the changed settings.
        this.appSettings = settings;
    }

    /**
     * implement observer pattern, check if collection of measurements (readings) exists
     *
     * @param manager the measurement mgr
     */
    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        // if the reading collection is not empty, then enable the share button
        final boolean enabled = !(manager == null || manager.getMeasurements().isEmpty() || manager.getMeasurements().size() <= 0);
        measurementExist = enabled;
    }

    @Override
    public void onBackPressed() {
        // Clears the export title, which onCreate checks, saves the measurements and dismisses any
        // open export dialog. During an export-to-plan flow it also starts MainActivity, then
        // clears the selected project id and the flag before finishing.
        closeSoftKeyboard();
        // reset the export title
        final ExportSettings expSettings = getExportSettings();
        if (expSettings != null) {
            expSettings.setTitleName("");
            expSettings.store();
        }

        // saving measurements
        if (measurementMgr != null) {
            measurementMgr.saveMeasurements();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            isAlertDialogOpen = false;
            alertDialog.dismiss();
        }

        if (exportFlag) {
            // CLEAR_TOP with "exportToPlan" returns to the existing MainActivity and asks it to
            // continue the plan export.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exportToPlan", true);
            startActivity(intent);
        }



        // clear selected project id
        MeasuringMasterApp.saveSelectedProjID("");
        if (exportFlag){
            exportFlag = false;
        }
        super.onBackPressed();
    }


    @Override
    public void onMeasurementUpdate(boolean measurementExist) {
        // Called by the measurement list fragment; the share buttons are refreshed with the new
        // state straight away.
        this.measurementExist = measurementExist;
        enableDisableShareIcon();
    }

    @Override
    public void onMeasurementList(boolean enabled) {
        // The share state depends on position, not on the screen flags set next, so calling it
        // first gives the same result.
        enableDisableShareIcon();
        measurementlistflag = true;
        thermoExportScreen = false;
        pictureExportScreen = false;
        thermalImageExportScreen = false;
    }

    @Override
    public void onExportThermo() {
        enableDisableShareIcon();
        thermoExportScreen = true;
        pictureExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen =false;
    }

    @Override
    public void onExportPictures() {
        enableDisableShareIcon();
        pictureExportScreen = true;
        thermoExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen = false;
    }

    @Override
    public void onExportThermalPictures() {
        enableDisableShareIcon();
        pictureExportScreen = false;
        thermoExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen = true;
    }

    @Override
    public void onDialogDismiss(boolean isdismiss) {
    }

    @Override
    public boolean sendPdf(Activity context1, IPdfRenderer pdfRenderer) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The file is offered through FileUtils.getFileURI and, on Android N and later, with a
            // read grant for the receiving app.
            Uri file_uri = FileUtils.getFileURI(pdfRenderer.getPdfFile());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.putExtra(Intent.EXTRA_STREAM, file_uri);
            share.setType("application/pdf");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // temp permission for receiving app to read this file
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (share.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                context1.startActivity(Intent.createChooser(share, getResources().getString(R.string.email_header)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
            }

        } catch (ActivityNotFoundException e) {
            Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            return false;
        }
        return true;
    }

    @Override
    public void exportPdf(Activity parent, ExportSettings builder, ArrayList<String> picturexyList, ArrayList<String> picturemmList, ArrayList<String> pictureusfList, ArrayList<String> pictureuomList, ArrayList<String> picturenamesList, ArrayList<String> picturepathsList, ArrayList<String> picturelayoutTypesList, Boolean exportOnlySelected, Boolean exportAnno, Boolean exportSelf, ArrayList<String> picturelayoutdatesList, ArrayList<String> picturelayouttagsList, ArrayList<String> picturelayoutcommentsList) {

    }

    @Override
    public void exportPdf(ExportSettings exportsettings) {

    }

    @Override
    public void exportPdfMaterial(ExportSettings exportsettings) {

    }

    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings) {
        return false;
    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> measurementHeader, ArrayList<String> measurementName, ArrayList<String> measurementResult, boolean includeBt) {
        return false;
    }
    /**
     * Method to Reset the Object
     * @param jObject
     */
    public void emptyJsonObject(JSONObject jObject){
        while(jObject.length()>0){
            jObject.remove(jObject.keys().next());
        }
    }
    /**
     * Method for Exporting to procore
     */
    private void onExportPlanToProcore() {

        // A login or refresh-token state opens the OAuth screen (request code 300), and an
        // authenticated state goes straight to folder selection. Any other state does nothing.
        String authenticationStatus = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);
        if(authenticationStatus.equals("procore_auth_login")){
            startOAuth2ProcoreActivity();
        }else if(authenticationStatus.equals("procore_auth_refresh_token")){
            startOAuth2ProcoreActivity();
        }else if(authenticationStatus.equals("procore_auth_authenticated")){
            selectProcoreTargetFolder();
        }
    }

    /**
     * Method for selecting target folder in procore
     */
    private void selectProcoreTargetFolder(){
        // Tablets show the folder picker as a dialog whose result comes through
        // targetFolderSelectedEvent; handsets start the picker activity with request code 301.
        if(DeviceUtils.isTablet(getApplicationContext())){
            procoreTargetFolderFragment = ProcoreTargetFolderFragment.newInstance(RetrieveCustomerData.this, "Procore-target-folder");
            procoreTargetFolderFragment.setProcoreTargetFolderDismissListner(this);
            String fragmentTag = ProcoreTargetFolderFragment.class.getName();
            procoreTargetFolderFragment.show(getFragmentManager(), fragmentTag);
        }
        else{
            Intent intent = new Intent(RetrieveCustomerData.this, ProcoreTargetFolderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 301);
        }
    }

    /**
     * Start OAuth2ProcoreActivity for retrieving authentication token and refreshing it
     */
    private void startOAuth2ProcoreActivity(){
        // The OAuth screen returns to onActivityResult with code 300; on success the folder picker
        // follows.
        Intent intent = new Intent(RetrieveCustomerData.this, OAuth2ProcoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 300);
    }

    /**
     * This method is used to upload the file to procore
     **/

    public void uploadFileToProcore(Intent data){
        // Shows the upload progress dialog, which mReceiverProcoreExport dismisses, then uploads
        // the PDF named in the broadcast to targetFolder. Spaces in the name become underscores,
        // so "Flat 2.pdf" is uploaded as "Flat_2.pdf".
        progressDialog = ProgressDialog.show(RetrieveCustomerData.this, "", "Uploading to Procore", true);
        if (data != null) {
            filePath = data.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        String uploadFileName = data.getStringExtra("PDF_FILE_NAME").replace(' ', '_');
                        UploadToVendorProcore.startActionUpload(
                                getApplicationContext(), uploadFileName, filePath, "", "PDF", targetFolder);
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                // The sticky PDF broadcast is removed here as well, so it is not delivered again.
                removeStickyBroadcast(data);
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }

    public void uploadXLSFileToProcore(String filePath){
        // Uploads the XLS at the given path to targetFolder under a name built from the project
        // name, with spaces turned into underscores, plus the measurement list string. Project
        // "Flat 2" gives "Flat_2_" followed by that string; a missing file shows the send failure
        // toast.
        progressDialog = ProgressDialog.show(RetrieveCustomerData.this, "", "Uploading to Procore", true);
        if (filePath != null) {
            try {
                File file = new File(filePath);

                if (file.exists()) {
                    String uploadFileName =currentProject.getName().replace(' ', '_') + "_" + getResources().getString(R.string.measurement_list);
                    UploadToVendorProcore.startActionUpload(
                            getApplicationContext(), uploadFileName, filePath, "", "XLS", targetFolder);
                    uploadToProcore = false;
                } else {
                    Toast.makeText(this, R.string.failed_to_send_xls, Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }

}
