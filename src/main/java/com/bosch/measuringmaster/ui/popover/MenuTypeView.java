/*
 * Lets the user pick a subtype for the selected object from a grid backed by ObjectSubTypeAdapter.
 * The subtype first highlighted is the one the object reports for the wall side fixed at
 * construction. A tap writes the chosen subtype to the object and moves the highlight to it.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectSubType;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.ui.adapter.ObjectSubTypeAdapter;

/**
 * The popover menu allowing you to select the subtype of the selected object.
 * 
 */

public class MenuTypeView extends MenuItemView implements AdapterView.OnItemClickListener {

    /**
     * Fixed for the view's lifetime; it decides which side's subtype is highlighted when an object
     * is selected.
     */
    private final WallSideModel wallSideModel;
    private ObjectSubTypeAdapter subtypeAdapter;
    private GridView subtypeGrid;

    public MenuTypeView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.type));
        this.wallSideModel = wallSideModel;
    }


    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_object_subtype, this);
        subtypeAdapter = new ObjectSubTypeAdapter(getContext());
        subtypeAdapter.setOnItemClickListener(this);
        subtypeGrid = (GridView) findViewById(R.id.object_subtype_grid);
        // The adapter routes item clicks to this view, so taps on the grid reach onItemClick.
        subtypeGrid.setAdapter(subtypeAdapter);
        endEditing();
    }

    @Override
    public void setSelectedObject(ObjectModel object) {
        super.setSelectedObject(object);
        // object must not be null, and subtypeAdapter must already exist, so onCreate has to run
        // before this method.
        ObjectSubType objectSubType = object.getObjectSubTypeForWallSide(wallSideModel.getWallSide());
        subtypeAdapter.setObjectModel(object);
        subtypeAdapter.setSelectedSubtype(objectSubType);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long idx) {

        ObjectSubType item = subtypeAdapter.getItem(position);
        // Taps are ignored when no object is selected or the adapter returns no item.
        if (getSelectedObject() != null && item != null) {
            getSelectedObject().setObjectSubType(item);
            subtypeAdapter.setSelectedSubtype(item);
        }
    }
}
