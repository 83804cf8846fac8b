/*
 * Shows the stored distance measurements in an expandable list and, while a GLM device controller
 * is connected over Bluetooth, acts as a remote control for it: a popup offers measurement modes
 * and reference points, a button switches the laser or triggers a measurement, and a download icon
 * starts a history sync. A tap in the popup goes through onClick, setImageMeasureMode and
 * onMeasOptionSelected or onReferenceLevelSelected, which update fields and call sendCommand.
 * sendCommand hands the isMode and isRef flags and the current values to
 * RemoteControlCommandsUtils. Device state comes back through SYNC_CONTAINER_RECEIVED broadcasts
 * and through refreshPopupButtons on connect, disconnect and resume. The receiver and the settings
 * and device listeners registered in onResume are removed in onPause, while the measurement-change
 * listener runs from onCreateView to onDestroyView.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothUtils;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.SubMeasurementItemType;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.adapter.MeasurementExpandableListAdapter;
import com.bosch.measuringmaster.ui.fragment.dialog.DownloadDialogFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.KeyboardUtils;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;
import com.bosch.measuringmaster.utils.RemoteControlCommandsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements several listener interfaces so that one object can be registered with the measurement
 * manager, the Bluetooth device manager, the app settings and the list adapter. Many of the
 * Bluetooth callbacks are left empty.
 */
