package com.bosch.mtprotocol.glm100C.frame;

/**
 * A response: {@code [status][length][payload ...][crc]}. The command is not sent; the receiver
 * sets it from the request the response answers.
 */
public class MtResponseFrame extends MtBaseFrame {

	private int status = STATUS_OK;

	public MtResponseFrame(int maxPayloadSize) {
		super(maxPayloadSize);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// A status with the highest bit set would be read back as a request by the decoder.
		if ((status & FRAME_TYPE_REQUEST) != 0) {
			throw new IllegalArgumentException("Invalid status " + status);
		}
		this.status = status;
	}

	@Override
	public byte[] toByteArray() {
		// 3 = status, length and CRC; a response carries no command byte.
		byte[] buffer = new byte[3 + getPayloadSize()];
		buffer[0] = (byte) status;
		int length = writeLengthAndPayload(buffer, 1);
		return appendCrc(buffer, length);
	}

	@Override
	public String toString() {
		return "MtResponseFrame[status=" + status + ", command=" + getCommand() + ", payload=" + getPayloadSize() + "]";
	}
}
