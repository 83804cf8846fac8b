/*
 * Runs an LE scan through the older adapter call and passes each hit through the measuring-tool
 * check before handing it to every registered handler. startScan and stopScan share the scanning
 * flag under the object's lock, so repeated calls are ignored. isMeasuringTool is also called by
 * the newer scanner, so both apply the same check.
 */
package com.bosch.measuringmaster.bluetooth.impl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.bosch.measuringmaster.bluetooth.IBleDeviceScanner;
import com.bosch.measuringmaster.bluetooth.IBleScanCallback;
import com.bosch.measuringmaster.bluetooth.IScanResult;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothUtils;
import com.bosch.measuringmaster.bluetooth.impl.MTDeviceParserImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LE scanner for platforms before API 21, through BluetoothAdapter.startLeScan. That call knows no
 * scan filters or settings, so they are ignored; the scanner's own filter still works.
 */
@SuppressWarnings("deprecation")
public class BleDeviceScanner18 implements IBleDeviceScanner, IBleScanCallback {

    private static final String TAG = "BleDeviceScanner18";

    private final BluetoothAdapter adapter;

    /**
     * One callback instance for the scanner's lifetime, as stopLeScan must get the same object
     * that startLeScan was given.
     */
    private final BleScanCallback18 callback;

    /**
     * Copy-on-write lets handlers be added or removed while a result is being delivered;
     * addIfAbsent keeps one handler from being called twice.
     */
    private final CopyOnWriteArrayList<OnDeviceDiscoveredHandler> handlers = new CopyOnWriteArrayList<OnDeviceDiscoveredHandler>();

    /**
     * Volatile, so a change made on one thread is seen by the next scan result without locking.
     */
    private volatile boolean mtFilterEnabled = true;

    private boolean scanning;

    public BleDeviceScanner18(BluetoothAdapter adapter) {
        this.adapter = adapter;
        this.callback = new BleScanCallback18(this);
    }

    @Override
    public synchronized void startScan() {
        if (scanning) {
            return;
        }
        try {
            // startLeScan reports failure as false, and a SecurityException leaves the flag false
            // too, so a later startScan can try again.
            scanning = adapter.startLeScan(callback);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to scan", e);
        }
    }

    @Override
    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        try {
            adapter.stopLeScan(callback);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to stop the scan", e);
        }
        // Cleared even when stopping threw, so the next startScan begins a fresh scan.
        scanning = false;
    }

    @Override
    public void enableMtFilter(boolean enabled) {
        mtFilterEnabled = enabled;
    }

    @Override
    public void setSystemFilter(List<ScanFilter> filters) {
        // not available before API 21
    }

    @Override
    public void setScanSettings(ScanSettings settings) {
        // not available before API 21
    }

    @Override
    public void addOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler) {
        handlers.addIfAbsent(deviceDiscoveredHandler);
    }

    @Override
    public void removeOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler) {
        handlers.remove(deviceDiscoveredHandler);
    }

    @Override
    public void onScanResult(IScanResult scanResult) {
        // With the filter off every hit is passed on; handlers run in the order they were added.
        if (mtFilterEnabled && !isMeasuringTool(scanResult)) {
            return;
        }
        for (OnDeviceDiscoveredHandler handler : handlers) {
            handler.onDeviceDiscovered(scanResult);
        }
    }

    /**
     * The scanner's own filter: a connectable device with the name of a supported family.
     */
    static boolean isMeasuringTool(IScanResult scanResult) {
        String systemName;
        try {
            // Reading the system name can throw without the Bluetooth permission; the parser then
            // has only the advertised name to go on.
            systemName = scanResult.getDevice().getName();
        } catch (SecurityException e) {
            systemName = null;
        }
        MTDeviceParserImpl parser = new MTDeviceParserImpl(systemName, scanResult.getRawScanRecord());
        // Both parts must hold; the display name is the advertised name or, failing that, the
        // system name.
        return parser.isConnectable() && BluetoothUtils.validateDeviceName(parser.getDisplayName());
    }
}
