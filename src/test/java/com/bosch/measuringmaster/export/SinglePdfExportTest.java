/*
 * Exports single items (plan, wall, picture, thermal image, measurement list, area calculator,
 * material calculation) each from the screen that offers it and reads the resulting PDF. Before
 * each test a project "Flat 7" is created with metres as the app unit, and the controller is kept
 * so that a test can pause and resume that screen; after each test a thermal camera is stopped if
 * one was started. The viewed helper runs the export service synchronously, checks the view
 * intent's action, type and file name, and returns the page count, a form feed and the text.
 * choosePdf picks the PDF entry of the latest export dialog, and press drives the calculator's
 * number pad. Three tests rerun another test inside AppFlow.withReceiverExportChecked.
 */
package com.bosch.measuringmaster.export;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.service.project.AreaCalculatorExportService;
import com.bosch.measuringmaster.service.project.DetailedPlanPdfExportService;
import com.bosch.measuringmaster.service.project.GLMPicturePdfExportService;
import com.bosch.measuringmaster.service.project.GTCThermalPdfExportService;
import com.bosch.measuringmaster.service.project.ImportPlanSketchService;
import com.bosch.measuringmaster.service.project.MaterialCalculationPdfExportService;
import com.bosch.measuringmaster.service.project.MeasurementListPdfExportService;
import com.bosch.measuringmaster.service.project.ThermalImportService;
import com.bosch.measuringmaster.service.project.WallPdfExportService;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.ExportGlobalSettingsActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;
import com.bosch.measuringmaster.ui.activity.ThermalActivity;
import com.bosch.measuringmaster.ui.activity.ThermalImagesImportActivity;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Date;

