/*
 * Shows the thermal readings of the selected cross hair in a popover: one large headline value,
 * six small values with their icons, a mode label and a warning icon. Both setSelectedCrossHair
 * and onCreate feed setMeasurementValues. That method formats every reading in the temperature
 * unit chosen in appSettings, then calls getMeasurementWaringIcon and enableMeasurementAttributes,
 * and each of these overwrites part of what was just written. The views are bound in onCreate, and
 * setMeasurementValues writes to them without null checks. The view is a settings listener only
 * while it is attached to a window.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.GISMeasurementColor;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.view.ThermoPopupLayerView;

/**
 * The popover menu showing the values of the thermo measurement of the
 * selected cross hair.
 */

public class MenuThermoMeasurementsView extends MenuItemView implements
        AppSettings.OnSettingsChangedListener {
    ThermoModel thermoModel;

    /**
     * Small value rows, filled by setMeasurementValues in this order: emission degree, humidity,
     * IR surface temperature, ambient temperature, average IR temperature and dew point.
     */
    TextView measurementItem1Value;
    TextView measurementItem2Value;
    TextView measurementItem3Value;
    TextView measurementItem4Value;
    TextView measurementItem5Value;
    TextView measurementItem6Value;

    /**
     * The headline value is first written as the IR temperature, then replaced and recoloured by
     * getMeasurementWaringIcon according to the mode and the colour key.
     */
    TextView measurementLargeValue;
    TextView measurementInfo;

    /**
     * Icons paired with the rows: emission with row 1, humidity with 2, surface with 3, ambient
     * with 4, average with 5 and dew point with 6. enableMeasurementAttributes enables them per
     * mode; waringDisplayIcon shows the drawable returned by getMeasurementWaringIcon.
     */
    ImageView humidityIV;
    ImageView surfaceTempIV;
    ImageView ambientTempIV;
    ImageView avgTempIV;
    ImageView dewPointIV;
    ImageView emissionIV;
    ImageView waringDisplayIcon;

    /**
     * Used to resolve colours and passed to AppSettings.formatThermoMeasurement for every
     * formatted value.
     */
    Context context;

    /**
     * The header is the measurement list title string; only the model and the context are kept.
     */
    public MenuThermoMeasurementsView(Context context, ThermoModel thermoModel,
            ThermoPopupLayerView thermoPopupLayerView) {
        super(context, context.getString(R.string.measurement_list_header));
        this.thermoModel = thermoModel;
        this.context = context;
    }

    /**
     * Delegates to the base class only; this view is added as a listener in onAttachedToWindow and
     * removed in onDetachedFromWindow.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        super.onSettingsChanged(appSettings);
    }

    /**
     * crossHair is dereferenced after the base call, so it must not be null. When it carries no
     * thermo measurement, the labels keep whatever they showed before.
     */
    @Override
    public void setSelectedCrossHair(CrossHairModel crossHair) {
        super.setSelectedCrossHair(crossHair);
        ThermoMeasurement crossHairModel = crossHair.getThermoMeasurement();
        if (crossHairModel != null) {
            setMeasurementValues(crossHairModel, crossHair);
        }
    }

    /**
     * Pairs with the removal in onDetachedFromWindow, so settings changes reach this view only
     * while it is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        appSettings.addOnSettingsChangedListener(this);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // Inflates the list layout into this view itself, so the findViewById lookups below search
        // this view's own children.
        LayoutInflater.from(getContext()).inflate(
                R.layout.popover_menu_thermo_measurement_list, this);

        measurementLargeValue = (TextView) findViewById(R.id.measurementLargeItemValue);
        measurementInfo = (TextView) findViewById(R.id.measurementTypeInfo);
        waringDisplayIcon = (ImageView) findViewById(R.id.measurementWaringIcon);

        measurementItem1Value = (TextView) findViewById(R.id.measurementItem1Value);
        measurementItem2Value = (TextView) findViewById(R.id.measurementItem2Value);
        measurementItem3Value = (TextView) findViewById(R.id.measurementItem3Value);
        measurementItem4Value = (TextView) findViewById(R.id.measurementItem4Value);
        measurementItem5Value = (TextView) findViewById(R.id.measurementItem5Value);
        measurementItem6Value = (TextView) findViewById(R.id.measurementItem6Value);

        emissionIV = (ImageView) findViewById(R.id.emmissionDegreeIV);
        humidityIV = (ImageView) findViewById(R.id.humidityIconIV);
        surfaceTempIV = (ImageView) findViewById(R.id.surfaceTempIV);
        ambientTempIV = (ImageView) findViewById(R.id.ambientTempIV);
        avgTempIV = (ImageView) findViewById(R.id.avgSurfaceTempIV);
        dewPointIV = (ImageView) findViewById(R.id.dewPointIV);

        // A cross hair selected before the views existed is shown now, but only if both the cross
        // hair and its thermo measurement are present.
        if (super.getSelectedCrossHair() != null
                && getSelectedCrossHair().getThermoMeasurement() != null) {
            setMeasurementValues(getSelectedCrossHair().getThermoMeasurement(),
                    getSelectedCrossHair());
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the base detach, the reverse of the order used in
        // onAttachedToWindow.
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Writes every raw reading, then lets getMeasurementWaringIcon replace the headline and
     * enableMeasurementAttributes put placeholders into the inactive rows. The order matters: if
     * the helpers ran first, the raw values would overwrite their changes. All six rows are
     * rewritten on each call, so placeholders left by an earlier cross hair in a narrower mode are
     * cleared.
     */
    private void setMeasurementValues(ThermoMeasurement crossHairModel,
            CrossHairModel crossHair) {

        if (crossHairModel != null) {
            ThermoMeasurementUnit thermoMeasurementUnit;

            // A true temperature-unit setting means Fahrenheit and false means Celsius;
            // getMeasurementWaringIcon repeats the same rule.
            if (appSettings.getTemperatureUnit() == true) {
                thermoMeasurementUnit = ThermoMeasurementUnit.FAHRENHEIT;
            } else {
                thermoMeasurementUnit = ThermoMeasurementUnit.CELSIUS;
            }

            /* Setting the current measurement mode */
            measurementInfo.setText(setMeasurementMode(crossHair));

            /* Large value of the thermo measurement */
            measurementLargeValue
                    .setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel
                                    .getTempIR().floatValue(),
                                    thermoMeasurementUnit, context, false,
                                    false)));
            /* Small value 1 of the thermo measurement */
            measurementItem1Value
                    .setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel
                                    .getEmissionDegree().floatValue(),
                                    ThermoMeasurementUnit.NONE, context, false,
                                    false)));
            /* Small value 2 of the thermo measurement */
            measurementItem2Value.setText(String
                    .valueOf(AppSettings.formatThermoMeasurement(crossHairModel
                            .getHumidity().floatValue(),
                            ThermoMeasurementUnit.PERCENTAGE, context, false,
                            false)));
            /* Small value 3 of the thermo measurement */
            measurementItem3Value
                    .setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel
                                    .getTempIR().floatValue(),
                                    thermoMeasurementUnit, context, false,
                                    false)));
            /* Small value 4 of the thermo measurement */
            measurementItem4Value.setText(String
                    .valueOf(AppSettings.formatThermoMeasurement(crossHairModel
                            .getTempAmb().floatValue(), thermoMeasurementUnit,
                            context, false, false)));
            /* Small value 5 of the thermo measurement */
            measurementItem5Value.setText(String
                    .valueOf(AppSettings.formatThermoMeasurement(crossHairModel
                            .getTempIRAvg().floatValue(), thermoMeasurementUnit,
                            context, false, false)));
            /* Small value 6 of the thermo measurement */
            measurementItem6Value
                    .setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel
                                    .getTempDewPoint().floatValue(),
                                    thermoMeasurementUnit, context, false,
                                    false)));

            // The returned drawable ID becomes the background. The call also sets the headline
            // colour and text as a side effect.
            waringDisplayIcon
                    .setBackgroundResource(getMeasurementWaringIcon(crossHairModel));

            // Runs last so its placeholders, disabled states and grey text are not overwritten.
            enableMeasurementAttributes(crossHairModel);

        }
    }

    /**
     * Returns a string resource ID, not a mode. Modes 0 to 3 map to surface temperature, thermal
     * bridge, dew point and user mode. Any other value, and a cross hair without a thermo
     * measurement, fall back to the user mode string. For example, measMode 7 yields
     * R.string.measurement_mode_user_mode.
     */
    private int setMeasurementMode(CrossHairModel cm) {
        int measMode;
        int modeString = R.string.measurement_mode_user_mode;

        if (cm.getThermoMeasurement() != null) {
            measMode = cm.getThermoMeasurement().getMeasMode();
        } else {
            return modeString;
        }

        switch (measMode) {
            case 0:
                modeString = R.string.surface_temp;
                break;
            case 1:
                modeString = R.string.measurement_mode_thermal_bridge;
                break;
            case 2:
                modeString = R.string.measurement_mode_dew_point;
                break;
            case 3:
                modeString = R.string.measurement_mode_user_mode;
                break;
        }
        return modeString;
    }

    /**
     * Marks which readings apply to the mode. Mode 0 keeps only emission (row 1). Mode 1 adds
     * surface and ambient temperature (rows 3 and 4). Mode 2 leaves out only the average (row 5).
     * Mode 3 activates all six rows. Inactive rows get the underscore placeholder, are disabled
     * and turn grey; active rows turn black. Any other mode value changes nothing, so the state
     * from the previous call remains.
     */
    private void enableMeasurementAttributes(
            ThermoMeasurement crossHairModel) {

        if (crossHairModel != null) {
            int measMode = crossHairModel.getMeasMode();

            switch (measMode) {
                case 0:
                    emissionIV.setEnabled(true);
                    humidityIV.setEnabled(false);
                    surfaceTempIV.setEnabled(false);
                    ambientTempIV.setEnabled(false);
                    avgTempIV.setEnabled(false);
                    dewPointIV.setEnabled(false);

                    // These placeholders replace the values that setMeasurementValues wrote just
                    // before this call.
                    measurementItem2Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem3Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem4Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem6Value.setText(getResources().getString(R.string.underscore_placeholder));

                    measurementItem1Value.setEnabled(true);
                    measurementItem2Value.setEnabled(false);
                    measurementItem3Value.setEnabled(false);
                    measurementItem4Value.setEnabled(false);
                    measurementItem5Value.setEnabled(false);
                    measurementItem6Value.setEnabled(false);

                    measurementItem2Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem3Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem4Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem5Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem6Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem1Value.setTextColor(ContextCompat.getColor(context,R.color.black));

                    break;
                case 1:
                    humidityIV.setEnabled(false);
                    avgTempIV.setEnabled(false);
                    dewPointIV.setEnabled(false);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem2Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem6Value.setText(getResources().getString(R.string.underscore_placeholder));

                    measurementItem2Value.setEnabled(false);
                    measurementItem5Value.setEnabled(false);
                    measurementItem6Value.setEnabled(false);

                    measurementItem1Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);

                    measurementItem2Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem5Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));
                    measurementItem6Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));

                    measurementItem1Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem3Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem4Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    break;
                case 2:
                    avgTempIV.setEnabled(false);
                    humidityIV.setEnabled(true);
                    dewPointIV.setEnabled(true);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem5Value.setEnabled(false);
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setTextColor(ContextCompat.getColor(context,R.color.tm_unused_grey));

                    measurementItem1Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);
                    measurementItem2Value.setEnabled(true);
                    measurementItem6Value.setEnabled(true);

                    measurementItem1Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem3Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem4Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem2Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem6Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    break;
                // Sets no text, so all six rows keep the values written by setMeasurementValues.
                case 3:
                    avgTempIV.setEnabled(true);
                    humidityIV.setEnabled(true);
                    dewPointIV.setEnabled(true);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem1Value.setEnabled(true);
                    measurementItem2Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);
                    measurementItem5Value.setEnabled(true);
                    measurementItem6Value.setEnabled(true);

                    measurementItem1Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem2Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem3Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem4Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem5Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    measurementItem6Value.setTextColor(ContextCompat.getColor(context,R.color.black));
                    break;
            }
        }
    }

    /**
     * Despite the name, also sets the headline's colour and text. Mode 0 always gives the surface
     * IR icon. Modes 1 and 2 give a thermal leak or dew point delta icon tinted by the colour key.
     * Mode 3 and unknown modes give a tinted dew point icon for green, orange and red, but the
     * surface IR icon for the default key. For example, an orange key with mode 1 yields
     * icon_thermal_leak_orange_big, orange headline text and the thermal bridge delta as the
     * value.
     */
    private int getMeasurementWaringIcon(
            ThermoMeasurement crossHairModel) {
        ThermoMeasurementUnit thermoMeasurementUnit;

        if (appSettings.getTemperatureUnit() == true) {
            thermoMeasurementUnit = ThermoMeasurementUnit.FAHRENHEIT;
        } else {
            thermoMeasurementUnit = ThermoMeasurementUnit.CELSIUS;
        }

        // Reset first, so a colour from a previous cross hair does not stay when no branch below
        // sets one.
        measurementLargeValue.setTextColor(ContextCompat.getColor(context,R.color.tm_measurement_list_default));

        // Returned unchanged when the measurement is null, when the colour key matches no case, or
        // when the default key meets a mode outside 0 to 3.
        int waringIcon = R.drawable.icon_dew_point_big;

        if (crossHairModel != null) {
            GISMeasurementColor colorKey = crossHairModel
                    .colorKeyForMeasurement();

            switch (colorKey) {
                case GISMeasurementColorGreen:
                    switch (crossHairModel.getMeasMode()) {
                        case 0:
                            waringIcon = R.drawable.icon_surfaceir_temp_big;
                            break;
                        case 1:
                            waringIcon = R.drawable.icon_thermal_leak_green_big;
                            break;
                        case 2:
                            waringIcon = R.drawable.icon_dew_point_delta_green_big;
                            break;
                        case 3:
                        default:
                            waringIcon = R.drawable.icon_dew_point_green_big;
                            break;
                    }
                    measurementLargeValue.setTextColor(ContextCompat.getColor(context,R.color.tm_measurement_list_green));
                    break;
                case GISMeasurementColorDefault:
                    switch (crossHairModel.getMeasMode()) {
                        case 0:
                            waringIcon = R.drawable.icon_surfaceir_temp_big;
                            break;
                        case 1:
                            waringIcon = R.drawable.icon_thermal_leak_big;
                            break;
                        case 2:
                            waringIcon = R.drawable.icon_dew_point_delta_big;
                            break;
                        case 3:
                            waringIcon = R.drawable.icon_surfaceir_temp_big;
                            break;
                    }
                    measurementLargeValue.setTextColor(ContextCompat.getColor(context,R.color.tm_measurement_list_default));
                    break;
                case GISMeasurementColorOrange:
                    switch (crossHairModel.getMeasMode()) {
                        case 0:
                            waringIcon = R.drawable.icon_surfaceir_temp_big;
                            break;
                        case 1:
                            waringIcon = R.drawable.icon_thermal_leak_orange_big;
                            break;
                        case 2:
                            waringIcon = R.drawable.icon_dew_point_delta_orange_big;
                            break;
                        case 3:
                        default:
                            waringIcon = R.drawable.icon_dew_point_orange_big;
                            break;
                    }
                    measurementLargeValue.setTextColor(ContextCompat.getColor(context,R.color.tm_measurement_list_orange));
                    break;
                case GISMeasurementColorRed:
                    switch (crossHairModel.getMeasMode()) {
                        case 0:
                            waringIcon = R.drawable.icon_surfaceir_temp_big;
                            break;
                        case 1:
                            waringIcon = R.drawable.icon_thermal_leak_red_big;
                            break;
                        case 2:
                            waringIcon = R.drawable.icon_dew_point_delta_red_big;
                            break;
                        case 3:
                        default:
                            waringIcon = R.drawable.icon_dew_point_red_big;
                            break;
                    }
                    measurementLargeValue.setTextColor(ContextCompat.getColor(context,R.color.tm_measurement_list_red));
                    break;
            }

            /* Large list item measurement. value will be selected based on meas mode*/
            switch (crossHairModel.getMeasMode()) {
                case 0:
                    measurementLargeValue.setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel.getTempIR()
                                    .floatValue(), thermoMeasurementUnit,
                                    context, false, false)));
                    break;
                // Thermal bridge mode shows the bridge delta. It is the only call here that passes
                // true as the fourth formatting argument.
                case 1:
                    measurementLargeValue
                            .setText(String.valueOf(AppSettings
                                    .formatThermoMeasurement(crossHairModel
                                            .getDeltaThermalBridge()
                                            .floatValue(),
                                            thermoMeasurementUnit, context,
                                            true, false)));
                    break;
                // Dew point mode shows getDeltaDewPoint instead of a raw temperature.
                case 2:
                    measurementLargeValue
                            .setText(String.valueOf(AppSettings
                                    .formatThermoMeasurement(crossHairModel
                                            .getDeltaDewPoint().floatValue(),
                                            thermoMeasurementUnit, context,
                                            false, false)));
                    break;
                // User mode and any unknown mode show the IR temperature, as mode 0 does.
                case 3:
                default:
                    measurementLargeValue.setText(String.valueOf(AppSettings
                            .formatThermoMeasurement(crossHairModel.getTempIR()
                                    .floatValue(), thermoMeasurementUnit,
                                    context, false, false)));
                    break;
            }
        }
        return waringIcon;
    }
}
