/*
 * Manages one Bluetooth measuring-device link for the app and acts as the broadcast receiver for
 * Android Bluetooth events. Discovery fills a staging list that is swapped into the published
 * device list each time a round finishes, and the scan restarts until cancelDiscovery is called.
 * connect opens a BluetoothConnection observed by this manager, whose state callbacks build or
 * tear down a GLM or GIS device controller and notify the registered listeners. ACL, bond and
 * adapter broadcasts are matched against currentAddress, and a background thread and a delayed
 * main-thread task retry the connection for the last requested device.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.model.device.BluetoothConnectedDevice;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link com.bosch.measuringmaster.bluetooth.IBTDeviceManager} default implementation.
 *
 */
public class BTDeviceManagerImpl extends BroadcastReceiver implements MtAsyncConnection.MTAsyncConnectionObserver, IBTDeviceManager {

    /**
     * Request code passed to startActivityForResult by enableBluetooth, so the calling activity
     * can recognise the enable-Bluetooth result in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 3;

    private static final String TAG = "BTDeviceManager";
    /**
     * True from startDiscovery until cancelDiscovery; while set, each finished discovery round
     * restarts the scan and the delayed auto-connect restart in connect is skipped.
     */
    private boolean discoverDevices;

    private AutoConnectThread autoConnectThread;
    /**
     * Published list handed to listeners and returned by getDeviceList; updateDeviceList replaces
     * its contents with discDevList.
     */
    private ArrayList<MTBluetoothDevice> deviceList = new ArrayList<MTBluetoothDevice>();
    /**
     * Staging list for the current discovery round; unlike deviceList it only accepts names
     * containing "bosch".
     */
    private ArrayList<MTBluetoothDevice> discDevList = new ArrayList<MTBluetoothDevice>();
    /**
     * Created lazily on the first addOnBTDeviceListener, so every notification loop null-checks
     * it; copy-on-write lets listeners add or remove themselves during a callback without breaking
     * the iteration.
     */
    private CopyOnWriteArrayList<OnBTDeviceListener> onBTDeviceListeners;
    private Context context;
    /**
     * Cleared by disconnect and by an ACL disconnect of the current address; the getters only
     * report it while isConnected is also true.
     */
    private MTBluetoothDevice currentDevice;
    /**
     * Address of the device connect was last asked for; bond, ACL and delayed-restart logic act
     * only when a broadcast or task matches it, and disconnect sets it to null.
     */
    private String currentAddress;

    private BluetoothConnection connection;
    /**
     * Name and MAC of the requested device, set in connect and set again when the matching ACL
     * connected broadcast arrives.
     */
    private BluetoothConnectedDevice btConnectedDevice;

    // Controller references
    private GLMDeviceController glmDeviceController;
    private GISDeviceController gisDeviceController;

    public static IBTDeviceManager newInstance(Context context) {
        return new BTDeviceManagerImpl(context);
    }

    /**
     * register runs first, so the receiver is active before btConnectedDevice exists; its initial
     * unregister only stops and closes things because context is still null.
     */
    public BTDeviceManagerImpl(Context context) {
        super();
        register(context);
        btConnectedDevice = new BluetoothConnectedDevice();
    }

    @Override
    public void addOnBTDeviceListener(OnBTDeviceListener onDeviceListener) {
        if(onBTDeviceListeners == null)
            onBTDeviceListeners = new CopyOnWriteArrayList<OnBTDeviceListener>();
        onBTDeviceListeners.add(onDeviceListener);
    }

    @Override
    public void cancelDiscovery() {

        Log.d(TAG, "Stop Discovery");

        discoverDevices = false;

        try {
            if (isBluetoothSupported() && isBluetoothEnabled()) {
                getBluetoothAdapter().cancelDiscovery();
            }
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
        }
    }

