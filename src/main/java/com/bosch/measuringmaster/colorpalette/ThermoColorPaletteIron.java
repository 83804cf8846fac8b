package com.bosch.measuringmaster.colorpalette;

/**
 * Iron palette: black through dark blue, purple, red, orange and yellow to white.
 * Each array holds ColorRamp.SIZE channel values from 0 to 255, coldest first.
 */
public class ThermoColorPaletteIron {

    /**
     * POSITIONS and COLORS pair by index and must be equally long. At t = 0.25, halfway between
     * 0.15 and 0.35, red is 85, green 0 and blue 125.
     */
    private static final float[] POSITIONS = {0f, 0.15f, 0.35f, 0.55f, 0.75f, 0.9f, 1f};

    private static final int[][] COLORS = {
            {0, 0, 0},
            {30, 0, 100},
            {140, 0, 150},
            {220, 40, 50},
            {250, 140, 0},
            {255, 220, 40},
            {255, 255, 255}
    };

    public static final int[] redColorArray = ColorRamp.channel(POSITIONS, COLORS, 0);
    public static final int[] greenColorArray = ColorRamp.channel(POSITIONS, COLORS, 1);
    public static final int[] blueColorArray = ColorRamp.channel(POSITIONS, COLORS, 2);
}
