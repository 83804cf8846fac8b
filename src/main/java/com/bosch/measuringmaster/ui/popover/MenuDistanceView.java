/*
 * A popover panel that shows and edits one numeric value for whichever drawing element is selected
 * on a picture: a wall line's length, a wall rectangle's area or volume result, or an angle's
 * degree value or one of its two side lengths. Each setSelected method clears the other two
 * selections, switches the single value field into angle, area, volume or plain length mode, loads
 * the stored value and sets the unit labels. When the user confirms an entry, onActionEnter writes
 * the value back to the selected model and notifies the delegate. While the view is attached it
 * listens for settings changes and rebuilds the unit labels. Rectangle results take a separate
 * path when the app unit is the Taiwanese foot: they are converted through a formatted string that
 * is parsed back to a number.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Only one of the inherited selectedMeasureLine, selectedMeasureRectangle and selectedMeasureAngle
 * fields is non-null after a setSelected call, because each of those methods nulls the other two.
 */
public class MenuDistanceView extends MenuValueView implements AppSettings.OnSettingsChangedListener {
    /**
     * The single editable value field, created in onCreate; every handler below dereferences it,
     * so none of them may run before onCreate.
     */
    private MenuValueField distance;
    private MenuDistanceDelegate delegate;
    /**
     * fieldUnitLabel and unitLabel are looked up by id in onCreate and are always given the same
     * text in every branch below.
     */
    private TextView fieldUnitLabel;
    private PictureModel pictureModel;
    /**
     * Set from the constructor and exposed through the accessors at the end of the class.
     */
    private boolean showInnerMeasurement = false;
    private TextView unitLabel;
    private TextView valueField;

    /**
     * Receives true after each confirmed entry on the distance field.
     */
    public interface MenuDistanceDelegate {
        void onMeasureLengthChanged(boolean lengthChanged);
    }

    /**
     * A null pictureModel makes onActionEnter skip every model update, although the delegate is
     * still notified.
     */
    public MenuDistanceView(Context context, PictureModel pictureModel, MenuDistanceDelegate menuDistanceDelegate, boolean showInnerMeasurement) {
        super(context, context.getString(R.string.distance));
        setShowInnerMeasurement(showInnerMeasurement);
        this.delegate = menuDistanceDelegate;
        this.pictureModel = pictureModel;
    }

    @Override
    public void onActionClear(MenuValueField menuValueField, DistanceMeasurement distanceMeasurement) {
        super.onActionClear(menuValueField, distanceMeasurement);
    }

