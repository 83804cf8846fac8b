/*
 * Callback that receives the id of a selected menu item.
 */
package com.bosch.measuringmaster.utils;

public interface OnMenuSelectedListener {
	public abstract void onMenuSelected(int menuItemId);
}
