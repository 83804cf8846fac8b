/*
 * Touch positions on a line with codes 0, 1, 2 and 8; fromValue matches exact codes, so 3 through
 * 7 all yield None.
 */
package com.bosch.measuringmaster.enums;

public enum LineTouchPos {
    None(0),
    Start(1),
    End(2),
    Center(8);

    private int value;

    private LineTouchPos(int value) {
        this.value = value;
    }

    public static LineTouchPos fromValue(int value) {
        for (LineTouchPos type : values()) {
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
