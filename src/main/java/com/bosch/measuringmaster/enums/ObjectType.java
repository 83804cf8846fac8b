/*
 * Object types coded 0 to 4; fromValue scans values() and returns None for unknown codes, so an
 * unrecognised code reads as no object.
 */
package com.bosch.measuringmaster.enums;

public enum ObjectType {
    None(0),
    Door(1),
    Window(2),
    Energy(3),
    Breakthrough(4);

    private int value;

    private ObjectType(int value) {
        this.value = value;
    }

    public static ObjectType fromValue(int value) {
        for (ObjectType type : values()) {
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
