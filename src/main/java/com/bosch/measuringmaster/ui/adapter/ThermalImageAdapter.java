/*
 * Shows one group's thermal images as a grid of preview buttons with checkboxes, decoding each
 * image from a temporary folder under the public Pictures directory. A click on either the
 * checkbox or the preview is passed to the OnCheckBoxSelectionChanges listener as (position,
 * group). The checkbox's shown state comes from the item's isSelected(), so the listener's side
 * decides what changes on the next redraw.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;

import java.util.List;

public class ThermalImageAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Static, so each new adapter replaces the inflater used by all instances.
     */
    private static LayoutInflater inflater = null;
    private View itemView;
    private ViewHolder viewHolder;
    private List<ThermalImageAdapterItem> gridListItems;
    private int groupPos;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;
    /**
     * One flag per item, sized once from the list length at construction.
     */
    boolean[] checkBoxStateHolder;

    @Override
    public void onClick(View v) {
    }

    public ThermalImageAdapter(Context context, List<ThermalImageAdapterItem> gridListItems, int groupPos) {
        this.gridListItems = gridListItems;
        this.groupPos = groupPos;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxStateHolder = new boolean[gridListItems.size()];
        for (int i = 0; i < gridListItems.size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    @Override
    public int getCount() {
        return gridListItems.size();
    }

    @Override
    public ThermalImageAdapterItem getItem(int position) {
        return gridListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // itemView and viewHolder are fields shared across calls, and each bind overwrites them.
        itemView = convertView;
        ThermalImageAdapterItem item = getItem(position);

        if (convertView == null) {
            itemView = inflater.inflate(R.layout.grid_items_thermal_images, parent,
                    false);
            viewHolder = new ViewHolder();

            viewHolder.checkBox = (CheckBox) itemView.findViewById(R.id.thermal_image_preview_checkbox);
            viewHolder.previewImage = (ImageButton) itemView.findViewById(R.id.image_item);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.previewImage.setVisibility(View.VISIBLE);
        viewHolder.checkBox.setVisibility(View.VISIBLE);

        viewHolder.checkBox.setChecked(item.isSelected());
        // Listeners are replaced on every bind so that they capture this call's position; a
        // recycled view would otherwise keep the position of an earlier row.
        viewHolder.checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the clicked view's isSelected() value for this position, not the
                // checkbox's checked state.
                checkBoxStateHolder[position] = v.isSelected();
                if (checkBoxChangesListner != null) {
                    checkBoxChangesListner.onCheckboxClick(position, groupPos);
                }
            }
        });

        // Tapping the preview reports the same event as tapping the checkbox.
        viewHolder.previewImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxStateHolder[position] = v.isSelected();
                if (checkBoxChangesListner != null) {
                    checkBoxChangesListner.onCheckboxClick(position, groupPos);
                }
            }
        });

        // Path is the public Pictures directory, then the hidden .GTC_TEMP folder, then the item
        // name.
        String tempImagePath = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES)
                + "/.GTC_TEMP/" +
                item.getName();

        // decodeFile runs synchronously on each bind and returns null for a missing or undecodable
        // file, which clears the preview.
        Bitmap bitmap = BitmapFactory.decodeFile(tempImagePath);
        viewHolder.previewImage.setImageBitmap(bitmap);
        return itemView;
    }


    private static class ViewHolder {
        CheckBox checkBox;
        ImageButton previewImage;
    }

    public OnCheckBoxSelectionChanges getCheckBoxChangesListner() {
        return checkBoxChangesListner;
    }

    public void setCheckBoxChangesListner(OnCheckBoxSelectionChanges checkBoxChangesListner) {
        this.checkBoxChangesListner = checkBoxChangesListner;
    }

    public interface OnCheckBoxSelectionChanges {

        void onCheckboxClick(int position, int groupPosition);

    }
}
