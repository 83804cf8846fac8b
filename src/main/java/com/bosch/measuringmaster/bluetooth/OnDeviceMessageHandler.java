/*
 * Callbacks through which device messages reach the app: errors, download status and cancellation,
 * sync containers, settings received or updated, history sync progress, GLM measurements as they
 * are created and when a download starts or ends, and GIS picture segments, finished pictures and
 * measurements. onSyncHistoryProgress reports the item count, the current index and a progress
 * value together.
 */
package com.bosch.measuringmaster.bluetooth;

import com.bosch.measuringmaster.model.device.DeviceSettings;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

public interface OnDeviceMessageHandler {

	void onError(String text);

	void onDownloadStatusChanged(int status);

	void onDownloadCancelled(int status);

	void onSyncContainerReceived(MTSyncContainer mtSyncContainer);

	void onSettingsReceived(DeviceSettings deviceSettings);

	void onSettingsUpdated(SimpleMessage deviceSettings);

	void onSyncHistoryProgress(int itemCount, int currrentIndex, int progress);

	void onGLMMeasurementCreated(DistanceMeasurement distanceMeasurement, boolean finished);

	void onGLMMeasurementFinished();

	void onGLMDownloadStarted();

	void onGISPictureSegment(int segment);

	void onGISPictureReceived(ThermoMeasurement mMeasurement, byte[] byteData);

	void onGISMeasurementCreated(ThermoMeasurement mMeasurement);


}
