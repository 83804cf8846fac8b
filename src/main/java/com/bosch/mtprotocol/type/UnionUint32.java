package com.bosch.mtprotocol.type;

import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * An unsigned 32-bit value seen as its four bytes. Iterating gives the bytes in transmission order,
 * the least significant byte first.
 */
public class UnionUint32 extends BitField {

	private static final long serialVersionUID = 1L;

	/**
	 * byte0 holds bits 0-7 and is declared first, so iteration gives the least significant byte
	 * first.
	 */
	public final Field byte0 = new Field(this, 8);

	public final Field byte1 = new Field(this, 8);

	public final Field byte2 = new Field(this, 8);

	public final Field byte3 = new Field(this, 8);
}
