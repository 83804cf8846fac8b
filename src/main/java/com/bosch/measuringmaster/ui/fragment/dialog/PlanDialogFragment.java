/*
 * Shows a dialog for naming a plan or quick sketch, prefilled from currentPlan or a default title.
 * On save it stores the details and opens PlanActivity for the plan. The project, plan and view
 * fields are inherited from CreateBaseDialogFragment, and this class only fills and wires them.
 * The plan identifier is written to saved state and looked up again in the project when the dialog
 * is recreated.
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

public class PlanDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {


    Button btn_save;
    Button btn_cancel;

    private Context context;
    private View.OnClickListener onClickListener;

    /**
     * Defaults to false. It is set from newInstance's flag and cleared by the first touch on the
     * name field or by a save.
     */
    private boolean isEditForFirstTime;

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * Only the flag is applied; the context argument is not kept. A null flag fails when it is
     * unboxed.
     */
    public static PlanDialogFragment newInstance(Context context, Boolean isFirstCreation) {

        PlanDialogFragment f = new PlanDialogFragment();
        f.setEditForFirstTime(isFirstCreation);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

        // Must come before the dialog's content is set, which DialogFragment does after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_plan_detail,
                container);

        // Nothing below is wired unless the storage permission check passes, so without it the
        // buttons do nothing.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();

            // View Elements
            headerTitle = (TextView) view.findViewById(R.id.plan_heading_text);
            // The header shows the quick-sketch title only for an existing quick-sketch plan. A
            // new plan, with null currentPlan, gets the plan title.
            if (currentPlan != null && currentPlan.isQuickSketch())
                headerTitle.setText(getResources().getString(R.string.quick_sketch_name_title));
            else
                headerTitle.setText(getResources().getString(R.string.plan_name_title));
            headerTitle.setTypeface(mFont_boschsans_regular);

            name = (TextView) view.findViewById(R.id.plan_name);
            name.setTypeface(mFont_boschsans_regular);
            name.setVisibility(View.GONE);


            editTxtName = (EditText) view.findViewById(R.id.plan_edit_text);
            if (currentPlan != null)
                editTxtName.setText(currentPlan.getName());
            else
                editTxtName.setText(getResources().getString(R.string.title_plan));
            // Cursor goes after the prefilled name so typing appends to it.
            editTxtName.setSelection(editTxtName.getText().length());
            editTxtName.setTypeface(mFont_boschsans_regular);

            dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
            dialogTitleText.setTypeface(mFont_boschsans_regular);

            btn_save = (Button) view.findViewById(R.id.saveButton_plan);
            btn_save.setOnClickListener(this);

            btn_cancel = (Button) view.findViewById(R.id.cancelButton_plan);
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
                    // Enables save only for text with a non-blank character; "   " disables it.
                    // btn_save is assigned above, before any edit can fire this.
                    if (s.toString().trim().length() > 0) {
                        btn_save.setEnabled(true);
                    } else {
                        btn_save.setEnabled(false);

                    }
                }
            });

            editTxtName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Clears the prefilled text on the first touch only. Returning false keeps
                    // normal focus and cursor handling.
                    if (isEditForFirstTime) {
                        editTxtName.setText("");
                        setEditForFirstTime(false);
                    }
                    return false;
                }
            });

            // Restores currentPlan from the identifier that onSaveInstanceState wrote. A missing
            // project or plan leaves currentPlan unchanged.
            if (savedInstanceState != null) {
                String planId = savedInstanceState
                        .getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");

                if ((currentProject != null) && (planId != null)) {
                    PlanModel plan = currentProject
                            .getPlanById(planId);
                    if (plan != null) {
                        setCurrentPlan(currentProject, plan);
                    }
                }
            }

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentPlan != null)
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID",
                    currentPlan.getIdentifier());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveButton_plan:

                // saveDetails runs first because goToPlanActivity reads currentPlan's identifier,
                // so currentPlan must be non-null once it returns.
                saveDetails(false);
                setEditForFirstTime(false);
                goToPlanActivity();
                if (context instanceof RetrieveCustomerData)
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();

                break;
            case R.id.cancelButton_plan:

                closeDialog();

                break;

        }

        // Runs after either button's own handling and passes the same view on.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }


    private void goToPlanActivity() {
        Intent planIntent = new Intent(
                getActivity(),
                PlanActivity.class);
        planIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID",
                currentPlan.getIdentifier());
        // The created extra is passed as true whether the plan was new or only renamed.
        planIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED",
                true);
        startActivity(planIntent);

    }
}
