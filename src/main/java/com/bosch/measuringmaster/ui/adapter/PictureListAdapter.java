/*
 * Builds grid cells for the PictureModel items held by the ArrayAdapter; a null item shows the
 * create container instead of picture details. For a picture it sets the name, preferring a
 * non-empty thermal name on thermal pictures, a shape count, the formatted modified date and a
 * preview bitmap rendered on every bind. The delete icon is tagged with its item, and its clicks
 * reach this adapter, which forwards them to the listener set through setOnClickListener.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.List;

/**
 * Adapter for images added in plan
 */
public class PictureListAdapter extends ArrayAdapter<PictureModel> implements View.OnClickListener,
		Filterable {
	/**
	 * Overwritten on each getView call, so it only holds the current item while one cell is being
	 * bound.
	 */
	private PictureModel gridPlan;
	private View.OnClickListener onClickListener;
	/**
	 * Passed to createPictureThermoImage to render each preview.
	 */
	private Activity mActivity;

	public PictureListAdapter(Activity activity, List<PictureModel> gridPlans) {
		// The list becomes the ArrayAdapter's data, which supplies getCount and getItem.
		super(activity, 0, gridPlans);
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PictureListAdapter.ViewHolder holder;
		// A new view is inflated only when none is offered; a recycled view is assumed to carry
		// its ViewHolder tag.
		if (convertView == null) {

			convertView = View.inflate(getContext(), R.layout.grid_item_picture, null);
			holder = new PictureListAdapter.ViewHolder();
			holder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
			holder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
			holder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
			holder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
			// Delete clicks come to this adapter's onClick, which relays them to the external
			// listener.
			holder.icon_delete_plan.setOnClickListener(this);
			holder.wallLineCount = (TextView) convertView.findViewById(R.id.wall_line_count);
			holder.thermoCount = (TextView) convertView.findViewById(R.id.thermo_count);
			// Hidden once at inflate time; nothing later in this adapter shows it.
			holder.thermoCount.setVisibility(View.GONE);
			holder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
			holder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
			// This looks up wall_line_count again, so shapesCounter and wallLineCount are the same
			// TextView, and the total written later replaces the earlier count.
			holder.shapesCounter = (TextView) convertView.findViewById(R.id.wall_line_count);
			convertView.setTag(holder);
		} else {
			holder = (PictureListAdapter.ViewHolder) convertView.getTag();
		}

		// A null item switches the cell to the create layout; every step below checks for it.
		gridPlan = getItem(position);
		Bitmap gridPlanFloorBitmap;
		holder.planDetailsContainer.setVisibility((gridPlan != null) ? View.VISIBLE : View.GONE);
		holder.createPlanContainer.setVisibility((gridPlan == null) ? View.VISIBLE : View.GONE);
		// A thermal picture with thermal name "Roof" shows "Roof"; with a null or empty thermal
		// name it falls back to the plain name.
		if (gridPlan != null && gridPlan.isThermalPicture()) {
			holder.label_plan_name.setText((gridPlan.getThermalName()!= null && !gridPlan.getThermalName().isEmpty()) ?  gridPlan.getThermalName() : gridPlan.getName());
		} else {
			holder.label_plan_name.setText((gridPlan != null)
					? gridPlan.getName() : null);
		}
		if(gridPlan != null) {
			// the last available list wins: circle markers, then wall lines, then highlighters
			int count = 0;
			if(gridPlan.getAllHighlighters()!= null) {
				count = gridPlan.getAllHighlighters().size();
			}
			if(gridPlan.getAllWallLines()!= null) {
				count = gridPlan.getAllWallLines().size();
			}
			if(gridPlan.getAllCircleMarkers()!= null) {
				count = gridPlan.getAllCircleMarkers().size();
			}
			// Example: 3 highlighters, 2 wall lines and no circle-marker list give 2.
			holder.wallLineCount.setText(String.valueOf(count));

		} else {
			holder.wallLineCount.setText(String.valueOf(0));
		}
		holder.planModifiedDate.setText((gridPlan != null)
				? JsonUtils.formatDateForPlanList(gridPlan.getModifiedDate()) : null);
		// The tag lets the listener find which picture to delete; it is null on the create cell.
		holder.icon_delete_plan.setTag(gridPlan);
		// Sums all five shape lists, e.g. 2 lines + 1 rect + 0 angles + 3 highlighters + 1 marker
		// = 7; unlike the count above, this expects every one of those lists to be non-null.
		holder.shapesCounter.setText(gridPlan != null ? String.valueOf(gridPlan.getAllWallLines().size() + gridPlan.getAllWallRects().size() + gridPlan.getAllWallAngles().size() + gridPlan.getAllHighlighters().size() + gridPlan.getAllCircleMarkers().size()) : "0");

		if(gridPlan != null) {
			// The preview is rendered anew on every bind and is not cached by this adapter.
			gridPlanFloorBitmap = gridPlan.createPictureThermoImage(mActivity);
		} else {
			gridPlanFloorBitmap = null;
		}

		// For a null item the image view is left unchanged, keeping whatever a recycled view
		// showed before.
		if (gridPlan != null) {
			holder.img_plan_preview.setImageBitmap(gridPlanFloorBitmap);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Forwards only when a listener has been set; the clicked view's tag holds the picture.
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
		TextView label_plan_name;
		View planDetailsContainer;
		View createPlanContainer;
		TextView wallLineCount;
		TextView thermoCount;
		TextView planModifiedDate;
		TextView shapesCounter;
	}

}
