package com.bosch.measuringmaster.enums;

/**
 * Where a touch hits a wall, line or rectangle: its start or end point, one of the four corners
 * of a rectangle, or the body.
 */
public enum WallTouchPos {
    /**
     * None means the touch hit neither an end point, a corner nor the body.
     */
    None,
    Start,
    End,
    Wall,
    Point1,
    Point2,
    Point3,
    Point4
}
