package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.type.UnionFloat;
import com.bosch.mtprotocol.type.UnionUint32;
import com.bosch.mtprotocol.type.field.Field;
import com.bosch.mtprotocol.util.CastUtil;

/**
 * Payload and command of a frame. Values are pushed to the end of the payload and popped from a
 * read position that {@link #reset()} moves back to the start.
 */
public abstract class MtBaseFrame implements MtFrame, MtFrameConstants {

	private final byte[] payload;

	private int payloadSize;

	private int readPosition;

	private byte command;

	/**
	 * Starts true, so a frame built for sending counts as valid; setCrcValid(false) marks a
	 * received frame with a wrong checksum.
	 */
	private boolean crcValid = true;

	protected MtBaseFrame(int maxPayloadSize) {
		// 0 is allowed for empty frames such as the answer to a report; above 255 the length byte
		// could not hold the size.
		if (maxPayloadSize < 0 || maxPayloadSize > MAX_PAYLOAD_SIZE) {
			throw new IllegalArgumentException("Invalid payload size " + maxPayloadSize);
		}
		payload = new byte[maxPayloadSize];
	}

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	/**
	 * @return false if the frame was received with a wrong checksum
	 */
	public boolean isCrcValid() {
		return crcValid;
	}

	public void setCrcValid(boolean crcValid) {
		this.crcValid = crcValid;
	}

	public int getPayloadSize() {
		return payloadSize;
	}

	/**
	 * A copy of only the pushed bytes, so changes to it leave the frame untouched.
	 */
	public byte[] getPayload() {
		byte[] copy = new byte[payloadSize];
		System.arraycopy(payload, 0, copy, 0, payloadSize);
		return copy;
	}

	public int getRemainingPayloadSize() {
		return payloadSize - readPosition;
	}

	/**
	 * Moves the read position back to the first payload byte.
	 */
	public void reset() {
		// Only the read position moves; pushed bytes stay, so the payload can be read again from
		// the start.
		readPosition = 0;
	}

	public void pushUint8ToData(byte value) {
		// The capacity is fixed by the constructor; a push past it throws and leaves the payload
		// unchanged.
		if (payloadSize >= payload.length) {
			throw new IllegalStateException("Frame payload is full (" + payload.length + " bytes)");
		}
		payload[payloadSize++] = value;
	}

	public void pushUint16ToData(int value) {
		// Low byte first: 0x1234 is pushed as 0x34, 0x12; bits above 16 are dropped.
		pushUint8ToData((byte) value);
		pushUint8ToData((byte) (value >>> 8));
	}

	public void pushUint32ToData(int value) {
		UnionUint32 union = new UnionUint32();
		union.setValue(value);
		for (Field field : union) {
			pushUint8ToData((byte) field.getValue());
		}
	}

	public void pushFloatToData(float value) {
		UnionFloat union = new UnionFloat();
		union.setFloat(value);
		for (Field field : union) {
			pushUint8ToData((byte) field.getValue());
		}
	}

	public byte popUint8FromPayloadData() {
		// IllegalArgumentException is what message factories throw for a short frame, so the
		// protocol treats this as an invalid message.
		if (readPosition >= payloadSize) {
			throw new IllegalArgumentException("Frame payload too short: " + payloadSize + " bytes");
		}
		return payload[readPosition++];
	}

	public int popUint16FromPayloadData() {
		int low = CastUtil.uByteToInt(popUint8FromPayloadData());
		int high = CastUtil.uByteToInt(popUint8FromPayloadData());
		// The first byte read is the low one: 0x34, 0x12 gives 0x1234, always within 0 to 65535.
		return (high << 8) | low;
	}

	public int popUint32FromPayloadData() {
		UnionUint32 union = new UnionUint32();
		for (Field field : union) {
			field.setValue(popUint8FromPayloadData());
		}
		return union.getValue();
	}

	public float popFloatFromPayloadData() {
		UnionFloat union = new UnionFloat();
		for (Field field : union) {
			field.setValue(popUint8FromPayloadData());
		}
		return union.getFloat();
	}

	/**
	 * Writes the length byte and the payload to the buffer.
	 *
	 * @return the position after the payload
	 */
	protected int writeLengthAndPayload(byte[] buffer, int position) {
		// The buffer needs 1 + payloadSize bytes from position; the cast fits because the size is
		// at most 255.
		buffer[position++] = (byte) payloadSize;
		System.arraycopy(payload, 0, buffer, position, payloadSize);
		return position + payloadSize;
	}

	/**
	 * CRC-8 with polynomial 0x07 and start value 0xFF, most significant bit first.
	 */
	public static byte crc8(byte[] data, int offset, int length) {
		// Empty input returns the start value 0xFF; the single byte 0x00 gives 0xF3.
		int crc = CRC8_INITIAL_VALUE;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				// A set top bit is shifted out and the polynomial folded in; the mask keeps crc
				// within 8 bits.
				if ((crc & 0x80) != 0) {
					crc = ((crc << 1) ^ CRC8_POLYNOMIAL) & 0xFF;
				} else {
					crc = (crc << 1) & 0xFF;
				}
			}
		}
		return (byte) crc;
	}

	/**
	 * Appends the checksum of all bytes before it.
	 */
	protected static byte[] appendCrc(byte[] buffer, int length) {
		// The buffer needs length + 1 bytes; the checksum goes right after the bytes it covers.
		buffer[length] = crc8(buffer, 0, length);
		return buffer;
	}
}
