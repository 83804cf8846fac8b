/*
 * Describes one Bluetooth device by name, MAC address and display name, and also serves as a
 * registry of such devices kept in btDevices. init loads the registry from one folder per device
 * under Devices, in external or internal app storage, each folder holding a JSON file named
 * Device. Add, rename and remove then change the list and, where noted, those folders. init must
 * run first, because btDevices is null until then.
 */
package com.bosch.measuringmaster.model.device;

import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BluetoothConnectedDevice</code> class
 */
public class BluetoothConnectedDevice
    implements Serializable
{

    /**
     * ALL the fields of the class
     */
    private static final long serialVersionUID = 1L;
    private String name;

    private String macAddress;

    private String displayName;

    /**
     * Null until init; the registry methods use it directly.
     */
    private ArrayList<BluetoothConnectedDevice> btDevices = null;

    public BluetoothConnectedDevice()
    {

    }

    /**
     * Falls back from displayName to name; when both are null the result is null.
     */
    public String getDisplayName()
    {
        if (displayName != null)
        {
            return displayName;
        }
        else if (name != null)
        {
            return name;
        }
        else
        {
            return displayName;
        }
    }

    public void setDisplayName(String piDisplayName)
    {
        displayName = piDisplayName;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getName()
    {
        return name;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ArrayList<BluetoothConnectedDevice> getBtDevices()
    {
        return btDevices;
    }

    /**
     * Matches by MAC address. A known device only gets its display name updated in memory, with
     * nothing written to disk; an unknown one is appended and its JSON saved. The contains check
     * compares by identity, since equals is not overridden, so it only catches the very same
     * object. Stored devices need a non-null MAC address, or the equals call throws.
     */
    public void addBtDevice(Context context, BluetoothConnectedDevice btDevice)
    {

        boolean exist = false;

        for (int i = 0; i < btDevices.size(); i++)
        {
            if (btDevices.get(i).getMacAddress().equals(btDevice.getMacAddress()))
            {
                btDevices.get(i).setDisplayName(btDevice.getDisplayName());
                exist = true;
            }
        }

        if (!exist)
        {
            if (btDevices.contains(btDevice))
            {
                return;
            }
            btDevices.add(btDevice);
            saveBtDeviceList(context, btDevice);
        }
    }

    /**
     * Deletes the device folder first, which getDeviceFolder creates if absent, then drops list
     * entries with the same MAC address.
     */
    public void removeBtDevice(Context context, BluetoothConnectedDevice btDevice)
    {
        File deleteFile = getDeviceFolder(context, btDevice);
        FileUtils.deleteFolder(deleteFile);
        for (int i = 0; i < btDevices.size(); i++)
        {
            if (btDevices.get(i).getMacAddress().equals(btDevice.getMacAddress()))
            {
                btDevices.remove(i);
            }
        }
    }

    /**
     * Writes btDevice's JSON to its folder, replacing the previous file, then copies name and
     * display name into each list entry with the same MAC address.
     */
    public void renameBtDevice(Context context, BluetoothConnectedDevice btDevice)
    {
        File file = new File(getDeviceFolder(context, btDevice), "Device");
        FileUtils.jsonToFile(btDevice.toJSON(), file);

        for (int i = 0; i < btDevices.size(); i++)
        {
            if (btDevices.get(i).getMacAddress().equals(btDevice.getMacAddress()))
            {
                btDevices.get(i).setName(btDevice.getName());
                btDevices.get(i).setDisplayName(btDevice.getDisplayName());
            }
        }
    }

    private void saveBtDeviceList(Context context, BluetoothConnectedDevice btDevice)
    {
        File file = new File(getDeviceFolder(context, btDevice), "Device");
        FileUtils.jsonToFile(btDevice.toJSON(), file);
    }

    @Override
    public String toString()
    {
        return "BTDevice [name=" + name + ", macAddress=" + macAddress + "]";
    }

   

    /**
     * Builds a fresh list on each call, discarding earlier entries; folders whose Device file
     * yields no device are skipped. The local File shadows the field of the same name, which is
     * why the add below goes through this.
     */
    public void init(Context context)
    {
        btDevices = new ArrayList<BluetoothConnectedDevice>();
        File btDevices = null;
        if (FileUtils.isExternalStorageAccessible())
        {
            btDevices = new File(context.getExternalFilesDir(null), "Devices");
        }
        else
        {
            btDevices = new File(context.getFilesDir(), "Devices");
        }
        // listFiles returns null when the Devices folder does not exist or cannot be read, leaving
        // the list empty.
        File[] btDeviceFolders = btDevices.listFiles(FileUtils.getDirFilter());
        if (btDeviceFolders != null)
        {
            for (File deviceFolder : btDeviceFolders)
            {
                JSONObject object = FileUtils.jsonObjectFromFile(new File(deviceFolder, "Device"));
                BluetoothConnectedDevice btDevice = BluetoothConnectedDevice.fromJSON(object);
                if (btDevice != null)
                {
                    this.btDevices.add(btDevice);
                }
            }
        }
    }

    /**
     * This method factorize JSON into Bluetooth connected device
     * 
     * @return BluetoothConnectedDevice
     */
    private static BluetoothConnectedDevice fromJSON(JSONObject btConnectedDeviceJSONObject)
    {
        if ((btConnectedDeviceJSONObject == null))
        {
            return null;
        }

        try
        {
            BluetoothConnectedDevice bluetoothConnectedDevice = new BluetoothConnectedDevice();

            bluetoothConnectedDevice.name = btConnectedDeviceJSONObject.optString("device_name");
            // device_address is required; without it getString throws, the error is logged and
            // null is returned, so init skips that folder.
            bluetoothConnectedDevice.macAddress = btConnectedDeviceJSONObject.getString("device_address");
            bluetoothConnectedDevice.displayName = btConnectedDeviceJSONObject.optString("display_name");

            // optString gives an empty string for a missing display_name, which is then replaced
            // by the name; name itself is empty rather than null when missing.
            if (bluetoothConnectedDevice.displayName.equals(""))
            {
                bluetoothConnectedDevice.setDisplayName(bluetoothConnectedDevice.getName());
            }
            return bluetoothConnectedDevice;
        }
        catch (JSONException e)
        {
            android.util.Log.e("BluetoothConnectedDevice ", "JSONException ", e);
        }
        return null;
    }

    /**
     * This method factorize Bluetooth connected device into JSON
     * 
     * @return JSONObject
     */
    private JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        try
        {
            // Null fields are left out, so fromJSON reads a missing name back as an empty string,
            // and a file without an address cannot be loaded again.
            if (this.name != null)
            {
                result.put("device_name", this.name);
            }
            if (this.macAddress != null)
            {
                result.put("device_address", this.macAddress);
            }
            if (this.displayName != null)
            {
                result.put("display_name", this.displayName);
            }
        }
        catch (JSONException e)
        {
            android.util.Log.e("BluetoothConnectedDevice ", "JSONException ", e);
        }
        return result;
    }

    /**
     * returns device folder reference to save BT device details
     * 
     * @return File
     */
    private File getDeviceFolder(Context context, BluetoothConnectedDevice btDevice)
    {
        // Uses the same base as init, the external files dir when accessible, so saved folders are
        // found on the next load; mkdirs runs on every call, so even a lookup creates the folder.
        File devicesFolder;
        if (FileUtils.isExternalStorageAccessible())
        {
            devicesFolder = new File(context.getExternalFilesDir(null),
                                     ("Devices/" + btDevice.getMacAddress()));
        }
        else
        {
            devicesFolder = new File(context.getFilesDir(), "Devices/" + btDevice.getMacAddress());
        }
        devicesFolder.mkdirs();
        return devicesFolder;
    }
}
