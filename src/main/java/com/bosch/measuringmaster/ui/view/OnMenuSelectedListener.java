/*
 * Single-method callback reporting the chosen menu by its resource id.
 */
package com.bosch.measuringmaster.ui.view;

public interface OnMenuSelectedListener {
    void onMenuSelected(int menuResId);
}
