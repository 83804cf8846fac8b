package com.bosch.measuringmaster.export;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.ExportActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.ExportDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project screen's project export: its options screen (phone) or dialog (tablet) sets the PDF's unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectExportOptionsTest {

    @Test
    public void onAPhoneTheOptionsScreenExportsInTheChosenUnit() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installMailApp();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        AppFlow.addWall(project, "North wall", null);
        AppFlow.click(project, R.id.btn_export_project);
        ExportActivity options = ExportFlow.cover(project, ExportActivity.class);
        ((Spinner) options.findViewById(R.id.spinner_unit)).setSelection(Unit.mm.ordinal());
        AppFlow.click(options, R.id.button_export);
        assertTrue(options.isFinishing());
        // "2450 mm" under the wall; the app's own unit would write "2 m", 3.6 mm wide.
        assertEquals(8, lengthLabelMm(project), 1);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheExportDialogExportsInTheChosenUnit() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installMailApp();
        MainActivity main = AppFlow.start();
        MeasuringMasterApp.getSettingsManager(main).getAppSettings().setUnit(Unit.m);
        RetrieveCustomerData project = tabletProjectWithAWall(main);
        AppFlow.click(project, R.id.btn_export_project);
        Dialog options = ((DialogFragment) project.getFragmentManager().findFragmentByTag(ExportDialogFragment.class.getName())).getDialog();
        ((Spinner) options.findViewById(R.id.spinner_unit)).setSelection(Unit.mm.ordinal());
        options.findViewById(R.id.button_export_pdf).performClick();
        assertEquals(8, lengthLabelMm(project), 1);
    }

    /** On a tablet, the chooser exports a project that has walls but no plans, with the material calculation. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheChooserExportsAProjectWithoutPlans() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        MainActivity main = AppFlow.start();
        RetrieveCustomerData project = tabletProjectWithAWall(main);
        AppFlow.click(project, R.id.btn_export_chooser);
        Dialog chooser = ((DialogFragment) project.getFragmentManager().findFragmentByTag("exportDialog")).getDialog();
        chooser.findViewById(R.id.export_choose_all).performClick();
        chooser.findViewById(R.id.export_calculate).performClick();
        AppFlow.runService(PDFExportService.class);
        assertEquals(Intent.ACTION_VIEW, shadowOf(project).getNextStartedActivity().getAction());
    }

    /**
     * On a tablet, the chooser's receivers of the app's own broadcasts are registered as not
     * exported, as the platform (Android 14 on) requires, and the export goes through.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheChooserRegistersItsReceiversAsNotExported() throws Throwable {
        AppFlow.withReceiverExportChecked(this::onATabletTheChooserExportsAProjectWithoutPlans);
    }

    /** Creates a project in the tablet's new-project dialog, adds a wall and opens its details page. */
    static RetrieveCustomerData tabletProjectWithAWall(MainActivity main) {
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        Dialog entry = ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) entry.findViewById(R.id.editText_ProjectName)).setText("Flat 7");
        entry.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        ExportFlow.addWalls(project, 1);
        AppFlow.click(project, R.id.txt_customer_data);
        return project;
    }

    /**
     * Waits for the PDF to be shared; it holds the project page and the wall's two sides, each a page
     * image. Returns the width of the gap that the wall length's label leaves in its dimension line.
     */
    private static double lengthLabelMm(RetrieveCustomerData project) throws Exception {
        AppFlow.await("the PDF", () -> shadowOf(project).peekNextStartedActivity() != null);
        Intent mail = shadowOf(project).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        PdfText read;
        try (InputStream in = project.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            read = new PdfText(in);
        }
        assertEquals(3, read.pages);
        Matcher image = Pattern.compile("/DCTDecode\\s[^>]*/Length (\\d+)\\s*>>\\s*stream\\n").matcher(read.raw);
        assertTrue(image.find() && image.find());
        byte[] jpeg = read.raw.substring(image.end(), image.end() + Integer.parseInt(image.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        double pxPerMm = page.getWidth() / 297.0;
        // The length's dimension line is the lowest row inked over more than 40 mm; the label sits in its gap.
        int[] row = new int[page.getWidth()];
        for (int y = page.getHeight() - 1; y >= 0; y--) {
            page.getPixels(row, 0, row.length, 0, y, row.length, 1);
            if (Arrays.stream(row).filter(pixel -> Color.red(pixel) < 200).count() > 40 * pxPerMm) {
                String ink = Arrays.stream(row).mapToObj(pixel -> Color.red(pixel) < 200 ? "#" : " ").collect(Collectors.joining()).trim();
                return ink.replaceAll("^#+|#+$", "").length() / pxPerMm;
            }
        }
        throw new AssertionError("no dimension line");
    }
}
