/*
 * Opens an RFCOMM socket to the device on a daemon thread, then reads it on a second daemon thread
 * and hands each chunk of bytes to the data listener. write sends straight to the socket's output
 * stream on the caller's thread. Every open and close bumps a generation counter under the lock,
 * and each thread and state change carries the number of the attempt it belongs to. Work of an
 * attempt that was closed or replaced therefore ends or is dropped. Observers hear of state
 * changes on the main thread.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classic Bluetooth connection over the serial port profile (RFCOMM). The socket is connected and
 * read on threads of their own; state changes reach the observers on the main thread.
 */
public class BluetoothConnection implements MtAsyncConnection {

    private static final String TAG = "BluetoothConnection";

    /** Serial port profile. */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int READ_BUFFER_SIZE = 1024;

    private final BluetoothDevice device;

    private final CopyOnWriteArrayList<MTAsyncConnectionObserver> observers = new CopyOnWriteArrayList<MTAsyncConnectionObserver>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned only inside changeState's runnable; volatile for readers on other threads.
     */
    private volatile int state = STATE_NONE;

    private volatile OnDataReceivedListener dataListener;

    /**
     * The socket and its two streams are set together by connect and cleared together by
     * closeStreams, both under the lock.
     */
    private BluetoothSocket socket;

    private InputStream inputStream;

    private OutputStream outputStream;

    /** Counts the connection attempts, so that threads of an earlier attempt can tell they are stale. */
    private int generation;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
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
        final int attempt;
        synchronized (this) {
            if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
                return;
            }
            // A new number marks this attempt; a later close or open makes it stale.
            attempt = ++generation;
        }
        changeState(STATE_CONNECTING, attempt);
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connect(attempt);
            }
        }, "BluetoothConnect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Runs on the connect thread because connect() blocks until the link is up or fails. A failure
     * reports STATE_TIMEOUT for this attempt, and changeState drops that report if the attempt was
     * closed meanwhile.
     */
    private void connect(int attempt) {
        BluetoothSocket newSocket = null;
        InputStream in;
        OutputStream out;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            newSocket.connect();
            in = newSocket.getInputStream();
            out = newSocket.getOutputStream();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Connection to " + device.getAddress() + " failed", e);
            closeQuietly(newSocket);
            changeState(STATE_TIMEOUT, attempt);
            return;
        }
        synchronized (this) {
            // If closeConnection ran while connect() was blocked, the generation has moved on, so
            // the fresh socket is closed rather than kept.
            if (attempt != generation) {
                // closed meanwhile
                closeQuietly(newSocket);
                return;
            }
            socket = newSocket;
            inputStream = in;
            outputStream = out;
        }
        // The reader is started before the connected state is reported; changeState posts when
        // called off the main thread, so observers learn of the connection after reading has
        // begun.
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                read(attempt);
            }
        }, "BluetoothRead");
        readThread.setDaemon(true);
        readThread.start();
        changeState(STATE_CONNECTED, attempt);
    }

    /**
     * Loops until the stream ends or fails. When closeConnection closes the socket, the blocked
     * read fails, the generation no longer matches, and the loop returns without reporting
     * anything. When the device goes away, the generation still matches and the connection drops
     * to STATE_NONE.
     */
    private void read(int attempt) {
        InputStream in;
        synchronized (this) {
            in = inputStream;
        }
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        while (true) {
            int count;
            try {
                count = in.read(buffer);
            } catch (IOException e) {
                count = -1;
            }
            synchronized (this) {
                if (attempt != generation) {
                    return;
                }
            }
            if (count < 0) {
                Log.w(TAG, "Connection to " + device.getAddress() + " lost");
                closeStreams();
                changeState(STATE_NONE, attempt);
                return;
            }
            // The buffer is reused by the next read, so each chunk is copied: a read of 7 bytes
            // gives the listener a 7-byte array. A read of 0 bytes passes nothing on.
            if (count > 0) {
                byte[] data = new byte[count];
                System.arraycopy(buffer, 0, data, 0, count);
                OnDataReceivedListener listener = dataListener;
                if (listener != null) {
                    listener.onDataReceived(data);
                }
            }
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        OutputStream out;
        synchronized (this) {
            out = outputStream;
        }
        // Write and flush run outside the lock, so an IOException from a socket closed meanwhile
        // reaches the caller.
        if (state != STATE_CONNECTED || out == null) {
            throw new IOException("Not connected");
        }
        out.write(data);
        out.flush();
    }

    @Override
    public void closeConnection() {
        final int attempt;
        synchronized (this) {
            // Bumping the generation before closing marks the threads of the current attempt
            // stale, so the read failure caused by the close is not reported as a lost connection.
            attempt = ++generation;
        }
        closeStreams();
        if (state != STATE_NONE) {
            changeState(STATE_NONE, attempt);
        }
    }

    private synchronized void closeStreams() {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
        closeQuietly(socket);
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    /**
     * Close errors are logged and swallowed, so closeStreams goes on to the socket even when a
     * stream fails to close.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed", e);
            }
        }
    }

    /**
     * Changes the state on the main thread, where the observers hear of it; a change made there
     * takes effect at once. A change for an attempt that was closed or replaced meanwhile is
     * dropped.
     */
    private void changeState(final int newState, final int attempt) {
        Runnable change = new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothConnection.this) {
                    if (attempt != generation) {
                        return;
                    }
                    state = newState;
                }
                notifyObservers();
            }
        };
        // On the main thread the change applies before changeState returns; from the connect or
        // read thread it is posted and applies later, in posting order.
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
