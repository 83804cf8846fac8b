package com.bosch.mtprotocol.glm100C;

import com.bosch.mtprotocol.MtConnection;

import java.io.IOException;

/**
 * The protocol over a Bluetooth Low Energy connection: frames are written in pieces that fit one
 * characteristic write.
 */
public class MtProtocolBLEImpl extends MtProtocolImpl {

	/** Bytes per characteristic write at the default ATT MTU of 23. */
	public static final int MAX_CHUNK_SIZE = 20;

	@Override
	protected void writeFrame(MtConnection connection, byte[] frame) throws IOException {
		// A 45-byte frame goes out as writes of 20, 20 and 5 bytes; an empty frame writes nothing.
		for (int offset = 0; offset < frame.length; offset += MAX_CHUNK_SIZE) {
			int length = Math.min(MAX_CHUNK_SIZE, frame.length - offset);
			byte[] chunk = new byte[length];
			System.arraycopy(frame, offset, chunk, 0, length);
			connection.write(chunk);
		}
	}
}
