package com.bosch.measuringmaster.colorpalette;

/**
 * Grey palette: a linear ramp from black to white.
 * Each array holds ColorRamp.SIZE channel values from 0 to 255, coldest first.
 */
public class ThermoColorPaletteGreyLinear {

    /**
     * Two stops give a straight ramp: entry 0 is 0, entry 1023 is 255 and entry 512 is 128 in
     * every channel.
     */
    private static final float[] POSITIONS = {0f, 1f};

    private static final int[][] COLORS = {
            {0, 0, 0},
            {255, 255, 255}
    };

    public static final int[] redColorArray = ColorRamp.channel(POSITIONS, COLORS, 0);
    public static final int[] greenColorArray = ColorRamp.channel(POSITIONS, COLORS, 1);
    public static final int[] blueColorArray = ColorRamp.channel(POSITIONS, COLORS, 2);
}
