package com.bosch.mtprotocol.type.field;

import java.io.Serializable;

/**
 * One unsigned field of a {@link BitField}, one to 32 bits wide. Values are cut to the width of
 * the field when they are set.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int bitLength;

	private final int offset;

	private int value;

	public Field(BitField owner, int bitLength) {
		// 0 bits would take no space, and more than 32 cannot fit an int.
		if (bitLength < 1 || bitLength > 32) {
			throw new IllegalArgumentException("Invalid field length " + bitLength);
		}
		// Must be set before addField, which reads getBitLength to place the field.
		this.bitLength = bitLength;
		// Registering in the constructor is what fixes the offset. If the owner is full, this
		// throws and the field is never added.
		this.offset = owner.addField(this);
	}

	public int getBitLength() {
		return bitLength;
	}

	public int getOffset() {
		return offset;
	}

	public int getMask() {
		// Java shifts an int by the count mod 32, so 1 << 32 is 1. Without the special case the
		// 32-bit mask would be 0.
		return bitLength == 32 ? -1 : (1 << bitLength) - 1;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value & getMask();
	}

	/**
	 * Sets the field from an unsigned byte.
	 */
	public void setValue(byte value) {
		// Without & 0xFF a byte like 0x80 would become -128 and fill every bit of a field wider
		// than 8.
		setValue(value & 0xFF);
	}
}
