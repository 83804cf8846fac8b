/*
 * Supplies the red, green and blue channel tables for a color mode index.
 */
package com.bosch.measuringmaster.colorpalette;

public interface ColorPaletteMgr {
    int[] redPixels(int colorMode);

    int[] greenPixels(int colorMode);

    int[] bluePixels(int colorMode);
}
