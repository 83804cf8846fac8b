/*
 * Runs an LE scan through the platform scanner with the stored filters and settings, wraps each
 * hit in a ScanResultImpl18 and passes it through the same measuring-tool check as
 * BleDeviceScanner18 before handing it to every handler. The scanner field doubles as the running
 * flag: startScan sets it, and stopScan and a failed scan clear it, all under the object's lock.
 * Filters and settings are read when a scan starts, so a change takes effect at the next
 * startScan.
 */
package com.bosch.measuringmaster.bluetooth.impl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.bosch.measuringmaster.bluetooth.IBleDeviceScanner;
import com.bosch.measuringmaster.bluetooth.IScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LE scanner for API 21 and later, through BluetoothLeScanner with the system filters and scan
 * settings given.
 */
public class BleDeviceScanner21 implements IBleDeviceScanner {

    private static final String TAG = "BleDeviceScanner21";

    private final BluetoothAdapter adapter;

    private final CopyOnWriteArrayList<OnDeviceDiscoveredHandler> handlers = new CopyOnWriteArrayList<OnDeviceDiscoveredHandler>();

    private volatile boolean mtFilterEnabled = true;

    /**
     * An empty list asks the platform for no filtering; setSystemFilter turns null into an empty
     * list, so startScan never passes null.
     */
    private List<ScanFilter> filters = new ArrayList<ScanFilter>();

    private ScanSettings settings;

    /**
     * Non-null while a scan is running; it is the scanner that stopScan must stop.
     */
    private BluetoothLeScanner scanner;

    /**
     * Kept as one instance because stopScan must pass the same callback the scan was started with.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handle(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are handled one by one, exactly like single results.
            for (ScanResult result : results) {
                handle(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
            // Cleared under the same lock as startScan, so a later startScan can try again.
            synchronized (BleDeviceScanner21.this) {
                scanner = null;
            }
        }
    };

    public BleDeviceScanner21(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public synchronized void startScan() {
        if (scanner != null) {
            return;
        }
        // The platform gives no LE scanner while Bluetooth is off.
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Log.w(TAG, "No LE scanner, Bluetooth is off");
            return;
        }
        // Without settings given, the platform's default scan settings are used.
        ScanSettings scanSettings = settings != null ? settings : new ScanSettings.Builder().build();
        try {
            // Set before the call and cleared if it throws, so the field only stays set for a scan
            // that was started.
            scanner = leScanner;
            leScanner.startScan(filters, scanSettings, callback);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to scan", e);
            scanner = null;
        }
    }

    @Override
    public synchronized void stopScan() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(callback);
        } catch (SecurityException | IllegalStateException e) {
            Log.w(TAG, "Can't stop the scan", e);
        }
        // Cleared even when stopping threw, so a new start is possible.
        scanner = null;
    }

    @Override
    public void enableMtFilter(boolean enabled) {
        mtFilterEnabled = enabled;
    }

    @Override
    public synchronized void setSystemFilter(List<ScanFilter> filters) {
        this.filters = filters != null ? filters : new ArrayList<ScanFilter>();
    }

    @Override
    public synchronized void setScanSettings(ScanSettings settings) {
        this.settings = settings;
    }

    @Override
    public void addOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler) {
        handlers.addIfAbsent(deviceDiscoveredHandler);
    }

    @Override
    public void removeOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler deviceDiscoveredHandler) {
        handlers.remove(deviceDiscoveredHandler);
    }

    private void handle(ScanResult result) {
        // Wrapping gives the shared filter and the handlers the same type as the older scanner
        // delivers; a missing scan record becomes null, which the parser accepts.
        IScanResult scanResult = new ScanResultImpl18(result.getDevice(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getRssi());
        if (mtFilterEnabled && !BleDeviceScanner18.isMeasuringTool(scanResult)) {
            return;
        }
        for (OnDeviceDiscoveredHandler handler : handlers) {
            handler.onDeviceDiscovered(scanResult);
        }
    }
}
