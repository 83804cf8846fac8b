/*
 * Binds PlanModel entries from the ArrayAdapter's list into grid tiles that show the name,
 * modified date and a thumbnail; a null entry shows a create-plan tile instead. Clicks on the
 * delete icon are forwarded to the listener set by setOnClickListener, with the tile's plan as the
 * view's tag.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.List;

public class QuickSketchAdapter extends ArrayAdapter<PlanModel> implements OnClickListener, Filterable {
	private OnClickListener onClickListener;
	/**
	 * Plan bound by the last getView call; every bind overwrites it.
	 */
	private PlanModel gridPlan;

	public QuickSketchAdapter(Context context, List<PlanModel> planModels) {
		super(context, 0, planModels);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.grid_item_quicksketch, null);
			viewHolder = new ViewHolder();
			viewHolder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
			viewHolder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
			viewHolder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
			viewHolder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
			// The adapter itself handles the click and passes it on, so the receiver reads the
			// plan from the icon's tag.
			viewHolder.icon_delete_plan.setOnClickListener(this);
			viewHolder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
			viewHolder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		gridPlan = getItem(position);

		viewHolder.planDetailsContainer.setVisibility((gridPlan != null) ? View.VISIBLE : View.GONE);
		viewHolder.createPlanContainer.setVisibility((gridPlan != null) ? View.GONE : View.VISIBLE);

		viewHolder.label_plan_name.setText((gridPlan != null) ? gridPlan.getName() : null);
		viewHolder.planModifiedDate.setText((gridPlan != null) ?
				JsonUtils.formatDateForPlanList(gridPlan.getModifiedDate()) : null);
		// Set on every bind, including null for the create tile, so a recycled icon never carries
		// a stale plan.
		viewHolder.icon_delete_plan.setTag(gridPlan);

		// build the preview thumbnail at the grid item image height
		if (gridPlan != null) {
			// The thumbnail is rebuilt and stored on the plan on every bind, sized to the grid
			// item image height dimension.
			gridPlan.setThumbImage(gridPlan.createThumbImage(getContext().getResources().getDimensionPixelSize(R.dimen.project_grid_item_image_height), true));
		}

		Bitmap thumbImage = (gridPlan != null) ? gridPlan.getThumbImage() : null;

		// For a null entry the preview keeps whatever bitmap the recycled view had, but its
		// container is hidden.
		if (gridPlan != null) {
			viewHolder.img_plan_preview.setImageBitmap(thumbImage);
		}
		return convertView;
	}

	private static class ViewHolder {
		View planDetailsContainer;
		View createPlanContainer;
		ImageView img_plan_preview;
		ImageView icon_delete_plan;
		TextView label_plan_name;
		TextView planModifiedDate;
	}

	@Override
	public void onClick(View v) {
		if (onClickListener != null) {
			onClickListener.onClick(v);
		}
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
