/*
 * Fragment that shows a thermo plan's project data and lets the user rename the plan. onCreateView
 * fills read-only address, contact, date and picture views from the arguments bundle and wires the
 * edit and save buttons to onClick. setCurrentPlan, also called from onResume, stores the project
 * and plan and copies the plan into the views through restoreDetails. The isEditMode flag decides
 * whether restoreDetails shows edit or view mode, and it survives rotation with the typed name.
 * Saving writes the name into the plan and hands the project and plan to the project manager.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Plan details fragment features: - show details - edit details.
 */
public class ThermoDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private View.OnClickListener onClickListener;
    private ThermoModel currentThermoPlan;
    private ProjectModel project;
    private ImageView imgCameraPlan;
    private ImageView imgProjectPicturePlan;
    private Button btnEdit;
    private Button btnSave;
    private EditText editPlanName;
    /**
     * Records whether the name field is in edit mode; restoreDetails re-applies it and
     * onSaveInstanceState keeps it under "SELECTED_MODE".
     */
    private boolean isEditMode;
    private Button btnRetakePhoto;
    TextView planProjectName;
    TextView planDataHeading;

    TextView street;
    TextView streetNumber;
    TextView zipCode;
    TextView city;
    TextView country;
    TextView customerName;
    TextView phone;
    TextView email;
    TextView planName;
    TextView planLastChanged;
    TextView planLastChangedDate;
    TextView project_data_heading;
    Typeface mFont_boschsans_regular;
    /**
     * When true, the next touch on the name field clears its text and resets this flag.
     */
    boolean isPictureCreated;
    boolean isEditForFirstTime = false;
    String  projectId = null;

    /**
     * Factory method to create a instance of {link ThermoDetailsFragment}.
     */
    public static ThermoDetailsFragment newInstance()
    {
        return new ThermoDetailsFragment();
    }


    public boolean isEditForFirstTime()
    {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditForFirstTime)
    {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    public boolean getDetailsMode()
    {
        return isEditMode;
    }

    public void setEditMode(boolean value)
    {
        isEditMode = value;
    }

    public void setIsPictureCreated(boolean pictureCreated)
    {
        isPictureCreated = pictureCreated;
    }

    public boolean isPictureCreated()
    {
        return isPictureCreated;
    }

    /**
     * Needs onCreateView to have run first, because editPlanName is only assigned there.
     */
    public void setEditPlanName(String planName)
    {
        editPlanName.setText(planName);
    }

    public void setPlanDataHeading(String planHeading)
    {
        planDataHeading.setText(planHeading);
    }
    public void setPlanName(String planName)
    {
        this.planName.setText(planName);
    }
    /**
     * Reloads the plan's stored name, dropping unsaved edits. restoreDetails re-applies the mode
     * held in isEditMode, so setDetailsEditMode(false) must come after it to leave the screen in
     * view mode.
     */
    public void cancel()
    {
        restoreDetails(currentThermoPlan);
        setDetailsEditMode(false);
    }

    @Override
    public void onClick(View v)
    {
        // Save also clears the picture and first-time flags and hides the keyboard. The cast needs
        // the host activity to be a ThermoActivity.
        switch (v.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                onSave();
                setIsPictureCreated(false);
                setEditForFirstTime(false);
                ((ThermoActivity)getActivity()).hideSoftKeyboard();
                break;
            default:
                break;
        }

        // Every click is forwarded to the registered callback after this fragment has handled it,
        // including clicks on buttons not matched above.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/boschsans_medium.ttf");

        // The fragment expects an arguments bundle holding the project fields read below, keyed as
        // "street", "zip_code", "city" and so on.
        Bundle bundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);

        planProjectName = (TextView) view.findViewById(R.id.plan_project_name);
        planProjectName.setText(bundle.getString("project_name"));

        planProjectName.setTypeface(mFont_boschsans_regular);

        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);

        street = (TextView) view.findViewById(R.id.plan_project_street);
        streetNumber = (TextView) view.findViewById(R.id.plan_project_street_num);

        project_data_heading = (TextView) view.findViewById(R.id.project_data_heading);
        project_data_heading.setTypeface(mFont_boschsans_regular);

        // A trailing space separates street and number only when both are present. For example,
        // "Main" and "5" show as "Main " next to "5"; if only one is set, the other view is
        // emptied.
        if(bundle.getString("street_num") != null &&
                !bundle.getString("street_num").isEmpty() &&
                bundle.getString("street") != null &&
                !bundle.getString("street").isEmpty()) {
            street.setText(bundle.getString("street") + " ");
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText(bundle.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);
        } else if(bundle.getString("street_num") != null &&
                !bundle.getString("street_num").isEmpty()) {
                street.setText("");
                streetNumber.setText(bundle.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            } else if(bundle.getString("street") != null &&
                !bundle.getString("street").isEmpty()) {
                    street.setText(bundle.getString("street"));
                    street.setTypeface(mFont_boschsans_regular);
                    streetNumber.setText("");
        }else {
            street.setText("");
            streetNumber.setText("");
        }
        zipCode = (TextView) view.findViewById(R.id.plan_project_zip);
        city = (TextView) view.findViewById(R.id.plan_project_city);
        // Same rule for postcode and city: "70469" and "Stuttgart" give "70469 " beside
        // "Stuttgart", while a single value shows alone.
        if(bundle.getString("city") != null &&
                !bundle.getString("city").isEmpty() &&
                bundle.getString("zip_code") != null &&
                !bundle.getString("zip_code").isEmpty()) {
            zipCode.setText(bundle.getString("zip_code") + " ");
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText(bundle.getString("city"));
            city.setTypeface(mFont_boschsans_regular);
        }else  if(bundle.getString("city") != null &&
                !bundle.getString("city").isEmpty()) {
                    zipCode.setText("");
                    city.setText(bundle.getString("city"));
                    city.setTypeface(mFont_boschsans_regular);
                } else if(bundle.getString("zip_code") != null &&
                !bundle.getString("zip_code").isEmpty()) {
                    zipCode.setText(bundle.getString("zip_code"));
                    zipCode.setTypeface(mFont_boschsans_regular);
                    city.setText("");
                }else {
                    zipCode.setText("");
                    city.setText("");
        }
        country = (TextView) view.findViewById(R.id.plan_project_country);
        country.setText(bundle.getString("country"));
        country.setTypeface(mFont_boschsans_regular);

        customerName = (TextView) view.findViewById(R.id.plan_project_contact_person);
        customerName.setText(bundle.getString("customer_name"));
        customerName.setTypeface(mFont_boschsans_regular);

        phone = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        phone.setText(bundle.getString("phone"));
        phone.setTypeface(mFont_boschsans_regular);

        email = (TextView) view.findViewById(R.id.plan_project_contact_email);
        email.setText(bundle.getString("email"));
        email.setTypeface(mFont_boschsans_regular);

        planName = (TextView) view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.plan_name));
        planName.setTypeface(mFont_boschsans_regular);

        planLastChanged = (TextView) view.findViewById(R.id.plan_last_changed);
        // Strips every colon from the "last changed" label so it reads as a plain heading.
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        planLastChanged.setTypeface(mFont_boschsans_regular);

        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(bundle.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);

        projectId = bundle.getString("project_identifier");

        imgProjectPicturePlan = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) view.findViewById(R.id.img_camera_plan);
        // A picture replaces the white placeholder only when decodeFile returns a bitmap; if
        // decoding fails, the image view keeps its layout default.
        if(bundle.getString("project_image") != null) {
            // Sizes from the layout params; these are used as the target size for down-sampling,
            // so a match_parent or wrap_content value (negative) gives a full-size decode with
            // scale 1.
            Bitmap bmp = decodeFile(bundle.getString("project_image"), imgProjectPicturePlan.getLayoutParams().width, imgProjectPicturePlan.getLayoutParams().height);
            if(bmp != null) {
                imgProjectPicturePlan.setImageBitmap(bmp);
                imgCameraPlan.setVisibility(View.GONE);
            }
        }
        else {
            imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
            imgCameraPlan.setVisibility(View.VISIBLE);
            imgCameraPlan.setImageResource(R.drawable.ic_card_camera);
        }

        // This runs after both branches above, so the camera icon ends hidden whichever branch
        // ran.
        imgCameraPlan.setVisibility(View.GONE);

        btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        setEditPlanName((EditText) view.findViewById(R.id.plan_name_edit_text));
        getEditPlanName().setHint(R.string.thermo_name);

        if(currentThermoPlan != null) {
            getEditPlanName().setText(currentThermoPlan.getName());
        }
        // Puts the cursor after the last character so typing appends to the current name.
        getEditPlanName().setSelection(getEditPlanName().getText().length());
        getEditPlanName().setTypeface(mFont_boschsans_regular);
        getEditPlanName().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the name has a non-whitespace character; "   " trims
                // to length 0 and disables it.
                if(s.toString().trim().length()>0){
                    btnSave.setEnabled(true);
                }else{
                    btnSave.setEnabled(false);
                }
            }
        });
        getEditPlanName().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the prefilled name on the first touch after a picture was created.
                // Returning false lets the field still handle the touch for focus and cursor
                // placement.
                if (isPictureCreated){
                    getEditPlanName().setText("");
                    setIsPictureCreated(false);
                }
                return false;
            }
        });

        // Only a plan set before the view was built switches both headings to the thermo strings.
        if(currentThermoPlan != null) {
            btnRetakePhoto.setVisibility(View.GONE);
            setPlanDataHeading(getResources().getString(R.string.thermo_data));
            setPlanName(getResources().getString(R.string.thermo_name));
        }
        // After a configuration change, the typed name and edit flag are restored; onResume later
        // turns the flag into the matching button layout through restoreDetails.
        if (savedInstanceState != null) {
            String data = savedInstanceState.getString("INPUT_NAME", "");
            if(data != null)
            getEditPlanName().setText(data);
            setEditMode(savedInstanceState.getBoolean("SELECTED_MODE", false));
        }
        return view;
    }

    /**
     * Handles saving data to be displayed on screen rotate
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the field text and the edit flag so onCreateView can read them back on rotation.
        if(getEditPlanName().getText().toString() != null) {
            outState.putString("INPUT_NAME", getEditPlanName().getText().toString());
            outState.putBoolean("SELECTED_MODE", getDetailsMode());
        }
    }


    /**
     * This method to decode the image file
     *
     * @param path : Used to set local image path.
     * @param deviceWidth : Used to set device width.
     * @param deviceHeight : Used to set device height.
     */
    protected Bitmap decodeFile(String path, int deviceWidth, int deviceHeight) {
        // The file is read twice: once for its dimensions only and once to decode the pixels.
        // Returns null if the file is missing, and passes on whatever decodeStream returns for the
        // second decode.
        try {
            Bitmap b = null;
            File f = new File(path);
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
            // memory is allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            int scale = 1;
            int targetWidth = o.outWidth;
            int targetHeight = o.outHeight;
            // Halves the size while both halves still reach the target. For a 4000x3000 image and
            // a 500x400 target: 2000x1500 gives scale 2, 1000x750 gives 4, then 500x375 stops
            // because 375 < 400, so inSampleSize is 4.
            while (deviceWidth > 0 && deviceHeight > 0
                    && targetWidth / 2 >= deviceWidth && targetHeight / 2 >= deviceHeight) {
                targetWidth /= 2;
                targetHeight /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
            return b;
        } catch (FileNotFoundException exception) {
            Log.e("AbstractBaseFragment", "FileNotFoundException ", exception);
        }
        return null;
    }
    /**
     * Does nothing until a plan has been set. setDetailsEditMode changes the views and setEditMode
     * records the flag that restoreDetails and onSaveInstanceState read.
     */
    public void onEdit()
    {
        if (currentThermoPlan != null) {
            setDetailsEditMode(true);
            setEditMode(true);
        }
    }

    @Override
    public void onResume()
    {
        // Re-applies the stored plan now that the views exist; a call to setCurrentPlan made
        // earlier only stored the values.
        super.onResume();
        setCurrentPlan(project, currentThermoPlan);
    }

    /**
     * Can be called before or after onCreateView: restoreDetails does nothing while btnEdit is
     * still null.
     */
    public void setCurrentPlan(ProjectModel project, ThermoModel thermoPlan)
    {
        this.project = project;
        currentThermoPlan = thermoPlan;
        restoreDetails(currentThermoPlan);
    }

    /**
     * Changes the views only; the isEditMode field is set separately by callers.
     */
    private void setDetailsEditMode(boolean isEditMode)
    {
        // Edit and save swap places. INVISIBLE rather than GONE keeps each button's space in the
        // layout.
        btnEdit.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        // The keyboard is hidden whenever edit mode ends, whether by save, cancel or restore.
        if(!isEditMode){
            ((ThermoActivity)getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, isEditMode);
        getEditPlanName().setSelection(getEditPlanName().getText().length());

        // In edit mode the field takes focus and gets the shape background; otherwise it gets a
        // plain white background.
        if (isEditMode) {
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }

    }

    public void setOnClickListener(View.OnClickListener callback)
    {
        onClickListener = callback;
    }

    /**
     * The flag is cleared before storing, and the screen returns to view mode after the plan is
     * written. Nothing happens if no plan is set.
     */
    public void onSave()
    {
        if (currentThermoPlan != null) {
            setEditMode(false);
            storeDetails(currentThermoPlan);
            setDetailsEditMode(false);
        }
    }

    private void restoreDetails(ThermoModel plan)
    {
        // Views are touched only after onCreateView has assigned btnEdit and a plan exists. The
        // name field is overwritten with the plan's name, so unsaved text is lost.
        if (btnEdit != null && plan != null) {
            setEditText(R.id.plan_name_edit_text, plan != null ? plan.getName() : "");

            // Show the plan's last modified date.
            String datetime = JsonUtils.formatPlanDate(plan.getModifiedDate());

            planLastChangedDate.setText(datetime);
            btnEdit.setEnabled(plan != null);
            // Re-applies the remembered mode so the buttons and field match isEditMode after a
            // reload.
            if (isEditMode) {
                setDetailsEditMode(true);
            } else  {
                setDetailsEditMode(false);
            }
        }
    }

    private void storeDetails(ThermoModel plan) {
        // The name is stored exactly as typed, including leading or trailing spaces; the
        // TextWatcher only blocks an all-whitespace name.
        plan.setName(getEditPlanName().getText().toString());

        plan.setModified(true);

        IProjectManager mgr = MeasuringMasterApp.getProjectManager(getActivity());
        // The project's modified flag depends on whether the current plan has an images folder:
        // null gives false, and any folder gives true.
        if (currentThermoPlan.getImagesFolder() == null) {
            project.setModified(false);
        }
        else {
            project.setModified(true);
        }
        // The project manager from the application receives both the project and the updated plan
        // to save.
        mgr.saveThermoModel(project, plan);
    }

    public EditText getEditPlanName() {
        return editPlanName;
    }

    /**
     * Replaces the field reference itself, unlike the String overload above, which only sets the
     * text.
     */
    public void setEditPlanName(EditText editPlanName) {
        this.editPlanName = editPlanName;
    }
}
