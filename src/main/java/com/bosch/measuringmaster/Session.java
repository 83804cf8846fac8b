/*
 * Reads and writes user preferences in the app's default SharedPreferences through one lazily
 * created shared instance. Each method fetches the preferences afresh from the Context it is
 * given, so the instance holds no state besides itself. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter already sees the new value. Getters return their stated default ("en", 0 or false) when a
 * key was never written.
 */
package com.bosch.measuringmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;

/**
 * Singleton access to the app's stored preferences.
 */
public class Session {

	private static Session mSession;

	/**
	 * The outer null check skips locking once the instance exists; the second check inside the
	 * lock stops two threads that both saw null from each creating an instance.
	 */
	public static Session getSession() {
		if (mSession == null)
			synchronized (Session.class) {
				if (null == mSession) {
					mSession = new Session();
				}
			}
		return mSession;
	}

	public String getLanguage(Context mContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getString("LANGUAGE", "en");
	}

	/**
	 * The stored int is used as an index into the enum's constants, so the default 0 yields the
	 * first constant; a stored value outside that range throws ArrayIndexOutOfBoundsException.
	 */
	public ThermoMeasurementUnit getThermoMeasurementUnit(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int value = prefs.getInt("CURRENT_UNITS", 0);
		return ThermoMeasurementUnit.values()[value];
	}

	/**
	 * A null context gives 0, the same as a date that was never saved; the matching setter has no
	 * such check and needs a non-null context.
	 */
	public long getGLMImportDate(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong("GLM_LAST_EXPORT_DATE", 0);
		} else
			return 0;
	}

	public void setGLMImportDate(Context context, long date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("GLM_LAST_EXPORT_DATE", date);
		editor.apply();
	}

	public long getGISImportDate(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong("GIS_LAST_EXPORT_DATE", 0);
		} else
			return 0;
	}

	public void setGISImportDate(Context context, long date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("GIS_LAST_EXPORT_DATE", date);
		editor.apply();
	}

	public long getFloorPlanImportDate(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong("FLOORPLAN_LAST_EXPORT_DATE", 0);
		} else
			return 0;
	}

	public void setFloorPlanImportDate(Context context, long date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("FLOORPLAN_LAST_EXPORT_DATE", date);
		editor.apply();
	}
	
	/**
	 * This flag is kept as a long rather than a boolean, 0 when unset, so callers compare numbers;
	 * anything stored under this key must be a long or getLong throws ClassCastException.
	 */
	public long getDontShowDialogStatus(Context context){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getLong("DONT_SHOW_EXPORT", 0);
	}
	public void setDontShowDialogStatus(Context context, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("DONT_SHOW_EXPORT", value);
		editor.apply();
	}

	public boolean getDontShowInterviewDialogStatus(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("DONT_SHOW_INTERVIEW", false);
	}
	public void setDontShowInterviewDialogStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DONT_SHOW_INTERVIEW", value);
		editor.apply();
	}

	public boolean getDontShowLegalPopupDialogStatus(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("DONT_SHOW_LEGAL_POPUP", false);
	}
	public void setDontShowLegalPopupDialogStatus(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DONT_SHOW_LEGAL_POPUP", value);
		editor.apply();
	}

	/**
	 * Unlike the other keys here this one is lower case; every reader and writer must use exactly
	 * the same string.
	 */
	public boolean getDoNotShowLineOfSightPopupPreference(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("laser_warning_line_of_sight", false);
	}

	public void setDoNotShowLineOfSightPopupPreference(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("laser_warning_line_of_sight", value);
		editor.apply();
	}

	public boolean getDontShowBracketDialog(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("KEY_DONT_SHOW_BRACKET_DIALOG", false);
	}

	public void setDontShowBracketDialog(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_DONT_SHOW_BRACKET_DIALOG", value);
		editor.apply();
	}

}
