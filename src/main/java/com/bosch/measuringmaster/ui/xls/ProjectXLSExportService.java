/*
 * Builds a one-sheet XLS report of material calculator results and announces the saved file by
 * broadcast. onHandleIntent reads the selected plans, walls, overview totals and locale from the
 * intent, then picks an export folder and creates the workbook. createContent lays out blocks top
 * to bottom, with overview blocks first and then one block per plan and per wall;
 * createPlanContent and createWallContent return the next free row so the blocks stack.
 * addSheetHeader writes and styles every single cell. The getResources override makes every string
 * lookup use the language chosen in the intent, so selectedLanguage must be set before any
 * resource is read.
 */
package com.bosch.measuringmaster.ui.xls;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.Session;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.MaterialCalculatorPlan;
import com.bosch.measuringmaster.model.MaterialCalculatorWall;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Creates the material calculator XLS export on a worker thread.
 */
public class ProjectXLSExportService<WritableSheet> extends IntentService implements AppSettings.OnSettingsChangedListener {

    private static final String TAG = ProjectXLSExportService.class.getSimpleName();
    /**
     * Broadcast actions sent at the end of an export: the CREATED intent carries EXTRA_PROJECT_ID
     * and EXTRA_CSV_FILE_PATH, while the ERROR intent carries no extras.
     */
    public static final String ACTION_PROJECT_CSV_CREATED = "PROJECT_CSV_CREATED";
    public static final String ACTION_PROJECT_CSV_ERROR = "PROJECT_CSV_ERROR";
    public static final String EXTRA_PROJECT_ID = "PROJECT_ID";
    public static final String EXTRA_CSV_FILE_PATH = "CSV_FILE_PATH";
    public static final long ALL_MEASUREMENTS = -1;
    /**
     * Intent extra keys read in onHandleIntent; for the two overview lists only the element at
     * index 0 is ever read.
     */
    public static final String SELECTED_PLANS = "SELECTED_PLANS";
    public static final String SELECTED_WALLS = "SELECTED_WALLS";
    public static final String SELECTED_PLANS_OVERVIEW = "SELECTED_PLANS_OVERVIEW";
    public static final String SELECTED_WALLS_OVERVIEW = "SELECTED_WALLS_OVERVIEW";
    public static final String SELECTED_HEADERS = "SELECTED_HEADERS";
    public static final String SELECTED_LOCALE_LANGUAGE = "SELECTED_LOCALE_LANGUAGE";

    static String language;
    ProjectModel currentProject;
    AppSettings appSettings;

    ArrayList<MaterialCalculatorPlan> selectedPlans = new ArrayList<>();
    ArrayList<MaterialCalculatorWall> selectedWalls = new ArrayList<>();

    private File file;
    private String selectedLanguage;
    private ArrayList<MaterialCalculatorOverview> selectedOverviewPlans = new ArrayList<>();
    private ArrayList<MaterialCalculatorOverview> selectedOverviewWalls = new ArrayList<>();

    Workbook workbook;
    /**
     * Holds the most recently created cell; addSheetHeader reassigns it on every call.
     */
    Cell sheetCellHolder = null;

    /**
     * Parsed number and unit strings for the block being written; a create*Content call fills them
     * just before writing that block's rows, so each value only matters during one call.
     */
    String totalPlanAreaLabel;
    String unit;
    String totalWallAreaPlanLabel;
    String totalInteriorWallAreaLabel;
    String totalExteriorWallAreaLabel;
    String totalWallAreaLabel;
    String totalWallAreaSide1Label;
    String totalWallAreaSide2Label;
    String wallArea;
    ArrayList<String> selectedHeaders;
    String floorArea;
    String interiorWallArea;
    String exteriorWallArea;
    String area;
    String areaSide1;
    String areaSide2;

