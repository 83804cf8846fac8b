package com.bosch.measuringmaster.utils;

/**
 * Converts temperatures and slope angles between units.
 */
public class UnitsConverter {

    public static float celsiusToFahrenheit(float celsius) {
        // 100 °C gives 212 °F; -40 °C gives -40 °F.
        return celsius * 9.0f / 5.0f + 32.0f;
    }

    /**
     * @return the rise per run of the slope in percent, e.g. 45 degrees give 100.
     */
    public static float degreeToPercent(float degree) {
        // The sign follows the angle, so -45 degrees give -100; towards 90 degrees the value grows
        // without bound.
        return (float) (Math.tan(Math.toRadians(degree)) * 100.0);
    }

    /**
     * @return the rise in inches per foot of run, e.g. 45 degrees give 12.
     */
    public static float degreeToInchesPerFeet(float degree) {
        // 30 degrees give about 6.93.
        return (float) (Math.tan(Math.toRadians(degree)) * 12.0);
    }

    /**
     * @return the rise in millimetres per metre of run, e.g. 45 degrees give 1000.
     */
    public static float degreeToMillimetersPerMeter(float degree) {
        return (float) (Math.tan(Math.toRadians(degree)) * 1000.0);
    }
}
