/*
 * Plan action modes with codes in two ranges, 0x1001 to 0x1008 and 0x2001 to 0x2007, plus None as
 * 0. fromValue compares each constant through getValue and returns None for unmatched codes, for
 * example 0x1009 or 0x2000.
 */
package com.bosch.measuringmaster.enums;

public enum PlanActionMode {

    None(0),
    Select(0x1001),
    Draw(0x1002),
    Measure(0x1003),
    Note(0x1004),
    BreakThrough(0x1005),
    Rectangle(0x1006),
    Angle(0x1007),
    CrossHair(0x1008),

    Background(0x2001),
    Magnifier(0x2002),
    Navigator(0x2003),
    Preview(0x2004),

    Highlighter(0x2005),

    Circle(0x2006),

    Emissivity(0x2007);


    private int value;

    private PlanActionMode(int value) {
        this.value = value;
    }

    public static PlanActionMode fromValue(int value) {
        for (PlanActionMode item : values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return None;
    }

    public int getValue() {
        return value;
    }
}
