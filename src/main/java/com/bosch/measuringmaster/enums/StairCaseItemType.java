/*
 * Stair item codes 1 to 4; fromValue falls back to STAIRS_LENGHT, the first constant, for
 * unmatched codes such as 0, since there is no none value.
 */
package com.bosch.measuringmaster.enums;

public enum StairCaseItemType {
    STAIRS_LENGHT(1),
    STAIRS_WIDTH(2),
    STAIRS_STAGES(3),
    STAIRS_DIRECTION(4);

    private int value;

    private StairCaseItemType(int value) {
        this.value = value;
    }

    public static StairCaseItemType fromValue(int value) {
        for (StairCaseItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STAIRS_LENGHT;
    }

    public int getValue() {
        return value;
    }
}
