/*
 * Binds a list of distance measurements to a two-level expandable list with editable names. Each
 * measurement is one group row (name, date, formatted result, type icon, delete and expand
 * controls) and has exactly one child row that shows up to three sub-values with their own
 * editable names and dates. Edits and deletes are not applied here; they are forwarded with the
 * whole list and the group position to the OnSaveMeasurementChanges listener. That listener must
 * be set with setOnSaveMeasurementChanges, or edits only change the on-screen text. The shared
 * isDeleteClicked flag suppresses focus-loss saves while a delete is being handled.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.SubMeasurementItemType;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeasurementExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Used to inflate rows, read string resources and hide the keyboard; the constructor also
	 * reads settings from it when it is an Activity.
	 */
	private Context mContext;
	/**
	 * Unit and decimal settings for every value formatted in the row views; it stays null unless
	 * the context passed in is an Activity.
	 */
	protected AppSettings appSettings;
	/**
	 * Receives every name edit and delete; each use is null-checked, so with no listener set those
	 * actions are dropped.
	 */
	private OnSaveMeasurementChanges saveMeasurementChanges;
	/**
	 * Scratch slot overwritten by every getGroupView and getChildView call with the measurement
	 * being bound; the listeners do not read it and look up the list by their captured
	 * groupPosition instead.
	 */
	private DistanceMeasurement measurement;
	/**
	 * The initial empty list is replaced by the constructor, which keeps the caller's list itself,
	 * so clear and add change that same list.
	 */
	private List<DistanceMeasurement> measurements = new ArrayList<DistanceMeasurement>();
	/**
	 * Set while a delete click is handled, so that losing focus during that time does not save
	 * any name edits made through this adapter.
	 */
	private boolean isDeleteClicked = false;

	/**
	 * Takes the list by reference; the group count and all row data come straight from it.
	 */
	public MeasurementExpandableListAdapter(List<DistanceMeasurement> measurementsList, Context context) {
		mContext = context;
		if (mContext instanceof Activity) {
			// The value formatting in getGroupView and getChildView reads these settings, so the
			// rows need an Activity context.
			appSettings = MeasuringMasterApp.getSettingsManager((Activity) mContext).getAppSettings();
		}
		this.measurements = measurementsList;
	}

	@Override
	public DistanceMeasurement getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * getChildView builds this single child from the group's measurement, so getChild and
	 * getChildId are not used to supply its data.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		//To ensure each group has only one child
		return 1;
	}

	@Override
	public int getGroupCount() {
		return measurements.size();
	}

	@Override
	public DistanceMeasurement getGroup(int groupPosition) {

		return measurements.get(groupPosition);
	}

	/**
	 * Group ids come from the measurement's own id, but with hasStableIds false the list view does
	 * not rely on them across data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return measurements.get(groupPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Neither clear nor add notifies the list view; the caller has to refresh the adapter after
	 * changing the list.
	 */
	public void clear() {
		measurements.clear();
	}

	public void add(DistanceMeasurement measurement) {
		measurements.add(measurement);
	}

	/**
	 * Fills one group row from the measurement at groupPosition and wires its listeners; each
	 * listener captures groupPosition and looks up the list again when the event fires.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

		View view;
		GroupViewHolder groupViewHolder;

		// Rows are recycled: a new row is inflated once and its views are cached in a
		// GroupViewHolder stored as the tag, and a reused row gets its holder back from the tag.
		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = infalInflater.inflate(R.layout.item_layout_measurement_group, null);
			groupViewHolder = new GroupViewHolder();

			groupViewHolder.icon_delete_measurement = (ImageView) view.findViewById(R.id.icon_delete_measurement);
			groupViewHolder.measurement_group_name = (EditText) view.findViewById(R.id.measurement_group_name);
			groupViewHolder.date_text = (TextView) view.findViewById(R.id.date_text);
			groupViewHolder.measurement_text = (TextView) view.findViewById(R.id.measurement_text);
			groupViewHolder.measurement_expand_view = (ImageView) view.findViewById(R.id.measurement_expand_view);
			groupViewHolder.icon_dimension = (ImageView) view.findViewById(R.id.icon_dimension);

			view.setTag(groupViewHolder);
		} else {
			view = convertView;
			groupViewHolder = (GroupViewHolder) view.getTag();
		}

		groupViewHolder.date_text = (TextView) view.findViewById(R.id.date_text);
		// Only this call's data is bound; because the field is shared, it reflects the last row
		// bound, not the one a listener later acts on.
		measurement = measurements.get(groupPosition);
		String measurementGroupName = measurement.getResultName();

		// An empty stored name shows a label for the result type instead, e.g. type 3 shows the
		// container string; type 1 and every unlisted type both show the measurement label.
		if (measurementGroupName.equals("")) {
			switch (measurement.getResultType()) {
				case 1:
					measurementGroupName = mContext.getResources().getString(R.string.measurement_pdf);
					break;

				case 2:
					measurementGroupName = mContext.getResources().getString(R.string.area);
					break;

				case 3:
					measurementGroupName = mContext.getResources().getString(R.string.container);
					break;

				case 4:
					measurementGroupName = mContext.getResources().getString(R.string.angle);
					break;

				default:
					measurementGroupName = mContext.getResources().getString(R.string.measurement_pdf);
					break;
			}
		}

		groupViewHolder.measurement_group_name.setText(measurementGroupName);

		// Pressing Done saves the trimmed group name as item type NONE with child position 0, then
		// hides the keyboard; an empty name is passed on as well.
		groupViewHolder.measurement_group_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					EditText editText = (EditText) v;

					if (saveMeasurementChanges != null) {
						saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.NONE, groupPosition, 0, editText.getText()
								.toString().trim());
					}
					KeyboardUtils.hideKeyBoard(v, mContext);
					return true;
				}
				return false;
			}
		});

		// Leaving the name field saves it the same way as Done, unless a delete click is in
		// progress.
		groupViewHolder.measurement_group_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus && !isDeleteClicked) {
					EditText editText = (EditText) v;

					if (saveMeasurementChanges != null) {
						saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.NONE, groupPosition, 0, editText.getText()
								.toString().trim());
					}

					// After the callback, the keyboard is hidden only if the stored result name
					// still differs from the trimmed field text.
					if (!measurements.get(groupPosition).getResultName().equals(editText.getText().toString().trim())) {
						KeyboardUtils.hideKeyBoard(v, mContext);
					}
				}
			}
		});

		// A delete without a listener does nothing, and the keyboard stays as it is.
		groupViewHolder.icon_delete_measurement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (saveMeasurementChanges != null) {
					// The flag is only true during the two synchronous calls below, so any focus
					// loss they trigger skips the name save.
					isDeleteClicked = true;
					KeyboardUtils.hideKeyBoard(v, mContext);
					saveMeasurementChanges.onDeleteMeasurement(measurements, groupPosition);
					isDeleteClicked = false;
				}

			}
		});

		String displayResultText = "";

		// This default applies to plain lengths: the result is scaled by 1000 before formatting,
		// e.g. 2.5 is passed as 2500.0; the branches below replace it for areas, volumes and
		// angles.
		displayResultText = appSettings.getFormattedUnitValue(measurement.getResultValue().floatValue() * 1000.0F, true, true);

		// result types: 2 = area, 10 = wall area, 3 = volume, 4 = angle
		if (measurement.getResultType() == 2 || measurement.getResultType() == 10) {

			// Areas are scaled by 1000 per dimension, e.g. 1.5 becomes 1,500,000.0, with the
			// current unit and decimal places passed explicitly.
			displayResultText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue().floatValue() * 1000.0F * 1000.0F, true, true,
					measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());

			// For the Taiwanese foot unit, the unit label inside the text is swapped for the
			// character 坪 instead of getting a squared sign appended.
			if (appSettings.getUnit().getShortName(null).equals(mContext.getString(R.string.unit_taiwanese_foot))) {
				displayResultText = displayResultText.replace(mContext.getString(R.string.unit_taiwanese_foot), "坪");
			} else {
				displayResultText += "\u00B2";
			}
		} else if (measurement.getResultType() == 3) {

			// Volumes in the Taiwanese foot unit are formatted from the unscaled value and
			// suffixed with the metre unit string and a cube sign; other units scale by 1000 three
			// times.
			if (appSettings.getUnit().getShortName(null).equals(mContext.getString(R.string.unit_taiwanese_foot))) {
				displayResultText = appSettings.getFormattedUnitThaiwanese(measurement.getResultValue().floatValue(), false, true,
						null) + mContext.getString(R.string.unit_m) + "\u00B3";
			} else {

				displayResultText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue().floatValue() * 1000.0F * 1000.0F * 1000.0F, true, true,
						measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces())
						+ "\u00B3";
			}
		} else if (measurement.getResultType() == 4) {

			// Angles bypass unit scaling entirely and are formatted in degrees from the raw result
			// value.
			displayResultText = AppSettings.formatAngle(AngleUnit.Degree, measurement.getResultValue());
		}

		groupViewHolder.measurement_text.setText(displayResultText);

		groupViewHolder.measurement_expand_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Assumes the parent passed to getGroupView is the ExpandableListView itself;
				// collapsing also hides the keyboard.
				ExpandableListView mExpandableListView = (ExpandableListView) parent;

				if (!mExpandableListView.isGroupExpanded(groupPosition)) {
					mExpandableListView.expandGroup(groupPosition);

				} else {
					mExpandableListView.collapseGroup(groupPosition);
					KeyboardUtils.hideKeyBoard(v, mContext);
				}
			}
		});

		// The arrow image follows the expansion state the list view passes in, not the click
		// above, so it updates when the row is rebound.
		groupViewHolder.measurement_expand_view.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

		groupViewHolder.date_text.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getResultTimestamp())));

		// Starts from the single-distance icon, so any type not listed below, including 5 and 11
		// to 13, keeps it.
		int iconId = R.drawable.ic_distance1;

		switch (measurement.getResultType()) {
			case 1:
				iconId = R.drawable.ic_distance1;
				break;

			case 2:
				iconId = R.drawable.ic_area;
				break;

			case 3:
				iconId = R.drawable.ic_volume;
				break;

			case 4:
				iconId = R.drawable.ic_angle;
				break;

			case 6:
				iconId = R.drawable.ic_minmax;
				break;

			case 7:
				iconId = R.drawable.ic_distance3;
				break;

			case 8:
				iconId = R.drawable.ic_distance2;
				break;

			case 9:
				iconId = R.drawable.ic_distance4;
				break;

			case 10:
				iconId = R.drawable.ic_wallarea;
				break;

			case 14:
				iconId = R.drawable.ic_trapezoid;
				break;

			default:
				break;
		}

		groupViewHolder.icon_dimension.setImageResource(iconId);

		// To toggle the visibility of the expand icon
		if (measurement.getOperator() == 0
				&& (measurement.getResultType() == 4 || measurement.getResultType() == 1 || measurement
						.isResultManual())) {
			// This condition is the exact negation of the one in getChildView that shows sub-value
			// rows, so the arrow is hidden precisely when the child would be empty; the two must
			// change together.
			groupViewHolder.measurement_expand_view.setVisibility(View.INVISIBLE);
		} else {
			groupViewHolder.measurement_expand_view.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Caches the views of one inflated group row so recycled rows skip the findViewById lookups.
	 */
	public class GroupViewHolder {
		EditText measurement_group_name;
		ImageView icon_delete_measurement;
		TextView date_text;
		TextView measurement_text;
		ImageView measurement_expand_view;
		ImageView icon_dimension;
	}

	/**
	 * Must be called before edits and deletes have any effect beyond the on-screen text.
	 */
	public void setOnSaveMeasurementChanges(OnSaveMeasurementChanges onSaveMeasurementChanges) {
		this.saveMeasurementChanges = onSaveMeasurementChanges;
	}

	/**
	 * Name edits arrive with item type NONE and child 0 for the group name, or SUB_MEASUREMENT_1
	 * to 3 with the child position for a sub-value name.
	 */
	public interface OnSaveMeasurementChanges {
		public void onEditMeasurementName(List<DistanceMeasurement> measurementlist, SubMeasurementItemType itemType, int groupPosition, int childPosition,
				String newName);

		public void onDeleteMeasurement(List<DistanceMeasurement> measurementlist, int groupPosition);
	}

	/**
	 * Builds the only child of a group: up to three rows, each with an editable name, a formatted
	 * value and a date, all taken from the group's measurement.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

		ChildViewHolder childViewHolder;
		final View view;

		// Same recycling scheme as the group row, with a ChildViewHolder kept in the view's tag.
		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = infalInflater.inflate(R.layout.item_layout_measurement_child, null);
			childViewHolder = new ChildViewHolder();

			childViewHolder.edit_text_measurement1 = (EditText) view.findViewById(R.id.edit_text_measurement1);
			childViewHolder.edit_text_measurement2 = (EditText) view.findViewById(R.id.edit_text_measurement2);
			childViewHolder.edit_text_measurement3 = (EditText) view.findViewById(R.id.edit_text_measurement3);

			childViewHolder.date_text_child1 = (TextView) view.findViewById(R.id.date_text_child1);
			childViewHolder.date_text_child2 = (TextView) view.findViewById(R.id.date_text_child2);
			childViewHolder.date_text_child3 = (TextView) view.findViewById(R.id.date_text_child3);

			childViewHolder.text_measurement1 = (TextView) view.findViewById(R.id.text_measurement1);
			childViewHolder.text_measurement2 = (TextView) view.findViewById(R.id.text_measurement2);
			childViewHolder.text_measurement3 = (TextView) view.findViewById(R.id.text_measurement3);

			childViewHolder.child_divider1 = view.findViewById(R.id.child_divider1);
			childViewHolder.child_divider2 = view.findViewById(R.id.child_divider2);
			childViewHolder.child_divider3 = view.findViewById(R.id.child_divider3);

			childViewHolder.layout_measurement3 = (RelativeLayout) view.findViewById(R.id.layout_measurement3);
			childViewHolder.layout_measurement2 = (RelativeLayout) view.findViewById(R.id.layout_measurement2);
			childViewHolder.layout_measurement1 = (RelativeLayout) view.findViewById(R.id.layout_measurement1);

			view.setTag(childViewHolder);
		} else {
			view = convertView;
			childViewHolder = (ChildViewHolder) view.getTag();
		}

		// Empty sub-names fall back to the letters from string resources a, b and c, the same
		// defaults setDefaultNameForSubGroup gives.
		measurement = measurements.get(groupPosition);

		childViewHolder.edit_text_measurement1.setText(measurement.getName1().equals("") ? mContext.getResources().getString(R.string.a) : measurement
				.getName1());
		childViewHolder.edit_text_measurement2.setText(measurement.getName2().equals("") ? mContext.getResources().getString(R.string.b) : measurement
				.getName2());
		childViewHolder.edit_text_measurement3.setText(measurement.getName3().equals("") ? mContext.getResources().getString(R.string.c) : measurement
				.getName3());

		// All three rows and dividers are hidden first because a recycled view may still show rows
		// from another measurement; the conditions below turn the needed ones back on.
		childViewHolder.layout_measurement1.setVisibility(View.GONE);
		childViewHolder.layout_measurement2.setVisibility(View.GONE);
		childViewHolder.layout_measurement3.setVisibility(View.GONE);

		childViewHolder.child_divider1.setVisibility(View.GONE);
		childViewHolder.child_divider2.setVisibility(View.GONE);
		childViewHolder.child_divider3.setVisibility(View.GONE);

		// result types: 1 = distance, 4 = angle
		if (measurement.getOperator() != 0 || (measurement.getResultType() != 4
				&& measurement.getResultType() != 1 && !measurement.isResultManual())) {

			// Rows 1 and 2 appear together; each value is scaled by 1000 like the group result,
			// unless its own type is 4, which formats the raw value as degrees.
			childViewHolder.layout_measurement1.setVisibility(View.VISIBLE);

			String displayResultText = appSettings.getFormattedUnitValue(measurement.getValue1().floatValue() * 1000.0F, true, true);
			if (measurement.getType1() == 4) {
				displayResultText = AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue1().floatValue());
			}

			childViewHolder.text_measurement1.setText(displayResultText);
			childViewHolder.date_text_child1.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp1())));
			childViewHolder.child_divider1.setVisibility(View.VISIBLE);

			childViewHolder.layout_measurement2.setVisibility(View.VISIBLE);

			displayResultText = appSettings.getFormattedUnitValue(measurement.getValue2().floatValue() * 1000.0F, true, true);
			if (measurement.getType2() == 4) {
				displayResultText = AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue2().floatValue());
			}

			childViewHolder.text_measurement2.setText(displayResultText);
			childViewHolder.date_text_child2.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp2())));

			// result types with a third value: 3 = volume, 9, 10 = wall area, 14 = trapezoid
			if (measurement.getOperator() == 0
					&& (measurement.getResultType() == 3 || measurement.getResultType() == 9 || measurement.getResultType() == 10 || measurement
							.getResultType() == 14)) {

				// The third row is shown only when the operator is 0 and the result type is 3, 9,
				// 10 or 14; e.g. an area of type 2 with operator 0 shows just rows 1 and 2.
				childViewHolder.child_divider2.setVisibility(View.VISIBLE);

				childViewHolder.layout_measurement3.setVisibility(View.VISIBLE);

				displayResultText = appSettings.getFormattedUnitValue(measurement.getValue3().floatValue() * 1000.0F, true, true);
				if (measurement.getType3() == 4) {
					displayResultText = AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue3().floatValue());
				}

				childViewHolder.text_measurement3.setText(displayResultText);
				childViewHolder.date_text_child3.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp3())));
			}
		}

		// A final copy so the anonymous listeners below can reach the sibling fields to move focus
		// between them.
		final ChildViewHolder finalChildViewHolder = childViewHolder;

		/******************* Measurement 1 Related Section **************************/

		childViewHolder.edit_text_measurement1.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Next on name 1 saves a non-blank trimmed name, or restores the default letter
			// without saving, then moves focus to name 2 with the cursor at the end.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {

						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_1, groupPosition,
									childPosition, editText.getText().toString().trim());
						}

					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_1));
					}

					finalChildViewHolder.edit_text_measurement2.setSelection(finalChildViewHolder.edit_text_measurement2.getText().length());
					finalChildViewHolder.edit_text_measurement2.requestFocus();
					return true;
				}
				return false;
			}
		});

		// Losing focus applies the same save-or-restore rule, skipped while a delete is in
		// progress.
		finalChildViewHolder.edit_text_measurement1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus && !isDeleteClicked) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {

						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_1, groupPosition,
									childPosition, editText.getText().toString().trim());
						}

					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_1));
					}
				}
			}
		});

		/******************* Measurement 2 Related Section **************************/

		int imeOptionsId = finalChildViewHolder.text_measurement3.getText().equals("") ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT;

		// Name 2 offers Done when the third value text is empty and Next otherwise, so this must
		// follow the binding of text_measurement3 above.
		childViewHolder.edit_text_measurement2.setImeOptions(imeOptionsId);

		childViewHolder.edit_text_measurement2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Both actions are accepted, since the offered action depends on whether a third
				// row exists.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {
						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_2, groupPosition,
									childPosition, editText.getText().toString().trim());
						}
					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_2));
					}

					// With no third value the keyboard is closed; otherwise focus moves to name 3
					// with the cursor at the end.
					if (finalChildViewHolder.text_measurement3.getText().equals("")) {
						KeyboardUtils.hideKeyBoard(v, mContext);
					} else {
						finalChildViewHolder.edit_text_measurement3.setSelection(finalChildViewHolder.edit_text_measurement3.getText().length());
						finalChildViewHolder.edit_text_measurement3.requestFocus();
					}
					return true;
				}
				return false;
			}
		});

		// Same save-or-restore rule on focus loss for name 2, skipped during a delete.
		finalChildViewHolder.edit_text_measurement2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus && !isDeleteClicked) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {

						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_2, groupPosition,
									childPosition, editText.getText().toString().trim());
						}

					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_2));
					}
				}
			}
		});

		/******************* Measurement 3 Related Section **************************/

		childViewHolder.edit_text_measurement3.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on name 3, the last field, saves or restores the name and then always hides
				// the keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {

						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_3, groupPosition,
									childPosition, editText.getText().toString().trim());
						}

					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_3));
					}

					KeyboardUtils.hideKeyBoard(v, mContext);
					return true;
				}
				return false;
			}
		});

		// Focus loss on name 3 follows the same rule as the other two names.
		childViewHolder.edit_text_measurement3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus && !isDeleteClicked) {
					EditText editText = (EditText) v;

					if (!editText.getText().toString().trim().equals("")) {
						if (saveMeasurementChanges != null) {
							saveMeasurementChanges.onEditMeasurementName(measurements, SubMeasurementItemType.SUB_MEASUREMENT_3, groupPosition,
									childPosition, editText.getText().toString().trim());
						}

					} else {
						editText.setText(setDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_3));
					}
				}
			}
		});

		return view;
	}

	/**
	 * Both expansion hooks only call the superclass; expand and collapse come from the arrow click
	 * in the group row.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {

		super.onGroupCollapsed(groupPosition);

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

		super.onGroupExpanded(groupPosition);

	}

	/**
	 * Child rows are not selectable, so taps go to the editable fields inside them instead.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public class ChildViewHolder {

		EditText edit_text_measurement1;
		EditText edit_text_measurement2;
		EditText edit_text_measurement3;
		TextView date_text_child1;
		TextView date_text_child2;
		TextView date_text_child3;

		TextView text_measurement1;
		TextView text_measurement2;
		TextView text_measurement3;

		View child_divider1;
		View child_divider2;
		View child_divider3;

		RelativeLayout layout_measurement1;
		RelativeLayout layout_measurement2;
		RelativeLayout layout_measurement3;
	}

	/**
	 * Maps a sub-value slot to its default name: SUB_MEASUREMENT_2 gives b, SUB_MEASUREMENT_3
	 * gives c, and every other case, NONE included, gives a.
	 */
	private String setDefaultNameForSubGroup(SubMeasurementItemType itemType) {

		switch (itemType) {
			// NONE breaks out of the switch and reaches the final return, so it also gets a.
			case NONE:
				break;
			case SUB_MEASUREMENT_1:
				return mContext.getResources().getString(R.string.a);
			case SUB_MEASUREMENT_2:
				return mContext.getResources().getString(R.string.b);
			case SUB_MEASUREMENT_3:
				return mContext.getResources().getString(R.string.c);
			default:
				return mContext.getResources().getString(R.string.a);
		}

		return mContext.getResources().getString(R.string.a);
	}
}