import remote.thermalcamera.ThermalCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each item's own PDF, exported from the screen that offers it and opened in the device's PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class SinglePdfExportTest {

    /**
     * Only thermalImageWithItsTemperatures sets this; it stays null in every other test, hence the
     * null check in stopCamera.
     */
    private ThermalCamera camera;
    /**
     * Kept beside the activity so that a test can drive the project screen's lifecycle.
     */
    private ActivityController<RetrieveCustomerData> screen;
    private RetrieveCustomerData project;

    @Before
    public void openProject() {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        screen = AppFlow.createProjectController(AppFlow.start(), "Flat 7", "Alice");
        project = screen.get();
        // Metres make the measurement list and material calculation print whole metres and square
        // metres.
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
    }

    @After
    public void stopCamera() {
        // Stops a camera a test started, so that it does not outlive the test.
        if (camera != null) camera.stop();
    }

    /** Drawer pictures, a new picture named {@code name}; the camera's photo is taken in. */
    static PictureActivity newPicture(RetrieveCustomerData project, String name) throws Exception {
        AppFlow.saveNew(project, R.id.lyt_pictures, R.id.imageCreateIcon, "pictureDialog", R.id.picture_edit_text,
                R.id.saveButton_picture, name);
        PictureActivity picture = AppFlow.follow(project, PictureActivity.class);
        // The picture screen asks for a camera photo for a result; this intent is answered below.
        Intent camera = shadowOf(picture).getNextStartedActivityForResult().intent;
        // The 400 x 300 JPEG is written to plan.jpeg in the app's data directory before the camera
        // result is delivered.
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getDataDir(), "plan.jpeg"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the camera request with OK and no data intent.
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, null);
        AppFlow.idle();
        // Runs the import service started after the photo, so the picture is stored before the
        // test goes on.
        AppFlow.runService(ImportPlanSketchService.class);
        return picture;
    }

    /** Runs the export service the screen started; the screen opens the file {@code name} in the viewer: its text. */
    private static String viewed(Activity screen, Class<? extends IntentService> service, String name) throws Exception {
        AppFlow.runService(service);
        Intent view = shadowOf(screen).getNextStartedActivity();
        // All three checks in one string, for example "android.intent.action.VIEW application/pdf
        // Flat_7_Window.pdf".
        assertEquals(Intent.ACTION_VIEW + " application/pdf " + name, view.getAction() + " " + view.getType() + " " + view.getData().getLastPathSegment());
        try (InputStream in = screen.getContentResolver().openInputStream(view.getData())) {
            PdfText pdf = new PdfText(in);
            assertTrue(pdf.raw.startsWith("%PDF"));
            // The result looks like "1\fPicture : \nWindow\n1\n\f": the page count, a form feed,
            // then each page's text followed by its own form feed.
            return pdf.pages + "\f" + pdf.text;
        }
    }

    /** The PDF choice of the export dialog the screen shows. */
    private static void choosePdf() {
        // Works only while the latest alert dialog is the export dialog that offers the PDF
        // choice.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lyt_export_pdf).performClick();
        AppFlow.idle();
    }

    /** Presses the shown number-pad key labelled {@code key}, or its OK when null. */
    private static void press(String key) {
        // Every window's root view is searched, since the number pad is not part of the activity's
        // own view tree; pads that are not shown are skipped.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewGroup pad = root.findViewById(R.id.cal_keyboard_numeric);
            for (int i = 0; pad != null && pad.isShown() && i < pad.getChildCount(); i++) {
                View k = pad.getChildAt(i);
                // With a null key the first child already matches, and the OK (tick) icon is
                // clicked from the same root instead of the key.
                if (key == null || key.equals(AppFlow.text(k, R.id.key_text))) {
                    (key == null ? root.findViewById(R.id.tick_icon) : k).performClick();
                    // Each press is followed by 300 ms of idling so that the pad can move on
                    // before the next key.
                    AppFlow.idle(Duration.ofMillis(300));
                    return;
                }
            }
        }
        // Reached when no shown pad has the key, for example when the pad has closed too early.
        throw new AssertionError("no key " + key);
    }

    @Test
    public void planFromItsEditor() throws Exception {
        PlanActivity editor = AppFlow.newPlan(project, "Ground floor");
        View draw = editor.findViewById(R.id.plan_draw_view);
        // Two drags draw two joined walls, so the plan has something to export.
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 300);
        shadowOf(editor).clickMenuItem(R.id.action_plan_export);
        // The file name joins the project and plan names, with spaces as underscores.
        assertEquals("1\fPlans : \nGround floor\n1\n\f", viewed(editor, DetailedPlanPdfExportService.class, "Flat_7_Ground_floor.pdf"));
    }

    @Test
    public void wallFromTheWallView() throws Exception {
        AppFlow.saveNew(project, R.id.lyt_walls, R.id.imageCreateWallIcon, "wallDialog", R.id.wall_edit_text,
                R.id.saveButton_wall, "North wall");
        WallViewActivity wall = AppFlow.follow(project, WallViewActivity.class);
        // A wall's PDF has one page per side.
        shadowOf(wall).clickMenuItem(R.id.action_wall_export);
        // one page per side
        assertEquals("2\fWalls : \nNorth wall\n1\n\fWalls : \nNorth wall\n2\n\f",
                viewed(wall, WallPdfExportService.class, "Flat_7_North_wall.pdf"));
    }

    @Test
    public void wallsExportedOneAfterTheOtherGetAFileEach() throws Exception {
        // Each wall screen exports its wall as soon as it is opened, so two exports are queued
        // before any service runs.
        AppFlow.addWall(project, "North wall", wall -> shadowOf(wall).clickMenuItem(R.id.action_wall_export));
        AppFlow.addWall(project, "South wall", wall -> shadowOf(wall).clickMenuItem(R.id.action_wall_export));
        // the service takes the second export while its instance still runs
        Intent first = shadowOf(AppFlow.app()).getNextStartedService();
        Intent second = shadowOf(AppFlow.app()).getNextStartedService();
        // The first intent is handled by a freshly built service; the second is then passed to the
        // same instance's onHandleIntent, as when an intent arrives while the service still runs.
        WallPdfExportService service = Robolectric.buildIntentService(WallPdfExportService.class, first).create().handleIntent().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, second));
        // The wall PDF is read straight from the public Pictures directory, since no viewer is
        // started for it.
        File south = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Flat_7_South_wall.pdf");
        try (InputStream in = new FileInputStream(south)) {
            // The second export must have written the South wall, not repeated the first wall.
            assertEquals("Walls : \nSouth wall\n1\n", new PdfText(in).text.split("\f")[0]);
        }
    }

    @Test
    public void pictureFromItsExportDialog() throws Exception {
        PictureActivity picture = newPicture(project, "Window");
        shadowOf(picture).clickMenuItem(R.id.action_export);
        choosePdf();
        assertEquals("1\fPicture : \nWindow\n1\n\f", viewed(picture, GLMPicturePdfExportService.class, "Flat_7_Window.pdf"));
    }

    @Test
    public void thermalImageWithItsTemperatures() throws Exception {
        // One shot whose 18 and 31 come back in the PDF as the minimum and maximum in °C.
        camera = new ThermalCamera("IRCAM_GTC_TEST", "<FTP_USER>", "<FTP_PASSWORD>");
        camera.takeShot(7, new Date(1700000000000L), 18f, 31f);
        camera.start();
        camera.pointAppAt(AppFlow.app());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("IRCAM_GTC_TEST");
        // The Wi-Fi connection reports the camera's SSID, so the app sees the device as joined to
        // the camera.
        shadowOf((WifiManager) AppFlow.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        AppFlow.click(project, R.id.lyt_thermal_image);
        AppFlow.click(project, R.id.imageCreateIcon);
        ThermalImagesImportActivity importer = AppFlow.follow(project, ThermalImagesImportActivity.class);
        ExpandableListView list = importer.findViewById(R.id.grid_thermal_images);
        // Waits until the list has its adapter and the latest dialog has closed, that is until the
        // camera's images are loaded.
        AppFlow.await("the camera's images", () -> list.getExpandableListAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        AppFlow.click(importer, R.id.btn_selectAll);
        AppFlow.click(importer, R.id.btn_import);
        // Runs the import so that the thermal image is stored in the project before the grid is
        // read.
        AppFlow.runService(ThermalImportService.class);
        screen.pause().resume();
        AppFlow.idle();
        ((GridView) project.findViewById(R.id.grid_item_thermal_images)).performItemClick(null, 1, 1);
        ThermalActivity opened = AppFlow.follow(project, ThermalActivity.class);
        // Waits for the image's loading dialog to close before drawing.
        AppFlow.await("the image", () -> !ShadowDialog.getLatestDialog().isShowing());
        // the screen draws the image, which shows its temperatures (Robolectric draws nothing by itself)
        View image = opened.findViewById(R.id.glm_thermal_draw_view);
        // Drawing into a throwaway bitmap makes the view compute the temperatures that the export
        // then writes.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(opened).clickMenuItem(R.id.action_export);
        choosePdf();
        // The picture's name is read from the model, since the import sets it; non-word characters
        // in "Flat 7_" plus that name become underscores.
        String name = MeasuringMasterApp.getProjectManager(project).getProjectById(MeasuringMasterApp.getSelectedprojID()).getPictures().get(0).getName();
        assertEquals("1\f18 °C  -  31 °C\nMin : 18 °C\nMax : 31 °C\nSurface temperature : 31 °C\n1\n\f",
                viewed(opened, GTCThermalPdfExportService.class, ("Flat 7_" + name).replaceAll("\\W", "_") + ".pdf"));
    }

    @Test
    public void measurementListFromItsShareButton() throws Exception {
        DistanceMeasurement m = new DistanceMeasurement();
        m.setId(1);
        m.setResultType(1);
        m.setResultValue(2.345f);
        m.setCreatedDate(new Date(1000));
        ((MeasurementManagerImpl) MeasuringMasterApp.getMeasurementManager(project)).didReceiveGLMMeasurement(m, false);
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.btn_nav_share);
        choosePdf();
        // whole metres, as the export's decimals say; then the date
        String text = viewed(project, MeasurementListPdfExportService.class, "Flat 7_Measurement_list.pdf");
        // The value 2.345 is printed as "2 m".
        assertTrue(text, text.startsWith("1\fMeasurement list : \nFlat 7\n1\n2 m\n"));
    }

    @Test
    public void areaCalculatorFromItsMenu() throws Exception {
        // the group's unit label is "Qty"
        assertEquals("1\fArea calculation : \nFloors\n1\nGroup\n Qty\n12\n4 m\n3 m\n1 Qty/m²\n × \n × \n=\n12\n Qty\nSUM\n Qty\n12\n\f",
                areaCalculatorPdf("4"));
    }

    /** The export settings' unit (cm) is not the app's (m): the PDF gives the areas in cm² as it gives the lengths in cm. */
    @Test
    public void areaCalculatorInTheExportUnit() throws Exception {
        shadowOf(project).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(project, SettingsActivity.class);
        AppFlow.click(settings, R.id.export_global_settings_layout);
        ExportGlobalSettingsActivity export = AppFlow.follow(settings, ExportGlobalSettingsActivity.class);
        ((Spinner) export.findViewById(R.id.spinner_unit)).setSelection(Unit.cm.ordinal());
        AppFlow.idle();
        // Saving the export settings before the calculator is built makes its PDF use centimetres.
        AppFlow.click(export, R.id.button_export_global_save);
        // 2 m wide
        assertEquals("1\fArea calculation : \nFloors\n1\nGroup\n Qty\n60000\n200 cm\n300 cm\n1 Qty/cm²\n × \n × \n=\n60000\n Qty\nSUM\n Qty\n60000\n\f",
                areaCalculatorPdf("2"));
    }

    /** A new area calculator with one item of the given width in metres, 3 m high, quantity 1, exported from its menu. */
    private String areaCalculatorPdf(String width) throws Exception {
        // a finger on the screen puts the device into touch mode, as after any tap
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The new calculator named "Floors" opens on its own screen.
        AppFlow.saveNew(project, R.id.lyt_area_calculator, R.id.imageCreateIcon, "calculatorDialog",
                R.id.calculator_edit_text, R.id.saveButton_calculator, "Floors");
        CalculatorActivity calc = AppFlow.follow(project, CalculatorActivity.class);
        ExpandableListView list = calc.findViewById(R.id.calculator_group_list);
        // The footer is the list's last child; clicking it adds one group with one item.
        list.getChildAt(list.getChildCount() - 1).performClick(); // footer "+ Add group"
        AppFlow.idle();
        long t = SystemClock.uptimeMillis();
        // A touch down at (5, 5) on the width label opens the number pad.
        list.findViewById(R.id.valueLabelWidth).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppFlow.idle(Duration.ofMillis(300));
        // The keys go in this order: the width digit, OK, 3, OK, OK; each null in the array
        // presses OK.
        for (String key : new String[] {width, null, "3", null, null}) {
            press(key);
        }
        shadowOf(calc).clickMenuItem(R.id.action_export);
        // The file name is built from the project and calculator names, with underscores.
        return viewed(calc, AreaCalculatorExportService.class, "Flat_7_Floors.pdf");
    }

    /** The area calculator's receivers are registered as not exported, as Android 14 on requires. */
    @Test
    public void areaCalculatorWithItsReceiversNotExported() throws Throwable {
        AppFlow.withReceiverExportChecked(this::areaCalculatorFromItsMenu);
    }

    @Test
    public void materialCalculationFromItsShareDialog() throws Exception {
        AppFlow.addWall(project, "North wall", null);
        // Two walls in all: one added through its screen and one through ExportFlow.addWalls.
        ExportFlow.addWalls(project, 1);
        MaterialCalculatorListActivity list = ExportFlow.materialList(project);
        AppFlow.click(list, R.id.btn_nav_share);
        choosePdf();
        // The share starts the export service asynchronously, so the test waits for it before
        // viewed runs it.
        AppFlow.await(() -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        // 2450 x 2450 mm per side, in whole square metres; the two walls' totals come first
        String text = viewed(list, MaterialCalculationPdfExportService.class, "Flat 7_Material_calculation.pdf");
        // Two pages; the unattached walls' summary comes first, with side 1 adding 6 m² for each
        // of the two walls to make 12.
        assertTrue(text, text.startsWith("2\fMaterial calculation\n1\n Unattached walls \n Objects \n Wall area side 1 \n 12 \n  m² \n"));
        // Each wall alone shows 6 m² per side and 12 m² in total.
        assertTrue(text, text.contains(" Wall area side 1 \n 6 \n  m² \n") && text.contains(" Total wall area \n 12 \n  m² \n"));
    }

    /** The material list's receiver is registered as not exported, as Android 14 on requires. */
    @Test
    public void materialCalculationWithItsReceiverNotExported() throws Throwable {
        // Reruns the whole material calculation export with the receiver check in place.
        AppFlow.withReceiverExportChecked(this::materialCalculationFromItsShareDialog);
    }
}
