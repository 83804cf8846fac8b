/*
 * Relays device protocol events to every listener registered on the manager. Each forwarding
 * method asks the manager for its current listener collection, does nothing if that is null, and
 * calls the matching listener method on each entry in turn. Measurement, download start and
 * finish, and thermal image events are passed on this way. Callbacks with empty bodies drop their
 * events.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.OnDeviceMessageHandler;
import com.bosch.measuringmaster.model.device.DeviceSettings;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

public class OnDeviceMessageHandlerImpl implements OnDeviceMessageHandler {

    /**
     * Holds the source of listeners; it is queried again on every event, so listeners registered
     * after construction are still reached.
     */
    private IBTDeviceManager manager;

    public OnDeviceMessageHandlerImpl(IBTDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDownloadStatusChanged(int status) {

    }

    @Override
    public void onDownloadCancelled(int progress) {
        // Only a progress value of exactly 4 ends the sync for listeners; any other value is
        // ignored.
        if (progress == 4) {
            if (manager.getOnDeviceListeners() != null) {
                for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                    listener.syncFinished();
                }
            }
        }
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    public void onSyncContainerReceived(MTSyncContainer syncContainer) {

    }

    @Override
    public void onSettingsReceived(DeviceSettings settings) {

    }

    @Override
    public void onSettingsUpdated(SimpleMessage message) {

    }

    @Override
    public void onGLMMeasurementCreated(DistanceMeasurement measurement, boolean isHistory) {

        float result = measurement.getResultValue();
        int type = measurement.getResultType();
        // Types 1 and 2 count as valid whatever their value, type 4 only with a positive result,
        // and any other type never does; for example, type 4 with result 0.0 is invalid.
        boolean validMeasurement = (type == 1 || type == 2 || (type == 4 && result > 0));

        if (manager.getOnDeviceListeners() != null) {
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                // Invalid measurements skip onMeasurementResult but still reach
                // didReceiveGLMMeasurement below, so each listener sees every measurement once
                // there.
                if (validMeasurement) {
                    listener.onMeasurementResult(measurement);
                }
                listener.didReceiveGLMMeasurement(measurement, isHistory);
            }
        }
    }

    @Override
    public void onGLMMeasurementFinished() {
        // Along with a cancellation at progress 4, this is the other path that reports
        // syncFinished to listeners.
        if (manager.getOnDeviceListeners() != null) {
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                listener.syncFinished();
            }
        }
    }

    @Override
    public void onGLMDownloadStarted() {
        if (manager.getOnDeviceListeners() != null) {
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                listener.syncStarted();
            }
        }
    }


    @Override
    public void onSyncHistoryProgress(int overall, int progressOfHistory, int historyCount) {
    }


    @Override
    public void onGISMeasurementCreated(ThermoMeasurement measurement) {
        if (manager.getOnDeviceListeners() != null) {
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                listener.didReceiveGISMeasurement(measurement);
            }
        }
    }

    @Override
    public void onGISPictureReceived(ThermoMeasurement measurement, byte[] jpegData) {
        if (manager.getOnDeviceListeners() != null) {
            // The image bytes go to every listener as the same array object, with no copy made
            // here.
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                listener.didReceiveGISPicture(measurement, jpegData);
            }
        }
    }

    @Override
    public void onGISPictureSegment(int overall) {
        if (manager.getOnDeviceListeners() != null) {
            for (IBTDeviceManager.OnBTDeviceListener listener : manager.getOnDeviceListeners()) {
                listener.onGISPictureProgress(overall);
            }
        }
    }

}
