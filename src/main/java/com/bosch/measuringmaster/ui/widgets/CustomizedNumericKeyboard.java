/*
 * Builds a 3-column numeric keypad out of inflated key views and keeps the typed number in a
 * StringBuilder. A click reads the key's NumAction tag, edits the buffer in evaluateKey (appending
 * digits, guarding the decimal separator, trimming on backspace), then reports the new text to the
 * value listener and the key to the key listener. The decimal separator comes from the app locale
 * when the context is an Activity, otherwise from a string resource. setKeySize sizes each key
 * from the display metrics, device type and orientation, and in phone landscape it records the
 * resulting keyHeight.
 */
package com.bosch.measuringmaster.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.text.DecimalFormatSymbols;

public class CustomizedNumericKeyboard extends GridLayout implements View.OnClickListener
{

    /**
     * Static and overwritten by every constructor call; NumAction reads it only once, when the
     * enum is first initialized.
     */
    private static int TEXT_SIZE_NUBERIC_SP =30;

    private static int TEXT_SIZE_DEFAULT_SP =20;

    /**
     * Text typed so far; cleared, appended to and trimmed by the key handlers and sent to the
     * listeners as a String.
     */
    private final StringBuilder mValue;

    private final int mKeySpacing;

    private final int mKeySpacingBottom;

    private OnKeyListener mKeyListener;

    private OnValueChangeListener mValueChangeListener;

    /**
     * Zero means unset, and getDecimalSeparator then falls back to the Dot string resource.
     */
    private char decimalSeparator;

    public int keyHeight;

    View keypad_view;

    /**
     * Static, so it is shared by all instances and holds the most recently constructed keyboard's
     * context; the NumAction Backspace constant resolves its drawable through it, so a keyboard
     * must exist before NumAction is first used.
     */
    private static Context mContext;

    private EditText view;

    private EditText valueField;

