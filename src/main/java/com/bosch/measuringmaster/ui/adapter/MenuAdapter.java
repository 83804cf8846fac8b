package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.MenuBuilder;

/**
 * A custom adapter implemented to provide a list of options built from a menu resource.
 * The first option in the list is treated as a virtual landing option.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

	/**
	 * A List of options for a particular task.
	 */
	private final Menu mOptions;

	/**
	 * A constructor used to create an instance of this adapter class with the 
	 * menu resource containing options.
	 * 
	 * @param context The application's context.
	 * 
	 * @param menuResId The menu XML resource file ID.
	 */
	public MenuAdapter(Context context, int menuResId) {
		// Passes 0 as the layout because this adapter inflates its own rows. The base adapter's
		// own list stays empty, so all counts and items come from mOptions.
		super(context, 0);
		mOptions = getOptions(menuResId);
	}

	/**
	 * Get the options associated with the specified XML resource ID.
	 * 
	 * @param menuResId The menu XML resource file ID.
	 * 
	 * @return The menu (options) represented with the XML resource file ID.
	 */
	private Menu getOptions(int menuResId) {
		return MenuBuilder.create(getContext(), menuResId);
	}

	@Override
	public boolean isEmpty() {
		// The first option is the virtual landing option, so a menu holding only that one counts
		// as empty: size 1 is empty, size 2 is not.
		return mOptions.size() <= 1;
	}

	@Override
	public int getCount() {
		// The count includes the virtual first option, so it is one more than the number of real
		// options.
		return mOptions.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mOptions.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mOptions.getItem(position).getItemId();
	}

	@Override
	public boolean isEnabled(int position) {
		return mOptions.getItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.row_option, null);
		}
		return convertView;
	}
	
	private View getVirtualDropDownView(View convertView) {
		// The tag tells row kinds apart: a null tag marks a virtual row and a ViewHolder tag marks
		// a real row. A recycled real row is replaced, not reused.
		if (convertView == null || convertView.getTag() != null) {
			convertView = View.inflate(getContext(), R.layout.row_option_dropdown_virtual, null);
			convertView.setTag(null);
		}
		return convertView;
	}
	
	private View getDropDownView(int position, View convertView) {
		ViewHolder holder;
		// A recycled view is reused only when its tag holds a ViewHolder. A virtual row's null tag
		// forces a fresh inflate.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			convertView = View.inflate(getContext(), R.layout.row_option_dropdown, null);
			holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.row_option_text);
			convertView.setTag(holder);
		}
		MenuItem item = getItem(position);
		// The row and its text copy the item's enabled state, so disabled options also look
		// disabled.
		convertView.setEnabled(item.isEnabled());
		holder.text.setEnabled(item.isEnabled());
		holder.text.setText(item.getTitle());
		return convertView;
	}

	/** {@inheritDoc}
	 * 
	 * This implementation takes in mind that the first option in the list is virtual.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Position 0 is the virtual landing option and gets its own layout.
		if (position == 0) {
			return getVirtualDropDownView(convertView);
		}
		return getDropDownView(position, convertView);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 0 is the virtual first row and type 1 is every other row.
		if (position == 0) {
			return 0;
		}
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	private static class ViewHolder {
		private TextView text;
	}

	/**
	 * A listener for an option selection.
	 */
	public interface OnOptionSelectedListener {
		/**
		 * A callback to be called when an option is selected.
		 * 
		 * @param option An option selected.
		 */
		void onOptionSelected(MenuItem option);
	}

}
