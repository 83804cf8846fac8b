/*
 * Shows a calculation's project data and lets the user rename the calculation. onCreateView fills
 * the address, contact, date and picture views from the argument Bundle, but only when
 * DeviceUtils.checkStoragePermission returns true; otherwise the inflated layout comes back with
 * every view field still null. setCurrentCalculator, which onResume calls again, stores the
 * project and model, and restoreDetails copies the model's name and modified date into the views
 * before choosing edit or read mode from the mode flag. The Edit and Save buttons go through
 * onClick to onEdit and onSave. onSave writes the edited name back to the model and persists it
 * through the project manager.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * <h1>CalculatorDetailsFragment</h1>
 * <p>
 * This fragment is used to  View the details of a
 * calculator model.
 *
 * @see CalculatorModel
 */
public class CalculatorDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {
    TextView planName;

    TextView planLastChanged;
    TextView planLastChangedDate;

    TextView customerName;
    TextView phone;
    TextView email;
    private EditText editPlanName;
    private Button btnEdit;
    private Button btnSave;
    private Button btnRetakePhoto;
    private ImageView imgProjectPicturePlan;
    private ImageView imgCameraPlan;
    private CalculatorModel currentCalculator;
    private ProjectModel project;
    /**
     * Set through setDetailsMode and read by restoreDetails: true opens the name field in edit
     * mode with focus, and false shows the details read-only.
     */
    private boolean mode ;
    /**
     * The edit state actually applied by setDetailsEditMode and reported by getDetailsMode. It can
     * differ from mode, for example after cancel or onSave.
     */
    private boolean isEditMode;
    /**
     * Optional outside listener that onClick notifies after its own handling, for every view that
     * uses this fragment as its click listener.
     */
    private View.OnClickListener onClickListener;
    Typeface mFont_boschsans_regular ;
    /**
     * While true, the next touch on the name field clears its text. That touch or a Save click
     * resets it to false.
     */
    boolean isEditForFirstTime = false ;
    String projectId = null ;
    TextView planProjectName ;
    TextView planDataHeading ;
    TextView street ;
    TextView streetNumber ;
    TextView zipCode ;
    TextView city ;
    TextView country ;
    LinearLayout llPlanNameLayout;
    TextView project_data_heading ;
    boolean isQuickSketch ;


