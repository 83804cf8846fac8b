package com.bosch.measuringmaster.enums;

/**
 * The shape that a drag on a plan or picture draws. None draws nothing. Unknown values give None.
 */
public enum WallDrawMode {
    None(0),
    Line(1),
    Polygon(2),
    Rect(3),
    Stairs(4),
    Circle(5),
    Angle(6),
    Highlighter(7);

    private int value;

    private WallDrawMode(int value) {
        this.value = value;
    }

    public static WallDrawMode fromValue(int value) {
        for (WallDrawMode type : values()) {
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
