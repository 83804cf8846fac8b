package com.bosch.measuringmaster.measurementunit;

/**
 * Distance Unit
 * Enumeration
 */
public enum DistanceUnit {
    Meters(1),
    Centemeters(2),
    Millimeters(3),
    Yards(4),
    Feet(5),
    /**
     * Codes are not in declaration order: Inches is 7 and FeetFractionalInches is 6, so ordinal()
     * does not match the type code.
     */
    Inches(7),
    FeetFractionalInches(6),
    FractionalInches(8);

    private DistanceUnit(int typeCode) {
        this.typeCode = typeCode;
    }

    private int typeCode;

    public int getTypeCode() {
        return typeCode;
    }


    /**
     * returns distance unit based on type code
     *
     * @param typeCode
     * @return returns distance unit
     */
    public static DistanceUnit getDistanceUnit(int typeCode) {
        DistanceUnit[] units = DistanceUnit.values();
        for (int i = 0; i < units.length; i++) {
            if (units[i].getTypeCode() == typeCode) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * returns true only for distance units which are decimal
     *
     * @return true/false
     */
    public boolean isDecimal() {
        return this == Meters
                || this == Centemeters || this == Millimeters
                || this == Yards || this == Feet || this == Inches;
    }
}
