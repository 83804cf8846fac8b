/*
 * Holds one snapshot of a measuring device's state as plain serializable fields, each with a bare
 * getter and setter. Three constructors fill it: the empty one leaves every field at zero, one
 * copies a SyncInputMessage field for field, and one maps an EDCInputMessage onto the same fields
 * according to its device mode. Both message constructors write through the setters, so a reader
 * sees the same shape whichever message produced the container.
 */
package com.bosch.measuringmaster.model.device;

import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.io.Serializable;

public class MTSyncContainer implements Serializable {

	/**
	 * Kept at 1; changing it makes previously serialized containers fail to deserialize.
	 */
	private static final long	serialVersionUID	= 1L;
	private float				angle;
	private int					angleReference;
	private int					calcIndicator;
	private int					configUnits;
	private int					distReference;
	private float				distance1;
	private float				distance2;
	private float				distance3;
	private int					errors;
	private int					laserOn;
	private int					measListIndex;
	private int					mode;
	private float				result;
	private int					soc;											// State of Charge
	private int					temperature;
	private int					timestamp;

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

	public int getConfigUnits() {
		return configUnits;
	}

	public void setConfigUnits(int configUnits) {
		this.configUnits = configUnits;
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

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getLaserOn() {
		return laserOn;
	}

	public void setLaserOn(int laserOn) {
		this.laserOn = laserOn;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getMeasListIndex() {
		return measListIndex;
	}

	public void setMeasListIndex(int measListIndex) {
		this.measListIndex = measListIndex;
	}

	/**
	 * Copies all sixteen fields one to one with no conversion or checks, so values keep whatever
	 * ranges and units the message reports.
	 */
	public MTSyncContainer(SyncInputMessage message) {

		this.setMode(message.getMode());
		this.setCalcIndicator(message.getCalcIndicator());
		this.setDistReference(message.getDistReference());
		this.setAngleReference(message.getAngleReference());
		this.setConfigUnits(message.getConfigUnits());
		this.setSoc(message.getSoc());
		this.setTemperature(message.getTemperature());
		this.setResult(message.getResult());
		this.setDistance1(message.getDistance1());
		this.setDistance2(message.getDistance2());
		this.setDistance3(message.getDistance3());
		this.setAngle(message.getAngle());
		this.setTimestamp(message.getTimestamp());
		this.setLaserOn(message.getLaserOn());
		this.setErrors(message.getErrors());
		this.setMeasListIndex(message.getMeasListIndex());
	}
	/**
	 * Leaves every field at zero for callers that fill the container through the setters.
	 */
	public MTSyncContainer(){

	}
	/**
	 * Starts from zeroed fields and fills only those the EDC mode gives a meaning to: result,
	 * comp1 and comp2 are routed into result and distance1 to distance3 per mode, and a few modes
	 * reuse result or comp1 for status values instead. laserOn is copied for every mode, and the
	 * reference edge goes to exactly one of the two reference fields; distReference is not reset
	 * here but is already zero.
	 */
	public MTSyncContainer(EDCInputMessage message) {
		this.setAngleReference(0);
		this.setConfigUnits(0);
		this.setAngle(0.0f);
		this.setMeasListIndex(0);
		this.setTimestamp(0);		
		this.setTemperature(0);
		this.setSoc(0);
		this.setResult(0f);
		this.setDistance1(0f);
		this.setDistance2(0f);
		this.setDistance3(0f);
		this.setCalcIndicator(0);
		this.setErrors(0);
		this.setLaserOn(message.getLaserOn());
		
		int edcMode = message.getDevMode();
		// modes 8, 9 and 61 carry an angle reference edge, all others a distance reference edge
		if (edcMode == 8 || edcMode == 9 || edcMode == 61) {
			this.setAngleReference(message.getRefEdge());
		} else {
			this.setDistReference(message.getRefEdge());
		}
		
		// The branches for modes 22, 23, 59, 60, 61, 62 and 63 overwrite this converted mode, so
		// this call must stay before the chain. Modes with no branch, such as 0 or 30, keep only
		// laserOn, the reference edge and this mode.
		this.setMode(EDCInputMessage.turnEDCModeToSyncMode(edcMode));
		if (edcMode == 1) {
			this.setResult(message.getResult());
		} else if (edcMode == 2) {
			this.setResult(message.getResult());
			// Mode 2 puts comp2 in distance1 and comp1 in distance2, the reverse order of modes 4,
			// 10 and 11.
			this.setDistance1(message.getComp2());
			this.setDistance2(message.getComp1());
		} else if (edcMode == 3) {
			this.setDistance1(message.getComp1());
		} else if (edcMode == 4) {
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 5) {
			this.setDistance1(message.getComp1());
		} else if (edcMode == 6) {
			this.setDistance2(message.getComp1());
		} else if (edcMode == 7) {
			this.setResult(message.getResult());
			this.setDistance3(message.getComp1());
		} else if (edcMode == 8) {
			this.setResult(message.getResult());
		} else if (edcMode == 9) {
			this.setResult(message.getResult());
		} else if (edcMode == 10) {
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 11) {
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 12) {
			this.setDistance1(message.getComp1());
		} else if (edcMode == 13) {
			this.setResult(message.getResult());
			this.setDistance2(message.getComp1());
			this.setDistance3(message.getComp2());
		} else if (edcMode == 14) {
			this.setDistance1(message.getComp1());
		} else if (edcMode == 15) {
			this.setResult(message.getResult());
			this.setDistance2(message.getComp1());
			this.setDistance3(message.getComp2());
		} else if (edcMode == 16) {
			// Modes 16 to 21 carry the same values and differ only in calcIndicator: even modes
			// set 1 and odd modes set 2.
			this.setCalcIndicator(1);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 17) {							
			this.setCalcIndicator(2);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 18) {
			this.setCalcIndicator(1);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 19) {		
			this.setCalcIndicator(2);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 20) {
			this.setCalcIndicator(1);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 21) {				
			this.setCalcIndicator(2);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 24) {
			this.setDistance1(message.getComp1());
		} else if (edcMode == 25) {
			this.setDistance2(message.getComp1());
		} else if (edcMode == 26) {
			this.setResult(message.getResult());
			this.setDistance3(message.getComp1());
		} else if (edcMode == 59) {
			// Mode 59 carries status rather than a measurement: result is truncated into soc and
			// comp1 into temperature, so a result of 87.6 gives soc 87.
			this.setMode(0);
			this.setSoc((int) message.getResult());
			this.setTemperature((int) message.getComp1());
		} else if (edcMode == 22) {
			// Modes 22, 61 and 62 keep their EDC number as the mode, while 23, 59 and 63 force it
			// to 0.
			this.setMode(22);
			this.setResult(message.getResult());
			this.setDistance1(message.getComp1());
			this.setDistance2(message.getComp2());
		} else if (edcMode == 23) {
			this.setMode(0);
		} else if (edcMode == 60) {
			// Mode 60 carries a mode number in result: a whole value such as 4.0 is cast straight
			// to 4 before conversion, and any other value goes through mtCastFromFloatToInt first.
			float result = message.getResult();
			if (result == Math.floor(result)) {
				this.setMode(EDCInputMessage.turnEDCModeToSyncMode((int) message
						.getResult()));
			} else {
				this.setMode(EDCInputMessage.turnEDCModeToSyncMode(EDCInputMessage
						.mtCastFromFloatToInt(result)));
			}
		} else if (edcMode == 61) {
			this.setMode(61);
		} else if (edcMode == 62) {
			this.setMode(62);
		} else if (edcMode == 63) {
			this.setMode(0);
			// Mode 63 reports an error code in result, truncated to int.
			this.setErrors((int) message.getResult());
		}

	}

}
