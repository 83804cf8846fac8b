/*
 * Edges as single-bit flags, with All as 0xF, the union of the four bits. fromValue matches exact
 * codes only, so a combination such as 0x3 gives None.
 */
package com.bosch.measuringmaster.enums;

public enum UIRectEdge {
    None(0x0),
    Top(0x1),
    Left(0x2),
    Bottom(0x4),
    Right(0x8),
    All(0xF);

    private int value;

    private UIRectEdge(int value) {
        this.value = value;
    }

    public static UIRectEdge fromValue(int value) {
        for (UIRectEdge type : values()) {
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
