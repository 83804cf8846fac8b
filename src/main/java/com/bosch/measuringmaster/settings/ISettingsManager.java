package com.bosch.measuringmaster.settings;

import java.util.Set;

/**
 * Interface for accessing the application settings.
 *
 */
public interface ISettingsManager {

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	boolean getBoolean(ApplicationSettings appSettingsEnum);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key {@link ApplicationSettings#getKey()}
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	boolean getBoolean(String key, boolean defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	float getFloat(ApplicationSettings appSettingsEnum);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key {@link ApplicationSettings#getKey()}
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	float getFloat(String key, float defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	int getInt(ApplicationSettings appSettingsEnum);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key the key
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	int getInt(String key, int defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param defValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	long getLong(ApplicationSettings appSettingsEnum, long defValue);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key the key
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	long getLong(String key, long defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	String getString(ApplicationSettings appSettingsEnum);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	String getString(String key, String defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	Set<String> getStringSet(ApplicationSettings appSettingsEnum, Set<String> defaultValue);

	/**
	 * Getter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key the key
	 * @param defaultValue the default value to return if the application setting couldn't be found
	 * @return see {@link ApplicationSettings#getKey()}
	 */
	Set<String> getStringSet(String key, Set<String> defaultValue);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putBoolean(ApplicationSettings appSettingsEnum, boolean value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putBoolean(String key, boolean value);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putFloat(ApplicationSettings appSettingsEnum, float value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putFloat(String key, float value);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putInt(ApplicationSettings appSettingsEnum, int value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putInt(String key, int value);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putLong(ApplicationSettings appSettingsEnum, long value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putLong(String key, long value);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putString(ApplicationSettings appSettingsEnum, String value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putString(String key, String value);

	/**
	 * Setter for an application setting whose key is represented by the given {@link ApplicationSettings}.
	 * @param appSettingsEnum {@link ApplicationSettings}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putStringSet(ApplicationSettings appSettingsEnum, Set<String> value);

	/**
	 * Setter for an application setting whose key is represented by the given parameter {@code key}.
	 * @param key see {@link ApplicationSettings#getKey()}
	 * @param value see {@link ApplicationSettings#getKey()}
	 */
	void putStringSet(String key, Set<String> value);

	/**
	 * Clears all application settings.
	 */
	void clear();

	/**
	 * Returns the export options kept by this settings manager.
	 */
	ExportSettings getExportSettings();

    /**
     * Returns the general application settings kept by this settings manager.
     */
    AppSettings getAppSettings();

}
