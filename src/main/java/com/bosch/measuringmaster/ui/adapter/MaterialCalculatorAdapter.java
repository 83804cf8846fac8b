/*
 * Renders a grid of MaterialAdapterItem entries, each drawn either as a section header or as a row
 * with a checkbox, a name and a preview bitmap. getView reuses cells through a ViewHolder kept in
 * the view tag, resets visibility on every bind and then hides parts of rows whose name is blank.
 * Checkbox clicks record the state in checkBoxStateHolder and report the row position and the
 * constructor's group position to the listener registered with setCheckBoxChangesListner.
 * MaterialitemsExpandableAdapter registers itself as that listener.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.MaterialAdapterItem;

import java.util.List;

/**
 * this class is used as an adapter for rendering material calculator items in the grid
 */

public class MaterialCalculatorAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Per-position checkbox flags, sized once from the list passed to the constructor.
     */
    boolean[] checkBoxStateHolder;
    private List<MaterialAdapterItem> gridListItems;
    private int groupPos;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    private View vi;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;
    /**
     * Holder of the cell being bound; reassigned on every getView call.
     */
    private ViewHolder viewHolder;

    //set list data
    public MaterialCalculatorAdapter(Context context, List<MaterialAdapterItem> mList, int groupPos) {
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

        MaterialAdapterItem item = getItem(pos);
        // Inflate once per cell and cache the view lookups in its tag; recycled cells reuse them.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.grid_material_calculator, parent, false);//inflate the item layout
            viewHolder = new ViewHolder();
            viewHolder.checkBoxCalculator = (CheckBox) vi.findViewById(R.id.checkbox_material_calculator);
            viewHolder.labelName = (TextView) vi.findViewById(R.id.label_name);
            viewHolder.seperationLabel = (TextView) vi.findViewById(R.id.seperationText);
            viewHolder.previewImage = (ImageView) vi.findViewById(R.id.img_preview);
            viewHolder.layoutView = (RelativeLayout) vi.findViewById(R.id.layoutView);
            viewHolder.sectionView = (RelativeLayout) vi.findViewById(R.id.layout_section);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        if (!item.isSectionSeperator()) {

            // Restore every row part to visible, because a recycled cell may last have been a
            // section header with these hidden.
            viewHolder.previewImage.setVisibility(View.VISIBLE);
            viewHolder.checkBoxCalculator.setVisibility(View.VISIBLE);
            viewHolder.layoutView.setVisibility(View.VISIBLE);
            viewHolder.sectionView.setVisibility(View.GONE);
            // The checked mark is taken from item.isSelected() on each bind.
            viewHolder.checkBoxCalculator.setChecked(item.isSelected());
            // Re-attached on every bind so the captured pos belongs to the row currently shown in
            // this cell.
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

            // A name that is empty after trim hides the checkbox and makes the row INVISIBLE,
            // keeping the cell's slot in the grid.
            if (item.getName().toString().trim().length() == 0) {
                viewHolder.checkBoxCalculator.setVisibility(View.GONE);
                viewHolder.layoutView.setVisibility(View.INVISIBLE);
            }
            Bitmap myBitmap = null;
            if (item != null) {
                myBitmap = item.getPreviewImage();
            }
            // A null bitmap clears any image left in a recycled cell from an earlier row.
            viewHolder.previewImage.setImageBitmap(myBitmap);
        } else {
            // Section cells clear the bitmap so an image from a previous row is not kept on the
            // hidden view.
            viewHolder.previewImage.setImageBitmap(null);
            viewHolder.previewImage.setVisibility(View.GONE); //make the preview image gone
            viewHolder.checkBoxCalculator.setVisibility(View.GONE);//hide the checkbox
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
    public MaterialAdapterItem getItem(int position) {
        // Looks up through List.get, so position must be within 0 to getCount() - 1.
        return gridListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Caches the child views of one cell; stored in that cell's tag.
     */
    private static class ViewHolder {
        RelativeLayout layoutView, sectionView;
        CheckBox checkBoxCalculator;
        ImageView previewImage;
        TextView labelName, seperationLabel;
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
