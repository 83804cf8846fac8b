/*
 * Runs the area calculator screen: an expandable list of groups, each row holding a width, a
 * height and a quantity, with a running total area and a popup keypad for entering those values.
 * Row edits from ExpandableListAdapter arrive through the OnSaveCalculatorChanges callbacks,
 * change the CalculatorModel in memory and then pass through saveCalculator, which persists the
 * calculator, recomputes the total and updates the export button. openKeyboardView builds the
 * keypad popup, and when the popup closes it moves on from width to height to quantity of the same
 * row. Values can also come from the measured-values list or a connected laser device. Export
 * starts AreaCalculatorExportService, and its broadcasts lead to a preview, a mail or a Procore
 * upload of the PDF.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.AreaCalculatorItemType;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.model.ItemCalculatorGroup;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.AreaCalculatorExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.adapter.ExpandableListAdapter;
import com.bosch.measuringmaster.ui.adapter.MeasurementAdapter;
import com.bosch.measuringmaster.ui.fragment.CalculatorDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.EditTextDialogFragment;
import com.bosch.measuringmaster.ui.fragment.ExportDialogFragment;
import com.bosch.measuringmaster.ui.fragment.ProcoreTargetFolderFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.CalculatorDialogFragment;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.widgets.CustomizedNumericKeyboard;
import com.bosch.measuringmaster.ui.widgets.SwipeFrameLayout;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;
import com.bosch.measuringmaster.utils.RemoteControlCommandsUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the adapter, keypad, drawer, Bluetooth, measurement and export listener
 * interfaces itself, so every callback shares the fields below. Most of them assume that
 * calculatorModel, groupPos and childPos point at an existing row.
 */
