/*
 * Shows the stored projects as a searchable grid and serves as the hub for creating, opening,
 * deleting and importing projects, and for the help, legal and contact screens. onCreate wires the
 * views, restores dialog flags from the saved state and from the launch extras, and then opens
 * either the import dialog or the user interview dialog. onResume checks storage permission and
 * then rebuilds the grid through refreshProjectList. Selecting, creating or deleting a project all
 * pass through setCurrentProject, which needs projectAdapter to exist and records the chosen
 * identifier app-wide. Fragments report back through the listener methods near the end, and
 * dismissing the import dialogs chains into the interview dialog.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.Session;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.ui.fragment.EntryCustomerDataTablet;
import com.bosch.measuringmaster.ui.fragment.ImportDataDialogFragment;
import com.bosch.measuringmaster.ui.fragment.LicenseInfoFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.ImportDataMessageDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.ImprintFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.LegalPopupDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.PrivacyFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.UserInterviewDialogFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for its own buttons, the grid, the search field, the project adapter's
 * delete action and every dialog fragment it shows, so each of those reports user actions by
 * calling the interface methods implemented in this class.
 */
public class MainActivity extends AbstractBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, EntryCustomerDataTablet.OnFragmentChangedListener, SearchView.OnQueryTextListener,
        ProjectListAdapter.DeleteListener, ImportDataDialogFragment.ImportDataDialogListener, UserInterviewDialogFragment.UserInterviewDialogListener,
        ImportDataMessageDialogFragment.ImportMessageDialogListener, LegalPopupDialogFragment.LegalPopupDialogListener {
    ImageButton imgCreateProject;
    Context context;
    private RelativeLayout relativeLayoutNoProjects;
    private RelativeLayout relativeLayoutWithProjects;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results carrying any other code are handed to the superclass.
     */
    private static final int MY_STORAGE_PERMISSIONS_REQUEST = 42;
    private GridView gridViewProjects;
    private ProjectListAdapter projectAdapter;
    /**
     * Sorted copy of the manager's projects with a null placeholder at index 0; it is rebuilt from
     * scratch on every refreshProjectList call.
     */
    private ArrayList<ProjectModel> preparedProjectList;
    /**
     * Normally set through setCurrentProject, but the loop in refreshProjectList also assigns each
     * project in turn, so right after a refresh it holds the last project from the manager until
     * something selects another.
     */
    public ProjectModel currentProject;
    private TextView txtCreateProject;
    private SearchView search_view;
    /**
     * Last text of the search field, captured before leaving the screen and reapplied as the
     * adapter filter each time the list is rebuilt; null means no filter text.
     */
    private volatile String searchQuery;
    private TextView searchText;
    private ProgressDialog mProgressDialog;
    /**
     * True while the delete confirmation is showing; on tablets it is restored from the saved
     * state so the same dialog can be reopened.
     */
    private boolean isDeleteDialogOpen = false;
    private AlertDialog alertDialog;
    /**
     * Identifier of the project whose delete confirmation is open, written to the saved state so
     * the dialog can be rebuilt after recreation.
     */
    private String projectId;
    /**
     * Restored from the saved state and set again in onSaveInstanceState while the import fragment
     * is visible; onImportSuccess clears it.
     */
    private boolean isImportDialogOpen = false;
    /**
     * Lets a restored activity reopen the interview dialog even after the first-run flag has been
     * consumed; onUserConfirmation and onUserDismiss clear it.
     */
    private boolean isUserInterviewDialogOpen = false;
    /**
     * True when the launch asked for the first-run dialogs; openUserInterviewDialog and
     * openLegalPopup reset it, so the first-run check passes at most once per flag.
     */
    private Boolean mIsFirstTime = false;
    /**
     * Mirrors whether the "no results" text is visible, so its visibility survives recreation.
     */
    private Boolean searchTextVisible=false;
    ExportSettings exportSettings;
    private boolean isLegalPopupDialogOpen = false;
    /**
     * The three fragment references let a visible instance be dismissed before a new one is shown,
     * and let onSaveInstanceState ask whether it is still visible.
     */
    private ImportDataDialogFragment importFragment;
    private UserInterviewDialogFragment mUserInterviewDialogFragment;
    private LegalPopupDialogFragment legalPopupDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        this.imgCreateProject = (ImageButton) findViewById(R.id.imgBtnCreateNewProject);
        this.imgCreateProject.setOnClickListener(this);

        gridViewProjects = (GridView) findViewById(R.id.grid_view_projects);
        gridViewProjects.setOnItemClickListener(this);

        relativeLayoutNoProjects = (RelativeLayout) findViewById(R.id.relativeLayoutCreateProjectListEmpty);
        relativeLayoutWithProjects = (RelativeLayout) findViewById(R.id.relativeLayoutWithProjects);
        txtCreateProject = (TextView) findViewById(R.id.txtCreateNewProject);
        relativeLayoutNoProjects.setOnClickListener(this);

        // Keys match those written in onSaveInstanceState; a key that was never written reads back
        // as false.
        if (savedInstanceState != null) {
            isImportDialogOpen = savedInstanceState.getBoolean("IMPORT_POPUP_OPEN");
            isUserInterviewDialogOpen = savedInstanceState.getBoolean("USER_INTERVIEW_POPUP_OPEN");
            mIsFirstTime = savedInstanceState.getBoolean("FIRST_TIME");
            isLegalPopupDialogOpen=savedInstanceState.getBoolean("IS_LEGAL_POPUP_OPEN");
            searchTextVisible=savedInstanceState.getBoolean("SEARCH_TEXT_VISIBLE");
        }

        searchText = (TextView) findViewById(R.id.search_result_text);

        // Visibility is restored here, before the search field is wired, so the "no results" text
        // reappears after rotation without waiting for a new filter pass.
        if(searchTextVisible){
            searchText.setVisibility(View.VISIBLE);
        }else

        {
            searchText.setVisibility(View.INVISIBLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Zero means no opt-out time is stored; any other value is handled as a time in
            // milliseconds and turned into a Date below.
            long dontShowInterviewDialog = Session.getSession().getDontShowDialogStatus(this);
            boolean isFirstTime = intent.getBooleanExtra("FIRST_TIME", false);
            boolean launchFromOldApp = intent.getBooleanExtra("LAUNCH_FROM_OLD_APP", false);

            if (isFirstTime) {
                mIsFirstTime = isFirstTime;
            }

            // Reset the "don't show" status after 14 days
            if (dontShowInterviewDialog != 0) {
                // Example: if the opt-out was stored at noon on day 1, the cutoff becomes noon on
                // day 15, and the first launch after that writes 0 back, so the interview may show
                // again.
                Date date = new Date(dontShowInterviewDialog);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.DAY_OF_YEAR, 14);
                if (new Date().after(cal.getTime())) {
                    Session.getSession().setDontShowDialogStatus(this, 0);
                }
            }

            // Import takes precedence: when both the import request and the first-run flag are
            // present, only the import dialog opens here, and the interview follows later from
            // onImportDialogDismiss or onImportMessageDialogDismiss.
            if (launchFromOldApp || isImportDialogOpen) {
                importData();
            } else if (isUserInterviewDialogOpen || isFirstTime) {
                openUserInterviewDialog();
            }

            // The flags on the launch intent are reset after handling, so later reads through
            // getIntent() return false.
            intent.putExtra("FIRST_TIME", false);
            intent.putExtra("LAUNCH_FROM_OLD_APP", false);
        }

        // Tablet branch; the search query and the delete dialog are restored only on this path.
        if (DeviceUtils.isTablet(this)) {
        	setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(1);
            if (savedInstanceState != null) {
                searchQuery = savedInstanceState.getString("queryValue");
                isDeleteDialogOpen = savedInstanceState.getBoolean("DELETE_POPUP_OPEN");
            }
            // isDeleteDialogOpen can only be true here after it was read from savedInstanceState,
            // so savedInstanceState is non-null on this path.
            if (isDeleteDialogOpen) {
                String deleteProjectId = savedInstanceState.getString("deleteProjectId");
                if (deleteProjectId != null) {
                    // Must run before setCurrentProject, because it creates projectAdapter, which
                    // setCurrentProject uses.
                    refreshProjectList();
                    setCurrentProject(MeasuringMasterApp.getProjectManager(this).getProjectById(deleteProjectId));
                    callDelete(currentProject);
                }
            }

        } else {
            setupActionBar(true, ConstantsUtils.MAINACTIVITY_HEADER);
            // Phones are locked to portrait on this screen; the other helpers below repeat this
            // lock before leaving it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setActionBarMode(2);

            try
            {   // Force the overflow menu even on devices with a hardware menu key
                ViewConfiguration config = ViewConfiguration.get(this);
                // The field is a private framework field reached by reflection; any failure is
                // only logged and leaves the menu-key behaviour as it was.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null){
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            }
            catch (Exception e)
            {
                Log.e("AbstractBaseActivity", "Exception ", e);
            }

        }

        // When Wi-Fi is on and the "ftpClose" flag in the "WifiFTP" preferences is true, the
        // currently connected network is disabled and the configuration is saved.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled()) {
            SharedPreferences prefs = this.getSharedPreferences("WifiFTP", Context.MODE_PRIVATE);
            boolean isFTPClosed = prefs.getBoolean("ftpClose", false);
            if (isFTPClosed) {
                WifiInfo connInfo = wifiManager.getConnectionInfo();
                wifiManager.disableNetwork(connInfo.getNetworkId());
                wifiManager.saveConfiguration();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // search_view is only assigned once refreshProjectList has found at least one project, so
        // an empty list saves no query.
        if (search_view != null) {
            outState.putString("queryValue", search_view.getQuery().toString());
        }

        // Only a dialog that is actually showing is recorded; onCreate reads these keys back on
        // tablets only.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                outState.putBoolean("DELETE_POPUP_OPEN", true);
                outState.putString("deleteProjectId", projectId);
            }
        }

        // Each visible dialog is recorded in both the bundle and its field, so the flag stays
        // consistent whether or not the activity is recreated.
        if (importFragment != null && importFragment.isVisible()) {
            isImportDialogOpen = true;
            outState.putBoolean("IMPORT_POPUP_OPEN", true);
        }

        if (mUserInterviewDialogFragment != null && mUserInterviewDialogFragment.isVisible()) {
            isUserInterviewDialogOpen = true;
            outState.putBoolean("USER_INTERVIEW_POPUP_OPEN", true);
        }

        if(searchText != null){
            if(searchText.getVisibility()== View.VISIBLE){
                searchTextVisible = true;
                outState.putBoolean("SEARCH_TEXT_VISIBLE",true);
            }
        }


        // FIRST_TIME is always written, even when false, so a restored instance replaces whatever
        // default the field held.
        outState.putBoolean("FIRST_TIME", mIsFirstTime);

        if (legalPopupDialogFragment != null && legalPopupDialogFragment.isVisible()) {
            isLegalPopupDialogOpen = true;
            outState.putBoolean("IS_LEGAL_POPUP_OPEN", true);
        }

        outState.putBoolean("FIRST_TIME", mIsFirstTime);
    }

    @Override
    public void onClick(View v) {
        // Two of these ids are not registered in onCreate; they arrive through listeners attached
        // elsewhere, such as projectAdapter.setOnClickListener(this) in refreshProjectList.
        switch (v.getId()) {
            case R.id.imgBtnCreateNewProject:
            case R.id.imgBtnCreateNewProject2:
            case R.id.relativeLayoutCreateProjectContainer:
            case R.id.relativeLayoutCreateProjectListEmpty:
                createCustomerData();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On Android 6.0 and later, either storage permission being granted is enough. Otherwise
        // the request is started and onResume returns before the import button and the list are
        // updated, so a later grant refreshes the list through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                imgCreateProject.setEnabled(true);
                relativeLayoutNoProjects.setEnabled(true);
            } else {
                requestStoragePermission();
                return;
            }
        }
        // The import button is usable only when one of three specific packages is installed; an
        // alpha of 0.4 dims it when it is disabled.
        if (DeviceUtils.isPackageInstalled("com.bosch.glm100C", this) || DeviceUtils.isPackageInstalled("com.bosch.gis1000", this) ||
                DeviceUtils.isPackageInstalled("com.bosch.floorplan", this)) {
            btnNavImport.setEnabled(true);
            btnNavImport.setAlpha(1.0f);
        } else {
            btnNavImport.setEnabled(false);
            btnNavImport.setAlpha(0.4f);
        }
        // Rebuilt on every resume, so projects created, changed or deleted in other screens appear
        // when the user returns.
        refreshProjectList();
        saveTitleText();

    }

    private void saveTitleText() {
        // Phones only: the export title name is cleared and stored each time this screen resumes.
        if(!DeviceUtils.isTablet(getApplicationContext())){
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName("");
                exportSettings.store();
            }
        }
    }

    private ExportSettings getExportSettings() {
        // Loaded from the settings manager on first use and cached in the field afterwards.
        if (exportSettings == null) {
            exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    private void requestStoragePermission() {
        // Creation entry points stay disabled until a grant arrives in onRequestPermissionsResult.
        imgCreateProject.setEnabled(false);
        relativeLayoutNoProjects.setEnabled(false);
        // When both rationale checks return false, as on a first request or after the user chose
        // not to be asked again, the app's own explanation is shown and the system request starts
        // only from OK; Cancel leaves the buttons disabled.
        if (!shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") && !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
            showMessageOKCancel(getString(R.string.request_storage_permission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, MY_STORAGE_PERMISSIONS_REQUEST);

                }
            });
        } else requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, MY_STORAGE_PERMISSIONS_REQUEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A progress dialog still showing is cancelled so it is not left attached to the window of
        // a destroyed activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        System.gc();
    }

    public void createCustomerData() {
        if (DeviceUtils.isTablet(this)) {
            // Any fragment tagged "dialog" is removed first. The import, imprint, privacy and
            // license dialogs share that tag, so whichever of them is still present gets replaced.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            DialogFragment dialogFragment = EntryCustomerDataTablet.newInstance(this, getResources()
                    .getString(R.string.create_a_new_project));
            dialogFragment.show(ft, "dialog");
            // Not cancelable, so the entry dialog can only be closed through its own controls; a
            // created project comes back through onProjectCreate.
            dialogFragment.setCancelable(false);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Intent entryCustomerDataPhone = new Intent(this, EntryCustomerDataPhone.class);
            // The request code here is 99, and onActivityResult also compares against 99, but it
            // tests resultCode rather than requestCode.
            startActivityForResult(entryCustomerDataPhone, 99);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_STORAGE_PERMISSIONS_REQUEST: {
                // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE, the
                // first permission requested. For example, results of [GRANTED, DENIED] still
                // enable the buttons; an empty array, such as from an interrupted request, counts
                // as denied.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imgCreateProject.setEnabled(true);
                    relativeLayoutNoProjects.setEnabled(true);
                    refreshProjectList();
                } else {
                    imgCreateProject.setEnabled(false);
                    relativeLayoutNoProjects.setEnabled(false);
                    Toast.makeText(this, getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 99 marks the navigation drawer as learned and opens the project
        // overview; any other result does nothing beyond the superclass handling.
        if (resultCode == 99) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("navigation_drawer_learned", true);
            editor.apply();
            Intent retrieveCustomerData = new Intent(this, RetrieveCustomerData.class);
            startActivity(retrieveCustomerData);
        }
    }

    @Override
    public void onActionBarItemClick(View view) {
        super.onActionBarItemClick(view);
        switch (view.getId()) {
            case R.id.btn_nav_import:
                importData();
                break;
            case R.id.icon_nav_contact_us:
                createContactUs();
                break;
            case R.id.icon_nav_video:
                createVideoTutorial();
                break;
        }
    }

    /**
     * The project is selected first, which stores its identifier app-wide, and then the overview
     * screen starts.
     */
    private void navigateToProjectOverviewScreen(ProjectModel project) {
        Intent retrieveCustomerDataIntent = new Intent(this, RetrieveCustomerData.class);
        setCurrentProject(project);
        startActivity(retrieveCustomerDataIntent);

    }

    @Override
    protected void onPause() {
        // The query is saved here so that the refresh in onResume reapplies the same filter.
        if (search_view != null) {
            searchQuery = search_view.getQuery().toString();
        }
        super.onPause();
    }

    @Override
    public void onProjectCreate(ProjectModel project) {
        // The project is saved before the search is cleared, because setQuery("", true) fires
        // onQueryTextChange, which filters the adapter immediately.
        onNewProject(project);
        if (search_view != null) {
            search_view.setQuery("", true);
            search_view.clearFocus();
            search_view.setFocusable(false);
            // Nulling the query makes the next refresh show every project, unfiltered.
            searchQuery = null;
        }
        navigateToProjectOverviewScreen(project);
    }

    public ProjectModel getCurrentProject() {
        return currentProject;
    }

    /**
     * The creation date is stamped with the current time before saving, then the saved project
     * becomes the selection.
     */
    private void onNewProject(ProjectModel projectFromDialog) {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        projectFromDialog.setCreatedDate(new Date());
        projectManager.saveProject(projectFromDialog);
        setCurrentProject(projectFromDialog);
    }

    private void refreshProjectList() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        // This list is fetched once and used for the empty check and the sorted copy, while the
        // loop below reads the manager again on each pass.
        List<ProjectModel> projects = projectManager.getProjects();
        for (int i = 0; i < projectManager.getProjects().size(); i++) {
            currentProject = projectManager.getProjects().get(i);
            if ((currentProject.getUserRole() == 1 || currentProject.getUserRole() == 7
                    || currentProject.getUserRole() == 8) && !currentProject.hasThermalList()) {
                currentProject.setCheckboxThermalImages(false);
            } else {
                currentProject.setCheckboxThermalImages(false);
            }

        }
        // With no projects, only the create placeholder shows, and the search field is neither
        // looked up nor wired.
        if (projects.size() == 0) {
            relativeLayoutNoProjects.setVisibility(View.VISIBLE);
            txtCreateProject.setVisibility(View.VISIBLE);
            relativeLayoutWithProjects.setVisibility(View.GONE);
        } else {
            relativeLayoutWithProjects.setVisibility(View.VISIBLE);
            relativeLayoutNoProjects.setVisibility(View.GONE);
            txtCreateProject.setVisibility(View.GONE);
            search_view = (SearchView) findViewById(R.id.search_view);
            search_view.setOnQueryTextListener(this);
            search_view.clearFocus();
            search_view.setFocusable(false);

            // The framework's internal search plate is looked up by name; if that name does not
            // resolve, findViewById returns null and the background stays unchanged.
            int searchPlateId =search_view.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = search_view.findViewById(searchPlateId);
            if(searchPlate != null)
                searchPlate.setBackgroundColor(Color.WHITE);
        }
        preparedProjectList = new ArrayList<ProjectModel>();
        preparedProjectList.addAll(projects);
        // Sorted with the comparator that ProjectModel.getComparator(3) returns.
        Collections.sort(preparedProjectList, ProjectModel.getComparator(3));
        // Inserting null at index 0 shifts every project down by one position; onItemClick ignores
        // the null entry.
        preparedProjectList.add(0, null);
        if (gridViewProjects != null) {
            projectAdapter = new ProjectListAdapter(MainActivity.this, preparedProjectList);
            projectAdapter.setOnClickListener(this);
            gridViewProjects.setAdapter(projectAdapter);
            // Reapplies the saved query to the new adapter; searchQuery is null after a create or
            // delete has cleared it.
            projectAdapter.getFilter().filter(searchQuery);
        }
    }

    private void setCurrentProject(ProjectModel projectFromDialog) {
        // Requires projectAdapter to exist, since refreshProjectList creates it, and requires a
        // non-null project, since its identifier is read and saved.
        projectAdapter.setSelectedItem(projectFromDialog);
        currentProject = projectFromDialog;
        MeasuringMasterApp.saveSelectedProjID(currentProject.getIdentifier());
    }

    /**
     * Phones only. It assumes menu_main lists exactly the items assigned below, at indexes 0 to 7.
     * Tablets inflate nothing and still return true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Prefix each menu title with its icon
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem settingsIcon = menu.getItem(0);
            ImageSpan settingsSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
            // Six spaces are prefixed and the ImageSpan covers only index 0 to 1, so the icon
            // replaces the first space and five spaces remain as a gap. For example, "Settings"
            // becomes the icon, five spaces, then "Settings".
            SpannableString settingsSpanTitle = new SpannableString("      " + settingsIcon.getTitle());
            settingsSpanTitle.setSpan(settingsSpan, 0, 1, 0);
            settingsIcon.setTitle(settingsSpanTitle);
            MenuItem faqIcon = menu.getItem(1);
            ImageSpan faqSpan = new ImageSpan(this, R.drawable.ic_nav_faq);
            SpannableString faqSpanTitle = new SpannableString("      " + faqIcon.getTitle());
            faqSpanTitle.setSpan(faqSpan, 0, 1, 0);
            faqIcon.setTitle(faqSpanTitle);
            MenuItem infoIcon = menu.getItem(2);
            ImageSpan infoSpan = new ImageSpan(this, R.drawable.ic_nav_info);
            SpannableString infoSpanTitle = new SpannableString("      " + infoIcon.getTitle());
            infoSpanTitle.setSpan(infoSpan, 0, 1, 0);
            infoIcon.setTitle(infoSpanTitle);
            MenuItem privacyIcon = menu.getItem(3);
            ImageSpan privacySpan = new ImageSpan(this, R.drawable.ic_nav_privacy);
            SpannableString privacySpanTitle = new SpannableString("      " + privacyIcon.getTitle());
            privacySpanTitle.setSpan(privacySpan, 0, 1, 0);
            privacyIcon.setTitle(privacySpanTitle);
            MenuItem licenceIcon = menu.getItem(4);
            ImageSpan licenceSpan = new ImageSpan(this, R.drawable.ic_nav_licence);
            SpannableString licenceSpanTitle = new SpannableString("      " + licenceIcon.getTitle());
            licenceSpanTitle.setSpan(licenceSpan, 0, 1, 0);
            licenceIcon.setTitle(licenceSpanTitle);
            MenuItem contactusIcon = menu.getItem(5);
            ImageSpan contactusSpan = new ImageSpan(this, R.drawable.ic_nav_contact_us);
            SpannableString contactusSpanTitle = new SpannableString("      " + contactusIcon.getTitle());
            contactusSpanTitle.setSpan(contactusSpan, 0, 1, 0);
            contactusIcon.setTitle(contactusSpanTitle);
            MenuItem videotutorialIcon = menu.getItem(6);
            ImageSpan videotutorialSpan = new ImageSpan(this, R.drawable.ic_nav_video);
            SpannableString videotutorialSpanTitle = new SpannableString("      " + videotutorialIcon.getTitle());
            videotutorialSpanTitle.setSpan(videotutorialSpan, 0, 1, 0);
            videotutorialIcon.setTitle(videotutorialSpanTitle);
            MenuItem importDataIcon = menu.getItem(7);
            ImageSpan importDataSpan = new ImageSpan(this, R.drawable.ic_nav_import_data);
            SpannableString importDataSpanTitle = new SpannableString("      " + importDataIcon.getTitle());
            importDataSpanTitle.setSpan(importDataSpan, 0, 1, 0);
            // The import entry mirrors the toolbar button: it is enabled at full alpha (255) with
            // white text when a supported package is installed, and otherwise disabled at alpha
            // 130 with the dimmed text colour.
            if (DeviceUtils.isPackageInstalled("com.bosch.glm100C", this) || DeviceUtils.isPackageInstalled("com.bosch.gis1000", this) ||
                    DeviceUtils.isPackageInstalled("com.bosch.floorplan", this)) {
                importDataIcon.setEnabled(true);
                importDataSpan.getDrawable().setAlpha(255);
                importDataSpanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0,
                        importDataSpanTitle.length(), 0);
                importDataIcon.setTitle(importDataSpanTitle);
            } else {
                importDataIcon.setEnabled(false);
                importDataSpan.getDrawable().setAlpha(130);
                importDataSpanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                        importDataSpanTitle.length(), 0);
                importDataIcon.setTitle(importDataSpanTitle);
            }
        }
        return true;
    }

    /**
     * Runs before each display of the menu, so a supported app installed or removed after the menu
     * was created is reflected in the import entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable the import entry only when a supported source app is installed
        if (!DeviceUtils.isTablet(this)) {
            MenuItem importDataIcon = menu.getItem(7);
            ImageSpan importDataSpan = new ImageSpan(this, R.drawable.ic_nav_import_data);
            SpannableString importDataSpanTitle = new SpannableString(importDataIcon.getTitle());
            if (DeviceUtils.isPackageInstalled("com.bosch.glm100C", this) || DeviceUtils.isPackageInstalled("com.bosch.gis1000", this) ||
                    DeviceUtils.isPackageInstalled("com.bosch.floorplan", this)) {
                importDataIcon.setEnabled(true);
                importDataSpan.getDrawable().setAlpha(255);
                importDataSpanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0,
                        importDataSpanTitle.length(), 0);
                importDataIcon.setTitle(importDataSpanTitle);
            } else {
                importDataIcon.setEnabled(false);
                importDataSpan.getDrawable().setAlpha(130);
                importDataSpanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0,
                        importDataSpanTitle.length(), 0);
                importDataIcon.setTitle(importDataSpanTitle);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the same ids as onOptionsItemSelected, but import is not matched here and goes to the
     * superclass instead; the create helpers return true to mark the item as consumed.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_imprint) {
            return createImprint();
        } else if (id == R.id.action_faq) {
            return createFaq();
        } else if (id == R.id.action_contact_us) {
            return createContactUs();
        } else if (id == R.id.action_video_tutorial) {
            return createVideoTutorial();
        } else if (id == R.id.action_license_info) {
            return createLicenseInfo();
        }else if(id==R.id.action_privacy_statement){
            return createPrivacy();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_imprint) {
            return createImprint();
        } else if (id == R.id.action_faq) {
            return createFaq();
        } else if (id == R.id.action_contact_us) {
            return createContactUs();
        } else if (id == R.id.action_video_tutorial) {
            return createVideoTutorial();
        } else if (id == R.id.action_license_info) {
            return createLicenseInfo();
        } else if (id == R.id.action_privacy_statement) {
            return createPrivacy();
        } else if (id == R.id.action_import_data) {
            return importData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null parent maps to id 0, which matches no grid and is ignored.
        int parentID = parent != null ? parent.getId() : 0;
        if (parentID == R.id.grid_view_projects) {
            // The position indexes the adapter's current, possibly filtered, content; the null
            // placeholder entry is skipped by the check below.
            ProjectModel selectedProject = projectAdapter.getItem(position);
            if (selectedProject != null) {
                if (search_view != null) {
                    searchQuery = search_view.getQuery().toString();
                }
                Intent retrieveCustomerDataIntent = new Intent(this, RetrieveCustomerData.class);
                setCurrentProject(selectedProject);
                startActivity(retrieveCustomerDataIntent);
            }
        }
    }

    /**
     * Returns true so it can be used directly as a menu handler result. A visible import fragment
     * is dismissed first, so only one instance is shown at a time.
     */
    private boolean importData() {
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (importFragment != null && importFragment.isVisible()) {
            importFragment.dismiss();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        importFragment = ImportDataDialogFragment.newInstance(MainActivity.this);
        importFragment.setListener(this);
        importFragment.show(ft, "dialog");

        return true;
    }

    private void openUserInterviewDialog() {
        // Proceeds only on a first-run launch or when restoring an open interview dialog, and then
        // clears mIsFirstTime so a later call does nothing unless the restore flag is set.
        if (!mIsFirstTime && !isUserInterviewDialogOpen) {
            return;
        }
        mIsFirstTime = false;

        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (mUserInterviewDialogFragment != null && mUserInterviewDialogFragment.isVisible()) {
            mUserInterviewDialogFragment.dismiss();
        }

        // Because && binds tighter than ||, the English clause requires country GB, while German,
        // French and "nb" match by language alone. For example, en_US fails, en_GB passes and
        // fr_CA passes. The user must also not have opted out, and isConditionSatisfied must hold;
        // the system locale is used here, not the app locale.
        if ((Resources.getSystem().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) ||
                Resources.getSystem().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.UK.getLanguage()) && Resources.getSystem().getConfiguration().locale.getCountry().equalsIgnoreCase("GB") ||
                Resources.getSystem().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.FRENCH.getLanguage()) ||
                Resources.getSystem().getConfiguration().locale.getLanguage().equalsIgnoreCase("NB")) &&
                !Session.getSession().getDontShowInterviewDialogStatus(this) &&
                isConditionSatisfied()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            mUserInterviewDialogFragment = UserInterviewDialogFragment.newInstance(MainActivity.this);
            mUserInterviewDialogFragment.setListener(this);
            mUserInterviewDialogFragment.show(ft, "user_interview_dialog");
        }
    }

    /**
     * Uses the same first-run or restore guard as the interview dialog, and shows the legal dialog
     * unless its don't-show status is already stored.
     */
    private void openLegalPopup() {
        if (!mIsFirstTime && !isLegalPopupDialogOpen) {
            return;
        }
        mIsFirstTime = false;

        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (legalPopupDialogFragment != null && legalPopupDialogFragment.isVisible()) {
            legalPopupDialogFragment.dismiss();
        }
        if (!Session.getSession().getDontShowLegalPopupDialogStatus(this)) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            legalPopupDialogFragment = LegalPopupDialogFragment.newInstance(MainActivity.this);
            legalPopupDialogFragment.setListener(this);
            legalPopupDialogFragment.show(ft, "legal_dialog");

        }
    }

    /**
     * Adds up the thermal element counts across all projects and requires at least 3. For example,
     * projects holding 2 and 1 give 3, which returns true; a single project holding 2 returns
     * false; a missing manager or an empty list returns false.
     */
    private boolean isConditionSatisfied() {
        IProjectManager iProjectManager = MeasuringMasterApp.getProjectManager(this);
        if (iProjectManager != null && iProjectManager.getProjects().size() > 0) {
            int totalCountOfThermoElements = 0;
            for (int index = 0; index < iProjectManager.getProjects().size(); index++) {
                totalCountOfThermoElements = totalCountOfThermoElements + countOfThermoElements(iProjectManager.getProjects().get(index));
            }
            return totalCountOfThermoElements >= 3;
        } else {
            return false;
        }
    }

    /**
     * The sum of the thermal and thermo identifier list sizes of one project.
     */
    private int countOfThermoElements(ProjectModel projectModel) {
        return projectModel.getThermalIdentifiers().size() + projectModel.getThermoIdentifiers().size();
    }

    /**
     * Tests five categories and returns true if any is present. Plans count as plan count entries,
     * or as plan identifiers beyond those entries. Pictures count only beyond the thermal
     * identifiers, so 3 pictures with 3 thermal identifiers add nothing.
     */
    private boolean checkIfAtleastOneElementPresent(ProjectModel projectModel) {
        int count = 0;
        if (projectModel.getPlanCount().size() > 0) {
            count++;
        }
        if (projectModel.getPlanIdentifiers().size() - projectModel.getPlanCount().size() > 0) {
            count++;
        }
        if (projectModel.getWallIdentifiers().size() > 0) {
            count++;
        }
        if (projectModel.getPictureIdentifiers().size() - projectModel.getThermalIdentifiers().size() > 0) {
            count++;
        }
        if (projectModel.getCalculatorIdentifiers().size() > 0) {
            count++;
        }
        return count > 0;

    }

    private boolean createImprint() {
        // wifiInfo and wifiManager are inherited. The web page opens only when the device is
        // online and either there is no Wi-Fi info or the SSID lacks the substring "GTC";
        // otherwise the bundled screen is shown, as an activity on phones and a dialog on tablets.
        wifiInfo = wifiManager.getConnectionInfo();
        if (DeviceUtils.isDeviceConnectedToInternet(this) && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
            if (!DeviceUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            try {
                // If no app can open the URL, the failure is only logged and nothing is shown to
                // the user.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_imprint))));
            } catch (ActivityNotFoundException activityNotFoundException) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", activityNotFoundException);
            }
        } else {
            if (!DeviceUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Intent imprint = new Intent(this, ImprintActivity.class);
                startActivity(imprint);
            } else {
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                DialogFragment dialogFragment = ImprintFragment.newInstance(this);
                dialogFragment.show(ft, "dialog");
            }
        }
        return true;
    }

    private boolean createPrivacy() {
        wifiInfo = wifiManager.getConnectionInfo();
        // Follows the same online and SSID rule as createImprint, with the privacy URL and the
        // privacy screens.
        if (DeviceUtils.isDeviceConnectedToInternet(this) && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
            if (!DeviceUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_privacy))));
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        } else {
            if (!DeviceUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Intent imprint = new Intent(this, PrivacyActivity.class);
                startActivity(imprint);
            } else {
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                DialogFragment dialogFragment = PrivacyFragment.newInstance(this);
                dialogFragment.show(ft, "dialog");
            }
        }
        return true;
    }

    private boolean createLicenseInfo() {
        // No online check is made here: phones start the license activity and tablets show the
        // license dialog.
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Intent licenseInfo = new Intent(this, LicenseInfoActivity.class);
            startActivity(licenseInfo);
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DialogFragment dialogFragment = LicenseInfoFragment.newInstance(this);
            dialogFragment.show(ft, "dialog");
        }
        return true;
    }

    private boolean createContactUs() {
        PackageManager packageManager = getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Builds five "label: value" lines joined by newlines, with the labels taken from
        // resources, for example an app version line followed by manufacturer, model, OS release
        // and country lines.
        String versionName = pInfo.versionName;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        // The country comes from the app settings locale, shown as a display name, not from the
        // device locale.
        String country = appSettings.getLocale().getDisplayCountry();
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        sendEmail(packageManager, getResources().getString(R.string.app_name),
                getResources().getString(R.string.app_version) + ": " + versionName + "\n" + getResources().getString(R.string.model) + ": " +
                        manufacturer + "\n" + getResources().getString(R.string.model_no) + ": " +
                        model + "\n" + getResources().getString(R.string.os_version) + ": " +
                        version + "\n" + getResources().getString(R.string.country) + ": " + country);
        return true;
    }

    private void sendEmail(PackageManager packageManager, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; if none resolves, a
        // toast is shown instead of the chooser.
        Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.contact_us_mail_address_measure_on));
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(sendIntent, getResources()
                    .getString(R.string.email_header)));
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();

        }
    }

    private boolean createVideoTutorial() {
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        try {
            // Opens a fixed video URL in whatever app handles it; failures are only logged, and
            // the method still returns true.
            String videoTutorialURL = "https://www.youtube.com/watch?v=O0uSMi0oLR8&list=PLfJFBAodzdn17QZiFts_l598D17N94FE3 ";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoTutorialURL)));
         } catch (ActivityNotFoundException e) {
            Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=O0uSMi0oLR8&list=PLfJFBAodzdn17QZiFts_l598D17N94FE3 ")));
            } catch (ActivityNotFoundException ex) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", ex);
            }
        }
        return true;
    }

    private boolean createFaq() {
        // Locks portrait even on tablets, unlike the other helpers, which lock only on phones.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent faq = new Intent(this, FaqActivity.class);
        startActivity(faq);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both branches filter the adapter asynchronously, and the callback shows the "no results"
        // text when the filtered count is 0 and hides it otherwise. Returning false lets the
        // SearchView carry out its default handling.
        if (!newText.isEmpty() && !newText.equals(null)) {
            projectAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                public void onFilterComplete(int count) {
                    if (count == 0) {
                        searchText.setVisibility(View.VISIBLE);
                        searchTextVisible= true;
                    } else {
                        searchText.setVisibility(View.INVISIBLE);
                        searchTextVisible =false;
                    }
                }
            });
        } else {
            projectAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                public void onFilterComplete(int count) {
                    if (count == 0) {
                        searchText.setVisibility(View.VISIBLE);
                        searchTextVisible = true;
                    } else {
                        searchText.setVisibility(View.INVISIBLE);
                        searchTextVisible = false;
                    }


                }
            });
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView perform its default submit action; filtering already
        // happened as the text changed.
        return false;
    }

    @Override
    public void callDelete(final ProjectModel projectModel) {

        // A null project is ignored. Otherwise it becomes the selection, and its trimmed name
        // appears in quotes in the confirmation message.
        if (projectModel != null) {
            setCurrentProject(projectModel);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " \"" + projectModel.getName().trim() + "\"?");
            alertDialogBuilder
                    .setTitle(R.string.delete_header);
            // set dialog message
            alertDialogBuilder
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // delete current customer project
                                    IProjectManager projectManager =
                                            MeasuringMasterApp.getProjectManager(MainActivity.this);
                                    if (projectManager != null) {
                                        // After deleting, the search is cleared so the refreshed
                                        // grid shows every remaining project, and the flag is
                                        // reset so a later save does not restore the dialog.
                                        projectManager.deleteProject(projectModel);
                                    }
                                    if (search_view != null) {
                                        search_view.setQuery("", true);
                                        search_view.clearFocus();
                                        search_view.setFocusable(false);
                                        searchQuery = null;
                                    }
                                    refreshProjectList();
                                    isDeleteDialogOpen = false;
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                    isDeleteDialogOpen = false;
                                }
                            });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            isDeleteDialogOpen = true;
            projectId = projectModel.getIdentifier();
        }
    }

    @Override
    public void onStartImport() {
        // Posted to the UI thread so this callback may be called from any thread. Any progress
        // dialog already showing is replaced by a new indeterminate, non-cancelable one, which
        // onImportSuccess or onDestroy closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.import_progress_msg), true);
                mProgressDialog.setCancelable(false);
            }
        });
    }

    @Override
    public void onImportSuccess(final boolean isDataModified, final String importedApp) {
        // Clearing the flag keeps a later recreation from reopening the import dialog. When no
        // data changed, only the progress dialog closes: no message is shown and the list is not
        // refreshed.
        isImportDialogOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (isDataModified) {
                    if (getApplicationContext() == null) {
                        return;
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ImportDataMessageDialogFragment importDataDialogFragment = ImportDataMessageDialogFragment.newInstance(importedApp, true);
                    importDataDialogFragment.setListener(MainActivity.this);
                    importDataDialogFragment.show(ft, "import_dialog");
                    refreshProjectList();
                }
            }
        });
    }

    @Override
    public void onImportDialogDismiss() {
        // Dismissing the import dialog continues the first-run sequence with the interview check.
        openUserInterviewDialog();
    }

    @Override
    public void onUserConfirmation() {
        // Accepting the interview sends an email whose subject and body come from resources, using
        // the same mail flow as the contact helper.
        isUserInterviewDialogOpen = false;
        PackageManager packageManager = getPackageManager();
        String subject = getResources().getString(R.string.interview_popup_mail_subject);
        String message = getResources().getString(R.string.interview_popup_mail_content);
        sendEmail(packageManager, subject, message);
    }

    @Override
    public void onUserDismiss() {
        isUserInterviewDialogOpen = false;
    }

    @Override
    public void onImportMessageDialogDismiss() {
        // Returns the app's current activity to sensor-driven orientation after the import lock,
        // then continues with the interview check.
        MeasuringMasterApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        openUserInterviewDialog();
    }

    @Override
    public void onYesButtonClicked() {
        // Both legal answers store the don't-show status; they differ only in the usage-data label
        // value passed to appSettings.
        isLegalPopupDialogOpen = false;
        if(getApplicationContext()!= null){
            Session.getSession().setDontShowLegalPopupDialogStatus(this, true);
        }
        appSettings.setChangeUsageDatalabel(true);
    }

    @Override
    public void onNoButtonClicked() {
        isLegalPopupDialogOpen = false;
        Session.getSession().setDontShowLegalPopupDialogStatus(this, true);
        appSettings.setChangeUsageDatalabel(false);
    }
}
