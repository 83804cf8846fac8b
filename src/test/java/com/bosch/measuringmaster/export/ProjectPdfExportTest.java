package com.bosch.measuringmaster.export;

import android.content.Intent;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectPdfExportTest {

    @Test
    public void exportChooserWritesTheProjectPdfAndSharesIt() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        ExportFlow.addWall(project, "North wall");
        AppFlow.click(project, R.id.btn_export_chooser);
        ProjectExportOptionsChooserActivity chooser = ExportFlow.cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_choose_all);
        AppFlow.click(chooser, R.id.export_calculate);
        ExportFlow.runService(PDFExportService.class);

        // The chooser opens the file in the device's PDF viewer.
        Intent view = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        PdfText read;
        try (InputStream in = chooser.getContentResolver().openInputStream(view.getData())) {
            read = new PdfText(in);
        }
        assertTrue(read.raw.startsWith("%PDF"));
        // Project page, the wall's two sides, the material calculation.
        assertEquals(4, read.pages);
        String[] pages = read.text.split("\f");
        assertTrue(pages[0], pages[0].contains("Project: \nFlat 7\nContact: \nAlice\n"));
        assertTrue(pages[0], pages[0].endsWith("Table of contents\n1. Walls\n1.1 North wall\n2\n2. Material calculator\n4\n"));
        assertEquals("Walls : \nNorth wall\n2\n", pages[1]);
        assertEquals("Walls : \nNorth wall\n3\n", pages[2]);
        assertTrue(pages[3], pages[3].startsWith("Material calculation\n4\n North wall \n"));
    }
}
