/*
 * Dialog for naming a thermo picture, built on CreateBaseDialogFragment for the current project,
 * fonts and shared widgets. Whether currentPicture is null decides the save path. With no picture,
 * save creates a ThermoModel, adds it to the current project and opens ThermoActivity. With a
 * picture, save renames it and stores the project through the project manager. The dialog closes
 * in both cases. The picture identifier goes into the instance state and is looked up again with
 * getThermoById when the view is recreated.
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
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class ThermoDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener{

    private View.OnClickListener onClickListener;
    private Context context;
    /**
     * Null means Save creates a new thermo; non-null means Save renames this one.
     */
    private ThermoModel currentPicture;
    /**
     * When true, the first touch on the name field clears the prefilled default name.
     */
    boolean isEditForFirstTime=false;
    private Button btn_save;
    private Button btn_cancel;

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * The Boolean is unboxed in setEditForFirstTime, so passing null throws NullPointerException.
     */
    public static ThermoDialogFragment newInstance(Context cont,Boolean isEditForFirstTime) {
        ThermoDialogFragment iFragment = new ThermoDialogFragment();
        iFragment.setEditForFirstTime(isEditForFirstTime);
        return iFragment;
    }

    public ThermoDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFont_boschsans_regular= Typeface.createFromAsset(getActivity().getAssets(),"fonts/boschsans_medium.ttf");

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_thermo_detail, container);
        // All wiring and state restore happen only with storage permission; without it the bare
        // layout is returned.
        if(DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();
            name = (TextView) view.findViewById(R.id.thermo_name);
            name.setTypeface(mFont_boschsans_regular);
            name.setVisibility(View.GONE);

            headerTitle = (TextView) view.findViewById(R.id.sketch_heading_text);
            headerTitle.setTypeface(mFont_boschsans_regular);

            editTxtName = (EditText) view.findViewById(R.id.thermo_edit_text);
            // An existing picture shows its own name; otherwise the field starts with the
            // new_thermo string.
            editTxtName.setText(getCurrentPicture()!=null?getCurrentPicture().getName():getResources().getString(R.string.new_thermo));
            editTxtName.setSelection(editTxtName.getText().length());
            editTxtName.setTypeface(mFont_boschsans_regular);
            dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
            dialogTitleText.setTypeface(mFont_boschsans_regular);


            btn_save = (Button) view.findViewById(R.id.saveButton_thermo);
            btn_save.setOnClickListener(this);

            btn_cancel = (Button) view.findViewById(R.id.cancelButton_thermo);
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
                    // Save is enabled only when the trimmed name is non-empty, so "  " disables
                    // it.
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

                        // The flag is cleared on every touch, so only the first touch can empty
                        // the field; returning false lets the EditText handle the touch normally.
                        if (isEditForFirstTime) {
                            editTxtName.setText("");
                        }
                        setEditForFirstTime(false);
                    return false;
                }
            });

            // Restores the picture saved under the plan-id key; if the project, identifier or
            // thermo is missing, currentPicture stays unset and Save will create a new one.
            if (savedInstanceState != null) {
                String planId = savedInstanceState.getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");
                if (currentProject != null && planId != null) {
                    ThermoModel thermoModel = currentProject.getThermoById(planId);
                    if (thermoModel != null) {
                        setCurrentPlan(currentProject, thermoModel);
                    }
                }
            }
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        return view;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton_thermo:
                closeDialog();
                break;
            case R.id.saveButton_thermo:

                // The same button both creates and renames, depending on whether a picture is
                // already loaded.
                if (getCurrentPicture() == null) {
                    createThermoModelDetails();
                } else {
                    updateThermoDetails();
                }
                setEditForFirstTime(false);
                // On the create path ThermoActivity has already been started when the dialog
                // closes.
                closeDialog();
                if(getActivity() instanceof RetrieveCustomerData){
                    ((RetrieveCustomerData)getActivity()).closeSoftKeyboard();
                }
                break;

            default:
        }
        // Any outside listener that has been set is notified after every click, cancel included.
        if (onClickListener != null){
            onClickListener.onClick(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(currentPicture != null) {
            // The thermo identifier is stored under the same plan-id key that onCreateView reads
            // back.
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", currentPicture.getIdentifier());
        }
    }
    private void updateThermoDetails(){
        // Blank or whitespace-only input falls back to "New Thermo"; other input is stored
        // untrimmed, so " Wall " keeps its spaces.
        getCurrentPicture().setName(editTxtName.getText().toString().trim().length()>0?editTxtName.getText().toString():"New Thermo");
        getCurrentPicture().setModified(true);
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        getCurrentProject().setModified(true);
        // The picture and the project are both marked modified before the project manager writes
        // the thermo project.
        projectManager.saveThermoProject(currentProject);
    }
    private void createThermoModelDetails(){
        // Uses the same name fallback as an update: "   " becomes "New Thermo".
        ThermoModel thermoModel = ThermoModel.newInstance(editTxtName.getText().toString().trim().length()>0?editTxtName.getText().toString():"New Thermo");
        thermoModel.setProjectIdentifier(getCurrentProject().getIdentifier());
        getCurrentProject().addThermoModel(thermoModel);

        // The new thermo's identifier goes to ThermoActivity through the plan-id extra.
        goToPictureActivity(getCurrentProject().getIdentifier(), thermoModel.getIdentifier());
    }
    private void goToPictureActivity(String projectId, String pictureId) {
        // The extras carry the project identifier, the picture identifier under the plan key, and
        // two created flags set to true.
        Intent i = new Intent(getActivity(), ThermoActivity.class);
        i.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", projectId);
        i.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", pictureId);
        i.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
        i.putExtra("com.bosch.measuringmaster.ui.activity.activity.KEY_PICTURE_CREATED", true);
        startActivity(i);
    }

    /**
     * Called on restore; makes the model the current picture, which switches Save to the rename
     * path.
     */
    public void setCurrentPlan(ProjectModel project, ThermoModel model) {
        setCurrentPicture(model);
    }

    public ThermoModel getCurrentPicture() {
        return currentPicture;
    }

    public void setCurrentPicture(ThermoModel currentPicture) {
        this.currentPicture = currentPicture;
    }
}
