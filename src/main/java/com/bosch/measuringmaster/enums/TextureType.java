/*
 * Texture kinds None as 0 and Photo as 1; fromValue returns None for every code except 1.
 */
package com.bosch.measuringmaster.enums;

public enum TextureType {
    None(0),
    Photo(1);

    private int value;

    private TextureType(int value) {
        this.value = value;
    }

    public static TextureType fromValue(int value) {
        for (TextureType type : values()) {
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
