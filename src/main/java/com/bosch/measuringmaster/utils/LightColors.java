/*
 * Holds six fixed color ints and hands them out as one array in declaration order.
 */
package com.bosch.measuringmaster.utils;

/**
 * This class serves as a data store for light colors.
 */
@SuppressWarnings("unused")
public class LightColors {
    public static final int GREEN_LIGHT = 0xff97CD8A;
    public static final int BLUE_LIGHTER = 0xff97D4F2;
    public static final int ORANGE = 0xffEF6B35;
    public static final int WHITE = 0xffFFFFFF;
    public static final int YELLOW = 0xffFAE42A;
    public static final int GRAY = 0xff9EACB4;

    private LightColors() {}

    private static final int[] colors = new int[]{
            GREEN_LIGHT, BLUE_LIGHTER, ORANGE, WHITE, YELLOW, GRAY
    };

    /**
     * Returns the backing array itself, so a write by any caller changes what later callers see.
     */
    public static int[] array() {
        return colors;
    }
}
