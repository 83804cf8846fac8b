/*
 * Finds, connects to and keeps track of Bluetooth measuring devices, and tells registered
 * listeners about device lists, connections and adapter state. Scanning runs through an
 * API-specific BLE scanner whose results come back through onDeviceDiscovered and
 * checkDiscoveredDevice, which fill deviceList and discDevList. connect opens either a BLE or a
 * classic connection and observes it, and onConnectionStateChanged then sets up or destroys the
 * device controllers and starts reconnection through AutoConnectThread or a new discovery. The
 * same instance also receives system Bluetooth broadcasts. register must run before connecting,
 * because it sets the context that connections and callbacks need, and unregister tears everything
 * down.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.IBleDeviceScanner;
import com.bosch.measuringmaster.bluetooth.IScanResult;
import com.bosch.measuringmaster.bluetooth.MTDeviceParser;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.bluetooth.impl.ble.BleDeviceScanner18;
import com.bosch.measuringmaster.bluetooth.impl.ble.BleDeviceScanner21;
import com.bosch.measuringmaster.model.device.BluetoothConnectedDevice;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scanner callbacks, connection callbacks and system broadcasts all read and change the same
 * fields (connection, currentDevice, the two lists and the flags), so a change to one path can
 * affect the others.
 */
public class BTDeviceManagerBLEImpl extends BroadcastReceiver implements MtAsyncConnection.MTAsyncConnectionObserver,
        IBTDeviceManager, IBleDeviceScanner.OnDeviceDiscoveredHandler {

    /**
     * Request code that enableBluetooth passes to startActivityForResult; the calling activity's
     * onActivityResult must check for it.
     */
    public static final int REQUEST_ENABLE_BT = 3;
    private static final String TAG = "BTDeviceManagerBLE";
    /**
     * Extra delay before a timed scan is restarted in scanLeDevice: with a duration of 3000 ms the
     * scan stops at 3000 ms and the restart check runs at 4000 ms.
     */
    private static final long HEART_BEAT_RECONNECTION_PERIOD = 1 * 1000;
    private static final int INTENSIVE_SCAN_PERIOD = 3 * 1000; //ms
    private static final int HEART_BEAT_SCAN_PERIOD = 2 * 1000; //ms
    private BluetoothAdapter btAdapter;
    private AutoConnectThread autoConnectThread;
    private GLMDeviceController glmDeviceController;
    private GISDeviceController gisDeviceController;
    private BluetoothConnectedDevice btConnectedDevice;
    private MTBluetoothDevice currentDevice;
    /**
     * Saved when a connection succeeds and when it drops; connect uses it to spot an already
     * connected device, and checkDiscoveredDevice uses it to reconnect.
     */
    private MTBluetoothDevice lastKnownDeviceForReconnection = null;
    private Context context;
    /**
     * Changed only inside the background tasks of scanLeDevice, so it flips some time after
     * scanLeDevice returns.
     */
    private boolean isScanning = false;
    private boolean isAutoConnecting = false;
    private boolean intensiveScanActive = false;
    /**
     * Set by startAutoConnect and cleared by startDiscovery and stopAutoConnect; on STATE_TIMEOUT
     * it picks between a thread retry and a fresh discovery.
     */
    private boolean isLastCallAutoConnect = false;
    /**
     * Set on a timeout just before discovery restarts; checkDiscoveredDevice then connects when
     * the last known address reappears, and connect clears it.
     */
    private boolean deviceWaitingForConnect = false;
    /**
     * deviceList gets each new device at once, and listeners hear about every addition.
     * discDevList collects the current scan's devices and replaces deviceList in updateDeviceList,
     * which drops devices not seen since the last refresh.
     */
    private ArrayList<MTBluetoothDevice> deviceList = new ArrayList<>();
    private ArrayList<MTBluetoothDevice> discDevList = new ArrayList<>(); //extra list to avoid unnecessary UI update
    private String currentAddress;
    private MtAsyncConnection connection;
    /**
     * Copy-on-write so that listeners can be iterated from callbacks while others are added or
     * removed; created lazily, so it stays null until the first listener is added.
     */
    private CopyOnWriteArrayList<OnBTDeviceListener> onBTDeviceListeners;
    private IBleDeviceScanner mBleDeviceScanner;
    private ScanSettings scanSettingsForReconnect;
    private ScanSettings scanSettingsForDiscovery;
    private List<ScanFilter> scanFiltersForDiscovery;

    public static IBTDeviceManager newInstance(Context context) {
        return new BTDeviceManagerBLEImpl(context);
    }

    public BTDeviceManagerBLEImpl(Context context) {
        // Registering first sets the context that BLEConnection and the device controllers are
        // later given.
        register(context);
        btConnectedDevice = new BluetoothConnectedDevice();
    }

    @Override
    public void register(Context context) {
        // Unregistering first stops a second register call from leaving the receiver registered
        // twice; on the first call the context is null, so only the stop steps run.
        unregister();
        this.context = context;
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void unregister() {
        // UNBLOCK Thread
        stopAutoConnect();
        discDevList.clear();

        // STOP scanning
        scanLeDevice(false, 0);

        // STOP connection
        disconnect();

        // UNREGISTER broadcast receiver
        if (this.context != null) {
            // With context null, onConnectionStateChanged ignores any late connection callbacks.
            context.unregisterReceiver(this);
            this.context = null;
        }
    }

    @Override
    public void addOnBTDeviceListener(OnBTDeviceListener onGlmDeviceListener) {
        // Created on first use; removeOnBTDeviceListener and the notify loops all tolerate a null
        // list.
        if (onBTDeviceListeners == null) {
            onBTDeviceListeners = new CopyOnWriteArrayList<>();
        }
        onBTDeviceListeners.add(onGlmDeviceListener);
    }

    @Override
    public void removeOnBTDeviceListener(OnBTDeviceListener onGlmDeviceListener) {
        if (onBTDeviceListeners == null) {
            return;
        }
        onBTDeviceListeners.remove(onGlmDeviceListener);
    }

    @Override
    public boolean startDiscovery() throws BluetoothNotSupportedException {
        // CLEAR device list
        deviceList.clear();
        discDevList.clear();

        // BLUETOOTH available & disabled
        if (getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }

        if (mBleDeviceScanner == null)
            initializeDeviceScanner();

        // isScanning becomes true only after the background start task has run, so this check sees
        // only scans that are already running.
        if (isScanning) {
            Log.w(TAG, " ## DISCOVERY ONGOING: NO NEED TO START ## ");
            return true;
        }

        Log.w(TAG, "START BLE SCANNER...");
        // On API levels below 21 both values are still null here, because initializeDeviceScanner
        // sets them only for the API 21 scanner.
        mBleDeviceScanner.setScanSettings(scanSettingsForDiscovery);
        mBleDeviceScanner.setSystemFilter(scanFiltersForDiscovery);
        // A manual discovery clears the auto-connect marker, so a later timeout leads to discovery
        // rather than a thread retry.
        isLastCallAutoConnect = false;
        // A duration of 0 schedules no automatic stop; the scan runs until cancelDiscovery or
        // unregister.
        scanLeDevice(true, 0);
        return true;
    }


    @Override
    public void cancelDiscovery() {
        // Without an adapter the exception is only logged, and the method still goes on to stop
        // the scan.
        try {
            if (getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
        } catch (BluetoothNotSupportedException e) {
            e.printStackTrace();
            Log.e(TAG, "Bluetooth not Supported!");
        }

        Log.w(TAG, " ## CANCEL DISCOVERY ## ");
        scanLeDevice(false, 0);
    }

    @Override
    public boolean startAutoConnect(String deviceAddress, String lastDeviceName) throws BluetoothNotSupportedException {

        Log.e(TAG, " startAutoConnect --deviceAddress  " + deviceAddress);
        // False means either already connected or a blank or unresolvable address; true means only
        // that the thread was started.
        if (isConnected()) {
            Log.w(TAG, "Connected -> no need to reconnect");
            return false;
        }

        // KILL existing threads
        stopAutoConnect();

        // MARK Auto Connect for bluetooth receiver
        isLastCallAutoConnect = true;

        // GET current address
        if (deviceAddress != null && !deviceAddress.equals("")) {
            BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(deviceAddress);

            if (device != null) {
                // The thread gets this manager and a wrapper that carries the last known display
                // name, because the remote device alone may not report it.
                autoConnectThread = new AutoConnectThread(this, new MTBluetoothDevice(device, lastDeviceName));
                autoConnectThread.start();

                return true;
            }
        }

        return false;
    }

    @Override
    public void stopAutoConnect() {
        // The old thread is stopped through its flags and then dropped, so the next
        // startAutoConnect creates a new one.
        isLastCallAutoConnect = false;
        if (autoConnectThread != null) {
            autoConnectThread.setReconnect(false);
            autoConnectThread.setRunning(false);
            autoConnectThread = null;
        }
    }

    @Override
    public boolean connect(MTBluetoothDevice device) throws BluetoothNotSupportedException {
        // CHECK for existing connection
        if (connection != null && connection.isOpen()) {
            // IS device connected before?
            if (lastKnownDeviceForReconnection != null &&
                    lastKnownDeviceForReconnection.getDevice().getAddress()
                            .equals(device.getDevice().getAddress())) {

                Log.w(TAG, "Already connected to " + lastKnownDeviceForReconnection.getDevice().getAddress());
                return true;
            }

            // DISCONNECT
            disconnect();
        }

        // Check for ongoing connection attempts
        if ((connection != null) && (connection.getState() == MtAsyncConnection.STATE_CONNECTING)) {
            Log.w(TAG, "Trying connection: Ignore");
            return false;
        }

        // [BLE] Cancel discovery
        cancelDiscovery();

        // STOP waiting for last known device
        if (autoConnectThread != null) {
            // The thread is kept but its reconnect mode is switched off; STATE_NONE switches it on
            // again.
            autoConnectThread.setReconnect(false);
        }

        // RESET waiting device flag
        deviceWaitingForConnect = false;

        // SET name
        btConnectedDevice.setName(device.getDisplayName());
        btConnectedDevice.setMacAddress(device.getDevice().getAddress());
        currentAddress = device.getDevice().getAddress();
        currentDevice = device;
        intensiveScanActive = false;

        // CREATE CONNECTION
        if (BluetoothUtils.validateGLM120Name(currentDevice)) {
            Log.d(TAG, "Trying BLE connection to " + currentDevice.getDisplayName());
            connection = new BLEConnection(currentDevice, context);
            connection.addObserver(this);
            connection.openConnection();
        } else {
            Log.d(TAG, "Trying Classic connection to " + currentDevice.getDisplayName());
            connection = new BluetoothConnection(device.getDevice());
            connection.addObserver(this);
            connection.openConnection();
        }

        return true;
    }

    @Override
    public void disconnect() {
        // CLOSE connection
        if (connection != null) {
            connection.closeConnection();

            // Checks connection again inside the lock, since a callback may have changed it
            // between the close and this point.
            synchronized (this) {
                if (connection != null)
                    connection.removeObserver(this);
            }

            // Only a classic connection is released here; a BLE connection object stays in the
            // field, so isConnected and getConnectionState keep reading its state.
            if (connection instanceof BluetoothConnection) {
                connection = null;
            }

            // SET device disconnected
            currentDevice = null;
            currentAddress = null;
        }
    }

    @Override
    public boolean enableBluetooth(Activity context) throws BluetoothNotSupportedException {
        // Returns false after asking the user; the answer arrives in the activity's
        // onActivityResult with REQUEST_ENABLE_BT.
        if (!getBluetoothAdapter().isEnabled()) {
            // ASK user to enable Bluetooth
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivityForResult(intent, REQUEST_ENABLE_BT);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getConnectedDeviceName() {
        // Like the two getters below, this needs both a connected state and a known current
        // device, otherwise it returns the empty value.
        if (isConnected() && currentDevice != null) {
            return currentDevice.getDisplayName();
        } else {
            return "";
        }
    }

    @Override
    public String getConnectedDeviceAddress() {
        if (isConnected() && currentDevice != null) {
            return currentDevice.getDevice().getAddress();
        } else {
            return "";
        }
    }

    @Override
    public MTBluetoothDevice getConnectedMTBluetoothDevice() {
        if (isConnected() && currentDevice != null) {
            return currentDevice;
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MTBluetoothDevice> getDeviceList() {
        // Returns the live list, not a copy, so later scans and updateDeviceList change what the
        // caller holds.
        return deviceList;
    }

    @Override
    public void clearDeviceList() {
        deviceList.clear();
        discDevList.clear();
    }

    @Override
    public int getConnectionState() {

        // Adapter off gives 10, adapter on with a connection gives that connection's own state
        // code, and adapter on without a connection gives 12; these are the codes that listeners
        // receive in connectivityStatusChanged.
        int returnConnectionState = 0;

        if (!isBluetoothEnabled()) {
            returnConnectionState = 10; //STATE_OFF
        } else if (connection != null) {
            returnConnectionState = connection.getState();
        }else {
            returnConnectionState = 12; //STATE_ON - no access to connection
        }
        return returnConnectionState;
    }

    @Override
    public String getStatusText() {
        // Checked in order: adapter off, then not connected, then connected, with the device name
        // put into the formatted resource string.
        try {
            if (!getBluetoothAdapter().isEnabled()) {
                return context.getString(R.string.bluetooth_is_powered_off);
            } else if (!isConnected()) {
                return context.getString(R.string.tablet_not_connected_to_glm);
            } else {
                return String.format(context.getString(R.string.tablet_connected_to), getConnectedDeviceName());
            }
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            return context.getString(R.string.no_bluetooth_support_for_this_platform);
        }
    }

    @Override
    public boolean isBluetoothEnabled() {

        try {
            return getBluetoothAdapter().isEnabled();
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
        }
        return false;
    }

    @Override
    public boolean isBluetoothSupported() {
        // Reads the default adapter directly instead of calling getBluetoothAdapter, so nothing is
        // thrown.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean pairDevice(BluetoothDevice device) {
        return true;
    }

    @Override
    public Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException {
        return null;
    }

    @Override
    public boolean isConnected() {
        boolean isConnected = false;

        if (connection != null) {
            isConnected = (connection.getState() == MtAsyncConnection.STATE_CONNECTED);
        }

        return isConnected;
    }

    @Override
    public void onConnectionStateChanged(MtAsyncConnection connection) {
        // Callbacks that arrive after unregister, when context is null, are ignored.
        if (context == null || connection == null) {
            return;
        }

        // Each case first fires onDeviceConnected or onDeviceDisconnected, and after the switch
        // every listener also gets connectivityStatusChanged, so one state change gives each
        // listener two callbacks.
        switch (connection.getState()) {
            case MtAsyncConnection.STATE_CONNECTED:
                Log.w(TAG, "Connection state changed to STATE_CONNECTED");

                if (currentDevice != null && btConnectedDevice != null) {
                    btConnectedDevice.setName(currentDevice.getDisplayName());
                    btConnectedDevice.setMacAddress(currentDevice.getDevice().getAddress());
                    btConnectedDevice.setDisplayName(currentDevice.getDisplayName());

                    // UPDATE lastKnownDeviceForReconnection to current device for reconnection
                    lastKnownDeviceForReconnection = currentDevice;
                }

                // NOTIFY listeners
                onConnectionStateChanged(true);

                // Controller setup runs 100 ms later on the main thread; setupDeviceController
                // checks isConnected again, so if the link drops within that time it destroys the
                // controllers instead.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupDeviceController();
                    }
                },100);
                break;

            case MtAsyncConnection.STATE_NONE:
                Log.w(TAG, "Connection state changed to STATE_NONE");

                // The device is kept as the reconnection target before currentDevice is cleared.
                lastKnownDeviceForReconnection = currentDevice;
                currentDevice = null;

                onConnectionStateChanged(false);

                destroyDeviceController();

                // Moves this scan's results into deviceList and notifies listeners.
                updateDeviceList();

                if (autoConnectThread != null) {
                    Log.w(TAG, "Auto connect thread existing - setReconnect(true)");
                    autoConnectThread.setReconnect(true);
                }

                break;

            case MtAsyncConnection.STATE_TIMEOUT:
                Log.w(TAG, "Connection state changed to STATE_TIMEOUT");

                // After startAutoConnect, the timeout hands the retry back to the thread. After a
                // manual connect it starts discovery with the waiting flag set, so
                // checkDiscoveredDevice reconnects when the device is seen again. If a scan is
                // already running, neither happens.
                if (isLastCallAutoConnect) {
                    if (autoConnectThread != null) {
                        Log.e(TAG, "Reconnection retry: last device for reconnection");
                        autoConnectThread.setReconnect(true);
                    }
                } else if (!isScanning) {
                    // Normal scan
                    try {
                        deviceWaitingForConnect = true;
                        startDiscovery();
                    } catch (BluetoothNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
                onConnectionStateChanged(false);
                break;
        }

        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                listener.connectivityStatusChanged(getConnectionState());
            }
        }
    }

    @Override
    public CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners() {
        return onBTDeviceListeners;
    }

    /**
     * Get Glm device controller.
     *
     * @return GLM device controller if available, else null
     */
    @Override
    public GLMDeviceController getGLMDeviceController() {
        return glmDeviceController;
    }

    @Override
    public void onDeviceDiscovered(IScanResult iScanResult) {
        checkDiscoveredDevice(iScanResult.getDevice(), iScanResult.getRawScanRecord());
    }

    /**
     * With enable true and a duration above 0, a stop is scheduled after the duration and a
     * restart check after duration + 1000 ms. Each restart schedules both again, so the scan
     * cycles while isAutoConnecting stays true. With a duration of 0 the method only starts or
     * stops the scan.
     */
    private void scanLeDevice(final boolean enable, final int duration) {
        // If the scanner cannot be created because there is no adapter, the method returns and
        // isScanning is left unchanged.
        if (mBleDeviceScanner == null) {
            try {
                initializeDeviceScanner();
            } catch (BluetoothNotSupportedException e) {
                e.printStackTrace();
                return;
            }
        }

        if (enable) {
            // STOP AUTOMATICALLY
            if (duration > 0) {
                Handler stopTrigger = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Stopping scan automatically");
                        // Collected results are published before the scan stops.
                        updateDeviceList();

                        scanLeDevice(false, 0);
                    }
                };
                stopTrigger.postDelayed(task, duration);

                Handler restartTrigger = new Handler(Looper.getMainLooper());
                Runnable task2 = new Runnable() {
                    @Override
                    public void run() {
                        if (isAutoConnecting && !isScanning) {
                            Log.w(TAG, "Re-Starting scan for with duration " + duration + " ms");
                            scanLeDevice(true, duration);
                        }
                    }
                };
                restartTrigger.postDelayed(task2, duration + HEART_BEAT_RECONNECTION_PERIOD);
            }

            // AsyncTask.execute uses the serial executor, so start and stop tasks run off the
            // calling thread in the order they were submitted.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "BLE SCAN STARTED");
                    if (mBleDeviceScanner != null)
                        mBleDeviceScanner.startScan();

                    isScanning = true;
                }
            });
        } else {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "BLE SCAN STOPPED");
                    if (mBleDeviceScanner != null)
                        mBleDeviceScanner.stopScan();

                    isScanning = false;
                }
            });
        }
    }

    /**
     * Replaces deviceList with the current batch; if nothing was found since the last refresh,
     * listeners receive an empty list.
     */
    protected void updateDeviceList() {
        // REFRESH device list
        deviceList.clear();
        deviceList.addAll(discDevList);
        discDevList.clear();

        // NOTIFY listeners
        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                listener.onDeviceListChanged(deviceList);
            }
        }
    }

    private void checkDiscoveredDevice(BluetoothDevice device, byte[] scanRecord) {
        // No new devices if connecting
        if (getConnectionState() == BluetoothAdapter.STATE_CONNECTING) {
            return;
        }

        MTBluetoothDevice myDevice = null;
        // The parser gets both the advertised name and the raw advertisement bytes.
        MTDeviceParser mtDeviceParser = new MTDeviceParserImpl(device.getName(), scanRecord);

        if (mtDeviceParser.isConnectable() &&
                mtDeviceParser.getDisplayName() != null &&
                BluetoothUtils.validateDeviceName(mtDeviceParser.getDisplayName())) {

            myDevice = new MTBluetoothDevice(device, mtDeviceParser.getDisplayName());
            Log.i(TAG, "BLE Device found: " + myDevice.getDisplayName()
                    + " x" + mtDeviceParser.getSerialNr());
        }
        // When the advertised device name passes validation, it overrides the parsed display name.
        if (device.getName() != null && BluetoothUtils.validateDeviceName(device.getName())) {
            myDevice = new MTBluetoothDevice(device, device.getName());
            Log.i(TAG, "BLE Device found: " + myDevice.getDisplayName());
        }

        // Only devices that pass one of the four model-name checks are kept or connected.
        if (myDevice != null &&
                (BluetoothUtils.validateGLM50Name(myDevice) || BluetoothUtils.validateGLM100Name(myDevice) ||
                        BluetoothUtils.validateGISName(myDevice) || BluetoothUtils.validateGLM120Name(myDevice))) {

            //Check for waiting device
            if (deviceWaitingForConnect && lastKnownDeviceForReconnection != null &&
                    myDevice.getDevice().getAddress().equals(lastKnownDeviceForReconnection.getDevice().getAddress())) {
                try {
                    connect(myDevice);
                } catch (BluetoothNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            // Added to both lists: deviceList notifies listeners now, and discDevList keeps the
            // device for the next refresh.
            addDevice(myDevice);
            addDiscDevice(myDevice);
        }
    }

    private void initializeDeviceScanner() throws BluetoothNotSupportedException {
        if (btAdapter == null)
            btAdapter = getBluetoothAdapter();

        // API 21 and above use the newer scanner with low-latency settings and an empty filter
        // list; older levels use the API 18 scanner and get no settings.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleDeviceScanner = new BleDeviceScanner21(btAdapter);
            scanSettingsForDiscovery = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFiltersForDiscovery = new ArrayList<>();
            scanSettingsForReconnect = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        } else {
            mBleDeviceScanner = new BleDeviceScanner18(btAdapter);
        }
        // Results come back to this instance through onDeviceDiscovered.
        mBleDeviceScanner.addOnDeviceDiscoveredHandler(this);
        // The scanner's own filter is off, so all filtering happens by name in
        // checkDiscoveredDevice.
        mBleDeviceScanner.enableMtFilter(false);
    }

    // FOR DISCOVERY RECOGNITION
    protected void addDiscDevice(MTBluetoothDevice result) {
        // Duplicates are judged by MTBluetoothDevice.equals.
        if ((result != null) && (!discDevList.contains(result))) {
            discDevList.add(result);
        }
    }

    private void addDevice(MTBluetoothDevice btDevice) {
        if ((btDevice != null) && (!deviceList.contains(btDevice))) {
            // ADD device
            deviceList.add(btDevice);

            // NOTIFY listeners
            if (onBTDeviceListeners != null) {
                for (OnBTDeviceListener listener : onBTDeviceListeners) {
                    listener.onDeviceListChanged(deviceList);
                }
            }
        }
    }

    /**
     * true sends onDeviceConnected with currentDevice to each listener, false sends
     * onDeviceDisconnected.
     */
    private void onConnectionStateChanged(boolean b) {
        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                if (b) {
                    listener.onDeviceConnected(currentDevice);
                } else {
                    listener.onDeviceDisconnected();
                }
            }
        }
    }

    /**
     * If a controller already exists, it is destroyed and the method calls itself again; the
     * recursion ends once the matching controller field is null, and a new controller is then
     * built on the current connection.
     */
    private void setupDeviceController() {
        if (isConnected()) {
            // GISCON
            if (BluetoothUtils.validateGISName(currentDevice)) {
                if (gisDeviceController == null) {
                    gisDeviceController = new GISDeviceController(context,
                            new OnDeviceMessageHandlerImpl(this));
                    gisDeviceController.init(connection, currentDevice);
                } else {
                    // Clear controller instance
                    destroyDeviceController();

                    setupDeviceController();
                }
            }
            // GLM Devices
            else {
                if (glmDeviceController == null) {
                    Log.w(TAG, "Setup GLM Controller");
                    glmDeviceController = new GLMDeviceController(context,
                            new OnDeviceMessageHandlerImpl(this));
                    glmDeviceController.init(connection, currentDevice);
                } else {
                    Log.w(TAG, "Destroy GLM Controller");
                    destroyDeviceController();

                    setupDeviceController();
                }
            }
        } else {
            destroyDeviceController();
        }
    }

    /**
     * Releases at most one controller per call, checking the GLM controller first.
     */
    private void destroyDeviceController() {
        if (glmDeviceController != null) {
            glmDeviceController.destroy();
            glmDeviceController = null;
        } else if (gisDeviceController != null) {
            gisDeviceController.destroy();
            gisDeviceController = null;
        }
    }

    /**
     * Looks up the default adapter on every call and throws when the device has none.
     */
    private BluetoothAdapter getBluetoothAdapter() throws BluetoothNotSupportedException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            throw new BluetoothNotSupportedException();
        }
        return btAdapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        Log.d(TAG, "onReceive: " + intent.getAction());

        // GET action
        String action = intent.getAction();
        // GET device
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (action != null) {
            switch (action) {
                // Found, discovery-finished and bond-state broadcasts are only logged.
                case BluetoothDevice.ACTION_FOUND:
                    Log.w(TAG, "Broadcast ACTION_FOUND");
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.w(TAG, "Broadcast ACTION_DISCOVERY_FINISHED");
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    Log.w(TAG, "Broadcast ACTION_BOND_STATE_CHANGED");
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.w(TAG, "Broadcast ACTION_ACL_CONNECTED");
                    // A link-level connect for the current device refreshes the connected device
                    // info and notifies listeners again.
                    if (device != null && currentDevice != null &&
                            currentDevice.getDevice().getAddress().equals(device.getAddress())) {
                        btConnectedDevice.setName(currentDevice.getDisplayName());
                        btConnectedDevice.setMacAddress(currentDevice.getDevice().getAddress());

                        if (onBTDeviceListeners != null) {
                            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                                listener.onDeviceConnected(currentDevice);
                            }
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.w(TAG, "Broadcast ACTION_ACL_DISCONNECTED");
                    // Matched by address; when currentAddress is null the equals check fails and
                    // only the list refresh below runs.
                    if (device != null && device.getAddress().equals(currentAddress)) {
                        currentDevice = null;

                        if (glmDeviceController != null) {
                            glmDeviceController.setLastMeasurementMode(-1);
                            glmDeviceController.setReferenceLevel(-1);
                        }

                        if (onBTDeviceListeners != null) {
                            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                                listener.onDeviceDisconnected();
                            }
                        }
                    }

                    // The list is refreshed on every disconnect broadcast, whether or not it was
                    // for the current device.
                    updateDeviceList();

                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.w(TAG, "Broadcast ACTION_STATE_CHANGED");
                    // Integer.MIN_VALUE when the extra is missing; otherwise listeners get the raw
                    // adapter state code, such as 10 for off or 12 for on.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (onBTDeviceListeners != null) {
                        for (OnBTDeviceListener btDeviceListener : onBTDeviceListeners) {
                            btDeviceListener.connectivityStatusChanged(state);
                        }
                    }
                    break;
            }
        }
    }
}
