package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;

/**
 * A message was received: the response to a request, or a report the device sent on its own.
 */
public class MtProtocolReceiveMessageEvent implements MtProtocol.MTProtocolEvent {

	/**
	 * The response read by the request's response factory, or a report read by the factory
	 * registered for its command.
	 */
	private final MtMessage message;

	public MtProtocolReceiveMessageEvent(MtMessage message) {
		this.message = message;
	}

	public MtMessage getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MtProtocolReceiveMessageEvent[" + message + "]";
	}
}
