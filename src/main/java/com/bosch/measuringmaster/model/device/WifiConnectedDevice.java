/*
 * Keeps a list of Wi-Fi devices identified by SSID and mirrors it on disk, one folder per device
 * under WifiDevices, each holding a WifiDevice JSON file with the SSID. One instance acts as the
 * registry: init or setWifiDevices must run before add, remove or rename, since those read the
 * list. Adding writes the file, init reads all folders back, and removing deletes the folder.
 */
package com.bosch.measuringmaster.model.device;

import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectedDevice implements Serializable{
    private static final long   serialVersionUID        = 1L;

    private String ssid;
    private ArrayList<WifiConnectedDevice> wifiDevices=null;

    public WifiConnectedDevice(){
    }

    public WifiConnectedDevice(String ssid,ArrayList<WifiConnectedDevice> wifiDevices){
        this.ssid=ssid;
        this.wifiDevices=wifiDevices;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public ArrayList<WifiConnectedDevice> getWifiDevices() {
        return wifiDevices;
    }

    public void setWifiDevices(ArrayList<WifiConnectedDevice> wifiDevices) {
        this.wifiDevices = wifiDevices;
    }

    /**
     * A device whose SSID exactly matches a listed one is ignored without touching disk.
     */
    public void addWifiDevice( Context context,WifiConnectedDevice tempDevice){
        boolean deviceExist=false;
        for(int i=0;i< wifiDevices.size();i++){
            if(wifiDevices.get(i).getSsid().equals(tempDevice.getSsid())){
                deviceExist=true;
            }
        }
        if(!deviceExist){
            if (!wifiDevices.contains(tempDevice)) {
                wifiDevices.add(tempDevice);
                saveWifiDeviceList(context,tempDevice);
            }
        }
    }

    /**
     * Expects an SSID without its surrounding characters, while listed SSIDs keep them: a listed
     * "Lab" is stripped to Lab before comparing, and the folder WifiDevices/Lab is used as given.
     * Listed SSIDs shorter than two characters make substring throw.
     */
    public void removeWifiDevice(Context context, WifiConnectedDevice tempDevice) {
        File deviceFile = getDeviceFolder(context,tempDevice,true);
        FileUtils.deleteFolder(deviceFile);

        for (int i = 0; i< wifiDevices.size(); i++) {
            String currtempDeviceName;
            currtempDeviceName = wifiDevices.get(i).getSsid().substring(1, wifiDevices.get(i).getSsid().length() - 1);
            if (currtempDeviceName.equals(tempDevice.getSsid())) {
                wifiDevices.remove(i);
            }
        }
    }

    public void renameWifiDevice(Context context,WifiConnectedDevice currDevice) {
        File currDeviceFile = getDeviceFolder(context,currDevice,false);
        File wifiDeviceFile = new File(currDeviceFile, "WifiDevice");
        FileUtils.jsonToFile(currDevice.toJSON(), wifiDeviceFile);

        for (int i = 0; i < wifiDevices.size(); i++) {
            if (wifiDevices.get(i).getSsid().equals(currDevice.getSsid())) {

            }
        }
    }

    private void saveWifiDeviceList(Context context,WifiConnectedDevice tempDevice) {
        File tempDeviceFile = getDeviceFolder(context,tempDevice,false);
        File wifiDeviceFile = new File(tempDeviceFile, "WifiDevice");
        FileUtils.jsonToFile(tempDevice.toJSON(), wifiDeviceFile);
    }

    @Override
    public String toString(){
        return "WifiConnectedDevice{" +
                "ssid='" + ssid + '\'' +
                ", wifiDevices=" + wifiDevices +
                '}';
    }

    /**
     * Replaces the in-memory list with what is on disk, using external storage when accessible and
     * internal storage otherwise. A missing WifiDevices folder gives an empty list, and folders
     * whose file does not yield a device are skipped.
     */
    public void init(Context context){
        wifiDevices=new ArrayList<>();
        File filesDir = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();
        File wifiDevicesDir = new File(filesDir, "WifiDevices");

        File[] wifiDevicesList = wifiDevicesDir.listFiles(FileUtils.getDirFilter());
        if(wifiDevicesList != null) {
            for (File wifiDeviceDir : wifiDevicesList) {
                File deviceSettingsFile = new File(wifiDeviceDir, "WifiDevice");
                WifiConnectedDevice wifiConnectedDevice = fromJSON(FileUtils.jsonObjectFromFile(deviceSettingsFile));
                if (wifiConnectedDevice != null) {
                    wifiDevices.add(wifiConnectedDevice);
                }
            }
        }
    }

    /**
     * Returns null when device_ssid is absent, which includes a device saved with a null SSID,
     * because toJSON then writes an empty object.
     */
    private static WifiConnectedDevice fromJSON(JSONObject json) {
        if(json == null) {
            return null;
        }
        try {
            WifiConnectedDevice result = new WifiConnectedDevice();
            result.ssid = json.getString("device_ssid");
            return result;
        } catch(JSONException e) {
            Log.e("WifiConnectedDevice ", "JSONException ", e);
            return null;
        }
    }

    private JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            if(ssid!=null) {
                result.put("device_ssid", ssid);
            }

        } catch(JSONException e) {
            Log.e("WifiConnectedDevice ", "JSONException ", e);
        }
        return result;
    }

    /**
     * withQuotes false drops the first and last characters; true uses the SSID as given. The
     * canonical-path check throws for names resolving outside WifiDevices or onto it, such as
     * ../x, or an empty name stripped from two quote characters. mkdirs runs only after the check
     * passes.
     */
    protected File getDeviceFolder(Context context,WifiConnectedDevice tempDevice,boolean withQuotes) {
        File filesDir = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();

        String wifiDeviceSSID;
        if(withQuotes){
            wifiDeviceSSID=tempDevice.getSsid();
        }else {
            // drop the first and last character (the surrounding quotes)
            wifiDeviceSSID = tempDevice.getSsid().substring(1, tempDevice.getSsid().length() - 1);
        }

        File baseDir = new File(filesDir, "WifiDevices");
        File result = new File(filesDir, "WifiDevices/" + wifiDeviceSSID);
        if (!isWithinFolder(baseDir, result)) {
            throw new IllegalArgumentException("Invalid device folder name");
        }
        result.mkdirs();
        return result;
    }

    private static boolean isWithinFolder(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The appended separator keeps a sibling such as WifiDevicesOld from passing as
            // inside, and an IOException counts as outside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e("WifiConnectedDevice ", "IOException ", e);
            return false;
        }
    }

}
