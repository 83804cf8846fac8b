package com.bosch.measuringmaster.bluetooth.impl;

import android.util.Log;

import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;

/**
 * Connects the manager to the last known device in the background. While reconnect is set and the
 * manager is not connected, it asks the manager to connect, then waits until the manager sets
 * reconnect again (after a lost or failed connection). The thread ends when running is cleared.
 */
public class AutoConnectThread extends Thread {

    private static final String TAG = "AutoConnectThread";

    /** Milliseconds between two checks. */
    public static final long CHECK_PERIOD = 1000;

    private final IBTDeviceManager manager;

    private final MTBluetoothDevice device;

    private volatile boolean running = true;

    private volatile boolean reconnect = true;

    public AutoConnectThread(IBTDeviceManager manager, MTBluetoothDevice device) {
        super("AutoConnectThread");
        this.manager = manager;
        this.device = device;
        // Daemon, so this thread never keeps the process alive on its own.
        setDaemon(true);
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            // Interrupting wakes the thread from its sleep, so it sees running cleared without
            // waiting out CHECK_PERIOD.
            interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            if (reconnect) {
                if (manager.isConnected()) {
                    // Already connected: the manager sets reconnect again once the connection is
                    // lost.
                    reconnect = false;
                } else if (manager.isBluetoothEnabled()) {
                    // Cleared before connecting, so a failed attempt is not repeated until the
                    // manager sets reconnect again. While Bluetooth is off, reconnect stays set
                    // and is checked again every period.
                    reconnect = false;
                    try {
                        Log.d(TAG, "Connecting to " + device);
                        manager.connect(device);
                    } catch (BluetoothNotSupportedException e) {
                        Log.e(TAG, "BluetoothNotSupportedException ", e);
                        // Without an adapter no later attempt can succeed, so the thread ends.
                        running = false;
                    }
                }
            }
            try {
                sleep(CHECK_PERIOD);
            } catch (InterruptedException e) {
                // woken to check running
            }
        }
    }
}
