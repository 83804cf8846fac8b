/*
 * Imports the thermal images selected in the intent into the currently selected project and then
 * notifies the app. The SSID of the current Wi-Fi connection is stored as the device name of each
 * picture. Each image name from "SELECTED_THERMAL_ITEMS" becomes a PictureModel with its own image
 * and audio folders and a capture date taken from "SELECTED_THERMAL_ITEMS_MAP". The image is
 * copied into the project and the project is saved. After all images are done, the temporary
 * folder is deleted, a media scan is requested and a local broadcast is sent. Any exception is
 * printed and ends the handling before the local broadcast.
 */
package com.bosch.measuringmaster.service.project;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ThermalImportService extends IntentService {

    HashMap<String, Date> thermalListHashMap;
    Activity activity;
    protected AppSettings appSettings;

    public ThermalImportService() {
        super("ThermalImportService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            activity = MeasuringMasterApp.getActivity();
            Context context = getApplicationContext();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // strip the surrounding quotes from the SSID
            String ssidName = wifi.getConnectionInfo().getSSID();
            // For example, an SSID reported as "\"ABC\"" becomes ABC.
            ssidName = ssidName.substring(1, wifi.getConnectionInfo().getSSID().length() - 1);
            selectedThermalItems = intent.getStringArrayListExtra("SELECTED_THERMAL_ITEMS");
            newThermalImage(selectedThermalItems, ssidName, intent);
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP");
            // Removed only after every selected image has been processed.
            FileUtils.deleteFolder(directory);
            // From API 19 the directory is scanned with ACTION_MEDIA_SCANNER_SCAN_FILE; older
            // versions get ACTION_MEDIA_MOUNTED for the whole external storage.
            if (Build.VERSION.SDK_INT >= 19) {
                Intent currentBroadcast;
                currentBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                currentBroadcast.setData(Uri.fromFile(directory));
                sendBroadcast(currentBroadcast);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            // A scan of the whole public Pictures directory is also requested on every version.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()))));

            Intent broadcastIntent = new Intent("com.bosch.Thermal.BROADCAST");
            // LocalBroadcastManager delivers this only to receivers inside this app process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String TAG = ThermalImportService.class.getSimpleName();
    ArrayList<String> selectedThermalItems;

    /**
     * The settings are loaded before the loop because createNewThermal reads appSettings.
     */
    public void newThermalImage(List<String> thermalArrayList, String devicename, Intent intent) {
        appSettings = MeasuringMasterApp.getSettingsManager(activity).getAppSettings();
        // Reverses the caller's list in place, so [a, b, c] is imported as c, b, a, and the field
        // holding the intent's list is reordered too.
        Collections.reverse(thermalArrayList);
        for (int i = 0; i < thermalArrayList.size(); i++) {
            String thermalName = thermalArrayList.get(i);
            createNewThermal(thermalName, devicename, intent);
        }
    }

    private void createNewThermal(String selectedlistThermals, String selectedDeviceNAmes, Intent intent) {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(activity);
        Date pictureDate = new Date();
        // The map is read from the intent again for each image; if that extra is missing, get
        // throws a NullPointerException, which onHandleIntent catches.
        thermalListHashMap = (HashMap<String, Date>) intent.getSerializableExtra("SELECTED_THERMAL_ITEMS_MAP");
        Date capturedTime = thermalListHashMap.get(selectedlistThermals);
        // The capture time from the map is used when present, otherwise the current time.
        if (capturedTime != null) {
            pictureDate = capturedTime;
        } else {
            pictureDate = new Date();
        }
        PictureModel pictureModel = PictureModel.newInstance(selectedlistThermals, pictureDate, true);
        pictureModel.setDeviceName(selectedDeviceNAmes);
        pictureModel.setModified(true);
        // The project is looked up again by the selected id for each image, and the new picture is
        // attached to it.
        ProjectModel projectModel = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        projectModel.addPictureModel(pictureModel);
        projectModel.setModified(true);
        // The layout is projects/<project id>/pictures/<picture id>/images and audios; mkdir
        // creates one level only, so the parent directories must already exist.
        File directory = FileUtils.getDirectory("projects/" + projectModel.getIdentifier());
        File pictureDir = new File(directory, "pictures/" + pictureModel.getIdentifier());
        if (!pictureDir.exists()) {
            pictureDir.mkdir();
        }
        File pictureImageDir = new File(pictureDir, "images");
        // Only device names containing this string get their own folder under the public Pictures
        // directory.
        if (selectedDeviceNAmes.contains("GTC")) {
            File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), selectedDeviceNAmes);
            if (!pictureDirectory.exists()) {
                pictureDirectory.mkdir();
            }
        }

        if (!pictureImageDir.exists()) {
            pictureImageDir.mkdir();
        }
        File pictureAudioDir = new File(pictureDir, "audios");
        if (!pictureAudioDir.exists()) {
            pictureAudioDir.mkdir();
        }
        pictureModel.setAudioFolder(pictureAudioDir);
        pictureModel.setImagesFolder(pictureImageDir);
        File selectedTempFile = new File(FileUtils.getDataDir().toString());
        // The app data directory is given as the source file for the picture image before the copy
        // into the images folder.
        projectManager.setPlanPictureImage(pictureModel, selectedTempFile);
        projectManager.copyImageFileFromPicturesToLocalDir(pictureModel.getImagesFolder(), pictureModel);
        // When the label setting is on, two gallery copies are made: one under the picture's name
        // and one with "X.JPG" replaced by "Y.JPG", e.g. "IMG1X.JPG" and "IMG1Y.JPG".
        if (appSettings.isShowGtcLabel()) {
            String imageName = pictureModel.getName();
            projectManager.copyImportedImagesToGallery(pictureModel.getImagesFolder(), pictureModel, imageName, selectedDeviceNAmes);
            imageName = pictureModel.getName();
            imageName = imageName.replace("X.JPG", "Y.JPG");
            projectManager.copyImportedImagesToGallery(pictureModel.getImagesFolder(), pictureModel, imageName, selectedDeviceNAmes);
        }
        pictureModel.setModified(true);
        // Saves the project so that the new picture and its modified flags are persisted.
        projectManager.savePictureProject(projectModel);
    }
}
