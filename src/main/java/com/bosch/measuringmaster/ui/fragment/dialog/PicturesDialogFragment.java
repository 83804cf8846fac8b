/*
 * Shows a dialog for naming a picture. When a picture is set, it renames that picture and saves
 * the project. When none is set, it creates a new picture model in the current project and opens
 * PictureActivity for it. The picture being edited is held in this class's own currentPicture
 * field, which setCurrentPlan also writes while ignoring its project argument. Thermal pictures
 * are named through their thermal name, with the plain name as the fallback for both display and
 * saving. The picture identifier is saved and restored under the plan-id key, so the dialog
 * rebinds to the same picture after recreation.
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
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.Date;

public class PicturesDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    private Button btn_save;
    private Button btn_cancel;

    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * Null means the save button creates a new picture; non-null means it renames this one.
     */
    private PictureModel currentPicture;

    boolean isEditForFirstTime = false;

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    public static PicturesDialogFragment newInstance(Context context, Boolean isFirstCreation) {

        PicturesDialogFragment f = new PicturesDialogFragment();
        f.setEditForFirstTime(isFirstCreation);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The font is read from the app's assets on each view creation.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

        // Window features must be requested before the dialog's content is set, and DialogFragment
        // does that after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_dialog_pictures_detail,
                container);

        // Views are wired only when the storage permission check passes; otherwise the bare layout
        // is returned.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();

            // View Elements
            name = (TextView) view.findViewById(R.id.picture_name);
            name.setVisibility(View.GONE);

            editTxtName = (EditText) view.findViewById(R.id.picture_edit_text);
            // For a thermal picture the field shows the thermal name, or the plain name if the
            // thermal name is null or empty. Other pictures show their name, and with no picture
            // the default new-picture label appears.
            if (getCurrentPicture() != null && getCurrentPicture().isThermalPicture()) {
                editTxtName.setText(getCurrentPicture().getThermalName() != null && !getCurrentPicture().getThermalName().isEmpty() ? getCurrentPicture().getThermalName() : getCurrentPicture().getName());
            } else {
                editTxtName.setText(getCurrentPicture() != null ? getCurrentPicture().getName() : getResources().getString(R.string.new_picture));
            }

            editTxtName.setSelection(editTxtName.getText().length());

            dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);

            btn_save = (Button) view.findViewById(R.id.saveButton_picture);
            btn_save.setOnClickListener(this);

            btn_cancel = (Button) view.findViewById(R.id.cancelButton_picture);
            btn_cancel.setOnClickListener(this);

            // btn_save is already assigned above, before this watcher can fire. Blank text such as
            // "  " disables save, and any non-blank character enables it.
            editTxtName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() > 0) {
                        btn_save.setEnabled(true);
                    } else {
                        btn_save.setEnabled(false);

                    }
                }
            });

            // The first touch clears the prefilled text once. Returning false lets the field still
            // take focus and place the cursor.
            editTxtName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (isEditForFirstTime) {
                        editTxtName.setText("");
                        setEditForFirstTime(false);
                    }
                    return false;
                }
            });

            // Resolves the saved identifier with getPictureModelById and rebinds currentPicture
            // through setCurrentPlan. A missing project or picture leaves currentPicture
            // unchanged.
            if (savedInstanceState != null) {
                String planId = savedInstanceState
                        .getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");

                if ((currentProject != null) && (planId != null)) {
                    PictureModel plan = currentProject
                            .getPictureModelById(planId);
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

        if (currentPicture != null)
            outState.putString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID",
                    currentPicture.getIdentifier());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveButton_picture:


                // currentPicture decides between create and rename. In both cases the dialog is
                // closed after the work is done.
                if (getCurrentPicture() == null)
                    createPictureModelDetails();
                else
                    updatePictureDetails();

                setEditForFirstTime(false);
                closeDialog();
                if (context instanceof RetrieveCustomerData) {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }
                break;
            case R.id.cancelButton_picture:
                closeDialog();
                break;

        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }

    }

    private void updatePictureDetails() {


        // The text is checked trimmed but stored untrimmed, so "  Roof " is saved as "  Roof ".
        // Blank input keeps a thermal picture's plain name as its thermal name and gives other
        // pictures the literal name "New Picture".
        if (getCurrentPicture().isThermalPicture())
            getCurrentPicture().setThermalName((editTxtName.getText().toString().trim().length() > 0) ? editTxtName.getText().toString() : getCurrentPicture().getName());
        else
            getCurrentPicture().setName((editTxtName.getText().toString().trim().length() > 0) ? editTxtName.getText().toString() : "New Picture");

        // Both the picture and its project are flagged as modified before savePictureProject is
        // asked to persist currentProject.
        getCurrentPicture().setModified(true);
        IProjectManager projectManager = MeasuringMasterApp
                .getProjectManager(getActivity());
        getCurrentProject().setModified(true);
        projectManager.savePictureProject(currentProject);
    }

    private void createPictureModelDetails() {

        // Uses the same blank-text fallback as the rename path. The new picture is stamped with
        // the current time through new Date().
        String pictureName = (editTxtName.getText().toString().trim().length() > 0) ? editTxtName.getText().toString() : "New Picture";
        PictureModel picture = PictureModel.newInstance(pictureName, new Date(), false);
        // The model is linked to the project by identifier and added to it before PictureActivity
        // is started with both identifiers.
        picture.setProjectIdentifier(getCurrentProject().getIdentifier());
        getCurrentProject().addPictureModel(picture);

        goToPictureActivity(getCurrentProject().getIdentifier(), picture.getIdentifier());
    }


    private void goToPictureActivity(String projectId, String planId) {

        Intent pictureIntent = new Intent(
                getActivity(),
                PictureActivity.class);
        // The picture identifier travels under the plan-id key, next to the project identifier,
        // and both created extras are passed as true.
        pictureIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID",
                projectId);
        pictureIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID",
                planId);
        pictureIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED",
                true);
        pictureIntent.putExtra("com.bosch.measuringmaster.ui.activity.activity.KEY_PICTURE_CREATED",
                true);
        startActivity(pictureIntent);
    }

    public void setCurrentPlan(ProjectModel project, PictureModel currentPlan) {
        setCurrentPicture(currentPlan);
    }

    public PictureModel getCurrentPicture() {
        return currentPicture;
    }

    public void setCurrentPicture(PictureModel currentPicture) {
        this.currentPicture = currentPicture;
    }


}
