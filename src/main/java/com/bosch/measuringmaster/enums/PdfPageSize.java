/*
 * Three PDF page sizes, identified only by name and ordinal.
 */
package com.bosch.measuringmaster.enums;

public enum PdfPageSize {
    A4,
    A3,
    A2,
}
