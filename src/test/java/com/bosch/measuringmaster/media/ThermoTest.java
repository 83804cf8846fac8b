/*
 * Covers thermo measurements on a photo: placing cross hairs, sending detector readings to them,
 * saving and reloading, sharing, uploading a PDF, and recreating the screen after process death.
 * openWithPhoto() is the shared setup; it creates a project and a thermo measurement named "North
 * wall", opens it and takes a photo. One test works with a detector that is attached in the test
 * and detached in @After. Other tests call didReceiveGISMeasurement directly with readings built
 * by reading(). Results are checked through a fresh ProjectManagerImpl that reads the saved
 * project and its thermo list back from storage.
 */
package com.bosch.measuringmaster.media;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.os.SystemClock;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.ThermoExportService;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.fragment.ThermoListFragment;
import com.bosch.measuringmaster.ui.fragment.MultipleThermoExportFragment;
import com.bosch.measuringmaster.ui.view.ThermoPopupLayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import remote.docserver.DocumentServer;
import remote.thermodetector.ThermoDetectorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermoTest {

    private ThermoDetectorStandIn detector;

    @After
    public void detach() {
        if (detector != null) detector.detach();
    }

    /** A new thermo measurement of a new project, its photo taken. */
    static ThermoActivity openWithPhoto(MainActivity main) throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(main, "Cellar", "Bob");
        // Saves a new item from the thermo section through the dialog tagged "thermoDialog",
        // naming it "North wall"; the upload test later sees this name as "North_wall".
        AppFlow.saveNew(project, R.id.lyt_thermo_measuring, R.id.imageCreateIcon, "thermoDialog", R.id.thermo_edit_text,
                R.id.saveButton_thermo, "North wall");
        ThermoActivity thermo = AppFlow.follow(project, ThermoActivity.class);
        MediaFlow.takePhoto(thermo);
        return thermo;
    }

    /** The thermo list's share opens the export, its receiver registered as not exported as Android 14 on requires. */
    @Test
    public void thermoListShareOpensTheExportWithItsReceiverNotExported() throws Throwable {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Cellar", "Bob");
        AppFlow.click(project, R.id.lyt_thermo_measuring);
        // The share click runs inside the helper that checks the export flag of receivers
        // registered while it runs.
        AppFlow.withReceiverExportChecked(() -> AppFlow.click(project, R.id.btn_nav_share));
        // The export fragment is found under its class name as the tag and must have reached the
        // resumed state.
        assertTrue(project.getFragmentManager().findFragmentByTag(MultipleThermoExportFragment.class.getName()).isResumed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoGetsACrossHairWithTheDetectorMeasurement() throws Exception {
        detector = new ThermoDetectorStandIn();
        detector.attach();
        MainActivity main = AppFlow.start();
        // The app connects before the measurement is opened, so the detector readings reach the
        // thermo screen.
        AppFlow.connect(main);
        ThermoActivity thermo = openWithPhoto(main);
        // The create tool is chosen before the tap, so the tap places a cross hair.
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_create).performClick();
        AppFlow.idle();
        View canvas = thermo.findViewById(R.id.thermo_draw_view);
        AppFlow.tap(canvas, 160, 200);
        CrossHairModel placed = thermo.currentThermo.getAllCrossHairs().get(0);
        // dew point mode; 21, 22 and 21.5 °C read on the surface while the button is held; 19 °C, 55 % in the room
        detector.measure(2, 19f, 55f, 21f, 22f, 21.5f);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An empty 80x60 bitmap compressed as JPEG at quality 90 supplies the picture bytes. The
        // saved GIS picture is later compared with these bytes.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        detector.sendPicture(jpeg.toByteArray());
        // The picture arrives asynchronously; its path on the cross hair is the sign it was saved.
        AppFlow.await("the detector's picture", () -> placed.getPathToGISPicture() != null);
        // its marker is drawn where it was placed
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        // Only the alpha of the pixel at the tap point is checked, and it must be fully opaque.
        assertEquals(0xff, Color.alpha(shown.getPixel(160, 200)));
        // Going back saves the measurement, and the fresh manager below then reads it from
        // storage.
        thermo.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel saved = fresh.getProjectById(MeasuringMasterApp.getSelectedprojID(), 20f);
        // The project alone does not carry the thermo list; loadProjectThermo must run before
        // getThermoList is read.
        fresh.loadProjectThermo(saved, 20f);
        ThermoModel model = saved.getThermoList().get(0);
        assertEquals("North wall", model.getName());
        assertTrue(new File(model.getPathToPicture()).length() > 0);
        CrossHairModel crossHair = model.getAllCrossHairs().get(0);
        ThermoMeasurement m = crossHair.getThermoMeasurement();
        assertEquals(2, m.getMeasMode());
        // The dew point is rounded to two decimals before comparing, for example 9.7512 * 100 =
        // 975.12, which rounds to 975, and 975 / 100 = 9.75.
        assertEquals(Arrays.asList(21.5f, 21f, 22f, 21.5f, 19f, 55f, 9.75f, 0.95f),
                Arrays.asList(m.getTempIR(), m.getTempIRMin(), m.getTempIRMax(), m.getTempIRAvg(), m.getTempAmb(),
                        m.getHumidity(), Math.round(m.getTempDewPoint() * 100) / 100f, m.getEmissionDegree()));
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(crossHair.getPathToGISPicture()).toPath()));
    }

    @Test
    public void detectorReadingsGoToTheRightCrossHair() throws Exception {
        ThermoActivity thermo = openWithPhoto(AppFlow.start());
        View canvas = thermo.findViewById(R.id.thermo_draw_view);
        ThermoMeasurement first = reading(21.5f, 19f, 55f), second = reading(16f, 19f, 60f), third = reading(24f, 20f, 50f);
        // without a cross hair the reading waits for the next one placed (the cross-hair tool is taken up)
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_select).performClick();
        thermo.didReceiveGISMeasurement(first);
        AppFlow.idle();
        // A reading that arrives with no cross hair creates nothing by itself; it is held until
        // the next tap places one.
        assertTrue(thermo.currentThermo.getAllCrossHairs().isEmpty());
        AppFlow.tap(canvas, 100, 150);
        CrossHairModel a = thermo.currentThermo.getAllCrossHairs().get(0);
        // assertSame checks that the cross hair holds the very reading object that was sent, not a
        // copy of it.
        assertSame(first, a.getThermoMeasurement());
        // a measured cross hair keeps its value even while selected
        thermo.didReceiveGISMeasurement(second);
        AppFlow.idle();
        assertSame(first, a.getThermoMeasurement());
        AppFlow.tap(canvas, 220, 300);
        CrossHairModel b = thermo.currentThermo.getAllCrossHairs().get(1);
        assertSame(second, b.getThermoMeasurement());
        // unless the user chose to edit it (long press, first option)
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 800 ms apart, with the looper run for that time in
        // between, make a long press that opens the options dialog.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        AppFlow.idle(Duration.ofMillis(800));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 150, 0));
        AppFlow.idle();
        DialogFragment options = (DialogFragment) thermo.getFragmentManager().findFragmentByTag("crossHairOptions");
        ((ListView) options.getView().findViewById(R.id.thermo_option_list_view)).performItemClick(null, 0, 0);
        AppFlow.idle();
        thermo.didReceiveGISMeasurement(third);
        AppFlow.idle();
        // The third reading replaces a's value, while b keeps the second reading.
        assertSame(third, a.getThermoMeasurement());
        assertSame(second, b.getThermoMeasurement());
    }

    @Test
    public void tappingAnotherCrossHairMovesTheOpenMenuToIt() throws Exception {
        ThermoActivity thermo = openWithPhoto(AppFlow.start());
        View canvas = thermo.findViewById(R.id.thermo_draw_view);
        ThermoPopupLayerView layer = thermo.findViewById(R.id.thermo_popup_layer);
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_select).performClick();
        // Two readings are sent, each before a tap, so both cross hairs are measured when the
        // popover test starts.
        thermo.didReceiveGISMeasurement(reading(21.5f, 19f, 55f));
        AppFlow.idle();
        AppFlow.tap(canvas, 100, 150);
        thermo.didReceiveGISMeasurement(reading(16f, 19f, 60f));
        AppFlow.idle();
        AppFlow.tap(canvas, 220, 300);
        // with the select tool the second one's menu is open; a tap on the first moves it there
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_select).performClick();
        AppFlow.idle();
        assertTrue(layer.getSelectedPopover().isVisible());
        AppFlow.tap(canvas, 100, 150);
        // A tap on the first cross hair moves the open popover to it instead of closing it.
        assertSame(thermo.currentThermo.getAllCrossHairs().get(0), layer.getSelectedPopover().getSelectedCrossHair());
        assertTrue(layer.getSelectedPopover().isVisible());
    }

    @Test
    public void aSavedCrossHairKeepsItsPlaceAndReadingsWhenSavedAgain() throws Exception {
        ThermoActivity thermo = openWithPhoto(AppFlow.start());
        thermo.findViewById(R.id.thermo_bootomLLView).findViewById(R.id.menu_select).performClick();
        thermo.didReceiveGISMeasurement(reading(21.5f, 19f, 55f));
        AppFlow.idle();
        // The tap at (101, 151) places the cross hair, and its position must survive saving and
        // reloading to within 1e-3.
        AppFlow.tap(thermo.findViewById(R.id.thermo_draw_view), 101, 151);
        CrossHairModel placed = thermo.currentThermo.getAllCrossHairs().get(0);
        thermo.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel saved = fresh.getProjectById(MeasuringMasterApp.getSelectedprojID(), 20f);
        fresh.loadProjectThermo(saved, 20f);
        CrossHairModel crossHair = saved.getThermoList().get(0).getAllCrossHairs().get(0);
        assertEquals(placed.position.x, crossHair.position.x, 1e-3);
        assertEquals(placed.position.y, crossHair.position.y, 1e-3);
        // changed and saved again, with the readings the detector did not send (minimum, maximum)
        ThermoModel model = saved.getThermoList().get(0);
        // Without the modified flag the second save might be skipped; it is set so saveThermoModel
        // writes the reloaded model out again.
        model.setModified(true);
        fresh.saveThermoModel(saved, model);
        fresh.loadProjectThermo(saved, 20f);
        ThermoMeasurement m = saved.getThermoList().get(0).getAllCrossHairs().get(0).getThermoMeasurement();
        // Only the values reading() sets are compared; minimum and maximum were never sent and are
        // not checked.
        assertEquals(Arrays.asList(21.5f, 19f, 55f, 0.95f),
                Arrays.asList(m.getTempIR(), m.getTempAmb(), m.getHumidity(), m.getEmissionDegree()));
    }

    @Test
    public void pdfGoesToTheChosenFolderOfTheDocumentServer() throws Exception {
        // The server keeps uploads in a fresh temporary directory and is shut down in finally even
        // when an assertion fails.
        DocumentServer server = new DocumentServer(Files.createTempDirectory("uploads").toFile());
        server.start();
        try {
            ThermoActivity thermo = openWithPhoto(AppFlow.start());
            // signed in before
            thermo.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE).edit().putString("accessToken", server.issueAccessToken())
                    .putLong("expires", System.currentTimeMillis() + 60_000).commit();
            AppFlow.click(thermo, R.id.btn_nav_share_procore);
            ProcoreTargetFolderActivity folders = AppFlow.follow(thermo, ProcoreTargetFolderActivity.class);
            Spinner subFolders = folders.findViewById(R.id.spinner_procore_levelTwoFolder);
            // The sub-folder spinner is filled asynchronously from the server; index 1 is chosen
            // once both entries are there.
            AppFlow.await("the folders", () -> subFolders.getCount() == 2);
            subFolders.setSelection(1);
            AppFlow.idle();
            AppFlow.click(folders, R.id.procore_button_done);
            // The folder screen's result is handed back to the thermo screen by hand, since
            // Robolectric does not deliver activity results on its own.
            shadowOf(thermo).receiveResult(shadowOf(thermo).getNextStartedActivityForResult().intent,
                    shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
            // The export service runs first to produce the PDF, then the upload service sends it.
            AppFlow.runService(ThermoExportService.class);
            AppFlow.runService(UploadToVendorProcore.class);
            // The wait ends once the latest dialog is no longer a progress dialog, that is, when
            // the result alert has replaced it.
            AppFlow.await("the upload", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

            DocumentServer.Upload upload = server.getUploads().get(0);
            assertEquals("1000", upload.fields.get("parentFolderId"));
            // The measurement name "North wall" is uploaded with its space turned into an
            // underscore.
            assertEquals("North_wall", upload.fields.get("fileName"));
            assertTrue(upload.file.length() > 0);
            assertEquals("Document titled North_wall successfully uploaded",
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            server.shutdown();
        }
    }

    /**
     * Builds a reading with the average equal to the surface temperature, a dew point of 9.8 and
     * an emission degree of 0.95; minimum and maximum are left unset.
     */
    static ThermoMeasurement reading(float surface, float ambient, float humidity) {
        ThermoMeasurement m = new ThermoMeasurement();
        m.setTempIR(surface);
        m.setTempAmb(ambient);
        m.setHumidity(humidity);
        m.setTempIRAvg(surface);
        m.setTempDewPoint(9.8f);
        m.setEmissionDegree(0.95f);
        return m;
    }

    /** The process dies while the delete question for a thermo measurement is open: the list comes back, it stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() throws Exception {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "Cellar", "Bob");
        AppFlow.saveNew(project.get(), R.id.lyt_thermo_measuring, R.id.imageCreateIcon, "thermoDialog", R.id.thermo_edit_text,
                R.id.saveButton_thermo, "North wall");
        ThermoActivity thermo = AppFlow.follow(project.get(), ThermoActivity.class);
        MediaFlow.takePhoto(thermo);
        // Going back saves the new measurement before the project screen is paused and resumed to
        // refresh its grid.
        thermo.onBackPressed();
        project.pause().resume();
        AppFlow.idle();
        GridView grid = project.get().findViewById(R.id.grid_view_thermos);
        // Position 1 of the grid holds the measurement, and its delete icon opens the question.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        ThermoListFragment.currentThermo = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        // Two grid entries after recreation, the same layout in which position 1 held the
        // measurement, so the measurement was not deleted.
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_thermos)).getCount());
    }
}
