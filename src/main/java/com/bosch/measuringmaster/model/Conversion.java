/*
 * Scales a length between millimetres and one unit using a single factor, the number of units per
 * millimetre, and names the unit either with a fixed string or with an Android string resource.
 */
package com.bosch.measuringmaster.model;

import android.content.Context;

public class Conversion implements Converter {

    private int resId;
    private final double factor;
    private String name;

    public Conversion(int resId, double factor) {
        this.resId = resId;
        this.factor = factor;
    }

    public Conversion(String name, double factor) {
        this.name = name;
        this.factor = factor;
    }

    /**
     * Gives the same result as fromMillimeter; a factor of exactly 1 returns the input untouched.
     */
    @Override
    public double fromValue(double input) {
        if (factor == 1.0d) {
            return input;
        }
        return input * factor;
    }

    @Override
    public double fromMillimeter(double input, int decimalSeperator) {
        return input * factor;
    }

    @Override
    public double toMillimeter(double input, int decimalSeperator) {
        // Inverse of fromMillimeter: with factor 0.1, 25 becomes 2.5 and 2.5 becomes 25 again.
        // decimalSeperator is ignored, and a zero factor yields infinity or NaN.
        return input * 1 / factor;
    }


    @Override
    public double toValue(double input, int decimalSeperator) {
        if (factor == 1.0d) {
            return input;
        }
        return input / factor;
    }

    @Override
    public int getResourceId() {
        return resId;
    }

    /**
     * Without a context this returns the class name even when a name was given, whereas
     * getDisplayName still returns that name.
     */
    @Override
    public String getShortName(Context context) {
        if (context != null) {
            return name != null ? name : context.getString(resId);
        }
        return name();
    }

    @Override
    public String getDisplayName(Context context) {
        if (name != null) {
            return name;
        }
        if (context != null) {
            return context.getString(resId);
        }
        return name();
    }

    @Override
    public double getFactor() {
        return factor;
    }

    /**
     * Uses the runtime class name, so a subclass reports its own name.
     */
    @Override
    public String name() {
        return this.getClass().getName();
    }
}
