/*
 * Shows a dialog for naming a wall of the current project and, on save, runs the inherited wall
 * save and opens WallViewActivity for that wall. onCreateView fills the name field with the wall's
 * name or a localized default, keeps save enabled only while the trimmed name is non-empty, and
 * empties the default on the first touch while the first-edit flag is set. The wall's identifier
 * is stored in the saved state and looked up again in the current project when the dialog is
 * recreated.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class WallDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    Button btn_save, btn_cancel;
    Context context;
    /**
     * When true, the first touch on the name field clears its text and resets this flag, so it
     * happens once per dialog.
     */
    private boolean isEditForFirstTime = false;

    private View.OnClickListener onClickListener;

    /**
     * Only the first-edit flag is stored on the new instance; pass true when the prefilled name
     * should disappear on first touch.
     */
    public static WallDialogFragment newInstance(Context mContext, boolean isEditForFirstTime) {
        WallDialogFragment wdf = new WallDialogFragment();
        wdf.setEditForFirstTime(isEditForFirstTime);
        return wdf;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditForFirstTime) {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // The no-title feature must be requested before DialogFragment sets the content, which
        // happens after onCreateView returns.
        getDialog().getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_wall_view_detail,
                container);
        // Without storage permission the layout comes back unwired: no name text, no button
        // listeners, no restore.
        if (!DeviceUtils.checkStoragePermission(getActivity())) {
            return view;
        }

        currentProject = getCurrentProject();

        name = (TextView) view.findViewById(R.id.wall_name);
        name.setTypeface(mFont_boschsans_regular);
        name.setVisibility(View.GONE);

        headerTitle = (TextView) view.findViewById(R.id.sketch_heading_text);
        headerTitle.setTypeface(mFont_boschsans_regular);

        editTxtName = (EditText) view.findViewById(R.id.wall_edit_text);

        // The cursor goes to the end of the chosen text, so typing appends to the name rather than
        // replacing it.
        if (currentWall != null)
            editTxtName.setText(currentWall.getName());
        else
            editTxtName.setText(getResources().getString(R.string.new_wall));
        editTxtName.setSelection(editTxtName.getText().length());
        editTxtName.setTypeface(mFont_boschsans_regular);

        dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
        dialogTitleText.setTypeface(mFont_boschsans_regular);

        btn_save = (Button) view.findViewById(R.id.saveButton_wall);
        btn_save.setOnClickListener(this);

        btn_cancel = (Button) view.findViewById(R.id.cancelButton_wall);
        btn_cancel.setOnClickListener(this);

        // Unlike the to-do dialog, the buttons are bound before this watcher is added, and the
        // initial setText above ran before it, so that text does not toggle save.
        editTxtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For "   " the trimmed length is 0, so a name of only spaces disables save.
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
                // Returning false below lets the EditText still process the touch, so it gains
                // focus and places the cursor in the cleared field.
                if (isEditForFirstTime) {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        // restore the selected wall after recreation
        if (savedInstanceState != null) {

            // Uses the same key onSaveInstanceState writes; the wall is set only when a current
            // project exists, an id was saved and the project still has a wall with that id.
            String wallId = savedInstanceState
                    .getString("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID");
            if (currentProject != null && wallId != null) {
                WallModel wall = currentProject.getWallById(wallId);
                if (wall != null)
                    setCurrentWall(currentProject, wall);
            }
        }
        // A transparent background lets only the layout's own background show around the dialog
        // content.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the identifier is saved; the wall object is resolved again from the current project
        // on recreation.
        if (currentWall != null)
            outState.putString("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID",
                    currentWall.getIdentifier());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.saveButton_wall:
                // The wall is saved before goToWallActivity reads currentWall's identifier, so
                // currentWall must be set when save is pressed.
                saveWallDetails();
                setEditForFirstTime(false);
                goToWallActivity();
                // for closing keyboard
                if (context instanceof RetrieveCustomerData)
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                break;

            case R.id.cancelButton_wall:
                closeDialog();
                break;

            default:
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }

    }

    /**
     * Needs both currentProject and currentWall to be non-null; the intent carries the project id,
     * the wall id and KEY_WALL_CREATED as true, where the to-do dialog sends its created flag as
     * false.
     */
    private void goToWallActivity() {
        Intent intent = new Intent(getActivity(), WallViewActivity.class);
        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID",
                currentProject.getIdentifier());
        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID",
                currentWall.getIdentifier());
        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_CREATED", true);
        startActivity(intent);
    }


}
