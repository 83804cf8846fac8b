/*
 * Ties each measurement kind to a fixed integer code, 1 through 10 in declaration order, and
 * getMeasurementType maps a code back by scanning values() for a match.
 */
package com.bosch.measuringmaster.model.measurement;

public enum MeasurementType {
    Distance(1),
    Area(2),
    Volume(3),
    Angle(4),
    Rail(5),
    MinMax(6),
    IndirectHeight(7),
    IndirectLength(8),
    DoubleIndirectHeight(9),
    WallArea(10);

    private int typeCode;

    private MeasurementType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public static MeasurementType getMeasurementType(int code) {
        MeasurementType[] measurementTypes = values();
        for (int i = 0; i < measurementTypes.length; i++) {
            if (measurementTypes[i].getTypeCode() == code) {
                return measurementTypes[i];
            }
        }
        // Codes outside 1 to 10, such as 0 or 11, yield null, so callers must check before use.
        return null;
    }

}
