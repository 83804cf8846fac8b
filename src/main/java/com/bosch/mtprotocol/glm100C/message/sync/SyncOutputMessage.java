package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtMessage;

/**
 * Sync request: switches auto-sync on or off and, with a switch mode, acts like a key of the
 * device. Payload (3 bytes):
 * <ol>
 * <li>bits 0-1 sync control (1 = auto-sync on), bits 2-3 switch mode</li>
 * <li>measurement mode</li>
 * <li>bits 0-1 distance reference, bits 2-3 angle reference</li>
 * </ol>
 * The device answers with its sync state ({@link SyncInputMessage}).
 */
public class SyncOutputMessage implements MtMessage {

	/** The measure key: switches the laser on, or measures when it is on. */
	public static final int SWITCH_MODE_MEASURE = 0;

	/** The mode key: takes over the measurement mode and the references. */
	public static final int SWITCH_MODE_SET_MODE = 1;

	/** No key; only the sync control is applied. */
	public static final int SWITCH_MODE_NONE = 3;

	/**
	 * Defaults to 0. 1 turns auto-sync on. Only the lowest 2 bits are sent.
	 */
	private int syncControl;

	/**
	 * Defaults to no key, so a fresh message only applies the sync control.
	 */
	private int switchMode = SWITCH_MODE_NONE;

	/**
	 * Sent as one byte; higher bits are dropped.
	 */
	private int mode;

	/**
	 * Sent in 2-bit fields, so only 0 to 3 survive.
	 */
	private int distReference;

	private int angleReference;

	public int getSyncControl() {
		return syncControl;
	}

	public void setSyncControl(int syncControl) {
		this.syncControl = syncControl;
	}

	public int getSwitchMode() {
		return switchMode;
	}

	public void setSwitchMode(int switchMode) {
		this.switchMode = switchMode;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getDistReference() {
		return distReference;
	}

	public void setDistReference(int distReference) {
		this.distReference = distReference;
	}

	public int getAngleReference() {
		return angleReference;
	}

	public void setAngleReference(int angleReference) {
		this.angleReference = angleReference;
	}

	@Override
	public String toString() {
		return "SyncOutputMessage[syncControl=" + syncControl + ", switchMode=" + switchMode + ", mode=" + mode
				+ ", distReference=" + distReference + ", angleReference=" + angleReference + "]";
	}
}
