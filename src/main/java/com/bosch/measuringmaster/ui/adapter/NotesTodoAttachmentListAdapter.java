package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ToDoAttachModel;

import java.util.List;

public class NotesTodoAttachmentListAdapter extends BaseAdapter {

    Context context;
    public List<ToDoAttachModel> pictureList;
    ViewHolder holder;

    /**
     * Public Constructor
     * It initialises List and context
     * @param pictureList   list of ToDoAttachModel
     * @param context       context
     */
    public NotesTodoAttachmentListAdapter(List<ToDoAttachModel> pictureList, Context context) {
        super();
        this.pictureList = pictureList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pictureList.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself as the item, not the model.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call, and convertView is never reused.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = layoutInflater.inflate(R.layout.todo_attach_list_item, null);

        TextView txt_attachment=(TextView)convertView.findViewById(R.id.text_name);

        // The typeface is read from the assets again for each row.
        Typeface typeface= Typeface.createFromAsset(context.getAssets(), "fonts/boschsans_regular.ttf");
        txt_attachment.setTypeface(typeface);

        holder = new ViewHolder();

        holder.pictureName = (TextView) convertView.findViewById(R.id.text_name);

        ToDoAttachModel pictures = pictureList.get(position);

        holder.pictureName.setText(pictures.getName());
        convertView.setTag(pictures);

        return convertView;
    }

    static public class ViewHolder {
        public TextView pictureName;
    }

}
