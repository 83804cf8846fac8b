/*
 * Binds a list of NoteElementModel entries to rows holding an editable text field, a picture
 * thumbnail and an audio icon, and writes the user's edits back into the models. The hosting
 * context must implement OnTextChangedListener. Outside NoteActivity and EditNotePictureActivity
 * it must also implement OnAudioChangedListener, and getView calls both. The list given to set is
 * the adapter's only data source, and each row keeps its current TextWatcher in the EditText's tag
 * so a recycled row stops writing into the element it showed before. Taps on the picture or audio
 * icon reach the listener from setOnItemClickListener through each row's ViewHolder.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.ui.activity.EditNotePictureActivity;
import com.bosch.measuringmaster.ui.activity.NoteActivity;

import java.util.List;

/**
 * A custom array adapter used to create a views for a list of {@link NoteElementModel} instances.
 * 
 */
public class NoteAdapter extends ArrayAdapter<NoteElementModel> {

	/**
	 * A resource ID of the item's view layout.
	 */
	private final int resourceId;
	
	/**
	 * A list of {@link NoteElementModel} instances.
	 * 
	 * @see #set(List)
	 */
	private List<NoteElementModel> elements;
	
	/**
	 * A listener for an item click.
	 * 
	 * @see #setOnItemClickListener(android.widget.AdapterView.OnItemClickListener)
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	
	private Context mContext;

	// The callback of text change
	private OnTextChangedListener mCallback;
	private OnAudioChangedListener mAudioCallback;
	
	// the parent view group of current view
	private static AdapterView<?> mParent; 

	/**
	 * A constructor used to create an instance with the specified resource
	 * ID of the layout for views.
	 * 
	 * @param context The context of application.
	 * 
	 * @param resourceId The layout resource ID you are using.
	 */
	public NoteAdapter(Context context, int resourceId) {
		super(context, resourceId);
		this.resourceId = resourceId;
		this.mContext = context;
		// Cast without a check, so a context that does not implement OnTextChangedListener throws
		// ClassCastException here.
		this.mCallback = (OnTextChangedListener) context;
		// Only contexts other than these two activities must also implement
		// OnAudioChangedListener; for these two, mAudioCallback stays null.
		if (!(context instanceof NoteActivity) && !(context instanceof EditNotePictureActivity)) {
			this.mAudioCallback = (OnAudioChangedListener) context;
		}
	}
	
	/**
	 * Replaces the current list of notes with the specified one.
	 * 
	 * @param elements The list of notes to set.
	 */
	public void set(List<NoteElementModel> elements) {
		// Keeps the caller's list object itself, so model edits and clear() act on that same list.
		this.elements = elements;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		// Empties the list given to set in place, which empties the caller's list too; before set
		// has been called nothing happens.
		if (elements != null)
			elements.clear();
	}

	@Override
	public int getCount() {
		if (elements != null)
			return elements.size();
		return 0;
	}

	@Override
	public boolean isEmpty() {
		if (elements != null)
			return elements.isEmpty();
		return true;
	}

	@Override
	public NoteElementModel getItem(int position) {
		if (elements != null)
			return elements.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Stored in a static field, so ViewHolder.onClick reports the most recent parent seen by
		// any NoteAdapter instance.
		mParent = (AdapterView<?>) parent;

		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(getContext(), resourceId, null);
			holder = new ViewHolder(this);
			holder.text = (EditText)convertView.findViewById(R.id.note_edit_text);
			holder.pictureImage = (ImageView)convertView.findViewById(R.id.note_image_view);
			holder.pictureImage.setOnClickListener(holder);
			holder.audioImage = (ImageView)convertView.findViewById(R.id.note_audio_view);
			holder.audioImage.setOnClickListener(holder);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The holder's position is refreshed on every bind because a recycled row still carries
		// the position of the element it showed earlier.
		holder.position = position;
		
		final NoteElementModel element = getItem(position);
		
		// The previous element's watcher must be removed before the text is replaced, or setting
		// this element's text would fire it and overwrite the other element.
		if (holder.text.getTag() instanceof TextWatcher)
			holder.text.removeTextChangedListener((TextWatcher)holder.text.getTag());
		if (TextUtils.isEmpty(element.getElementText()))
		{
				holder.text.setTextKeepState("");
				holder.text.setSelection(holder.text.getText().length());
		}
		else
		{
				holder.text.setTextKeepState(element.getElementText());
				holder.text.setSelection(holder.text.getText().length());
		}
		// Focus follows the model flag that the touch listener sets, so the focused field keeps
		// its focus when rows are rebound.
		if (element.isInFocus()) {
			holder.text.requestFocus();
			holder.text.setSelection(holder.text.length());
		} else {
			holder.text.clearFocus();
		}

		// Returning false lets the EditText handle the touch as usual; on release the touched
		// element becomes the only one marked in focus.
		holder.text.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					setFocusStatusToModel(position);
				}

