package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

/**
* <br>
* Provides widget for setting suspended ceiling height (regarding selected wall's side
* bottom space).
* 
*
*/

public class MenuCeilingHeightView extends MenuValueView {
    /**
     * Null until onCreate runs, so setSelectedWallSide skips field syncing before that.
     */
    private MenuValueField suspended; // Holds suspended ceiling height field and its
                                      // actions.
    private boolean isPlan; // Plan mode flag

    AlertMessagesHandler alertMessagesHandler;

    /**
     * Creates a new instance of suspended ceiling height setter inside alert panel.
     * 
     * @param context
     *            {@link Context} instance
     * @param wallSide
     *            wall side on which we're working with ceiling height
     */
    public MenuCeilingHeightView(Context context, WallSideModel wallSide) {
        super(context, context.getString(R.string.dimensions));
        // The context must implement AlertMessagesHandler or this cast throws.
        alertMessagesHandler = (AlertMessagesHandler) context;
        setSelectedWallSide(wallSide);

    }

    /**
     * Clears input field.
     * 
     * @param field
     *            input field
     */
    public void onActionClear(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionClear(field, measurement);

    }

    /**
     * Processes {@link MenuValueField.FieldActionListener#onActionEnter}. Describes
     * suspended height actions for the wall side
     * 
     * @param field
     *            that is being processed
     */
    public void onActionEnter(MenuValueField field, DistanceMeasurement measurement) {
        super.onActionEnter(field, measurement);
        setValueOfField(field, measurement);
        // The popup closes after every enter, including when the value is rejected.
        hidePopup();
    }

    /**
     * Sets selected wall side to be controlled by this menu instance. Once selected
     * wall side changes - this view synchronizes user input with the new selected wall
     * side.
     * 
     * @param wallSideObject
     *            wall side to start controlling from
     */
    public void setSelectedWallSide(final WallSideModel wallSideObject) {
        super.setSelectedWallSide(wallSideObject);
        // Selects line measurement mode so only distance measurements are offered.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        // Setting values for the fields
        if (suspended != null) {
            double currentTopSuspendedHeight = wallSideObject.getTopSuspendedSpace();
            double currentBottomSuspendedHeight = wallSideObject
                    .getBottomSuspendedSpace();

            if (isTop()) {
                suspended.setDefaultValueInMM(getSelectedWallSide()
                        .getTopSuspendedSpace());
                suspended.setValueInMM(currentTopSuspendedHeight);
            } else {
                suspended.setDefaultValueInMM(getSelectedWallSide()
                        .getBottomSuspendedSpace());
                suspended.setValueInMM(currentBottomSuspendedHeight);
            }
            suspended.setTextSizeForWall();

            // Keeps whichever input is showing: refreshes the measured value list, otherwise shows
            // the keypad.
            if (measured_values_layout.getVisibility() == View.VISIBLE) {
                onMeasuredButtonClicked();
            } else {
                numericKeyboard.setVisibility(View.VISIBLE);
            }

            suspended.setEnabled(true);
            suspended.setEditing(true, false);
        }
        filterWallDistanceMeasurement();
    }

    /**
     * Called when this view stops being an editor. Clears the numeric keyboard.
     */
    @Override
    protected void onEndEditing() {
        numericKeyboard.clear();
    }

    /**
     * Configures ceiling height form. Creates the suspended height input field and
     * starts editing it.
     * 
     * @param context
     *            Activity's context
     */
    protected void onCreate(Context context) {
        super.onCreate(context);
        suspended = addValueField(context.getString(R.string.suspended), "suspended");
        suspended.setDefaultValueInMM(0);

        // Syncs fields with a wall side selected before the fields existed.
        if (getSelectedWallSide() != null)
            setSelectedWallSide(getSelectedWallSide());
        // Index 1 selects the suspended field added above.
        startEditing(1);

    }

    /**
     * Makes {@link #inputContainer} and {@link #img_measured_values} visible,
     * regardless of the argument.
     * 
     * @visibility visibility of the views
     */
    protected void showInputContainer(boolean visibility) {
        // The argument is ignored; both views are always shown.
        inputContainer.setVisibility(View.VISIBLE);
        img_measured_values.setVisibility(View.VISIBLE);

    }

