package com.bosch.measuringmaster.colorpalette;

/**
 * Rainbow palette of low contrast: blue, cyan, green, yellow and red in even steps.
 * Each array holds ColorRamp.SIZE channel values from 0 to 255, coldest first.
 */
public class ThermoColorPaletteRainbowLow {

    /**
     * Stops sit every 0.25. At t = 0.125, halfway from blue to cyan, the colour is 0, 128, 255.
     */
    private static final float[] POSITIONS = {0f, 0.25f, 0.5f, 0.75f, 1f};

    private static final int[][] COLORS = {
            {0, 0, 255},
            {0, 255, 255},
            {0, 255, 0},
            {255, 255, 0},
            {255, 0, 0}
    };

    public static final int[] redColorArray = ColorRamp.channel(POSITIONS, COLORS, 0);
    public static final int[] greenColorArray = ColorRamp.channel(POSITIONS, COLORS, 1);
    public static final int[] blueColorArray = ColorRamp.channel(POSITIONS, COLORS, 2);
}
