package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class TodoDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    /**
     * When true, the first touch on the name field wipes the prefilled text and clears this flag,
     * so later touches keep what the user typed.
     */
    boolean isEditForFirstTime = false;
    Button btn_save, btn_cancel;

    private View.OnClickListener onClickListener;

    private Context context;

    /**
     * Pass true when the prefilled name should vanish on the user's first touch; the Boolean must
     * not be null, because it is unboxed for the boolean setter.
     */
    public static TodoDialogFragment newInstance(Context mContext, Boolean mIsEditForFirstTime) {
        TodoDialogFragment tdf = new TodoDialogFragment();
        tdf.setEditForFirstTime(mIsEditForFirstTime);
        return tdf;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditForFirstTime) {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFont_boschsans_regular = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/boschsans_medium.ttf");

        // requestFeature only works before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_todo_dialog, container);

        // Without storage permission the bare layout is returned with no text or listeners wired,
        // so its buttons do nothing.
        if (!DeviceUtils.checkStoragePermission(getActivity())) {
            return view;
        }

        currentProject = getCurrentProject();

        headerTitle = (TextView) view.findViewById(R.id.todo_heading_text);
        headerTitle.setTypeface(mFont_boschsans_regular);

        name = (TextView) view.findViewById(R.id.todo_name);
        name.setTypeface(mFont_boschsans_regular);

        name.setVisibility(View.GONE);

        editTxtName = (EditText) view.findViewById(R.id.todo_edit_text);
        editTxtName.setTypeface(mFont_boschsans_regular);

        dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
        dialogTitleText.setTypeface(mFont_boschsans_regular);

        // The cursor is then moved to the end of whichever text was chosen, for example after the
        // last character of the default name.
        if (currentTodo != null)
            editTxtName.setText(currentTodo.getName());
        else
            editTxtName.setText(getResources().getString(R.string.new_todo));
        editTxtName.setSelection(editTxtName.getText().length());

        // The watcher is added after the initial setText, so that text does not trigger it and the
        // save button keeps its layout state until the user edits.
        editTxtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only names count as empty: for "  " the trimmed length is 0 and save
                // is disabled.
                if (s.toString().trim().length() > 0) {
                    btn_save.setEnabled(true);
                } else {
                    btn_save.setEnabled(false);
                }
            }
        });

        editTxtName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement work as usual after the text is cleared.
                if (isEditForFirstTime) {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        btn_save = (Button) view.findViewById(R.id.saveButton_todo);
        btn_save.setOnClickListener(this);

        btn_cancel = (Button) view.findViewById(R.id.cancelButton_todo);
        btn_cancel.setOnClickListener(this);

        // restore the selected to-do after recreation
        if (savedInstanceState != null) {

            // Reads the key that onSaveInstanceState writes; nothing is restored without a current
            // project, without a saved id, or when the id matches no to-do in the project.
            String todoId = savedInstanceState
                    .getString("com.bosch.measuringmaster.ui.activity.KEY_TODO_ID");
            if (currentProject != null && todoId != null) {
                NoteModel todo = currentProject.getTodoById(todoId);
                if (todo != null)
                    setCurrentToDo(currentProject, todo);
            }
        }

        // A transparent window background means only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the identifier is kept; onCreateView resolves it back to a to-do through the
        // current project.
        if (currentTodo != null)
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_TODO_ID",
                    currentTodo.getIdentifier());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.saveButton_todo:
                // Saving runs before goToDoActivity, which reads currentTodo's identifiers into
                // the intent, so currentTodo must be set by then.
                saveTodoDeatils();
                setEditForFirstTime(false);
                goToDoActivity();
                // for closing keyboard
                if (context instanceof RetrieveCustomerData)
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                break;

            case R.id.cancelButton_todo:
                closeDialog();
                break;

            default:
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }

    }

    private void goToDoActivity() {
        Intent intent = new Intent(getActivity(), ToDoActivity.class);
        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_ID", currentTodo.getIdentifier());
        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_CREATED", false);
        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID",
                currentTodo.getAttachedIdentifier());
        startActivity(intent);
    }
}
