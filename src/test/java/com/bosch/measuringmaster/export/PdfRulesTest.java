package com.bosch.measuringmaster.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfRulesTest {

    /** Exports the open project through the chooser, everything chosen, and reads the PDF the viewer gets. */
    private static PdfText export(RetrieveCustomerData project) throws Exception {
        AppFlow.click(project, R.id.btn_export_chooser);
        ProjectExportOptionsChooserActivity chooser = ExportFlow.cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_choose_all);
        AppFlow.click(chooser, R.id.export_calculate);
        ExportFlow.runService(PDFExportService.class);
        Intent view = shadowOf(chooser).getNextStartedActivity();
        try (InputStream in = chooser.getContentResolver().openInputStream(view.getData())) {
            return new PdfText(in);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallIsDrawnAtTheChosenScale() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        ExportFlow.addWall(project, "North wall");
        PdfText read = export(project);
        Matcher image = Pattern.compile("/DCTDecode\\s[^>]*/Length (\\d+)\\s*>>\\s*stream\\n").matcher(read.raw);
        assertTrue(image.find());
        byte[] jpeg = read.raw.substring(image.end(), image.end() + Integer.parseInt(image.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        double pxPerMm = page.getWidth() / 297.0;
        // The wall's left edge: the first column with ink above the scale bar; it runs the wall's height.
        int left = -1;
        int top = -1;
        int bottom = -1;
        for (int x = 0; x < page.getWidth() && left < 0; x++) {
            for (int y = 0; y < page.getHeight() - 20 * pxPerMm; y++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    left = x;
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        // A new wall, 2450 mm high, on A4 at 1 : 25 (the step for a wall of this size): 98 mm.
        assertEquals(98, (bottom - top) / pxPerMm, 2);
        assertEquals(297 / 2.0, (left + 49 * pxPerMm) / pxPerMm, 15);
    }

    @Test
    public void contentsListContinuesOnTheSecondContentsPage() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        ExportFlow.addWalls(project, 13);
        PdfText read = export(project);
        // Contents (2 pages: 13 walls and their header fill the first), 2 sides per wall, then the
        // material list: the totals and two walls per page.
        assertEquals(2 + 26 + 7, read.pages);
        String[] pages = read.text.split("\f");
        Matcher line = Pattern.compile("1\\.(\\d+) (Wall \\d+)\n(\\d+)\n").matcher(pages[0]);
        for (int i = 1; i <= 13; i++) {
            assertTrue(pages[0], line.find());
            assertEquals(i + " " + (2 * i + 1), line.group(1) + " " + line.group(3));
            assertEquals("Walls : \n" + line.group(2) + "\n" + (2 * i + 1) + "\n", pages[2 * i]);
        }
        assertEquals("Measuring App\n2. Material calculator\n29\n", pages[1]);
        assertTrue(pages[28], pages[28].startsWith("Material calculation\n29\n Unattached walls \n"));
        // 26 sides of 2450 x 2450 mm: 1679.87 sq ft (past 1000 ft the feet are decimal).
        assertTrue(pages[28], pages[28].contains(" Total wall area \n 1679.87² \n"));
        int walls = 0;
        for (int page = 28; page < 35; page++) {
            assertTrue(pages[page], pages[page].startsWith("Material calculation\n" + (page + 1) + "\n"));
            walls += pages[page].split(" Wall area side 1 ").length - 1;
        }
        assertEquals(1 + 13, walls);
    }

    @Test
    public void metricWallAreasCarryTheirUnit() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        ExportFlow.addWalls(project, 1);
        String[] pages = export(project).text.split("\f");
        // 2450 x 2450 mm per side, in whole square metres as the export's decimals say.
        assertEquals("Material calculation\n4\n Wall 1 \n Objects \n Wall area side 1 \n 6 \n  m² \n Sockets \n 0 \n"
                + " Wall area side 2 \n 6 \n  m² \n Window \n 0 \n Total wall area \n 12 \n  m² \n Door \n 0 \n", pages[3]);
    }
}
