/*
 * Display modes with no explicit codes; only their name and ordinal identify them.
 */
package com.bosch.measuringmaster.enums;

public enum DisplayMode {
    None,
    Drawing,
    Background,
    Magnifier,
    Navigator,
    Preview,
    Export
}
