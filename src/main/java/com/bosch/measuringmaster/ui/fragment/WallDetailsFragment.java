/*
 * Shows a wall's name next to read-only project data taken from the fragment arguments, and lets
 * the user rename the wall and save it through the project manager. onCreateView fills the project
 * fields and picture once from the arguments bundle. The wall itself arrives through
 * setCurrentWall, and restoreDetails copies it into the views only after they exist, which is why
 * onResume repeats that call. The edit and save buttons switch between view and edit mode through
 * setDetailsEditMode, which keeps the mode and isEditMode flags in step, and every click is then
 * handed to an optional outside listener. The host activity must be a WallViewActivity, because
 * saving and leaving edit mode cast to it to hide the keyboard.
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
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class WallDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private EditText editPlanName;

    private ProjectModel project;
    private WallModel currentWall;
    private Button btnEdit, btnSave, btnRetakePhoto;
    /**
     * isEditMode is what getDetailsMode reports; mode is what restoreDetails reads to decide
     * whether to reopen in edit mode. setDetailsEditMode writes both, but setDetailsMode writes
     * only mode.
     */
    private boolean isEditMode;
    private boolean mode;
    /**
     * Optional listener that receives every click after this fragment has handled it; null means
     * the click is handled here only.
     */
    private View.OnClickListener onClickListener;
    private ImageView imgProjectPicturePlan;
    private ImageView imgCameraPlan;
    TextView planName, planDataHeading, planLastChangedDate, planLastChanged, project_data_heading;
    TextView country, customerName, phone, email, planProjectName;
    /**
     * While true, the first touch on the name field clears it. Saving also resets it to false.
     */
    private boolean isEditForFirstTime = false;
    /**
     * When true, onCreateView fills the name field from wallNameText rather than from the wall
     * model, so a name typed before the view was rebuilt is shown again.
     */
    private boolean isOrientationChange = false;
    boolean isQuickSketch;
    LinearLayout llPlanNameLayout;
    String projectId = null;
    Typeface mFont_boschsans_regular;
    String wallNameText;

    TextView street, streetNumber, zipCode, city;

    public static WallDetailsFragment newInstance() {
        return new WallDetailsFragment();
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    public void setIsQuickSketch(boolean isQuickSketch) {
        this.isQuickSketch = isQuickSketch;
    }

    /**
     * Writes the name into the field through the base-class helper and also keeps it in fields, so
     * a later onCreateView can refill the field from wallNameText.
     */
    public void setEditPlanName(String wallName, boolean isOrientationchange) {
        setEditText(R.id.plan_name_edit_text, wallName);
        wallNameText = wallName;
        this.isOrientationChange = isOrientationchange;

    }

    public void setPlanDataHeading(String planNameText) {
        planDataHeading.setText(planNameText);
    }

    public void setPlanName(String planNameText) {
        planName.setText(planNameText);
    }

    /**
     * Reloads the name from the wall model, which drops any unsaved typing, then forces view mode.
     * This holds even if restoreDetails had just reopened edit mode because mode was true.
     */
    public void cancel() {
        restoreDetails(currentWall);
        setDetailsEditMode(false);
    }

    @Override
    public void onClick(View v) {
        // Only edit and save have their own handling here. The retake-photo button also uses this
        // listener, so it reaches only the outside listener.
        switch (v.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                onSave();
                // Once a save has run, the first-touch clearing of the name field must not fire
                // again.
                setEditForFirstTime(false);
                ((WallViewActivity) getActivity()).hideSoftKeyboard();

                break;
        }
        // Runs after the internal handling, so the outside listener sees the new mode and the
        // already saved name.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_plan_detail, null);
        llPlanNameLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);
        planProjectName = (TextView) view.findViewById(R.id.plan_project_name);
        // Every project field comes from the arguments bundle, so getArguments must not be null
        // here or the first getString call fails.
        planProjectName.setText(args.getString("project_name"));
        planProjectName.setTypeface(mFont_boschsans_regular);

        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);
        planDataHeading.setText(getResources().getString(R.string.wall_data));

        street = (TextView) view.findViewById(R.id.plan_project_street);
        streetNumber = (TextView) view.findViewById(R.id.plan_project_street_num);

        project_data_heading = (TextView) view.findViewById(R.id.project_data_heading);
        project_data_heading.setTypeface(mFont_boschsans_regular);
        // Street and number share one line. When both are non-empty, the street gets a trailing
        // space as a separator, so "Main" and "5" show as "Main 5". When only one is present, the
        // other view is cleared so no stray space appears.
        if (args.getString("street_num") != null && !args.getString("street_num").isEmpty() && args.getString
                ("street") != null && !args.getString("street").isEmpty()) {
            street.setText(args.getString("street") + " ");
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText(args.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);
        } else if (args.getString("street_num") != null && !args.getString("street_num").isEmpty()) {
            street.setText("");
            streetNumber.setText(args.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);
        } else if (args.getString("street") != null && !args.getString("street").isEmpty()) {
            street.setText(args.getString("street"));
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText("");

        } else {
            street.setText("");
            streetNumber.setText("");
        }

        zipCode = (TextView) view.findViewById(R.id.plan_project_zip);
        city = (TextView) view.findViewById(R.id.plan_project_city);

        // Same rule for the postal line, with the zip code first: "12345" and "Springfield" show
        // as "12345 Springfield". Either value on its own is shown without the space.
        if (args.getString("city") != null && !args.getString("city").isEmpty() && args.getString("zip_code") != null
                && !args.getString("zip_code").isEmpty()) {
            zipCode.setText(args.getString("zip_code") + " ");
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText(args.getString("city"));
            city.setTypeface(mFont_boschsans_regular);
        } else if (args.getString("city") != null && !args.getString("city").isEmpty()) {
            zipCode.setText("");
            city.setText(args.getString("city"));
            city.setTypeface(mFont_boschsans_regular);
        } else if (args.getString("zip_code") != null && !args.getString("zip_code").isEmpty()) {
            zipCode.setText(args.getString("zip_code"));
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText("");
        } else {
            zipCode.setText("");
            city.setText("");
        }

        country = (TextView) view.findViewById(R.id.plan_project_country);
        country.setText(args.getString("country"));
        country.setTypeface(mFont_boschsans_regular);

        customerName = (TextView) view.findViewById(R.id.plan_project_contact_person);
        customerName.setText(args.getString("customer_name"));
        customerName.setTypeface(mFont_boschsans_regular);

        phone = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        phone.setText(args.getString("phone"));
        phone.setTypeface(mFont_boschsans_regular);

        email = (TextView) view.findViewById(R.id.plan_project_contact_email);
        email.setText(args.getString("email"));
        email.setTypeface(mFont_boschsans_regular);

        planName = (TextView) view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.wall_name));
        planName.setTypeface(mFont_boschsans_regular);

        planLastChanged = (TextView) view.findViewById(R.id.plan_last_changed);
        // Removes every colon from the label text, because this screen shows the label without
        // one.
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        planLastChanged.setTypeface(mFont_boschsans_regular);

        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(args.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);

        projectId = args.getString("project_identifier");

        imgProjectPicturePlan = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) view.findViewById(R.id.img_camera_plan);

        if (args.getString("project_image") != null) {
            // The target size comes from the layout params, so the view must declare a fixed width
            // and height. A match_parent or wrap_content value is negative and gives a full-size
            // decode with scale 1.
            Bitmap bitmap = decodeFile(args.getString("project_image"), imgProjectPicturePlan.getLayoutParams().width,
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

        // Whichever branch ran above, the camera icon ends up hidden, and so does the retake
        // button below.
        imgCameraPlan.setVisibility(View.GONE);
        btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);
        editPlanName.setHint(getResources().getString(R.string.wall_name));
        // The wall's own name wins unless the view is being rebuilt after setEditPlanName recorded
        // a typed name. With no wall set yet, wallNameText is used, and it may still be null.
        if (currentWall != null && !isOrientationChange) {
            editPlanName.setText(currentWall.getName());
        } else {
            editPlanName.setText(wallNameText);
        }
        // Puts the cursor after the last character instead of at the start.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(mFont_boschsans_regular);

        editPlanName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a name made only of spaces, such as "   ", disables save, the
                // same check setDetailsEditMode uses.
                String editText = s.toString().trim();
                if (editText.length() > 0) {
                    btnSave.setEnabled(true);
                } else {
                    btnSave.setEnabled(false);
                }
            }
        });
        editPlanName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears a prefilled name on the first touch so the user starts typing into an
                // empty field. Returning false lets the normal touch handling, such as focus and
                // cursor placement, still run.
                if (isEditForFirstTime) {
                    editPlanName.setText("");
                    setEditForFirstTime(false);

                }
                return false;
            }
        });

        // Replaces the name set just above with the new-wall string. It also resets
        // isOrientationChange to false, so the next rebuild reads the wall's name again.
        if (currentWall != null) {
            setEditPlanName(getResources().getString(R.string.new_wall), false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores nothing of its own. Rebuilding relies on the fields set through setEditPlanName
        // and setCurrentWall.
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns null when the file cannot be opened. BitmapFactory also returns null when the data
     * cannot be decoded, and callers check for that.
     */
    protected Bitmap decodeFile(String path, int requiredWidth, int requiredHeight) {
        try {
            // Decode image size
            File fFile = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size into outWidth and outHeight, without
            // loading any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(fFile), null, options);
            int scale = 1;
            // Doubles the sample size while halving once more still leaves both sides at or above
            // the target. For a 4000x3000 file and a 500x400 target, scale goes 1, 2, 4 and stops
            // there because 3000/4/2 = 375 is below 400, so the decode gives 1000x750. A target
            // side of zero or less skips the loop and keeps scale 1.
            while (requiredWidth > 0 && requiredHeight > 0
                    && options.outWidth / scale / 2 >= requiredWidth && options.outHeight / scale / 2 >=
                    requiredHeight) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // Opens a new stream because the bounds pass has already read the first one.
            return BitmapFactory.decodeStream(new FileInputStream(fFile), null, o2);
        } catch (FileNotFoundException e) {
            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
        }
        return null;
    }


    public void onEdit() {
        // Without a wall there is nothing to edit, so the button does nothing.
        if (currentWall != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls setCurrentWall made before the view existed only stored the fields, because
        // restoreDetails returns early while btnEdit is null. Calling it again here fills the
        // views.
        setCurrentWall(project, currentWall);
    }

    public void setCurrentWall(ProjectModel project, WallModel wall) {
        this.project = project;
        currentWall = wall;
        restoreDetails(wall);
    }

    private void setDetailsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // INVISIBLE rather than GONE, so the two buttons swap in place without moving the layout.
        btnEdit.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        if (!isEditMode) {
            ((WallViewActivity) getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, isEditMode);
        editPlanName.setSelection(editPlanName.getText().length());
        // Save is enabled only for a name with non-space text, matching the rule in the text
        // watcher.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());
        mode = isEditMode;
        if (isEditMode) {
            editPlanName.requestFocus();
            // The outlined background marks the field as editable. In view mode it blends into the
            // white page.
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void onSave() {
        if (currentWall != null) {
            // After storing, the fragment always returns to view mode, even when storeDetails
            // skipped an empty name.
            storeDetails(currentWall);
            setDetailsEditMode(false);
        }
    }

    private void restoreDetails(WallModel wall) {
        // btnEdit is null until onCreateView has run, so this guards against use before the view
        // exists. A null wall leaves the views unchanged.
        if (btnEdit != null && wall != null) { // is created
            setEditText(R.id.plan_name_edit_text, wall != null ? wall.getName() : "");
            String date = JsonUtils.formatPlanDate(wall.getModifiedDate());
            planLastChangedDate.setText(date);
            btnEdit.setEnabled(wall != null);
            btnSave.setEnabled(!wall.getName().trim().isEmpty());
            // In view mode, edit mode is switched on and then off. The net effect is that buttons,
            // field enablement, background and keyboard all match view mode, and mode ends up
            // false.
            if (!mode) {
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                setDetailsEditMode(true);
                // requestFocus returns true only when the field takes focus. The window then pans
                // rather than resizes, so the keyboard does not squeeze the layout.
                if (editPlanName.requestFocus()) {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    private void storeDetails(WallModel wallModel) {
        // The emptiness check is on the raw text, and the name is stored untrimmed, unlike
        // getPlanName, which trims. For example, " A " is saved with its spaces.
        if (!editPlanName.getText().toString().isEmpty()) {
            wallModel.setName(editPlanName.getText().toString());
            wallModel.setModified(true);
            // Marks the wall as changed and saves it together with the project passed to
            // setCurrentWall.
            MeasuringMasterApp.getProjectManager(getActivity()).saveWall(project, wallModel);
        }
    }

    public void setDetailsMode(boolean mode) {
        // Changes only the flag restoreDetails reads. The views switch on the next restoreDetails
        // call, such as the one in onResume.
        this.mode = mode;
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    public String getPlanName() {
        // Returns the typed name trimmed, which may differ from the name stored by storeDetails.
        return editPlanName.getText().toString().trim();
    }

}
