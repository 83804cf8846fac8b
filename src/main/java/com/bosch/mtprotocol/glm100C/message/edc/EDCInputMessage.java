package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * EDC state of the device: one part of a measurement, a list item or a state report. Payload (16
 * bytes):
 * <ol>
 * <li>bits 0-5 device mode, bits 6-7 reference edge</li>
 * <li>bit 0 laser on, bits 1-3 config units (0 = metric), four reserved bits</li>
 * <li>measurement id (2 bytes)</li>
 * <li>result, component 1 and component 2 (floats)</li>
 * </ol>
 * The device mode tells what the message holds, e.g. 1 a distance, 3 and 4 the first and the final
 * part of an area, 59 battery and temperature, 60 a mode change (the new EDC mode in the result),
 * 62 a reference change, 63 an error (its code in the result).
 */
public class EDCInputMessage implements MtMessage {

	/**
	 * 1 mode byte + 1 status byte + 2-byte id + 3 floats of 4 bytes = 16.
	 */
	public static final int PAYLOAD_SIZE = 16;

	private int devMode;
	private int refEdge;
	private int laserOn;
	private int configUnits;
	private int measID;
	private float result;
	private float comp1;
	private float comp2;

	public int getDevMode() {
		return devMode;
	}

	public void setDevMode(int devMode) {
		this.devMode = devMode;
	}

	public int getRefEdge() {
		return refEdge;
	}

	public void setRefEdge(int refEdge) {
		this.refEdge = refEdge;
	}

	public int getLaserOn() {
		return laserOn;
	}

	public void setLaserOn(int laserOn) {
		this.laserOn = laserOn;
	}

	public int getConfigUnits() {
		return configUnits;
	}

	public void setConfigUnits(int configUnits) {
		this.configUnits = configUnits;
	}

	public int getMeasID() {
		return measID;
	}

	public void setMeasID(int measID) {
		this.measID = measID;
	}

	public float getResult() {
		return result;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public float getComp1() {
		return comp1;
	}

	public void setComp1(float comp1) {
		this.comp1 = comp1;
	}

	public float getComp2() {
		return comp2;
	}

	public void setComp2(float comp2) {
		this.comp2 = comp2;
	}

	/**
	 * Some values, such as the timestamp of a list item, are sent as an integer in the four bytes
	 * of a float field.
	 *
	 * @return the integer whose bits the float holds
	 */
	public static int mtCastFromFloatToInt(float value) {
		// The raw bits are kept, so an integer whose bits form a NaN comes back unchanged instead
		// of as the one standard NaN.
		return Float.floatToRawIntBits(value);
	}

	/**
	 * Maps an EDC device mode to the measurement mode of the sync protocol: 1 distance, 2 area, 3
	 * volume, 4 angle, 6 min/max, 7 indirect height, 8 indirect length, 9 double indirect height, 10
	 * wall area, 14 trapezoid, 22 inclination. The parts of a measurement map to the mode of the
	 * whole; modes without a measurement map to 0.
	 */
	public static int turnEDCModeToSyncMode(int edcMode) {
		// Several EDC modes map to one sync mode, so mapping there and back gives the first mode
		// of the measurement; e.g. 4 gives 2, which gives 3. Modes 59, 60, 62 and 63 fall to 0.
		switch (edcMode) {
			case 1:
			case 16:
			case 17:
				return 1;
			case 2:
				return 6;
			case 3:
			case 4:
			case 18:
			case 19:
				return 2;
			case 5:
			case 6:
			case 7:
			case 20:
			case 21:
				return 3;
			case 8:
			case 9:
				return 4;
			case 10:
				return 7;
			case 11:
				return 8;
			case 12:
			case 13:
				return 9;
			case 14:
			case 15:
				return 10;
			// Inclination keeps the same number in both protocols.
			case 22:
				return 22;
			case 24:
			case 25:
			case 26:
				return 14;
			default:
				return 0;
		}
	}

	/**
	 * Maps a measurement mode of the sync protocol to the EDC device mode that starts it.
	 *
	 * @return the EDC mode, or 0 (no change) for a mode without one
	 */
	public static int turnSyncModeToEDCMode(int syncMode) {
		// Sync mode 5 and any mode not listed map to 0; e.g. 14 gives 24, the first of the
		// trapezoid modes 24 to 26.
		switch (syncMode) {
			case 1:
				return 1;
			case 2:
				return 3;
			case 3:
				return 5;
			case 4:
				return 8;
			case 6:
				return 2;
			case 7:
				return 10;
			case 8:
				return 11;
			case 9:
				return 12;
			case 10:
				return 14;
			case 14:
				return 24;
			case 22:
				return 22;
			default:
				return 0;
		}
	}

	@Override
	public String toString() {
		return "EDCInputMessage[devMode=" + devMode + ", refEdge=" + refEdge + ", laserOn=" + laserOn + ", configUnits="
				+ configUnits + ", measID=" + measID + ", result=" + result + ", comp1=" + comp1 + ", comp2=" + comp2 + "]";
	}
}
