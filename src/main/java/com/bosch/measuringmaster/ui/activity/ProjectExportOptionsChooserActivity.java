/*
 * Lets the user pick which parts of the current project go into a PDF export, then starts the
 * export and hands the finished file to a PDF viewer, to email, or to an upload service. onCreate
 * loads the project's plans, sketches, walls, pictures, calculators, notes and to-dos, and
 * prepareItemsListElements turns them into numbered groups of checkbox rows held in
 * listExportChooserChild, which an expandable list adapter displays. Checkbox callbacks keep each
 * group's choose-all row and the export button in step with the rows the user ticks. On export,
 * the selected identifiers are gathered, the unit and decimal choices are stored in
 * ExportSettings, and PDFExportService is started; its finished broadcast comes back to
 * mReceiverPDF, which opens, mails or uploads the file. The static values from initialize must be
 * set before the activity starts, because no PDF run is started without an exporter.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.MaterialCalculatorAdapterItem;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.RoomModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ExportChooserAdapterItem;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.adapter.ProjectExportChooserExpandableListAdapter;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.pdf.impl.PdfRendererFactory;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as its own listener for clicks, spinner changes, settings changes and checkbox clicks
 * from the adapter. The cancel and dismiss methods it must provide as a DialogInterface have empty
 * bodies, so calling them on it has no effect.
 */
