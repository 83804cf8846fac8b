/*
 * Codes 1 to 3 for the three older apps whose data can be merged; fromValue falls back to
 * GLM_measure_and_document for unmatched codes such as 0.
 */
package com.bosch.measuringmaster.enums;

public enum DataMergeItemType {
    GLM_measure_and_document(1),
    GIS_measure_and_document(2),
    GLM_floor_plan(3);

    private int value;

    private DataMergeItemType(int value) {
        this.value = value;
    }

    public static DataMergeItemType fromValue(int value) {
        for (DataMergeItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return GLM_measure_and_document;
    }

    public int getValue() {
        return value;
    }
}
