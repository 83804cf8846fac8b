package com.bosch.measuringmaster.enums;

/**
 * The shape that a drag on a plan or picture draws. None draws nothing.
 */
public enum WallDrawMode {
    /**
     * No shape is drawn while this mode is set; every other value names the shape a drag draws.
     */
    None,
    Line,
    Polygon,
    Rect,
    Stairs,
    Circle,
    Angle,
    Highlighter
}
