/*
 * Shows material items as an expandable list whose groups are header strings and whose single
 * child per group is a grid backed by a new MaterialCalculatorAdapter. getChildView builds that
 * inner adapter from the child map and registers this adapter as its checkbox listener.
 * onCheckboxClick passes each click on to the listener set with setCheckBoxChangesListener, group
 * first. That listener has to be set before any checkbox click arrives, since the relay calls it
 * directly.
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
import com.bosch.measuringmaster.model.MaterialAdapterItem;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * this class is used as an adapter for rendering children item layouts in the expandable grid
 */

public class MaterialitemsExpandableAdapter extends BaseExpandableListAdapter implements MaterialCalculatorAdapter.OnCheckBoxSelectionChanges {
    private LayoutInflater mInflater;
    private List<String> mListGroupHeader;
    /**
     * Child item lists keyed by strings; getChildView uses the group position as text, e.g. group
     * 0 reads key "0".
     */
    private HashMap<String, List<MaterialAdapterItem>> mListChildElements;
    private Context mContex;
    /**
     * Group position most recently bound by getGroupView, which is the only place it is written.
     */
    int groupPosition;
    private OnCheckBoxSelectionChanges checkBoxChangesListener;

    public void setCheckBoxChangesListener(OnCheckBoxSelectionChanges checkBoxChangesListener) {
        this.checkBoxChangesListener = checkBoxChangesListener;
    }

    public MaterialitemsExpandableAdapter(Context context, List<String> listHeader, HashMap<String, List<MaterialAdapterItem>> listChildElements) {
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
        // Each group has exactly one child, the grid showing all of that group's items.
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
        // Ids are plain positions, so they are declared not stable.
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerText = (String) getGroup(groupPosition);
        this.groupPosition = groupPosition;
        // Inflate the header only for a new view; recycled headers just get new text.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_section_header, parent, false);
        }

        TextView tvGroupHeaderText = (TextView) convertView.findViewById(R.id.seperationText);
        tvGroupHeaderText.setText(headerText);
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
        // Evaluated on every bind, so after rotation the grid has 3 columns in landscape and 2
        // otherwise.
        mGridViewCalculator.setNumColumns(DeviceUtils.isLandscape(mContex) ? 3 : 2);
        if (mListChildElements != null) {
            // A fresh inner adapter per bind starts with all checkBoxStateHolder flags false;
            // checked marks are drawn from each item's isSelected().
            MaterialCalculatorAdapter mAdapter = new MaterialCalculatorAdapter(mContex, mListChildElements.get(String.valueOf(groupPosition)), groupPosition);
            // Registers this adapter so grid checkbox clicks return through onCheckboxClick.
            mAdapter.setCheckBoxChangesListner(MaterialitemsExpandableAdapter.this);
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
        // Reorders to group first: a click at row 2 of group 3 arrives as (2, 3) and goes out as
        // onCheckBoxClick(3, 2).
        checkBoxChangesListener.onCheckBoxClick(groupPos, pos);
    }

    /**
     * interface to have a callback for check box state change
     */
    public interface OnCheckBoxSelectionChanges {
        /**
         * Called with the group position first and the row position second.
         */
        public void onCheckBoxClick(int groupPos, int pos);
    }
}
