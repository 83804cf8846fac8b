package com.bosch.mtprotocol;

/**
 * Reads the message a received frame carries.
 */
public interface MtMessageFactory {

	/**
	 * @throws IllegalArgumentException if the frame is not one the factory reads, or is too short
	 */
	MtMessage createMessage(MtFrame frame);
}
