package com.bosch.measuringmaster.settings;

/**
 * Enumeration that contains all the constants for accessing the application settings.
 *
 */
public enum ApplicationSettings {
	/**
	 * Each constant pairs a stored key with a default. The type of the default literal picks the
	 * constructor, and so decides which getter returns a meaningful value.
	 */
	RESET_BLUETOOTH("resetBluetooth", false),
	SAVE_CONNECTED_DEVICE("saveConnectedDevice", true),
	CONNECTED_DEVICE_UUID("connectedDeviceUuid", ""),
	CONNECTED_DEVICE_NAME("connectedDeviceName", ""),
	LANGUAGE_KEY("languageKey", ""),
	UNIT_KEY("unitKey", "cm"),
	DECIMAL_PLACES("decimalPlaces", 0),
	WALL_THICKNESS("wallThickness", 200.0f),
	SNAP_TO_ANGLE("snapToAngle", true),
	EXPORT_SETTINGS("exportSettings", ""),
	MEASURES_FOR_PARALLEL_WALL("measuresForParallelWall", true),
	TEMPERATURE_UNIT("swapTemperatureUnit", false),
	SHOW_THERMO_TEMPERATURE_LABELS("showThermoTemperatureLabels", true),
	SHOW_GTC_LABELS("showGtcLabels", true),
	SHOW_CHANGE_USAGE_DATA("showChangeUsageData", true),
	NOTES_SELECTED("notesSelected",false),
	TODOS_SELECTED("todosSelected",false),
	ANGLES_SELECTED("anglesSelected",false),
	SELF_MEASURED_SELECTED("selfMeasuredSelected",false),
	LOCAL_UNIT_KEY("localUnitKey", "cm"),
	LOCAL_DECIMAL_PLACES("localDecimalPlaces", 1);

	/** The key to this application setting. */
	private final String key;
	/** The default value number representation as either an integer or a float. */
	private Number numDefault;
	/** The default value string representation. */
	private String strDefault;

	/**
	 * Constructor to use for settings that holds a boolean as a default value.
	 * @param key {@link #key}
	 * @param boolDefault stored in {@link #numDefault} as 1 or 0
	 */
	ApplicationSettings(final String key, final boolean boolDefault) {
		this.key = key;
		// Booleans are stored as 1 or 0 so they share the numeric field.
		this.numDefault = boolDefault ? 1 : 0;
	}

	/**
	 * Constructor to use for settings that holds a float as a default value.
	 * @param key {@link #key}
	 * @param defaultValue {@link #numDefault}
	 */
	ApplicationSettings(final String key, final float defaultValue) {
		this.key = key;
		this.numDefault = defaultValue;
	}

	/**
	 * Constructor to use for settings that holds an integer as a default value.
	 * @param key {@link #key}
	 * @param defaultValue {@link #numDefault}
	 */
	ApplicationSettings(final String key, final int defaultValue) {
		this.key = key;
		this.numDefault = defaultValue;
	}

	/**
	 * Constructor to use for settings that holds a string as a default value.
	 * @param key {@link #key}
	 * @param strDefault {@link #strDefault}
	 */
	ApplicationSettings(final String key, final String strDefault) {
		this.key = key;
		this.strDefault = strDefault;
	}

	/**
	 * @return {@link #numDefault} as boolean.
	 */
	public boolean getBooleanDefault() {
		// String-valued constants have no numeric default, so this yields false for them.
		return (numDefault != null) && (numDefault.intValue() > 0);
	}

	/**
	 * @return {@link #numDefault} as float
	 */
	public float getFloatDefault() {
		// Returns 0 for constants constructed with a string default.
		return (numDefault == null) ? 0 : numDefault.floatValue();
	}

	/**
	 * @return {@link #numDefault} as int
	 */
	public int getIntegerDefault() {
		return (numDefault == null) ? 0 : numDefault.intValue();
	}

	/**
	 * Getter for {@link #key}.
	 * @return {@link #key}
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @return {@link #strDefault}
	 */
	public String getStringDefault() {
		// This is null for constants constructed with a boolean, int or float default.
		return strDefault;
	}

	/**
	 * Changes the default of the shared enum constant for the whole process, not just for one
	 * caller.
	 */
	public void setStrDefault(final String strDefault) {
		this.strDefault = strDefault;
	}

}
