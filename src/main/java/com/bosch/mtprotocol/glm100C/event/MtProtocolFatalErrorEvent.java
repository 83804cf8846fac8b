package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtProtocol;

/**
 * A request failed for good: it could not be encoded or written, the device refused it, or its
 * response stayed corrupt after the resends. The protocol should be reset.
 */
public class MtProtocolFatalErrorEvent implements MtProtocol.MTProtocolEvent {

	/**
	 * Free text built from the message and the cause, for logs.
	 */
	private final String reason;

	public MtProtocolFatalErrorEvent(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "MtProtocolFatalErrorEvent[" + reason + "]";
	}
}