    public ProjectXLSExportService() {
        super("ProjectXLSExportService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the instance fields below
     * are rewritten for each export without overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        language = Session.getSession().getLanguage(ProjectXLSExportService.this);

        Bundle extras = intent.getExtras();
        // Falls back to "-1000" when no id is supplied; the id is only echoed back in the success
        // broadcast, while the project itself comes from getCurrentProject.
        String projectId = extras.getString(EXTRA_PROJECT_ID, String.valueOf(-1000));
        selectedPlans = (ArrayList<MaterialCalculatorPlan>) intent.getSerializableExtra(SELECTED_PLANS);
        selectedWalls = (ArrayList<MaterialCalculatorWall>) intent.getSerializableExtra(SELECTED_WALLS);
        selectedOverviewPlans = (ArrayList<MaterialCalculatorOverview>) intent.getSerializableExtra(SELECTED_PLANS_OVERVIEW);
        selectedOverviewWalls = (ArrayList<MaterialCalculatorOverview>) intent.getSerializableExtra(SELECTED_WALLS_OVERVIEW);
        selectedHeaders = (ArrayList<String>) intent.getSerializableExtra(SELECTED_HEADERS);
        // Read before anything calls getResources, because the overridden getResources builds its
        // locale from this value.
        selectedLanguage = (String) intent.getSerializableExtra(SELECTED_LOCALE_LANGUAGE);
        currentProject = getCurrentProject();

        // appSettings is only assigned when the base context is an Activity; otherwise it keeps
        // its previous value.
        if(getBaseContext() instanceof Activity) {
           appSettings = MeasuringMasterApp.getSettingsManager((Activity)getBaseContext()).getAppSettings();
        }
        File publicRoot;

        // First, check external storage accessibility.
        if (FileUtils.isExternalStorageAccessible()) {
            // If storage is available, place the export folder in the app's external files directory.
            publicRoot = getExternalFilesDir(null);
        } else {
            // If storage is unavailable, place it in private storage.
            // This location is inaccessible to other applications.
            publicRoot = getFilesDir();
        }

        File publicDirectory = new File(publicRoot, "export");

        // mkdirs is only tried when the folder is missing; if that fails, the export stops here
        // with a plain (non-sticky) error broadcast.
        if (!publicDirectory.exists() && !publicDirectory.mkdirs()) {
            Log.e(TAG, "Can't create export directory: " + publicDirectory.getAbsolutePath());
            sendBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
            return;
        }

            // name of the file to be saved in the export directory
            String name = currentProject.getName()
                    + "_" + getResources().getString(R.string.material_calculator)
                    + ".xls";

            try {
                file = new File(publicDirectory, name);
                workbook = new HSSFWorkbook();
                CellStyle cs = workbook.createCellStyle();
                cs.setFillForegroundColor(IndexedColors.LIME.getIndex());
                cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                // The sheet name is the file name without the extension, passed through
                // createSafeSheetName so that characters Excel forbids in sheet names are replaced
                // and the length is capped.
                Sheet sheet1 = workbook.createSheet(WorkbookUtil.createSafeSheetName(name.replaceFirst(".xls","")));
                // Widths are in 1/256 of a character: column 0 holds labels (about 27 characters),
                // column 1 values, column 2 units, column 3 object labels and column 4 counts.
                sheet1.setColumnWidth(0,7000);
                sheet1.setColumnWidth(1,4500);
                sheet1.setColumnWidth(2,2000);
                sheet1.setColumnWidth(3,4000);
                sheet1.setColumnWidth(4,2000);
                // A failure while filling the sheet is only logged, so the workbook is still
                // written below and the saved file can be partly filled.
                try {
                    createContent(sheet1, selectedPlans, selectedWalls);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to create file contents", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception ", e);
            }
        // The workbook is written even when an earlier step logged an error; any write failure is
        // logged and the existence check below decides which broadcast goes out.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            workbook.write(os);
            Log.e(TAG, "Writing file" + file);
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file, e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save file", e);
        } finally {
            // Closing in finally releases the stream whether or not the write succeeded.
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
                Log.w(TAG, "Failed to save file", ex);
            }
        }

