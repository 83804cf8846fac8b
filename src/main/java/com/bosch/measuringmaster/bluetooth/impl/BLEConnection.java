/*
 * Opens a GATT link to the meter, finds the serial service, switches on notifications of its
 * receive characteristic and only then reports the connected state. After that, notified bytes go
 * to the data listener and bytes given to write go out through the transmit characteristic.
 * openConnection starts the attempt and arms a timeout on the main thread. gattCallback, which can
 * arrive on another thread, drives service discovery, the descriptor write and the write queue.
 * The fields gatt, txCharacteristic, the queue and the writing flag are guarded by the object's
 * lock, and state is changed only through setState.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth Low Energy connection. The device offers a serial service with two characteristics:
 * it notifies the bytes it sends on {@link #RX_CHARACTERISTIC_UUID} and takes the bytes written to
 * {@link #TX_CHARACTERISTIC_UUID}. The connection counts as connected once the notifications are
 * switched on. Writes are queued and go out one after the other.
 */
public class BLEConnection implements MtAsyncConnection {

    private static final String TAG = "BLEConnection";

    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("8041de5a-c566-458e-be6a-5b5b2f2f4ac6");

    /** Device to app, notified. */
    public static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("5f764091-791e-4159-82c7-45452f40dbad");

    /** App to device, written. */
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("2cebcb39-b7d2-413e-8db1-b05d314c0635");

    /** Client characteristic configuration descriptor. */
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Milliseconds the device has to get connected. */
    public static final long CONNECT_TIMEOUT = 10000;

    private final MTBluetoothDevice device;

    private final Context context;

    /**
     * Copy-on-write, so observers can be added or removed from any thread while notifyObservers
     * walks a snapshot of the list.
     */
    private final CopyOnWriteArrayList<MTAsyncConnectionObserver> observers = new CopyOnWriteArrayList<MTAsyncConnectionObserver>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Data waiting to go out, guarded by the lock and emptied by closeGatt.
     */
    private final LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();

    /**
     * Assigned only inside setState's runnable; volatile so getState and isOpen on other threads
     * see the latest value.
     */
    private volatile int state = STATE_NONE;

    private volatile OnDataReceivedListener dataListener;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * True while one GATT write is in flight; it keeps writes to one at a time.
     */
    private boolean writing;

