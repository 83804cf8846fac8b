/*
 * Holds the PDF export options (which content to include, the measurement unit and the decimal
 * places), a second group of fields prefixed "local", and a title. All of these are persisted as
 * one JSON string under EXPORT_SETTINGS through ISettingsManager. The constructor loads that
 * string with readJSON, and store writes toJSON back. Setters only change memory until store is
 * called. getUnitFormatter lazily builds one cached NumberFormat and re-applies decimalPlaces as
 * its fraction digits on each call.
 */
package com.bosch.measuringmaster.settings;

import android.text.TextUtils;
import android.util.Log;

import com.bosch.measuringmaster.enums.Unit;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportSettings {

    /**
     * These initial values apply when no JSON is stored or a key is missing from it.
     */
    private boolean exportNotes = true;
    private boolean exportPictures = true;
    private boolean exportTodos = true;
    private boolean exportWallsWithObjects = true;
    private boolean exportAreas = true;
    private boolean exportAngles = false;
    private boolean exportOnlySelfMeasured = true;
    private boolean exportUseOwnLogo = false;
    private Unit unit = Unit.cm;
    private int decimalPlaces = 0;
    /**
     * The locale is taken once, when the formatter is created; later calls only adjust its
     * fraction digits.
     */
    private NumberFormat unitFormatter;
    private boolean settingsModified;
    /**
     * Not written by toJSON, so it starts false in every new instance, unlike settingsModified,
     * which is stored.
     */
    private boolean settingsChanged;
    private boolean localSettingsNotes = true;
    private boolean localSettingsTodos = true;
    private boolean localSettingsAngles = true;
    private boolean localSettingsSelfMeasured = true;
    private boolean localSettingsUseOwnLogo = true;
    private Unit localSettingsUnit = Unit.cm;
    /**
     * Stays -1 only when no JSON is stored; otherwise readJSON falls back to decimalPlaces when
     * the key is missing.
     */
    private int localSettingsDecimalPlaces = -1;
    private boolean localExportSettings = false;
    private String titleName = "";
    private final ISettingsManager settingsMgr;

	public ExportSettings(final ISettingsManager settingsMgr) {
        this.settingsMgr = settingsMgr;
        // A null or empty stored string leaves every field at its initial value.
        readJSON(settingsMgr.getString(ApplicationSettings.EXPORT_SETTINGS));
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	public Unit getUnit() {
		return unit;
	}
	public NumberFormat getUnitFormatter() {
		return getUnitFormatter(decimalPlaces);
	}

	/**
	 * Example: the cached formatter has a maximum of 0 digits and decimalPlaces is 2; the else
	 * branch raises the maximum to 2, so 1.25 prints "1.25" and 3.0 prints "3".
	 */
	private NumberFormat getUnitFormatter(final int fractionDigits) {
		if (unitFormatter == null) {
			unitFormatter = createUnitFormatter(new AppSettings(settingsMgr).getLocale(), fractionDigits);
		} else if (unitFormatter.getMaximumFractionDigits() != fractionDigits) {
			setDecimalPlaces(unitFormatter, fractionDigits);
		}
		return unitFormatter;
	}

	private static NumberFormat createUnitFormatter(final Locale locale, final int fractionDigits) {
		// Locale sets the separator: 1234.5 prints "1234.5" in English and "1234,5" in German.
		final NumberFormat unitFormatter = NumberFormat.getNumberInstance(locale);
		setDecimalPlaces(unitFormatter, fractionDigits);
		// Grouping is off, so 1234.5 never becomes "1,234.5"; at least one integer digit gives
		// "0.5" rather than ".5".
		unitFormatter.setGroupingUsed(false);
		unitFormatter.setMinimumIntegerDigits(1);
		// HALF_UP rounds 2.5 with 0 digits to "3", where NumberFormat's default HALF_EVEN would
		// give "2".
		unitFormatter.setRoundingMode(RoundingMode.HALF_UP);
		return unitFormatter;
	}

    public boolean isExportAngles() {
        return exportAngles;
    }

    public boolean isExportAreas() {
        return exportAreas;
    }

    public boolean isExportNotes() {
        return exportNotes;
    }

    public boolean isExportOnlySelfMeasured() {
        return exportOnlySelfMeasured;
    }

    public boolean isExportPictures() {
        return exportPictures;
    }

    public boolean isExportUseOwnLogo() {
        return exportUseOwnLogo;
    }

    public boolean isExportWallsWithObjects() {
        return exportWallsWithObjects;
    }
    public boolean isExportTodos() {
        return exportTodos;
    }

    public boolean isSettingsModified() {
        return settingsModified;
    }
    public void setSettingsModified(final boolean modified) {
    	settingsModified = modified;
    }

    public boolean isSettingsChanged() {
        return settingsChanged;
    }
    public void setSettingsChanged(final boolean changed) {
    	settingsChanged = changed;
    }

	/**
	 * Only the field changes; the cached formatter picks up the new value on the next
	 * getUnitFormatter call.
	 */
	public void setDecimalPlaces(final int decimalPlaces) {
		if (this.decimalPlaces != decimalPlaces) {
			this.decimalPlaces = decimalPlaces;
		}
	}

	private static void setDecimalPlaces(final NumberFormat unitFormatter, final int maximumFractionDigits) {
		// A minimum of zero fraction digits drops trailing zeros: with a maximum of 2, 1.50 prints
		// "1.5".
		unitFormatter.setMinimumFractionDigits(0);
		unitFormatter.setMaximumFractionDigits(maximumFractionDigits);
	}
	public void setExportAngles(boolean exportAngles) {
		this.exportAngles = exportAngles;
	}
    public void setExportUseOwnLogo(boolean exportUseOwnLogo) {
        this.exportUseOwnLogo = exportUseOwnLogo;
    }

	public void setExportAreas(boolean exportAreas) {
		this.exportAreas = exportAreas;
	}

    public void setExportNotes(boolean exportNotes) {
        this.exportNotes = exportNotes;
    }
    public void setExportOnlySelfMeasured(boolean exportOnlySelfMeasured) {
        this.exportOnlySelfMeasured = exportOnlySelfMeasured;
    }

    public void setExportPictures(boolean exportPictures) {
        this.exportPictures = exportPictures;
    }
    public void setExportTodos(boolean exportTodos) {
        this.exportTodos = exportTodos;
    }
    public void setExportWallsWithObjects(boolean exportWallsWithObjects) {
        this.exportWallsWithObjects = exportWallsWithObjects;
    }

    /**
     * Like the other setters, this is kept only in memory until store is called.
     */
    public void setUnit(final Unit unit) {
		if (this.unit != unit) {
			this.unit = unit;
		}
	}

    public boolean isLocalSettingsNotes() {
        return localSettingsNotes;
    }

    public void setLocalSettingsNotes(final boolean localSettingsNotes) {
        this.localSettingsNotes = localSettingsNotes;
    }

    public boolean isLocalSettingsTodos() {
        return localSettingsTodos;
    }

    public void setLocalSettingsTodos(final boolean localSettingsTodos) {
        this.localSettingsTodos = localSettingsTodos;
    }

    public boolean isLocalSettingsAngles() {
        return localSettingsAngles;
    }

    public void setLocalSettingsAngles(final boolean localSettingsAngles) {
        this.localSettingsAngles = localSettingsAngles;
    }

    public boolean isLocalSettingsSelfMeasured() {
        return localSettingsSelfMeasured;
    }

    public void setLocalSettingsSelfMeasured(final boolean localSettingsSelfMeasured) {
        this.localSettingsSelfMeasured = localSettingsSelfMeasured;
    }
    
    public Unit getLocalSettingsUnit() {
        return localSettingsUnit;
    }

    public void setLocalSettingsUnit(final Unit localSettingsUnit) {
        this.localSettingsUnit = localSettingsUnit;
    }
    
    public int getLocalSettingsDecimalPlaces() {
        return localSettingsDecimalPlaces;
    }

    public void setLocalSettingsDecimalPlaces(final int localSettingsDecimalPlaces) {
        this.localSettingsDecimalPlaces = localSettingsDecimalPlaces;
    }
    
    public boolean isLocalExportSettings() {
        return localExportSettings;
    }

    public void setLocalExportSettings(final boolean localExportSettings) {
        this.localExportSettings = localExportSettings;
    }

    public boolean isLocalSettingsUseOwnLogo() {
        return localSettingsUseOwnLogo;
    }

    public void setLocalSettingsUseOwnLogo(final boolean localSettingsUseOwnLogo) {
        this.localSettingsUseOwnLogo = localSettingsUseOwnLogo;
    }
    public String getTitleName() {
        return titleName;
    }
    public void setTitleName(final String titleName) {
        this.titleName = titleName;
    }

    /**
     * Must be called after changing settings, or the changes are lost when a new instance reads
     * the stored JSON.
     */
    public void store(){
        final String json = toJSON();
        settingsMgr.putString(ApplicationSettings.EXPORT_SETTINGS, json);
    }

    private void readJSON(final String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                // The constructor throws on malformed JSON, so every field then keeps its initial
                // value; the opt calls below do not throw.
                JSONObject jObj = new JSONObject(json);

                // Each opt call passes the current field as its fallback, so a missing key, or a
                // value that cannot be read as that type, leaves the field unchanged.
                exportAngles = jObj.optBoolean("exportAngles", exportAngles);
                exportAreas = jObj.optBoolean("exportAreas", exportAreas);
                exportNotes = jObj.optBoolean("exportNotes", exportNotes);
                exportOnlySelfMeasured = jObj.optBoolean("exportOnlySelfMeasured", exportOnlySelfMeasured);
                exportPictures = jObj.optBoolean("exportPictures", exportPictures);
                exportTodos = jObj.optBoolean("exportTodos", exportTodos);
                exportWallsWithObjects = jObj.optBoolean("exportWallsWithObjects", exportWallsWithObjects);
                exportUseOwnLogo = jObj.optBoolean("exportUseOwnLogo", exportUseOwnLogo);
                settingsModified = jObj.optBoolean("settingsModified", settingsModified);
                final String unitStr = ApplicationSettings.UNIT_KEY.getKey();
                // Units are stored by enum name under the same key the app settings use for the
                // unit.
                unit = Unit.parseName(jObj.optString(unitStr, unit.name()));
                final String decimalStr = ApplicationSettings.DECIMAL_PLACES.getKey();
                decimalPlaces = jObj.optInt(decimalStr, decimalPlaces);
                
                localSettingsNotes = jObj.optBoolean("localSettingsNotes", localSettingsNotes);
                localSettingsTodos = jObj.optBoolean("localSettingsTodos", localSettingsTodos);
                localSettingsAngles = jObj.optBoolean("localSettingsAngles", localSettingsAngles);
                localSettingsSelfMeasured = jObj.optBoolean("localSettingsSelfMeasured", localSettingsSelfMeasured);
                localExportSettings = jObj.optBoolean("localExportSettings", localExportSettings);
                // The global values are read first because the local fallbacks use them. Example:
                // JSON with "decimalPlaces":2 and no local keys gives localSettingsDecimalPlaces
                // 2, the unit read above, and exportUseOwnLogo for the logo flag.
                localSettingsUseOwnLogo = jObj.optBoolean("localSettingsUseOwnLogo", exportUseOwnLogo);
                final String localUnitStr = ApplicationSettings.LOCAL_UNIT_KEY.getKey();
                localSettingsUnit = Unit.parseName(jObj.optString(localUnitStr,  unit.name()));
                final String localDecimalStr = ApplicationSettings.LOCAL_DECIMAL_PLACES.getKey();
                localSettingsDecimalPlaces = jObj.optInt(localDecimalStr, decimalPlaces);
                // With no fallback given, a missing title becomes the empty string.
                titleName = jObj.optString("title_name");
            } catch (JSONException e) {
                Log.e("ExportSettings ", "JSONException ", e);
            }
        }
    }

	/**
	 * Uses the same keys that readJSON reads, so store followed by a new instance round-trips
	 * every persisted field.
	 */
	private String toJSON() {
		final JSONObject json = new JSONObject();
		try {
			json.put("exportAngles", exportAngles);
            json.put("exportAreas", exportAreas);
            json.put("exportNotes", exportNotes);
            json.put("exportOnlySelfMeasured", exportOnlySelfMeasured);
            json.put("exportPictures", exportPictures);
            json.put("exportTodos", exportTodos);
            json.put("exportWallsWithObjects", exportWallsWithObjects);
            json.put("exportUseOwnLogo", exportUseOwnLogo);
            json.put("settingsModified", settingsModified);
            // A null unit is written as cm so that readJSON always finds a unit.
            json.put(ApplicationSettings.UNIT_KEY.getKey(), unit != null ? unit.name() : Unit.cm);
            json.put(ApplicationSettings.DECIMAL_PLACES.getKey(), decimalPlaces);
            
            json.put("localSettingsNotes", localSettingsNotes);
            json.put("localSettingsTodos", localSettingsTodos);
            json.put("localSettingsAngles", localSettingsAngles);
            json.put("localSettingsSelfMeasured", localSettingsSelfMeasured);
            json.put("localExportSettings", localExportSettings);
            json.put("title_name",titleName);
            json.put("localSettingsUseOwnLogo",localSettingsUseOwnLogo);
            json.put(ApplicationSettings.LOCAL_UNIT_KEY.getKey(), localSettingsUnit != null ? localSettingsUnit.name() : Unit.cm);
            json.put(ApplicationSettings.LOCAL_DECIMAL_PLACES.getKey(), localSettingsDecimalPlaces);

		} catch (JSONException e) {
			Log.e("ExportSettings ", "JSONException ", e);
		}
		// On an exception, whatever keys were added before it are still returned.
		return json.toString();
	}
}
