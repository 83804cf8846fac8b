/*
 * Tests sharing the material calculator's results as an XLS workbook. Each test makes a project
 * with walls, opens the material list, picks XLS in the share dialog and waits for the export
 * service to be queued. It then runs the service and reads the workbook back through the shared
 * intent's stream. The checks cover sheet names, including a name with a colon cut to 31
 * characters, the overview and per-wall rows, and that no send intent starts before the service
 * has run, on phone and tablet layouts.
 */
package com.bosch.measuringmaster.export;

import android.content.Intent;
import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.xls.ProjectXLSExportService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaterialXlsExportTest {

    /** Project screen -> material calculator, all chosen -> list -> share as XLS: the workbook the mail app gets. */
    private static HSSFWorkbook shareMaterialList(RetrieveCustomerData project) throws Exception {
        MaterialCalculatorListActivity list = ExportFlow.materialList(project);
        AppFlow.click(list, R.id.btn_nav_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyt_export_xls).performClick();
        // The service is only queued by the click, so the test waits for it and then runs it by
        // hand.
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        AppFlow.runService(ProjectXLSExportService.class);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (InputStream in = list.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return new HSSFWorkbook(in);
        }
    }

    @Test
    public void materialListIsSharedAsAWorkbook() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        AppFlow.addWall(project, "North wall", null);
        // With the North wall that makes 13 walls, and 13 * 2 sides * 6 m² = 156 m².
        ExportFlow.addWalls(project, 12);
        try (HSSFWorkbook book = shareMaterialList(project)) {
            Sheet sheet = book.getSheet("Flat 7_Material calculator");
            // 26 sides: 156 m2, the value and its unit in columns of their own.
            assertEquals("Overview wall|Total wall area|156| m\u00b2|Sockets|0", cell(sheet, 0, 0) + "|" + cell(sheet, 1, 0) + "|" + cell(sheet, 1, 1) + "|" + cell(sheet, 1, 2) + "|" + cell(sheet, 1, 3) + "|" + cell(sheet, 1, 4));
            // Below the overview, every wall gets its block of rows, the last one ending on row 82.
            int north = 2;
            // Scans down from row 2, past the overview and any rows with an empty first cell, to
            // the North wall's title row.
            while (sheet.getRow(north).getCell(0) == null || !"North wall".equals(cell(sheet, north, 0))) {
                north++;
            }
            // A new wall is 2450 mm long and high on both sides: 2 x 6 m2.
            assertEquals("Total wall area|12| m\u00b2|Sockets|0", cell(sheet, north + 1, 0) + "|" + cell(sheet, north + 1, 1) + "|" + cell(sheet, north + 1, 2) + "|" + cell(sheet, north + 1, 3) + "|" + cell(sheet, north + 1, 4));
            assertEquals("Wall area side 1|6|Window|0", cell(sheet, north + 2, 0) + "|" + cell(sheet, north + 2, 1) + "|" + cell(sheet, north + 2, 3) + "|" + cell(sheet, north + 2, 4));
            assertEquals("Wall area side 2|6|Door|0", cell(sheet, north + 3, 0) + "|" + cell(sheet, north + 3, 1) + "|" + cell(sheet, north + 3, 3) + "|" + cell(sheet, north + 3, 4));
            // Row index 81 is the 82nd row, the side 2 row of the last wall's block.
            assertEquals("Wall area side 2|6|Door|0", cell(sheet, 81, 0) + "|" + cell(sheet, 81, 1) + "|" + cell(sheet, 81, 3) + "|" + cell(sheet, 81, 4));
        }
    }

    @Test
    public void projectNameWithAColonStillGetsItsSheet() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7: attic", "Alice");
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        AppFlow.addWall(project, "North wall", null);
        try (HSSFWorkbook book = shareMaterialList(project)) {
            // A sheet name holds no colon and at most 31 characters.
            Sheet sheet = book.getSheet("Flat 7  attic_Material calculat");
            // With a single wall the sheet starts straight with that wall's block, with no
            // overview above it.
            assertEquals("North wall|Total wall area|12", cell(sheet, 0, 0) + "|" + cell(sheet, 1, 0) + "|" + cell(sheet, 1, 1));
        }
    }

    @Test
    public void theMailWaitsForTheWrittenWorkbook() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        AppFlow.addWall(project, "North wall", null);
        MaterialCalculatorListActivity list = ExportFlow.materialList(project);
        AppFlow.click(list, R.id.btn_nav_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyt_export_xls).performClick();
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        // Before the service has written the workbook, no mail gets a file that is not there yet.
        assertNull(shadowOf(list).peekNextStartedActivity());
        AppFlow.runService(ProjectXLSExportService.class);
        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheMailWaitsForTheWrittenWorkbook() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = ProjectExportOptionsTest.tabletProjectWithAWall(AppFlow.start());
        AppFlow.click(project, R.id.btn_Material_Calculator);
        View calculator = project.getFragmentManager().findFragmentByTag("material_calculator_dialog").getView();
        // the dialog's own button: the calculated pages that the pager adds hold buttons of the same id
        View xls = calculator.findViewById(R.id.export_as_xls);
        calculator.findViewById(R.id.btn_choose).performClick();
        calculator.findViewById(R.id.btn_calculate).performClick();
        AppFlow.idle();
        xls.performClick();
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        // Before the service has written the workbook, no mail gets a file that is not there yet.
        assertNull(shadowOf(project).peekNextStartedActivity());
        AppFlow.runService(ProjectXLSExportService.class);
        assertEquals(Intent.ACTION_SEND, shadowOf(project).getNextStartedActivity().getAction());
    }

    /**
     * Text of a cell via Cell.toString; the row and the cell must both exist.
     */
    private static String cell(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).toString();
    }
}
