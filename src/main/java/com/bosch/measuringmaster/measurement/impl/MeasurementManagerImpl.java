/*
 * Keeps every distance measurement in one in-memory list, mirrors it to a JSON file after each
 * change and feeds it from the Bluetooth device manager. Each read or write of the list runs under
 * this object's monitor, and the file is rewritten in full on every save, so it always matches the
 * list as it was at that moment. Measurements arrive through didReceiveGLMMeasurement, get a
 * unique id in addMeasurement, are saved, then announced by a package-local broadcast and a
 * listener callback. Callers then edit them through positions in lists they got from
 * getMeasurements or getGlobalMeasurementsList, and changes are matched back to stored objects by
 * identity or id. Listener callbacks are posted to the main thread and merged, so several changes
 * in a row produce one call.
 */
package com.bosch.measuringmaster.measurement.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.bluetooth.impl.MTBluetoothDevice;
import com.bosch.measuringmaster.enums.SubMeasurementItemType;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.OnMeasurementsChangedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link IMeasurementManager} that listens to the Bluetooth device manager: every measurement a
 * laser meter delivers is stored. The measurements live in measurements.json in the data folder.
 * Listeners are told about changes on the main thread, after the call that made them.
 */
public class MeasurementManagerImpl implements IMeasurementManager, IBTDeviceManager.OnBTDeviceListener {

    private static final String TAG = "MeasurementManager";

    /**
     * The file sits in the data folder, holds a single object {"measurements": [...]} and is
     * rewritten as a whole by save.
     */
    private static final String MEASUREMENTS_FILE = "measurements.json";

    private final Context context;

    /**
     * The only copy of the stored measurements, in insertion order, so oldest first; guard every
     * access with this object's monitor.
     */
    private final List<DistanceMeasurement> measurements = new ArrayList<DistanceMeasurement>();

    /**
     * A copy-on-write list, so a listener can register or unregister from inside its own callback
     * without breaking the loop that calls them.
     */
    private final CopyOnWriteArrayList<OnMeasurementsChangedListener> listeners = new CopyOnWriteArrayList<OnMeasurementsChangedListener>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a notification is posted but has not run yet; it makes further notifyListeners
     * calls return without posting again.
     */
    private boolean notificationPending;

    /**
     * The manager is registered after construction, so the file is already loaded before any
     * Bluetooth measurement can arrive; with a null device manager it only serves stored data.
     */
    public static IMeasurementManager newInstance(Context context, IBTDeviceManager btDeviceManager) {
        MeasurementManagerImpl manager = new MeasurementManagerImpl(context);
        if (btDeviceManager != null) {
            btDeviceManager.addOnBTDeviceListener(manager);
        }
        return manager;
    }

    public MeasurementManagerImpl(Context context) {
        this.context = context;
        // Reads the file on the calling thread, so building the manager does file I/O.
        load();
    }

    private File getMeasurementsFile() {
        return new File(FileUtils.getDataDir(context), MEASUREMENTS_FILE);
    }

    /**
     * A missing file leaves the list empty; when the file yields no JSON object the list also
     * stays empty.
     */
    private synchronized void load() {
        File file = getMeasurementsFile();
        if (file.exists()) {
            JSONObject json = FileUtils.jsonObjectFromFile(file);
            if (json != null) {
                readJSON(json);
            }
        }
    }