				return false;
			}
		});

		final TextWatcher textWatcher = new NoteTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				// An empty field clears the stored text. Otherwise, text is committed only once it
				// ends with a space or newline, e.g. typing "ab" stores nothing until "ab " is
				// typed. In NoteActivity and EditNotePictureActivity every change is committed,
				// and the undo text always follows the field.
				if(TextUtils.isEmpty(s)){
					element.setElementText("");
				} else if (String.valueOf(s).endsWith(" ") || String.valueOf(s).endsWith("\n")) {
					element.setElementText(String.valueOf(s));
				}
					String noteUndoText = (TextUtils.isEmpty(s)) ? "" : String.valueOf(s);
					element.setNoteUndoText(noteUndoText);
					if ((mContext instanceof NoteActivity) || (mContext instanceof EditNotePictureActivity)){
						element.setElementText(String.valueOf(s));
					}

				if (mCallback != null) {
					mCallback.onNoteTextChanged();
				}
			}
		};
		holder.text.addTextChangedListener(textWatcher);
		// The tag holds this watcher so the next bind of this row can remove it.
		holder.text.setTag(textWatcher);

		if (element.hasImage()) {
			holder.pictureImage.setVisibility(View.VISIBLE);
			element.displayImage(holder.pictureImage);
		} else
			holder.pictureImage.setVisibility(View.GONE);
		// The audio callback runs on every bind, whether or not the audio changed.
		if (mAudioCallback != null) {
        	mAudioCallback.onNoteAudioChanged();
        }
		// The audio icon shows only for a non-null, non-empty audio file path.
		if (element.getAudioFilePath() != null && !element.getAudioFilePath().isEmpty()) {
			holder.audioImage.setVisibility(View.VISIBLE);
		} else {
			holder.audioImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	private void setFocusStatusToModel(final int position) {
		// Clears focus on every element first, so at most one element is in focus afterwards.
		for (NoteElementModel element : elements) {
			element.setInFocus(false);
		}
		elements.get(position).setInFocus(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * A no-op {@link TextWatcher} base to override only the needed callbacks.
	 */
	public class NoteTextWatcher implements TextWatcher {
		@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override public void afterTextChanged(Editable editable) {}
	}

	private static class ViewHolder implements View.OnClickListener {

		private final NoteAdapter adapter;

		private int position;
		
		public EditText text;
		public ImageView pictureImage;
		public ImageView audioImage;

		public ViewHolder(NoteAdapter adapter){
			this.adapter = adapter;
		}
		
		@Override
		public void onClick(View v) {
			// Reports the clicked image view and its id, along with the row position set at the
			// last bind.
			if (adapter.onItemClickListener != null) {
				System.out.println("Position:"+position);
				adapter.onItemClickListener.onItemClick(
						NoteAdapter.mParent,
						v,
						position,
						v.getId()
				);
			}
		}
	}

	public interface OnTextChangedListener {
		void onNoteTextChanged();
	}

	public interface OnAudioChangedListener {
		void onNoteAudioChanged();
	}

}
