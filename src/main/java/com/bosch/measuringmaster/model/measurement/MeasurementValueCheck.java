/*
 * Serializable pair of a text value and a boxed flag marking it as a sub-measurement, both set by
 * the constructor; the flag is a Boolean, so it can be null and unboxing it then throws
 * NullPointerException.
 */
package com.bosch.measuringmaster.model.measurement;

import java.io.Serializable;

public class MeasurementValueCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean isSubMeasurement;
	private String value;

	public Boolean getIsSubMeasurement() {
		return isSubMeasurement;
	}

	public void setIsSubMeasurement(Boolean isSubMeasurement) {
		this.isSubMeasurement = isSubMeasurement;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public MeasurementValueCheck(Boolean isSubMeasurement, String value) {
		this.isSubMeasurement = isSubMeasurement;
		this.value = value;
	}
}
