/*
 * Shows a dialog in which the user ticks plans and unattached walls of one project, then switches
 * to a paged material calculation screen and exports the results as PDF or XLS. The selection
 * screen is built from listDataHeader and listDataChild, and the checkbox callbacks mirror each
 * tick into selectedPlanIds and selectedWallIds. The Calculate button turns those identifiers into
 * plansList and wallList, shows the pager and rebuilds the second list from materialListDataHeader
 * and materialListDataChild. Both exports start background services and learn the outcome through
 * the two broadcast receivers, which are registered in onResume and unregistered in onPause. The
 * isMaterialList flag, the identifier lists and both child maps go into the saved state, so
 * onCreateView can rebuild whichever screen was showing.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.MaterialAdapterItem;
import com.bosch.measuringmaster.model.MaterialCalculatorAdapterItem;
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.MaterialCalculatorPlan;
import com.bosch.measuringmaster.model.MaterialCalculatorWall;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.MaterialCalculationPdfExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.AppSettings.OnSettingsChangedListener;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.adapter.MaterialCalculatorListExpandableAdapter;
import com.bosch.measuringmaster.ui.adapter.MaterialitemsExpandableAdapter;
import com.bosch.measuringmaster.ui.fragment.dialog.MaterialCalculaterScreenAdapter;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.xls.ProjectXLSExportService;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.MaterialCalculatorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own checkbox listener for both expandable adapters and as a PDF exporter. Its
 * export entry points run from the two buttons on the calculation screen.
 */
