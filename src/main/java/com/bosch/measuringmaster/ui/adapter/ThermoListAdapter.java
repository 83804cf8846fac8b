/*
 * Binds ThermoModel items into grid tiles inflated from grid_item_picture. A populated item shows
 * its name, crosshair count, formatted modified date and a thumbnail. A null item shows the
 * create-plan container instead. Views are recycled through a ViewHolder kept in each tile's tag.
 * Clicks on a tile's delete icon come back to this adapter, which passes them to the listener
 * given to setOnClickListener; the icon carries its model as its tag.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.List;

public class ThermoListAdapter extends ArrayAdapter<ThermoModel> implements View.OnClickListener, Filterable{
    private static final float PICTURE_THUMB_WIDTH = 200;
    /**
     * Holds the item of the latest getView call and is overwritten on every bind, so it does not
     * track a selection.
     */
    private ThermoModel gridPlan;
    private View.OnClickListener onClickListener;
    private Activity mActivity;
    Paint paint;

    public ThermoListAdapter(Activity activity, List<ThermoModel> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(activity, 0, items);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            // New tiles are inflated with no parent. The lookups below run once per new tile and
            // are cached in the holder, so recycled tiles skip findViewById.
            view = View.inflate(getContext(), R.layout.grid_item_picture, null);
            viewHolder = new ViewHolder();
            viewHolder.planDetailsContainer = view.findViewById(R.id.relativeLayoutPlanDetailContainer);
            viewHolder.createPlanContainer = view.findViewById(R.id.relativeLayoutCreatePlanContainer);
            viewHolder.img_plan_preview = (ImageView) view.findViewById(R.id.img_plan_preview);
            viewHolder.icon_delete_plan = (ImageView) view.findViewById(R.id.icon_delete_plan);
            viewHolder.icon_delete_plan.setOnClickListener(this);
            viewHolder.wallLineCount = (TextView) view.findViewById(R.id.wall_line_count);
            // The wall line counter is hidden and the thermo counter shown, so this tile gives a
            // crosshair count in place of a line count.
            viewHolder.wallLineCount.setVisibility(View.GONE);
            viewHolder.thermoCount = (TextView) view.findViewById(R.id.thermo_count);
            viewHolder.thermoCount.setVisibility(View.VISIBLE);
            viewHolder.label_plan_name = (TextView) view.findViewById(R.id.label_plan_name);
            viewHolder.planModifiedDate = (TextView) view.findViewById(R.id.modified_plan_date);
            viewHolder.shapesCounter = (TextView) view.findViewById(R.id.wall_line_count);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        gridPlan = getItem(position);

        // A null entry stands for the create tile: details are hidden and the create container is
        // shown.
        viewHolder.planDetailsContainer.setVisibility(gridPlan != null ? View.VISIBLE : View.GONE);
        viewHolder.createPlanContainer.setVisibility(gridPlan != null ? View.GONE : View.VISIBLE);
        viewHolder.label_plan_name.setText(gridPlan != null ? gridPlan.getName() : null);

        if (gridPlan != null){
            // A null crosshair list counts as zero; for example, three crosshairs show "3" and a
            // null list shows "0".
            if (gridPlan.getAllCrossHairs() != null){
                viewHolder.thermoCount.setText(String.valueOf(gridPlan.getAllCrossHairs().size()));
            }else{
                viewHolder.thermoCount.setText(String.valueOf(0));
            }
        }
        viewHolder.planModifiedDate.setText(gridPlan != null ? JsonUtils.formatDateForPlanList((gridPlan.getModifiedDate())) : null);
        // Tagging the delete icon with the bound model, or null for the create tile, lets the
        // forwarded click find it through v.getTag().
        viewHolder.icon_delete_plan.setTag(gridPlan);

        viewHolder.shapesCounter.setText("0");
        Bitmap thumb = null;

        if (gridPlan != null){
            // The thumbnail is built again from the model on every bind and is not cached.
            thumb = gridPlan != null ? gridPlan.createThermoThumbImage(getContext()) : null;
            if (gridPlan != null) {
                viewHolder.img_plan_preview.setImageBitmap(thumb);
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if(onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private static class ViewHolder{
        private View planDetailsContainer;
        private View createPlanContainer;
        private ImageView img_plan_preview;
        private ImageView icon_delete_plan;
        private TextView label_plan_name;
        private TextView planModifiedDate;
        private TextView wallLineCount;
        private TextView shapesCounter;
        private TextView thermoCount;
    }
}
