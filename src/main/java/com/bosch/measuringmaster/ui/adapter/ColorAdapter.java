/*
 * Shows a palette of int colors as grid cells, each backed by a layered drawable with a frame
 * layer and a color layer. Every cell fills its color layer with the opaque form of its color.
 * Only the cell matching selectedColor gets a frame in its own color and a visible stroke.
 * Selecting a new color rebinds all cells through notifyDataSetChanged, and a tap on a cell is
 * reported to the OnItemClickListener with the cell's position.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.ArrayUtils;
import com.bosch.measuringmaster.utils.Colors;

/**
 * An ArrayAdapter that can display a colors GridView from predefined colors.
 */
public class ColorAdapter extends ArrayAdapter<Integer> {
    /**
     * Stays 0 until setSelectedColor is called, so no cell looks selected unless the palette
     * contains the value 0.
     */
    private int selectedColor;

    /**
     * The click event listener that can be called when a new color is selected
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private final int strokeWidth;

    public ColorAdapter(Context context, int[] colors) {
        super(context, 0, ArrayUtils.toObject(colors));

        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.color_selector_stroke_width);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views without a holder tag are inflated anew rather than cast, since the cast below
        // needs a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_color_selector, null);

            holder = new ViewHolder(this);
            holder.background = (LayerDrawable) convertView.getBackground();
            holder.frame = (GradientDrawable) holder.background.findDrawableByLayerId(R.id.frame);
            holder.color = (GradientDrawable) holder.background.findDrawableByLayerId(R.id.color);

            convertView.setOnClickListener(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int color = getItem(pos);
        // The position is kept in the holder so its click handler reports the row the view is
        // currently bound to, even after recycling.
        holder.position = pos;

        holder.frame.setColor(getFrameColor(color));
        holder.color.setColor(getSolidColor(color));
        holder.color.setStroke(strokeWidth, getStrokeColor(color));

        return convertView;
    }

    private int getSolidColor(int color) {
        return Colors.opaque(color);
    }

    private int getStrokeColor(int color) {
        if (color == selectedColor) {
            if (color == Color.WHITE) {
                // if white is selected we tint it to gray
                return Colors.opaque(0xff9eacb4);

            } else {
                return Colors.opaque(Color.WHITE);
            }
        }

        // The color value 0 is fully transparent, so unselected cells show no stroke;
        // getFrameColor uses the same value for their frame.
        return 0;
    }

    private int getFrameColor(int color) {
        if (color == selectedColor) {
            return Colors.opaque(color);

        } else {
            return 0;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSelectedColor(int selectedColor) {
        // Cells are rebound only when the value actually changes.
        if (selectedColor != this.selectedColor) {
            this.selectedColor = selectedColor;
            notifyDataSetChanged();
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private static class ViewHolder implements View.OnClickListener {
        private final ColorAdapter adapter;
        public GradientDrawable frame;
        public GradientDrawable color;
        public LayerDrawable background;
        public int position;

        public ViewHolder(ColorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            if (adapter.onItemClickListener != null) {
                // No AdapterView is passed, so listeners cannot use the parent argument. The id
                // passed is the view's id, not a row id.
                adapter.onItemClickListener.onItemClick(null, view, position, view.getId());
            }
        }
    }
}
