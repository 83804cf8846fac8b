/*
 * Feeds a RecyclerView with popover menu rows built from an array of MenuItemView entries, one
 * TextView row per entry. Each bind colours the row by whether it is the selected position. It
 * enables or dims the row from the entry's crosshair or highlighter state and the thermal-picture
 * flag, and sets its minimum height from the display mode. Taps on a row reach the
 * AdapterView.OnItemClickListener given to setOnItemClickListener. setSelectedPosition and
 * setIsThermalPicture rebind all rows so these rules are applied again.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.ui.popover.MenuItemView;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * This is a public class to populate menus and load into list View
 */
public class MenuItemListAdapter extends RecyclerView.Adapter<MenuItemListAdapter.MyViewHolder>{

    MenuItemView[] itemViews;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index of the highlighted row; it starts at 0, so the first row shows as selected until
     * setSelectedPosition picks another.
     */
    private int selectedPosition;
    private boolean isThermalPicture ;
    private boolean isMaximised;
    private AdapterView.OnItemClickListener onItemClickListener;
    MyViewHolder holder;

    /**
     * Creates the adapter for the given menu items.
     * @param context
     * @param isThermalPicture
     * @param isMaximised
     * @param myItemViews
     */
    public MenuItemListAdapter(Context context, boolean isThermalPicture,boolean isMaximised, MenuItemView... myItemViews)
    {
        inflater= LayoutInflater.from(context);
        this.context = context;
        this.isThermalPicture = isThermalPicture;
        this.itemViews = myItemViews;
        this.isMaximised = isMaximised;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view= inflater.inflate(R.layout.popover_menu_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position)
    {
        // The selected row differs from every other row in both background and text colour, each
        // resolved through ContextCompat in getColor.
        int backgroundResId = (position == selectedPosition) ? R.color.menu_item_selected
                : R.color.menu_item_default;
        int textColorResId = (position == selectedPosition) ? R.color.text_menu_item_selected
                : R.color.text_menu_item_default;
        final int backgroundColor = getColor(backgroundResId);
        final int textColor = getColor(textColorResId);

        // A new listener is attached on every bind and captures this row's position; it forwards a
        // null parent and the clicked view's id as the item id.
        holder.menuItemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(null, view, position, view.getId());
            }
        });
        holder.menuItemName.setBackgroundColor(backgroundColor);
        holder.menuItemName.setTextColor(textColor);
        MenuItemView itemView = itemViews[position];

        // Disable the item when its content is not available
        if (itemView.getSelectedCrossHair() != null && itemView.getSelectedCrossHair().getPathToGISPicture() == null && (position == 1))
        {
            holder.menuItemName.setEnabled(false);
            holder.menuItemName.setAlpha(0.4f);
        }
        else if (itemView.getSelectedHighlighter() != null && (position == 0) && (!isThermalPicture))
        {
            holder.menuItemName.setEnabled(false);
            holder.menuItemName.setAlpha(0.4f);
        }
        else
        {
            holder.menuItemName.setEnabled(true);
            holder.menuItemName.setAlpha(1);
        }
        holder.menuItemName.setText(itemViews[position].title);
        // Maximised on a landscape phone, each row gets a fifth of the display height, e.g. a
        // display 1080 px tall gives a minimum of 216 px; in every other case it gets the value
        // DeviceUtils.convertPixelsToDp returns for 55.
        if(isMaximised && !DeviceUtils.isTablet(context) && DeviceUtils.isLandscape(context))
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            holder.menuItemName.setMinHeight(height/5);
        }
        else
        {
            holder.menuItemName.setMinHeight((int) DeviceUtils.convertPixelsToDp(55,context));
        }

    }

    @Override
    public int getItemCount()
    {
        return itemViews.length;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSelectedPosition(int position)
    {
        // Skips the rebind when the position is unchanged; otherwise every row is rebound so the
        // old and new selection both repaint.
        if (position != selectedPosition)
        {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public void setIsThermalPicture(boolean isThermalPicture) {
        // Always rebinds, since row 0's enabled state depends on this flag.
        this.isThermalPicture = isThermalPicture;
        notifyDataSetChanged();
    }

    private int getColor(int colorRes)
    {
        return ContextCompat.getColor(context, colorRes);
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView menuItemName;

        public MyViewHolder(View itemView)
        {
            super(itemView);
            menuItemName = (TextView) itemView.findViewById(R.id.menu_item_name);
        }

    }

    /**
     * Returns the entry at that index; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public MenuItemView getItem(int position)
    {
        return itemViews[position];
    }

    private void onItemClick(AdapterView<?> parent, View view,
                             int position, long id)
    {
        // Clicks are dropped while no listener has been set.
        if (onItemClickListener != null)
        {
            onItemClickListener.onItemClick(parent,view,position, id);
        }
    }

}
