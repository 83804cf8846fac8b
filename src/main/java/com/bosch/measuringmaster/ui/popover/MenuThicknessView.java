/*
 * Edits the thickness of the selected wall through a single value field, capped at 1000 mm with
 * five decimal places. When a wall is selected or the settings change, the field shows the wall's
 * own thickness only if it differs from the app-wide default; otherwise it shows 0.0. The field's
 * default value is the wall thickness if positive, else the app setting. Entering a value writes
 * it back to the wall together with the accompanying distance measurement. The view listens to
 * settings only while attached to a window.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;

/**
 * The popover menu for editing the thickness of the selected wall.
 */
public class MenuThicknessView extends MenuValueView implements AppSettings.OnSettingsChangedListener {

    /**
     * Created in onCreate; the other methods dereference it, so they assume onCreate has already
     * run.
     */
    private MenuValueField thicknessField;

    public MenuThicknessView(Context context) {
        super(context, context.getString(R.string.wall_thickness) );
    }

    @Override
    public void onActionClear(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionClear(field, measurement);
    }

    /**
     * The selected wall is checked for null both in the update and when reading its thickness.
     */
    @Override
    public void onActionEnter(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionEnter(field, measurement);
        // The identity check ignores entries from any other field the base class may hold.
        if (field == thicknessField && getSelectedWall() != null) {
            getSelectedWall().setWallThickness(field.getValueInMM(), measurement);
        }
        // Recomputed after the write, so the default follows the thickness that was just stored.
        double defaultCoverThickness = getSelectedWall() != null && getSelectedWall().getWallThickness() > 0 ? getSelectedWall().getWallThickness() : appSettings.getWallThickness();
        thicknessField.setDefaultValueInMM(defaultCoverThickness);
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        // Applies the same value rule as setSelectedWall.
        if (getSelectedWall() != null && appSettings.getWallThickness() != getSelectedWall().getWallThickness()) {
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        } else {
            thicknessField.setValueInMM(0.0);
        }
    }

    @Override
    public void setSelectedWall(WallModel wall) {
        super.setSelectedWall(wall);
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        // getSelectedWall() may be null here, so it is checked before each dereference.
        double defaultCoverThickness = getSelectedWall() != null && getSelectedWall().getWallThickness() > 0 ? getSelectedWall().getWallThickness() : appSettings.getWallThickness();
        thicknessField.setDefaultValueInMM(defaultCoverThickness);
        // For example, with an app default of 240 a wall of 300 shows 300, while a wall of 240
        // shows 0.0 and relies on the default value instead.
        if (getSelectedWall() != null && appSettings.getWallThickness() != getSelectedWall().getWallThickness()) {
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        } else {
            thicknessField.setValueInMM(0.0);
        }
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl measurementManager) {
        // Refreshes the wall's measurement list without calling the base implementation.
        updateMeasurementListWall();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        appSettings.addOnSettingsChangedListener(this);
        // Filtering runs on every attach, after the view registers for settings.
        filterWallDistanceMeasurement();
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        thicknessField = addValueField(context.getString(R.string.thickness), "thickness");
        thicknessField.setCustomDecimalPlaces(5);
        thicknessField.setMaxValueInMM(1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }
}
