package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * EDC request: sets the auto-sync and asks the device for a device mode. Payload (3 bytes):
 * <ol>
 * <li>bit 0 sync control (1 = auto-sync on), bit 1 keypad bypass, six reserved bits</li>
 * <li>device mode: 0 keeps the current mode, 58 asks for a list item, 60 sets the measurement
 * mode, 62 the reference edge</li>
 * <li>remote control data: the EDC mode for 60, the reference edge for 62, for 58 the list index
 * (bits 0-5) and the part of the item (bits 6-7)</li>
 * </ol>
 * The device answers with an {@link EDCInputMessage}.
 */
public class EDCOutputMessage implements MtMessage {

	/**
	 * Sent as a single bit; 1 turns auto-sync on.
	 */
	private int syncControl;

	private int keypadBypass;

	/**
	 * 0 keeps the current mode; 58, 60 and 62 choose how the remote control data is read.
	 */
	private int devMode;

	/**
	 * For mode 58 the list index takes bits 0-5 and the part bits 6-7; e.g. index 5, part 1 is 5 +
	 * (1 << 6) = 69.
	 */
	private int remoteCtrlData;

	public int getSyncControl() {
		return syncControl;
	}

	public void setSyncControl(int syncControl) {
		this.syncControl = syncControl;
	}

	public int getKeypadBypass() {
		return keypadBypass;
	}

	public void setKeypadBypass(int keypadBypass) {
		this.keypadBypass = keypadBypass;
	}

	public int getDevMode() {
		return devMode;
	}

	public void setDevMode(int devMode) {
		this.devMode = devMode;
	}

	public int getRemoteCtrlData() {
		return remoteCtrlData;
	}

	public void setRemoteCtrlData(int remoteCtrlData) {
		this.remoteCtrlData = remoteCtrlData;
	}

	@Override
	public String toString() {
		return "EDCOutputMessage[syncControl=" + syncControl + ", keypadBypass=" + keypadBypass + ", devMode=" + devMode
				+ ", remoteCtrlData=" + remoteCtrlData + "]";
	}
}
