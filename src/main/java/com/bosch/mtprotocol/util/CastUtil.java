package com.bosch.mtprotocol.util;

/**
 * Conversions between the unsigned values of the protocol and Java's signed types.
 */
public final class CastUtil {

	private CastUtil() {
	}

	/**
	 * @return the byte read as unsigned, 0 to 255
	 */
	public static int uByteToInt(byte value) {
		// Example: (byte) 0xFF gives 255, not -1.
		return value & 0xFF;
	}
}