    public void setIsQuickSketch( boolean isQuickSketch ){
        this.isQuickSketch = isQuickSketch ;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * Precondition: onCreateView must already have bound the views, because editPlanName stays
     * null until it runs with permission granted.
     */
    public void setEditPlanName(String cutString) {
        editPlanName.setText(cutString);
    }

    public void setPlanDataHeading(String headingData) {
        planDataHeading.setText(headingData);
    }

    public void setPlanName(String cutString) {
        planName.setText(cutString);
    }


    /**
     * Creates a new instance of CalculatorDetailsFragment
     */
    public static CalculatorDetailsFragment newInstance() {
        return new CalculatorDetailsFragment();
    }

    /**
     * Discards unsaved edits by reloading the name and date from currentCalculator. It then forces
     * read mode, because restoreDetails alone would reopen edit mode when mode is true.
     */
    public void cancel() {
        restoreDetails(currentCalculator);
        setDetailsEditMode(false);
    }

    /**
     * On click of the Save and Edit button
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit:

                onEdit();
                break;

            case R.id.btn_save:

                // onSave does nothing without a current calculator, but the first-time-edit flag
                // is still cleared here.
                onSave();

                setEditForFirstTime(false);
                break;

        }
        // Runs after the switch for every click, including the retake-photo button, which has no
        // case of its own.
        if (onClickListener != null)
            onClickListener.onClick(v);
    }

    /**
     * Inflates the detail layout and fills it from the fragment arguments
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        Bundle bundle = getArguments() ;

        View viewLayout = null;

        viewLayout = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        // All view binding sits inside this check. When it fails, restoreDetails returns early
        // because btnEdit is null, and onResume skips setCurrentCalculator.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            llPlanNameLayout = (LinearLayout) viewLayout.findViewById(R.id.linearLayoutPlanNameEditText);
            planProjectName = (TextView) viewLayout.findViewById(R.id.plan_project_name);
            planProjectName.setText(bundle.getString("project_name"));
            planProjectName.setTypeface(mFont_boschsans_regular);
            planDataHeading = (TextView) viewLayout.findViewById(R.id.plan_data_heading);
            planDataHeading.setText(getResources().getString(R.string.calculation_data));

            street = (TextView) viewLayout.findViewById(R.id.plan_project_street);
            streetNumber = (TextView) viewLayout.findViewById(R.id.plan_project_street_num);
            project_data_heading = (TextView) viewLayout.findViewById(R.id.project_data_heading) ;
            project_data_heading.setTypeface(mFont_boschsans_regular);
            // Street and number are joined with a trailing space on the street, so "Main St" and
            // "12" show as "Main St 12". When only one of them is non-empty, the other view is
            // cleared.
            if((bundle.getString("street_num") != null && !bundle.getString("street_num").isEmpty()) &&
                    (bundle.getString("street") != null && !bundle.getString("street").isEmpty())){
                street.setText(bundle.getString("street")+" ");
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText(bundle.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            }else if(bundle.getString("street_num") != null && !bundle.getString("street_num").isEmpty()){
                street.setText("");
                streetNumber.setText(bundle.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            }else if(bundle.getString("street") != null && !bundle.getString("street").isEmpty()) {
                street.setText(bundle.getString("street"));
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText("");
            }else {
                street.setText("");
                streetNumber.setText("");
            }
            zipCode = (TextView) viewLayout.findViewById(R.id.plan_project_zip);
            city = (TextView) viewLayout.findViewById(R.id.plan_project_city);
            // Same joining rule for the postal line: zip "10115" and city "Berlin" show as "10115
            // Berlin", and a missing part leaves its view empty.
            if((bundle.getString("city") != null && !bundle.getString("city").isEmpty()) &&
                    (bundle.getString("zip_code") != null && !bundle.getString("zip_code").isEmpty())){
                zipCode.setText(bundle.getString("zip_code")+" ");
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText(bundle.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            }else if(bundle.getString("city") != null && !bundle.getString("city").isEmpty()){
                zipCode.setText("");
                city.setText(bundle.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            }else if(bundle.getString("zip_code") != null && !bundle.getString("zip_code").isEmpty()){
                zipCode.setText(bundle.getString("zip_code"));
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText("");
            }else {
                zipCode.setText("");
                city.setText("");
            }
            country = (TextView) viewLayout.findViewById(R.id.plan_project_country);
            country.setText(bundle.getString("country"));
            country.setTypeface(mFont_boschsans_regular);
            customerName = (TextView) viewLayout.findViewById(R.id.plan_project_contact_person);
            customerName.setText(bundle.getString("customer_name"));
            customerName.setTypeface(mFont_boschsans_regular);
            phone = (TextView) viewLayout.findViewById(R.id.plan_project_contact_phone);
            phone.setText(bundle.getString("phone"));
            phone.setTypeface(mFont_boschsans_regular);
            email = (TextView) viewLayout.findViewById(R.id.plan_project_contact_email);
            email.setText(bundle.getString("email"));
            email.setTypeface(mFont_boschsans_regular);
            planName = (TextView) viewLayout.findViewById(R.id.plan_name);
            planName.setText(getResources().getString(R.string.calcualtion_name));
            planName.setTypeface(mFont_boschsans_regular);
            planLastChanged = (TextView) viewLayout.findViewById(R.id.plan_last_changed);
            // Strips every colon from the label text, so a resource such as "Last changed:" shows
            // as "Last changed".
            planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":",""));
            planLastChanged.setTypeface(mFont_boschsans_regular);
            planLastChangedDate = (TextView) viewLayout.findViewById(R.id.plan_last_changed_date);
            planLastChangedDate.setText(bundle.getString("modified_date"));
            planLastChangedDate.setTypeface(mFont_boschsans_regular);

            projectId = bundle.getString("project_identifier");

            imgProjectPicturePlan = (ImageView) viewLayout.findViewById(R.id.img_project_picture_plan);
            imgCameraPlan = (ImageView) viewLayout.findViewById(R.id.img_camera_plan);

            // Without an image path, the picture shows the white background colour instead of a
            // bitmap.
            if ( bundle.getString("project_image") == null){
                imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
                imgCameraPlan.setVisibility(View.VISIBLE);
                imgCameraPlan.setImageResource(R.drawable.ic_card_camera);
            }else{
                // These are the layout params, not the measured size. They can be negative
                // (MATCH_PARENT or WRAP_CONTENT), and in that case decodeFile decodes at full
                // size with scale 1.
                int width = imgProjectPicturePlan.getLayoutParams().width;
                int height = imgProjectPicturePlan.getLayoutParams().height;
                Bitmap bitmapImage = decodeFile(bundle.getString("project_image"), width, height);
                // decodeFile returns null when the file is missing, and then the picture view
                // keeps whatever the layout gave it.
                if(bitmapImage != null){
                    imgProjectPicturePlan.setImageBitmap(bitmapImage);
                    imgCameraPlan.setVisibility(View.GONE);
                }
            }
            // This runs after both image branches, so the camera icon always ends up hidden,
            // whatever the branch above set.
            imgCameraPlan.setVisibility(View.GONE);
            btnRetakePhoto = (Button) viewLayout.findViewById(R.id.btn_retake_photo);
            btnRetakePhoto.setOnClickListener(this);
            btnRetakePhoto.setVisibility(View.GONE);
            btnSave = (Button) viewLayout.findViewById(R.id.btn_save);
            btnSave.setOnClickListener(this);
            btnEdit = (Button) viewLayout.findViewById(R.id.btn_edit);
            btnEdit.setOnClickListener(this);
            editPlanName = (EditText) viewLayout.findViewById(R.id.plan_name_edit_text);
            editPlanName.setHint(R.string.calcualtion_name);

            // On first creation the model may not be set yet. restoreDetails, reached from
            // onResume through setCurrentCalculator, fills the name later.
            if (currentCalculator != null) {
                editPlanName.setText(currentCalculator.getName());
            }

            // Puts the cursor after the last character, so typing continues the existing name.
            editPlanName.setSelection(editPlanName.getText().length());
            editPlanName.setTypeface(mFont_boschsans_regular);
            editPlanName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Save is enabled only when the name has non-whitespace content, so "   "
                    // disables it. The untrimmed text is still what storeDetails saves.
                    if (editable.toString().trim().length() > 0) {
                        btnSave.setEnabled(true);
                    }else{
                        btnSave.setEnabled(false);
                    }
                }
            });
            editPlanName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Clears the prefilled name only on the first touch. Returning false lets the
                    // EditText still handle the touch itself, for focus and cursor placement.
                    if (isEditForFirstTime()) {
                        editPlanName.setText("");
                        setEditForFirstTime(false);
                    }
                    return false;
                }
            });

        }
        return viewLayout;

    }

    /**
     * Two passes over the file: the first reads only the dimensions, the second decodes with a
     * power-of-two inSampleSize. Example: a 4000x3000 image with target 500x400 halves to
     * 2000x1500 (scale 2), then to 1000x750 (scale 4). It stops there because 750/2 = 375 is below
     * 400, so the result is decoded at about 1000x750.
     */
    protected Bitmap decodeFile(String path, int newWidth, int newHeight) {


        Bitmap b = null;
        try {

            File f = new File(path);
            BitmapFactory.Options o = new BitmapFactory.Options();

            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth and outHeight.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);

            int scale = 1;

            int sampledHeight = o.outHeight;

            int sampledWidth = o.outWidth;


            // halve the sample size until the image would fall below the requested size
            while (newWidth > 0 && newHeight > 0 && (sampledWidth / 2) >= newWidth
                    && (sampledHeight / 2) >= newHeight) {


                sampledHeight /= 2;

                sampledWidth /= 2;

                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The first stream was consumed by the bounds pass, so a fresh stream is opened for
            // the real decode.
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
        } catch (FileNotFoundException e) {
            // Only a missing or unopenable file is caught here. The method then returns null,
            // which the caller treats as "no picture".
            Log.e("CalculatorDetailsFragment", "FileNotFoundException ", e);
        }

        return b;


    }

    /**
     * On click of the Edit button
     */
    public void onEdit() {
        // Edit mode needs a model to save into, so clicks before setCurrentCalculator are ignored.
        if (currentCalculator != null) {
            setDetailsEditMode(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored model on every resume, so the views match the model after the
        // fragment returns to the foreground.
        if (DeviceUtils.checkStoragePermission(getActivity()))
            setCurrentCalculator(project, currentCalculator);
    }

    /**
     * Safe to call before the view exists: restoreDetails returns early while btnEdit is null, and
     * the next onResume applies the stored values.
     */
    public void setCurrentCalculator(ProjectModel project, CalculatorModel calc) {
        currentCalculator = calc;
        this.project = project;
        restoreDetails(currentCalculator);
    }

    /**
     * Edit and Save swap visibility using INVISIBLE rather than GONE, so the hidden button keeps
     * its layout space and the row does not shift.
     */
    private void setDetailsEditMode(boolean editMode) {
        isEditMode = editMode;
        btnEdit.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

        setEditTextEnabled(
                R.id.plan_name_edit_text,
                editMode);
        // Keeps the cursor at the end of the name whenever the mode changes.
        editPlanName.setSelection(editPlanName.getText().length());
        if (editMode) {
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            // Read mode replaces the edit background shape with plain white, so the field looks
            // like static text.
            editPlanName.setBackgroundColor(
                    ContextCompat.getColor(getActivity(),
                            R.color.white));
        }
    }


    /**
     * Returns the applied edit state isEditMode, not the requested mode set through
     * setDetailsMode.
     */
    public boolean getDetailsMode() {
        return isEditMode;
    }

    public void setDetailsMode(boolean mode) {
        this.mode = mode;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void onSave() {
        if (currentCalculator != null) {
            storeDetails(currentCalculator);
            setDetailsEditMode(false);
        }
    }

    private void restoreDetails(CalculatorModel calculatorModel) {
        // A null btnEdit means onCreateView has not bound the views, so nothing can be filled yet.
        if (btnEdit == null || calculatorModel == null)
            return;

        setEditText(R.id.plan_name_edit_text,
                calculatorModel != null ? calculatorModel.getName() : "");

        // The modified date is formatted by JsonUtils.formatPlanDate before display, replacing the
        // raw bundle value set in onCreateView.
        String modifiedDate = JsonUtils.formatPlanDate(calculatorModel.getModifiedDate());
        planLastChangedDate.setText(modifiedDate);

        btnEdit.setEnabled(calculatorModel != null);
        // Passing through edit mode before read mode runs both branches of setDetailsEditMode, and
        // the final state is read-only.
        if (!mode) {
            setDetailsEditMode(true);
            setDetailsEditMode(false);
        } else {
            setDetailsEditMode(true);
            boolean isFocused = editPlanName.requestFocus();
            // SOFT_INPUT_ADJUST_PAN makes the window pan rather than resize when the keyboard
            // opens, keeping the focused name field in view.
            if (isFocused)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        }

    }

    /**
     * Saves the name exactly as typed, without trimming, and marks the model modified. It then
     * persists the model through the project manager under the project last passed to
     * setCurrentCalculator.
     */
    private void storeDetails(CalculatorModel calculatorModel) {
        calculatorModel.setName(editPlanName.getText().toString());
        calculatorModel.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).saveCalculator(project, calculatorModel);
    }
}
