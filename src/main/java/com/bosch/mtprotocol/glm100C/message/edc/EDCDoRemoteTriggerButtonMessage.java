package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * Presses a button of the device. Payload: the button number (1 byte); button 0 is the measure
 * button, which switches the laser on or, with the laser on, measures. The device answers with the
 * resulting {@link EDCInputMessage}.
 */
public class EDCDoRemoteTriggerButtonMessage implements MtMessage {

	private int buttonNumber;

	public int getButtonNumber() {
		return buttonNumber;
	}

	/**
	 * Only the low 8 bits are sent, as the frame factory casts the number to a byte; e.g. 256 goes
	 * out as 0.
	 */
	public void setButtonNumber(int buttonNumber) {
		this.buttonNumber = buttonNumber;
	}

	@Override
	public String toString() {
		return "EDCDoRemoteTriggerButtonMessage[button=" + buttonNumber + "]";
	}
}
