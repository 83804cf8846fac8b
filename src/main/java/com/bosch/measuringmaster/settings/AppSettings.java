/*
 * Holds the app's user settings, persisting each change through an ISettingsManager and notifying
 * registered listeners, and turns millimetre lengths, areas, temperatures and angles into display
 * strings. The constructor loads every stored value once; after that, most setters update the
 * field, write the value back to the store and call onSettingsChanged, which notifies every
 * listener. Length formatting runs through getFormattedUnitValue and its variants. These convert
 * with Unit.fromMillimeter, then either build feet/inch fraction text through fractionalInches or
 * fall back to one cached NumberFormat from getUnitFormatter. That formatter is created lazily
 * with the locale of the stored language key and is dropped by setLanguageKey, so the next call
 * rebuilds it.
 */
package com.bosch.measuringmaster.settings;

import android.content.Context;
import android.text.format.DateFormat;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.Session;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.utils.UnitsConverter;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppSettings {

    public static final double constObjectAngleMax = 360;
    public static final double constObjectAngleMin = 0;
    public static final double constObjectLengthMax = 10000;
    public static final double constObjectWidthMax = 2000;
    public static final double constObjectLengthMin = 200;
    public static final double constObjectWidthMin = 200;
    public static final double constPlanWidthMM   = 57720.000000;
    public static final double constPlanHeightMM  = 40800.000000;
    public static final double constWallLengthMax = 50000;

    private static final Unit DEFAULT_UNIT = Unit.m;

    public static final int DECIMAL_PLACES_WALL_THICKNESS = 5;
    /**
     * Backing store for every value; each setter writes through it immediately, so the stored
     * state matches the fields after the setter returns.
     */
    private final ISettingsManager settingsMgr;

    private boolean resetBluetooth;
    private boolean saveConnectedDevice;
    private boolean isPicture;

    private String languageKey;
    private String connectedDeviceUuid;
    private String connectedDeviceName;
    private Unit unit;
    private int decimalPlaces;
    private float wallThickness;

    private boolean snapToAngle;
    private boolean measuresForSameParallelWallLength;

    public boolean isPicture() {
        return isPicture;
    }

    public void setPicture(boolean picture) {
        isPicture = picture;
    }

    /**
     * Exposed both as isSwapTemperatureUnit and getTemperatureUnit; both read this same flag.
     */
    private boolean temperatureUnit;
    private boolean showThermoTemperatureLabels;
    private boolean showGtcLabel;
    private boolean showChangeUsageData;
    private boolean exportNotes = false;
    private boolean exportTodos = false;
    private boolean exportAngles = false;
    private boolean exportOnlySelfMeasured = false;
    /**
     * Starts as a copy of showChangeUsageData. After construction only this field changes, through
     * setChangeUsageDatalabel, which persists under the SHOW_CHANGE_USAGE_DATA key.
     */
    private boolean changeUsageDatalabel = false;

    /**
     * Kept free of duplicates and nulls by addOnSettingsChangedListener. Notification order is
     * registration order.
     */
    private final List<OnSettingsChangedListener> onSettingsChangedListeners = new ArrayList<>();

    /**
     * Lazily built from the device default locale and cleared by setLanguageKey, so the next
     * getDecimalSeparator call rebuilds it.
     */
    private DecimalFormatSymbols decimalFormatSymbols;
    /**
     * Single shared formatter returned by every getUnitFormatter call. Callers holding it will see
     * later changes to its fraction digits.
     */
    private NumberFormat unitFormatter;

    public interface OnSettingsChangedListener {
        /**
         * Called when the settings object has been changed.
         *
         * @param appSettings The settings object that holds the changed values
         */
        void onSettingsChanged(AppSettings appSettings);
    }

    public AppSettings(ISettingsManager settingsManager) {
        settingsMgr = settingsManager;
        resetBluetooth = settingsMgr.getBoolean(ApplicationSettings.RESET_BLUETOOTH);
        saveConnectedDevice = settingsManager.getBoolean(ApplicationSettings.SAVE_CONNECTED_DEVICE);
        // When saving is off, any stored device is wiped. setConnectedDevice also fires
        // onSettingsChanged, but the listener list is empty here because field initializers run
        // before this body.
        if (!saveConnectedDevice)
        {
            setConnectedDevice("", "");
        }
        // A pending reset is consumed once: the flag is cleared in the store so the next
        // construction loads the device normally, and the device is wiped regardless of
        // saveConnectedDevice.
        if (resetBluetooth) {
            setResetBluetooth(false);
            setConnectedDevice("", "");
        } else {
            // Only reached without a reset; if the block above cleared the device, these reads
            // return the empty strings just stored.
            connectedDeviceUuid = settingsManager.getString(ApplicationSettings.CONNECTED_DEVICE_UUID);
            connectedDeviceName = settingsManager.getString(ApplicationSettings.CONNECTED_DEVICE_NAME);
        }

        // The default must be set before the read below, so a store with no saved unit yields
        // ftfractin rather than the key's previous default.
        ApplicationSettings.UNIT_KEY.setStrDefault("ftfractin");
        languageKey = settingsMgr.getString(ApplicationSettings.LANGUAGE_KEY);
        unit = Unit.parseName(settingsMgr.getString(ApplicationSettings.UNIT_KEY));
        decimalPlaces = settingsMgr.getInt(ApplicationSettings.DECIMAL_PLACES);

        wallThickness = settingsMgr.getFloat(ApplicationSettings.WALL_THICKNESS);

        snapToAngle = settingsMgr.getBoolean(ApplicationSettings.SNAP_TO_ANGLE);
        measuresForSameParallelWallLength = settingsMgr.getBoolean(ApplicationSettings.MEASURES_FOR_PARALLEL_WALL);
        temperatureUnit = settingsManager.getBoolean(ApplicationSettings.TEMPERATURE_UNIT);
        showThermoTemperatureLabels = settingsManager
                .getBoolean(ApplicationSettings.SHOW_THERMO_TEMPERATURE_LABELS);
        showGtcLabel = settingsManager.getBoolean(ApplicationSettings.SHOW_GTC_LABELS);
        showChangeUsageData = settingsManager.getBoolean(ApplicationSettings.SHOW_CHANGE_USAGE_DATA);
        changeUsageDatalabel = showChangeUsageData;
        exportNotes = settingsManager.getBoolean(ApplicationSettings.NOTES_SELECTED);
        exportTodos = settingsManager.getBoolean(ApplicationSettings.TODOS_SELECTED);
        exportAngles = settingsManager.getBoolean(ApplicationSettings.ANGLES_SELECTED);
        exportOnlySelfMeasured = settingsManager.getBoolean(ApplicationSettings.SELF_MEASURED_SELECTED);


    }

    public static boolean isMetricUnit(Unit u)
    {
        // A null unit falls back to DEFAULT_UNIT (meters), so callers get the metric answer.
        if(null == u)
        {
            return DEFAULT_UNIT.isMetric();
        }
        else
        {
            return u.isMetric();
        }
    }

    /**
     * @param unit can be null; then no unit symbol is appended
     */
    public static String formatThermoMeasurement(float value,
            ThermoMeasurementUnit unit,
            Context context, boolean selectedObject,
            boolean noLabel) {
        StringBuilder stringBuilder = new StringBuilder();

        // Input is taken as Celsius and converted only for FAHRENHEIT; every other unit, and null,
        // formats the value unchanged.
        if (unit != null) {
            switch (unit) {
            case FAHRENHEIT:
                value = UnitsConverter.celsiusToFahrenheit(value);
                break;
            default:
                break;
            }
        }

        // Get selected Language from the session

        if (Session.getSession().getLanguage(context).equalsIgnoreCase(
                context.getResources().getString(R.string.lang_de))) {
            // The German formatter is chosen only when the session language equals the lang_de
            // resource string, ignoring case; every other language uses the English-locale path.
            stringBuilder.append(formatDecimalValuesDE(value, unit, selectedObject));
        } else {
            stringBuilder.append(formatDecialValue(value, unit, selectedObject));
        }
        // The symbol is appended only for a non-null unit and when noLabel is false, separated by
        // one space.
        if (unit != null && noLabel == false) {
            stringBuilder.append(" ");
            stringBuilder.append(unit.getSymbol());
        }
        return stringBuilder.toString();
    }

    public static String formatDecialValue(float value, ThermoMeasurementUnit unit, boolean selectedObject) {
        String result;
        // The English-locale instance fixes the decimal point as '.', so 21.46 with the default
        // unit becomes "21.5". DecimalFormat's default HALF_EVEN rounding applies.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        if (selectedObject) {
            // For a selected object the pattern forces a leading sign: 21.46 gives "+21.5" and
            // -3.26 gives "-3.3". The negative subpattern supplies only the '-' prefix, and this
            // new instance takes its symbols from the default locale.
            decimalFormat = new DecimalFormat("+#,###.#;-#");
        } else {

            // NONE shows up to two decimals, PERCENTAGE none (45.6 gives "46"), and all other
            // units, including null, one. Trailing zeros are dropped because the patterns use '#'.
            if (unit == ThermoMeasurementUnit.NONE) {
                decimalFormat.applyPattern("##.##");
            } else if (unit == ThermoMeasurementUnit.PERCENTAGE) {
                decimalFormat.applyPattern("##");
            } else {
                decimalFormat.applyPattern("##.#");
            }
        }

        result = decimalFormat.format(value);
        return result;
    }

    private static String formatDecimalValuesDE(float value,
            ThermoMeasurementUnit unit,
            boolean selectedObject) {
        // Mirrors formatDecialValue but starts from the German locale, so the non-selected
        // patterns print a decimal comma, e.g. 21.46 gives "21,5".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);

        if (selectedObject) {
            decimalFormat = new DecimalFormat("+#,###.#;-#");
        } else {

            if (unit == ThermoMeasurementUnit.NONE) {
                decimalFormat.applyPattern("##.##");
            } else if (unit == ThermoMeasurementUnit.PERCENTAGE) {
                decimalFormat.applyPattern("##");
            } else {
                decimalFormat.applyPattern("##.#");
            }
        }
        return decimalFormat.format(value);
    }

    private static NumberFormat createUnitFormatter(Locale locale, int decimalPlaces) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // The result drops trailing zeros (minimum 0 fraction digits), has no grouping separators,
        // keeps a leading zero for 0.5, and rounds half up. With 2 places, 2.345 gives "2.35" and
        // 2.50 gives "2.5".
        setDecimalPlaces(format, decimalPlaces);
        format.setGroupingUsed(false);
        format.setMinimumIntegerDigits(1);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private static void setDecimalPlaces(NumberFormat unitFormatter, int decimalPlaces) {
        unitFormatter.setMinimumFractionDigits(0);
        unitFormatter.setMaximumFractionDigits(decimalPlaces);
    }

    /**
     * Add an OnSettingsChangedListener. The added listener will immediately
     * called.
     *
     * @param listener The listener to add
     */
    public void addOnSettingsChangedListener(OnSettingsChangedListener listener) {
        // Null is ignored silently.
        if (listener == null) {
            return;
        }

        // A listener already registered is neither added again nor re-notified.
        if (!onSettingsChangedListeners.contains(listener)) {
            onSettingsChangedListeners.add(listener);
            // The new listener receives the current state at once, so it needs no separate initial
            // read.
            listener.onSettingsChanged(this);
        }
    }

    public String fractionalInches(double length) {
        String result = "";
        String feet = "";

        // Resolution is 1/32. The integer part is printed with the double-prime sign and the rest
        // as a reduced fraction of it.
        int inchDiv = 32;
        int feetDiv = (int) length;
        // Example: 5.5 gives inchNom 16 and remainder 16, so the result is "5″ 1/2" after reducing
        // by gcd 16.
        int inchNom = (int) Math.round((length - feetDiv) * inchDiv);
        int remainder = inchNom % inchDiv;

        // Carry a full 32/32 into the whole inches
        if (remainder == 0) {
            // Rounding can reach 32/32. For instance 5.99 gives inchNom round(31.68) = 32, so one
            // whole is carried and the result is "6″" with no fraction.
            feetDiv += inchNom / inchDiv;
        }

        // Edge-case for 0"
        if (feetDiv == 0) {
            // A zero whole part is printed as "00″". Input 0.01 rounds to inchNom 0 and yields
            // just "00″".
            feet = "00\u2033";
        } else {
            feet = String.format(Locale.US, "%d\u2033", feetDiv);
        }

        result += feet;
        if (remainder != 0) {
            BigInteger inchN = BigInteger.valueOf(inchNom);
            BigInteger inchD = BigInteger.valueOf(inchDiv);
            // The numerator and 32 are reduced by their gcd. For example 24/32 with gcd 8 becomes
            // " 3/4", with the leading space kept.
            int gcdValue = inchN.gcd(inchD).intValue();
            String inches = String.format(Locale.US, " %d/%d", inchNom / gcdValue, inchDiv / gcdValue);
            result += inches;
        }

        return result;
    }

    public String[] fractionalInchesArray(double length) {

        int inchDiv = 32;
        int feetDiv = (int) length;
        int inchNom = (int) Math.round((length - feetDiv) * inchDiv);
        int remainder = inchNom % inchDiv;
        // Same arithmetic as fractionalInches, split apart. Index 0 holds the whole part with its
        // sign mark; index 1 holds the reduced fraction with a leading space, or stays null when
        // the remainder is zero.
        String[] valArray = new String[2];

        // Carry a full 32/32 into the whole inches
        if (remainder == 0) {
            feetDiv += inchNom / inchDiv;
        }

        // Edge-case for 0"
        if (feetDiv == 0) {
            valArray[0] = "00\u2033";
        } else {
            valArray[0] = String.format(Locale.US, "%d\u2033", feetDiv);
        }

        if (remainder != 0) {
            BigInteger inchN = BigInteger.valueOf(inchNom);
            BigInteger inchD = BigInteger.valueOf(inchDiv);
            int gcdValue = inchN.gcd(inchD).intValue();
            valArray[1] = String.format(Locale.US, " %d/%d", inchNom / gcdValue, inchDiv / gcdValue);
        }

        return valArray;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public String getConnectedDeviceUuid() {
        return connectedDeviceUuid;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public char getDecimalSeparator() {
        // This separator follows the device default locale, not the app language from getLocale,
        // so it can differ from what getUnitFormatter prints.
        if (decimalFormatSymbols == null) {
            decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        }

        return decimalFormatSymbols.getDecimalSeparator();
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public Locale getLocale() {
        // The stored language key is mapped through AppLanguageNA. The result becomes the locale
        // of any newly created unit formatter.
        return AppLanguageNA.fromString(getLanguageKey()).getLocale();
    }

    public Unit getUnit() {
        return unit;
    }

    public float getWallThickness() {
        return wallThickness;
    }

    public boolean isSaveConnectedDevice() {
        return saveConnectedDevice;
    }

    public boolean isSnapToAngle() {
        return snapToAngle;
    }

    public boolean isSwapTemperatureUnit() {
        return temperatureUnit;
    }

    public boolean isShowThermoTemperatureLabels() {
        return showThermoTemperatureLabels;
    }

    public boolean isShowGtcLabel() {
        return showGtcLabel;
    }

    public boolean isChangeUsageDatalabel() {
        return changeUsageDatalabel;
    }

    public boolean removeOnSettingsChangedListener(OnSettingsChangedListener listener) {
        return onSettingsChangedListeners.remove(listener);
    }

    public void setConnectedDevice(String uuid, String name) {
        connectedDeviceUuid = uuid;
        connectedDeviceName = name;
        settingsMgr.putString(ApplicationSettings.CONNECTED_DEVICE_UUID, uuid);
        settingsMgr.putString(ApplicationSettings.CONNECTED_DEVICE_NAME, name);

        onSettingsChanged();
    }

    public void setDecimalPlaces(int decimalPlaces) {
        // Equal values are a no-op, so nothing is persisted and no listener fires.
        if (this.decimalPlaces != decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
            // The field is updated first, so getUnitFormatter already applies the new count.
            // Fractional-inch units still force 3 places inside it.
            NumberFormat unitFormatter = getUnitFormatter();
            setDecimalPlaces(unitFormatter, decimalPlaces);

            settingsMgr.putInt(ApplicationSettings.DECIMAL_PLACES, this.decimalPlaces);
            onSettingsChanged();
        }
    }

    public void setLanguageKey(String languageKey) {
        // Clearing both caches makes the next getUnitFormatter and getDecimalSeparator calls
        // rebuild them, so a new language key takes effect for formatting.
        unitFormatter = null;
        decimalFormatSymbols = null;

        this.languageKey = languageKey;

        settingsMgr.putString(ApplicationSettings.LANGUAGE_KEY, languageKey);
        onSettingsChanged();
    }

    public void setResetBluetooth(boolean value) {
        resetBluetooth = value;
        settingsMgr.putBoolean(ApplicationSettings.RESET_BLUETOOTH, value);
        onSettingsChanged();
    }

    public void setSaveConnectedDevice(boolean value) {
        saveConnectedDevice = value;
        settingsMgr.putBoolean(ApplicationSettings.SAVE_CONNECTED_DEVICE, value);
        onSettingsChanged();
    }

    public void setSnapToAngle(boolean value) {
        snapToAngle = value;
        settingsMgr.putBoolean(ApplicationSettings.SNAP_TO_ANGLE, value);
        onSettingsChanged();
    }

    public void setTemperatureUnit(boolean value) {
        temperatureUnit = value;
        settingsMgr.putBoolean(ApplicationSettings.TEMPERATURE_UNIT, value);
        onSettingsChanged();
    }

    public boolean getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setShowThermoTemperatureLabels(boolean value) {
        showThermoTemperatureLabels = value;
        settingsMgr.putBoolean(ApplicationSettings.SHOW_THERMO_TEMPERATURE_LABELS, value);
        onSettingsChanged();
    }

    public void setGtclabel(boolean value) {
        showGtcLabel = value;
        settingsMgr.putBoolean(ApplicationSettings.SHOW_GTC_LABELS, value);
        onSettingsChanged();
    }

    public void setChangeUsageDatalabel(boolean value) {
        changeUsageDatalabel = value;
        settingsMgr.putBoolean(ApplicationSettings.SHOW_CHANGE_USAGE_DATA, value);
        onSettingsChanged();
    }

    public void setUnit(Unit unit) {
        // Persists and notifies only when the unit actually changes. The unit must not be null
        // when it differs, because name() is called on it.
        if (this.unit != unit) {
            this.unit = unit;
            settingsMgr.putString(ApplicationSettings.UNIT_KEY, this.unit.name());
            onSettingsChanged();
        }
    }

    public void setWallThickness(float wallThickness) {
        this.wallThickness = wallThickness;
        settingsMgr.putFloat(ApplicationSettings.WALL_THICKNESS, this.wallThickness);
        onSettingsChanged();
    }

    public boolean useMeasuresForSameParallelWallLength() {
        return measuresForSameParallelWallLength;
    }

    /**
     * @return a format for the current unit. the returned format uses the
     *         decimal places amount of the current settings.
     */
    public NumberFormat getUnitFormatter() {
        return getUnitFormatter(decimalPlaces);
    }

    /**
     * @return a format for the current unit and passed decimal places.
     */
    public NumberFormat getUnitFormatter(int decimalPlaces) {
        return getUnitFormatter(getUnit(), decimalPlaces);
    }

    /**
     * @return a format for values shown in the given unit and passed decimal places.
     */
    private NumberFormat getUnitFormatter(Unit unit, int decimalPlaces) {

        // Fractional-inch units always use 3 decimal places in the numeric fallback, whatever
        // count the caller asked for.
        if (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) {
            decimalPlaces = 3;
        }

        // Created on first use with the current locale. Later calls only retune the maximum
        // fraction digits, so the locale persists until setLanguageKey clears the cache.
        if (unitFormatter == null) {
            unitFormatter = createUnitFormatter(getLocale(), decimalPlaces);
        } else {
            // only update the format if the amount of decimal places has
            // changed
            if (unitFormatter.getMaximumFractionDigits() != decimalPlaces) {
                // The cached instance is shared by all callers. A call with 1 place after one with
                // 3 changes the same object a caller may still hold.
                setDecimalPlaces(unitFormatter, decimalPlaces);
            }
        }
        return unitFormatter;
    }

    private void onSettingsChanged() {
        // Runs synchronously on the calling thread. A listener must not add or remove listeners
        // during the callback, because the list is being iterated.
        for (OnSettingsChangedListener listener : onSettingsChangedListeners) {
            listener.onSettingsChanged(this);
        }
    }

    public static String getFormattedUnitValue(double value, Unit unit, NumberFormat formatter, boolean withUnitString) {
        // The value is converted with unit.fromValue rather than fromMillimeter, and the short
        // name is looked up with a null argument.
        String valueString = formatter.format(unit.fromValue(value));
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append(valueString);
        if (withUnitString) {
            valueBuilder.append(" ");
            valueBuilder.append(unit.getShortName(null));
        }

        return valueBuilder.toString();
    }

    public String getFormattedUnitValue(double val, boolean toMetric, boolean withUnit, boolean isSquared) {
        return getFormattedUnitValue(val, toMetric, withUnit, unit, decimalPlaces, isSquared);
    }

    public String getFormattedUnitValue(double val, boolean toMetric, boolean withUnit, ExportSettings exportSettings) {
        if(exportSettings!=null) return getFormattedUnitValue(val, toMetric, withUnit, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
        else return getFormattedUnitValue(val, toMetric, withUnit, unit, decimalPlaces, false);
    }

    public String getFormattedUnitValueAreaAndVolume(double val, boolean toMetric, boolean withUnit, ExportSettings exportSettings, boolean isSquared) {
        if(exportSettings!=null) return getFormattedUnitAreaAndVolume(val, toMetric, withUnit, exportSettings.getUnit(), exportSettings.getDecimalPlaces(), isSquared? 3 : 2);
        else return getFormattedUnitAreaAndVolume(val, toMetric, withUnit, unit, decimalPlaces, false, isSquared? 3 : 2);
    }
    public String getFormattedUnitThaiwanese(double val, boolean toMetric, boolean withUnit, ExportSettings exportSettings) {
        if(exportSettings!=null) return getFormattedUnit_Taiwanese(val, toMetric, withUnit, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
        else return getFormattedUnit_Taiwanese(val, toMetric, withUnit, unit, decimalPlaces);
    }

    public String getFormattedUnitThaiwaneseAreaAndVolume(double val, boolean toMetric, boolean withUnit, ExportSettings exportSettings) {
        if(exportSettings!=null) return getFormattedUnit_TaiwaneseAreaAndVolume(val, toMetric, withUnit, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
        else return getFormattedUnit_TaiwaneseAreaAndVolume(val, toMetric, withUnit, unit, decimalPlaces);
    }

    public String getFormattedUnitValue(double val, boolean toMetric, boolean withUnit, Unit unit, int decimalPlaces, boolean isSquared) {

        // Input is millimetres, converted for one dimension. When isSquared is set, the result is
        // multiplied once more by the unit factor.
        double convertedVal = unit.fromMillimeter(val, 1);
        if (isSquared) {
            convertedVal = convertedVal * unit.getFactor();
        }
        String valUnit = null;

        // The feet and inch text forms are used only for positive values with toMetric set. Zero,
        // negative values, and toMetric false all use the numeric formatter.
        if (toMetric && convertedVal > 0) {
            // fractin switches to the decimal formatter at 100000 and above, and ftfractin at 1000
            // and above, unless isPicture is set. The picture mode keeps fraction text for any
            // size.
            if ((convertedVal < 100000 || isPicture()) && unit == Unit.fractin) {
                valUnit = fractionalInches(convertedVal);
                // The prime and double-prime marks already carry the unit, so the unit name is
                // suppressed.
                withUnit = false;
            } else if ((convertedVal < 1000 || isPicture()) && unit == Unit.ftfractin) {

                // The whole feet are printed with a prime sign. The fractional foot is then turned
                // into inches as (fraction / ft factor * in factor) and passed to
                // fractionalInches. This branch is only used below 1000 ft unless isPicture is
                // set.
                // Rounded to whole 1/32 inches (384 per foot) first, so that 11 63/64″ carries
                // into the feet instead of showing as 12″.
                convertedVal = Math.round(convertedVal * 384) / 384d;
                // The whole feet come from truncating the rounded value. For example 3.9999 rounds
                // to 1536/384 = 4.0, so the text is "4′" followed by fractionalInches(0), which
                // gives "4′00″".
                String feet = String.format(Locale.US, "%d\u2032", (int) convertedVal);
                withUnit = false;
                valUnit = feet
                        + fractionalInches((convertedVal - (int) convertedVal) / Unit.ft.getFactor() * Unit.in
                                .getFactor());

                if (valUnit.length() == 0) {
                    valUnit += "0\u203200\u2033";
                }
            }
        }

        if (valUnit == null)
        {
            // Reached for metric units, non-positive values, toMetric false, or values past the
            // size limits. The 3-place override for fractional units applies here.
            valUnit = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        }

        if (withUnit)
        {
            // A squared value gets the short name with a superscript 2, e.g. "12.5 m²". Otherwise
            // the plain name is joined with a space.
            if (isSquared) {
                valUnit += String.format(" %s\u00b2", unit.getShortName(null));
            } else {
                valUnit = valUnit + " " + unit.getShortName(null);
            }
        }

        return valUnit;
    }

    public static String getFormattedUnitValue(Locale locale,
            double val,
            Unit unit, int decimalPlaces, boolean withUnit) {
        // Builds a fresh formatter for the given locale on each call, so the shared cache is
        // neither used nor altered.
        return getFormattedUnitValue(val, unit, createUnitFormatter(locale, decimalPlaces), withUnit);
    }

    public String getFormattedUnitValue(double val, boolean toMetric, boolean withUnit) {
        return getFormattedUnitValue(val, toMetric, withUnit, unit, decimalPlaces);
    }

    public String getFormattedUnitValue(double val, boolean toMetric, boolean withUnit, Unit unit, int decimalPlaces) {

        // Same feet and inch branches as the squared variant above, with no squaring and never a
        // superscript suffix.
        double convertedVal = unit.fromMillimeter(val, 1);
        String valUnit = null;

        if (toMetric && convertedVal > 0) {
            if ((convertedVal < 100000 || isPicture()) && unit == Unit.fractin) {
                valUnit = fractionalInches(convertedVal);
                withUnit = false;
            } else if ((convertedVal < 1000 || isPicture()) && unit == Unit.ftfractin) {
                // Rounds to 1/384 of the whole unit before splitting, as in the squared variant,
                // so a near-whole fraction carries into the feet.
                convertedVal = Math.round(convertedVal * 384) / 384d;
                String feet = String.format(Locale.US, "%d\u2032", (int) convertedVal);
                withUnit = false;
                valUnit = feet
                        + fractionalInches((convertedVal - (int) convertedVal) / Unit.ft.getFactor() * Unit.in
                                .getFactor());

                if (valUnit.length() == 0) {
                    valUnit = valUnit + "0\u203200\u2033";
                }
            }
        }

        if (valUnit == null) {
            valUnit = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        }

        if (withUnit) {
            valUnit = valUnit + " " + unit.getShortName(null);
        }

        return valUnit;
    }

    public static double getUnitFactor(Unit u)
    {
        if(null == u)
        {
            return DEFAULT_UNIT.getFactor();
        }
        else
        {
            return u.getFactor();
        }
    }

    public String getFormattedUnitAreaVolume(double val, boolean toMetric,
            boolean withUnit, int exponent, Unit unit, int decimalPlaces) {

        return this.getFormattedUnitAreaVolume(val, toMetric, withUnit, unit, decimalPlaces, exponent);
    }

    public String getFormattedUnitAreaVolume(double val,
            boolean toMetric,
            boolean withUnit,
            Unit unit,
            int decimalPlaces,
            int exponent)

    {
        // The exponent is passed to fromMillimeter, so 2 or 3 converts areas or volumes. toMetric
        // has no effect here, and no fraction text is ever produced.
        double convertedVal = unit.fromMillimeter(val, exponent);
        String result = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        if (withUnit) {
            result = result + " " + unit.getShortName(null);
        }
        return result;
    }

    public String getFormattedUnitAreaAndVolume(double val,
            boolean toMetric,
            boolean withUnit,
            Unit unit,
            int decimalPlaces,
            int exponent)
    {
        // Converts with the given exponent and delegates the numeric formatting and plain unit
        // suffix to formatAreaAndVolumeValue. No superscript is added.
        double convertedVal = unit.fromMillimeter(val, exponent);
        String result = formatAreaAndVolumeValue(decimalPlaces, withUnit, unit, convertedVal);
        return result;
    }

    public String getFormattedUnitAreaAndVolume(double val, boolean toMetric, boolean withUnit, Unit unit, int decimalPlaces, boolean isSquared, int exponent)
    {

        double convertedVal = unit.fromMillimeter(val, exponent);
        if (isSquared)
        {
            // Multiplies by the unit factor once beyond the exponent conversion, and then adds the
            // superscript 2 to the unit name.
            convertedVal = convertedVal * unit.getFactor();
        }
        String result = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        if (withUnit) {
            if (isSquared) {
                result += String.format(" %s\u00b2", unit.getShortName(null));
            } else {
                result = result + " " + unit.getShortName(null);
            }
        }
        return result;
    }

    private String formatAreaAndVolumeValue(int decimalPlaces, boolean withUnit, Unit unit, double convertedVal) {
        String result = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        if (withUnit) {
            result = result + " " + unit.getShortName(null);
        }
        return result;
    }

    public String getFormattedUnit_TaiwaneseAreaAndVolume(double val,
            boolean toMetric,
            boolean withUnit,
            Unit unit,
            int decimalPlaces) {
        // The value is scaled by 0.001 three times, with no unit conversion. For example
        // 2,000,000,000 becomes about 2. The formatter comes from getUnitFormatter(decimalPlaces),
        // so the 3-place rule follows the app's current unit.
        double convertedVal = val * 0.001f * 0.001f * 0.001f;

        String result = getUnitFormatter(decimalPlaces).format(convertedVal);
        if (withUnit)
            result = result + " " + unit.getShortName(null);

        return result;
    }

    public String getFormattedUnit_Taiwanese(double val,
            boolean toMetric,
            boolean withUnit,
            Unit unit,
            int decimalPlaces) {
        // The value is used as given, with no millimetre conversion before the branches. So the
        // 100000 and 1000 limits apply to the raw input.
        double convertedVal = val;
        String valUnit = null;

        if (toMetric && convertedVal > 0) {
            if ((convertedVal < 100000 || isPicture()) && unit == Unit.fractin) {
                valUnit = fractionalInches(convertedVal);
                withUnit = false;
            } else if ((convertedVal < 1000 || isPicture()) && unit == Unit.ftfractin) {
                convertedVal = Math.round(convertedVal * 384) / 384d;
                String feet = String.format(Locale.US, "%d\u2032", (int) convertedVal);
                withUnit = false;
                valUnit = feet
                        + fractionalInches((convertedVal - (int) convertedVal) / Unit.ft.getFactor() * Unit.in
                                .getFactor());

                if (valUnit.length() == 0) {
                    valUnit = valUnit + "0\u203200\u2033";
                }
            }
        }

        if (valUnit == null) {
            valUnit = getUnitFormatter(unit, decimalPlaces).format(convertedVal);
        }

        if (withUnit) {

            valUnit = valUnit + " " + unit.getShortName(null);
        }

        return valUnit;
    }

    public String getFormattedUnitValue(double val, Unit unit, boolean withUnit) {
        // Uses the app's shared formatter, set to the stored decimal places and the app unit,
        // while converting with the unit passed in.
        return getFormattedUnitValue(val, unit, getUnitFormatter(), withUnit);
    }

    /**
     * @param unit : unit type
     * @return String
     * @Description: Format angle for given the unit type
     */
    public static String formatAngle(AngleUnit unit, float angle) {
        StringBuffer angleValue = new StringBuffer();
        // Uses the device default locale, no grouping and exactly one decimal. Degree 12.34 gives
        // "12.3 °" under the default HALF_EVEN rounding. A null unit makes the switch throw.
        NumberFormat angleInstance = NumberFormat.getInstance();
        angleInstance.setGroupingUsed(false);
        angleInstance.setMaximumFractionDigits(1);
        angleInstance.setMinimumFractionDigits(1);
        switch (unit) {
        case Degree:
            angleValue.append(angleInstance.format(angle) + " °");
            break;
        case Percents:
            // Slopes above 99 percent drop the decimal, so large percentages print as whole
            // numbers such as "150 %".
            if (UnitsConverter.degreeToPercent(angle) > 99) {
                angleInstance.setMaximumFractionDigits(0);
                angleInstance.setMinimumFractionDigits(0);
            }
            angleValue.append(angleInstance.format(UnitsConverter.degreeToPercent(angle)) + " %");
            break;
        case InchesPerFoot:
            angleValue.append(angleInstance.format(UnitsConverter.degreeToInchesPerFeet(angle)));
            angleValue.append(" in/ft");
            break;
        case MillimetersPerMeter:
            // mm/m always prints whole numbers.
            angleInstance.setMaximumFractionDigits(0);
            angleInstance.setMinimumFractionDigits(0);
            angleValue.append(angleInstance.format(UnitsConverter.degreeToMillimetersPerMeter(angle)));
            angleValue.append(" mm/m");
            break;
        default:
            // Any other unit gets the raw float text, with no formatting and no suffix.
            angleValue.append(angle);
            break;
        }
        return angleValue.toString();
    }

    public static String formatTimestamp(Context context, Date date) {
        // Date and time follow the device's own display settings and are joined by two spaces.
        return DateFormat.getDateFormat(context).format(date) +"  "+ DateFormat.getTimeFormat(context).format(date);
    }

    public boolean isExportAngles()
    {
        return exportAngles;
    }
    public boolean isExportTodos()
    {
        return exportTodos;
    }
    public boolean isExportNotes()
    {
        return exportNotes;
    }
    public boolean isExportOnlySelfMeasured()
    {
        return exportOnlySelfMeasured;
    }
    public void setExportSettingsChanged(boolean dummy)
    {
        // The argument is ignored. The call only notifies every listener; it persists nothing.
        onSettingsChanged();
    }
}
