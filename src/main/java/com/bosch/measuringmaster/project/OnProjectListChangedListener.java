/*
 * Callback with no arguments, run when the project list changes.
 */
package com.bosch.measuringmaster.project;

public interface OnProjectListChangedListener {
    public void onProjectListChanged();
}
