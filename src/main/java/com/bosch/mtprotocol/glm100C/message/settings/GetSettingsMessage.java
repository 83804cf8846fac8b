package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks for the device settings; no payload. The device answers with a {@link SettingsMessage}.
 */
public class GetSettingsMessage implements MtMessage {

	/**
	 * Carries no fields; the frame factory sends it with a zero-length payload.
	 */
	@Override
	public String toString() {
		return "GetSettingsMessage";
	}
}
