/*
 * A title-less, bottom-anchored dialog edits one text value tied to an identifier. onCreateView
 * reads "noteId", "isCalculatorPopup" and "textBox" from the arguments, and after recreation
 * prefers the saved "identifier" and "NoteData". The Enter key or IME Done trims the text and
 * passes it either to CalculatorActivity.onEditSaveChanges with a new group item or to
 * AbstractBaseActivity.onEditSaveNameChanges, then dismisses. The Back key dismisses without
 * saving, and touches outside do not cancel it.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ItemCalculatorGroup;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;

public class EditTextDialogFragment extends DialogFragment implements View.OnClickListener, DialogInterface,
		TextView.OnEditorActionListener, Animation.AnimationListener {

	private Animation animBlink;
	public String mIdentifier;
	private TextView text_quanity;
	/**
	 * Static, so every instance shares the field and it points at the editor of the most recently
	 * created view.
	 */
	public static EditText mEditQuantity;
	boolean isCalculatorPopup = false;

	public static EditTextDialogFragment newInstance(Context context) {

		return new EditTextDialogFragment();

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/*
	 * ** Private methods **
	 */
	private void onClose() {

		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle mStringBundle = getArguments();
		if (mStringBundle != null) {
			mIdentifier = mStringBundle.getString("noteId");
		}
		if (savedInstanceState != null) {
			// A saved identifier overrides the one from the arguments, even when it was saved as
			// null.
			mIdentifier = savedInstanceState.getString("identifier", null);
		}
		
		isCalculatorPopup = mStringBundle.getBoolean("isCalculatorPopup");

		View view = inflater.inflate(R.layout.fragment_edit_note_no_char_limit, container);

		

		mEditQuantity = (EditText) view.findViewById(R.id.txt_edit_note);

		mEditQuantity.requestFocus();
		// Focus goes to the field and the keyboard opens right away, so the user can type without
		// tapping.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		mEditQuantity.setOnEditorActionListener(this);
		mEditQuantity.setText(mStringBundle.getString("textBox").trim());
		mEditQuantity.setSelection(mEditQuantity.getText().length());

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		getDialog().getWindow().setGravity(Gravity.BOTTOM);

		mEditQuantity.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				int textLength = s.length();
				

			}
		});

		if (savedInstanceState != null) {

			// Saved text replaces the argument text set above, and the cursor moves to its end.
			mEditQuantity.setText(savedInstanceState.getString("NoteData", "").trim());
			mEditQuantity.setSelection(mEditQuantity.getText().length());
		}
		return view;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	

		// The group item is built with the localized "group" string on every call, even when the
		// action is not handled.
		ItemCalculatorGroup itemGroup = ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));

		// The hardware Enter key and IME Done run the same save-and-close steps; any other action
		// returns false so the editor handles it.
		if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

			if(isCalculatorPopup){
				
				CalculatorActivity mActivity = (CalculatorActivity) getActivity();
				 mActivity.onEditSaveChanges(mIdentifier, mEditQuantity.getText().toString().trim(),itemGroup);
			}
			else{
				 AbstractBaseActivity mActivity = (AbstractBaseActivity) getActivity();
				 mActivity.onEditSaveNameChanges(mIdentifier, mEditQuantity.getText().toString().trim());
			}
			
			onClose();
			return true;
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			
			if(isCalculatorPopup){
				CalculatorActivity mActivity = (CalculatorActivity) getActivity();
				 mActivity.onEditSaveChanges(mIdentifier, mEditQuantity.getText().toString().trim(),itemGroup);
			}
			else{
				 AbstractBaseActivity mActivity = (AbstractBaseActivity) getActivity();
				 mActivity.onEditSaveNameChanges(mIdentifier, mEditQuantity.getText().toString().trim());
			}
			
			onClose();
			return true;
		}

		return false;
	}

	@Override
	public void cancel() {

	}

	@Override
	public void onDestroyView() {
		// Only a retained dialog saves the current text through CalculatorActivity when its view
		// is torn down, and it clears the dismiss message before the view goes.
		if (getDialog() != null && getRetainInstance()) {

			ItemCalculatorGroup itemGroup = ItemCalculatorGroup.newInstance(getResources().getString(R.string.group));
			CalculatorActivity mActivity = (CalculatorActivity) getActivity();
			
			 mActivity.onEditSaveChanges(mIdentifier, mEditQuantity.getText().toString().trim(),itemGroup);
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Back closes the dialog without calling either save method; other keys return false and
		// pass through.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onClose();
					return true;
				}

				else {
					return false;
				}

			}
		});

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The trimmed text and identifier are stored under the keys onCreateView reads back after
		// recreation.
		outState.putString("NoteData", mEditQuantity.getText().toString().trim());
		outState.putString("identifier", mIdentifier);
	}

}
