/*
 * Drives the thermal camera import end to end under Robolectric against a camera object that holds
 * two shots and is reachable on a simulated Wi-Fi network. The static helpers build on one
 * another: camera() starts the camera and joins its network, openImport() opens the import screen
 * from a new project, awaitList() waits for the download, and importAll() imports both shots and
 * returns the project's thermal pictures. The tests then check the copied files and how an opened
 * image is drawn, deletion, recreation after process death, and the list fragment built by its
 * factory. Each test keeps its camera in a field so the @After method can stop it.
 */
package com.bosch.measuringmaster.media;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.colorpalette.ColorPaletteMgr;
import com.bosch.measuringmaster.colorpalette.impl.ColorPaletteMgrImpl;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.service.project.ThermalImportService;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ThermalActivity;
import com.bosch.measuringmaster.ui.activity.ThermalImagesImportActivity;
import com.bosch.measuringmaster.ui.fragment.ThermalImageListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import remote.thermalcamera.ThermalCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermalImportTest {

    /**
     * One name serves as the camera's network SSID and as the device name each imported picture
     * must carry.
     */
    static final String SSID = "IRCAM_GTC_TEST";
    private ThermalCamera camera;

    @After
    public void stopCamera() {
        // The field stays null if a test fails before camera() returns, so the check avoids
        // stopping a camera that was never stored.
        if (camera != null) camera.stop();
    }

    /** Camera with two shots a day apart; the phone is on its network. */
    static ThermalCamera camera() throws Exception {
        ThermalCamera camera = new ThermalCamera(SSID, "<FTP_USER>", "<FTP_PASSWORD>");
        // The two shots are 1700090000000 - 1700000000000 = 90,000,000 ms (25 hours) apart; the
        // second shot's 35 matches the maximum the opened image reports within 0.2, and its date
        // is the one shown in the last check of the first test.
        camera.takeShot(7, new Date(1700000000000L), 18f, 31f);
        camera.takeShot(8, new Date(1700090000000L), 18f, 35f);
        camera.start();
        camera.pointAppAt(AppFlow.app());
        joinNetwork(SSID);
        return camera;
    }

    /**
     * Makes the app see a connected Wi-Fi network with the given SSID, through the shadows of both
     * the Wi-Fi manager and the connectivity manager.
     */
    static void joinNetwork(String ssid) {
        WifiManager wifi = (WifiManager) AppFlow.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set on the WifiInfo before it is handed to the Wi-Fi manager as its
        // connection info.
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // The network info for TYPE_WIFI is registered as CONNECTED, so a connectivity check finds
        // Wi-Fi up as well as the SSID.
        shadowOf((ConnectivityManager) AppFlow.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Thermal image list of a new project, import screen opened from its create icon. */
    static ThermalImagesImportActivity openImport(RetrieveCustomerData project) {
        // Selects the thermal image section of the project screen first; the create icon clicked
        // next is the one that opens the import screen.
        AppFlow.click(project, R.id.lyt_thermal_image);
        AppFlow.click(project, R.id.imageCreateIcon);
        return AppFlow.follow(project, ThermalImagesImportActivity.class);
    }

    /** The import screen's list once the download is done (its threads close the last dialog when they end). */
    static ExpandableListView awaitList(ThermalImagesImportActivity importer) throws InterruptedException {
        ExpandableListView list = importer.findViewById(R.id.grid_thermal_images);
        // Waits for two conditions: the adapter is set, and the latest dialog is closed. The
        // adapter alone does not prove the threads that close the dialog have finished.
        AppFlow.await("the camera's images", () -> list.getExpandableListAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    /** Imports every shot of the camera into the project; returns the project's thermal pictures. */
    static List<PictureModel> importAll(RetrieveCustomerData project) throws Exception {
        ThermalImagesImportActivity importer = openImport(project);
        ExpandableListView list = awaitList(importer);
        // One group per camera shot, so the two shots from camera() must both be listed before
        // anything is selected.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        AppFlow.click(importer, R.id.btn_selectAll);
        AppFlow.click(importer, R.id.btn_import);
        // The import itself runs in ThermalImportService, which is run here so the pictures are
        // saved before the project is read back.
        AppFlow.runService(ThermalImportService.class);
        // The import screen finishes itself once the import has been started.
        assertTrue(importer.isFinishing());
        ProjectModel model = MeasuringMasterApp.getProjectManager(project).getProjectById(MeasuringMasterApp.getSelectedprojID());
        List<PictureModel> thermal = new ArrayList<>();
        // Only thermal pictures are collected, so any other pictures in the project do not affect
        // the count the callers check.
        for (PictureModel p : model.getPictures()) if (p.isThermalPicture()) thermal.add(p);
        return thermal;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importsTheCameraImagesAndOpensOneWithItsMeasurementData() throws Exception {
        camera = camera();
        ActivityController<RetrieveCustomerData> screen = AppFlow.createProjectController(AppFlow.start(), "Heating", "Bob");
        RetrieveCustomerData project = screen.get();
        List<PictureModel> thermal = importAll(project);
        assertEquals(2, thermal.size());
        for (PictureModel picture : thermal) {
            assertEquals(SSID, picture.getDeviceName());
            // The original is looked up in the camera's storage under the imported picture's name,
            // which means the import keeps file names.
            File original = new File(camera.getStorage(), picture.getName());
            assertTrue(picture.getName(), camera.getStoredFiles().contains(picture.getName()));
            // Both times are cut to whole seconds, so times that differ only in milliseconds still
            // match: 5123 ms and 5999 ms both give 5.
            assertEquals(original.lastModified() / 1000, picture.getCreatedDate().getTime() / 1000);
            // The imported file must be a byte-for-byte copy of the camera's file.
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(picture.getPathToPicture()).toPath()));
        }
        // The temporary download folder in the public Pictures directory must be gone once the
        // import is done.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".GTC_TEMP").exists());

        // back on the project screen, which lists the imported images
        screen.pause().resume();
        // Pausing and resuming the project screen, then idling, makes the grid show the pictures
        // just imported.
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_item_thermal_images);
        // Three entries for two imported images, so position 1 is the first image; the date check
        // at the end shows it is the newer shot.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        ThermalActivity opened = AppFlow.follow(project, ThermalActivity.class);
        // the image loads on a thread of its own, which closes the loading dialog last
        AppFlow.await("the image", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("\u0190 = 0.95", ((TextView) opened.findViewById(R.id.txt_emissivity)).getText().toString());
        assertEquals("T\u03c1 = 20 \u2103", ((TextView) opened.findViewById(R.id.txt_temperature)).getText().toString());
        // drawn in the camera's palette (iron), its spots found: hot in the middle, cold in a corner
        ((View) opened.findViewById(R.id.glm_thermal_draw_view)).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        Bitmap shown = ((BitmapDrawable) ((ImageView) opened.findViewById(R.id.gtc_picture_thermal_view)).getDrawable()).getBitmap();
        ColorPaletteMgr palettes = new ColorPaletteMgrImpl();
        // Index 2 selects the palette; entries 1023 and 0 are the two ends of its colour tables,
        // which the hot pixel near the middle and the cold corner pixel must match.
        int[] r = palettes.redPixels(2), g = palettes.greenPixels(2), b = palettes.bluePixels(2);
        assertEquals(Color.rgb(r[1023], g[1023], b[1023]), shown.getPixel(318, 238));
        assertEquals(Color.rgb(r[0], g[0], b[0]), shown.getPixel(1, 1));
        // The opened picture is read from PictureActivity's static plan rather than from the
        // stored project.
        PictureModel image = PictureActivity.getPlan();
        assertTrue(image.isHotSpot() && image.isColdSpot() && image.isCenterSpot());
        // The hot spot at (316, 236) lies near the pixel checked at (318, 238), and the cold spot
        // is at the origin, next to the corner pixel (1, 1).
        assertEquals(Arrays.asList(316f, 236f, 0f, 0f), Arrays.asList(image.getHotSpotX(), image.getHotSpotY(), image.getColdSpotX(), image.getColdSpotY()));
        assertEquals(35, image.getGtcMaxTempValueLabel(), 0.2);
        AppFlow.click(opened, R.id.menu_emissivity);
        // The emissivity menu item shows the overlay view.
        assertEquals(View.VISIBLE, opened.findViewById(R.id.gtc_overlay).getVisibility());
        // the newest shot comes first in the grid
        assertEquals(new SimpleDateFormat("M/d/yy", Locale.US).format(new Date(1700090000000L)),
                ((TextView) opened.findViewById(R.id.txt_gtcImageDate)).getText().toString());
    }

    @Test
    public void aDeletedThermalImageLeavesNoPhotoCountedInTheProject() throws Exception {
        camera = camera();
        ActivityController<RetrieveCustomerData> screen = AppFlow.createProjectController(AppFlow.start(), "Heating", "Bob");
        RetrieveCustomerData project = screen.get();
        importAll(project);
        screen.pause().resume();
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_item_thermal_images);
        // Row 1 is the first image, following the grid order described above; its delete icon
        // opens a confirmation.
        grid.getChildAt(1).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        // The positive button of the latest alert confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // A new manager instance reads the project from storage, so the result reflects what was
        // saved rather than what is held in memory.
        ProjectModel saved = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(MeasuringMasterApp.getSelectedprojID(), 20f);
        assertEquals(1, saved.getThermalIdentifiers().size());
        assertFalse(saved.hasPictures());
    }

    /** The process dies while the delete question for a thermal image is open: the screen comes back without it. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() throws Exception {
        camera = camera();
        ActivityController<RetrieveCustomerData> screen = AppFlow.createProjectController(AppFlow.start(), "Heating", "Bob");
        importAll(screen.get());
        screen.pause().resume();
        AppFlow.idle();
        GridView grid = screen.get().findViewById(R.id.grid_item_thermal_images);
        // The row view is built fresh from the adapter instead of being taken from the laid-out
        // children; clicking its delete icon opens the question dialog.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        ThermalImageListFragment.currentThermal = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(screen);
        // After recreation no fragment is found under the "MyDialog" tag.
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
    }

    /** The thermal image list made by its factory, without the drawer's arguments, opens an image. */
    @Test
    public void listFromItsFactoryOpensAnImage() throws Exception {
        camera = camera();
        // This test needs only the activity, not its controller, because it never pauses or
        // recreates the screen.
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Heating", "Bob");
        importAll(project);
        // The factory-built fragment replaces whatever the content frame held; its grid is then
        // found under the same id.
        project.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, ThermalImageListFragment.newInstance()).commit();
        AppFlow.idle();
        ((GridView) project.findViewById(R.id.grid_item_thermal_images)).performItemClick(null, 1, 1);
        AppFlow.follow(project, ThermalActivity.class);
        // Waiting for the loading dialog to close shows that the image opened from this fragment
        // loaded to the end.
        AppFlow.await("the image", () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
