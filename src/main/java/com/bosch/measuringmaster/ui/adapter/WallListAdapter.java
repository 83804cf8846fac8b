/*
 * Binds WallModel entries to grid cells. A null entry shows a "create wall" row instead of wall
 * details. Each cell's delete icon sends its clicks through this adapter to one outside listener,
 * and the icon's tag holds the clicked wall.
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
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.List;

public class WallListAdapter extends ArrayAdapter<WallModel> implements OnClickListener, Filterable {
  private OnClickListener onClickListener;
  /**
   * Holds only the item bound by the latest getView call, so it does not identify any one cell
   * afterwards.
   */
  private WallModel gridWall;

  public WallListAdapter(Context context, List<WallModel> plans) {
    // Resource id 0 is never inflated, because getView builds every cell from grid_item_wall
    // itself.
    super(context, 0, plans);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ViewHolder holder;
    // A recycled view already carries its ViewHolder as its tag, so the view lookups and the
    // listener wiring run once per inflated view.
    if (view == null) {
      view = View.inflate(getContext(), R.layout.grid_item_wall, null);
      holder = new ViewHolder();
      holder.wallDetailsContainer = view.findViewById(R.id.detailsPreviewRow);
      holder.createWallContainer = view.findViewById(R.id.detailsCreationRow);
      holder.img_wall_preview = (ImageView) view.findViewById(R.id.img_plan_preview);
      holder.icon_delete_wall = (ImageView) view.findViewById(R.id.icon_delete_plan);
      holder.icon_delete_wall.setOnClickListener(this);
      holder.label_wall_name = (TextView) view.findViewById(R.id.label_plan_name);
      holder.wallModifiedDate = (TextView) view.findViewById(R.id.modified_plan_date);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    gridWall = getItem(position);
    // A null item shows the creation row and hides the details row, and a non-null item does the
    // opposite.
    holder.createWallContainer.setVisibility(gridWall == null ? View.VISIBLE : View.GONE);
    holder.wallDetailsContainer.setVisibility(gridWall == null ? View.GONE : View.VISIBLE);

    holder.label_wall_name.setText(gridWall != null ? gridWall.getName() : null);
    holder.wallModifiedDate.setText(gridWall != null ? JsonUtils.formatDateForPlanList(gridWall.getModifiedDate()) : null);

    // The tag is reset on every bind, so a recycled icon reports the wall now at its position, or
    // null for the creation cell.
    holder.icon_delete_wall.setTag(gridWall);

    Bitmap imgBtmp = gridWall != null ? gridWall.getThumbImage() : null;

    if (gridWall != null) {
      holder.img_wall_preview.setImageBitmap(imgBtmp);
    }
    return view;
  }

  @Override
  public void onClick(View view) {
    // Clicks are dropped until setOnClickListener has been called.
    if (onClickListener != null) {
      onClickListener.onClick(view);
    }
  }

  public void setOnClickListener(OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }

  private static class ViewHolder {
    ImageView img_wall_preview;
    ImageView icon_delete_wall;
    TextView label_wall_name;
    TextView wallModifiedDate;
    View wallDetailsContainer;
    View createWallContainer;
  }
}
