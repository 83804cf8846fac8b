package com.bosch.measuringmaster.colorpalette;

/**
 * Builds the channel arrays of a thermal palette by linear interpolation between colour stops.
 */
final class ColorRamp {

    /** Entries per palette; thermal values are scaled onto 0..SIZE-1. */
    static final int SIZE = 1024;

    private ColorRamp() {
    }

    /**
     * @param positions stop positions from 0 to 1, rising, the first 0 and the last 1
     * @param colors    one {red, green, blue} triple (0..255) per stop
     * @param channel   0 red, 1 green, 2 blue
     * @return SIZE channel values
     */
    static int[] channel(float[] positions, int[][] colors, int channel) {
        int[] result = new int[SIZE];
        // stop only moves forward because t rises with i; it stays at most positions.length - 2,
        // so stop + 1 is always valid.
        int stop = 0;
        for (int i = 0; i < SIZE; i++) {
            float t = i / (float) (SIZE - 1);
            while (stop < positions.length - 2 && t > positions[stop + 1]) {
                stop++;
            }
            float span = positions[stop + 1] - positions[stop];
            // Two equal positions give span 0 and take the left colour; f is clamped to 0..1.
            // Example for grey: i = 512 gives t ≈ 0.5005, value 127.6, stored as 128.
            float f = span > 0 ? (t - positions[stop]) / span : 0f;
            f = Math.max(0f, Math.min(1f, f));
            float value = colors[stop][channel] + (colors[stop + 1][channel] - colors[stop][channel]) * f;
            result[i] = Math.round(value);
        }
        return result;
    }
}
