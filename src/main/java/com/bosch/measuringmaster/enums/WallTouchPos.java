package com.bosch.measuringmaster.enums;

/**
 * Where a touch hits a wall, line or rectangle: its start or end point, one of the four corners
 * of a rectangle, or the body. Lookup is by exact value; unknown values give None.
 */
public enum WallTouchPos {
    None(0),
    Start(1),
    End(2),
    Wall(4),
    Point1(8),
    Point2(16),
    Point3(32),
    Point4(64);

    private int value;

    private WallTouchPos(int value) {
        this.value = value;
    }

    public static WallTouchPos fromValue(int value) {
        for (WallTouchPos type : values()) {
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
