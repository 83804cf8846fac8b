/*
 * Plain list of display modes with no fields or behaviour.
 */
package com.bosch.measuringmaster.model.crosshair;

public enum DisplayMode
{
    None,
    Drawing,
    Background,
    Magnifier,
    Navigator,
    Preview,
    Export
}
