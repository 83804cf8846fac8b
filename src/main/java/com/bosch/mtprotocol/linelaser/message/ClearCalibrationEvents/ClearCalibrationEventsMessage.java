package com.bosch.mtprotocol.linelaser.message.ClearCalibrationEvents;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks a line laser to clear its calibration events; clearEvents 1 clears them.
 */
public class ClearCalibrationEventsMessage implements MtMessage {

	/**
	 * Defaults to 0, which does not ask for a clear.
	 */
	private int clearEvents;

	public int getClearEvents() {
		return clearEvents;
	}

	public void setClearEvents(int clearEvents) {
		this.clearEvents = clearEvents;
	}

	@Override
	public String toString() {
		return "ClearCalibrationEventsMessage[clearEvents=" + clearEvents + "]";
	}
}
