/*
 * Shows material calculator data as an expandable list whose groups are header strings and whose
 * single child per group is a grid backed by a new MaterialCalculatorListAdapter. getChildView
 * builds that inner adapter from the child map and registers this adapter as its checkbox
 * listener. onCheckboxClick then relays each click to the listener set with
 * setCheckBoxChangesListener, putting the group first. That listener has to be set before any
 * checkbox click arrives, because the relay calls it directly.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CustomGridView;
import com.bosch.measuringmaster.model.MaterialCalculatorAdapterItem;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * this class is used as an adapter for rendering children item layouts in the expandable grid
 */

public class MaterialCalculatorListExpandableAdapter extends BaseExpandableListAdapter implements MaterialCalculatorListAdapter.OnCheckBoxSelectionChanges {
    private LayoutInflater mInflater;
    private List<String> mListGroupHeader;
    /**
     * Child item lists keyed by strings; getChildView looks them up with the group position as
     * text, e.g. group 2 uses key "2".
     */
    private HashMap<String, List<MaterialCalculatorAdapterItem>> mListChildElements;
    private Context mContex;
    /**
     * Group position most recently bound by getGroupView, which is the only place it is written.
     */
    int groupPosition;
    private OnCheckBoxSelectionChanges checkBoxChangesListener;

    public void setCheckBoxChangesListener(OnCheckBoxSelectionChanges checkBoxChangesListener) {
        this.checkBoxChangesListener = checkBoxChangesListener;
    }

    public MaterialCalculatorListExpandableAdapter(Context context, List<String> listHeader, HashMap<String, List<MaterialCalculatorAdapterItem>> listChildElements) {
        mContex = context;
        mListGroupHeader = listHeader;
        mListChildElements = listChildElements;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getGroupCount() {
        return mListGroupHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child: the grid holding all of that group's items.
        return 1;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListGroupHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns an Integer, the number of items stored under the group's header text.
        return mListChildElements.get(mListGroupHeader.get(groupPosition)).size();
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are plain positions, so they are declared not stable.
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerText = (String) getGroup(groupPosition);
        // Records the group just bound before its view is filled.
        this.groupPosition = groupPosition;
        // Inflate the header layout only for a new view; recycled header views are refilled below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_section_header, parent, false);
        }

        TextView tvGroupHeaderText = (TextView) convertView.findViewById(R.id.seperationText);
        tvGroupHeaderText.setText(headerText);
        View view = convertView.findViewById(R.id.material_list_separator);
        // To hide the separator line for Total Area header
        if (!headerText.equals(mContex.getResources().getString(R.string.material_total_area))) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflate the grid container only once per child view; a recycled one is reconfigured
        // below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view, parent, false);
        }
        CustomGridView mGridViewCalculator = (CustomGridView) convertView.findViewById(R.id.customGridViewItems);
        mGridViewCalculator.setColumnWidth(3);
        // The column count is chosen on every bind, so a rotation gives 3 columns in landscape and
        // 2 otherwise.
        mGridViewCalculator.setNumColumns(DeviceUtils.isLandscape(mContex) ? 3 : 2);

        if (mListChildElements != null) {
            // A fresh inner adapter is built on every bind, so its checkBoxStateHolder starts all
            // false; checked marks come from each item's isSelected().
            final MaterialCalculatorListAdapter mAdapter = new MaterialCalculatorListAdapter(mContex, mListChildElements.get(String.valueOf(groupPosition)), groupPosition);
            // Registers this adapter so grid checkbox clicks come back through onCheckboxClick.
            mAdapter.setCheckBoxChangesListner(MaterialCalculatorListExpandableAdapter.this);
            mGridViewCalculator.setAdapter(mAdapter);
        }
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onCheckboxClick(int pos, int groupPos) {
        // Swaps the order to group first: a click on row 4 in group 1 arrives as (4, 1) and is
        // passed on as onCheckBoxClickMaterialList(1, 4).
        checkBoxChangesListener.onCheckBoxClickMaterialList(groupPos, pos);
    }

/**
 * interface to have a callback for check box state change
 */
    public interface OnCheckBoxSelectionChanges {
        /**
         * Called with the group position first and the row position second.
         */
        public void onCheckBoxClickMaterialList(int groupPos, int pos);
    }

}
