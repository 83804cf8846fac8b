/*
 * Shows a dialog for naming a calculator: the field holds the current calculator's name or a
 * default name, and save is enabled only while the trimmed text is non-empty. On save, the base
 * class creates the calculator if there is none, writes the typed name, persists it and closes the
 * dialog; then the calculator screen is started with that calculator's identifier. The same
 * identifier key is written into the saved instance state and read back on recreation to find the
 * calculator again in the current project. All controls are wired only when the storage permission
 * check passes.
 */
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
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * Acts as its own click listener, so save and cancel go through one handler; a separate
 * onClickListener, when set, is passed each click after it is handled.
 */
public class CalculatorDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    @SuppressWarnings("unused")
    private Context context;
    private View.OnClickListener onClickListener;

    Button btn_cancel;
    Button btn_save;
    /**
     * While true, each touch on the name field wipes its text; a save sets it back to false.
     */
    boolean isEditForFirstTime = false;


    /**
     * Create a new instance of Calculator Dialog
     */
    public static CalculatorDialogFragment newInstance(Context context, Boolean isEditForFirstTime) {
        CalculatorDialogFragment frag = new CalculatorDialogFragment();
        frag.setEditForFirstTime(isEditForFirstTime);
        return frag;
    }
    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditingForFirst) {
        isEditForFirstTime = isEditingForFirst;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the medium-weight font asset into the inherited typeface field, and the text views
        // below are set to use it.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        //remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_calculator_dialog, container);
        // Without storage permission the layout is returned with no listeners and no button
        // references set.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();
            headerTitle = (TextView) v.findViewById(R.id.calculator_heading_text);
            headerTitle.setTypeface(mFont_boschsans_regular);
            name = (TextView) v.findViewById(R.id.calculator_name);
            name.setTypeface(mFont_boschsans_regular);
            name.setVisibility(View.GONE);
            editTxtName = (EditText) v.findViewById(R.id.calculator_edit_text);
            editTxtName.setTypeface(mFont_boschsans_regular);
            dialogTitleText = (TextView) v.findViewById(R.id.dialog_title_text);
            dialogTitleText.setTypeface(mFont_boschsans_regular);
            // A new calculator shows the same default string that createNewCalculator in the base
            // class uses as its name.
            if (currentCalculator != null) {
                editTxtName.setText(currentCalculator.getName());
            }
            else {
                editTxtName.setText(getResources().getString(R.string.txt_new_calculator));
            }
            // Puts the cursor after the prefilled name rather than at its start.
            editTxtName.setSelection(editTxtName.getText().length());
            // The watcher is added after the text is set, so the prefill above does not trigger
            // it; btn_save is assigned further down but before any user edit can fire it.
            editTxtName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace-only input keeps save disabled: for example, "  " trims to length
                    // 0.
                    if (s.toString().trim().length() > 0) {
                        btn_save.setEnabled(true);
                    }
                    else {
                        btn_save.setEnabled(false);
                    }
                }
            });
            editTxtName.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Clearing the text fires the watcher, which disables save until something is
                    // typed. Returning false lets the field still take focus and place the cursor.
                    if (isEditForFirstTime) {
                        editTxtName.setText("");
                    }
                    return false;
                }
            });
            // Runs after the name text is filled in, so it only restores which calculator the save
            // will update; it requires both the project and a stored identifier.
            if (savedInstanceState != null) {
                String id = savedInstanceState.getString("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID");

                if (currentProject != null && id != null) {
                    CalculatorModel calculator = currentProject.getCalculatorById(id);
                    if (calculator != null) {
                        setCurrentCalculator(currentProject, calculator);
                    }
                }
            }
            btn_save = (Button) v.findViewById(R.id.saveButton_calculator);
            btn_save.setOnClickListener(this);
            btn_cancel = (Button) v.findViewById(R.id.cancelButton_calculator);
            btn_cancel.setOnClickListener(this);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Nothing is stored for a calculator that was never created, so recreation then falls back
        // to the new-calculator path.
        if (currentCalculator != null) {
            out.putString("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID", currentCalculator.getIdentifier());
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.saveButton_calculator:
                // Must run first: when currentCalculator is null it creates one, which gives
                // goToCalculatorActivity a non-null identifier. It also dismisses the dialog.
                saveCalculatorDetails();
                setEditForFirstTime(false);
                goToCalculatorActivity();

                if (context instanceof RetrieveCustomerData) {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }
                break;
            case R.id.cancelButton_calculator:
                closeDialog();
                break;

            default:
                break;
        }
        // Runs for every click, including ids matched by no case.
        if (onClickListener != null) {
            onClickListener.onClick(v);

        }
    }

    private void goToCalculatorActivity() {
        Intent intent = new Intent(getActivity(), CalculatorActivity.class);
        // The same key string as the saved instance state carries the identifier; the created flag
        // is always false here, because the calculator has already been saved.
        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID", currentCalculator.getIdentifier());
        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_CREATED", false);
        startActivity(intent);

    }
}
