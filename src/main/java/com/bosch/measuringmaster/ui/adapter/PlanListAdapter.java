/*
 * Builds grid cells for PlanModel items from the ArrayAdapter's list, where a null item shows the
 * create container and a plan shows its name, formatted modified date and a thumbnail. On every
 * bind the thumbnail is regenerated at the grid image height, stored on the plan and then read
 * back for display. Clicks on the delete and preview icons go to this adapter, which forwards them
 * to the listener set through setOnClickListener; both icons carry the plan as their tag.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.List;

/**
 * Custom adapter for displaying either an "add" item for adding new plan or
 * floor plans as grid view items.
 */
public class PlanListAdapter extends ArrayAdapter<PlanModel> implements View.OnClickListener,
		Filterable {
	/**
	 * Reassigned on each getView call, so it only refers to the cell currently being bound.
	 */
	private PlanModel gridPlan;
	private View.OnClickListener onClickListener;

	public PlanListAdapter(Context context, List<PlanModel> gridPlans) {
		super(context, 0, gridPlans);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a missing view is inflated; a recycled view is assumed to carry its ViewHolder tag.
		if (convertView == null) {

			convertView = View.inflate(getContext(), R.layout.grid_item_plan, null);
			holder = new ViewHolder();
			holder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
			holder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
			holder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
			holder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
			// Both icons share this adapter as their click listener, so the outside listener tells
			// them apart by the view it receives.
			holder.icon_delete_plan.setOnClickListener(this);
			holder.icon_show_plan_preview = (ImageView) convertView.findViewById(R.id.icon_show_plan_preview);
			holder.icon_show_plan_preview.setOnClickListener(this);
			holder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
			holder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		// Null items turn the cell into the create-plan entry.
		gridPlan = getItem(position);
		Bitmap gridPlanFloorBitmap;
		holder.planDetailsContainer.setVisibility((gridPlan != null)
				? View.VISIBLE : View.GONE);
		holder.createPlanContainer.setVisibility((gridPlan != null)
				? View.GONE : View.VISIBLE);
		holder.label_plan_name.setText((gridPlan != null)
				? gridPlan.getName() : null);
		holder.planModifiedDate.setText((gridPlan != null)
				? JsonUtils.formatDateForPlanList(gridPlan.getModifiedDate()) : null);
		// Tags carry the plan to the forwarded click; they are null on the create cell.
		holder.icon_delete_plan.setTag(gridPlan);
		holder.icon_show_plan_preview.setTag(gridPlan);

		// The thumbnail is rebuilt with the item image height on every bind and saved on the model
		// before being read back.
		if (gridPlan != null)
			gridPlan.setThumbImage(gridPlan.createThumbImage(
					getContext().getResources().getDimensionPixelSize(R.dimen
							.project_grid_item_image_height), true));
		gridPlanFloorBitmap = (gridPlan != null) ? gridPlan.getThumbImage() : null;
		// When no thumbnail is available, a recycled view keeps its earlier image.
		if (gridPlan != null && gridPlanFloorBitmap != null) {
			holder.img_plan_preview.setImageBitmap(gridPlanFloorBitmap);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Forwards only when a listener has been set.
		if (this.onClickListener != null)
			this.onClickListener.onClick(v);
	}

	/**
	 * Sets the onclick listener.
	 *
	 * @param onClickListener the new on click listener
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Object representing view items: container and icon of plan.
	 */
	private static class ViewHolder {

		ImageView img_plan_preview;
		ImageView icon_delete_plan;
		ImageView icon_show_plan_preview;
		TextView label_plan_name;
		View planDetailsContainer;
		View createPlanContainer;
		TextView planModifiedDate;
	}

}
