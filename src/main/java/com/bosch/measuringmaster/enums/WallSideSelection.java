package com.bosch.measuringmaster.enums;

/**
 * The side of a wall: First and Second are its two faces. Stored values are persisted ints;
 * unknown values map to None.
 */
public enum WallSideSelection {
    None(0),
    First(1),
    Second(2);

    /**
     * The int written to storage; fromValue turns it back into a constant.
     */
    private int value;

    private WallSideSelection(int value) {
        this.value = value;
    }

    public static WallSideSelection fromValue(int value) {
        for (WallSideSelection type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Unknown stored ints, such as 3 or -1, read back as None instead of failing.
        return None;
    }

    public int getValue() {
        return value;
    }
}
