/*
 * One scan hit: the device, its raw advertisement bytes and its signal strength.
 */
package com.bosch.measuringmaster.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IScanResult {

	BluetoothDevice getDevice();

	byte[] getRawScanRecord();

	int getRssi();

}