public class CalculatorActivity extends AbstractBaseActivity implements View.OnClickListener,
		AppSettings.OnSettingsChangedListener, ExpandableListAdapter.OnSaveCalculatorChanges, CustomizedNumericKeyboard.OnValueChangeListener, SwipeFrameLayout.OnDrawerListener, AdapterView.OnItemClickListener, IBTDeviceManager.OnBTDeviceListener, OnMeasurementsChangedListener, IPdfExporter, ExportDialogFragment.onPDFDismissListner, CustomizedNumericKeyboard.OnKeyListener, DialogInterface.OnDismissListener, ProcoreTargetFolderFragment.onProcoreTargetFolderDismissListner, ProcoreTargetFolderFragment.ontargetFolderSelectedEventListener {

	private static final String TAG = CalculatorActivity.class.getName();
	public static final String KEY_CALCULATOR_ID = "com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID";
	public static final String KEY_CALCULATOR_CREATED = "com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_CREATED";
	public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";
	public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID";
	/**
	 * True when the launching intent says the calculator was just created. The delayed check in
	 * onWindowFocusChanged reads it once and clears it; on tablets it then opens the details panel
	 * in edit mode.
	 */
	private boolean calculatorCreatedFlag;
	private static final int MENU_ANIMATION_DURATION = 450;
	/**
	 * Widths in ems for the phone title view, applied by setCalculatorTitleForPhone for each
	 * orientation.
	 */
	private static final int TITLE_LENGTH_LANDSCAPE = 15;
	private static final int TITLE_LENGTH_PORTRAIT = 7;
	private CalculatorModel calculatorModel;
	private CalculatorDetailsFragment calculatorDetailsFragment;
	private String calculatorID;
	private ExpandableListAdapter expandableListAdapter;
	private ProjectModel currentProject;
	/**
	 * project is reloaded by unwrapProperties through the project manager, and saveCalculator
	 * persists into it. currentProject is the selected project read in onCreate and is used for
	 * names, ids and list refreshes.
	 */
	private ProjectModel project;
	private ExpandableListView calculatorListView;
	private View detailsSlideIn;
	/**
	 * Row being edited, set by onEditChildRowItem. Every model write from the keypad indexes
	 * calculatorModel with groupPos first and then childPos.
	 */
	private int childPos;
	private int groupPos;
	private int width;
	private int height;
	/**
	 * Display height and the edited field's distance from the top, measured when the popup is
	 * shown. The phone list shift compares the height minus that distance against 255dp.
	 */
	private int displayHeight;
	/**
	 * Records whether the last tablet popup was placed above its field, so a chained popup for the
	 * next column opens on the same side.
	 */
	boolean displayKeyboardAtBottom;
	private float viewDistanceFromTop;
	private int actionBarHeight;
	/**
	 * view is the row EditText in the list being edited. activeField is the popup's own input
	 * (valueField, or one of the foot, inch and fraction labels) that receives keystrokes, and
	 * values are mirrored between the two.
	 */
	private EditText view;
	private EditText activeField;
	private EditText valueField;
	private EditText valueLabel1;
	private EditText valueLabel2;
	private EditText valueLabel3;
	private View boxView;
	private View boxViewFtInc;
	private RelativeLayout boxViewFtInc1;
	private RelativeLayout boxViewFtInc2;
	private RelativeLayout boxViewFtInc3;
	private ImageView clearButton1;
	private ImageView clearButton2;
	private ImageView clearButton3;
	private ImageView clearButton;
	RelativeLayout areaSumLayout;
	public TextView totalArea;
	public TextView totalAreaLabel;
	/**
	 * Set by the confirm button only when a foot/inch/fraction entry is finished. It gates the
	 * write of the row text back into the model in that handler.
	 */
	boolean calculatorModified = false;
	/**
	 * Set in onSaveInstanceState and restored in onCreate. It stops onDestroy from saving and
	 * stops the delayed first-edit panel from opening again after a configuration change.
	 */
	private boolean isOrientationChanged = false;
	/**
	 * Column of the row that the keypad is editing. It decides where values are written and drives
	 * the width, height, quantity chain when the popup closes.
	 */
	private AreaCalculatorItemType itemType;
	protected LinearLayout inputContainer;
	private LinearLayout tick_icon;
	private LinearLayout img_measured_values;
	private LinearLayout layout_right_icons;
	LinearLayout swipeLayout;
	private boolean firstFocus;
	/**
	 * Rebuilt on each refreshCalculatorList from the current calculator's groups.
	 */
	private List<ItemCalculatorGroup> itemCalculatorGroups = new ArrayList<ItemCalculatorGroup>();
	/**
	 * Sum of calculateArea over all rows. computeArea resets it before summing, while onCreate
	 * adds to its starting value of zero.
	 */
	private double totalCalculatorArea = 0;
	private FrameLayout measured_values_layout;
	private TextView swipeText;
	private MeasurementAdapter measurementAdapter;
	private IMeasurementManager measurementMgr;
	private ListView measurementList;
	private View measurementEmpty;
	/**
	 * True while the keypad edits a quantity. A quantity never uses the foot/inch/fraction inputs
	 * or the remote measure button.
	 */
	private boolean isQuantiyField = false;
	ExportSettings exportSettings;
	/**
	 * Set when onDestroy dismisses a visible popup, so the dismiss listener does not open the next
	 * column's keypad on an activity that is going away.
	 */
	private boolean isKeyBoardOrientationChanged = false;
	/**
	 * Set through onKeyboardToggle. While it is true, the delayed popup runnable skips showing the
	 * keypad.
	 */
	private boolean isSoftKeyboardOpen = false;
	/**
	 * Language key saved by onExportAreaCalculator when export switches to English for a while. It
	 * is restored after the PDF result has been handled.
	 */
	private String setLocale = null;
	/**
	 * True when the previewed PDF belongs to this calculator (the PLAN_ID extra is present), so
	 * the mail sent after the viewer returns uses the calculator name.
	 */
	private boolean mIsIndividualPlan = false;
	/**
	 * Checked by the delayed popup runnable so that it does nothing after onDestroy.
	 */
	boolean isActivityDestroyed = false;
	private boolean isActionBarClicked = false;
	private RelativeLayout list_calculater;
	private PopupWindow popupWindowKeyboard;

	/**
	 * On a tablet with the details panel open, back only closes the panel. Otherwise every group
	 * is first marked open, so the groups reappear expanded next time. Then the keyboard is closed
	 * and the calculator and export title are saved before the base class finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
			toggleOverview(true);
		} else {
			if (calculatorModel.getItemCalculatorGroups() != null) {
				for (int i = 0; i < calculatorModel.getItemCalculatorGroups().size(); i++) {
					calculatorModel.getItemCalculatorGroups().get(i).setGroupOpen(true);
				}

			}

			ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));

			expandableListAdapter.onOrientationChanged();
			closeSoftKeyboard();
			saveCalculator();
			saveTextTitle();
			super.onBackPressed();
		}
	}

	/**
	 * Shared click handler for the details panel's save button (the fragment gets this activity as
	 * its listener in onCreate) and for the popup's clear buttons and foot/inch/fraction labels
	 * wired in openKeyboardView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				// Save updates the title from the model name and then hides the panel with its
				// slide animation.
				setNavTitle(calculatorModel.getName());
				onShowOverview(false, true);
				break;
			case R.id.clearButton:
			case R.id.clearButton1:
			case R.id.clearButton2:
			case R.id.clearButton3:
				setValueOnClear();
				break;
			case R.id.valueLabel1:
				setActiveField(valueLabel1);
				break;
			case R.id.valueLabel2:
				setActiveField(valueLabel2);
				break;
			case R.id.valueLabel3:
				setActiveField(valueLabel3);
				break;
		}
	}

	/**
	 * Sets the edited column to zero in the model, then clears the visible input. For fraction
	 * units the feet or inch label becomes "0", while the fraction label becomes 0/1 through
	 * setFractionValue, which also recomputes the stored value. The keyboard's own buffer is
	 * cleared last, so the next key starts a new number.
	 */
	private void setValueOnClear() {
		if (itemType == AreaCalculatorItemType.itemWidth) {
			// Width and height are stored as formatted strings made by converTotValue; quantity is
			// stored as a number.
			calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth(converTotValue(0, false));
		} else if (itemType == AreaCalculatorItemType.itemHeight) {
			calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight(converTotValue(0, false));
		} else if (itemType == AreaCalculatorItemType.itemQty) {
			calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setQuantity(0);
		}
		// converter is reset from the app unit each time a popup opens, so this branch follows the
		// layout currently shown.
		if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
			if (this.activeField == this.valueLabel1) {
				valueLabel1.setText("0");
				this.view.setText("0");
			} else if (this.activeField == this.valueLabel2) {
				valueLabel2.setText("0");
				this.view.setText("0");
			} else {
				setFractionValue("0", "1");

			}
		}else{
			this.activeField.setText("0");
			this.view.setText("0");
		}
		numericKeyboard.clear();
	}

	/**
	 * Numerator and denominator wheels of the fraction input. They are looked up again in each
	 * newly inflated popup.
	 */
	NumberPicker denominatorPicker;
	NumberPicker numeratorPicker;
	RelativeLayout rl_numeric;
	/**
	 * EditTexts of the edited row, keyed by full resource name. findAllEdittexts fills the map so
	 * that the next column's field can be found.
	 */
	private HashMap<String, EditText> array = new HashMap<String, EditText>();
	/**
	 * Parts last passed to onFootInchFractionsChange. The confirm button joins them with spaces
	 * into valueField.
	 */
	String foot="";
	String inch="";
	String fraction="";
	private CustomizedNumericKeyboard numericKeyboard;
	Converter converter;

	/**
	 * Replaces the number keys with two wheels for the inch fraction. The label text, for example
	 * "3/8", is split at the slash: denominator 8 is index 2 of the options, so the numerator
	 * wheel offers 0 to 7 and is set to 3. An empty label starts at 0/1; "1" is not a denominator
	 * option, so indexOf gives -1 and updatePickerValues falls back to two numerators. Each wheel
	 * change writes the fraction back through setFractionValue.
	 */
	private void setFractionalPicker() {
		this.numericKeyboard.setVisibility(View.INVISIBLE);

		String[] pickerTexts = {"0", "1"};
		if (!this.valueLabel3.getText().toString().isEmpty()) {
			// A non-empty label is expected to hold the "n/d" form that setFractionValue writes.
			String[] pickerTextsSplit = valueLabel3.getText().toString().trim().split("/");
			pickerTexts[0] = pickerTextsSplit[0];
			pickerTexts[1] = pickerTextsSplit[1];
		}
		String[] denominatorOptions = {"2", "4", "8", "16", "32"};
		denominatorPicker.setDisplayedValues(denominatorOptions);
		denominatorPicker.setMinValue(0);
		denominatorPicker.setMaxValue(denominatorOptions.length - 1);
		denominatorPicker.setWrapSelectorWheel(false);
		int denominatorPosition = Arrays.asList(denominatorOptions).indexOf(pickerTexts[1]);
		denominatorPicker.setValue(denominatorPosition);
		updatePickerValues(denominatorPosition);
		// A denominator change rebuilds the numerator options first, so the numerator index read
		// next refers to the new list.
		denominatorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updatePickerValues(newVal);
				final String numVal = numeratorOptions[numeratorPicker.getValue()];
				final String denomVal = denominatorOptions[denominatorPicker.getValue()];
				setNumeratorValue(numVal);
				setDenominatorValue(denomVal);
				setFractionValue(getNumeratorValue(), getDenominatorValue());

			}
		});
		// Both wheels are made non-typable, so values can only be chosen by scrolling.
		enableNumberPickerManualEditing(denominatorPicker, false);
		numeratorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				final String numVal = numeratorOptions[numeratorPicker.getValue()];
				final String denomVal = denominatorOptions[denominatorPicker.getValue()];
				setNumeratorValue(numVal);
				setDenominatorValue(denomVal);
				setFractionValue(getNumeratorValue(), getDenominatorValue());

			}
		});
		if (numeratorOptions != null) {
			int numeratorPosition = Arrays.asList(numeratorOptions).indexOf(pickerTexts[0]);
			numeratorPicker.setValue(numeratorPosition);
		}
		enableNumberPickerManualEditing(numeratorPicker, false);

		Animation animation = new TranslateAnimation(0.0f, 0.0f,
				300.0f, 0.0f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		rl_numeric.startAnimation(animation);
	}

	String numeratorValue = "";
	String denominatorValue = "";

	/**
	 * Denominator index i (options 2, 4, 8, 16, 32) allows numerators from 0 to 2^(i+1) minus 1;
	 * index 3, denominator 16, gives 0 to 15. Index -1 comes from an unknown denominator and gives
	 * 0 and 1. Any other index keeps the wheel's current strings.
	 */
	private void updatePickerValues(int pickerPosition) {
		if (pickerPosition == 0) {
			numeratorOptions = new String[]{"0", "1"};
		} else if (pickerPosition == 1) {
			numeratorOptions = new String[]{"0", "1", "2", "3"};
		} else if (pickerPosition == 2) {
			numeratorOptions = new String[]{"0", "1", "2", "3", "4",
					"5", "6", "7"};
		} else if (pickerPosition == 3) {
			numeratorOptions = new String[]{"0", "1", "2", "3", "4",
					"5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
					"15"};
		} else if (pickerPosition == 4) {
			numeratorOptions = new String[]{"0", "1", "2", "3", "4",
					"5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
					"15", "16", "17", "18", "19", "20", "21", "22", "23",
					"24", "25", "26", "27", "28", "29", "30", "31"};
		} else if (pickerPosition == -1) {
			numeratorOptions = new String[]{"0", "1"};
		} else {
			numeratorOptions = numeratorPicker.getDisplayedValues();
		}

		numeratorPicker.setMinValue(0);
		numeratorPicker.setWrapSelectorWheel(false);

		// The displayed values are cleared before the range changes, so the old array is never
		// paired with a different maximum.
		numeratorPicker.setDisplayedValues(null);

		if (numeratorOptions != null) {
			numeratorPicker.setMaxValue(numeratorOptions.length - 1);
			numeratorPicker.setDisplayedValues(numeratorOptions);
		}
	}

	public String getNumeratorValue() {
		return this.numeratorValue;
	}

	public void setNumeratorValue(String numeratorValue) {
		this.numeratorValue = numeratorValue;
	}

	public String getDenominatorValue() {
		return this.denominatorValue;
	}

	public void setDenominatorValue(String denominatorValue) {
		this.denominatorValue = denominatorValue;
	}

	/**
	 * Writes "n/d" into the fraction label and stores its decimal value (3/8 gives 0.375). It then
	 * reruns onEnteringKeyValue with no key, which recomputes the total length and writes it into
	 * the model.
	 */
	public void setFractionValue(String numeratorValue, String denominatorValue) {

		this.valueLabel3.setText(numeratorValue + "/" + denominatorValue);
		this.valueThree = (parseNumber(numeratorValue) / parseNumber(denominatorValue));
		this.pickerValue = this.valueThree;
		onEnteringKeyValue(null, null);

	}

	String[] numeratorOptions;

	/**
	 * Sets the focusability of the wheel's inner EditText and stops at the first EditText child
	 * found.
	 */
	public static void enableNumberPickerManualEditing(NumberPicker picker, boolean enable) {
		int childCount = picker.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = picker.getChildAt(i);
			if (childAt instanceof EditText) {
				((EditText) childAt).setFocusable(enable);
				return;
			}
		}
	}

	/**
	 * Decimal value of the fraction part. setFractionValue and the millimetre conversions set it.
	 */
	double pickerValue;
	double valueThree;

	/**
	 * Moves keypad input to another popup field. Only on a real change is the keyboard rewired to
	 * the new field and its buffer cleared. Choosing the fraction label swaps the keys for the
	 * wheels, and any other label brings the keys back. The highlight and clear buttons are
	 * refreshed in both cases.
	 */
	private void setActiveField(EditText selectedField) {
		if (this.activeField.getId() != selectedField.getId()) {
			this.activeField = selectedField;
			this.numericKeyboard.setOnValueChangeListener(this, this.view, this.activeField);
			this.numericKeyboard.setOnKeyListener(this);
			this.numericKeyboard.clear();

			if (selectedField.getId() == R.id.valueLabel3) {
				this.onSelectFractionalFields();
				setFractionalPicker();
			} else {
				this.onSelectNonFractionalFields();
			}
		}
		updateLayoutView();
	}

	/**
	 * Runs 500 ms after the window gains focus. On a tablet, a calculator that was just created
	 * opens the details panel in edit mode once, because the flag is cleared on first use. After a
	 * configuration change the panel is not opened here; its state comes from the saved bundle
	 * instead.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (firstFocus && hasFocus) {
			firstFocus = false;
		}
		if (hasFocus) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (DeviceUtils.isTablet(CalculatorActivity.this)) {
						if (CalculatorActivity.this.calculatorCreatedFlag) {
							calculatorDetailsFragment.setEditForFirstTime(CalculatorActivity.this.calculatorCreatedFlag);
							CalculatorActivity.this.calculatorCreatedFlag = false;
							if (!isOrientationChanged) {
								onShowOverview(true, true);
								calculatorDetailsFragment.onEdit();
							}
						}
					} else if (calculatorCreatedFlag) {
						calculatorCreatedFlag = false;
					}
				}
			}, 500);
		}
	}

	/**
	 * Shows or hides the tablet details panel. It does nothing on phones or when the panel is
	 * already in the requested state, and hiding cancels the fragment's pending edit. With
	 * animation, the panel slides between minus its measured height and 0 over 450 ms. It becomes
	 * visible when the slide starts and gone only when the slide ends, so it stays visible while
	 * sliding out. The nav arrow turns 180 degrees while the panel is open.
	 */
	private void onShowOverview(boolean visibility, boolean animate) {
		if (DeviceUtils.isTablet(this) && (visibility != (detailsSlideIn.getVisibility() == View.VISIBLE))) {
			if (!visibility)
				calculatorDetailsFragment.cancel();
			if (animate) {
				int height = detailsSlideIn.getMeasuredHeight();
				float fromY = 0.0f;

				TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f,
						visibility ? -height : fromY,
						visibility ? fromY : -height);

				translateAnimation.setDuration(MENU_ANIMATION_DURATION);
				translateAnimation.setFillAfter(false);
				translateAnimation.setFillEnabled(false);
				translateAnimation.setAnimationListener(new Animation.AnimationListener() {
					View view = detailsSlideIn;

					@Override
					public void onAnimationStart(Animation animation) {
						if (visibility)
							view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (!visibility)
							view.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				detailsSlideIn.startAnimation(translateAnimation);
			} else {
				detailsSlideIn.setVisibility(visibility ? View.VISIBLE : View.GONE);
			}
			// The adapter is told the keypad is closed, so the next row tap opens a new popup.
			expandableListAdapter.isKeyboardOpen = false;
			getIconNavArrow().animate().setDuration(MENU_ANIMATION_DURATION).rotation(visibility ? 180 : 0);
		}
	}

	/**
	 * Persists the calculator into project when both are loaded. It then enables the export button
	 * only if a group exists and recomputes the total area. Nearly every edit callback ends here.
	 */
	private void saveCalculator() {
		if (project != null && calculatorModel != null) {
			IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);

			projectManager.saveCalculator(project, calculatorModel);
		}
		if (calculatorModel != null) {
			enableExportButton((calculatorModel.getItemCalculatorGroups().size() > 0));
		}
		computeArea();
	}

	/**
	 * Phones only: resets the export title to the area calculator string and stores it.
	 */
	private void saveTextTitle() {
		if (!DeviceUtils.isTablet(getApplicationContext())) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(R.string.area_calculator));
				exportSettings.store();
			}
		}
	}

	/**
	 * Loaded once from the settings manager and then cached.
	 */
	private ExportSettings getExportSettings() {
		if (exportSettings == null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
		}
		return exportSettings;
	}

	/**
	 * Stores the calculator, records the current orientation in the shared ConstantsUtils field
	 * and, on tablets, passes the project and calculator to the details fragment if it exists. A
	 * null input leaves everything unchanged.
	 */
	private void setCalculatorModel(CalculatorModel calculator) {
		if (calculator != null) {
			if (DeviceUtils.isLandscape(this)) {
				ConstantsUtils.CURRENT_ORIENTATION = "LANDSCAPE";
			} else {
				ConstantsUtils.CURRENT_ORIENTATION = "PORTRAIT";
			}
			this.calculatorModel = calculator;
			if (DeviceUtils.isTablet(this)) {
				if (null != calculatorDetailsFragment) {
					calculatorDetailsFragment.setCurrentCalculator(project, calculatorModel);
				}
			}

			List<CalculatorModel> otherCalculator = new ArrayList<>();
			for (CalculatorModel planModel : project.getCalculator()) {
				if (planModel != calculator)
					otherCalculator.add(planModel);
			}
			Collections.sort(otherCalculator);
		}
	}

	/**
	 * The receivers are unregistered under the same storage-permission check that guards their
	 * registration in onResume, so the two calls stay paired.
	 */
	@Override
	protected void onPause() {
		if (DeviceUtils.checkStoragePermission(this)) {
			saveTextTitle();
			unregisterReceiver(mReceiverPDF);
			unregisterReceiver(mReceiverProcoreExport);
		}
		super.onPause();
	}

	private void toggleOverview(boolean animate) {
		onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
	}

	/**
	 * Reads the calculator id and the created flag from the launching intent, reloads the selected
	 * project with the screen scale and resolves the calculator by id. If the project cannot be
	 * found, the model stays as it was.
	 */
	private void unwrapProperties() {

		Intent intent = getIntent();
		String projectID = currentProject.getIdentifier();
		calculatorID = intent.getStringExtra(KEY_CALCULATOR_ID);
		calculatorCreatedFlag = intent.getBooleanExtra(KEY_CALCULATOR_CREATED, false);
		this.project = MeasuringMasterApp.getProjectManager(this).getProjectById(projectID, getDynamicScreenScale());
		if (project != null) {
			setCalculatorModel(project.getCalculatorById(calculatorID));
		}
	}

	/**
	 * Phones build their own menu. Items are taken by index (0 edit, 1 settings, 2 mail share, 3
	 * Procore share), so the menu resource must keep that order. The two share items are enabled,
	 * drawn at full alpha and coloured white only when the calculator has at least one group.
	 * Otherwise they are disabled, drawn at alpha 130 and given the faded colour. Tablets use the
	 * base class menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (!DeviceUtils.isTablet(this)) {
			getMenuInflater().inflate(R.menu.menu_calculator, menu);
			MenuItem menuItemEdit = menu.getItem(0);
			ImageSpan rImg = new ImageSpan(this, R.drawable.ic_menu_more_edit);
			// The leading spaces reserve room: the ImageSpan replaces character 0 with the icon,
			// and the remaining spaces separate the icon from the text.
			String strTitle = "      " + menuItemEdit.getTitle();
			SpannableString sb = new SpannableString(strTitle);
			sb.setSpan(rImg, 0, 1, 0);
			menuItemEdit.setTitle(sb);

			MenuItem menuItemSetting = menu.getItem(1);
			ImageSpan rImgnew = new ImageSpan(this, R.drawable.ic_popover_settings);
			String strTitleNew = "       " + menuItemSetting.getTitle();
			SpannableString sbnew = new SpannableString(strTitleNew);
			sbnew.setSpan(rImgnew, 0, 1, 0);
			menuItemSetting.setTitle(sbnew);

			MenuItem menuItemShareUsingMail = menu.getItem(2);
			ImageSpan rImgShareUsingMail = new ImageSpan(this, R.drawable.ic_nav_share);
			String strTitleShareUsingMail = "      " + menuItemShareUsingMail.getTitle();
			SpannableString sbShareUsingMail = new SpannableString(strTitleShareUsingMail);
			sbShareUsingMail.setSpan(rImgShareUsingMail, 0, 1, 0);

			if (calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0) {
				menuItemShareUsingMail.setEnabled(true);
				rImgShareUsingMail.getDrawable().setAlpha(255);

				sbShareUsingMail.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
						0,
						sbShareUsingMail.length(),
						0
				);
				menuItemShareUsingMail.setTitle(sbShareUsingMail);
			} else {
				menuItemShareUsingMail.setEnabled(false);
				rImgShareUsingMail.getDrawable().setAlpha(130);

				sbShareUsingMail.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)),
						0,
						sbShareUsingMail.length(),
						0
				);
				menuItemShareUsingMail.setTitle(sbShareUsingMail);
			}

			MenuItem menuItemShareUsingProcore = menu.getItem(3);
			ImageSpan rImgShareUsingProcore = new ImageSpan(this, R.drawable.ic_menu_procore_export);
			String strTitleShareUsingProcore = "      " + menuItemShareUsingProcore.getTitle();
			SpannableString sbShareUsingProcore = new SpannableString(strTitleShareUsingProcore);
			sbShareUsingProcore.setSpan(rImgShareUsingProcore, 0, 1, 0);

			if (calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0) {
				menuItemShareUsingProcore.setEnabled(true);
				rImgShareUsingProcore.getDrawable().setAlpha(255);

				sbShareUsingProcore.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
						0,
						sbShareUsingProcore.length(),
						0
				);
				menuItemShareUsingProcore.setTitle(sbShareUsingProcore);
			} else {
				menuItemShareUsingProcore.setEnabled(false);
				rImgShareUsingProcore.getDrawable().setAlpha(130);

				sbShareUsingProcore.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)),
						0,
						sbShareUsingProcore.length(),
						0
				);
				menuItemShareUsingProcore.setTitle(sbShareUsingProcore);
			}

			return true;
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Runs each time the menu is shown. It first restores the list if the keypad had shifted it,
	 * then recomputes the share items' enabled state, because groups may have been added or
	 * removed since onCreateOptionsMenu. The titles already carry their leading spaces, so no
	 * padding is added again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (!DeviceUtils.isTablet(this)) {
			UpdateViewOnActionBarClick();
			MenuItem menuItemShareUsingMail = menu.getItem(2);
			ImageSpan rImgShareUsingMail = new ImageSpan(this, R.drawable.ic_nav_share);
			SpannableString sbShareUsingMail = new SpannableString(menuItemShareUsingMail.getTitle());
			sbShareUsingMail.setSpan(rImgShareUsingMail, 0, 1, 0);

			if (calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0) {
				menuItemShareUsingMail.setEnabled(true);
				rImgShareUsingMail.getDrawable().setAlpha(255);

				sbShareUsingMail.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
						0,
						sbShareUsingMail.length(),
						0
				);
				menuItemShareUsingMail.setTitle(sbShareUsingMail);
			} else {
				menuItemShareUsingMail.setEnabled(false);
				rImgShareUsingMail.getDrawable().setAlpha(130);

				sbShareUsingMail.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)),
						0,
						sbShareUsingMail.length(),
						0
				);
				menuItemShareUsingMail.setTitle(sbShareUsingMail);
			}

			MenuItem menuItemShareUsingProcore = menu.getItem(3);
			ImageSpan rImgShareUsingProcore = new ImageSpan(this, R.drawable.ic_menu_procore_export);
			SpannableString sbShareUsingProcore = new SpannableString(menuItemShareUsingProcore.getTitle());
			sbShareUsingProcore.setSpan(rImgShareUsingProcore, 0, 1, 0);

			if (calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0) {
				menuItemShareUsingProcore.setEnabled(true);
				rImgShareUsingProcore.getDrawable().setAlpha(255);

				sbShareUsingProcore.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
						0,
						sbShareUsingProcore.length(),
						0
				);
				menuItemShareUsingProcore.setTitle(sbShareUsingProcore);
			} else {
				menuItemShareUsingProcore.setEnabled(false);
				rImgShareUsingProcore.getDrawable().setAlpha(130);

				sbShareUsingProcore.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)),
						0,
						sbShareUsingProcore.length(),
						0
				);
				menuItemShareUsingProcore.setTitle(sbShareUsingProcore);
			}

			return true;
		} else {
			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// uploadToProcore is read later by mReceiverPDF when the export result arrives, and it
		// chooses between preview or mail and upload.
		if (item.getItemId() == R.id.action_rename_plan) {
			editCalculator();
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			startNextActivity(SettingsActivity.class);
			return true;

		} else if (item.getItemId() == R.id.action_export) {
			onExportAreaCalculator();
			uploadToProcore=false;
			return true;
		} else if (item.getItemId() == R.id.action_export_to_procore) {
			onExportAreaCalculatorToProcore();
			uploadToProcore = true;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Same routing as onOptionsItemSelected, for selections delivered through this callback.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == R.id.action_rename_plan) {
			editCalculator();
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			startNextActivity(SettingsActivity.class);
			return true;

		} else if (item.getItemId() == R.id.action_export) {
			onExportAreaCalculator();
			uploadToProcore=false;
			return true;
		} else if (item.getItemId() == R.id.action_export_to_procore) {
			onExportAreaCalculatorToProcore();
			uploadToProcore = true;
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	/**
	 * Dismisses any export progress and offers the PDF to mail apps through a chooser, with the
	 * project name as the subject. It returns true when the chooser starts and also when no app
	 * can take the intent, in which case a toast is shown. It returns false only when starting the
	 * activity throws ActivityNotFoundException.
	 */
	@Override
	public boolean sendPdf(Activity activity, IPdfRenderer renderer)
	{
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}

			Uri imageToSend = FileUtils.getFileURI(renderer.getPdfFile());
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());

			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.putExtra(Intent.EXTRA_STREAM, imageToSend);
			emailIntent.setType("application/pdf");
			// From Android N the receiving app needs read permission granted on the file URI.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			// If no app can handle the intent, a toast is shown instead.
			if (emailIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
				activity.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_header)));
				return true;
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch (ActivityNotFoundException activityException) {
			Log.e(TAG, "ActivityNotFoundException ", activityException);
			return false;
		}
	}
	/**
	 * Path of the last exported PDF. It is kept static so that onActivityResult can still mail the
	 * file after the viewer returns.
	 */
	private static String filePath;


	/**
	 * Handles the PDF-created broadcast when no upload is pending. If a PDF viewer exists, the
	 * file opens with request code 10, and onActivityResult mails it when the viewer returns
	 * cancelled; otherwise it is mailed at once. The PLAN_ID extra marks a single-calculator
	 * export, whose mail uses the calculator name. Afterwards the switched language is restored
	 * and the sticky broadcast removed, so it is not delivered again on the next registration.
	 */
	void handleShareFileCreated(Intent intent)  {

		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		if (intent != null) {
			filePath = intent.getStringExtra("PDF_FILE_PATH");
			String exportType = intent.getStringExtra("PLAN_ID");
			Intent pdfIntent;
			try {
				if (filePath != null) {
					File newFile = new File(filePath);
					if (newFile.exists()) {
						// Create Share pdf intent
						pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setType("application/pdf");
						// The viewer lookup uses the type-only intent; the data URI is set only
						// after a match is found.
						List<ResolveInfo> match = getPackageManager().queryIntentActivities(
								pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

						if (match.size() > 0) {
							pdfIntent.setDataAndType(FileUtils.getFileURI(newFile), "application/pdf");
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
								pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							// Check current plan or complete project and set flag for checking in activity result
							if (exportType != null) {
								mIsIndividualPlan = true;
							}
							startActivityForResult(pdfIntent, 10);
						} else {
							Toast toast = Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG);
							toast.show();
							// If PDF preview not available, directly trigger email
							if (exportType != null) {
								// Export current plan through email
								exportPdfViaMail(filePath, calculatorModel.getName());
							} else {
								// Export complete project through email
								exportPdfViaMail(filePath, currentProject.getName());
							}

						}
					}
				} else {
					Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
				}

				if (setLocale != null) {
					appSettings.setLanguageKey(setLocale);
				}
				removeStickyBroadcast(intent);
			} catch (ActivityNotFoundException activityException) {
				Log.e(TAG, "ActivityNotFoundException ", activityException);
			}
		}
	}

	/**
	 * Upload branch of the PDF-created broadcast. It passes the file to UploadToVendorProcore with
	 * the calculator name as file name (spaces become underscores, so "Room 1" gives "Room_1"),
	 * category PDF and the target folder chosen earlier. The result arrives as
	 * PROCORE_UPLOAD_RESULT in mReceiverProcoreExport. The flag is reset so the next export goes
	 * back to preview or mail.
	 */
	public void uploadFileToProcore(Intent intent) {

		progress = ProgressDialog.show(this, "", "Uploading to Procore", true);
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		if (intent != null) {
			filePath = intent.getStringExtra("PDF_FILE_PATH");
			try {
				if (filePath != null) {
					File newFile = new File(filePath);
					if (newFile.exists()) {

						String fileName = calculatorModel.getName().replace(' ', '_');
						String description = "";
						String category = "PDF";

						UploadToVendorProcore.startActionUpload(this.getApplicationContext(), fileName, filePath, description, category, targetFolder);
						uploadToProcore=false;
					}
				} else {
					Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
				}
				if (setLocale != null) {
					appSettings.setLanguageKey(setLocale);
				}
				removeStickyBroadcast(intent);
			} catch (ActivityNotFoundException activityException) {
				Log.e(TAG, "ActivityNotFoundException ", activityException);
			}
		}
	}

	/**
	 * Three request codes are handled: 10 returns from the PDF viewer, 300 from the OAuth login
	 * screen and 301 from the phone target-folder screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {

			// The viewer returning cancelled is the cue to continue with mail, using the stored
			// static path.
			if (resultCode == Activity.RESULT_CANCELED) {
				String exportedFileName = CalculatorActivity.filePath;
				if (exportedFileName != null) {
					if (mIsIndividualPlan) {
						exportPdfViaMail(exportedFileName, calculatorModel.getName());
						mIsIndividualPlan = false;
					} else {
						exportPdfViaMail(exportedFileName, currentProject.getName());
					}
				} else {
					Toast.makeText(this, getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// A successful login goes straight on to choosing the target folder.
		if (requestCode == 300) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("PlanActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
				selectProcoreTargetFolder();
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("PlanActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
			}
		}
		// The phone folder screen returns company, project and folder ids and names as extras.
		// They are copied into targetFolder and the PDF export starts; because uploadToProcore is
		// set, its broadcast then leads to the upload.
		if (requestCode == 301) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("PlanActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
				try {
					targetFolder.put("companyId", data.getStringExtra("companyId"));
					targetFolder.put("companyName", data.getStringExtra("companyName"));
					targetFolder.put("projectId", data.getStringExtra("projectId"));
					targetFolder.put("projectName", data.getStringExtra("projectName"));
					targetFolder.put("folderId", data.getStringExtra("folderId"));
					targetFolder.put("folderName", data.getStringExtra("folderName"));

					onExportAreaCalculator();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("PlanActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
			}
		}
	}


	/**
	 * Tablet counterpart of request 301, where the folder dialog sends JSON. The three id keys are
	 * required; without them a toast is shown and nothing starts. targetFolder is emptied first so
	 * no key from an earlier choice remains, then it is filled and the export starts. If a name
	 * key is missing, get throws JSONException, which is logged, and the export does not start.
	 */
	@Override
	public void targetFolderSelectedEvent(String jsonFolderInfo) {
		try {
			JSONObject targetFolderJSONObject = new JSONObject(jsonFolderInfo);
			if(targetFolderJSONObject.has("companyId") && targetFolderJSONObject.has("projectId") && targetFolderJSONObject.has("folderId")) {
				emptyJsonObject(targetFolder);
				targetFolder.put("companyId", targetFolderJSONObject.get("companyId"));
				targetFolder.put("projectId", targetFolderJSONObject.get("projectId"));
				targetFolder.put("folderId", targetFolderJSONObject.get("folderId"));
				targetFolder.put("companyName", targetFolderJSONObject.get("companyName"));
				targetFolder.put("projectName", targetFolderJSONObject.get("projectName"));
				targetFolder.put("folderName", targetFolderJSONObject.get("folderName"));
				onExportAreaCalculator();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Removes keys one at a time and takes a fresh iterator on each loop, so a removal never
	 * disturbs an iterator that is still in use.
	 */
	public void emptyJsonObject(JSONObject targetFolderJSONObject) {
		while (targetFolderJSONObject.length() > 0) {
			targetFolderJSONObject.remove(targetFolderJSONObject.keys().next());
		}
	}


	/**
	 * Opens the rename dialog for the current calculator under the tag planDialog.
	 */
	public void editCalculator() {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		CalculatorDialogFragment CalcDialogFragment = CalculatorDialogFragment.newInstance(this, false);
		CalcDialogFragment.setCurrentCalculator(this.currentProject, this.calculatorModel);
		CalcDialogFragment.show(transaction, "planDialog");
	}

	/**
	 * Restores the export settings after a tablet export. If the user did not change the settings,
	 * the remembered previous values are written back and stored. If the user did change them, the
	 * current values become the new remembered ones. In both cases the changed flag is then reset.
	 */
	public void setPreviousExportSettingsForTablet() {
		ExportSettings exportSettings = getExportSettings();
		if (exportSettings != null && !exportSettings.isSettingsChanged()) {
			exportSettings.setExportNotes(notesCheckPrevious);
			exportSettings.setExportTodos(todoCheckPrevious);
			exportSettings.setExportAngles(anglesCheckPrevious);
			exportSettings.setExportOnlySelfMeasured(selfMeasuredCheckBox);
			exportSettings.setDecimalPlaces(positionPrevious);
			exportSettings.setUnit(unitPrevious);
			exportSettings.store();

		} else if (exportSettings != null && exportSettings.isSettingsChanged()) {
			//restore pervious state
			notesCheckPrevious = exportSettings.isExportNotes();
			todoCheckPrevious = exportSettings.isExportTodos();
			anglesCheckPrevious = exportSettings.isExportAngles();
			selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
			unitPrevious = exportSettings.getUnit();
			positionPrevious = exportSettings.getDecimalPlaces();
		}
		exportSettings.setSettingsChanged(false);

	}

	/**
	 * The popup's remote measure button works only when a device is connected, a GLM controller
	 * exists and the field is not a quantity. Otherwise it is disabled and drawn at 40% opacity.
	 * Nothing happens until a popup has been built, because remoteText is null before that.
	 */
	private void checkRemotePopUp(boolean isQuantiyField) {
		IBTDeviceManager btDeviceManager = MeasuringMasterApp.getBTDeviceManager(this);
		if (btDeviceManager != null && remoteText != null) {


			GLMDeviceController glmDeviceController = btDeviceManager.getGLMDeviceController();
			remoteText.setEnabled(btDeviceManager.isConnected() && glmDeviceController != null && !isQuantiyField);
			remoteText.setAlpha(btDeviceManager.isConnected() && glmDeviceController != null && !isQuantiyField ? 1.0f : 0.4f);
		}

	}

	/**
	 * Remote measure button of the current popup; it stays null until the first popup is built.
	 */
	LinearLayout remoteText;

	/**
	 * Refreshes the remote button on the UI thread, because that touches views, and then sends the
	 * DEVICE_CONNECTED broadcast.
	 */
	@Override
	public void onDeviceConnected(MTBluetoothDevice device) {
		super.onDeviceConnected(device);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkRemotePopUp(false);
			}
		});
		sendBroadcast(new Intent("DEVICE_CONNECTED"));
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkRemotePopUp(false);
			}
		});
		sendBroadcast(new Intent("DEVICE_DISCONNECTED"));
	}

	/**
	 * Every action bar tap first marks the soft keyboard as open, which stops the delayed popup
	 * runnable from showing the keypad.
	 */
	@Override
	public void onActionBarItemClick(View v) {
		onKeyboardToggle(true);
		switch (v.getId()) {
			case R.id.btn_nav_share:
				onExportAreaCalculator();
				uploadToProcore=false;
				break;
			case R.id.btn_nav_share_procore:
				onExportAreaCalculatorToProcore();
				uploadToProcore=true;
				break;
			case R.id.icon_nav_arrow:
				toggleOverview(true);
				break;
			// Back from the nav bar runs the same save path as the hardware back button before the
			// activity finishes.
			case R.id.text_nav_back:
				hideSoftKeyboard();
				onBackPressed();
				finish();
				break;
			case R.id.text_nav_menu:
				onShowOverview(false, false);
				break;
			default:
				break;
		}
		super.onActionBarItemClick(v);
	}

	/**
	 * Without storage permission the activity restarts instead of building the screen. Otherwise
	 * it inflates the layout, sets up either the tablet details fragment or the phone action bar,
	 * resolves the calculator, builds the list with its add-group footer, sums the starting total
	 * area and restores the panel state after a configuration change. unwrapProperties must
	 * resolve calculatorModel before the adapter is built, because the code below reads it
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DeviceUtils.checkStoragePermission(this)) {
			restartActivity(this);
		} else {
			currentProject = getCurrentProject();
			View rootView = View.inflate(this, R.layout.activity_calculator, null);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			Bundle bundle = getIntent().getExtras();
			if (currentProject != null) {
				for (int pos = 0; pos < currentProject.getCalculator().size(); pos++) {
					if (currentProject.getCalculator().get(pos).getIdentifier().equals(calculatorID)) {
						calculatorModel = currentProject.getCalculator().get(pos);
					}
				}
			}

			setContentView(rootView);


			firstFocus = true;
			if (DeviceUtils.isTablet(this)) {
				detailsSlideIn = findViewById(R.id.calculator_details_slide_in);
				calculatorDetailsFragment = CalculatorDetailsFragment.newInstance();
				calculatorDetailsFragment.setOnClickListener(this);
				getFragmentManager().beginTransaction().replace(R.id.calculator_details_frame, calculatorDetailsFragment).commit();
				calculatorDetailsFragment.setArguments(bundle);

				calculatorDetailsFragment.setCurrentCalculator(currentProject, calculatorModel);

				// unwrapProperties sets calculatorID and calculatorModel, so the title and the
				// later steps see the loaded calculator.
				unwrapProperties();
				setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
				if (calculatorModel != null) {
					setNavTitle(calculatorModel.getName());
				}
				setActionBarMode(25);
			} else {
				setupActionBar(true, ConstantsUtils.NOTES_HEADER);
				setActionBarMode(19);
				unwrapProperties();
				if (calculatorModel != null) {
					setTitle(calculatorModel.getName());
				}
			}

			if (getActionBar() != null) {
				actionBarHeight = getActionBar().getHeight();
			}
			// The share buttons are enabled only when the calculator has at least one group.
			enableExportButton(calculatorModel.getItemCalculatorGroups().size() > 0);

			areaSumLayout = (RelativeLayout) findViewById(R.id.areaLayout);
			areaSumLayout.setVisibility(View.GONE);
			calculatorListView = (ExpandableListView) findViewById(R.id.calculator_group_list);
			list_calculater = (RelativeLayout)findViewById(R.id.list_calculater);
			// The adapter receives the unit's short name when it is created, so a unit change
			// needs a new adapter; setCalculatorList makes one.
			this.expandableListAdapter = new ExpandableListAdapter(this.calculatorModel, this, appSettings.getUnit().getShortName(this));
			this.expandableListAdapter.setOnSaveCalculatorChanges(this);
			this.calculatorListView.setAdapter(this.expandableListAdapter);


			/** Footer View added - Add button */
			LayoutInflater inflater = (LayoutInflater) this.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			View calculatorListFooterView = inflater.inflate(R.layout.calculator_list_footer_view, null, false);
			calculatorListView.addFooterView(calculatorListFooterView);
			// The footer works as the add button: it appends a group, expands it, saves the
			// project and refreshes the list.
			calculatorListFooterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewCalculatorItemGroup();
					refreshCalculatorList(calculatorListView);
				}
			});
			/** Footer View end */

			for (ItemCalculatorGroup itemCalculatorGroup : calculatorModel.getItemCalculatorGroups()) {

				for (ItemCalculator itemCalculatorObj : itemCalculatorGroup.getItemCalculators()) {
					double area = 0;
					// Only rows with text in both width and height add to the total.
					if (itemCalculatorObj.getWidth().length() > 0 && itemCalculatorObj.getHeight().length() > 0) {
						area = Double.valueOf(MathUtils.calculateArea(itemCalculatorObj, appSettings));
					}
					totalCalculatorArea += area;
				}
			}
			totalArea = (TextView) findViewById(R.id.totalArea);
			totalAreaLabel = (TextView) findViewById(R.id.totalAreaLabel);

			// The total label shows a group's quantity text cut to four characters, so "12.345"
			// shows as "12.3". This runs only once the adapter's static group holder exists.
			if ((expandableListAdapter != null) && (ExpandableListAdapter.groupViewHolder != null) && (ExpandableListAdapter.groupViewHolder.quantity != null) && (calculatorModel.getItemCalculatorGroups().size() > 0)) {
				if (calculatorModel.getItemCalculatorGroups().get(0).getQuantity().length() >= 4) {
					totalAreaLabel.setText(calculatorModel.getItemCalculatorGroups().get(groupPos).getQuantity().substring(0, 4));
				} else {
					totalAreaLabel.setText(calculatorModel.getItemCalculatorGroups().get(groupPos).getQuantity());
				}
			}
			// After a configuration change, the restored flag stops onDestroy from saving and
			// stops the first-edit panel. On tablets, a details panel that was open is reopened in
			// its saved mode.
			if (savedInstanceState != null) {
				isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
				if (DeviceUtils.isTablet(this) && savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
					boolean detailsFragment = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
					onShowOverview(true, true);
					calculatorDetailsFragment.setDetailsMode(detailsFragment);
				}
			}

			// The measurement adapter feeds the popup's measured-values list; tapping an entry
			// goes to onItemClick.
			measurementMgr = MeasuringMasterApp.getMeasurementManager(this);

			measurementAdapter = new MeasurementAdapter(this, appSettings);
			measurementAdapter.setOnItemClickListener(this);

			isActivityDestroyed = false;
		}
	}

	/**
	 * Returns true when any two neighbouring groups, in model order, have different quantity
	 * strings; a single group or no groups gives false. For example, quantities "2", "2", "3" give
	 * true and "2", "2" give false. refreshCalculatorList hides the total area bar when this
	 * returns true.
	 */
	public boolean compareQuantity() {
		boolean sameQuantity = false;
		if (!(calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0 && calculatorModel.getItemCalculatorGroups().size() == 1)) {
			if (calculatorModel != null && calculatorModel.getItemCalculatorGroups().size() > 0) {
				for (int index = 0; (index <= calculatorModel.getItemCalculatorGroups().size()); ++index) {
					if (((index + 1) < calculatorModel.getItemCalculatorGroups().size()) && (calculatorModel.getItemCalculatorGroups().get(index).getQuantity().compareTo(calculatorModel.getItemCalculatorGroups().get(index + 1).getQuantity()) != 0))
						sameQuantity = true;
				}
			}
		}
		return sameQuantity;
	}

	/**
	 * this method stores saved calculator item in lists and notifies adapter to refresh data.
	 *
	 * @param expandableList calculator list
	 */
	public List<ItemCalculatorGroup> refreshCalculatorList(ExpandableListView expandableList) {

		// Clearing before replacing also empties any list handed out by an earlier call.
		if (itemCalculatorGroups != null) {
			itemCalculatorGroups.clear();
		}
		itemCalculatorGroups = new ArrayList<ItemCalculatorGroup>();

		if (currentProject != null) {
			// The project's calculators are loaded on demand if none are in memory.
			if (!currentProject.hasCalculators()) {
				MeasuringMasterApp.getProjectManager(this).loadProjectCalculators(currentProject, 20);
			}
			for (int i = 0; i < currentProject.getCalculator().size(); i++) {

				// Only the calculator whose id matches the current model contributes groups.
				if (currentProject.getCalculator().get(i) != null && currentProject.getCalculator().get(i).getIdentifier().equals(calculatorModel.getIdentifier()) && (currentProject.getCalculator().get(i).getItemCalculatorGroups() != null)) {

					for (int pos = 0; pos < currentProject.getCalculator().get(i).getItemCalculatorGroups().size(); pos++) {

						itemCalculatorGroups.add(currentProject.getCalculator().get(i).getItemCalculatorGroups().get(pos));
					}
				}

			}

			Collections.sort(itemCalculatorGroups, ItemCalculatorGroup.getComparator(1));

			// The total bar shows only when all groups share a quantity and at least one group
			// exists.
			if (compareQuantity()) {
				areaSumLayout.setVisibility(View.GONE);
			} else {
				if(itemCalculatorGroups.size()>0)
				areaSumLayout.setVisibility(View.VISIBLE);
				else
					areaSumLayout.setVisibility(View.GONE);
			}
		}
		expandableListAdapter.notifyDataSetChanged();
		return itemCalculatorGroups;
	}

	/**
	 * Adds a new group named from the group string and uses the index returned by
	 * addCalculatorGroup as its position. It expands that group in the list, marks the model
	 * modified and saves the whole project; the caller refreshes the list afterwards.
	 */
	private void createNewCalculatorItemGroup() {
		IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
		ItemCalculatorGroup newItemCalculatorGroup = ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));
		int numItemCalculatorGroup = calculatorModel.addCalculatorGroup(newItemCalculatorGroup);
		newItemCalculatorGroup.setGroupPosition(numItemCalculatorGroup);
		onExpandCollapseGroupRow(numItemCalculatorGroup);
		calculatorModel.setModified(true);
		setCalculatorModel(calculatorModel);
		enableExportButton((calculatorModel.getItemCalculatorGroups().size() > 0));
		projectManager.saveProjectWithCalculator(currentProject);
	}

	/**
	 * Looks up the selected project id through the app-wide project manager and also caches the
	 * result in currentProject.
	 */
	private ProjectModel getCurrentProject() {

		currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
		return currentProject;
	}

	/**
	 * Recomputes the total over every row of every group and shows it formatted. It is skipped
	 * when there are no groups or when groupPos is past the last group (for example groupPos 3
	 * with three groups), so a deletion never indexes a missing group. A row counts only if it has
	 * width and height text and a quantity that formats to something; a row whose numbers fail to
	 * parse adds 0. The label then shows the selected group's quantity, cut to four characters, or
	 * the Qty string.
	 */
	private void computeArea() {
		if (calculatorModel.getItemCalculatorGroups().size() == 0 || calculatorModel.getItemCalculatorGroups().size() - 1 < groupPos) {
		} else {
			totalCalculatorArea = 0;
			for (ItemCalculatorGroup itemCalculatorGroup : calculatorModel.getItemCalculatorGroups()) {
				for (ItemCalculator itemCalculatorObj : itemCalculatorGroup.getItemCalculators()) {
					double area = 0;
					if (itemCalculatorObj.getWidth().length() > 0 && itemCalculatorObj.getHeight().length() > 0 && !MathUtils.formatValue(itemCalculatorObj.getQuantity(), false, appSettings).equals("")) {
						try {
							area = MathUtils.calculateArea(itemCalculatorObj, appSettings);
						} catch (NumberFormatException exception) {
							Log.e(TAG, "NumberFormatException: ", exception);
							area = 0;
						}
					}
					totalCalculatorArea += area;
				}
			}
			totalArea.setText(MathUtils.formatValue(totalCalculatorArea, appSettings));
			if ((expandableListAdapter != null) && (ExpandableListAdapter.groupViewHolder != null) && (ExpandableListAdapter.groupViewHolder.quantity != null)) {

				if (!ExpandableListAdapter.groupViewHolder.quantity.getText().toString().equals(getResources().getString(R.string.qty)) && calculatorModel.getItemCalculatorGroups() != null) {
					if (!calculatorModel.getItemCalculatorGroups().isEmpty() && calculatorModel.getItemCalculatorGroups().size() > 0) {
						if (calculatorModel.getItemCalculatorGroups().get(groupPos).getQuantity().length() >= 4) {
							totalAreaLabel.setText(calculatorModel.getItemCalculatorGroups().get(groupPos).getQuantity().substring(0, 4));
						} else {
							totalAreaLabel.setText(calculatorModel.getItemCalculatorGroups().get(groupPos).getQuantity());
						}
					}
				} else {
					totalAreaLabel.setText(R.string.qty);
				}
			}
		}
	}

	/**
	 * Leaving the app through Home saves the same way as back does: groups are marked open, then
	 * the calculator is saved.
	 */
	@Override
	public void onUserLeaveHint() {

		if (calculatorModel != null) {
			if (calculatorModel.getItemCalculatorGroups() != null) {
				for (int i = 0; i < calculatorModel.getItemCalculatorGroups().size(); i++) {
					calculatorModel.getItemCalculatorGroups().get(i).setGroupOpen(true);
				}
			}
		}

		saveCalculator();
		super.onUserLeaveHint();
	}

	/**
	 * Saves unless onSaveInstanceState has already run. A visible popup is dismissed with
	 * isKeyBoardOrientationChanged set, so its dismiss listener neither opens the next column nor
	 * dismisses again, and the shifted list is restored.
	 */
	@Override
	protected void onDestroy() {

		isActivityDestroyed = true;
		if (DeviceUtils.checkStoragePermission(this)) {
			if (!isOrientationChanged) saveCalculator();
			if (appSettings != null) {
				appSettings.removeOnSettingsChangedListener(this);
			}
			if (measurementMgr != null) {
				measurementMgr.unregisterChangedNotification(this);
			}
			if (popupWindowKeyboard != null) {
				if (popupWindowKeyboard.isShowing()) {
					isKeyBoardOrientationChanged = true;
					popupWindowKeyboard.dismiss();
					updateShiftedView(view);
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * When false, the next popup dismissal does not move on to the next column. The dismiss
	 * listener sets it back to true.
	 */
	public boolean shouldPopupDismiss = true;

	@Override
	public void shouldDismissBeCalled(boolean dismiss) {
		shouldPopupDismiss = dismiss;
	}

	/**
	 * Re-reads the app settings and subscribes to changes, registers the PDF and upload result
	 * receivers and the measurement listener, and fills the measured list. It then refreshes the
	 * titles and the export button. A row field that still has focus gets its focus background
	 * back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (DeviceUtils.checkStoragePermission(this)) {
			if (this instanceof Activity) {
				appSettings = MeasuringMasterApp.getSettingsManager(this).getAppSettings();
				appSettings.addOnSettingsChangedListener(this);
			}

			DeviceUtils.registerAppReceiver(this, mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
			DeviceUtils.registerAppReceiver(this, mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
			if (measurementMgr != null) {
				measurementMgr.registerChangedNotification(this);
				updateMeasurementList(measurementMgr.getGlobalMeasurementsList());
			}

			if (calculatorModel != null) {
				if (currentProject != null) {
					setTitle(calculatorModel.getName());
				}
				if (!DeviceUtils.isTablet(this)) {
					setCalculatorTitleForPhone(calculatorModel);
				}
				enableExportButton(calculatorModel.getItemCalculatorGroups().size() > 0);
			}
			if (view != null && view.isFocused()) {
				view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_textbox_focus));
			}
		}
	}


	/**
	 * Phones show the calculator name in their own title view, 7 ems wide in portrait and 15 in
	 * landscape.
	 */
	private void setCalculatorTitleForPhone(CalculatorModel calculatorModelObj) {

		if (calculatorModelObj != null) {

			TextView textTitle = (TextView) findViewById(R.id.area_calculator_title);
			textTitle.setText(calculatorModelObj.getName());

			if (!DeviceUtils.isLandscape(this)) textTitle.setEms(TITLE_LENGTH_PORTRAIT);
			else
				textTitle.setEms(TITLE_LENGTH_LANDSCAPE);
		}
	}

	/**
	 * Refreshes the group list, then replaces the adapter so that it picks up the current unit
	 * name, and recomputes the total.
	 */
	private void setCalculatorList() {
		refreshCalculatorList(this.calculatorListView);
		if (calculatorListView != null) {
			expandableListAdapter = new ExpandableListAdapter(calculatorModel, this, appSettings.getUnit().getShortName(this).toString());
			expandableListAdapter.setOnSaveCalculatorChanges(CalculatorActivity.this);
			calculatorListView.setAdapter(expandableListAdapter);
		}
		computeArea();
	}

	/**
	 * Phone portrait only: if the list was shifted up for the popup, it is restored 50 ms later
	 * and the edited field's highlight is reset.
	 */
	@Override
	public void UpdateViewOnActionBarClick() {
		if ((popupWindowKeyboard != null) && (!DeviceUtils.isTablet(getApplicationContext())) && (!DeviceUtils.isLandscape(getApplicationContext()))) {
			if (isShifted) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						updateShiftedView(view);
						if (view != null) {
							view.setSelected(false);
							view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
						}
					}
				}, 50);
			}
		}
	}


	/**
	 * Marks that state is being saved, so onDestroy skips saving, and stores the flag for
	 * onCreate. On tablets it also keeps whether the details panel was open and its mode, and
	 * copies the typed name into the model.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ORIENTATION_CHANGE", true);
		isOrientationChanged = true;
		expandableListAdapter.onOrientationChanged();
		refreshCalculatorList(calculatorListView);
		if (DeviceUtils.isTablet(this)) {
			outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE);
			outState.putBoolean("DETAILS_FRAGMENT", calculatorDetailsFragment.getDetailsMode());
			calculatorModel.setName(calculatorDetailsFragment.getEditText(R.id.plan_name_edit_text));
		}
	}

	/**
	 * Stores a group's area reported by the adapter, saves, and then installs a new adapter so the
	 * rows redraw from the model.
	 */
	@Override
	public void saveCalculatorGroupArea(int groupPos, double totArea) {
		calculatorModel.getItemCalculatorGroups().get(groupPos).setGroupArea(totArea);
		saveCalculator();
		if (calculatorListView != null) {
			expandableListAdapter = new ExpandableListAdapter(calculatorModel, this, appSettings.getUnit().getShortName(this).toString());
			expandableListAdapter.setOnSaveCalculatorChanges(CalculatorActivity.this);
			calculatorListView.setAdapter(expandableListAdapter);
		}
	}

	/**
	 * Hides the soft keyboard and undoes the list shift before removing the group, then saves and
	 * rebuilds the list.
	 */
	@Override
	public void onDeleteCalculatorGroupRow(int groupPosition) {

		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		UpdateViewOnActionBarClick();
		calculatorModel.getItemCalculatorGroups().remove(groupPosition);
		calculatorModel.setModified(true);
		saveCalculator();
		setCalculatorList();
	}

	/**
	 * Toggles a group open or closed and records the state in the model, so it is saved with the
	 * calculator.
	 */
	@Override
	public void onExpandCollapseGroupRow(int groupPosition) {
		UpdateViewOnActionBarClick();
		if (!calculatorListView.isGroupExpanded(groupPosition)) {
			calculatorListView.expandGroup(groupPosition, true);
			calculatorModel.getItemCalculatorGroups().get(groupPosition).setGroupOpen(true);
		} else {
			calculatorListView.collapseGroup(groupPosition);
			calculatorModel.getItemCalculatorGroups().get(groupPosition).setGroupOpen(false);
		}
	}

	@Override
	public void onEditGroupName(List<ItemCalculatorGroup> groupItems, int groupPosition, String groupName) {
		UpdateViewOnActionBarClick();
		groupItems.get(groupPosition).setGroupName(groupName.trim());
		calculatorModel.setModified(true);
		saveCalculator();
	}

	/**
	 * After a renamed row is saved, a popup that is still open for a column other than width,
	 * height or quantity has the list shift undone.
	 */
	@Override
	public void onEditChildItemName(List<ItemCalculatorGroup> groupItems, int groupPosition, int childPosition, String context) {

		groupItems.get(groupPosition).getItemCalculators().get(childPosition).setName(context.trim());
		calculatorModel.setModified(true);
		saveCalculator();

		if (expandableListAdapter.isKeyboardOpen) {
			if ((popupWindowKeyboard != null) && popupWindowKeyboard.isShowing() && ((itemType != AreaCalculatorItemType.itemWidth) && (itemType != AreaCalculatorItemType.itemHeight) && (itemType != AreaCalculatorItemType.itemQty))) {
				updateShiftedView(view);
			}
		}
	}

	/**
	 * Stores both the group quantity and the user-defined quantity and puts the trimmed text back
	 * into the field. The user-defined value is shown in the adapter's shared quantity field. It
	 * then saves and refreshes, which can hide the total if the groups' quantities now differ.
	 */
	@Override
	public void onEditQuantity(EditText editQuantityValue, String isQuantityValue, String qtyValue, int groupPosition, ItemCalculatorGroup itemCalculatorGroup) {


		calculatorModel.getItemCalculatorGroups().get(groupPosition).setQuantity(isQuantityValue);
		calculatorModel.getItemCalculatorGroups().get(groupPosition).setUserDefinedQuantity(qtyValue);
		if (editQuantityValue != null && (editQuantityValue.length() > 0)) {
			editQuantityValue.setText(isQuantityValue.trim());
		}
		if (itemCalculatorGroup.getUserDefinedQuantity() != null && itemCalculatorGroup.getUserDefinedQuantity().length() > 0) {
			if (itemCalculatorGroup.getUserDefinedQuantity().length() > 0) {
				ExpandableListAdapter.edit_quantity.setText(itemCalculatorGroup.getUserDefinedQuantity());
			} else {
				ExpandableListAdapter.edit_quantity.setHint(R.string.set_own_qty);
			}
		}
		calculatorModel.setModified(true);
		saveCalculator();
		refreshCalculatorList(calculatorListView);
	}

	/**
	 * Opens the quantity text dialog at most once, because an existing dialog tagged noteDialog
	 * blocks a second one. The dialog starts with the adapter's quantity text and is flagged as a
	 * calculator popup.
	 */
	@Override
	public void showCalculator() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment previous = getFragmentManager().findFragmentByTag("noteDialog");

		if (previous == null) {
			Bundle bundle = new Bundle();
			EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(this);
			bundle.putString("textBox", ExpandableListAdapter.edit_quantity.getText().toString());
			bundle.putBoolean("isCalculatorPopup", true);
			editTextDialogFragment.setArguments(bundle);
			editTextDialogFragment.show(transaction, "noteDialog");
		}
		closeSoftKeyboard();
	}

	@Override
	public void onKeyboardToggle(boolean isSoftKeyboardOpen) {
		this.isSoftKeyboardOpen = isSoftKeyboardOpen;
	}

	/**
	 * Result of the quantity dialog. A non-empty value goes through onEditQuantity, and an empty
	 * one through onEditQuantityForUserDefined, which shows the set-own-quantity hint. The group
	 * index comes from the adapter's static sGrpPos.
	 */
	@Override
	public void onEditSaveChanges(String textTyped, String enteredQty, ItemCalculatorGroup itemCalculatorGroup) {
		ExpandableListAdapter.edit_quantity.setText(enteredQty);
		if (enteredQty.length() > 0 && !enteredQty.isEmpty() && !enteredQty.equals("")) {
			onEditQuantity(ExpandableListAdapter.edit_quantity, enteredQty, enteredQty, ExpandableListAdapter.sGrpPos, itemCalculatorGroup);
		} else {
			onEditQuantityForUserDefined(ExpandableListAdapter.edit_quantity, enteredQty, enteredQty, ExpandableListAdapter.sGrpPos, itemCalculatorGroup);
		}
		closeSoftKeyboard();
	}

	@Override
	public void onEditQuantityForUserDefined(EditText editQuantityValue, String isQuantityValue, String qtyValue, int groupPosition, ItemCalculatorGroup itemCalculatorGroup) {

		calculatorModel.getItemCalculatorGroups().get(groupPosition).setQuantity(isQuantityValue);
		calculatorModel.getItemCalculatorGroups().get(groupPosition).setUserDefinedQuantity(qtyValue);
		if (editQuantityValue != null && (editQuantityValue.length() > 0) && !editQuantityValue.equals("")) {
			editQuantityValue.setText(isQuantityValue.trim());
		} else {
			editQuantityValue.setHint(R.string.set_own_qty);
		}

		if (itemCalculatorGroup.getUserDefinedQuantity() != null && itemCalculatorGroup.getUserDefinedQuantity().length() > 0) {
			if (itemCalculatorGroup.getUserDefinedQuantity().length() > 0) {
				ExpandableListAdapter.edit_quantity.setText(itemCalculatorGroup.getUserDefinedQuantity());
			} else {
				ExpandableListAdapter.edit_quantity.setHint(R.string.set_own_qty);
			}
		}

		calculatorModel.setModified(true);
		saveCalculator();
		refreshCalculatorList(calculatorListView);
	}

	/**
	 * Removes a row. If it is the group's only row, an empty row replaces it, so a group always
	 * keeps at least one row. Then it saves, rebuilds the list and keeps the group expanded.
	 */
	@Override
	public void onDeleteCalculatorChildRow(int groupPosition, int childPosition) {

		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		UpdateViewOnActionBarClick();
		if (calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().size() > 1) {
			calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().remove(childPosition);
		} else if (calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().size() == 1) {
			calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().remove(childPosition);
			calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().add(childPosition, ItemCalculator.newInstance(""));
		}
		calculatorModel.setModified(true);
		saveCalculator();
		setCalculatorList();
		calculatorListView.expandGroup(groupPosition, true);
	}

	/**
	 * Inserts an empty row directly after the given one.
	 */
	@Override
	public void onCreateCalculatorChildRow(int groupPosition, int childPosition) {
		UpdateViewOnActionBarClick();
		calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().add(childPosition + 1, ItemCalculator.newInstance(""));
		calculatorModel.setModified(true);
		saveCalculator();
		refreshCalculatorList(calculatorListView);
		calculatorListView.expandGroup(groupPosition, true);
	}

	/**
	 * A quantity of zero or below is stored as 1; other values go through the adapter's quantity
	 * converter.
	 */
	@Override
	public void createChildItemName(int groupPosition, int childPosition, String context, String value, String height, double qunatity, double widthValue, double heightValue, boolean isNegative) {
		if (qunatity < 0 || qunatity == 0) {
			calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).setQuantity(1);
		} else {
			calculatorModel.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).setQuantity(expandableListAdapter.quantityConverter(String.valueOf(qunatity)));
		}
		saveCalculator();
		refreshCalculatorList(calculatorListView);
		calculatorListView.expandGroup(groupPosition, true);
	}

	@Override
	public void onCreateGroupName(int groupPosition, String context) {
		calculatorModel.getItemCalculatorGroups().get(groupPosition).setGroupName(context);
		calculatorModel.setModified(true);
		saveCalculator();
		refreshCalculatorList(calculatorListView);
	}

	/**
	 * Builds and shows the value popup for one row field. It inflates a fresh popup and picks the
	 * input: valueField for quantity and decimal units, the feet label for feet-inch-fraction and
	 * the inch label for inch-fraction. It fills that input from the model and shows the popup 100
	 * ms later, above or below the field. Confirming or dismissing writes the model and, unless
	 * that is suppressed, opens the next column. isFromPopUpDissmiss marks such a chained call.
	 */
	private void openKeyboardView(final EditText widthView, boolean isFromPopUpDissmiss, boolean isQuantiyField) {

		expandableListAdapter.isKeyboardOpen = true;
		view = widthView;
		this.isQuantiyField = isQuantiyField;

		if (!(this.appSettings == null)) {
			// The unit is read on every open, so a settings change takes effect with the next
			// popup.
			this.converter = appSettings.getUnit();
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View numericKeypad = layoutInflater.inflate(R.layout.bg_calculator_popup_window, null);
		numericKeyboard = (CustomizedNumericKeyboard) numericKeypad.findViewById(R.id.cal_keyboard_numeric);

		DisplayMetrics metrics = new DisplayMetrics();
		MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		valueField = (EditText) numericKeypad.findViewById(R.id.valueField);
		valueLabel1 = (EditText) numericKeypad.findViewById(R.id.valueLabel1);
		valueLabel2 = (EditText) numericKeypad.findViewById(R.id.valueLabel2);
		valueLabel3 = (EditText) numericKeypad.findViewById(R.id.valueLabel3);
		boxViewFtInc1 = (RelativeLayout) numericKeypad.findViewById(R.id.boxViewFtInc1);
		boxViewFtInc2 = (RelativeLayout) numericKeypad.findViewById(R.id.boxViewFtInc2);
		boxViewFtInc3 = (RelativeLayout) numericKeypad.findViewById(R.id.boxViewFtInc3);
		clearButton1 = (ImageView) numericKeypad.findViewById(R.id.clearButton1);
		clearButton2 = (ImageView) numericKeypad.findViewById(R.id.clearButton2);
		clearButton3 = (ImageView) numericKeypad.findViewById(R.id.clearButton3);
		clearButton = (ImageView) numericKeypad.findViewById(R.id.clearButton);
		valueLabel1.setOnClickListener(this);
		valueLabel2.setOnClickListener(this);
		valueLabel3.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		clearButton1.setOnClickListener(this);
		clearButton2.setOnClickListener(this);
		clearButton3.setOnClickListener(this);
		boxViewFtInc = numericKeypad.findViewById(R.id.boxViewFtInc);
		boxView = numericKeypad.findViewById(R.id.boxView);


		boxView.setVisibility(View.VISIBLE);
		boxView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_textbox_focus));


		boxViewFtInc.setVisibility(View.GONE);

		activeField = valueField;

		// The keyboard gets the fraction-unit key layout only for width and height in those units.
		numericKeyboard.addKeyViews(!isQuantiyField && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)));
		if (!isQuantiyField) {
			if (appSettings.getUnit().equals(Unit.ftfractin)) {
				activeField = valueLabel1;
			} else if (appSettings.getUnit().equals(Unit.fractin)) {
				activeField = valueLabel2;
			}
		}
		rl_numeric = (RelativeLayout) numericKeypad.findViewById(R.id.numeric_layout);
		numeratorPicker = (NumberPicker) numericKeypad.findViewById(R.id.numberPicker1);
		denominatorPicker = (NumberPicker) numericKeypad.findViewById(R.id.numberPicker2);

		rl_numeric.setVisibility(View.GONE);

		updateLayoutView();

		double updatedEditText = 0;

		// Stored width and height strings are parsed with the unit formatter. A -1.0 result from
		// convertDouble leads to casting the parsed value to Double directly instead.
		if (!isQuantiyField && (this.converter.equals(Unit.ftfractin) || this.converter.equals(Unit.fractin))) {
			try {
				if (view.getId() == R.id.valueLabelWidth) {
					updatedEditText = MathUtils.convertDouble(this.appSettings.getUnitFormatter().
							parse(calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).getWidth()));
					if (updatedEditText == -1.0) {
						updatedEditText = (Double) this.appSettings.getUnitFormatter().parse(calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).getWidth());
					}
				} else if (view.getId() == R.id.valueLabelHeight) {
					updatedEditText = MathUtils.convertDouble(this.appSettings.getUnitFormatter().
							parse(calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).getHeight()));
					if (updatedEditText == -1.0) {
						updatedEditText = (Double) this.appSettings.getUnitFormatter().parse(calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).getHeight());
					}
				}
			} catch (ParseException e) {
				Log.e("Calculator Activity ", "ParseException ", e);
				updatedEditText = 0;
			}
			String strInch = "";
			String strFrac = "";
			String strFtInch = "";
			if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {

				// values above 50000 mm are capped before converting to the display unit
				double convertedValue = this.converter.fromMillimeter(updatedEditText > 50000 ? 50000 : updatedEditText, 1);

				if (convertedValue > 0) {
					if (this.converter == Unit.fractin) {

						final String[] fractionarray = this.appSettings.fractionalInchesArray(convertedValue);
						strFtInch = "";
						strInch = fractionarray[0];
						strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
					} else if (this.converter == Unit.ftfractin) {

						// whole 1/32 inches (384 per foot) first, so that 11 63/64″ carries into the feet
						final double ftValue = Math.round(convertedValue * 384) / 384d;
						// Example: 2.999 ft × 384 = 1151.6, which rounds to 1152 and divides back
						// to exactly 3.0 ft. The label shows 3′ and the inch remainder is 0.
						final int ftRemainder = (int) ftValue;
						strFtInch = String.format(Locale.US, "%d\u2032", ftRemainder);

						// The fractional part of the foot is converted to inches through the two
						// units' factors.
						final double inchRemainder = (ftValue - (double) ftRemainder) / Unit.ft.getFactor() * Unit.in.getFactor();

						final String[] fractionarray = this.appSettings.fractionalInches(inchRemainder).split(" ");
						strInch = fractionarray[0];
						strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
					}
				}
			}
			// At 49987 mm or more, the main label shows the maximum and the finer fields are
			// cleared and disabled, so nothing more can be added.
			if (updatedEditText >= 49987) {

				if (converter.equals(Unit.ftfractin)) {
					valueLabel1.setText(String.format(Locale.US, "%d\u2032", (int) this.converter.fromMillimeter(50000, 1)));
					valueLabel2.setEnabled(false);
					valueLabel3.setEnabled(false);
					valueLabel2.setText("");
					valueLabel3.setText("");

				} else if (converter.equals(Unit.fractin)) {
					valueLabel2.setText(String.format(Locale.US, "%d\u2033", (int) this.converter.fromMillimeter(50013, 1)));
					valueLabel3.setEnabled(false);
					valueLabel1.setText("");
					valueLabel3.setText("");
				}
			} else {
				valueLabel1.setText(strFtInch);
				valueLabel2.setText(strInch);
				valueLabel3.setText(strFrac);
				valueField.setText(view.getText());
			}
		} else {
			// Decimal units and quantity copy the row text straight into the popup input.
			activeField.setText(view.getText());
		}
		// The keyboard writes into both the row field and activeField through these callbacks.
		this.numericKeyboard.setOnValueChangeListener(this, view, activeField);
		this.numericKeyboard.setOnKeyListener(this);

		// Any earlier popup is closed before a new one is made, so only one popup exists at a
		// time.
		if (null != popupWindowKeyboard && popupWindowKeyboard.isShowing()) {
			popupWindowKeyboard.dismiss();
		}


		// Tablets size the popup to its content; phones make it span the full width.
		if (DeviceUtils.isTablet(getApplicationContext()) || DeviceUtils.isLandscape(getApplicationContext())) {
			if (DeviceUtils.isTablet(getApplicationContext())) {
				popupWindowKeyboard = new PopupWindow(numericKeypad, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			} else {
				popupWindowKeyboard = new PopupWindow(numericKeypad, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		} else {
			popupWindowKeyboard = new PopupWindow(numericKeypad, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		}

		popupWindowKeyboard.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindowKeyboard.setAnimationStyle(android.R.style.Animation_Dialog);

		// The popup is not focusable, so focus stays with the row field in the list.
		popupWindowKeyboard.setFocusable(false);
		popupWindowKeyboard.setOutsideTouchable(true);

		// Runs after 100 ms and does nothing after onDestroy or while the soft keyboard is flagged
		// open. Phones anchor the popup to the bottom edge with a y offset of 10 minus the action
		// bar height. Tablets open it below the field unless the field sits in the lower half of
		// the display. For example, a field top at 1200 on a 2000 px display gets a y offset of
		// minus the popup height minus the field height, which places the popup above it.
		popUpWindowHandler.postDelayed(new Runnable() {

			public void run() {
				if (isActivityDestroyed) {
					return;
				}
				if (!isSoftKeyboardOpen) {
					numericKeypad.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					displayHeight = DeviceUtils.getDeviceDisplayHeight(CalculatorActivity.this);
					viewDistanceFromTop = DeviceUtils.getViewDistanceFromTop(widthView);

					if ((!DeviceUtils.isTablet(getApplicationContext())) && (popupWindowKeyboard != null)) {
						if (CalculatorActivity.this.view != null) {
							popupWindowKeyboard.showAtLocation(CalculatorActivity.this.view, Gravity.BOTTOM, 0, -actionBarHeight + 10);
						}
					} else if (isFromPopUpDissmiss) {
						if (!hasEdittextFocusChanged) {
							if (displayKeyboardAtBottom) {
								popupWindowKeyboard.showAsDropDown(view, getResources().getInteger(R.integer.keyboard_popup_offset_x), -numericKeypad.getMeasuredHeight() - widthView.getHeight());
							} else {
								popupWindowKeyboard.showAsDropDown(view, getResources().getInteger(R.integer.keyboard_popup_offset_x), 0);
							}
						}
					} else {
						if (viewDistanceFromTop > displayHeight / 2) {
							displayKeyboardAtBottom = true;
							popupWindowKeyboard.showAsDropDown(view, getResources().getInteger(R.integer.keyboard_popup_offset_x), -numericKeypad.getMeasuredHeight() - widthView.getHeight());
						} else {
							displayKeyboardAtBottom = false;
							popupWindowKeyboard.showAsDropDown(view, getResources().getInteger(R.integer.keyboard_popup_offset_x), 0);
						}
					}
				}
				// The row field takes focus and the system soft keyboard is closed, so only the
				// keypad is shown.
				if (view != null) {
					view.requestFocus();
				}
				closeSoftKeyboard();
			}
		}, 100);

		popupWindowKeyboard.setTouchable(true);
		popupWindowKeyboard.setOutsideTouchable(true);
		popupWindowKeyboard.setFocusable(false);

		inputContainer = (LinearLayout) numericKeypad.findViewById(R.id.inputContainer);

		measured_values_layout = (FrameLayout) numericKeypad.findViewById(R.id.measured_values_layout);
		measured_values_layout.setVisibility(View.GONE);

		measurementList = (ListView) numericKeypad.findViewById(R.id.measurement_list);
		measurementList.setAdapter(measurementAdapter);

		layout_right_icons = (LinearLayout) numericKeypad.findViewById(R.id.layout_right_icons);
		layout_right_icons.setVisibility(View.VISIBLE);

		tick_icon = (LinearLayout) numericKeypad.findViewById(R.id.tick_icon);
		// Confirm button. For fraction units it steps through the parts: feet below 164 move on to
		// inches, and inches below 1969 move on to the fraction. Otherwise entry ends,
		// setFootInchFractionData combines the parts and the popup is dismissed. Other units
		// dismiss at once. Dismissal triggers the listener below, which saves and opens the next
		// column.
		tick_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != popupWindowKeyboard && popupWindowKeyboard.isShowing()) {
					if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
						double totalValue = parseNumber(String.valueOf(activeField.getText()));
						if (activeField.getId() == R.id.valueLabel1 && totalValue < 164) {
							calculatorModified = false;
							setActiveField(valueLabel2);
							updateLayoutView();
						} else if (activeField.getId() == R.id.valueLabel2 && totalValue < 1969) {
							calculatorModified = false;
							setActiveField(valueLabel3);
							updateLayoutView();
						} else {
							if (!CalculatorActivity.this.isQuantiyField) {
								calculatorModified = true;
								setFootInchFractionData();
								valueField.setText(foot+" "+inch+" "+fraction);
							}
							calculatorModel.setModified(true);
							popupWindowKeyboard.dismiss();
						}
					} else {
						calculatorModel.setModified(true);
						popupWindowKeyboard.dismiss();
					}
					// Only a finished fraction entry writes the row text back here. Width and
					// height go through converTotValue; quantity is stored as the parsed number.
					if (null != view && calculatorModified) {
						double newValue = 0.0d;
						if (view.getText().length() > 0) {
							String widthValue = view.getText().toString();
							newValue = parseNumber(widthValue);
						}
						if (itemType == AreaCalculatorItemType.itemWidth) {
							calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth(converTotValue(newValue, false));
						} else if (itemType == AreaCalculatorItemType.itemHeight) {
							calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight(converTotValue(newValue, false));
						} else {
							calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setQuantity(newValue);
						}
					}
				}
			}
		});

		remoteText = (LinearLayout) numericKeypad.findViewById(R.id.remote_icon);
		img_measured_values = (LinearLayout) numericKeypad.findViewById(R.id.img_measured_values);
		img_measured_values.setVisibility(View.VISIBLE);
		// The measured-values list is not offered for quantity.
		if (view.getId() == R.id.valueLabelQty) {
			img_measured_values.setEnabled(false);
			img_measured_values.setAlpha(.4f);
		} else {
			img_measured_values.setEnabled(true);
			img_measured_values.setAlpha(1f);
		}
		LinearLayout.LayoutParams numericKeyboard_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		FrameLayout.LayoutParams measuredValueListLayout_Params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The popup parts are sized as percentages: of the popup_std_size_min_size dimension on
		// tablets and of the screen width on phones. A 1080 px phone in portrait gets keys 831 px
		// wide and a right icon column 216 px wide.
		int w = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams inputContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.width = width * 20 / 100;
		if (DeviceUtils.isTablet(getApplicationContext()) || DeviceUtils.isLandscape(getApplicationContext())) {
			if (DeviceUtils.isTablet(getApplicationContext())) {
				measuredValueListLayout_Params.width = numericKeyboard_Params.width = w * 77 / 100;
				layoutParams.width = w * 20 / 100;
				inputContainerLayoutParams.width = w * 74 / 100;
				measuredValueListLayout_Params.topMargin = Screen.dip2px(40);
				inputContainerLayoutParams.setMargins(0, 0, 16, 0);
			} else {

				if (DeviceUtils.isLandscape(getApplicationContext())) {
					numericKeyboard_Params.width = width * 80 / 100;
					measuredValueListLayout_Params.width = width * 80 / 100;
					layoutParams.width = width * 18 / 100;
					inputContainerLayoutParams.width = width * 79 / 100;
					inputContainerLayoutParams.setMargins(0, 0, 16, 0);
					remoteText.setMinimumHeight(height / 3 + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
					measuredValueListLayout_Params.topMargin = Screen.dip2px(80);
					remoteText.setMinimumHeight((numericKeyboard.getKeyHeight() * 2) + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
					tick_icon.setMinimumHeight((numericKeyboard.getKeyHeight() * 2) + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
					tick_icon.setMinimumWidth((width * 20 / 100) + getApplicationContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
				} else {
					numericKeyboard_Params.width = width * 77 / 100;
					measuredValueListLayout_Params.width = width * 77 / 100;
					measuredValueListLayout_Params.topMargin = Screen.dip2px(40);
				}
			}
		} else {
			inputContainerLayoutParams.width = width * 77 / 100;
			numericKeyboard_Params.width = width * 77 / 100;
			layoutParams.width = width * 20 / 100;
			measuredValueListLayout_Params.width = width * 77 / 100;
			inputContainerLayoutParams.setMargins(0, 0, 8, 0);
			measuredValueListLayout_Params.topMargin = Screen.dip2px(40);

		}
		numericKeyboard.setLayoutParams(numericKeyboard_Params);
		rl_numeric.setLayoutParams(measuredValueListLayout_Params);
		layout_right_icons.setLayoutParams(layoutParams);
		boxViewFtInc.setLayoutParams(inputContainerLayoutParams);

		handleEmptyMeasurementList();
		checkRemotePopUp(isQuantiyField);

		img_measured_values.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onMeasuredButtonClicked();
			}


		});
		remoteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteControlCommandsUtils.openRemoteMeasurementDialog(CalculatorActivity.this, MeasureMode.Line.getValue());
			}
		});

		measurementEmpty = numericKeypad.findViewById(R.id.measurement_empty);

		// Runs whenever the popup closes. At once it saves, refreshes the list, recalculates the
		// edited row and resets the field highlight. After 50 ms, unless shouldPopupDismiss was
		// turned off, it finds the row's other fields and opens the next column's popup: width
		// leads to height and height to quantity. After quantity the popup closes and the list is
		// restored.
		popupWindowKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {


				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						footValue="";
						inchValue="";
						fractionValue="";
						// If the row field was emptied, the popup input is emptied too.
						if (view != null && view.getText().toString().isEmpty()) {
							activeField.setText("");
						}
						if (shouldPopupDismiss) {
							if (isShifted && view != null) {
								view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
							}
							if (view != null) {
								array.clear();
								numericKeyboard.clear();
								// The row's EditTexts sit three parents above the edited field.
								// Collecting them lets the next column's field be found by
								// resource name.
								findAllEdittexts((ViewGroup) view.getParent().getParent().getParent());


								if (itemType == AreaCalculatorItemType.itemWidth) {
									if (!isKeyBoardOrientationChanged) {
										itemType = AreaCalculatorItemType.itemHeight;
										openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelHeight)), true, false);
									}
								} else if (itemType == AreaCalculatorItemType.itemHeight) {
									if (!isKeyBoardOrientationChanged) {
										itemType = AreaCalculatorItemType.itemQty;
										openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelQty)), true, true);
									}
								} else {
									if (!isKeyBoardOrientationChanged) {
										popupWindowKeyboard.dismiss();
										updateShiftedView(view);
									}
								}
							} else {
								// With no row field left, the edited column is reset in the model
								// before moving on: width and height are emptied and quantity
								// becomes 1.
								if (itemType == AreaCalculatorItemType.itemWidth) {
									calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth("");
									if (!isKeyBoardOrientationChanged) {
										itemType = AreaCalculatorItemType.itemHeight;
										openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelHeight)), true, false);
									}
								} else if (itemType == AreaCalculatorItemType.itemHeight) {
									calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight("");
									if (!isKeyBoardOrientationChanged) {
										itemType = AreaCalculatorItemType.itemQty;
										openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelQty)), true, true);
									}
								} else {
									calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setQuantity(1);
									if (!isKeyBoardOrientationChanged) {
										popupWindowKeyboard.dismiss();
										updateShiftedView(view);
									}
								}
							}
						}
						// The suppression lasts for a single dismissal.
						if (!shouldPopupDismiss) {
							shouldPopupDismiss = true;
						}
					}
				}, 50);

				saveCalculator();

				refreshCalculatorList(calculatorListView);
				expandableListAdapter.isKeyboardOpen = false;
				expandableListAdapter.calculate(groupPos, childPos, true);
				if (view != null) {
					view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
				}
				// After a dismissal forced by onDestroy, the field reference is dropped.
				if (isKeyBoardOrientationChanged) {
					view = null;
				}
			}
		});
		// Phone portrait: if less than 255 dp remains between the field and the bottom of the
		// screen, the list gets a 220 dp bottom margin. isShifted is then set so that
		// updateShiftedView can undo the margin.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if ((!DeviceUtils.isTablet(getApplicationContext())) && (!DeviceUtils.isLandscape(getApplicationContext()))) {
					if ((height - viewDistanceFromTop) < Screen.dip2px(255)) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
								(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						layoutParams.bottomMargin = Screen.dpToPx(190f + 30f);
						list_calculater.setLayoutParams(layoutParams);
						isShifted = true;
						if (widthView != null) {
							widthView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_textbox_focus));
						}
					}
				}
			}
		}, 100);

		// Runs on the next pass of the message loop, before the 100 ms runnables, so the tap flag
		// is already cleared when the popup is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hasEdittextFocusChanged = false;
			}
		}, 0);


	}

	/**
	 * Closing the options menu dismisses the keypad without moving on to the next column.
	 */
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		saveKeyboardState();
	}

	/**
	 * Turns off chaining, restores the shifted list and the field highlight, then dismisses the
	 * popup.
	 */
	public void saveKeyboardState() {
		shouldDismissBeCalled(false);
		if (null != popupWindowKeyboard) {
			if (null != view) {
				updateShiftedView(view);
				view.setSelected(false);
				view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
			}

			popupWindowKeyboard.dismiss();
		}
	}

	/**
	 * Turns off chaining. After 100 ms it restores the list and the field highlight and drops the
	 * field reference. The popup itself is not dismissed here.
	 */
	public void saveKeyboardStateFromBluetooth() {
		shouldDismissBeCalled(false);
		if (null != view) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					updateShiftedView(view);
					view.setSelected(false);
					view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
					view = null;
				}
			}, 100);
			expandableListAdapter.isKeyboardOpen = false;
		}
	}

	/**
	 * Combines the three labels into one length. They are summed to millimetres, formatted and
	 * parsed back through the unit formatter so the value is rounded the way the unit displays it,
	 * then capped at 50000 mm. The result is converted back to the display unit and split into
	 * foot, inch and fraction strings the same way openKeyboardView does. At 49987 mm or more, the
	 * unit's maximum replaces the shown value.
	 */
	private void setFootInchFractionData() {
		String strInch = "";
		String strFrac = "";
		String strFtInch = "";
		double updatedEditText = 0;
		if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
			double footInchFractions = footInchFractionsToMillimetres();
			double millimeterValue;

			try {
				if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) && (footInchFractions > 0)) {
					millimeterValue = MathUtils.convertDouble(this.appSettings.getUnitFormatter().parse(MathUtils.formatValue(footInchFractions, false, this.appSettings)));
					if (millimeterValue == -1.0) {
						millimeterValue = (Double) this.appSettings.getUnitFormatter().parse(MathUtils.formatValue(footInchFractions, false, this.appSettings));
					}
				} else {
					millimeterValue = 0;
				}
			} catch (ParseException e) {
				Log.e("Calculator Activity ", "ParseException ", e);
				millimeterValue = 0;
			}
			updatedEditText = this.converter.fromMillimeter(millimeterValue > 50000 ? 50000 : millimeterValue, 1);

			if (millimeterValue >= 49987) {
				if (converter.equals(Unit.ftfractin)) {
					updatedEditText = this.converter.fromMillimeter(49987.2, 1);
				} else if (converter.equals(Unit.fractin)) {
					updatedEditText = this.converter.fromMillimeter(50013, 1);
				}
			}

			if (updatedEditText > 0) {
				if (this.converter == Unit.fractin) {

					final String[] fractionarray = this.appSettings.fractionalInchesArray(updatedEditText);
					strFtInch = "";
					strInch = fractionarray[0];
					strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
				} else if (this.converter == Unit.ftfractin) {

					// whole 1/32 inches (384 per foot) first, so that 11 63/64″ carries into the feet
					final double ftValue = Math.round(updatedEditText * 384) / 384d;
					final int ftRemainder = (int) ftValue;
					strFtInch = String.format(Locale.US, "%d\u2032", ftRemainder);

					final double inchRemainder = (ftValue - (double) ftRemainder) / Unit.ft.getFactor() * Unit.in.getFactor();

					final String[] fractionarray = this.appSettings.fractionalInches(inchRemainder).split(" ");
					strInch = fractionarray[0];
					strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
				}
			}
		}
		// written in the app locale: the OK handler reads the field back with parseNumber
		NumberFormat localeFormat = NumberFormat.getInstance(getLocale());
		localeFormat.setMaximumFractionDigits(10);
		onFootInchFractionsChange(localeFormat.format(updatedEditText), strFtInch, strInch, strFrac, view, activeField, true);

	}

	/**
	 * Converts feet, inches and fraction to millimetres as (12 × feet + inches + fraction) × 25.4.
	 * For example, 1′, 6 and 1/2 give 18.5 in, which is 469.9 mm. A zero denominator counts as no
	 * fraction, and empty labels parse as 0.
	 */
	private double footInchFractionsToMillimetres() {
		double feet = parseNumber(String.valueOf(valueLabel1.getText()));
		double inches = parseNumber(String.valueOf(valueLabel2.getText()));
		this.valueThree = 0;
		if (!this.valueLabel3.getText().toString().isEmpty()) {
			String[] valThree = valueLabel3.getText().toString().trim().split("/");
			if (parseNumber(valThree[1]) == 0) {
				this.valueThree = 0;
			} else {
				this.valueThree = parseNumber(valThree[0]) / parseNumber(valThree[1]);
			}
		}
		return ((12 * feet + inches + this.valueThree) * 0.0254) * 1000;
	}

	/**
	 * Same sum, with the fraction given as a decimal string such as "0.5". That value is kept in
	 * pickerValue.
	 */
	private double footInchFractionsToMillimetres(String value1, String value2, String value3) {
		double newValue1 = parseNumber(value1);
		double newValue2 = parseNumber(value2);
		this.pickerValue = parseNumber(value3);
		return ((12 * newValue1 + newValue2 + this.pickerValue) * 0.0254) * 1000;
	}

	/**
	 * Parses with the app locale, so in a decimal-comma locale "1,5" gives 1.5. Text that does not
	 * start with a number gives 0. NumberFormat reads only the leading number, so "3/8" parses as
	 * 3.
	 */
	private double parseNumber(String toBeTrimedString) {
		double currentValue = 0;
		try {
			NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
			currentValue = numberFormat.parse(toBeTrimedString).doubleValue();
		} catch (ParseException parseException) {
			Log.e("MenuValueField ", "ParseException");
		}
		return currentValue;
	}

	/**
	 * Walks the view tree depth-first and keys every EditText by its full resource name; a later
	 * field with the same id replaces an earlier one.
	 */
	private void findAllEdittexts(ViewGroup viewTree) {

		// looping through all the elements of @viewTree
		for (int i = 0, n = viewTree.getChildCount(); i < n; i++) {
			View child = viewTree.getChildAt(i);

			if (child instanceof ViewGroup) { // recursive call
				findAllEdittexts((ViewGroup) child);
			} else if (child instanceof EditText) {
				EditText et = (EditText) child;
				array.put(et.getResources().getResourceName(et.getId()), et);

			}
		}
	}

	/**
	 * Brings the popup in line with the unit and the active field. Inch-fraction has no feet part,
	 * so that label is disabled and dimmed to 50%. The three-part box shows for width and height
	 * in fraction units, and the single box shows otherwise. Only the active part shows its clear
	 * button and focus background.
	 */
	private void updateLayoutView() {
		valueLabel1.setEnabled(!this.isQuantiyField && !(appSettings.getUnit().equals(Unit.fractin)));

        valueLabel1.setAlpha((!this.isQuantiyField && (appSettings.getUnit()).equals(Unit.fractin)) ? 0.5f : 1.0f);

		boxViewFtInc.setVisibility((!this.isQuantiyField && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) ? View.VISIBLE : View.GONE);
		boxView.setVisibility((this.isQuantiyField || (!appSettings.getUnit().equals(Unit.ftfractin) && !appSettings.getUnit().equals(Unit.fractin))) ? View.VISIBLE : View.GONE);

		if (appSettings != null) {
			if (appSettings.getUnit().equals(Unit.ftfractin)) {
				clearButton1.setVisibility((this.activeField.getId() == R.id.valueLabel1) || (this.activeField.getId() == R.id.boxViewFtInc1) ? View.VISIBLE : View.INVISIBLE);
			}
		}
		clearButton2.setVisibility((this.activeField.getId() == R.id.valueLabel2) || (this.activeField.getId() == R.id.boxViewFtInc2) ? View.VISIBLE : View.INVISIBLE);
		clearButton3.setVisibility((this.activeField.getId() == R.id.valueLabel3) || (this.activeField.getId() == R.id.boxViewFtInc3) ? View.VISIBLE : View.INVISIBLE);
		boxViewFtInc1.setBackground((this.activeField.getId() == R.id.valueLabel1) ? ContextCompat.getDrawable(this, R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(this, R.drawable.bg_keyboard_focus));
		boxViewFtInc2.setBackground((this.activeField.getId() == R.id.valueLabel2) ? ContextCompat.getDrawable(this, R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(this, R.drawable.bg_keyboard_focus));
		boxViewFtInc3.setBackground((this.activeField.getId() == R.id.valueLabel3) ? ContextCompat.getDrawable(this, R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(this, R.drawable.bg_keyboard_focus));
	}

	/**
	 * For fraction units (except quantity) the row field is emptied and only the popup input keeps
	 * the new text. Otherwise both fields show the same text.
	 */
	@Override
	public void onBackspacePressed(String newValue, EditText editTextView, EditText valField) {
		if ((editTextView.getId() != R.id.valueLabelQty) && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) {
			editTextView.setText("");
		} else {
			editTextView.setText(newValue);
		}
		valField.setText(newValue);
	}

	/**
	 * Mirrors keypad input, but does nothing when a quantity edit reports for the quantity field
	 * itself. The cursor moves to the end only for values of up to 10 characters.
	 */
	@Override
	public void onValueChange(String newValue, EditText editTextView, EditText valField, boolean isQuantiyField) {
		if (!(isQuantiyField && (editTextView.getId() == R.id.valueLabelQty))) {
			if ((editTextView.getId() != R.id.valueLabelQty) && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) {
				editTextView.setText("");
				valField.setText(newValue);
				if (newValue.length() <= 10) {
					valField.setSelection(newValue.length());
				}
			} else {
				editTextView.setText(newValue);
				valField.setText(newValue);
				if (newValue.length() <= 10) {
					editTextView.setSelection(newValue.length());
					valField.setSelection(newValue.length());
				}
			}
		}
	}

	/**
	 * Stores the foot, inch and fraction strings for the confirm button. It then writes the
	 * combined value into both fields unless this is a quantity edit on the quantity field.
	 */
	@Override
	public void onFootInchFractionsChange(String newValue, String foot, String inch, String frac, EditText editTextView, EditText valField, boolean isQuantiyField) {
		this.foot=foot;
		this.inch=inch;
		this.fraction=frac;
		if (!(isQuantiyField && (editTextView.getId() == R.id.valueLabelQty))) {
			editTextView.setText(newValue);
			valField.setText(newValue);
			if (newValue.length() <= 10) {
				valField.setSelection(newValue.length());
			}
		}
	}

	@Override
	public void onDrawerExpansionChanged(SwipeFrameLayout swipeFrameLayout, boolean expanded) {
		swipeText.setText(R.string.measured_values);
		handleEmptyMeasurementList();
	}

	@Override
	public void onMeasurementsChanged(MeasurementManagerImpl measurementMgr) {
		updateMeasurementList(measurementMgr.getGlobalMeasurementsList());
	}

	/**
	 * Refills the measured list with only the result types that didReceiveGLMMeasurement also
	 * accepts from the device.
	 */
	protected void filterDistanceMeasurement() {
		if (measurementMgr != null) {
			measurementAdapter.clear();
			measurementMgr.registerChangedNotification(this);
			List<DistanceMeasurement> lstMeasurements = measurementMgr.getGlobalMeasurementsList();
			for (int i = 0; i < lstMeasurements.size(); i++) {
				if (lstMeasurements.get(i).getResultType() == 1 || lstMeasurements.get(i).getResultType() == 7 || lstMeasurements.get(i).getResultType() == 8 || lstMeasurements.get(i).getResultType() == 9 || lstMeasurements.get(i).getResultType() == 6 || lstMeasurements.get(i).getResultType() == 14) {
					measurementAdapter.add(lstMeasurements.get(i));
				}
			}
			measurementAdapter.notifyDataSetChanged();
			if (measurementList != null) {
				measurementList.setAdapter(measurementAdapter);
			}
		}
		handleEmptyMeasurementList();
	}


	/**
	 * Shows the empty placeholder instead of the list when the adapter has no entries. Nothing
	 * happens before a popup exists.
	 */
	private void handleEmptyMeasurementList() {

		if (measurementList != null && measurementEmpty != null) {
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
	 * Links the chosen measurement to the project under the AREA_CALCULATOR tag, then applies its
	 * value as if it had been typed.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		DistanceMeasurement distanceMeasurement = measurementAdapter.getItem(position);
		IMeasurementManager curMeasureMgr = MeasuringMasterApp.getMeasurementManager(MeasuringMasterApp.getActivity());
		if (curMeasureMgr != null) {
			curMeasureMgr.addObjectReference(currentProject.getIdentifier(), "AREA_CALCULATOR", distanceMeasurement);
		}
		setMeasureValue(distanceMeasurement.getResultValue());
	}

	/**
	 * Applies a measured value. It is multiplied by 1000 and treated as millimetres, so 2.5
	 * becomes 2500 mm. The value is converted to the display unit (fraction units are first
	 * rounded through the unit formatter and split into parts) and shown in the row and the popup.
	 * The popup then moves on: width stores the value and opens height, height stores it and opens
	 * quantity, and quantity closes the popup.
	 */
	private void setMeasureValue(float value) {
		double updatedEditText = Double.valueOf(value * 1000);
		if (!(this.appSettings == null)) {
			this.converter = appSettings.getUnit();
		}
		if (null != view) {
			array.clear();
			findAllEdittexts((ViewGroup) view.getParent().getParent().getParent());
			double convertedValue = 0;
			if (!(this.converter == null)) {
				double millimeterValue = updatedEditText;
				try {
					if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) && (updatedEditText > 0)) {
						millimeterValue = MathUtils.convertDouble(this.appSettings.getUnitFormatter().
								parse(MathUtils.formatValue(updatedEditText, false, this.appSettings)));
						if (millimeterValue == -1.0) {
							millimeterValue = (Double) this.appSettings.getUnitFormatter().parse(MathUtils.formatValue(updatedEditText, false, this.appSettings));
						}
					}
				} catch (ParseException e) {
					Log.e("Calculator Activity ", "ParseException ", e);
					millimeterValue = updatedEditText;
				}

				convertedValue = this.converter.fromMillimeter(millimeterValue, 1);
				if (this.converter.equals(Unit.ftfractin) || this.converter.equals(Unit.fractin)) {
					String strInch = "";
					String strFrac = "";
					String strFtInch = "";
					if (convertedValue > 0) {
						if (this.converter == Unit.fractin) {

							final String[] fractionarray = this.appSettings.fractionalInchesArray(convertedValue);
							strFtInch = "";
							strInch = fractionarray[0];
							strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
						} else if (this.converter == Unit.ftfractin) {

							// whole 1/32 inches (384 per foot) first, so that 11 63/64″ carries into the feet
							final double ftValue = Math.round(convertedValue * 384) / 384d;
							final int ftRemainder = (int) ftValue;
							strFtInch = String.format(Locale.US, "%d\u2032", ftRemainder);

							final double inchRemainder = (ftValue - (double) ftRemainder) / Unit.ft.getFactor() * Unit.in.getFactor();

							final String[] fractionarray = this.appSettings.fractionalInches(inchRemainder).split(" ");
							strInch = fractionarray[0];
							strFrac = (fractionarray.length > 1) ? fractionarray[1] : "";
						}
					}
					onFootInchFractionsChange(String.valueOf(convertedValue), strFtInch, strInch, strFrac, view, activeField, true);

				} else {
					this.onValueChange(String.valueOf(this.converter.fromMillimeter(value * 1000, 1)), view, activeField, true);
				}
			}

			if ((popupWindowKeyboard.isShowing()) && (itemType == AreaCalculatorItemType.itemHeight)) {
				calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight(converTotValue(convertedValue, false));
				popupWindowKeyboard.dismiss();
				openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelQty)), false, true);

			}
			if ((popupWindowKeyboard.isShowing()) && (itemType == AreaCalculatorItemType.itemWidth)) {
				calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth(converTotValue(convertedValue, false));
				popupWindowKeyboard.dismiss();
				openKeyboardView(array.get(getResources().getResourceName(R.id.valueLabelHeight)), false, false);
			}
			if ((popupWindowKeyboard.isShowing()) && (itemType == AreaCalculatorItemType.itemQty)) {
				popupWindowKeyboard.dismiss();
				updateShiftedView(view);
			}
			expandableListAdapter.isKeyboardOpen = false;
		}
		calculatorModel.setModified(true);
	}

	/**
	 * The unfiltered fill is followed by the filtered one, so the list ends up holding only the
	 * accepted types.
	 */
	private void updateMeasurementList(List<DistanceMeasurement> lstMeasurements) {
		measurementAdapter.clear();
		updateUnFilteredMeasurementList();
		filterDistanceMeasurement();
		handleEmptyMeasurementList();
	}


	private void updateUnFilteredMeasurementList() {
		if (measurementMgr != null) {
			measurementAdapter.clear();
			measurementMgr.registerChangedNotification(this);
			List<DistanceMeasurement> lstMeasurements = measurementMgr.getGlobalMeasurementsList();
			for (int i = 0; i < lstMeasurements.size(); i++) {
				measurementAdapter.add(lstMeasurements.get(i));
			}
			measurementAdapter.notifyDataSetChanged();
			if (measurementList != null) {
				measurementList.setAdapter(measurementAdapter);
			}
		}
		handleEmptyMeasurementList();
	}
	/**
	 * Parts read from the popup labels in onEnteringKeyValue; they are cleared when the popup
	 * closes.
	 */
	String footValue="";
	String inchValue="";
	String fractionValue="";

	/**
	 * Called by the adapter when a width, height or quantity field is tapped. It remembers the
	 * row, column and field, flags a direct tap and opens the keypad unless one is already open.
	 * The quantity flag is true only for itemQty.
	 */
	@Override
	public void onEditChildRowItem(int groupPosition, int childPosition, EditText view, AreaCalculatorItemType itemType) {
		this.view = view;
		this.childPos = childPosition;
		this.groupPos = groupPosition;
		hasEdittextFocusChanged = true;
		this.itemType = itemType;
		if (!expandableListAdapter.isKeyboardOpen) {
			openKeyboardView(this.view, false, !(this.itemType != AreaCalculatorItemType.itemQty));
		}

	}

	/**
	 * The list update runs on the UI thread. unitChanged is set on the old adapter, and
	 * setCalculatorList then replaces that adapter with one built for the new unit.
	 */
	@Override
	public void onSettingsChanged(AppSettings appSettings) {

		runOnUiThread(new Runnable() {
			public void run() {
				expandableListAdapter.unitChanged = true;
				expandableListAdapter.notifyDataSetChanged();
				refreshCalculatorList(calculatorListView);
				setCalculatorList();
			}
		});

	}

	/**
	 * Set when a row field is tapped directly; cleared on the next pass of the message loop after
	 * the popup is built.
	 */
	private boolean hasEdittextFocusChanged;

	@Override
	public void expandGroupRow(int groupPosition) {

		calculatorListView.expandGroup(groupPosition, false);
	}

	@Override
	public void collapseGroupRow(int groupPosition) {

		calculatorListView.collapseGroup(groupPosition);
	}

	/**
	 * Device results whose type is outside the accepted set only show a hint to switch the device
	 * to distance mode. Accepted results are applied on the UI thread like a chosen list entry and
	 * are also passed to the base class.
	 */
	@Override
	public void didReceiveGLMMeasurement(final DistanceMeasurement glmMeasurement, boolean isComplete) {
		if (glmMeasurement != null && (glmMeasurement.getResultType() != 1 && glmMeasurement.getResultType() != 7 && glmMeasurement.getResultType() != 8 && glmMeasurement.getResultType() != 9 && glmMeasurement.getResultType() != 6 && glmMeasurement.getResultType() != 14)) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(CalculatorActivity.this, CalculatorActivity.this.getResources().getString(R.string.please_switch_to_distance_measure_mode_on_your_glm), Toast.LENGTH_SHORT).show();
				}
			});
		} else if (glmMeasurement != null && (glmMeasurement.getResultType() == 1 || glmMeasurement.getResultType() == 7 || glmMeasurement.getResultType() == 8 || glmMeasurement.getResultType() == 9 || glmMeasurement.getResultType() == 6 || glmMeasurement.getResultType() == 14)) {
			runOnUiThread(new Runnable() {
				public void run() {
					CalculatorActivity.this.onMeasurement(glmMeasurement.getResultValue());
				}
			});
			super.onMeasurementResult(glmMeasurement);
		}
	}

	/**
	 * Switches the popup between the input and the measured list. Returning to the input brings
	 * the fraction wheels back only when the fraction field is active.
	 */
	private void onMeasuredButtonClicked() {
		if (measured_values_layout.getVisibility() == View.GONE) {
			inputContainer.setVisibility(View.INVISIBLE);
			rl_numeric.setVisibility(View.GONE);
			numeratorPicker.setVisibility(View.GONE);
			denominatorPicker.setVisibility(View.GONE);
			measured_values_layout.setVisibility(View.VISIBLE);
			measurementList.setVisibility(View.VISIBLE);
			measurementEmpty.setVisibility(View.VISIBLE);
			handleEmptyMeasurementList();
		} else {
			inputContainer.setVisibility(View.VISIBLE);
			if (activeField == valueLabel3) {
				rl_numeric.setVisibility(View.VISIBLE);
				numeratorPicker.setVisibility(View.VISIBLE);
				denominatorPicker.setVisibility(View.VISIBLE);
			}
			measured_values_layout.setVisibility(View.GONE);
			measurementList.setVisibility(View.GONE);
			measurementEmpty.setVisibility(View.GONE);
		}

		Animation animation = new TranslateAnimation(0.0f, 0.0f,
				0.0f, 0.0f);

		animation.setDuration(300);
		animation.setFillAfter(true);
		measured_values_layout.startAnimation(animation);
	}


	protected void onMeasurement(float value) {
		setMeasureValue(value);
	}

	/**
	 * Turns a display-unit number into the stored string: the unit's toValue with 2 when the flag
	 * is set and 1 otherwise, then formatted by MathUtils with the same flag.
	 */
	public String converTotValue(double updatedEditText, boolean calculatorModified) {
		return MathUtils.formatValue(appSettings.getUnit().toValue(updatedEditText, calculatorModified == true ? 2 : 1), calculatorModified, this.appSettings);
	}

	public void onSelectNonFractionalFields() {
		if (rl_numeric != null) {
			rl_numeric.setVisibility(View.GONE);
			numeratorPicker.setVisibility(View.GONE);
			denominatorPicker.setVisibility(View.GONE);
			this.numericKeyboard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the wheels instead of the keys, but keeps them hidden while the measured list is open.
	 */
	public void onSelectFractionalFields() {
		if (rl_numeric != null) {
			rl_numeric.setVisibility(View.VISIBLE);
			numeratorPicker.setVisibility(View.VISIBLE);
			denominatorPicker.setVisibility(View.VISIBLE);
			this.numericKeyboard.setVisibility(View.INVISIBLE);
			if (measured_values_layout.getVisibility() == View.VISIBLE) {
				rl_numeric.setVisibility(View.GONE);
				numeratorPicker.setVisibility(View.GONE);
				denominatorPicker.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Key presses are handled only once a popup exists.
	 */
	@Override
	public void onKey(View v, CustomizedNumericKeyboard.NumAction action) {
		if (valueField != null) {
			onEnteringKeyValue(v, action);
		}
	}


	/**
	 * Strict check with Double.parseDouble, so "1,5" fails, while null counts as a number.
	 */
	private boolean isDouble(String input) {
		boolean isDouble = true;
		try {
			if (input != null) {
				Double.parseDouble(input);
			}

		} catch (NumberFormatException numberFormatException) {
			Log.e("MenuValueField ", "NumberFormatException ", numberFormatException);
			isDouble = false;
		}

		return isDouble;
	}

	/**
	 * Runs after every key press and wheel change to keep the model in step with the popup. For
	 * width or height it converts the active input to millimetres, caps it, cuts extra decimals
	 * and disables the other parts at the cap. Decimal units then write the row text into the
	 * model, while fraction units sum all three parts and store the rounded millimetre value. For
	 * quantity, the row text is converted and stored as the row's quantity.
	 */
	public void onEnteringKeyValue(View v, CustomizedNumericKeyboard.NumAction action) {
		String newValue =  this.activeField.getText().toString();
		if (view != null && view.getId() != R.id.valueLabelQty) {
			NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
			double updatedEditText = 0.0D;
			double millimeterValue = 0.0D;
			Converter converter = appSettings.getUnit();
			// While inches are typed under feet-inch-fraction, the inch-fraction limit applies.
			if ((converter.equals(Unit.ftfractin)) && (this.activeField.getId() == R.id.valueLabel2)) {
				converter = Unit.fractin;
			}

			// Upper limits in millimetres for each unit; the two fraction units have caps of their
			// own.
			double maximumInput = 50000.0;
			if (converter.equals(Unit.ftfractin)) {
				maximumInput = 49987.2;
			} else if (converter.equals(Unit.fractin)) {
				maximumInput = 50012.6;
			}

			// A value that Double.parseDouble rejects, such as one with a decimal comma, leaves
			// both numbers at 0.
			if (isDouble(newValue)) {
				if (!this.activeField.getText().toString().equals("") && !this.activeField.getText().toString().isEmpty() && (this.activeField.getId() != R.id.valueLabel3)) {
					millimeterValue = converter.toValue(Double.parseDouble(this.activeField.getText().toString()), 1);
				}

				updatedEditText = converter.fromMillimeter(millimeterValue > maximumInput ? maximumInput : millimeterValue, 1);
			}

			if (!converter.equals(Unit.ftfractin) && !converter.equals(Unit.fractin)) {
				numberFormat.setMaximumFractionDigits(this.appSettings.getDecimalPlaces());
			} else {
				numberFormat.setMaximumFractionDigits(0);
			}

			numberFormat.setGroupingUsed(false);
			numberFormat.setMinimumIntegerDigits(1);
			String trimedString;
			// Extra decimals are cut off, not rounded: "12.3456" with 2 places becomes "12.34",
			// and the result is written to both fields.
			if (newValue.contains(".")) {
				int indexOfDecimal = newValue.indexOf('.');
				if (newValue.length() - indexOfDecimal - 1 > this.appSettings.getDecimalPlaces()) {
					trimedString = newValue.substring(0, indexOfDecimal + 1 + this.appSettings.getDecimalPlaces());
					updatedEditText = this.parseNumber(trimedString);
					this.activeField.setText(trimedString);
					this.view.setText(trimedString);
				}
			} else if (newValue.contains(",")) {
				int indexOfDecimal = newValue.indexOf(',');
				if (newValue.length() - indexOfDecimal - 1 > this.appSettings.getDecimalPlaces()) {
					trimedString = newValue.substring(0, indexOfDecimal + 1 + this.appSettings.getDecimalPlaces());
					updatedEditText = this.parseNumber(trimedString);
					this.activeField.setText(trimedString);
					this.view.setText(trimedString);
				}
			}

			trimedString = numberFormat.format(updatedEditText);
			// At the cap, the other parts are cleared and disabled so nothing more can be added;
			// below it, all three are enabled again.
			if (millimeterValue >= maximumInput) {
				if (this.activeField.equals(this.valueLabel1)) {
					this.valueLabel2.setEnabled(false);
					this.valueLabel3.setEnabled(false);
					this.valueLabel2.setText("");
					this.valueLabel3.setText("");
				} else if (this.activeField.equals(this.valueLabel2)) {
					this.valueLabel1.setEnabled(false);
					this.valueLabel3.setEnabled(false);
					this.valueLabel1.setText("");
					this.valueLabel3.setText("");
				}
			} else {
				this.valueLabel1.setEnabled(true);
				this.valueLabel2.setEnabled(true);
				this.valueLabel3.setEnabled(true);
			}

			// The formatted text replaces the input only with zero decimal places or past the cap,
			// so a partly typed value such as "12." is not reformatted.
			if (updatedEditText > 0.0D && (this.appSettings.getDecimalPlaces() == 0 || millimeterValue > maximumInput)) {
				this.activeField.setText(trimedString);
			}

			this.activeField.setSelection(this.activeField.getText().length());
			if (!converter.equals(Unit.ftfractin) && !converter.equals(Unit.fractin)) {
				if (updatedEditText > 0.0D && (this.appSettings.getDecimalPlaces() == 0 || millimeterValue > maximumInput)) {
					this.view.setText(trimedString);
				}

				this.view.setSelection(this.view.getText().length());
				String resultValue = "";
				if (null != view) {
					double newValue1 = 0.0D;
					if (view.getText().length() > 0) {
						resultValue = this.view.getText().toString();
						newValue1 = MathUtils.numberConvertor(resultValue, this.appSettings);
					}

					if (itemType == AreaCalculatorItemType.itemWidth) {
						calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth(converTotValue(newValue1, false));
					} else if (this.itemType == AreaCalculatorItemType.itemHeight) {
						calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight(converTotValue(newValue1, false));
					} else {
						calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setQuantity(newValue1);
					}
				}
			} else {
				// For fraction units the model gets the total of all three parts; for example 1′,
				// 6 and 1/2 give 469.9 mm before rounding by the unit formatter.
				footValue = valueLabel1.getText().toString().trim();
				inchValue = valueLabel2.getText().toString().trim();

				pickerValue = 0;
				if (!this.valueLabel3.getText().toString().isEmpty()) {
					String[] valueLabelSplit = valueLabel3.getText().toString().trim().split("/");
					pickerValue = parseNumber(valueLabelSplit[0]) / parseNumber(valueLabelSplit[1]);
				}
				fractionValue = String.valueOf(pickerValue);
				double footInchFractions = footInchFractionsToMillimetres(footValue, inchValue, fractionValue);

				if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) && (footInchFractions > 0)) {

					try {
						updatedEditText = MathUtils.convertDouble(this.appSettings.getUnitFormatter().
								parse(MathUtils.formatValue(footInchFractions, false, this.appSettings)));
						if (updatedEditText == -1.0) {
							updatedEditText = (Double) this.appSettings.getUnitFormatter().parse(MathUtils.formatValue(footInchFractions, false, this.appSettings));
						}
					} catch (ParseException e) {
						Log.e("Calculator Activity ", "ParseException ", e);
						updatedEditText = 0;
					}
				} else {
					updatedEditText = 0;
				}

				// A total of zero or less empties the row field.
				if (updatedEditText <= 0) {
					this.view.setText("");
					this.view.setSelection(0);
				}
				if (itemType == AreaCalculatorItemType.itemWidth) {
					calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setWidth(String.valueOf(updatedEditText));

				} else if (this.itemType == AreaCalculatorItemType.itemHeight) {
					calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setHeight(String.valueOf(updatedEditText));
				}
			}
		} else if (view != null && view.getId() == R.id.valueLabelQty) {
			if (itemType == AreaCalculatorItemType.itemQty) {
				String resultValue = "";
				double newValue2 = 0.0D;
				if (view.getText().length() > 0) {
					resultValue = this.view.getText().toString();
					newValue2 = MathUtils.numberConvertor(resultValue, this.appSettings);
				}

				calculatorModel.getItemCalculatorGroups().get(groupPos).getItemCalculators().get(childPos).setQuantity(newValue2);
			}
			this.view.setSelection(this.view.getText().length());
		}
	}


	/**
	 * Undoes the phone portrait list shift, keeping a 50 dp bottom margin while the total bar is
	 * visible, and resets the field's highlight.
	 */
	public void updateShiftedView(View view) {

		if ((!DeviceUtils.isTablet(getApplicationContext())) && (!DeviceUtils.isLandscape(getApplicationContext()))) {
			if (isShifted) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
						(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParams.bottomMargin = Screen.dpToPx(areaSumLayout.getVisibility() == View.VISIBLE ? 50f : 0f);
				list_calculater.setLayoutParams(layoutParams);
			}
		}
		if (view != null) {
			view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_keyboard_focus));
		}
		isShifted = false;
	}

	/**
	 * True while the phone list carries the extra bottom margin for the keypad.
	 */
	private boolean isShifted;

	/**
	 * When a dialog closes, a row field that still has focus gets its focus background back.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (view != null && view.isFocused()) {
			view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_textbox_focus));
		}
	}

	/**
	 * Starts the upload path according to the stored login state. Login and token refresh both
	 * open the OAuth screen (request 300), and an authenticated session goes straight to folder
	 * selection. Any other state does nothing.
	 */
	private void onExportAreaCalculatorToProcore() {
		String procoreAuthenticationState = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);

		if (procoreAuthenticationState.equals("procore_auth_login")) {
			// User has not logged in to Procore yet.
			startOAuth2ProcoreActivity();
		} else if (procoreAuthenticationState.equals("procore_auth_refresh_token")) {
			// The access token has to be refreshed.
			startOAuth2ProcoreActivity();
		} else if (procoreAuthenticationState.equals("procore_auth_authenticated")) {
			// Procore is authenticated.
			selectProcoreTargetFolder();
		}
	}

	private boolean uploadToProcore=false;
	/**
	 * Ids and names of the target folder, filled by folder selection and passed to the uploader.
	 */
	private JSONObject targetFolder = new JSONObject();
	private void startOAuth2ProcoreActivity() {
		Intent oauth2IntentProcore = new Intent(this, OAuth2ProcoreActivity.class);
		oauth2IntentProcore.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(oauth2IntentProcore, 300);
	}
	/**
	 * Tablets show a folder dialog that answers through targetFolderSelectedEvent; phones open a
	 * screen that answers with request code 301.
	 */
	private void selectProcoreTargetFolder() {
		if (DeviceUtils.isTablet(getApplicationContext())){
		procoreTargetFolderFragment = ProcoreTargetFolderFragment.newInstance(this, "Procore-target-folder");
		procoreTargetFolderFragment.setProcoreTargetFolderDismissListner(this);
		String tag = ExportDialogFragment.class.getName();
		procoreTargetFolderFragment.show(getFragmentManager(), tag);
	}else{
			Intent procoreTargetFolderIntent = new Intent(this, ProcoreTargetFolderActivity.class);
			procoreTargetFolderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(procoreTargetFolderIntent, 301);

		}



	}

	/**
	 * Receives the PDF export service's result. It first releases the orientation that
	 * onExportAreaCalculator locked. The file is then uploaded or shown and mailed according to
	 * uploadToProcore, and the export settings are put back. Any other action only shows the error
	 * message.
	 */
	private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				if (null != intent) {
						if (uploadToProcore) {
							uploadFileToProcore(intent);
						} else {
							handleShareFileCreated(intent);
						}

						if (!DeviceUtils.isTablet(getApplicationContext())) {
							setPreviousExportSettings();
						} else {
							setPreviousExportSettingsForTablet();
						}
					}
			} else {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(CalculatorActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
			}
		}
	};


	/**
	 * Shows the upload result in a dialog whose message starts with the file name used for the
	 * upload.
	 */
	private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {

				if (null != intent) {
					String result=intent.getStringExtra("PROCORE_UPLOAD_RESULT");
					String result_Message=intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
					String msg="Document titled "+calculatorModel.getName().replace(' ', '_')+result_Message;
					AlertDialogueUtil.displayAlertDialogue(CalculatorActivity.this,result,msg);
				}
			} else {
				Toast.makeText(CalculatorActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Starts the PDF export of this calculator in AreaCalculatorExportService and shows progress
	 * until a broadcast answers. For four language resources, the app switches to English for the
	 * export and saves the previous key in setLocale so it can be restored. The orientation stays
	 * locked until the result broadcast releases it.
	 */
	public void onExportAreaCalculator() {

		progress = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);
		Configuration conf = new Configuration();

		if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export))
				|| appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export))
				|| appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))
				|| appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {

			Locale locale = new Locale(getResources().getString(R.string.lang_en));
			Locale.setDefault(locale);
			conf.locale = locale;
			setLocale = appSettings.getLanguageKey();
			appSettings.setLanguageKey(getResources().getString(R.string.default_language));
			getResources().updateConfiguration(conf, null);
		}

		// API 18 and later can lock the current orientation directly; older versions pin the
		// sensor to the current portrait or landscape.
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		// The calculator id is sent as PlanId, together with the language that the PDF should use.
		Intent pdfIntent = new Intent(this, AreaCalculatorExportService.class);
		pdfIntent.putExtra("ProjectID", currentProject.getIdentifier());
		pdfIntent.putExtra("PlanId", calculatorID);
		pdfIntent.putExtra("QuickSketchFlag",  false);
		pdfIntent.putExtra("language", appSettings.getLocale().getLanguage());
		startService(pdfIntent);
	}

	@Override
	public boolean renderPdf(IPdfRenderer pdf, ExportSettings exportsettings) {
		return false;
	}

	@Override
	public boolean renderPdfMaterial(IPdfRenderer pdf, ExportSettings exportsettings, ArrayList<String> materialListArr, ArrayList<String> imageListArr, ArrayList<String> otherListArr, boolean productList) {
		return false;
	}

	@Override
	public void exportPdf(Activity activity, ExportSettings exportSettings, ArrayList<String> materialArrayList, ArrayList<String> imageArrayList, ArrayList<String> otherArrayList, ArrayList<String> subClassificationIdArrayList, ArrayList<String> projectIdArrayList, ArrayList<String> classificationIdArrayList, ArrayList<String> classificationIndexArrayList, Boolean selectAllInClassification, Boolean selectAllInSubClassification, Boolean productList, ArrayList<String> totalPriceArrayList, ArrayList<String> totalListPriceArrayList, ArrayList<String> totalQuantityArrayList) {

	}

	@Override
	public void exportPdf(ExportSettings exportsettings) {

	}

	@Override
	public void exportPdfMaterial(ExportSettings exportSettings) {

	}


	@Override
	public void onDialogDismiss(boolean dismiss) {

	}

	/**
	 * Export or upload progress dialog, dismissed by whichever result handler runs first.
	 */
	private ProgressDialog progress;
	ProcoreTargetFolderFragment procoreTargetFolderFragment;
}
