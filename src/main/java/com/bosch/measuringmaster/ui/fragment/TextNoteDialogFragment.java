/*
 * Shows a title-less, bottom-anchored dialog where the user types a short note for one of several
 * host screens, then hands the result to that screen. The note id, the placeholder id for a new
 * note and a host key are read from the arguments, or from saved state after recreation. A counter
 * shows how many of 30 characters remain and blinks red when the text reaches 30. Enter or Done
 * commits the note through the host chosen by the key. Back discards an unsaved placeholder. Both
 * paths end in onClose, which notifies the host before dismissing.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;

/**
 * Every host call casts getActivity() to the type chosen by activityName, so the fragment must be
 * shown from the activity that matches the key it was given.
 */
public class TextNoteDialogFragment extends DialogFragment implements OnClickListener, DialogInterface,
		OnEditorActionListener, AnimationListener {

	protected View mContent;
	/**
	 * A null or blank mIdentifier means a new note; mEmptyIdentifier then names the placeholder
	 * passed to onCreateNote or onDeleteEmptyNote.
	 */
	public String mIdentifier, mEmptyIdentifier;
	/**
	 * The context is ignored and no arguments are set; the caller supplies "noteId",
	 * "mEmptyIdentifier", "ACTIVITY_NAME" and an optional "textBox" through setArguments.
	 */
	public static TextNoteDialogFragment newInstance(Context context) {
		return new TextNoteDialogFragment();
	}
	private EditText mEditNoteET;
	private TextView mTxt_note_lenTV;
	/**
	 * Host key: PLAN_ACTIVITY and QUICKSKETCH_ACTIVITY both go to PlanActivity; PICTURE_ACTIVITY,
	 * THERMO_ACTIVITY and WALLVIEW_ACTIVITY go to their own activities. An unknown key only closes
	 * the dialog.
	 */
	private String activityName;

	private Animation animBlink;

	/**
	 * This fragment is the animation's listener, so onAnimationEnd turns the counter grey again
	 * after one blink run. Each call loads a new Animation.
	 */
	protected void animateNoteLength() {
		mTxt_note_lenTV.setTextColor(Color.RED);
		animBlink = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_anim);
		animBlink.setAnimationListener(this);
		mTxt_note_lenTV.startAnimation(animBlink);
	}

	public void onAnimationEnd(Animation animation) {

		mTxt_note_lenTV.setTextColor(ResourcesCompat.getColor(getResources(),
				R.color.bosch_dark_grey, null));
	}
	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void cancel() {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}

	/**
	 * The host is told before dismiss() so it can update its state while the dialog still exists.
	 */
	private void onClose() {
		if (activityName.equals("PLAN_ACTIVITY")) {
			((PlanActivity) getActivity()).onTexNoteDialogDismiss();
		} else if(activityName.equals("PICTURE_ACTIVITY")){
			((PictureActivity) getActivity()).onTexNoteDialogDismiss();
		}else if(activityName.equals("THERMO_ACTIVITY")){
			((ThermoActivity) getActivity()).onTexNoteDialogDismiss();
		}else if(activityName.equals("QUICKSKETCH_ACTIVITY")){
			((PlanActivity) getActivity()).onTexNoteDialogDismiss();
		}else if(activityName.equals("WALLVIEW_ACTIVITY")){
			((WallViewActivity) getActivity()).onTexNoteDialogDismiss();
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read first and saved state then overrides them, so after recreation the
		// saved values win.
		Bundle args = getArguments();
		if (args != null) {

			mIdentifier = args.getString("noteId");
			mEmptyIdentifier = args.getString("mEmptyIdentifier");
			activityName = args.getString("ACTIVITY_NAME");
		}
		if (savedInstanceState != null) {
			mIdentifier = savedInstanceState.getString("identifier", null);
			mEmptyIdentifier = savedInstanceState.getString("emptyIdentifier", null);
			activityName = savedInstanceState.getString("ACT_NAME", null);
		}

		View root = inflater.inflate(R.layout.fragment_edit_note, container);
		mEditNoteET = (EditText) root.findViewById(R.id.txt_edit_note);
		mEditNoteET.requestFocus();
		// Focus is requested on the field first, so the visible soft-input mode opens the keyboard
		// on it immediately.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mTxt_note_lenTV = (TextView) root.findViewById(R.id.txt_note_len);
		mEditNoteET.setOnEditorActionListener(this);
		// Only an existing note is prefilled. For example, textBox "  Door  " is trimmed to
		// "Door", the cursor goes to the end and the counter shows 30 - 4 = 26.
		if (mIdentifier != null && !mIdentifier.trim().equals("")) {
			if (args.getString("textBox") != null) {
				mEditNoteET.setText(args.getString("textBox").trim());
				mEditNoteET.setSelection(mEditNoteET.getText().length());
				mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.getText().length()));

				if(mEditNoteET.getText().length()==30){
					animateNoteLength();
				}
			}
		}

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		// The counter is set even for a new note, so an empty field shows 30.
		if (mEditNoteET != null) {
			mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.length()));
		}

		// The watcher is attached after the prefill, so the prefill does not fire it. The
		// saved-text restore below does fire it and recomputes the counter and blink.
		mEditNoteET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				s.length();
				mTxt_note_lenTV.setText(String.valueOf(30 - mEditNoteET.length()));

				// A length of exactly 30 blinks; any other length stops the blink and resets the
				// color, for example after deleting back to 29.
				if(s.length()==30){
					animateNoteLength();
				}else{
					stopAnimation();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// At 30 characters this also starts the blink, just before afterTextChanged starts
				// it again for the same edit.
				if (s.length() == 30) {
					animateNoteLength();
				}
			}
		});

		// Saved text is restored after the watcher is attached, so the counter matches the
		// restored length.
		if(savedInstanceState !=null){
			mEditNoteET.setText(savedInstanceState.getString("NoteData","").trim());
			mEditNoteET.setSelection(mEditNoteET.getText().length());
		}

		return root;
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A key event carrying Enter, or the IME Done action, commits the note. Returning false
		// for other actions leaves them to the default handling.
		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
			// Each host branch follows the same rule. An existing note with non-blank text is
			// edited with the trimmed text, and one with blank text is deleted. A new note with
			// non-blank text is created under mEmptyIdentifier; for example, text " Hi " with
			// mIdentifier null calls onCreateNote(mEmptyIdentifier, "Hi"). A new note with blank
			// text calls nothing.
			if (activityName.equals("PLAN_ACTIVITY")) {
				if (mIdentifier != null && !mIdentifier.trim().equals("")) {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PlanActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString()
								.trim());
					} else {
						((PlanActivity) getActivity()).onDeleteNote(mIdentifier);
					}
				} else {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PlanActivity) getActivity()).onCreateNote(mEmptyIdentifier,
								mEditNoteET.getText().toString().trim());
					}
				}
			} else if(activityName.equals("PICTURE_ACTIVITY")){
				if (mIdentifier != null && !mIdentifier.trim().equals("")) {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PictureActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString()
								.trim());
					} else {
						((PictureActivity) getActivity()).onDeleteNote(mIdentifier);
					}
				} else {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PictureActivity) getActivity()).onCreateNote(mEmptyIdentifier,
								mEditNoteET.getText().toString().trim());
					}
				}
			}else if(activityName.equals("THERMO_ACTIVITY")){
				if (mIdentifier != null && !mIdentifier.trim().equals("")) {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((ThermoActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString()
								.trim());
					} else {
						((ThermoActivity) getActivity()).onDeleteNote(mIdentifier);
					}
				} else {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((ThermoActivity) getActivity()).onCreateNote(mEmptyIdentifier,
								mEditNoteET.getText().toString().trim());
					}
				}
			}else if(activityName.equals("QUICKSKETCH_ACTIVITY")){
				if (mIdentifier != null && !mIdentifier.trim().equals("")) {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PlanActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString()
								.trim());
					} else {
						((PlanActivity) getActivity()).onDeleteNote(mIdentifier);
					}
				} else {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((PlanActivity) getActivity()).onCreateNote(mEmptyIdentifier,
								mEditNoteET.getText().toString().trim());
					}
				}
			}else if(activityName.equals("WALLVIEW_ACTIVITY")){
				if (mIdentifier != null && !mIdentifier.trim().equals("")) {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((WallViewActivity) getActivity()).onEditNote(mIdentifier, mEditNoteET.getText().toString()
								.trim());
					} else {
						((WallViewActivity) getActivity()).onDeleteNote(mIdentifier);
					}
				} else {
					if (!mEditNoteET.getText().toString().trim().equals("")) {
						((WallViewActivity) getActivity()).onCreateNote(mEmptyIdentifier,
								mEditNoteET.getText().toString().trim());
					}
				}
			}
			// The dialog closes whichever branch ran, including an unknown key.
			onClose();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message stops the teardown of the view
		// from sending a dismiss message for the dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Back is handled here instead of by the default cancel, so closing always goes through
		// onClose.
		getDialog().setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The placeholder is removed only when mIdentifier is null; an existing note
					// is left unchanged by Back.
					if (mIdentifier == null) {
						if (activityName.equals("PLAN_ACTIVITY")) {
							((PlanActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
						} else if(activityName.equals("PICTURE_ACTIVITY")){
							((PictureActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
						}else if(activityName.equals("THERMO_ACTIVITY")){
							((ThermoActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
						}else if(activityName.equals("QUICKSKETCH_ACTIVITY")){
							((PlanActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
						}else if(activityName.equals("WALLVIEW_ACTIVITY")){
							((WallViewActivity) getActivity()).onDeleteEmptyNote(mEmptyIdentifier);
						}
					}
					onClose();
					return true;
				} else {
					return false;
				}
			}
		});

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getDialog() != null) {
			// Outside taps cannot close the dialog, so it ends only through Enter, Done or Back.
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The trimmed text saved here is restored at the end of onCreateView.
		outState.putString("NoteData",mEditNoteET.getText().toString().trim());
		outState.putString("identifier", mIdentifier);
		outState.putString("emptyIdentifier", mEmptyIdentifier);
		outState.putString("ACT_NAME", activityName);
	}

	/**
	 * Besides resetting the color, this clears the animation from the counter so the blink stops
	 * before it finishes.
	 */
	protected void stopAnimation() {
		mTxt_note_lenTV.setTextColor(ResourcesCompat.getColor(getResources(),
				R.color.bosch_dark_grey, null));
		mTxt_note_lenTV.clearAnimation();

	}
}
