package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.dataimport.ImportData;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * Lets the user choose one of the older companion apps whose projects are taken over. The chosen
 * app's projects are imported by ImportData; the listener hears when the import starts, how it
 * ended and when the dialog closed without an import.
 */
public class ImportDataDialogFragment extends DialogFragment implements ImportData.onImportCompletedListener {

    /** The companion apps: their package and the name ImportData imports them by. */
    private static final String[][] SOURCE_APPS = {
            {"com.bosch.glm100C", ImportData.GLM_MEASURE_AND_DOCUMENT},
            {"com.bosch.gis1000", ImportData.GIS_MEASURE_AND_DOCUMENT},
            {"com.bosch.floorplan", ImportData.GLM_FLOOR_PLAN}
    };

    private ImportDataDialogListener listener;

    public static ImportDataDialogFragment newInstance(Activity activity) {
        return new ImportDataDialogFragment();
    }

    public void setListener(ImportDataDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, and
        // DialogFragment sets it only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_import_data, container, false);
        LinearLayout appList = (LinearLayout) view.findViewById(R.id.import_app_list);
        for (final String[] app : SOURCE_APPS) {
            Button appButton = (Button) inflater.inflate(R.layout.import_data_app_item, appList, false);
            // The label is the same ImportData name that is passed to fetchOLDAppProjects when the
            // button is tapped.
            appButton.setText(app[1]);
            // Only apps on this device can have left projects behind.
            appButton.setEnabled(DeviceUtils.isPackageInstalled(app[0], getActivity()));
            appButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startImport(app[1]);
                }
            });
            appList.addView(appButton);
        }
        view.findViewById(R.id.btn_import_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only this button reports a dismissal from inside this class. Closing the dialog
                // with Back or an outside tap does not go through here.
                onDataImportDismiss();
            }
        });
        return view;
    }

    private void startImport(String appName) {
        ImportData importData = new ImportData(getActivity());
        importData.setListener(this);
        // The dialog closes before the import runs. This fragment stays the ImportData listener,
        // so the kept listener field still receives the import callbacks after the dismissal.
        dismiss();
        importData.fetchOLDAppProjects(appName);
    }

    @Override
    public void onStartImportData() {
        // setListener is optional. Without a listener, all three events are dropped.
        if (listener != null) {
            listener.onStartImport();
        }
    }

    @Override
    public void onDataImportSuccess(boolean success, String appString) {
        if (listener != null) {
            listener.onImportSuccess(success, appString);
        }
    }

    @Override
    public void onDataImportDismiss() {
        if (listener != null) {
            listener.onImportDialogDismiss();
        }
    }

    /**
     * Implemented by the screen that opens the dialog. onStartImport and onImportSuccess may come
     * from a background thread.
     */
    public interface ImportDataDialogListener {
        void onStartImport();

        void onImportSuccess(boolean isDataModified, String importedApp);

        void onImportDialogDismiss();
    }
}
