package com.bosch.measuringmaster.utils;

public class Range {

    /**
     * Clamp an input between a minimum and a maximum value.
     *
     * @param input Integer to clamp
     * @param min   minimum inclusive
     * @param max   maximum inclusive
     * @return inputVal that satisfies min <= inputVal <= max, else clamp it to min
     * or max
     */
    public static int clamp(int input, int min, int max) {
        // The bounds may come in either order, but the value returned is the argument in that
        // position. With min=10 and max=0, input 20 returns 0 and input -5 returns 10.
        if (input > Math.max(max, min))
            return max;
        if (input < Math.min(min, max))
            return min;
        return input;
    }

    /**
     * Clamp an float input between a minimum and a maximum value.
     *
     * @param input Float to clamp
     * @param min   minimum inclusive
     * @param max   maximum inclusive
     * @return inputVal that satisfies min <= inputVal <= max, else clamp it to min
     * or max
     */
    public static float clamp(float input, float min, float max) {
        // Same order-tolerant rule as the int version. A NaN input fails both comparisons and is
        // returned as NaN.
        if (input > Math.max(max, min))
            return max;
        if (input < Math.min(min, max))
            return min;
        return input;
    }

    /**
     * Clamp an double input between a minimum and a maximum value.
     *
     * @param input Double to clamp
     * @param min   minimum inclusive
     * @param max   maximum inclusive
     * @return inputVal that satisfies min <= inputVal <= max, else clamp it to min
     * or max
     */
    public static double clamp(double input, double min, double max) {
        // Same as the float version, including returning NaN unchanged.
        if (input > Math.max(max, min))
            return max;
        if (input < Math.min(min, max))
            return min;
        return input;
    }
}