    @Override
    public boolean connect(final MTBluetoothDevice mtDevice) throws BluetoothNotSupportedException {
        // Closing the previous link first drops its observer and clears currentAddress, so stale
        // callbacks and broadcasts cannot act on the new device.
        disconnect();
        cancelDiscovery();
        // Hold current device
        btConnectedDevice.setName(mtDevice.getDisplayName());
        btConnectedDevice.setMacAddress(mtDevice.getDevice().getAddress());

        currentAddress = mtDevice.getDevice().getAddress();
        currentDevice = mtDevice;

        // The observer is added before openConnection so the first state change reaches
        // onConnectionStateChanged.
        connection = new BluetoothConnection(mtDevice.getDevice());
        connection.addObserver(this);
        connection.openConnection();

        // Stopping auto-connect after the explicit attempt starts keeps the background thread from
        // competing with it; the delayed task below may start it again.
        stopAutoConnect();

        // Restart auto connect if still not connected after the delay
        Handler startHandler = new Handler(Looper.getMainLooper());
        // After 5000 ms on the main thread, auto-connect is restarted for this device unless it
        // connected, was disconnected or a discovery was requested meanwhile.
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Comparing with currentAddress turns the task into a no-op when connect was
                // called for another device or disconnect cleared the address in the meantime.
                if (!isConnected() && !discoverDevices && mtDevice.getDevice().getAddress().equals(currentAddress)){
                    Log.w(TAG, "Restart auto connect automatically");
                    try {
                        startAutoConnect(mtDevice.getDevice().getAddress(), mtDevice.getDisplayName());
                    } catch (BluetoothNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, 5000);

        return true;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.closeConnection();
            synchronized (this) {
                if(connection != null) {
                    connection.removeObserver(this);
                }
            }
            // Nulling the address makes the pending delayed restart, bond and ACL handling ignore
            // the old device.
            connection = null;
            currentDevice = null;
            currentAddress = null;
        }
    }

