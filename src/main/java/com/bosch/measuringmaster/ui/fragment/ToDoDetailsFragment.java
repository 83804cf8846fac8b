/*
 * Shows one to-do note's name next to read-only details of its project: address, contact,
 * last-changed date and picture. onCreateView fills the read-only views from the argument bundle,
 * and setCurrentTodo (called again from onResume) supplies the project and note. restoreDetails
 * then refreshes the date and reapplies view or edit mode. The Edit and Save buttons switch
 * setDetailsEditMode, and Save writes the field text into the note and hands it to the project
 * manager. Every click is handled here first and then passed on to an optional outside listener.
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
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ToDoDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Set only through setCurrentTodo; it is the project passed to saveTodo when the note is
     * stored.
     */
    private ProjectModel  project;
    /**
     * Stays null until setCurrentTodo runs; while it is null, onEdit, onSave and restoreDetails do
     * nothing.
     */
    private NoteModel currentTodo;
    private EditText editPlanName;

    private ImageView imgCameraPlan;
    private ImageView imgProjectPicturePlan;
    private Button btnEdit;
    private Button btnSave;

    private Button btnRetakePhoto;
    TextView street;
    TextView streetNumber;
    TextView zipCode;
    TextView city;
    TextView country;
    TextView customerName;
    TextView phone;
    TextView email;
    TextView planName;
    TextView planProjectName;
    TextView planDataHeading;
    TextView project_data_heading;
    TextView planLastChanged;
    LinearLayout llPlanNameLayout;
    /**
     * Name remembered by setEditPlanName; onCreateView puts it in the field when no note is set or
     * an orientation change was flagged.
     */
    String todoNameText;

    TextView planLastChangedDate;

    Typeface mFont_boschsans_regular;

    /**
     * Holds the mode that setDetailsEditMode last applied to the views; getDetailsMode returns
     * this value.
     */
    private boolean isEditMode;
    /**
     * Requested mode read by restoreDetails to choose between view and edit; setDetailsMode
     * changes only this flag, so it takes effect on the next restore, for example in onResume.
     */
    private boolean mode;
    private boolean isOrientationChange = false;
    /**
     * When true, the first touch on the name field clears its text once, so any preset text acts
     * as a placeholder.
     */
    boolean isEditForFirstTime = false;
    String projectId = null;

    public static ToDoDetailsFragment newInstance() {
        return new ToDoDetailsFragment();
    }

    private View.OnClickListener onClickListener;

    /**
     * Records the name and orientation flag so a later onCreateView can restore the typed name
     * instead of the stored one.
     */
    public void setEditPlanName(String name,boolean isOrientaionChange)
    {
        setEditText(R.id.plan_name_edit_text, name);
        this.todoNameText = name;
        this.isOrientationChange = isOrientaionChange;
    }

    public void setPlanDataHeading(String heading)
    {
        planDataHeading.setText(heading);
    }

    public void setPlanName(String name){
        planName.setText(name);
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * Puts the stored name back and reapplies the note. The final call forces view mode, because
     * restoreDetails reopens edit mode whenever mode is still true.
     */
    public void cancel(){
        if (editPlanName != null && currentTodo != null) {
            editPlanName.setText(currentTodo.getName());
        }
        restoreDetails(currentTodo);
        setDetailsEditMode(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // One typeface is loaded per view creation and applied to most of the labels and values
        // below.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // The arguments bundle must be present; every field below reads from it without a null
        // check.
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        llPlanNameLayout  = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);
        planProjectName = (TextView) view.findViewById(R.id.plan_project_name);
        planProjectName.setText(args.getString("project_name"));
        planProjectName.setTypeface(mFont_boschsans_regular);
        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);
        planDataHeading.setText(getResources().getString(R.string.to_do_list_data));
        street = (TextView) view.findViewById(R.id.plan_project_street);
        streetNumber = (TextView) view.findViewById(R.id.plan_project_street_num);

        project_data_heading = (TextView) view.findViewById(R.id.project_data_heading);
        project_data_heading.setTypeface(mFont_boschsans_regular);

        // Street and number share one line. A trailing space is added only when both exist, so
        // "Main St" and "5" show as "Main St 5"; a missing part is shown blank.
        if(args.getString("street_num") != null &&
                !args.getString("street_num").isEmpty()){
            if(args.getString("street") != null &&
                    !args.getString("street").isEmpty()){
                street.setText(args.getString("street") + " ");
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText(args.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            }else{
                street.setText("");
                streetNumber.setText(args.getString("street_num"));
                streetNumber.setTypeface(mFont_boschsans_regular);
            }
        }else{
            if(args.getString("street") != null &&
                    !args.getString("street").isEmpty()){
                street.setText(args.getString("street"));
                street.setTypeface(mFont_boschsans_regular);
                streetNumber.setText("");
            }else{
                street.setText("");
                streetNumber.setText("");
            }
        }
        zipCode = (TextView) view.findViewById(R.id.plan_project_zip);
        city = (TextView) view.findViewById(R.id.plan_project_city);
        // Zip and city follow the same rule: the zip gets a trailing space only when a city
        // follows it.
        if(args.getString("city") != null &&
                !args.getString("city").isEmpty()){
            if(args.getString("zip_code") != null &&
                    !args.getString("zip_code").isEmpty()){
                zipCode.setText(args.getString("zip_code") + " ");
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText(args.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            }else{
                zipCode.setText("");
                city.setText(args.getString("city"));
                city.setTypeface(mFont_boschsans_regular);
            }
        }else{
            if(args.getString("zip_code") != null &&
                    !args.getString("zip_code").isEmpty()){
                zipCode.setText(args.getString("zip_code"));
                zipCode.setTypeface(mFont_boschsans_regular);
                city.setText("");
            }else{
                zipCode.setText("");
                city.setText("");
            }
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
        planName.setText(getResources().getString(R.string.to_do_list_name));
        planName.setTypeface(mFont_boschsans_regular);
        planLastChanged = (TextView) view.findViewById(R.id.plan_last_changed);
        // The label text has every colon removed before display.
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":",""));
        planLastChanged.setTypeface(mFont_boschsans_regular);
        planLastChangedDate = (TextView)view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(args.getString("modified_date"));
        planLastChangedDate.setTypeface(mFont_boschsans_regular);
        projectId = args.getString("project_identifier");
        imgProjectPicturePlan = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        imgCameraPlan = (ImageView) view.findViewById(R.id.img_camera_plan);
        // The picture is decoded at roughly the image view's layout size. If decoding returns
        // null, the view keeps whatever image it already had.
        if(args.getString("project_image") != null){
            Bitmap bitmap = decodeFile(args.getString("project_image"),imgProjectPicturePlan.getLayoutParams().width, imgProjectPicturePlan.getLayoutParams().height);
            if(bitmap != null){
                imgProjectPicturePlan.setImageBitmap(bitmap);
                imgCameraPlan.setVisibility(View.GONE);
            }
        }else{
            imgProjectPicturePlan.setImageResource(R.color.custom_white_background);
            imgCameraPlan.setVisibility(View.VISIBLE);
            imgCameraPlan.setImageResource(R.drawable.ic_card_camera);
        }
        // The camera icon ends up hidden in every case, whatever the branch above set.
        imgCameraPlan.setVisibility(View.GONE);
        btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);
        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);
        editPlanName.setHint(R.string.to_do_list_name);
        if((currentTodo != null)&&(!isOrientationChange)){
            editPlanName.setText(currentTodo.getName());
        }else{
            editPlanName.setText(todoNameText);
        }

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
                // Save is enabled only for text with non-blank content; for example, "  " disables
                // it.
                if (s.toString().trim().length() > 0) {
                    btnSave.setEnabled(true);
                } else {
                    btnSave.setEnabled(false);
                }
            }
        });

        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch normally, taking focus
                // and placing the cursor.
                if(isEditForFirstTime){
                    editPlanName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        // When a note is already set, the field is overwritten with the to_do_hint text and the
        // orientation flag is cleared.
        if(currentTodo != null){
            setEditPlanName(getResources().getString(R.string.to_do_hint),false);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The Edit and Save ids are handled here. Every click, including the retake button, is
        // then forwarded to onClickListener if one is set.
        switch (view.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                onSave();
                setEditForFirstTime(false);
                ((ToDoActivity)getActivity()).hideSoftKeyboard();
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }

    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * power-of-two sample size. For a 4000x3000 file and a 500x500 target, the size halves to
     * 2000x1500 and then 1000x750. The next halving would give a height of 375, below 500, so it
     * stops with scaleF 4.
     */
    protected Bitmap decodeFile(String filePath,int requiredWidth,int requiredHeight) {
        try {
            File f = new File(filePath);

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds pass fills outWidth and outHeight without allocating pixel memory.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new FileInputStream(f), null, o);


            int scaleF = 1;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            while (true) {
                // Halving stops before either side would drop below the requested size or below
                // one pixel.
                if (width_tmp / 2 < requiredWidth || height_tmp / 2 < requiredHeight
                        || width_tmp / 2 < 1 || height_tmp / 2 < 1) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scaleF *= 2;
            }

            //Decode with the computed sample size
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scaleF;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
            return null;
        }
    }

    public void onEdit() {
        if (currentTodo != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the held project and note, so the date and mode are refreshed each time the
        // fragment resumes.
        setCurrentTodo(project, currentTodo);
    }

    public void setCurrentTodo(ProjectModel project, NoteModel currentTodo) {
        this.project = project;
        this.currentTodo = currentTodo;
        restoreDetails(currentTodo);
    }

    /**
     * Switches Edit and Save visibility, field enabling, focus and background, and also sets mode
     * so that later restores keep this state.
     */
    private void setDetailsEditMode(boolean isEditModeOn) {
        isEditMode = isEditModeOn;
        btnEdit.setVisibility(isEditModeOn ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isEditModeOn ? View.VISIBLE : View.INVISIBLE);
        if(!isEditModeOn){
            ((ToDoActivity)getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, isEditModeOn);
        editPlanName.setSelection(editPlanName.getText().length());
        // Same enabling rule as the text watcher: Save stays disabled while the trimmed text is
        // empty.
        btnSave.setEnabled(!(editPlanName.getText().toString().trim().isEmpty()));
        mode=isEditModeOn;
        if(isEditModeOn){
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        }
        else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    /**
     * Changes only the requested mode; the views change on the next restoreDetails call.
     */
    public void setDetailsMode(boolean isEditModeOn) {
        this.mode=isEditModeOn;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Stores the field text and returns to view mode; with no note set, nothing happens.
     */
    public void onSave() {
        if (currentTodo != null) {
            storeDetails(currentTodo);
            setDetailsEditMode(false);
        }
    }

    /**
     * Does nothing until the views exist (btnEdit is set) and a note is given, so calls made
     * before onCreateView are ignored.
     */
    private void restoreDetails(NoteModel todo) {
        if (btnEdit != null && todo != null) {
            String date = JsonUtils.formatPlanDate(todo.getModifiedDate());
            planLastChangedDate.setText(date);

            btnEdit.setEnabled(todo != null);
            btnSave.setEnabled(!(todo.getName().trim().isEmpty()));
            if (!mode) {
                // Running edit mode and then view mode applies the full setup from both paths. It
                // ends with the field disabled, a white background and the keyboard hidden.
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                setDetailsEditMode(true);
                // When the field takes focus, the window pans rather than resizing when the soft
                // keyboard opens.
                if(editPlanName.requestFocus()){
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    private void storeDetails(NoteModel todo) {
        // Only an untrimmed empty check is made here; blank-only names are held back earlier
        // because Save stays disabled for them.
        if(!editPlanName.getText().toString().isEmpty()){
            todo.setName(editPlanName.getText().toString());
            // The note is flagged as modified before it is handed to the project manager for
            // saving.
            todo.setModified(true);
            MeasuringMasterApp.getProjectManager(getActivity()).saveTodo(project, todo);
        }
    }

    /**
     * Returns the trimmed text currently in the field, which can differ from the stored name while
     * editing.
     */
    public String getTodoName(){
        return editPlanName.getText().toString().trim();
    }
}
