package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * The application activity for adding and connection the Bluetooth devices.
 *
 */
public class BluetoothConnectionActivity extends AbstractBaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Check storage permission.
		if (!DeviceUtils.checkStoragePermission(this)) {
			// Without storage permission the activity is restarted and none of the views below are
			// set up.
			restartActivity(BluetoothConnectionActivity.this);
		} else {
			//set the layout for bluetooth connection 
			setContentView(R.layout.activity_bluetooth_connection);

			deviceListLayout = (ViewGroup) findViewById(R.id.device_list);
			btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(this);
			ll_no_bluetooth = (LinearLayout) findViewById(R.id.ll_bluetooth_not_active);
			ll_device = (LinearLayout) findViewById(R.id.ll_device);

			progressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
			progressBarSmall = (ProgressBar) findViewById(R.id.circularProgressbarSmall);
			img_connection = (ImageView) findViewById(R.id.img_connection);

			txt_searching_device = (TextView) findViewById(R.id.searching_text);
			txt_no_bosch_device_found = (TextView) findViewById(R.id.no_bosch_devices_found);
			open_location_services_layout = (LinearLayout) findViewById(R.id.open_location_services_layout);

			connectedLayout = (LinearLayout) findViewById(R.id.connected_layout);
			connectedDeviceLayout = (LinearLayout) findViewById(R.id.connected_device_list);
			
			img_device = (ImageView) findViewById(R.id.img_device);
			txt_no_bluetooth = (TextView) findViewById(R.id.txt_no_bluetooth);
			openLocationServicesButton = (Button) findViewById(R.id.open_location_services_button);

			openLocationServicesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Let user open the Android system location service dialog.
					Intent locationServicesIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(locationServicesIntent);
				}
			});

			// flag is set because when we rotate the screen onDestroy and onCreate called,
			mIsBtPopupOpen = true;

			// A device is already connected (connection state 2).
			if (btDeviceMgr.getConnectionState() == 2) { 
				img_device.setImageResource(R.drawable.ic_bt_bosch_device);
				txt_searching_device.setVisibility(View.GONE);
				txt_no_bosch_device_found.setVisibility(View.GONE);
				open_location_services_layout.setVisibility(View.GONE);
				deviceListLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				progressBarSmall.setVisibility(View.VISIBLE);
				img_connection.setVisibility(View.VISIBLE);
			} else {
				// Show searching layout.
				txt_searching_device.setVisibility(View.VISIBLE);
				txt_no_bosch_device_found.setVisibility(View.GONE);
				open_location_services_layout.setVisibility(View.GONE);
				deviceListLayout.setVisibility(View.GONE);
			}

			// Action bar mode 5 is the one used for this Bluetooth screen.
			setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
			setActionBarMode(5);

			// Initialize the application settings.
			appSettings = MeasuringMasterApp.getSettingsManager(this).getAppSettings();

			// Initialize the Bluetooth device manager.
			btDeviceMgr = MeasuringMasterApp.getBTDeviceManager(this);

			// if Bluetooth is enabled only then start searching device list.
			try {
				// enableBluetooth returns false when it has to ask the user. The answer then comes
				// back through onActivityResult with request code 3.
				if (btDeviceMgr.enableBluetooth(this)) {
					onBluetoothEnabled();
				}
			} catch (BluetoothNotSupportedException excp) {
				Log.e("AbstractBaseActivity", "BluetoothNotSupportedException ", excp);
				Toast.makeText(this, excp.getMessage(), Toast.LENGTH_SHORT).show();
			}

			// These run even when Bluetooth could not be enabled.
			startThreadForTimer();
			displayConnectedDevice();

			// set typeface by custom font defined in asset/fonts.
			mFont_boschsans_medium = Typeface.createFromAsset(getAssets(), "fonts/boschsans_medium.ttf");
			txt_searching_device.setTypeface(mFont_boschsans_medium);
			txt_no_bosch_device_found.setTypeface(mFont_boschsans_medium);
			txt_no_bluetooth.setTypeface(mFont_boschsans_medium);
		}		
	}

	/**
	 * This methods handles ActionBar click item.
	 * 
	 * @param view
	 */
	@Override
	public void onActionBarItemClick(final View view) {
		// check for close button pressed.
		if (view.getId() == R.id.icon_nav_close) {
			closeSoftKeyboard();
			finish();
		}
	}

	/**
	 * This method is invoked after returning user from enabling bluetooth from settings.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 3:
			// when the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) { // Bluetooth is now enabled, so search for the devices.

				onBluetoothEnabled();
				ll_no_bluetooth.setVisibility(View.GONE);
				ll_device.setVisibility(View.VISIBLE);
			} else {
				// User did not enable Bluetooth or an error occured.

				finish();
				ll_no_bluetooth.setVisibility(View.VISIBLE);
				ll_device.setVisibility(View.GONE);

			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * This method pause the Bluetooth search of devices.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// btDeviceMgr stays null when onCreate took the permission restart path.
		if (btDeviceMgr != null) {
			// Cancel discovery because it's costly and we're about to stop the connection.
			btDeviceMgr.cancelDiscovery();
			// Resume auto connect.
			resumeAutoConnect();
		}
	}

	@Override
	public void syncFinished() {
	}

	/**
	 * This method is invoked on exiting from the Bluetooth screen.
	 */
	@Override
	protected void onDestroy() {
		// Cleared here and set again in onCreate and onResume, so a rotation sets it back to true.
		mIsBtPopupOpen = false;
		super.onDestroy();
	}

	/**
	 * This method is after reopening the view.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Discovery is stopped in onPause and started again here. Auto connect is paused while
		// this screen is shown and resumed on pause.
		mIsBtPopupOpen = true;
		if (btDeviceMgr != null) {

			if (btDeviceMgr.isBluetoothEnabled()) {
				onBluetoothEnabled();
			}
			btDeviceMgr.addOnBTDeviceListener(this);
			// Stop auto connect on Bluetooth connection screen.
			btDeviceMgr.stopAutoConnect();

		}
		// Display connected device info.
		displayConnectedDevice();
		updateViewStates();
	}
}
