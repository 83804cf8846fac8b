package com.bosch.measuringmaster.measurement;

import com.bosch.measuringmaster.enums.SubMeasurementItemType;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;

import org.json.JSONObject;

import java.util.List;

/**
 * Keeps the measurements received from the laser meters, stores them in the data folder and tells
 * registered listeners when they change.
 */
public interface IMeasurementManager {

    /**
     * @return a new list with all measurements, oldest first; changing the list does not change
     *         the stored measurements
     */
    List<DistanceMeasurement> getMeasurements();

    /**
     * @return a new list with all measurements, newest first
     */
    List<DistanceMeasurement> getGlobalMeasurementsList();

    /**
     * Deletes the measurement at the position of the given list.
     */
    void deleteMeasurement(List<DistanceMeasurement> measurements, int position);

    /**
     * Renames the measurement at the position of the given list: its result (NONE) or one of its
     * components.
     */
    void editMeasurementName(List<DistanceMeasurement> measurements, SubMeasurementItemType itemType, int position,
            int subPosition, String newName);

    /**
     * Notes that an object of a project uses the measurement.
     */
    void addObjectReference(String projectId, String objectId, DistanceMeasurement measurement);

    /**
     * Drops the references of an object to measurements.
     *
     * @param deleteUnreferenced true also deletes the measurements no object uses any more
     */
    void deleteObjectReference(String projectId, String objectId, boolean deleteUnreferenced);

    /**
     * Replaces all measurements with those of a JSON object {"measurements": [...]}.
     */
    void fromJSON(JSONObject jsonObject);

    /**
     * Writes the current measurements to the data folder.
     */
    void saveMeasurements();

    /**
     * The listener is called on later changes until it is unregistered.
     */
    void registerChangedNotification(OnMeasurementsChangedListener listener);

    /**
     * Unregistering a listener that is not registered does nothing.
     */
    void unregisterChangedNotification(OnMeasurementsChangedListener listener);
}
