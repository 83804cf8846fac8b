package com.bosch.measuringmaster.bluetooth.impl;

import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.bluetooth.OnDeviceMessageHandler;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.MtProtocolBLEImpl;
import com.bosch.mtprotocol.glm100C.MtProtocolImpl;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;

/**
 * Controller for a thermal camera connected over Bluetooth. It runs the protocol on the connection
 * so that the camera's reports are answered, and passes errors on to the message handler.
 */
public class GISDeviceController implements MtProtocol.MTProtocolEventObserver {

    private static final String TAG = "GISDeviceController";

    private final Context context;

    private final OnDeviceMessageHandler onDeviceMessageHandler;

    private MtProtocol protocol;

    private MTBluetoothDevice bluetoothDevice;

    public GISDeviceController(Context context, OnDeviceMessageHandler onDeviceMessageHandler) {
        this.context = context;
        this.onDeviceMessageHandler = onDeviceMessageHandler;
    }

    public void init(MtAsyncConnection connection, MTBluetoothDevice mtBluetoothDevice) {
        destroy();
        bluetoothDevice = mtBluetoothDevice;
        protocol = connection instanceof BLEConnection ? new MtProtocolBLEImpl() : new MtProtocolImpl();
        protocol.addObserver(this);
        protocol.initialize(connection);
    }

    public MTBluetoothDevice getBTDevice() {
        return bluetoothDevice;
    }

    public void destroy() {
        if (protocol != null) {
            protocol.removeObserver(this);
            protocol.destroy();
            protocol = null;
        }
    }

    @Override
    public void onEvent(MtProtocol.MTProtocolEvent event) {
        if (event instanceof MtProtocolFatalErrorEvent) {
            protocol.reset();
            onDeviceMessageHandler.onError(((MtProtocolFatalErrorEvent) event).getReason());
        } else if (event instanceof MtProtocolRequestTimeoutEvent) {
            onDeviceMessageHandler.onError("Received MtProtocolRequestTimeoutEvent");
        } else if (event instanceof MtProtocolReceiveMessageEvent) {
            Log.d(TAG, "Message from " + bluetoothDevice + ": " + ((MtProtocolReceiveMessageEvent) event).getMessage());
        }
    }
}
