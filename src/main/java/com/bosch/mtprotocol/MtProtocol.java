package com.bosch.mtprotocol;

/**
 * Exchanges messages with a device over an {@link MtConnection}. Responses, reports of the device,
 * time-outs and errors reach the observers as events.
 */
public interface MtProtocol {

	/**
	 * Something the protocol reports to its observers.
	 */
	interface MTProtocolEvent {
	}

	/**
	 * Called for each response, device report, time-out and fatal error; MtProtocolImpl calls it
	 * on its looper, where calling sendMessage again is allowed.
	 */
	interface MTProtocolEventObserver {
		void onEvent(MTProtocolEvent event);
	}

	void addObserver(MTProtocolEventObserver observer);

	void removeObserver(MTProtocolEventObserver observer);

	/**
	 * Starts the protocol on the connection.
	 */
	void initialize(MtConnection connection);

	/**
	 * Queues the message; it is sent once the requests before it are answered.
	 */
	void sendMessage(MtMessage message);

	/**
	 * @param timeout milliseconds to wait for a response
	 */
	void setTimeout(int timeout);

	/**
	 * Drops queued and running requests and starts the protocol again on the same connection.
	 */
	void reset();

	/**
	 * Stops the protocol and lets go of the connection; the connection itself stays open.
	 */
	void destroy();
}
