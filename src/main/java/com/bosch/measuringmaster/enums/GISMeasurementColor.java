/*
 * Four measurement colour choices, default first, identified only by name and ordinal.
 */
package com.bosch.measuringmaster.enums;

public enum GISMeasurementColor {
    GISMeasurementColorDefault,
    GISMeasurementColorGreen,
    GISMeasurementColorOrange,
    GISMeasurementColorRed
}
