/*
 * Object subtypes coded 0 to 7; fromValue maps a code back by linear scan and returns None for
 * anything else. Breakthrough is 7 here but 4 in ObjectType.
 */
package com.bosch.measuringmaster.enums;

public enum ObjectSubType {
    None(0),
    LeftUp(1),
    WingUp(2),
    RightUp(3),
    LeftDown(4),
    WingDown(5),
    RightDown(6),
    Breakthrough(7);

    private int value;

    private ObjectSubType(int value) {
        this.value = value;
    }

    public static ObjectSubType fromValue(int value) {
        for (ObjectSubType type : values()) {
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
