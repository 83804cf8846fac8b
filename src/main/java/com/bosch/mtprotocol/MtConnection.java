package com.bosch.mtprotocol;

import java.io.IOException;

/**
 * A byte link to a device. Received bytes are handed to the data listener on the connection's own
 * thread.
 */
public interface MtConnection {

	interface OnDataReceivedListener {
		void onDataReceived(byte[] data);
	}

	void openConnection();

	/**
	 * MtProtocol.destroy leaves the connection open, so the connection's owner closes it here.
	 */
	void closeConnection();

	boolean isOpen();

	/**
	 * Writes the bytes to the device.
	 *
	 * @throws IOException if the connection is not open or the write fails
	 */
	void write(byte[] data) throws IOException;

	/**
	 * Sets the one listener for received bytes; null removes it.
	 */
	void setOnDataReceivedListener(OnDataReceivedListener listener);
}