    private void readJSON(JSONObject jsonObject) {
        // Clearing first makes fromJSON a replace, not a merge.
        measurements.clear();
        JSONArray array = jsonObject.optJSONArray("measurements");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // Array entries that are not JSON objects are skipped.
                    measurements.add(DistanceMeasurement.fromJSON(item));
                }
            }
        }
        // older files may hold measurements without an id
        for (DistanceMeasurement m : measurements) {
            // Ids 0 and repeated ids are renumbered one by one: with ids 3, 3 and 0, the first 3
            // becomes 4 (max 3 plus 1), the second 3 then occurs only once and keeps its id, and
            // the 0 becomes 5.
            if (m.getId() == 0 || countId(m.getId()) > 1) {
                m.setId(nextId());
            }
        }
    }

    /**
     * Linear scan; fine for the list sizes kept here, but makes readJSON quadratic.
     */
    private int countId(long id) {
        int count = 0;
        for (DistanceMeasurement m : measurements) {
            if (m.getId() == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * Largest id plus one, so an empty list yields 1 and 0 is never handed out as a new id.
     */
    private long nextId() {
        long max = 0;
        for (DistanceMeasurement m : measurements) {
            max = Math.max(max, m.getId());
        }
        return max + 1;
    }

    @Override
    public synchronized List<DistanceMeasurement> getMeasurements() {
        // The copy holds the same measurement objects, which is what lets findStored match them
        // back by identity.
        return new ArrayList<DistanceMeasurement>(measurements);
    }

    @Override
    public synchronized List<DistanceMeasurement> getGlobalMeasurementsList() {
        List<DistanceMeasurement> list = new ArrayList<DistanceMeasurement>(measurements);
        // SORT_BY_DATE compares created dates newest first, with measurements that have no date at
        // the end.
        Collections.sort(list, DistanceMeasurement.getComparator(DistanceMeasurement.SORT_BY_DATE));
        return list;
    }

    /**
     * Stores a new measurement; it gets an id of its own if it has none or one already in use.
     */
    private void addMeasurement(DistanceMeasurement measurement) {
        synchronized (this) {
            // The measurement is not in the list yet, so any existing match means a clash: with
            // stored ids 1 and 2, an incoming id 2 is renumbered to 3.
            if (measurement.getId() == 0 || countId(measurement.getId()) > 0) {
                measurement.setId(nextId());
            }
            measurements.add(measurement);
            // Saving inside the lock keeps the file in step with the list.
            save();
        }
        // The broadcast and notification run after the lock is released, so receivers that call
        // back into the manager do not wait on it.
        Intent intent = new Intent(GLMDeviceController.ACTION_MEASUREMENT_CREATED);
        intent.putExtra(GLMDeviceController.EXTRA_MEASUREMENT_ID, measurement.getId());
        // Limits the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        notifyListeners();
    }

    /**
     * @return the stored measurement that is the given one or has its id
     */
    private DistanceMeasurement findStored(DistanceMeasurement measurement) {
        // Identity first, because lists handed out by getMeasurements hold the stored objects
        // themselves.
        for (DistanceMeasurement m : measurements) {
            if (m == measurement) {
                return m;
            }
        }
        // Falls back to an equal id for an object that is not the stored one; null when neither
        // matches.
        for (DistanceMeasurement m : measurements) {
            if (m.getId() == measurement.getId()) {
                return m;
            }
        }
        return null;
    }

    @Override
    public void deleteMeasurement(List<DistanceMeasurement> list, int position) {
        // A null list or an index outside it is ignored without error.
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        synchronized (this) {
            DistanceMeasurement stored = findStored(list.get(position));
            if (stored == null) {
                return;
            }
            // The position refers to the caller's list, which may be sorted differently, so the
            // stored object is removed, not an index.
            measurements.remove(stored);
            save();
        }
        notifyListeners();
    }

    @Override
    public void editMeasurementName(List<DistanceMeasurement> list, SubMeasurementItemType itemType, int position,
            int subPosition, String newName) {
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        DistanceMeasurement edited = list.get(position);
        synchronized (this) {
            DistanceMeasurement stored = findStored(edited);
            // The caller's object is renamed even when nothing stored matches, so the caller's
            // list shows the new name either way.
            rename(edited, itemType, newName);
            if (stored != null && stored != edited) {
                rename(stored, itemType, newName);
            }
            save();
        }
    }

    private static void rename(DistanceMeasurement m, SubMeasurementItemType itemType, String newName) {
        // Any type other than the three component types, NONE included, renames the result.
        switch (itemType) {
            case SUB_MEASUREMENT_1:
                m.setName1(newName);
                break;
            case SUB_MEASUREMENT_2:
                m.setName2(newName);
                break;
            case SUB_MEASUREMENT_3:
                m.setName3(newName);
                break;
            default:
                m.setResultName(newName);
                break;
        }
        // Each rename also stamps the modified date with the current time.
        m.setModifiedDate(new Date());
    }

    @Override
    public void addObjectReference(String projectId, String objectId, DistanceMeasurement measurement) {
        if (measurement == null) {
            return;
        }
        synchronized (this) {
            DistanceMeasurement stored = findStored(measurement);
            // References can only be added to measurements that are stored; others are ignored.
            if (stored == null) {
                return;
            }
            stored.addObjectReference(projectId, objectId);
            save();
        }
    }

    @Override
    public void deleteObjectReference(String projectId, String objectId, boolean deleteUnreferenced) {
        boolean deleted = false;
        synchronized (this) {
            boolean changed = false;
            // The iterator lets measurements be removed while the list is being walked.
            Iterator<DistanceMeasurement> it = measurements.iterator();
            while (it.hasNext()) {
                DistanceMeasurement m = it.next();
                if (m.removeObjectReference(projectId, objectId)) {
                    changed = true;
                    // Only a measurement that just lost this reference and has none left is
                    // deleted; one that had no references before stays.
                    if (deleteUnreferenced && m.getObjectReferences().isEmpty()) {
                        it.remove();
                        deleted = true;
                    }
                }
            }
            // The file is written only if at least one reference was removed.
            if (changed) {
                save();
            }
        }
        // Listeners hear only of deletions; reference changes alone do not notify.
        if (deleted) {
            notifyListeners();
        }
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        synchronized (this) {
            // Ids are made unique while reading, and the result is written to the file at once.
            readJSON(jsonObject);
            save();
        }
        notifyListeners();
    }

    private synchronized JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (DistanceMeasurement m : measurements) {
            array.put(m.toJSON());
        }
        try {
            json.put("measurements", array);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }
        return json;
    }

    @Override
    public synchronized void saveMeasurements() {
        save();
    }

    private void save() {
        // A failed write is only logged; the change stays in memory and is written again with the
        // next save.
        if (!FileUtils.jsonToFile(toJSON(), getMeasurementsFile())) {
            Log.e(TAG, "Can't store the measurements");
        }
    }

    @Override
    public void registerChangedNotification(OnMeasurementsChangedListener listener) {
        // addIfAbsent keeps a listener from being called twice per change.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterChangedNotification(OnMeasurementsChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners on the main thread; changes made in one go lead to one notification.
     */
    private void notifyListeners() {
        // Changes made in a row before the main thread runs the posted callback collapse into one
        // notification.
        synchronized (this) {
            if (notificationPending) {
                return;
            }
            notificationPending = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MeasurementManagerImpl.this) {
                    // The flag is cleared before the listeners run, so a change made inside a
                    // callback posts a new notification.
                    notificationPending = false;
                }
                for (OnMeasurementsChangedListener listener : listeners) {
                    listener.onMeasurementsChanged(MeasurementManagerImpl.this);
                }
            }
        });
    }

    /**
     * A list item downloaded again is not stored twice.
     */
    private synchronized boolean isStored(DistanceMeasurement measurement) {
        for (DistanceMeasurement m : measurements) {
            // A stored measurement counts as the same when result timestamp, type, value and
            // device id all match; a null device id matches only another null.
            if (m.getResultTimestamp() == measurement.getResultTimestamp()
                    && m.getResultType() == measurement.getResultType()
                    && m.getResultValue().equals(measurement.getResultValue())
                    && (m.getDeviceId() == null ? measurement.getDeviceId() == null
                            : m.getDeviceId().equals(measurement.getDeviceId()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement measurement, boolean fromHistory) {
        // Live measurements are always added; only those downloaded from the device history are
        // checked for duplicates.
        if (measurement == null || (fromHistory && isStored(measurement))) {
            return;
        }
        addMeasurement(measurement);
    }

    @Override
    public void onMeasurementResult(DistanceMeasurement measurement) {
        // stored through didReceiveGLMMeasurement, which every measurement reaches as well
    }

    /**
     * The device events below are of no concern to the stored measurements and are ignored.
     */
    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onDeviceConnected(MTBluetoothDevice btDevice) {
    }

    @Override
    public void onDeviceListChanged(ArrayList<MTBluetoothDevice> devices) {
    }

    @Override
    public void onGISPictureProgress(int progress) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement measurement, byte[] pictureData) {
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement measurement) {
    }

    @Override
    public void syncStarted() {
    }

    @Override
    public void syncFinished() {
    }

    @Override
    public void connectivityStatusChanged(int connectionStatus) {
    }
}
