package com.bosch.measuringmaster.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device with the name shown to the user, which may differ from the name the device
 * reports. Two instances are equal when they stand for the same address.
 */
public class MTBluetoothDevice {

    private final BluetoothDevice device;

    private String displayName;

    public MTBluetoothDevice(BluetoothDevice device, String displayName) {
        this.device = device;
        this.displayName = displayName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MTBluetoothDevice)) {
            return false;
        }
        String address = getAddress();
        String other = ((MTBluetoothDevice) o).getAddress();
        // Only the address counts. The display name plays no part, and two instances without a
        // device are equal.
        return address != null ? address.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        String address = getAddress();
        // Matches equals: the hash depends only on the address, so changing the display name does
        // not change it.
        return address != null ? address.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows "null (null)" if both the name and the device are missing.
        return displayName + " (" + getAddress() + ")";
    }
}
