/*
 * Sub-measurement slots coded 0 to 3, with NONE as 0; fromValue returns NONE for codes outside
 * that range, so fromValue(4) gives NONE.
 */
package com.bosch.measuringmaster.enums;

public enum SubMeasurementItemType {
    NONE(0),
    SUB_MEASUREMENT_1(1),
    SUB_MEASUREMENT_2(2),
    SUB_MEASUREMENT_3(3);

    private int value;

    private SubMeasurementItemType(int value) {
        this.value = value;
    }

    public static SubMeasurementItemType fromValue(int value) {
        for (SubMeasurementItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NONE;
    }

    public int getValue() {
        return value;
    }
}
