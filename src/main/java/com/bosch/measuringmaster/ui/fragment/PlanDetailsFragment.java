/*
 * Shows the details of one plan: project address, contact data, picture and last-changed date are
 * read from the fragment's arguments, and the plan name can be edited. The host hands over the
 * project and plan through setCurrentPlan, which onResume applies again. restoreDetails fills in
 * the plan's date and brings the screen back to edit or read-only mode according to the mode flag.
 * The Edit button enters edit mode, and Save writes the name into the plan and persists it through
 * the project manager. Each button click is then also passed to the listener given to
 * setOnClickListener, and quick sketch and picture plans get their own labels and default names.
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
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PlanDetailsFragment extends AbstractBaseFragment implements View.OnClickListener{
    TextView project_data_heading,planName;

    private PlanModel currentPlan;
    private ProjectModel project;
    LinearLayout llPlanNameLayout;
    /**
     * Set through setIsQuickSketch; the layout choices below read the plan's own isQuickSketch()
     * instead.
     */
    boolean isQuickSketch;
    TextView phone;
    TextView email;
    /**
     * Name remembered by setEditPlanName, so onCreateView can put it back in the field after an
     * orientation change or when no plan is set.
     */
    String planNameText;
    String projectId=null;
    TextView country;
    TextView city;
    TextView zipCode;
    TextView streetNumber;
    TextView street;
    TextView customerName;
    TextView planProjectName,planLastChanged,planLastChangedDate,planDataHeading;
    Typeface mFont_boschsans_regular;
    private ImageView imgProjectPicturePlan;
    private ImageView imgCameraPlan;
    /**
     * When true, onCreateView fills the name field from planNameText instead of the current plan's
     * name.
     */
    private boolean isOrientationChange = false;

    public static PlanDetailsFragment newInstance() {
        return new PlanDetailsFragment();
    }

    public void setIsQuickSketch(boolean isQuickSketch){
        this.isQuickSketch = isQuickSketch;
    }

    /**
     * Stores the text as well as showing it. A view rebuilt with isOrientationChange true then
     * restores this text, not the plan's saved name.
     */
    public void setEditPlanName(String s, boolean isOrientationChange){
        setEditText(R.id.plan_name_edit_text, s);
        planNameText = s;
        this.isOrientationChange = isOrientationChange;
    }
    public void setPlanDataHeading(String s){
        planDataHeading.setText(s);
    }
    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * While true, the first touch on the name field clears it, so the user does not have to delete
     * a default name such as the new-sketch text. onSave sets it back to false.
     */
    boolean isEditForFirstTime=false;
    public void setHintName(String s){
        editPlanName.setHint(s);
    }

    public void setPlanName(String s){
        planName.setText(s);
    }

    /**
     * Drops unsaved edits: the field gets the plan's stored name back, the date and button states
     * are refreshed, and the screen returns to read-only mode.
     */
    public void cancel() {
        if (currentPlan != null) editPlanName.setText(currentPlan.getName());
        restoreDetails(currentPlan);
        setDetailsEditMode(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFont_boschsans_regular= Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        Bundle bundle = getArguments();
        View rootView = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        llPlanNameLayout=(LinearLayout)rootView.findViewById(R.id.linearLayoutPlanNameEditText);
        planProjectName=(TextView)rootView.findViewById(R.id.plan_project_name);
        // The arguments bundle carries the project fields under fixed keys such as project_name,
        // street and zip_code. Each key is read directly from it.
        planProjectName.setText(bundle.getString("project_name"));
        planProjectName.setTypeface(mFont_boschsans_regular);
        planDataHeading=(TextView)rootView.findViewById(R.id.plan_data_heading);
        street=(TextView)rootView.findViewById(R.id.plan_project_street);
        streetNumber=(TextView)rootView.findViewById(R.id.plan_project_street_num);
        project_data_heading=(TextView)rootView.findViewById(R.id.project_data_heading);
        // A trailing space is added to the street only when a number follows it. For example,
        // street "Main" and number "5" become "Main " and "5", while a street with no number shows
        // just "Main".
        if(bundle.getString("street_num") != null && !(bundle.getString("street_num").isEmpty())) {
            if (bundle.getString("street") != null && !(bundle.getString("street").isEmpty())) {
                street.setText(bundle.getString("street") + " ");
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText(bundle.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            } else {
                street.setText("");
                streetNumber.setText(bundle.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            }
        }
        else{
            if (bundle.getString("street") != null && !(bundle.getString("street").isEmpty())) {
                street.setText(bundle.getString("street"));
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText("");
            }
            else{
                street.setText("");
                streetNumber.setText("");
            }
        }
        zipCode=(TextView)rootView.findViewById(R.id.plan_project_zip);
        city=(TextView)rootView.findViewById(R.id.plan_project_city);
        // Same pattern for the postal line: the zip code gets a trailing space only when a city
        // follows. Zip "10115" with city "Berlin" shows "10115 " and "Berlin".
        if(bundle.getString("city") != null && !(bundle.getString("city").isEmpty())) {
            if (bundle.getString("zip_code") != null && !(bundle.getString("zip_code").isEmpty())) {
                zipCode.setText(bundle.getString("zip_code") + " ");
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText(bundle.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            } else {
                zipCode.setText("");
                city.setText(bundle.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            }
        }
        else{
            if (bundle.getString("zip_code") != null && !(bundle.getString("zip_code").isEmpty())) {
                zipCode.setText(bundle.getString("zip_code"));
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText("");
            }
            else{
                zipCode.setText("");
                city.setText("");
            }
        }
        country=(TextView)rootView.findViewById(R.id.plan_project_country);
        country.setText(bundle.getString("country"));
        country.setTypeface(mFont_boschsans_regular);
        customerName=(TextView)rootView.findViewById(R.id.plan_project_contact_person);
        customerName.setText(bundle.getString("customer_name"));
        customerName.setTypeface(mFont_boschsans_regular);
        phone=(TextView)rootView.findViewById(R.id.plan_project_contact_phone);
        phone.setText(bundle.getString("phone"));
        phone.setTypeface(mFont_boschsans_regular);
        email=(TextView)rootView.findViewById(R.id.plan_project_contact_email);
        email.setText(bundle.getString("email"));
        email.setTypeface(mFont_boschsans_regular);
        planName=(TextView)rootView.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.plan_name));
        planName.setTypeface(mFont_boschsans_regular);
        project_data_heading.setTypeface(mFont_boschsans_regular);
        planLastChanged=(TextView)rootView.findViewById(R.id.plan_last_changed);
        // Every colon in the last-changed label is removed, because the date is shown beside it in
        // its own view.
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":",""));
        planLastChanged.setTypeface(mFont_boschsans_regular);
        planLastChangedDate=(TextView)rootView.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(bundle.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);
        projectId = bundle.getString("project_identifier");
        imgProjectPicturePlan = (ImageView) rootView.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) rootView.findViewById(R.id.img_camera_plan);
        if (bundle.getString("project_image") != null) {
            // The picture is decoded at about the size of the image view's layout params, so a
            // large camera photo is not loaded at full resolution. If decoding returns null, the
            // view is left as inflated.
            Bitmap bm = decodeFile(bundle.getString("project_image"), imgProjectPicturePlan.getLayoutParams().width, imgProjectPicturePlan.getLayoutParams().height);
            if (bm != null) {
                imgProjectPicturePlan.setImageBitmap(bm);
                imgCameraPlan.setVisibility(View.GONE);
            }
        } else {
            imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
            imgCameraPlan.setVisibility(View.VISIBLE);
            imgCameraPlan.setImageResource(R.drawable.ic_card_camera);
        }
        // The camera icon is hidden at this point, whichever branch above ran.
        imgCameraPlan.setVisibility(View.GONE);
        btnRetakePhoto = (Button) rootView.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);// hiding retake photo button
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        btnEdit = (Button) rootView.findViewById(R.id.btn_edit);

        btnEdit.setOnClickListener(this);

        editPlanName = (EditText) rootView.findViewById(R.id.plan_name_edit_text);
        // The plan's saved name wins unless the view is being rebuilt after an orientation change.
        // In that case, or with no plan, the name last passed to setEditPlanName is used.
        if (currentPlan != null && !isOrientationChange) editPlanName.setText(currentPlan.getName());
        else editPlanName.setText(planNameText);

        // Places the cursor after the last character of the name.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(mFont_boschsans_regular);
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save stays enabled only while the name has a character that is not whitespace. A
                // name of just spaces disables it.
                if(s.toString().trim().length()>0){
                   btnSave.setEnabled(true);
                }else{
                   btnSave.setEnabled(false);
                }
            }
        });
        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below lets the normal touch handling still run, so the tap also
                // places the cursor and can bring up the keyboard after the field is cleared.
                if(isEditForFirstTime){
                    editPlanName.setText("");
                    setEditForFirstTime(false);

                }
                return false;
            }
        });



        // This check reads project as well as currentPlan, so a quick sketch plan must be given
        // together with its project before the view is created. The convert button appears only
        // when the project has the detailed-plan option, and it is enabled only when the sketch
        // has walls.
        if(currentPlan!=null && currentPlan.isQuickSketch()){
           if(project.isCheckboxDetailedPlan()) {
               btnRetakePhoto.setText(R.string.convert_to_plan);
               btnRetakePhoto.setVisibility(View.VISIBLE);
               btnRetakePhoto.setEnabled(currentPlan.hasWalls());
           }
            setEditPlanName(getResources().getString(R.string.new_sketch), false);
            setPlanDataHeading(getResources().getString(R.string.quick_sketch_data));
            setPlanName(getResources().getString(R.string.quick_sektch_name));
            setHintName(getResources().getString(R.string.quick_sektch_name));
        }else if(currentPlan!=null && currentPlan.isPicture()){
            setEditPlanName(getResources().getString(R.string.new_picture), false);
            setPlanDataHeading(getResources().getString(R.string.picture_data));
            setPlanName(getResources().getString(R.string.picture_name));
        }else{

            btnRetakePhoto.setVisibility(View.GONE);// hiding retake photo button
        }
        return rootView;
    }

    /**
     * The first decode reads only the image size, with inJustDecodeBounds set. The second decodes
     * the pixels with the chosen power-of-two sample size. For example, a 4000x3000 file requested
     * at 500x400 halves to 2000x1500 (scale 2) and then to 1000x750 (scale 4). It stops there
     * because 375 is below 400, and returns a bitmap of about 1000x750. A missing file is logged
     * and gives null.
     */
    protected Bitmap decodeFile(String filePath, int widthRequired, int heightRequired) {
        try {
            File file = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, o);
            final int REQUIRED_WIDTH = widthRequired;
            final int REQUIRED_HIGHT = heightRequired;
            int scale = 1;
            int imageWidth = o.outWidth;
            int imageHeight = o.outHeight;
            // double the sample size while the halved image still covers the requested size
            while (true) {
                // Both halved dimensions must still cover the requested size. Once either would
                // fall short, the current scale is kept. A requested size of zero or less keeps
                // scale 1.
                if (REQUIRED_WIDTH > 0 && REQUIRED_HIGHT > 0
                        && (imageWidth / 2 >= REQUIRED_WIDTH) && (imageHeight / 2 >= REQUIRED_HIGHT)) {
                    imageWidth /= 2;
                    imageHeight /= 2;
                    scale *= 2;
                } else {
                    break;
                }
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
        } catch (FileNotFoundException e) {
            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
        }
        return null;
    }

    /**
     * Does nothing until a plan has been set.
     */
    public void onEdit() {
        if(currentPlan!=null) {
            setDetailsEditMode(true);
        }
    }
    private Button btnSave;
    private Button btnEdit;
    private Button btnRetakePhoto;
    private EditText editPlanName;
    private boolean isEditMode;

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored project and plan, so the date and edit state match the plan again
        // once the view exists.
        setCurrentPlan(project, currentPlan);
    }

    /**
     * Before onCreateView has run, restoreDetails does nothing because the buttons are still null.
     * The values are still stored, and onResume applies them later.
     */
    public void setCurrentPlan(ProjectModel project, PlanModel plan){
        this.project = project;
        this.currentPlan = plan;
        restoreDetails(currentPlan);
    }

    /**
     * Mirror of isEditMode that restoreDetails reads to choose which mode to restore.
     * setDetailsMode can change it without touching the views.
     */
    private boolean mode;
    /**
     * Switches between editing and read-only. Edit and Save swap visibility, and the field is
     * enabled or disabled. Save is re-enabled from the current text, and the field gets the shape
     * background in edit mode or white otherwise. Leaving edit mode casts the host to PlanActivity
     * to hide the keyboard, so this fragment must sit in a PlanActivity.
     */
    private void setDetailsEditMode(boolean isInEditMode) {
        isEditMode = isInEditMode;
        btnEdit.setVisibility(isInEditMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isInEditMode ? View.VISIBLE : View.INVISIBLE);
        if(!isInEditMode) {
            ((PlanActivity)getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, isInEditMode);
        editPlanName.setSelection(editPlanName.getText().length());
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());
        mode=isInEditMode;
        if(isInEditMode){

            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);

        }
        else{
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }
    /**
     * Reports the mode last applied to the views.
     */
    public boolean getDetailsMode(){
        return isEditMode;
    }
    /**
     * Sets only the flag that restoreDetails reads, so the next onResume comes back in the given
     * mode without the buttons changing now.
     */
    public void setDetailsMode(boolean mod){
        mode =mod;
    }
    /**
     * Runs only once the views exist and a plan is given. It shows the plan's formatted modified
     * date and enables Save from the stored name.
     */
    private void restoreDetails(PlanModel plan) {
        if(btnEdit!=null && plan!=null) {
            String lastModifiedDate = JsonUtils.formatPlanDate(plan.getModifiedDate());
            planLastChangedDate.setText(lastModifiedDate);
            btnEdit.setEnabled(plan != null);
            btnSave.setEnabled(!plan.getName().trim().isEmpty());
            // In read-only mode the edit setup runs once and is then undone, so the screen ends
            // read-only with the keyboard hidden. In edit mode the field also takes focus, and the
            // window is set to pan so the keyboard does not cover it.
            if (!mode) {
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                setDetailsEditMode(true);
                if (editPlanName.requestFocus()) {
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        }
    }

    /**
     * Optional outside listener. onClick calls it after the fragment has handled its own buttons.
     */
    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        // Save and Edit are handled here first. The convert/retake button has no case, so a click
        // on it only reaches the outside listener.
        switch (v.getId()) {
            case R.id.btn_save:
                onSave();
                ((PlanActivity)getActivity()).hideSoftKeyboard();
                break;
            case R.id.btn_edit:
                onEdit();
                break;
        }
        if (onClickListener != null)
            onClickListener.onClick(v);
    }

    /**
     * Persists the name, returns to read-only mode, and stops the next touch from clearing the
     * field.
     */
    public void onSave() {
        if (currentPlan != null) {
            storeDetails(currentPlan);
            setDetailsEditMode(false);
            setEditForFirstTime(false);
        }
    }
    /**
     * Reads project and currentPlan without a null check, so both must be set before this is
     * called. If the button view does not exist yet, nothing changes.
     */
    public void enableConvertButton(){
        if(project.isCheckboxDetailedPlan()) {
            if (btnRetakePhoto != null) {
                btnRetakePhoto.setVisibility(View.VISIBLE);
                btnRetakePhoto.setEnabled(currentPlan.hasWalls());
            }
        }
    }
    /**
     * Gives the field's text without surrounding whitespace, whereas storeDetails saves the text
     * exactly as typed.
     */
    public String getPlanName(){
        return editPlanName.getText().toString().trim();
    }

    /**
     * An empty field leaves the plan untouched. Otherwise the typed text becomes the name, the
     * plan is marked modified, and it is saved through the project manager under the current
     * project.
     */
    private void storeDetails(PlanModel plan) {
        if (!editPlanName.getText().toString().isEmpty()) {
            plan.setName(editPlanName.getText().toString());
            plan.setModified(true);
            MeasuringMasterApp.getProjectManager(getActivity()).savePlan(project, plan);
        }
    }

}