public class MaterialCalculatorFragment extends DialogFragment implements OnSettingsChangedListener, View.OnClickListener, OnItemClickListener, MaterialitemsExpandableAdapter.OnCheckBoxSelectionChanges,
        MaterialCalculatorListExpandableAdapter.OnCheckBoxSelectionChanges, IPdfExporter {

    /**
     * Argument key under which newInstance stores the dialog title.
     */
    private static final String KEY_TITLE = "title";
    private Button cancelView;
    private static final String PLANSLIST = "PLANSLIST";
    private static final String WALLSLIST = "WALLSLIST";
    /**
     * Bundle key for listDataChild, the selection list's checked state, which onCreateView reads
     * back when the dialog is recreated.
     */
    private static final String LIST_DATA_CHILD = "LIST_DATA_CHILD";
    private Button btn_export_pdf;
    private Button btn_export_xls;
    private Button chooseAllCalculationItems;
    private Button calculateItems;
    private Button chooseAllItems;
    /**
     * Progress dialog shown while an export runs. Export failures, both broadcast receivers and
     * onPause dismiss it, so no window is left open once the fragment pauses.
     */
    private ProgressDialog progress;
    View pager;
    private IProjectManager projectController;
    private WallModel wallModel;
    private PlanModel planModel;
    /**
     * Group titles of the selection list. The index of each title is also the string key of its
     * children in listDataChild, so plans are "0" and unattached walls are "1".
     */
    private List<String> listDataHeader = new ArrayList<String>();
    /**
     * Group titles of the calculation list. On restore three titles are added, matching the keys
     * "0", "1" and "2" of materialListDataChild.
     */
    private List<String> materialListDataHeader = new ArrayList<String>();
    private static final String ALL_OPTIONS_SELECTED = "ALL_OPTIONS_SELECTED";
    /**
     * Raised only briefly, for example around loadPlanAndWallData in the choose-all handler, so
     * that the items built during that call come out checked.
     */
    boolean isAllOptionsSelected = false;
    private ProjectModel currentProject;
    /**
     * Selection list children keyed by group index as a string. prepareItemsListElements rebuilds
     * the map, and onCheckBoxClick toggles the items in place.
     */
    private HashMap<String, List<MaterialAdapterItem>> listDataChild = new HashMap<String, List<MaterialAdapterItem>>();
    /**
     * Calculation list children keyed "0", "1" and "2", the keys that
     * handleCalculateSelectionOnOrientation reads.
     */
    private HashMap<String, List<MaterialCalculatorAdapterItem>> materialListDataChild = new HashMap<String, List<MaterialCalculatorAdapterItem>>();
    private static final String MATERIAL_LIST_DATA_CHILD = "MATERIAL_LIST_DATA_CHILD";
    /**
     * Language key that was active before itemsToExport switched to English. When it is non-null,
     * handleShareFileCreated restores it.
     */
    String setLocale = null;
    /**
     * Locale string that itemsToExport matched. handleShareFileCreated uses it as the language of
     * the Locale it restores.
     */
    String setLocaleKey = null;
    int count = 0;
    LinearLayout plan_ll_layout, wall_ll_layout, overview_ll_layout;
    ScrollView pagerView;
    TextView dialogTitle;
    private TextView backButton;
    LinearLayout li, liList, material_list_dialog_layout;
    private RelativeLayout button_lyt_export;
    ViewPager measurement_pager;
    ImageView leftNav, rightNav;

    /**
     * Plans that feed the calculations. It first holds every eligible plan of the project, and the
     * Calculate handler replaces it with only the selected plans.
     */
    private ArrayList<PlanModel> plansList = new ArrayList<PlanModel>();
    /**
     * Walls that feed the calculations. It first holds the project's walls, and the Calculate
     * handler replaces it with only the selected walls.
     */
    private List<WallModel> wallList = new ArrayList<>();
    /**
     * computeAllCalculations appends to this list and the three that follow. itemsToExportToXls
     * clears them first, then passes them to the XLS service.
     */
    ArrayList<MaterialCalculatorPlan> selectedPlanDetails = new ArrayList<>();
    ArrayList<MaterialCalculatorWall> selectedWallDetails = new ArrayList<>();
    ArrayList<MaterialCalculatorOverview> selectedOverviewPlanDetails = new ArrayList<>();
    ArrayList<MaterialCalculatorOverview> selectedOverviewWallDetails = new ArrayList<>();
    ArrayList<String> selectedHeaders;
    private MaterialCalculatorPlan selectedPlanDetail;
    private MaterialCalculatorWall selectedWallDetail;

    /**
     * Calculation list items that are currently ticked. The material checkbox callback keeps it up
     * to date, and onbackButtonPressed empties it.
     */
    ArrayList<MaterialCalculatorAdapterItem> selectedItems = new ArrayList<>();

    ArrayList<MaterialAdapterItem> items;
    private MaterialitemsExpandableAdapter mExpandableListAdapter;
    private MaterialCalculatorListExpandableAdapter mExpandableMaterialListAdapter;
    private ExpandableListView mExpandablelistView, mExpandableMateriallistView;
    /**
     * Identifiers of the ticked plans and walls. They decide whether Calculate is enabled, which
     * pages the pager shows and what the PDF service receives.
     */
    ArrayList<String> selectedPlanIds, selectedWallIds;
    View material_view;
    /**
     * Static, so every instance shares one project id. newInstance sets it before the view exists,
     * and onCreate restores it from the saved state.
     */
    private static String projectID;
    /**
     * Path of the last PDF reported by the service. It is kept so onActivityResult can fall back
     * to mailing the file after the viewer is cancelled.
     */
    private static String filePath;
    private static final String SELECTED_PLAN_IDS = "SELECTED_PLAN_IDS";
    private static final String SELECTED_WALL_IDS = "SELECTED_WALL_IDS";
    private ExportSettings expSettings;
    int i;
    private IPdfExporter pdfExporter;
    /**
     * Listener that receives false when the user closes the dialog through the cancel button.
     */
    private onPDFDismissListner pdfListner;

    AppSettings appSettings;

    private static final String IS_MATERIAL_LIST = "IS_MATERIAL_LIST";

    /**
     * True while the calculation screen (pager and material list) is shown, and false on the
     * selection screen.
     */
    public boolean isMaterialList() {
        return isMaterialList;
    }

    public void setIsMaterialList(boolean materialList) {
        isMaterialList = materialList;
    }

    boolean isMaterialList = false;

    /**
     * Defines interface to inform listener on dismiss.
     */
    public interface onPDFDismissListner {
        void onDialogDismiss(boolean pdfResult);
    }

    /**
     * The title travels in the arguments, but the project id goes into the static field. That is
     * why onSaveInstanceState writes the id into the bundle separately.
     */
    public static MaterialCalculatorFragment newInstance(final Context context, final String title,String projectId) {
        MaterialCalculatorFragment materialFragment = new MaterialCalculatorFragment();
        Bundle args = new Bundle();

        args.putString(KEY_TITLE, title);
        materialFragment.setArguments(args);
        MaterialCalculatorFragment.setProjectID(projectId);

        return materialFragment;
    }

    /**
     * on Create
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the project id from the bundle after recreation, because a static field does not
        // survive if the process was restarted.
        if (savedInstanceState != null) {this.setProjectID(savedInstanceState.getString("PROJECT_ID"));}
    }

    /**
     * on Create View
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the title bar is
        // removed and the background made transparent before the layout is inflated.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        material_view = inflater.inflate(R.layout.fragment_material_calculator,
                container, false);
        Bundle args = getArguments();
        // A new instance starts with empty identifier lists. On restore, the lists from the bundle
        // replace these further down.
        selectedPlanIds = new ArrayList<>();
        selectedWallIds = new ArrayList<>();
        if (savedInstanceState != null) {this.setProjectID(savedInstanceState.getString("PROJECT_ID"));}
        projectController = MeasuringMasterApp.getProjectManager(getActivity());

        // Linear search that compares ids case-insensitively, so a later match overwrites an
        // earlier one. If nothing matches, currentProject stays null and the project-dependent
        // setup below is skipped.
        for (int i = 0; i < projectController.getProjects().size(); i++) {
            if (projectController.getProjects().get(i).getIdentifier().equalsIgnoreCase(this.getProjectID())) {
                this.currentProject = projectController.getProjects().get(i);
            }
        }

        li = ((LinearLayout) material_view.findViewById(R.id.dialog_content));
        liList = ((LinearLayout) material_view.findViewById(R.id.dialog_content_list));
        material_list_dialog_layout = ((LinearLayout) material_view.findViewById(R.id.material_list_dialog_layout));
        button_lyt_export = ((RelativeLayout) material_view.findViewById(R.id.button_lyt_export));

        btn_export_pdf = ((Button) material_view.findViewById(R.id.export_as_pdf));

        btn_export_xls = ((Button) material_view.findViewById(R.id.export_as_xls));

        overview_ll_layout = ((LinearLayout) material_view.findViewById(R.id.overview_screen));

        plan_ll_layout = ((LinearLayout) material_view.findViewById(R.id.plan_screen));

        wall_ll_layout = ((LinearLayout) material_view.findViewById(R.id.wall_screen));

        pagerView = ((ScrollView) material_view.findViewById(R.id.pagerView));

        dialogTitle = ((TextView) material_view.findViewById(R.id.dialog_title_material));

        backButton = ((TextView) material_view.findViewById(R.id.btn_back_material_list_fragment));

        dialogTitle.setVisibility(View.VISIBLE);

        pager = material_view.findViewById(R.id.pager);

        leftNav = (ImageButton) material_view.findViewById(R.id.left_nav);

        rightNav = (ImageButton) material_view.findViewById(R.id.right_nav);

        calculateItems = ((Button) material_view.findViewById(R.id.btn_calculate));

        li.setVisibility(View.VISIBLE);

        rightNav.setVisibility(View.GONE);

        leftNav.setVisibility(View.GONE);

        // Switches to the calculation screen. It replaces plansList and wallList with the models
        // behind the ticked identifiers, then sets the arrows and builds the pager from those
        // identifiers.
        calculateItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                li.setVisibility(View.GONE);

                dialogTitle.setVisibility(View.GONE);

                material_list_dialog_layout.setVisibility(View.VISIBLE);

                button_lyt_export.setVisibility(View.VISIBLE);

                pager.setVisibility(View.VISIBLE);

                setIsMaterialList(true);

                // Each non-empty plan id is looked up in the project. The contains check keeps a
                // plan from being added twice when the same model is returned again.
                if (currentProject != null) {
                    plansList = new ArrayList<PlanModel>();
                    if (plansList != null && plansList.size() == 0) {
                        plansList.clear();
                    }
                    for (String selectedPlan : selectedPlanIds) {
                        if (selectedPlan != null && !selectedPlan.isEmpty()) {
                            planModel = currentProject.getPlanById(selectedPlan);
                        }
                        if (planModel != null && !plansList.contains(planModel) && plansList != null) {
                            plansList.add(planModel);
                        }
                    }
                    wallList = ((List) new ArrayList<>());
                    if (wallList != null && wallList.size() == 0) {
                        wallList.clear();
                    }
                    for (String selectedWallId : selectedWallIds) {
                        if (selectedWallId != null && !selectedWallId.isEmpty()) {
                            wallModel = currentProject.getWallById(selectedWallId);
                        }
                        if (wallModel != null && !wallList.contains(wallModel) && wallList != null) {
                            wallList.add(wallModel);
                        }
                    }
                }

                    // The right arrow is hidden only when exactly one item of one kind is ticked.
                    // For example, 1 plan and 0 walls hides it, while 1 plan and 1 wall shows it.
                    if (((selectedPlanIds.size() == 1 && selectedWallIds.size() == 0) || (selectedWallIds.size() == 1 && selectedPlanIds.size() == 0))) {
                        rightNav.setVisibility(View.GONE);
                    } else {
                        rightNav.setVisibility(View.VISIBLE);
                    }

                    leftNav.setVisibility(View.GONE);

                    setUpViewPagerMaterialCalculater(material_view);

                    // Binds whatever materialListDataChild currently holds: data restored from the
                    // bundle, or an empty map on first use.
                    refreshExpandableMaterialListItems();

            }

        });

        if (getActivity() instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
        }
        // Export settings that the user has not modified follow the measuring unit from the app
        // settings.
        expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        if (expSettings != null) {
            if (!expSettings.isSettingsModified()) {
                expSettings.setUnit(appSettings.getUnit());
            }
        }

        // Loads the project's walls if they have not been loaded yet. It keeps only plans that are
        // not quick sketches and that have at least one detected room.
        if (currentProject != null) {
            List<PlanModel> plans = currentProject.getPlans();
            if (!currentProject.hasWalls()) {
                IProjectManager projectMgr = MeasuringMasterApp.getProjectManager(getActivity());
                projectMgr.loadProjectWalls(currentProject, 20.0f);
            }
            wallList=currentProject.getWalls();
            plansList = new ArrayList<>();
            for (int i = 0; i < plans.size(); i++) {
                if (!plans.get(i).isQuickSketch() && plans.get(i).getAllDetectedRooms().size()>0) {
                    plansList.add(plans.get(i));
                }
            }
        }

        // Calculate is enabled only when the project has at least one eligible plan or wall.
        if(plansList.size()==0 && wallList.size()==0)
        {
            calculateItems.setEnabled(false);
        }else{
            calculateItems.setEnabled(true);
        }

        btn_export_pdf.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                itemsToExport();

                exportPdf(expSettings);

            }
        });

        btn_export_xls.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                isAllOptionsSelected = true;

                itemsToExportToXls();

            }
        });

        mExpandablelistView = (ExpandableListView) material_view.findViewById(R.id.expandablelistview);

        mExpandableMateriallistView = (ExpandableListView) material_view.findViewById(R.id.expandablelistview_list);

        // Empties both identifier lists and then re-evaluates them. Calculate therefore starts
        // disabled until a checkbox is ticked, which overrides the result just above.
        clearPlanAndWallIdentifiers(selectedPlanIds, selectedWallIds);

        handleCalculateSelection(selectedPlanIds, selectedWallIds);

        // On restore the group titles are rebuilt from resources, because only the child maps are
        // saved. Their order must match the keys "0", "1" for selection and "0", "1", "2" for
        // calculation.
        if (savedInstanceState != null) {

            isAllOptionsSelected = savedInstanceState.getBoolean(ALL_OPTIONS_SELECTED);

            listDataChild = ((HashMap<String, List<MaterialAdapterItem>>) savedInstanceState
                    .getSerializable(LIST_DATA_CHILD));

            materialListDataChild = ((HashMap<String, List<MaterialCalculatorAdapterItem>>) savedInstanceState
                    .getSerializable(MATERIAL_LIST_DATA_CHILD));

            isMaterialList = savedInstanceState.getBoolean(IS_MATERIAL_LIST);

            listDataHeader.add(getResources().
                    getString(R.string.plans));
            listDataHeader.add(getResources().
                    getString(R.string.unattached_walls));

            materialListDataHeader.add(getResources().
                    getString(R.string.material_total_area));
            materialListDataHeader.add(getResources().
                    getString(R.string.material_single_room_area));
            materialListDataHeader.add(getResources().
                    getString(R.string.material_objects_list));

            // The restored identifier lists replace the ones that were just cleared, so any ticks
            // from before the rotation come back.
            selectedPlanIds = ((ArrayList<String>) savedInstanceState.getSerializable(SELECTED_PLAN_IDS));

            selectedWallIds = ((ArrayList<String>) savedInstanceState.getSerializable(SELECTED_WALL_IDS));

            // Shows again whichever screen was visible when the state was saved.
            if (!isMaterialList){

                li.setVisibility(View.VISIBLE);

                liList.setVisibility(View.GONE);

                pagerView.setVisibility(View.GONE);

                overview_ll_layout.setVisibility(View.GONE);

                material_list_dialog_layout.setVisibility(View.GONE);

                button_lyt_export.setVisibility(View.GONE);

                dialogTitle.setVisibility(View.VISIBLE);

                refreshExpandableListItems();

            }else{

                li.setVisibility(View.GONE);

                liList.setVisibility(View.GONE);

                leftNav.setVisibility(View.GONE);

                rightNav.setVisibility(View.VISIBLE);

                pagerView.setVisibility(View.GONE);

                overview_ll_layout.setVisibility(View.GONE);

                pager.setVisibility(View.VISIBLE);

                material_list_dialog_layout.setVisibility(View.VISIBLE);

                button_lyt_export.setVisibility(View.VISIBLE);

                dialogTitle.setVisibility(View.GONE);

                setUpViewPagerMaterialCalculater(material_view);

                refreshExpandableMaterialListItems();

            }

            // Here plansList and wallList are the eligible lists built above, so this reflects
            // whether the project has any content, not what was ticked.
            if(plansList.size()==0 && wallList.size()==0)
            {
                calculateItems.setEnabled(false);
            }else{
                calculateItems.setEnabled(true);
            }

            // On the selection screen, the ticked items in the restored map decide whether
            // Calculate is enabled, which refines the check just above.
            if(!isMaterialList){

            handleCalculateSelectionOnOrientationChanged(listDataChild);

            }

        } else {

            // On first creation the selection list is built from the eligible plans and walls,
            // with every item unticked.
            if (savedInstanceState == null && currentProject != null) {

                loadPlanAndWallData(plansList, wallList, isAllOptionsSelected);

            }

        }

        cancelView = ((Button) material_view.findViewById(R.id.btn_cancel));

        // Closes the dialog and tells the registered listener that no PDF came out of it.
        cancelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();

                if (pdfListner != null) {
                    pdfListner.onDialogDismiss(false);}

            }

        });

        chooseAllItems = ((Button) material_view.findViewById(R.id.btn_choose));

        // Ticks everything. The local plansList shadows the field, so the field keeps its eligible
        // list. Every project wall and every eligible plan is rebuilt as checked, and all their
        // identifiers are added.
        chooseAllItems.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                isAllOptionsSelected = true;
                List<PlanModel> plansList=new ArrayList<>();
                List<WallModel> planWalls = currentProject.getWalls();

                for(int i=0;i<currentProject.getPlans().size();i++)
                {
                    if(!currentProject.getPlans().get(i).isQuickSketch() && currentProject.getPlans().get(i).getAllDetectedRooms().size()>0)
                    {
                        plansList.add(currentProject.getPlans().get(i));
                    }
                }

                loadPlanAndWallData(plansList, planWalls, isAllOptionsSelected);

                setSelectionIdentifiers(plansList,planWalls);

                handleCalculateSelection(selectedPlanIds, selectedWallIds);

                // Lowering the flag again means later calls to loadPlanAndWallData build unticked
                // items.
                isAllOptionsSelected = false;
            }

        });

        chooseAllCalculationItems = ((Button) material_view.findViewById(R.id.btn_choose_material_list));

        // Rebinds the calculation list from materialListDataChild, with the flag raised for the
        // duration of the call.
        chooseAllCalculationItems.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                isAllOptionsSelected = true;

                refreshExpandableMaterialListItems();

                isAllOptionsSelected = false;

            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onbackButtonPressed();

            }

        });

        // Sizes the dialog to 90% of the visible display frame. For example, a 1080×1920 frame
        // gives 972×1728.
        Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        getDialog().getWindow().setLayout(
                (int) (displayRectangle.width() * 0.9f),
                (int) (displayRectangle.height() * 0.9f));

        // An argument "close" equal to "true" dismisses the dialog as soon as its view is built.
        if (args != null) {
            if (args.getString("close") != null && (args.getString("close").equals("true"))) {
                dismiss();
            }
        }

        return material_view;

    }

    /**
     * Returns to the selection screen. listDataChild and the identifier lists are kept, so earlier
     * ticks reappear and Calculate is re-evaluated from them, while the calculation ticks in
     * selectedItems are dropped.
     */
    public void onbackButtonPressed() {


        pager.setVisibility(View.GONE);

        leftNav.setVisibility(View.GONE);

        rightNav.setVisibility(View.GONE);

        li.setVisibility(View.VISIBLE);

        liList.setVisibility(View.GONE);

        pagerView.setVisibility(View.GONE);

        overview_ll_layout.setVisibility(View.GONE);
        wall_ll_layout.setVisibility(View.GONE);
        plan_ll_layout.setVisibility(View.GONE);

        material_list_dialog_layout.setVisibility(View.GONE);

        button_lyt_export.setVisibility(View.GONE);

        dialogTitle.setVisibility(View.VISIBLE);

        setIsMaterialList(false);

        if(selectedItems!=null)
        {
            selectedItems.clear();
        }

        refreshExpandableListItems();

        handleCalculateSelection(selectedPlanIds, selectedWallIds);

    }

    /**
     * For the four locales matched below, it remembers the current language key and locale string,
     * then switches the default locale, the resources and the app language to English.
     * handleShareFileCreated switches them back once the PDF arrives. Any other locale is left as
     * it is.
     */
    private void itemsToExport() {

        Configuration config = new Configuration();

        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)))
        {
            setLocaleKey = getResources().getString(R.string.lang_thai_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            config.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);
        }
        else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)))
        {
            setLocaleKey = getResources().getString(R.string.lang_arabic_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            config.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);

        }
        else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export)))
        {
            setLocaleKey = getResources().getString(R.string.lang_farsi_export);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            config.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);


        }
        else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko)))
        {
            setLocaleKey = getResources().getString(R.string.lang_ko);
            setLocale = appSettings.getLanguageKey();
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            config.locale = locale;
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);

        }

    }

    /**
     * computeAllCalculations only appends, so every accumulated list is cleared first. Without
     * this, repeated exports would repeat rows.
     */
    private void itemsToExportToXls() {

        if (materialListDataChild != null) {materialListDataChild.clear();}

        if (materialListDataHeader != null) {materialListDataHeader.clear();}

        if (selectedPlanDetails != null) {selectedPlanDetails.clear();}

        if (selectedWallDetails != null) {selectedWallDetails.clear();}

        if (selectedOverviewPlanDetails != null) {selectedOverviewPlanDetails.clear();}

        if (selectedOverviewWallDetails != null) {selectedOverviewWallDetails.clear();}

        computeAllCalculations();

        ExportSettings exportSettings = getExportSettings();

        exportToXLS(exportSettings);

    }

    /**
     * Adds each plan and wall identifier that is not yet present. Identifiers already in the lists
     * are kept and none are removed.
     */
    private void setSelectionIdentifiers(List<PlanModel> plans, List<WallModel> planWalls) {

        for (PlanModel planModel : plans) {
            if (!selectedPlanIds.contains(planModel.getIdentifier())) {
                selectedPlanIds.add(planModel.getIdentifier());
            }
        }

        for (WallModel wallModel : planWalls) {
            if (!selectedWallIds.contains(wallModel.getIdentifier())) {
                selectedWallIds.add(wallModel.getIdentifier());
            }
        }

    }

    /**
     * Calculate is enabled when at least one plan or wall identifier is ticked, and disabled when
     * both lists are empty.
     */
    private void handleCalculateSelection(List<String> planIds, List<String> wallIds) {

        // selection checkin

        if (planIds.size() == 0 && wallIds.size() == 0) {
            calculateItems.setEnabled(false);
        } else {
            calculateItems.setEnabled(true);
        }

    }

    /**
     * Scans groups "0" and "1" for any ticked item. prepareItemsListElements always creates both
     * keys, and its placeholder items are never ticked, so an empty group cannot enable Calculate.
     */
    private void handleCalculateSelectionOnOrientationChanged(HashMap<String, List<MaterialAdapterItem>> listDataChild) {

        // selection checking

        boolean keepCalculcateButtonEnable=false,keepCalculcateButtonEnable0=false,keepCalculcateButtonEnable1=false;

        if(listDataChild!=null && listDataChild.get("0").size()>0){

            for(int i=0;i<listDataChild.get("0").size();i++){

                if(listDataChild.get("0").get(i).isSelected()){
                    keepCalculcateButtonEnable0=true;
                }
            }
        }

        if(listDataChild!=null && listDataChild.get("1").size()>0){

            for(int i=0;i<listDataChild.get("1").size();i++){

                if(listDataChild.get("1").get(i).isSelected()){
                    keepCalculcateButtonEnable1=true;
                }
            }
        }

        if(keepCalculcateButtonEnable0 || keepCalculcateButtonEnable1){
            keepCalculcateButtonEnable=true;
        }


        if (!keepCalculcateButtonEnable) {
            calculateItems.setEnabled(false);
        } else {
            calculateItems.setEnabled(true);
        }

    }


    /**
     * Rebuilds selectedItems from the ticked items of groups "0", "1" and "2", and enables
     * Calculate if any group has one. The map must contain all three keys.
     */
    private void handleCalculateSelectionOnOrientation(HashMap<String, List<MaterialCalculatorAdapterItem>> listDataChild) {
        // selection checking

        selectedItems=new ArrayList<>();

        boolean keepCalculcateButtonEnable=false,keepCalculcateButtonEnable0=false,keepCalculcateButtonEnable1=false,keepCalculcateButtonEnable2=false;

        if(listDataChild!=null && listDataChild.get("0").size()>0){

            for(int i=0;i<listDataChild.get("0").size();i++){

                if(listDataChild.get("0").get(i).isSelected()){
                    keepCalculcateButtonEnable0=true;
                    selectedItems.add(listDataChild.get("0").get(i));
                }
            }
        }

        if(listDataChild!=null && listDataChild.get("1").size()>0){

            for(int i=0;i<listDataChild.get("1").size();i++){

                if(listDataChild.get("1").get(i).isSelected()){
                    keepCalculcateButtonEnable1=true;
                    selectedItems.add(listDataChild.get("1").get(i));
                }
            }
        }

        if(listDataChild!=null && listDataChild.get("2").size()>0){

            for(int i=0;i<listDataChild.get("2").size();i++){

                if(listDataChild.get("2").get(i).isSelected()){
                    keepCalculcateButtonEnable2=true;
                    selectedItems.add(listDataChild.get("2").get(i));
                }
            }
        }

        if((keepCalculcateButtonEnable0 || keepCalculcateButtonEnable1) || keepCalculcateButtonEnable2){
            keepCalculcateButtonEnable=true;
        }


        if (!keepCalculcateButtonEnable) {
            calculateItems.setEnabled(false);
        } else {
            calculateItems.setEnabled(true);
        }

    }


    /**
     * Sorts both lists in place with comparator 3, fills the two selection groups and rebinds the
     * adapter, so the caller's lists come back reordered.
     */
    private void loadPlanAndWallData(List<PlanModel> plansList, List<WallModel> wallList, boolean isAllOptionsSelected) {
        Collections.sort(plansList, PlanModel.getComparator(3));
        Collections.sort(wallList, WallModel.getComparator(3));
        prepareItemsListElements(plansList, wallList, isAllOptionsSelected);
        refreshExpandableListItems();
    }

    /**
     * Clears both lists in place, so callers that hold the same list objects see them empty as
     * well.
     */
    private void clearPlanAndWallIdentifiers(List<String> planIds, List<String> wallIds) {
        if (planIds != null) {
            planIds.clear();
        }
        if (wallIds != null) {
            wallIds.clear();
        }
    }

    /****************** initiateExpandlistview ******************** */
    private void refreshExpandableListItems() {
        mExpandableListAdapter = new MaterialitemsExpandableAdapter(
                getActivity(), listDataHeader, listDataChild);
        mExpandableListAdapter.setCheckBoxChangesListener(this);
        mExpandablelistView.setAdapter(mExpandableListAdapter);
        for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
            mExpandablelistView.expandGroup(i);
        }
        mExpandablelistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;

            }
        });
    }

    /****************** initiateExpandlistview ******************** */
    private void refreshExpandableMaterialListItems() {
        // Same pattern for the calculation list: a new adapter over the material maps, with every
        // group expanded and group clicks consumed so they stay open.
        mExpandableMaterialListAdapter = new MaterialCalculatorListExpandableAdapter(
                getActivity(), materialListDataHeader, materialListDataChild);
        mExpandableMaterialListAdapter.setCheckBoxChangesListener(this);
        mExpandableMateriallistView.setAdapter(mExpandableMaterialListAdapter);
        for (int i = 0; i < mExpandableMaterialListAdapter.getGroupCount(); i++) {
            mExpandableMateriallistView.expandGroup(i);
        }
        mExpandableMateriallistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;

            }
        });
    }

    /**
     * Always produces exactly two groups, plans then unattached walls. An empty source list still
     * gets a group, holding one unticked placeholder with an empty name and identifier, so both
     * headers are always shown.
     */
    private void prepareItemsListElements(List<PlanModel> plansList, List<WallModel> wallList, boolean isAllOptionsSelected) {


        if (listDataChild != null) {
            listDataChild.clear();
        }

        if (listDataHeader != null) {
            listDataHeader.clear();
        }

        if (plansList.size() > 0) {

            items = new ArrayList<MaterialAdapterItem>();

            for (int i = 0; i < plansList.size(); i++) {

                MaterialAdapterItem item = new MaterialAdapterItem();

                item.setName(plansList.get(i).getName());

                item.setIdentifier(plansList.get(i).getIdentifier());

                // Builds a new thumbnail for each plan at the grid item's image height every time
                // the list is prepared, and stores it on the plan model.
                plansList.get(i).setThumbImage(plansList.get(i).createThumbImage(getResources()
                        .getDimensionPixelSize(R.dimen.project_grid_item_image_height), true));

                item.setPreviewImage(plansList.get(i).getThumbImage());

                item.setIsPlan(true);

                item.setSectionSeperator(false);

                if (isAllOptionsSelected) {
                    item.setSelected(isAllOptionsSelected);
                } else {
                    item.setSelected(isAllOptionsSelected);
                }

                items.add(item);
            }

            // The key is the number of headers before this title is added, which ties the child
            // list to its group position. Plans get "0" and walls get "1".
            listDataChild.put(String.valueOf(listDataHeader.size()), items);

            listDataHeader.add(getResources().
                    getString(R.string.plans));

        } else if (plansList.size() == 0) {

            items = new ArrayList<MaterialAdapterItem>();

            MaterialAdapterItem item = new MaterialAdapterItem();

            item.setName("");

            item.setIdentifier("");

            item.setPreviewImage(null);

            item.setIsPlan(true);

            item.setSectionSeperator(false);

            if (isAllOptionsSelected) {
                item.setSelected(false);
            } else {
                item.setSelected(false);
            }

            items.add(item);

            listDataChild.put(String.valueOf(listDataHeader.size()), items);

            listDataHeader.add(getResources().
                    getString(R.string.plans));

        }

        if (wallList.size() > 0) {

            items = new ArrayList<MaterialAdapterItem>();

            for (int i = 0; i < wallList.size(); i++) {

                MaterialAdapterItem item = new MaterialAdapterItem();

                item.setName(wallList.get(i).getName());

                item.setIdentifier(wallList.get(i).getIdentifier());

                item.setPreviewImage(wallList.get(i).getThumbImage());

                item.setIsPlan(false);

                item.setSectionSeperator(false);

                if (isAllOptionsSelected) {
                    item.setSelected(isAllOptionsSelected);
                } else {
                    item.setSelected(isAllOptionsSelected);
                }

                items.add(item);

            }

            listDataChild.put(String.valueOf(listDataHeader.size()), items);

            listDataHeader.add(getResources().
                    getString(R.string.unattached_walls));

        } else if (wallList.size() == 0) {

            items = new ArrayList<MaterialAdapterItem>();

            MaterialAdapterItem item = new MaterialAdapterItem();

            item.setName("");

            item.setIdentifier("");

                item.setPreviewImage(null);

            item.setIsPlan(false);

            item.setSectionSeperator(false);

            if (isAllOptionsSelected) {
                item.setSelected(false);
            } else {
                item.setSelected(false);
            }

            items.add(item);

            listDataChild.put(String.valueOf(listDataHeader.size()), items);

            listDataHeader.add(getResources().
                    getString(R.string.unattached_walls));

        }
    }

    public String getProjectID() {
        return projectID;
    }

    /**
     * Static setter. Calls written as this.setProjectID also change the value for every instance.
     */
    public static void setProjectID(String projectID) {
        MaterialCalculatorFragment.projectID = projectID;
    }

    /**
     * Both child maps and both identifier lists go into the bundle as Serializable, so the items
     * they contain must be serializable when the state is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("PROJECT_ID", getProjectID());

        outState.putBoolean(ALL_OPTIONS_SELECTED, isAllOptionsSelected);

        outState.putSerializable(LIST_DATA_CHILD, listDataChild);

        outState.putSerializable(MATERIAL_LIST_DATA_CHILD, materialListDataChild);

        outState.putBoolean(IS_MATERIAL_LIST, isMaterialList());

        outState.putSerializable(SELECTED_PLAN_IDS, selectedPlanIds);

        outState.putSerializable(SELECTED_WALL_IDS, selectedWallIds);

        outState.putSerializable(PLANSLIST, plansList.size());

        outState.putSerializable(WALLSLIST, plansList.size());

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * on CheckBox Clicks
     *
     * @param groupPosition
     * @param childPosition
     */
    @Override
    public void onCheckBoxClick(int groupPosition, int childPosition) {
        if (listDataChild != null && groupPosition < listDataChild.size()) {
            if (!listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSectionSeperator()) {
                listDataChild.get(String.valueOf(groupPosition)).get(childPosition).setSelected(!listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected());
            }
        }
        createSelectedDataList(listDataChild,childPosition, groupPosition);
        mExpandableListAdapter.notifyDataSetChanged();
    }

    /**
     * on CheckBox Clicks
     *
     * @param groupPosition
     * @param childPosition
     */
    @Override
    public void onCheckBoxClickMaterialList(int groupPosition, int childPosition) {
        if (materialListDataChild != null && groupPosition < materialListDataChild.size()) {
            if (!materialListDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSectionSeperator()) {
                materialListDataChild.get(String.valueOf(groupPosition)).get(childPosition).setSelected(!materialListDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected());
            }
        }
        createSelectedDataMaterialList(materialListDataChild,childPosition, groupPosition);
        mExpandableMaterialListAdapter.notifyDataSetChanged();
    }


    /**
     * The item's isPlan flag decides whether its identifier goes to the plan list or the wall
     * list. For example, ticking a plan with id "p1" adds "p1" once, and unticking removes it.
     * Items with a null identifier are skipped.
     */
    private void createSelectedDataMaterialList(HashMap<String, List<MaterialCalculatorAdapterItem>> listDataChild, int childPosition, int groupPosition) {

        // selection checkin

        if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected()
                && listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier() != null) {
            if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isPlan()) {
                if (!selectedPlanIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedPlanIds.add(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            } else {
                if (!selectedWallIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedWallIds.add(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            }
        }

        if (!listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected() && listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier() != null) {
            if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isPlan()) {
                if (selectedPlanIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedPlanIds.remove(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            } else {
                if (selectedWallIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedWallIds.remove(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            }
        }

        handleCalculateSelection(selectedPlanIds, selectedWallIds);

        // Keeps selectedItems free of duplicates, using the item's equals method for both the
        // contains check and the removal.
        if(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected())
        {
            if(!selectedItems.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition)))
            {
                selectedItems.add(listDataChild.get(String.valueOf(groupPosition)).get(childPosition));
            }
        }else
        {
            selectedItems.remove(listDataChild.get(String.valueOf(groupPosition)).get(childPosition));
        }

    }

    /**
     * Same identifier bookkeeping for the selection list, without tracking selectedItems.
     */
    private void createSelectedDataList(HashMap<String, List<MaterialAdapterItem>> listDataChild, int childPosition, int groupPosition) {

        // selection checking

        if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected()
                && listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier() != null) {
            if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isPlan()) {
                if (!selectedPlanIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedPlanIds.add(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            } else {
                if (!selectedWallIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedWallIds.add(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            }
        }

        if (!listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected() && listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier() != null) {
            if (listDataChild.get(String.valueOf(groupPosition)).get(childPosition).isPlan()) {
                if (selectedPlanIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedPlanIds.remove(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            } else {
                if (selectedWallIds.contains(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier())) {
                    selectedWallIds.remove(listDataChild.get(String.valueOf(groupPosition)).get(childPosition).getIdentifier());
                }
            }
        }

        handleCalculateSelection(selectedPlanIds, selectedWallIds);

    }

    /**
     * on Cancel Dialog
     *
     * @param dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
        FragmentManager fm = getFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    /**
     * on pause Life cycle
     */
    @Override
    public void onPause() {
        if (progress != null) {
            progress.dismiss();
        }

        getActivity().unregisterReceiver(mReceiverPDF);
        getActivity().unregisterReceiver(mReceiverXLS);
        super.onPause();
    }

    /**
     * on Resume Life Cycle
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isMaterialList) {
            refreshExpandableListItems();
        } else{
            refreshExpandableMaterialListItems();
        }
        IntentFilter intentFilter = new IntentFilter("PROJECT_PDF_ERROR");
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverPDF, intentFilter);
        // The view must be focusable and focused to receive key events. Returning true for the
        // released back key stops it from reaching the dialog's own back handling.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // consume the released back key
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverXLS, new IntentFilter(ProjectXLSExportService.ACTION_PROJECT_CSV_CREATED));
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverXLS, new IntentFilter(ProjectXLSExportService.ACTION_PROJECT_CSV_ERROR));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    /**
     * The created action opens or shares the PDF. Any other action dismisses the progress dialog
     * and shows a creation error.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (intent != null) {
                    handleShareFileCreated(intent);
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * For either action, it dismisses progress, unlocks the orientation and removes the sticky
     * broadcast. The error action shows a toast, and the created action shares the file, with a
     * toast if sharing fails.
     */
    private final BroadcastReceiver mReceiverXLS = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getActivity().removeStickyBroadcast(intent);
            if (!ProjectXLSExportService.ACTION_PROJECT_CSV_CREATED.equals(intent.getAction())) {
                Toast.makeText(getActivity(), getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
            } else if (!sendXLS()) {
                Toast.makeText(getActivity(), getString(R.string.failed_to_send_xls), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Dismisses progress and then opens the reported PDF if an app can view PDFs, or falls back to
     * mailing it. After that it restores the language that itemsToExport changed and removes the
     * sticky broadcast. Request code 10 links the viewer to onActivityResult.
     */
    void handleShareFileCreated(Intent extras) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();

        }

        filePath = extras.getStringExtra("PDF_FILE_PATH");

        try {

            if (filePath != null) {
                File pdfFile = new File(filePath);
                if (pdfFile.exists()) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("application/pdf");
                    PackageManager pm = getActivity().getPackageManager();
                    List<ResolveInfo> list =
                            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // The viewer query uses only the MIME type. With no match, the file is mailed
                    // instead, and that call also dismisses this dialog.
                    if (list.size() > 0) {
                        intent.setDataAndType(FileUtils.getFileURI(pdfFile), "application/pdf");
                        // setFlags replaces the intent's flags with the read grant that lets the
                        // viewer open the content URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // For Nougat Version
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Temp Permission to open pdf
                        }
                        startActivityForResult(intent, 10);

                    } else {
                        Toast.makeText(getActivity(), R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                        exportPdfViaMail(filePath, currentProject.getName());

                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }

            // A non-null setLocale means itemsToExport switched to English, so the saved locale
            // string and language key are put back.
            if (setLocale != null) {

                Configuration config = new Configuration();

                Locale locale = new Locale(setLocaleKey);
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(setLocale);
                getResources().updateConfiguration(config, null);

            }

            getActivity().removeStickyBroadcast(extras);


        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment", "ActivityNotFoundException ", e);

        }
    }

    /**
     * When the PDF viewer started with request code 10 comes back cancelled, the stored file is
     * mailed. Without a stored path, an error toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (filePath != null)
                exportPdfViaMail(filePath, currentProject.getName());
            else
                Toast.makeText(getActivity(), getActivity().getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Wraps the single file URI in a list to match ACTION_SEND_MULTIPLE, starts the share in a new
     * task, then closes this dialog.
     */
    protected void exportPdfViaMail(String filePath, String projName) {
        final Intent emailIntent;
        final File src = new File(filePath);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(FileUtils.getFileURI(src));

        emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, projName);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

        emailIntent.setType("text/html");
        startActivity(emailIntent);
        MaterialCalculatorFragment.this.dismiss();

    }

    /**
     * Returns false without rendering anything.
     */
    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings expSettings) {
        return false;
    }

    /**
     * Renders the material pages with a fixed 200.0f and false as the last argument, then closes
     * the renderer. An OutOfMemoryError is logged, and the method then returns false.
     */
    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> plannames, ArrayList<String> wallnames, ArrayList<String> selectedHeaders, boolean showOverview) {
        boolean result = false;
        try {
            result = pdfRenderer.addMaterialcalculator(exportSettings,200.0f,plannames, wallnames, selectedHeaders,false);
            pdfRenderer.close();
        } catch (OutOfMemoryError ex) {
            Log.e("MaterialCalculatorFragment ", "OutOfMemoryError ", ex);
        }
        return result;
    }

    /**
     * The page count is the overview plus one page per ticked item. For example, 2 plans and 1
     * wall give 4 pages, numbered 0 to 3: page 3 shows only the left arrow, pages 1 and 2 show
     * both, and page 0 shows only the right arrow.
     */
    private void setUpViewPagerMaterialCalculater(View view) {

        // pages: overview plus one per selected plan and wall
        final int count = selectedPlanIds.size() + selectedWallIds.size() + 1;

        MaterialCalculaterScreenAdapter mCustomPagerAdapter = new MaterialCalculaterScreenAdapter(getChildFragmentManager(), selectedPlanIds, selectedWallIds, currentProject);
        measurement_pager = (ViewPager) view.findViewById(R.id.pager);
        measurement_pager.setAdapter(mCustomPagerAdapter);

        // Moves back one page but never below page 0.
        leftNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int tab = measurement_pager.getCurrentItem();
                if (tab > 0) {
                    tab--;
                    measurement_pager.setCurrentItem(tab);
                } else if (tab == 0) {
                    measurement_pager.setCurrentItem(tab);
                }

            }

        });
        // Moves forward one page. ViewPager clamps the index to its last page, so tapping past the
        // end has no effect.
        rightNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int tab = measurement_pager.getCurrentItem();
                tab++;
                measurement_pager.setCurrentItem(tab);

            }
        });

        measurement_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {


                // With two pages, selecting either page hides the right arrow. With one page, the
                // arrows are left as they are.
                if (count == 2) {
                    rightNav.setVisibility(View.GONE);
                } else if (count == 1) {
                } else {


                    if (position == count - 1) {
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

            }
        });
    }

    /**
     * Shares the file to other apps
     *
     * @param activity
     * @param pdfRenderer
     * @returns true if file was sent successfully
     */
    @Override
    public boolean sendPdf(Activity activity, IPdfRenderer pdfRenderer) {
        try {
            Uri pdfUri = FileUtils.getFileURI(pdfRenderer.getPdfFile());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            sendIntent.setType("application/pdf");
            startActivity(sendIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment ", "ActivityNotFoundException ", e);
            return false;
        }
    }

    /**
     * Rebuilds the XLS path rather than reading it from the broadcast: the export folder under
     * external files if storage is accessible, otherwise under internal files, named as project
     * name, underscore, the calculator title string and ".xls".
     */
    public boolean sendXLS() {
        try {
            File path;
            if (FileUtils.isExternalStorageAccessible()) {
                path = getActivity().getExternalFilesDir(null);
            } else {
                path = getActivity().getFilesDir();
            }

            Uri uri = FileUtils.getFileURI(new File(path.getPath() + File.separatorChar + "export" + File.separatorChar + currentProject.getName() + "_" + getResources().getString(R.string.material_calculator) + ".xls"));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The message/rfc822 type offers the file mainly to email apps.
            sendIntent.setType("message/rfc822");

            startActivity(sendIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("MaterialCalculatorFragment ", "ActivityNotFoundException ", e);
            return false;
        }
    }

    /**
     * Locks the screen orientation so the fragment and its receivers are not recreated mid-export.
     * From API 18 it uses LOCKED; older versions use the sensor variant of the current
     * orientation. It then hands the project, the ticked identifiers and the UI language to the
     * PDF service.
     */
    @Override
    public void exportPdf(ExportSettings settings) {

        progress = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_pdf), true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Intent pdfExportIntent = new Intent(getActivity(), MaterialCalculationPdfExportService.class);
        pdfExportIntent.putExtra("ProjectID", currentProject.getIdentifier());
        pdfExportIntent.putStringArrayListExtra("selectedPlans", selectedPlanIds);
        pdfExportIntent.putStringArrayListExtra("selectedWalls", selectedWallIds);
        pdfExportIntent.putExtra("ProjectID", currentProject.getIdentifier());
        pdfExportIntent.putExtra("language", appSettings.getLocale().getLanguage());
        getActivity().startService(pdfExportIntent);
    }

    @Override
    public void exportPdf(Activity source, ExportSettings settings, ArrayList<String> planImages, ArrayList<String> wallImages, ArrayList<String> measuredPlanRoomObjects, ArrayList<String> measuredPlanAreaObjects, ArrayList<String> measuredPlanNameObjects, ArrayList<String> measuredPlanObjects, ArrayList<String> measuredWallObjects, Boolean addWall, Boolean addPlan, Boolean addMaterial, ArrayList<String> selectedHeaders, ArrayList<String> measuredMaterialPlans, ArrayList<String> measuredMaterialWalls) {
    }

    @Override
    public void exportPdfMaterial(ExportSettings settings) {
    }

    //////// xls report generation

    public void exportToXLS(ExportSettings exportSettings) {

        progress = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_xls), true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                final boolean result = renderXLSMaterial(exportSettings, selectedPlanDetails, selectedWallDetails, selectedHeaders);

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The service reports the written file to mReceiverXLS, which shares it.
                        if (!result) {
                            progress.dismiss();
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            Toast.makeText(getActivity(), getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
                        }
                    }


                });
            }
        }).

                start();
    }

    /**
     * Only packs the computed details, the overview lists, the headers, the project id and the
     * language into the service intent, and always returns true once the service has been started.
     */
    private boolean renderXLSMaterial(Object exportSettings, ArrayList<MaterialCalculatorPlan> planDetails, ArrayList<MaterialCalculatorWall> wallDetails, ArrayList<String> headers) {

        Intent intentProjectXLSExportService = new Intent(getActivity(), ProjectXLSExportService.class);

        intentProjectXLSExportService.putExtra("SELECTED_PLANS", planDetails);
        intentProjectXLSExportService.putExtra("SELECTED_WALLS", wallDetails);
        intentProjectXLSExportService.putExtra("SELECTED_PLANS_OVERVIEW", selectedOverviewPlanDetails);
        intentProjectXLSExportService.putExtra("SELECTED_WALLS_OVERVIEW", selectedOverviewWallDetails);
        intentProjectXLSExportService.putExtra("SELECTED_HEADERS", headers);
        intentProjectXLSExportService.putExtra("PROJECT_ID", currentProject.getIdentifier());
        intentProjectXLSExportService.putExtra("SELECTED_LOCALE_LANGUAGE",appSettings.getLocale().getLanguage());
        getActivity().startService(intentProjectXLSExportService);
        return true;
    }

    /**
     * Loads the export settings on first use, and only while the fragment is attached to an
     * activity.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null && getActivity() != null) {
            expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return expSettings;
    }


    public void setPdfExporter(IPdfExporter pdfExporter) {
        this.pdfExporter = pdfExporter;
    }

    public IPdfExporter getPdfExporter() {
        return this.pdfExporter;
    }

    /**
     * Registers a listener that is notified when the dialog is dismissed.
     *
     * @param pdfListner
     */
    public void setPdfListner(onPDFDismissListner pdfListner) {
        this.pdfListner = pdfListner;
    }

    /**
     * Appends one detail entry per plan and per wall, sorting each list first when it has more
     * than one element. Both branches pass true as the selection flag. The plan overview is
     * computed with selectAll true and the wall overview with false; each overview replaces its
     * list instead of appending.
     */
    private void computeAllCalculations() {

        boolean selectAll = true;
        if (plansList != null && plansList.size() > 0) {
            if (plansList.size() > 1) {
                Collections.sort(plansList, PlanModel.getComparator(3));
            }

            for (int i = 0; i < plansList.size(); i++) {
                boolean isSelected;
                if (selectAll && !isMaterialList()) {
                    isSelected = true;
                } else {
                    isSelected = true;
                }
                selectedPlanDetail = MaterialCalculatorUtils.computePlanDetails(plansList.get(i), expSettings,appSettings, plansList, getActivity().getApplicationContext(), isSelected);

                selectedPlanDetails.add(selectedPlanDetail);

            }
        }

        if (wallList != null && wallList.size() > 0) {
            if (wallList.size() > 1) {
                Collections.sort(wallList, WallModel.getComparator(3));
            }
            for (int i = 0; i < wallList.size(); i++) {
                boolean isSelected;
                if (selectAll && !isMaterialList()) {
                    isSelected = true;
                } else {
                    isSelected = true;
                }
                selectedWallDetail = MaterialCalculatorUtils.computeWallObjects(wallList.get(i), expSettings,appSettings, getActivity().getApplicationContext(), isSelected);

                selectedWallDetails.add(selectedWallDetail);
            }

        }

        if (plansList != null && plansList.size() > 0) {

            selectedOverviewPlanDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList, wallList, selectedPlanIds, currentProject, appSettings, expSettings, getActivity().getApplicationContext(), selectAll, true);
        }
        if (wallList != null && wallList.size() > 0) {

            selectedOverviewWallDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList, wallList, selectedPlanIds, currentProject, appSettings, expSettings, getActivity().getApplicationContext(), false, true);
        }

    }

}