public class RemoteMeasurementListFragment extends DialogFragment implements View.OnClickListener,
    IBTDeviceManager.OnBTDeviceListener, OnMeasurementsChangedListener,
    MeasurementExpandableListAdapter.OnSaveMeasurementChanges, AppSettings.OnSettingsChangedListener {

  /**
   * Fetched in onCreateView. It supplies the list contents and carries out deletes and renames,
   * and every use is null-guarded.
   */
  protected IMeasurementManager measurementMgr;

  /**
   * Created in onCreateView only when measurementMgr is non-null. updateMeasurementList uses it
   * only inside the same null check.
   */
  protected MeasurementExpandableListAdapter measurementExpandableListAdapter;

  protected ExpandableListView measurementExpandableView;

  protected TextView noMeasurementText;

  protected ImageView imgDownload;

  protected AppSettings appSettings;

  /**
   * Assigned in onResume. onPause and the download branches of mReceiver read it.
   */
  protected IBTDeviceManager btDeviceMgr;

  /**
   * Popup content. Every initializePopViews call inflates it again and rebinds the img_ and lyt_
   * fields below, so those fields always point into the latest popup.
   */
  protected View glmMeasuremntsView;
  protected PopupWindow popupGlmMeasurements;
  protected LinearLayout lyt_distance_mode;
  protected LinearLayout lyt_angle_mode;
  protected LinearLayout lyt_reference_mode;
  protected LinearLayout ll_measure_mode;
  protected ImageView icon_measure;
  protected ImageView icon_reference;
  protected ImageView img_lenght;
  protected ImageView img_indir_lenght;
  protected ImageView img_indir_height;
  protected ImageView img_double_indriect;
  protected ImageView img_min_max;
  protected ImageView img_trapezoid;
  protected ImageView img_wall_area;
  protected ImageView img_area;
  protected ImageView img_volume;
  protected ImageView img_angle;
  protected ImageView img_refmode_center;
  protected ImageView img_refmode_rear;
  protected ImageView img_refmode_front;
  protected ImageView img_refmode_pin;
  protected Button btnLaserOn;
  protected View remote_measurement_view;
  protected ImageView icon_measure_dropdown;
  protected ImageView icon_reference_dropdown;
  protected TextView hintMeasuremntText;
  protected RelativeLayout rl_remote_measure;

  protected boolean laserOn;
  protected boolean mode;
  protected int image;
  /**
   * Angle reference read from the device controller in refreshPopupButtons. It is never chosen in
   * the popup and is only forwarded by sendCommand.
   */
  protected int angleMode;
  /**
   * Holds a reference-point tag (0 to 3, assigned in initializePopViews) or a value reported by
   * the device.
   */
  protected int referenceLevel;

  /**
   * True while the measurement popup or the reference popup is showing. The popup's dismiss
   * listener clears it, and onSaveInstanceState saves it so onCreateView can reopen the popup
   * after recreation.
   */
  protected boolean isPopUpOpenMeasure = false;
  protected boolean isPopUpOpenRef = false;
  /**
   * Starts at -1, which matches none of the popup tags. As a result the first mode a user picks
   * always differs and is always sent.
   */
  protected int measurementType = -1;
  /**
   * Raised only around a sendCommand(1) call, so RemoteControlCommandsUtils can tell which value
   * changed.
   */
  protected boolean isMode = false;
  protected boolean isRef = false;
  /**
   * Set to true before each outgoing command. The SYNC_CONTAINER_RECEIVED branch of mReceiver
   * applies device state only while this is true.
   */
  protected boolean isSendCommand = true;

  /**
   * A MeasureMode value that limits which options the popup enables. It also fixes the first
   * measurement icon.
   */
  protected int popMode = 0;

  /**
   * Counts history-sync retries for the status-3 branch of mReceiver. The download listener resets
   * it when an EDC sync starts.
   */
  protected int mRetryCounter = 0;

  /**
   * While false, onCreate binds the activity as the update listener and mReceiver handles
   * broadcasts. When true, both are skipped.
   */
  protected boolean isRemoteMeasurementFragment = false;

  /**
   * Needed when the system recreates the fragment. popMode is then restored from the arguments in
   * onCreate.
   */
  public RemoteMeasurementListFragment() {
  }

  /**
   * popMode is kept in a field. newInstance also puts it in the arguments, so a fragment recreated
   * by the system through the empty constructor keeps it.
   */
  public RemoteMeasurementListFragment(int mode) {
    this.popMode = mode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The fallback is the current field value, so an instance built without arguments keeps the
      // mode given to its constructor.
      popMode = getArguments().getInt("popMode", popMode);
    }
    // All setup depends on storage permission. Without it appSettings and
    // measurementListUpdateListener stay null.
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
      if (!DeviceUtils.isTablet(getActivity())) {
        // Phones keep their current orientation while this fragment is shown. Tablets can still
        // rotate.
        lockScreenOrientation();
      }
      if (!isRemoteMeasurementFragment) {
        // The host activity must implement OnMeasurementListUpdateListener, otherwise this cast
        // throws. updateMeasurementList calls it on every refresh.
        measurementListUpdateListener = (OnMeasurementListUpdateListener) getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      }
    }

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      // The popup flags are saved only while the popup is actually showing, so a popup the user
      // already dismissed does not come back after rotation.
      if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
        savedInstanceState.putBoolean("POPUP_OPEN_MEASURE", isPopUpOpenMeasure);
        savedInstanceState.putBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
      }
      // The mode, reference and laser state are always saved (given permission). onCreateView
      // restores them before the device sends its next sync.
      savedInstanceState.putInt("MEASURE_MODE", measurementType);
      savedInstanceState.putInt("REF_MODE", referenceLevel);
      savedInstanceState.putBoolean("LASER_MODE", laserOn);
    }
  }

  /**
   * Callbacks to the host activity. updateMeasurementList passes true to both when the list has at
   * least one entry.
   */
  public interface OnMeasurementListUpdateListener {

    public void onMeasurementUpdate(boolean displayEdit);

    public void onMeasurementList(boolean displayCheckBox);
  }

  OnMeasurementListUpdateListener measurementListUpdateListener;

  /**
   * OnCreateView
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated even without permission. In that case the view is returned with no
    // bindings or listeners.
    remote_measurement_view = inflater.inflate(R.layout.fragment_remote_measurement_list,
        container, false);
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      btnLaserOn = (Button) remote_measurement_view.findViewById(R.id.btn_switch_laser);
      btnLaserOn.setOnClickListener(this);
      icon_measure_dropdown = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure_dropdown);
      icon_reference_dropdown = (ImageView) remote_measurement_view
          .findViewById(R.id.icon_reference_dropdown);
      icon_measure = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure);
      icon_reference = (ImageView) remote_measurement_view.findViewById(R.id.icon_reference);
      setHasOptionsMenu(true);
      noMeasurementText = (TextView) remote_measurement_view.findViewById(R.id.no_measurement_text);
      imgDownload = (ImageView) remote_measurement_view.findViewById(R.id.icon_download);
      imgDownload.setOnClickListener(downLoadListener);
      rl_remote_measure = (RelativeLayout) remote_measurement_view
          .findViewById(R.id.layout_remote_measure_text);

      icon_measure_dropdown.setOnClickListener(this);
      icon_reference_dropdown.setOnClickListener(this);
      measurementExpandableView = (ExpandableListView) remote_measurement_view
          .findViewById(R.id.measurement_group_list);

      // Restored values are pushed through the setters so that the icons and the laser button
      // match them. setLaserOn runs last, so its text overrides anything setMeasurementMode set on
      // btnLaserOn.
      if (savedInstanceState != null) {
        isPopUpOpenMeasure = savedInstanceState.getBoolean("POPUP_OPEN_MEASURE",
            isPopUpOpenMeasure);
        isPopUpOpenRef = savedInstanceState.getBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
        referenceLevel = savedInstanceState.getInt("REF_MODE", 0);
        measurementType = savedInstanceState.getInt("MEASURE_MODE", 0);
        laserOn = savedInstanceState.getBoolean("LASER_MODE", false);
        setReferenceLevel(referenceLevel);
        setMeasurementMode(measurementType);
        setLaserOn(laserOn);
      }
      // The popup is reopened 100 ms later, after the view hierarchy has been attached, because
      // showAsDropDown needs its anchor icon in a window.
      if (isPopUpOpenMeasure && (popupGlmMeasurements == null || !popupGlmMeasurements
          .isShowing())) {
        savedInstanceState.putBoolean("POPUP_OPEN_MEASURE", isPopUpOpenMeasure);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            popGlmMeasurements(false);
          }
        }, 100);
      }
      if (isPopUpOpenRef && (popupGlmMeasurements == null || !popupGlmMeasurements
          .isShowing())) {
        savedInstanceState.putBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            popGlmMeasurements(true);
          }
        }, 100);
      }

      measurementMgr = MeasuringMasterApp.getMeasurementManager(getActivity());
      if (measurementMgr != null) {
        // Registers for change notifications, so later manager changes reach
        // onMeasurementsChanged.
        measurementMgr.registerChangedNotification(this);
        measurementExpandableListAdapter = new MeasurementExpandableListAdapter(
            measurementMgr.getMeasurements(), getActivity());
        measurementExpandableView.setAdapter(measurementExpandableListAdapter);
        measurementExpandableListAdapter.setOnSaveMeasurementChanges(this);
        measurementExpandableListAdapter.notifyDataSetChanged();
      }
      // Toggles between the empty text and the list before initializePopViews(true) sets the first
      // measurement icon from popMode.
      handleEmptyMeasurementList();
      initializePopViews(true);
    }
    return remote_measurement_view;
  }

  protected void handleEmptyMeasurementList() {
    // if the list is empty, display a text message
    if (measurementExpandableListAdapter != null && measurementExpandableListAdapter.isEmpty()) {
      noMeasurementText.setVisibility(View.VISIBLE);
      measurementExpandableView.setVisibility(View.GONE);
    } else {
      noMeasurementText.setVisibility(View.GONE);
      measurementExpandableView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Interface public methods
   */
  @Override
  public void onClick(View v) {
    // Hides the soft keyboard before every click is handled.
    KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
    int id = v.getId();
    switch (id) {
      case R.id.icon_measure_dropdown:
        popGlmMeasurements(false);
        break;
      case R.id.icon_reference_dropdown:
        popGlmMeasurements(true);
        break;
      // Each popup icon passes its tag, set in initializePopViews, and a drawable. For example,
      // tapping img_indir_height passes tag 7, sets icon_measure to ic_distance3 and calls
      // onMeasOptionSelected(7).
      case R.id.img_lenght:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_distance1,true);
        }
        break;
      case R.id.img_indir_lenght:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_distance2,true);
        }
        break;
      case R.id.img_indir_height:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_distance3,true);
        }
        break;
      case R.id.img_double_indriect:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_distance4,true);
        }
        break;
      case R.id.img_min_max:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_minmax,true);
        }
        break;
      case R.id.img_trapezoid:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_trapezoid,true);
        }
        break;
      case R.id.img_wall_area:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_wallarea,true);
        }
        break;
      case R.id.img_area:
        // Unlike the other cases, this one has no tag check. initializePopViews always tags
        // img_area with 2.
        setImageMeasureMode((int) v.getTag(), R.drawable.ic_area,true);
        break;
      case R.id.img_volume:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_volume,true);
        }
        break;
      case R.id.img_angle:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_angle,true);
        }
        break;
      // The reference ids map to other field names. img_refmode_above is held in img_refmode_front
      // with tag 0, img_refmode_below in img_refmode_rear with tag 2, img_refmode_distance in
      // img_refmode_pin with tag 3, and img_refmode_middle in img_refmode_center with tag 1.
      case R.id.img_refmode_above:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_measuremode_above,false);
        }
        break;
      case R.id.img_refmode_below:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_measuremode_below,false);
        }
        break;
      case R.id.img_refmode_distance:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_measuremode_distance,false);
        }
        break;
      case R.id.img_refmode_middle:
        if (v.getTag() != null) {
          setImageMeasureMode((int) v.getTag(), R.drawable.ic_measuremode_middle,false);
        }
        break;
      case R.id.btn_switch_laser:
        // Sends action 0 with isMode and isRef both false, so only the laser/measure action is
        // requested.
        isSendCommand = true;
        sendCommand(0);
        break;
      default:
        break;
    }
  }

  protected void popGlmMeasurements(boolean isReference) {
    // Inflates a fresh popup view each time, so the enabled state from popMode and the device
    // checks is applied again. The popup is always square: the same integer resource gives both
    // its width and its height.
    initializePopViews(false);
    PopupWindow pW;
    if (!isReference) {
      isPopUpOpenMeasure = true;
      // The measurement popup hides the reference layout. The reference popup below hides the
      // distance, angle and measure layouts, so one inflated view serves both popups.
      lyt_reference_mode.setVisibility(View.GONE);
      ll_measure_mode.setVisibility(View.VISIBLE);
      pW = new PopupWindow(glmMeasuremntsView,
          (int) DeviceUtils.dpToPixel(getActivity(), getResources().getInteger(
              R.integer.remote_measure_popup_width)),
          (int) DeviceUtils.dpToPixel(getActivity(), getResources().getInteger(
              R.integer.remote_measure_popup_width)), true);
      // The popup is focusable and has a background drawable, so a tap outside it dismisses it and
      // fires the dismiss listener.
      pW.setBackgroundDrawable(new ColorDrawable());
      // The x offset is converted from dp to pixels, while the y offset resource is used as raw
      // pixels.
      pW.showAsDropDown(
          this.icon_measure_dropdown,
          (int) DeviceUtils.dpToPixel(getActivity(), getActivity().getBaseContext().getResources()
              .getInteger(R.integer.icon_cube_popup_offset_x)), getActivity().getBaseContext()
              .getResources().getInteger(R.integer.icon_cube_popup_offset_y));
    } else {
      isPopUpOpenRef = true;
      lyt_angle_mode.setVisibility(View.GONE);
      lyt_distance_mode.setVisibility(View.GONE);
      ll_measure_mode.setVisibility(View.GONE);
      pW = new PopupWindow(glmMeasuremntsView,
          (int) DeviceUtils.dpToPixel(getActivity(), getResources().getInteger(
              R.integer.remote_measure_popup_width)),
          (int) DeviceUtils.dpToPixel(getActivity(), getResources().getInteger(
              R.integer.remote_measure_popup_width)), true);
      pW.setBackgroundDrawable(new ColorDrawable());
      pW.showAsDropDown(
          icon_reference_dropdown,
          (int) DeviceUtils.dpToPixel(getActivity(), getActivity().getBaseContext().getResources()
              .getInteger(R.integer.icon_cube_popup_offset_ref_x)), getActivity().getBaseContext()
              .getResources().getInteger(R.integer.icon_cube_popup_offset_ref_y));
    }
    popupGlmMeasurements = pW;
    // The listener captures isReference, so each popup clears only its own flag.
    // onSaveInstanceState then no longer reports it as open.
    popupGlmMeasurements.setOnDismissListener(new PopupWindow.OnDismissListener() {
      public void onDismiss() {
        if (!isReference) {
          isPopUpOpenMeasure = false;
        } else {
          isPopUpOpenRef = false;
        }
      }
    });

  }

  /**
   * isMeasore chooses between the measurement icon and the reference icon. The chosen value is
   * sent only if it differs from the current one, and the popup is then closed.
   */
  protected void setImageMeasureMode(int value, int image, boolean isMeasore) {
    if (isMeasore) {
      icon_measure.setImageResource(image);
      // Padding in raw pixels (15 left and top), the same value used for every icon update in this
      // class.
      icon_measure.setPadding(15, 15, 0, 0);
      onMeasOptionSelected(value);
    } else {
      icon_reference.setImageResource(image);
      icon_reference.setPadding(15, 15, 0, 0);
      onReferenceLevelSelected(value);
    }
    if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
      popupGlmMeasurements.dismiss();
    }
  }

  protected void initializePopViews(boolean onCreate) {
    LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    glmMeasuremntsView = inflater.inflate(R.layout.bg_measurements_popup_window,
        (ViewGroup) remote_measurement_view.findViewById(R.id.measuremode_popup));
    lyt_distance_mode = (LinearLayout) glmMeasuremntsView
        .findViewById(R.id.measuremode_distance_measure_lyt);
    lyt_angle_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_area_vol_lyt);
    lyt_reference_mode = (LinearLayout) glmMeasuremntsView
        .findViewById(R.id.measuremode_reference_point_lyt);
    ll_measure_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.ll_measuremode);
    img_lenght = (ImageView) glmMeasuremntsView.findViewById(R.id.img_lenght);
    img_indir_lenght = (ImageView) glmMeasuremntsView.findViewById(R.id.img_indir_lenght);
    img_indir_height = (ImageView) glmMeasuremntsView.findViewById(R.id.img_indir_height);
    img_double_indriect = (ImageView) glmMeasuremntsView.findViewById(R.id.img_double_indriect);
    img_min_max = (ImageView) glmMeasuremntsView.findViewById(R.id.img_min_max);
    img_trapezoid = (ImageView) glmMeasuremntsView.findViewById(R.id.img_trapezoid);
    img_wall_area = (ImageView) glmMeasuremntsView.findViewById(R.id.img_wall_area);
    img_area = (ImageView) glmMeasuremntsView.findViewById(R.id.img_area);
    img_volume = (ImageView) glmMeasuremntsView.findViewById(R.id.img_volume);
    img_angle = (ImageView) glmMeasuremntsView.findViewById(R.id.img_angle);
    img_refmode_front = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_above);
    img_refmode_rear = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_below);
    img_refmode_pin = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_distance);
    img_refmode_center = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_middle);

    // Tags carry the value sent to the device. Reference points use 0 to 3. Modes use 1, 2, 3, 4,
    // 6, 7, 8, 9, 10 and 14, and setLaserOn treats 4 (img_angle) specially.
    img_refmode_front.setTag(0);
    img_refmode_pin.setTag(3);
    img_refmode_rear.setTag(2);
    img_refmode_center.setTag(1);
    img_lenght.setTag(1);
    img_area.setTag(2);
    img_volume.setTag(3);
    img_min_max.setTag(6);
    img_trapezoid.setTag(14);
    img_indir_height.setTag(7);
    img_indir_lenght.setTag(8);
    img_double_indriect.setTag(9);
    img_wall_area.setTag(10);
    img_angle.setTag(4);
    // popMode greys out options that do not fit: Line disables the area, wall area, volume and
    // angle options. Angle leaves only angle and also disables the measurement dropdown. Area and
    // Volume leave area, wall area and volume enabled. The icon is set only when onCreate is true,
    // so reopening the popup does not overwrite the user's choice.
    if (popMode != MeasureMode.None.getValue()) {
      if (popMode == MeasureMode.Line.getValue()) {
        if (onCreate) {
          icon_measure.setImageResource(R.drawable.ic_distance1);
          icon_measure.setPadding(15, 15, 0, 0);
        }
        img_wall_area.setEnabled(false);
        img_wall_area.setAlpha(.4f);
        img_area.setEnabled(false);
        img_area.setAlpha(.4f);
        img_volume.setEnabled(false);
        img_volume.setAlpha(.4f);
        img_angle.setEnabled(false);
        img_angle.setAlpha(.4f);
      } else if (popMode == MeasureMode.Angle.getValue()) {
        if (onCreate) {
          icon_measure_dropdown.setEnabled(false);
          icon_measure_dropdown.setAlpha(.4f);
        }
        if (onCreate) {
          icon_measure.setImageResource(R.drawable.ic_angle);
          icon_measure.setPadding(15, 15, 0, 0);
        }
        img_lenght.setEnabled(false);
        img_lenght.setAlpha(.4f);
        img_indir_lenght.setEnabled(false);
        img_indir_lenght.setAlpha(.4f);
        img_indir_height.setEnabled(false);
        img_indir_height.setAlpha(.4f);
        img_double_indriect.setEnabled(false);
        img_double_indriect.setAlpha(.4f);
        img_min_max.setEnabled(false);
        img_min_max.setAlpha(.4f);
        img_trapezoid.setEnabled(false);
        img_trapezoid.setAlpha(.4f);
        img_wall_area.setEnabled(false);
        img_wall_area.setAlpha(.4f);
        img_area.setEnabled(false);
        img_area.setAlpha(.4f);
        img_volume.setEnabled(false);
        img_volume.setAlpha(.4f);
      } else if (popMode == MeasureMode.Area.getValue()) {
        if (onCreate) {
          icon_measure.setImageResource(R.drawable.ic_area);
          icon_measure.setPadding(15, 15, 0, 0);
        }
        img_lenght.setEnabled(false);
        img_lenght.setAlpha(.4f);
        img_indir_lenght.setEnabled(false);
        img_indir_lenght.setAlpha(.4f);
        img_indir_height.setEnabled(false);
        img_indir_height.setAlpha(.4f);
        img_double_indriect.setEnabled(false);
        img_double_indriect.setAlpha(.4f);
        img_min_max.setEnabled(false);
        img_min_max.setAlpha(.4f);
        img_trapezoid.setEnabled(false);
        img_trapezoid.setAlpha(.4f);
        img_angle.setEnabled(false);
        img_angle.setAlpha(.4f);
      } else if (popMode == MeasureMode.Volume.getValue()) {
        if (onCreate) {
          icon_measure.setImageResource(R.drawable.ic_area);
          icon_measure.setPadding(15, 15, 0, 0);
        }
        img_lenght.setEnabled(false);
        img_lenght.setAlpha(.4f);
        img_indir_lenght.setEnabled(false);
        img_indir_lenght.setAlpha(.4f);
        img_indir_height.setEnabled(false);
        img_indir_height.setAlpha(.4f);
        img_double_indriect.setEnabled(false);
        img_double_indriect.setAlpha(.4f);
        img_min_max.setEnabled(false);
        img_min_max.setAlpha(.4f);
        img_trapezoid.setEnabled(false);
        img_trapezoid.setAlpha(.4f);
        img_angle.setEnabled(false);
        img_angle.setAlpha(.4f);
      }
    }
    IBTDeviceManager btMgr = MeasuringMasterApp.getBTDeviceManager(getActivity());

    if (btMgr != null) {

      GLMDeviceController glmDL = btMgr.getGLMDeviceController();
      // Device-specific limits: a GLM50 name hides the pin reference point (tag 3). A GLM50 or
      // GLM100 name makes the trapezoid option invisible, which keeps its space in the layout.
      if (glmDL != null && glmDL.getBTDevice() != null) {
        if (BluetoothUtils.validateGLM50Name(glmDL.getBTDevice())) {
          img_refmode_pin.setVisibility(View.GONE);
        }
        if (BluetoothUtils.validateGLM50Name(glmDL.getBTDevice())
            || BluetoothUtils.validateGLM100Name(glmDL.getBTDevice())) {
          img_trapezoid.setVisibility(View.INVISIBLE);
        }
      }
    }

    // All popup icons share this fragment's onClick, which dispatches by view id.
    img_lenght.setOnClickListener(this);
    img_indir_lenght.setOnClickListener(this);
    img_indir_height.setOnClickListener(this);
    img_double_indriect.setOnClickListener(this);
    img_min_max.setOnClickListener(this);
    img_trapezoid.setOnClickListener(this);
    img_wall_area.setOnClickListener(this);
    img_area.setOnClickListener(this);
    img_volume.setOnClickListener(this);
    img_angle.setOnClickListener(this);
    img_refmode_front.setOnClickListener(this);
    img_refmode_rear.setOnClickListener(this);
    img_refmode_pin.setOnClickListener(this);
    img_refmode_center.setOnClickListener(this);

  }

  public void onMeasOptionSelected(int iOption) {
    // Sends only on change. For example, with measurementType 1, choosing 7 stores 7 and calls
    // sendCommand(1) with isMode true. Choosing 1 again sends nothing. isMode is lowered straight
    // after the call so later commands do not carry it.
    if (measurementType != iOption) {
      measurementType = iOption;
      isMode = true;
      isSendCommand = true;
      sendCommand(1);
      isMode = false;
    }
  }

  public void onReferenceLevelSelected(int iOption) {
    // Same pattern as onMeasOptionSelected, but raises isRef, so the command reports a
    // reference-point change instead of a mode change.
    if (referenceLevel != iOption) {
      referenceLevel = iOption;
      isRef = true;
      isSendCommand = true;
      sendCommand(1);
      isRef = false;
    }
  }

  protected void setLaserOn(boolean isLaserOn) {
    this.laserOn = isLaserOn;
    // The button reads "measure" with no drawable when the laser is on, or when measurementType is
    // 4 (the img_angle tag). Otherwise it offers to switch the laser on and shows the laser icon.
    if (isLaserOn) {
      btnLaserOn.setText(R.string.measure);
      btnLaserOn.setCompoundDrawables(null, null, null, null);
    } else if (measurementType == 4) {
      btnLaserOn.setText(R.string.measure);
      btnLaserOn.setCompoundDrawables(null, null, null, null);
    } else {
      btnLaserOn.setText(R.string.switch_on_laser);
      btnLaserOn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
          R.drawable.ic_switchonlaser_white_tablet), null, null, null);
    }
  }

  protected void setAngleReferenceLevel(final int level) {
    // Only stored. sendCommand forwards it with every command.
    this.angleMode = level;

  }

  protected void setReferenceLevel(final int level) {
    this.referenceLevel = level;
    // RemoteControlCommandsUtils updates icon_reference for the level.
    RemoteControlCommandsUtils.setReferenceLevel(level, icon_reference);
  }

  protected void setMeasurementMode(final int mode) {
    this.measurementType = mode;
    // RemoteControlCommandsUtils gets btnLaserOn as well as icon_measure, so a mode change can
    // also alter the button.
    RemoteControlCommandsUtils.setMeasurementMode(measurementType, icon_measure, btnLaserOn);
  }

  protected void sendCommand(int actionType) {
    // Sends a snapshot of the current flags and values. Action 0 comes from the laser button and
    // action 1 from mode or reference changes.
    RemoteControlCommandsUtils.sendCommand(getActivity(), actionType, isMode, isRef, measurementType,
        referenceLevel, angleMode);
  }

  public static RemoteMeasurementListFragment newInstance(Context context, int mode) {
    // popMode is set both through the constructor and in the arguments. The "content" entry is not
    // read in this class.
    RemoteMeasurementListFragment instance = new RemoteMeasurementListFragment(mode);
    Bundle b = new Bundle();
    b.putInt("content", R.layout.fragment_measurement_list);
    b.putInt("popMode", mode);
    instance.setArguments(b);
    return instance;
  }

  protected void refreshPopupButtons() {
    // Returns until onCreateView has bound the views with permission granted, so device callbacks
    // that arrive earlier do nothing.
    if (rl_remote_measure == null) {
      return;
    }
    IBTDeviceManager btMgr = MeasuringMasterApp.getBTDeviceManager(getActivity());
    if (btMgr != null) {
      GLMDeviceController glmDC = btMgr.getGLMDeviceController();
      if (glmDC != null) {
        // Reads the controller's last known mode, reference level and angle reference into the
        // fields and icons.
        int measureMode = glmDC.getLastMeasurementMode();
        int refLevelMode = glmDC.getReferenceLevel();
        int angleReference = glmDC.getAngleReference();
        setMeasurementMode(measureMode);
        setReferenceLevel(refLevelMode);
        setAngleReferenceLevel(angleReference);
        // For a connected EDC device with a sync container and mode 0, a mode command is sent with
        // the current measurementType, the same case onResume handles.
        if (glmDC.getLastSyncContainer() != null && btMgr.isConnected()
            && BluetoothUtils.validateEDCDevice(glmDC.getBTDevice())
            && measureMode == 0) {
          isMode = true;
          isSendCommand = true;
          sendCommand(1);
          isMode = false;
        }

      }
      // On phones, shows the measuring hint for 5000 ms whenever a connected controller is
      // present.
      if (btMgr.isConnected() && glmDC != null && !DeviceUtils.isTablet(getActivity())) {
        hintMeasuremntText = (TextView) remote_measurement_view.findViewById(R.id.hint_measuring_text);
        hintMeasuremntText.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            hintMeasuremntText.setVisibility(View.GONE);
          }
        }, 5000);
      }

      // An open popup is closed because the enabled options may change with the connection.
      if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
        popupGlmMeasurements.dismiss();
      }
      // Every remote control, including the download icon, is enabled and fully opaque only when
      // the manager reports a connection and a controller exists. Otherwise the controls are
      // disabled at 0.4 alpha. If btMgr is null, nothing is changed.
      rl_remote_measure.setVisibility(btMgr.isConnected() && glmDC != null ? View.VISIBLE
          : View.GONE);
      imgDownload.setEnabled(btMgr.isConnected() && glmDC != null ? true : false);
      btnLaserOn.setEnabled(btMgr.isConnected() && glmDC != null ? true : false);
      icon_measure_dropdown.setEnabled(btMgr.isConnected() && glmDC != null ? true : false);
      icon_reference_dropdown.setEnabled(btMgr.isConnected() && glmDC != null ? true : false);
      icon_measure_dropdown.setAlpha(btMgr.isConnected() && glmDC != null ? 1f : .4f);
      icon_reference_dropdown.setAlpha(btMgr.isConnected() && glmDC != null ? 1f : .4f);
      imgDownload.setAlpha(btMgr.isConnected() && glmDC != null ? 1f : .4f);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      if (appSettings != null) {
        appSettings.removeOnSettingsChangedListener(this);
      }

      // Stores the export title before listeners are removed. On tablets it does nothing.
      saveTextTitle();
      // btDeviceMgr is assigned in onResume and may be null.
      if (btDeviceMgr != null) {
        btDeviceMgr.removeOnBTDeviceListener(this);
      }
      // mReceiver was registered once per filter in onResume. A single unregisterReceiver removes
      // all of its filters.
      getActivity().unregisterReceiver(mReceiver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      // Each call adds another filter to the same mReceiver, and onPause undoes them together.
      registerAppReceiver(new IntentFilter("GLM_HISTORY_DOWNLOAD_STATUS"));
      registerAppReceiver(new IntentFilter("GLM_MEASUEMENT_CREATED"));
      registerAppReceiver(new IntentFilter("GLM_DEVICE_STATUS"));
      registerAppReceiver(new IntentFilter("SYNC_CONTAINER_RECEIVED"));
      registerAppReceiver(new IntentFilter("GLM_50_COUNT_OF_HISTORY_ITEMS"));
      if (measurementMgr != null) {
        measurementMgr.registerChangedNotification(this);
      }
      if (appSettings != null) {
        appSettings.addOnSettingsChangedListener(this);
      }
      btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(getActivity());
      if (btDeviceMgr != null) {
        btDeviceMgr.addOnBTDeviceListener(this);
      }

      // An EDC device with a sync container and no mode chosen yet (measurementType 0) gets a mode
      // command before refreshPopupButtons reads the device state back.
      if (btDeviceMgr != null && btDeviceMgr.getGLMDeviceController() != null && btDeviceMgr.getGLMDeviceController().getLastSyncContainer() != null
           && BluetoothUtils.validateEDCDevice(btDeviceMgr.getGLMDeviceController().getBTDevice())
           && measurementType == 0) {
        isMode = true;
        isSendCommand = true;
        sendCommand(1);
        isMode = false;
      }
      refreshPopupButtons();
      registerAppReceiver(new IntentFilter("SYNC_CONTAINER_RECEIVED"));
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Registered in onCreateView; kept while paused so the list stays current.
    if (measurementMgr != null) {
      measurementMgr.unregisterChangedNotification(this);
    }
  }

  /**
   * From API 33 on, the receiver is registered as not exported, so only broadcasts from this app's
   * own package reach it. Older versions ignore that flag and require the app's signature permission
   * instead.
   */
  private void registerAppReceiver(IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= 33) {
      getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getActivity().registerReceiver(mReceiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
    }
  }

  /**
   * On phones only, stores the list's title string into the export settings.
   */
  protected void saveTextTitle() {
    if (!DeviceUtils.isTablet(getActivity())) {
      ExportSettings exportSettings = getExportSettings();
      if (exportSettings != null) {
        exportSettings.setTitleName(getResources().getString(R.string.measurement_list));
        exportSettings.store();
      }
    }
  }

  protected ExportSettings exportSettings;

  protected ExportSettings getExportSettings() {
    // Loaded lazily and cached. Returns null while the fragment is detached and nothing is cached
    // yet.
    if (exportSettings == null && getActivity() != null) {
      exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
    }
    return exportSettings;
  }

  protected void lockScreenOrientation() {
    // API 18 and later lock the current orientation directly. Older versions fix the current
    // orientation's sensor variant instead.
    if (Build.VERSION.SDK_INT >= 18) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    } else {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
    }
  }


  protected void updateMeasurementList(List<DistanceMeasurement> measurements) {

    // measurements are sorted by date
    Collections.sort(measurements, new Comparator<DistanceMeasurement>() {
      @Override
      public int compare(DistanceMeasurement lhs, DistanceMeasurement rhs) {
        return rhs.getCreatedDate().compareTo(lhs.getCreatedDate());
      }
    });

    if (measurementMgr != null) {
      // The adapter is rebuilt from the sorted list and set again on the view so that the order
      // shows.
      measurementExpandableListAdapter.clear();
      measurementMgr.registerChangedNotification(this);

      for (int i = 0; i < measurements.size(); i++) {
        measurementExpandableListAdapter.add(measurements.get(i));
      }

      if (measurementExpandableView != null) {
        measurementExpandableView.setAdapter(measurementExpandableListAdapter);
        handleEmptyMeasurementList();
        measurementExpandableListAdapter.notifyDataSetChanged();
      }
    }
    // The host is told whether the list is non-empty even when measurementMgr is null and the
    // adapter was not touched.
    if (!isRemoteMeasurementFragment) {
      measurementListUpdateListener.onMeasurementUpdate(measurements.size() > 0 ? true : false);
      measurementListUpdateListener.onMeasurementList(measurements.size() > 0 ? true : false);
    }
  }

  @Override
  public void onSettingsChanged(AppSettings settings) {
    // The list is rebuilt on the UI thread, because this callback may arrive on any thread.
    this.appSettings = settings;
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // update list
        if (measurementMgr != null) {
          updateMeasurementList(measurementMgr.getMeasurements());
        }
      }
    });
  }

  @Override
  public void onDeleteMeasurement(List<DistanceMeasurement> measurements, int position) {
    if (measurementMgr != null) {
      // The manager deletes the item from the given list. That same list is then sorted and shown.
      measurementMgr.deleteMeasurement(measurements, position);
    }
    updateMeasurementList(measurements);
  }

  @Override
  public void onEditMeasurementName(List<DistanceMeasurement> measurements,
      SubMeasurementItemType measurementType, int position, int subPosition, String newName) {

    // Renames through the manager only. This method does not refresh the list itself.
    if (measurementMgr != null) {
      measurementMgr.editMeasurementName(measurements, measurementType, position, subPosition,
          newName);
    }
  }

  @Override
  public void onMeasurementsChanged(MeasurementManagerImpl manager) {
    handleEmptyMeasurementList();
    // Both the visibility toggle and the rebuilt list use the manager's current measurements.
    updateMeasurementList(manager.getMeasurements());
  }

  @Override
  public void onDeviceConnected(MTBluetoothDevice device) {
    // Device callbacks may come from a Bluetooth thread, so the controls are refreshed on the UI
    // thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshPopupButtons();
      }
    });
  }

  /**
   * Callbacks from the Bluetooth device listener that this fragment does not need.
   */
  @Override
  public void syncStarted() {
  }

  @Override
  public void syncFinished() {
  }

  @Override
  public void onDeviceDisconnected() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshPopupButtons();
      }
    });
  }

  @Override
  public void connectivityStatusChanged(int status) {
  }

  @Override
  public void onDeviceListChanged(ArrayList<MTBluetoothDevice> devices) {
  }

  @Override
  public void didReceiveGLMMeasurement(DistanceMeasurement measurement, boolean fromHistory) {
  }

  @Override
  public void didReceiveGISMeasurement(ThermoMeasurement measurement) {
  }

  @Override
  public void didReceiveGISPicture(ThermoMeasurement measurement, byte[] data) {
  }

  @Override
  public void onGISPictureProgress(int progress) {
  }

  @Override
  public void onMeasurementResult(DistanceMeasurement measurement) {
  }

  protected View.OnClickListener downLoadListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
      IBTDeviceManager btMgr = MeasuringMasterApp.getBTDeviceManager(RemoteMeasurementListFragment.this.getActivity());
      if (btMgr != null) {
        GLMDeviceController glmDL = btMgr.getGLMDeviceController();
        // With no controller, only a toast is shown. When the controller is busy, a different
        // toast is shown. With a ready controller, rotation is locked for the length of the sync.
        if (glmDL == null) {
          Toast.makeText(getActivity(), R.string.device_error_not_connected, Toast.LENGTH_LONG).show();
        } else if (glmDL.isReady()) {
          if (Build.VERSION.SDK_INT >= 18) {
            // don't allow rotation
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
          } else {
            // disable orientation change until sync is done
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
              getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
          }

          // A GLM100 with empty history only shows a toast. Otherwise a progress dialog sized to
          // the history is shown, and the sync-start notice is sent before the sync starts. An EDC
          // device starts without a dialog here; the GLM_50_COUNT_OF_HISTORY_ITEMS branch of
          // mReceiver shows one when its count broadcast arrives.
          if (BluetoothUtils.validateGLM100Name(glmDL.getBTDevice())) {
            if (glmDL.getHistorySize() == 0) {
              Toast.makeText(getActivity(), R.string.device_history_is_empty, Toast.LENGTH_LONG).show();
            } else {
              DownloadDialogFragment downloadDialog = new DownloadDialogFragment();
              downloadDialog.setMax(glmDL.getHistorySize());
              downloadDialog.show(getFragmentManager(), "DownloadDialogFragment");
              // notify ui that sync has started
              glmDL.notifyDataSyncStarted();
              glmDL.startHistorySync();
            }
          } else if (BluetoothUtils.validateEDCDevice(glmDL.getBTDevice())) {
            mRetryCounter = 0;
            glmDL.notifyDataSyncStarted();
            glmDL.startHistorySync();
          }
        } else {
          Toast.makeText(getActivity(), R.string.device_error_busy, Toast.LENGTH_LONG).show();
        }
      }
    }
  };

  // Receives history download, sync container and measurement created broadcasts.
  protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored entirely when isRemoteMeasurementFragment is true.
      if (!isRemoteMeasurementFragment) {
        if ("GLM_HISTORY_DOWNLOAD_STATUS".equals(intent.getAction())) {

          // The progress dialog is found by the same tag used when it was shown. It may be null,
          // for example if it was never opened.
          DownloadDialogFragment downloadWait = (DownloadDialogFragment) getFragmentManager()
              .findFragmentByTag("DownloadDialogFragment");

          int downloadStatus = intent.getIntExtra("DOWNLOAD_STATUS", 0);
          // update progress
          if (downloadStatus == 1) {
            if (downloadWait != null) {
              int progress = intent.getIntExtra("DOWNLOAD_PROGRESS", -1);
              int total = intent.getIntExtra("DOWNLOAD_TOTAL", -1);
              downloadWait.setProgress(progress, total);
            }
          } else if (downloadStatus == 2) {
            if (downloadWait != null) {
              downloadWait.dismiss();
            }
            Toast.makeText(getActivity(), R.string.device_sync_success, Toast.LENGTH_LONG).show();
            // allow rotation
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            btDeviceMgr.getGLMDeviceController().notifyDataSyncFinished();
          } else if (downloadStatus == 3) {
            // retry sync from the current index
            int lastIndex = intent.getIntExtra("CURRENT_INDEX", 1);

            GLMDeviceController glmDL = btDeviceMgr.getGLMDeviceController();
            if (glmDL != null && BluetoothUtils.validateEDCDevice(glmDL.getBTDevice())) {
              glmDL.notifyDataSyncStarted();
              glmDL.retryHistorySync(lastIndex);
            }
            // inc retry counter
            mRetryCounter++;

            // The retry is still sent each time. From the second status-3 broadcast on, the dialog
            // is closed and an error toast is shown. For example, the first failure sets the
            // counter to 1 and only retries; the second sets it to 2, retries and shows the error.
            if (mRetryCounter >= 2) {
              if (downloadWait != null) {
                downloadWait.dismiss();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
              Toast.makeText(getActivity(), R.string.device_sync_error, Toast.LENGTH_LONG).show();
            }
          }
        } else if ("GLM_50_COUNT_OF_HISTORY_ITEMS".equals(intent.getAction())) {
          // A missing count reads as -1, so both a missing count and a zero count give the
          // empty-history toast instead of a dialog.
          int historyItems = intent.getIntExtra("GLM_50_HISTORY_ITEMS", -1);
          if (historyItems > 0) {
            DownloadDialogFragment downloadDialog = new DownloadDialogFragment();
            downloadDialog.setMax(historyItems);
            downloadDialog.show(getFragmentManager(), "DownloadDialogFragment");
          } else {
            Toast.makeText(context, R.string.device_history_is_empty, Toast.LENGTH_LONG).show();
          }
        }else if ("GLM_MEASUEMENT_CREATED".equals(intent.getAction())) {
          // The created measurement's id (-1 if missing) becomes the activity's RESULT_OK result
          // for its caller.
          long id = intent.getLongExtra("MEASUREMENT_ID", -1);
          // pass the created measurement id back as the activity result
          Intent newIntent = new Intent();
          newIntent.putExtra("MEASUREMENT_ID", id);
          getActivity().setResult(Activity.RESULT_OK, newIntent);
        }else if ("SYNC_CONTAINER_RECEIVED".equals(intent.getAction())) {
          MTSyncContainer sync = (MTSyncContainer) intent
              .getSerializableExtra("SYNC_CONTAINER");

          // The reference level from the container is always applied. The mode is applied unless
          // it is 62, 0 or 60. Mode 22 shows a toast instead of changing the icon.
          if (sync != null) {
            if (isSendCommand) {
              setReferenceLevel(sync.getDistReference());
              if (sync.getMode() != 62 && sync.getMode() != 0 && sync.getMode() != 60) {
                if (sync.getMode() == 22) {
                  Toast.makeText(getActivity(), R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
                } else {
                  setMeasurementMode(sync.getMode());
                }
              }

              // The laser counts as on only when the container reports exactly 1.
              setLaserOn(sync.getLaserOn() == 1 ? true : false);
            }
          }
        }
      }
    }
  };
}
