/*
 * Angle selection states, each tied to an int code; fromValue scans values() for a matching code
 * and returns None when nothing matches, so fromValue(9) gives None.
 */
package com.bosch.measuringmaster.enums;

public enum AngleTypeSelection {
    None(0),
    STATE_TOUCH_LINE_ONE_TWO(1),
    STATE_TOUCH_LINE_TWO_THREE(2),
    Point1(3),
    Point2(4),
    Point3(5);

    private int value;

    private AngleTypeSelection(int value) {
        this.value = value;
    }

    public static AngleTypeSelection fromValue(int value) {
        for (AngleTypeSelection type : values()) {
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
