/*
 * Shows a picture's project details and lets the user rename the picture. onCreateView fills the
 * read-only project fields from the argument bundle, loads a downscaled project image and wires
 * the buttons and the name field. setCurrentPlan, which onResume calls again with the stored
 * models, keeps the project and picture and refreshes the date and buttons once the view exists.
 * onEdit, onSave and cancel switch between view and edit mode through setDetailsEditMode.
 * storeDetails writes the edited name into the picture and saves it through the project manager.
 * Every click is handled here first and then passed on to any listener given to
 * setOnClickListener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The host activity must be a PictureActivity, because the save click and leaving edit mode cast
 * getActivity() to it to hide the keyboard.
 */
public class PictureDetailsFragment extends AbstractBaseFragment implements View.OnClickListener{
    /**
     * Outside listener that onClick calls after its own handling, for every view id.
     */
    private View.OnClickListener onClickListener;
    private ProjectModel project;
    private PictureModel currentPicture;
    String projectId = null;
    private ImageView imgProjectPicturePlan;
    private ImageView imgCameraPlan;
    /**
     * Mode that restoreDetails applies each time it runs; cancel and onSave leave it unchanged.
     */
    private boolean isEditMode;
    private Button btnEdit;
    private Button btnRetakePhoto;
    private Button btnSave;
    private EditText editPlanName;
    boolean isPictureCreated;
    /**
     * While true, the first touch or click on the name field empties it, so a default name can be
     * typed over.
     */
    boolean isEditForFirstTime = false;
    Typeface mFont_boschsans_regular;
    TextView city;
    TextView country;
    TextView customerName;
    TextView email;
    TextView phone;
    TextView planDataHeading;
    TextView planLastChanged;
    TextView planLastChangedDate;
    TextView planName;
    TextView planProjectName;
    TextView project_data_heading;
    TextView street;
    TextView streetNumber;
    TextView zipCode;
    /**
     * Name text that onCreateView puts in the field when no picture is set or after a rotation.
     */
    String pictureNameText;
    LinearLayout llPlanNameLayout;
    /**
     * Set by setEditPlanName; when true, onCreateView uses pictureNameText rather than the
     * picture's own name.
     */
    private boolean isOrientationChange = false;



    public static PictureDetailsFragment newInstance() {
        return new PictureDetailsFragment();
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    public void setEditMode(boolean mEditableMode) {
        this.isEditMode = mEditableMode;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    public void setIsPictureCreated(boolean isPictureCreated) {
        this.isPictureCreated = isPictureCreated;
    }

    public boolean isPictureCreated() {
        return isPictureCreated;
    }

    /**
     * Keeps the title in pictureNameText and records whether it comes from a rotation, so a view
     * rebuilt later shows the same text.
     */
    public void setEditPlanName(String title,boolean isOrientationChanged) {
        setEditText(R.id.plan_name_edit_text,title);
        pictureNameText = title;
        isOrientationChange = isOrientationChanged;
    }

    public void setPlanDataHeading(String heading) {
        planDataHeading.setText(heading);
    }

    public void setPlanName(String text) {
        planName.setText(text);
    }

    /**
     * Puts back the stored name, using the thermal name for a thermal picture when it is not
     * empty. It then refreshes the details and forces view mode, even if restoreDetails had
     * switched to edit mode because isEditMode is still set.
     */
    public void cancel() {
        if (getActivity() != null) {
            if (editPlanName != null && currentPicture != null) {
                editPlanName.setText(currentPicture.isThermalPicture() && currentPicture.getThermalName() != null
                        && !currentPicture.getThermalName().isEmpty() ? currentPicture.getThermalName() : currentPicture.getName());
            }
            restoreDetails(currentPicture);
            setDetailsEditMode(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                    // Saves before the first-time flag is cleared and the keyboard is hidden;
                    // onSave does nothing when no picture is set.
                    onSave();
                setEditForFirstTime(false);
                ((PictureActivity) getActivity()).hideSoftKeyboard();
                break;
            case R.id.plan_name_edit_text:
                // Same clearing as the touch listener, so a default name goes away on the first
                // click as well as the first touch.
                if(isEditForFirstTime) {
                    editPlanName.setText("");
                    pictureNameText = "";
                    setEditForFirstTime(false);
                }

                break;
        }

        // Runs after the switch, so the outside listener sees the state as it is after an edit,
        // save or clear.
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Font loaded from the app assets and applied to most of the text views below.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // The arguments must be set before the view is created; each getString below reads from
        // this bundle.
        Bundle bundleData = getArguments();

        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        llPlanNameLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);
        planProjectName = (TextView) view.findViewById(R.id.plan_project_name);
        planProjectName.setText(bundleData.getString("project_name"));
        planProjectName.setTypeface(mFont_boschsans_regular);
        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);

        street = (TextView) view.findViewById(R.id.plan_project_street);
        streetNumber = (TextView) view.findViewById(R.id.plan_project_street_num);
        project_data_heading = (TextView) view.findViewById(R.id.project_data_heading);
        project_data_heading.setTypeface(mFont_boschsans_regular);

        // When both parts exist, a trailing space joins them, so "Main St" and "5" show as "Main
        // St 5". When only one exists, the other view is emptied so no old text stays.
        if (bundleData.getString("street_num") != null && !bundleData.getString("street_num").isEmpty()
                && bundleData.getString("street")!= null && !bundleData.getString("street").isEmpty()) {
            street.setText(bundleData.getString("street") + " ");
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText(bundleData.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);

        } else if (bundleData.getString("street_num") != null && !bundleData.getString("street_num").isEmpty()) {
            street.setText("");
            streetNumber.setText(bundleData.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);

        } else if (bundleData.getString("street") != null && !bundleData.getString("street").isEmpty()) {

            street.setText(bundleData.getString("street"));
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText("");
        } else {
            street.setText("");
            streetNumber.setText("");
        }

        zipCode = (TextView) view.findViewById(R.id.plan_project_zip);
        city = (TextView) view.findViewById(R.id.plan_project_city);

        // Same pattern as the street: zip "12345" and city "Berlin" show as "12345 Berlin", and a
        // missing part is left blank.
        if (bundleData.getString("city") != null && !bundleData.getString("city").isEmpty()
                && bundleData.getString("zip_code") != null && !bundleData.getString("zip_code").isEmpty()) {
            zipCode.setText(bundleData.getString("zip_code") + " ");
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText(bundleData.getString("city"));
            city.setTypeface(mFont_boschsans_regular);

        } else if (bundleData.getString("city") != null && !bundleData.getString("city").isEmpty()) {
            zipCode.setText("");
            city.setText(bundleData.getString("city"));
            city.setTypeface(mFont_boschsans_regular);

        } else if (bundleData.getString("zip_code") != null && !bundleData.getString("zip_code").isEmpty()) {
            zipCode.setText(bundleData.getString("zip_code"));
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText("");

        } else {
            zipCode.setText("");
            city.setText("");
        }

        country = (TextView) view.findViewById(R.id.plan_project_country);
        country.setText(bundleData.getString("country"));
        country.setTypeface(mFont_boschsans_regular);
        customerName = (TextView) view.findViewById(R.id.plan_project_contact_person);
        customerName.setText(bundleData.getString("customer_name"));
        customerName.setTypeface(mFont_boschsans_regular);
        phone = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        phone.setText(bundleData.getString("phone"));
        phone.setTypeface(mFont_boschsans_regular);
        email = (TextView) view.findViewById(R.id.plan_project_contact_email);
        email.setText(bundleData.getString("email"));
        email.setTypeface(mFont_boschsans_regular);
        planName = (TextView) view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.plan_name));
        planName.setTypeface(mFont_boschsans_regular);

