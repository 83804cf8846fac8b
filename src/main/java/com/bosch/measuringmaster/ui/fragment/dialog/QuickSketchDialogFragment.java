/*
 * Dialog for naming a quick sketch plan, built on CreateBaseDialogFragment, which holds the
 * current project, plan, fonts and the shared widgets. The name field is prefilled with the
 * current plan's name or a default, and Save is enabled only while the trimmed text is non-empty.
 * When the first-edit flag is set, the first touch clears the prefilled name. Save calls
 * saveDetails(true), then opens PlanActivity for currentPlan. The plan identifier is written to
 * the instance state and looked up in the current project again when the view is recreated.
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
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class QuickSketchDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener{

    private View.OnClickListener onClickListener;
    private Context context;
    /**
     * When true, the first touch on the name field clears the prefilled text; it is reset after
     * that touch and after a save.
     */
    private boolean isEditForFirstTime=false;
    Button btn_save;
    Button btn_cancel;

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * The Boolean is unboxed when it is passed to setEditForFirstTime, so a null argument throws
     * NullPointerException; the context argument is not read.
     */
    public static QuickSketchDialogFragment newInstance(Context cont, Boolean isEditForFirstTime) {
        QuickSketchDialogFragment iFragment = new QuickSketchDialogFragment();
        iFragment.setEditForFirstTime(isEditForFirstTime);
        return iFragment;
    }

    public QuickSketchDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The typeface is loaded again on each view creation and stored in an inherited field that
        // the widgets below use.
        mFont_boschsans_regular= Typeface.createFromAsset(getActivity().getAssets(),"fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_quick_sketch_detail, container);
        // Widget setup, listeners and state restore all happen only with storage permission;
        // without it the inflated layout is returned with no click handlers attached.
        if(DeviceUtils.checkStoragePermission(getActivity()))
        {
            currentProject = getCurrentProject();
            headerTitle = (TextView) view.findViewById(R.id.sketch_heading_text);
            headerTitle.setTypeface(mFont_boschsans_regular);
            name = (TextView) view.findViewById(R.id.sketch_name);
            name.setTypeface(mFont_boschsans_regular);
            name.setVisibility(View.GONE);
            editTxtName = (EditText) view.findViewById(R.id.sketch_edit_text);
            // An existing plan shows its own name; a new sketch starts with the new_sketch string,
            // which the first-touch clear can wipe.
            if(currentPlan!=null)
                editTxtName.setText(currentPlan.getName());
            else
                editTxtName.setText(getResources().getString(R.string.new_sketch));
            // Puts the cursor after the prefilled text, e.g. at index 10 for a ten-character name.
            editTxtName.setSelection(editTxtName.getText().length());
            editTxtName.setTypeface(mFont_boschsans_regular);
            dialogTitleText = (TextView)view.findViewById(R.id.dialog_title_text);
            dialogTitleText.setTypeface(mFont_boschsans_regular);

            btn_save = (Button)view.findViewById(R.id.saveButton_sketch);
            btn_save.setOnClickListener(this);

            btn_cancel = (Button) view.findViewById(R.id.cancelButton_sketch);
            btn_cancel.setOnClickListener(this);

            editTxtName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace counts as empty: "   " trims to length 0 and disables Save, while
                    // " a " enables it.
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

                        // Clears the text only once, because the flag is turned off right away;
                        // later touches keep what the user typed.
                        if (isEditForFirstTime) {
                            editTxtName.setText("");
                            setEditForFirstTime(false);

                        }

                    // Returning false leaves the touch unconsumed, so the EditText still gets
                    // focus and cursor placement.
                    return false;
                }
            });

            // After recreation the plan is found again by the saved identifier; a missing project,
            // identifier or matching plan leaves currentPlan as it is.
            if(savedInstanceState != null) {
                String planId = savedInstanceState.getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");
                if(currentProject != null && planId != null) {
                    PlanModel plan = currentProject.getPlanById(planId);
                    if(plan != null) {
                        setCurrentPlan(currentProject, plan);
                    }
                }
            }
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a plan exists, which is why the restore code checks the
        // identifier for null.
        if(currentPlan != null) {
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", currentPlan.getIdentifier());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton_sketch:
                closeDialog();
                break;
            case R.id.saveButton_sketch:
                // goToQuickSketchActivity dereferences currentPlan, so currentPlan must be
                // non-null once saveDetails returns.
                saveDetails(true);
                setEditForFirstTime(false);
                goToQuickSketchActivity();
                if(getActivity() instanceof RetrieveCustomerData){
                    ((RetrieveCustomerData)getActivity()).closeSoftKeyboard();
                }
                break;

            default:
        }
        // Runs after the switch for every click, cancel included, whenever an outside listener has
        // been set.
        if (onClickListener != null){
            onClickListener.onClick(view);
        }
    }




    /**
     * Starts PlanActivity with the current plan's identifier and the plan-created flag set to
     * true.
     */
    private void goToQuickSketchActivity(){

        Intent i = new Intent(getActivity(), PlanActivity.class);
        i.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", currentPlan.getIdentifier());
        i.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
        startActivity(i);
    }




}
