package com.bosch.measuringmaster.colorpalette;

/**
 * Rainbow palette of high contrast: black, violet, blue, cyan, green, yellow, red and white.
 * Each array holds ColorRamp.SIZE channel values from 0 to 255, coldest first.
 */
public class ThermoColorPaletteRainbowHighMed {

    /**
     * POSITIONS and COLORS pair by index and must be equally long. At t = 0.325, halfway from blue
     * at 0.25 to cyan at 0.4, the colour is 0, 128, 255.
     */
    private static final float[] POSITIONS = {0f, 0.1f, 0.25f, 0.4f, 0.55f, 0.7f, 0.85f, 1f};

    private static final int[][] COLORS = {
            {0, 0, 0},
            {60, 0, 130},
            {0, 0, 255},
            {0, 255, 255},
            {0, 255, 0},
            {255, 255, 0},
            {255, 0, 0},
            {255, 255, 255}
    };

    public static final int[] redColorArray = ColorRamp.channel(POSITIONS, COLORS, 0);
    public static final int[] greenColorArray = ColorRamp.channel(POSITIONS, COLORS, 1);
    public static final int[] blueColorArray = ColorRamp.channel(POSITIONS, COLORS, 2);
}
