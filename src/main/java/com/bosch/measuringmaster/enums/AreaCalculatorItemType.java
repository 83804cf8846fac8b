/*
 * Item codes 1 to 3 for width, height and quantity entries; fromValue falls back to itemWidth, not
 * to a none value, for any other code.
 */
package com.bosch.measuringmaster.enums;

public enum AreaCalculatorItemType {
    itemWidth(1),
    itemHeight(2),
    itemQty(3);

    private int value;

    private AreaCalculatorItemType(int value) {
        this.value = value;
    }

    public static AreaCalculatorItemType fromValue(int value) {
        for (AreaCalculatorItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return itemWidth;
    }

    public int getValue() {
        return value;
    }
}
