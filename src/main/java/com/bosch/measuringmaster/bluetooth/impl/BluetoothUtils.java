package com.bosch.measuringmaster.bluetooth.impl;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the supported device families apart by the name a device advertises. A laser distance
 * meter carries its model number as a number of its own in the name (e.g. "Meter 50 C"); a thermal
 * camera carries the word "thermo".
 * <ul>
 * <li>model 100: classic Bluetooth, sync protocol</li>
 * <li>model 50: classic Bluetooth, EDC protocol</li>
 * <li>model 120: Bluetooth Low Energy, EDC protocol</li>
 * </ul>
 */
public final class BluetoothUtils {

    public static final int MODEL_SYNC = 100;

    public static final int MODEL_EDC = 50;

    public static final int MODEL_EDC_BLE = 120;

    public static final String THERMAL_CAMERA_KEYWORD = "thermo";

    /**
     * Runs of 1 to 4 digits with no digit on either side. "GLM120C" gives 120 and "5012" gives
     * 5012, not 50. A run of 5 or more digits matches nothing, so parseInt cannot overflow.
     */
    private static final Pattern NUMBER = Pattern.compile("(?<!\\d)\\d{1,4}(?!\\d)");

    private BluetoothUtils() {
    }

    /**
     * @return the first known model number that stands in the name as a number of its own, or -1
     */
    public static int getModelNumber(String name) {
        if (name == null) {
            return -1;
        }
        Matcher matcher = NUMBER.matcher(name);
        // Numbers that are not model numbers are skipped. In "Meter 2 50", 2 is passed over and 50
        // is returned.
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group());
            if (number == MODEL_SYNC || number == MODEL_EDC || number == MODEL_EDC_BLE) {
                return number;
            }
        }
        return -1;
    }

    /**
     * @return true if the name belongs to a device of a supported family
     */
    public static boolean validateDeviceName(String name) {
        // A thermal camera name needs no model number. A null name gives false.
        return getModelNumber(name) != -1 || isThermalCameraName(name);
    }

    public static boolean validateGLM100Name(MTBluetoothDevice device) {
        return device != null && getModelNumber(device.getDisplayName()) == MODEL_SYNC;
    }

    public static boolean validateGLM50Name(MTBluetoothDevice device) {
        return device != null && getModelNumber(device.getDisplayName()) == MODEL_EDC;
    }

    public static boolean validateGLM120Name(MTBluetoothDevice device) {
        return device != null && getModelNumber(device.getDisplayName()) == MODEL_EDC_BLE;
    }

    /**
     * @return true for the meters that speak the EDC protocol
     */
    public static boolean validateEDCDevice(MTBluetoothDevice device) {
        return validateGLM50Name(device) || validateGLM120Name(device);
    }

    public static boolean validateGISName(MTBluetoothDevice device) {
        return device != null && isThermalCameraName(device.getDisplayName());
    }

    private static boolean isThermalCameraName(String name) {
        // Locale.ROOT keeps the lower-casing the same in every locale, so "THERMO" and "Thermo"
        // both match.
        return name != null && name.toLowerCase(Locale.ROOT).contains(THERMAL_CAMERA_KEYWORD);
    }
}
