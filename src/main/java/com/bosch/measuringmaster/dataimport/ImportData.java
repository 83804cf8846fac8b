/*
 * Starts an import of projects left by one of three older apps into the project manager.
 * fetchOLDAppProjects checks that writable external storage holds a non-empty data folder for the
 * named app. It then locks the screen orientation, tells the listener the import has started, and
 * runs the matching project-manager call on a new thread. The result reaches the listener from
 * that thread. An empty or missing folder instead shows a toast and a dismiss callback on the
 * calling thread.
 */
package com.bosch.measuringmaster.dataimport;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;

public class ImportData {
    /**
     * These three names serve both as folder names for FileUtils.getRootDataDir and as the case
     * labels of the switch in the import thread.
     */
    public static final String GLM_MEASURE_AND_DOCUMENT = "GLM measure&document";
    public static final String GIS_MEASURE_AND_DOCUMENT = "GIS measure&document";
    public static final String GLM_FLOOR_PLAN = "GLM floor plan";

    private Context mContext;
    private onImportCompletedListener listener;

    /**
     * Falls back to the app's current activity when null is passed; the import thread later casts
     * this context to Activity.
     */
    public ImportData(Context context) {
        mContext = context;
        if (mContext == null) {
            mContext = MeasuringMasterApp.getActivity();
        }
    }

    public onImportCompletedListener getListener() {
        return listener;
    }

    public void setListener(onImportCompletedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once for an empty name and does nothing when external storage is not writable, so
     * no listener callback fires in either case; appName must not be null, since equals is called
     * on it.
     */
    public void fetchOLDAppProjects(final String appName) {
        if (appName.equals("")) return;
        if (FileUtils.isExternalStorageWritable()) {
            File rootDir = FileUtils.getRootDataDir(appName);

            // rootDir.list() returns null when the path is not a readable directory, so it is
            // checked before the entry count is read.
            if ((rootDir != null) && rootDir.exists() && rootDir.list() != null && rootDir.list().length > 0) {

                // Keep the current orientation while the import runs
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // From API 18 the current orientation can be locked directly; older versions
                    // pick the sensor variant of whichever orientation the configuration reports.
                    MeasuringMasterApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else if (MeasuringMasterApp.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    MeasuringMasterApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    MeasuringMasterApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                if (listener != null) listener.onStartImportData();

                // Every listener callback below runs on this worker thread, not on the thread that
                // called fetchOLDAppProjects.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        IProjectManager pm = MeasuringMasterApp.getProjectManager((Activity) mContext);

                        if (pm != null) {
                            boolean isSuccess = false;
                            // A name that matches none of the three cases leaves isSuccess false,
                            // so the listener gets a failure report followed by a dismiss.
                            switch (appName) {
                                case GLM_MEASURE_AND_DOCUMENT:
                                    isSuccess = pm.addProjectFromGLMApp(appName);
                                    break;
                                case GIS_MEASURE_AND_DOCUMENT:
                                    isSuccess = pm.addProjectFromGISApp(appName);
                                    break;
                                case GLM_FLOOR_PLAN:
                                    isSuccess = pm.addProjectFromFloorPlanApp(appName);

                                    break;
                            }

                            if (listener != null) {
                                listener.onDataImportSuccess(isSuccess, appName);
                                // On success only onDataImportSuccess is called; on failure
                                // onDataImportDismiss follows it. A null project manager skips
                                // both.
                                if (!isSuccess) {
                                    listener.onDataImportDismiss();
                                }
                            }
                        }
                    }
                }).start();

            } else {
                if (mContext != null) {
                    Toast.makeText(mContext, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onDataImportDismiss();
                }
            }
        }
    }

    /**
     * onStartImportData fires before the worker starts. onDataImportSuccess then reports the
     * outcome, and onDataImportDismiss follows a failure or stands alone when no items were found.
     */
    public interface onImportCompletedListener {
        public void onStartImportData();

        public void onDataImportSuccess(boolean success, String appString);

        public void onDataImportDismiss();
    }
}
