package com.bosch.measuringmaster.device;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import remote.lasermeter.LaserMeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaserMeterTest {

    private LaserMeterStandIn meter;

    @After
    public void detach() {
        TimeZone.setDefault(null);
        if (meter != null) {
            meter.detach();
        }
    }

    @Test
    public void measurementsFromAppAndMeterAreListedAndStored() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        meter.attach();
        MainActivity main = AppFlow.start();
        IBTDeviceManager bt = connect(main);

        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        ExpandableListView rows = project.findViewById(R.id.measurement_group_list);

        meter.setTarget(2.345f, 3.5f);
        AppFlow.click(project, R.id.btn_switch_laser);
        awaitReady(bt);
        AppFlow.click(project, R.id.btn_switch_laser);
        AppFlow.await(() -> stored().size() == 1);
        meter.pressMeasureButton();
        meter.pressMeasureButton();
        AppFlow.await(() -> stored().size() == 2);
        AppFlow.idle();

        Set<String> shown = new HashSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.measurement_text)).getText().toString());
        }
        // in the default unit, feet and inches
        assertEquals(new HashSet<>(Arrays.asList("7′8″ 5/16", "11′5″ 25/32")), shown);
        assertEquals(View.GONE, project.findViewById(R.id.no_measurement_text).getVisibility());
        List<DistanceMeasurement> saved = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        assertEquals(2.345f, saved.get(0).getResultValue(), 1e-6);
        assertEquals(3.5f, saved.get(1).getResultValue(), 1e-6);
        assertEquals(1, saved.get(0).getResultType());
    }

    @Test
    public void memoryDownloadStoresTheMeterItemsWithTheirTimes() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        meter = LaserMeterStandIn.bleMeter();
        meter.storeInMemory(1.25f, 4.5f);
        meter.attach();
        long attached = System.currentTimeMillis();
        MainActivity main = AppFlow.start();
        IBTDeviceManager bt = connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.icon_download);
        AppFlow.await(() -> stored().size() == 2 && bt.getGLMDeviceController().isReady());

        assertEquals("Measurements downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(project.getFragmentManager().findFragmentByTag("DownloadDialogFragment"));
        List<DistanceMeasurement> saved = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        assertEquals(1.25f, saved.get(0).getResultValue(), 1e-6);
        assertEquals(4.5f, saved.get(1).getResultValue(), 1e-6);
        // the meter measured them ten minutes before it was attached, one second apart
        long age = attached - saved.get(0).getResultTimestamp();
        assertTrue(age + " ms", age > 595000 && age < 605000);
        assertEquals(1000, saved.get(1).getResultTimestamp() - saved.get(0).getResultTimestamp());
        assertEquals(2, ((ExpandableListView) project.findViewById(R.id.measurement_group_list)).getAdapter().getCount());
    }

    static List<DistanceMeasurement> stored() {
        return ((MeasuringMasterApp) AppFlow.app()).getMeasurementManager().getMeasurements();
    }

    /** Connects through the Bluetooth screen; the meter's controller is ready. */
    static IBTDeviceManager connect(MainActivity main) {
        IBTDeviceManager bt = AppFlow.connect(main);
        awaitReady(bt);
        return bt;
    }

    static void awaitReady(IBTDeviceManager bt) {
        AppFlow.await("the meter", () -> {
            GLMDeviceController controller = bt.getGLMDeviceController();
            return controller != null && controller.isReady();
        });
    }
}
