/*
 * Turns an integer color mode into its EnumMetaDataColorMode constant by ordinal and returns one
 * channel of the matching thermal color palette. The three channel methods share the same switch,
 * so a given mode picks the same palette for red, green and blue. Modes outside the four palette
 * cases yield an empty array.
 */
package com.bosch.measuringmaster.colorpalette.impl;

import com.bosch.measuringmaster.colorpalette.ColorPaletteMgr;
import com.bosch.measuringmaster.colorpalette.ThermoColorPaletteGreyLinear;
import com.bosch.measuringmaster.colorpalette.ThermoColorPaletteIron;
import com.bosch.measuringmaster.colorpalette.ThermoColorPaletteRainbowHighMed;
import com.bosch.measuringmaster.colorpalette.ThermoColorPaletteRainbowLow;
import com.bosch.measuringmaster.enums.EnumMetaDataColorMode;

public class ColorPaletteMgrImpl implements ColorPaletteMgr {
    /**
     * Static, so it is shared by all instances and reassigned by each constructor call; the
     * channel methods read it, so it must be filled before any lookup.
     */
    private static EnumMetaDataColorMode[] metaDataColorModes;

    public ColorPaletteMgrImpl() {
        init();
    }

    private void init() {
        metaDataColorModes = EnumMetaDataColorMode.values();
    }

    @Override
    public int[] redPixels(int colorMode) {
        // Returned unchanged when the mode matches none of the four palettes.
        int[] redPixels = {};

        // colorMode is used as an array index into values(), so index 2 selects the third declared
        // constant; a negative or too large value throws ArrayIndexOutOfBoundsException.
        switch (metaDataColorModes[colorMode]) {
            case EN_COLOR_MODE_RAINBOW_LOW:
                // The palette's array is returned as is, with no copy, so callers share it with
                // every other caller.
                redPixels = ThermoColorPaletteRainbowLow.redColorArray;
                break;
            case EN_COLOR_MODE_RAINBOW_HIGHMED:
                redPixels = ThermoColorPaletteRainbowHighMed.redColorArray;
                break;
            case EN_COLOR_MODE_GREY_LINEAR:
                redPixels = ThermoColorPaletteGreyLinear.redColorArray;
                break;
            case EN_COLOR_MODE_IRON:
                redPixels = ThermoColorPaletteIron.redColorArray;
                break;
            default:
                break;
        }
        return redPixels;
    }

    @Override
    public int[] greenPixels(int colorMode) {
        int[] greenPixels = {};

        // Same mode to palette mapping as redPixels; keep all three switches in step so the
        // channels come from one palette.
        switch (metaDataColorModes[colorMode]) {
            case EN_COLOR_MODE_RAINBOW_LOW:
                greenPixels = ThermoColorPaletteRainbowLow.greenColorArray;
                break;
            case EN_COLOR_MODE_RAINBOW_HIGHMED:
                greenPixels = ThermoColorPaletteRainbowHighMed.greenColorArray;
                break;
            case EN_COLOR_MODE_GREY_LINEAR:
                greenPixels = ThermoColorPaletteGreyLinear.greenColorArray;
                break;
            case EN_COLOR_MODE_IRON:
                greenPixels = ThermoColorPaletteIron.greenColorArray;
                break;
            default:
                break;
        }
        return greenPixels;
    }

    @Override
    public int[] bluePixels(int colorMode) {
        int[] bluePixels = {};

        // A mode missing here but present in the other switches would mix channels from different
        // palettes.
        switch (metaDataColorModes[colorMode]) {
            case EN_COLOR_MODE_RAINBOW_LOW:
                bluePixels = ThermoColorPaletteRainbowLow.blueColorArray;
                break;
            case EN_COLOR_MODE_RAINBOW_HIGHMED:
                bluePixels = ThermoColorPaletteRainbowHighMed.blueColorArray;
                break;
            case EN_COLOR_MODE_GREY_LINEAR:
                bluePixels = ThermoColorPaletteGreyLinear.blueColorArray;
                break;
            case EN_COLOR_MODE_IRON:
                bluePixels = ThermoColorPaletteIron.blueColorArray;
                break;
            default:
                break;
        }
        return bluePixels;
    }
}
