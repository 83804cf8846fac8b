/*
 * Renders a grid of export-chooser rows from a list of ExportChooserAdapterItem, each drawn either
 * as a section header or as a selectable row with a checkbox, a name and a created date. getView
 * reuses recycled cells through the ViewHolder kept in the view tag. It then applies visibility
 * rules in a fixed order, so a later rule overrides an earlier one for the same view. A checkbox
 * click stores the new state in checkBoxStateHolder at the row position and sends that position,
 * with the group position given at construction, to the listener set through
 * setCheckBoxChangesListner.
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
import com.bosch.measuringmaster.model.measurement.ExportChooserAdapterItem;

import java.util.List;

/**
 * this class is used as an adapter for rendering Export Chooser items in the grid
 */

public class ExportChooserListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * One flag per item, indexed by adapter position; the array is sized once from the list length
     * at construction and does not grow or shrink with later list changes.
     */
    boolean[] checkBoxStateHolder;
    Context mContext;
    private List<ExportChooserAdapterItem> gridListItems;
    /**
     * Group index passed back unchanged in every checkbox callback, so the owner can tell which
     * grid a click came from.
     */
    private int groupPos;
    /**
     * Static, so every new adapter replaces the inflater shared by all instances of this class.
     */
    private static LayoutInflater inflater = null;
    private View vi;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;
    /**
     * Holder of the cell currently being bound; reassigned on every getView call.
     */
    private ViewHolder viewHolder;

    //set list data
    public ExportChooserListAdapter(Context context, List<ExportChooserAdapterItem> mList, int groupPos) {
        this.gridListItems = mList;
        this.groupPos = groupPos;
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxStateHolder = new boolean[gridListItems.size()];//array to hold checkbox state
        // Java arrays already start as false, so this loop only makes the initial unchecked state
        // explicit.
        for (int i = 0; i < gridListItems.size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    //render the view
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // Starts as the recycled cell and is replaced only when a new layout has to be inflated.
        vi = convertView;

        ExportChooserAdapterItem item = getItem(pos);
        // First use of a cell: inflate it and cache its child lookups in a ViewHolder stored as
        // the tag, so recycled cells skip findViewById.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.grid_export_chooser_list, parent, false);//inflate the item layout
            viewHolder = new ViewHolder();
            viewHolder.checkBoxCalculator = (CheckBox) vi.findViewById(R.id.checkbox_export_chooser);
            viewHolder.labelName = (TextView) vi.findViewById(R.id.export_chooser_name);
            viewHolder.area_value = (TextView) vi.findViewById(R.id.export_chooser_date);
            viewHolder.seperationLabel = (TextView) vi.findViewById(R.id.separationTextLabel_export_chooser);
            viewHolder.layoutView = (RelativeLayout) vi.findViewById(R.id.layoutView_export_chooser);
            viewHolder.sectionView = (RelativeLayout) vi.findViewById(R.id.layout_section_export_chooser);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        // Every non-section bind first resets the checkbox, row layout and section visibility,
        // because a recycled cell may last have shown a section header or a hidden blank row.
        if (!item.isSectionSeperator()) {

            viewHolder.checkBoxCalculator.setVisibility(View.VISIBLE);
            viewHolder.layoutView.setVisibility(View.VISIBLE);
            viewHolder.sectionView.setVisibility(View.GONE);
            // The checked mark comes from item.isSelected(), not from checkBoxStateHolder, so what
            // is drawn follows the model item.
            viewHolder.checkBoxCalculator.setChecked(item.isSelected());
            // A new listener is attached on each bind so the captured pos matches the row now
            // shown in this possibly recycled cell.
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

            // Enabled state is set on every bind, so a recycled checkbox never keeps the state of
            // an earlier row.
            if (!item.isChooseAllEnabled()) {
                viewHolder.checkBoxCalculator.setEnabled(false);
            } else {
                viewHolder.checkBoxCalculator.setEnabled(true);
            }

            // A name equal to the literal "empty" hides the checkbox, name and date while the row
            // layout stays visible, so the cell still takes its slot in the grid.
            if (item.getName().equals("empty")) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.labelName.setVisibility(View.GONE);
                viewHolder.area_value.setVisibility(View.GONE);

            } else {
                viewHolder.checkBoxCalculator.setVisibility(View.VISIBLE);
                viewHolder.labelName.setVisibility(View.VISIBLE);
                viewHolder.area_value.setVisibility(View.VISIBLE);
            }

            // The date is hidden when the name matches any of these five resource strings,
            // compared as text in the current resources; every other name shows it.
            if (!item.getName().equals(mContext.getResources().getString(R.string.calculation_selected_fucntions))
                    && !item.getName().equals(mContext.getResources().getString(R.string.notes_selected_fucntions))
                    && !item.getName().equals(mContext.getResources().getString(R.string.todos_selected_fucntions))
                    && !item.getName().equals(mContext.getResources().getString(R.string.only_self_measured))
                    && !item.getName().equals(mContext.getResources().getString(R.string.no_items_to_display))) {
                viewHolder.area_value.setVisibility(View.VISIBLE);
            } else {
                viewHolder.area_value.setVisibility(View.GONE);
            }
            viewHolder.labelName.setText(item.getName());
            viewHolder.area_value.setText(item.getCreatedDate());
            // A blank name, e.g. "  " trimmed to length 0, hides the checkbox and makes the row
            // INVISIBLE rather than GONE, so the cell keeps its space in the grid.
            if (item.getName().toString().trim().length() == 0) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.layoutView.setVisibility(View.INVISIBLE);
            }
            // The same rule applies to a non-null date that is blank; a null date skips this
            // check.
            if (item.getCreatedDate() != null && item.getCreatedDate().toString().trim().length() == 0) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.layoutView.setVisibility(View.INVISIBLE);
            }
            // Applied last: for the no-items row the checkbox becomes INVISIBLE, overriding the
            // VISIBLE set above, so it keeps its space but shows no box, and the date is hidden.
            if (item.getName().equals(mContext.getResources().getString(R.string.no_items_to_display))) {
                viewHolder.checkBoxCalculator.setVisibility(View.INVISIBLE);
                viewHolder.area_value.setVisibility(View.GONE);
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
    public ExportChooserAdapterItem getItem(int position) {
        // Delegates to List.get, so position must lie between 0 and getCount() - 1.
        return gridListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not stay with an item if the list is
        // reordered.
        return position;
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Caches the child views of one cell; a single instance lives in each cell's tag.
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
     * Null is accepted; the click handler checks for null before calling the listener.
     */
    public void setCheckBoxChangesListner(OnCheckBoxSelectionChanges checkBoxChangesListner) {
        this.checkBoxChangesListner = checkBoxChangesListner;
    }

    /**
     * interface to have a callback for check box state change
     */
    public interface OnCheckBoxSelectionChanges {
        /**
         * Receives the row position first and the adapter's group position second.
         */
        public void onCheckboxClick(int pos, int groupPos);
    }

}
