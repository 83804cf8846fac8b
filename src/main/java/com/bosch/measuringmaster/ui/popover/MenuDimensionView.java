package com.bosch.measuringmaster.ui.popover;

import android.content.Context;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

/**
* <br>
* Provides widget incorporating two input fields for setting selected object values of
* <b>width</b> and <b>height</b>.<br>
* <br>
* Can send warnings via {@link AlertMessageWarningHandler} to an external host.<br>
* <br>
* Field widgets are of type {@link MenuValueField}.
*
*/

public class MenuDimensionView extends MenuValueView {
    private MenuValueField widthField; // Input field for width dimension
    private MenuValueField heightField; // Input field for height dimension
    private WallSideModel wallSideModel;

    AlertMessageWarningHandler alertMessageWarningHandler;

    /**
     * Creates an instance of object dimensions (width/height) input widget.
     * 
     * @param context
     *            {@link Context} instance
     */
    public MenuDimensionView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.dimensions));
        // The context must implement AlertMessageWarningHandler or this cast throws.
        alertMessageWarningHandler = (AlertMessageWarningHandler) context;
        this.wallSideModel = wallSideModel;
    }

    /**
     * Processes {@link MenuValueField.FieldActionListener#onActionClear} for the
     * measured value field.
     * 
     * @param field
     *            input field
     */
    public void onActionClear(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionClear(field, measurement);
    }

    /**
     * Processes {@link MenuValueField.FieldActionListener#onActionEnter} for dimensions
     * input fields (width and height)
     * 
     * @param field
     *            input field
     */
    public void onActionEnter(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionEnter(field, measurement);
        setValueOfField(field, measurement);
    }

    /**
     * Sets selected object for this input menu widget. Once selected object is set up -
     * their parameters are synchronized with width/height fields.
     * 
     * @param object
     *            object that is ready to be controlled by this widget
     */
    public void setSelectedObject(ObjectModel object) {
        super.setSelectedObject(object);
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        // Energy objects have fixed dimensions, so both fields are disabled for them.
        boolean isEnabled = object.getObjectType() != ObjectType.Energy;
        widthField.setEnabled(isEnabled);
        heightField.setEnabled(isEnabled);

        widthField.setValueInMM(object.getMeasureWidth());
        // A measured width of zero or less falls back to the drawn width as the default.
        widthField
                .setDefaultValueInMM(object.getMeasureWidth() > 0 ? object
                        .getMeasureWidth() : object.getWidth());
        heightField.setValueInMM(object.getMeasureHeight());
        heightField.setDefaultValueInMM(object.getMeasureHeight() > 0 ? object
                .getMeasureHeight() : object.getHeight());
    }

    public void onMeasurementsChanged(MeasurementManagerImpl measurements) {
        updateMeasurementListWall();

    }

    @Override
    protected void onStartEditing(int focusedFieldIndex) {
        super.onStartEditing(focusedFieldIndex);
        // Limits the measurement list to wall distances each time editing starts.
        filterWallDistanceMeasurement();
    }

    public interface AlertMessageWarningHandler {

        boolean checkForObjectsSizeWithRespectWall(
                WallSideModel mActiveWallSideModel, ObjectModel object, double value,
                boolean withWarning, boolean allDirectionCheck,
                boolean checkBoundsPerpendicular);

        boolean checkForObjectSizeWithValues(double width, double height);

        void showWallHeightWarning();

    }

    /**
     * Applies a width or height entry unless the wall bounds check rejects it, in which case the
     * field reverts to the stored measured value.
     */
    private void setValueOfField(MenuValueField field, DistanceMeasurement measurement) {

        // Entries for Energy objects are never applied.
        if (getSelectedObject().getObjectType() != ObjectType.Energy) {
            if (field == heightField) {
                if (!alertMessageWarningHandler.checkForObjectsSizeWithRespectWall(
                        wallSideModel, getSelectedObject(), field.getValueInMM(), true,
                        false, true)) {
                    getSelectedObject()
                            .setMeasureHeight((float) field.getValueInMM(),
                                    measurement);
                } else {
                    field.setValueInMM(getSelectedObject().getMeasureHeight());
                }

                // The default shows the measured height when positive, otherwise the drawn height.
                field.setDefaultValueInMM(getSelectedObject().getMeasureHeight() > 0 ? getSelectedObject()
                        .getMeasureHeight() : getSelectedObject()
                        .getHeight());
            } else if (field == widthField) {
                if (!alertMessageWarningHandler.checkForObjectsSizeWithRespectWall(
                        wallSideModel, getSelectedObject(), field.getValueInMM(), true,
                        false, false)) {
                    getSelectedObject().setMeasureWidth((float) field.getValueInMM(),
                            measurement);
                } else {
                    field.setValueInMM(getSelectedObject().getMeasureWidth());
                }
                field.setDefaultValueInMM(getSelectedObject().getMeasureWidth() > 0 ? getSelectedObject()
                        .getMeasureWidth() : getSelectedObject()
                        .getWidth());
            }

        }
    }

    /**
     * The fields must exist before setSelectedObject runs, which dereferences them.
     */
    protected void onCreate(Context context) {
        super.onCreate(context);
        widthField = addValueField(context.getString(R.string.width), "width");
        heightField = addValueField(context.getString(R.string.height), "height");
    }
}
