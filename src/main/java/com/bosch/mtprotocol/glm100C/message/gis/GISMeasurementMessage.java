package com.bosch.mtprotocol.glm100C.message.gis;

import com.bosch.mtprotocol.MtMessage;

/**
 * A measurement of the thermo detector, which the detector reports on its own with command
 * {@link com.bosch.mtprotocol.glm100C.MtFrameConstants#CMD_GIS_MEASUREMENT}. Payload (47 bytes):
 * <ol>
 * <li>bits 0-2 measurement mode (0 surface temperature, 1 thermal bridge, 2 dew point, 3 user
 * mode; 4 to 7 are not used), bit 3 alarm, bit 4 ambient temperature warning, bit 5 humidity
 * warning, bit 6 dew point warning, bit 7 reserved</li>
 * <li>measurement id (2 bytes): the detector numbers its measurements; the segments of a picture
 * name the measurement they belong to</li>
 * <li>floats: the infrared surface temperature, its minimum, maximum and average during the
 * measurement, the ambient temperature, the relative humidity in percent, the dew point, the
 * contact temperature of the type K probe, the emissivity (0 to 1) set on the detector, the scale
 * value (0 to 100: where the reading lies on the colour scale of the mode) and the thermal leak
 * delta of the thermal bridge mode</li>
 * </ol>
 * Temperatures are in degrees Celsius. Every value is sent; a report whose mode is not used or
 * whose values are not all finite numbers is invalid.
 */
public class GISMeasurementMessage implements MtMessage {

	/**
	 * 1 state byte + 2-byte id + 11 floats of 4 bytes = 47.
	 */
	public static final int PAYLOAD_SIZE = 47;

	/**
	 * The mode field has 3 bits (0 to 7); the factory rejects anything above this value, so modes
	 * 4 to 7 never reach a message.
	 */
	public static final int MAX_MEAS_MODE = 3;

	private int measMode;
	/**
	 * The alarm and the three warnings are single bits, 0 or 1.
	 */
	private int measAlarm;
	private int warnAmbTemp;
	private int warnHumidity;
	private int warnDewPoint;
	/**
	 * Unsigned 16 bits, 0 to 65535; a picture segment names its measurement by the same id.
	 */
	private int measID;
	/**
	 * Every float below is a finite number when built by the factory; NaN or infinity rejects the
	 * whole report.
	 */
	private float tempIR;
	private float tempIRMin;
	private float tempIRMax;
	private float tempIRAvg;
	private float tempAmb;
	private float humidity;
	private float tempDewPoint;
	private float tempK;
	/**
	 * Between 0 and 1, as set on the detector.
	 */
	private float emissionDegree;
	/**
	 * Between 0 and 100: where the reading lies on the colour scale of the mode.
	 */
	private float scaleValue;
	private float thermalLeakDelta;

	public int getMeasMode() {
		return measMode;
	}

	public void setMeasMode(int measMode) {
		this.measMode = measMode;
	}

	public int getMeasAlarm() {
		return measAlarm;
	}

	public void setMeasAlarm(int measAlarm) {
		this.measAlarm = measAlarm;
	}

	public int getWarnAmbTemp() {
		return warnAmbTemp;
	}

	public void setWarnAmbTemp(int warnAmbTemp) {
		this.warnAmbTemp = warnAmbTemp;
	}

	public int getWarnHumidity() {
		return warnHumidity;
	}

	public void setWarnHumidity(int warnHumidity) {
		this.warnHumidity = warnHumidity;
	}

	public int getWarnDewPoint() {
		return warnDewPoint;
	}

	public void setWarnDewPoint(int warnDewPoint) {
		this.warnDewPoint = warnDewPoint;
	}

	public int getMeasID() {
		return measID;
	}

	public void setMeasID(int measID) {
		this.measID = measID;
	}

	public float getTempIR() {
		return tempIR;
	}

	public void setTempIR(float tempIR) {
		this.tempIR = tempIR;
	}

	public float getTempIRMin() {
		return tempIRMin;
	}

	public void setTempIRMin(float tempIRMin) {
		this.tempIRMin = tempIRMin;
	}

	public float getTempIRMax() {
		return tempIRMax;
	}

	public void setTempIRMax(float tempIRMax) {
		this.tempIRMax = tempIRMax;
	}

	public float getTempIRAvg() {
		return tempIRAvg;
	}

	public void setTempIRAvg(float tempIRAvg) {
		this.tempIRAvg = tempIRAvg;
	}

	public float getTempAmb() {
		return tempAmb;
	}

	public void setTempAmb(float tempAmb) {
		this.tempAmb = tempAmb;
	}

	public float getHumidity() {
		return humidity;
	}

	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}

	public float getTempDewPoint() {
		return tempDewPoint;
	}

	public void setTempDewPoint(float tempDewPoint) {
		this.tempDewPoint = tempDewPoint;
	}

	public float getTempK() {
		return tempK;
	}

	public void setTempK(float tempK) {
		this.tempK = tempK;
	}

	public float getEmissionDegree() {
		return emissionDegree;
	}

	public void setEmissionDegree(float emissionDegree) {
		this.emissionDegree = emissionDegree;
	}

	public float getScaleValue() {
		return scaleValue;
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public float getThermalLeakDelta() {
		return thermalLeakDelta;
	}

	public void setThermalLeakDelta(float thermalLeakDelta) {
		this.thermalLeakDelta = thermalLeakDelta;
	}

	@Override
	public String toString() {
		return "GISMeasurementMessage[measMode=" + measMode + ", measAlarm=" + measAlarm + ", warnAmbTemp=" + warnAmbTemp
				+ ", warnHumidity=" + warnHumidity + ", warnDewPoint=" + warnDewPoint + ", measID=" + measID + ", tempIR="
				+ tempIR + ", tempIRMin=" + tempIRMin + ", tempIRMax=" + tempIRMax + ", tempIRAvg=" + tempIRAvg
				+ ", tempAmb=" + tempAmb + ", humidity=" + humidity + ", tempDewPoint=" + tempDewPoint + ", tempK=" + tempK
				+ ", emissionDegree=" + emissionDegree + ", scaleValue=" + scaleValue + ", thermalLeakDelta="
				+ thermalLeakDelta + "]";
	}
}
