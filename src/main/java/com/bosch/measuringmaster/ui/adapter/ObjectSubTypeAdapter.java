/*
 * Supplies the grid cells for the subtypes an ObjectModel can take. setObjectModel fills the
 * adapter's own list from the model's object type, and getView inflates or reuses a cell, shows
 * the icon the model gives for that subtype and marks the cell activated when it matches the
 * selected subtype. Each cell's ViewHolder also acts as its click listener and forwards clicks,
 * with the position it was last bound to, to the listener given to setOnItemClickListener. Cells
 * only have items after setObjectModel has run, since getView reads the stored model.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectSubType;
import com.bosch.measuringmaster.model.ObjectModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectSubTypeAdapter extends ArrayAdapter<ObjectSubType> {

	/**
	 * Backing list for getCount and getItem, which are overridden to read it instead of the
	 * ArrayAdapter's own storage; setObjectModel replaces its contents wholesale.
	 */
	private final List<ObjectSubType> types = new ArrayList<>();
	private ObjectSubType selectedSubtype;
	private AdapterView.OnItemClickListener onItemClickListener;
	private ObjectModel obj;

	public ObjectSubTypeAdapter(Context context) {
		super(context, 0);
	}

	/**
	 * Door and Window get seven subtypes in grid order: three upper ones, three lower ones, then
	 * Breakthrough; any other object type gets none, which leaves the grid empty.
	 */
	private ObjectSubType[] getSubTypes(ObjectModel obj) {
		switch (obj.getObjectType()) {
			case Door:
			case Window:
				return new ObjectSubType[] { ObjectSubType.LeftUp, ObjectSubType.WingUp, ObjectSubType.RightUp, ObjectSubType.LeftDown, ObjectSubType.WingDown,
						ObjectSubType.RightDown, ObjectSubType.Breakthrough };
			default:
				return new ObjectSubType[] {};
		}
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public ObjectSubType getItem(int position) {
		// An empty list yields null, which getView then skips; a non-empty list still needs
		// position to be in range.
		if (getCount() > 0)
			return types.get(position);
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view is reused only if it carries a holder tag; otherwise a new cell is inflated, and
		// its click listener is attached once for the life of that view.
		if (convertView != null && convertView.getTag() != null)
			holder = (ViewHolder) convertView.getTag();
		else {
			convertView = View.inflate(getContext(), R.layout.grid_item_object_subtype, null);
			holder = new ViewHolder(this);
			holder.icon = (ImageView) convertView.findViewById(R.id.object_subtype_icon);
			convertView.setOnClickListener(holder);
			convertView.setTag(holder);
		}
		// Refreshed on every bind because a recycled view can move to another position, and the
		// holder's click handler reports this value.
		holder.position = position;

		ObjectSubType subType = getItem(position);
		if (subType != null) {
			int iconId = obj.getImageForObjectSubType(subType);
			holder.icon.setImageResource(iconId);
			// Enum constants are singletons, so comparing by identity is enough to pick the
			// activated (selected) cell.
			convertView.setActivated(subType == selectedSubtype);
		}
		return convertView;
	}

	public void setObjectModel(ObjectModel obj) {
		// Passing the same model instance again skips rebuilding the list and the redraw.
		if (obj != this.obj) {
			this.obj = obj;
			// Arrays.asList gives a fixed-size view of the array, so its elements are copied into
			// the mutable field list rather than stored directly.
			List<ObjectSubType> types = Arrays.asList(getSubTypes(obj));
			this.types.clear();
			this.types.addAll(types);
			notifyDataSetChanged();
		}
	}

	public void setSelectedSubtype(ObjectSubType selectedSubtype) {
		// Redraws only when the selection actually changes, so every visible cell updates its
		// activated state.
		if (selectedSubtype != this.selectedSubtype) {
			this.selectedSubtype = selectedSubtype;
			notifyDataSetChanged();
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Holds the icon view and the last bound position, and doubles as the cell's click listener so
	 * a click can report which subtype was tapped.
	 */
	private static class ViewHolder implements View.OnClickListener {

		private final ObjectSubTypeAdapter adapter;
		public ImageView icon;
		public int position;

		public ViewHolder(ObjectSubTypeAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			// The listener receives a null AdapterView and the clicked view's id as the item id,
			// so it should rely on the position argument.
			if (adapter.onItemClickListener != null)
				adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
		}
	}
}
