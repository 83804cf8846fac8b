package com.bosch.measuringmaster.utils;

import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;

/**
 * Temperature unit symbols by the index the settings switch uses: 0 Celsius, 1 Fahrenheit.
 */
public class MeasurementUnits {

    /**
     * Any index other than 0 or 1, negative ones included, gives the NONE symbol instead of
     * failing.
     */
    public static String getUnit(int index) {
        switch (index) {
            case 0:
                return ThermoMeasurementUnit.CELSIUS.getSymbol();
            case 1:
                return ThermoMeasurementUnit.FAHRENHEIT.getSymbol();
            default:
                return ThermoMeasurementUnit.NONE.getSymbol();
        }
    }
}