public class ProjectExportOptionsChooserActivity extends AbstractBaseActivity

        implements AppSettings.OnSettingsChangedListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, DialogInterface, ProjectExportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {
    /**
     * Set only through initialize. export checks it for null and skips the whole PDF run when it
     * is missing. Because it is static, it outlives any one instance, so a later launch reuses the
     * last exporter unless initialize is called again.
     */
    private static IPdfExporter pdfExporter;
    /**
     * Scratch list reused by every group builder. Each builder assigns a fresh list here before
     * filling it, so the list stored in the map is never shared between two groups.
     */
    List<ExportChooserAdapterItem> items;
    private ExpandableListView expandableListExportChooser;
    ProjectExportChooserExpandableListAdapter projectExportChooserAdapter;
    Button chooseAll;
    /**
     * Receives the project ID passed to initialize. It is static, so all instances see the last
     * value written.
     */
    protected static String EXPORT_KEY_TITLE = "";
    protected static final String KEY_TITLE = "title";
    private Spinner spinnerUnit, spinnerDecimals;
    private ExportSettings expSettings;
    private ArrayAdapter<Unit> unitsAdapter;
    Button calculateBtn;
    /**
     * Static so the path of the last created PDF is still known in onActivityResult, which mails
     * the file if the viewer started with request code 10 comes back cancelled.
     */
    private static String filePath;
    /**
     * When true, a finished PDF is uploaded instead of being opened or mailed. Set by initialize
     * and read by mReceiverPDF.
     */
    private static boolean uploadToProcore;
    /**
     * Upload destination that initialize replaces and uploadFileToProcore passes on unchanged to
     * the upload service.
     */
    private static JSONObject targetFolder = new JSONObject();
    RelativeLayout exportGlobalButton;
    ArrayList<PlanModel> planList;
    ArrayList<PlanModel> sketchList;
    ArrayList<WallModel> wallList;
    ArrayList<ThermoModel> thermoList;
    ArrayList<PictureModel> pictureList;
    ArrayList<CalculatorModel> areaList;
    ArrayList<PictureModel> thermalImageList;
    private ArrayList<NoteModel> noteList;
    private ArrayList<NoteModel> todosList;
    ProjectModel currentProject;
    /**
     * Identifier lists that createPDFExportItems rebuilds on each export from the selected rows
     * and export passes on to exportPdf. They stay null until the first export.
     */
    private ArrayList<String> sortedPlans;
    private ArrayList<String> sortedQuickSkecth;
    private ArrayList<String> sortedWalls;
    private ArrayList<String> sortedThermos;
    private ArrayList<String> sortedPictures;
    private ArrayList<String> sortedAreas;
    private ArrayList<String> sortedThermalImages;
    private ArrayList<String> sortedNotes;
    private ArrayList<String> sortedTodos;
    private ArrayList<String> sortedMeasurements;
    /**
     * Material entries built by calculateMeasurements: totals first, then one entry per plan and
     * wall, then object counts.
     */
    private List<MaterialCalculatorAdapterItem> materialItems;
    private ArrayList<String> selectedAreas;
    private ArrayList<String> selectedName;
    private String planAreaLabel;
    private String wallAreaLabel;
    private String totalPlanAreaLabel;
    private String totalWallAreaLabel;
    TableRow tablewallview;
    TableRow txt_walls;
    /**
     * Set to true by the choose-all button. prepareItemsListElements uses it as the initial
     * selected state of every row it builds, so later rebuilds start fully selected.
     */
    boolean isAllOptionsSelected = false;
    /**
     * Holds the state of the material-calculation row at export time. renderPdfNewChooser runs
     * calculateMeasurements only when it is true, and the flag is also sent to the PDF service.
     */
    Boolean materialCheck = false;
    /**
     * Attachment flags. getExportSettingsAndSetCheckbox loads them from ExportSettings,
     * createPDFExportItems overwrites them from the attachment rows, store writes them back, and
     * renderPdfNewChooser sends them to the PDF service.
     */
    Boolean notescheck = false;
    Boolean todocheck = false;
    /**
     * Copied from ExportSettings when settings are loaded and written back unchanged by store. No
     * checkbox on this screen alters them.
     */
    Boolean anglesCheck = false;
    Boolean measuredAngles = false;
    /**
     * Set by the choose-all button from rows 0 and 1 of the attachment group just before the
     * groups are rebuilt, and then passed to prepareItemsListElements.
     */
    Boolean isAngleChecked = false;
    Boolean isSelfMeasuredChecked = false;
    ProgressDialog progress;
    /**
     * Decides whether onResume re-reads the stored settings. getExportSettingsAndSetCheckbox
     * clears it and onResume sets it again; see the comment in onResume for how the two interact.
     */
    Boolean onExport = true;
    DialogInterface.OnDismissListener onDismissListener;
    /**
     * Non-null only after exportPdf has switched the resources to English. setLocale keeps the
     * previous language key and setLocaleKey the locale string to rebuild. Both PDF result
     * handlers test setLocale and use the pair to switch back.
     */
    String setLocale = null;
    String setLocaleKey = null;
    /**
     * Snapshot of the stored notes and to-dos flags that export takes before the chooser
     * overwrites them.
     */
    boolean notesCheckPrevious;
    boolean todoCheckPrevious;
    /**
     * Group titles in display order. A group's position here is also its key in
     * listExportChooserChild, because each builder stores its rows under the current header count
     * before appending the title.
     */
    private List<String> listExportChooserHeader = new ArrayList<String>();
    /**
     * Rows of each group, keyed by the group's position written as a decimal string, so "0" is the
     * first header shown.
     */
    private HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild = new HashMap<String, List<ExportChooserAdapterItem>>();
    /**
     * Makes the first getExportSettingsAndSetCheckbox call load the attachment and angle flags
     * even when the settings report no change.
     */
    private boolean firstTime = true;

    /**
     * Must run before the activity is started. All four values go into static fields that the
     * instance reads only later, during export and when the PDF result arrives.
     */
    public static void initialize(IPdfExporter exporter, String projectID, Boolean isUploadConfirmed, JSONObject target) {
        pdfExporter = exporter;
        EXPORT_KEY_TITLE = projectID;
        uploadToProcore = isUploadConfirmed;
        targetFolder = target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the layout is never set. onResume and onPause check the same
        // permission, so they register and unregister nothing in that case.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
        } else {
            setContentView(R.layout.activity_export_chooser);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(16);
            // The project comes from the app's selected project ID. When it is null, every list
            // below stays empty, and the groups that depend on a placeholder are not built.
            currentProject = getCurrentProject();
            findViewById(R.id.export_choose_all).setOnClickListener(this);
            findViewById(R.id.export_calculate).setOnClickListener(this);
            expandableListExportChooser = (ExpandableListView) findViewById(R.id.expandable_list_view_export_chooser);
            calculateBtn = (Button) findViewById(R.id.export_calculate);
            planList = new ArrayList<PlanModel>();
            sketchList = new ArrayList<PlanModel>();
            wallList = new ArrayList<WallModel>();
            thermoList = new ArrayList<ThermoModel>();
            pictureList = new ArrayList<PictureModel>();
            areaList = new ArrayList<CalculatorModel>();
            thermalImageList = new ArrayList<PictureModel>();
            noteList = new ArrayList<NoteModel>();
            todosList = new ArrayList<NoteModel>();
            // Always true for an activity. It fetches the app settings that later supply the
            // locale, the default unit and the default decimals.
            if (this instanceof Activity) {
                appSettings = MeasuringMasterApp.getSettingsManager((Activity) this).getAppSettings();
            }
            // Each part is loaded only when the project does not hold it yet, so opening the
            // chooser again does not reload data already in memory.
            if (currentProject != null) {
                if (!currentProject.hasPlans())
                    MeasuringMasterApp.getProjectManager(this).loadProjectPlans(currentProject, 20.0F);

                if (!currentProject.hasWalls())
                    MeasuringMasterApp.getProjectManager(this).loadProjectWalls(currentProject, 20.0F);

                if (!currentProject.hasThermoMeasuring())
                    MeasuringMasterApp.getProjectManager(this).loadProjectThermo(currentProject, 20.0F);

                if (!currentProject.hasPictureList())
                    MeasuringMasterApp.getProjectManager(this).loadProjectPicture(currentProject, 20.0F);

                if (!currentProject.hasCalculators())
                    MeasuringMasterApp.getProjectManager(this).loadProjectCalculators(currentProject, 20.0F);

                // Thermal images come from the same picture loader as plain pictures, so this
                // check can trigger the picture load a second time.
                if (!currentProject.hasThermalList())
                    MeasuringMasterApp.getProjectManager(this).loadProjectPicture(currentProject, 20.0F);
                if (!currentProject.hasNote())
                    MeasuringMasterApp.getProjectManager(this).loadProjectNote(currentProject, 20.0F);
                if (!currentProject.hasTodo())
                    MeasuringMasterApp.getProjectManager(this).loadProjectTodo(currentProject, 20.0F);

                // Measurements come from the app-wide measurement manager, not from the project.
                // If the manager is null, the list keeps its initial empty value.
                measurementMgr = MeasuringMasterApp.getMeasurementManager(this);
                if (measurementMgr != null)
                    measurementList = measurementMgr.getMeasurements();

                // Plans are split on isQuickSketch into two lists, and each list later becomes its
                // own group.
                for (int i = 0; i < currentProject.getPlans().size(); i++) {
                    if (!currentProject.getPlans().get(i).isQuickSketch()) {
                        planList.add(currentProject.getPlans().get(i));
                    }
                }

                // each list gets a leading null placeholder for the "choose all" row
                Collections.sort(planList, PlanModel.getComparator(3));
                // The placeholder is inserted after sorting, so the comparator never meets null.
                // The group builders skip index 0 and treat a size of 1 as having no items.
                planList.add(0, null);
                for (int i = 0; i < currentProject.getPlans().size(); i++) {
                    if (currentProject.getPlans().get(i).isQuickSketch()) {
                        sketchList.add(currentProject.getPlans().get(i));
                    }
                }

                Collections.sort(sketchList, PlanModel.getComparator(3));
                sketchList.add(0, null);
                for (int i = 0; i < currentProject.getWalls().size(); i++) {
                    wallList.add(currentProject.getWalls().get(i));
                }

                Collections.sort(wallList, WallModel.getComparator(3));
                wallList.add(0, null);
                for (int i = 0; i < currentProject.getThermoList().size(); i++) {
                    thermoList.add(currentProject.getThermoList().get(i));
                }

                Collections.sort(thermoList, ThermoModel.getComparator(3));
                thermoList.add(0, null);
                // Pictures are split on isThermalPicture. Plain pictures go to the picture group;
                // thermal ones go only to thermalImageList, which gets no group of its own.
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    if (!currentProject.getPictures().get(i).isThermalPicture()) {
                        pictureList.add(currentProject.getPictures().get(i));
                    }
                }

                Collections.sort(pictureList, PictureModel.getComparator(3));
                pictureList.add(0, null);
                for (int i = 0; i < currentProject.getCalculator().size(); i++) {
                    areaList.add(currentProject.getCalculator().get(i));
                }

                Collections.sort(areaList, CalculatorModel.getComparator(3));
                areaList.add(0, null);
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    if (currentProject.getPictures().get(i).isThermalPicture()) {
                        thermalImageList.add(currentProject.getPictures().get(i));
                    }
                }

                Collections.sort(thermalImageList, PictureModel.getComparator(3));
                thermalImageList.add(0, null);
                // Deleted notes and to-dos are left out here. The notes and to-dos groups, and the
                // identifiers later exported for them, therefore cover only live entries.
                for (int i = 0; i < currentProject.getNote().size(); i++) {
                    if (!currentProject.getNote().get(i).isDeleted()) {
                        noteList.add(currentProject.getNote().get(i));
                    }
                }

                Collections.sort(noteList, NoteModel.getComparator(3));
                noteList.add(0, null);
                for (int i = 0; i < currentProject.getTodo().size(); i++) {
                    if (!currentProject.getTodo().get(i).isDeleted()) {
                        todosList.add(currentProject.getTodo().get(i));
                    }
                }

                Collections.sort(todosList, NoteModel.getComparator(3));
                todosList.add(0, null);
            }

            // The first build runs with isAllOptionsSelected still false, so every row starts
            // unchecked. The saved attachment flags are applied afterwards by
            // getExportSettingsAndSetCheckbox at the end of onCreate.
            prepareItemsListElements(planList, sketchList, wallList, pictureList, thermoList, areaList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList, measurementList);
            refreshExpandableExportChooserItems();
            chooseAll = (Button) findViewById(R.id.export_choose_all);
            // Reads rows 0 and 1 of the attachment group before the rebuild, then rebuilds every
            // group with all rows selected and installs a fresh adapter.
            chooseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAllOptionsSelected = true;
                    isAngleChecked = false;
                    isSelfMeasuredChecked = false;

                    // For each selected attachment row, rows 0 and 1 are checked directly, so the
                    // outcome does not depend on how many rows are selected. For example, with row
                    // 0 selected and row 1 not, isAngleChecked becomes true and
                    // isSelfMeasuredChecked stays false.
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
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer holds the unit and decimal spinners, so they are looked up in footerView
            // rather than in the activity layout.
            View footerView = layoutInflaterAndroid.inflate(R.layout.export_chooser_footer_view, null, false);
            expandableListExportChooser.addFooterView(footerView);
            exportGlobalButton = (RelativeLayout) findViewById(R.id.export_global_button_layout);
            exportGlobalButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the global export settings screen, and the extra tells that screen it
                    // was started from here. On return, onResume reloads the stored settings,
                    // because onExport is true again by then.
                    Intent intent = new Intent(ProjectExportOptionsChooserActivity.this, ExportGlobalSettingsActivity.class);
                    intent.putExtra("com.bosch.measuringmaster.ui.activity.EXPORT_ACTIVITY", true);
                    startActivity(intent);

                }
            });

            spinnerUnit = (Spinner) footerView.findViewById(R.id.spinner_unit);
            spinnerUnit.setOnItemSelectedListener(this);
            spinnerDecimals = (Spinner) footerView.findViewById(R.id.spinner_decimal);
            spinnerDecimals.setOnItemSelectedListener(this);

            List<Unit> unitsList = new ArrayList<Unit>();

            // Every unit is offered. This adapter order is the one getPosition searches when a
            // stored unit is restored.
            unitsList.addAll(Arrays.asList(Unit.values(getApplicationContext())));
            unitsAdapter = new ArrayAdapter<Unit>(this, R.layout.simple_spinner_item_modified, unitsList);
            // Specify the layout to use when the list of choices appears
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerUnit.setAdapter(unitsAdapter);
            // Must run after the unit adapter is set, because it looks up the stored unit's
            // position in it. It also applies the saved attachment flags and rebuilds the list.
            getExportSettingsAndSetCheckbox();
        }
    }

    /**
     * Rebuilds every group from scratch. The order of the builder calls fixes the keys: each group
     * builder, and the fixed material and attachment groups, take the next free position. A
     * builder whose input list is empty adds no group, which moves every later key down by one.
     */
    private void prepareItemsListElements(
            List<PlanModel> planItems,
            List<PlanModel> quickSketchItems,
            List<WallModel> wallItems,
            List<PictureModel> pictureItems,
            List<ThermoModel> thermoItems,
            List<CalculatorModel> areaItems,
            List<PictureModel> thermalImageItems,
            boolean isAllOptionsSelected, boolean isAngleChecked, boolean isSelfMeasuredChecked,
            List<NoteModel> noteItems, List<NoteModel> todoItems, List<DistanceMeasurement> measurementList) {
        // Clearing both collections keeps keys and header positions aligned, since each builder
        // keys its rows by the header count at the moment it adds them.
        if (listExportChooserChild != null)
            listExportChooserChild.clear();
        if (listExportChooserHeader != null)
            listExportChooserHeader.clear();
        addPictureItemsList(pictureItems, isAllOptionsSelected);
        addWallItemsList(wallItems, isAllOptionsSelected);
        addAreaCalculatorItemsList(areaItems, isAllOptionsSelected);
        addMeasurementList(measurementList, isAllOptionsSelected);
        addPlanItemsList(planItems, isAllOptionsSelected);
        addQuickSketchItemsList(quickSketchItems, isAllOptionsSelected);
        // Material calculation is a single fixed row. Its selection state at export time decides
        // whether calculateMeasurements runs.
        items = new ArrayList<ExportChooserAdapterItem>();
        ExportChooserAdapterItem materialCalculatorItem = new ExportChooserAdapterItem();
        materialCalculatorItem.setName(getResources().getString(R.string.calculation_selected_fucntions));
        materialCalculatorItem.setIdentifier(getResources().getString(R.string.material_calculator));
        materialCalculatorItem.setCreatedDate(null);
        materialCalculatorItem.setIsPlan(false);
        materialCalculatorItem.setSectionSeperator(false);
        materialCalculatorItem.setChooseAllEnabled(true);
        materialCalculatorItem.setSelected(isAllOptionsSelected);
        items.add(materialCalculatorItem);
        // The key is taken before the header is appended, so the rows land under the index the
        // header is about to get. For example, with six groups already present the key is "6" and
        // the title becomes header 6.
        listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        listExportChooserHeader.add(getResources().getString(R.string.material_calcualtion));
        items = new ArrayList<ExportChooserAdapterItem>();
        // The attachment group always has exactly two rows, notes first and to-dos second. Several
        // methods read rows 0 and 1 of this group by position, so this order must stay.
        ExportChooserAdapterItem notesItem = new ExportChooserAdapterItem();
        notesItem.setName(getResources().getString(R.string.notes_selected_fucntions));
        notesItem.setIdentifier(getResources().getString(R.string.attachment) + getResources().getString(R.string.note));
        notesItem.setCreatedDate(null);
        notesItem.setIsPlan(false);
        notesItem.setSectionSeperator(false);
        notesItem.setChooseAllEnabled(true);
        notesItem.setSelected(isAllOptionsSelected);
        items.add(notesItem);
        ExportChooserAdapterItem todosItem = new ExportChooserAdapterItem();
        todosItem.setName(getResources().getString(R.string.todos_selected_fucntions));
        todosItem.setIdentifier(getResources().getString(R.string.attachment) + getResources().getString(R.string.to_do));
        todosItem.setCreatedDate(null);
        todosItem.setIsPlan(false);
        todosItem.setSectionSeperator(false);
        todosItem.setChooseAllEnabled(true);
        todosItem.setSelected(isAllOptionsSelected);
        items.add(todosItem);
        listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        listExportChooserHeader.add(getResources().getString(R.string.attachment));
        // Notes get one choose-all row and no row per note; selecting it exports every note. When
        // the list holds only the placeholder, the group shows a disabled "no items" row instead,
        // and an empty list adds no group at all.
        if (noteItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();
            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.notes));

        } else if (noteItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.notes));
        }
        // To-dos follow the same rule as notes: one choose-all row when entries exist, a disabled
        // "no items" row for the placeholder alone, and no group for an empty list.
        if (todoItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();
            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.to_dos));

        } else if (todoItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.to_dos));
        }
    }

    // Thermal images get no group in the chooser.
    private void addThermalItemsList(List<PictureModel> thermalImageItems, boolean isAllOptionsSelected) {
        if (thermalImageItems.size() > 1) {
        } else if (thermalImageItems.size() == 1) {
        }
    }

    // Thermo measurements get no group in the chooser.
    private void addThermoItemsList(List<ThermoModel> thermoItems, boolean isAllOptionsSelected) {
        if (thermoItems.size() > 1) {
        } else if (thermoItems.size() == 1) {
        }
    }

    /**
     * Filled from the measurement manager in onCreate. createPDFExportItems exports the result
     * name of every entry when the measurement row is selected.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<>();
    private IMeasurementManager measurementMgr;

    /**
     * Unlike the other lists, this one has no placeholder, so size 0 means empty. Any number of
     * entries gives a single choose-all row and no row per measurement.
     */
    private void addMeasurementList(List<DistanceMeasurement> measurementList, boolean isAllOptionsSelected) {
        if (measurementList.size() > 0) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.measurement_list));

        } else if (measurementList.size() == 0) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.measurement_list));
        }
    }

    /**
     * Builds the choose-all row, then one row per picture starting at index 1, skipping the null
     * placeholder. For example, [null, A, B] gives the rows [choose all, A, B], [null] gives one
     * disabled "no items" row, and an empty list adds no group.
     */
    private void addPictureItemsList(List<PictureModel> pictureItems, boolean isAllOptionsSelected) {
        if (pictureItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            for (int s = 1; s < pictureItems.size(); s++) {
                ExportChooserAdapterItem exportChooserAdapterItems = new ExportChooserAdapterItem();
                exportChooserAdapterItems.setName(pictureItems.get(s).getName());
                exportChooserAdapterItems.setIdentifier(pictureItems.get(s).getIdentifier());
                exportChooserAdapterItems.setCreatedDate(JsonUtils.formatDateForPlanList(pictureItems.get(s).getCreatedDate()));
                // Picture rows are flagged with setIsPlan(true), the same as area, plan and sketch
                // rows; only the wall rows use false.
                exportChooserAdapterItems.setIsPlan(true);
                exportChooserAdapterItems.setSectionSeperator(false);
                exportChooserAdapterItems.setChooseAllEnabled(true);
                exportChooserAdapterItems.setSelected(isAllOptionsSelected);
                items.add(exportChooserAdapterItems);
            }
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.pictures));

        } else if (pictureItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.pictures));
        }
    }

    /**
     * Same shape as addPictureItemsList, built from calculator models: a choose-all row plus one
     * row per calculator, or a disabled "no items" row when only the placeholder exists.
     */
    private void addAreaCalculatorItemsList(List<CalculatorModel> areaItems, boolean isAllOptionsSelected) {
        if (areaItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            for (int s = 1; s < areaItems.size(); s++) {
                ExportChooserAdapterItem exportChooserAdapterItems = new ExportChooserAdapterItem();
                exportChooserAdapterItems.setName(areaItems.get(s).getName());
                exportChooserAdapterItems.setIdentifier(areaItems.get(s).getIdentifier());
                exportChooserAdapterItems.setCreatedDate(JsonUtils.formatDateForPlanList(areaItems.get(s).getCreatedDate()));
                exportChooserAdapterItems.setIsPlan(true);
                exportChooserAdapterItems.setSectionSeperator(false);
                exportChooserAdapterItems.setChooseAllEnabled(true);
                exportChooserAdapterItems.setSelected(isAllOptionsSelected);
                items.add(exportChooserAdapterItems);
            }
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.area_calculation));

        } else if (areaItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        }
    }

    /**
     * Same shape as the picture builder, filled from the wall list under the unattached-walls
     * title.
     */
    private void addWallItemsList(List<WallModel> wallItems, boolean isAllOptionsSelected) {
        if (wallItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            for (int s = 1; s < wallItems.size(); s++) {
                ExportChooserAdapterItem exportChooserAdapterItems = new ExportChooserAdapterItem();
                exportChooserAdapterItems.setName(wallItems.get(s).getName());
                exportChooserAdapterItems.setIdentifier(wallItems.get(s).getIdentifier());
                exportChooserAdapterItems.setCreatedDate(JsonUtils.formatDateForPlanList(wallItems.get(s).getCreatedDate()));
                // Wall rows are the only item rows flagged with setIsPlan(false).
                exportChooserAdapterItems.setIsPlan(false);
                exportChooserAdapterItems.setSectionSeperator(false);
                exportChooserAdapterItems.setChooseAllEnabled(true);
                exportChooserAdapterItems.setSelected(isAllOptionsSelected);
                items.add(exportChooserAdapterItems);
            }
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));

        } else if (wallItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        }
    }

    /**
     * Same shape as the plan builder, filled from the quick-sketch list under its own title.
     */
    private void addQuickSketchItemsList(List<PlanModel> quickSketchItems, boolean isAllOptionsSelected) {
        if (quickSketchItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            for (int s = 1; s < quickSketchItems.size(); s++) {
                ExportChooserAdapterItem exportChooserAdapterItems = new ExportChooserAdapterItem();
                exportChooserAdapterItems.setName(quickSketchItems.get(s).getName());
                exportChooserAdapterItems.setIdentifier(quickSketchItems.get(s).getIdentifier());
                exportChooserAdapterItems.setCreatedDate(JsonUtils.formatDateForPlanList(quickSketchItems.get(s).getCreatedDate()));
                exportChooserAdapterItems.setIsPlan(true);
                exportChooserAdapterItems.setSectionSeperator(false);
                exportChooserAdapterItems.setChooseAllEnabled(true);
                exportChooserAdapterItems.setSelected(isAllOptionsSelected);
                items.add(exportChooserAdapterItems);
            }
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));

        } else if (quickSketchItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        }
    }

    /**
     * Builds the plan group: a choose-all row plus one row per plan with its formatted creation
     * date, or a disabled "no items" row when only the placeholder exists.
     */
    private void addPlanItemsList(List<PlanModel> planItems, boolean isAllOptionsSelected) {
        if (planItems.size() > 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.choose_all));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(true);
            exportChooserAdapterItem.setSelected(isAllOptionsSelected);
            items.add(exportChooserAdapterItem);
            for (int s = 1; s < planItems.size(); s++) {
                ExportChooserAdapterItem exportChooserAdapterItems = new ExportChooserAdapterItem();
                exportChooserAdapterItems.setName(planItems.get(s).getName());
                exportChooserAdapterItems.setIdentifier(planItems.get(s).getIdentifier());
                exportChooserAdapterItems.setCreatedDate(JsonUtils.formatDateForPlanList(planItems.get(s).getCreatedDate()));
                exportChooserAdapterItems.setIsPlan(true);
                exportChooserAdapterItems.setSectionSeperator(false);
                exportChooserAdapterItems.setChooseAllEnabled(true);
                exportChooserAdapterItems.setSelected(isAllOptionsSelected);
                items.add(exportChooserAdapterItems);
            }
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.plans));

        } else if (planItems.size() == 1) {
            items = new ArrayList<ExportChooserAdapterItem>();

            ExportChooserAdapterItem exportChooserAdapterItem = new ExportChooserAdapterItem();
            exportChooserAdapterItem.setName(getResources().getString(R.string.no_items_to_display));
            exportChooserAdapterItem.setIdentifier("");
            exportChooserAdapterItem.setCreatedDate(null);
            exportChooserAdapterItem.setIsPlan(false);
            exportChooserAdapterItem.setSectionSeperator(false);
            exportChooserAdapterItem.setChooseAllEnabled(false);
            items.add(exportChooserAdapterItem);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.plans));
        }
    }

    /**
     * Creates a new adapter over the same header and child collections, so the current selections
     * survive the swap, and then opens every group.
     */
    private void refreshExpandableExportChooserItems() {
        projectExportChooserAdapter = new ProjectExportChooserExpandableListAdapter(this, listExportChooserHeader, listExportChooserChild);
        projectExportChooserAdapter.setCheckBoxChangesListener(this);
        expandableListExportChooser.setAdapter(projectExportChooserAdapter);

        for (int i = 0; i < projectExportChooserAdapter.getGroupCount(); i++) {
            expandableListExportChooser.expandGroup(i);
        }
        // Returning true consumes the click, so the notes and to-dos groups past index 7 cannot be
        // collapsed, while the earlier groups expand and collapse normally.
        expandableListExportChooser.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return groupPosition > 7;
            }
        });
        // Runs last because the rebuilt rows may change whether anything is selected.
        enableDisableCalculateButton();
    }

    @Override
    public void onPause() {
        // Guarded by the same permission check as onResume, so the receivers are unregistered only
        // when they were registered. The progress dialog is dismissed first, so it is not left
        // showing while the activity is in the background.
        if (DeviceUtils.checkStoragePermission(this)) {
            if (progress != null) {
                progress.dismiss();
            }

            unregisterReceiver(mReceiverPDF);
            unregisterReceiver(mReceiverProcoreExport);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Both receivers are registered on every resume and removed on every pause, so result
        // broadcasts are handled only while the chooser is in front.
        if (DeviceUtils.checkStoragePermission(this)) {
            IntentFilter filter = new IntentFilter("PROJECT_PDF_CREATED");
            registerAppReceiver(mReceiverPDF, filter);
            IntentFilter filterProcoreExport = new IntentFilter("PROCORE_UPLOAD_RESULT");
            registerAppReceiver(mReceiverProcoreExport, filterProcoreExport);
            super.onResume();
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // getExportSettingsAndSetCheckbox ends by clearing onExport, and the line below sets
            // it again. As a result, the resume right after onCreate and the resume after an
            // export, whose click handler calls restore, skip the reload. A return from the global
            // settings screen does reload the stored unit, decimals and attachment flags.
            if (onExport) {
                restore();
            }
            onExport = true;
        }

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the flag is given so the receiver takes only broadcasts from inside the
        // app; before, it requires the app's signature permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Receives the result of PDFExportService. The upload flag from initialize decides between
     * uploading the file and sharing it.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();


            if ("PROJECT_PDF_CREATED".equals(action)) {

                // The progress dialog is closed before either handler runs; the upload path then
                // opens its own dialog.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                if (aIntent != null) {

                    if (uploadToProcore) {
                        uploadFileToProcore(aIntent);
                    } else {
                        handleShareFileCreated(aIntent);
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
     * Finishes an upload. It closes the dialog, releases the orientation lock set in exportPdf,
     * and shows the result text from the upload service, titled with the project name with spaces
     * turned into underscores, as in the uploaded file name.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent aIntent) {

            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if ("PROCORE_UPLOAD_RESULT".equals(aIntent.getAction())) {

                if (aIntent != null) {
                    String result = aIntent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String resultMessage = aIntent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    AlertDialogueUtil.displayAlertDialogue(ProjectExportOptionsChooserActivity.this, result, ("Document titled " + currentProject.getName().replace(' ', '_') + resultMessage));

                }
            } else {

                Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Opens the finished PDF in a viewer app if one exists, and mails it otherwise. A missing path
     * gives an error toast. After a path is received, it also restores the locale swapped by
     * exportPdf and removes the sticky broadcast so it is not delivered again.
     */
    void handleShareFileCreated(Intent pdfCreatedIntent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (pdfCreatedIntent != null) {

            filePath = pdfCreatedIntent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);


                    if (file.exists()) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setType("application/pdf");


                        // Asks the package manager whether any activity accepts a PDF view intent,
                        // which decides between the viewer and mail before the file URI is built.
                        List<ResolveInfo> list =
                                getPackageManager().queryIntentActivities(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            Uri uri = FileUtils.getFileURI(file);
                            // On Android 7 and later, the viewer is granted read access to the URI
                            // so it can open a file owned by this app.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/pdf");
                            // Request code 10 lets onActivityResult recognise a cancelled viewer
                            // and fall back to mail.
                            startActivityForResult(intent, 10);

                        } else {
                            Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath, currentProject.getName());
                        }
                    }
                } else {

                    Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }

                // Switches back from the English resources set for the export: the locale is
                // rebuilt from the saved locale string and the previous language key is put back
                // into the app settings.
                if (setLocale != null) {
                    Configuration configuration = new Configuration();

                    Locale locale = new Locale(setLocaleKey);
                    Locale.setDefault(locale);

                    configuration.locale = locale;
                    appSettings.setLanguageKey(setLocale);
                    getResources().updateConfiguration(configuration, null); //update language
                }
                // Removing the sticky broadcast stops a later receiver registration from getting
                // the same finished-PDF intent again.
                removeStickyBroadcast(pdfCreatedIntent);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled viewer under request code 10 triggers the mail fallback, which uses the
        // static path saved when the PDF arrived.
        if (requestCode == 10 && resultCode == RESULT_CANCELED) {
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());
            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActionBarItemClick(View v) {
        // Only the close icon is handled; it ends the chooser without exporting or storing
        // anything.
        switch (v.getId()) {
            case R.id.icon_nav_close:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Export runs store, export and restore in that order. The first store saves the spinner
        // values, export gathers the selection and stores again with the attachment flags taken
        // from the chooser, and restore re-applies the settings and rebuilds the list.
        switch (view.getId()) {
            case R.id.button_cancel:
                this.dismiss();
                break;
            case R.id.export_calculate:
                store();
                export();
                restore();
                break;

        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
    }

    /**
     * Only the unit spinner is handled here; the decimals spinner's position is read when store
     * runs. Fractional-inch units disable the decimals spinner, and its list is rebuilt to run
     * from 0 to the unit's maximum.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spinnerUnit) {

            Unit selectedRow = unitsAdapter.getItem(position);
            if (selectedRow != null && (selectedRow.equals(Unit.ftfractin) || selectedRow.equals(Unit.fractin)))
                spinnerDecimals.setEnabled(false);
            else
                spinnerDecimals.setEnabled(true);

            // The previous position is read before the adapter is replaced and is clamped to the
            // new maximum. For example, position 4 with a unit whose maximum is 2 gives min(2, 4)
            // = 2.
            int decPlaces = Math.min(selectedRow.getMaxDecimalPlaces(), spinnerDecimals.getSelectedItemPosition());

            spinnerDecimals.setAdapter(getDecimalsAdapter(selectedRow.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decPlaces);
        }
    }

    /**
     * The row index equals the number of decimals: maxDecimals 3 gives the rows "0" to "3". This
     * is why store can save the selected position directly as the decimal count.
     */
    private SpinnerAdapter getDecimalsAdapter(int maxDecimals) {
        List<String> decimalsList = new ArrayList<String>();
        for (int decimals = 0; decimals <= maxDecimals; decimals++) {
            decimalsList.add(String.valueOf(decimals));
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_modified, decimalsList);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return listAdapter;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    /**
     * The stored notes and to-dos flags are read before createPDFExportItems replaces them from
     * the chooser. store runs after collection, so the flags sent with the PDF are the same ones
     * that are persisted.
     */
    private void export() {

        if (expSettings != null) {
            notesCheckPrevious = expSettings.isExportNotes();
            todoCheckPrevious = expSettings.isExportTodos();
        }
        createPDFExportItems(listExportChooserChild);
        store();
        if (pdfExporter != null) {

            // getExportSettings returns the cached settings object that store has just written, so
            // the PDF uses the unit and decimals chosen on this screen.
            exportPdf((Activity) this,
                    getExportSettings(), sortedPlans, sortedQuickSkecth, sortedWalls, sortedThermos, sortedPictures, sortedAreas, sortedThermalImages, materialCheck, sortedNotes, sortedTodos, sortedMeasurements);
        }
    }

    /**
     * Shows the progress dialog, switches to English resources for a few languages, locks the
     * orientation, and hands the identifier lists to renderPdfNewChooser, which starts the
     * service.
     */
    public void exportPdf(Activity activity,
                          ExportSettings exportSettings,
                          ArrayList<String> sortedPlans,
                          ArrayList<String> sortedQuickSketch,
                          ArrayList<String> sortedWalls,
                          ArrayList<String> sortedThermos,
                          ArrayList<String> sortedPictures,
                          ArrayList<String> sortedAreas,
                          ArrayList<String> sortedThermalImages,
                          Boolean materialCheck,
                          ArrayList<String> sortedNotes,
                          ArrayList<String> sortedTodos,
                          ArrayList<String> sortedMeasurements) {

        DeviceUtils.isTablet(activity);
        if (activity != null) {
            final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(activity);
            progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);
            Configuration config = new Configuration();
            Locale locale = null;

            // these languages are exported with English resources; the original language is restored afterwards
            if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export))) {
                setLocaleKey = getResources().getString(R.string.lang_thai_export);
                setLocale = appSettings.getLanguageKey();
                locale = new Locale("en");
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null); //update language
            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export))) {
                setLocaleKey = getResources().getString(R.string.lang_arabic_export);
                setLocale = appSettings.getLanguageKey();
                locale = new Locale("en");
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null); //update language
            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))) {
                setLocaleKey = getResources().getString(R.string.lang_farsi_export);
                setLocale = appSettings.getLanguageKey();
                locale = new Locale("en");
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null); //update language

            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
                setLocaleKey = getResources().getString(R.string.lang_ko);
                setLocale = appSettings.getLanguageKey();

                locale = new Locale("en");
                Locale.setDefault(locale);
                config.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null); //update language
            }
            // Shows the dialog again if it is no longer visible after the resources were updated.
            if (progress != null && !progress.isShowing()) {
                progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Locked, so rotating during export does not restart the activity and lose the
                // progress dialog and receivers.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // locks the current orientation

            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Older platforms lack the locked mode, so the sensor variant of the current
                // orientation is requested instead.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            // renderPdfNewChooser takes the thermal image list before the area list, the reverse
            // of this method's parameter order, so the arguments are swapped here on purpose.
            renderPdfNewChooser(
                    activity,
                    pdfRenderer,
                    exportSettings,
                    sortedPlans,
                    sortedQuickSketch,
                    sortedWalls,
                    sortedThermos,
                    sortedPictures,
                    sortedThermalImages,
                    sortedAreas,
                    materialCheck,
                    sortedNotes,
                    sortedTodos,
                    sortedMeasurements);
        }
    }

    /**
     * Resolved models of the selected plans and walls, which each renderPdfNewChooser call
     * rebuilds before calculateMeasurements reads them.
     */
    private ArrayList<PlanModel> plans;
    private ArrayList<WallModel> unAttachedWalls;
    /**
     * Working area values in the model's raw units. They are multiplied by the unit factor only
     * when a label is formatted.
     */
    private Double planArea = 0.0;
    private Double wallArea = 0.0;
    private Double totalPlanArea = 0.0;
    private Double totalWallArea = 0.0;
    private Double doorArea = 0.0;
    private Double windowArea = 0.0;
    /**
     * Door, window and energy-object counts that calculateMeasurements sums over the selected
     * plans and walls. The wall-plan counts are added into the unattached counters before the
     * labels are built.
     */
    private int unattachedWallDoorCount = 0;
    private int unattachedWallWindowCount = 0;
    private int unattachedWallEnergyCount = 0;
    private int attachedWallDoorCount = 0;
    private int attachedWallWindowCount = 0;
    private int attachedWallEnergyCount = 0;
    private int planObjectsCount = 0;


    /**
     * Returns true once the service start has been requested. Any exception or OutOfMemoryError
     * along the way is logged and turns into false.
     */
    public boolean renderPdfNewChooser(
            final Activity activity,
            IPdfRenderer pdfRenderer,
            ExportSettings exportSettings,
            ArrayList<String> sortedPlans,
            ArrayList<String> sortedQuickSketch,
            ArrayList<String> sortedWalls,
            ArrayList<String> sortedThermos,
            ArrayList<String> sortedPictures,
            ArrayList<String> sortedThermalImages,
            ArrayList<String> selectedAreaValues,
            Boolean measurement,
            ArrayList<String> sortedNotes,
            ArrayList<String> sortedTodos,
            ArrayList<String> sortedMeasurements) {

        try {
            plans = new ArrayList<PlanModel>();
            unAttachedWalls = new ArrayList<WallModel>();
            // Identifiers with no matching plan or wall are skipped, so only models that are found
            // reach calculateMeasurements.
            for (String planId : sortedPlans) {
                PlanModel model = currentProject.getPlanById(planId);
                if (model != null) {
                    plans.add(model);
                }
            }
            for (String wallId : sortedWalls) {
                WallModel model = currentProject.getWallById(wallId);
                if (model != null) {
                    unAttachedWalls.add(model);

                }
            }
            // The material flag gates the area calculation; without it, no material entries are
            // built for this export.
            if (measurement) {
                calculateMeasurements(activity, plans, unAttachedWalls, exportSettings);
            }
            // Every choice goes to PDFExportService as an intent extra. SELECTED_AREAS repeats the
            // plan IDs, SELECTED_NAMES repeats the wall IDs, and isProjectLevelExport marks this
            // as a whole-project export.
            Intent pdfIntent = new Intent(getApplicationContext(),
                    PDFExportService.class);
            pdfIntent.putExtra("ProjectID", currentProject.getIdentifier());
            pdfIntent.putExtra("SortedPlans", sortedPlans);
            pdfIntent.putExtra("SortedQuickSketch", sortedQuickSketch);
            pdfIntent.putExtra("SORTED_WALLS", sortedWalls);
            pdfIntent.putExtra("SortedPictures", sortedPictures);
            pdfIntent.putExtra("SortedThermalImages", sortedThermalImages);
            pdfIntent.putExtra("SortedThermos", sortedThermos);
            pdfIntent.putExtra("MaterialCalculator", measurement);
            pdfIntent.putExtra("AreaCalculator", selectedAreaValues);
            pdfIntent.putExtra("SELECTED_AREAS", sortedPlans);
            pdfIntent.putExtra("SELECTED_NAMES", sortedWalls);
            pdfIntent.putExtra("notescheck", notescheck);
            pdfIntent.putExtra("todocheck", todocheck);
            pdfIntent.putExtra("sortedNotes", sortedNotes);
            pdfIntent.putExtra("sortedTodos", sortedTodos);
            pdfIntent.putExtra("sortedMeasurements", sortedMeasurements);
            pdfIntent.putExtra("isProjectLevelExport", true);
            pdfIntent.putExtra("language", appSettings.getLocale().getLanguage());
            startService(pdfIntent);
            return true;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
        } catch (NullPointerException e) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ProjectDetailsFragment", "Exception ", e);
        }
        return false;
    }

    /**
     * Fetched once and then cached, so store and getExportSettingsAndSetCheckbox always work on
     * the same object.
     */
    private ExportSettings getExportSettings() {

        if (expSettings == null) {
            expSettings = MeasuringMasterApp.getSettingsManager((Activity) this).getExportSettings();
        }

        return expSettings;
    }

    /**
     * Re-reads the stored settings into the chooser. As a side effect it clears onExport, which
     * makes the next onResume skip its reload.
     */
    private void restore() {
        getExportSettingsAndSetCheckbox();
    }

    /**
     * Does nothing when the id is not found or the view is not a CheckBox.
     */
    private void setChecked(int id, boolean checked) {
        View checkbox = this.findViewById(id);
        if (checkbox instanceof CheckBox) {
            ((CheckBox) checkbox).setChecked(checked);
        }
    }

    /**
     * The flag is ignored: any CheckBox found is always disabled and hidden.
     */
    private void setdisable(int id, boolean checked) {
        View checkbox = this.findViewById(id);
        if (checkbox instanceof CheckBox) {
            checkbox.setEnabled(false);
            checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the four flags and the two spinner choices into the cached settings and then persists
     * them.
     */
    private void store() {
        ExportSettings settings = getExportSettings();
        if (settings != null) {
            settings.setExportNotes(notescheck);
            settings.setExportTodos(todocheck);
            settings.setExportAngles(anglesCheck);
            settings.setExportOnlySelfMeasured(measuredAngles);

            // A position of -1 means nothing is selected; in that case, as with a null unit, the
            // stored value stays as it was.
            int decPos = spinnerDecimals.getSelectedItemPosition();
            if (decPos >= 0)
                settings.setDecimalPlaces(decPos);

            Unit selectedUnit = (Unit) spinnerUnit.getSelectedItem();
            if (selectedUnit != null) {
                settings.setUnit(selectedUnit);
            }
            settings.store();
        }
    }


    /**
     * Applies the click itself. A choose-all row sets every row of its group to the opposite of
     * its own current state, and any other row is flipped on its own. Separator rows and group
     * positions beyond the map are ignored, but the follow-up steps below still run.
     */
    @Override
    public void onCheckBoxClickExportChooser(int checkBoxGroupPosition, int checkBoxchildPosiion) {

        if (listExportChooserChild != null && checkBoxGroupPosition < listExportChooserChild.size() && !listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(checkBoxchildPosiion).isSectionSeperator()) {
            // Example: the picture rows [choose all, A, B] with nothing selected. Clicking choose
            // all selects all three rows, and clicking it again clears all three.
            if (listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(checkBoxchildPosiion).getName().equals(getString(R.string.choose_all))) {
                if (!listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(checkBoxchildPosiion).isSelected()) {

                    for (int i = 0; i < listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).size(); i++) {
                        listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(i).setSelected(true);
                    }

                } else {
                    for (int i = 0; i < listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).size(); i++) {
                        listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(i).setSelected(false);
                    }
                }
            } else {


                listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(checkBoxchildPosiion).setSelected(!listExportChooserChild.get(String.valueOf(checkBoxGroupPosition)).get(checkBoxchildPosiion).isSelected());
            }
        }
        // The choose-all rows are brought in line first, so the export button state and the redraw
        // both see consistent data.
        enableDisableChooseAllButton(checkBoxGroupPosition);
        createSelectedDataMaterialList(listExportChooserChild, checkBoxchildPosiion, checkBoxGroupPosition);
        enableDisableCalculateButton();
        projectExportChooserAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only on groups 0 to 5; material, attachments, notes and to-dos have no choose-all logic
     * here.
     */
    private void enableDisableChooseAllButton(int group) {
        if (group <= 5) {
            // Any unselected row clears the choose-all row. Row 0 itself is included in the check,
            // so it stays cleared if it already was.
            for (int h = 0; h < listExportChooserChild.get(String.valueOf(group)).size(); h++) {
                if (!listExportChooserChild.get(String.valueOf(group)).get(h).isSelected()) {
                    listExportChooserChild.get(String.valueOf(group)).get(0).setSelected(false);
                }

            }
            // With only one real item in the group, the choose-all row copies that item's state.
            if (listExportChooserChild.get(String.valueOf(group)).size() == 2) {
                if (listExportChooserChild.get(String.valueOf(group)).get(1).isSelected()) {
                    listExportChooserChild.get(String.valueOf(group)).get(0).setSelected(true);
                } else {
                    listExportChooserChild.get(String.valueOf(group)).get(0).setSelected(false);

                }
            }
            // Selects the choose-all row again in groups 0 to 4 when every other row is selected,
            // skipping rows named like choose-all and leaving one-row groups alone. For example,
            // in the picture rows [choose all, A, B], once A and then B are checked the test
            // passes and row 0 becomes selected.
            if (listExportChooserChild != null) {
                boolean isAllPictureSelected = true;
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("0")).size(); i++) {
                    if (!listExportChooserChild.get(String.valueOf("0")).get(i).getName().equals(getResources().getString(R.string.choose_all)) && !listExportChooserChild.get(String.valueOf("0")).get(i).isSelected()) {
                        isAllPictureSelected = false;
                        break;
                    }
                }

                boolean isAllUnattachedArtefactsSelected = true;
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("1")).size(); i++) {
                    if (!listExportChooserChild.get(String.valueOf("1")).get(i).getName().equals(getResources().getString(R.string.choose_all)) && !listExportChooserChild.get(String.valueOf("1")).get(i).isSelected()) {
                        isAllUnattachedArtefactsSelected = false;
                        break;
                    }
                }

                boolean isAllAreaCalculatorSelected = true;
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("2")).size(); i++) {
                    if (!listExportChooserChild.get(String.valueOf("2")).get(i).getName().equals(getResources().getString(R.string.choose_all)) && !listExportChooserChild.get(String.valueOf("2")).get(i).isSelected()) {
                        isAllAreaCalculatorSelected = false;
                        break;
                    }
                }

                boolean isAllMeasurementListSelected = true;
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("3")).size(); i++) {
                    if (!listExportChooserChild.get(String.valueOf("3")).get(i).getName().equals(getResources().getString(R.string.choose_all)) && !listExportChooserChild.get(String.valueOf("3")).get(i).isSelected()) {
                        isAllMeasurementListSelected = false;
                        break;
                    }
                }

                boolean isAllPlansSelected = true;
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("4")).size(); i++) {
                    if (!listExportChooserChild.get(String.valueOf("4")).get(i).getName().equals(getResources().getString(R.string.choose_all)) && !listExportChooserChild.get(String.valueOf("4")).get(i).isSelected()) {
                        isAllPlansSelected = false;
                        break;
                    }
                }

                if (isAllPictureSelected && listExportChooserChild.get(String.valueOf("0")).size() > 1) {
                    listExportChooserChild.get(String.valueOf("0")).get(0).setSelected(true);
                }
                if (isAllUnattachedArtefactsSelected && listExportChooserChild.get(String.valueOf("1")).size() > 1) {
                    listExportChooserChild.get(String.valueOf("1")).get(0).setSelected(true);
                }
                if (isAllAreaCalculatorSelected && listExportChooserChild.get(String.valueOf("2")).size() > 1) {
                    listExportChooserChild.get(String.valueOf("2")).get(0).setSelected(true);
                }
                if (isAllMeasurementListSelected && listExportChooserChild.get(String.valueOf("3")).size() > 1) {
                    listExportChooserChild.get(String.valueOf("3")).get(0).setSelected(true);
                }
                if (isAllPlansSelected && listExportChooserChild.get(String.valueOf("4")).size() > 1) {
                    listExportChooserChild.get(String.valueOf("4")).get(0).setSelected(true);
                }

            }
        }
    }

    /**
     * Shows an upload dialog and starts the upload with the project name (spaces turned to
     * underscores), the file path, the PDF type and the target folder from initialize. The
     * upload-result receiver closes the dialog. Like the share path, it restores the locale and
     * removes the sticky broadcast.
     */
    public void uploadFileToProcore(Intent pdfCreatedIntent) {
        progress = ProgressDialog.show(this, "", "Uploading to Procore", true);
        if (pdfCreatedIntent != null) {
            filePath = pdfCreatedIntent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        String fName = currentProject.getName().replace(' ', '_');
                        UploadToVendorProcore.startActionUpload(getApplicationContext(), fName, filePath, "", "PDF", targetFolder);
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                if (setLocale != null) {
                    Configuration configuration = new Configuration();

                    Locale locale = new Locale(setLocaleKey);
                    Locale.setDefault(locale);

                    configuration.locale = locale;
                    appSettings.setLanguageKey(setLocale);
                    getResources().updateConfiguration(configuration, null); //update language
                }
                removeStickyBroadcast(pdfCreatedIntent);

            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }

    /**
     * Applies the stored settings to the chooser. The attachment rows and the angle flags are
     * loaded only on the first call or when the settings report a change. The unit and decimals
     * are applied every time: from the export settings once they are modified, otherwise from the
     * app defaults.
     */
    private void getExportSettingsAndSetCheckbox() {
        ExportSettings settings = getExportSettings();
        if (settings.isSettingsChanged() || firstTime) {
            // The map is empty only before the first build; in that case only the flags below are
            // read.
            if (listExportChooserChild != null && !listExportChooserChild.isEmpty()) {
                // Sets rows 0 and 1 of the attachment group directly. The loop only repeats the
                // same assignments, so the result does not depend on how many rows the group has.
                for (int i = 0; i < listExportChooserChild.get(String.valueOf("7")).size(); i++) {
                    if (settings != null) {
                        listExportChooserChild.get("7").get(0).setSelected(settings.isExportNotes());
                        notescheck = settings.isExportNotes();
                    }

                    if (settings != null) {
                        listExportChooserChild.get("7").get(1).setSelected(settings.isExportTodos());
                        todocheck = settings.isExportTodos();
                    }
                }
            }

            anglesCheck = settings.isExportAngles();
            measuredAngles = settings.isExportOnlySelfMeasured();
            firstTime = false;
        }
        // Clearing onExport here is what makes the next onResume skip its reload.
        onExport = false;
        Unit selectedUnit = null;
        int selectedDecimal = -1;
        // Once the export settings count as modified, both the unit and the decimals come from
        // them; otherwise both come from the app settings.
        if (settings.isSettingsModified()) {
            selectedUnit = settings.getUnit();
        } else {
            selectedUnit = appSettings.getUnit();
        }
        if (selectedUnit != null) {
            int position = unitsAdapter.getPosition(selectedUnit);
            if (position > -1)
                spinnerUnit.setSelection(position);

            if (settings.isSettingsModified()) {
                selectedDecimal = settings.getDecimalPlaces();
                // Capped at 4, the largest index the decimals spinner may offer, and below at the
                // unit's own maximum, so setSelection always gets a valid row.
                selectedDecimal = Math.min(4, selectedDecimal);

            } else {
                selectedDecimal = appSettings.getDecimalPlaces();
                selectedDecimal = Math.min(4, selectedDecimal);

            }

            // Example: 6 stored decimals and a unit whose maximum is 3 give min(4, 6) = 4 and then
            // min(3, 4) = 3. The spinner then lists "0" to "3" with "3" selected.
            selectedDecimal = Math.min(selectedUnit.getMaxDecimalPlaces(), selectedDecimal);
            spinnerDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(selectedDecimal);
        }

        // Rebuilt last so the restored attachment selection is drawn and the export button state
        // is updated.
        refreshExpandableExportChooserItems();


    }

    /**
     * Only recomputes the export button state.
     */
    private void createSelectedDataMaterialList(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserItems, int checkBoxChildPosition, int checkBoxGroupPosition) {
        enableDisableCalculateButton();
    }

    /**
     * Enables export when at least one row is selected in groups 0 to 5, or when the single row of
     * notes or of to-dos is selected. A selection in material calculation or attachments alone
     * leaves the button disabled. It reads keys 0 to 5, 8 and 9, which exist when a project with
     * placeholders was loaded.
     */
    private void enableDisableCalculateButton() {
        boolean isCalculateEnable = false;
        if (listExportChooserChild != null) {
            boolean isAllPictureSelected = false;
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("0")).size(); i++) {
                // A selected choose-all row counts as a selection too.
                if (listExportChooserChild.get(String.valueOf("0")).get(i).isSelected()) {
                    isAllPictureSelected = true;
                }

            }
            boolean isAllUnattachedArtefactsSelected = false;
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("1")).size(); i++) {
                if (listExportChooserChild.get(String.valueOf("1")).get(i).isSelected()) {
                    isAllUnattachedArtefactsSelected = true;
                }

            }
            boolean isAllAreaCalculatorSelected = false;
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("2")).size(); i++) {
                if (listExportChooserChild.get(String.valueOf("2")).get(i).isSelected()) {
                    isAllAreaCalculatorSelected = true;
                }

            }
            boolean isAllMeasurementListSelected = false;
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("3")).size(); i++) {
                if (listExportChooserChild.get(String.valueOf("3")).get(i).isSelected()) {
                    isAllMeasurementListSelected = true;
                }

            }
            boolean isAllPlansSelected = false;
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("4")).size(); i++) {
                if (listExportChooserChild.get(String.valueOf("4")).get(i).isSelected()) {
                    isAllPlansSelected = true;
                }

            }
            // Group 5 counts through any row, groups 8 and 9 through their first row only; which
            // flag they set does not matter, since all flags are ORed below.
            for (int i = 0; i < listExportChooserChild.get(String.valueOf("5")).size(); i++) {
                if (listExportChooserChild.get(String.valueOf("5")).get(i).isSelected()) {
                    isAllPlansSelected = true;
                }
            }

            if (listExportChooserChild.get(String.valueOf("8")).get(0).isSelected()) {
                isAllMeasurementListSelected = true;
            }
            if (listExportChooserChild.get(String.valueOf("9")).get(0).isSelected()) {
                isAllPlansSelected = true;
            }
            if (isAllPictureSelected || isAllUnattachedArtefactsSelected || isAllAreaCalculatorSelected || isAllMeasurementListSelected || isAllPlansSelected) {
                isCalculateEnable = true;
            }

        }
        calculateBtn.setEnabled(isCalculateEnable);
    }

    /**
     * Looks the project up again from the app-wide selected ID and caches the result in
     * currentProject.
     */
    public ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    // Group keys: 0 pictures, 1 unattached walls, 2 area calculations, 3 measurements, 4 plans,
    // 5 quick sketches, 6 material calculation, 7 attachments, 8 notes, 9 to-dos.
    public void createPDFExportItems(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserItems) {
        // Each call starts with new lists, so nothing from an earlier export carries over. Rows
        // are read in display order, and a selected choose-all row adds its own identifier along
        // with the others.
        if (listExportChooserItems != null) {
            sortedPlans = new ArrayList<String>();
            sortedQuickSkecth = new ArrayList<String>();
            sortedThermos = new ArrayList<String>();
            sortedWalls = new ArrayList<String>();
            sortedPictures = new ArrayList<String>();
            sortedAreas = new ArrayList<String>();
            sortedThermalImages = new ArrayList<String>();
            sortedNotes = new ArrayList<String>();
            sortedTodos = new ArrayList<String>();
            sortedMeasurements = new ArrayList<String>();
            for (int i = 0; i < listExportChooserItems.get("0").size(); i++) {
                if (listExportChooserItems.get("0").get(i).isSelected()) {
                    sortedPictures.add(listExportChooserItems.get("0").get(i).getIdentifier());
                }
            }
            for (int i = 0; i < listExportChooserItems.get("1").size(); i++) {
                if (listExportChooserItems.get("1").get(i).isSelected()) {
                    sortedWalls.add(listExportChooserItems.get("1").get(i).getIdentifier());
                }
            }
            for (int i = 0; i < listExportChooserItems.get("2").size(); i++) {
                if (listExportChooserItems.get("2").get(i).isSelected()) {
                    sortedAreas.add(listExportChooserItems.get("2").get(i).getIdentifier());
                }
            }
            // Measurements have no row per item: a selected choose-all row adds the result name of
            // every measurement, skipping nulls.
            for (int i = 0; i < listExportChooserItems.get("3").size(); i++) {
                if (listExportChooserItems.get("3").get(i).isSelected()) {
                    for (DistanceMeasurement measurement : measurementList) {
                        if (measurement != null) {
                            sortedMeasurements.add(measurement.getResultName());
                        }
                    }
                }
            }
            for (int i = 0; i < listExportChooserItems.get("4").size(); i++) {
                if (listExportChooserItems.get("4").get(i).isSelected()) {
                    sortedPlans.add(listExportChooserItems.get("4").get(i).getIdentifier());
                }
            }
            for (int i = 0; i < listExportChooserItems.get("5").size(); i++) {
                if (listExportChooserItems.get("5").get(i).isSelected()) {
                    sortedQuickSkecth.add(listExportChooserItems.get("5").get(i).getIdentifier());
                }
            }
            // The group has a single row, so materialCheck ends up equal to that row's state.
            for (int i = 0; i < listExportChooserItems.get("6").size(); i++) {
                materialCheck = listExportChooserItems.get("6").get(i).isSelected();
            }
            for (int i = 0; i < listExportChooserItems.get("7").size(); i++) {
                if (listExportChooserItems.get("7").get(i).isSelected()) {
                    notescheck = listExportChooserItems.get("7").get(0).isSelected();
                    todocheck = listExportChooserItems.get("7").get(1).isSelected();
                } else {
                    if (!listExportChooserItems.get("7").get(0).isSelected()) {
                        notescheck = false;
                    }
                    if (!listExportChooserItems.get("7").get(1).isSelected()) {
                        todocheck = false;
                    }
                }
            }
            // Notes work the same way: one selected row exports every entry of noteList, skipping
            // the null placeholder; deleted notes were already left out in onCreate.
            for (int i = 0; i < listExportChooserItems.get("8").size(); i++) {
                if (listExportChooserItems.get("8").get(i).isSelected()) {
                    for (NoteModel note : noteList) {
                        if (note != null) {
                            sortedNotes.add(note.getIdentifier());
                        }
                    }
                }
            }
            for (int i = 0; i < listExportChooserItems.get("9").size(); i++) {
                if (listExportChooserItems.get("9").get(i).isSelected()) {
                    for (NoteModel todo : todosList) {
                        if (todo != null) {
                            sortedTodos.add(todo.getIdentifier());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the material list: a floor total over the selected non-sketch plans, a total over the
     * selected walls, one entry per plan and per wall, then socket, window, door and stairs
     * counts. The names and labels end up in selectedName and selectedAreas. Both input lists are
     * sorted in place, so the caller's lists change order.
     */
    private void calculateMeasurements(Activity activity, ArrayList<PlanModel> plans, ArrayList<WallModel> attachedWalls, ExportSettings settings) {
        Collections.sort(plans, PlanModel.getComparator(3));
        Collections.sort(attachedWalls, WallModel.getComparator(3));
        materialItems = new ArrayList<MaterialCalculatorAdapterItem>();

        if (plans != null) {
            if (plans.size() > 0) {
                totalPlanArea = 0.0;
                for (PlanModel plan : plans) {
                    if (plan != null) {
                        if (!plan.isQuickSketch()) {
                            planArea = 0.0;
                            // Door openings are added to the floor area as width times wall
                            // thickness, on top of each room's surface.
                            for (RoomModel room : plan.getAllDetectedRooms()) {
                                for (WallModel wall : plan.getAllWalls()) {
                                    for (ObjectModel object : wall.getAllObjects()) {
                                        if (object.getObjectType().equals(ObjectType.Door)) {
                                            planArea += object.getSize().getWidth() * wall.getWallThickness();
                                        }
                                    }
                                }
                                planArea += room.getSurface();
                                // Feet and inches are formatted with the third flag false and
                                // every other unit with true. The Taiwanese-foot label has its
                                // unit text replaced by the character shown in the code; every
                                // other label gets a superscript two.
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                                    planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, false, settings);
                                    if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                        planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                    else
                                        planAreaLabel = planAreaLabel + "\u00b2";
                                } else {
                                    planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, true, settings);
                                    if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                        planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                    else
                                        planAreaLabel = planAreaLabel + "\u00b2";
                                }
                                totalPlanArea += planArea;
                            }
                        }
                    }
                }
            }

            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                totalPlanAreaLabel = appSettings.getFormattedUnitValue(totalPlanArea * settings.getUnit().getFactor(), true, false, settings);
            } else {
                totalPlanAreaLabel = appSettings.getFormattedUnitValue(totalPlanArea * settings.getUnit().getFactor(), true, true, settings);
            }
            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                totalPlanAreaLabel = totalPlanAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
            else
                totalPlanAreaLabel = totalPlanAreaLabel + "\u00b2";
            // The floor total and the wall total are always the first two material entries,
            // whatever was selected.
            MaterialCalculatorAdapterItem materialitem = new MaterialCalculatorAdapterItem();
            materialitem.setName(getResources().getString(R.string.floor));
            materialitem.setIdentifier("");
            materialitem.setMaterialArea(totalPlanAreaLabel);
            materialitem.setPreviewImage(null);
            materialitem.setSectionSeperator(false);
            materialitem.setIsPlan(true);
            materialitem.setSelected(false);

            materialItems.add(materialitem);

            if (attachedWalls != null) {
                if (attachedWalls.size() > 0) {
                    totalWallArea = 0.0;
                    wallArea = 0.0;
                    for (WallModel wall : attachedWalls) {
                        if (wall != null) {
                            // Each wall's area comes from computeWallArea, with its doors and
                            // windows already subtracted.
                            wallArea = computeWallArea(wall);
                            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                                wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * settings.getUnit().getFactor(), true, false, settings);
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                    wallAreaLabel = wallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                else
                                    wallAreaLabel = wallAreaLabel + "\u00b2";
                            } else {
                                wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * settings.getUnit().getFactor(), true, true, settings);
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                    wallAreaLabel = wallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                else
                                    wallAreaLabel = wallAreaLabel + "\u00b2";
                            }
                            totalWallArea += wallArea;
                        }
                    }

                }
            }
            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                totalWallAreaLabel = appSettings.getFormattedUnitValue(totalWallArea * settings.getUnit().getFactor(), true, false, settings);
            } else {
                totalWallAreaLabel = appSettings.getFormattedUnitValue(totalWallArea * settings.getUnit().getFactor(), true, true, settings);
            }


            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                totalWallAreaLabel = totalWallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
            else
                totalWallAreaLabel = totalWallAreaLabel + "\u00b2";
            MaterialCalculatorAdapterItem materialWallitem = new MaterialCalculatorAdapterItem();
            materialWallitem.setName(getResources().getString(R.string.unattached_walls));
            materialWallitem.setIdentifier("");
            materialWallitem.setMaterialArea(totalWallAreaLabel);
            materialWallitem.setPreviewImage(null);
            materialWallitem.setSectionSeperator(false);
            materialWallitem.setIsPlan(true);
            materialWallitem.setSelected(false);

            materialItems.add(materialWallitem);

            // Per-plan entries compute the area again from zero for each plan; a plan with no
            // rooms gets a zero label. Each plan's thumbnail is used as its preview image.
            if ((plans.size() > 0) || (attachedWalls.size() > 0)) {
                if (plans.size() > 0) {
                    for (int t = 0; t < plans.size(); t++) {
                        if (plans.get(t) != null) {

                            MaterialCalculatorAdapterItem materialitems = new MaterialCalculatorAdapterItem();
                            materialitems.setName(plans.get(t).getName());
                            planArea = 0.0;
                            if (plans.get(t).getAllDetectedRooms().size() > 0) {

                                for (RoomModel room : plans.get(t).getAllDetectedRooms()) {
                                    planArea += room.getSurface();
                                    for (WallModel wall : plans.get(t).getAllWalls()) {
                                        for (ObjectModel object : wall.getAllObjects()) {
                                            if (object.getObjectType().equals(ObjectType.Door)) {
                                                planArea += object.getSize().getWidth() * wall.getWallThickness();
                                            }
                                        }
                                    }
                                    if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                                        planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, false, settings);
                                        if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                            planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                        else
                                            planAreaLabel = planAreaLabel + "\u00b2";
                                    } else {
                                        planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, true, settings);
                                        if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                            planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                        else
                                            planAreaLabel = planAreaLabel + "\u00b2";
                                    }

                                }
                                materialitems.setMaterialArea(planAreaLabel);
                            } else {
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                                    planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, false, settings);
                                    if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                        planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                    else
                                        planAreaLabel = planAreaLabel + "\u00b2";
                                } else {
                                    planAreaLabel = appSettings.getFormattedUnitValue(planArea * settings.getUnit().getFactor(), true, true, settings);
                                    if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                        planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                    else
                                        planAreaLabel = planAreaLabel + "\u00b2";
                                }

                                materialitems.setMaterialArea(planAreaLabel);
                            }

                            materialitems.setIdentifier(plans.get(t).getIdentifier());
                            materialitems.setPreviewImage(plans.get(t).getThumbImage());
                            materialitems.setSectionSeperator(false);
                            materialitems.setIsPlan(true);
                            materialitems.setSelected(false);
                            materialItems.add(materialitems);
                        }
                    }
                }
                if (attachedWalls.size() > 0) {
                    wallArea = 0.0;
                    for (int t = 0; t < attachedWalls.size(); t++) {
                        if (attachedWalls.get(t) != null) {
                            MaterialCalculatorAdapterItem materialWalls = new MaterialCalculatorAdapterItem();
                            materialWalls.setName(attachedWalls.get(t).getName());
                            materialWalls.setIdentifier(attachedWalls.get(t).getIdentifier());
                            materialWalls.setPreviewImage(attachedWalls.get(t).getThumbImage());
                            wallArea = computeWallArea(attachedWalls.get(t));
                            if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft)) || settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                                wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * settings.getUnit().getFactor(), true, false, settings);
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                    wallAreaLabel = wallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                else
                                    wallAreaLabel = wallAreaLabel + "\u00b2";
                            } else {
                                wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * settings.getUnit().getFactor(), true, true, settings);
                                if (settings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                                    wallAreaLabel = wallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                                else
                                    wallAreaLabel = wallAreaLabel + "\u00b2";
                            }

                            materialWalls.setMaterialArea(wallAreaLabel);
                            materialWalls.setSectionSeperator(false);
                            materialWalls.setIsPlan(false);
                            materialWalls.setSelected(false);
                            materialItems.add(materialWalls);
                        }
                    }
                }
            } else if (plans.size() == 0 && attachedWalls.size() == 0) {
                // With neither plans nor walls selected, one blank entry is added after the two
                // totals.
                MaterialCalculatorAdapterItem materialitems = new MaterialCalculatorAdapterItem();
                materialitems.setName("");
                materialitems.setIdentifier("");
                materialitems.setMaterialArea("");
                materialitems.setPreviewImage(null);
                materialitems.setIsPlan(false);
                materialitems.setSectionSeperator(false);
                materialitems.setSelected(false);
                materialItems.add(materialitems);

            }
            // Counts come from the selected IDs rather than from the resolved lists. The stairs
            // entry shows the plan-object count of the last selected plan that was found.
            for (String selectedPlanId : sortedPlans) {
                PlanModel model = currentProject.getPlanById(selectedPlanId);
                if (model != null) {
                    planObjectsCount = model.getAllPlanObjects().size();
                    for (WallModel wall : model.getAllWalls()) {
                        if (wall != null) {
                            for (ObjectModel object : wall.getAllObjects()) {
                                if (object.getObjectType().equals(ObjectType.Door)) {
                                    attachedWallDoorCount++;
                                }
                                if (object.getObjectType().equals(ObjectType.Window)) {
                                    attachedWallWindowCount++;
                                }
                                if (object.getObjectType().equals(ObjectType.Energy)) {
                                    attachedWallEnergyCount++;
                                }

                            }
                        }
                    }
                }
            }
            for (String selectedWallId : sortedWalls) {
                WallModel model = currentProject.getWallById(selectedWallId);
                if (model != null) {
                    for (ObjectModel object : model.getAllObjects()) {
                        if (object.getObjectType().equals(ObjectType.Door)) {
                            unattachedWallDoorCount++;
                        }
                        if (object.getObjectType().equals(ObjectType.Window)) {
                            unattachedWallWindowCount++;
                        }
                        if (object.getObjectType().equals(ObjectType.Energy)) {
                            unattachedWallEnergyCount++;
                        }

                    }
                }
            }
            // The wall-plan counts are merged into the unattached counters, so the entries below
            // show totals over plans and walls together.
            unattachedWallDoorCount += attachedWallDoorCount;
            unattachedWallWindowCount += attachedWallWindowCount;
            unattachedWallEnergyCount += attachedWallEnergyCount;
            MaterialCalculatorAdapterItem socketsItem = new MaterialCalculatorAdapterItem();
            socketsItem.setName(getResources().getString(R.string.sockets));
            socketsItem.setIdentifier("");
            // Each count is shown as the number followed by the x_postfix resource text.
            socketsItem.setMaterialArea(String.valueOf(unattachedWallEnergyCount) + getResources().getString(R.string.x_postfix));
            socketsItem.setPreviewImage(null);
            socketsItem.setSectionSeperator(false);
            socketsItem.setIsPlan(false);
            socketsItem.setSelected(false);
            materialItems.add(socketsItem);

            MaterialCalculatorAdapterItem windowItem = new MaterialCalculatorAdapterItem();
            windowItem.setName(getResources().getString(R.string.window));
            windowItem.setIdentifier("");
            windowItem.setMaterialArea(String.valueOf(unattachedWallWindowCount) + getResources().getString(R.string.x_postfix));
            windowItem.setPreviewImage(null);
            windowItem.setSectionSeperator(false);
            windowItem.setIsPlan(false);
            windowItem.setSelected(false);
            materialItems.add(windowItem);

            MaterialCalculatorAdapterItem doorItem = new MaterialCalculatorAdapterItem();
            doorItem.setName(getResources().getString(R.string.door));
            doorItem.setIdentifier("");
            doorItem.setMaterialArea(String.valueOf(unattachedWallDoorCount) + getResources().getString(R.string.x_postfix));
            doorItem.setPreviewImage(null);
            doorItem.setSectionSeperator(false);
            doorItem.setIsPlan(false);
            doorItem.setSelected(false);
            materialItems.add(doorItem);

            MaterialCalculatorAdapterItem stairsItem = new MaterialCalculatorAdapterItem();
            stairsItem.setName(getResources().getString(R.string.stairs));
            stairsItem.setIdentifier(null);
            stairsItem.setMaterialArea(String.valueOf(planObjectsCount) + getResources().getString(R.string.x_postfix));
            stairsItem.setPreviewImage(null);
            stairsItem.setSectionSeperator(false);
            stairsItem.setIsPlan(false);
            stairsItem.setSelected(false);
            materialItems.add(stairsItem);

            // Parallel lists: index i of selectedAreas holds the value shown for name i in
            // selectedName.
            selectedAreas = new ArrayList<String>();
            selectedName = new ArrayList<String>();
            if (materialItems != null) {
                for (int i = 0; i < materialItems.size(); i++) {
                    selectedAreas.add(materialItems.get(i).getMaterialArea());
                    selectedName.add(materialItems.get(i).getName());
                }
            }
        }


    }

    /**
     * Area of a wall made of two segments, each one's length times its height, minus every door
     * and window (width times height). Example: lengths 3000 and 0 with both heights 0 give
     * 3000×2450 + 2450×2450 = 13352500; one 900 by 2000 door leaves 11552500.
     */
    private double computeWallArea(WallModel wall) {
        doorArea = 0.0;
        windowArea = 0.0;
        // unmeasured heights and lengths fall back to 2450
        double mIL = 2450.0;
        double measureIL1 = wall.getMeasureHeight1();
        if (measureIL1 <= 0.0) {
            measureIL1 = mIL;
        }
        double height1 = measureIL1;
        double measureIL2 = wall.getMeasureHeight2();
        if (measureIL2 <= 0.0) {
            measureIL2 = mIL;
        }
        double height2 = measureIL2;
        double measure1 = wall.getMeasureLength1();
        if (measure1 <= 0.0) {
            measure1 = mIL;
        }
        double measure2 = wall.getMeasureLength2();
        if (measure2 <= 0.0) {
            measure2 = mIL;
        }
        wallArea = measure1 * height1 + measure2 * height2;
        // Each opening is subtracted on its own; doorArea and windowArea keep only the last
        // opening of their type seen.
        for (ObjectModel object : wall.getAllObjects()) {
            if (object.getObjectType().equals(ObjectType.Door)) {
                doorArea = object.getWidth() * object.getHeight();
                wallArea -= doorArea;
            }
            if (object.getObjectType().equals(ObjectType.Window)) {
                windowArea = object.getWidth() * object.getHeight();
                wallArea -= windowArea;
            }
        }
        return wallArea;
    }

}
