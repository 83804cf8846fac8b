/*
 * Popover with a single value field and numeric keyboard for setting the measured length of a
 * selected measure line. setSelectedMeasureLine loads the line into the field and opens it for
 * editing. onActionEnter writes a positive entry to the line, refreshes the field's default,
 * closes the popup and notifies the delegate.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

public class MenuMeasureLineView extends MenuValueView {
    private MenuValueField valueField;

    private MenuMeasureLineDelegate delegate;

    public static interface MenuMeasureLineDelegate {
        void hideMenuMeasureLine();
    }

    public MenuMeasureLineView(MenuMeasureLineDelegate delegate, Context context) {
        super(context, context.getString(R.string.measurement));
        this.delegate = delegate;
    }

    public void onActionClear(MenuValueField menuValueField, DistanceMeasurement
            distanceMeasurement) {
        super.onActionClear(menuValueField, distanceMeasurement);
    }

    public void onActionEnter(MenuValueField menuValueField, DistanceMeasurement
            distanceMeasurement) {

        super.onActionEnter(menuValueField, distanceMeasurement);

        // A value of zero or less leaves the line unchanged, but the popup still closes and the
        // delegate is still notified.
        if (menuValueField.getValueInMM() > 0) {
            getSelectedMeasureLine().setMeasureLength(((float) menuValueField.getValueInMM()),
                    distanceMeasurement);
        }

        // The default is the line's measured length, or its drawn length when no positive measured
        // length exists.
        valueField.setDefaultValueInMM(getSelectedMeasureLine().getMeasureLength() > 0 ?
                getSelectedMeasureLine().getMeasureLength() : getSelectedMeasureLine()
                .getLineLength());
        hidePopup();
        delegatehideMenuMeasureLine();

    }

    @Override
    public void setSelectedMeasureLine(MeasureLineModel newSelectedMeasureLine) {
        super.setSelectedMeasureLine(newSelectedMeasureLine);
        setMeasurementPopOverResult(MeasureMode.Line.getValue());


        // The default must be set before the value, because the field shows the measured length,
        // which may be zero.
        valueField.setDefaultValueInMM(newSelectedMeasureLine.getMeasureLength() > 0 ?
                newSelectedMeasureLine.getMeasureLength() : newSelectedMeasureLine.getLineLength());
        valueField.setValueInMM(newSelectedMeasureLine.getMeasureLength());
        valueField.setTextSizeForWall();
        // If the measured-values list is showing, its handler runs again. Otherwise the numeric
        // keyboard is shown.
        if (measured_values_layout.getVisibility() == View.VISIBLE) {
            onMeasuredButtonClicked();
        } else {
            numericKeyboard.setVisibility(View.VISIBLE);
        }
        // The field is opened through onBoxTab only when editing is not already in progress, so a
        // new selection during editing does not restart it.
        if (!isEditing()) {
            onBoxTab(valueField, 0);

        }
        valueField.setEnabled(true);
        valueField.setEditing(true, false);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        valueField = addValueField(context.getString(R.string.value), "value");
    }

    @Override
    protected void onEndEditing() {
        // Only clears the keyboard input and does not call the base implementation.
        numericKeyboard.clear();
    }

    @Override
    protected void showInputContainer(boolean b) {
        // The argument is ignored, and the input container and measured-values image are always
        // shown.
        inputContainer.setVisibility(View.VISIBLE);
        img_measured_values.setVisibility(View.VISIBLE);
    }

    private void delegatehideMenuMeasureLine() {
        if (delegate != null) {
            delegate.hideMenuMeasureLine();
        }
    }
}