        // Success is judged only by the file existing on disk; the result is sent as a sticky
        // broadcast so a receiver registered later still gets it.
        if (file.exists()) {
            Intent intentData = new Intent(ACTION_PROJECT_CSV_CREATED);
            intentData.putExtra(EXTRA_PROJECT_ID, projectId);
            intentData.putExtra(EXTRA_CSV_FILE_PATH, file.getAbsolutePath());
            sendStickyBroadcast(intentData);
        } else
            sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
    }

    /**
     * Each call copies the application configuration, sets the locale from selectedLanguage (for
     * example "de"), and returns resources from a new configuration context, so strings come out
     * in that language rather than the device language.
     */
    @Override
    public Resources getResources() {
        Configuration configuration = new Configuration(
                this.getApplicationContext().getResources().getConfiguration());
        Locale locale = new Locale(selectedLanguage);
        configuration.setLocale(locale);
        // apply the selected locale to the application resources.
        return this.getApplicationContext().createConfigurationContext(configuration).getResources();
    }

    private void createContent(Sheet sheetData, ArrayList<MaterialCalculatorPlan> plans, ArrayList<MaterialCalculatorWall> walls) {

        // Resolved once and passed down, so each block helper does not build a new localized
        // context.
        Resources res = getResources();

        // Running row cursor: each block helper takes the first free row and returns the row after
        // its block.
        int rowNr = 0;

        // The overview blocks are written only when there are more than one plan or more than one
        // wall; with exactly one, only its own block appears.
        if(plans.size() > 1) rowNr = createPlanContent(sheetData, rowNr, true, plans, 0, res);

        if(walls.size() > 1) rowNr = createWallContent(sheetData, rowNr, true, walls, 0, res);


        // Per-item blocks follow the overviews. For example, two plans and one wall give a plan
        // overview at rows 0–6, plan 0 at 7–13, plan 1 at 14–20 and the wall at 21–27 (the next
        // free row); no wall overview is written, since there is only one wall.
        for(int i = 0; i < plans.size(); i++) rowNr = createPlanContent(sheetData, rowNr, false, plans, i,res);

        for(int i = 0; i < walls.size(); i++) rowNr  = createWallContent(sheetData,rowNr,false, walls, i,res);
    }

    /**
     * Writes a 7-row plan block starting at rowNr: a header row, four data rows and two empty
     * spacer rows, and returns rowNr + 7. With isTotal the values come from
     * selectedOverviewPlans.get(0), otherwise from plans.get(i).
     */
    private int createPlanContent(Sheet sheetData, int rowNr, boolean isTotal, ArrayList<MaterialCalculatorPlan> plans, int i, Resources res) {

        // create header for each plan
        Row rowhead = sheetData.createRow(rowNr);
        // The title (overview heading or plan name) spans merged columns 0–2, and the objects
        // heading spans merged columns 3–4, matching the value/unit and label/count pairs below.
        addSheetHeader(rowhead, sheetCellHolder,0,rowNr,isTotal ? res.getString(R.string.overview_plan) : plans.get(i).getPlanName(), true, false);
        sheetData.addMergedRegion(new CellRangeAddress(rowNr,rowNr,0,2));

        // Sockets, Windows, Doors, Stairs
        addSheetHeader(rowhead, sheetCellHolder,3,rowNr,isTotal ? res.getString(R.string.total_objects) : res.getString(R.string.objects), true, false);
        sheetData.addMergedRegion(new CellRangeAddress(rowNr,rowNr,3,4));

        int rowNum = rowNr + 1;

        if(isTotal){
            // Overview labels hold a number and a unit split at the first space, e.g. "12.5 m²"
            // gives "12.5" here and " m²" (leading space kept) as the unit; a label without a
            // space is all value.
            totalPlanAreaLabel = number(selectedOverviewPlans.get(0).getTotalPlanAreaLabel());
            // The unit is taken from the total floor area label only and is reused for all four
            // area rows of the block.
            unit = unit(selectedOverviewPlans.get(0).getTotalPlanAreaLabel());
            totalWallAreaPlanLabel = number(selectedOverviewPlans.get(0).getTotalWallAreaPlanLabel());
            totalInteriorWallAreaLabel = number(selectedOverviewPlans.get(0).getTotalInteriorWallAreaLabel());
            totalExteriorWallAreaLabel = number(selectedOverviewPlans.get(0).getTotalExteriorWallAreaLabel());
        } else {
            floorArea =  number(plans.get(i).getFloorArea());
            unit  = unit(plans.get(i).getFloorArea());
            wallArea = number(plans.get(i).getTotalWallArea());
            interiorWallArea = number(plans.get(i).getWallAreaInterior());
            exteriorWallArea = number(plans.get(i).getWallAreaExterior());
        }

        Row row = sheetData.createRow(rowNum);

        // Each data row pairs an area (label, value, unit in columns 0–2) with an object count
        // (label, count in columns 3–4).
        addSheetHeader(row, sheetCellHolder,0,rowNum,isTotal ? res.getString(R.string.total_floor_area) : res.getString(R.string.floor_area), false, false);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ?totalPlanAreaLabel : floorArea, false, false);
        addSheetHeader(row, sheetCellHolder,2,rowNum,unit, false, false);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.sockets), false, false);
        // Counts are turned into strings, so every cell in the sheet holds text.
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewPlans.get(0).getTotalAttachedWallEnergyCount() : plans.get(i).getOutlet_count()), false, false);
        rowNum++;

        row = sheetData.createRow(rowNum);

        // addAltStyle alternates from row to row, so the data rows switch between grey (false) and
        // white (true) fills.
        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.total_wall_area), false, true);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalWallAreaPlanLabel : wallArea, false, true);
        addSheetHeader(row, sheetCellHolder,2,rowNum,unit, false, true);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.window), false, true);
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewPlans.get(0).getTotalAttachedWallWindowCount() : plans.get(i).getWindow_count()), false, true);
        rowNum++;

        row = sheetData.createRow(rowNum);

        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.wall_area_interior), false, false);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalInteriorWallAreaLabel : interiorWallArea, false, false);
        addSheetHeader(row, sheetCellHolder,2,rowNum, unit, false, false);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.door), false, false);
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewPlans.get(0).getTotalAttachedWallDoorCount() : plans.get(i).getDoor_count()), false, false);
        rowNum++;

        row = sheetData.createRow(rowNum);

        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.wall_area_exterior), false, true);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalExteriorWallAreaLabel : exteriorWallArea, false, true);
        addSheetHeader(row, sheetCellHolder,2,rowNum,unit, false, true);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.stairs), false, true);
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewPlans.get(0).getTotalAttachedWallStairsCount() : plans.get(i).getStair_count()), false, true);
        rowNum++;

        // Two empty rows separate this block from the next one.
        row = sheetData.createRow(rowNum);
        rowNum++;

        row = sheetData.createRow(rowNum);
        rowNum++;

        return rowNum;
    }

    /**
     * Writes a 6-row wall block: a header row, three data rows and two empty spacer rows, and
     * returns rowNr + 6. With isTotal the values come from selectedOverviewWalls.get(0), otherwise
     * from walls.get(i).
     */
    private int createWallContent(Sheet sheetData, int rowNr, boolean isTotal, ArrayList<MaterialCalculatorWall> walls, int i, Resources res) {
        // create header for each wall
        Row rowhead = sheetData.createRow(rowNr);
        addSheetHeader(rowhead, sheetCellHolder,0,rowNr, isTotal ? res.getString(R.string.overview_wall) : walls.get(i).getWallName(), true, false);
        sheetData.addMergedRegion(new CellRangeAddress(rowNr,rowNr,0,2));

        addSheetHeader(rowhead, sheetCellHolder,3,rowNr,isTotal ? res.getString(R.string.total_objects) :res.getString(R.string.objects), true, false);
        sheetData.addMergedRegion(new CellRangeAddress(rowNr,rowNr,3,4));

        int rowNum = rowNr + 1;

        if(isTotal){
            totalWallAreaLabel = number(selectedOverviewWalls.get(0).getTotalWallAreaLabel());
            totalWallAreaSide1Label = number(selectedOverviewWalls.get(0).getTotalAreaSide1Label());
            totalWallAreaSide2Label = number(selectedOverviewWalls.get(0).getTotalAreaSide2Label());
            // As in plan blocks, one unit taken from the total wall area label is reused for every
            // area row in the block.
            unit = unit(selectedOverviewWalls.get(0).getTotalWallAreaLabel());
        } else {
            area =  number(walls.get(i).getTotalWallArea());
            areaSide1 = number(walls.get(i).getWallAreaSide1());
            areaSide2 = number(walls.get(i).getWallAreaSide2());
            unit  = unit(walls.get(i).getTotalWallArea());
        }

        Row row = sheetData.createRow(rowNum);

        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.total_wall_area), false, false);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalWallAreaLabel : area, false, false);
        addSheetHeader(row, sheetCellHolder,2,rowNum,unit, false, false);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.sockets), false, false);
        // Wall blocks list sockets, windows and doors but no stairs row, which is why they are one
        // row shorter than plan blocks.
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewWalls.get(0).getTotalUnattachedWallEnergyCount() : walls.get(i).getOutlet_count()), false, false);
        rowNum++;

        row = sheetData.createRow(rowNum);

        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.wall_area_side_1), false, true);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalWallAreaSide1Label : areaSide1, false, true);
        addSheetHeader(row, sheetCellHolder,2,rowNum,unit, false, true);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.window), false, true);
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewWalls.get(0).getTotalUnattachedWallWindowCount() : walls.get(i).getWindow_count()), false, true);
        rowNum++;

        row = sheetData.createRow(rowNum);

        addSheetHeader(row, sheetCellHolder,0,rowNum,res.getString(R.string.wall_area_side_2), false, false);
        addSheetHeader(row, sheetCellHolder,1,rowNum,isTotal ? totalWallAreaSide2Label : areaSide2, false, false);
        addSheetHeader(row, sheetCellHolder,2,rowNum, unit, false, false);

        addSheetHeader(row, sheetCellHolder,3,rowNum,res.getString(R.string.door), false, false);
        addSheetHeader(row, sheetCellHolder,4,rowNum,String.valueOf(isTotal ? selectedOverviewWalls.get(0).getTotalUnattachedWallDoorCount() : walls.get(i).getDoor_count()), false, false);
        rowNum++;

        // Spacer rows keep a two-row gap before the next block.
        row = sheetData.createRow(rowNum);
        rowNum++;

        row = sheetData.createRow(rowNum);
        rowNum++;

        return rowNum;
    }

    /**
     * Writes the text prevFlag into the cell at column index sheetRow of rowhead and styles it.
     * Header cells get a dark blue fill with white font; other cells get grey with black font, or
     * white when addAltStyle is set. Each call creates new style and font objects in the workbook.
     */
    private void addSheetHeader(Row rowhead, Cell cell, int sheetRow, int sheetColum, String prevFlag, boolean isHeader, boolean addAltStyle) {

        try {
            if(!isHeader) {

                CellStyle cs1 = workbook.createCellStyle();
                cs1.setFillForegroundColor(IndexedColors.WHITE.getIndex());
                cs1.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                // The white style is applied first; when addAltStyle is false, the cell is
                // recreated at the same column below and gets the grey style, so only the
                // alternate rows stay white.
                sheetCellHolder = rowhead.createCell(sheetRow);
                sheetCellHolder.setCellValue(prevFlag);
                cs1.setAlignment(HorizontalAlignment.LEFT);
                sheetCellHolder.setCellStyle(cs1);

                // The cell refers to the same style object, so changing its alignment after
                // assignment still right-aligns the column 1 values.
                if(sheetRow == 1) cs1.setAlignment(HorizontalAlignment.RIGHT);

                if(!addAltStyle) {
                    CellStyle cs2 = workbook.createCellStyle();
                    cs2.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                    cs2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cs2.setAlignment(HorizontalAlignment.LEFT);

                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.BLACK.getIndex());
                    cs2.setFont(font);

                    // Column 1 values are right-aligned in grey rows too, so numbers line up in
                    // both row styles.
                    if(sheetRow == 1) cs2.setAlignment(HorizontalAlignment.RIGHT);

                    sheetCellHolder = rowhead.createCell(sheetRow);
                    sheetCellHolder.setCellValue(prevFlag);
                    sheetCellHolder.setCellStyle(cs2);
                }
            } else {

                CellStyle cs3 = workbook.createCellStyle();
                cs3.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
                cs3.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                Font font = workbook.createFont();
                font.setColor(IndexedColors.WHITE.getIndex());
                cs3.setFont(font);

                sheetCellHolder = rowhead.createCell(sheetRow);
                sheetCellHolder.setCellValue(prevFlag);
                sheetCellHolder.setCellStyle(cs3);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to create cell header contents", e);
        }
    }


    @Override
    public void onSettingsChanged(AppSettings appSettings) {
    }

    /** The value part of an area label "value unit"; a label without a space is all value. */
    private static String number(String label) {
        int space = label.indexOf(" ");
        return space < 0 ? label : label.substring(0, space);
    }

    /** The unit part of an area label, from its first space on; empty when there is none. */
    private static String unit(String label) {
        int space = label.indexOf(" ");
        return space < 0 ? "" : label.substring(space);
    }

    /**
     * The project comes from the app's selected project id, not from EXTRA_PROJECT_ID; the method
     * also stores it in currentProject before returning it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }
}
