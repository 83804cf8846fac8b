package com.bosch.mtprotocol;

/**
 * One frame on the wire.
 */
public interface MtFrame {

	/**
	 * @return the complete frame as it is sent, checksum included
	 */
	byte[] toByteArray();
}
