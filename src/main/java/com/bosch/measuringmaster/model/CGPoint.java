package com.bosch.measuringmaster.model;

import android.graphics.PointF;

/**
 * Model class that represents CG point
 */
public class CGPoint extends PointF {
    /**
     * Create a new point set to (0,0)
     */
    public CGPoint() {
        super();
    }

    /**
     * Create a new point and set its X and Y to given values
     *
     * @param x
     * @param y
     */
    public CGPoint(float x, float y) {
        super(x, y);
    }

    /**
     * A static CGPoint initialised to (0,0)
     */
    public static final CGPoint Zero = new CGPoint(0, 0);


    /**
     * A copy constructor
     *
     * @param pf set X and Y to pf's X and Y
     */
    public CGPoint(PointF pf) {
        this.set(pf);
    }

    /**
     * Creates a new CGPoint with a copy of the data of the specified CGPoint
     *
     * @param point
     * @return a copy of the given CGPoint object
     */
    public static CGPoint Make(CGPoint point) {
        return new CGPoint(point);
    }

    /**
     * Creates a new CGPoint with given X and Y values
     *
     * @param x The new X value
     * @param y The new Y value
     * @return new CGPoint with given X and Y values
     */
    public static CGPoint Make(float x, float y) {
        return new CGPoint(x, y);
    }

    /**
     * Creates a new CGPoint with given X and Y values
     *
     * @param x
     * @param y
     * @return new CGPoint with given X and Y values
     */
    public static CGPoint Make(double x, double y) {
        return new CGPoint((float) x, (float) y);
    }

    /**
     * Creates a new CGPoint with given X and Y values
     *
     * @param x
     * @param y
     * @return new CGPoint with given X and Y values
     */
    public static CGPoint Make(int x, int y) {
        return new CGPoint(x, y);
    }

    /**
     * Change points coordinates by given values
     *
     * @param p CGPoint to add to this one
     */
    public void add(CGPoint p) {
        // A null point is ignored, leaving the coordinates unchanged.
        if (p != null) {
            add(p.x, p.y);
        }
    }

    /**
     * Change point coordinates by given values
     *
     * @param dx value to add to point's X
     * @param dy value to add to point's Y
     */
    public void add(float dx, float dy) {
        set(x + dx, y + dy);
    }

    /**
     * Change point coordinates to given values
     *
     * @param p if it is not null set point's values to p point's
     */
    public void set(CGPoint p) {
        // A null point is ignored here, whereas CGSize.set(null) resets to zero.
        if (p != null) {
            set(p.x, p.y);
        }
    }

    /**
     * Return a copy of this point
     *
     * @return A CGPoint object contains this X and Y value
     */
    public CGPoint copy() {
        return new CGPoint(this);
    }

    /**
     * Equal to any PointF with the same coordinates, even one that is not a CGPoint. Because it
     * uses float ==, 0.0f and -0.0f compare equal, and NaN never equals itself.
     */
    public boolean equals(Object o) {
        if (o instanceof PointF) {
            return (x == ((PointF) o).x) && (y == ((PointF) o).y);
        } else {
            return super.equals(o);
        }
    }

    /**
     * Example: (1.5, 2) gives (int)(1500000 + 2) = 1500002. Different points can share a hash, and
     * large x values saturate at Integer.MAX_VALUE.
     */
    public int hashCode() {
        //Combines X and Y into a single hash value
        return (int) (x * 1e6f + y);
    }

}
