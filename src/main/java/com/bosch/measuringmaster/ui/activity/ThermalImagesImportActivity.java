/*
 * Downloads thermal image files from a camera reached over Wi-Fi by FTP into a temporary folder
 * under the public Pictures directory, shows them in an expandable list grouped by
 * ThermalImageUtils, and hands the user's selection to ThermalImportService for import into the
 * current project. Control moves through a Handler. A background login posts 0, which lists the
 * camera files on another thread and posts 1. Message 1 drops images the project already holds and
 * starts the download thread, which posts 3 when done, while 2 reports a failed connection.
 * Message 3 runs media scans and, if every file arrived, builds the list; otherwise it waits, logs
 * in again and sets the retry flag so only the rest is fetched. Selection lives in three places
 * that must stay in step: the items' selected flags, the per-group header flags and the list of
 * selected names that drives the import button.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermalImageAdapterItem;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.ThermalImportService;
import com.bosch.measuringmaster.ui.adapter.ThermalImportChooserExpandableListAdapter;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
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
import java.util.TreeMap;

/**
 * Acts as its own download progress listener for the FTP manager and as the adapter's checkbox
 * listener, so both kinds of callback arrive here and update the shared fields below.
 */
public class ThermalImagesImportActivity extends AbstractBaseActivity
		implements DialogInterface.OnDismissListener, FTPClientMgrImpl.DownloadProgress,
		ThermalImportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {
	public static final int WALL_COLOR = -1;

	Button btn_download_all_previews;
	private boolean result;
	Switch showThermalImage;

	PictureModel thermal;
	File file = null;
	AlertDialog.Builder alertDialogBuilder;

	Button btn_select_all;
	/**
	 * listDialog covers listing the camera files and is dismissed once downloading starts;
	 * importProgressDialog covers the service import and is closed by the broadcast receiver.
	 */
	private ProgressDialog listDialog, importProgressDialog;
	ArrayList<String> selectedThermalItems;
	List<ThermalImageAdapterItem> thermalItems;
	Button btn_import;
	private LayoutInflater mInflater;
	private ExpandableListView expandableViewThermalImage;
	ThermalImportChooserExpandableListAdapter thermalImageAdapter;

	Boolean onExport = true;

	/**
	 * Horizontal download progress dialog, created once and reused across retries; its maximum and
	 * progress count image pairs, not single files.
	 */
	private ProgressDialog pd;

	/**
	 * Holds the FTP connection and the per-session bookkeeping (file-date map, already downloaded
	 * names, downloading count) that the login, list, download and retry steps all share.
	 */
	private FTPClientMgr ftpClientMgr = null;
	/**
	 * Names listed on the camera; downloadThermalImages may replace it with only the names still
	 * to fetch, and its length is the total against which completion is measured.
	 */
	private String[] fileList;
	/**
	 * Names handed to the current download; when part of the list was fetched before,
	 * downloadImages leaves only the missing names here, and broadcastDownload scans exactly
	 * these.
	 */
	final ArrayList<String> downloadedItems = new ArrayList<String>();

	/**
	 * Set before a re-login after an incomplete download; downloadImages clears it once it has
	 * chosen the retry list.
	 */
	boolean retryDownload;

	/**
	 * Retry order: the last name already downloaded comes first, followed by every name not yet
	 * downloaded.
	 */
	List<String> retryDownloadFiles = new ArrayList<String>();
	private ProgressDialog downloadCompleteProgressDialog;
	/**
	 * Files still outstanding, plus one on a retry because the last downloaded file is fetched
	 * again; for example 20 listed, 6 done and a retry give 15.
	 */
	private int remainingFilesCount;
	/**
	 * True once the user asks for all previews, which makes downloadThermalImages keep the full
	 * camera list instead of the filtered one.
	 */
	boolean downloadAllPreviews = false;
	WifiInfo wifiInfo;
	/**
	 * Group title to the items in that group, as built by ThermalImageUtils.formThermalImageMap;
	 * group positions follow its iteration order.
	 */
	LinkedHashMap<String, List<ThermalImageAdapterItem>> thermalListHashMap;
	boolean[] checkBoxStateHolder;
	/**
	 * Group title to whether its group checkbox is ticked; a group position is turned into a title
	 * by copying keySet into a list, so this order must match thermalListHashMap.
	 */
	LinkedHashMap<String, Boolean> listDataHeaders;
	/**
	 * Project selected in the app; new pictures and the saved download dates go to it.
	 */
	ProjectModel currentProject;
	private IProjectManager projectMgr;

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
	 * Runs when the import service broadcasts completion: re-enables the import button, closes the
	 * import progress dialog if shown and finishes the activity, so the screen stays up until the
	 * service reports back.
	 */
	private class ThermalImportServiceResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			btn_import.setClickable(true);
			btn_import.setEnabled(true);
			if (importProgressDialog != null && importProgressDialog.isShowing())
				importProgressDialog.dismiss();
			finish();
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closes whichever dialog reported its dismissal; the activity registers itself on each
		// alert it builds.
		dialog.dismiss();
	}

	@Override
	public void setDownloadCount(int count) {
		// Called by the FTP manager as files arrive. The count is in image pairs, so the label
		// shows it against half the listed file count, e.g. 3 of 10 for 20 files. pd must already
		// exist, which downloadImages ensures before it starts the download thread.
		pd.setProgress(count);
		pd.setProgressNumberFormat(getResources().getString(R.string.downloding_message, count, fileList.length / 2));
	}

	@Override
	public void disconnectWifi() {
		// Callback through which the FTP manager drops the current Wi-Fi connection.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.disconnect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without storage permission the activity restarts itself and skips all setup below, since
		// downloads are written to external storage.
		if (!DeviceUtils.checkStoragePermission(this)) {
			restartActivity(this);
		} else {
			// Loaded first because the import button, the already-imported check and picture
			// creation all read it.
			currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
					.getProjectById(MeasuringMasterApp.getSelectedprojID());
			setContentView(R.layout.activity_thermal_images_import);
			// Register import service broadcast
			IntentFilter filter = new IntentFilter("com.bosch.Thermal.BROADCAST");
			// Registered with the local broadcast manager, so only broadcasts sent inside the app
			// reach it.
			ThermalImportServiceResponseReceiver receiver = new ThermalImportServiceResponseReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

			ftpClientMgr = new FTPClientMgrImpl();
			// Makes this activity receive progress counts and the Wi-Fi disconnect request from
			// the FTP manager.
			ftpClientMgr.setDownloadProgressDialog(this);
			projectMgr = MeasuringMasterApp.getProjectManager(this);
			setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
			setActionBarMode(27);
			wifiManager = null;
			// Assigned before performDownload, which reads connection info only when this is not
			// null.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			onExport = false;
			TextView text_thermal_image_help = (TextView) findViewById(R.id.text_thermal_image_help);
			TextView text_thermal_image = (TextView) findViewById(R.id.text_thermal_image);

			btn_select_all = (Button) findViewById(R.id.btn_selectAll);
			btn_import = (Button) findViewById(R.id.btn_import);
			showThermalImage = (Switch) findViewById(R.id.switch_thermal_image);
			expandableViewThermalImage = (ExpandableListView) findViewById(R.id.grid_thermal_images);
			View header = View.inflate(this, R.layout.activity_thermal_images_import_header, null);
			btn_download_all_previews = (Button) header.findViewById(R.id.btn_download_all_previews);
			// The download-all button lives in the list header and scrolls with the list; it
			// starts disabled and downloadThermalImages enables it only when some camera images
			// were skipped.
			expandableViewThermalImage.addHeaderView(header);
			// Starts the login, list and download chain; the listeners below are attached while it
			// runs in the background.
			performDownload();
			mInflater = LayoutInflater.from(this);
			btn_download_all_previews.setEnabled(false);
			btn_download_all_previews.setClickable(false);

			btn_download_all_previews.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag must be set before performDownload so that downloadThermalImages
					// keeps the full camera list; the button is disabled to stop a second run.
					setDownloadAllPreviews(true);
					btn_download_all_previews.setEnabled(false);
					btn_download_all_previews.setClickable(false);
					performDownload();
				}
			});

			btn_select_all.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectAllListItems();
				}
			});

			// Names of images ticked for import; changed only through createSelectedDataList and
			// sent to the service as they are.
			selectedThermalItems = new ArrayList<>();

			if (selectedThermalItems != null)
				selectedThermalItems.clear();

			btn_import.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Disabled until the service's broadcast comes back, so a second tap cannot
					// start another import.
					btn_import.setClickable(false);
					btn_import.setEnabled(false);

					// save dates and names for download feature
					TreeMap<Date, String> thermalImageMap = ftpClientMgr.getThermalImageDateMap();
					ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageMap, projectMgr);

					importProgressDialog = ProgressDialog.show(ThermalImagesImportActivity.this, "",
							getString(R.string.import_progress_msg), true, false);
					ThermalImagesImportActivity activity = ThermalImagesImportActivity.this;
					Intent serviceIntent = new Intent(ThermalImagesImportActivity.this, ThermalImportService.class);
					// The service receives the chosen names together with the camera's whole
					// name-to-date map from the FTP manager.
					serviceIntent.putStringArrayListExtra("SELECTED_THERMAL_ITEMS", selectedThermalItems);
					serviceIntent.putExtra("SELECTED_THERMAL_ITEMS_MAP",
							ftpClientMgr.getFileListHashMap());
					activity.startService(serviceIntent);
				}
			});
			// disable autorotation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
	}

	/**
	 * Download thermal pictures from camera
	 */
	private void performDownload() {
		// wifiInfo keeps its last value if wifiManager is null.
		if (wifiManager != null) {
			wifiInfo = wifiManager.getConnectionInfo();
		}

		// Only a network whose SSID contains "GTC" counts as the camera; on any other network, or
		// with no info, the Wi-Fi handling is called with false and the screen closes.
		if (wifiInfo == null || !wifiInfo.getSSID().contains("GTC")) {
			processWifiClick(false);
			finish();

		} else {
			String ssid = wifiInfo.getSSID();
			// The SSID comes back wrapped in double quotes, so the first and last characters are
			// dropped; a quoted GTC-1 shows as GTC-1.
			setTitle(ssid.substring(1, ssid.length() - 1));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// loginToFTP starts its own worker thread, so the connection itself does not
					// block the UI thread.
					loginToFTP();
				}
			});

		}
	}

	/**
	 * Returns the chosen names to the starting activity with result code 111 and closes this one.
	 */
	private void sendSelectedThermalImages(ArrayList<String> selectedThermalItems) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("selectedThermalItems", selectedThermalItems);
		setResult(111, intent);
		finish();
	}

	/**
	 * Creates new Thermal image from the selected image on camera
	 * 
	 * @param selectedImageList
	 * @param wifiDeviceName
	 */
	public void newThermalImage(List<String> selectedImageList, String wifiDeviceName) {
		// Settings are reloaded first because createNewThermal reads the gallery-label option from
		// them. The list is reversed in place, so the caller's list is changed and pictures are
		// created from its last name to its first.
		appSettings = MeasuringMasterApp.getSettingsManager(this).getAppSettings();
		Collections.reverse(selectedImageList);
		for (int i = 0; i < selectedImageList.size(); i++) {
			createNewThermal(selectedImageList.get(i), wifiDeviceName);
		}

	}

	/**
	 * Creates new thermal image with created date
	 * 
	 * @param selectedImagePath
	 * @param wifiDeviceName
	 */
	private void createNewThermal(String selectedImagePath, String wifiDeviceName) {
		IProjectManager projectMgr = MeasuringMasterApp.getProjectManager(this);
		// The camera's file date becomes the picture's created date, falling back to the current
		// time when the map has no entry; checkForRemainingThermalImagesTobeDownloaded later
		// compares against this date.
		Date createdDate = ftpClientMgr.getFileListHashMap().get(selectedImagePath);
		thermal = PictureModel.newInstance(selectedImagePath, createdDate == null ? new Date() : createdDate, true);

		thermal.setDeviceName(wifiDeviceName);

		thermal.setModified(true);
		// Added to the project before its folders exist; they are created below and set on the
		// model before any copying.
		currentProject.addPictureModel(thermal);
		currentProject.setModified(true);
		setThermal(thermal);

		// Layout is projects/<project id>/pictures/<picture id>/images and /audios; mkdir creates
		// one level only, so the picture folder is made before its subfolders.
		File projectDir = FileUtils.getDirectory("projects/" + currentProject.getIdentifier());
		File pictureDir = new File(projectDir, "pictures/" + thermal.getIdentifier());
		if (!pictureDir.exists())
			pictureDir.mkdir();
		File imageDir = new File(pictureDir, "images");

		// For camera devices a folder named after the SSID is created under public Pictures to
		// receive the gallery copies below.
		if (wifiDeviceName.contains("GTC")) {
			File gtcImagePath = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), wifiDeviceName);
			if (!gtcImagePath.exists())
				gtcImagePath.mkdir();

		}

		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		File davDir = new File(pictureDir, "audios");
		if (!davDir.exists()) {
			davDir.mkdir();
		}
		thermal.setAudioFolder(davDir);
		thermal.setImagesFolder(imageDir);
		// The app data directory is passed as the source folder for setPlanPictureImage.
		File tnDirOld = new File(FileUtils.getDataDir().toString());

		projectMgr.setPlanPictureImage(thermal, tnDirOld);
		projectMgr.copyImageFileFromPicturesToLocalDir(thermal.getImagesFolder(), thermal);

		// With the label option on, both files of the pair go to the gallery: the name itself and
		// the same name with X.JPG replaced by Y.JPG.
		if (appSettings.isShowGtcLabel()) {

			String imagePath = thermal.getName();

			projectMgr.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, imagePath, wifiDeviceName);
			imagePath = thermal.getName().replace("X.JPG", "Y.JPG");
			projectMgr.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, imagePath, wifiDeviceName);

		}

		thermal.setModified(true);
		// The whole project is saved after each picture.
		projectMgr.savePictureProject(currentProject);

	}

	/**
	 * Ignores null, keeping the previous picture.
	 */
	private void setThermal(PictureModel thermal) {
		if (thermal != null)
			this.thermal = thermal;
	}

	/**
	 * Selects and deselects all items in grid view
	 */
	private void selectAllListItems() {
		// Nothing happens before the list is built. The button text picks the direction, and
		// createSelectedDataList keeps that text in line with selectedThermalItems.
		if (thermalItems != null) {
			if (btn_select_all.getText().equals(getResources().getString(R.string.select_all))) {
				for (int i = 0; i < thermalItems.size(); i++) {
					// Items without a name are skipped, and only items whose state actually
					// changes go through createSelectedDataList, so no name is added or removed
					// twice.
					if (thermalItems.get(i).getName() != null) {
						if (!thermalItems.get(i).isSelected()) {
							thermalItems.get(i).setSelected(true);
							createSelectedDataList(thermalItems, i);
						}
					}
				}

				// Every group header is ticked to match.
				for (String key : listDataHeaders.keySet()) {
					listDataHeaders.put(key, true);
				}
				btn_select_all.setText(getResources().getString(R.string.deselect_all));
			} else if (btn_select_all.getText().equals(getResources().getString(R.string.deselect_all))) {
				for (int i = 0; i < thermalItems.size(); i++) {
					if (thermalItems.get(i).getName() != null) {
						if (thermalItems.get(i).isSelected()) {
							thermalItems.get(i).setSelected(false);
							createSelectedDataList(thermalItems, i);
						}
					}
				}

				for (String key : listDataHeaders.keySet()) {
					listDataHeaders.put(key, false);
				}

				btn_select_all.setText(getResources().getString(R.string.select_all));
			}
			thermalImageAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Prepares adapter items for grid view
	 *
	 */
	private void prepareItemsList(ArrayList<String> selectedThermalItems) {
		// Called from the post-download worker thread with the names of the valid files found in
		// the temporary folder.
		thermalItems = new ArrayList<>();
		// Sorted high to low; only the X.JPG file of each pair becomes a list item, and its Y.JPG
		// partner is reached by replacing the suffix in createNewThermal and
		// checkForRemainingThermalImagesTobeDownloaded.
		Collections.sort(selectedThermalItems, Collections.<String>reverseOrder());

		for (int i = 0; i < selectedThermalItems.size(); i++) {
			if (selectedThermalItems.get(i).endsWith("X.JPG")) {
				ThermalImageAdapterItem item = new ThermalImageAdapterItem();
				item.setName(selectedThermalItems.get(i));
				thermalItems.add(item);
			}
		}

		refreshThermalItems();

	}

	private void refreshThermalItems() {
		// Runs off the UI thread; only the adapter work is posted to it.
		thermalListHashMap = ThermalImageUtils.formThermalImageMap(thermalItems, ftpClientMgr, this);
		// Headers are rebuilt only when missing or when the group count changed, so tick states
		// survive a refresh with the same number of groups.
		if (listDataHeaders == null) {
			listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
		} else {
			if (listDataHeaders.size() != ThermalImageUtils.getListOfTitle(thermalListHashMap).size()) {
				listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
			}
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A new adapter is set each time, and every group is expanded so all previews show
				// at once.
				thermalImageAdapter = new ThermalImportChooserExpandableListAdapter(ThermalImagesImportActivity.this,
						listDataHeaders, thermalListHashMap);
				thermalImageAdapter.setCheckBoxChangesListener(ThermalImagesImportActivity.this);
				expandableViewThermalImage.setAdapter(thermalImageAdapter);

				for (int i = 0; i < thermalListHashMap.size(); i++) {
					expandableViewThermalImage.expandGroup(i);
				}
			}
		});
	}

	/**
	 * Nested listener type with a single-position callback; the activity implements the adapter's
	 * listener, not this one.
	 */
	public interface OnCheckBoxSelectionChanges {
		void onCheckboxClick(int position);
	}

	// Selects or deselects every item of the clicked group
	public void onCheckboxGroupClick(int groupPosition, boolean isChecked) {
		// The group's title is found by position in listDataHeaders' key order, and each of its
		// items is set to isChecked and then synced into selectedThermalItems one by one.
		if (thermalItems != null && groupPosition < thermalItems.size()) {
			for (int i = 0; i < thermalListHashMap
					.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).size(); i++) {
				if (isChecked) {
					thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(i)
							.setSelected(true);
				} else {
					thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(i)
							.setSelected(false);
				}

				createSelectedDataList(thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)),
						i);
			}

		}
		// Redraws even when the guard skipped the loop.
		thermalImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores ftpClose as true whenever the screen is paused; the close button and the back
		// press store false instead.
		saveDownloadState(true);
		resumeAutoConnect();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onCheckboxClick(int position, int groupPosition) {

		// Flips the item's selected flag inside the group found by position in the header key
		// order.
		if (thermalItems != null && position < thermalItems.size()) {

			thermalListHashMap
					.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(position)
					.setSelected(
							!thermalListHashMap
									.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)).get(position)
									.isSelected());
		}

		// The group header is ticked exactly when every item in that group is now selected.
		if (ThermalImageUtils.isAllItemInGroupSelected(
				thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition)))) {
			listDataHeaders.put(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition), true);

		} else {
			listDataHeaders.put(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition), false);

		}

		thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition));

		// A one-item list makes createSelectedDataList reset its index to 0, so the clicked item
		// is synced whatever its position in the group.
		List<ThermalImageAdapterItem> activeList = new ArrayList<>();
		activeList.add(thermalListHashMap.get(new ArrayList<String>(listDataHeaders.keySet()).get(groupPosition))
				.get(position));

		createSelectedDataList(activeList, position);
		thermalImageAdapter.notifyDataSetChanged();
	}

	/**
	 * Prepares Selected Thermal items list for import
	 *
	 * @param itemIndex
	 */
	private void createSelectedDataList(List<ThermalImageAdapterItem> items, int itemIndex) {
		// Callers pass either a full list with an index or a single-item list; with one item the
		// index is forced to 0, so clicking item 4 of a group passes [item] with 4, which becomes
		// 0.
		if (items.size() == 1)
			itemIndex = 0;

		if (items.get(itemIndex).isSelected()) {
			// A name is added only if not already present, so repeated selects do not duplicate
			// it; deselecting removes one matching entry.
			if (!ThermalImageUtils.ifSelectedThermalItemExists(items.get(itemIndex).getName(), selectedThermalItems)) {
				selectedThermalItems.add(items.get(itemIndex).getName());
			}
		} else {
			selectedThermalItems.remove(items.get(itemIndex).getName());

		}
		// The select-all label flips to deselect-all only when every listed item is selected, e.g.
		// 8 of 8; with 5 of 8 it keeps its previous text.
		if (selectedThermalItems.size() == 0 || selectedThermalItems.isEmpty())
			btn_select_all.setText(getResources().getString(R.string.select_all));
		else if (thermalItems != null && selectedThermalItems.size() == thermalItems.size())
			btn_select_all.setText(getResources().getString(R.string.deselect_all));
		handleImportSelection(selectedThermalItems);
	}

	private void handleImportSelection(List<String> selectedThermalItems) {
		// With nothing selected the import button is disabled; otherwise it shows the count, so 3
		// selected gives the import label followed by (3).
		if (selectedThermalItems.size() == 0) {
			btn_import.setText(R.string.import_contact);
			btn_import.setEnabled(false);
		} else {
			String name = getResources().getString(R.string.import_contact) + "(" + selectedThermalItems.size() + ")";
			btn_import.setText(name);
			btn_import.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Turn bluetooth off
		IBTDeviceManager btMgr = MeasuringMasterApp.getBTDeviceManager(this);
		if (btMgr != null) {
			btMgr.disconnect();
			btMgr.cancelDiscovery();
			btMgr.stopAutoConnect();
			btMgr.unregister();
		}
	}

	@Override
	public void onActionBarItemClick(View view) {
		// Close saves the camera dates with the project, stores ftpClose as false, removes the
		// temporary download folder and finishes, without logging out of FTP itself.
		if (view.getId() == R.id.icon_nav_close) {
			// save dates and names for download feature
			TreeMap<Date, String> thermalImageMap = ftpClientMgr.getThermalImageDateMap();
			ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageMap, projectMgr);
			saveDownloadState(false);
			FileUtils.deleteFolder(new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP"));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The super call starts finishing first; the FTP session is closed here only when an alert
		// has been built, that is after a connection-failed or no-image message.
		super.onBackPressed();
		saveDownloadState(false);
		if (alertDialogBuilder != null) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			logoutOfFTP();
			alertDialogBuilder.setOnDismissListener(this);
		}

	}

	private void saveDownloadState(boolean isDownloadComplete) {
		// commit writes synchronously, so the value is stored before the activity moves on.
		SharedPreferences sharedPreferences = getSharedPreferences("WifiFTP", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ftpClose", isDownloadComplete);
		editor.commit();

	}

	/**
	 * Login to FTP server
	 */
	private void reLoginToFTP() {
		// Same connection as loginToFTP, but success posts 1 and goes straight to downloading with
		// the existing file list instead of listing again.
		Thread loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The camera address is a setting (preferences "WifiFTP"); the default is the camera's own.
				SharedPreferences cameraPrefs = getSharedPreferences("WifiFTP", MODE_PRIVATE);
				boolean isConnected = ftpClientMgr.createFtpConnection(cameraPrefs.getString("camera_host", "gtc-camera.example"),
						"<FTP_USER>", "<FTP_PASSWORD>", cameraPrefs.getInt("camera_port", 21));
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
	 * Login to FTP server
	 */
	private void loginToFTP() {
		// Runs the blocking connection off the UI thread; success posts 0 to list files and
		// failure posts 2.
		Thread loginThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The camera address is a setting (preferences "WifiFTP"); the default is the camera's own.
				SharedPreferences cameraPrefs = getSharedPreferences("WifiFTP", MODE_PRIVATE);
				boolean isConnected = ftpClientMgr.createFtpConnection(cameraPrefs.getString("camera_host", "gtc-camera.example"),
						"<FTP_USER>", "<FTP_PASSWORD>", cameraPrefs.getInt("camera_port", 21));
				if (isConnected) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		});
		loginThread.start();
	}

	private void logoutOfFTP() {

		// Disconnects on its own thread because the network call may block; callers do not wait
		// for it, and one session can reach it from several paths.
		Thread logoutThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (ftpClientMgr != null)
					ftpClientMgr.disconnectFtpConnection();
			}

		});
		logoutThread.start();

	}

	private void getFTPFileList() {

		// Not cancellable by the user; downloadImages dismisses it once downloading starts.
		listDialog = ProgressDialog.show(ThermalImagesImportActivity.this, "", getString(R.string.downloading_files),
				true, false);
		Thread loginThread = new Thread(new Runnable() {

			@Override
			public void run() {

				fileList = ftpClientMgr.ftpPrintFilesList();// Gets the list of
															// files from the
															// camera

				handler.sendEmptyMessage(1);

			}
		});
		loginThread.start();

	}

	// 0: file list, 1: download images, 2: connection failed, 3: downloads finished
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so each step that touches views starts here; any exception
			// is logged and the chain stops without a message to the user.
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
			} catch (Exception e) {
				Log.e(AbstractBaseActivity.class.getSimpleName(), e.getMessage(), e);

			}
		}
	};

	private void broadCastAndPrepareForDownload() {
		// Skipped once the activity is finishing, for example after Cancel on the progress dialog.
		if (this.isFinishing()) {
			return;
		}

		downloadCompleteProgressDialog = ProgressDialog.show(ThermalImagesImportActivity.this, "",
				getString(R.string.loading), true, false);
		// The scans, the completeness check and list preparation run on a worker thread, and UI
		// work is posted back.
		Thread broadCastHandler = new Thread(new Runnable() {
			public void run() {
				// broadcast to the file names
				broadcastDownload();
				// Complete means the FTP manager's downloaded-name count has reached the listed
				// file count.
				if (fileList != null && ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ThermalImagesImportActivity.this,
									getString(R.string.device_sync_success), Toast.LENGTH_LONG).show();
						}
					});

				}
				logoutOfFTP();
				// Builds the list when complete, or waits and retries; the loading dialog is
				// dismissed after either.
				prepareDownloadedItemsList(downloadedItems);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadCompleteProgressDialog.dismiss();
					}
				});
			}
		});
		broadCastHandler.start();
	}

	private void unableToDownload() {
		// Message 2 path: a non-cancellable connection-failed alert whose OK clears the manager's
		// downloaded names, refreshes the Wi-Fi icon if present, deletes the temporary folder and
		// finishes.
		alertDialogBuilder = new AlertDialog.Builder(ThermalImagesImportActivity.this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				ftpClientMgr.getAlreadyDownloadedItems().clear();
				if (iconWifi != null) {
					setNavWifiImage();
					setNavWifiImageStatus();
				}

				dialog.cancel();
				FileUtils.deleteFolder(new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP"));
				ThermalImagesImportActivity.this.finish();
			}
		});
		alertDialogBuilder.setOnDismissListener(this);
		// Not shown while finishing, so no window is opened for an activity that is going away.
		if (!ThermalImagesImportActivity.this.isFinishing()) {
			alertDialogBuilder.show();
		}

	}

	private void downloadThermalImages() {
		// List of titles of camera

		if (fileList != null) {
			// check for remaining thermal images to be downloaded
			String[] remainingImagesToBeDownloaded = checkForRemainingThermalImagesTobeDownloaded(new LinkedList<>(
					Arrays.asList(fileList)));
			// Three cases: the user asked for all previews, some images are new, or none are.
			if (isDownloadAllPreviews()) {
				btn_download_all_previews.setEnabled(false);
				btn_download_all_previews.setClickable(false);
				// The count excludes names already downloaded, and on a retry one is added for the
				// file fetched again.
				remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
				if (isRetryDownload())
					remainingFilesCount = remainingFilesCount + 1;
				downloadImages();
			} else if (remainingImagesToBeDownloaded.length > 0) {
				// The download-all button is offered only when the filter dropped something, e.g.
				// 20 listed and 6 remaining.
				if (fileList.length > remainingImagesToBeDownloaded.length) {
					btn_download_all_previews.setEnabled(true);
					btn_download_all_previews.setClickable(true);
				}
				// From here fileList holds only the new names, so the progress maximum and the
				// completeness check refer to them.
				fileList = remainingImagesToBeDownloaded;
				remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
				if (isRetryDownload())
					remainingFilesCount = remainingFilesCount + 1;

				downloadImages();
			} else {
				// all thermal images are already downloaded, ask whether to
				// download them again
				LayoutInflater li = LayoutInflater.from(this);
				final View view = li.inflate(R.layout.download_alert, null);

				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setCancelable(false);

				Button download_yes = (Button) view.findViewById(R.id.download_yes);
				Button download_No = (Button) view.findViewById(R.id.download_no);
				download_yes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						remainingFilesCount = fileList.length - ftpClientMgr.getAlreadyDownloadedItems().size();
						if (isRetryDownload())
							remainingFilesCount = remainingFilesCount + 1;
						downloadImages();
						alertDialog.cancel();
					}
				});

				download_No.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						ftpClientMgr.getAlreadyDownloadedItems().clear();
						if (iconWifi != null) {
							setNavWifiImage();
							setNavWifiImageStatus();
						}
						logoutOfFTP();
						alertDialog.cancel();
						ThermalImagesImportActivity.this.finish();
					}
				});

				alertDialog.setView(view);

				alertDialog.setOnDismissListener(this);
				if (!ThermalImagesImportActivity.this.isFinishing()) {
					alertDialog.show();
				}

			}

		} else {
			// Shows alert dialog box

			alertDialogBuilder = new AlertDialog.Builder(ThermalImagesImportActivity.this);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					ftpClientMgr.getAlreadyDownloadedItems().clear();
					if (iconWifi != null) {
						setNavWifiImage();
						setNavWifiImageStatus();
					}
					logoutOfFTP();
					dialog.cancel();
					ThermalImagesImportActivity.this.finish();
				}
			});
			alertDialogBuilder.setOnDismissListener(this);
			if (!ThermalImagesImportActivity.this.isFinishing()) {
				alertDialogBuilder.show();
			}
		}
	}

	/**
	 * Returns the camera names not yet in the project. A thermal picture counts as held when the
	 * camera lists its X or Y name, its created date is on or before the camera's X date, and it
	 * came from the same SSID; both names of its pair are then removed.
	 */
	private String[] checkForRemainingThermalImagesTobeDownloaded(List<String> fileList) {
		// List of names and dates from camera
		HashMap<String, Date> downloadedThermalImagesDates = ftpClientMgr.getFileListHashMap();
		String deviceSSID = wifiManager.getConnectionInfo().getSSID();
		// Quotes are stripped so the SSID can be compared with the picture's stored device name.
		deviceSSID = deviceSSID.substring(1, deviceSSID.length() - 1);
		if (currentProject != null && currentProject.hasThermalList()) {
			for (int i = 0; i < (currentProject.getPictures().size()); i++) {

				if (currentProject.getPictures().get(i).isThermalPicture()) {
					String xImagePath = currentProject.getPictures().get(i).getName();
					String yImagePath = currentProject.getPictures().get(i).getName().replace("X.JPG", "Y.JPG");

					// Date base condition
					if (downloadedThermalImagesDates.containsKey(xImagePath)
							|| downloadedThermalImagesDates.containsKey(yImagePath)) {
						Date pictureCreatedDate = currentProject.getPictures().get(i).getCreatedDate();
						// A picture whose date equals the camera date compares as 0 and is
						// dropped; one dated after the camera date is kept for download.
						if (pictureCreatedDate != null
								&& downloadedThermalImagesDates.get(xImagePath) != null
								&& pictureCreatedDate.compareTo(ftpClientMgr.getFileListHashMap().get(xImagePath)) <= 0
								&& currentProject.getPictures().get(i).getDeviceName().equals(deviceSSID)) {

							// Removes already downloaded list from list to be
							// downloaded
							fileList.remove(xImagePath);
							fileList.remove(yImagePath);
						}
					}
				}
			}
		}

		// ThermalImageUtils applies its own check to what is left, using the same date map and
		// project.
		List<String> imagesToBeDownloadedList = ThermalImageUtils.checkForRemainingThermalImages(fileList,
				downloadedThermalImagesDates, currentProject);

		return imagesToBeDownloadedList
				.toArray(new String[imagesToBeDownloadedList.size()]);

	}

	private void prepareDownloadedItemsList(ArrayList<String> downloadedItems) {
		// A local list, separate from the field of the same name.
		ArrayList<String> selectedThermalItems = new ArrayList<>();
		File dir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP");

		// listFiles gives null when the folder is missing, and then neither the list nor a retry
		// happens.
		File[] files = dir.listFiles();
		if (files != null) {
			if (fileList != null && ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {

				// Iterates through the downloaded files
				for (File file : files) {
					// Empty files and files rejected by validGTCFile are left out.
					if (file.length() > 0) {
						if (ThermalImageUtils.validGTCFile(file))
							selectedThermalItems.add(file.getName());
					}
				}

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				logoutOfFTP();
				prepareItemsList(selectedThermalItems);
				// Cleared after the list is built, so a later download starts counting from zero.
				ftpClientMgr.getAlreadyDownloadedItems().clear();
			} else {
				// Incomplete download: sleeps three seconds on this worker thread, then logs in
				// again with the retry flag set.
				waitForReconnection(3000);
				retryDownloading(true);

			}
		}

	}

	private void waitForReconnection(int time) {
		try {
			// An interruption is printed and the method returns early.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void retryDownloading(boolean retryDownloading) {
		setRetryDownload(retryDownloading);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// reLoginToFTP starts its own thread; posting to the UI thread only changes where
				// that thread is created.
				reLoginToFTP();
			}
		});
	}

	private void downloadImages() {
		// A null or empty list goes to the else branch, which tells the user why nothing is
		// downloaded.
		if (fileList != null && fileList.length > 0) {
			if (downloadedItems != null)
				downloadedItems.clear();
			// downloadedItems starts as a copy of fileList and, when part was fetched before, is
			// cut down to the missing names.
			Collections.addAll(downloadedItems, fileList);
			if (retryDownloadFiles != null)
				retryDownloadFiles.clear();
			if (ftpClientMgr.getAlreadyDownloadedItems().size() < downloadedItems.size()) {
				// With 20 names and 6 downloaded, the retry list is the sixth name followed by the
				// 14 missing ones, 15 in all.
				if (ftpClientMgr.getAlreadyDownloadedItems().size() > 0)
					retryDownloadFiles.add(0,
							ftpClientMgr.getAlreadyDownloadedItems()
									.get(ftpClientMgr.getAlreadyDownloadedItems().size() - 1));
				for (String downloadedItem : ftpClientMgr.getAlreadyDownloadedItems()) {
					if (downloadedItems.contains(downloadedItem)) {
						downloadedItems.remove(downloadedItem);
					}
				}

				retryDownloadFiles.addAll(downloadedItems);
			}

			if (listDialog != null && listDialog.isShowing())
				listDialog.dismiss();
			// Created once; later calls only reset its maximum and cancel button.
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setIndeterminate(false);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(false);
			}
			// The maximum is in pairs, so 20 files give 10.
			pd.setMax(fileList.length / 2);
			// Cancel removes the temporary folder, logs out and finishes, which also makes
			// broadCastAndPrepareForDownload return early.
			pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileUtils.deleteFolder(new File(Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP"));
							logoutOfFTP();
							finish();
						}
					});
			pd.show();

			if (isRetryDownload()) {
				setRetryDownload(false);
				// The starting count is the pairs already done: with 20 files and a retry list of
				// 15, (20 - 15) / 2 = 2 in integer arithmetic.
				ftpClientMgr.setDownloadingCount((fileList.length - retryDownloadFiles.size()) / 2);
				downloadFiles(retryDownloadFiles);
			} else {
				ftpClientMgr.setDownloadingCount(0);
				downloadFiles(downloadedItems);

			}
		} else {
			logoutOfFTP();
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();

			// Still being on the camera network means the camera had nothing to download;
			// otherwise the connection was lost.
			if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
				alertDialogBuilder = new AlertDialog.Builder(ThermalImagesImportActivity.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setMessage(getResources().getString(R.string.no_gtc_image_download_meassage));
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						logoutOfFTP();
						ThermalImagesImportActivity.this.finish();
					}
				});
				alertDialogBuilder.setOnDismissListener(this);
				if (!ThermalImagesImportActivity.this.isFinishing()) {
					alertDialogBuilder.show();
				}
			} else {
				alertDialogBuilder = new AlertDialog.Builder(ThermalImagesImportActivity.this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setMessage(getResources().getString(R.string.wifi_disconnection_msg));
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						logoutOfFTP();
						ThermalImagesImportActivity.this.finish();
					}
				});
				alertDialogBuilder.setOnDismissListener(this);
				if (!ThermalImagesImportActivity.this.isFinishing()) {
					alertDialogBuilder.show();
				}
			}

		}
	}

	private void downloadFiles(final List<String> downLoadList) {
		Thread downLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Downloades the files to the specified path

				result = ftpClientMgr.ftpDownload(downLoadList,
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
				// Posts 3 whether or not ftpDownload succeeded; completeness is judged afterwards
				// by counting downloaded names.
				handler.sendEmptyMessage(3);

			}
		});
		downLoadThread.start();
	}


	private void broadcastDownload() {
		for (String fileName : downloadedItems) {
			// From KitKat on each file is scanned by name; older systems get a media-mounted
			// broadcast for the whole external storage. A second scan request for the same file is
			// sent in every case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File file = new File("file://" + Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.GTC_TEMP" + "/" + fileName);
				Uri contentUri = Uri.fromFile(file);
				mediaScannerIntent.setData(contentUri);
				sendBroadcast(mediaScannerIntent);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
							.getPath() + "/.GTC_TEMP" + "/" + fileName))));
		}
	}

	@Override
	public void onCheckBoxClickExportChooser(int groupPosition, int position) {
		// The adapter passes the group first, so the argument order is swapped for
		// onCheckboxClick.
		onCheckboxClick(position, groupPosition);

	}

	@Override
	public void onCheckBoxGroupClick(int position, boolean isChecked) {
		onCheckboxGroupClick(position, isChecked);
	}

}
