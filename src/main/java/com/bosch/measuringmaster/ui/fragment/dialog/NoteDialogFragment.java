/*
 * Shows a small dialog for naming a note, prefilled with the current note's name or a default
 * label. On save it stores the details and opens NoteActivity for that note. Shared state such as
 * currentProject, currentNote and the view fields is inherited from CreateBaseDialogFragment. This
 * class fills those views, wires the save and cancel buttons, and restores the note by identifier
 * after recreation. onSaveInstanceState writes the note identifier under the same key that
 * onCreateView reads back.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class NoteDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener
{

    Button btn_save;
    Button btn_cancel;

    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * When true, the first touch on the name field clears the prefilled text. It is reset to false
     * after that touch or after a save.
     */
    boolean isEditForFirstTime = false;

    /**
     * Only the first-creation flag is applied; the context argument is not stored. A null Boolean
     * fails when it is unboxed for setEditForFirstTime.
     */
    public static NoteDialogFragment newInstance(Context context, Boolean isFirstCreation)
    {
        NoteDialogFragment f = new NoteDialogFragment();
        f.setEditForFirstTime(isFirstCreation);
        return f;
    }

    public boolean isEditForFirstTime()
    {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime)
    {
        isEditForFirstTime = editForFirstTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

        // Window features must be requested before the dialog's content is set, and DialogFragment
        // sets the content only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_note_dialog,
                container);

        // Everything below, including the button wiring, runs only when the storage permission
        // check passes. Otherwise the inflated layout is returned with nothing wired.
        if (DeviceUtils.checkStoragePermission(getActivity()))
        {
            currentProject = getCurrentProject();

            // View Elements
            headerTitle = (TextView) view.findViewById(R.id.note_heading_text);
            headerTitle.setTypeface(mFont_boschsans_regular);

            name = (TextView) view.findViewById(R.id.note_name);
            name.setTypeface(mFont_boschsans_regular);
            name.setVisibility(View.GONE);

            editTxtName = (EditText) view.findViewById(R.id.note_edit_text);
            editTxtName.setTypeface(mFont_boschsans_regular);

            dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
            dialogTitleText.setTypeface(mFont_boschsans_regular);


            if (currentNote != null)
            {
                editTxtName.setText(currentNote.getName());
            }
            else
            {
                editTxtName.setText(getResources().getString(R.string.new_note));
            }
            // Places the cursor after the prefilled text, so typing appends to the existing name.
            editTxtName.setSelection(editTxtName.getText().length());

            editTxtName.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Save is enabled only when the name has a non-blank character; a name of only
                    // spaces such as "   " disables it. btn_save is assigned below, before any
                    // user edit can fire this.
                    if (s.toString().trim().length() > 0)
                    {
                        btn_save.setEnabled(true);
                    }
                    else
                    {
                        btn_save.setEnabled(false);

                    }
                }
            });

            editTxtName.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (isEditForFirstTime)
                    {
                        editTxtName.setText("");
                        setEditForFirstTime(false);
                    }
                    // Returning false lets the field still handle the touch normally, so it gains
                    // focus and shows the cursor after the text is cleared.
                    return false;
                }
            });

            btn_save = (Button) view.findViewById(R.id.saveButton_note);
            btn_save.setOnClickListener(this);

            btn_cancel = (Button) view.findViewById(R.id.cancelButton_note);
            btn_cancel.setOnClickListener(this);

            // After recreation, the identifier written by onSaveInstanceState is looked up in the
            // current project. If the project or the note is missing, currentNote is left as it
            // was.
            if (savedInstanceState != null)
            {
                String noteId = savedInstanceState
                        .getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID");

                if ((currentProject != null) && (noteId != null))
                {
                    NoteModel note = currentProject
                            .getNoteById(noteId);
                    if (note != null)
                    {
                        setCurrentNote(currentProject, note);
                    }
                }
            }

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (currentNote != null)
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID",
                    currentNote.getIdentifier());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.saveButton_note:

                // gotoNoteActivity dereferences currentNote, so currentNote must be non-null once
                // saveNoteDetails returns.
                saveNoteDetails();
                setEditForFirstTime(false);
                gotoNoteActivity();
                if (context instanceof RetrieveCustomerData)
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();

                break;
            case R.id.cancelButton_note:

                closeDialog();

                break;

        }

        // Runs after either button's own handling and passes the same view on.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }


    private void gotoNoteActivity() {

        Intent noteActionIntent = new Intent(
                getActivity(),
                NoteActivity.class);
        // The note's attached identifier is forwarded with its own identifier, and the created
        // flag is passed as false.
        noteActionIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID",
                currentNote.getIdentifier());
        noteActionIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_CREATED",
                false);
        noteActionIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID",
                currentNote.getAttachedIdentifier());

        // Start the activity
        startActivity(noteActionIntent);
    }


}
