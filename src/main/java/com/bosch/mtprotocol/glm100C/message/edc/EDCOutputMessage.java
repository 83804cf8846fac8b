package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * EDC request: sets the auto-sync and asks the device for a device mode. Payload (3 bytes):
 * <ol>
 * <li>bit 0 sync control (1 = auto-sync on), bit 1 keypad bypass, six reserved bits</li>
 * <li>device mode: 0 keeps the current mode, {@link #DEV_MODE_LIST_ITEM} asks for a list item,
 * {@link #DEV_MODE_SET_MODE} sets the measurement mode, {@link #DEV_MODE_SET_REFERENCE} the
 * reference edge</li>
 * <li>remote control data: the EDC mode for 60, the reference edge for 62, for 58 the list index
 * (bits 0-5) and the part of the item (bits 6-7)</li>
 * </ol>
 * The device answers with an {@link EDCInputMessage}.
 */
public class EDCOutputMessage implements MtMessage {

	public static final int DEV_MODE_LIST_ITEM = 58;

	public static final int DEV_MODE_SET_MODE = 60;

	public static final int DEV_MODE_SET_REFERENCE = 62;

	private int syncControl;

	private int keypadBypass;

	private int devMode;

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