        planLastChanged = (TextView) view.findViewById(R.id.plan_last_changed);
        // Takes the "last changed" label from resources with every colon removed.
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        planLastChanged.setTypeface(mFont_boschsans_regular);

        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(bundleData.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);
        projectId = bundleData.getString("project_identifier");

        imgProjectPicturePlan = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) view.findViewById(R.id.img_camera_plan);

        if (bundleData.getString("project_image") != null) {
            // Decodes at about the size of the image view, so a large photo is not loaded at full
            // resolution. On a failed decode the view keeps its layout content.
            Bitmap bitmap = decodeFile(bundleData.getString("project_image"), imgProjectPicturePlan.getLayoutParams().width,
                    imgProjectPicturePlan.getLayoutParams().height);
            if (bitmap != null) {
                imgProjectPicturePlan.setImageBitmap(bitmap);
                imgCameraPlan.setVisibility(View.GONE);

            }
        } else {
            imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
            imgCameraPlan.setVisibility(View.VISIBLE);
            imgCameraPlan.setImageResource(R.drawable.ic_card_camera);

        }
        // The camera icon ends hidden whichever branch ran above.
        imgCameraPlan.setVisibility(View.GONE);

        btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        editPlanName= (EditText) view.findViewById(R.id.plan_name_edit_text);
        // Uses the picture's own name only on a fresh creation; after a rotation, or with no
        // picture yet, the saved pictureNameText is used.
        if(currentPicture != null && !isOrientationChange) {
           if(currentPicture.isThermalPicture()){
               editPlanName.setText((currentPicture.getThermalName()==null||currentPicture.getThermalName().isEmpty())?currentPicture.getName():currentPicture.getThermalName());
           }
           else {
               editPlanName.setText(currentPicture.getName());
           }
        }
        else {
            editPlanName.setText(pictureNameText);
        }
        // Puts the cursor after the last character of the name.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(mFont_boschsans_regular);
        editPlanName.setHint(getResources().getString(R.string.picture_name));
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                    // Save stays disabled for blank or whitespace-only text, so "  " cannot be
                    // saved from the button.
                    if (editable.toString().trim().length()>0){
                        btnSave.setEnabled(true);
                    }else{
                        btnSave.setEnabled(false);
                    }

            }
        });
        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs only once per first-time edit, because the flag is cleared at once.
                if(isEditForFirstTime) {
                    editPlanName.setText("");
                    pictureNameText = "";
                    setEditForFirstTime(false);
                }
                // Returning false lets the EditText still take the touch for focus, cursor and
                // keyboard.
                return false;
            }
        });

        // With a picture already set, the name text, heading and label are switched to the picture
        // wording, and setEditPlanName records that no rotation is involved.
        if(currentPicture !=null) {
            btnRetakePhoto.setVisibility(View.GONE);
            setEditPlanName(getResources().getString(R.string.new_picture),false);
            setPlanDataHeading(getResources().getString(R.string.picture_data));
            setPlanName(getResources().getString(R.string.picture_name));
        }
        return view;
    }

    /**
     * Reads only the image bounds first, then halves the size while both halves stay at or above
     * the target. For a 1600x1200 file and a 200x150 target, scale goes 1, 2, 4, 8 and stops at
     * 200x150, because 100 is below 200. Returns null when the file cannot be opened.
     */
    protected Bitmap decodeFile(String filePath, int imageWidth, int imageHeight) {

        try {

            // Decode image size
            File f = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Bounds-only decode: fills outWidth and outHeight without building a bitmap.
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            int scale = 1;

            int IMAGE_MAX_SIZE_SMALL_W = o.outWidth;
            int IMAGE_MAX_SIZE_SMALL_H = o.outHeight;

            while (true) {
                // A target width or height of zero or less stops the loop on the first pass with
                // scale 1. An image whose bounds could not be read gives outWidth of -1 and
                // breaks on the first pass with scale 1.
                if (imageWidth <= 0 || imageHeight <= 0
                        || IMAGE_MAX_SIZE_SMALL_W / 2 < imageWidth || IMAGE_MAX_SIZE_SMALL_H / 2 < imageHeight) {
                    break;
                }
                IMAGE_MAX_SIZE_SMALL_W /= 2;
                IMAGE_MAX_SIZE_SMALL_H /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Powers of two match how BitmapFactory applies inSampleSize.
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {

            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
            return null;

        }

    }

    /**
     * Does nothing until a picture is set; the mode flag is stored so later restoreDetails calls
     * keep edit mode.
     */
    public void onEdit() {
        if (currentPicture != null) {
            setDetailsEditMode(true);
            setEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored models so the date and buttons are current each time the fragment
        // is shown; with none set yet, restoreDetails does nothing.
        setCurrentPlan(project,currentPicture);
    }

    /**
     * Can be called before the view exists; the models are then only stored, and the view is
     * filled on the later onResume.
     */
    public void setCurrentPlan(ProjectModel project,PictureModel pictureModel) {
        this.project = project;
        this.currentPicture = pictureModel;
        restoreDetails(pictureModel);
    }

    /**
     * Needs the view to exist, since the buttons and name field are used directly. Edit and Save
     * share a place on screen, and only one of them is visible at a time.
     */
    public void setDetailsEditMode(boolean mode) {
        btnEdit.setVisibility(mode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
        if(!mode) {
            ((PictureActivity) getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, mode);
        editPlanName.setSelection(editPlanName.getText().length());
        // Save is enabled only when the shown name has non-blank text, matching the text watcher.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());
        if(mode){
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);

        }
        else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void onSave() {
        if (currentPicture != null) {
            storeDetails(currentPicture);
            setDetailsEditMode(false);
        }
    }

    /**
     * Skipped until onCreateView has run, checked through btnEdit, or when the picture is null.
     * For a thermal picture, Save depends on the thermal name, otherwise on the plain name.
     */
    private void restoreDetails(PictureModel picture) {
        if (btnEdit != null && picture!=null) {
             String date = JsonUtils.formatPlanDate(picture.getModifiedDate());
             planLastChangedDate.setText(date);
             btnEdit.setEnabled(picture != null);
            if(picture.isThermalPicture()) {
                btnSave.setEnabled(!(picture.getThermalName() == null || picture.getThermalName().trim().isEmpty()));
            }
            else {
                btnSave.setEnabled(!(picture.getName() == null || picture.getName().trim().isEmpty()));
            }
            if(isEditMode) {
              setDetailsEditMode(true);
            }
            else {
                setDetailsEditMode(false);
            }

        }

    }

    /**
     * Empty text saves nothing. For a thermal picture the text goes to the thermal name, otherwise
     * to the name.
     */
    private void storeDetails(PictureModel picture) {
        if (!editPlanName.getText().toString().isEmpty()) {
            if(picture.isThermalPicture()){
                picture.setThermalName(editPlanName.getText().toString());
            }
            else {
                picture.setName(editPlanName.getText().toString());
            }
            picture.setModified(true);
            // The project is marked modified only when the picture has an images folder; otherwise
            // the flag is set to false.
            if(currentPicture.getImagesFolder()==null) {
                project.setModified(false);
            }
            else {
                project.setModified(true);
            }
            // Persists the picture together with its project through the app's project manager.
            MeasuringMasterApp.getProjectManager(getActivity()).savePictureModel(project, picture);
        }
    }
    /**
     * Returns the name field's text with leading and trailing spaces removed; the view must exist.
     */
    public  String getPlanName(){
        return editPlanName.getText().toString().trim();
    }

}
