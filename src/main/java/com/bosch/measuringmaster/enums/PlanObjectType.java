/*
 * Two plan object types, None as 0 and Stairs as 1; fromValue returns None for every other code.
 */
package com.bosch.measuringmaster.enums;

public enum PlanObjectType {
    None(0),
    Stairs(1);

    private int value;

    private PlanObjectType(int value) {
        this.value = value;
    }

    public static PlanObjectType fromValue(int value) {
        for (PlanObjectType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return None;
    }

    public int getValue() {
        return value;
    }
}
