/*
 * Lists contacts with an alphabetic section header wherever a name's first letter differs from the
 * row before. contactInfos is the displayed list and is the very list passed in, so filter clears
 * and refills the caller's list too. arraylist is a copy made at construction and is the source
 * that every filter reads from. Each getView call inflates a fresh row, builds its header through
 * setSection and tags the row with its Contacts object.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends BaseAdapter {
    public List<Contacts> contactInfos;
    ViewHolder viewHolder;
    static class ViewHolder {
        ImageView imageView;
        TextView title;
        TextView phone;
        CheckBox check;
    }
    Context context;
    /**
     * Holds all contacts as they were at construction; filtering never changes it.
     */
    private ArrayList<Contacts> arraylist;

    public ContactListAdapter(List<Contacts> contactInfos, Context context) {
        this.contactInfos = contactInfos;
        this.context = context;
        this.arraylist = new ArrayList<Contacts>();
        this.arraylist.addAll(contactInfos);
    }

    @Override
    public int getCount() {
        return contactInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return contactInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a new row is inflated on each call, so headers added by
        // setSection never stack on a reused section layout.
        convertView = inflater.inflate(R.layout.contact_list_item, null);

        LinearLayout section = (LinearLayout) convertView.findViewById(R.id.section);

        TextView textViewContactName = (TextView) convertView.findViewById(R.id.contactName);
        textViewContactName.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/boschsans_regular.ttf"));

        TextView sectionTextView = (TextView) convertView
                .findViewById(R.id.sectionTextView);
        sectionTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/boschsans_regular.ttf"));

        // The name is trimmed only when it is not blank. Null, blank or missing entries give null,
        // and the row gets no header letter.
        String name = (contactInfos == null || contactInfos.isEmpty() ? null : contactInfos.get(position) == null ? null : contactInfos.get(position).getName() == null
                ? null : contactInfos.get(position).getName().trim().length() > 0 ? contactInfos.get(position).getName().trim() : null);
        char currentChar = name != null ? name.toUpperCase().charAt(0) : '\0';
        // For example, the names Anna, Alex and Ben give header "A" on row 0, no header on row 1
        // and header "B" on row 2.
        if (position == 0) {
            setSection(section, name);
        } else {
            // previousName stays null when the earlier name is null or blank, and then the section
            // is left as inflated.
            String previousName = null;
            if(contactInfos !=null
                    && !contactInfos.isEmpty()
                    && contactInfos.get(position) !=null
                    && contactInfos.get(position-1).getName()!=null
                    && contactInfos.get(position-1).getName().trim().length()>0){
                previousName= contactInfos.get(position - 1).getName().toString();
            }

            if (previousName != null && previousName.length() > 0) {
                // A null current name gives '\0', which differs from any letter, so such a row
                // gets a header with empty text.
                char previousChar = previousName.trim() != null ? previousName.trim().toUpperCase().charAt(0) : '\0';
                if (currentChar != previousChar) {
                    setSection(section, name);
                } else {
                    sectionTextView.setVisibility(View.GONE);
                    section.setVisibility(View.GONE);
                }
            }
        }
        viewHolder = new ViewHolder();

        viewHolder.title = (TextView) convertView
                .findViewById(R.id.contactName);



        final Contacts contactInfo = contactInfos.get(position);

        // The title shows the untrimmed name, while the header letter comes from the trimmed one.
        viewHolder.title.setText(contactInfo.getName());

        // The tag is the contact itself, so click handlers can read it from the row.
        convertView.setTag(contactInfo);

        return convertView;
    }
    /**
     * Adds a new TextView holding the label's first letter in upper case, or empty text for a null
     * label, and sets a fixed background color on the header.
     */
    private void setSection(LinearLayout header, String label) {
        TextView text = new TextView(context);
        header.setBackgroundColor(0xfff2f2f2);
        text.setText(label != null ? label.substring(0, 1)
                .toUpperCase() : "");
        text.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text);

    }

    // Filters the contacts by name
    public void filter(String charText) {
        // The query and the names are both lowercased in the default locale, so matching ignores
        // case: "an" matches both Anna and Joanne.
        charText = charText.toLowerCase(Locale.getDefault());
        contactInfos.clear();
        // An empty query restores every contact from the snapshot.
        if (charText.length() == 0) {
            contactInfos.addAll(arraylist);
        } else {
            for (Contacts wp : arraylist) {
                // Contacts with a null name are skipped.
                if (wp.getName() != null && wp.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    contactInfos.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }
}
