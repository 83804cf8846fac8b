/*
 * Shows the current project's thermal pictures in a grid and starts importing new ones, as a
 * dialog fragment on tablets or as an activity on phones. refreshPlanList rebuilds the list from
 * the project's pictures, puts a null placeholder at index 0, switches between the empty and
 * filled layouts, and notifies the host activity. onResume and onActivityResult both run that
 * refresh and then build a new adapter. Deleting goes through the nested MyDialogFragment, which
 * reads the static currentThermal set in onClick and reports back by calling this fragment's
 * onActivityResult as its target.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.ThermalActivity;
import com.bosch.measuringmaster.ui.activity.ThermalImagesImportActivity;
import com.bosch.measuringmaster.ui.adapter.PictureListAdapter;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thermal image list fragment
 */
public class ThermalImageListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Saved-state key that records the delete dialog was open, so the keyboard can be kept hidden
     * after recreation.
     */
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    /**
     * Request code given to the delete dialog as its target request code. It has the same value,
     * 1, as REFRESH_FRAGMENT, so a confirmed delete takes the refresh branch in onActivityResult.
     */
    private static final int EMPTY_PLAN_LIST = 1;
    private static final int REFRESH_FRAGMENT = 1;
    Boolean isShowingDialog = false;
    ProjectModel currentProject;
    /**
     * Holds the host activity, cast in onCreate. refreshPlanList calls it on every refresh, so the
     * host must implement the interface.
     */
    OnThermalImageUpdateListener thermalImageUpdateListener;
    ExportSettings exportSettings;
    IBTDeviceManager btDeviceMgr;
    private MyDialogFragment deleteDialog;
    private LinearLayout linearLayoutNoThermalImages;
    private RelativeLayout relativeLayoutwithThermalimages, relativeLayoutNoThermalImages;
    private ProjectListAdapter projectAdapter;
    PictureListAdapter thermalAdapter;
   /**
    * Rebuilt by each refreshPlanList call. Element 0 is null whenever a project is set, and
    * onItemClick treats a null item as a request to import.
    */
   private ArrayList<PictureModel> thermoList ;
   /**
    * Static so that the nested MyDialogFragment can read the picture chosen for deletion. onClick
    * sets it before the dialog is shown.
    */
   public static PictureModel currentThermal;
    private GridView gridViewThermals;
    private ImageView imageCreateIcon;
    boolean isBluetoothRegistered = false;
    WifiManager wifiManager;
    TextView label_thermal_name;
    private TextView txt_works_with_gtc;
    public static View planView;


    public boolean isBluetoothRegistered() {
        return isBluetoothRegistered;
    }

    /**
     * Set to true in onActivityResult just before btDeviceMgr is registered again.
     */
    public void setBluetoothRegistered(boolean bluetoothRegistered) {
        isBluetoothRegistered = bluetoothRegistered;
    }

    /**
     * Creates a new instance of the plan list view.
     *
     * @return The new instance of the plan list view.
     */
    public static ThermalImageListFragment newInstance() {
        // An empty arguments bundle, since opening a thermal image copies the arguments into the
        // intent.
        ThermalImageListFragment fragment = new ThermalImageListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast fails with ClassCastException if the host activity does not implement
        // OnThermalImageUpdateListener. The fragment is already attached at this point, so
        // getActivity is available.
        thermalImageUpdateListener = (ThermalImageListFragment.OnThermalImageUpdateListener) getActivity();
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thermal_image_list, container, false);

        // Views are looked up only when storage permission is granted. Otherwise the fields stay
        // null, and onResume skips the refresh because it checks linearLayoutNoThermalImages for
        // null.
        if(DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();

            setHasOptionsMenu(true);
            // The application context is used to get the WifiManager, which the phone import path
            // and createThermalImages read later.
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            linearLayoutNoThermalImages = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoThermalImages);
            linearLayoutNoThermalImages.setOnClickListener(this);

            relativeLayoutwithThermalimages = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutwithThermalimages);
            relativeLayoutwithThermalimages.setOnClickListener(this);

            relativeLayoutNoThermalImages = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoThermalImages);
            relativeLayoutNoThermalImages.setOnClickListener(this);

            txt_works_with_gtc = (TextView) rootView.findViewById(R.id.txt_works_with_gtc);

            gridViewThermals = (GridView) rootView.findViewById(R.id.grid_item_thermal_images);
            gridViewThermals.setOnItemClickListener(this);

            imageCreateIcon = (ImageView) rootView.findViewById(R.id.imageCreateIcon);
            imageCreateIcon.setOnClickListener(this);

            label_thermal_name = (TextView) rootView.findViewById(R.id.label_thermal_name);


            // Only the flag is restored here. The DialogFragment itself is recreated by the
            // FragmentManager, and the keyboard is kept hidden while it shows.
            if (savedInstanceState != null) {
                isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
                if (isShowingDialog)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        // Runs even without storage permission, so the window background is transparent in both
        // cases.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written only when it is true. On restore, getBoolean falls back to false
        // when the key is absent.
        if (isShowingDialog)
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The delete icon's tag carries the PictureModel. It goes into static currentThermal
            // because the dialog reads the picture from there.
            case R.id.icon_delete_plan:
                isShowingDialog = true;
                currentThermal = ((PictureModel) view.getTag());
                onDeletePlan(((PictureModel) view.getTag()));
                break;
            // The empty-state areas and the create icon all lead to the same import flow.
            case R.id.relativeLayoutNoThermalImages:
            case R.id.linearLayoutNoThermalImages:
            case R.id.imageCreateIcon:
                callThermalImageImport();
                break;
            default:
                break;
        }
    }

    /*call Import StartUp on corresponding device- Tablet(showDialog),Phone(activity) */
    private void callThermalImageImport() {
        // Tablet path: the import dialog gets request code 100, which onActivityResult matches.
        // Any earlier dialog with the same tag is removed so only one is shown, and the back stack
        // entry lets Back dismiss it.
        if (DeviceUtils.isTablet(getActivity())) {
            ThermalImagesImportFragment fragment = new ThermalImagesImportFragment();
            fragment.setTargetFragment(ThermalImageListFragment.this, 100);
            fragment.setWifiStateChangedListener((ThermalImagesImportFragment.OnWifiStateChangedListener) getActivity());

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("thermal_image_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            fragment.show(ft, "thermal_image_dialog");
        }
        else {
            // Phone path: the import activity opens with code 111 only when the connected
            // network's SSID contains "GTC" or GPS is enabled. Otherwise an alert asks the user to
            // turn on location.
            WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
            if ( (mWifiInfo != null && mWifiInfo.getSSID().contains("GTC")) || DeviceUtils.isGpsEnabled(getActivity())) {
                startActivityForResult(new Intent(getActivity(), ThermalImagesImportActivity.class), 111);
            }
            else{
                showAlertMessageNoGps(true);
            }

        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result, so the Bluetooth manager is registered again after any returning
        // screen.
        if (btDeviceMgr != null) {
            setBluetoothRegistered(true);
            btDeviceMgr.register(getActivity());
        }
        // Import results are recognised by the result code 111, not the request code. The intent
        // must then carry the "selectedThermalItems" list.
        if (resultCode == 111){
            List<String> files = data.getStringArrayListExtra("selectedThermalItems");
            createThermalImages(files);
        }

        // A delete confirmed in MyDialogFragment arrives here, because its request code
        // EMPTY_PLAN_LIST equals REFRESH_FRAGMENT.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            List<PictureModel> planList = refreshPlanList(linearLayoutNoThermalImages, relativeLayoutwithThermalimages);
            if(gridViewThermals != null){
                thermalAdapter = new PictureListAdapter(getActivity(), planList);
                thermalAdapter.setOnClickListener(this);
                gridViewThermals.setAdapter(thermalAdapter);
            }
        }

        // The tablet import dialog reports back with request code 100 and non-null data. The grid
        // is then rebuilt the same way as after a delete.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data!=null) {
            List<PictureModel> planList = refreshPlanList(linearLayoutNoThermalImages, relativeLayoutwithThermalimages);
            if(gridViewThermals != null){
            thermalAdapter = new PictureListAdapter(getActivity(), planList);
            thermalAdapter.setOnClickListener(this);
            gridViewThermals.setAdapter(thermalAdapter);}
        }
    }

    /**
     * Refresh the Plan List after any deletion.
     *
     * @return the refresh plan list.
     */
    public List<PictureModel> refreshPlanList(LinearLayout llNoThermalImages, RelativeLayout linearLayoutWithThermalImages) {
        // Example: pictures [A thermal, B not, C thermal] give [null, A, C] after sorting with
        // comparator 3 and inserting the placeholder. Without a project the list stays empty.
        thermoList = new ArrayList<PictureModel>();
        if (currentProject != null) {
            // Pictures are loaded into the project through the project manager only when it
            // reports no thermal list yet.
            if(!currentProject.hasThermalList()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0F);
                }
            for (int i = 0; i < currentProject.getPictures().size(); i++){
                if(currentProject.getPictures().get(i).isThermalPicture())
                    thermoList.add(currentProject.getPictures().get(i));
            }
            Collections.sort(thermoList, PictureModel.getComparator(3));
            thermoList.add(0, null);

        }

        // A size of 1 means only the placeholder is present, so the empty layout and the hint text
        // are shown. An empty list (no project) takes the else branch.
        if( thermoList.size() ==1){
            llNoThermalImages.setVisibility(View.VISIBLE);
            linearLayoutWithThermalImages.setVisibility(View.GONE);
            txt_works_with_gtc.setVisibility(View.VISIBLE);
        }else {
            llNoThermalImages.setVisibility(View.GONE);
            linearLayoutWithThermalImages.setVisibility(View.VISIBLE);
            txt_works_with_gtc.setVisibility(View.GONE);
        }
        // The host is notified on every refresh, including the one in onResume.
        thermalImageUpdateListener.onExportThermalPictures();
        return thermoList;
    }



    /**
     * getSSID returns the name wrapped in double quotes, so the first and last characters are cut.
     * For example, "\"Cam\"" becomes Cam. The result is passed with the file list to
     * newThermalImage.
     */
    private void createThermalImages(List<String> thermalFiles) {
        WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
        String ssid = mWifiInfo.getSSID();
        String name = ssid.substring(1, ssid.length() - 1);
        newThermalImage(thermalFiles, name);
        // Delete the Temp Folder. after operation
        File fDelete = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP");
        // The temporary ".GTC_TEMP" folder under the public Pictures directory is removed after
        // the images are created.
        FileUtils.deleteFolder(fDelete);
        // From KitKat on, only the deleted folder is scanned. Older versions get a MEDIA_MOUNTED
        // broadcast for all of external storage. Both paths then scan the Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(fDelete);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            getActivity().sendBroadcast(intent);
        }
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()))));
    }

    /**
     * This method is called when user try to delete the plan.
     *
     * @param name the thermal image to delete.
     */
    private void onDeletePlan(PictureModel name) {
        // A new dialog is made on each delete. Its target request code routes the confirmation to
        // the refresh branch of onActivityResult.
        deleteDialog = new MyDialogFragment();
        deleteDialog.setThermalData(name);
        deleteDialog.setTargetFragment(this,EMPTY_PLAN_LIST);
        deleteDialog.show(getFragmentManager(), "MyDialog");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        if(DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoThermalImages != null) {
           // The list is rebuilt on every resume, so changes made in ThermalActivity or by an
           // import show up here.
           List<PictureModel> planList = refreshPlanList(linearLayoutNoThermalImages, relativeLayoutwithThermalimages);
            // thermoList is empty only when no project was found, since the placeholder is added
            // otherwise. In that case the host activity is closed.
            if (thermoList.isEmpty())
                getActivity().finish();
            if(gridViewThermals != null){
                thermalAdapter = new PictureListAdapter(getActivity(), planList);
                thermalAdapter.setOnClickListener(this);
                gridViewThermals.setAdapter(thermalAdapter);}
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Without storage permission the title is not stored.
        if (DeviceUtils.checkStoragePermission(getActivity()))
            saveTextTitle();
        super.onPause();
    }

    private void saveTextTitle() {
        // Only phones store the thermal-image title into the export settings.
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.thermal_image));
                exportSettings.store();
            }
        }
    }

    private ExportSettings getExportSettings() {
        // The settings are fetched once and cached, and only while the fragment is attached to an
        // activity.
        if (exportSettings == null && getActivity() != null) {
            exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }


    public interface OnThermalImageUpdateListener {
        void onExportThermalPictures();
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * this method is called to provide information about the thermal Image.
     * @param parent is AdapterView where the click happened.
     * @param view is The view which is clicked.
     * @param position is the the position of the view in the adapter.
     * @param id   is the The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If parent is null, viewId stays 0, which matches no case, so nothing happens.
        int viewId = 0;
        Intent intent;

        if (parent != null) {
            viewId = parent.getId();
        }
        switch (viewId) {
            case R.id.grid_view_projects:
                setCurrentProject(projectAdapter.getItem(position));
                break;
            case R.id.grid_item_thermal_images:
                // A null item, the placeholder at position 0, starts an import. Any other item
                // opens ThermalActivity with its id, the project id and the created flag set to
                // false, plus the empty argument bundle.
                PictureModel selectedAdapter = thermalAdapter.getItem(position);
                if(selectedAdapter!=null) {
                    intent = new Intent(getActivity(), ThermalActivity.class);

                    intent.putExtras(getArguments());
                    intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", selectedAdapter.getIdentifier());
                    intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                    intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
                    startActivity(intent);
                }else{
                    callThermalImageImport();
                }
                break;
        }
    }

    /**
     * Sets the current {@link ProjectModel} that is displayed by this view.
     *
     * @param project The project.
     */
    private void setCurrentProject(ProjectModel project) {
        projectAdapter.setSelectedItem(project);
        currentProject = project;
    }

    /* Show alert if Permission is disable for wifi and Internal phone*/
    private void showAlertMessageNoGps(Boolean isWifiEnable) {
        // The only call passes true, so the Wi-Fi variant of the message is shown.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(isWifiEnable ? R.string.request_location_permission_wifi : R.string.request_location_permission)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Yes opens the system location settings without starting the import.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        // No still opens the import activity with code 111, so the import can
                        // continue without location.
                        Intent intent = new Intent(getActivity(), ThermalImagesImportActivity.class);
                        startActivityForResult(intent, 111);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * A static nested class, so the framework can recreate it. The name shown and the picture
     * deleted come from the outer static currentThermal.
     */
    public static class MyDialogFragment extends DialogFragment {
        PictureModel thermalData;

        public void setThermalData(PictureModel name) {
            this.thermalData = name;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Brought back after the process was killed, the static currentThermal is gone, so the
            // dialog closes instead of asking about a thermal image it does not know.
            if (currentThermal == null) {
                // Turning off showsDialog before dismissing stops onCreateDialog from running,
                // since it would read the null currentThermal.
                setShowsDialog(false);
                dismiss();
            }
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Message example: the string for sure_you_want_to_delete, a space, the picture name
            // and a question mark.
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentThermal.getName() + "?");
            builder.setTitle(R.string.delete_thermal_image_dialog);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
                    // The picture is removed from, and saved with, the project found by the app's
                    // selected project id, not from the list fragment's currentProject.
                    projectManager.deletePictureModel(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()),
                            currentThermal, true);
                    projectManager.saveProject(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()));
                    // The activity result is set to 130, and the target fragment's
                    // onActivityResult is called directly with RESULT_OK. That runs its refresh
                    // branch and rebuilds the grid.
                    getActivity().setResult(130);
                    Intent i = new Intent().putExtra("delete",130);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only closes the dialog, so no project data changes.
                    dialog.cancel();
                }
            });

            return builder.create();
        }
    }
}
