package com.bosch.measuringmaster.bluetooth.exception;

/**
 * Thrown when the platform has no Bluetooth adapter.
 */
public class BluetoothNotSupportedException extends Exception {

    /**
     * Serializable through Exception; it has no fields of its own to keep.
     */
    private static final long serialVersionUID = 1L;

    public BluetoothNotSupportedException() {
        // The message is fixed, so every instance reads the same and has no cause attached.
        super("Bluetooth is not supported on this device");
    }
}
