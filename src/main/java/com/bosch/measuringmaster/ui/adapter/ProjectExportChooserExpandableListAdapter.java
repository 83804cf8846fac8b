/*
 * Drives an expandable list of export sections whose group headers are the given strings and where
 * each group has exactly one child row. That row holds a CustomGridView filled by a new
 * ExportChooserListAdapter with the section's items, looked up by the group position as a string.
 * The child adapter reports checkbox clicks back here, since this class implements its callback,
 * and they are relayed to the OnCheckBoxSelectionChanges listener with the item position first and
 * the group second.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CustomGridView;
import com.bosch.measuringmaster.model.measurement.ExportChooserAdapterItem;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list adapter for choosing the project contents to export.
 */
public class ProjectExportChooserExpandableListAdapter extends BaseExpandableListAdapter implements ExportChooserListAdapter.OnCheckBoxSelectionChanges {

	/**
	 * The m context.
	 */
	private Context mContex;

	/**
	 * The m list group header.
	 */
	private List<String> mListGroupHeader;

	/**
	 * The inflater
	 */
	private LayoutInflater mInflater;

	/**
	 * Outward callback; it receives the clicked item position first and the group position second.
	 */
	public interface OnCheckBoxSelectionChanges {
		void onCheckBoxClickExportChooser(int selectedItem, int groupPosition);
	}

	private HashMap<String, List<ExportChooserAdapterItem>> mListChildElements;
	private OnCheckBoxSelectionChanges checkBoxChangesListener;
	/**
	 * Records the group whose header was bound last; getChildView uses its own parameter instead.
	 */
	int groupPosition;

	/**
	 * Instantiates a new export chooser expandable list adapter.
	 *
	 * @param context           the context
	 * @param listSection       the list section
	 * @param listChildElements the child elements per section
	 */
	public ProjectExportChooserExpandableListAdapter(Context context, List<String> listSection, HashMap<String, List<ExportChooserAdapterItem>> listChildElements) {
		this.mContex = context;
		this.mListGroupHeader = listSection;
		this.mListChildElements = listChildElements;
		this.mInflater = LayoutInflater.from(context);
	}

	public void setCheckBoxChangesListener(
			OnCheckBoxSelectionChanges checkBoxChangesListener) {
		this.checkBoxChangesListener = checkBoxChangesListener;
	}


	public int getGroupCount() {
		return mListGroupHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	public Object getGroup(int groupPosition) {
		return mListGroupHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the size of the list stored under the header text, not a child item, so this
		// lookup needs the map to hold a key equal to the header.
		return mListChildElements.get(mListGroupHeader.get(groupPosition)).size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerToreturn = (String) getGroup(groupPosition);
		this.groupPosition = groupPosition;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_section_header, parent, false);
		}

		// Reset on every bind, so recycled header views always get a white background.
		convertView.setBackgroundResource(R.color.white);

		final TextView seperationText = (TextView) convertView
				.findViewById(R.id.seperationText);
		seperationText.setText(headerToreturn);
		ImageView arrow = ((ImageView) convertView.findViewById(R.id
				.show_expand_view_export));
		// Headers equal to the five localized strings (material calculation, attachment,
		// measurement list, notes, to-dos) hide the arrow; every other header shows it, pointing
		// up when expanded and down when collapsed.
		if(!headerToreturn.equals(mContex.getResources().getString(R.string.material_calcualtion))
				&& !headerToreturn.equals(mContex.getResources().getString(R.string.attachment))
        && !headerToreturn.equals(mContex.getResources().getString(R.string.measurement_list))
        && !headerToreturn.equals(mContex.getResources().getString(R.string.notes))
        && !headerToreturn.equals(mContex.getResources().getString(R.string.to_dos))) {
			arrow.setVisibility(View.VISIBLE);
			arrow.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable
					.ic_arrow_down);
		} else {
			arrow.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group: the single grid row that holds all of that section's items.
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view, parent, false);
		}

		CustomGridView customGridView = (CustomGridView) convertView.findViewById((R.id.customGridViewItems));
		// Both values are in pixels.
		customGridView.setVerticalSpacing(10);
		customGridView.setColumnWidth(3);
		if (DeviceUtils.isTablet(mContex)) {
			// On tablets, groups 8 and 9 get one column and all others two; phones always use one
			// column.
			if(groupPosition == 9 || groupPosition == 8) {
				customGridView.setNumColumns(1);
			} else {
				customGridView.setNumColumns(2);
			}
		} else {
			customGridView.setNumColumns(1);
		}

		if (mListChildElements != null) {
			// A fresh adapter is built on each bind, keyed by the position string, e.g. group 2
			// reads key "2"; if no such key exists, null is passed on as the item list.
			ExportChooserListAdapter customListAdapter = new ExportChooserListAdapter(mContex, mListChildElements.get(
					String.valueOf(groupPosition)), groupPosition);
			// Registers this adapter to receive the grid's checkbox clicks, which onCheckboxClick
			// then relays outward.
			customListAdapter.setCheckBoxChangesListner(this);
			customGridView.setAdapter(customListAdapter);

		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onCheckboxClick(int groupId,int position) {
		checkBoxChangesListener.onCheckBoxClickExportChooser(position, groupId);
	}

}
