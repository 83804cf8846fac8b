package com.bosch.measuringmaster.model;

import android.graphics.RectF;

/**
 * Model class that represents CG size
 */
public class CGSize {

    private double width;
    private double height;

    /**
     * Create a new size set to (0,0)
     */
    public CGSize() {
        this(0.0, 0.0);
    }

    /**
     * Create a new size with given width and height value
     *
     * @param width
     * @param height
     */
    public CGSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A copy constructor
     *
     * @param rf Create a new CGSize from given rectF
     */
    public CGSize(RectF rf) {
        if (rf != null) {
            this.width = rf.width();
            this.height = rf.height();
        }
    }

    /**
     * Creates a new CGSize with given width and height values
     *
     * @param width
     * @param height
     * @return new CGSize with given width and height values
     */
    public static CGSize Make(double width, double height) {
        return new CGSize(width, height);
    }

    /**
     * Return a copy of this size
     *
     * @return A CGSize object contains this width and height value
     */
    public CGSize copy() {
        return new CGSize(width, height);
    }

    /**
     * @return height for the CGSize.
     */
    public double getHeight() {
        return height;
    }

    /**
     * @return width for the CGSize
     */
    public double getWidth() {
        return width;
    }

    /**
     * Change size values to given values
     *
     * @param s if it is not null set size's values to s size's, else to (0,0)
     */
    public void set(CGSize s) {
        // Passing null resets the size to (0,0) instead of leaving it unchanged.
        if (s != null) {
            this.width = s.width;
            this.height = s.height;
        } else {
            this.width = 0.0;
            this.height = 0.0;
        }
    }

    /**
     * Set given values to CGSize
     *
     * @param w size width
     * @param h size height
     */
    public void set(double w, double h) {
        this.height = h;
        this.width = w;
    }

    /**
     * Set CGSize height
     *
     * @param h size height
     */
    public void setHeight(double h) {
        this.height = h;
    }

    /**
     * Set CGSize width
     *
     * @param w size width
     */
    public void setWidth(double w) {
        this.width = w;
    }
}
