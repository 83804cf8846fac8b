/*
 * Renders a grid of MaterialCalculatorAdapterItem entries, each drawn either as a section header
 * or as a row with a checkbox, a name and a material area text. Cells are recycled through a
 * ViewHolder in the view tag. Each bind resets visibility, sets the checked mark from the item and
 * hides the row when its name or area is blank. Checkbox clicks are stored in checkBoxStateHolder
 * and reported, with the group position fixed at construction, to the listener set through
 * setCheckBoxChangesListner; MaterialCalculatorListExpandableAdapter registers itself there.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.MaterialCalculatorAdapterItem;

import java.util.List;

/**
 * this class is used as an adapter for rendering material calculator items in the grid
 */

public class MaterialCalculatorListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Per-position checkbox flags, sized once from the list passed to the constructor.
     */
    boolean[] checkBoxStateHolder;
    private List<MaterialCalculatorAdapterItem> gridListItems;
    private int groupPos;
    /**
     * Static, so every new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    private View vi;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;
    /**
     * Holder of the cell being bound; reassigned on every getView call.
     */
    private ViewHolder viewHolder;

    //set list data
    public MaterialCalculatorListAdapter(Context context, List<MaterialCalculatorAdapterItem> mList, int groupPos) {
        this.gridListItems = mList;
        this.groupPos = groupPos;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxStateHolder = new boolean[gridListItems.size()];//array to hold checkbox state
        for (int i = 0; i < gridListItems.size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    //render the view
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        vi = convertView;

        MaterialCalculatorAdapterItem item = getItem(pos);
        // Inflate once per cell and cache its child views in the tag so recycled cells reuse them.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.grid_material_calculator_list, parent, false);//inflate the item layout
            viewHolder = new ViewHolder();
            viewHolder.checkBoxCalculator = (CheckBox) vi.findViewById(R.id.checkbox_material_calculator_list);
            viewHolder.labelName = (TextView) vi.findViewById(R.id.area_label_name);
            viewHolder.area_value = (TextView) vi.findViewById(R.id.area_value);
            viewHolder.seperationLabel = (TextView) vi.findViewById(R.id.separationTextLabel);
            viewHolder.layoutView = (RelativeLayout) vi.findViewById(R.id.layoutView_material_list);
            viewHolder.sectionView = (RelativeLayout) vi.findViewById(R.id.layout_section_material_list);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        if (!item.isSectionSeperator()) {

            // Reset to visible first, because a recycled cell may last have been a section header
            // or a hidden blank row.
            viewHolder.checkBoxCalculator.setVisibility(View.VISIBLE);
            viewHolder.layoutView.setVisibility(View.VISIBLE);
            viewHolder.sectionView.setVisibility(View.GONE);
            // The checked mark comes from item.isSelected() on every bind.
            viewHolder.checkBoxCalculator.setChecked(item.isSelected());
            // Re-attached on each bind so the captured pos matches the row now shown in the cell.
            viewHolder.checkBoxCalculator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    checkBoxStateHolder[pos] = cb.isChecked();
                    if (checkBoxChangesListner != null) {
                        checkBoxChangesListner.onCheckboxClick(pos, groupPos);
                    }
                }
            });

            viewHolder.labelName.setText(item.getName());
            viewHolder.area_value.setText(item.getMaterialArea());
            // A name that is empty after trim hides the checkbox and makes the row INVISIBLE, so
            // the cell keeps its grid slot.
            if (item.getName().toString().trim().length() == 0) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.layoutView.setVisibility(View.INVISIBLE);
            }
            // A non-null area that is blank, e.g. "" or " ", hides the row the same way; a null
            // area skips this check.
            if (item.getMaterialArea() != null && item.getMaterialArea().toString().trim().length() == 0) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.layoutView.setVisibility(View.INVISIBLE);
            }
        } else {

            // Section header: only the section layout is shown, labelled with the item name.
            viewHolder.checkBoxCalculator.setVisibility(View.GONE);
            viewHolder.layoutView.setVisibility(View.GONE);
            viewHolder.sectionView.setVisibility(View.VISIBLE);
            viewHolder.seperationLabel.setText(item.getName());
        }

        return vi;
    }

    @Override
    public int getCount() {
        return gridListItems.size();
    }

    @Override
    public MaterialCalculatorAdapterItem getItem(int position) {
        // Uses List.get, so position must be within 0 to getCount() - 1.
        return gridListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with an item if the list is reordered.
        return position;
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Caches one cell's child views; kept in the cell's tag.
     */
    private static class ViewHolder {
        RelativeLayout layoutView, sectionView;
        CheckBox checkBoxCalculator;
        TextView labelName, seperationLabel, area_value;
    }

    public OnCheckBoxSelectionChanges getCheckBoxChangesListner() {
        return checkBoxChangesListner;
    }

    /**
     * Null is accepted; the click handler checks for null before calling.
     */
    public void setCheckBoxChangesListner(OnCheckBoxSelectionChanges checkBoxChangesListner) {
        this.checkBoxChangesListner = checkBoxChangesListner;
    }

    /**
     * interface to have a callback for check box state change
     */
    public interface OnCheckBoxSelectionChanges {
        /**
         * Receives the row position first and the group position second.
         */
        public void onCheckboxClick(int pos, int groupPos);
    }
}
