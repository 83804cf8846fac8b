/*
 * Sends trigger and mode commands to the connected Bluetooth measuring device, and turns mode
 * numbers, reference numbers and values into icons and text for the remote measurement screen.
 * sendCommand chooses the message type from the device: EDC-validated devices get a trigger-button
 * message or an EDC output message, and all other devices get a sync output message.
 * getFormattedValue takes its unit and decimal settings from AppSettings.
 * openRemoteMeasurementDialog shows the fragment that drives these calls.
 */
package com.bosch.measuringmaster.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothUtils;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.fragment.RemoteMeasurementFragment;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;

/**
 * Class with in app remote control and measurement release commands
 * 
 */
public class RemoteControlCommandsUtils {

	/**
	 * Sends the command according to the connected device.
	 * 
	 * @param activity
	 *            Current activity
	 * @param releaseTrigger
	 *            {@code Integer} denoting release trigger:EDC/laser.
	 * @param syncMode
	 *            {@code Boolean} denoting sync/class 2 mode selector.
	 * @param class2Remote
	 *            {@code Boolean} denoting class2/remote mode selector.
	 * @param measureMode
	 *            {@link Integer} denoting Class 2 measurement mode selector.
	 * @param referenceLevel
	 *            {@link Integer} denoting Class 2 height selector.
	 * @param syncAngleReference
	 *            {@link Integer} denoting Sync angle measurement mode selector.
	 */
	public static void sendCommand(Activity activity, int releaseTrigger, boolean syncMode,
			boolean class2Remote, int measureMode, int referenceLevel,int syncAngleReference) {

		// If the device manager, the controller or its Bluetooth device is missing, the method
		// returns without sending anything.
		IBTDeviceManager deviceManager = MeasuringMasterApp
				.getBTDeviceManager(activity);
		if (deviceManager != null) {
			GLMDeviceController controller = deviceManager
					.getGLMDeviceController();
			if (controller != null && controller.getBTDevice() != null) {
				// Devices that pass validateEDCDevice get EDC messages here. Every other device
				// gets the sync output message further down.
				if ((BluetoothUtils.validateEDCDevice(controller.getBTDevice()))) {
					// A releaseTrigger of 0 only presses remote button 0 and changes no mode. Any
					// other value sends a full EDC output message.
					if (releaseTrigger == 0) {
						EDCDoRemoteTriggerButtonMessage readRemoteTrigger = new EDCDoRemoteTriggerButtonMessage();
						readRemoteTrigger
								.setButtonNumber(0);
						controller.sendCommand(readRemoteTrigger);
					} else {
						EDCOutputMessage outputMessage = new EDCOutputMessage();
						// Set mode
						if (syncMode) {
							// syncMode takes priority over class2Remote. The sync measure mode is
							// converted to its EDC mode number before it is sent as control data.
							outputMessage
									.setDevMode(60);
							outputMessage
									.setRemoteCtrlData(EDCInputMessage
											.turnSyncModeToEDCMode(measureMode));
						} else {
							// In class 2 remote mode the reference level is the control data. With
							// neither flag set, both the device mode and the control data are 0.
							if (class2Remote) {
								outputMessage
										.setDevMode(62);
								outputMessage.setRemoteCtrlData(referenceLevel);
							} else {
								outputMessage
										.setDevMode(0);
								outputMessage.setRemoteCtrlData(0);
							}
						}
						// Keypad bypass 0 and sync control 1 are set on every EDC output message,
						// whichever mode branch ran.
						outputMessage
								.setKeypadBypass(0);
						outputMessage
								.setSyncControl(1);
						controller.sendCommand(outputMessage);
					}
				} else {
					// For sync devices releaseTrigger goes through unchanged as the switch mode,
					// and measureMode chooses which reference field is filled.
					SyncOutputMessage syncOutputMessage = new SyncOutputMessage();
					syncOutputMessage.setMode(measureMode);
					// Mode 4 is the angle measurement
					if(measureMode== 4)
					syncOutputMessage.setAngleReference(syncAngleReference);
					else
						syncOutputMessage.setDistReference(referenceLevel);
					syncOutputMessage
							.setSyncControl(1);
					syncOutputMessage
							.setSwitchMode(releaseTrigger);
					controller.sendCommand(syncOutputMessage);

				}
			}
		}
	}

	/**
	 * Set the image view as per the reference level
	 * 
	 * @param referenceLevel
	 *            Reference/height value
	 * @param levelImage
	 *            Image view
	 */
	public static void setReferenceLevel(int referenceLevel, ImageView levelImage) {
		// Values outside 0 to 3 keep the middle icon, the same one as level 1. The 15 px left and
		// top padding is applied on every call.
		int refImage = R.drawable.ic_measuremode_middle;
		switch (referenceLevel) {
		case 3:
			refImage = R.drawable.ic_measuremode_distance;
			break;
		case 2:
			refImage = R.drawable.ic_measuremode_below;
			break;
		case 1:
			refImage = R.drawable.ic_measuremode_middle;
			break;
		case 0:
			refImage = R.drawable.ic_measuremode_above;
			break;
		}
		levelImage.setImageResource(refImage);
		levelImage.setPadding(15, 15, 0, 0);

	}

