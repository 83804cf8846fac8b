/*
 * Shows one measured value inside a popover and lets the user edit it, either as a single decimal
 * label or, for the feet-inch-fraction and inch-fraction units, as separate feet, inch and
 * fraction labels. The value is stored in millimetres (valueInMM) and turned into a display figure
 * (valueDisplay) through the field's unit: setValueInMM and setValue(boolean) go from millimetres
 * to labels, onEnteringKeyValue trims and caps typed text, and onActionEnter reads the labels back
 * into millimetres. setEditing and updateLayoutView switch between the compact and editing
 * layouts, pick the active label and animate the boxes, after which refreshLabelStatus shows clear
 * buttons and focus backgrounds for that label. onCreate must run first, because it inflates the
 * layout and looks up every child view the other methods use.
 */
package com.bosch.measuringmaster.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.widgets.CenterableLayout;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard;
import com.bosch.measuringmaster.utils.Animations;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.ResizeAnimation;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MenuValueField extends CenterableLayout implements CenterableWidget, View.OnClickListener, AppSettings.OnSettingsChangedListener {

    /**
     * Both points are mutated in place by the setters, so getCenter and getDefaultCenter hand out
     * the same live objects every time.
     */
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();
    /**
     * For linear fields this holds millimetres; for area and volume fields the unit converts it
     * with dimension 2 or 3, and for angle fields it holds the displayed angle number with no
     * conversion at all.
     */
    public double valueInMM;
    public boolean isPicture = false;
    public boolean isStair = false;
    public boolean isWallPosition = false;
    public boolean isWallWithoutMenuItem = false;
    public boolean isFieldWithSingleItem = false;
    public boolean isWallAnglePopover = false;
    RelativeLayout valueFieldLayout;
    /**
     * Fractional part of the inch entry as a number, e.g. 0.5 for a fraction label of 1/2; written
     * by footInchFractionsToMillimetres and setFractionValue.
     */
    double valueThree;
    /**
     * Assigned in onCreate only when the context is an Activity; most methods here call
     * appSettings.getUnit() without a null check.
     */
    private AppSettings appSettings;
    private TextView valueLabel;
    private TextView valueLabel1;
    private TextView valueLabel2;
    private TextView valueLabel3;
    private TextView titleLabel;
    private boolean supportMeasureValue;
    private TextView unitLabel;
    private TextView unitQuickSketch;
    private TextView fieldUnitLabel;
    private int index;
    private String key;
    private String unitText;
    /**
     * Set from XML attributes in initialize; when a constructor without attributes is used they
     * keep the int default 0, which is View.VISIBLE.
     */
    private int unitVisibility;
    private boolean editing;
    private int titleVisibility;
    private ImageView clearButton;
    private ImageView clearButton1;
    private ImageView clearButton2;
    private ImageView clearButton3;
    private String titleText;
    /**
     * Shown instead of valueInMM whenever valueInMM is zero or negative.
     */
    private double defaultValueInMM;
    /**
     * Together with maxValueInMM this is the clamp range applied by setValueInMM,
     * setValueInMMTaiwanese and onActionEnter to non-picture linear values.
     */
    private double minValueInMM;
    private double maxValueInMM = 50000;
    private double maxAreaValueInMM = 9999000;
    /**
     * Plain storage read by getValue and written by setValue(double); it is separate from
     * valueDisplay even though onActionEnter copies valueDisplay into it.
     */
    private double value;
    /**
     * The value in the field's unit as shown in the labels; set from valueInMM by
     * setValue(boolean), from typed text by setDisplayValue, and read back by onActionEnter.
     */
    private double valueDisplay;
    /**
     * When non-null it replaces the app unit in getUnit, and customDecimalPlaces replaces the
     * app's decimal places in formatting.
     */
    private Converter customUnit;
    private int customDecimalPlaces;
    private OnClickListener onClickListener;
    /**
     * The label that keyboard input goes to; it is one of valueLabel, valueLabel1, valueLabel2 or
     * valueLabel3 as chosen by checkValueFields, updateLayoutView or setActiveField.
     */
    private TextView activeField;
    private View boxView;
    private View boxViewFtInc;
    private View boxViewFtInc1;
    private View boxViewFtInc2;
    private View boxViewFtInc3;
    private LinearLayout img_measured_values;
    /**
     * Set by onActionEnter and cleared by resetAnimationValue, so the collapse animation in
     * setEditing(false) runs once after an entry was confirmed.
     */
    private boolean onEnter = false; // entering value

    private boolean isAngleMeasurement = false;
    private boolean isAreaMeasurement = false;
    private boolean isVolumeMeasurement = false;
    private boolean isManualMeasurement = false;

    private boolean isLengthView = false;
    private boolean isWallObjectOrNoteSelected = false; // to check for wall object/ Note edit
    private OnValueFieldChangeListener mValueFieldChangeListener;

    /**
     * initialize must run before onCreate because onCreate applies the title and unit visibility
     * and texts that initialize reads from the XML attributes.
     */
    public MenuValueField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
        onCreate(context);
    }

    public MenuValueField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
        onCreate(context);
    }

    /**
     * Without attributes the title and unit texts stay null, so onCreate leaves the layout's own
     * texts unless app settings supply a unit.
     */
    public MenuValueField(Context context) {
        super(context);
        onCreate(context);
    }

    /**
     * The name must not be null, since equals is called on it; the two checks are independent and
     * flag wall fields without a menu item and fields with a single menu item.
     */
    public MenuValueField(Context context, String title, String name, int index) {
        super(context);
        this.key = name;
        if (name.equals("value") || name.equals("suspended")) {
            setWallWithoutMenuItem(true);
        }
        if (name.equals("thickness") || name.equals("length")) {
            setFieldWithSingleMenuItem(true);
        }
        this.index = index;
        onCreate(context);
    }

    /*
     * Getter method for valueField1
     * */
    public TextView getValueLabel1() {
        return valueLabel1;
    }

    /*
     * Getter method for valueField2
     * */
    public TextView getValueLabel2() {
        return valueLabel2;
    }

    /*
     * Getter method for valueField3
     * */
    public TextView getValueLabel3() {
        return valueLabel3;
    }

    public TextView getActiveField() {
        return activeField;
    }

    public void setWallObjectOrNoteSelected(boolean wallObjectOrNoteSelected) {
        this.isWallObjectOrNoteSelected = wallObjectOrNoteSelected;
    }

    public boolean isPicture() {
        return this.isPicture;
    }

    public void setPicture(boolean isPicture) {
        this.isPicture = isPicture;
    }

    public boolean isStairRotationStage() {
        return this.isStair;
    }

    public void setStairRotationStage(boolean isStair) {
        this.isStair = isStair;
    }

    public boolean isWallPosition() {
        return isWallPosition;
    }

    public void setWallPosition(boolean wallPosition) {
        isWallPosition = wallPosition;
    }

    /**
     * Whether the menu fields in the popover use the angle unit.
     *
     * @return true if used for angle by wall and stairs
     */
    public boolean isWallAnglePopover() {
        return isWallAnglePopover;
    }

    public void setWallAnglePopover(boolean wallAnglePopover) {
        isWallAnglePopover = wallAnglePopover;
    }

    public boolean isWallWithoutMenuItem() {
        return isWallWithoutMenuItem;
    }

    public void setWallWithoutMenuItem(boolean wallWithoutMenuItem) {
        isWallWithoutMenuItem = wallWithoutMenuItem;
    }

    public void setFieldWithSingleMenuItem(boolean isFieldWithSingleMenuItem) {
        this.isFieldWithSingleItem = isFieldWithSingleMenuItem;
    }

    public void setOnValueFieldChangeListener(OnValueFieldChangeListener listener) {
        mValueFieldChangeListener = listener;
    }

    /**
     * Returns the max value.
     *
     * @return The max value in mm.
     */
    public double getMaxValueInMM() {
        return maxValueInMM;
    }

    /**
     * @see CenterableWidget#getCenter()
     */
    @Override
    public CGPoint getCenter() {
        return center;
    }

    /**
     * Returns the original defined default center of the widget.
     *
     * @return The default center.
     */
    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    /**
     * Gets the default value in mm.
     *
     * @return The default value in mm.
     */
    public double getDefaultValueInMM() {
        return defaultValueInMM;
    }

    /**
     * @return The index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the title label.
     *
     * @return the title label
     */
    public TextView getTitleLabel() {
        return titleLabel;
    }

    /**
     * Checks whether the menu value field supports measure values.
     *
     * @return true or false
     */
    public boolean isSupportMeasureValue() {
        return supportMeasureValue;
    }

    /**
     * Gets the unit of the value field which is the app setting or the custom unit.
     *
     * @return The unit or customOne.
     */
    public Converter getUnit() {
        // A custom unit always wins; with none, the unit comes from the current app settings, so a
        // settings change alters the result without any call to this class.
        return customUnit != null ? customUnit : appSettings.getUnit();
    }

    /**
     * Returns the unit label
     *
     * @return the unit label
     */
    public TextView getUnitLabel() {
        return unitLabel;
    }

    /**
     * Returns the  unit label in measure and set view
     *
     * @return unit label txt
     */
    public TextView getUnitQuickSketch() {
        return unitQuickSketch;
    }

    /**
     * Get the value in mm.
     *
     * @return The value in mm.
     */
    public double getValueInMM() {
        return valueInMM;
    }

    /**
     * Returns the value label
     *
     * @return the value label
     */
    public TextView getValueLabel() {
        return valueLabel;
    }

    /**
     * Call on hitting the Enter key in popover
     */
    public void onActionEnter() {
        // Marks that an entry was confirmed, so the next setEditing(false) on a phone runs the
        // collapse animation through resetAnimationValue.
        onEnter = true;
        String feetText = "";
        String inchText = "";
        String fractionText = "";
        // Angle fields take the typed number as is; everything else is converted back to
        // millimetres and, except for pictures, clamped to the min and max range.
        if (isAngleMeasurement()) {
            setValue(valueDisplay);
            valueInMM = valueDisplay;
        } else {
            setManualMeasurement(true);
            Converter unit = getUnit();
            // Clearing the area flag means a field flagged both area and volume is handled as
            // volume from here on, including in later setValue calls.
            if (isVolumeMeasurement()) {
                setAreaMeasurement(false);
            }
            // Volumes entered while the app unit is displayed as the Taiwanese foot are converted
            // with metres instead.
            if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                unit = Unit.m;
            }
            double valueInMMConverted = 0;

            // Only linear fields in the two fraction units read the separate feet, inch and
            // fraction labels; other fields rely on valueDisplay already set by setDisplayValue.
            if (((unit.equals(Unit.ftfractin)) || unit.equals(Unit.fractin)) && (!isAreaMeasurement() && !isVolumeMeasurement())) {

                // Value entered by user converted in mm
                double enteredValueInMM = footInchFractionsToMillimetres();
                // The entered millimetres are formatted and parsed again with the app's unit
                // formatter, which snaps them to the precision the app shows; when
                // MathUtils.convertDouble yields -1 the parsed object is cast to Double instead.
                // If nothing was entered or the app unit is not a fraction unit,
                // valueInMMConverted stays 0.
                if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) && enteredValueInMM > 0) {
                    try {
                        valueInMMConverted = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(MathUtils.formatValue(enteredValueInMM, false, appSettings)));
                        if (valueInMMConverted == -1) {
                            valueInMMConverted = (Double) (appSettings.getUnitFormatter().parse(MathUtils.formatValue(enteredValueInMM, false, appSettings)));
                        }
                    } catch (ParseException e) {
                        Log.e("MenuValueField ", "ParseException ", e);
                        valueInMMConverted = 0;
                    }
                }
                // Falls back to defaultValueInMM when no positive value was entered; e.g. labels
                // 1′, 6″ and 1/2 give 18.5 in, 469.9 mm, which is converted back into the unit for
                // splitting into label texts.
                valueDisplay = unit.fromMillimeter(valueInMMConverted > 0 ? valueInMMConverted : defaultValueInMM, 1);

                if (valueDisplay > 0) {
                    // Inch-fraction values split into whole inches and fraction text; below the
                    // limit unless the field is a picture.
                    if ((valueDisplay < 100000 || isPicture()) && unit == Unit.fractin) {
                        String values[] = appSettings.fractionalInchesArray(valueDisplay);
                        inchText = values[0];
                        if (values.length > 1) {
                            fractionText = values[1];
                        }
                    } else if ((valueDisplay < 1000 || isPicture()) && unit == Unit.ftfractin) {
                        // Rounded to whole 1/32 inches (384 per foot) first, so that 11 63/64″
                        // carries into the feet instead of showing as 12″.
                        double feet = Math.round(valueDisplay * 384) / 384d;
                        feetText = String.format(Locale.US, "%d\u2032", (int) feet);
                        // Scales the leftover fraction of a foot by the foot and inch factors to
                        // get the inch part, which fractionalInches turns into whole inches and an
                        // optional fraction separated by a space.
                        double value = (feet - (int) feet) / Unit.ft.getFactor() * Unit.in.getFactor();
                        String[] inchDegArray = appSettings.fractionalInches(value).split(" ");
                        inchText = inchDegArray[0];
                        if (inchDegArray.length > 1) {
                            fractionText = inchDegArray[1];
                        }
                    }
                }
            }
            // This overload takes a double, so it only stores the figure in value and does not
            // re-render; setValue(boolean) is the rendering method.
            setValue(valueDisplay);
            double max = getMaxValueInMM();
            // Pictures are converted without clamping; area and volume pictures use dimension 2 or
            // 3.
            if (isPicture() && !isAreaMeasurement() && !isVolumeMeasurement()) {
                valueInMM = unit.toMillimeter(valueDisplay, 1);
            } else if (isPicture() && (isAreaMeasurement() || isVolumeMeasurement())) {
                int dimension = isAreaMeasurement() ? 2 : 3;
                valueInMM = unit.toMillimeter(valueDisplay, dimension);
            } else {
                // For fraction units valueInMMConverted already holds the snapped millimetres from
                // above, so it is only derived from valueDisplay for other units.
                if (!(unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin))) {
                    valueInMMConverted = unit.toMillimeter(valueDisplay, 1);
                }
                // Out-of-range entries store the clamped millimetres, e.g. 60000 with max 50000
                // stores 50000, while valueDisplay is recomputed from the unclamped figure through
                // unit.fromValue. A fraction-unit entry that left valueInMMConverted at 0 ends as
                // minValueInMM.
                if (valueInMMConverted < minValueInMM || valueInMMConverted > max) {
                    valueInMM = Math.max(minValueInMM, Math.min(valueInMMConverted, max));
                    valueDisplay = unit.fromValue(valueInMMConverted);
                } else {
                    valueInMM = valueInMMConverted;
                }
            }

        }
        // Because && binds tighter than ||, ftfractin always takes the three-part formatting,
        // while fractin does so only outside area and volume fields.
        if (getUnit().equals(Unit.ftfractin) || (getUnit().equals(Unit.fractin)) && !isAreaMeasurement() && !isVolumeMeasurement()) {

            formatValue(feetText, inchText, fractionText);
        } else {

            formatValue();
        }
    }

    /**
     * Reads the feet, inch and fraction fields and returns the value in mm.
     */
    private double footInchFractionsToMillimetres() {
        // parseNumber reads the leading number and ignores trailing marks, so "5′" gives 5 and an
        // empty label gives 0.
        double feet = parseNumber(String.valueOf(valueLabel1.getText()));
        double inches = parseNumber(String.valueOf(valueLabel2.getText()));
        valueThree = 0;
        if (!valueLabel3.getText().toString().isEmpty()) {
            // The fraction label is expected in numerator/denominator form, as setFractionValue
            // writes it; a zero denominator counts as no fraction.
            String fraction[] = valueLabel3.getText().toString().trim().split("/");
            if (parseNumber(fraction[1]) == 0) {
                valueThree = (0);
            } else {
                valueThree = (parseNumber(fraction[0])) / (parseNumber(fraction[1]));
            }
        }
        // Inches times 0.0254 give metres and times 1000 give millimetres; e.g. 1 ft 6 1/2 in is
        // 18.5 in, 0.4699 m, 469.9 mm.
        double valueInch = (feet * 12 + inches + valueThree);
        valueInch = valueInch * 0.0254;
        valueInch = valueInch * 1000;
        return valueInch;
    }

    /*
     * View.onClickListener
     * */
    @Override
    public void onClick(View v) {
        // Clicks are ignored while disabled or when no outside listener was set with
        // setOnClickListener.
        if (!isEnabled() || onClickListener == null) {
            return;
        }
        // Box containers select the label they hold; clear buttons keep the current active label;
        // any other view, such as valueLabel, boxView or img_measured_values, selects the main
        // value label.
        switch (v.getId()) {
            case R.id.valueLabel1:
            case R.id.boxViewFtInc1:
                setActiveField(valueLabel1);
                break;
            case R.id.valueLabel2:
            case R.id.boxViewFtInc2:
                setActiveField(valueLabel2);
                break;
            case R.id.valueLabel3:
            case R.id.boxViewFtInc3:
                setActiveField(valueLabel3);
                break;
            case R.id.clearButton:
            case R.id.clearButton1:
            case R.id.clearButton2:
            case R.id.clearButton3:
                break;
            default:
                setActiveField(valueLabel);
                break;
        }
        // Both the clicked view and the active label carry this field as their tag when the
        // outside listener is called, and refreshLabelStatus has already updated clear buttons and
        // backgrounds.
        v.setTag(this);
        activeField.setTag(this);

        refreshLabelStatus();
        onClickListener.onClick(v);
    }

    /*
     * Settings Change Listener
     * */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            // The context must be an Activity for this cast; the work is posted to the UI thread
            // because it changes views. Fields with a custom unit ignore the change, the rest show
            // the new unit, re-render the stored value without rescaling it and rebuild the layout
            // for the current editing state.
            @Override
            public void run() {
                if (customUnit == null) {
                    unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
                    fieldUnitLabel.setText(appSettings.getUnit().getShortName(getContext()));
                    setValue(true);
                    updateLayoutView(editing);
                }
            }
        });
    }

    /**
     * Sets whether the menu value field supports measure values.
     *
     * @param supportMeasureValue true or false
     */
    public void setSupportMeasureValues(boolean supportMeasureValue) {
        this.supportMeasureValue = supportMeasureValue;
    }

    /**
     * @see CenterableWidget#setCenter(CGPoint)
     */
    @Override
    public void setCenter(CGPoint center) {
        setCenter(center.x, center.y);
    }

    /**
     * @see CenterableWidget#setCenter(float, float)
     */
    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    /**
     * Sets the custom number of decimal places.
     *
     * @param customDecimalPlaces The custom number of decimal places.
     */
    public void setCustomDecimalPlaces(int customDecimalPlaces) {
        this.customDecimalPlaces = customDecimalPlaces;
    }

    /**
     * Sets a custom unit.
     *
     * @param customUnit The custom unit.
     */
    public void setCustomUnit(Converter customUnit) {
        // The labels change only when a different object is passed (identity check), but the value
        // is always re-rendered in the unit now in effect.
        if (customUnit != this.customUnit) {
            this.customUnit = customUnit;
            unitLabel.setText(customUnit.getDisplayName(this.getContext()));
            fieldUnitLabel.setText(customUnit.getDisplayName(this.getContext()));
        }
        setValue(true);
    }

    @Override
    public void setDefaultCenter(CGPoint defaultCenter) {
        setDefaultCenter(defaultCenter.x, defaultCenter.y);
    }

    /**
     * @see CenterableWidget#setDefaultCenter(CGPoint)
     */
    @Override
    public void setDefaultCenter(float defaultCenterX, float defaultCenterY) {
        defaultCenter.set(defaultCenterX, defaultCenterY);
    }

    /*
     * Setter Method for DefaultValueInMM
     * */
    public void setDefaultValueInMM(double defaultValueInMM) {
        // Re-rendering makes the new default appear at once when no positive value is stored.
        this.defaultValueInMM = defaultValueInMM;
        setValue(true);
    }

    public void setActiveField(TextView activeFeild) {
        // Labels are compared by view id, so selecting the current label again sends no events;
        // otherwise the listener gets onValueFieldChange first, then the fraction or non-fraction
        // event depending on whether the fraction label was chosen. activeField must already be
        // set, which checkValueFields does in onCreate.
        if (this.activeField.getId() != activeFeild.getId()) {
            this.activeField = activeFeild;
            if (mValueFieldChangeListener != null) mValueFieldChangeListener.onValueFieldChange();
            if (activeFeild.getId() == R.id.valueLabel3) {
                if (mValueFieldChangeListener != null)
                    mValueFieldChangeListener.onSelectFractionalFields();
            } else {
                if (mValueFieldChangeListener != null)
                    mValueFieldChangeListener.onSelectNonFractionalFields();
            }
        }
    }

    public void setDisplayValue(String value) {
        // The text is parsed with the default locale, so parseNumber's rules apply, e.g. empty
        // text gives 0.
        valueDisplay = parseNumber(value);
        activeField.setText(value);
    }

    public void setFootValue(String value) {
        // Writes the feet label and the active label, which are the same view while feet input is
        // active.
        valueLabel1.setText(value);
        activeField.setText(value);
    }

    public void setInchValue(String value) {
        valueLabel2.setText(value);
        activeField.setText(value);
    }

    public void setFractionValue(String numerator, String denominator) {
        // Written as numerator/denominator, the form footInchFractionsToMillimetres splits on the
        // slash.
        valueLabel3.setText(numerator + "/" + denominator);
        // A zero denominator gives NaN or Infinity here. Unlike footInchFractionsToMillimetres, this path
        // does not guard against it.
        valueThree = parseNumber(numerator) / parseNumber(denominator);
    }

    /**
     * Enables or disables according to activeField and Editing
     */
    public void refreshLabelStatus() {
        // The main clear button follows the editing flag only, whatever label is active.
        if (editing) {
            clearButton.setVisibility(VISIBLE);
        } else {
            clearButton.setVisibility(GONE);
        }
        // The feet clear button is updated only under feet-inch-fraction; under inch-fraction the
        // feet label is disabled and its button keeps its last visibility.
        if (appSettings != null && appSettings.getUnit().equals(Unit.ftfractin)) {
            clearButton1.setVisibility((editing && activeField.getId() == valueLabel1.getId()) || (activeField.getId() == boxViewFtInc1.getId()) ? View.VISIBLE : View.INVISIBLE);
        }
        clearButton2.setVisibility((editing && activeField.getId() == valueLabel2.getId()) || (activeField.getId() == boxViewFtInc2.getId()) ? View.VISIBLE : View.INVISIBLE);
        clearButton3.setVisibility((editing && activeField.getId() == valueLabel3.getId()) || (activeField.getId() == boxViewFtInc3.getId()) ? View.VISIBLE : View.INVISIBLE);


        // A box gets the focus background when it holds the active label during editing, and the
        // keyboard background otherwise.
        boxViewFtInc1.setBackground((editing && activeField.getId() == valueLabel1.getId()) || (activeField.getId() == boxViewFtInc1.getId()) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));
        boxViewFtInc2.setBackground((editing && activeField.getId() == valueLabel2.getId()) || (activeField.getId() == boxViewFtInc2.getId()) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));
        boxViewFtInc3.setBackground((editing && activeField.getId() == valueLabel3.getId()) || (activeField.getId() == boxViewFtInc3.getId()) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));

    }


    /**
     * Sets the text size of the value fields from resources
     */
    public void setTextSizeForWall() {
        // setTextSize with a single float uses scaled pixels, so the integer resource is an sp
        // size.
        activeField.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel1.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel2.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel3.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
    }

    /**
     * Method to set screen layout while editing
     */
    public void setEditing(boolean editing, boolean fromLandscape) {
        // The value is re-rendered before any layout change so that the labels show the stored
        // value in the current unit when the boxes resize.
        this.editing = editing;
        setValue(true);

        getRootView();

        refreshLabelStatus();

        int unitVisibility = this.editing ? VISIBLE : INVISIBLE;
        Animations.fadeView(fieldUnitLabel, unitVisibility);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Widths below are percentages of the screen width taken from the app's current activity.
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // Editing hides the title and the outer unit and enlarges the label text; leaving editing
        // shows them again except in the length view.
        if (this.editing) {
            titleLabel.setVisibility(GONE);
            unitLabel.setVisibility(INVISIBLE);
            setTextSizeForWall();
        } else {
            if (isLengthView) {
                titleLabel.setVisibility(GONE);
                unitLabel.setVisibility(GONE);
            } else {
                titleLabel.setVisibility(VISIBLE);
                unitLabel.setVisibility(VISIBLE);

                // The inner if has no braces; on phones the box shrinks back only for fields with
                // menu items outside the length view.
                if (!DeviceUtils.isTablet(this.getContext()) && !isWallWithoutMenuItem())
                    if (!isFromLengthView()) {
                        resetAnimationValue(width);
                    }
            }
            img_measured_values.setVisibility(GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsFtInc = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsFtInc1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsFeet = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Called before sizing so that the visibility of boxView and boxViewFtInc and the active
        // label are already settled when the animation below checks which box is visible.
        updateLayoutView(editing);

        if (this.editing) {

            if (!DeviceUtils.isLandscape(this.getContext()) && !DeviceUtils.isTablet(this.getContext())) {

                // Integer arithmetic, e.g. a 1080 px wide portrait phone gives 626, 799 and 788 px
                // for the label, the ft-inch box and the plain box.
                params.width = width * 58 / 100;
                paramsFtInc.width = width * 74 / 100;
                paramsFtInc1.width = width * 73 / 100;

            } else if (!DeviceUtils.isTablet(this.getContext()) && DeviceUtils.isLandscape(this.getContext())) {

                // In landscape the plain label gets 75 % of 56 % of the width, evaluated left to
                // right, e.g. 1920 px gives 1440 then 806 px, unless a wall object or note is
                // being edited.
                if (!isWallObjectOrNoteSelected) {
                    params.width = width * 75 / 100 * 56 / 100;
                    paramsFtInc.width = width * 54 / 100;
                    paramsFtInc1.width = width * 52 / 100;
                } else {
                    params.width = width * 62 / 100;
                    paramsFtInc.width = width * 77 / 100;
                    paramsFtInc1.width = width * 76 / 100;
                }
            } else {
                if (DeviceUtils.isTablet(this.getContext())) {
                    // Tablets size from the popup dimension instead of the screen width; a
                    // screen_size of 7 gets slightly smaller shares and a 10 px instead of 15 px
                    // left margin.
                    int values = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min);
                    if (getContext().getResources().getInteger(R.integer.screen_size) == 7) {

                        params.width = values * 61 / 100;
                        paramsFtInc.width = values * 95 / 100;
                        paramsFtInc1.width = values * 91 / 100;
                        paramsFtInc1.setMargins(10, 0, 0, 0);
                    } else {
                        params.width = values * 63 / 100;
                        paramsFtInc.width = values * 97 / 100;
                        paramsFtInc1.width = values * 93 / 100;
                        paramsFtInc1.setMargins(15, 0, 0, 0);
                    }
                } else {
                    int values = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);
                    params.width = values * 50 / 100;
                    paramsFeet.width = values * 20 / 100;
                    paramsFtInc.width = width;
                    paramsFtInc1.width = width;
                }

            }
            // Margins are raw pixels, not dp.
            params.setMargins(5, 0, 0, 0);
            valueLabel.setLayoutParams(params);
            // Phones with menu items outside the length view animate to the target width at 40 dp
            // height over 500 ms, animating only the box that is visible; the others get their
            // layout parameters set at once.
            if (!DeviceUtils.isTablet(this.getContext()) && !isWallWithoutMenuItem() && !isFromLengthView()) {

                ResizeAnimation boxAnimation = new ResizeAnimation(boxView, paramsFtInc1.width, (int) DeviceUtils.dpToPixel(getContext(), 40), boxView.getWidth(), true);
                boxAnimation.setDuration(500);
                ResizeAnimation ftInchBoxAnimation = new ResizeAnimation(boxViewFtInc, paramsFtInc.width, (int) DeviceUtils.dpToPixel(getContext(), 40), boxViewFtInc.getWidth(), true);
                ftInchBoxAnimation.setDuration(500);
                if (boxViewFtInc.getVisibility() == View.VISIBLE) {
                    boxViewFtInc.startAnimation(ftInchBoxAnimation);
                } else {
                    boxView.startAnimation(boxAnimation);
                }
            } else {
                boxView.setLayoutParams(paramsFtInc1);
                boxViewFtInc.setLayoutParams(paramsFtInc);
            }
        } else {
            // Leaving editing shrinks the text to 10 sp and gives the label a full-width, 20 dp
            // high row, while params, 60 by 30 dp, is meant for boxView.
            valueLabel.setTextSize(10);
            if (DeviceUtils.isTablet(this.getContext())) {
                params.height = (int) (DeviceUtils.dpToPixel(getContext(), 30));
            } else {
                params.height = (int) DeviceUtils.dpToPixel(getContext(), 30);
            }

            params.width = (int) DeviceUtils.dpToPixel(getContext(), 60);
            paramsFtInc.height = (int) DeviceUtils.dpToPixel(getContext(), 20);
            paramsFtInc.setMargins(10, 10, 0, 0);
            valueLabel.setLayoutParams(paramsFtInc);
            // The collapse animation runs only on phones, only after onActionEnter set onEnter,
            // only for fields with menu items, and in landscape or outside the length view.
            if (!DeviceUtils.isTablet(this.getContext()) && onEnter && !isWallWithoutMenuItem()
                    && (DeviceUtils.isLandscape(this.getContext()) || !isFromLengthView())) {
                resetAnimationValue(width);
            } else {
                boxView.setLayoutParams(params);
                boxViewFtInc.setLayoutParams(paramsFtInc);
            }
        }
    }

    private void resetAnimationValue(int width) {
        // Clearing onEnter first means a second setEditing(false) without a new entry does not
        // animate again.
        onEnter = false;
        int defaultValue = boxView.getWidth();

        // The start width is the current box width, or 90 % of the screen for single-item fields
        // and fraction units, e.g. 972 px on a 1080 px screen; the box then shrinks to 60 by 30 dp
        // over 500 ms.
        if (isFieldWithSingleItem || (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) {
            defaultValue = (int) (width * .9);
        }
        ResizeAnimation a = new ResizeAnimation(boxView, (int) DeviceUtils.dpToPixel(getContext(), 60), (int) DeviceUtils.dpToPixel(getContext(), 30), defaultValue, false);
        a.setDuration(500);
        boxView.startAnimation(a);
    }

    /**
     * Method to update layout according to user inputs and values
     */
    private void updateLayoutView(Boolean editing) {

        // Under inch-fraction there is no feet entry: the feet label reads 0 and its box is
        // disabled, and drawn at half opacity while editing.
        if (appSettings.getUnit().equals(Unit.fractin)) {
            valueLabel1.setText("0");
        }
        boxViewFtInc1.setEnabled(!appSettings.getUnit().equals(Unit.fractin));
        valueLabel1.setEnabled(!appSettings.getUnit().equals(Unit.fractin));
        boxViewFtInc1.setAlpha(editing && appSettings.getUnit().equals(Unit.fractin) ? 0.5f : 1);

        // The three-box ft-inch layout appears only while editing, outside stair, area, volume,
        // angle and wall-angle modes, and only for fraction units; boxView is shown in exactly the
        // other cases.
        boxViewFtInc.setVisibility(editing && !(isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover())
                && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) ? VISIBLE : GONE);
        boxView.setVisibility(editing && !(isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover())
                && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) ? GONE : VISIBLE);
        // Feet-inch-fraction starts on the feet label while editing; inch-fraction picks the inch
        // label whether editing or not; the check right after puts every special mode back on the
        // main label.
        activeField = editing && !(isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover()) && appSettings.getUnit().equals(Unit.ftfractin)
                ? valueLabel1 : appSettings.getUnit().equals(Unit.fractin) ? valueLabel2 : valueLabel;
        if (isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover()) {
            activeField = valueLabel;
        }
        refreshLabelStatus();

    }

    /**
     * @see View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Enabling or disabling always makes the field visible, and a disabled field is drawn at
        // half opacity.
        super.setEnabled(enabled);
        setVisibility(VISIBLE);
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Sets the index.
     *
     * @param index The index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the key.
     *
     * @param name The name.
     */
    public void setKey(String name) {
        this.key = name;
    }

    /**
     * Sets the max value.
     *
     * @param maxValueInMM max value
     */
    public void setMaxValueInMM(double maxValueInMM) {
        this.maxValueInMM = maxValueInMM;
    }

    /**
     * Sets the min value.
     *
     * @param minValueInMM min value
     */
    public void setMinValueInMM(double minValueInMM) {
        this.minValueInMM = minValueInMM;
    }

    /**
     * @see View#setOnClickListener(OnClickListener)
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    /**
     * Sets the title.
     *
     * @param text The text.
     */
    public void setTitle(String text) {
        titleLabel.setText(text);
    }

    public boolean isFromLengthView() {
        return isLengthView;
    }

    /**
     * Set true when used from the length view
     *
     * @param fromLengthView true for length view
     */
    public void setFromLengthView(boolean fromLengthView) {
        isLengthView = fromLengthView;
    }

    /*
     * Clears the value of the active field
     * */
    public void onClearButton() {
        // The stored millimetres are always zeroed; for fraction units with a sub-label active
        // only that label is reset, to 0 or 0/0, while other cases zero valueDisplay.
        valueInMM = 0;
        Converter unit = getUnit();
        if ((unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) && activeField != valueLabel) {
            if (activeField == valueLabel1) {
                valueLabel1.setText("0");
            } else if (activeField == valueLabel2) {
                valueLabel2.setText("0");
            } else {
                setFractionValue("0", "0");
            }
        } else {
            valueDisplay = 0;
        }

        // When all three sub-labels read 0, 0 and 0/0, formatValue also zeroes valueDisplay, after
        // writing the main label.
        formatValue();
    }

    /**
     * Sets the value in mm.
     *
     * @param valueInMM The value in mm.
     */
    public void setValueInMM(double valueInMM) {
        // Angle, picture and area or volume values are stored as given; other positive values are
        // clamped to the range, e.g. 60000 with max 50000 gives 50000, and zero or negative values
        // become 0.
        if (!isAngleMeasurement()) {
            double max = getMaxValueInMM();
            if (isPicture() && !isAreaMeasurement() && !isVolumeMeasurement()) {
                this.valueInMM = valueInMM;
            } else if (isAreaMeasurement() || isVolumeMeasurement()) {
                this.valueInMM = valueInMM;
            } else if (valueInMM > 0) {
                this.valueInMM = Math.min(max, Math.max(minValueInMM, valueInMM));
            } else {
                this.valueInMM = 0;
            }
        } else {
            this.valueInMM = valueInMM;
        }
        // false tells setValue that a new value was stored, so a Taiwanese-foot volume is scaled
        // once there.
        setValue(false);
    }

    /**
     * Sets the value in mm.
     *
     * @param valueInMM The value in mm.
     */
    public void setValueInMMTaiwanese(double valueInMM, boolean onEnter) {
        // Unlike setValueInMM there is no picture exception here: angle, volume and area values
        // are stored as given, others are clamped the same way.
        if (isAngleMeasurement() || isVolumeMeasurement()) {
            this.valueInMM = valueInMM;
        } else {
            double max = getMaxValueInMM();
            if (isAreaMeasurement()) {
                this.valueInMM = valueInMM;
            } else if (valueInMM > 0) {
                this.valueInMM = Math.min(max, Math.max(minValueInMM, valueInMM));
            } else {
                this.valueInMM = 0;
            }
        }
        // The enter path scales by 0.001 three times, the other path once, and both bypass the
        // unit converter.
        if (onEnter) {
            setValueTaiwaneseOnAction();
        } else {
            setValueTaiwanese();
        }
    }

    /**
     * Sets the value according to a given unit available in TaiWan
     */
    private void setValueTaiwanese() {

        // e.g. 2500 stored gives about 2.5; the label is marked activated only for a positive
        // stored value.
        valueDisplay = valueInMM * 0.001f;
        activeField.setActivated(valueInMM > 0);
        formatValue();
    }

    /**
     * Sets the value according to a given unit available in TaiWan on Action enter
     */
    private void setValueTaiwaneseOnAction() {
        valueDisplay = valueInMM * 0.001f * 0.001f * 0.001f;
        activeField.setActivated(valueInMM > 0);
        formatValue();
    }

    /**
     * Formats the value label according to the unit and additional settings.
     */
    private void formatValue() {
        // Uses the default locale, so the decimal separator follows the device, and rounds half
        // up, e.g. 1.25 with one decimal place shows 1.3; grouping is off, so 12345.6 shows
        // without a thousands separator.
        NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
        // Angles always show one decimal; other fields use the custom decimal places only while a
        // custom unit is set.
        numberFormat.setMaximumFractionDigits(isAngleMeasurement ? 1 : (customUnit == null ? appSettings.getDecimalPlaces() : customDecimalPlaces));
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        String value = numberFormat.format(valueDisplay);
        valueLabel.setText(value);
        // A non-positive value empties all three sub-labels, so a cleared field shows no feet,
        // inch or fraction text.
        if (valueDisplay <= 0) {
            valueLabel1.setText("");
            valueLabel2.setText("");
            valueLabel3.setText("");
        }
        if (valueLabel1.getText().equals("0") && valueLabel2.getText().equals("0") && valueLabel3.getText().equals("0/0")) {
            valueDisplay = 0;
        }

    }

    /**
     * Formats the value label according to the unit and additional settings.
     */
    private void formatValue(String feetText, String inchText, String fractionText) {
        Converter unit = getUnit();
        // Only positive values change the sub-labels; values at or above 49987 mm outside pictures
        // show a fixed whole-feet figure from 50000 mm or whole-inch figure from 50013 mm and
        // disable and empty the other sub-labels.
        if (valueDisplay > 0) {
            if (valueInMM >= 49987 && !isPicture()) {
                if (unit.equals(Unit.ftfractin)) {
                    valueLabel1.setText(String.format(Locale.US, "%d\u2032", (int) unit.fromMillimeter(50000, 1)));
                    valueLabel2.setEnabled(false);
                    valueLabel3.setEnabled(false);
                    valueLabel2.setText("");
                    valueLabel3.setText("");
                } else if (unit.equals(Unit.fractin)) {
                    valueLabel2.setText(String.format(Locale.US, "%d\u2033", (int) unit.fromMillimeter(50013, 1)));
                    valueLabel3.setEnabled(false);
                    valueLabel3.setText("");
                    valueLabel1.setText("");
                }
            } else {
                valueLabel1.setText(feetText);
                valueLabel2.setText(inchText);
                valueLabel3.setText(fractionText);
            }
        }

    }

    private Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Initializes the attribute set.
     *
     * @param attrs The attributes.
     */
    private void initialize(AttributeSet attrs) {
        // The attributes default to visible; the TypedArray is recycled once read, as the
        // framework requires.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MenuValueField);
        titleVisibility = ta.getInt(R.styleable.MenuValueField_title_visibility, View.VISIBLE);
        unitVisibility = ta.getInt(R.styleable.MenuValueField_unit_visibility, View.VISIBLE);
        titleText = ta.getString(R.styleable.MenuValueField_title_text);
        unitText = ta.getString(R.styleable.MenuValueField_unit_text);
        ta.recycle();
    }

    /**
     * Called when the widget is created.
     *
     * @param context The context.
     */
    private void onCreate(Context context) {

        // Inflating with this as root attaches the layout to this field and returns it, so view is
        // this field.
        View view = LayoutInflater.from(context).inflate(R.layout.popover_value_field, this);

        if (context instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager((Activity) context).getAppSettings();
        }

        // Goes through the overridden setEnabled, so the field starts visible and fully opaque.
        setEnabled(true);
        editing = false;
        minValueInMM = 0;
        maxValueInMM = 50000.0;

        titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setVisibility(titleVisibility);
        valueFieldLayout = view.findViewById(R.id.valueFieldLayout);

        if (!TextUtils.isEmpty(titleText)) {
            titleLabel.setText(titleText);
        }

        valueLabel = view.findViewById(R.id.valueLabel);
        valueLabel1 = view.findViewById(R.id.valueLabel1);
        valueLabel2 = view.findViewById(R.id.valueLabel2);
        valueLabel3 = view.findViewById(R.id.valueLabel3);
        valueLabel.setOnClickListener(this);
        valueLabel1.setOnClickListener(this);
        valueLabel2.setOnClickListener(this);
        valueLabel3.setOnClickListener(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.width = (int) DeviceUtils.dpToPixel(getContext(), 60);
        params.height = (int) DeviceUtils.dpToPixel(getContext(), 20);
        params.setMargins(10, 10, 0, 0);
        valueLabel.setLayoutParams(params);

        unitLabel = (TextView) view.findViewById(R.id.unitLabel);
        unitLabel.setVisibility(unitVisibility);
        unitQuickSketch = (TextView) view.findViewById(R.id.unitLabelforQS);

        fieldUnitLabel = view.findViewById(R.id.fieldUnitLabel);
        fieldUnitLabel.setVisibility(GONE);

        if (!TextUtils.isEmpty(unitText)) {
            unitLabel.setText(unitText);
            fieldUnitLabel.setText(unitText);
        }

        // When app settings are available, their unit short name replaces any unit text from XML.
        if (appSettings != null) {

            unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
            fieldUnitLabel.setText(appSettings.getUnit().getShortName(getContext()));

        }

        clearButton = (ImageView) view.findViewById(R.id.clearButton);
        clearButton1 = (ImageView) view.findViewById(R.id.clearButton1);
        clearButton2 = (ImageView) view.findViewById(R.id.clearButton2);
        clearButton3 = (ImageView) view.findViewById(R.id.clearButton3);
        clearButton.setVisibility(GONE);
        clearButton1.setVisibility(View.INVISIBLE);
        clearButton2.setVisibility(View.INVISIBLE);
        clearButton3.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(this);
        clearButton1.setOnClickListener(this);
        clearButton2.setOnClickListener(this);
        clearButton3.setOnClickListener(this);

        img_measured_values = view.findViewById(R.id.img_measured_values);

        img_measured_values.setVisibility(GONE);
        img_measured_values.setOnClickListener(this);
        boxView = view.findViewById(R.id.boxView);
        boxView.setOnClickListener(this);
        boxViewFtInc = view.findViewById(R.id.boxViewFtInc);
        boxViewFtInc1 = view.findViewById(R.id.boxViewFtInc1);
        boxViewFtInc2 = view.findViewById(R.id.boxViewFtInc2);
        boxViewFtInc3 = view.findViewById(R.id.boxViewFtInc3);

        // Starts in the single-box layout; updateLayoutView later decides when the ft-inch boxes
        // replace it.
        boxView.setVisibility(VISIBLE);
        boxViewFtInc.setVisibility(GONE);
        boxView.setOnClickListener(this);
        boxViewFtInc1.setOnClickListener(this);
        boxViewFtInc2.setOnClickListener(this);
        boxViewFtInc3.setOnClickListener(this);

        // The mode flags it tests are still false at this point, so the first active label depends
        // only on the app unit.
        checkValueFields();

    }

    /**
     * Selects the initially active value field
     */
    private void checkValueFields() {
        // The same priority as the end of updateLayoutView, but independent of editing: special
        // modes use the main label, then feet for feet-inch-fraction, inch for inch-fraction.
        if (isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover()) {
            activeField = valueLabel;
        } else if (appSettings.getUnit().equals(Unit.ftfractin)) {
            activeField = valueLabel1;
        } else if (appSettings.getUnit().equals(Unit.fractin)) {
            activeField = valueLabel2;
        } else {
            activeField = valueLabel;
        }
    }

    /**
     * Double.parseDouble accepts only a dot separator, so "1,5" and empty text return false and
     * are logged.
     */
    private boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            Log.e("MenuValueField ", "NumberFormatException ", e);
            return false;
        }
    }

    /**
     * Method to parse a given string
     *
     * @param text string value
     * @return double value
     */
    private double parseNumber(String text) {

        // NumberFormat.parse reads the leading number and ignores the rest, e.g. "12″" gives 12;
        // text with no leading number, such as an empty string, gives 0.
        Locale locale = getLocale();
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        try {
            return numberFormat.parse(text).doubleValue();

        } catch (ParseException e) {
            Log.e("MenuValueField ", "ParseException ", e);
        }
        return 0;
    }

    /**
     * Sets the value according to the unit.
     *
     * @param isEditing false only when setValueInMM has just stored a new value; true when the
     *                  stored value is only shown again (editing, a settings change, a new default
     *                  value or a custom unit).
     */
    private void setValue(boolean isEditing) {
        Converter unit = getUnit();
        String feetText = "";
        String inchText = "";
        String fractionText = "";
        double valueInMMConverted = 0;
        if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
            unit = Unit.m;
            if (!isEditing) {
                // A new value from setValueInMM is scaled by 0.001 in place, once. Showing the
                // stored value again leaves it as it is.
                valueInMM *= 0.001f;
            }
        }
        // Angles show the stored number, or the default when it is not positive, without any unit
        // conversion.
        if (isAngleMeasurement()) {
            valueDisplay = valueInMM > 0 ? valueInMM : defaultValueInMM;
            activeField.setActivated(valueInMM > 0);
        } else {
            // Area and volume are converted with dimension 2 or 3; non-positive stored values show
            // the default.
            if (isAreaMeasurement() || isVolumeMeasurement()) {
                int dimension = isAreaMeasurement() ? 2 : 3;
                valueDisplay = unit.fromMillimeter(valueInMM > 0 ? valueInMM : defaultValueInMM, dimension);
            } else {
                valueDisplay = unit.fromMillimeter(valueInMM > 0 ? valueInMM : defaultValueInMM, 1); // display value for units other than imperial
                if (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) {
                    // The snap through the app formatter happens only when the app unit is also a
                    // fraction unit; otherwise, or when nothing is stored, valueInMMConverted
                    // stays 0 and the display falls back to the default value.
                    if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
                        try {
                            if (valueInMM > 0) {// check for empty value after clear button
                                valueInMMConverted = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(MathUtils.formatValue(valueInMM, false, appSettings)));
                                if (valueInMMConverted == -1) {
                                    valueInMMConverted = (Double) (appSettings.getUnitFormatter().parse(MathUtils.formatValue(valueInMM, false, appSettings)));
                                }
                            }
                        } catch (ParseException e) {
                            Log.e("MenuValueField ", "ParseException ", e);
                            valueInMMConverted = 0;
                        }
                    }
                    valueDisplay = unit.fromMillimeter(valueInMMConverted > 0 ? valueInMMConverted : defaultValueInMM, 1);

                    // Outside pictures, snapped values at or above 49987 mm are shown as the fixed
                    // figure for the unit, from 50013 mm for inch-fraction and 49987.2 mm for
                    // feet-inch-fraction.
                    if (!isPicture() && valueInMMConverted >= 49987 && (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin))) {
                        double aValue = unit.equals(Unit.fractin) ? 50013 : 49987.2;
                        valueDisplay = unit.fromMillimeter(aValue, 1);
                    }
                    if (valueDisplay > 0) {
                        if ((valueDisplay < 100000 || isPicture()) && unit == Unit.fractin) {

                            String values[] = appSettings.fractionalInchesArray(valueDisplay);
                            inchText = values[0];
                            if (values.length > 1) {
                                fractionText = values[1];
                            }
                        } else if ((valueDisplay < 1000 || isPicture()) && unit == Unit.ftfractin) {

                            // Same splitting as in onActionEnter, rounding to 1/384 foot before
                            // taking whole feet.
                            double feet = Math.round(valueDisplay * 384) / 384d;
                            feetText = String.format(Locale.US, "%d\u2032", (int) feet);
                            double value = (feet - (int) feet) / Unit.ft.getFactor() * Unit.in.getFactor();
                            String[] inchDegArray = appSettings.fractionalInches(value).split(" ");
                            inchText = inchDegArray[0];
                            if (inchDegArray.length > 1) {
                                fractionText = inchDegArray[1];
                            }
                        }
                    }
                }
            }
            activeField.setActivated(valueInMM > 0);
        }
        // Order matters: the three-part call fills the sub-labels, formatValue then writes the
        // decimal text into the main label, and setValueLabel overwrites that text with the
        // sub-labels joined for fraction units.
        if (((unit.equals(Unit.ftfractin)) || (unit.equals(Unit.fractin))) && !(isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement())) {
            formatValue(feetText, inchText, fractionText);
        }
        formatValue();
        setValueLabel(unit, valueDisplay);
    }

    /**
     * Sets the value label by concatenating the feet, inch and fraction texts
     */
    private void setValueLabel(Converter unit, double valueDisplay) {
        if (valueDisplay > 0) {
            if (((unit.equals(Unit.ftfractin)) || (unit.equals(Unit.fractin))) && !(isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement())) {
                // e.g. 5′, 6″ and 1/2 give "5′6″ 1/2"; a space is added before the fraction text
                // even when it is empty.
                valueLabel.setText(String.format("%s%s%s", valueLabel1.getText().toString(), valueLabel2.getText().toString(), " " + valueLabel3.getText().toString()));
            }
        }
    }

    /**
     * @see View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // Views are reset to the non-editing look, while the editing flag itself is left as it is.
        super.onDetachedFromWindow();
        if (clearButton != null) clearButton.setVisibility(View.GONE);
        if (clearButton1 != null) clearButton1.setVisibility(View.INVISIBLE);
        if (clearButton2 != null) clearButton2.setVisibility(View.INVISIBLE);
        if (clearButton3 != null) clearButton3.setVisibility(View.INVISIBLE);
        if (fieldUnitLabel != null) fieldUnitLabel.setVisibility(View.GONE);
        if (titleLabel != null) titleLabel.setVisibility(View.VISIBLE);
        if (unitLabel != null) unitLabel.setVisibility(View.VISIBLE);
    }

    public double getValue() {
        return this.value;
    }

    /**
     * Overload of setValue(boolean): passing a double only stores it, passing a boolean re-renders
     * the labels.
     */
    public void setValue(double value) {
        this.value = value;
    }

    public boolean isAngleMeasurement() {
        return this.isAngleMeasurement;
    }

    public void setAngleMeasurement(boolean isAngle) {
        this.isAngleMeasurement = isAngle;
    }

    public boolean isAreaMeasurement() {
        return this.isAreaMeasurement;
    }

    public boolean isManualMeasurement() {
        return this.isManualMeasurement;
    }

    public void setManualMeasurement(boolean isManual) {
        this.isManualMeasurement = isManual;
    }

    public boolean isVolumeMeasurement() {
        return this.isVolumeMeasurement;
    }

    public void setAreaMeasurement(boolean isArea) {
        this.isAreaMeasurement = isArea;
    }

    /**
     * Getter method for fraction field
     */
    public TextView getValueField3() {
        // Returns the same label as getValueLabel3; getValueField2 likewise matches
        // getValueLabel2.
        return valueLabel3;
    }

    /**
     * Getter method for non-fractional field
     */
    public TextView getValueField2() {
        return valueLabel2;
    }

    public void setVolumeMeasurement(boolean isVolume) {
        this.isVolumeMeasurement = isVolume;
    }

    /**
     * Invoked while entering a value
     */
    public void onEnteringKeyValue(View view, NumericKeyboard.NumAction numAction) {
        // Runs only when the active text parses with Double.parseDouble; the steps trim excess
        // decimals, keep fraction sub-labels consistent near the limit and cap the value at the
        // maximum.
        String activeFieldText = this.activeField.getText().toString();
        if (isDouble(activeFieldText)) {
            int backSpaceIndex = -1;
            NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
            try {
                if (activeFieldText.contains(".") || activeFieldText.contains(",")) {
                    if (activeFieldText.contains(".")) {
                        backSpaceIndex = activeFieldText.indexOf('.');
                    } else {
                        backSpaceIndex = activeFieldText.indexOf(',');
                    }
                    // Non-angle text is cut to the app's decimal places, e.g. with 2 places
                    // "3.14159" becomes "3.14"; setDisplayValue updates both valueDisplay and the
                    // label.
                    if (!isAngleMeasurement) {
                        if ((activeFieldText.length() - backSpaceIndex - 1) > appSettings.getDecimalPlaces()) {
                            if (backSpaceIndex == 0)
                                backSpaceIndex++;
                            activeFieldText = activeFieldText.substring(0, (backSpaceIndex + 1 + appSettings.getDecimalPlaces()));
                            setDisplayValue(activeFieldText);
                        }
                    } else {
                        // Angles keep at most one decimal, e.g. "12.345" becomes "12.3" and ".75"
                        // becomes ".7".
                        int indexPlacesDiff = (activeFieldText.length() - backSpaceIndex - 1);
                        int decimalPlaces = indexPlacesDiff > 1 ? 1 : indexPlacesDiff;
                        if (backSpaceIndex == 0) {
                            backSpaceIndex += 2;
                            activeFieldText = activeFieldText.substring(0, backSpaceIndex);
                        } else {
                            activeFieldText = activeFieldText.substring(0, (backSpaceIndex + 1 + decimalPlaces));
                        }
                        setDisplayValue(activeFieldText);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("MenuValueField ", "NumberFormatException ", e);
            }

            if (!isAngleMeasurement()) {
                Converter unit = getUnit();
                if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    unit = Unit.m;
                }
                // While the inch label of a feet-inch-fraction field is active, that text is
                // checked with the inch-fraction unit.
                if (unit.equals(Unit.ftfractin)) {
                    if (this.activeField.getId() == valueLabel2.getId())
                        unit = Unit.fractin;
                }

                // An empty label counts as 0; otherwise the text goes through unit.toValue and is
                // compared with the unit limit set just below.
                double valueDisplay = activeField.getText().toString().equals("") || activeField.getText().toString().isEmpty() ? 0 : unit.toValue(Double.parseDouble(this.activeField.getText().toString()), 1);
                double max = getMaxValueInMM();
                double valueMax = 0.0;

                if (unit.equals(Unit.ftfractin))
                    valueMax = 49987.2;
                else if (unit.equals(Unit.fractin))
                    valueMax = 50012.6;
                if (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) {
                    // At or above the limit the other sub-labels are disabled and emptied so that
                    // only the typed part remains; below it all three are enabled again.
                    if (valueDisplay >= valueMax) {
                        if (activeField.equals(valueLabel1)) {
                            valueLabel2.setEnabled(false);
                            valueLabel3.setEnabled(false);
                            valueLabel2.setText("");
                            valueLabel3.setText("");
                        } else if (activeField.equals(valueLabel2)) {
                            valueLabel1.setEnabled(false);
                            valueLabel3.setEnabled(false);
                            valueLabel1.setText("");
                            valueLabel3.setText("");
                        }
                    } else {
                        valueLabel1.setEnabled(true);
                        valueLabel2.setEnabled(true);
                        valueLabel3.setEnabled(true);
                    }
                }
                Double value;
                // Non-picture values are capped at the max before unit.fromValue; pictures are
                // never capped here.
                if (!isPicture()) {
                    valueDisplay = valueDisplay > max ? max : valueDisplay;
                    value = unit.fromValue(valueDisplay > max ? max : valueDisplay);
                } else {
                    value = unit.fromValue(valueDisplay);
                }
                numberFormat.setMaximumFractionDigits(customUnit == null ? appSettings.getDecimalPlaces() : customDecimalPlaces);
                numberFormat.setGroupingUsed(false);
                numberFormat.setMinimumIntegerDigits(1);

                // Values below the max only get their decimals trimmed again; capped values
                // replace the text with the max formatted with the field's decimal places.
                if ((!isPicture() && value < unit.fromValue(max)) || isPicture()) {
                    if (activeFieldText.contains(".")) {
                        backSpaceIndex = activeFieldText.indexOf('.');
                        if ((activeFieldText.length() - backSpaceIndex - 1) > appSettings.getDecimalPlaces()) {
                            activeFieldText = activeFieldText.substring(0, (backSpaceIndex + 1 + appSettings.getDecimalPlaces()));
                            setDisplayValue(activeFieldText);
                        }
                    } else if (activeFieldText.contains(",")) {
                        backSpaceIndex = activeFieldText.indexOf(',');
                        if ((activeFieldText.length() - backSpaceIndex - 1) > appSettings.getDecimalPlaces()) {
                            activeFieldText = activeFieldText.substring(0, (backSpaceIndex + 1 + appSettings.getDecimalPlaces()));
                            setDisplayValue(activeFieldText);
                        }
                    }
                } else {
                    String strVal = numberFormat.format(value);
                    setDisplayValue(strVal);
                }
            } else { // check for angle
                numberFormat.setMaximumFractionDigits(1);
                double valueDisplay = activeField.getText().toString().equals("") || activeField.getText().toString().isEmpty() ? 0 : Double.parseDouble(activeField.getText().toString());
                // Angles above 360 are replaced by "360", e.g. 400 shows 360; nothing else is
                // changed for angles.
                if (valueDisplay > 360) {
                    setDisplayValue("360");
                }
            }
        }
    }

    @Override
    public View view() {
        // Returns this field itself as the view that the centering code positions.
        return this;
    }

    /**
     * Called by setActiveField only when the active label really changes: onValueFieldChange
     * first, then onSelectFractionalFields for the fraction label or onSelectNonFractionalFields
     * for any other.
     */
    public interface OnValueFieldChangeListener {

        void onValueFieldChange();

        void onSelectFractionalFields();

        void onSelectNonFractionalFields();
    }

}