    /**
     * Posted by openConnection; if the attempt is still connecting when it fires, the link is
     * dropped and observers see STATE_TIMEOUT. The paths that finish or fail the attempt remove it
     * first, so a connection that got further is not touched.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_CONNECTING) {
                Log.w(TAG, "No connection to " + device.getDisplayName() + " within " + CONNECT_TIMEOUT + " ms");
                closeGatt();
                setState(STATE_TIMEOUT);
            }
        }
    };

    public BLEConnection(MTBluetoothDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isOpen() {
        return state == STATE_CONNECTED;
    }

    @Override
    public void addObserver(MTAsyncConnectionObserver observer) {
        observers.addIfAbsent(observer);
    }

    @Override
    public void removeObserver(MTAsyncConnectionObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    @Override
    public void openConnection() {
        synchronized (this) {
            // A second open while an attempt is pending or the link is up does nothing.
            if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
                return;
            }
        }
        setState(STATE_CONNECTING);
        // The timeout is armed before connectGatt, so it also covers an attempt whose callback
        // never arrives; 10000 ms after this call the attempt counts as timed out if it is still
        // connecting.
        mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        BluetoothGatt newGatt;
        try {
            // autoConnect false asks for a direct connection and TRANSPORT_LE forces the
            // low-energy transport; progress comes back through gattCallback.
            newGatt = device.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to connect", e);
            newGatt = null;
        }
        synchronized (this) {
            gatt = newGatt;
        }
        // Without a GATT client the attempt cannot proceed, so it ends at once as a timeout
        // instead of waiting the full 10 s.
        if (newGatt == null) {
            mainHandler.removeCallbacks(connectTimeout);
            setState(STATE_TIMEOUT);
        }
    }

    @Override
    public void closeConnection() {
        // The pending timeout is removed so it cannot act on this attempt after it has been
        // closed.
        mainHandler.removeCallbacks(connectTimeout);
        closeGatt();
        // There is no notification when the state already is STATE_NONE.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    /**
     * Releases the GATT client and resets the write side: queued writes that have not gone out are
     * dropped and the in-flight flag is cleared, so a later connection starts with an empty queue.
     */
    private synchronized void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to disconnect", e);
            }
            gatt = null;
        }
        txCharacteristic = null;
        writeQueue.clear();
        writing = false;
    }

    @Override
    public void write(byte[] data) throws IOException {
        synchronized (this) {
            // Data is accepted only once notifications are on and the transmit characteristic is
            // known; before that, or after a close, the caller gets an IOException.
            if (state != STATE_CONNECTED || gatt == null || txCharacteristic == null) {
                throw new IOException("Not connected");
            }
            // The caller's array is copied, so changing it after write returns does not change
            // what is sent.
            writeQueue.add(data.clone());
        }
        writeNext();
    }

    /**
     * Sends the head of the queue unless a write is already in flight. onCharacteristicWrite
     * clears the flag and calls back here, so queued arrays go out one per completed GATT write,
     * in the order they were queued. The client and characteristic are taken under the lock and
     * used outside it.
     */
    private void writeNext() {
        byte[] data;
        BluetoothGatt currentGatt;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            if (writing || writeQueue.isEmpty() || gatt == null || txCharacteristic == null) {
                return;
            }
            data = writeQueue.removeFirst();
            writing = true;
            currentGatt = gatt;
            characteristic = txCharacteristic;
        }
        boolean started;
        try {
            // From API 33 the value is passed with the call and the result is a status code; older
            // releases need the value set on the characteristic and return only a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = currentGatt.writeCharacteristic(characteristic, data,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setValue(data);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = currentGatt.writeCharacteristic(characteristic);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to write", e);
            started = false;
        }
        // When the write never started, no completion callback follows, so the flag is cleared
        // here. These bytes are not resent, and the rest of the queue waits until the next call to
        // write starts it.
        if (!started) {
            Log.w(TAG, "Write of " + data.length + " bytes failed");
            synchronized (this) {
                writing = false;
            }
        }
    }

    /**
     * Ends a setup step that failed after the link came up: it logs the reason, cancels the
     * timeout, drops the client and reports STATE_NONE. A drop while still connecting in
     * onConnectionStateChange reports STATE_TIMEOUT instead.
     */
    private void onSetupFailed(String reason) {
        Log.w(TAG, reason);
        mainHandler.removeCallbacks(connectTimeout);
        closeGatt();
        setState(STATE_NONE);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only a successful connect moves on to service discovery; the state stays
            // STATE_CONNECTING until notifications are on.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    if (!g.discoverServices()) {
                        onSetupFailed("Service discovery did not start");
                    }
                } catch (SecurityException e) {
                    onSetupFailed("No permission to discover services");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A drop while still connecting counts as a timeout, and a drop of an established
                // link as a plain close. For example, a connect that fails with an error status
                // before notifications are on reports STATE_TIMEOUT.
                boolean wasConnecting = state == STATE_CONNECTING;
                mainHandler.removeCallbacks(connectTimeout);
                closeGatt();
                setState(wasConnecting ? STATE_TIMEOUT : STATE_NONE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The service is looked up only after a successful discovery, so a failed discovery
            // takes the same path as a missing service.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERIAL_SERVICE_UUID) : null;
            if (service == null) {
                onSetupFailed("Device has no serial service");
                return;
            }
            BluetoothGattCharacteristic rx = service.getCharacteristic(RX_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
            // Notifications are switched on by writing the configuration descriptor of the receive
            // characteristic; a missing rx shows up here as a missing descriptor.
            BluetoothGattDescriptor ccc = rx != null ? rx.getDescriptor(CCC_DESCRIPTOR_UUID) : null;
            if (tx == null || ccc == null) {
                onSetupFailed("Serial service is incomplete");
                return;
            }
            // The transmit characteristic is stored before notifications are requested, so it is
            // in place by the time onDescriptorWrite reports the connection and write starts
            // accepting data.
            synchronized (BLEConnection.this) {
                txCharacteristic = tx;
            }
            try {
                // Both steps are needed: the local call routes notifications to this callback, and
                // the descriptor write tells the device to send them.
                g.setCharacteristicNotification(rx, true);
                boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = g.writeDescriptor(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = g.writeDescriptor(ccc);
                }
                if (!started) {
                    onSetupFailed("Can't switch notifications on");
                }
            } catch (SecurityException e) {
                onSetupFailed("No permission to switch notifications on");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only the configuration descriptor write finishes setup; writes to other descriptors
            // are ignored.
            if (!CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onSetupFailed("Notifications not switched on: " + status);
                return;
            }
            // This is the only place that reports STATE_CONNECTED.
            mainHandler.removeCallbacks(connectTimeout);
            setState(STATE_CONNECTED);
        }

        // Called on API 33 and later, where the value comes with the callback.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            deliver(characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older releases call this variant, so the value is read from the characteristic.
            deliver(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is only logged; the flag is cleared and the queue moves on either
            // way.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Write failed: " + status);
            }
            synchronized (BLEConnection.this) {
                writing = false;
            }
            writeNext();
        }
    };

    /**
     * Passes only non-empty notifications of the receive characteristic on, as a copy, to the
     * listener current at that moment; with no listener the bytes are dropped.
     */
    private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!RX_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null || value.length == 0) {
            return;
        }
        OnDataReceivedListener listener = dataListener;
        if (listener != null) {
            listener.onDataReceived(value.clone());
        }
    }

    /**
     * Changes the state on the main thread, where the observers hear of it; a change made there
     * takes effect at once. A late report of a connection that was closed meanwhile is dropped.
     */
    private void setState(final int newState) {
        Runnable change = new Runnable() {
            @Override
            public void run() {
                synchronized (BLEConnection.this) {
                    // A connected report that arrives after closeGatt has dropped the client is
                    // discarded, so a closed connection does not flip back to connected.
                    if (newState == STATE_CONNECTED && gatt == null) {
                        return;
                    }
                    state = newState;
                }
                notifyObservers();
            }
        };
        // On the main thread the change applies before setState returns; from any other thread it
        // is posted and applies later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            change.run();
        } else {
            mainHandler.post(change);
        }
    }

    private void notifyObservers() {
        for (MTAsyncConnectionObserver observer : observers) {
            observer.onConnectionStateChanged(this);
        }
    }
}
