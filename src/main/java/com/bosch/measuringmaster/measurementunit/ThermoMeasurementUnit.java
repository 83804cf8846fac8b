package com.bosch.measuringmaster.measurementunit;

/**
 * Temperature Unit
 * Enumeration of Celsius, Fahrenheit, percentage and none
 */
public enum ThermoMeasurementUnit {
    /**
     * Symbols are the single Unicode degree-Celsius and degree-Fahrenheit characters, not a degree
     * sign followed by a letter.
     */
    CELSIUS("\u2103"),
    FAHRENHEIT("\u2109"),
    PERCENTAGE("%"),
    /**
     * NONE has an empty symbol, so appending it to a value leaves the value unchanged.
     */
    NONE("");

    private String symbol;

    private ThermoMeasurementUnit(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
