package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;

/**
 * Reads frames from a byte stream, one byte at a time. The first byte of a frame tells a request
 * (highest bit set) from a response. A frame whose checksum does not match is still returned, with
 * {@link MtBaseFrame#isCrcValid()} false.
 */
public class MtFrameDecoder implements MtFrameConstants {

	private static final int EXPECT_START = 0;
	private static final int EXPECT_COMMAND = 1;
	private static final int EXPECT_LENGTH = 2;
	private static final int EXPECT_PAYLOAD = 3;
	private static final int EXPECT_CRC = 4;

	private int state = EXPECT_START;

	/**
	 * Room for the longest frame: mode, command, length and CRC bytes plus the largest payload.
	 */
	private final byte[] buffer = new byte[4 + MAX_PAYLOAD_SIZE];

	private int position;

	private int payloadLength;

	private boolean request;

	/**
	 * @return true if no frame is partly read
	 */
	public boolean isIdle() {
		return state == EXPECT_START;
	}

	/**
	 * @return true if the frame being read is a request
	 */
	public boolean isReadingRequest() {
		return state != EXPECT_START && request;
	}

	/**
	 * Drops a partly read frame.
	 */
	public void reset() {
		state = EXPECT_START;
		position = 0;
		payloadLength = 0;
	}

	/**
	 * @return the frame this byte completes, or null
	 */
	public MtBaseFrame push(byte b) {
		// Every byte is stored before the state is checked, so the buffer holds the whole frame
		// when the CRC is computed over it.
		buffer[position++] = b;
		switch (state) {
			case EXPECT_START:
				// A response has no command byte, so it goes straight to the length.
				request = (b & FRAME_TYPE_REQUEST) != 0;
				state = request ? EXPECT_COMMAND : EXPECT_LENGTH;
				return null;
			case EXPECT_COMMAND:
				state = EXPECT_LENGTH;
				return null;
			case EXPECT_LENGTH:
				payloadLength = b & 0xFF;
				// With a zero length no payload byte follows; the next byte is the CRC.
				state = payloadLength == 0 ? EXPECT_CRC : EXPECT_PAYLOAD;
				return null;
			case EXPECT_PAYLOAD:
				// Position already counts this byte; e.g. a request with a 3-byte payload moves on
				// once position reaches 6.
				if (position == headerLength() + payloadLength) {
					state = EXPECT_CRC;
				}
				return null;
			// Only the CRC state is left here: this byte ends the frame.
			default:
				MtBaseFrame frame = buildFrame();
				// The frame is built before the reset, because building reads the buffer.
				reset();
				return frame;
		}
	}

	private int headerLength() {
		return request ? 3 : 2;
	}

	private MtBaseFrame buildFrame() {
		int header = headerLength();
		MtBaseFrame frame;
		if (request) {
			MtRequestFrame requestFrame = new MtRequestFrame(payloadLength);
			requestFrame.setFrameMode(buffer[0] & 0xFF);
			requestFrame.setCommand(buffer[1]);
			frame = requestFrame;
		} else {
			MtResponseFrame responseFrame = new MtResponseFrame(payloadLength);
			responseFrame.setStatus(buffer[0] & 0xFF);
			frame = responseFrame;
		}
		for (int i = 0; i < payloadLength; i++) {
			frame.pushUint8ToData(buffer[header + i]);
		}
		// The checksum covers every byte before it, header included.
		byte expected = MtBaseFrame.crc8(buffer, 0, header + payloadLength);
		frame.setCrcValid(expected == buffer[header + payloadLength]);
		return frame;
	}
}
