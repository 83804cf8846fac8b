/*
 * Shows a dialog fragment that mirrors measurements from a connected laser device. It listens for
 * broadcast sync containers and checks each reported mode against the pop-over mode the dialog was
 * opened with. Accepted values are written into either a single-result layout or a three-field
 * layout. onCreateView binds the views and seeds the modes from the device controller, and the
 * receivers live from onResume to onPause. A mode change goes through updateImage and
 * setImageMeasureMode to updateLayoutFields, which picks the visible layout that
 * updateMeasurementValues then fills. A final result closes the dialog one second later, and an
 * open mismatch alert stops updates.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothUtils;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.RemoteControlCommandsUtils;

/**
 * Dialog for remote measuring that reuses the pop-over views and mode state of
 * RemoteMeasurementListFragment and adds result fields, broadcast handling and a mismatch alert.
 */
public class RemoteMeasurementFragment extends RemoteMeasurementListFragment implements View.OnClickListener {
    /**
     * This class is ued for remote purpose
     */

    private RelativeLayout layout_distance, layout_area, rl_text_result;
    private TextView txtResult,txtFinalResult;
    private EditText txtResult1, txtResult2, txtResult3;
    private EditText editTextMeasurementName;
    /**
     * Set once an area-style final result is shown, so the next non-zero distance1 first clears
     * fields two and three and a new sequence does not sit beside the previous one's values.
     */
    private boolean refreshAllFields;
    /**
     * Kept as a field so at most one mismatch alert is created while one shows, and so mReceiver
     * can skip value updates while it is on screen.
     */
    private AlertDialog measurementMismatchAlertDialog;
    /**
     * Saved under "POPUP_DETAIL" only while the measurements popup is showing, and read back in
     * onCreate.
     */
    boolean isDetailPopUpOpen = false;
    /**
     * Set when the one-second close after a result comes while the screen is not resumed (its
     * state may be saved); the dialog then closes when the screen resumes.
     */
    private boolean dismissOnResume;

    // remote measurement
    public RemoteMeasurementFragment() {
    }

    /**
     * Fills popMode and mode in the parent. A fragment the system recreates comes back through the
     * no-argument constructor, so these values then return only through the bundle keys read in
     * onCreate.
     */
    public RemoteMeasurementFragment(boolean isMode, int popMode) {
        this.popMode = popMode;
        this.mode = isMode;
    }

    public static RemoteMeasurementFragment newInstance(boolean isMode, int popMode) {
        return new RemoteMeasurementFragment(isMode, popMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before calling the parent, so the flag is already true while the parent's onCreate
        // runs.
        isRemoteMeasurementFragment = true;
        super.onCreate(savedInstanceState);

        // All of this setup, including restoring saved state, runs only when
        // checkStoragePermission returns true; otherwise the fields keep the values the
        // constructor set.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            // Phones get a full-screen, title-less theme. Tablets keep the dialog style and are
            // sized in onStart.
            if (!DeviceUtils.isTablet(getActivity())) {
                setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            // lock screen orientation
            lockScreenOrientation();

            // popMode and angleMode default to 0 when absent. The two booleans default to false
            // when the popup was not showing at save time, because onSaveInstanceState skips them
            // then.
            if (savedInstanceState != null) {
                isDetailPopUpOpen = savedInstanceState.getBoolean("POPUP_DETAIL");
                mode = savedInstanceState.getBoolean("MODE");
                popMode = savedInstanceState.getInt("POP_OVER_MODES_RESULT", 0);
                angleMode = savedInstanceState.getInt("ANGLE_MODE", 0);
            }
        }
    }

    /**
     * save the popup state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
            // The popup values are written only while the popup is showing, so a restore after a
            // closed popup reads false for both.
            outState.putBoolean("POPUP_DETAIL", isDetailPopUpOpen);
            outState.putBoolean("MODE", mode);
        }
        // Written on every save, so the pop-over mode and angle mode survive recreation even with
        // the popup closed.
        outState.putInt("POP_OVER_MODES_RESULT", popMode);
        outState.putInt("ANGLE_MODE", angleMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * refresh the laser button state
     */
    private void refreshLaserButton() {
        // Does nothing without a device manager. With no controller, the button shows the
        // switch-on text and is disabled. Measurement type 4 turns it into a measure button. Any
        // other type reapplies the stored laserOn state.
        IBTDeviceManager manager = MeasuringMasterApp.getBTDeviceManager(getActivity());
        if (manager != null) {
            GLMDeviceController glmController = manager.getGLMDeviceController();

            if (glmController == null) {
                btnLaserOn.setText(R.string.switch_on_laser);
                btnLaserOn.setEnabled(false);
            } else {
                btnLaserOn.setEnabled(true);
                if (measurementType == 4) {
                    btnLaserOn.setText(R.string.measure);
                    btnLaserOn.setEnabled(true);
                } else {
                    setLaserOn(laserOn);
                }
            }
        }
    }

    /**
     * reset value
     */
    private void resetValues() {
        // Clears the three partial fields and hides the result row. mReceiver calls this when the
        // device reports a mode that differs from measurementType.
        txtResult1.setText("");
        txtResult2.setText("");
        txtResult3.setText("");
        rl_text_result.setVisibility(View.INVISIBLE);
    }

    /**
     * update image according to the mode
     * @param mode : selected mode
     */
    private void updateImage(int mode) {
        // Skips mode 0 and the mode already shown. Example: measurementType 2 and device mode 10
        // apply the wall-area icon and the area name. setImageMeasureMode is overridden to call
        // updateLayoutFields too, so each case passes the same resource to the layout twice.
        if(measurementType != mode && mode!=0) {
            switch (mode) {
                case 1:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_distance1);
                    setImageMeasureMode(mode, R.drawable.ic_distance1, true);
                    break;

                case 8:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_distance2);
                    setImageMeasureMode(mode, R.drawable.ic_distance2, true);
                    break;

                case 7:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_distance3);
                    setImageMeasureMode(mode, R.drawable.ic_distance3, true);
                    break;

                case 9:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_distance4);
                    setImageMeasureMode(mode, R.drawable.ic_distance4, true);
                    break;

