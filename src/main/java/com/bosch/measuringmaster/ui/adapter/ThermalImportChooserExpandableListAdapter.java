/*
 * Lists checkable group headers in the insertion order of a LinkedHashMap from group name to
 * checked flag, and gives each group exactly one child row that holds a grid of that group's
 * thermal images. Positions are mapped to keys by copying the key set into a list on each call.
 * Image clicks come back from each grid's ThermalImageAdapter through onCheckboxClick, while
 * header clicks toggle the flag in the map. Both kinds of click are passed on to the listener set
 * by setCheckBoxChangesListener, which must be set before any click because it is called without a
 * null check.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CustomGridView;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Expandable list adapter that shows thermal images grouped under checkable section headers.
 */
public class ThermalImportChooserExpandableListAdapter extends BaseExpandableListAdapter
        implements ExportChooserListAdapter.OnCheckBoxSelectionChanges, ThermalImageAdapter.OnCheckBoxSelectionChanges {

    private LinkedHashMap<String, Boolean> mListGroupHeader;
    /**
     * Keyed by the same group names as the header map; a missing key yields a null list for that
     * group.
     */
    private HashMap<String, List<ThermalImageAdapterItem>> mListChildElements;
    private Context mContex;
    private LayoutInflater mInflater;

    private ThermalImportChooserExpandableListAdapter.OnCheckBoxSelectionChanges checkBoxChangesListner;
    /**
     * Holds the position of the header bound most recently.
     */
    int groupPosition;

    /**
     * Constructor for ThermalImportChooserExpandableListAdapter
     */

    public ThermalImportChooserExpandableListAdapter(Context context,
                                                     LinkedHashMap<String, Boolean> groupElements,
                                                     HashMap<String, List<ThermalImageAdapterItem>> childElements) {
        this.mContex = context;
        this.mListGroupHeader = groupElements;
        this.mListChildElements = childElements;
        mInflater = LayoutInflater.from(mContex);
    }

    /**
     * Check box listener for on click of checkbox
     */
    public void setCheckBoxChangesListener(OnCheckBoxSelectionChanges imageListChooserActivity) {
        checkBoxChangesListner = imageListChooserActivity;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;// all images of a group are shown in a single grid
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole image list, matching the single child per group.
        return mListChildElements.get(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return mListGroupHeader.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Copies the keys in insertion order so they can be indexed; e.g. keys A, B, C give B for
        // position 1.
        return new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, but its grid always gets a fresh adapter below.
            convertView = mInflater.inflate(R.layout.view, parent,
                    false);
        }
        CustomGridView gridView = (CustomGridView) convertView.findViewById(R.id.customGridViewItems);
        // Spacing and column width are pixel values, and the grid always has four columns.
        gridView.setVerticalSpacing(10);
        gridView.setColumnWidth(3);
        gridView.setNumColumns(4);


        if (mListChildElements != null) {
            // A new adapter is built on every bind, so the per-image flags in ThermalImageAdapter
            // start cleared each time this row is redrawn.
            ThermalImageAdapter imageAdapter
                    = new ThermalImageAdapter
                    (mContex,
                            mListChildElements.get(new ArrayList<>
                                    (mListGroupHeader.keySet()).get(groupPosition)),
                            groupPosition);

            // This adapter receives the image clicks and relays them with the group index.
            imageAdapter.setCheckBoxChangesListner(this);

            gridView.setAdapter(imageAdapter);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final String group = (String) getGroup(groupPosition);
        this.groupPosition = groupPosition;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_section_header,
                    parent, false);
        }

        convertView.setBackgroundResource(R.color.white);
        TextView seperationText = (TextView) convertView
                .findViewById(R.id.seperationText);
        final CheckBox checkBox = (CheckBox) convertView
                .findViewById(R.id.checkbox_preview);
        checkBox.setVisibility(View.VISIBLE);

        seperationText.setText(group);

        // The checked state is read from the map value at the same insertion position as the key.
        if (new ArrayList<>(mListGroupHeader.values()).get(groupPosition)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        checkBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Flips the stored flag; put on an existing key keeps that key's position in the
                // LinkedHashMap.
                if (new ArrayList<>(mListGroupHeader.values()).get(groupPosition)) {
                    mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), false);
                } else {
                    mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), true);
                }

                // CheckBox toggles its own checked state before onClick runs, so isChecked()
                // already reflects the click and matches the new map value.
                checkBoxChangesListner.onCheckBoxGroupClick(groupPosition, checkBox.isChecked());
            }
        });

        // The expand indicator is hidden on every header.
        convertView.findViewById(R.id.show_expand_view_export).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public void onCheckboxClick(int position, int groupPosition) {
        // Swaps the argument order: image 2 in group 1 arrives as (2, 1) and is passed on as (1,
        // 2).
        checkBoxChangesListner
                .onCheckBoxClickExportChooser(groupPosition, position);
    }


    public interface OnCheckBoxSelectionChanges {
        /**
         * isChecked is the header checkbox's state after the click.
         */
        void onCheckBoxGroupClick(int groupPosition, boolean isChecked);

        void onCheckBoxClickExportChooser(int groupPosition, int position);
    }
}
