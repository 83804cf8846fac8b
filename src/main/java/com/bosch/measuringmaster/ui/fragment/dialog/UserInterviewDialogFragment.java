/*
 * Shows a non-cancelable confirm/cancel dialog with a checkbox whose state is read from and
 * written straight back to the Session's don't-show-interview status. Either button dismisses the
 * dialog and then tells the registered UserInterviewDialogListener which choice was made; with no
 * listener set, the choice is dropped. The context for Session calls comes from newInstance or,
 * when that is null, from MeasuringMasterApp.getActivity().
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.Session;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class UserInterviewDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    private UserInterviewDialogListener userInterviewDialogListener;
    private Context mContext;

    public static UserInterviewDialogFragment newInstance(Context mContext) {
        UserInterviewDialogFragment userInterviewFragment = new UserInterviewDialogFragment();
        // The context lives only in this instance; a fragment recreated by the framework starts
        // with mContext null, which onCreateView covers with the app-level fallback.
        userInterviewFragment.mContext = mContext;
        return userInterviewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        // Dismissal is requested before the listener is notified; any other view id dismisses
        // without notifying.
        switch (view.getId()) {
            case R.id.cancelButton:
                this.dismiss();
                if (userInterviewDialogListener != null)
                    userInterviewDialogListener.onUserDismiss();
                break;
            case R.id.confirmButton:
                this.dismiss();
                if (userInterviewDialogListener != null)
                    userInterviewDialogListener.onUserConfirmation();
                break;
            default:
                this.dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_user_interview,
                container);
        if (!DeviceUtils.checkStoragePermission(getActivity())) {
            return view;
        }

        CheckBox cb = (CheckBox) view.findViewById(R.id.checkboxDontShow);

        // Retaining the instance keeps the listener and mContext across configuration changes, and
        // setCancelable(false) blocks back-press and outside-touch dismissal, so only the two
        // buttons close the dialog.
        setRetainInstance(true);
        setCancelable(false);

        if (mContext == null) {
            mContext = MeasuringMasterApp.getActivity();
        }

        // With no context available, the checkbox keeps its layout default and toggles are not
        // persisted.
        if (mContext != null) {
            cb.setChecked(Session.getSession().getDontShowInterviewDialogStatus(mContext));
        }
        // Each toggle is stored at once, whichever button is pressed afterwards, so cancelling
        // does not undo it.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (mContext != null) {
                    Session.getSession().setDontShowInterviewDialogStatus(mContext, isChecked);
                }
            }
        });
        Button confirmButton = (Button) view
                .findViewById(R.id.confirmButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The window is checked for null here before its background is made transparent.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }

        return view;
    }

    public UserInterviewDialogListener getListener() {
        return this.userInterviewDialogListener;
    }

    public void setListener(UserInterviewDialogListener userInterviewDialogListener) {
        this.userInterviewDialogListener = userInterviewDialogListener;
    }

    /**
     * Called after dismissal: onUserDismiss for the cancel button, onUserConfirmation for the
     * confirm button.
     */
    public interface UserInterviewDialogListener {
        public void onUserDismiss();

        public void onUserConfirmation();
    }
}