    public CustomizedNumericKeyboard(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mValue = new StringBuilder();
        if (DeviceUtils.isTablet(getContext())) {
            mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_calc);
            mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_calc_bottom);
        } else {
            mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing);
            mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_botom);
        }
        TEXT_SIZE_NUBERIC_SP = context.getResources().getInteger(R.integer.text_size_numbers);
        TEXT_SIZE_DEFAULT_SP = context.getResources().getInteger(R.integer.text_size_default);
        // Locale-based separator is applied only for an Activity context, because the settings
        // manager is fetched through the Activity.
        mContext = context;
            if(context instanceof Activity){
    		appSettings = MeasuringMasterApp.getSettingsManager((Activity)context).getAppSettings();
    		setDecimalSeparator(getDecimalSeparatorForAreaCalculator());
    	}
    }

    public CustomizedNumericKeyboard(Context context)
    {
        // Chains to the two-argument constructor and then the three-argument one, so mContext is
        // already set when this assignment runs again.
        this(context, null);
        mContext = context;
    }

    public int getKeyHeight() {
		return keyHeight;
	}

	public void setKeyHeight(int keyHeight) {
		this.keyHeight = keyHeight;
	}

	public CustomizedNumericKeyboard(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        mContext = context;
    }

    public void addKeyViews(boolean vertical)
    {
        // Both layouts are 12 keys in 4 rows; vertical puts the inert Empty key where horizontal
        // puts the decimal separator.
        if (vertical)
        {
            addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2, NumAction.Num_3, NumAction.Empty, NumAction.Num_0, NumAction.Backspace);
        }
        else
        {
        	addKeyViews(NumAction.Num_7 , NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2,
                    NumAction.Num_3, NumAction.Dot, NumAction.Num_0, NumAction.Backspace);
        }
    }

    public void clear()
    {
        mValue.setLength(0);
    }

    public String getValue()
    {
        return mValue.toString();
    }

    public void setValue(String str) {
        // Appends to the current buffer rather than replacing it, so an earlier value stays unless
        // clear() ran first.
        mValue.append(str);
    }

    @Override
    public void onClick(View view)
    {
        Object tag = view.getTag();
        if (tag instanceof NumAction)
        {
            NumAction keyAction = (NumAction) tag;
            // Empty keys are placeholders, so they neither change the value nor notify listeners.
            if (keyAction != NumAction.Empty)
            {
                // evaluateKey runs first, so the value listener has already seen the updated text
                // by the time the key listener is called.
                evaluateKey(keyAction);
                onKey(view, keyAction);
            }
        }
    }

    public void setOnKeyListener(OnKeyListener listener)
    {
        mKeyListener = listener;
    }

    /**
     * The two fields are passed back in every value callback, and backspace reloads text from them
     * when the buffer is empty.
     */
    public void setOnValueChangeListener(OnValueChangeListener listener, EditText view, EditText valField)
    {
        mValueChangeListener = listener;
        this.view = view;
        this.valueField = valField;
    }

	private void addKeyView(NumAction keyAction, int column, int row)
    {
	  	// Stored in a field so addKeyViews can pass the key it just added to setKeySize.
	  	keypad_view = inflate(getContext(), R.layout.grid_item_key, null);
        
        keypad_view.setOnClickListener(this);
        keypad_view.setTag(keyAction);
        TextView textView = (TextView) keypad_view.findViewById(R.id.key_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, keyAction.size());
        if (DeviceUtils.isTablet(getContext())) {
			// The one-argument setTextSize uses sp, so on tablets this replaces the per-key size
			// set just above with 26sp.
			textView.setTextSize(26);
		}
        if(keyAction.equals(NumAction.Dot) && !keyAction.equals(NumAction.Backspace)) {
		textView.setText(getDecimalSeparator());
	} else if(keyAction.equals(NumAction.Backspace)){
		textView.setText("");
		// The backspace key shows a drawable background instead of a text label, and its resource
		// id comes from a lookup by name.
		textView.setBackgroundResource(keyAction.getResourceId());
		if(DeviceUtils.isTablet(mContext)) {
			textView.setHeight(25);
		}
	 }else {
		 textView.setText(keyAction.getResourceId());
	 }
        GridLayout.LayoutParams params = new LayoutParams();
        params.leftMargin = mKeySpacing;
        params.topMargin = mKeySpacing;
        params.rightMargin = mKeySpacing;
        params.bottomMargin = mKeySpacingBottom;
        // Each key occupies a single cell; the spacing resources picked in the constructor give
        // every key the same side and top margins and a separate bottom margin.
        params.columnSpec = spec(column);
        params.rowSpec = spec(row);
        addView(keypad_view, params);
    }

    private void addKeyViews(NumAction... numActions)
    {
        for (int i = 0; i < numActions.length; i++)
        {
            // Index i goes to column i % 3 and row i / 3, so index 9 lands in column 0, row 3, and
            // index 11 in column 2, row 3.
            addKeyView(numActions[i], i % 3, i / 3);
            // Must follow addKeyView, because setKeySize reads the GridLayout.LayoutParams that
            // addView attached to the key.
            setKeySize(keypad_view);
        }
    }

    private void appendKey(NumAction keyAction)
    {
		if (keyAction.equals(NumAction.Dot)) {
			// The Dot key appends the active separator, for example ',' under a comma locale,
			// instead of its resource text.
			mValue.append(getDecimalSeparator());
		} else if (!keyAction.equals(NumAction.Empty)) {
			int key = keyAction.getResourceId();
			String c = getContext().getString(key);
			mValue.append(c);
		}
        // Notifies even when nothing was appended, always with enableAutoTransform set to false.
        onValueChange(mValue, view, valueField);
    }

	private void evaluateKey(NumAction keyAction)
    {
        switch (keyAction){
            case Backspace:
                if (mValue.length() >= 1)
                {
                    mValue.setLength(mValue.length() - 1);
                }
                else {
                    // When the buffer is empty, backspace reloads the shown text from a field and
                    // trims it, so the user can delete text entered earlier.
                    if (view != null) {
                        if ((valueField.getId() == R.id.valueLabel1) || (valueField.getId() == R.id.valueLabel2)) {
                            mValue.append(valueField.getText());
                            if (mValue.length() >= 1) {
                                // feet and inch marks are dropped together with the preceding character
                                if (mValue.toString().endsWith("\u2032") || mValue.toString().endsWith("\u2033")) {
                                    mValue.setLength(mValue.length() - 2);
                                } else {
                                    mValue.setLength(mValue.length() - 1);
                                }
                            }
                        } else {
                            // In other fields one character is removed, for example "12" becomes
                            // "1".
                            mValue.append(view.getText().toString());
                            if (mValue.length() >= 1) {
                                mValue.setLength(mValue.length() - 1);
                            }
                        }
                    }
                }
                onBackspacePressed(mValue, view, valueField);
                break;

            case Dot:
                // A second separator is ignored, so "3.5" stays "3.5" when Dot is pressed again.
                if (mValue.length() > 0 && !mValue.toString().contains(getDecimalSeparator())) {
                    appendKey(keyAction);
                } else if (mValue.length() == 0) {
                    // An empty buffer gets a leading zero first, so pressing Dot on nothing gives
                    // "0." (or "0," with a comma separator).
                    mValue.append(0);
                    appendKey(keyAction);
                }
                break;

            default:
                appendKey(keyAction);
        }
    }

    private CharSequence getDecimalSeparator() {
		if (decimalSeparator != 0) {
			// Concatenating with an empty string turns the char into a one-character String.
			return decimalSeparator+"";
		} else {
			return getContext().getString(NumAction.Dot.getResourceId());
		}
	}

    public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
   
    public enum NumAction
    {
         Num_0(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_0)
        ,Num_1(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_1)
        ,Num_2(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_2), Num_3(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_3), Num_4(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_4), Num_5(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_5), Num_6(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_6), Num_7(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_7), Num_8(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_8), Num_9(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_9), Dot(TEXT_SIZE_NUBERIC_SP,R.string.keyboard_decimal), Empty(TEXT_SIZE_NUBERIC_SP,R.string.none), Backspace(TEXT_SIZE_NUBERIC_SP,mContext.getResources().getIdentifier("backspace_area", "drawable", mContext.getPackageName())), None(TEXT_SIZE_DEFAULT_SP,0);

        private final int size;
        private final int resId;
        
        NumAction(int size, int keyCode)
        {
            this.size = size;
            this.resId = keyCode;
        }

        public int getResourceId() {
			return resId;
		}
        
        public int size()
        {
            return size;
        }
    }

    public interface OnKeyListener
    {
        void onKey(View view, NumAction keyAction);
    }

    public interface OnValueChangeListener
    {
        void onValueChange(String value, EditText valField, EditText view, boolean enableAutoTransform);

        void onBackspacePressed(String value, EditText valField, EditText view);

        void onFootInchFractionsChange(String foot, String inch, String fraction, String fractionsRes, EditText valFooth, EditText valInch, boolean isResult);
    }

    private void onBackspacePressed(StringBuilder value, EditText view, EditText valueField)
    {
        if (mValueChangeListener != null) mValueChangeListener.onBackspacePressed(value.toString(), view, valueField);
    }

    private void onKey(View view, NumAction keyAction)
    {
        if (mKeyListener == null) return;
        mKeyListener.onKey(view, keyAction);
    }

    private void onValueChange(StringBuilder value, EditText view, EditText valueField)
    {
        if (mValueChangeListener != null) mValueChangeListener.onValueChange(value.toString(), view, valueField, false);
    }
    
    private AppSettings appSettings;
	private DecimalFormatSymbols decimalFormatSymbols;

	
	public char getDecimalSeparatorForAreaCalculator() {
		// The symbols are built once and cached, so a locale change in the settings after the
		// first call is not picked up here.
		if (decimalFormatSymbols == null) {
			decimalFormatSymbols = new DecimalFormatSymbols(
			appSettings.getLocale());
		}
		return decimalFormatSymbols.getDecimalSeparator();
	}
	
	/**
	 * setting key button size
	 */
	
	public void setKeySize(View keyPadViewKey) {
		// Portrait phone: each key is a third of 70% of the screen width, for example 1080 px
		// gives 756 / 3 = 252 px, with a fixed height of 39dp.
		if (!DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
			LayoutParams p = (LayoutParams) keyPadViewKey.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			int popoverParentLayWidth = displaymetrics.widthPixels;
			int popoverMainPartWidth = getContext().getResources()
					.getDimensionPixelSize(R.dimen.popover_wall_view_width);
			int unitTableWidth = popoverParentLayWidth * 70 / 100;
			p.width = unitTableWidth / 3;

			p.height = (int) DeviceUtils
					.dpToPixel(getContext(), 39);
			keyPadViewKey.setLayoutParams(p);
		} else {

			LayoutParams p = (LayoutParams) keyPadViewKey.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			int popoverParentLayWidth = displaymetrics.widthPixels;
			int popoverMainPartWidth = getContext().getResources()
					.getDimensionPixelSize(R.dimen.popup_std_size_min_size);
			int popoverMainPartheight = displaymetrics.heightPixels;

			if (DeviceUtils.isTablet(getContext())) {
				// Tablets base the width on the popup size dimension instead of the screen width,
				// still a third of 70%.
				int unitTableWidth = popoverMainPartWidth * 70 / 100;
				p.width = unitTableWidth / 3;
			} else {
				if(displaymetrics.scaledDensity == 3.5){
					// Phones in landscape use a third of 76% of the screen width at a scaled
					// density of exactly 3.5, otherwise a third of 75%.
					int unitTableWidth = popoverParentLayWidth * 76 / 100;
					p.width = unitTableWidth / 3;
				} else {
					int unitTableWidth = popoverParentLayWidth * 75 / 100;
					p.width = unitTableWidth / 3;
				}

				// key height depends on the screen density
				if (displaymetrics.scaledDensity < 2.0F) {
					// Height is a fraction of the screen height: below 2.0 it is h/7; from 2.0 up
					// to 3.0 it is h/6.5, or h/6.8 at exactly 3.0 (1080 / 6.8 gives 158 px); above
					// 3.0 and below 4.0 it is h/6.2; at 4.0 and above it is h/6.5.
					p.height = popoverMainPartheight / 7 ;
				} else if (displaymetrics.scaledDensity <= 3.0F) {
					int tabheight;
					if (displaymetrics.scaledDensity == 3.0F) {
						tabheight = (int) (popoverMainPartheight / 6.8);
					} else {
						tabheight = (int) (popoverMainPartheight / 6.5);
					}
					p.height = tabheight;
				}else if (displaymetrics.scaledDensity < 4.0F) {
					p.height = (int) (popoverMainPartheight / 6.2);
				} else {
					p.height = (int) (popoverMainPartheight / 6.5);
				}

				// keyHeight is updated only on this landscape phone path; the other paths leave it
				// unchanged.
				setKeyHeight(p.height);
			}
			keyPadViewKey.setLayoutParams(p);
		}
	}
}
