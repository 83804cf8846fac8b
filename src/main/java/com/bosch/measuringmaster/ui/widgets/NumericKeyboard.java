/*
 * An on-screen number pad laid out in a three-column grid that builds a text value from key
 * presses and reports it to listeners. The constructor reads key spacing and text sizes from
 * resources. When it is hosted by an Activity, it adds twelve keys and takes the decimal separator
 * from the app settings. Each key click goes through onClick: evaluateKey first updates the
 * buffered value and notifies the OnValueChangeListener, then the OnKeyListener receives the raw
 * key. clear resets the buffer and the one-separator flag without notifying anyone.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.popover.MenuValueField;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class NumericKeyboard extends GridLayout implements View.OnClickListener {

    /**
     * The last key view created by addKeyViews.
     */
    public View view;
    /**
     * keyHeight is written by setKeySize only on landscape phones; viewHeight changes only through
     * its setter.
     */
    public int keyHeight, viewHeight;
    private boolean isWallObjectOrNoteSelected = false;
    private OnKeyListener mKeyListener;
    /**
     * Typed text buffer; every edit path reads and trims this same builder.
     */
    private final StringBuilder mValue = new StringBuilder();
    /**
     * True while the buffer contains the separator, which blocks a second Dot press.
     */
    private boolean mIsDecimal;
    private final int mKeySpacing, mKeySpacingBottom;
    private OnValueChangeListener mValueChangeListener;
    private MenuValueField field;
    /**
     * The char value 0 means unset, and getDecimalSeparator then falls back to the
     * keyboard_decimal string.
     */
    private char decimalSeparator;
    /**
     * Chooses Backspace_Land and the wider landscape key width; it must be set before setKeyWidth
     * or setKeySize to affect them.
     */
    private boolean wallObjectOrNoteSelected = false;
    /**
     * Static context of the most recently constructed keyboard; the Backspace constants of
     * NumAction read it when the enum is first initialized.
     */
    private static Context mContext;
    /**
     * Overwritten from resources in the constructor; NumAction copies these values only once, when
     * it is first initialized.
     */
    private static int TEXT_SIZE_NUBERIC_SP = 25;
    private static int TEXT_SIZE_DEFAULT_SP = 15;

    public int getKeyHeight() {
        return keyHeight;
    }

    public void setKeyHeight(int keyHeight) {
        this.keyHeight = keyHeight;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public boolean isWallObjectOrNoteSelected() {
        return wallObjectOrNoteSelected;
    }

    public void setWallObjectOrNoteSelected(boolean wallObjectOrNoteSelected) {
        this.wallObjectOrNoteSelected = wallObjectOrNoteSelected;
    }

    public NumericKeyboard(Context context) {
        this(context, null);
    }

    public NumericKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumericKeyboard(Context context, AttributeSet attrs, int defaultAttr) {
        super(context, attrs, defaultAttr);
        // Horizontal and vertical margins applied to every key by addKeyView.
        mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_wall_keyboard_key_spacing);
        mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_botom);
        // These assignments and mContext must precede the first use of NumAction in addKeyViews,
        // so the enum picks up the resource sizes and can resolve its backspace drawables.
        TEXT_SIZE_NUBERIC_SP = context.getResources().getInteger(R.integer.text_size_numbers);
        TEXT_SIZE_DEFAULT_SP = context.getResources().getInteger(R.integer.text_size_default);
        mContext = context;
        // Without an Activity no keys are added and the separator stays unset.
        if (mContext instanceof Activity) {
            final AppSettings appSettings = MeasuringMasterApp.getSettingsManager((Activity) mContext).getAppSettings();
            // Fractional-inch units have no decimal input, so the bottom-left key is a blank Empty
            // key instead of Dot.
            if (appSettings.getUnit().equals(Unit.ftfractin)
                    || appSettings.getUnit().equals(Unit.fractin)) {
                // Rows in order: 7 8 9, 4 5 6, 1 2 3, then the left key, 0 and backspace.
                addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                        NumAction.Empty, NumAction.Num_0, (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected) ? NumAction.Backspace_Land : NumAction.Backspace);
            } else {
                addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                        NumAction.Dot, NumAction.Num_0, (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected) ? NumAction.Backspace_Land : NumAction.Backspace);
            }
            setDecimalSeparator(appSettings.getDecimalSeparator());
        }
    }

    /**
     * Clear the entered value
     */
    public void clear() {
        mValue.setLength(0);
        mIsDecimal = false;
    }

    /**
     * Return the current entered value
     */
    public String getValue() {
        return mValue.toString();
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof NumAction) {
            final NumAction action = (NumAction) tag;
            // The value is updated before onKey runs, so a key listener that calls getValue
            // already sees the new text.
            evaluateKey(action);
            onKey(v, action);
        }
    }

    public void setDecimalSeparator(final char c) {
        decimalSeparator = c;
    }

    /**
     * Register numeric keyboard key pressed listener
     *
     * @param listener The callback method
     */
    public void setOnKeyListener(OnKeyListener listener) {
        mKeyListener = listener;
    }

    /**
     * Register numeric keyboard value changed listener
     *
     * @param listener The callback method
     */
    public void setOnValueChangeListener(OnValueChangeListener listener, MenuValueField field) {
        mValueChangeListener = listener;
        this.field = field;
    }

    private void onBackspacePressed(final StringBuilder value, MenuValueField field) {
        if (mValueChangeListener != null) {
            mValueChangeListener.onBackspacePressed(value.toString(), field);
        }
    }

    private View addKeyView(NumAction action, int column, int row) {
        // Inflated without a parent, so the grid position and margins come from the LayoutParams
        // built below.
        final View v = inflate(getContext(), R.layout.grid_item_key, null);
        v.setOnClickListener(this);
        v.setTag(action);
        TextView key = (TextView) v.findViewById(R.id.key_text);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, action.size());
        if (DeviceUtils.isTablet(getContext())) {
            // On tablets this overrides the per-action size with 26 in the default sp unit.
            key.setTextSize(26);
        }
        // The Dot key shows the configured separator rather than a fixed string.
        if (action.equals(NumAction.Dot) && !action.equals(NumAction.Backspace) && !action.equals(NumAction.Backspace_Land)) {
            key.setText(getDecimalSeparator());
        } else if (action.equals(NumAction.Backspace) || action.equals(NumAction.Backspace_Land)) {
            key.setText("");
            // Backspace keys have no text and are drawn entirely by their drawable.
            key.setBackgroundResource(action.getResourceId());
            if (DeviceUtils.isTablet(mContext)) {
                key.setHeight(25);
            }
        } else {
            key.setText(action.getResourceId());
        }
        LayoutParams params = new LayoutParams();
        params.leftMargin = params.rightMargin = mKeySpacing;
        params.topMargin = params.bottomMargin = mKeySpacingBottom;
        params.columnSpec = GridLayout.spec(column);
        params.rowSpec = GridLayout.spec(row);
        addView(v, params);
        return v;
    }

    private void addKeyViews(NumAction... actions) {
        for (int i = 0; i < actions.length; i++) {
            // For example, index 10 (Num_0) lands in column 1, row 3.
            view = addKeyView(actions[i], i % NumAction.NUMBER_OF_COLUMN, i / NumAction.NUMBER_OF_COLUMN);  // three keys per row
            setKeySize(view);
        }
    }

    /**
     * Empty appends nothing but still fires onValueChange.
     */
    private void appendKey(NumAction action) {
        if (action.equals(NumAction.Dot)) {
            mValue.append(getDecimalSeparator());
        } else if (!action.equals(NumAction.Empty)) {
            int resId = action.getResourceId();
            String letter = getContext().getString(resId);
            mValue.append(letter);
        }
        onValueChange(mValue);
    }

    private void evaluateKey(NumAction action) {
        switch (action) {
            case Backspace_Land:
            case Backspace:
                if (mValue.length() >= 1) {
                    // After the last character is removed, the flag is recomputed, so deleting the
                    // separator allows Dot again.
                    mValue.setLength(mValue.length() - 1);
                    mIsDecimal = mValue.indexOf(getDecimalSeparator().toString()) >= 0;
                } else {
                    // With an empty buffer, the active label's text is loaded into the buffer and
                    // shortened. A label ending in a prime or double prime loses two characters,
                    // so "12′" becomes "1"; otherwise one character is removed. If the field is
                    // null, the buffer stays empty.
                    if (field != null) {
                        if (field.getActiveField().equals(field.getValueLabel1())) {
                            mValue.append(field.getValueLabel1().getText());
                            if (mValue.length() >= 1) {
                                if (mValue.toString().endsWith("\u2032")) {
                                    mValue.setLength(mValue.length() - 2);
                                } else {
                                    mValue.setLength(mValue.length() - 1);
                                }
                            }
                        } else if (field.getActiveField().equals(field.getValueLabel2())) {
                            mValue.append(field.getValueLabel2().getText());
                            if (mValue.length() >= 1) {
                                if (mValue.toString().endsWith("\u2033")) {
                                    mValue.setLength(mValue.length() - 2);
                                } else {
                                    mValue.setLength(mValue.length() - 1);
                                }
                            }
                        } else {
                            mValue.append(field.getValueLabel().getText());
                            if (mValue.length() >= 1) {
                                mValue.setLength(mValue.length() - 1);
                            }
                        }
                    }
                }
                // Called in every backspace case, even when nothing was removed.
                onBackspacePressed(mValue, field);
                break;
            case Dot:
                // Allows only one decimal separator in the typed value.
                if (!mIsDecimal) {
                    mIsDecimal = true;
                    appendKey(action);
                }
                break;
            default:
                appendKey(action);
                break;
        }
    }

    private CharSequence getDecimalSeparator() {
        // Converts the stored char to a one-character string.
        if (decimalSeparator != 0) {
            return decimalSeparator + "";
        }
        return getContext().getString(NumAction.Dot.getResourceId());
    }

    private void onEnter() {
        if (mValueChangeListener != null) {

            mValueChangeListener.onEnter();
        }
    }

    private void onKey(View v, NumAction action) {
        if (mKeyListener == null) {
            return;
        }
        mKeyListener.onKey(v, action);
    }

    private void onValueChange(StringBuilder value) {
        if (mValueChangeListener != null) {
            mValueChangeListener.onValueChange(value.toString());
        }
    }

    public void setKeyWidth() {
        // Always builds the decimal layout regardless of unit. The landscape backspace variant is
        // used on phones in landscape while the wall object or note flag is set.
        addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                NumAction.Dot, NumAction.Num_0, (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected) ? NumAction.Backspace_Land : NumAction.Backspace);
    }

    public void setKeySize(View keyHeight) {
        // Portrait phones: the width is 68% of the screen width split over three columns, e.g.
        // 1080 px gives 734 / 3 = 244 px.
        if (!DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            LayoutParams params = (LayoutParams) keyHeight.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            // Screen metrics come from the activity held by MeasuringMasterApp, not from this
            // view's context.
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            params.width = ((screenWidth * 68) / 100) / NumAction.NUMBER_OF_COLUMN;
            keyHeight.setLayoutParams(params);
        } else {
            LayoutParams params = (LayoutParams) keyHeight.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            if (DeviceUtils.isTablet(getContext())) {
                int panelWidthForTablet = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
                // Tablets: 80% of the popover_wall_view_width dimension divided by three columns.
                params.width = ((panelWidthForTablet * 80) / 100) / NumAction.NUMBER_OF_COLUMN;
            } else if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
                // Landscape phones: the key height is a fraction of the screen height chosen by
                // scaledDensity. Below 2 it is /7, exactly 3 is /6.8, other values up to 3 are
                // /6.5, values below 4 are /6.2, and the rest are /6.5. For example, 1080 px at
                // 2.5 gives 166 px.
                if (metrics.scaledDensity < 2.0f) {
                    params.height = screenHeight / 7;
                } else if (metrics.scaledDensity <= 3.0f) {
                    if (metrics.scaledDensity == 3.0f) {
                        params.height = (int) (screenHeight / 6.8);
                    } else {
                        params.height = (int) (screenHeight / 6.5);
                    }
                } else if (metrics.scaledDensity < 4.0f) {
                    params.height = (int) (screenHeight / 6.2);
                } else {
                    params.height = (int) (screenHeight / 6.5);

                }

                int keyWidth = 0;
                // the keyboard takes 67% of the screen width; keys use 75% of that
                int keyboardWidth = ((screenWidth * 67) / 100);
                // With a wall object or note selected, keys share 75% of the full screen width.
                // Otherwise they share 75% of the 67% keyboard width, e.g. 2340 px gives 1567,
                // then 1175, then 391 px per key.
                if (wallObjectOrNoteSelected) {
                    keyWidth = (75 * screenWidth / 100) / (NumAction.NUMBER_OF_COLUMN);
                    params.width = keyWidth;
                } else {
                    keyWidth = (keyboardWidth * 75 / 100) / (NumAction.NUMBER_OF_COLUMN);
                    params.width = keyWidth;
                }
                // Stores the computed height in keyHeight.
                setKeyHeight(params.height);
            } else {
                int panelWidthForTablet = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
                params.width = ((panelWidthForTablet * 75) / 100) / NumAction.NUMBER_OF_COLUMN;
            }
            keyHeight.setLayoutParams(params);
        }
    }

    /**
     * Each key's text size and resource id. The id is a string for digits, Dot and Empty, a
     * drawable looked up by name for the backspace keys (0 if absent), and 0 for None.
     */
    public enum NumAction {
        Num_0(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_0),
        Num_1(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_1),
        Num_2(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_2),
        Num_3(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_3),
        Num_4(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_4),
        Num_5(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_5),
        Num_6(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_6),
        Num_7(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_7),
        Num_8(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_8),
        Num_9(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_9),
        Dot(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_decimal),
        Empty(TEXT_SIZE_NUBERIC_SP, R.string.none),
        Backspace(TEXT_SIZE_NUBERIC_SP, mContext.getResources().getIdentifier("backspace", "drawable", mContext.getPackageName())),
        Backspace_Land(TEXT_SIZE_NUBERIC_SP, mContext.getResources().getIdentifier("btn_backspace_land", "drawable", mContext.getPackageName())),
        None(TEXT_SIZE_DEFAULT_SP, 0);

        /**
         * Drives both the column and row math in addKeyViews and the width division in setKeySize.
         */
        private static final int NUMBER_OF_COLUMN = 3;
        private final int resId;
        private final int size;

        NumAction(int size, int resId) {
            this.size = size;
            this.resId = resId;
        }


        public int getResourceId() {
            return resId;
        }


        public int size() {
            return size;
        }

    }

    /**
     * Called on every key click, after the buffered value has been updated.
     */
    public interface OnKeyListener {
        void onKey(View v, NumAction action);
    }

    /**
     * onEnter is called only by this keyboard's onEnter helper; the other two callbacks report the
     * buffer as a string after each edit.
     */
    public interface OnValueChangeListener {
        void onEnter();

        void onValueChange(String value);

        void onBackspacePressed(String value, MenuValueField field);
    }
}
