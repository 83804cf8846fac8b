/*
 * Holds one scan hit in final fields, used by both scanners to hand results to the device check
 * and to handlers.
 */
package com.bosch.measuringmaster.bluetooth.impl.ble;

import android.bluetooth.BluetoothDevice;

import com.bosch.measuringmaster.bluetooth.IScanResult;

/**
 * One scan hit: the device, its raw advertisement and the signal strength.
 */
public class ScanResultImpl18 implements IScanResult {

    private final BluetoothDevice device;

    /**
     * Stored and returned as given, without a copy; null when the hit came without a scan record.
     */
    private final byte[] rawScanRecord;

    private final int rssi;

    public ScanResultImpl18(BluetoothDevice device, byte[] rawScanRecord, int rssi) {
        this.device = device;
        this.rawScanRecord = rawScanRecord;
        this.rssi = rssi;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public byte[] getRawScanRecord() {
        return rawScanRecord;
    }

    @Override
    public int getRssi() {
        return rssi;
    }
}
