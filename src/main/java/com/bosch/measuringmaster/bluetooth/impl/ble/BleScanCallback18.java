/*
 * Adapts the platform's low-energy scan callback to the app's own IBleScanCallback. Each scan hit
 * is wrapped in a ScanResultImpl18 holding the device, raw advertisement bytes and signal
 * strength, and handed straight to the wrapped callback on the thread that delivered it.
 */
package com.bosch.measuringmaster.bluetooth.impl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bosch.measuringmaster.bluetooth.IBleScanCallback;
import com.bosch.measuringmaster.bluetooth.IScanResult;

public class BleScanCallback18 implements BluetoothAdapter.LeScanCallback {
    private final IBleScanCallback mScanCallback;

    //--------------------------------------------------------------------------
    // ctor
    //--------------------------------------------------------------------------
    BleScanCallback18(final IBleScanCallback pCallback) {
        mScanCallback = pCallback;
    }

    //--------------------------------------------------------------------------
    // implements LeScanCallback
    //--------------------------------------------------------------------------
    @Override
    public void onLeScan(final BluetoothDevice pBluetoothDevice, int pRssi, byte[] pScanBytes) {
        // The wrapper takes the scan bytes before the signal strength, the reverse of the order
        // this callback receives them.
        onScanResult(new ScanResultImpl18(pBluetoothDevice, pScanBytes, pRssi));
    }

    private void onScanResult(final IScanResult pScanResult) {
        mScanCallback.onScanResult(pScanResult);
    }
}
