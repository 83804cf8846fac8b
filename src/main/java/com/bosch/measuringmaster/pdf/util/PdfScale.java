package com.bosch.measuringmaster.pdf.util;

/**
 * Data class to hold information about a certain scale setting for conversion between px and mm
 */
public class PdfScale {

    /**
     * Label shown for the scale bar, for example "2.4m".
     */
    public String string; //label of the scale, including its unit
    public float width; //pdf line width for this scale.
    /**
     * Values range from 25 to 500 in the tables of PdfSizeInfo.
     */
    public float ratio; //scale ratio of this setting

    public PdfScale() {
    }
}
