/*
 * Edits the measured angle of a wall corner in a popover with a single numeric field that holds
 * degrees from 0 to 360. onCreate builds that field. setSelectedWallAngle binds a WallAngleModel,
 * seeds the field from the wall's measured arc or its geometric arc, and opens editing.
 * onActionEnter writes a positive entry back to the wall's start or end arc, chosen by
 * useStartAngle, and then closes the popup. The keyboard callbacks only mirror the typed text into
 * the field.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.Conversion;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard;

/**
 * PopOver when clicking on wall angle in Plan mode is tapped.
 */
public class WallAnglePopover extends MenuValueView implements NumericKeyboard.OnValueChangeListener,
		View.OnClickListener {

	/**
	 * Created in onCreate; its "InMM" values carry degrees here, not millimetres.
	 */
	private MenuValueField angleField;
	private Converter conversion;
	private WallAngleModel selectedWallAngle;
	/**
	 * Kept so that checkRemotePopUp can be given a context each time a wall angle is selected.
	 */
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param context
	 */
	public WallAnglePopover(ViewGroup parent, Context context) {
		super(context, context.getResources().getString(R.string.measurement));
		this.context = context;
		// angleField must already exist here, so onCreate has to have run during the superclass
		// constructor.
		angleField.setWallWithoutMenuItem(true);
	}

	@Override
	public void onActionClear(MenuValueField valueField, DistanceMeasurement point) {
		super.onActionClear(valueField, point);
	}

	@Override
	protected void onStartEditing(int keyboardType) {
		super.onStartEditing(keyboardType);
		// Runs the same inherited filter as onMeasurementsChanged, so the measurement list is
		// filtered both when editing starts and after each measurement change.
		filterStairsRotationAngleDegreeMeasurement();
	}

	@Override
	public void onMeasurementsChanged(MeasurementManagerImpl instance) {
		filterStairsRotationAngleDegreeMeasurement();

	}

	/**
	 * Get the selected wall angle
	 * 
	 * @return WallAngleModel
	 */

	public WallAngleModel getSelectedWallAngle() {
		return this.selectedWallAngle;
	}

	@Override
	public void onActionEnter(MenuValueField valueField, DistanceMeasurement point) {
		super.onActionEnter(valueField, point);
		// The field's value in degrees; zero or negative entries leave the wall unchanged.
		// Example: typing 92.5 on a start-angle corner stores 92.5f as the measured start arc,
		// while typing 0 keeps the previous one.
		double tempValue = valueField.getValueInMM();

		if (selectedWallAngle.useStartAngle()) {
			if (tempValue > 0) {
				selectedWallAngle.getWall().setMeasureStartArc((float) tempValue);
			}
			// Resets the default so the next edit shows the stored measured arc, or the wall's
			// start arc when no measured arc is positive.
			valueField
					.setDefaultValueInMM((selectedWallAngle.getWall().getMeasureStartArc() > 0) ? selectedWallAngle
							.getWall().getMeasureStartArc() : selectedWallAngle.getWall()
							.getStartArc());
		} else {
			if (tempValue > 0) {
				selectedWallAngle.getWall().setMeasureEndArc((float) tempValue);
			}
			valueField
					.setDefaultValueInMM((selectedWallAngle.getWall().getMeasureEndArc() > 0) ? selectedWallAngle
							.getWall().getMeasureEndArc() : selectedWallAngle.getWall()
							.getEndArc());
		}
		// Clears the typed digits before hiding, so the next opening starts with an empty entry.
		numericKeyboard.clear();
		hidePopup();
	}

	@Override
	public void onBackspacePressed(String currentText, MenuValueField valueField) {
		valueField.setDisplayValue(currentText);
	}

	@Override
	public void onValueChange(String value) {
		angleField.setDisplayValue(value);
	}

	@Override
	public void setSelectedWallAngle(WallAngleModel selectedWallAngle) {
		super.setSelectedWallAngle(selectedWallAngle);

		setMeasurementPopOverResult((MeasureMode.Angle.getValue()));
		if (this.selectedWallAngle != selectedWallAngle) {
			this.selectedWallAngle = selectedWallAngle;
		}
		checkRemotePopUp(context);

		angleField.setWallAnglePopover(true);
		setMeasurementPopOverResult((MeasureMode.Angle.getValue()));
		angleField.setTextSizeForWall();

		// The measured value is preloaded only when both the start and the end arc differ from
		// their measured counterparts; otherwise the field starts at 0.
		if (this.selectedWallAngle.getWall().getStartArc() != this.selectedWallAngle.getWall()
				.getMeasureStartArc()
				&& this.selectedWallAngle.getWall().getEndArc() != this.selectedWallAngle.getWall()
						.getMeasureEndArc()) {
			angleField.valueInMM = (this.selectedWallAngle.useStartAngle() ? this.selectedWallAngle
					.getWall().getMeasureStartArc() : this.selectedWallAngle.getWall()
					.getMeasureEndArc());
		} else {
			angleField.valueInMM = 0;
		}

		if (this.selectedWallAngle != null) {
			if (this.selectedWallAngle.useStartAngle()) {
				// Default shown: the measured arc if it is positive, else the geometric arc
				// converted from radians to degrees, so an arc of π/2 gives 90.
				angleField
						.setDefaultValueInMM((this.selectedWallAngle.getWall().getMeasureStartArc() > 0) ? this.selectedWallAngle
								.getWall().getMeasureStartArc() : this.selectedWallAngle.getWall()
								.getStartArc() * 180.0 / Math.PI);
			} else {
				angleField.setDefaultValueInMM((this.selectedWallAngle.getWall().getMeasureEndArc() > 0) ? this.selectedWallAngle
						.getWall().getMeasureEndArc() : this.selectedWallAngle.getWall()
						.getEndArc() * 180.0 / Math.PI);
			}

			numericKeyboard.clear();
			angleField.setEditing(true, false);
			angleField.setOnClickListener(this);
		}
		// If the measured-values list is open, onMeasuredButtonClicked is called before editing
		// begins.
		if (this.measured_values_layout.getVisibility() == View.VISIBLE) {
			onMeasuredButtonClicked();
		}
		// Starts editing on the angle field only when no edit is already in progress.
		if (!isEditing()) {
			onBoxTab(angleField, 0);

		}
		angleField.setEnabled(true);
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
		angleField = addValueField(context.getString(R.string.angle), "angle");

		// Limits input to 0–360; the custom unit set below shows the value with a degree sign and
		// one decimal place.
		angleField.setMinValueInMM(0);
		angleField.setMaxValueInMM(360);
		conversion = new Conversion("°", 1);
		angleField.setCustomUnit(conversion);
		angleField.setAngleMeasurement(true);
		angleField.setCustomDecimalPlaces(1);
		angleField.setAreaMeasurement(false);
		angleField.setVolumeMeasurement(false);
		angleField.setSupportMeasureValues(false);
		angleField.setWallAnglePopover(true);
	}

	@Override
	protected void onEndEditing() {
		numericKeyboard.clear();
	}

	@Override
	protected void showInputContainer(boolean forceShow) {
		// forceShow is ignored: the input container and the measured-values icon are always shown.
		this.inputContainer.setVisibility(View.VISIBLE);
		this.img_measured_values.setVisibility(View.VISIBLE);
	}
}
