/*
 * Edits the dimensions of the selected plan object through four value fields: length, width, stage
 * count and rotation angle. onCreate builds the fields with their ranges and units.
 * setSelectedPlanObject loads each field's default and current value from the object and picks
 * angle or line measurements for the popover. onActionEnter writes an entered value back to the
 * object and refreshes that field's default. The editing index, set by onStartEditing or setIndex,
 * decides which measurements are offered, and settings changes are listened to from attach until
 * detach.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.Conversion;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;

public class MenuObjectDimensionView extends MenuValueView implements AppSettings.OnSettingsChangedListener {

    private MenuValueField lengthField;
    private MenuValueField widthField;
    private MenuValueField stairsField;
    private MenuValueField directionField;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Index of the field being edited. MenuPopover compares it with StairCaseItemType values to
     * decide which measurements reach this view.
     */
    private int index;

    public MenuObjectDimensionView(Context context) {
        super(context, context.getString(R.string.dimensions));
    }

	@Override
	public void onActionClear(MenuValueField field, DistanceMeasurement measurement) {
		super.onActionClear(field, measurement);
	}
	@Override
	public void onActionEnter(MenuValueField field, DistanceMeasurement measurement) {
		super.onActionEnter(field, measurement);
        if(getSelectedPlanObject() != null) {
            if (field == lengthField) {
				// The value is narrowed to float. The default is then refreshed, so a stored
				// length of 0 or less falls back to the object's default-size height.
				getSelectedPlanObject().setMeasureLength((float) (field.getValueInMM()), measurement);
				lengthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureLength() > 0f ? getSelectedPlanObject().getMeasureLength() : getSelectedPlanObject().getDefaultSize().getHeight());

			} else if (field == widthField) {
                getSelectedPlanObject().setMeasureWidth((float) (field.getValueInMM()), measurement);
				widthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureWidth() > 0f ? getSelectedPlanObject().getMeasureWidth() : getSelectedPlanObject().getDefaultSize().getWidth());
				
			} else if (field == stairsField) {
                // The cast truncates toward zero, so 7.9 becomes 7 stages. A stored count of 0 or
                // less makes the default 12.
                getSelectedPlanObject().setStages((int) (field.getValueInMM()));
                stairsField.setDefaultValueInMM(getSelectedPlanObject().getStages() > 0 ? getSelectedPlanObject().getStages() : 12);

			}
			else if (field == directionField) {
                // A stored angle of 0 or less gives a default of 0.
                getSelectedPlanObject().setDirection((float)(field.getValueInMM()), measurement);
                directionField.setDefaultValueInMM(getSelectedPlanObject().getDirection() > 0f ? getSelectedPlanObject().getDirection() : 0);
			}
		}
	}


	@Override
	public void onSettingsChanged(AppSettings settings) {
		super.onSettingsChanged(settings);
	}

    @Override
    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
		super.setSelectedPlanObject(selectedPlanObject);

        // index 4 edits the rotation, which takes angle measurements
        if (getIndex() == 4){
            // The mode comes from the index current at call time, so onStartEditing or setIndex
            // has to run first for the intended field to get the right measurement kind.
            setMeasurementPopOverResult(MeasureMode.Angle.getValue());
        }else{
            setMeasurementPopOverResult(MeasureMode.Line.getValue());
        }
        if(getSelectedPlanObject() != null) {

			//LENGTH
			lengthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureLength() > 0f ? getSelectedPlanObject().getMeasureLength() : getSelectedPlanObject().getDefaultSize().getHeight());
			// The default is the measured length when it is positive, otherwise the default-size
			// height. The value itself is the raw measured length, so an unmeasured object gets 0
			// against its default.
			lengthField.setValueInMM(getSelectedPlanObject().getMeasureLength());
            lengthField.setStairRotationStage(false);

			//WIDTH
            widthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureWidth() > 0f ? getSelectedPlanObject().getMeasureWidth() : getSelectedPlanObject().getDefaultSize().getWidth());
			widthField.setValueInMM(getSelectedPlanObject().getMeasureWidth());
            widthField.setStairRotationStage(false);

			//STAIRS
            stairsField.setDefaultValueInMM(getSelectedPlanObject().getStages() > 0 ? getSelectedPlanObject().getStages() : 12);
            stairsField.setStairRotationStage(true);

            // Traced: with 5 stages the default is 5, the two match and the value becomes 0. With
            // 0 stages the default is 12 and the value is set to 0 as well. Only a negative count
            // is copied into the value.
            if (getSelectedPlanObject().getStages() != stairsField.getDefaultValueInMM()) {
                //only update user value when it differs from default
                stairsField.setValueInMM(getSelectedPlanObject().getStages());
            } else {
                stairsField.setValueInMM(0);
            }
            //DIRECTION
            directionField.setDefaultValueInMM(getSelectedPlanObject().getDirection() > 0f ? getSelectedPlanObject().getDirection() : 0);
            directionField.setStairRotationStage(true);

            // A positive angle such as 30 equals its default, so the value stays 0. Only a
            // negative angle, compared against a default of 0, is copied.
            if (getSelectedPlanObject().getDirection() != directionField.getDefaultValueInMM()) {
                //only update user value when it differs from default
                directionField.setValueInMM(getSelectedPlanObject().getDirection());
            } else {
                directionField.setValueInMM(0);
            }
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This is paired with the removal in onDetachedFromWindow, so the view receives settings
		// callbacks only while attached.
		appSettings.addOnSettingsChangedListener(this);
	}

	@Override
	protected void onStartEditing(int idx) {
		super.onStartEditing(idx);
        this.index = idx;
        // The index is stored before filtering, so later onMeasurementsChanged and
        // setSelectedPlanObject calls use the same mode. Index 4 lists angle measurements; any
        // other index lists wall distances.
        if(idx == 4) {
            filterStairsRotationAngleDegreeMeasurement();
        }else{
            filterWallDistanceMeasurement();
        }
	}

	@Override
	public void onMeasurementsChanged(MeasurementManagerImpl measurementManager) {
        // Index 4 re-filters the angle list. Other indexes call updateMeasurementListWall instead
        // of the filter used when editing starts.
        if (this.index == 4) {
            filterStairsRotationAngleDegreeMeasurement();
        }else{
            updateMeasurementListWall();
        }
	}

	@Override
	protected void onCreate(Context ctx) {
		super.onCreate(ctx);

		// First Value
		lengthField = addValueField(ctx.getString(com.bosch.measuringmaster.R.string.length), "length");
		// Length and width limits come from AppSettings constants. Neither field takes area or
		// volume measurements.
		lengthField.setMinValueInMM(AppSettings.constObjectLengthMin);
		lengthField.setMaxValueInMM(AppSettings.constObjectLengthMax);
		lengthField.setAreaMeasurement(false);
        lengthField.setVolumeMeasurement(false);
        lengthField.setStairRotationStage(false);
		// Second Value
		widthField = addValueField(ctx.getString(com.bosch.measuringmaster.R.string.width), "width");
		widthField.setMinValueInMM(AppSettings.constObjectWidthMin);
		widthField.setMaxValueInMM(AppSettings.constObjectWidthMax);
        widthField.setAreaMeasurement(false);
        widthField.setVolumeMeasurement(false);
        widthField.setStairRotationStage(false);
		// Stairs
		stairsField = addValueField(ctx.getString(R.string.stages), "stages");
        // The stage count runs from 1 to 20. The empty-label conversion with factor 1.0 and zero
        // decimals keeps the raw number, and measured values are not offered.
        stairsField.setMinValueInMM(1);
        stairsField.setMaxValueInMM(20);
		Conversion stairsConversion = new Conversion("", 1.0);
        stairsField.setCustomUnit(stairsConversion);
        stairsField.setCustomDecimalPlaces(0);
        stairsField.setSupportMeasureValues(false);
        stairsField.setAreaMeasurement(false);
        stairsField.setVolumeMeasurement(false);
        stairsField.setStairRotationStage(true);
		//Direction
		directionField = addValueField(ctx.getString(R.string.rotate), "rotate");
		directionField.setMinValueInMM(AppSettings.constObjectAngleMin);
        directionField.setMaxValueInMM(AppSettings.constObjectAngleMax);
        // Angles show a degree sign at factor 1.0 with one decimal, within the AppSettings angle
        // limits.
        Conversion rotateConversion = new Conversion("°", 1.0);
        directionField.setCustomUnit(rotateConversion);
        directionField.setCustomDecimalPlaces(1);
        directionField.setAngleMeasurement(true);
		directionField.setAreaMeasurement(false);
        directionField.setVolumeMeasurement(false);
        directionField.setSupportMeasureValues(false);
        directionField.setStairRotationStage(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Mirrors the registration in onAttachedToWindow before handing detach to the superclass.
		appSettings.removeOnSettingsChangedListener(this);

		super.onDetachedFromWindow();
	}

}
