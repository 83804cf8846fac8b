/*
 * Gesture states identified by name and ordinal, with None last rather than first.
 */
package com.bosch.measuringmaster.enums;

public enum UIGestureRecognizerState {
    Start,
    Began,
    Changed,
    Ended,
    None
}
