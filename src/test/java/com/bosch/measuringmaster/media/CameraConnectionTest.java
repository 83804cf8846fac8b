/*
 * Tests the FTP client against a local ThermalCamera server, and the screens that depend on
 * reaching the camera. Client-level tests cover refused connections, a wrong login, and a download
 * that includes a name the camera does not have. Screen-level tests put the phone on a chosen
 * network with ThermalImportTest.joinNetwork and then check the import error dialog, the fallback
 * to the Wi-Fi setup, the Wi-Fi screen's camera row, and the how-to pager after the activity is
 * recreated. The helpers tapOwn and page read the static WifiConnectionActivity.pager, so they
 * only work while a Wi-Fi screen is showing it.
 */
package com.bosch.measuringmaster.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ThermalImagesImportActivity;
import com.bosch.measuringmaster.ui.activity.WifiConnectionActivity;
import com.bosch.measuringmaster.wifi.impl.FTPClientMgrImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import remote.thermalcamera.ThermalCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FTP link to the camera and the import screen's answers when something is missing. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {

    /**
     * Set only by tests that need a running camera; it stays null in the others, which is why
     * stopCamera checks it.
     */
    private ThermalCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /**
     * Port 0 makes the system pick a free port. Closing the socket when the try block ends leaves
     * that port with no listener, so connections to it are refused.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void noConnectionToAnUnreachableCameraOrWithAWrongLogin() throws Exception {
        FTPClientMgrImpl client = new FTPClientMgrImpl();
        // A refused connection returns false, and listing afterwards gives null rather than an
        // empty array.
        assertFalse(client.createFtpConnection(ThermalCamera.HOST, "<FTP_USER>", "<FTP_PASSWORD>", closedPort()));
        assertNull(client.ftpPrintFilesList());
        camera = new ThermalCamera(ThermalImportTest.SSID, "<FTP_USER>", "<FTP_PASSWORD>");
        int port = camera.start();
        // Same camera and port, so only the password differs between the refused and the accepted
        // login.
        assertFalse(client.createFtpConnection(ThermalCamera.HOST, "<FTP_USER>", "wrong", port));
        assertTrue(client.createFtpConnection(ThermalCamera.HOST, "<FTP_USER>", "<FTP_PASSWORD>", port));
        client.disconnectFtpConnection();
    }

    @Test
    public void downloadCountsImagePairsAndKeepsNoBrokenFile() throws Exception {
        camera = ThermalImportTest.camera();
        FTPClientMgrImpl client = new FTPClientMgrImpl();
        List<Integer> progress = new ArrayList<>();
        // Records every count the client reports; disconnectWifi is left empty because this test
        // has no Wi-Fi to drop.
        client.setDownloadProgressDialog(new FTPClientMgrImpl.DownloadProgress() {
            public void setDownloadCount(int count) {
                progress.add(count);
            }

            public void disconnectWifi() {
            }
        });
        assertTrue(client.createFtpConnection(ThermalCamera.HOST, "<FTP_USER>", "<FTP_PASSWORD>", camera.getPort()));
        String[] listed = client.ftpPrintFilesList();
        Arrays.sort(listed);
        // Both sides are sorted, so the listing order on the camera does not matter.
        assertArrayEquals(camera.getStoredFiles().stream().sorted().toArray(), listed);
        for (String name : listed) {
            // Times are compared in whole seconds, so milliseconds on either side are ignored.
            assertEquals(new File(camera.getStorage(), name).lastModified() / 1000, client.getFileListHashMap().get(name).getTime() / 1000);
        }
        List<String> wanted = new ArrayList<>(Arrays.asList(listed));
        wanted.add(2, "RB000990000X.JPG");   // not on the camera
        File phone = Files.createTempDirectory("pictures").toFile();
        // The name the camera lacks makes the download return false, yet the files around it are
        // still fetched.
        assertFalse(client.ftpDownload(wanted, phone.getPath()));
        client.disconnectFtpConnection();
        // Progress is reported per image pair, not per file: 1 then 2, while four items are
        // recorded as downloaded below.
        assertEquals(Arrays.asList(1, 2), progress);
        // Files are written to the hidden ".GTC_TEMP" folder under the target path. Its contents
        // match the listing exactly, so the missing name left no file behind.
        String[] stored = new File(phone, ".GTC_TEMP").list();
        Arrays.sort(stored);
        assertArrayEquals(listed, stored);
        assertEquals(4, client.getAlreadyDownloadedItems().size());
        // The date map is sorted, so lastKey is the latest image date the client read.
        assertEquals(new Date(1700090000000L), client.getThermalImageDateMap().lastKey());
    }

    @Test
    public void importScreenTellsWhenTheCameraDoesNotAnswer() throws Exception {
        ThermalImportTest.joinNetwork(ThermalImportTest.SSID);
        // The stored host and port point the importer at a port with no listener while the phone
        // is on the camera's network, so the import tries to connect and fails.
        AppFlow.app().getSharedPreferences(ThermalCamera.PREFERENCES, 0).edit()
                .putString(ThermalCamera.KEY_HOST, ThermalCamera.HOST).putInt(ThermalCamera.KEY_PORT, closedPort()).commit();
        ThermalImagesImportActivity importer = ThermalImportTest.openImport(AppFlow.createProject(AppFlow.start(), "Heating", "Bob"));
        AppFlow.await("the error message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(importer.getString(R.string.ftp_connection_failed), shadowOf(alert).getMessage().toString());
        // Confirming the error closes the import screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(importer.isFinishing());
    }

    @Test
    public void offTheCameraNetworkTheImportLeadsToTheWifiSetup() throws Exception {
        ThermalImportTest.joinNetwork("HomeNet");
        LocationManager location = (LocationManager) AppFlow.app().getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off and the phone on another network, creating a thermal
        // image first asks for location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Heating", "Bob");
        AppFlow.click(project, R.id.lyt_thermal_image);
        AppFlow.click(project, R.id.imageCreateIcon);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(project.getString(R.string.request_location_permission_wifi), shadowOf(ask).getMessage().toString());
        // Declining still opens the importer, which finishes at once and hands over to the Wi-Fi
        // setup screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        ThermalImagesImportActivity importer = AppFlow.follow(project, ThermalImagesImportActivity.class);
        assertTrue(importer.isFinishing());
        assertEquals(WifiConnectionActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Wi-Fi screen's row of the known camera ("+" when the connected mark shows), or "" for none. */
    static String row(WifiConnectionActivity wifi) {
        // Only the first row of the device list is read, as "name: status", with " +" added when
        // the connected icon is visible.
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.ll_device_wifi).getVisibility());
        ViewGroup rows = wifi.findViewById(R.id.connected_device_list_wifi);
        if (rows.getChildCount() == 0) return "";
        return AppFlow.text(rows.getChildAt(0), R.id.chkbxConnectedDevice) + ": " + AppFlow.text(rows.getChildAt(0), R.id.connection_status)
                + (wifi.findViewById(R.id.img_connection_wifi).getVisibility() == View.VISIBLE ? " +" : "");
    }

    @Test
    public void wifiScreenShowsTheCameraItJoinedAndWhetherItIsConnected() throws Exception {
        ThermalImportTest.joinNetwork("HomeNet");
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Heating", "Bob");
        AppFlow.click(project, R.id.lyt_thermal_image);
        AppFlow.click(project, R.id.icon_nav_wifi);
        WifiConnectionActivity wifi = AppFlow.follow(project, WifiConnectionActivity.class);
        // The camera has not been joined yet, so the list is empty.
        assertEquals("", row(wifi));
        // the camera's network is joined in the system settings that the screen opens
        AppFlow.click(wifi, R.id.btn_settings_wifi);
        // The settings screen is started for a result, and that result is what the Wi-Fi screen
        // reacts to.
        Intent settings = shadowOf(wifi).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        ThermalImportTest.joinNetwork(ThermalImportTest.SSID);
        // Even with RESULT_CANCELED the screen finishes, since the phone is now on the camera's
        // network.
        shadowOf(wifi).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(wifi.isFinishing());
        // elsewhere the screen lists the camera as not connected, and as connected once the phone is back on its network
        ThermalImportTest.joinNetwork("HomeNet");
        AppFlow.click(project, R.id.icon_nav_wifi);
        ActivityController<WifiConnectionActivity> again = AppFlow.followController(project, WifiConnectionActivity.class);
        // On the home network the screen still lists the camera it joined earlier, marked not
        // connected.
        assertEquals(ThermalImportTest.SSID + ": Not connected", row(again.get()));
        ThermalImportTest.joinNetwork(ThermalImportTest.SSID);
        // The status is read again on resume, after the phone rejoins the camera network.
        again.pause().resume();
        assertEquals(ThermalImportTest.SSID + ": Connected +", row(again.get()));
    }

    /** Taps the screen's own view {@code id}, not its namesake on a pager page (the pages reuse the screen's layout). */
    static void tapOwn(WifiConnectionActivity wifi, int id) {
        // The first child of the content view is the screen's root. Its direct children are
        // searched one by one, and the pager is skipped so that a matching view inside a page is
        // never tapped.
        ViewGroup screen = (ViewGroup) ((ViewGroup) wifi.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // A child that is the pager yields null and the loop moves on to the next child.
            View own = screen.getChildAt(i) == WifiConnectionActivity.pager ? null : screen.getChildAt(i).findViewById(id);
            if (own != null) {
                own.performClick();
                AppFlow.idle();
                return;
            }
        }
        // Reached only if no child outside the pager holds the id.
        throw new AssertionError("no view " + id);
    }

    /** The page of the how-to-connect pager that shows {@code part} (step1 or step2). */
    static View page(int part) {
        // Relies on every page containing a view with this id; a page without it would cause a
        // null dereference.
        for (int i = 0; i < WifiConnectionActivity.pager.getChildCount(); i++) {
            View page = WifiConnectionActivity.pager.getChildAt(i);
            if (page.findViewById(part).getVisibility() == View.VISIBLE) return page;
        }
        throw new AssertionError("no page shows " + part);
    }

    @Test
    public void howToConnectStepsStillGoOnAfterTheScreenIsRecreated() throws Exception {
        ThermalImportTest.joinNetwork("HomeNet");
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Heating", "Bob");
        AppFlow.click(project, R.id.lyt_thermal_image);
        AppFlow.click(project, R.id.icon_nav_wifi);
        ActivityController<WifiConnectionActivity> wifi = AppFlow.followController(project, WifiConnectionActivity.class);
        tapOwn(wifi.get(), R.id.btn_how_to_connect_wifi);
        // the phone is turned: the pager's pages come back from the saved state
        wifi.recreate();
        AppFlow.idle();
        tapOwn(wifi.get(), R.id.btn_how_to_connect_wifi);
        // Step one's next button leaves the pager showing, which the next assertion checks.
        page(R.id.step1).findViewById(R.id.btn_wifi_next).performClick();
        AppFlow.idle();
        assertEquals(View.VISIBLE, WifiConnectionActivity.pager.getVisibility());
        // The screen's own next button is tapped too, before the step-two page is used.
        tapOwn(wifi.get(), R.id.btn_wifi_next);
        page(R.id.step2).findViewById(R.id.btn_wifi_next).performClick();
        AppFlow.idle();
        // Next on step two closes the pager.
        assertEquals(View.GONE, WifiConnectionActivity.pager.getVisibility());
    }
}