    @Override
    public boolean enableBluetooth(Activity activity) throws BluetoothNotSupportedException {

        // When the adapter is off, the system enable dialog is launched and false is returned; the
        // outcome arrives later in the activity's onActivityResult with REQUEST_ENABLE_BT.
        if(!getBluetoothAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    @Override
    public Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException {
        return null;
    }

    @Override
    public String getConnectedDeviceName() {

        // An empty string rather than null is returned when not connected, so callers can use the
        // result directly.
        String name = "";

        if(isConnected() && currentDevice != null) {
            name = currentDevice.getDisplayName();
        }

        return name;
    }

    /**
     * @return The connected device address
     */
    @Override
    public String getConnectedDeviceAddress() {

        String address = "";

        if(isConnected() && currentDevice != null) {
            address = currentDevice.getDevice().getAddress();
        }

        return address;
    }

    /**
     * @return The connected device
     */
    @Override
    public MTBluetoothDevice getConnectedMTBluetoothDevice() {

        // Null unless the link is in STATE_CONNECTED and a current device is held.
        MTBluetoothDevice bluetoothDevice = null;

        if(isConnected() && currentDevice != null) {
            bluetoothDevice = currentDevice;
        }
        return bluetoothDevice;
    }

    /**
     * @return the handled Connection
     */
    public BluetoothConnection getConnection() {
        return connection;
    }

    /**
     * @see BluetoothConnection
     */
    @Override
    public int getConnectionState() {
        // Mixes adapter constants: STATE_OFF when the adapter is off or missing, STATE_ON when it
        // is on but no connection exists, otherwise the connection's own state.
        if(!isBluetoothEnabled()) {
            return BluetoothAdapter.STATE_OFF;
        }
        return connection != null ? connection.getState() : BluetoothAdapter.STATE_ON;
    }

    @Override
    public ArrayList<MTBluetoothDevice> getDeviceList() {
        // The live list is returned, not a copy, so later clears and discovery updates show
        // through it.
        return deviceList;
    }

    @Override
    public void clearDeviceList() {

        // Both lists are emptied, so an ongoing discovery round starts staging from scratch.
        deviceList.clear();
        discDevList.clear();
    }

    @Override
    public String getStatusText() {

        String statusMsg;

        try {
            // Priority is adapter off, then not connected, then the connected name formatted into
            // the resource string.
            if(!getBluetoothAdapter().isEnabled()) {
                statusMsg = context.getString(R.string.bluetooth_is_powered_off);
            } else if(!isConnected()) {
                statusMsg = context.getString(R.string.tablet_not_connected_to_glm);
            } else {
                statusMsg = String.format(context.getString(R.string.tablet_connected_to), getConnectedDeviceName());
            }

        } catch(BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            statusMsg = context.getString(R.string.no_bluetooth_support_for_this_platform);
        }

        return statusMsg;
    }

    @Override
    public boolean isBluetoothEnabled() {

        boolean result = false;

        try {
            result =  getBluetoothAdapter().isEnabled();
        } catch(BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
        }
        return result;
    }

    @Override
    public boolean isBluetoothSupported() {
        // Checks the same condition on which getBluetoothAdapter throws
        // BluetoothNotSupportedException, but without the exception.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public boolean isConnected() {
        // Only STATE_CONNECTED counts; a connection that is still connecting reports false.
        return connection != null && connection.getState() == BluetoothAdapter.STATE_CONNECTED;

    }

    @Override
    public void onConnectionStateChanged(MtAsyncConnection connection) {
        // context is null after unregister, so connection callbacks arriving after that are
        // ignored.
        if(context == null || connection == null) {
            return;
        }
        int state = connection.getState();
        // Only settled states rebuild the controller and fire connected or disconnected callbacks,
        // with DISCONNECTING treated as disconnected; every state, settled or not, still reaches
        // listeners through connectivityStatusChanged below.
        if(state == BluetoothAdapter.STATE_DISCONNECTED || state == BluetoothAdapter.STATE_DISCONNECTING || state == BluetoothAdapter.STATE_CONNECTED) {
            setupDeviceController();
            onConnectionStateChanged(state == BluetoothAdapter.STATE_CONNECTED);
        }
        if(onBTDeviceListeners != null) {
            for(OnBTDeviceListener d : onBTDeviceListeners) {
                // getConnectionState reads the manager's connection field, not the callback
                // argument.
                d.connectivityStatusChanged(getConnectionState());
            }
        }
        Log.d(TAG, "onConnectionStateChanged: " + connection.getState());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null) {
            return;
        }

        Log.d(TAG, "onReceive: " + intent.getAction());

        String action = intent.getAction();
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Intents without a named device are dropped, except adapter-level broadcasts such as
        // discovery finished and adapter state change, which carry no EXTRA_DEVICE.
        if((btDevice == null || btDevice.getName() == null)
                && !BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                && !BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            return;
        }
        // device is null only for the adapter-level actions let through above, and their cases
        // never read it.
        MTBluetoothDevice device = btDevice == null ? null : new MTBluetoothDevice(btDevice, btDevice.getName());

        int actionInt = -1;
        // Any other action, including the ACL disconnect requested broadcast that register
        // subscribes to, leaves actionInt at -1 and matches no case below.
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
            {
                actionInt = 0;
            }
            break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
            {
                actionInt = 1;
            }
            break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
            {
                actionInt = 2;
            }
            break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            {
                actionInt = 3;
            }
            break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            {
                actionInt = 4;
            }
            break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            {
                actionInt = 5;
            }
            break;
        }

        switch (actionInt) {
            case 0:
            {
                Log.e(TAG, "Device found: " + btDevice.getName());

                // add new discovered devices
                if (BluetoothUtils.validateGLM100Name(device)) {
                    if (!deviceList.contains(device)) {
                        addDevice(device);
                    }
                }
                if(BluetoothUtils.validateGLM50Name(device)) {
                    if (!deviceList.contains(device)) {
                        addDevice(device);
                    }
                }
                if(BluetoothUtils.validateGISName(device)) {
                    if (!deviceList.contains(device)) {
                        addDevice(device);
                    }
                }
                // Staging also requires "bosch" in the name through addDiscDevice, so only those
                // devices survive into deviceList when the round ends.
                if(BluetoothUtils.validateGLM100Name(device)) {
                    addDiscDevice(device);
                }
                if(BluetoothUtils.validateGLM50Name(device)) {
                    addDiscDevice(device);
                }
                if(BluetoothUtils.validateGISName(device)) {
                    addDiscDevice(device);
                }
            }
            break;
            case 1:
            {
                // discovery finished
                if(discoverDevices) {
                    try {
                        updateDeviceList();
                        startDiscovery();
                    } catch (BluetoothNotSupportedException e) {
                        Log.e(TAG, "BluetoothNotSupportedException ", e);
                    }
                }
            }
            break;
            case 2:
            {
                int bonded = btDevice.getBondState();
                // Once pairing completes for the device connect was asked for, the connection is
                // opened again; connect clears and resets currentAddress itself.
                if(currentAddress != null && currentAddress.equals(btDevice.getAddress()) && bonded == BluetoothDevice.BOND_BONDED) {
                    try {
                        connect(device);
                    } catch (BluetoothNotSupportedException e) {
                        Log.e(TAG, "BluetoothNotSupportedException ", e);
                    }
                }
            }
            break;
            case 3:
            {
                // The broadcast's device replaces currentDevice, so listeners receive the system's
                // view of the peer.
                if(btDevice != null && btDevice.getAddress().equals(currentAddress)) {
                    // Connection established with the peer device
                    currentDevice = device;
                    btConnectedDevice.setName(device.getDisplayName());
                    btConnectedDevice.setMacAddress(device.getDevice().getAddress());
                    if(onBTDeviceListeners != null)  {
                        for (OnBTDeviceListener listener : onBTDeviceListeners) {
                            listener.onDeviceConnected(currentDevice);
                        }
                    }
                }
            }
            break;
            case 4:
            {
                // ACL disconnects of other devices do not touch the current device or the
                // controller.
                if(btDevice != null && btDevice.getAddress().equals(currentAddress)) {
                    // Only respect this connection if it was THIS device in question
                    currentDevice = null;
                    if(glmDeviceController != null) {
                        // Resetting both values to -1 makes the controller treat the next mode and
                        // reference reported by a new link as unknown.
                        glmDeviceController.setLastMeasurementMode(-1);
                        glmDeviceController.setReferenceLevel(-1);
                    }
                    if(onBTDeviceListeners != null) {
                        for(OnBTDeviceListener d : onBTDeviceListeners) {
                            d.onDeviceDisconnected();
                        }
                    }
                }
                // Runs for every ACL disconnect, and because it swaps in discDevList it can empty
                // the published list when no discovery round is staging devices.
                updateDeviceList();
            }
            break;
            case 5:
            {
                // BluetoothAdapter.ERROR is forwarded when the broadcast carries no state extra.
                int state =  intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(onBTDeviceListeners != null) {
                    for(OnBTDeviceListener d : onBTDeviceListeners) {
                        d.connectivityStatusChanged(state);
                    }
                }
            }
            break;
        }
    }

