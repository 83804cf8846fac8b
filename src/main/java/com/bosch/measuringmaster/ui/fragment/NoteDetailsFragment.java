/*
 * Shows a read-only summary of a project, taken from the fragment's argument Bundle, next to one
 * note whose name can be edited and saved. onCreateView fills the project labels, the picture and
 * the name field once, from the Bundle and from any note already attached. setCurrentNote, which
 * onResume calls again, refreshes the note's date and button state through restoreDetails. Edit
 * and save clicks go through setDetailsEditMode, and a save writes the name through the project
 * manager. The fields mode, isEditForFirstTime and noteNameText carry state between these calls.
 * setCurrentNote's refresh only takes effect once the views exist.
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
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class NoteDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Note being shown; while null, onEdit and onSave do nothing and restoreDetails returns
     * without touching the views.
     */
    private NoteModel currentNote;
    private ProjectModel project;
    private Button btnRetakePhoto;
    private Button btnSave;
    private Button btnEdit;
    private EditText editPlanName;
    /**
     * Set only by setDetailsEditMode and read by getDetailsMode, so it reports the mode actually
     * shown.
     */
    private boolean isEditMode;
    /**
     * Also set by setDetailsMode from outside; restoreDetails reads this one to decide whether to
     * re-enter edit mode.
     */
    private boolean mode;
    private View.OnClickListener onClickListener;
    private ImageView imgProjectPicturePlan;
    private ImageView imgCameraPlan;
    LinearLayout llPlanNameLayout;
    TextView planProjectName;
    TextView project_data_heading;
    TextView street;
    TextView streetNumber;
    TextView zipCode;
    TextView city;
    TextView country;
    TextView customerName;
    TextView phone;
    TextView email;
    TextView planName;
    TextView planDataHeading;
    TextView planLastChanged;
    TextView planLastChangedDate;
    /**
     * Name text kept by setEditPlanName; onCreateView shows it when there is no note or the view
     * is rebuilt after an orientation change.
     */
    String noteNameText;
    /**
     * While true, the first touch on the name field clears it, so placeholder text need not be
     * deleted by hand.
     */
    boolean isEditForFirstTime = false;
    Typeface mFont_boschsans_regular;
    String projectId = null;
    private boolean isOrientationChange = false;


    public static NoteDetailsFragment newInstance() {
        return new NoteDetailsFragment();
    }

    /**
     * With isOrientationChange true, the next onCreateView fills the field from noteNameText
     * rather than from the note's stored name.
     */
    public void setEditPlanName(String planName, boolean isOrientationChange) {
        setEditText(R.id.plan_name_edit_text, planName);
        noteNameText = planName;
        this.isOrientationChange = isOrientationChange;


    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditForFirstTime) {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    public void setPlanDataHeading(String planDataHeading) {
        this.planDataHeading.setText(planDataHeading);
    }

    public void setPlanName(String planName) {
        this.planName.setText(planName);
    }
    /**
     * Puts the stored name back in the field, refreshes from the note, then forces view mode. If
     * mode is still true, restoreDetails first enters edit mode, and the last call leaves it. The
     * final call needs the views, even when currentNote is null.
     */
    public void cancel() {
        if (editPlanName != null && currentNote != null) {
            editPlanName.setText(currentNote.getName());
        }
        restoreDetails(currentNote);
        setDetailsEditMode(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The font is loaded from assets on every view creation and applied to most labels and to
        // the name field.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // Every project value below comes from this argument Bundle by string key, so the caller
        // must supply arguments.
        Bundle bundle = getArguments();
        View fragmentView = inflater.inflate(R.layout.fragment_plan_detail, container, false);

        llPlanNameLayout = (LinearLayout) fragmentView.findViewById(R.id.linearLayoutPlanNameEditText);

        planProjectName = (TextView)fragmentView.findViewById(R.id.plan_project_name);
        planProjectName.setText(bundle.getString("project_name"));
        planProjectName.setTypeface(mFont_boschsans_regular);

        planDataHeading = (TextView) fragmentView.findViewById(R.id.plan_data_heading);
        planDataHeading.setText(getResources().getString(R.string.note_data));

        street = (TextView)fragmentView.findViewById(R.id.plan_project_street);
        streetNumber=(TextView)fragmentView.findViewById(R.id.plan_project_street_num);

        project_data_heading =(TextView) fragmentView.findViewById(R.id.project_data_heading);
        project_data_heading.setTypeface(mFont_boschsans_regular);

        // Street and number are two views shown side by side. With street "Main" and number "5"
        // they read "Main " and "5". If only one is present, the other view is blanked and no
        // trailing space is added.
        if (bundle.getString("street_num") != null && !bundle.getString("street_num").isEmpty()
                && bundle.getString("street") != null && !bundle.getString("street").isEmpty()) {
            street.setText(bundle.getString("street") + " ");
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText(bundle.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);

        } else if(bundle.getString("street_num") != null && !bundle.getString("street_num").isEmpty()){
            street.setText("");
            streetNumber.setText(bundle.getString("street_num"));
            streetNumber.setTypeface(mFont_boschsans_regular);

        } else if(bundle.getString("street") != null && !bundle.getString("street").isEmpty()){
            street.setText(bundle.getString("street"));
            street.setTypeface(mFont_boschsans_regular);
            streetNumber.setText("");
        } else {
            street.setText("");
            streetNumber.setText("");
        }

        zipCode = (TextView)fragmentView.findViewById(R.id.plan_project_zip);
        city = (TextView)fragmentView.findViewById(R.id.plan_project_city);

        // Same pairing for zip code and city: "12345" and "Town" become "12345 " and "Town", and a
        // missing half leaves its view empty.
        if (bundle.getString("city") != null && !bundle.getString("city").isEmpty()
                && bundle.getString("zip_code") != null && !bundle.getString("zip_code").isEmpty()) {
            zipCode.setText(bundle.getString("zip_code") + " ");
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText(bundle.getString("city"));
            city.setTypeface(mFont_boschsans_regular);
        } else if(bundle.getString("city") != null && !bundle.getString("city").isEmpty()){
            zipCode.setText("");
            city.setText(bundle.getString("city"));
            city.setTypeface(mFont_boschsans_regular);
        } else if (bundle.getString("zip_code") != null && !bundle.getString("zip_code").isEmpty() ){
            zipCode.setText(bundle.getString("zip_code"));
            zipCode.setTypeface(mFont_boschsans_regular);
            city.setText("");
        }  else {
            zipCode.setText("");
            city.setText("");
        }

        country = (TextView)fragmentView.findViewById(R.id.plan_project_country);
        country.setText(bundle.getString("country"));
        country.setTypeface(mFont_boschsans_regular);

        customerName = (TextView)fragmentView.findViewById(R.id.plan_project_contact_person);
        customerName.setText(bundle.getString("customer_name"));
        customerName.setTypeface(mFont_boschsans_regular);

        phone = (TextView)fragmentView.findViewById(R.id.plan_project_contact_phone);
        phone.setText(bundle.getString("phone"));
        phone.setTypeface(mFont_boschsans_regular);

        email = (TextView)fragmentView.findViewById(R.id.plan_project_contact_email);
        email.setText(bundle.getString("email"));
        email.setTypeface(mFont_boschsans_regular);

        planName = (TextView) fragmentView.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.note_name));
        planName.setTypeface(mFont_boschsans_regular);

        planLastChanged = (TextView) fragmentView.findViewById(R.id.plan_last_changed);
        // Strips every colon from the label text, so a text like "Last changed:" shows as "Last
        // changed".
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":",""));
        planLastChanged.setTypeface(mFont_boschsans_regular);

        planLastChangedDate =(TextView)fragmentView.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(bundle.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);

        projectId = bundle.getString("project_identifier");

        imgProjectPicturePlan = (ImageView) fragmentView.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) fragmentView.findViewById(R.id.img_camera_plan);

        // The picture is decoded down to roughly the ImageView's layout size. If decoding returns
        // null, the view keeps what the layout gave it.
        if (bundle.getString("project_image") != null) {
            Bitmap bitmap = decodeFile(bundle.getString("project_image"),
                    imgProjectPicturePlan.getLayoutParams().width, imgProjectPicturePlan
                            .getLayoutParams().height);
            if (bitmap != null) {
                imgProjectPicturePlan.setImageBitmap(bitmap);
                imgCameraPlan.setVisibility(View.GONE);
            }
        } else {
            imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
            imgCameraPlan.setVisibility(View.VISIBLE);
            imgCameraPlan.setImageResource(R.drawable.ic_card_camera);
        }

        // Hides the camera icon whatever the branch above did, so the VISIBLE state set there does
        // not last.
        imgCameraPlan.setVisibility(View.GONE);

        btnRetakePhoto = (Button) fragmentView.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);

        btnSave = (Button) fragmentView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        btnEdit = (Button) fragmentView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        editPlanName = (EditText) fragmentView.findViewById(R.id.plan_name_edit_text);
        editPlanName.setHint(R.string.note_name);
        // On a first creation with a note, the note's own name wins. After an orientation change,
        // or without a note, the text saved by setEditPlanName is used.
        if (currentNote != null && !isOrientationChange) {
            editPlanName.setText(currentNote.getName());
        } else {
            editPlanName.setText(noteNameText);
        }
        // Moves the cursor to the end of the text.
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
                // Save is enabled only when the name has non-whitespace text; "   " trims to
                // length 0 and disables it.
                if (s.toString().trim().length() > 0)
                    btnSave.setEnabled(true);
                else
                    btnSave.setEnabled(false);
            }
        });


        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch itself, for example to
                // take focus and place the cursor.
                if (isEditForFirstTime) {
                    editPlanName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        // Keeps the "new note" placeholder as noteNameText whenever a note is attached at view
        // creation. The view is not attached yet, so setEditText leaves the field as set above.
        if(currentNote!=null){
            setEditPlanName(getResources().getString(R.string.new_note), false);
        }


        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        // Save also clears the first-touch flag and hides the keyboard. After the switch, every
        // click, including the retake-photo button, is passed on to any listener set with
        // setOnClickListener.
        switch (view.getId()) {
            case R.id.btn_save:
                onSave();
                setEditForFirstTime(false);
                ((NoteActivity) getActivity()).hideSoftKeyboard();
                break;
            case R.id.btn_edit:
                onEdit();
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    /**
     * Decodes in two passes: first the bounds only, then the pixels with a power-of-two
     * inSampleSize. Halving stops before either side would drop below the target. For 4000x3000
     * into 500x400, 2000x1500 and then 1000x750 pass, but 375 < 400 stops it, giving scale 4. A
     * target of zero or less, such as a negative layout size, keeps scale 1. A missing file is
     * logged and returns null.
     */
    protected Bitmap decodeFile(String filePath, int requiredWidth, int requiredHeight) {
        try {
            File file = new File(filePath);

            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
            // returned.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, options);

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            while (true) {
                if (requiredWidth <= 0 || requiredHeight <= 0
                        || width_tmp / 2 < requiredWidth || height_tmp / 2 < requiredHeight) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // A fresh Options and a new stream are used because the first stream has already been
            // read.
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(file), null, options1);
        } catch (FileNotFoundException e) {
            Log.e("NoteDetailsFragment ", "FileNotFoundException ", e);
        }
        return null;
    }

    public void onEdit() {
        if (this.currentNote != null) {
            setDetailsEditMode(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored project and note now that the views exist, since a setCurrentNote
        // call made before onCreateView returns early in restoreDetails.
        setCurrentNote(project, currentNote);
    }

    /**
     * Replaces both project and note; the project is the one passed to saveNote on a later save.
     */
    public void setCurrentNote(ProjectModel project, NoteModel currentNote) {
        this.project = project;
        this.currentNote = currentNote;

        restoreDetails(this.currentNote);
    }

    /**
     * Switches Edit and Save between VISIBLE and INVISIBLE, so each keeps its layout space. It
     * enables the field through the base-class helper and syncs both mode flags. Leaving edit mode
     * hides the keyboard; entering it focuses the field.
     */
    private void setDetailsEditMode(boolean editMode) {
        isEditMode = editMode;
        btnEdit.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        if (!editMode) {
            ((NoteActivity) getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, editMode);

        editPlanName.setSelection(editPlanName.getText().length());

        // Same rule as the text watcher: Save is enabled only for a name with non-whitespace text.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty() ? true : false);
        mode = editMode;

        if (editMode) {
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    /**
     * Only records the wanted mode; it is applied at the next restoreDetails, from setCurrentNote,
     * onResume or cancel.
     */
    public void setDetailsMode(boolean isEditMode) {
        mode = isEditMode;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void onSave() {
        if (this.currentNote != null) {
            storeDetails(this.currentNote);
            setDetailsEditMode(false);
        }
    }

    private void restoreDetails(NoteModel note) {

        // btnEdit is null until onCreateView has run, so this guard stops view access before the
        // layout exists.
        if (btnEdit == null || note == null) {
            return;
        }

        // The date shown comes from the note's modified date as formatted by JsonUtils.
        String formattedDate = JsonUtils.formatPlanDate(note.getModifiedDate());
        planLastChangedDate.setText(formattedDate);

        btnEdit.setEnabled(note != null);
        btnSave.setEnabled(!note.getName().trim().isEmpty());


        // setting the edit mode for the layout
        if (mode == false) {
            // Passing through edit mode first means both branches of setDetailsEditMode have run:
            // the field was focused, then it ends disabled with a white background and the
            // keyboard hidden.
            setDetailsEditMode(true);
            setDetailsEditMode(false);
        } else {
            setDetailsEditMode(true);
            // Only when the field takes focus does the window switch to panning, so the keyboard
            // shifts the content instead of resizing it.
            if (editPlanName.requestFocus()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    private void storeDetails(NoteModel note) {

        // An empty field leaves the note untouched. Otherwise the name is set, the note is marked
        // modified and saved under the current project.
        if (!editPlanName.getText().toString().isEmpty()) {
            note.setName(editPlanName.getText().toString());
            note.setModified(true);
            MeasuringMasterApp.getProjectManager(getActivity()).saveNote(project, note);
        }

    }

    public String getNoteName() {
        // Returns the field text without leading or trailing whitespace; the field's own content
        // is not changed.
        return editPlanName.getText().toString().trim();
    }

}
