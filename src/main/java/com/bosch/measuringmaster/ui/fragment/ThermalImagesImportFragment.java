/*
 * Runs a dialog that pulls thermal images from a camera over a Wi-Fi FTP link, lets the user pick
 * them in a grouped checkbox list, and hands the picks to ThermalImportService for import into the
 * current project. Control passes through background threads that report back to the handler field
 * by message code: 0 lists the remote files, 1 downloads them, 2 shows a connection failure, and 3
 * runs after a download round to scan and list the files in the hidden .GTC_TEMP folder under
 * Pictures. An incomplete round waits, logs in again with the retry flag set and resumes from the
 * last file fetched. A local broadcast from the import service closes the dialog and opens the
 * project's thermal image list.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.ThermalImportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.adapter.ThermalImportChooserExpandableListAdapter;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.ThermalImageUtils;
import com.bosch.measuringmaster.wifi.FTPClientMgr;
import com.bosch.measuringmaster.wifi.impl.FTPClientMgrImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as its FTP manager's download-progress callback and as the checkbox listener of the list
 * adapter, so both the FTP code and the adapter call back into this dialog.
 */
public class ThermalImagesImportFragment extends DialogFragment
        implements DialogInterface.OnDismissListener, FTPClientMgrImpl.DownloadProgress,
        ThermalImportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {


    /**
     * Holds one entry per downloaded name ending in "X.JPG", as built by prepareItemsList. Its
     * size is what the select-all label compares against.
     */
    List<ThermalImageAdapterItem> thermalItems;
    /**
     * Holds the remote names returned by the FTP listing. downloadThermalImages may narrow it to
     * the names still missing from the project, and every later count and progress maximum uses
     * the narrowed array.
     */
    private String[] fileList;
    ThermalImportChooserExpandableListAdapter thermalImageAdapter;
    /**
     * Holds the names of the checked items, each at most once, in the order they were checked. It
     * is sent to the import service as is.
     */
    ArrayList<String> selectedThermalItems;

    private AlertDialog.Builder alertDialogBuilder;
    private ExpandableListView expandableViewThermalImage;

    OnWifiStateChangedListener wifiStateChangedListener;
    /**
     * Maps each group title to whether every item in that group is checked. Its key order is the
     * group index order that the checkbox callbacks use.
     */
    LinkedHashMap<String, Boolean> listDataHeaders;
    /**
     * Maps each group title to the items shown under it. It is rebuilt by
     * ThermalImageUtils.formThermalImageMap on every refresh.
     */
    LinkedHashMap<String, List<ThermalImageAdapterItem>> thermalListHashMap;
    PictureModel thermal;
    ProgressDialog progress;
    private ThermalImportServiceResponseReceiver receiver;
    /**
     * When set, the next downloadImages call resumes an interrupted round instead of starting
     * over. downloadImages clears it again.
     */
    boolean retryDownload;
    /**
     * Set by the import receiver. If the import finished while paused, onResume sees this flag,
     * dismisses the dialog and shows the list.
     */
    boolean thermalDownloadCompleted = false;
    /**
     * True between onPause and onResume. While it is set, the import receiver leaves the dismissal
     * to onResume.
     */
    boolean thermalDownloadPaused = false;
    Button btn_cancel,btn_import;
    Button btn_select_all;
    Switch showThermalImage;
    protected AppSettings appSettings;

    private FTPClientMgr ftpClientMgr = null;
    /**
     * Holds the names queued for the current download round. It is refilled by downloadImages and
     * read again by broadcastDownload for media scanning.
     */
    final ArrayList<String> downloadedItems = new ArrayList<>();
    protected WifiManager wifiManager;
    private FrameLayout importImageFrag;
    WifiInfo wifiInfo;
    private boolean result;
    ProjectModel currentProject;
    private ProgressDialog importProgressDialog;
    boolean importing = false;
    /**
     * When set, downloadThermalImages fetches the full remote list, skipping the filter that drops
     * images already in the project.
     */
    boolean downloadAllPreviews = false;
    Button btn_download_all_previews;

    /**
     * Horizontal progress dialog for the download. It is created once and reused across retries,
     * with its maximum set to half the file count.
     */
    private ProgressDialog pd;
    /**
     * Indeterminate dialog shown while the remote file list is fetched. It is dismissed once
     * downloading starts, or when the user declines.
     */
    private ProgressDialog listDialog;
    /**
     * Loading dialog shown after a download round. It stays up until the temp folder has been
     * scanned and listed.
     */
    private ProgressDialog downloadCompleteProgressDialog;
    private int remainingFilesCount;

    /**
     * Registers the listener that is told to refresh the Wi-Fi icon when a download is abandoned.
     */
    public void setWifiStateChangedListener(OnWifiStateChangedListener wifiStateChangedListener) {
        this.wifiStateChangedListener = wifiStateChangedListener;
    }

    public boolean isRetryDownload() {
        return retryDownload;
    }

    public void setRetryDownload(boolean retryDownload) {
        this.retryDownload = retryDownload;
    }

    public boolean isDownloadAllPreviews() {
        return downloadAllPreviews;
    }

    public void setDownloadAllPreviews(boolean downloadAllPreviews) {
        this.downloadAllPreviews = downloadAllPreviews;
    }

    /**
     * Interface to update Wi-Fi icon status when download
     */
    public interface OnWifiStateChangedListener {
        void updateWifiIconStatus();
    }

    /**
     * Progress callback from the FTP manager. The maximum is fileList.length/2, so progress counts
     * pairs of names: a list of 10 names shows up to 5.
     */
    @Override
    public void setDownloadCount(int count) {
        pd.setProgress(count);
        pd.setProgressNumberFormat(getResources().getString(R.string.downloding_message,count,fileList.length/2));
    }

    /**
     * FTP manager callback that drops the Wi-Fi connection. It only does so while the activity is
     * alive, since the manager is fetched through the activity.
     */
    @Override
    public void disconnectWifi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
        }
    }

    private LayoutInflater mInflater;

    /**
     * The context argument is not used; this just returns a new instance.
     */
    public static ThermalImagesImportFragment newInstance(Context context) {
        return new ThermalImagesImportFragment();

    }

    public ThermalImagesImportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the dialog, wires its buttons and starts the first download. It also drops any
     * Bluetooth connection so the device works over Wi-Fi only while this dialog is open.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title feature must be requested before the content view is attached, which happens
        // when this view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The project is looked up once here. Every later import, save and filter step uses this
        // instance.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        // Back and outside taps cannot close the dialog. It closes only through its own buttons
        // and alerts.
        setCancelable(false);
        ftpClientMgr = new FTPClientMgrImpl();
        // Registers this dialog for progress and disconnect callbacks before any download can
        // start.
        ftpClientMgr.setDownloadProgressDialog(this);
        View rootView = inflater.inflate(
                R.layout.fragment_dialog_thermal_image_import, container);
        importImageFrag = (FrameLayout) rootView.findViewById(R.id.import_image_fragment);
        wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        btn_select_all = (Button) rootView.findViewById(R.id.btn_selectAll);
        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btn_import = (Button) rootView.findViewById(R.id.btn_import);
        showThermalImage = (Switch) rootView.findViewById(R.id.switch_thermal_image);
        expandableViewThermalImage = (ExpandableListView) rootView.findViewById(R.id.grid_thermal_images);

        // The "download all previews" button lives in a list header view, so it scrolls with the
        // list. It starts disabled until a filtered download shows that some images were skipped.
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_thermal_image_import_header, null);
        btn_download_all_previews = (Button) view.findViewById(R.id.btn_download_all_previews);
        expandableViewThermalImage.addHeaderView(view);

        final IProjectManager projectMgr = MeasuringMasterApp.getProjectManager(getActivity());

        IBTDeviceManager btDeviceManager = MeasuringMasterApp.getBTDeviceManager(getActivity());

        if (btDeviceManager != null) {
            if (btDeviceManager.isConnected()) {
                btDeviceManager.disconnect();
                btDeviceManager.cancelDiscovery();
            }
        }


        // Returning true consumes group clicks, so groups stay expanded as set in
        // refreshThermalItems and cannot be collapsed by tapping.
        expandableViewThermalImage.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        btn_select_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllListItems();
            }
        });

        // Cancel stores the download dates and names gathered so far in the project, then deletes
        // the temp download folder before closing.
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeMap<Date, String> dateStringTreeMap = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, dateStringTreeMap, projectMgr);
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + ".GTC_TEMP");
                FileUtils.deleteFolder(file);
                dismiss();
            }
        });

        // The list is created fresh here, so the clear below never has anything to remove.
        selectedThermalItems = new ArrayList<>();
        if (selectedThermalItems != null)
            selectedThermalItems.clear();

        // Import disables itself to block double taps. The import receiver re-enables it when the
        // service reports back.
        btn_import.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_import.setClickable(false);
                btn_import.setEnabled(false);
                // Download dates are saved before the import starts, so the service and the
                // project see the same name-to-date data.
                TreeMap<Date, String> dateStringTreeMap = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, dateStringTreeMap, projectMgr);

                // The progress dialog is shown only while both this activity and the app's current
                // activity are still alive.
                if (getActivity() != null && !getActivity().isFinishing() && !MeasuringMasterApp.getActivity().isFinishing()) {
                    importProgressDialog = ProgressDialog.show(MeasuringMasterApp.getActivity(), "", getString(R.string.import_progress_msg), true, false);
                }
                // Passes the chosen names and the full name-to-date map of the listing to the
                // service, which does the import off this dialog.
                importing = true;
                // send Intent to service for Import
                Intent thermalImportServiceIntent = new Intent(getActivity(), ThermalImportService.class);
                thermalImportServiceIntent.putStringArrayListExtra("SELECTED_THERMAL_ITEMS", selectedThermalItems);
                thermalImportServiceIntent.putExtra("SELECTED_THERMAL_ITEMS_MAP", ftpClientMgr.getFileListHashMap());
                getActivity().startService(thermalImportServiceIntent);

            }
        });

        // The button stays off until downloadThermalImages finds that some remote images were left
        // out.
        btn_download_all_previews.setEnabled(false);
        btn_download_all_previews.setClickable(false);
        btn_download_all_previews.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the flag before starting, so the new round skips the filter and fetches
                // every listed file.
                setDownloadAllPreviews(true);
                btn_download_all_previews.setEnabled(false);
                btn_download_all_previews.setClickable(false);
                performDownload();
            }
        });

        performDownload();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return rootView;
    }

    /**
     * Proceeds only while the phone is on a network whose SSID contains "GTC". Otherwise it leaves
     * this screen and tells the activity the Wi-Fi action failed.
     */
    private void performDownload() {
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
            String deviceName = wifiInfo.getSSID();
            // getSSID wraps a readable SSID in double quotes, so dropping the first and last
            // characters turns "\"GTC_1\"" into GTC_1 for the title.
            deviceName = deviceName.substring(1, deviceName.length() - 1);
            getActivity().setTitle(deviceName);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // loginToFTP starts its own thread. Running it on the UI thread only schedules
                    // that start after the current work.
                    loginToFTP();
                }
            });
        } else {
            getActivity().getFragmentManager().popBackStack();
            ((AbstractBaseActivity) getActivity()).processWifiClick(false);
        }
    }

    /**
     * Stores only the importing flag for a later restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IMPORTING", importing);
    }

    /**
     * Returns the chosen names to the target fragment as an OK result, then leaves this screen.
     */
    private void sendSelectedThermalImages(ArrayList<String> selectedThermalItems) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("FRAGMENT_KEY", selectedThermalItems);
        getTargetFragment().onActivityResult(
                getTargetRequestCode(), Activity.RESULT_OK, intent);
        this.getFragmentManager().popBackStack();
    }

    /**
     * Loads the app settings first, because createNewThermal reads the label setting from them.
     * The caller's list is reversed in place, so the last name is added first.
     */
    public void newThermalImage(final List<String> newList, final String deviceName) {
        appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
        Collections.reverse(newList);
        for (int i = 0; i < newList.size(); i++) {
            createNewThermal(newList.get(i), deviceName);
        }
    }

    /**
     * Adds one thermal picture to the current project and saves the project. Its date comes from
     * the remote listing, or is now if the name is not in that map.
     */
    private void createNewThermal(String thermalName, String connectedDeviceName) {

        IProjectManager projectMgr = MeasuringMasterApp.getProjectManager(getActivity());
        Date date = ftpClientMgr.getFileListHashMap().get(thermalName);
        if (date == null) {
            thermal = PictureModel.newInstance(thermalName, new Date(), true);
        } else {
            thermal = PictureModel.newInstance(thermalName, date, true);
        }
        thermal.setDeviceName(connectedDeviceName);
        thermal.setModified(true);
        currentProject.addPictureModel(thermal);
        currentProject.setModified(true);
        setThermal(thermal);
        // mkdir creates only the last directory level, so the project's pictures directory must
        // already exist for the picture folder to be made.
        File projectDirPath = FileUtils.getDirectory("projects/" + currentProject.getIdentifier());
        File currentPictureFolder = new File(projectDirPath, "pictures/" + thermal.getIdentifier());
        if (!currentPictureFolder.exists()) {
            currentPictureFolder.mkdir();
        }
        File imageFolder = new File(currentPictureFolder, "images");

        // The gallery folder under Pictures is named after the device, without the SSID quotes.
        if (connectedDeviceName.contains("GTC")) {

            // create a folder in Pictures named after the GTC device
            File gtcPics = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), connectedDeviceName);

            if (!gtcPics.exists()) {
                gtcPics.mkdir();
            }
        }
        if (!imageFolder.exists()) {

            imageFolder.mkdir();
        }
        File audioFolder = new File(currentPictureFolder, "audios");
        if (!audioFolder.exists()) {

            audioFolder.mkdir();
        }
        thermal.setAudioFolder(audioFolder);

        thermal.setImagesFolder(imageFolder);

        projectMgr.setPlanPictureImage(thermal, new File(FileUtils.getDataDir()
                .toString()));

        projectMgr.copyImageFileFromPicturesToLocalDir(
                thermal.getImagesFolder(), thermal);
        // With the label setting on, both images of a pair are copied to the gallery: the X name
        // as stored, and the name with "X.JPG" turned into "Y.JPG".
        if (appSettings.isShowGtcLabel()) {
            String fileNameX = thermal.getName();

            projectMgr.copyImportedImagesToGallery(
                    thermal.getImagesFolder(), thermal, fileNameX, connectedDeviceName);

            String fileNameY = thermal.getName().replace("X.JPG", "Y.JPG");

            projectMgr.copyImportedImagesToGallery(
                    thermal.getImagesFolder(), thermal, fileNameY, connectedDeviceName);
        }

        thermal.setModified(true);
        projectMgr.savePictureProject(currentProject);
    }

    /**
     * Ignores null, so the last valid picture stays current.
     */
    private void setThermal(PictureModel pictureModel) {
        if (pictureModel != null) {
            thermal = pictureModel;
        }
    }

    /**
     * Toggles all items on or off, based on the current button label. It touches only items with a
     * name and changes only those whose state differs, so each name is added to or removed from
     * selectedThermalItems once. Every group flag is then set to match.
     */
    private void selectAllListItems() {
        if (thermalListHashMap != null) {
            if (btn_select_all.getText().equals(getResources().getString(R.string.select_all))) {
                Set<String> headers = thermalListHashMap.keySet();
                for (String header : headers) {
                    List<ThermalImageAdapterItem> listItem = thermalListHashMap.get(header);
                    for (int i = 0; i < listItem.size(); i++) {
                        ThermalImageAdapterItem displayItem = listItem.get(i);
                        if (displayItem.getName() != null) {
                            if (!displayItem.isSelected()) {
                                displayItem.setSelected(true);
                                // Passing the whole group list with the item index updates
                                // selectedThermalItems and the buttons for this one item.
                                createSelectedDataList(listItem, i);
                            }
                        }
                    }
                }
                Set<String> headerKeys = listDataHeaders.keySet();
                for (String headerKey : headerKeys) {
                    listDataHeaders.put(headerKey, true);
                }
                btn_select_all.setText(getResources().getString(R.string.deselect_all));

            } else if (btn_select_all.getText().equals(getResources().getString(R.string.deselect_all))) {
                Set<String> headers = thermalListHashMap.keySet();
                for (String header : headers) {
                    List<ThermalImageAdapterItem> listItem = thermalListHashMap.get(header);
                    for (int i = 0; i < listItem.size(); i++) {
                        ThermalImageAdapterItem displayItem = listItem.get(i);
                        if (displayItem.getName() != null) {
                            if (displayItem.isSelected()) {
                                displayItem.setSelected(false);
                                createSelectedDataList(listItem, i);
                            }
                        }
                    }
                }
                Set<String> headerKeys = listDataHeaders.keySet();
                for (String headerKey : headerKeys) {
                    listDataHeaders.put(headerKey, false);
                }
                btn_select_all.setText(getResources().getString(R.string.select_all));
            }
            // Redraws the list so checkboxes and group flags show the new state.
            thermalImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts the names in descending order, then keeps only those ending in "X.JPG". For example,
     * a_X.JPG, a_Y.JPG and b_X.JPG become the entries b_X.JPG and a_X.JPG.
     */
    private void prepareItemsList(ArrayList<String> items) {
        thermalItems = new ArrayList<>();
        Collections.sort(items, Collections.reverseOrder());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).endsWith("X.JPG")) {
                ThermalImageAdapterItem thermalImageAdapterItem = new ThermalImageAdapterItem();
                thermalImageAdapterItem.setName(items.get(i));
                thermalItems.add(thermalImageAdapterItem);
            }
        }
        refreshThermalItems();
    }

    /**
     * Rebuilds the grouped map and adapter on the UI thread, because it is reached from a
     * background download thread.
     */
    private void refreshThermalItems() {
        // Adding thermal items to be displayed
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        importImageFrag.setVisibility(View.VISIBLE);
                        thermalListHashMap = ThermalImageUtils.formThermalImageMap(thermalItems, ftpClientMgr, getActivity());
                        // Group titles are rebuilt only when missing or when their count changes,
                        // so group check flags survive a refresh that keeps the same groups.
                        if (listDataHeaders == null) {
                            listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
                        } else if (listDataHeaders.size() != ThermalImageUtils.getListOfTitle(thermalListHashMap).size()) {
                            listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
                        }
                        thermalImageAdapter = new ThermalImportChooserExpandableListAdapter(getActivity(), listDataHeaders, thermalListHashMap);
                        thermalImageAdapter.setCheckBoxChangesListener(ThermalImagesImportFragment.this);
                        expandableViewThermalImage.setAdapter(thermalImageAdapter);//setting adapter
                        // Expands every group by index after setting the adapter, since group
                        // clicks are consumed and cannot expand them.
                        for (int i = 0; i < thermalListHashMap.size(); i++) {
                            expandableViewThermalImage.expandGroup(i);//expanding all groups
                        }
                    }
                });
    }

    /**
     * Toggles one item, found by its group index in the title key order and its index within that
     * group. It then sets the group flag from whether the whole group is now checked, and passes
     * the item alone to createSelectedDataList.
     */
    public void onCheckboxClick(int listPosition, int groupPosition) {

        if (thermalItems != null && listPosition < thermalItems.size()) {
            thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(listPosition).setSelected(!thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(listPosition).isSelected());
        }
        if (ThermalImageUtils.isAllItemInGroupSelected(thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)))) {
            listDataHeaders.put(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition), true);
        } else {
            listDataHeaders.put(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition), false);
        }
        List<ThermalImageAdapterItem> listItem = thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition));
        List<ThermalImageAdapterItem> listItemThumbnail = new ArrayList<>();

        // A one-element list makes createSelectedDataList read index 0, whatever listPosition is.
        listItemThumbnail.add(thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(listPosition));

        createSelectedDataList(listItemThumbnail, listPosition);
        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Sets every item in the group to the given state and records each change in
     * selectedThermalItems. The adapter is redrawn even when the guard skips the loop.
     */
    public void onCheckboxGroupClick(int groupPosition, boolean isChecked) {
        if (thermalItems != null && groupPosition < thermalItems.size()) {
            for (int listPosition = 0; listPosition < thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).size(); listPosition++) {
                if (isChecked) {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(listPosition).setSelected(true);
                } else {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(listPosition).setSelected(false);
                }
                List<ThermalImageAdapterItem> listItemThumbnail = thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition));
                createSelectedDataList(listItemThumbnail, listPosition);
            }
        }
        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps selectedThermalItems in step with the item at the given index, adding it once when
     * checked and removing it when not. The select-all label then reads "select all" when nothing
     * is chosen and "deselect all" once the count equals thermalItems' size. The import button
     * follows the count.
     */
    private void createSelectedDataList(List<ThermalImageAdapterItem> listItemThumbnail, int thumbnailPosition) {

        // Single-item lists come from onCheckboxClick, where the passed position is the item's
        // place in its group, not in this list.
        if (listItemThumbnail.size() == 1) {
            thumbnailPosition = 0;
        }
        if (listItemThumbnail.get(thumbnailPosition).isSelected()) {
            if (!ThermalImageUtils.ifSelectedThermalItemExists(listItemThumbnail.get(thumbnailPosition).getName(), selectedThermalItems)) {
                selectedThermalItems.add(listItemThumbnail.get(thumbnailPosition).getName());
            }
        } else {
            // Removing a name that is not present leaves the list unchanged.
            selectedThermalItems.remove(listItemThumbnail.get(thumbnailPosition).getName());
        }
        if (selectedThermalItems.size() == 0) {
            btn_select_all.setText(getResources().getString(R.string.select_all));
        } else {
            if (selectedThermalItems != null && !selectedThermalItems.isEmpty()) {
                if (thermalItems != null) {
                    if (selectedThermalItems.size() == thermalItems.size())
                        btn_select_all.setText(getResources().getString(R.string.deselect_all));
                }
            } else {
                btn_select_all.setText(getResources().getString(R.string.select_all));
            }
        }
        handleImportSelection(selectedThermalItems);
    }

    /**
     * With nothing chosen the button shows the plain label and is disabled. Otherwise it shows the
     * label with the count in brackets, such as "Import(3)".
     */
    private void handleImportSelection(List<String> listSelectedItem) {
        if (listSelectedItem.size() == 0) {
            btn_import.setText(R.string.import_contact);
            btn_import.setEnabled(false);
        } else {
            String importCount = getResources().getString(R.string.import_contact) + "(" + listSelectedItem.size() + ")";
            btn_import.setText(importCount);
            btn_import.setEnabled(true);
        }
    }


    /**
     * Frees Bluetooth again and registers the import receiver once. If the import finished while
     * paused, it now closes the dialog and shows the project's thermal list.
     */
    @Override
    public void onResume() {
        super.onResume();

        IBTDeviceManager btDeviceManager = MeasuringMasterApp.getBTDeviceManager(getActivity());

        if (btDeviceManager != null) {
            // Also stops auto-connect, which onPause may have started, so Bluetooth stays off
            // while the dialog is visible.
            btDeviceManager.disconnect();
            btDeviceManager.cancelDiscovery();
            btDeviceManager.stopAutoConnect();
        }
        IntentFilter importServiceResponseIntentFilter = new IntentFilter(
                "com.bosch.Thermal.BROADCAST");
        // The receiver is registered once and stays registered while paused; it is unregistered in onDestroy.
        if (receiver == null) {
            receiver = new ThermalImportServiceResponseReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    receiver, importServiceResponseIntentFilter);
        }

        thermalDownloadPaused = false;

        if (thermalDownloadCompleted) {
            thermalDownloadCompleted = false;
            dismiss();
            refreshFragments();
        }
    }

    /**
     * Shows the thermal image list of the current project
     */
    private void refreshFragments() {
        Bundle bundle = new Bundle();
        bundle = ThermalImageUtils.populateProjectDetailsForPlan(bundle, currentProject);
        ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();
        thermalImageListFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = MeasuringMasterApp.getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, thermalImageListFragment);
        fragmentTransaction.commit();
    }

    /**
     * Handles the import service's local broadcast on the main thread. It re-enables import,
     * closes the progress dialog, reports an OK result to this fragment's own onActivityResult,
     * and shows the project's list.
     */
    private class ThermalImportServiceResponseReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e(FileUtils.TAG, "onReceive: Reached");
            btn_import.setClickable(true);
            btn_import.setEnabled(true);

            if (importProgressDialog != null && importProgressDialog.isShowing()) {
                importProgressDialog.dismiss();
            }
            Intent intentResult = new Intent();
            onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intentResult);
            try {
                // Marked complete first, so onResume can finish the job if the dialog is paused
                // and cannot be dismissed now.
                thermalDownloadCompleted = true;

                if (!thermalDownloadPaused) {
                    dismiss();
                }

                refreshFragments();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the download as closed and restarts Bluetooth auto-connect when the settings keep a
     * saved device. The paused flag is set last so the import receiver defers its dismissal.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveDownloadState(true);

        IBTDeviceManager btDeviceManager = MeasuringMasterApp.getBTDeviceManager(getActivity());
        ISettingsManager settingsMgr = MeasuringMasterApp.getSettingsManager(getActivity());

        if (btDeviceManager != null && settingsMgr != null) {
            if (settingsMgr.getAppSettings().isSaveConnectedDevice()) {
                try {
                    btDeviceManager.startAutoConnect(
                            settingsMgr.getAppSettings().getConnectedDeviceUuid(),
                            settingsMgr.getAppSettings().getConnectedDeviceName());
                } catch (BluetoothNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        thermalDownloadPaused = true;
    }

    /**
     * Logs in again on a new thread. On success it sends message 1, which downloads straight from
     * the file list already held, skipping a new listing. Failure sends 2.
     */
    private void reLoginToFTP() {
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The camera address is a setting (preferences "WifiFTP"); the default is the camera's own.
                SharedPreferences cameraPrefs = getActivity().getSharedPreferences("WifiFTP", Context.MODE_PRIVATE);
                // Host and port are read from the "WifiFTP" preferences with the user name and
                // password fixed here. The call blocks, which is why it runs on its own thread.
                boolean isConnected = ftpClientMgr.createFtpConnection(cameraPrefs.getString("camera_host", "thermal-camera.example"), "<FTP_USER>", "<FTP_PASSWORD>", cameraPrefs.getInt("camera_port", 21));
                if (isConnected) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        });
        loginThread.start();
    }

    /**
     * First login. On success it sends message 0 to fetch the remote file list, and on failure
     * message 2 to show the connection error.
     */
    private void loginToFTP() {
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The camera address is a setting (preferences "WifiFTP"); the default is the camera's own.
                SharedPreferences cameraPrefs = getActivity().getSharedPreferences("WifiFTP", Context.MODE_PRIVATE);
                boolean isConnected = ftpClientMgr.createFtpConnection(cameraPrefs.getString("camera_host", "thermal-camera.example"), "<FTP_USER>", "<FTP_PASSWORD>", cameraPrefs.getInt("camera_port", 21));
                if (isConnected) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(2);
                }

            }
        });
        loginThread.start();
    }

    /**
     * Disconnects on a separate thread because the FTP call may block. It is safe to call more
     * than once from the various exit paths.
     */
    private void logoutOfFTP() {
        Thread logoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ftpClientMgr != null) {
                    ftpClientMgr.disconnectFtpConnection();
                }
            }
        });
        logoutThread.start();
    }

    /**
     * Shows a blocking dialog, then lists remote files on a new thread. The catch covers only
     * showing the dialog and starting the thread, because the listing itself runs later.
     */
    private void getFTPFileList() {
        try {
            listDialog = ProgressDialog.show(MeasuringMasterApp.getActivity(), "", getString(R.string.downloading_files), true, false);

            Thread cmdRequest = new Thread(new Runnable() {
                @Override
                public void run() {
                    fileList = ftpClientMgr.ftpPrintFilesList();
                    // Sent even if the listing returned null; downloadThermalImages treats a null
                    // list as a failed connection.
                    handler.sendEmptyMessage(1); // To start the download thermal images method
                }
            });
            cmdRequest.start();
        } catch (Exception e) {
                handler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs on the main thread after a download round. It swaps the progress dialog for a loading
     * dialog, asks the media scanner to index the files, then checks and lists the temp folder on
     * a worker thread.
     */
    private void broadCastAndPrepareForDownload() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (getActivity() != null && !getActivity().isFinishing()) {

            downloadCompleteProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), true, false);
            broadcastDownload();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A toast reports success only when the FTP manager has fetched at least as many
                // files as the list holds.
                if (fileList != null)
                    if (ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.device_sync_success), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                logoutOfFTP();
                // Runs on this worker thread. If the round is incomplete, it sleeps three seconds
                // here before starting a retry.
                prepareDownloadedItemsList(downloadedItems);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadCompleteProgressDialog != null) {
                                downloadCompleteProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Created with no looper argument, so it is bound to the thread that builds the fragment and
     * handleMessage runs there. Any exception in a step is logged and stops that step only.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    getFTPFileList();
                } else if (msg.what == 1) {
                    downloadThermalImages();
                } else if (msg.what == 2) {
                    unableToDownload();
                } else if (msg.what == 3) {
                    broadCastAndPrepareForDownload();
                }

            } catch (Exception o) {
                Log.e(FileUtils.TAG, o.getMessage(), o);
            }
        }

    };



    /**
     * Shows the FTP failure alert. Its OK button drops pending downloads, refreshes the Wi-Fi
     * icon, deletes the temp folder and closes the dialog.
     */
    private void unableToDownload() {
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.ftp_connection_failed));
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        // if user presses ok button then cancel all the
                        // pending downloads
                        ftpClientMgr.getAlreadyDownloadedItems().clear();

                        if (wifiStateChangedListener != null) {
                            wifiStateChangedListener.updateWifiIconStatus();
                        }
                        dialog.cancel();
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".GTC_TEMP");
                        FileUtils.deleteFolder(file);
                        dismiss();
                    }
                });

        if (!getActivity().isFinishing()) {
            alertDialogBuilder.show();
        }
        alertDialogBuilder.setOnDismissListener(this);
    }

    /**
     * Picks what to download. The all-previews flag takes the full list. Otherwise it takes only
     * images not yet in the project, and asks first when none remain. A null list means the
     * connection was lost.
     */
    private void downloadThermalImages() {
        if (fileList != null) {
            //Adding null check to avoid crash in case of disconnection happens during sync
            String[] array = checkForRemainingThermalImagesTobeDownloaded(new LinkedList<>(Arrays.asList(fileList)));
            if (isDownloadAllPreviews()) {
                btn_download_all_previews.setEnabled(false);
                btn_download_all_previews.setClickable(false);
                // remainingFilesCount is the listed count minus files already fetched, plus one on
                // a retry because the last fetched file is fetched again.
                remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
                if (isRetryDownload()) {
                    remainingFilesCount++;
                }
                downloadImages();
            } else {
                if (array.length > 0) {
                    // Fewer remaining names than listed means some images were skipped, so the
                    // user is offered the full list through the header button.
                    if (fileList.length > array.length) {
                        btn_download_all_previews.setEnabled(true);
                        btn_download_all_previews.setClickable(true);
                    }
                    // From here on, fileList holds only the remaining names, and the progress
                    // maximum and completion checks use this shorter array.
                    fileList = array;
                    remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
                    if (isRetryDownload()) {
                        remainingFilesCount++;
                    }
                    downloadImages();
                } else {
                    // Nothing new on the camera: a custom alert asks whether to download
                    // everything anyway.
                    LayoutInflater layout = LayoutInflater.from(getActivity());
                    final View v = layout.inflate(R.layout.download_alert, null);

                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setCancelable(false);
                    Button btn_yes = (Button) v.findViewById(R.id.download_yes);
                    Button btn_no = (Button) v.findViewById(R.id.download_no);

                    btn_yes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // fileList still holds the full listing here, because it is only
                            // narrowed when names remain.
                            remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
                            if (isRetryDownload()) {
                                remainingFilesCount++;
                            }
                            downloadImages();  // To download all images
                            alert.cancel();

                        }
                    });
                    btn_no.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }

                            if (listDialog != null && listDialog.isShowing()) {
                                listDialog.dismiss();
                            }

                            // if user presses no button then cancel all the
                            // pending downloads
                            ftpClientMgr.getAlreadyDownloadedItems().clear();

                            if (wifiStateChangedListener != null) {
                                wifiStateChangedListener.updateWifiIconStatus();
                            }
                            logoutOfFTP();
                            alert.cancel();
                            dismiss();

                        }
                    });
                    alert.setView(v);
                    alert.setOnDismissListener(this);
                    if (!getActivity().isFinishing()) {
                        alert.show();
                    }
                }
            }
        }
        else
        {
            // A null list comes from a failed or broken listing. The same failure alert is shown,
            // and it also logs out.
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.ftp_connection_failed));
            alertDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }

                            // if user presses ok button then cancel all the
                            // pending downloads
                            ftpClientMgr.getAlreadyDownloadedItems().clear();

                            if (wifiStateChangedListener != null) {
                                wifiStateChangedListener.updateWifiIconStatus();
                            }
                            logoutOfFTP();
                            dialog.cancel();
                            dismiss();
                        }
                    });
            alertDialogBuilder.setOnDismissListener(ThermalImagesImportFragment.this);

            if (!getActivity().isFinishing()) {
                alertDialogBuilder.show();
            }

        }
    }


    /**
     * Returns the remote names still worth fetching. It first removes both names of a pair when
     * the project already holds a thermal picture with the X name, from the same device, created
     * no later than the camera's date for that pair. ThermalImageUtils then applies its own
     * filter.
     */
    private String[] checkForRemainingThermalImagesTobeDownloaded(List<String> updatedList) {
        String[] array;
        HashMap<String, Date> fileListHashMap = ftpClientMgr.getFileListHashMap();
        String deviceName = wifiManager.getConnectionInfo().getSSID();
        // Strips the quotes getSSID adds, so the name matches the device name stored on each
        // picture.
        deviceName = deviceName.substring(1, wifiManager.getConnectionInfo().getSSID().length() - 1);
        if (currentProject != null && currentProject.hasThermalList()) {
            for (int j = 0; j < currentProject.getPictures().size(); j++) {
                if (currentProject.getPictures().get(j).isThermalPicture()) {
                    String fileNameX = currentProject.getPictures().get(j).getName();
                    String fileNameY = currentProject.getPictures().get(j).getName().replace("X.JPG", "Y.JPG");
                    if (fileListHashMap.containsKey(fileNameX) || fileListHashMap.containsKey(fileNameY)) {
                        // createNewThermal stores the camera date as the created date, so an
                        // imported pair compares equal here and is left out.
                        if (currentProject.getPictures().get(j).getCreatedDate() != null &&
                                currentProject.getPictures().get(j).getCreatedDate().compareTo(fileListHashMap.containsKey(fileNameX) ? fileListHashMap.get(fileNameX) : fileListHashMap.get(fileNameY)) <= 0
                                && currentProject.getPictures().get(j).getDeviceName().equals(deviceName)) {
                            updatedList.remove(fileNameX);
                            updatedList.remove(fileNameY);
                        }
                    }
                }
            }
        }
        List<String> thermalListDisplayed = ThermalImageUtils.checkForRemainingThermalImages(updatedList, fileListHashMap, currentProject);
        array = thermalListDisplayed.toArray(new String[thermalListDisplayed.size()]);
        return array;
    }

    /**
     * Not a framework override; callers must invoke it. Cleanup runs only once some alert builder
     * has been created.
     */
    public void onBackPressed() {
        super.getActivity().onBackPressed();
        if (alertDialogBuilder != null) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            logoutOfFTP();
            alertDialogBuilder.setOnDismissListener(this);
            dismiss();
        }
    }

    /**
     * Cancels whichever dialog was dismissed, so its cancel path runs as well.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dialogInterface.cancel();
    }

    /**
     * Unregisters the receiver registered in onResume before the activity reference is lost.
     */
    @Override
    public void onDestroy() {
        if (receiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Marks the FTP download as not closed once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        saveDownloadState(false);
    }

    /**
     * Checks the temp folder after a round. When every listed file was fetched, it lists the
     * non-empty files that pass the device check, shows them, and clears the fetched record.
     * Otherwise it waits and retries. If the folder cannot be listed, nothing further happens.
     */
    private void prepareDownloadedItemsList(ArrayList<String> downloadedItems) {
        ArrayList<String> items = new ArrayList<>();
        File storageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".GTC_TEMP");
        File[] thermalList = storageDir.listFiles();
        if (thermalList != null) {
            // The fetched count must reach the length of fileList, which may be the narrowed
            // array, for the round to count as complete.
            if (fileList != null && ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
                for (File f : thermalList) {
                    if (f.length() > 0 && ThermalImageUtils.validGTCFile(f)) {
                        items.add(f.getName());
                    }
                }

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                logoutOfFTP();
                prepareItemsList(items);
                // Cleared after listing, so a later round starts counting from zero.
                ftpClientMgr.getAlreadyDownloadedItems().clear();

            } else {
                waitForReconnection(3000);
                retryDownloading(true);
            }
        }
    }

    /**
     * Blocks the calling thread. It is only called from the worker thread in
     * broadCastAndPrepareForDownload, never from the UI thread.
     */
    private void waitForReconnection(int timeToWait) {
        try {
            Thread.sleep(timeToWait);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the retry flag before logging in again, so downloadImages resumes the round instead of
     * restarting it.
     */
    private void retryDownloading(boolean retryDownload) {
        setRetryDownload(retryDownload);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reLoginToFTP();
            }
        });
    }

    /**
     * Starts a download round. With nothing to fetch, it shows either a "no image" or a Wi-Fi-lost
     * alert, depending on whether the GTC network is still connected. Otherwise it queues the
     * files and shows progress.
     */
    private void downloadImages() {
        if (fileList == null || fileList.length <= 0) {
            logoutOfFTP();

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            // Still connected to GTC: show no image found message
            if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {

                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources()
                        .getString(R.string.no_gtc_image_download_meassage));
                alertDialogBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                                logoutOfFTP();
                                dismiss();
                            }
                        });

                alertDialogBuilder.setOnDismissListener(this);
                if (!getActivity().isFinishing()) {
                    alertDialogBuilder.show();
                }
            } else
            // Not connected to GTC: show Wi-Fi disconnection message
            {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder
                        .setMessage(getResources().getString(
                                R.string.wifi_disconnection_msg));
                alertDialogBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                                logoutOfFTP();
                                dismiss();
                            }
                        });

                alertDialogBuilder.setOnDismissListener(this);
                if (!getActivity().isFinishing()) {
                    alertDialogBuilder.show();
                }

            }
        } else {
            if (downloadedItems != null)
                downloadedItems.clear();

            // downloadedItems is refilled from fileList each round, so later scanning sees only
            // this round's names.
            Collections.addAll(downloadedItems, fileList);
            final List<String> items = new ArrayList<>();


            // For a resume, items holds the last fetched file again, in case it was cut off,
            // followed by every name not yet fetched. Example: 10 names with 4 fetched gives 1 + 6
            // = 7 items.
            if (ftpClientMgr.getAlreadyDownloadedItems().size() < downloadedItems.size()) {
                if (ftpClientMgr.getAlreadyDownloadedItems().size() > 0) {
                    items.add(0, ftpClientMgr.getAlreadyDownloadedItems().get(ftpClientMgr.getAlreadyDownloadedItems().size() - 1));
                }

                // Removing the fetched names leaves downloadedItems holding only what is still
                // missing, and the non-retry path downloads that.
                for (String fileName : ftpClientMgr.getAlreadyDownloadedItems()) {

                    if (downloadedItems.contains(fileName)) {
                        downloadedItems.remove(fileName);
                    }

                }
                items.addAll(downloadedItems);
            }

            if (listDialog != null && listDialog.isShowing()) {
                listDialog.dismiss();
            }

            if (pd == null) {
                pd = new ProgressDialog(getActivity());
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);

            }
            // The maximum counts pairs; 10 names give 5.
            pd.setMax(fileList.length/2);
            // Cancel deletes the temp folder, logs out and closes the dialog, discarding the
            // partial round.
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".GTC_TEMP");
                            FileUtils.deleteFolder(file);
                            logoutOfFTP();
                            dialog.cancel();
                            dismiss();
                        }
                    });
            pd.show();
            if (isRetryDownload()) {
                setRetryDownload(false);
                // Starts the counter at the pairs already done. In the example above, (10 - 7) / 2
                // = 1 with integer division.
                ftpClientMgr.setDownloadingCount((fileList.length - items.size()) / 2);
                downloadFiles(items);
            } else {
                ftpClientMgr.setDownloadingCount(0);
                downloadFiles(downloadedItems);
            }
        }
    }

    /**
     * Downloads on a new thread into the Pictures path, keeps the result, then sends message 3 so
     * the main thread moves on to scanning and listing.
     */
    private void downloadFiles(final List<String> fileList) {
        Thread t = new Thread(new Runnable() {
            public void run() {

                result = ftpClientMgr.ftpDownload(fileList, Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        .getPath());

                handler.sendEmptyMessage(3);
            }
        });
        t.start();
    }

    /**
     * Asks the media scanner to index each file of this round in the temp folder. On API levels
     * below 19, it rebroadcasts the storage mount instead.
     */
    private void broadcastDownload() {
        for (String fileName : downloadedItems) {
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                File f = new File(
                        "file://"
                                + Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                + "/" + ".GTC_TEMP" + "/" + fileName);
                Uri contentUri = Uri.fromFile(f);
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                // older versions: rescan the whole external storage
                getActivity().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                                + Environment.getExternalStorageDirectory())));
            }

            // A second scan request with the plain file path is sent for every file, on every API
            // level.
            getActivity().sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            android.net.Uri.fromFile(new File(
                                    Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                            .getPath()
                                            + "/" + ".GTC_TEMP"
                                            + "/" + fileName))));
        }
    }

    /*
     * Saves whether the FTP download was closed.
     */
    private void saveDownloadState(boolean isClosed) {
        // Stores the "ftpClose" flag in the "WifiFTP" preferences: true from onPause and false
        // from onDetach. commit writes it synchronously.
        SharedPreferences downloadStatePref = null;
        downloadStatePref = getActivity().getSharedPreferences("WifiFTP",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = downloadStatePref.edit();
        prefEditor.putBoolean("ftpClose", isClosed);
        prefEditor.commit();
    }

    /**
     * Adapter callback for a single item checkbox; it passes both positions on to onCheckboxClick.
     */
    @Override
    public void onCheckBoxClickExportChooser(int listPosition, int groupPosition) {
        onCheckboxClick(groupPosition,listPosition);
    }

    /**
     * Adapter callback for a group checkbox; it forwards unchanged to onCheckboxGroupClick.
     */
    @Override
    public void onCheckBoxGroupClick(int groupPosition, boolean isChecked) {
        onCheckboxGroupClick(groupPosition,isChecked);
    }
}
