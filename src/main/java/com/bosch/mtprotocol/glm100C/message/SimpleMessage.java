package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.MtMessage;

import java.util.Arrays;

/**
 * A response or report read as it is: the command it belongs to and its raw payload. An empty
 * response confirms a request that has nothing to return, such as writing the settings.
 */
public class SimpleMessage implements MtMessage {

	private final int command;

	private final byte[] payload;

	public SimpleMessage(int command, byte[] payload) {
		this.command = command;
		// A null payload becomes an empty array, so an empty confirmation and a missing payload
		// read alike.
		this.payload = payload != null ? payload : new byte[0];
	}

	public int getCommand() {
		return command;
	}

	@Override
	public String toString() {
		return "SimpleMessage[command=" + command + ", payload=" + Arrays.toString(payload) + "]";
	}
}
