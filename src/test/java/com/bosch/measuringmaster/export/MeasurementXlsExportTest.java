/*
 * Tests mailing the measurement list as an XLS workbook. Two measurements are fed straight into
 * the measurement manager: a distance, and an area with two sides. The list is then shared as XLS,
 * the export service run by hand, and the workbook read back through the mail intent's stream. The
 * checks cover the subject and type, the sheet name, and the row order and rounding, and that no
 * mail starts before the service has written the file.
 */
package com.bosch.measuringmaster.export;

import android.content.Intent;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.xls.MeasurementXLSExportService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasurementXlsExportTest {

    @Test
    public void measurementListIsMailedAsAWorkbook() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        // A distance and an area (2 m x 3 m) arrive from the laser meter.
        MeasurementManagerImpl meter = (MeasurementManagerImpl) MeasuringMasterApp.getMeasurementManager(project);
        // Id 1 is a 2.75 m distance, and id 2 a 6 m² area measured as 2 m by 3 m.
        meter.didReceiveGLMMeasurement(measured(1, 2.75f, 0, 0), false);
        meter.didReceiveGLMMeasurement(measured(2, 6f, 2f, 3f), false);
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.btn_nav_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyt_export_xls).performClick();
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        AppFlow.runService(MeasurementXLSExportService.class);

        // The mail app gets the workbook, the project's name as subject.
        Intent mail = shadowOf(project).getNextStartedActivity();
        // The workbook goes out as a message/rfc822 mail, with the project name as subject.
        assertEquals(Intent.ACTION_SEND + " message/rfc822 Flat 7", mail.getAction() + " " + mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        try (InputStream in = project.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM));
             HSSFWorkbook book = new HSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("Flat 7_Measurement list");
            // Newest first; an area is followed by its two sides. Rounded to whole units, as the export's decimals say.
            assertEquals("Picture name|Value|Unit|Type", row(sheet, 0));
            assertEquals("|6|m\u00b2|Area", row(sheet, 1));
            assertEquals("a|2|m|Length", row(sheet, 2));
            assertEquals("b|3|m|Length", row(sheet, 3));
            assertEquals("|3|m|Length", row(sheet, 4));
            // Last row index 4 means a header and four data rows, and nothing more.
            assertEquals(4, sheet.getLastRowNum());
        }
    }

    @Test
    public void theMailWaitsForTheWrittenWorkbook() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.btn_nav_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyt_export_xls).performClick();
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        // Before the service has written the workbook, no mail gets a file that is not there yet.
        assertNull(shadowOf(project).peekNextStartedActivity());
        AppFlow.runService(MeasurementXLSExportService.class);
        Intent mail = shadowOf(project).getNextStartedActivity();
        try (InputStream in = project.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("Flat 7_Measurement list", new HSSFWorkbook(in).getSheetName(0));
        }
    }

    /**
     * Type 1 when there is no first side, else 2; the timestamp and date are id * 1000 ms, so a
     * higher id is newer.
     */
    private static DistanceMeasurement measured(long id, float result, float a, float b) {
        DistanceMeasurement m = new DistanceMeasurement();
        m.setId(id);
        m.setResultType(a == 0 ? 1 : 2);
        m.setResultValue(result);
        m.setValue1(a);
        m.setValue2(b);
        m.setResultTimestamp(id * 1000);
        m.setCreatedDate(new Date(id * 1000));
        return m;
    }

    /**
     * Columns 0, 1, 2 and 5 are joined with "|"; a blank first cell leaves the row starting with
     * "|".
     */
    private static String row(Sheet sheet, int index) {
        StringBuilder cells = new StringBuilder();
        // date and time (columns 3, 4) follow the machine's time zone
        for (int c : new int[] {0, 1, 2, 5}) {
            cells.append(c == 0 ? "" : "|").append(sheet.getRow(index).getCell(c));
        }
        return cells.toString();
    }
}
