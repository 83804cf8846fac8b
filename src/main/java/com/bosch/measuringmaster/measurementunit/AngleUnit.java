/*
 * Enumerates four angle units, each declared with a numeric code.
 */
package com.bosch.measuringmaster.measurementunit;

/**
 * Angle Unit
 * Enumeration
 */
public enum AngleUnit {
    Degree(1),
    InchesPerFoot(2),
    MillimetersPerMeter(3),
    Percents(4);
    private AngleUnit(int code) {
    }
}
