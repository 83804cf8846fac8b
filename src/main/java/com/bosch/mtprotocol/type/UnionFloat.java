package com.bosch.mtprotocol.type;

/**
 * A 32-bit IEEE 754 float seen as its four bytes, least significant byte first.
 */
public class UnionFloat extends UnionUint32 {

	private static final long serialVersionUID = 1L;

	/**
	 * Bits are reinterpreted, not converted. Example: 1.0f is 0x3F800000, so byte0 is 0x00 and
	 * byte3 is 0x3F.
	 */
	public float getFloat() {
		return Float.intBitsToFloat(getValue());
	}

	public void setFloat(float value) {
		// Raw bits keep the exact NaN payload instead of folding it to one canonical NaN.
		setValue(Float.floatToRawIntBits(value));
	}
}
