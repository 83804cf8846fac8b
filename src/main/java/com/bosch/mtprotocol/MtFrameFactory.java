package com.bosch.mtprotocol;

/**
 * Builds the frame that carries a message.
 */
public interface MtFrameFactory {

	/**
	 * @throws IllegalArgumentException if the factory can't encode the message
	 */
	MtFrame createFrame(MtMessage message);
}
