/*
 * Binds ProjectModel entries into grid tiles that show the name, modified date, plan, wall and
 * picture counts and a preview image; a null entry shows a create-project tile instead. getView
 * reads rows from projectListPublish, and only the filter's publishResults fills that list, so
 * getFilter().filter(...) must run before any rows appear. Clicks on the create tile and the add
 * button are forwarded to the listener given by setOnClickListener. The delete icon calls the
 * context, which must implement DeleteListener. setSelectedItem marks the matching tile as
 * activated.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.lazyloading.ImageLoader;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProjectListAdapter extends ArrayAdapter<ProjectModel> implements OnClickListener, Filterable {


    /**
     * Rows actually displayed; it starts empty and each published filter result replaces it
     * wholesale, so getCount is 0 until a filter has run.
     */
    private ArrayList<ProjectModel> projectListPublish = new ArrayList<>();
    private Context mContext;
    /**
     * Static, so every instance shares one loader, and each new adapter replaces the loader used
     * by any other.
     */
    private static ImageLoader imageLoader;
    /**
     * Full unfiltered source list; filtering reads from it, and an empty constraint publishes this
     * same list object.
     */
    private List<ProjectModel> projectList;
    private ValueFilter valueFilter;
    private OnClickListener onClickListener;
    /**
     * Item bound by the most recent getView call; every bind overwrites it.
     */
    private ProjectModel gridItem;
    private ProjectModel selectedItem;
    private DeleteListener deleteCallback;

    public ProjectListAdapter(Context context, List<ProjectModel> projectList) {
        super(context, 0, projectList);
        mContext = context;
        this.projectList = projectList;
        imageLoader = new ImageLoader(context);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (null == convertView) {
            // The cast happens only when a new view is inflated, outside the try, so a context
            // that does not implement DeleteListener throws ClassCastException on the first tile.
            deleteCallback = (DeleteListener) mContext;
            convertView = View.inflate(getContext(), R.layout.grid_item_project, null);
            viewHolder = new ViewHolder();
            // Both typefaces are loaded from assets for each newly inflated tile, not for recycled
            // ones.
            Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/boschsans_medium.ttf");
            Typeface myTypeFaceNew = Typeface.createFromAsset(getContext().getAssets(), "fonts/boschsans_regular.ttf");

            viewHolder.projectImage = (ImageView) convertView.findViewById(R.id.img_project_preview);
            viewHolder.noProjectImage = (ImageView) convertView.findViewById(R.id.ic_no_project_picture);

            viewHolder.addProject = (ImageView) convertView.findViewById(R.id.imgBtnCreateNewProject2);
            viewHolder.addProject.setOnClickListener(this);
            viewHolder.projectName = (TextView) convertView.findViewById(R.id.label_project_name);
            viewHolder.projectName.setTypeface(myTypeFace);

            viewHolder.projectDetailsContainer = convertView.findViewById(R.id.relativeLayoutProjectDetailsContainer);
            viewHolder.createProjectContainer = convertView.findViewById(R.id.relativeLayoutCreateProjectContainer);
            viewHolder.createProjectContainer.setOnClickListener(this);
            viewHolder.projectCreatedDate = (TextView) convertView.findViewById(R.id.label_project_modified_date);
            viewHolder.projectCreatedDate.setTypeface(myTypeFaceNew);
            viewHolder.projectPlanCount = (TextView) convertView.findViewById(R.id.txt_project_plan);
            viewHolder.projectWallCount = (TextView) convertView.findViewById(R.id.txt_project_walls);
            viewHolder.projectPicturesCount = (TextView) convertView.findViewById(R.id.txt_project_pictures);
            viewHolder.projectThermoMeasurementCount = (TextView) convertView.findViewById(R.id.txt_project_thermos);
            viewHolder.projectPlanCount.setTypeface(myTypeFaceNew);
            viewHolder.projectWallCount.setTypeface(myTypeFaceNew);
            viewHolder.projectPicturesCount.setTypeface(myTypeFaceNew);
            viewHolder.projectThermoMeasurementCount.setTypeface(myTypeFaceNew);
            viewHolder.icon_delete_project = (TextView) convertView.findViewById(R.id.icon_delete_project);
            viewHolder.icon_delete_project.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the project from the icon's tag, which is reset on every bind, so a
                    // recycled tile deletes the project it currently shows.
                    deleteCallback.callDelete((ProjectModel) v.getTag());
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            gridItem = getItem(position);
            // A null item is the placeholder for the create-project tile: its details are hidden
            // and the create container is shown.
            viewHolder.projectDetailsContainer.setVisibility((gridItem != null) ? View.VISIBLE : View.GONE);
            viewHolder.createProjectContainer.setVisibility((gridItem != null) ? View.GONE : View.VISIBLE);

            // The thermo count view is hidden for every tile, although its text is still set
            // below.
            viewHolder.projectThermoMeasurementCount.setVisibility(View.GONE);
            if (null != gridItem) {
                viewHolder.icon_delete_project.setTag(this.gridItem);
                viewHolder.projectName.setText(gridItem.getName());
                viewHolder.projectPlanCount.setText(String.valueOf(gridItem.getPlanCount().size()));
                viewHolder.projectWallCount.setText(String.valueOf(gridItem.getWallIdentifiers().size()));
                // Thermal pictures are counted among the picture identifiers, so they are
                // subtracted here and added to the thermo count instead; e.g. 5 pictures of which
                // 2 are thermal show 3 here, and with 1 thermo id the thermo count is 3.
                viewHolder.projectPicturesCount.setText(String.valueOf(gridItem.getPictureIdentifiers().size() - gridItem.getThermalIdentifiers().size()));
                viewHolder.projectThermoMeasurementCount.setText(String.valueOf(gridItem.getThermoIdentifiers().size() + gridItem.getThermalIdentifiers().size()));

                // A missing modified date falls back to the current time, so such tiles show the
                // moment of binding.
                Date date = (gridItem.getModifiedDate() == null) ? new Date() : gridItem.getModifiedDate();
                String formattedDate = String.valueOf(JsonUtils.formatTimestamp(date));
                viewHolder.projectCreatedDate.setText(formattedDate);

                // Only the placeholder colour passed to the loader differs between tablet and
                // phone.
                if (DeviceUtils.isTablet(mContext)) {
                    imageLoader.DisplayImage(gridItem.getPathToPicture(), viewHolder.projectImage, R.color.white);
                } else {
                    imageLoader.DisplayImage(gridItem.getPathToPicture(), viewHolder.projectImage, R.color.no_project_picture_background);
                }
                // The no-picture overlay depends only on whether a path exists, not on whether the
                // image loads.
                if (gridItem.getPathToPicture() == null) {
                    viewHolder.noProjectImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.noProjectImage.setVisibility(View.GONE);
                }
            }
            // Compares references, so only the identical object is activated; with no selection,
            // the null create tile is the one activated.
            convertView.setActivated(selectedItem == gridItem);
        } catch (Exception e) {
            Log.e("ProjectListAdapter ", " Exception ", e);
        }

        return convertView;
    }

    public void setSelectedItem(ProjectModel selection) {
        selectedItem = selection;
        // Redraws so that getView recomputes the activated state for every visible tile.
        ProjectListAdapter.this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(OnClickListener clickListener) {
        onClickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }

        return valueFilter;
    }

    @Override
    public int getCount() {
        return projectListPublish.size();
    }

    @Override
    public ProjectModel getItem(int position) {
        return projectListPublish.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index holding an equal item, so duplicates share an id; e.g. the same
        // project at 0 and 3 gives id 0 for both.
        return projectListPublish.indexOf(getItem(position));
    }

    private static class ViewHolder {
        View projectDetailsContainer;
        View createProjectContainer;
        ImageView projectImage;
        ImageView noProjectImage;
        ImageView addProject;
        TextView projectName;
        TextView projectPlanCount;
        TextView projectWallCount;
        TextView projectPicturesCount;
        TextView projectCreatedDate;
        TextView projectThermoMeasurementCount;
        TextView icon_delete_project;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ProjectModel> filterList = new ArrayList<>();
                // Matching starts at index 1, so the first source entry never appears in a
                // filtered result, while an empty constraint keeps it.
                for (int i = 1; i < projectList.size(); i++) {
                    // Case-insensitive substring match that upper-cases both sides in the default
                    // locale; e.g. "kit" matches "Kitchen".
                    if (projectList.get(i).getName().toUpperCase(Locale.getDefault())
                            .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                        filterList.add(projectList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = projectList.size();
                results.values = projectList;
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            projectListPublish = null;
            // The cast needs the constructor's list to be an ArrayList, since an empty constraint
            // publishes that list directly.
            projectListPublish = (ArrayList<ProjectModel>) results.values;
            notifyDataSetChanged();
        }

    }

    public interface DeleteListener {
        public void callDelete(ProjectModel pr);
    }
}
