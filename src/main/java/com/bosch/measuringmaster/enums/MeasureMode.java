/*
 * Measure modes with int codes. Point2Point shares code 2 with Area, so fromValue(2) always
 * returns Area, the first match in declaration order.
 */
package com.bosch.measuringmaster.enums;

public enum MeasureMode {
    None(0),
    Line(1),
    Area(2),
    Point2Point(2),  //same as Area

    Volume(3),
    Angle(4),
    Circle(5);
    private int value;

    private MeasureMode(int value) {
        this.value = value;
    }

    public static MeasureMode fromValue(int value) {
        for (MeasureMode type : values()) {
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
