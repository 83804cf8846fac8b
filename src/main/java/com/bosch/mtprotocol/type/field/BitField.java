package com.bosch.mtprotocol.type.field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A group of bit fields packed into one integer of up to 32 bits. Each {@link Field} registers
 * itself when it is created, so the fields take the bits in declaration order, starting with the
 * lowest bit. Iterating gives the fields in that order.
 */
public class BitField implements Iterable<Field>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The packed value is a Java int, so no more than 32 bits fit.
	 */
	private static final int MAX_BITS = 32;

	private final List<Field> fields = new ArrayList<Field>();

	private int bitCount;

	/**
	 * Appends a field and returns the bit offset it starts at.
	 */
	int addField(Field field) {
		// Checked before adding, so a rejected field leaves the group unchanged.
		if (bitCount + field.getBitLength() > MAX_BITS) {
			throw new IllegalStateException("A bit field holds at most " + MAX_BITS + " bits");
		}
		int offset = bitCount;
		fields.add(field);
		bitCount += field.getBitLength();
		return offset;
	}

	/**
	 * @return all fields packed together, the first field in the lowest bits
	 */
	public int getValue() {
		int value = 0;
		for (Field field : fields) {
			// Example: fields of 2, 2 and 4 bits with values 1, 3 and 0 pack to 1 | 3 << 2 = 0x0D.
			value |= (field.getValue() & field.getMask()) << field.getOffset();
		}
		return value;
	}

	/**
	 * Unpacks the value into the fields.
	 */
	public void setValue(int value) {
		for (Field field : fields) {
			// The unsigned shift keeps the sign bit from smearing into the upper fields.
			field.setValue((value >>> field.getOffset()) & field.getMask());
		}
	}

	/**
	 * @return the lowest eight bits of the packed value
	 */
	public byte getByte() {
		// Bits above 7 are dropped, so groups wider than 8 bits lose their upper fields here.
		return (byte) getValue();
	}

	public void setByte(byte value) {
		// Masking stops a negative byte from setting bits 8-31 through sign extension.
		setValue(value & 0xFF);
	}

	@Override
	public Iterator<Field> iterator() {
		// Read-only view, so callers cannot add or remove fields and shift the offsets.
		return Collections.unmodifiableList(fields).iterator();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[0x" + Integer.toHexString(getValue()) + "]";
	}
}