    /**
     * Publishes one discovery round: deviceList takes over the staged devices and discDevList is
     * emptied for the next round, then every listener gets the new list.
     */
    protected void updateDeviceList() {

        deviceList.clear();
        deviceList.addAll(discDevList);
        discDevList.clear();

        if(onBTDeviceListeners != null) {
            for(OnBTDeviceListener d : onBTDeviceListeners) {
                d.onDeviceListChanged(deviceList);
            }
        }
    }

    protected void addDiscDevice(MTBluetoothDevice mBtDevice) {

        if(mBtDevice != null) {
            // Duplicates are skipped by contains, which relies on MTBluetoothDevice equality.
            if(validateDeviceName(mBtDevice.getDevice()) && !discDevList.contains(mBtDevice)) {
                discDevList.add(mBtDevice);
            }
        }
    }

    /**
     * Checks the Bluetooth device name for the vendor keyword.
     * @param device the device the name is checked
     * @return true if the name contains "bosch" (case-insensitive)
     */
    private boolean validateDeviceName(BluetoothDevice device) {

        return device.getName() != null
                && device.getName().toLowerCase(Locale.getDefault()).contains("bosch");
    }

    @Override
    public boolean pairDevice(BluetoothDevice deviceToPair) {

        // Stays null if the reflective call throws, which makes the method return false.
        Boolean result = null;
        try {
            Log.d("pairDevice()", "Start Pairing...");
            // createBond is looked up and invoked by reflection; per the Android API it returns
            // true when bonding has started, and the bond result arrives later as a bond state
            // broadcast.
            Method m = deviceToPair.getClass().getMethod("createBond", (Class[]) null);
            result = (Boolean) m.invoke(deviceToPair, (Object[]) null);
            Log.d("pairDevice()", "Pairing finished.");
        } catch(Exception e) {
            Log.e("pairDevice()", "Pairing failed.", e);
        }

        return result != null && result;
    }

    /**
     * Register this class on device action found, bond state changed, discovery finished.
     * Additionally, unregister before registration to avoid multiple instances listening to
     * Bluetooth events.
     *
     * @param context a context
     */
    @Override
    public void register(Context context) {

        // unregister before registration if something was registered before
        unregister();
        // Assigned after unregister because unregister sets context to null.
        this.context = context;

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // unregister removes all seven registrations.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.context.registerReceiver(this, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(this, intentFilter);

    }

    @Override
    public void removeOnBTDeviceListener(OnBTDeviceListener onBTDeviceListener) {
        if(onBTDeviceListeners == null) {
            return;
        }
        onBTDeviceListeners.remove(onBTDeviceListener);
    }

