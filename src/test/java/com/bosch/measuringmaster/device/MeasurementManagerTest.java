/*
 * Exercises MeasurementManagerImpl directly, feeding it DistanceMeasurement objects built by
 * measured() as if they came from a meter. The tests cover how downloaded and live measurements
 * are de-duplicated and given ids, and how change notifications are batched onto the main looper.
 * They also check that object references, names and deletions are saved, so that a second manager
 * created on the same app reads them back.
 */
package com.bosch.measuringmaster.device;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.enums.SubMeasurementItemType;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasurementManagerTest {

    /**
     * Created fresh for every test, after storage is granted, on AppFlow's application.
     */
    private MeasurementManagerImpl manager;

    @Before
    public void create() {
        AppFlow.grantStorage();
        manager = new MeasurementManagerImpl(AppFlow.app());
    }

    @Test
    public void downloadedItemIsStoredOnceAndEveryIdStaysUnique() {
        // A downloaded item (true) whose id and timestamp are already stored is dropped, so the
        // second call adds nothing. The same item sent with false is stored again, and a new
        // timestamp makes a new item even with id 7. Of the three stored, the first keeps 7, the
        // last differs from 7, and the last two differ from each other.
        manager.didReceiveGLMMeasurement(measured(7, 2.5f, 1000), true);
        manager.didReceiveGLMMeasurement(measured(7, 2.5f, 1000), true);
        manager.didReceiveGLMMeasurement(measured(7, 2.5f, 1000), false);
        manager.didReceiveGLMMeasurement(measured(7, 2.5f, 2000), true);

        List<DistanceMeasurement> stored = manager.getMeasurements();
        assertEquals(3, stored.size());
        assertEquals(7, stored.get(0).getId());
        assertNotEquals(stored.get(1).getId(), stored.get(2).getId());
        assertNotEquals(7, stored.get(2).getId());
    }

    @Test
    public void changesReachListenersOnceAndOnTheMainThread() {
        List<Object> calls = new ArrayList<>();
        manager.registerChangedNotification(calls::add);
        manager.didReceiveGLMMeasurement(measured(1, 1f, 1000), false);
        manager.didReceiveGLMMeasurement(measured(2, 2f, 2000), false);
        // Listeners are not called inside didReceiveGLMMeasurement; after idling, the two changes
        // have produced one call, not two.
        assertTrue(calls.isEmpty());
        AppFlow.idle();
        assertEquals(1, calls.size());

        // the position is one of the caller's list, which is newest first
        List<DistanceMeasurement> newestFirst = manager.getGlobalMeasurementsList();
        // Index 0 of the newest-first list is the 2f measurement, so the 1f one is what remains.
        manager.deleteMeasurement(newestFirst, 0);
        AppFlow.idle();
        assertEquals(2, calls.size());
        assertEquals(1f, manager.getMeasurements().get(0).getResultValue(), 0);
        assertEquals(1, manager.getMeasurements().size());
    }

    @Test
    public void objectsKeepWhatTheyUseAndChangesAreStored() {
        manager.didReceiveGLMMeasurement(measured(1, 1f, 1000), false);
        manager.didReceiveGLMMeasurement(measured(2, 2f, 2000), false);
        List<DistanceMeasurement> list = manager.getMeasurements();
        // The first measurement is used by two objects of project p, and the second only by wall.
        manager.addObjectReference("p", "wall", list.get(0));
        manager.addObjectReference("p", "door", list.get(0));
        manager.addObjectReference("p", "wall", list.get(1));
        manager.editMeasurementName(list, SubMeasurementItemType.SUB_MEASUREMENT_2, 0, 0, "Height");

        // Removing p/wall with true also deletes the second measurement, which nothing else uses,
        // while the first keeps p/door.
        manager.deleteObjectReference("p", "wall", true);

        // A new manager reads from storage, so these checks prove that the deletion, the renamed
        // second sub-measurement and the remaining reference were written.
        List<DistanceMeasurement> reloaded = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        assertEquals(1, reloaded.size());
        assertEquals(1f, reloaded.get(0).getResultValue(), 0);
        assertEquals("Height", reloaded.get(0).getName2());
        assertEquals("[p/door]", reloaded.get(0).getObjectReferences().toString());
    }

    /**
     * Builds a measurement of device 5 and result type 1, using time both as the result timestamp
     * and as the created date.
     */
    private static DistanceMeasurement measured(long id, float value, long time) {
        DistanceMeasurement m = new DistanceMeasurement();
        m.setId(id);
        m.setDeviceId(5L);
        m.setResultType(1);
        m.setResultValue(value);
        m.setResultTimestamp(time);
        m.setCreatedDate(new Date(time));
        return m;
    }
}
