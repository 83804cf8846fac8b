package com.bosch.measuringmaster.model;

/**
 * Model class that represents CG vector
 */
public class CGVector {
    public double dx;
    public double dy;

    /**
     * Default Constructor
     */
    public CGVector() {
    }

    /**
     * Constructor that accepts CGVector instance as parameter
     *
     * @param vect
     */
    public CGVector(CGVector vect) {
        this(vect.dx, vect.dy);
    }

    /**
     * Constructor that accepts x and y values of a vector as parameter
     *
     * @param dx - x value
     * @param dy - y value
     */
    public CGVector(double dx, double dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Constructor that accepts start and end points of the vector
     *
     * @param passedPoint
     * @param endPoint
     */
    public CGVector(CGPoint passedPoint, CGPoint endPoint) {
        this(endPoint.x - passedPoint.x, endPoint.y - passedPoint.y);
    }

    /**
     * Method to create a copy of this CGVector instance
     *
     * @return
     */
    public CGVector copy() {
        return new CGVector(this.dx, this.dy);
    }

    /**
     * Method to create a new CG vector instance using dx and dy values
     *
     * @param dx
     * @param dy
     * @return
     */
    public static CGVector Make(double dx, double dy) {
        return new CGVector(dx, dy);
    }

}