    /**
     * Acts only when the confirmed field is the distance field, and updates the first non-null
     * selection in the order line, rectangle, angle; the superclass handler runs afterwards in
     * every case.
     */
    @Override
    public void onActionEnter(MenuValueField menuValueField, DistanceMeasurement distanceMeasurement) {
        if (menuValueField == this.distance) {
            if (this.pictureModel != null && getSelectedWallLine() != null) {
                // For a line, the wall line model stores the entered value and keeps the
                // measurement that produced it.
                getSelectedWallLine().setMeasureLength1(menuValueField.getValueInMM(), distanceMeasurement);
            } else if (this.pictureModel != null && getSelectedWallRect() != null) {
                // The type starts from the inherited getMeasurementType(); for a manual-entry
                // rectangle it is replaced by the rectangle's own type and then by its result's
                // type, so an existing result wins.
                int measurementType = getMeasurementType();
                if (getSelectedWallRect().getIsManualEntry()) {
                    if (getSelectedWallRect() != null) {
                        measurementType = getSelectedWallRect().getMeasurementType();
                    }
                    if (getSelectedWallRect().getResultMeasurement() != null) {
                        measurementType = getSelectedWallRect().getResultMeasurement().getResultType();
                    }
                }
                // A new result is built from the entered value; the value is narrowed to float
                // here, so digits beyond float precision are lost.
                DistanceMeasurement resultMeasurement = new DistanceMeasurement();
                resultMeasurement.setResultType(measurementType);
                resultMeasurement.setResultValue((float) menuValueField.getValueInMM());
                resultMeasurement.setResultManual(getSelectedWallRect().getIsManualEntry());
                getSelectedWallRect().setMeasurementType(measurementType);
                getSelectedWallRect().setMeasureLength1(menuValueField.getValueInMM());
                // Types 2 and 10 are labelled as area; every other type is labelled as volume, and
                // the same split decides the superscript and popover mode further down.
                this.valueField.setText(getResources().getString(measurementType == 2 || measurementType == 10 ? R.string.area : R.string.volume));
                // For a type 3 volume in Taiwanese foot, the entered value is formatted by
                // appSettings and the resulting string is parsed back to a float for display.
                if (measurementType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    this.distance.setVolumeMeasurement(true);
                    String formattedUnitThaiwaneseAreaAndVolume = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(menuValueField.getValueInMM(), false, true, null);
                    try {
                        // Float.valueOf accepts only a dot as the decimal separator; when the
                        // formatted string uses a comma, the German NumberFormat fallback parses,
                        // for example, "1,5" as 1.5.
                        this.distance.setValueInMMTaiwanese(Float.valueOf(formattedUnitThaiwaneseAreaAndVolume).floatValue(), false);
                    } catch (NumberFormatException e) {
                        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.GERMAN);
                        try {
                            this.distance.setValueInMMTaiwanese(numberInstance.parse(formattedUnitThaiwaneseAreaAndVolume).floatValue(), false);
                        } catch (ParseException parseException) {
                            // If both parses fail, the field keeps its previous value and only a
                            // log entry is written.
                            Log.e("Menu Distance View ", " Error in parsing string ", e);
                        }
                    }
                } else {
                    // Outside the Taiwanese volume case, the field is set to volume for type 3, to
                    // area for types 2 and 10, and to neither for any other type, and then shows
                    // the length just stored on the rectangle.
                    if (measurementType == 3) {
                        this.distance.setVolumeMeasurement(true);
                        this.distance.setAreaMeasurement(false);
                    } else if (measurementType == 2 || measurementType == 10) {
                        this.distance.setVolumeMeasurement(false);
                        this.distance.setAreaMeasurement(true);
                    } else {
                        this.distance.setVolumeMeasurement(false);
                        this.distance.setAreaMeasurement(false);
                    }
                    this.distance.setValueInMM(getSelectedWallRect().getMeasureLength1());
                }
                // The result is attached after the field has been refreshed; the raw entered value
                // is passed alongside it.
                getSelectedWallRect().setResultMeasurement(resultMeasurement, distanceMeasurement, menuValueField.getValueInMM(), false);
                Converter unit = this.distance.getUnit();
                String str = (measurementType == 2 || measurementType == 10) ? "\u00b2" : "\u00b3";
                // In Taiwanese foot, area shows a fixed single-character label and volume shows
                // the metre unit plus the cube superscript; any other unit uses its short name
                // plus the superscript chosen above.
                if ((measurementType == 2 || measurementType == 10) && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    this.unitLabel.setText("\u576a");
                    this.fieldUnitLabel.setText("\u576a");
                } else if (measurementType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    this.unitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
                    this.fieldUnitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
                } else {
                    this.unitLabel.setText(unit.getShortName(getContext()) + str);
                    this.fieldUnitLabel.setText(unit.getShortName(getContext()) + str);
                }
                setMeasurementPopOverResult((measurementType == 2 || measurementType == 10 ? MeasureMode.Area : MeasureMode.Volume).getValue());
            } else if (this.pictureModel != null && getSelectedAngle() != null && getSelectedAngle().getSideSelection() != null) {
                if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point1) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point2) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point3)) {
                    getSelectedAngle().setMeasureAngle(menuValueField.getValueInMM(), distanceMeasurement);
                } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)) {
                    getSelectedAngle().setMeasureLength1(menuValueField.getValueInMM(), distanceMeasurement);
                } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)) {
                    getSelectedAngle().setMeasureLength2(menuValueField.getValueInMM(), distanceMeasurement);
                }
            }
            // Fires for any confirmed distance entry, even when no branch above updated a model.
            this.delegate.onMeasureLengthChanged(true);
        }
        super.onActionEnter(menuValueField, distanceMeasurement);
    }

    /**
     * Only the unit labels are rebuilt here; the displayed number is not reconverted.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        Converter unit = this.distance.getUnit();
        if (getSelectedWallLine() != null) {
            this.unitLabel.setText(unit.getShortName(getContext()));
            this.fieldUnitLabel.setText(unit.getShortName(getContext()));
        } else if (getSelectedWallRect() != null) {
            // The type comes from the rectangle's result when one exists, otherwise from the
            // rectangle's stored type, and then passes through the same three-way label choice as
            // onActionEnter.
            int measurementType = getSelectedWallRect().getResultMeasurement() != null ? getSelectedWallRect().getResultMeasurement().getResultType() : getSelectedWallRect().getMeasurementType();
            String str = (measurementType == 2 || measurementType == 10) ? "\u00b2" : "\u00b3";
            if ((measurementType == 2 || measurementType == 10) && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                this.unitLabel.setText("\u576a");
                this.fieldUnitLabel.setText("\u576a");
            } else if (measurementType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                this.unitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
                this.fieldUnitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
            } else {
                this.unitLabel.setText(unit.getShortName(getContext()) + str);
                this.fieldUnitLabel.setText(unit.getShortName(getContext()) + str);
            }
        } else if (getSelectedAngle() != null && getSelectedAngle().getSideSelection() != null) {
            // Point selections show the degree sign; both touch-line states and any other side
            // selection show the length unit.
            if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point1) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point2) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point3)) {
                this.unitLabel.setText("\u00b0");
                this.fieldUnitLabel.setText("\u00b0");
            } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)) {
                this.unitLabel.setText(unit.getShortName(getContext()));
                this.fieldUnitLabel.setText(unit.getShortName(getContext()));
            } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)) {
                this.unitLabel.setText(unit.getShortName(getContext()));
                this.fieldUnitLabel.setText(unit.getShortName(getContext()));
            } else {
                this.unitLabel.setText(unit.getShortName(getContext()));
                this.fieldUnitLabel.setText(unit.getShortName(getContext()));
            }
        }
    }

    /**
     * Resets the field to plain length mode and the popover to line mode; a null line displays 0.
     */
    @Override
    public void setSelectedWallLine(WallLineModel wallLineModel) {
        super.setSelectedWallLine(wallLineModel);
        setTitle(getResources().getString(R.string.distance));
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        this.distance.setAngleMeasurement(false);
        this.distance.setAreaMeasurement(false);
        this.distance.setVolumeMeasurement(false);
        this.valueField.setText(getResources().getString(R.string.length));
        // The inherited selection fields are assigned directly after the superclass call so that
        // only the line is selected.
        this.selectedMeasureLine = wallLineModel;
        this.selectedMeasureRectangle = null;
        this.selectedMeasureAngle = null;
        if (getSelectedWallLine() != null) {
            this.distance.setValueInMM(getSelectedWallLine().getMeasureLength1());
        } else {
            this.distance.setValueInMM(0.0d);
        }
        // The filter runs after the value has been loaded and before the unit labels are set.
        filterDistanceMeasurement();
        Converter unit = this.distance.getUnit();
        this.unitLabel.setText(unit.getShortName(getContext()));
        this.fieldUnitLabel.setText(unit.getShortName(getContext()));
    }

    /**
     * The field's mode and value come from the rectangle's result measurement; a null rectangle
     * displays 0 in area mode.
     */
    @Override
    public void setSelectedWallRect(WallRectModel wallRectModel) {
        int resultType;
        double resultValue;
        boolean resultManual;
        super.setSelectedWallRect(wallRectModel);
        this.selectedMeasureRectangle = wallRectModel;
        this.selectedMeasureLine = null;
        this.selectedMeasureAngle = null;
        setTitle(getResources().getString(R.string.area));
        if (getSelectedWallRect() != null) {
            // Without a result, the rectangle is shown as type 2 (area) with value 0 and not
            // manual.
            if (getSelectedWallRect().getResultMeasurement() != null) {
                resultType = getSelectedWallRect().getResultMeasurement().getResultType();
                // The float result value is widened to double, so it carries only float precision.
                resultValue = getSelectedWallRect().getResultMeasurement().getResultValue().floatValue();
                resultManual = getSelectedWallRect().getResultMeasurement().isResultManual();
            } else {
                resultType = 2;
                resultValue = 0.0d;
                resultManual = false;
            }
            this.valueField.setText(getResources().getString(resultType == 2 || resultType == 10 ? R.string.area : R.string.volume));
            // All three mode flags are cleared first, so the branches below only need to switch
            // one of them on.
            this.distance.setAngleMeasurement(false);
            this.distance.setVolumeMeasurement(false);
            this.distance.setAreaMeasurement(false);
            // For a Taiwanese-foot volume, a manual result is scaled by 1000 and shown directly (a
            // result of 2.5 becomes 2500.0), while a computed result is scaled, formatted and
            // parsed back as in onActionEnter.
            if (resultType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                this.distance.setVolumeMeasurement(true);
                if (resultManual) {
                    this.distance.setValueInMM(1000.0d * resultValue);
                } else {
                    String formattedUnitThaiwaneseAreaAndVolume = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(1000.0d * resultValue, false, true, null);
                    try {
                        this.distance.setValueInMMTaiwanese(Float.valueOf(formattedUnitThaiwaneseAreaAndVolume).floatValue(), false);
                    } catch (NumberFormatException e) {
                        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.GERMAN);
                        try {
                            this.distance.setValueInMMTaiwanese(numberInstance.parse(formattedUnitThaiwaneseAreaAndVolume).floatValue(), false);
                        } catch (ParseException parseException) {
                            Log.e("Menu Distance View ", " Error in parsing string ", e);
                        }
                    }
                }
            } else {
                // Type 3 switches the field to volume mode; every other type, including 10,
                // switches it to area mode.
                if (resultType == 3) {
                    this.distance.setVolumeMeasurement(true);
                    this.distance.setAreaMeasurement(false);
                } else {
                    this.distance.setAreaMeasurement(true);
                    this.distance.setVolumeMeasurement(false);
                }
                this.distance.setValueInMM(resultValue);
            }
        } else {
            this.distance.setValueInMM(0.0d);
            resultType = 2;
        }
        // Every type except 2 and 10 counts as volume; for example, type 3 gives Volume mode and
        // type 10 gives Area mode.
        boolean isVolume = (resultType == 2 || resultType == 10) ? false : true;
        setMeasurementPopOverResult((isVolume ? MeasureMode.Volume : MeasureMode.Area).getValue());
        filterAreaMeasurement();
        Converter unit = this.distance.getUnit();
        String str = (resultType == 2 || resultType == 10) ? "\u00b2" : "\u00b3";
        if ((resultType == 2 || resultType == 10) && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
            this.unitLabel.setText("\u576a");
            this.fieldUnitLabel.setText("\u576a");
        } else if (resultType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
            this.unitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
            this.fieldUnitLabel.setText(getContext().getResources().getString(R.string.unit_m) + "\u00b3");
        } else {
            this.unitLabel.setText(unit.getShortName(getContext()) + str);
            this.fieldUnitLabel.setText(unit.getShortName(getContext()) + str);
        }
    }

    /**
     * Returns right after the superclass call when there is no angle or no side selection, leaving
     * the previous selection fields and field mode unchanged; the unit is read before that check.
     */
    @Override
    public void setSelectedAngle(WallDrawAngleModel wallDrawAngleModel) {
        super.setSelectedAngle(wallDrawAngleModel);
        Converter unit = this.distance.getUnit();
        if (getSelectedAngle() == null || getSelectedAngle().getSideSelection() == null) {
            return;
        }
        this.selectedMeasureAngle = wallDrawAngleModel;
        this.selectedMeasureRectangle = null;
        this.selectedMeasureLine = null;
        this.distance.setAreaMeasurement(false);
        this.distance.setVolumeMeasurement(false);
        setTitle(getResources().getString(R.string.angle));
        // A point selection puts the field into angle mode with degree labels; the two touch-line
        // states show side length 1 or side length 2 in line mode with the current length unit.
        if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point1) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point2) || getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point3)) {
            this.distance.setAngleMeasurement(true);
            setMeasurementPopOverResult(MeasureMode.Angle.getValue());
            this.valueField.setText(getResources().getString(R.string.angle));
            this.distance.setValueInMM(getSelectedAngle().getMeasureAngle());
            this.unitLabel.setText("\u00b0");
            this.fieldUnitLabel.setText("\u00b0");
            filterAngleDegreeMeasurement();
        } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)) {
            this.distance.setAngleMeasurement(false);
            setMeasurementPopOverResult(MeasureMode.Line.getValue());
            this.distance.setValueInMM(getSelectedAngle().getMeasureLength1());
            this.valueField.setText(getResources().getString(R.string.length));
            this.unitLabel.setText(unit.getShortName(getContext()));
            this.fieldUnitLabel.setText(unit.getShortName(getContext()));
            filterAngleLengthMeasurement();
        } else if (getSelectedAngle().getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)) {
            this.distance.setAngleMeasurement(false);
            setMeasurementPopOverResult(MeasureMode.Line.getValue());
            this.distance.setValueInMM(getSelectedAngle().getMeasureLength2());
            this.valueField.setText(getResources().getString(R.string.length));
            this.unitLabel.setText(unit.getShortName(getContext()));
            this.fieldUnitLabel.setText(unit.getShortName(getContext()));
            filterAngleLengthMeasurement();
        }
    }

    /**
     * Registration here is paired with removal in onDetachedFromWindow, so settings callbacks
     * reach this view only while it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        appSettings.addOnSettingsChangedListener(this);
    }

    /**
     * Builds the single value field, labelled as length with the key "length" and five decimal
     * places, and sets the picture flag both on the field and on appSettings before looking up the
     * labels.
     */
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        this.distance = addValueField(context.getString(R.string.length), "length");
        this.distance.setCustomDecimalPlaces(5);
        this.distance.setPicture(true);
        appSettings.setPicture(true);
        this.distance.setDefaultValueInMM(0.0d);
        this.unitLabel = (TextView) findViewById(R.id.unitLabel);
        this.valueField = (TextView) findViewById(R.id.titleLabel);
        this.fieldUnitLabel = (TextView) findViewById(R.id.fieldUnitLabel);
        // Editing is ended at once, so the view starts out not editing.
        endEditing();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the superclass detach runs.
        appSettings.removeOnSettingsChangedListener(this);
        // The unit label is visible again the next time this view is shown.
        this.unitLabel.setVisibility(View.VISIBLE);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onEndEditing() {
        super.onEndEditing();
    }

    /**
     * Only a selected rectangle whose result is a computed type 3 volume in Taiwanese foot is
     * reloaded, through setValueInMMTaiwanese with true; every other case keeps what the
     * superclass set up.
     */
    @Override
    protected void onStartEditing(int i) {
        int resultType;
        boolean resultManual;
        double resultValue;
        super.onStartEditing(i);
        if (getSelectedWallRect() != null) {
            double measureLength1 = getSelectedWallRect().getMeasureLength1();
            int measurementType = getSelectedWallRect().getMeasurementType();
            boolean isManualEntry = getSelectedWallRect().getIsManualEntry();
            // Without a result measurement, the rectangle's own type, manual flag and first length
            // stand in as the result type, manual flag and value.
            if (getSelectedWallRect().getResultMeasurement() != null) {
                resultType = getSelectedWallRect().getResultMeasurement().getResultType();
                resultManual = getSelectedWallRect().getResultMeasurement().isResultManual();
                resultValue = getSelectedWallRect().getResultMeasurement().getResultValue().floatValue();
            } else {
                resultType = measurementType;
                resultManual = isManualEntry;
                resultValue = measureLength1;
            }
            if (!resultManual && resultType == 3 && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                this.distance.setValueInMMTaiwanese(resultValue, true);
            }
        }
    }

    public boolean isShowInnerMeasurement() {
        return this.showInnerMeasurement;
    }

    public void setShowInnerMeasurement(boolean showInnerMeasurement) {
        this.showInnerMeasurement = showInnerMeasurement;
    }
}
