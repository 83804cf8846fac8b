/*
 * Single callback that receives each BLE scan result as an IScanResult.
 */
package com.bosch.measuringmaster.bluetooth;

public interface IBleScanCallback {

	void onScanResult(IScanResult scanResult);

}
