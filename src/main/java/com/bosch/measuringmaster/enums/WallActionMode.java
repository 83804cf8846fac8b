/*
 * Wall action modes with int codes; fromValue returns None for unmatched codes. Notes is 0x1005
 * though declared after Background (0x2000), so declaration order differs from code order.
 */
package com.bosch.measuringmaster.enums;

public enum WallActionMode {

    None(0),
    Select(0x1001),
    Object(0x1002),
    Texture(0x1003),
    Breakthrough(0x1004),
    Background(0x2000),
    Notes(0x1005);

    private int value;

    private WallActionMode(int value) {
        this.value = value;
    }

    public static WallActionMode fromValue(int value) {
        for (WallActionMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return None;
    }

    public int getValue() {
        return value;
    }
}
