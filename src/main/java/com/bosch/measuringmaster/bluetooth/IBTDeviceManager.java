/*
 * Contract for the Bluetooth side of the app: registering with a context, discovering, pairing and
 * connecting to measuring tools, querying connection state, and notifying registered listeners of
 * connection changes, device lists, measurements, pictures and sync progress.
 */
package com.bosch.measuringmaster.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bosch.measuringmaster.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IBTDeviceManager {

	/**
	 * Listener callbacks for device events; didReceiveGLMMeasurement carries moreDataExpected so a
	 * receiver can tell whether more measurements are still to come, and syncStarted and
	 * syncFinished bracket a sync.
	 */
	interface OnBTDeviceListener {

		void onDeviceDisconnected();

		void onDeviceConnected(MTBluetoothDevice btDevice);

		void onDeviceListChanged(ArrayList<MTBluetoothDevice> devices);

		void onMeasurementResult(DistanceMeasurement measurement);

        void onGISPictureProgress(int progress);

		void didReceiveGLMMeasurement(DistanceMeasurement measurement, boolean moreDataExpected);

		void didReceiveGISPicture(ThermoMeasurement measurement, byte[] pictureData);

		void didReceiveGISMeasurement(ThermoMeasurement measurement);

		void syncStarted();

		void syncFinished();

		void connectivityStatusChanged(int connectionStatus);

	}

	void register(Context ctx);

	void unregister();

	boolean pairDevice(BluetoothDevice btDevice);

	void addOnBTDeviceListener(OnBTDeviceListener deviceListener);

	void removeOnBTDeviceListener(OnBTDeviceListener deviceListener);

	ArrayList<MTBluetoothDevice> getDeviceList();

	String getConnectedDeviceName();

	String getConnectedDeviceAddress();

	MTBluetoothDevice getConnectedMTBluetoothDevice();

	String getStatusText();

	/**
	 * These methods declare BluetoothNotSupportedException, so callers must handle a device
	 * without Bluetooth; isBluetoothSupported lets them check first.
	 */
	Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException;

	boolean enableBluetooth(Activity activity) throws BluetoothNotSupportedException;

	boolean startDiscovery() throws BluetoothNotSupportedException;

	void cancelDiscovery();

	boolean connect(MTBluetoothDevice connectToDevice) throws BluetoothNotSupportedException;

	boolean startAutoConnect(String deviceName, String deviceAddress) throws BluetoothNotSupportedException;

	void stopAutoConnect();

	void disconnect();

	boolean isBluetoothSupported();

	boolean isBluetoothEnabled();

	void clearDeviceList();

	boolean isConnected();

	int getConnectionState();

	GLMDeviceController getGLMDeviceController();

	/**
	 * CopyOnWriteArrayList lets listeners be added or removed while the list is being iterated to
	 * deliver an event, without ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners();

}
