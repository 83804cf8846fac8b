/*
 * Builds a request frame byte array: mode, command, payload length, payload, then a CRC-8 over
 * everything before it.
 */
package com.bosch.mtprotocol.glm100C.frame;

/**
 * A request: {@code [mode][command][length][payload ...][crc]}.
 */
public class MtRequestFrame extends MtBaseFrame {

	private int frameMode = FRAME_MODE_REQUEST_LONG;

	/**
	 * @param maxPayloadSize room for payload bytes, at most 255
	 */
	public MtRequestFrame(int maxPayloadSize) {
		super(maxPayloadSize);
	}

	public void setFrameMode(int frameMode) {
		// A mode without the highest bit would be read back as a response frame.
		if ((frameMode & FRAME_TYPE_REQUEST) == 0) {
			throw new IllegalArgumentException("Not a request frame mode: " + frameMode);
		}
		this.frameMode = frameMode & 0xFF;
	}

	@Override
	public byte[] toByteArray() {
		// The 4 extra bytes are mode, command, length and crc; for example, a 2-byte payload gives
		// 6 bytes with the crc at index 5.
		byte[] buffer = new byte[4 + getPayloadSize()];
		buffer[0] = (byte) frameMode;
		buffer[1] = getCommand();
		int length = writeLengthAndPayload(buffer, 2);
		return appendCrc(buffer, length);
	}

	@Override
	public String toString() {
		return "MtRequestFrame[mode=" + frameMode + ", command=" + getCommand() + ", payload=" + getPayloadSize() + "]";
	}
}
