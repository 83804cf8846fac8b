/*
 * Shows notes as grid tiles, each with a name, a modified date, a text or picture preview from the
 * first note element, and icons for an attachment and for audio. Rows are read from
 * projectListPublish, which starts empty and is filled only when ValueFilter publishes, so nothing
 * shows until the filter has run once. A null entry shows the create-plan container instead of the
 * details. Taps on a tile's delete icon reach the View.OnClickListener given to
 * setOnClickListener, and the icon's tag holds that tile's NoteModel.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.lazyloading.ImageLoader;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A note list adapter for the grid view
 * 
 */
public class NotesListAdapter extends ArrayAdapter<NoteModel> implements View.OnClickListener, Filterable {

    /**
     * Shared by all getView calls and reassigned on every bind, so it refers only to the row being
     * bound at that moment.
     */
    ViewHolder holder;

    private View.OnClickListener onClickListener;

    private Context mContext;

    /**
     * The model of the row most recently bound.
     */
    private NoteModel gridPlan;

    /**
     * Unfiltered source list that ValueFilter searches; it is the same list object passed to the
     * constructor.
     */
    private List<NoteModel> noteList = new ArrayList<NoteModel>();

    /**
     * Static, so every adapter instance shares the loader created by the latest constructor call.
     */
    private static ImageLoader imageLoader;

