/*
 * Shows and edits the app settings: language, measurement unit, decimal places, wall thickness and
 * several switches. onCreate binds the views and adapters, then restore() copies values from
 * AppSettings into them. The save button calls store(), which writes them back and restarts the
 * activity when the language changed. Wall thickness is handled in millimetres and converted for
 * display in the selected unit; three fields cache the last rendered value so an unedited field is
 * not re-parsed. Without storage permission, onCreate restarts the activity and skips all setup,
 * and the instance-state hooks do nothing.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.enums.AppLanguage;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ApplicationSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MeasurementUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AbstractBaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Bounds in millimetres; getWallThicknessInMilimeter clamps any entered value into 10..1000
     * and rewrites the field when it does.
     */
    public final int WALL_THICKNESS_MAX_MM = 1000;
    public final int WALL_THICKNESS_MIN_MM = 10;

    private AppSettings appSettings;
    private AppLanguage originalLanguage;
    /**
     * Language read from settings in restore(); store() compares the spinner selection with it to
     * decide whether a locale change and restart are needed.
     */
    private AppLanguageNA originalLanguagena;
    /**
     * Cache of the last value written into the edit field, in millimetres, as set by
     * setWallThicknessForUnit.
     */
    private float wallThickness;
    /**
     * Exact text last written into the field; if the field still holds it, the user has not edited
     * it and wallThickness is reused as is.
     */
    private String wallThicknessStr;
    /**
     * Unit the field's text was rendered in; it is the unit used to convert typed text back to
     * millimetres, which may differ from the spinner's current unit.
     */
    private Unit wallThicknessUnit;
    private TextView unitHint;
    private View unitSpacer;
    private EditText editWallThickness;
    private ArrayAdapter<Unit> unitsAdapter;
    private final List<AppLanguage> languages = new ArrayList<>();
    /**
     * Filled and sorted in onCreate; the language spinner's adapter wraps this same list, so a
     * spinner position is an index into it.
     */
    private final List<AppLanguageNA> languagesna = new ArrayList<>();
    private Switch switchTemperatureUnit;
    private TableRow tableRowGtc;
    private TableRow tableRowTemperature;
    private Switch switchShowThermoTemperatureLabels;
    private Switch switchSaveThermalImagesLabel;
    private TableRow tblRowShowTempLabl;
    ExportSettings exportSettings;
    private Spinner spinnerLanguage;
    private Spinner spinnerMeaurementUnit;
    private Spinner spinnerDecimals;
    private Switch switchSnapToAngle;
    private Switch switchChangeUsageDataLabel;

    protected static final String KEY_TITLE = "title";
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to keep unsaved spinner
     * choices across recreation.
     */
    protected static final String KEY_SELECTED_LANGUAGE_SETTINGS = "languageSettings";
    protected static final String KEY_MEASUEREMENT_UNIT_SETTINGS = "measurementUnitSettings";
    protected static final String KEY_DECIMAL_DIGITS_SETTINGS = "decimalDigitsSettings";

    RelativeLayout exportGlobalButton;

    /**
     * ****************************************************************************************
     * Public Constructor
     * ****************************************************************************************
     */
    public SettingsActivity() {
        super();
    }

    /**
     * ****************************************************************************************
     * Public Methods
     * ****************************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the permission missing, nothing below runs, so every view field stays null; later
        // callbacks that touch views repeat this check.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(SettingsActivity.this);
        } else {
            setContentView(R.layout.activity_dialog_settings);

            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(15);

            // Shared settings object that restore() reads from and store() writes to; both skip
            // all work when it is null.
            appSettings = MeasuringMasterApp.getSettingsManager(SettingsActivity.this).getAppSettings();

            spinnerLanguage = (Spinner) findViewById(R.id.spinner_language);
            spinnerLanguage.setOnItemSelectedListener(this);
            spinnerLanguage.setOnTouchListener(this);        // to close keyBoard

            spinnerMeaurementUnit = (Spinner) findViewById(R.id.spinner_unit);
            spinnerMeaurementUnit.setOnItemSelectedListener(this);
            spinnerMeaurementUnit.setOnTouchListener(this);    // to close keyBoard

            spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
            spinnerDecimals.setOnItemSelectedListener(this);
            spinnerDecimals.setOnTouchListener(this);        // to close keyBoard

            // Decimals spinner is disabled for the two fractional-inch units; onItemSelected
            // applies the same rule whenever the unit changes.
            if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
                spinnerDecimals.setEnabled(false);
            } else {
                spinnerDecimals.setEnabled(true);
            }

            editWallThickness = (EditText) findViewById(R.id.edittext_wall_thickness);
            editWallThickness.addTextChangedListener(this);

            unitSpacer = findViewById(R.id.spacer_wall_thickness);
            unitHint = (TextView) findViewById(R.id.hint_wall_thickness);

            switchSnapToAngle = (Switch) findViewById(R.id.switch_angle);
            switchSnapToAngle.setOnClickListener(this);
            switchSnapToAngle.setOnCheckedChangeListener(this);

            // Hides the keyboard when the wall thickness field loses focus; onClick clears that
            // focus first, so tapping any handled view triggers this.
            editWallThickness.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (view.getId() == R.id.edittext_wall_thickness && !b) {
                                closeKeyboard(view);
                            }
                        }
                    }
            );

            switchTemperatureUnit = (Switch) findViewById(R.id.switch_temperature_unit);
            // The checked state shows MeasurementUnits.getUnit(1), the unchecked state getUnit(0);
            // the checked state is what store() saves as the temperature unit setting.
            switchTemperatureUnit.setTextOn(MeasurementUnits.getUnit(1));
            switchTemperatureUnit.setTextOff(MeasurementUnits.getUnit(0));
            switchTemperatureUnit.setOnClickListener(this);
            switchTemperatureUnit.setOnCheckedChangeListener(this);

            switchShowThermoTemperatureLabels = (Switch) findViewById(R.id.show_temperature_lable_switch);
            switchShowThermoTemperatureLabels.setOnClickListener(this);
            switchShowThermoTemperatureLabels.setOnCheckedChangeListener(this);

            switchSaveThermalImagesLabel = (Switch) findViewById(R.id.switch_gtc);
            switchSaveThermalImagesLabel.setOnClickListener(this);
            switchSaveThermalImagesLabel.setOnCheckedChangeListener(this);

            switchChangeUsageDataLabel = (Switch) findViewById(R.id.switch_change_usage_data);
            switchChangeUsageDataLabel.setOnClickListener(this);
            switchChangeUsageDataLabel.setOnCheckedChangeListener(this);

            findViewById(R.id.settings_button_save).setOnClickListener(this);

            tableRowTemperature = (TableRow) findViewById(R.id.temperature_row);
            tblRowShowTempLabl = (TableRow) findViewById(R.id.tblRowShowLabels);
            tableRowGtc = (TableRow) findViewById(R.id.gtc_row);

            // The temperature, label and GTC rows start hidden, and no code in this class makes
            // them visible again.
            tableRowTemperature.setVisibility(View.GONE);
            tblRowShowTempLabl.setVisibility(View.GONE);
            tableRowGtc.setVisibility(View.GONE);

            for (AppLanguageNA l : AppLanguageNA.values()) {
                // Each language entry is given this context and the current settings locale before
                // it is listed.
                languagesna.add(l.setContext(SettingsActivity.this, appSettings.getLocale()));
            }
            Collections.sort(languagesna);

            // Export Global Settings Button
            exportGlobalButton = (RelativeLayout) this.findViewById(R.id.export_global_settings_layout);
            exportGlobalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, ExportGlobalSettingsActivity.class);
                    intent.putExtra("com.bosch.measuringmaster.ui.activity.EXPORT_ACTIVITY", false);
                    startActivity(intent);
                }
            });


            // Wraps languagesna directly, so later lookups via languagesna.indexOf give valid
            // spinner positions.
            ArrayAdapter<AppLanguageNA> languageNAAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item_modified, languagesna);
            languageNAAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerLanguage.setAdapter(languageNAAdapter);

            String locLangua = Locale.getDefault().getLanguage();
            String languageCode = getResources().getString(R.string.lang_ja);
            if (locLangua.equals(languageCode)) {
                tableRowTemperature.setVisibility(View.GONE);
            }

            List<Unit> measurements = new ArrayList<>();
            // Units list for the unit spinner; restore(), getUnit() and onRestoreInstanceState
            // look up positions through this adapter.
            measurements.addAll(Arrays.asList(Unit.values(SettingsActivity.this)));

            unitsAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item_modified, measurements);
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMeaurementUnit.setAdapter(unitsAdapter);

            // Must run after both adapters are set, because it selects items by their adapter
            // positions.
            restore();
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; shared by the focus, touch
     * and checked-change listeners.
     */
    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Order matters on a unit change: the thickness is read in millimetres first, while
        // wallThicknessUnit still names the old unit, and only then re-rendered in the new unit,
        // which updates that field.
        if (parent == spinnerMeaurementUnit) {

            float wallThicknessInMilimeter = getWallThicknessInMilimeter();
            Unit unit = unitsAdapter.getItem(pos);

            if (unit != null && (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin))) {
                spinnerDecimals.setEnabled(false);
            }else {
                spinnerDecimals.setEnabled(true);
            }

            setWallThicknessForUnit(wallThicknessInMilimeter, unit);

            // Keeps the user's decimal choice where possible, e.g. position 4 with a new unit
            // allowing at most 2 becomes 2.
            int decimalPlacesOld = spinnerDecimals.getSelectedItemPosition();
            int decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlacesOld);
            // The adapter is rebuilt because its item count, max + 1, depends on the unit.
            spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decimalPlaces);

        } else if (parent == spinnerDecimals) {
            // re-render the edit view
            setWallThicknessForUnit(getWallThicknessInMilimeter(), getUnit());
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no unit selected, the hint falls back to millimetres.
        setWallThicknessUnitHint(Unit.mm);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every edit and also after setText in setWallThicknessForUnit, so the spacer
        // mirror and unit hint always follow the field's text.
        setWallThicknessUnitHint(getUnit());
    }

    @Override
    public void onClick(View view) {
        // Clearing focus first lets the focus listener hide the keyboard before any action runs.
        editWallThickness.clearFocus();

        switch (view.getId()) {
            case R.id.settings_button_save: {
                store();
                break;
            }
        }
    }

    /**
     * ****************************************************************************************
     * Private Methods
     * ****************************************************************************************
     */
    private Unit getUnit() {

        // A position of -1 means no selection; the unit then falls back to the default stored
        // under ApplicationSettings.UNIT_KEY.
        int pos = spinnerMeaurementUnit.getSelectedItemPosition();
        if (pos >= 0) {
            return unitsAdapter.getItem(pos);
        }
        return Unit.parseName(ApplicationSettings.UNIT_KEY.getStringDefault());
    }

    private void restore() {

        if (appSettings != null) {

            // The saved language is selected only when it parses and is found in languagesna;
            // otherwise the spinner keeps its current position.
            originalLanguagena = AppLanguageNA.fromString(appSettings.getLanguageKey());

            if (originalLanguagena != null) {
                int index = languagesna.indexOf(originalLanguagena);
                if (index > -1) {
                    spinnerLanguage.setSelection(index);
                }
            }
            // restore value from settings
            Unit unit = appSettings.getUnit();

            if (unit != null) {
                int indexUnit = unitsAdapter.getPosition(unit);
                if (indexUnit > -1) {
                    spinnerMeaurementUnit.setSelection(indexUnit);
                }
            }
            // restore wall thickness
            setWallThicknessForUnit(appSettings.getWallThickness(), unit);

            // set max decimal places based on selected unit
            int decimalPlacesOld = appSettings.getDecimalPlaces();
            // Caps the saved decimal count to what the unit supports, e.g. a saved 3 with a unit
            // maximum of 2 selects position 2.
            int decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlacesOld);
            spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decimalPlaces);

            // Setting the switches fires onCheckedChanged, which only hides the keyboard, so
            // restoring them has no other side effect.
            switchSnapToAngle.setChecked(appSettings.isSnapToAngle());
            switchTemperatureUnit.setChecked(appSettings.isSwapTemperatureUnit());
            switchShowThermoTemperatureLabels.setChecked(appSettings.isShowThermoTemperatureLabels());
            switchSaveThermalImagesLabel.setChecked(appSettings.isShowGtcLabel());
            switchChangeUsageDataLabel.setChecked(appSettings.isChangeUsageDatalabel());
        }
    }

    private int getDecimalPlaces() {
        // The decimals adapter lists "0" up to the maximum in order, so the selected position
        // equals the number of decimal places.
        return spinnerDecimals.getSelectedItemPosition();
    }

    private float getWallThicknessInMilimeter() {

        // Compares the field with the last rendered text: if they match, the cached millimetre
        // value is returned without conversion.
        String s = editWallThickness.getText().toString();
        float wallThickness = this.wallThickness;

        // if changed, calculate
        if (!s.equals(wallThicknessStr)) {
            // wallThicknessUnit is null only before the first render; otherwise the text is
            // converted with the unit it was shown in, not the spinner's current unit.
            Unit textUnit = wallThicknessUnit != null ? wallThicknessUnit : getUnit();
            // Typed text is parsed by JsonUtils.getFloat and divided by the unit's factor to get
            // millimetres, e.g. with factor F a typed 250 gives 250 / F mm.
            wallThickness = (float) (JsonUtils.getFloat(s) / AppSettings.getUnitFactor(textUnit));
        }

        // check range
        if (wallThickness > WALL_THICKNESS_MAX_MM || wallThickness < WALL_THICKNESS_MIN_MM) {
            // Clamps into range, e.g. 5 becomes 10 and 2000 becomes 1000.
            wallThickness = Math.max(WALL_THICKNESS_MIN_MM, Math.min(wallThickness, WALL_THICKNESS_MAX_MM));
            // Rewrites the field with the clamped value in the current unit, which also refreshes
            // the cache so the next read sees unedited text.
            setWallThicknessForUnit(wallThickness,getUnit());
        }

        return wallThickness;
    }

    /**
     * Builds the entries "0" through maxDecimalPlaces; a maximum of 3 gives four items, a maximum
     * of 0 gives only "0".
     */
    private SpinnerAdapter getDecimalsAdapter(int maxDecimalPlaces) {

        List<String> adapterItems = new ArrayList<>();
        for (int i = 0; i <= maxDecimalPlaces; i++) {
            adapterItems.add(String.valueOf(i));
        }
        ArrayAdapter<String> decimalsAdapter = new ArrayAdapter<>(SettingsActivity.this, R.layout.simple_spinner_item_modified, adapterItems);
        decimalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return decimalsAdapter;
    }


    /**
     * Single place that writes the field; it records value, unit and text together so
     * getWallThicknessInMilimeter can tell unedited text from typed text.
     */
    private void setWallThicknessForUnit(float value, Unit unit) {

        // store for next conversion
        this.wallThickness = value;
        this.wallThicknessUnit = unit;

        wallThicknessStr = AppSettings.getFormattedUnitValue(
                Locale.getDefault(), value, unit, 5, false
        );

        // setText triggers afterTextChanged on the TextWatcher, which refreshes the hint as well.
        editWallThickness.setText(wallThicknessStr);

        setWallThicknessUnitHint(unit);
    }

    private void setWallThicknessUnitHint(Unit unit) {

        // The spacer repeats the field's current text after two spaces, and the hint shows the
        // enum name of the unit.
        unitHint.setVisibility(View.VISIBLE);
        ((TextView) unitSpacer).setText("  " + editWallThickness.getText());
        unitHint.setText(unit.name());
    }

    /**
     * Writes every setting from the UI into AppSettings, then either restarts for a language
     * change or finishes. The export settings step at the end runs even when appSettings is null.
     */
    public void store() {

        if (appSettings != null) {

            // Stored as a spinner position, which equals the decimal count.
            appSettings.setDecimalPlaces(getDecimalPlaces());
            Unit unitSelected = (Unit) spinnerMeaurementUnit.getSelectedItem();
            // The unit is kept unchanged when nothing is selected.
            if(unitSelected != null)
            {
                appSettings.setUnit(unitSelected);
            }
            // Read after the unit is saved, but the conversion uses the unit of the displayed
            // text, so the order does not change the result.
            appSettings.setWallThickness(getWallThicknessInMilimeter());
            appSettings.setSnapToAngle(switchSnapToAngle.isChecked());
            appSettings.setTemperatureUnit(switchTemperatureUnit.isChecked());
            appSettings.setShowThermoTemperatureLabels(switchShowThermoTemperatureLabels.isChecked());
            appSettings.setGtclabel(switchSaveThermalImagesLabel.isChecked());
            appSettings.setChangeUsageDatalabel(switchChangeUsageDataLabel.isChecked());

            AppLanguageNA selectedLanguage;
            // Both branches pick the language at the selected position; the last position is read
            // from the list directly.
            if (spinnerLanguage.getSelectedItemPosition() == languagesna.size() - 1)
                selectedLanguage = languagesna.get(languagesna.size() - 1);
            else
                selectedLanguage = (AppLanguageNA) spinnerLanguage.getSelectedItem();
            String str = selectedLanguage.name();

            if (str != null) {
                appSettings.setLanguageKey(str);
            } else {
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            }

            // Only a changed language registers the device manager with a context using the new
            // locale and restarts this screen; otherwise the activity just closes.
            if (!spinnerLanguage.getSelectedItem().equals(originalLanguagena)) {
                IBTDeviceManager deviceManager = MeasuringMasterApp.getBTDeviceManager(this);

                if (deviceManager != null) {
                    deviceManager.register(updateBaseContextLocale(getApplicationContext(), appSettings.getLanguageKey()));
                }

                restartActivity(SettingsActivity.this);
                finish();
            } else {
                finish();
            }
        }

        // Clears the export title and stores the export settings on each save.
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            exportSettings.setTitleName("");
            exportSettings.store();
        }
    }

    /**
     * Sets the process-wide default Locale, then returns a context whose resources use the new
     * locale, with the method chosen by API level. Expects a language key that
     * AppLanguageNA.fromString recognises.
     */
    private Context updateBaseContextLocale(Context context, String language) {

        Locale newLocale = AppLanguageNA.fromString(language).getLocale();
        Locale.setDefault(newLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, newLocale);
        }

        return updateResourcesLocaleLegacy(context, newLocale);
    }

    /**
     * From API 24 on, createConfigurationContext returns a new context with the changed
     * configuration.
     */
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Before API 24, the locale is set on the existing resources' configuration in place, and the
     * same context is returned.
     */
    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private ExportSettings getExportSettings() {

        // Loaded once from the settings manager on first use and reused afterwards.
        if (exportSettings == null) {
            exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Without permission the views were never bound in onCreate, so nothing is saved.
        if (!DeviceUtils.checkStoragePermission(this)) {
            // do nothing
        } else {

            if (spinnerLanguage != null) {
                // Saves the current, possibly unsaved, selections: language by name, unit by its
                // string form, decimals by position.
                savedInstanceState.putString(KEY_SELECTED_LANGUAGE_SETTINGS, ((AppLanguageNA) spinnerLanguage.getSelectedItem()).name());
            }

            if (spinnerMeaurementUnit != null) {
                savedInstanceState.putString(KEY_MEASUEREMENT_UNIT_SETTINGS, spinnerMeaurementUnit.getSelectedItem().toString());
            }

            if (spinnerDecimals != null) {
                savedInstanceState.putInt(KEY_DECIMAL_DIGITS_SETTINGS, spinnerDecimals.getSelectedItemPosition());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (!DeviceUtils.checkStoragePermission(this)) {
            // do nothing
        } else {

            // Reloads the stored settings first, so the saved selections below can override them
            // with the choices made before recreation.
            restore();

            if (savedInstanceState != null) {

                String lang = null;
                if (savedInstanceState.getString(KEY_SELECTED_LANGUAGE_SETTINGS) != null) {
                    lang = savedInstanceState.getString(KEY_SELECTED_LANGUAGE_SETTINGS);
                    // the saved value is the language name, the list holds the enum values
                    int ind = (lang != null) ? languagesna.indexOf(AppLanguageNA.fromString(lang)) : -1;
                    if (ind > -1) {
                        spinnerLanguage.setSelection(ind);
                    }
                }

                if (savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS) != null) {
                    // The unit is restored by parsing the saved string with Unit.parseName; it is
                    // selected only if the adapter contains the result.
                    int indexUnit = unitsAdapter.getPosition(Unit.parseName(savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS)));
                    if (indexUnit > -1) {
                        spinnerMeaurementUnit.setSelection(indexUnit);
                    }
                }

                // Bundle.getInt returns 0 for a missing key, so in that case position 0 is
                // selected.
                if (savedInstanceState.getInt(KEY_DECIMAL_DIGITS_SETTINGS) > -1) {
                    spinnerDecimals.setSelection(savedInstanceState.getInt(KEY_DECIMAL_DIGITS_SETTINGS));
                }
            }
        }
    }

    @Override
    public void onActionBarItemClick(View view) {

        // Closing via the action bar finishes without calling store(), so unsaved changes are
        // dropped.
        switch (view.getId()) {
            case R.id.icon_nav_close: {
                closeSoftKeyboard();
                finish();
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false lets the spinner still handle the touch and open its dropdown after the
        // keyboard is hidden.
        switch (view.getId()) {
            case R.id.spinner_decimal:
            case R.id.spinner_language:
            case R.id.spinner_unit:
                closeKeyboard(view);
                break;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Toggling any of the five switches hides the keyboard; the new values are read only when
        // store() runs.
        switch (compoundButton.getId()) {
            case R.id.switch_angle:
            case R.id.switch_temperature_unit:
            case R.id.switch_gtc:
            case R.id.show_temperature_lable_switch:
            case R.id.switch_change_usage_data:
                closeKeyboard(compoundButton);
                break;
        }
    }
}
