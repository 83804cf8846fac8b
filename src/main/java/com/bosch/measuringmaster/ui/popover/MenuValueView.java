/*
 * Runs an input popover in which the user fills a set of value fields by typing on a numeric
 * keyboard, by picking a numerator and denominator for fractional-inch units, or by choosing a
 * stored measurement from a list. A tap on a field goes to onBoxTab, which starts editing;
 * onStartEditing makes that field the editingField and fades out the others. Keyboard events then
 * reach that field through onValueChange and onKey until onEnter or a list pick commits through
 * onActionEnter, which ends editing. The list is filled from the measurement manager, filtered by
 * result type for the selected line, rectangle or angle, and refreshed on change notifications.
 * onCreate builds the layout and the field list, so the other methods depend on it having run
 * first.
 */
package com.bosch.measuringmaster.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.adapter.MeasurementAdapter;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard;
import com.bosch.measuringmaster.ui.widgets.SwipeFrameLayout;
import com.bosch.measuringmaster.utils.Animations;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;
import com.bosch.measuringmaster.utils.RemoteControlCommandsUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MenuValueView extends MenuItemView implements View.OnClickListener, NumericKeyboard.OnValueChangeListener, NumericKeyboard.OnKeyListener, SwipeFrameLayout.OnDrawerListener,
        OnMeasurementsChangedListener, MenuValueField.OnValueFieldChangeListener, AdapterView.OnItemClickListener, IBTDeviceManager.OnBTDeviceListener {
    /**
     * Duration in milliseconds for the translate helpers; paired with the linear interpolator
     * below.
     */
    protected static final int TRANSLATE_DURATION = 150;
    protected static final Interpolator TRANSLATE_INTERPOLATOR = new LinearInterpolator();

    /**
     * Button that switches the lower area between the keyboard and the stored-measurement list; it
     * is hidden (INVISIBLE) whenever no field is being edited.
     */
    protected LinearLayout img_measured_values;

    /**
     * Field currently being edited; null means not editing, which is exactly what isEditing
     * reports.
     */
    protected MenuValueField editingField;
    protected LinearLayout inputContainer;
    protected NumericKeyboard numericKeyboard;
    /**
     * Together with the line and rectangle below, this selection decides which result-type filter
     * updateMeasurementList applies; all three null means the list shows every measurement.
     */
    protected WallDrawAngleModel selectedMeasureAngle;
    protected WallLineModel selectedMeasureLine;
    protected WallRectModel selectedMeasureRectangle;
    private MeasurementAdapter measurementAdapter;
    private LinearLayout tick_icon;
    private LinearLayout remoteicon;
    public ListView measurementList;
    public View measurementEmpty;
    public FrameLayout measured_values_layout;
    /**
     * Created in onCreate; each field gets a 1-based index equal to the list size right after it
     * is added.
     */
    private List<MenuValueField> valueFields;
    private ViewGroup valuesContainer;
    private int valuesContainerPadding;
    private LinearLayout layout_right_icons;
    LinearLayout.LayoutParams rightIconsParams;
    /**
     * Mode value written by most filter methods and passed to the remote measurement dialog when
     * the remote button is tapped.
     */
    private int measurementPopOverResult;
    private IMeasurementManager measurementMgr;
    /**
     * Last stored measurement picked from the list; passed along to onActionEnter when a picked
     * value is committed.
     */
    private DistanceMeasurement distanceMeasurement;
    private Activity activity;
    protected boolean isBottom;

    /**
     * Drives the area/volume flags: 3 sets volume, 2 or 10 set area, anything else clears both.
     */
    private int measurementType = 2;
    /**
     * Set when the title matches the measurement string; onStartEditing uses it to pick the
     * phone-landscape keyboard sizing.
     */
    private boolean isFromLengthView = false;

    protected IBTDeviceManager btDeviceMgr;
    /**
     * True when hosted by WallViewActivity; onCreate then uses the wider phone-landscape layout
     * when check() also holds.
     */
    private boolean isWallObjectOrNoteSelected = false;

    public MenuValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The cast fails with ClassCastException if the view is inflated with a context that is
        // not an Activity.
        activity = (Activity) context;

    }

    public MenuValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
    }

    public MenuValueView(Context context, String title) {
        super(context, title);
        // Compares against the localized title, so the length-view flag depends on the current
        // language's string resource.
        if (title.equals(getResources().getString(R.string.measurement))) {
            isFromLengthView = true;
        }
        activity = (Activity) context;
    }

    public LinearLayout getImg_measured_values() {
        return img_measured_values;
    }

    public void setImg_measured_values(LinearLayout img_measured_values) {
        this.img_measured_values = img_measured_values;
    }

    /**
     * Registers a field that the caller has already placed in the layout; this overload does not
     * add it to valuesContainer. Example: the first field added gets index 1, the second gets
     * index 2. Only keys "length1" and "length2" mark a field as coming from the length view.
     */
    public MenuValueField addValueField(MenuValueField field, String title, String key) {
        valueFields.add(field);
        field.setIndex(valueFields.size());
        field.setOnClickListener(this);
        field.setTitle(title);
        field.setKey(key);

        if (key.equals("length1") || key.equals("length2")) {
            field.setFromLengthView(true);
        } else {
            field.setFromLengthView(false);
        }
        return field;
    }

    /**
     * Creates a field with 4dp padding, adds it to valuesContainer and then delegates. The index
     * given to the constructor (the size before adding) is overwritten by the 1-based index the
     * other overload sets.
     */
    public MenuValueField addValueField(String title, String key) {
        MenuValueField field = new MenuValueField(getContext(), title, key, valueFields.size());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = Screen.dip2px(4);
        field.setPadding(padding, padding, padding, padding);
        valuesContainer.addView(field, params);
        return addValueField(field, title, key);
    }

    @Override
    public final void endEditing() {
        // Calling this when nothing is being edited does nothing, so repeated calls have no
        // further effect.
        if (isEditing()) {
            onEndEditing();
        }
    }

    public MenuValueField getEditingField() {
        return editingField;
    }

    /**
     * Linear search by index; returns null when no field carries that index.
     */
    public MenuValueField getValueField(int index) {
        for (MenuValueField field : valueFields) {
            if (field.getIndex() == index) {
                return field;
            }
        }
        return null;
    }

    public List<MenuValueField> getValueFields() {
        return valueFields;
    }

    public ViewGroup getValuesContainer() {
        return valuesContainer;
    }

    @Override
    public boolean isEditing() {
        return editingField != null;
    }

    /**
     * Clears the keyboard's input first and then the field's own value, so the next key press
     * starts from empty.
     */
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        numericKeyboard.clear();
        valueField.onClearButton();
    }

    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {

        // A selected rectangle with type 3 marks the value as volume; type 10 marks it as area
        // even when no rectangle is selected.
        if (getSelectedWallRect() != null && getMeasurementType() == 3) {
            valueField.setVolumeMeasurement(true);
            valueField.setAreaMeasurement(false);
        } else if ((getSelectedWallRect() != null && getMeasurementType() == 2) || getMeasurementType() == 10) {
            valueField.setAreaMeasurement(true);
            valueField.setVolumeMeasurement(false);
        } else {
            valueField.setVolumeMeasurement(false);
            valueField.setAreaMeasurement(false);
        }

        // onMeasuredButtonClicked toggles, so calling it while the list is open switches back to
        // the input state before committing.
        if (measured_values_layout.getVisibility() == View.VISIBLE) {
            onMeasuredButtonClicked();
        }

        rl_numeric.setVisibility(GONE);
        numeratorPicker.setVisibility(GONE);
        denominatorPicker.setVisibility(GONE);

        // The field commits its value before endEditing clears editingField.
        valueField.onActionEnter();

        endEditing();
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a MenuValueField are handled; value labels and boxes go to
        // onBoxTab, clear buttons go to onActionClear.
        Object tag = v.getTag();
        if (tag instanceof MenuValueField) {
            switch (v.getId()) {
                case R.id.valueLabel:
                case R.id.valueLabel1:
                case R.id.valueLabel2:
                case R.id.valueLabel3:
                case R.id.boxView:
                case R.id.boxViewFtInc1:
                case R.id.boxViewFtInc2:
                case R.id.boxViewFtInc3:
                    onBoxTab((MenuValueField) tag, v.getId());
                    break;

                case R.id.clearButton1:
                case R.id.clearButton2:
                case R.id.clearButton:
                case R.id.clearButton3:
                    onActionClear((MenuValueField) tag, distanceMeasurement);
                    break;
            }
        }
    }

    /**
     * Toggles between the stored-measurement list and the input area. On the way back it shows the
     * fraction pickers only if the last tapped id (valueId) was the third fraction label or box;
     * otherwise it shows the keyboard.
     */
    public void onMeasuredButtonClicked() {
        if (measured_values_layout.getVisibility() == View.GONE) {
            inputContainer.setVisibility(View.INVISIBLE);
            rl_numeric.setVisibility(GONE);

            numeratorPicker.setVisibility(GONE);
            denominatorPicker.setVisibility(GONE);
            img_measured_values.setVisibility(View.VISIBLE);

            measured_values_layout.setVisibility(View.VISIBLE);
            measurementList.setVisibility(View.VISIBLE);
            measurementEmpty.setVisibility(View.VISIBLE);
            handleEmptyMeasurementList();

        } else {
            inputContainer.setVisibility(View.VISIBLE);
            if (valueId == R.id.valueLabel3 || valueId == R.id.boxViewFtInc3) {
                rl_numeric.setVisibility(View.VISIBLE);
                numeratorPicker.setVisibility(View.VISIBLE);
                denominatorPicker.setVisibility(View.VISIBLE);
            } else {
                rl_numeric.setVisibility(GONE);
                numeratorPicker.setVisibility(GONE);
                denominatorPicker.setVisibility(GONE);
                numericKeyboard.setVisibility(View.VISIBLE);
            }
            img_measured_values.setVisibility(View.VISIBLE);

            measured_values_layout.setVisibility(View.GONE);
            measurementList.setVisibility(View.GONE);
            measurementEmpty.setVisibility(View.GONE);
        }
        // Both directions slide measured_values_layout up from a 300-pixel offset over 300 ms and
        // keep the final position.
        Animation animation = new TranslateAnimation(0, 0, 300, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        measured_values_layout.startAnimation(animation);
    }

    @Override
    public void onDrawerExpansionChanged(SwipeFrameLayout layout, boolean expanded) {
        handleEmptyMeasurementList();
    }

    @Override
    public void onEnter() {
        // Enter does nothing unless a field is being edited.
        if (editingField != null) {
            double value = 0;
            if (getSelectedWallRect() != null) {
                // With the Taiwanese-foot unit the selected rectangle is flagged as a manual entry
                // before the value is committed.
                if (appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    getSelectedWallRect().setIsManualEntry(true);
                }

                // Copies the rectangle's type so later area/volume decisions match the rectangle.
                measurementType = getSelectedWallRect().getMeasurementType();

                if (getSelectedWallRect().getMeasurementType() == 3) {
                    editingField.setVolumeMeasurement(true);
                } else {
                    editingField.setVolumeMeasurement(false);
                }
            }

            // true when focus moved on to the next feet/inch/fraction field instead of committing
            boolean isFractionType;
            // For fractional units, Enter on the feet label moves focus on to the inch label when
            // the value is below 164, and Enter on the inch label moves on to the fraction label
            // when the value is below 1969; other cases commit. Example: feet "12" moves to
            // inches; feet "200" commits. Unparsable text parses as 0 and therefore also moves on.
            if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
                value = parseNumber(String.valueOf(editingField.getActiveField().getText()));

                if (editingField.getActiveField().getId() == R.id.valueLabel1 && value < 164) {
                    isFractionType = true;
                    editingField.setActiveField(editingField.getValueField2());
                    onBoxTab((MenuValueField) editingField.getActiveField().getTag(), R.id.valueLabel2);
                    editingField.refreshLabelStatus();
                } else if (editingField.getActiveField().getId() == R.id.valueLabel2 && value < 1969) {
                    isFractionType = true;
                    editingField.setActiveField(editingField.getValueField3());
                    onBoxTab((MenuValueField) editingField.getActiveField().getTag(), R.id.valueLabel3);
                    editingField.refreshLabelStatus();
                } else {
                    isFractionType = false;
                }
            } else {
                isFractionType = false;
            }

            // Commit only when focus was not moved to the next sub-field.
            if (!isFractionType) {
                editingField.onActionEnter();
                onActionEnter(editingField, null);
            }
        }
    }

    private Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Locale-aware parse: "1,5" gives 1.5 under a comma-decimal locale but 15 under a US locale.
     * Empty or non-numeric text throws ParseException, which is logged and turned into 0.
     */
    private double parseNumber(String value) {
        try {
            NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
            return numberFormat.parse(value).doubleValue();
        } catch (ParseException e) {
            Log.e("MenuValueField ", "ParseException ", e);
        }
        return 0;
    }

    @Override
    public void onBackspacePressed(String inputValue, MenuValueField editingField) {
        // The id test reads this view's own editing field, while the text is written to the field
        // passed in; feet and inch labels get their own setters, and any other id sets the whole
        // display value.
        if (editingField != null) {
            if (this.editingField.getId() == R.id.valueLabel1) {
                editingField.setFootValue(inputValue);

            } else if (this.editingField.getId() == R.id.valueLabel2) {
                editingField.setInchValue(inputValue);
            } else {
                editingField.setDisplayValue(inputValue);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List picks are ignored unless a field is being edited.
        if (editingField != null) {
            distanceMeasurement = measurementAdapter
                    .getItem(position);
            // measurementType takes the picked item's result type; note that setMeasureValue later
            // replaces it with 1 when no rectangle is selected.
            measurementType = measurementAdapter.getItem(position).getResultType();

            if (distanceMeasurement.getResultType() == 2) {
                measurementType = 2;
            } else if (distanceMeasurement.getResultType() == 3) {
                measurementType = 3;
            } else if (distanceMeasurement.getResultType() == 10) {
                measurementType = 10;
            }

            float scale = 1000;

            // With an angle selected, the two line-side selections scale the result by 1000 and
            // the point selections pass it unscaled.
            if (selectedMeasureAngle != null) {
                if (selectedMeasureAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) {
                    setMeasureValue(distanceMeasurement.getResultValue() * scale);
                } else if (selectedMeasureAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                    setMeasureValue(distanceMeasurement.getResultValue() * scale);
                } else {
                    setMeasureValue(distanceMeasurement.getResultValue());

                }
            } else {

                if (distanceMeasurement.getResultType() == 4) {
                    setMeasureValue(distanceMeasurement.getResultValue());
                }

                // Scale by result type: 2 or 10 multiply by 1,000,000; 3 multiplies by 1e12 for
                // Taiwanese foot and 1e9 otherwise; the length types 1, 6, 7, 8, 9 and 14 multiply
                // by 1000; others use 1. Example: type 1 with result 2.35 passes 2350 on.
                if (distanceMeasurement.getResultType() == 2 || distanceMeasurement.getResultType() == 10) {
                    scale = 1000 * 1000;
                } else if (distanceMeasurement.getResultType() == 3) {

                    if (appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                        scale = 1E12F;
                    } else {
                        scale = 1000 * 1000 * 1000;
                    }

                } else if (distanceMeasurement.getResultType() == 1 || distanceMeasurement.getResultType() == 8 ||
                        distanceMeasurement.getResultType() == 6 || distanceMeasurement.getResultType() == 9
                        || distanceMeasurement.getResultType() == 7 || distanceMeasurement.getResultType() == 14) {
                    scale = 1000;
                } else {
                    scale = 1;
                }

                setMeasureValue(distanceMeasurement.getResultValue() * scale);
            }
        }
    }

    public void onMeasurementsChanged(IMeasurementManager mgr) {
        // With nothing selected the whole list is shown; otherwise updateMeasurementList applies
        // the matching filter.
        if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
            updateUnFilteredMeasurementList();

        } else {
            updateMeasurementList(mgr.getGlobalMeasurementsList());
        }
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        // Settings reach every field and the adapter before editing is ended, so the fields redraw
        // under the new settings.
        super.onSettingsChanged(settings);
        for (MenuValueField field : valueFields) {
            field.onSettingsChanged(settings);
        }
        measurementAdapter.onSettingsChanged(settings);
        endEditing();
    }

    @Override
    public void onValueChange(String value) {
        // Typing on the keyboard clears the rectangle's manual-entry flag, which onEnter sets
        // again only for the Taiwanese-foot unit.
        if (getSelectedWallRect() != null) {
            getSelectedWallRect().setIsManualEntry(false);
        }

        if (editingField != null) {
            // Routes keyboard text by the editing field's id: the feet label, the inch label, or
            // the whole display value.
            if (editingField.getId() == R.id.valueLabel1) {
                editingField.setFootValue(value);

            } else if (editingField.getId() == R.id.valueLabel2) {
                editingField.setInchValue(value);
            } else {
                editingField.setDisplayValue(value);
            }
        }

    }

    @Override
    public void setMeasureValue(float value) {
        // Without a selected rectangle the type is forced to 1, so both area and volume flags end
        // up cleared below.
        if (getSelectedWallRect() != null) {
            getSelectedWallRect().setIsManualEntry(false);
            measurementType = getMeasurementType();
        } else {
            measurementType = 1;
        }

        // While editing, the value is written through setValueInMM and committed at once, which
        // also ends editing; otherwise it goes to the base implementation.
        if (this.isEditing()) {
            if (getMeasurementType() == 3) {
                editingField.setVolumeMeasurement(true);
                editingField.setAreaMeasurement(false);
            } else if (getMeasurementType() == 2 || getMeasurementType() == 10 || getMeasurementType() == 3) {
                editingField.setAreaMeasurement(true);
                editingField.setVolumeMeasurement(false);
            } else {
                editingField.setVolumeMeasurement(false);
                editingField.setAreaMeasurement(false);
            }

            editingField.setValueInMM(value);
            onActionEnter(editingField, distanceMeasurement);
        } else {
            super.setMeasureValue(value);
        }
    }

    public final void startEditing(int index) {
        // Does nothing while a field is already being edited.
        if (!isEditing()) {
            onStartEditing(index);
        }
    }

    private void handleEmptyMeasurementList() {
        // Acts only while the list panel is visible: an empty adapter shows the placeholder
        // instead of the list.
        if (measured_values_layout.getVisibility() == View.VISIBLE) {
            if (measurementAdapter.isEmpty()) {
                measurementList.setVisibility(View.GONE);
                measurementEmpty.setVisibility(View.VISIBLE);
            } else {
                measurementList.setVisibility(View.VISIBLE);
                measurementEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Animates the widget back to the center recorded by the other overload.
     */
    private void translate(CenterableWidget widget) {
        widget.view().animate().setDuration(TRANSLATE_DURATION).setInterpolator(TRANSLATE_INTERPOLATOR)
                .x(widget.getDefaultCenter().x).y(widget.getDefaultCenter().y);
    }

    private void translate(CenterableWidget widget, float x, float y) {
        // Records the current position as the default center before moving, so the single-argument
        // overload can return the widget there.
        widget.setDefaultCenter(widget.view().getX(), widget.view().getY());
        widget.view().animate().setDuration(TRANSLATE_DURATION).setInterpolator(TRANSLATE_INTERPOLATOR).x(x)
                .y(y);
    }

    /**
     * The unfiltered fill is replaced straight away, because filterWallDistanceMeasurement clears
     * the adapter and keeps only length types.
     */
    public void updateMeasurementListWall() {
        measurementAdapter.clear();
        updateUnFilteredMeasurementList();
        filterWallDistanceMeasurement();
        handleEmptyMeasurementList();
    }

    /**
     * Priority is line, then rectangle, then angle. For an angle, the line-side selections show
     * length results and the point selections show angle results; the filters read the manager's
     * list themselves.
     */
    private void updateMeasurementList(List<DistanceMeasurement> data) {
        measurementAdapter.clear();

        if (selectedMeasureLine != null) {
            filterDistanceMeasurement();

        } else if (selectedMeasureRectangle != null) {
            filterAreaMeasurement();

        } else if (selectedMeasureAngle != null && getSelectedAngle() != null) {
            if (selectedMeasureAngle != null && selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)
                    || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)) {
                filterAngleLengthMeasurement();
            } else if ((AngleTypeSelection.Point1 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point1))
                    || (AngleTypeSelection.Point2 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point2))
                    || (AngleTypeSelection.Point3 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point3))) {
                filterAngleDegreeMeasurement();
            }
        } else if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
            updateUnFilteredMeasurementList();
        }
        handleEmptyMeasurementList();

    }

    private void updateUnFilteredMeasurementList() {
        // Without a manager the adapter keeps its current contents, and only the empty-state check
        // runs.
        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();
            for (int i = 0; i < measurements.size(); i++) {
                measurementAdapter.add(measurements.get(i));
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    protected int getValuesPadding() {
        // The computed padding is cached in valuesContainerPadding once it is non-zero.
        if (valuesContainerPadding == 0) {
            valuesContainerPadding = Screen.dip2px(0);
        }
        return valuesContainerPadding;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(this);
            if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
                updateUnFilteredMeasurementList();
            } else {
                updateMeasurementList(measurementMgr.getGlobalMeasurementsList());
            }
        }
        btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(MeasuringMasterApp.getActivity());
        if (btDeviceMgr != null) {
            btDeviceMgr.addOnBTDeviceListener(this);
        }

    }


    /**
     * Last id passed to onBoxTab; onMeasuredButtonClicked reads it to decide between pickers and
     * keyboard.
     */
    int valueId;

    protected void onBoxTab(MenuValueField field, int id) {
        // If auto-commit is on and a positive stored value exists, the tap writes that value
        // straight into the field, commits it and resets the stored value, without entering edit
        // mode; otherwise editing starts on this field.
        if (!isEditing()) {
            if (isAutoCommit() && getMeasureValue() > 0) {
                field.setValueInMM(getMeasureValue());
                onActionEnter(field, null);
                setMeasureValue(0);
                setAutoCommit(false);
            } else {
                startEditing(field.getIndex());
            }
        }
        valueId = id;
        // Feet, inch and plain value labels never use the fraction pickers, so those are hidden.
        if (valueId == R.id.valueLabel1 || valueId == R.id.valueLabel2 || valueId == R.id.valueLabel) {
            rl_numeric.setVisibility(GONE);
            denominatorPicker.setVisibility(GONE);
            numeratorPicker.setVisibility(GONE);
        }


        if (getSelectedWallRect() != null) {

            if (getMeasurementType() == 3) {
                field.setVolumeMeasurement(true);

            } else if (getMeasurementType() == 2 || getMeasurementType() == 10 || getMeasurementType() == 3) {
                field.setAreaMeasurement(true);
            } else {
                field.setVolumeMeasurement(false);
                field.setAreaMeasurement(false);
            }
        }

        boolean checkFraction = false;
        if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
            // Third label or box under a fractional unit: the keyboard is hidden and the pickers
            // are set from the field's current "n/d" text.
            if (isEditing() && (id == R.id.valueLabel3 || id == R.id.boxViewFtInc3)) {
                numericKeyboard.setVisibility(View.INVISIBLE);

                // Default used when the fraction label is empty; its "1" is not a listed
                // denominator, so indexOf gives -1 and updatePickerValues(-1) offers numerators 0
                // and 1. Example: "3/8" splits to ["3","8"], giving denominator index 2 and
                // numerators 0 to 7 with 3 selected.
                String[] stringArray = new String[]{"0", "1"};

                if (!editingField.getValueLabel3().getText().toString().isEmpty()) {
                    stringArray = editingField.getValueLabel3().getText().toString().trim().split("/");
                }

                // The picker value is an index into this array, so its range runs from 0 to 4.
                final String[] denominatorValues = {"2", "4", "8", "16", "32"};

                denominatorPicker.setDisplayedValues(denominatorValues);
                denominatorPicker.setWrapSelectorWheel(false);
                denominatorPicker.setMinValue(0);
                denominatorPicker.setMaxValue(denominatorValues.length - 1);

                int array1index = Arrays.asList(denominatorValues).indexOf(stringArray[1]);
                denominatorPicker.setValue(array1index);
                updatePickerValues(array1index);
                // A new denominator rebuilds the numerator list first; then both picker positions
                // are read back as strings and written to the field. Example: moving from 8 to 16
                // gives index 3 and numerators 0 to 15.
                denominatorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        updatePickerValues(newVal);

                        setNumeratorValue(String.valueOf(numeratorValues[numeratorPicker.getValue()]));
                        setDenominatorValue(String.valueOf(denominatorValues[denominatorPicker.getValue()]));
                        editingField.setFractionValue(getNumeratorValue(), getDenominatorValue());

                    }
                });
                // Stops typing into the picker's text box, so values change only by scrolling.
                enableNumberPickerManualEditing(denominatorPicker, false);

                // indexOf gives -1 when the current numerator is not in the list for the chosen
                // denominator.
                if (numeratorValues != null) {
                    int index = Arrays.asList(numeratorValues).indexOf(stringArray[0]);
                    numeratorPicker.setValue(index);
                }

                numeratorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        setNumeratorValue(String.valueOf(numeratorValues[numeratorPicker.getValue()]));

                        setDenominatorValue(String.valueOf(denominatorValues[denominatorPicker.getValue()]));
                        editingField.setFractionValue(getNumeratorValue(), getDenominatorValue());

                    }

                });
                enableNumberPickerManualEditing(numeratorPicker, false);

                Animation animation = new TranslateAnimation(0, 0, 300, 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                rl_numeric.startAnimation(animation);

                // Keeps the keyboard hidden in the final visibility step below.
                checkFraction = true;
            }

            // A zero-length animation with fillAfter runs on every tap under a fractional unit,
            // snapping rl_numeric to its resting position.
            Animation animation = new TranslateAnimation(0, 0, 300, 0);
            animation.setDuration(0);
            animation.setFillAfter(true);
            rl_numeric.startAnimation(animation);
        }

        if (isEditing() && !checkFraction) {
            rl_numeric.setVisibility(GONE);
            numericKeyboard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Numerator choices grow with the denominator: index i offers 0 to 2^(i+1)−1, for example
     * index 2 (denominator 8) offers 0 to 7. Index -1 falls back to 0 and 1; any other index keeps
     * what the picker already shows.
     */
    private void updatePickerValues(int index) {

        if (index == 0) {
            numeratorValues = new String[]{"0", "1"};
        } else if (index == 1) {
            numeratorValues = new String[]{"0", "1", "2", "3"};
        } else if (index == 2) {
            numeratorValues = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        } else if (index == 3) {
            numeratorValues = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
        } else if (index == 4) {
            numeratorValues = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        } else if (index == -1) {
            numeratorValues = new String[]{"0", "1"};
        } else {
            numeratorValues = numeratorPicker.getDisplayedValues();
        }

        numeratorPicker.setMinValue(0);
        numeratorPicker.setWrapSelectorWheel(false);
        // The displayed values are cleared before the maximum changes, so the picker never holds
        // an array whose length differs from the new range.
        numeratorPicker.setDisplayedValues(null);

        if (numeratorValues != null) {
            numeratorPicker.setMaxValue(numeratorValues.length - 1);
            numeratorPicker.setDisplayedValues(numeratorValues);
        }
    }

    public void enableNumberPickerManualEditing(NumberPicker picker, boolean isEnable) {
        // Only the first EditText child, the picker's text box, is changed.
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setFocusable(isEnable);
                break;
            }
        }
    }

    RelativeLayout rl_numeric;


    /**
     * Choices currently shown in the numerator picker; it is rebuilt by updatePickerValues.
     */
    String[] numeratorValues;
    /**
     * Last numerator and denominator strings read from the pickers and written to the editing
     * field.
     */
    String numeratorValue = "";
    String denominatorValue = "";

    NumberPicker numeratorPicker, denominatorPicker;

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        // Inflates the layout, wires the keyboard, pickers, tick, measured-values and remote
        // buttons, then sizes the views by device type. Example for a phone in portrait with a
        // width of 1080 px: keyboard 831, right icons 216, list 1047 (integer division drops the
        // fraction).
        View contentView = View.inflate(context, R.layout.popover_value_view_new_keypad, null);
        valuesContainer = (ViewGroup) contentView.findViewById(R.id.valuesContainer);
        valuesContainer.setPadding(getValuesPadding(), getValuesPadding(), getValuesPadding(), getValuesPadding());
        inputContainer = (LinearLayout) contentView.findViewById(R.id.inputContainer);
        // Input area, pickers and list all start hidden; onStartEditing reveals the input area.
        inputContainer.setVisibility(GONE);
        numericKeyboard = (NumericKeyboard) contentView.findViewById(R.id.keyboard_numeric);
        // editingField is still null here; onStartEditing binds the keyboard again to the real
        // field.
        numericKeyboard.setOnValueChangeListener(this, editingField);
        numericKeyboard.setOnKeyListener(this);
        numericKeyboard.setVisibility(View.VISIBLE);
        layout_right_icons = (LinearLayout) contentView.findViewById(R.id.layout_right_icons);
        measured_values_layout = (FrameLayout) contentView.findViewById(R.id.measured_values_layout);
        measured_values_layout.setVisibility(GONE);
        rl_numeric = (RelativeLayout) contentView.findViewById(R.id.numeric_layout);
        numeratorPicker = (NumberPicker) contentView.findViewById(R.id.numberPicker1);
        denominatorPicker = (NumberPicker) contentView.findViewById(R.id.numberPicker2);
        rl_numeric.setVisibility(GONE);
        numeratorPicker.setVisibility(GONE);
        denominatorPicker.setVisibility(GONE);


        DisplayMetrics metrics = new DisplayMetrics();
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeight = metrics.heightPixels;
        int deviceWidth = metrics.widthPixels;


        tick_icon = (LinearLayout) contentView.findViewById(R.id.tick_icon);
        tick_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tick button behaves exactly like Enter on the keyboard.
                onEnter();
            }
        });

        img_measured_values = (LinearLayout) contentView.findViewById(R.id.img_measured_values);
        img_measured_values.setVisibility(View.INVISIBLE);
        setImg_measured_values(img_measured_values);
        img_measured_values.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onMeasuredButtonClicked();
            }
        });
        checkRemotePopUp(context);

        remoteicon = (LinearLayout) contentView.findViewById(R.id.remote_icon);

        if (context instanceof WallViewActivity) {
            isWallObjectOrNoteSelected = true;
        }

        remoteicon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteControlCommandsUtils.openRemoteMeasurementDialog(activity, getMeasurementPopOverResult());
            }
        });

        measurementAdapter = new MeasurementAdapter(context, appSettings);
        measurementAdapter.setOnItemClickListener(this);

        measurementList = (ListView) contentView.findViewById(R.id.measurement_list);
        measurementList.setAdapter(measurementAdapter);
        measurementEmpty = contentView.findViewById(R.id.measurement_empty);
        measurementList.setVisibility(GONE);
        measurementEmpty.setVisibility(GONE);


        if (editingField != null) {
            editingField.setWallObjectOrNoteSelected(true);
        }


        // Phone in portrait: the keyboard and pickers take 77% of the screen width, the right
        // icons 20%, the list 97%.
        if (!DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            keyboardParams.width = (deviceWidth * 77 / 100);
            numericKeyboard.setLayoutParams(keyboardParams);

            FrameLayout.LayoutParams measuredlayoutparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // MATCH_PARENT
            measuredlayoutparams.width = (deviceWidth * 97 / 100); // measuredlayout width
            FrameLayout.LayoutParams layoutParamspicker = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParamspicker.width = keyboardParams.width;
            layoutParamspicker.topMargin = Screen.dpToPx(40);
            rl_numeric.setLayoutParams(layoutParamspicker);

            rightIconsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rightIconsParams.width = (deviceWidth * 20 / 100); // remote and check icon width
            layout_right_icons.setLayoutParams(rightIconsParams);

            measurementList.setLayoutParams(measuredlayoutparams);

        } else if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            // Phone in landscape: with check() true inside WallViewActivity, the keyboard takes
            // 80% and the icons 20% of the full width; otherwise both come from 68% of the width.
            // Example: for a width of 2000 px, 1360 gives keyboard 1088 and icons 272.
            if (check() && isWallObjectOrNoteSelected) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.width = (deviceWidth * 80 / 100);
                numericKeyboard.setLayoutParams(params);

                FrameLayout.LayoutParams layoutParamspicker = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParamspicker.width = params.width;
                layoutParamspicker.topMargin = Screen.dpToPx(80);
                rl_numeric.setLayoutParams(layoutParamspicker);
                numericKeyboard.setViewHeight(params.height);

                rightIconsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                rightIconsParams.width = (deviceWidth * 20 / 100); // remote and check icon width
                layout_right_icons.setLayoutParams(rightIconsParams);

                // The remote and tick buttons are at least two keyboard key heights plus padding
                // tall.
                remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
                tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));

            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                int width = (deviceWidth * 68 / 100);

                params.width = (width * 80 / 100);
                numericKeyboard.setLayoutParams(params);

                FrameLayout.LayoutParams layoutParamspicker = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParamspicker.width = params.width;
                layoutParamspicker.topMargin = Screen.dpToPx(80);
                rl_numeric.setLayoutParams(layoutParamspicker);

                rightIconsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                rightIconsParams.width = (width * 20 / 100); // remote and check icon width
                layout_right_icons.setLayoutParams(rightIconsParams);

                remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
                tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
            }
            invalidate();

        } else {
            // Remaining case: widths come from the popup_std_size_min_size dimension, 85% for
            // tablets and 82% otherwise, with 25% for the icons; an open list is closed back to
            // the input area.
            LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams layoutParamspicker = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            final int minSize = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);

            if (DeviceUtils.isTablet(getContext())) {
                keyboardParams.width = (minSize * 85 / 100);
                layoutParamspicker.width = keyboardParams.width;
            } else {
                keyboardParams.width = (minSize * 82 / 100);
                layoutParamspicker.width = keyboardParams.width;
            }

            if (measured_values_layout.getVisibility() == View.VISIBLE) {
                measured_values_layout.setVisibility(GONE);
                measurementList.setVisibility(GONE);
                measurementEmpty.setVisibility(GONE);
                inputContainer.setVisibility(View.VISIBLE);
                img_measured_values.setVisibility(View.VISIBLE);
            }

            numericKeyboard.setLayoutParams(keyboardParams);

            layoutParamspicker.topMargin = Screen.dpToPx(40);
            rl_numeric.setLayoutParams(layoutParamspicker);

            rightIconsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightIconsParams.width = (minSize * 25 / 100); // remote and check icon width

            layout_right_icons.setLayoutParams(rightIconsParams);
        }

        addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The field list is created only here, so addValueField must not run before onCreate.
        valueFields = new ArrayList<MenuValueField>();
        // The measurement manager is looked up only for Activity contexts; if it is null, the
        // list-filling methods leave the adapter unchanged.
        if (context instanceof Activity) {
            measurementMgr = MeasuringMasterApp.getMeasurementManager((Activity) context);
        }

    }

    public void checkRemotePopUp(Context context) {
        // The remote button is enabled, at full opacity, only with a connected device, a
        // controller, and an editing field whose key is not "stages"; otherwise it is shown at 40%
        // opacity. The measured-values button is disabled only for "stages".
        IBTDeviceManager deviceMgr = MeasuringMasterApp.getBTDeviceManager((Activity) context);
        if (deviceMgr != null && remoteicon != null) {
            GLMDeviceController controller = deviceMgr.getGLMDeviceController();
            remoteicon.setEnabled(deviceMgr.isConnected() && controller != null && (editingField == null || !editingField.getKey().equals("stages")));
            remoteicon.setAlpha(deviceMgr.isConnected() && controller != null && (editingField == null || !editingField.getKey().equals("stages")) ? 1.0f : 0.4f);
            if (editingField != null && (editingField.getKey().equals("stages"))) {
                img_measured_values.setEnabled(false);
                img_measured_values.setAlpha(0.4f);
            } else {
                img_measured_values.setEnabled(true);
                img_measured_values.setAlpha(1.0f);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (measurementMgr != null) {
            measurementMgr.unregisterChangedNotification(this);
        }

        if (inputContainer != null) {
            inputContainer.setVisibility(GONE);
        }

        if (img_measured_values != null) {
            img_measured_values.setVisibility(INVISIBLE);
        }

        if (measured_values_layout != null) {
            measured_values_layout.setVisibility(GONE);
        }

        if (rl_numeric != null) {
            rl_numeric.setVisibility(GONE);
        }
        btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(MeasuringMasterApp.getActivity());
        if (btDeviceMgr != null) {
            btDeviceMgr.removeOnBTDeviceListener(this);
        }

        for (MenuValueField field : valueFields) {
            field.setVisibility(View.VISIBLE);
        }
    }

    protected void onEndEditing() {
        // editingField is cleared first, so isEditing is false for everything that follows.
        if (editingField != null) {
            editingField = null;
        }


        measured_values_layout.setVisibility(GONE);
        rl_numeric.setVisibility(GONE);
        showInputContainer(false);

        // Each field leaves edit mode, taking the manual-entry flag from the selected rectangle,
        // if one is selected.
        for (MenuValueField field : valueFields) {

            field.setEnabled(field.isEnabled());
            boolean isManualEntry = false;
            if (getSelectedWallRect() != null && getSelectedWallRect().getIsManualEntry()) {
                isManualEntry = true;
            }
            field.setEditing(false, isManualEntry);
        }

        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            refreshPopUpInLandscapeModeAfterEditing();
        }
        measured_values_layout.setVisibility(GONE);
        measurementList.setVisibility(GONE);
        measurementEmpty.setVisibility(GONE);

        // With no editing field, the "stages" rule no longer disables the remote and
        // measured-values buttons.
        checkRemotePopUp(getContext());


    }

    protected void onStartEditing(int index) {
        // The field whose index matches becomes the editing field and listens for value-field
        // changes; every other field fades out.
        for (MenuValueField field : valueFields) {
            if (field.getIndex() == index) {
                editingField = field;
                if (check()) {
                    editingField.setWallObjectOrNoteSelected(true);
                    numericKeyboard.setWallObjectOrNoteSelected(true);
                }

                boolean isManualEntry = false;
                if (getSelectedWallRect() != null && getSelectedWallRect().getIsManualEntry()) {
                    isManualEntry = true;
                }

                field.setEditing(true, isManualEntry);
                editingField.setOnValueFieldChangeListener(this);
            } else {
                Animations.fadeView(field, View.GONE);
            }
        }

        // Binds the keyboard to the newly chosen field; in onCreate it was bound while
        // editingField was still null.
        numericKeyboard.setOnValueChangeListener(this, editingField);

        // Phone landscape, for wall fields without a menu item or in the length view: keyboard at
        // 77% and icons at 20% of the screen width.
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && (editingField.isWallWithoutMenuItem || isFromLengthView)) {

            DisplayMetrics metrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int deviceHeight = metrics.heightPixels;
            int deviceWidth = metrics.widthPixels;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.width = (deviceWidth * 77 / 100);
            numericKeyboard.setLayoutParams(params);
            editingField.setWallObjectOrNoteSelected(true);
            numericKeyboard.setWallObjectOrNoteSelected(true);
            numericKeyboard.setViewHeight(params.height);
            numericKeyboard.setKeyWidth();

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params1.width = (deviceWidth * 20 / 100);
            layout_right_icons.setLayoutParams(params1);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params3.width = params1.width;

            img_measured_values.setLayoutParams(params3);

            remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
            tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));

        } else {
            // rightIconsParams is set in every layout branch of onCreate, so the measured-values
            // button matches the icon column.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params1.width = rightIconsParams.width;
            img_measured_values.setLayoutParams(params1);
        }

        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            if (editingField != null) {
                refreshPopUpInLandscapeMode();
            }
        }
        // Clears input left over from the previous edit before the input area slides in.
        numericKeyboard.clear();
        showInputContainer(true);

        checkRemotePopUp(getContext());
    }

    protected void showInputContainer(boolean show) {
        // The list and the pickers are always hidden here; the input area and the measured-values
        // button follow the show flag.
        Animations.slideView(inputContainer, show ? View.VISIBLE : View.GONE);
        Animations.slideView(measured_values_layout, View.GONE);
        Animations.slideView(img_measured_values, show ? View.VISIBLE : View.INVISIBLE);
        Animations.slideView(rl_numeric, View.GONE);
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        updateMeasurementList(manager.getGlobalMeasurementsList());
    }

    protected void filterDistanceMeasurement() {
        // Keeps only length result types 1, 6, 7, 8, 9 and 14, and only while a line is selected;
        // otherwise the list stays empty.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();

            if (selectedMeasureLine != null) {
                for (int i = 0; i < measurements.size(); i++) {
                    if (measurements.get(i).getResultType() == 1 || measurements.get(i).getResultType() == 7
                            || measurements.get(i).getResultType() == 8 || measurements.get(i).getResultType() == 9
                            || measurements.get(i).getResultType() == 6 || measurements.get(i).getResultType() == 14) {
                        measurementAdapter.add(measurements.get(i));
                    }
                }
            }

            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }

        handleEmptyMeasurementList();

    }

    protected void filterWallDistanceMeasurement() {
        // Same length types as filterDistanceMeasurement, but it does not require a selected line.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();
            for (int i = 0; i < measurements.size(); i++) {
                if (measurements.get(i).getResultType() == 1 || measurements.get(i).getResultType() == 7
                        || measurements.get(i).getResultType() == 8 || measurements.get(i).getResultType() == 9
                        || measurements.get(i).getResultType() == 6 || measurements.get(i).getResultType() == 14) {
                    measurementAdapter.add(measurements.get(i));
                }
            }
            measurementList.setAdapter(measurementAdapter);
            measurementAdapter.notifyDataSetChanged();
        }

        handleEmptyMeasurementList();
    }


    protected void filterStairsRotationAngleDegreeMeasurement() {
        // Shows only type 4 results and sets the remote mode to Angle.
        setMeasurementPopOverResult(MeasureMode.Angle.getValue());

        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();
            for (int i = 0; i < measurements.size(); i++) {
                if (measurements.get(i).getResultType() == 4) {
                    measurementAdapter.add(measurements.get(i));
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    protected void filterAreaMeasurement() {
        // Keeps result types 2, 3 and 10 when a rectangle is selected; the remote mode is left at
        // whatever was set before.
        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();

            if (selectedMeasureRectangle != null) {
                for (int i = 0; i < measurements.size(); i++) {
                    if (measurements.get(i).getResultType() == 2 || measurements.get(i).getResultType() == 3 || measurements.get(i).getResultType() == 10) {
                        measurementAdapter.add(measurements.get(i));
                    }
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();

    }

    protected void filterAngleDegreeMeasurement() {
        // Type 4 results are listed only when one of the three point selections is active.
        setMeasurementPopOverResult(MeasureMode.Angle.getValue());

        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();

            if (selectedMeasureAngle != null && (selectedMeasureAngle != null && selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point1)
                    || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point2)
                    || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point3))) {
                for (int i = 0; i < measurements.size(); i++) {
                    if (measurements.get(i).getResultType() == 4) {
                        measurementAdapter.add(measurements.get(i));
                    }
                }
            }

            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }

        handleEmptyMeasurementList();

    }

    protected void filterAngleLengthMeasurement() {
        // For the two line-side selections of an angle, lists length types and sets the remote
        // mode to Line.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());

        if (measurementMgr != null) {
            measurementAdapter.clear();
            measurementMgr.registerChangedNotification(MenuValueView.this);
            List<DistanceMeasurement> measurements = measurementMgr.getGlobalMeasurementsList();

            if (selectedMeasureAngle != null && (selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)
                    || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE))) {
                for (int i = 0; i < measurements.size(); i++) {
                    if (measurements.get(i).getResultType() == 1 || measurements.get(i).getResultType() == 7
                            || measurements.get(i).getResultType() == 8 || measurements.get(i).getResultType() == 9
                            || measurements.get(i).getResultType() == 6 || measurements.get(i).getResultType() == 14) {
                        measurementAdapter.add(measurements.get(i));
                    }
                }
            }

            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }

        handleEmptyMeasurementList();
    }

    public int getMeasurementType() {
        return measurementType;
    }

    @Override
    public void onKey(View v, NumericKeyboard.NumAction action) {
        // Key actions reach the field only while editing.
        if (editingField != null) {
            editingField.onEnteringKeyValue(v, action);
        }
    }


    public int getMeasurementPopOverResult() {
        return measurementPopOverResult;
    }

    public void setMeasurementPopOverResult(int measurementPopOverResult) {
        this.measurementPopOverResult = measurementPopOverResult;
    }

    public String getNumeratorValue() {
        return numeratorValue;
    }

    public void setNumeratorValue(String currentValue) {
        this.numeratorValue = currentValue;
    }

    public String getDenominatorValue() {
        return denominatorValue;
    }

    public void setDenominatorValue(String denominatorValue) {
        this.denominatorValue = denominatorValue;
    }

    @Override
    public void onDeviceConnected(MTBluetoothDevice com) {
        // Posted to the UI thread because it changes button state and opacity.
        MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkRemotePopUp(getContext());
            }
        });
    }

    @Override
    public void onDeviceDisconnected() {
        MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkRemotePopUp(getContext());
            }
        });
    }

    /**
     * Only connect and disconnect events matter to this view; the other Bluetooth callbacks are
     * left empty.
     */
    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement gisMeasurement) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement gisMeasurement, byte[] data) {
    }

    @Override
    public void onMeasurementResult(DistanceMeasurement measurement) {
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement distanceMeasurement, boolean moreMeasurementsComing) {
    }

    @Override
    public void onDeviceListChanged(ArrayList<MTBluetoothDevice> currentDevices) {
    }

    @Override
    public void connectivityStatusChanged(int newState) {
    }

    @Override
    public void syncStarted() {

    }

    @Override
    public void syncFinished() {

    }

    @Override
    public void onValueFieldChange() {
        // Clears the keyboard's input when the field reports a change, so typing starts fresh.
        if (numericKeyboard != null)
            numericKeyboard.clear();
    }

    @Override
    public void onSelectNonFractionalFields() {
        // Shows the keyboard and hides the pickers; since the keyboard has just been made visible,
        // the inner check always hides the pickers again.
        if (rl_numeric != null) {
            rl_numeric.setVisibility(GONE);
            numeratorPicker.setVisibility(GONE);
            denominatorPicker.setVisibility(GONE);
            numericKeyboard.setVisibility(View.VISIBLE);
            if (numericKeyboard.getVisibility() == View.VISIBLE || measured_values_layout.getVisibility() == View.VISIBLE) {
                rl_numeric.setVisibility(GONE);
                numeratorPicker.setVisibility(GONE);
                denominatorPicker.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onSelectFractionalFields() {
        // Shows the pickers in place of the keyboard unless the stored-measurement list is open,
        // in which case they stay hidden.
        if (rl_numeric != null) {
            rl_numeric.setVisibility(View.VISIBLE);
            numeratorPicker.setVisibility(View.VISIBLE);
            denominatorPicker.setVisibility(View.VISIBLE);
            numericKeyboard.setVisibility(View.INVISIBLE);
            if (measured_values_layout.getVisibility() == View.VISIBLE) {
                rl_numeric.setVisibility(GONE);
                numeratorPicker.setVisibility(GONE);
                denominatorPicker.setVisibility(GONE);
            } else {
                rl_numeric.setVisibility(View.VISIBLE);
                numeratorPicker.setVisibility(View.VISIBLE);
                denominatorPicker.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onGISPictureProgress(int progress) {
    }
}
