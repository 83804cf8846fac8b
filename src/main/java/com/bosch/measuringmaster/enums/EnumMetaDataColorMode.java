/*
 * Colour-mode codes 0 to 3, with None as code 4 rather than 0. fromValue returns None for any code
 * outside 0 to 4, so fromValue(7) gives None.
 */
package com.bosch.measuringmaster.enums;

public enum EnumMetaDataColorMode {
    EN_COLOR_MODE_RAINBOW_LOW(0),
    EN_COLOR_MODE_RAINBOW_HIGHMED(1),
    EN_COLOR_MODE_IRON(2),
    EN_COLOR_MODE_GREY_LINEAR(3),
    None(4);

    private int value;

    private EnumMetaDataColorMode(int value) {
        this.value = value;
    }

    public static EnumMetaDataColorMode fromValue(int value) {
        for (EnumMetaDataColorMode type : values()) {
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
