/*
 * Shows a one-button message dialog about a data import. On success it formats the success string
 * with the app name. Otherwise it checks which of three related packages are installed and formats
 * a warning that names them. The host passes both values through newInstance and a listener
 * through setListener; pressing OK notifies that listener and then dismisses the dialog.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * @brief This File is used to show the result message of a data import in dialog fragment.
 */
public class ImportDataMessageDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    Button btn_ok;
    private ImportMessageDialogListener importDialogListener;
    private String mAppName;
    /**
     * Chooses between the success text and the warning text in onCreateView.
     */
    private boolean mIsSuccessMsg;

    public static ImportDataMessageDialogFragment newInstance(String appName, boolean isSuccessMsg) {
        ImportDataMessageDialogFragment importDataMessageDialogFragment = new ImportDataMessageDialogFragment();
        // Set directly on the instance rather than through arguments, so the values last only as
        // long as this object; setRetainInstance in onCreateView keeps it across configuration
        // changes.
        importDataMessageDialogFragment.mAppName = appName;
        importDataMessageDialogFragment.mIsSuccessMsg = isSuccessMsg;

        return importDataMessageDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the medium font file into this field and then applies it to the message text.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/boschsans_medium.ttf");

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_dialog_import_message, container);
        headerTitle = (TextView) v.findViewById(R.id.import_msg);
        headerTitle.setTypeface(mFont_boschsans_regular);

        setRetainInstance(true);
        // Not cancelable, so back press and outside taps do nothing and only OK closes the dialog.
        setCancelable(false);

        // The success format string receives the app name as both of its arguments.
        if (mIsSuccessMsg)
            headerTitle.setText(String.format(getString(R.string.data_transfer_successful_msg), mAppName, mAppName));
        else
        {
            Boolean isInstalledGlm100 = DeviceUtils.isPackageInstalled("com.bosch.glm100C", getActivity());
            Boolean isInstalledGis1000 = DeviceUtils.isPackageInstalled("com.bosch.gis1000", getActivity());
            Boolean isInstalledFloorPlan = DeviceUtils.isPackageInstalled("com.bosch.floorplan", getActivity());
            // Labels are appended in a fixed order. With both matching packages installed, the
            // text is the first label, then " ,", then the second label; with only one installed,
            // it is that label alone.
            String appList = "";

            if (isInstalledGlm100)
                appList = appList.concat("GLM measure&document");
            if (isInstalledFloorPlan)
            {
                // The separator is added only when a label is already present, so a single label
                // has no leading separator.
                if (!appList.equals(""))
                    appList = appList.concat(" ,");
                appList = appList.concat("GLM floor plan");
            }
            if (isInstalledGis1000)
            {
            }

            headerTitle.setText(String.format(getString(R.string.app_removal_warning_msg), appList));
        }

        btn_ok = (Button) v.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        getDialog().getWindow().setBackgroundDrawable(transparent);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // when the dialog fragment is killed by os, recreation of the dialog fragment does not happen
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // The listener is optional; without one, OK still dismisses.
                if (null != importDialogListener)
                    importDialogListener.onImportMessageDialogDismiss();
                break;
        }
        // Runs for every clicked view, after any listener call.
        dismiss();
    }

    public ImportMessageDialogListener getListener() {
        return importDialogListener;
    }

    public void setListener(ImportMessageDialogListener listener) {
        this.importDialogListener = listener;
    }

    // Callbacks to notify the parent about the button action and the dialog
    // states
    public interface ImportMessageDialogListener {
        public abstract void onImportMessageDialogDismiss();

    }

}
