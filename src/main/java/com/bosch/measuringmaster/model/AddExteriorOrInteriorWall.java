package com.bosch.measuringmaster.model;

/**
 * One side of a wall found by the wall detection as a candidate for an exterior or interior wall:
 * the wall and the start and end point of that side.
 */
public class AddExteriorOrInteriorWall {

    private WallModel wall;
    /**
     * Both points and the wall are null until set.
     */
    private CGPoint startPoint;
    private CGPoint endPoint;

    public WallModel getWall() {
        return wall;
    }

    public void setWall(WallModel wall) {
        this.wall = wall;
    }

    public CGPoint getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(CGPoint startPoint) {
        this.startPoint = startPoint;
    }

    public CGPoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(CGPoint endPoint) {
        this.endPoint = endPoint;
    }
}
