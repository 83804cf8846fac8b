/*
 * Length units that convert values held in millimetres to and from each unit using a factor, the
 * number of units per millimetre. fromMillimeter multiplies by the factor once, twice or three
 * times depending on the type argument. toMillimeter divides the same number of times, so the pair
 * round-trips. Each constant also carries a label resource, a metric flag, a decimal-place count
 * and a Context. The Context sits on shared constants, so setting it changes toString for all
 * callers.
 */
package com.bosch.measuringmaster.enums;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.Converter;

/**
 * Enum to supply the different measure units.
 */
public enum Unit implements Converter {

    /**
     * Milimeter
     */
    mm(R.string.millimeter, true, 1d, 1),
    /**
     * Centimeter
     */
    cm(R.string.centimeter, true, 1 / 10d, 2),
    /**
     * Meter
     */
    m(R.string.meter, true, 1 / 1000d, 4),
    /**
     * Foot
     */
    ft(R.string.foot, false, 0.0032808398950131233d, 3),
    /**
     * Inch
     */
    in(R.string.inch, false, 0.03937007874015748d, 4),
    /**
     * Feet with fractional inches
     */
    ftfractin(R.string.foot_inch_fractions, false, 0.0032808398950131233d, 0),
    /**
     * Both fractional units keep the plain foot and inch factors with zero decimal places.
     */
    fractin(R.string.inch_fractions, false, 0.03937007874015748d, 0),
    /**
     * Yards
     */
    yd(R.string.yards, false, 0.0010936132983377078d, 3),

    /**
     * Taiwanese foot (chi)
     */
    尺(R.string.taiwanese_foot, false, 0.0033003300330033004d, 4);
    private Context context;

    /**
     * Sets the same context on every constant, so later toString calls anywhere return localised
     * names; the array returned is a fresh copy from values().
     */
    public static Unit[] values(Context context) {
        Unit[] units = Unit.values();
        for (Unit unit : units) {
            unit.setContext(context);
        }
        return units;
    }

    /**
     * NULL-Safe parsing of a name to an unit value. <br>
     * same as {@link #valueOf(String)} with <tt>null</tt>-safe behavior.
     *
     * @param name The unit name,may be <tt>null</tt>
     * @return The unit matching the name or {@link #mm}, if the name is empty or could not be matched to an unit.
     */
    public static Unit parseName(String name) {
        if (TextUtils.isEmpty(name)) {
            return mm;
        }
        try {
            // valueOf matches constant names exactly and case-sensitively, so "MM" or "meter"
            // falls back to mm after logging the error.
            return valueOf(name);
        } catch (IllegalArgumentException ex) {
            Log.e("Unit", "IllegalArgumentException ", ex);
            return mm;
        }
    }

    private final int resId;
    private final boolean metric;
    /**
     * Units per millimetre: cm uses 1/10, so 25 mm becomes 2.5 cm.
     */
    private final double factor;
    private int maxDecimalPlaces;

    private Unit(int resId, boolean metric, double factor, int maxDecimalPlaces) {
        this.resId = resId;
        this.metric = metric;
        this.factor = factor;
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    @Override
    public double fromValue(double millimeterValue) {
        // fromValue always converts linearly (type 1), while toValue passes its type argument
        // through.
        return fromMillimeter(millimeterValue, 1);
    }

    @Override
    public double fromMillimeter(double valueInMilimeter, int type) {

        // mm returns the value unchanged for every type, since its factor is 1.
        if (this == mm)
            return valueInMilimeter;

        // The type selects the power. Type 1 and unknown types scale once, 2 and 10 twice, and 3
        // three times. For m, 2,500,000 at type 2 gives 2,500,000 × 0.001 × 0.001 = 2.5.
        switch (type) {
            case 1:
                valueInMilimeter *= factor;
                break;
            case 2:
            case 10:
                valueInMilimeter *= factor;
                valueInMilimeter *= factor;
                break;
            case 3:
                valueInMilimeter *= factor;
                valueInMilimeter *= factor;
                valueInMilimeter *= factor;
                break;
            default:
                valueInMilimeter *= factor;
        }
        return valueInMilimeter;
    }

    @Override
    public double toValue(double millimeterValue, int type) {
        return toMillimeter(millimeterValue, type);
    }

    @Override
    public double toMillimeter(double valueInMilimeter, int type) {
        if (this == mm)
            return valueInMilimeter;

        // Inverse of fromMillimeter with the same type mapping; type 1 falls into default here, so
        // 2.5 m at type 1 gives 2.5 / 0.001 = 2500 mm.
        switch (type) {
            case 2:
            case 10:
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
                break;
            case 3:
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
                break;
            default:
                valueInMilimeter *= 1;
                valueInMilimeter /= factor;
        }
        return valueInMilimeter;
    }

    /**
     * Get a display string of the measure unit.
     */
    @Override
    public String getDisplayName(Context context) {
        return context.getString(resId);
    }

    /**
     * Get the factor of this measure unit.
     */
    @Override
    public double getFactor() {
        return factor;
    }

    public int getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

    @Override
    public int getResourceId() {
        return resId;
    }

    @Override
    public String getShortName(Context context) {
        // The fractional units reuse the short name of their plain counterpart, so ftfractin shows
        // "ft" and fractin shows "in".
        if (this == ftfractin) {
            return ft.name();
        } else if (this == fractin) {
            return in.name();
        }
        return name();
    }

    /**
     * Check if this measure unit is metric or not.
     */
    public boolean isMetric() {
        return this.metric;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Without a context set through setContext or values(Context), the constant name such as
        // "cm" is returned.
        if (context != null) {
            return getDisplayName(context);
        }

        return name();
    }
}
