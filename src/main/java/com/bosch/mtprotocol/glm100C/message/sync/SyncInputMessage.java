package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtMessage;

/**
 * Sync state of the device, or one entry of its measurement list. Payload (32 bytes):
 * <ol>
 * <li>measurement mode</li>
 * <li>bits 0-2 calc indicator, bits 3-4 distance reference, bits 5-6 angle reference, bit 7 laser
 * on</li>
 * <li>config units (0 = metric)</li>
 * <li>error count</li>
 * <li>state of charge in percent</li>
 * <li>temperature in degrees Celsius, signed</li>
 * <li>list index: the number of entries in the measurement list, which are numbered from 0 (2
 * bytes)</li>
 * <li>timestamp: seconds since the device was switched on (4 bytes)</li>
 * <li>result, distance 1, distance 2, distance 3 in metres (or square or cubic metres) and angle
 * in degrees (floats)</li>
 * </ol>
 */
public class SyncInputMessage implements MtMessage {

	/**
	 * 6 single bytes + 2 (list index) + 4 (timestamp) + 5 floats × 4 = 32.
	 */
	public static final int PAYLOAD_SIZE = 32;

	private int mode;
	/**
	 * Bits 0-2 of the state byte, so 0 to 7.
	 */
	private int calcIndicator;
	/**
	 * 2 bits each, so 0 to 3.
	 */
	private int distReference;
	private int angleReference;
	/**
	 * 1 bit: 0 or 1.
	 */
	private int laserOn;
	private int configUnits;
	private int errors;
	/**
	 * State of charge, in percent.
	 */
	private int soc;
	/**
	 * Can be negative; it is not read as unsigned, unlike soc and errors.
	 */
	private int temperature;
	/**
	 * The count of entries in the list, which are numbered from 0. With 5 entries this is 5 and
	 * the last index is 4.
	 */
	private int measListIndex;
	/**
	 * Seconds since the device was switched on.
	 */
	private int timestamp;
	/**
	 * Metres, square or cubic metres, depending on the measurement mode.
	 */
	private float result;
	private float distance1;
	private float distance2;
	private float distance3;
	private float angle;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getCalcIndicator() {
		return calcIndicator;
	}

	public void setCalcIndicator(int calcIndicator) {
		this.calcIndicator = calcIndicator;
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

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getSoc() {
		return soc;
	}

	public void setSoc(int soc) {
		this.soc = soc;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getMeasListIndex() {
		return measListIndex;
	}

	public void setMeasListIndex(int measListIndex) {
		this.measListIndex = measListIndex;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public float getResult() {
		return result;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public float getDistance1() {
		return distance1;
	}

	public void setDistance1(float distance1) {
		this.distance1 = distance1;
	}

	public float getDistance2() {
		return distance2;
	}

	public void setDistance2(float distance2) {
		this.distance2 = distance2;
	}

	public float getDistance3() {
		return distance3;
	}

	public void setDistance3(float distance3) {
		this.distance3 = distance3;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	@Override
	public String toString() {
		return "SyncInputMessage[mode=" + mode + ", calcIndicator=" + calcIndicator + ", distReference=" + distReference
				+ ", angleReference=" + angleReference + ", laserOn=" + laserOn + ", configUnits=" + configUnits
				+ ", errors=" + errors + ", soc=" + soc + ", temperature=" + temperature + ", measListIndex="
				+ measListIndex + ", timestamp=" + timestamp + ", result=" + result + ", distance1=" + distance1
				+ ", distance2=" + distance2 + ", distance3=" + distance3 + ", angle=" + angle + "]";
	}
}
