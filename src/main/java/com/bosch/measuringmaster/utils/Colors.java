package com.bosch.measuringmaster.utils;

/**
 * Array of all predefined app colors.
 */
public class Colors {

    public static final int RED = 0xFFED4646;
    public static final int RED_DARK = 0xFFB11E27;
    public static final int GREEN = 0xFF23A84D;
    public static final int GREEN_LIGHT = 0xFF97CD8A;
    public static final int BLUE = 0xFF4289C5;
    public static final int BLUE_DARKEST = 0xFF102D45;
    public static final int BLUE_LIGHT = 0xFF50BBEA;
    public static final int BLUE_LIGHTER = 0xFF97D4F2;
    public static final int BLUE_DARKER = 0xFF517A90;
    public static final int BLUE_DARK = 0xFF70A3BF;
    public static final int GRAY = 0xFF9EACB4;
    public static final int GRAY_DARK = 0xFF676F75;
    public static final int ORANGE = 0xFFEF6B35;
    public static final int YELLOW = 0xFFFAE42A;
    public static final int BLACK = 0xFF050607;
    public static final int WHITE = 0xFFFFFFFF;

    /**
     * Order matters to callers that index into this array.
     */
    private static final int colors[] = {BLACK, BLUE, RED_DARK, GREEN, BLUE_DARKEST, BLUE_LIGHT, RED,
            GREEN_LIGHT, BLUE_DARKER, BLUE_LIGHTER, ORANGE, GRAY_DARK, BLUE_DARK, WHITE, YELLOW, GRAY};

    /**
     * Returns the internal array itself, so any change a caller makes to it alters the shared
     * palette.
     */
    public static int[] array() {
        return colors;
    }

    private Colors(){
        // utility class
    }

    /**
     * Creates an opaque color from given color.
     *
     * @param color any color (value)
     * @return full opaque version of the given color
     */
    public static int opaque(int color){
        // Only sets the alpha byte to FF and keeps the RGB bits; for example 0x00112233 becomes
        // 0xFF112233.
        return 0xFF000000 | color;
    }
}