    /**
     * The rows actually shown; getCount, getItem and getItemId read only this list.
     */
    private ArrayList<NoteModel> projectListPublish = new ArrayList<>();
    private ValueFilter valueFilter;
    /**
     * Constructor
     *
     * @param context       Context
     * @param objects       note list
     */
    public NotesListAdapter(Context context, List<NoteModel> objects) {
        // The superclass also receives objects, but count and item lookups are overridden below,
        // so the display goes through projectListPublish.
        super(context, 0, objects);
        mContext = context;
        noteList = objects;
        imageLoader=new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), (R.layout.grid_item_note), null);
            holder = new ViewHolder();
            holder.noteImageLayout = convertView.findViewById(R.id.noteImageLayout);
            holder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            holder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            holder.text_note_preview = (TextView) convertView.findViewById(R.id.text_note_preview);
            holder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            // The adapter itself handles delete clicks and forwards them in onClick.
            holder.icon_delete_plan.setOnClickListener(this);
            holder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
            holder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
            holder.img_note_preview = (ImageView) convertView.findViewById(R.id.img_note_preview);
            holder.img_attached_note = (ImageView) convertView.findViewById(R.id.img_attached_note);
            holder.img_audio_note = (ImageView) convertView.findViewById(R.id.img_audio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // getItem reads the filtered list, so position refers to a filtered row.
        gridPlan = this.getItem(position);
        holder.planDetailsContainer.setVisibility(gridPlan != null ? View.VISIBLE : View.GONE);
        holder.createPlanContainer.setVisibility(gridPlan == null ? View.VISIBLE : View.GONE);

        // A blank name is replaced with the new-note string in the model itself, so the change
        // outlives this row.
        if (gridPlan != null && gridPlan.getName().equals("") && mContext != null) {
            gridPlan.setName(mContext.getResources().getString(R.string.new_note));
        }
        holder.label_plan_name.setText(gridPlan != null ? gridPlan.getName() : null);
        holder.planModifiedDate.setText(gridPlan != null ? JsonUtils.formatDateForPlanList(gridPlan.getModifiedDate()) : null);
        // The delete icon carries its NoteModel so the click handler can tell which note the tap
        // was for.
        holder.icon_delete_plan.setTag(gridPlan);

        if (gridPlan != null) {
            // The attachment icon is hidden only when the attached identifier is the string "0".
            if (gridPlan.getAttachedIdentifier().equals("0")) {
                holder.img_attached_note.setVisibility(View.GONE);
            } else {
                holder.img_attached_note.setVisibility(View.VISIBLE);
            }
        }

        if (gridPlan != null && gridPlan.getNoteElements() != null && gridPlan.getNoteElements().size() > 0)
        {
            // The audio icon reflects only the first note element.
            if (gridPlan.getNoteElements().get(0).getAudioFilePath() != null && !gridPlan.getNoteElements().get(0).getAudioFilePath().isEmpty())
            {
                holder.img_audio_note.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.img_audio_note.setVisibility(View.GONE);
            }
        }

        if (gridPlan != null && gridPlan.getNoteElements() != null && gridPlan.getNoteElements().size() > 0) {
            // When the first element has a picture, the text shrinks to one ellipsized line about
            // 6 ems wide beside the thumbnail. Without a picture it may use up to 7 lines, and the
            // image area is hidden.
            if (gridPlan.getNoteElements().get(0).hasImage()) {

                if (gridPlan.getNoteElements().get(0).getElementText() != null) {
                    holder.text_note_preview.setText(gridPlan.getNoteElements().get(0).getElementText());
                    holder.text_note_preview.setSingleLine();
                    holder.text_note_preview.setEms(6);
                    holder.text_note_preview.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    holder.text_note_preview.setText(null);
                }
                holder.noteImageLayout.setVisibility(View.VISIBLE);
                holder.img_note_preview.setVisibility(View.VISIBLE);
                // The thumbnail is loaded through the shared ImageLoader from the absolute path of
                // the element's image file, passing R.color.white.
                imageLoader.DisplayImage(gridPlan.getNoteElements().get(0).getImageFile().getAbsolutePath(),holder.img_note_preview, R.color.white);

            } else {
                if (gridPlan.getNoteElements().get(0).getElementText() != null) {
                    holder.text_note_preview.setText(gridPlan.getNoteElements().get(0).getElementText());
                    holder.text_note_preview.setMaxLines(7);
                    holder.text_note_preview.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    holder.text_note_preview.setText(null);
                }
                holder.noteImageLayout.setVisibility(View.GONE);
                holder.img_note_preview.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null)
        {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }
    /**
     * @return NoteFilter object
     */
    @Override
    public Filter getFilter() {
        // Created once on first use and reused by every later call.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    /*
    This class is used for performing filter operation
     */
    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<NoteModel> filterList = new ArrayList<>();
                // The loop starts at index 1, so the note at index 0 never appears in a filtered
                // result.
                for (int i = 1; i < noteList.size(); i++) {
                    // Case-insensitive substring match in the default locale, e.g. the constraint
                    // "kit" matches a note named "Kitchen".
                    if (( noteList.get(i).getName().toUpperCase(Locale.getDefault()) )
                            .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                        filterList.add(noteList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // A null or empty constraint publishes the whole source list.
                results.count = noteList.size();
                results.values = noteList;
            }
            return results;
        }

        /**
         * Invoked in the UI thread to publish the filtering results in the user interface.
         */

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            projectListPublish = null;
            // The cast needs the published list to be an ArrayList; for an empty constraint that
            // is the list passed to the constructor.
            projectListPublish = (ArrayList<NoteModel>) results.values;
            notifyDataSetChanged();
        }
    }
    /**
     * @return number of NoteModels
     */
    @Override
    public int getCount() {
        return projectListPublish.size();
    }

    /**
     * @param position  position in the list
     * @return NoteModel at certain position
     */
    @Override
    public NoteModel getItem(int position) {
        return projectListPublish.get(position);
    }

    /**
     * @param position  position in the list
     * @return NoteModel id at certain position
     */
    @Override
    public long getItemId(int position) {
        // Returns the index of the first entry equal to this item, which equals position unless an
        // earlier entry is equal to it.
        return projectListPublish.indexOf(getItem(position));
    }

    /**
     * Class ViewHolder use for declaring the views.
     */
    private static class ViewHolder {
        View createPlanContainer;
        View planDetailsContainer;
        ImageView icon_delete_plan;
        TextView label_plan_name;
        TextView planModifiedDate;
        ImageView img_attached_note;
        ImageView img_audio_note;
        ImageView img_note_preview;
        TextView text_note_preview;
        View noteImageLayout;
    }

}
