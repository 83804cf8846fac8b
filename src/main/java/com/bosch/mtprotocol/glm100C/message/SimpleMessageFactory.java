/*
 * Turns any base frame into a SimpleMessage carrying its command and raw payload without parsing
 * them. Any other frame type is rejected.
 */
package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.util.CastUtil;

public class SimpleMessageFactory implements MtMessageFactory {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create SimpleMessage from " + frame);
		}
		MtBaseFrame baseFrame = (MtBaseFrame) frame;
		// The command is widened as an unsigned byte, so a command byte held as -1 becomes 255
		// rather than a negative number.
		return new SimpleMessage(CastUtil.uByteToInt(baseFrame.getCommand()), baseFrame.getPayload());
	}
}