    /**
     * @param deviceAddress the device address
     * @param deviceName the device name
     * @return if auto-connect was started
     */
    @Override
    public boolean startAutoConnect(String deviceAddress, String deviceName) throws BluetoothNotSupportedException {
        Log.e(TAG , " startAutoConnect --deviceAddress  " +deviceAddress + " --deviceName" +deviceName);
        Log.d(TAG, "Stop Auto Reconnect before starting it again");
        stopAutoConnect();
        // Empty or null address or name returns false without a thread, after any running thread
        // was already stopped.
        if(deviceAddress != null && !deviceAddress.equals("")) {
            // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
            // Bluetooth MAC.
            BluetoothDevice btDevice = getBluetoothAdapter().getRemoteDevice(deviceAddress);
            if (btDevice != null && deviceName != null && !deviceName.equals("")) {
                autoConnectThread = new AutoConnectThread(this, new MTBluetoothDevice(btDevice, deviceName));
                autoConnectThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * @return if starting discovery finished successfully
     */
    @Override
    public boolean startDiscovery() throws BluetoothNotSupportedException {
Log.e(TAG , " startDiscovery -- discoverDevices " +discoverDevices);
        // The flag is set even when a scan is already running, so that scan's finish also triggers
        // the restart loop.
        discoverDevices = true;

        if(getBluetoothAdapter().isDiscovering()) {
            return true;
        }

        // Only the published list is cleared on a fresh start; devices already staged in
        // discDevList are kept.
        deviceList.clear();
        return getBluetoothAdapter().startDiscovery();
    }

    @Override
    public void stopAutoConnect() {
        Log.w(TAG, "Stop Auto Re-Connect; Thread is " + (autoConnectThread == null ? "NULL" : "existing"));
        if(autoConnectThread != null) {
            // The thread is only told to stop reconnecting; it is not joined, and dropping the
            // reference lets a new thread be created right away.
            autoConnectThread.setReconnect(false);
            // dispose auto connect thread
            autoConnectThread = null;
        }
    }

    /**
     * Unregister all listeners. This method has to be called before
     * closing the app.
     */
    @Override
    public void unregister() {

        // Auto-connect, discovery and the link are stopped before the context check, so this also
        // runs in the constructor's first register when no context is set yet.
        Log.d(TAG, "Stop Auto Reconnect when unregister Manager");
        stopAutoConnect();
        cancelDiscovery();
        disconnect();

        if(context == null)
            return;

        context.unregisterReceiver(this);
        context = null;
    }

    @Override
    public CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners() {
        // Returns null until the first listener is added.
        return onBTDeviceListeners;
    }

    private void addDevice(MTBluetoothDevice device) {
        if(device != null) {
            if(!deviceList.contains(device)) {
                deviceList.add(device);
                if(onBTDeviceListeners != null) {
                    for(OnBTDeviceListener d : onBTDeviceListeners) {
                        d.onDeviceListChanged(deviceList);
                    }
                }
            }
        }
    }

    /**
     * Unregisters the device controller (if any)
     */
    private void destroyDeviceController() {
        // At most one controller is destroyed per call, GLM first; setupDeviceController calls
        // again as needed.
        if(glmDeviceController != null) {
            glmDeviceController.destroy();
            glmDeviceController = null;
        } else if(gisDeviceController != null) {
            gisDeviceController.destroy();
            gisDeviceController = null;
        }
    }

    private BluetoothAdapter getBluetoothAdapter() throws BluetoothNotSupportedException {

        // Every caller gets BluetoothNotSupportedException instead of a null adapter on hardware
        // without Bluetooth.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter == null) {
            throw new BluetoothNotSupportedException();
        }
        return btAdapter;
    }

    /**
     * Connected listeners receive currentDevice, which may be null if the ACL disconnect broadcast
     * already cleared it.
     */
    private void onConnectionStateChanged(boolean isConnected) {
        if(onBTDeviceListeners != null) {
            for (OnBTDeviceListener d : onBTDeviceListeners) {
                if (isConnected) {
                    d.onDeviceConnected(currentDevice);
                } else {
                    d.onDeviceDisconnected();
                }
            }
        }
    }

    /**
     * Generates the connected device controller
     */
    private void setupDeviceController() {
        // Without a connected device, any active controller is removed
        if(isConnected() && currentDevice != null) {
            // Generate the correct controller
            if(BluetoothUtils.validateGISName(currentDevice)) {
                if(gisDeviceController == null) {
                    gisDeviceController = new GISDeviceController(context, new OnDeviceMessageHandlerImpl(this));
                    gisDeviceController.init(getConnection(), currentDevice);
                } else {
                    destroyDeviceController();
                    setupDeviceController();
                }
            } else {
                if(glmDeviceController == null) {
                    glmDeviceController = new GLMDeviceController(context, new OnDeviceMessageHandlerImpl(this));
                    glmDeviceController.init(getConnection(), currentDevice);
                } else {
                    destroyDeviceController();
                    setupDeviceController();
                }
            }
        } else {
            destroyDeviceController();
        }
    }

    @Override
    public GLMDeviceController getGLMDeviceController() {
        return glmDeviceController;
    }
}
