/*
 * Stores app settings in one private SharedPreferences file, named after the application class and
 * opened once in the constructor. Each typed getter comes in two forms. The one taking an
 * ApplicationSettings entry turns it into its key and default, then hands off to the key form,
 * which reads prefs directly. Each put follows the same path: a null setting or key is rejected
 * with IllegalArgumentException, then the value is written through a fresh editor committed with
 * apply. The AppSettings and ExportSettings wrappers are built on first request around this
 * manager and then cached.
 */
package com.bosch.measuringmaster.settings.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ApplicationSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.settings.ISettingsManager;

import java.util.Set;

/**
 * The class implementing of the settings application utilities functions.
 *
 */
public final class SettingsManagerImpl implements ISettingsManager {

	/** Get the name of the preferences */
	private static final String PREFERENCES_NAME = MeasuringMasterApp.class.getName();

	/**
	 * Static factory.
	 * 
	 * @param context
	 *            the context to use
	 * @return the new instance (NEVER NULL)
	 */
	public static ISettingsManager newInstance(final Context context) {
		// The constructor is private, so this is the only way to get an instance; each call builds
		// a new manager with empty caches.
		return new SettingsManagerImpl(context);
	}

	/**
	 * Check that the object is not null else throw an {@link IllegalArgumentException}.
	 * 
	 * @param object
	 *            the object to check
	 * @param message
	 *            the message for the exception
	 */
	private static void checkNull(final Object object, final String message) {
		// The message names the parameter, e.g. "key" yields "Parameter 'key' must not be null".
		if (object == null)
			throw new IllegalArgumentException(String.format("Parameter '%1$s' must not be null", message));
	}

	/** The shared preferences used for storing the settings */
	private final SharedPreferences prefs;

	/** The application settings manager (cached value) */
	private AppSettings appSettings;

	/** The export settings manager (cached value) */
	private ExportSettings expSettings;

	/**
	 * The private constructor for the class.
	 * 
	 * @param context
	 *            the context to use for creating the preferences
	 */
	private SettingsManagerImpl(final Context context) {
		// MODE_PRIVATE keeps the file to this app; the name is fixed, so every instance reads and
		// writes the same file.
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void clear() {
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in this file; apply updates the in-memory values at once and writes to
		// disk in the background.
		editor.clear();
		editor.apply();
	}

	@Override
	public AppSettings getAppSettings() {
		// Built on first call and then reused, so later calls return the same wrapper bound to
		// this manager.
		if (appSettings == null)
			appSettings = new AppSettings(this);

		return appSettings;
	}

	@Override
	public boolean getBoolean(final ApplicationSettings setting) {
		// A null setting falls back to false instead of throwing, unlike the put methods.
		if (setting == null)
			return false;

		return getBoolean(setting.getKey(), setting.getBooleanDefault());
	}

	@Override
	public boolean getBoolean(final String key, final boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	@Override
	public ExportSettings getExportSettings() {
		if (expSettings == null)
			expSettings = new ExportSettings(this);

		return expSettings;
	}

	@Override
	public float getFloat(final ApplicationSettings setting) {
		// A null setting yields 0; otherwise the entry's own float default is used when the key is
		// absent.
		if (setting == null)
			return 0;

		return getFloat(setting.getKey(), setting.getFloatDefault());
	}

	@Override
	public float getFloat(final String key, final float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	@Override
	public int getInt(final ApplicationSettings setting) {
		if (setting == null)
			return 0;

		return getInt(setting.getKey(), setting.getIntegerDefault());
	}

	@Override
	public int getInt(final String key, final int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	@Override
	public long getLong(final ApplicationSettings setting, final long defaultValue) {
		// Unlike the int and float getters, the caller's default is used here, both for a null
		// setting and for an absent key.
		if (setting == null)
			return defaultValue;

		return getLong(setting.getKey(), defaultValue);
	}

	@Override
	public long getLong(final String key, final long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	@Override
	public String getString(final ApplicationSettings setting) {
		// A null setting yields null, which is also what a caller would get for an absent key
		// whose entry has a null string default.
		if (setting == null)
			return null;

		return getString(setting.getKey(), setting.getStringDefault());
	}

	@Override
	public String getString(final String key, final String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	@Override
	public Set<String> getStringSet(final ApplicationSettings setting, final Set<String> defaultValues) {
		// A null setting returns the caller's defaultValues as given.
		if (setting == null)
			return defaultValues;

		return getStringSet(setting.getKey(), defaultValues);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defaultValues) {
		return prefs.getStringSet(key, defaultValues);
	}

	@Override
	public void putBoolean(final ApplicationSettings setting, final boolean value) {
		// Writes reject a null setting by throwing, while reads quietly return a fallback.
		checkNull(setting, "setting");

		putBoolean(setting.getKey(), value);
	}

	@Override
	public void putBoolean(final String key, final boolean value) {
		checkNull(key, "key");

		// Each put opens its own editor and applies it, so storing several values means one apply
		// per value.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	@Override
	public void putFloat(final ApplicationSettings setting, final float value) {
		checkNull(setting, "setting");

		putFloat(setting.getKey(), value);
	}

	@Override
	public void putFloat(final String key, final float value) {
		checkNull(key, "key");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.apply();
	}

	@Override
	public void putInt(final ApplicationSettings setting, final int value) {
		checkNull(setting, "setting");

		putInt(setting.getKey(), value);
	}

	@Override
	public void putInt(final String key, final int value) {
		checkNull(key, "key");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	@Override
	public void putLong(final ApplicationSettings setting, final long value) {
		checkNull(setting, "setting");

		putLong(setting.getKey(), value);
	}

	@Override
	public void putLong(final String key, final long value) {
		checkNull(key, "key");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	@Override
	public void putString(final ApplicationSettings setting, final String value) {
		checkNull(setting, "setting");

		putString(setting.getKey(), value);
	}

	@Override
	public void putString(final String key, final String value) {
		checkNull(key, "key");

		SharedPreferences.Editor editor = prefs.edit();
		// Storing a null value goes through Editor.putString, which treats null like removing the
		// key.
		editor.putString(key, value);
		editor.apply();
	}

	@Override
	public void putStringSet(final ApplicationSettings setting, final Set<String> values) {
		checkNull(setting, "setting");

		putStringSet(setting.getKey(), values);
	}

	@Override
	public void putStringSet(final String key, final Set<String> values) {
		checkNull(key, "key");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(key, values);
		editor.apply();
	}

}
