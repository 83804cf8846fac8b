/*
 * Builds a one-sheet .xls workbook from parallel lists passed as intent extras, writes it to an
 * "export" folder in app storage, and broadcasts either the file path or an error. onHandleIntent
 * reads the extras, looks up the current project from app state, then creates the workbook and
 * sheet. createContent writes a header row from the header labels and one row per result.
 * addSheetHeader writes each cell and lazily creates the shared styles. The style fields belong to
 * the current workbook and are reset for each intent.
 */
package com.bosch.measuringmaster.ui.xls;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.measurement.MeasurementValueCheck;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class MeasurementXLSExportService<WritableSheet> extends IntentService implements AppSettings.OnSettingsChangedListener {

    private static final String TAG = MeasurementXLSExportService.class.getSimpleName();
    /**
     * EXTRA_PROJECT_ID is returned in the success broadcast; the ACTION strings are the broadcast
     * actions that receivers listen for.
     */
    public static final String EXTRA_PROJECT_ID = "PROJECT_ID";
    public static final String EXTRA_CSV_FILE_PATH = "CSV_FILE_PATH";
    public static final String ACTION_PROJECT_CSV_CREATED = "PROJECT_CSV_CREATED";
    public static final String ACTION_PROJECT_CSV_ERROR = "PROJECT_CSV_ERROR";

    static String language;

    AppSettings appSettings;

    /**
     * The project to be exported
     */
    ProjectModel currentProject;

    Workbook workbook;

    /**
     * Holds the cell most recently written by addSheetHeader.
     */
    Cell sheetCellHolder = null;

    private CellStyle headerStyle;

    private CellStyle subMeasurementStyle;

    private File file;

    /**
     * Indexes 0 to 5 hold the column titles and index 6 is part of the file name, so the list
     * needs at least seven entries.
     */
    private ArrayList<String> selectedHeaders;

    /**
     * Each key carries a serializable ArrayList. The lists are parallel: index i in each one
     * describes the same result row.
     */
    public static final String SELECTED_RESULT_NAME = "SELECTED_RESULT_NAME";
    public static final String SELECTED_RESULT_VALUE = "SELECTED_RESULT_VALUE";
    public static final String SELECTED_UOM = "SELECTED_UOM";
    public static final String SELECTED_DATE = "SELECTED_DATE";
    public static final String SELECTED_TIME = "SELECTED_TIME";
    public static final String SELECTED_TYPE = "SELECTED_TYPE";
    public static final String SELECTED_HEADER = "SELECTED_HEADER";

    /**
     * Each entry supplies the row label and the sub-measurement flag that selects the row style.
     */
    ArrayList<MeasurementValueCheck> selectedResultNames;
    ArrayList<String> selectedResultValues;
    ArrayList<String> selectedUnitValues;
    ArrayList<String> selectedDateValues;
    ArrayList<String> selectedTypeValues;
    ArrayList<String> selectedTimeValues;


    public MeasurementXLSExportService() {
        // The name is given to the IntentService worker thread.
        super("ProjectXLSExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // Falls back to "-1000" when no project id is supplied. The id is only echoed back in the
        // success broadcast.
        String projectId = extras.getString(EXTRA_PROJECT_ID, String.valueOf(-1000));

        selectedResultNames = (ArrayList<MeasurementValueCheck>) intent.getSerializableExtra(SELECTED_RESULT_NAME);
        selectedResultValues = (ArrayList<String>) intent.getSerializableExtra(SELECTED_RESULT_VALUE);
        selectedUnitValues = (ArrayList<String>) intent.getSerializableExtra(SELECTED_UOM);
        selectedDateValues = (ArrayList<String>) intent.getSerializableExtra(SELECTED_DATE);
        selectedTimeValues = (ArrayList<String>) intent.getSerializableExtra(SELECTED_TIME);
        selectedTypeValues = (ArrayList<String>) intent.getSerializableExtra(SELECTED_TYPE);
        selectedHeaders = (ArrayList<String>) intent.getSerializableExtra(SELECTED_HEADER);

        // The project comes from the app's selected project id, not from the intent.
        currentProject = getCurrentProject();

        if (getBaseContext() instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager((Activity) getBaseContext()).getAppSettings();

        }

        // Uses the app-specific external files directory when external storage is accessible,
        // otherwise internal storage.
        File storageDir = (FileUtils.isExternalStorageAccessible()) ? getExternalFilesDir(null) : getFilesDir();

        File folder = new File(storageDir, "export");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.e(TAG, "Can't create export directory: " + folder.getAbsolutePath());
                // This early error is a normal broadcast, whereas the outcomes after writing are
                // sent as sticky broadcasts.
                sendBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
                return;
            }
        }
        // For example, project "Kitchen" with header 6 "Results" gives "Kitchen_Results.xls".
        String name = currentProject.getName() + "_" + selectedHeaders.get(6) + ".xls";
        try {
            file = new File(folder, name);
            workbook = new HSSFWorkbook();
            // POI styles belong to one workbook, so the cached styles are cleared to be recreated
            // for this new one.
            headerStyle = null;
            subMeasurementStyle = null;


            CellStyle cs = workbook.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.LIME.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // The sheet name is the file name without its first ".xls", cut to 31 characters and
            // without characters a sheet name may not hold. Note that replaceFirst takes a regex,
            // so '.' matches any character.
            Sheet sheet1 = workbook.createSheet(WorkbookUtil.createSafeSheetName(name.replaceFirst(".xls", "")));
            // Widths are in 1/256 of a character, so 5000 is about 19 characters.
            sheet1.setColumnWidth(0, 5000);
            sheet1.setColumnWidth(1, 4000);
            sheet1.setColumnWidth(2, 3000);
            sheet1.setColumnWidth(3, 3000);
            sheet1.setColumnWidth(4, 3000);
            sheet1.setColumnWidth(5, 5000);

            // A failure while filling the sheet is logged and the workbook is still written with
            // the rows made so far.
            try {
                createContent(sheet1, selectedResultNames, selectedResultValues, selectedUnitValues, selectedDateValues, selectedTimeValues, selectedTypeValues, selectedHeaders);
            } catch (Exception e1) {
                Log.w(TAG, "Failed to create file contents", e1);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception ", e);
        }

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
            // The stream is closed in finally, so a failed write does not leave the file handle
            // open.
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
                Log.w(TAG, "Failed to save file", ex);
            }
        }
        // Success is judged only by the file existing. A sticky broadcast is still delivered to a
        // receiver that registers after it was sent.
        if (file.exists()) {
            Intent broadcast = new Intent(ACTION_PROJECT_CSV_CREATED);
            broadcast.putExtra(EXTRA_PROJECT_ID, projectId);
            broadcast.putExtra(EXTRA_CSV_FILE_PATH, file.getAbsolutePath());
            sendStickyBroadcast(broadcast);
        } else {
            sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
        }
    }

    /**
     * Writes row 0 as the header and then rows 1 to n for the data. Header labels are read from
     * indexes 0 to 5 of selectedHeader.
     */
    private void createContent(Sheet sheet1, ArrayList<MeasurementValueCheck> selectedResultNames2, ArrayList<String> selectedResultValues2, ArrayList<String> selectedUnitValues2, ArrayList<String> selectedDateValues2, ArrayList<String> selectedTimeValues2, ArrayList<String> selectedTypeValues2, ArrayList<String> selectedHeader) {
        String resultName = selectedHeader.get(0);
        String resultValue = selectedHeader.get(1);
        String unit = selectedHeader.get(2);
        String selectedDate = selectedHeader.get(3);
        String seletedTime = selectedHeader.get(4);
        String seletedType = selectedHeader.get(5);


        //create header row
        if (selectedResultValues2 != null && !selectedResultValues2.isEmpty() && selectedResultValues2.size() > 0) {

            Row rowhead = sheet1.createRow(0);
            addSheetHeader(rowhead, sheetCellHolder, 0, +0, resultName, true, false);
            addSheetHeader(rowhead, sheetCellHolder, 1, +0, resultValue, true, false);
            addSheetHeader(rowhead, sheetCellHolder, 2, +0, unit, true, false);
            addSheetHeader(rowhead, sheetCellHolder, 3, +0, selectedDate, true, false);
            addSheetHeader(rowhead, sheetCellHolder, 4, +0, seletedTime, true, false);
            addSheetHeader(rowhead, sheetCellHolder, 5, +0, seletedType, true, false);

        }

        // Data rows need all six lists to be non-empty. The loop runs over the values list's size
        // and indexes the other five lists at the same position, so they must be at least as long.
        if (selectedResultValues2 != null && !selectedResultValues2.isEmpty() && selectedResultValues2.size() > 0
                && selectedUnitValues2 != null && !selectedUnitValues2.isEmpty() && selectedUnitValues2.size() > 0
                && selectedDateValues2 != null && !selectedDateValues2.isEmpty() && selectedDateValues2.size() > 0
                && selectedTimeValues2 != null && !selectedTimeValues2.isEmpty() && selectedTimeValues2.size() > 0
                && selectedTypeValues2 != null && !selectedTypeValues2.isEmpty() && selectedTypeValues2.size() > 0
                && selectedResultNames2 != null && !selectedResultNames2.isEmpty() && selectedResultNames2.size() > 0
                ) {

            // Data rows start at 1 because row 0 is the header. With three values, rows 1, 2 and 3
            // are written.
            int i = 1;
            for (int selectedval = 0; selectedval < selectedResultValues2.size(); selectedval++) {

                Row row = sheet1.createRow(i);
                // The flag is read once per row, so either the whole row is grey or none of it is.
                boolean isSubComponent = selectedResultNames2.get(selectedval).getIsSubMeasurement();
                addSheetHeader(row, sheetCellHolder, 0, +i, selectedResultNames2.get(selectedval).getValue(), false, isSubComponent);
                addSheetHeader(row, sheetCellHolder, 1, +i, selectedResultValues2.get(selectedval), false, isSubComponent);
                addSheetHeader(row, sheetCellHolder, 2, +i, selectedUnitValues2.get(selectedval), false, isSubComponent);
                addSheetHeader(row, sheetCellHolder, 3, +i, selectedDateValues2.get(selectedval), false, isSubComponent);
                addSheetHeader(row, sheetCellHolder, 4, +i, selectedTimeValues2.get(selectedval), false, isSubComponent);
                addSheetHeader(row, sheetCellHolder, 5, +i, selectedTypeValues2.get(selectedval), false, isSubComponent);

                i++;
            }
        }

    }

    /**
     * One style and font per kind is created per workbook and shared. Headers and sub-measurements get fill and
     * font colours. Plain rows replace the styled cell with a fresh cell that carries only the
     * value.
     */
    private void addSheetHeader(Row row, Cell cell, int cellcolumn, int cellrow, String val, boolean isCellheader, boolean isSubMeasurement) {
        // Errors are caught per cell, so one failing cell does not stop the remaining cells or
        // rows.
        try {

            // create cell
            sheetCellHolder = row.createCell(cellcolumn);
            sheetCellHolder.setCellValue(val);
            if (isCellheader == true) {
                if (headerStyle == null) {
                    headerStyle = createFilledStyle(IndexedColors.DARK_BLUE.getIndex(), IndexedColors.WHITE.getIndex());
                }
                sheetCellHolder.setCellStyle(headerStyle);

            } else {
                if (isSubMeasurement) {
                    if (subMeasurementStyle == null) {
                        subMeasurementStyle = createFilledStyle(IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());
                    }
                    sheetCellHolder.setCellStyle(subMeasurementStyle);
                } else {

                    sheetCellHolder = row.createCell(cellcolumn);
                    sheetCellHolder.setCellValue(val);
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Failed to create cell header contents", e);
        }
    }

    private CellStyle createFilledStyle(short fillColor, short fontColor) {
        // Creates a new style and font in the current workbook on each call. Callers cache the
        // result, so each kind is created once per workbook.
        CellStyle cs = workbook.createCellStyle();
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cs.setFillForegroundColor(fillColor);
        Font font = workbook.createFont();
        font.setColor(fontColor);
        cs.setFont(font);
        return cs;
    }

    private ProjectModel getCurrentProject() {
        // Also assigns the field. The lookup uses the app's current activity and selected project
        // id.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

}