                case 6:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_minmax);
                    setImageMeasureMode(mode, R.drawable.ic_minmax, true);
                    break;

                case 10:
                    editTextMeasurementName.setText(R.string.area);
                    updateLayoutFields(R.drawable.ic_wallarea);
                    setImageMeasureMode(mode, R.drawable.ic_wallarea, true);
                    break;
                case 2:
                    editTextMeasurementName.setText(R.string.area);
                    updateLayoutFields(R.drawable.ic_area);
                    setImageMeasureMode(mode, R.drawable.ic_area, true);
                    break;
                case 3:
                    editTextMeasurementName.setText(R.string.container);
                    updateLayoutFields(R.drawable.ic_volume);
                    setImageMeasureMode(mode, R.drawable.ic_volume, true);
                    break;
                case 4:
                    editTextMeasurementName.setText(R.string.angle);
                    updateLayoutFields(R.drawable.ic_angle);
                    setImageMeasureMode(mode, R.drawable.ic_angle, true);
                    break;
                // Modes 22 and 62 leave the icon, name and layout as they are.
                case 22:
                case 62:
                    break;
                case 14:
                    editTextMeasurementName.setText(R.string.measurement_pdf);
                    updateLayoutFields(R.drawable.ic_trapezoid);
                    setImageMeasureMode(mode, R.drawable.ic_trapezoid, true);
                    break;

                // Any other non-zero mode shows the single-distance layout without changing the
                // icon or the name field.
                default:
                    updateLayoutFields(R.drawable.ic_distance1);
                    break;
            }
        }
    }

    /**
     * update measurement values
     * @param syncContainer  : values got from the device
     */
    private void updateMeasurementValues(MTSyncContainer syncContainer) {
        // The visible layout, chosen earlier by updateLayoutFields, decides which fields a
        // container fills. The single layout takes only a non-zero result whose mode is not 22. It
        // goes into txtResult on phones and into txtFinalResult on tablets, with the formatter's
        // flag set to false.
        if (layout_distance.getVisibility() == View.VISIBLE) {
            if (syncContainer.getResult() != 0.0f && syncContainer.getMode() != 22) {
                rl_text_result.setVisibility(View.VISIBLE);
                if (!DeviceUtils.isTablet(getActivity())) {
                    txtResult.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(),
                            syncContainer.getResult(), false, appSettings, getActivity()));
                } else {
                    txtFinalResult.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(),
                            syncContainer.getResult(), false, appSettings, getActivity()));
                }

                // The dialog closes one second after a final value is shown, giving the user time
                // to read it, or when the screen resumes if it is not resumed by then. Each result
                // schedules its own dismiss on the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isResumed is checked when the delayed task runs, not when it is posted,
                        // so a screen paused during the second defers the close to onResume.
                        if (isResumed()) {
                            dismiss();
                        } else {
                            dismissOnResume = true;
                        }
                    }
                }, 1000);
            }
        } else if (layout_area.getVisibility() == View.VISIBLE) {
            // distance1,distance2,distance3,result

            if (syncContainer.getDistance1() != 0.0f) {
                // In the three-field layout, each non-zero partial distance fills its own field
                // and hides the result row. A zero value leaves its field unchanged, so fields
                // build up across several containers.
                rl_text_result.setVisibility(View.INVISIBLE);
                // A new sequence starts after a shown final result: fields two and three are
                // cleared once and the flag is reset.
                if (refreshAllFields) {
                    txtResult2.setText("");
                    txtResult3.setText("");
                    refreshAllFields = false;
                }
                txtResult1.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(),
                        syncContainer.getDistance1(), false,
                        appSettings, getActivity()));
            }

            if (syncContainer.getDistance2() != 0.0f) {
                rl_text_result.setVisibility(View.INVISIBLE);
                // For modes 7 and 8, distance2 is formatted as for mode 4, the mode updateImage
                // maps to the angle icon, instead of with the container's own mode.
                if (syncContainer.getMode() == 7 || syncContainer.getMode() == 8) {
                    txtResult2.setText(RemoteControlCommandsUtils.getFormattedValue(4,
                            syncContainer.getDistance2(), false,
                            appSettings, getActivity()));
                } else {
                    txtResult2.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(),
                            syncContainer.getDistance2(), false,
                            appSettings, getActivity()));
                }
            }

            if (syncContainer.getDistance3() != 0.0f) {
                rl_text_result.setVisibility(View.INVISIBLE);
                // Mode 9 likewise formats its third value as for mode 4. Every other mode uses its
                // own.
                if (syncContainer.getMode() == 9) {
                    txtResult3.setText(RemoteControlCommandsUtils.getFormattedValue(4,
                            syncContainer.getDistance3(), false,
                            appSettings, getActivity()));
                } else {
                    txtResult3.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(),
                            syncContainer.getDistance3(), false,
                            appSettings, getActivity()));
                }

            }
            // A non-zero result completes the sequence. The target view depends on device type,
            // and refreshAllFields is armed so that the next measurement starts with empty fields.
            if(syncContainer.getResult() != 0.0f){
                TextView txt;
                if(DeviceUtils.isTablet(getActivity())){
                    txt=txtFinalResult;
                }else{
                    txt=txtResult;
                }
                refreshAllFields=true;
                // show the result field
                rl_text_result.setVisibility(View.VISIBLE);
                // The special formatter is used only when the unit's short name equals the
                // Taiwanese-foot string and the mode is outside 1, 2, 6, 7, 8, 9, 10 and 14.
                // Example: with that unit, mode 3 takes getFormattedValue_Thaiwanese, while mode 2
                // takes the normal formatter.
                if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)) && syncContainer.getMode() != 2 && syncContainer.getMode() != 10 && syncContainer.getMode() != 1 && syncContainer.getMode() != 6 && syncContainer.getMode() != 7 && syncContainer.getMode() != 8 && syncContainer.getMode() != 9 && syncContainer.getMode() != 14) { // for taiwanese foot display is differ
                    txt.setText(RemoteControlCommandsUtils.getFormattedValue_Thaiwanese(syncContainer.getResult(),
                            appSettings, getActivity()));
                } else {
                    // The final result passes true as the third argument, where the partial values
                    // above pass false.
                    txt.setText(RemoteControlCommandsUtils.getFormattedValue(syncContainer.getMode(), syncContainer.getResult(), true, appSettings, getActivity()));
                }

                // Uses the same one-second close as the single-result branch: dismiss now if
                // resumed, otherwise set dismissOnResume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            dismiss();
                        } else {
                            dismissOnResume = true;
                        }
                    }
                }, 1000);
            }
        }

    }

    /**
     * Refreshes the button states on connect and on disconnect. A disconnect also closes the
     * dialog, since no further values can arrive.
     */
    private final BroadcastReceiver mReceiverConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // check connection
            if ("DEVICE_CONNECTED".equals(action)) {
               refreshPopupButtons();
               refreshLaserButton();
            }

            // check disconnection
            if ("DEVICE_DISCONNECTED".equals(action)) {
               refreshPopupButtons();
               refreshLaserButton();
                dismiss();
            }
        }
    };
    /**
     * Handles only "SYNC_CONTAINER_RECEIVED". Containers are ignored when null or when
     * isSendCommand is false, so nothing changes until a command has been sent.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("SYNC_CONTAINER_RECEIVED".equals(action)) {
                MTSyncContainer syncContainer = (MTSyncContainer) intent.getSerializableExtra("SYNC_CONTAINER");
                int laser = 0;
                if (syncContainer != null) {
                    // The distance and angle reference levels are taken from every accepted reply
                    // before the mode checks, so they update even when the mode is rejected.
                    if(isSendCommand) {
                        //set reference level once reply arrive from device
                        setReferenceLevel(syncContainer.getDistReference());
                        setAngleReferenceLevel(syncContainer.getAngleReference());

                        //if measurement mode changed the reset the values
                        if (measurementType != syncContainer.getMode()) {
                            // A reply in a different mode drops the partial values of the previous
                            // mode before new ones are shown.
                            resetValues(); // here reset values
                        }

                        // Modes 0, 59, 60, 61 and 62 count as messages without a result, and only
                        // their laser state is applied in the else branch.
                        if (syncContainer.getMode() != 0 && syncContainer.getMode() != 59 && syncContainer.getMode() != 60 && syncContainer.getMode() != 61 && syncContainer.getMode() != 62) {
                            // Line pop mode rejects modes 2, 3, 10 and 4 with the mismatch alert.
                            // Any other mode closes an open alert and becomes the shown mode.
                            if (popMode == MeasureMode.Line.getValue()) {

                                    if (syncContainer.getMode() == 2 || syncContainer.getMode() == 3 || syncContainer.getMode() == 10 || syncContainer.getMode() == 4) {
                                        measurementMismatchDialog();
                                    } else {
                                        if(measurementMismatchAlertDialog!=null && measurementMismatchAlertDialog.isShowing()){
                                            measurementMismatchAlertDialog.dismiss();
                                        }
                                    updateImage(syncContainer.getMode());
                                    setMeasurementMode(syncContainer.getMode());
                                    }
                            }
                            // Area and Volume pop modes accept only modes 2, 3 and 10. Anything
                            // else raises the mismatch alert.
                            if (popMode == MeasureMode.Area.getValue()){
                                if (syncContainer.getMode() != 2 && syncContainer.getMode() != 3 && syncContainer.getMode() != 10) {
                                    measurementMismatchDialog();
                                } else {
                                    if(measurementMismatchAlertDialog!=null && measurementMismatchAlertDialog.isShowing()){
                                        measurementMismatchAlertDialog.dismiss();
                                    }
                                updateImage(syncContainer.getMode());
                                setMeasurementMode(syncContainer.getMode());
                                }
                            }
                            if (popMode == MeasureMode.Volume.getValue()){
                                if (syncContainer.getMode() != 2 && syncContainer.getMode() != 3 && syncContainer.getMode() != 10) {
                                    measurementMismatchDialog();
                                } else {
                                    if(measurementMismatchAlertDialog!=null && measurementMismatchAlertDialog.isShowing()){
                                        measurementMismatchAlertDialog.dismiss();
                                    }
                                updateImage(syncContainer.getMode());
                                setMeasurementMode(syncContainer.getMode());
                                }
                            }
                            // Angle pop mode ignores mode 9, asks the user to turn the device on
                            // mode 22, and closes an open alert on 4 or 62. Other modes raise the
                            // alert. This branch never changes the shown mode.
                            if (popMode == MeasureMode.Angle.getValue()){
                                if (syncContainer.getMode() != 9) {
                                    if (syncContainer.getMode() == 22) {
                                        Toast.makeText(getActivity(), R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if(syncContainer.getMode() == 62||syncContainer.getMode() == 4){
                                            if(measurementMismatchAlertDialog!=null && measurementMismatchAlertDialog.isShowing()){
                                                measurementMismatchAlertDialog.dismiss();
                                            }
                                        }else{
                                            measurementMismatchDialog();
                                        }
                                    }
                                }
                            }


                            /**
                             *  Laser condition
                             */
                            laser = syncContainer.getLaserOn();
                            // The container reports the laser as 1 for on. Any other value is
                            // treated as off.
                            if (laser == 1) {
                                setLaserOn(true);
                            } else {
                                setLaserOn(false);
                            }

                            // Skipped while the mismatch alert shows, so a container that just
                            // raised the alert above never has its values displayed.
                            if(measurementMismatchAlertDialog==null||(measurementMismatchAlertDialog!=null && !measurementMismatchAlertDialog.isShowing())) {
                                // handle remaining value
                                updateMeasurementValues(syncContainer);
                            }
                        } else {
                            // message without a result was received
                            Log.d("RemoteMeasurementFragment", "Ignore EDCMessage without result: " + syncContainer.toString());

                            // update laser state
                            laser = syncContainer.getLaserOn();
                            // Applies the same laser mapping for messages that carry no result.
                            if (laser == 1) {
                                setLaserOn(true);
                            } else {
                                setLaserOn(false);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Set again because a resume can follow a pause without a new onCreate.
        isRemoteMeasurementFragment = true;
        super.onResume();
        // Performs a close that the one-second task deferred while the screen was not resumed.
        if (dismissOnResume) {
            dismiss();
        }
        refreshPopupButtons();
        // Registered on every resume and removed in onPause, so broadcasts reach the dialog only
        // while it is in the foreground.
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverConnection, new IntentFilter("DEVICE_CONNECTED"));
        DeviceUtils.registerAppReceiver(getActivity(), mReceiverConnection, new IntentFilter("DEVICE_DISCONNECTED"));
        DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter("SYNC_CONTAINER_RECEIVED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are unregistered here, matching the registrations made in onResume.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mReceiverConnection);
    }

    @Override
    protected void refreshPopupButtons() {
        // Tracks the connection on each call. Example: connected in Angle pop mode gives an
        // enabled laser button and both dropdowns disabled at alpha 0.4. Disconnected, all three
        // are disabled and the dropdowns dim.
        IBTDeviceManager manager = MeasuringMasterApp.getBTDeviceManager(getActivity());
        if (manager != null) {
            btnLaserOn.setEnabled(manager.isConnected());
            icon_measure_dropdown.setEnabled(manager.isConnected() && popMode!=MeasureMode.Angle.getValue());
            icon_reference_dropdown.setEnabled(manager.isConnected() && popMode!=MeasureMode.Angle.getValue());
            icon_measure_dropdown.setAlpha(manager.isConnected()&& popMode!=MeasureMode.Angle.getValue() ? 1 : 0.4f);
            icon_reference_dropdown.setAlpha(!manager.isConnected() || popMode==MeasureMode.Angle.getValue() ? 0.4f: 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are loaded before anything formats a value. The layout inflated below is the
        // list layout on tablets and the remote layout on phones.
        appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();

        // set layout
        remote_measurement_view = inflater.inflate(DeviceUtils.isTablet(getActivity()) ? R.layout.fragment_measurement_list
                : R.layout.fragment_remote_measurement, container, false);

        // Keeps the keyboard hidden, since the only edit field here, the mode name, is disabled.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnLaserOn = (Button) remote_measurement_view.findViewById(R.id.btn_switch_laser);
        btnLaserOn.setOnClickListener(this);
        icon_measure_dropdown = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure_dropdown);
        icon_reference_dropdown = (ImageView) remote_measurement_view.findViewById(R.id.icon_reference_dropdown);
        icon_measure = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure);
        icon_reference = (ImageView) remote_measurement_view.findViewById(R.id.icon_reference);
        // A transparent window background lets the inflated layout supply the dialog's visual
        // frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Tablets get an untitled, centred dialog with a title text and a Cancel button, and the
        // Save button is hidden. Phones close through the close icon. Both go to dismiss in
        // onClick.
        if (DeviceUtils.isTablet(getActivity())) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setGravity(Gravity.CENTER);
            TextView dialog_title_text = (TextView) remote_measurement_view.findViewById(R.id.dialog_title_text);
            dialog_title_text.setText(getString(R.string.title_remote_mesaure));

            Button btnCancel = (Button) remote_measurement_view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this);

            Button btnOk = (Button) remote_measurement_view.findViewById(R.id.btn_save);
            btnOk.setVisibility(View.GONE);
        } else {
            ImageView icon_close = (ImageView) remote_measurement_view.findViewById(R.id.icon_close);
            icon_close.setOnClickListener(this);
        }

        icon_measure_dropdown.setOnClickListener(this);
        icon_reference_dropdown.setOnClickListener(this);



        // Disabled, because the field only shows the name of the current mode.
        editTextMeasurementName=(EditText) remote_measurement_view.findViewById(R.id.edit_text_measurement_distance);
        editTextMeasurementName.setEnabled(false);
        layout_distance = (RelativeLayout) remote_measurement_view.findViewById(R.id.layout_distance);
        layout_area = (RelativeLayout) remote_measurement_view.findViewById(R.id.layout_area);
        rl_text_result = (RelativeLayout) remote_measurement_view.findViewById(R.id.rl_text_result);
        txtResult1 = (EditText) remote_measurement_view.findViewById(R.id.edit_measuremnt1);
        txtResult2 = (EditText) remote_measurement_view.findViewById(R.id.edit_measuremnt2);
        txtResult3 = (EditText) remote_measurement_view.findViewById(R.id.edit_measuremnt3);
        txtFinalResult=(TextView)remote_measurement_view.findViewById(R.id.text_result);
        txtResult = (TextView) remote_measurement_view.findViewById(R.id.distance_measurement_result);

        // call the function to initialize pop views
        initializePopViews(true);
        // apply the current modes of the connected device
        IBTDeviceManager manager = MeasuringMasterApp.getBTDeviceManager(getActivity());
        // The controller's current state seeds the dialog. For GLM50 the reference pin is hidden,
        // and for GLM50 and GLM100 the trapezoid option is hidden.
        if (manager != null) {
            GLMDeviceController glmController = manager.getGLMDeviceController();
            if (glmController != null) {

                if(BluetoothUtils.validateGLM50Name(glmController.getBTDevice())){
                    img_refmode_pin.setVisibility(View.GONE);
                }
                if(BluetoothUtils.validateGLM50Name(glmController.getBTDevice())||BluetoothUtils.validateGLM100Name(glmController.getBTDevice())){ // remove trapezoid icon for GLM50 and GLM100
                    img_trapezoid.setVisibility(View.INVISIBLE);
                }

                int deviceMode=glmController.getLastMeasurementMode();
                int referenceMode=glmController.getReferenceLevel();
                int angleReference= glmController.getAngleReference();
                setReferenceLevel(referenceMode);
                setAngleReferenceLevel(angleReference);
                // Line pop mode keeps a device mode of 1, 6, 7, 8 or 9 and otherwise falls back to
                // 6. Example: device mode 2 opens with mode 6 and the min-max icon.
                if(popMode==MeasureMode.Line.getValue()){
                    if(deviceMode==1||deviceMode==6||deviceMode==7||deviceMode==8||deviceMode==9){
                        updateImage(deviceMode);
                        setMeasurementMode(deviceMode);
                    }else{
                        updateImage(6);
                        setMeasurementMode(6);
                    }
                }
                else if(popMode==MeasureMode.Volume.getValue()){
                    // Volume pop mode always starts in mode 3, whatever the device reports.
                    updateImage(3);
                    setMeasurementMode(3);
                    setImageMeasureMode(popMode,R.drawable.ic_volume, true);
                }
                else if(popMode==MeasureMode.Area.getValue()){
                    // Area pop mode keeps device mode 2 or 10. Otherwise only the area icon and
                    // layout are set, and the measurement mode stays as it was.
                    if(deviceMode==2||deviceMode==10){
                        updateImage(deviceMode);
                        setMeasurementMode(deviceMode);
                    }else{
                        setImageMeasureMode(popMode,R.drawable.ic_area, true);
                    }
                }
                else if(popMode==MeasureMode.Angle.getValue()){
                    // for angle
                    setImageMeasureMode(popMode, R.drawable.ic_angle, true);
                    // Angle mode has no choices, so both dropdowns are disabled and dimmed.
                    icon_measure_dropdown.setEnabled(false);
                    icon_measure_dropdown.setAlpha(0.4f);

                    icon_reference_dropdown.setEnabled(false);
                    icon_reference_dropdown.setAlpha(0.4f);
                }
                else {
                    // Any other pop mode value is used directly as a mode code.
                    updateImage(popMode);
                    setMeasurementMode(popMode);
                }
            }
        }
        return remote_measurement_view;
    }

    @Override
    protected void initializePopViews(boolean isICon) {
        // The parent runs first so that glmMeasuremntsView and the option images are bound before
        // this method hides the options that do not fit popMode. isICon also sets the main mode
        // icon.
        super.initializePopViews(isICon);


        lyt_distance_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_distance_measure_lyt);
        lyt_angle_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_area_vol_lyt);
        lyt_reference_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_reference_point_lyt);
        ll_measure_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.ll_measuremode);
        LinearLayout distanceParent = (LinearLayout) glmMeasuremntsView.findViewById(R.id.ll_mode_distance);
        LinearLayout areaParent = (LinearLayout) glmMeasuremntsView.findViewById(R.id.ll_mode_area_volume_angle);


        // hide images according to the type
        if (popMode != MeasureMode.None.getValue()) {
            // Line pop mode hides the area, volume, wall-area and angle options along with their
            // containers.
            if (popMode == MeasureMode.Line.getValue()) {
                if (isICon) {
                    icon_measure.setImageResource(R.drawable.ic_distance1);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_area.setVisibility(View.INVISIBLE); // reset visibility for common views durng init of views
                img_volume.setVisibility(View.INVISIBLE);
                img_wall_area.setVisibility(View.INVISIBLE);
                img_angle.setVisibility(View.INVISIBLE);
                lyt_angle_mode.setVisibility(View.GONE);
                distanceParent.setVisibility(View.GONE);
            } else if (popMode == MeasureMode.Angle.getValue()) {
                // Angle pop mode disables the dropdowns and hides every distance and area option.
                if (isICon) {
                    icon_measure_dropdown.setEnabled(false);
                    icon_measure_dropdown.setAlpha(0.4f);

                    icon_reference_dropdown.setEnabled(false);
                    icon_reference_dropdown.setAlpha(0.4f);
                    icon_measure.setImageResource(R.drawable.ic_angle);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setVisibility(View.INVISIBLE); // reset visibility for common views durng init of views
                img_indir_lenght.setVisibility(View.INVISIBLE);
                img_indir_height.setVisibility(View.INVISIBLE);

                img_double_indriect.setVisibility(View.INVISIBLE);
                img_min_max.setVisibility(View.INVISIBLE);
                img_trapezoid.setVisibility(View.INVISIBLE);

                img_wall_area.setVisibility(View.INVISIBLE);
                img_area.setVisibility(View.INVISIBLE);
                img_volume.setVisibility(View.INVISIBLE);

            } else if (popMode == MeasureMode.Area.getValue()) {
                // Area pop mode hides the distance options, the angle option and all three option
                // containers.
                if (isICon) {
                    icon_measure.setImageResource(R.drawable.ic_area);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setVisibility(View.INVISIBLE); // reset visibility for common views durng init of views
                img_indir_lenght.setVisibility(View.INVISIBLE);
                img_indir_height.setVisibility(View.INVISIBLE);

                img_double_indriect.setVisibility(View.INVISIBLE);
                img_min_max.setVisibility(View.INVISIBLE);
                img_trapezoid.setVisibility(View.INVISIBLE);

                img_angle.setVisibility(View.INVISIBLE);
                lyt_distance_mode.setVisibility(View.GONE);
                distanceParent.setVisibility(View.GONE);
                areaParent.setVisibility(View.GONE);

            } else if (popMode == MeasureMode.Volume.getValue()) {
                // Volume pop mode hides the distance options and the angle option. It shows the
                // area icon as its main icon.
                if (isICon) {
                    icon_measure.setImageResource(R.drawable.ic_area);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setVisibility(View.INVISIBLE); // reset visibility for common views durng init of views
                img_indir_lenght.setVisibility(View.INVISIBLE);
                img_indir_height.setVisibility(View.INVISIBLE);

                img_double_indriect.setVisibility(View.INVISIBLE);
                img_min_max.setVisibility(View.INVISIBLE);
                img_trapezoid.setVisibility(View.INVISIBLE);

                img_angle.setVisibility(View.INVISIBLE);
                lyt_distance_mode.setVisibility(View.GONE);
                areaParent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Phones fill the screen. Tablets span the width, wrap their content's height and are
        // centred.
        if (!DeviceUtils.isTablet(getActivity())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
        } else {
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
    }

    /**
     * OnClick events handling of the the screen
     */
    @Override
    public void onClick(View v) {

        // The parent handles its own controls first. Save, Cancel and the close icon then close
        // the dialog, and other ids fall through.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_save:
            case R.id.btn_cancel:
            case R.id.icon_close:
                dismiss();
                break;

        }
    }

    @Override
    protected void setImageMeasureMode(int mode, int resId, boolean isTag) {
        // Each icon change also switches the visible result layout, so icon and fields cannot get
        // out of step.
        super.setImageMeasureMode(mode, resId, isTag);
        updateLayoutFields(resId);
    }

    /**
     * Only the distance1 and angle icons select the single-result layout. Every other known icon
     * selects the three-field layout, with the third field shown for distance4, wall area, volume
     * and trapezoid. An unknown resource leaves all views unchanged.
     */
    private void updateLayoutFields(int resId) {

        if (resId == R.drawable.ic_distance1) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            txtResult3.setVisibility(View.GONE);
            layout_area.setVisibility(View.GONE);
            layout_distance.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_distance2) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            layout_distance.setVisibility(View.GONE);
            txtResult3.setVisibility(View.GONE);
            layout_area.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_distance3) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            layout_distance.setVisibility(View.GONE);
            layout_area.setVisibility(View.VISIBLE);
            txtResult3.setVisibility(View.GONE);

        } else if (resId == R.drawable.ic_distance4) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            layout_area.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(View.GONE);
            txtResult3.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_minmax) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            layout_distance.setVisibility(View.GONE);
            layout_area.setVisibility(View.VISIBLE);
            txtResult3.setVisibility(View.GONE);
        } else if (resId == R.drawable.ic_wallarea) {
            editTextMeasurementName.setText(R.string.area);
            layout_area.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(View.GONE);
            txtResult3.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_area) {
            editTextMeasurementName.setText(R.string.area);
            layout_distance.setVisibility(View.GONE);
            txtResult3.setVisibility(View.GONE);
            layout_area.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_volume) {
            editTextMeasurementName.setText(R.string.container);
            layout_area.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(View.GONE);
            txtResult3.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_angle) {
            editTextMeasurementName.setText(R.string.angle);
            txtResult3.setVisibility(View.GONE);
            layout_area.setVisibility(View.GONE);
            layout_distance.setVisibility(View.VISIBLE);
        } else if (resId == R.drawable.ic_trapezoid) {
            editTextMeasurementName.setText(R.string.measurement_pdf);
            txtResult3.setVisibility(View.VISIBLE);
            layout_area.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(View.GONE);
        }
    }


    /**
     * alert dialog when measurement type is mismatch
     */
    private void measurementMismatchDialog(){

        // A new alert is built only when none is showing. It cannot be cancelled, so the user must
        // choose one of its two buttons.
        if( measurementMismatchAlertDialog==null || (measurementMismatchAlertDialog!=null && !measurementMismatchAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.measurement_mode_mismatch));
            builder.setCancelable(false);
            // OK writes measurementType back as the controller's last mode and raises isMode and
            // isSendCommand around sendCommand(1). isMode is then lowered again, while
            // isSendCommand stays set so that replies are processed.
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IBTDeviceManager mgr = MeasuringMasterApp.getBTDeviceManager(getActivity());
                            if (mgr != null) {
                                GLMDeviceController glmController = mgr.getGLMDeviceController();
                                if (glmController != null) {
                                    glmController.setLastMeasurementMode(measurementType);
                                    isMode = true;
                                    isSendCommand= true;
                                    sendCommand(1);
                                    isMode = false;
                                }
                            }
                        }
                    });

            // Cancel closes the alert and then the whole remote dialog.
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            dialog.cancel();
                            dismiss();
                        }
                    });

            measurementMismatchAlertDialog = builder.create();
            measurementMismatchAlertDialog.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the fragment leaves its activity, orientation goes back to following the sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


}