    public interface AlertMessagesHandler {

        boolean checkForObjectsSizeWithRespectWall(
                WallSideModel mActiveWallSideModel, ObjectModel object, double value,
                boolean withWarning, boolean allDirectionCheck,
                boolean checkBoundsPerpendicular);

        void showHideAlertForSuspendedHeight();

    }

    /**
     * Validates the entered suspended height against the opposite suspended space and the wall
     * height, then applies it or shows an alert.
     */
    private void setValueOfField(MenuValueField field, DistanceMeasurement measurement) {
        // MENU_CEILING_HEIGHT - suspended ceiling
        double minimumSuspendedHeight = 0.0d;
        // For the top value, the limit is the wall side height minus the bottom suspended space.
        if (isTop) {
            minimumSuspendedHeight = Math.abs(getSelectedWallSide()
                    .getBottomSuspendedSpace());
        } else {
            // A zero measured wall height falls back to the side's measured height, for each wall
            // end separately.
            double minimumSuspendedTop1 = getSelectedWallSide().getWall()
                    .getMeasureHeight1() == 0 ? getSelectedWallSide()
                    .getMeasureHeight() : getSelectedWallSide().getWall()
                    .getMeasureHeight1();
            double minimumSuspendedTop2 = getSelectedWallSide().getWall()
                    .getMeasureHeight2() == 0 ? getSelectedWallSide()
                    .getMeasureHeight() : getSelectedWallSide().getWall()
                    .getMeasureHeight2();

            // The limit is the smaller gap between height and top suspended height at either end;
            // for heights 2500 and 2400 with top suspensions 300 and 200 it is 2200.
            minimumSuspendedHeight = Math.min(
                    Math.abs(minimumSuspendedTop1
                            - getSelectedWallSide().getWall()
                                    .getSuspendedHeightTop1()),
                    minimumSuspendedTop2
                            - Math.abs(getSelectedWallSide().getWall()
                                    .getSuspendedHeightTop2()));
        }

        // Values at or above the limit are rejected rather than clamped.
        if (isTop
                && field.getValueInMM() >= getSelectedWallSide().getMeasureHeight()
                        - minimumSuspendedHeight
                || (!isTop && field.getValueInMM() >= minimumSuspendedHeight)) {
            alertMessagesHandler.showHideAlertForSuspendedHeight();
        } else {
            if (isTop()) {
                getSelectedWallSide().setTopSuspendedMeasureHeight(
                        field.getValueInMM(), measurement);
            } else {
                // Setting the bottom space and revalidating slope points form one undo step.
                getSelectedWallSide().getWall().getUndoManager().beginUndoGrouping();
                getSelectedWallSide().setBottomSuspendedMeasureHeight(
                        field.getValueInMM(), measurement);
                getSelectedWallSide().getSlopeModel().validateSlopePointsWithUndo();
            }
        }

        // Objects are moved up so they do not sink below the new bottom space; doors always sit on
        // it.
        for (ObjectModel object : getSelectedWallSide().getWall().getAllObjects()) {
            // Energy objects use a fixed height of 120 instead of their size.
            float objectHeight = object.getObjectType() == ObjectType.Energy ? 120
                    : (float) object.getSize().getHeight();

            if (object.getPosition().y < getSelectedWallSide().getBottomSuspendedSpace()
                    + objectHeight / 2
                    || object.getObjectType() == ObjectType.Door) {
                object.setPosition(CGPoint.Make(object.getPosition().x,
                        getSelectedWallSide().getBottomSuspendedSpace()
                                + objectHeight / 2));
            }
        }
        // Ends the grouping even on the top or rejected paths, where none was begun.
        getSelectedWallSide().getWall().getUndoManager().endUndoGrouping();

    }

    public void onMeasurementsChanged(MeasurementManagerImpl measurements) {
        updateMeasurementListWall();
    }

    public void setPlan(boolean isPlan) {
        this.isPlan = isPlan;
    }

}