	/**
	 * Set the image view as per the measurement mode
	 * 
	 * @param measureMode
	 *            Measurement mode
	 * @param measureImage
	 *            Image view
	 * @param laserStart
	 *            Measurement start/trigger action
	 */
	public static void setMeasurementMode(int measureMode,
			ImageView measureImage, Button laserStart) {
		// Modes without a case keep the first distance icon. Only modes 4 and 22 relabel
		// laserStart, and no case sets the text back, so an earlier relabel stays.
		int measImage = R.drawable.ic_distance1;
		switch (measureMode) {
		case 0:
		case 1:
			measImage = R.drawable.ic_distance1;
			break;
		case 8:
			measImage = R.drawable.ic_distance2;
			break;
		case 7:
			measImage = R.drawable.ic_distance3;
			break;
		case 9:
			measImage = R.drawable.ic_distance4;
			break;
		case 2:
			measImage = R.drawable.ic_area;
			break;
		case 3:
			measImage = R.drawable.ic_volume;
			break;
		case 4:
			measImage = R.drawable.ic_angle;
			laserStart.setText(R.string.measure);
			break;
		case 10:
			measImage = R.drawable.ic_wallarea;
			break;
		case 14:
			measImage = R.drawable.ic_trapezoid;
			break;
		case 6:
			measImage = R.drawable.ic_minmax;
			break;
		case 22:
			measImage = R.drawable.ic_angle;
			laserStart.setText(R.string.measure);
			break;
		}
		measureImage.setImageResource(measImage);
		measureImage.setPadding(15, 15, 0, 0);

	}

	/**
	 * Get formatted measurement value with user settings.
	 * @param mode
	 * @param value
	 * @param isMultiple
	 * @param appSettings
	 * @param context
	 * @return String formatted value
	 */
	public static String getFormattedValue(int mode, float value,
			boolean isMultiple, AppSettings appSettings, Context context) {

		// The default result is the linear format of value × 1000, for example 2.5 gives 2500.
		// Cases 2, 10 and 3 replace it only when isMultiple is true, and case 4 always replaces
		// it.
		String formatValue = appSettings.getFormattedUnitValue(
				(double) (value * 1000), true, true);

		// Modes 2 and 10 are formatted as area and mode 3 as volume. With isMultiple set, the
		// value is scaled by 1000² or 1000³ and gets a superscript ² or ³, unless the unit is the
		// Taiwanese foot.
		switch (mode) {
		case 2:
		case 10:
			if (appSettings
					.getUnit()
					.getShortName(null)
					.equals(context.getString(R.string.unit_taiwanese_foot))) {
				// For the Taiwanese foot, the area text is built the same way, but its unit name
				// is replaced by 坪 and no ² is appended.
				if (isMultiple) {
					formatValue = appSettings.getFormattedUnitAreaVolume(
							(value * 1000 * 1000), true, true,
							mode,
							appSettings.getUnit(),appSettings.getDecimalPlaces());
					formatValue = formatValue.replace(
							context.getString(R.string.unit_taiwanese_foot), "坪");
				} else {
					formatValue = formatValue
							.replace(
									context.getString(R.string.unit_taiwanese_foot),
									context.getString(R.string.unit_taiwanese_foot));
				}
			} else {
				if (isMultiple) {
					formatValue = appSettings.getFormattedUnitAreaVolume(
							(value * 1000 * 1000), true, true,
							mode,
							appSettings.getUnit(),appSettings.getDecimalPlaces())
							+ "²";
				}
			}
			break;
		case 3:
			if (appSettings
					.getUnit()
					.getShortName(null)
					.equals(context.getString(R.string.unit_taiwanese_foot))) {
				// A Taiwanese-foot volume uses a separate formatter on the unscaled value,
				// followed by the metre unit string and ³.
				if (isMultiple) {
					formatValue = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(value,
							false, true, null)
							+ context.getString(R.string.unit_m)
							+ "³";
				}
			} else {
				if (isMultiple) {
					formatValue = appSettings.getFormattedUnitAreaVolume(
							(value * 1000 * 1000 * 1000), true, true,
							mode, appSettings
									.getUnit(),appSettings.getDecimalPlaces())
							+ "³";
				}
			}
			break;
		case 4:
			// Angles are always formatted in degrees, whatever the user's unit setting.
			formatValue = AppSettings.formatAngle(AngleUnit.Degree, value);
			break;
		}

		return formatValue;
	}

	/**
	 * Formats the unscaled value with the Taiwanese formatter and appends the metre unit string
	 * and ³.
	 */
	public static String getFormattedValue_Thaiwanese(
			float value, AppSettings appSettings,
			Context context) {
		String units_m3 = context.getResources().getString(R.string.unit_m);

		String formatValue = appSettings.getFormattedUnitThaiwanese(value,
				false, true, null) + units_m3 + "³";
		return formatValue;
	}

	/**
	 * Open the remote measurement dialog fragment
	 * 
	 * @param activity
	 *            current activity
	 * @param releaseMode
	 *            current measurement mode
	 */
	public static void openRemoteMeasurementDialog(Activity activity,
			int releaseMode) {
		FragmentTransaction unitFragmentTransaction = activity
				.getFragmentManager().beginTransaction();

		// Any fragment already tagged "dialog" is removed in the same transaction, so only one
		// such dialog is on screen.
		Fragment prev = activity.getFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			unitFragmentTransaction.remove(prev);
		}
		// Because the transaction is on the back stack, Back undoes it, which dismisses the new
		// dialog and restores the removed one.
		unitFragmentTransaction.addToBackStack(null);

		DialogFragment fragment = RemoteMeasurementFragment
				.newInstance(false, releaseMode);

		fragment.show(unitFragmentTransaction, "dialog");

		// On tablets the dialog is made non-cancelable after show, so touches outside it and Back
		// do not close it.
		if (DeviceUtils.isTablet(activity)) {
			fragment.setCancelable(false);
		}
	}

}
