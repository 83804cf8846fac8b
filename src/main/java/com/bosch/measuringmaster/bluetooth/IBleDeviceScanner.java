/*
 * Contract for a BLE scanner that starts and stops scans, takes Android scan filters and settings,
 * can toggle an extra filter through enableMtFilter, and reports each discovered device to
 * registered handlers.
 */
package com.bosch.measuringmaster.bluetooth;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

public interface IBleDeviceScanner {

	void startScan();

	void stopScan();

	void enableMtFilter(boolean enabled);

	void setSystemFilter(List<ScanFilter> filters);

	void setScanSettings(ScanSettings settings);

	interface OnDeviceDiscoveredHandler {
		void onDeviceDiscovered(IScanResult scanResult);
	}

	void addOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler);

	void removeOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler);

}
