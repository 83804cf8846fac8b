package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;

/**
 * The device did not answer a request in time.
 */
public class MtProtocolRequestTimeoutEvent implements MtProtocol.MTProtocolEvent {

	/**
	 * The request that went unanswered; the protocol does not send it again.
	 */
	private final MtMessage request;

	public MtProtocolRequestTimeoutEvent(MtMessage request) {
		this.request = request;
	}

	@Override
	public String toString() {
		return "MtProtocolRequestTimeoutEvent[" + request + "]";
	}
}
