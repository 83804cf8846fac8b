package com.bosch.mtprotocol.glm100C.connection;

import com.bosch.mtprotocol.MtConnection;

/**
 * A connection that is opened and closed in the background and reports its state changes to
 * observers.
 */
public interface MtAsyncConnection extends MtConnection {

	/** Not connected, or the connection was lost or closed. */
	int STATE_NONE = 0;

	int STATE_CONNECTING = 1;

	int STATE_CONNECTED = 2;

	/** The device did not answer the connection attempt. */
	int STATE_TIMEOUT = 4;

	interface MTAsyncConnectionObserver {
		void onConnectionStateChanged(MtAsyncConnection connection);
	}

	int getState();

	void addObserver(MTAsyncConnectionObserver observer);

	void removeObserver(MTAsyncConnectionObserver observer);
}
