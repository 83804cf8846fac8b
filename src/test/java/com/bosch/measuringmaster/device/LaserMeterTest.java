/*
 * Robolectric tests that drive the app through AppFlow as a user would, against a meter from
 * LaserMeterStandIn. Each test builds a sync or BLE meter, sometimes with memory entries, attaches
 * it, starts the app, connects over the Bluetooth screen and creates a project. It then works on
 * the measurement list, the memory download or the area calculator's remote dialog. Results are
 * checked through list rows, toasts, the dialog's views and the stored measurements. The meter
 * field is shared with detach(), which undoes the attach after each test and also resets the
 * default time zone that one test changes.
 */
package com.bosch.measuringmaster.device;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.GLMDeviceController;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.MultiplePictureExportFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import remote.lasermeter.LaserMeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaserMeterTest {

    /**
     * Set by each test before attach(); it stays null if a test fails earlier, hence the null
     * check in detach().
     */
    private LaserMeterStandIn meter;

    @After
    public void detach() {
        // Null makes TimeZone fall back to the system default again, undoing the GMT+02:00 set by
        // the memory download test.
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

        // The first stored measurement is expected to be 2.345 and the second 3.5, matching the
        // order given here.
        meter.setTarget(2.345f, 3.5f);
        AppFlow.click(project, R.id.btn_switch_laser);
        // The first click switches the laser on; the second click, which measures, comes only once
        // the meter's controller reports ready.
        awaitReady(bt);
        AppFlow.click(project, R.id.btn_switch_laser);
        AppFlow.await(() -> stored().size() == 1);
        // As with the app's button, two presses on the meter add one stored measurement, as the
        // await for a count of two shows.
        meter.pressMeasureButton();
        meter.pressMeasureButton();
        AppFlow.await(() -> stored().size() == 2);
        AppFlow.idle();

        // Worked numbers: 2.345 m is 92.32 in, so 7 ft 8.32 in, shown with 5/16 (0.3125); 3.5 m is
        // 137.80 in, so 11 ft 5.80 in, shown with 25/32 (0.78125).
        Set<String> shown = new HashSet<>();
        // Each group row is inflated with a null convertView to read its text; a set is used, so
        // the order of the rows is not checked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.measurement_text)).getText().toString());
        }
        // in the default unit, feet and inches
        assertEquals(new HashSet<>(Arrays.asList("7′8″ 5/16", "11′5″ 25/32")), shown);
        // The empty-list text is hidden once there are rows.
        assertEquals(View.GONE, project.findViewById(R.id.no_measurement_text).getVisibility());
        // A new MeasurementManagerImpl built on the app context is used, so the values are checked
        // as that manager reads them, not through the app's own manager.
        List<DistanceMeasurement> saved = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        assertEquals(2.345f, saved.get(0).getResultValue(), 1e-6);
        assertEquals(3.5f, saved.get(1).getResultValue(), 1e-6);
        assertEquals(1, saved.get(0).getResultType());
    }

    @Test
    public void meterMeasurementAfterTheListWasLeftKeepsThePictureListsShare() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        meter.attach();
        MainActivity main = AppFlow.start();
        connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        // The measurement list is left for the pictures list before the meter measures.
        AppFlow.click(project, R.id.lyt_pictures);

        meter.pressMeasureButton();
        meter.pressMeasureButton();
        // The measurement is still stored while another list is shown.
        AppFlow.await(() -> stored().size() == 1);
        AppFlow.idle();
        // the picture list's share button still exports pictures
        AppFlow.click(project, R.id.btn_nav_share);
        // The export fragment is looked up under its class name as tag.
        assertNotNull(project.getFragmentManager().findFragmentByTag(MultiplePictureExportFragment.class.getName()));
    }

    @Test
    public void memoryDownloadStoresTheMeterItemsWithTheirTimes() throws Exception {
        // A zone two hours off UTC; the 595000 to 605000 ms window below is ten minutes plus or
        // minus five seconds, which a two-hour shift of 7200000 ms would miss.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        meter = LaserMeterStandIn.bleMeter();
        meter.storeInMemory(1.25f, 4.5f);
        meter.attach();
        // Reference point for the age of the downloaded items.
        long attached = System.currentTimeMillis();
        MainActivity main = AppFlow.start();
        IBTDeviceManager bt = connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.icon_download);
        // After the download, the controller must be ready again as well as both items stored.
        AppFlow.await(() -> stored().size() == 2 && bt.getGLMDeviceController().isReady());

        assertEquals("Measurements downloaded", ShadowToast.getTextOfLatestToast());
        // The download dialog is gone once the download ends.
        assertNull(project.getFragmentManager().findFragmentByTag("DownloadDialogFragment"));
        List<DistanceMeasurement> saved = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        assertEquals(1.25f, saved.get(0).getResultValue(), 1e-6);
        assertEquals(4.5f, saved.get(1).getResultValue(), 1e-6);
        // the meter measured them ten minutes before it was attached, one second apart
        long age = attached - saved.get(0).getResultTimestamp();
        assertTrue(age + " ms", age > 595000 && age < 605000);
        // The two items were taken exactly 1000 ms apart on the meter.
        assertEquals(1000, saved.get(1).getResultTimestamp() - saved.get(0).getResultTimestamp());
        assertEquals(2, ((ExpandableListView) project.findViewById(R.id.measurement_group_list)).getAdapter().getCount());
    }

    @Test
    public void syncMeterMemoryIsReadListPageByListPage() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        // three entries: two pages of the list (two entries each) and an empty one after them
        meter.storeInMemory(1.25f, 4.5f, 2f);
        meter.attach();
        long attached = System.currentTimeMillis();
        MainActivity main = AppFlow.start();
        IBTDeviceManager bt = connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.icon_download);
        // Waits for the toast rather than a count, since the download ends only after the empty
        // page.
        AppFlow.await(() -> "Measurements downloaded".equals(ShadowToast.getTextOfLatestToast()));

        List<DistanceMeasurement> saved = new MeasurementManagerImpl(AppFlow.app()).getMeasurements();
        // Exactly three: the empty page adds no measurement.
        assertEquals(3, saved.size());
        assertEquals(1.25f, saved.get(0).getResultValue(), 1e-6);
        assertEquals(4.5f, saved.get(1).getResultValue(), 1e-6);
        assertEquals(2f, saved.get(2).getResultValue(), 1e-6);
        // stored ten minutes before the meter was attached, by the meter's uptime clock
        long age = attached - saved.get(0).getResultTimestamp();
        assertTrue(age + " ms", age > 595000 && age < 605000);
        assertEquals(3, ((ExpandableListView) project.findViewById(R.id.measurement_group_list)).getAdapter().getCount());
        assertTrue(bt.getGLMDeviceController().isReady());
    }

    @Test
    public void memorySizeIsReadFromTheMeterSettings() throws Exception {
        // Nothing is put into memory, so the meter's settings report an empty list.
        meter = LaserMeterStandIn.bleMeter();
        meter.attach();
        MainActivity main = AppFlow.start();
        IBTDeviceManager bt = connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.icon_download);
        // the settings answer says the list is empty: no item is asked for
        AppFlow.await(() -> ShadowToast.getTextOfLatestToast() != null && bt.getGLMDeviceController().isReady());
        assertEquals("The device has no saved measurements", ShadowToast.getTextOfLatestToast());
        // History size zero, taken from the settings answer.
        assertEquals(0, bt.getGLMDeviceController().getHistorySize());
        assertNull(project.getFragmentManager().findFragmentByTag("DownloadDialogFragment"));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void unansweredMemoryReadIsRetriedOnceThenTheDownloadFails() throws Exception {
        meter = LaserMeterStandIn.bleMeter();
        meter.storeInMemory(1.25f);
        // The meter still receives memory reads but leaves them unanswered and counts them.
        meter.stopAnsweringMemoryReads();
        meter.attach();
        MainActivity main = AppFlow.start();
        connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        AppFlow.click(project, R.id.lyt_measurement_list);
        AppFlow.click(project, R.id.icon_download);
        // Two passes: each waits for the i-th unanswered read, then moves the looper clock 500 ms
        // so that read times out; only after the second timeout does the failure toast appear.
        for (int i = 1; i <= 2; i++) {
            // No toast before either read, so the first timeout leads to a retry, not to a
            // failure.
            assertNull(ShadowToast.getTextOfLatestToast());
            // Effectively final copy of i for the lambda.
            int reads = i;
            AppFlow.await("memory read " + i, () -> meter.getUnansweredMemoryReads() == reads);
            // the read times out after half a second
            AppFlow.idle(Duration.ofMillis(500));
        }
        assertEquals("Download of the measurements failed", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void remoteDialogOfTheCalculatorTriggersTheMeterAndShowsTheResult() throws Exception {
        CalculatorActivity calc = measureInTheRemoteDialog().get();
        DialogFragment remote = (DialogFragment) calc.getFragmentManager().findFragmentByTag("dialog");
        ExpandableListView groups = calc.findViewById(R.id.calculator_group_list);
        // the dialog closes a second later; the value stands in the touched field and is stored
        AppFlow.idle(Duration.ofSeconds(1));
        // The remote dialog was removed from the calculator.
        assertFalse(remote.isAdded());
        // The width label shows the measured value; trim drops any surrounding whitespace.
        assertEquals("7′8″ 5/16", AppFlow.text(groups, R.id.valueLabelWidth).trim());
        // The dialog's measurement is also stored.
        assertEquals(2.345f, stored().get(0).getResultValue(), 1e-6);
    }

    @Test
    public void remoteDialogClosesWhenTheUserIsBackAfterLeavingTheApp() throws Exception {
        ActivityController<CalculatorActivity> calc = measureInTheRemoteDialog();
        DialogFragment remote = (DialogFragment) calc.get().getFragmentManager().findFragmentByTag("dialog");
        // within the second the user leaves the app: the screen saves its state and stops
        calc.pause().saveInstanceState(new Bundle()).stop();
        // The second passes while the screen is stopped.
        AppFlow.idle(Duration.ofSeconds(1));
        // back in the app, the dialog closes
        calc.restart().resume();
        AppFlow.idle();
        assertFalse(remote.isAdded());
    }

    /**
     * From the start, with a connected meter: a new area calculator's remote dialog, opened from the
     * width field, measures 2.345 m and shows it. Returns the calculator's controller.
     */
    private ActivityController<CalculatorActivity> measureInTheRemoteDialog() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        meter.attach();
        MainActivity main = AppFlow.start();
        connect(main);
        RetrieveCustomerData project = AppFlow.createProject(main, "Hall", "Ann Lee");
        // a finger on the screen puts the device into touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AppFlow.saveNew(project, R.id.lyt_area_calculator, R.id.imageCreateIcon, "calculatorDialog",
                R.id.calculator_edit_text, R.id.saveButton_calculator, "Floor");
        ActivityController<CalculatorActivity> calc = AppFlow.followController(project, CalculatorActivity.class);
        ExpandableListView groups = calc.get().findViewById(R.id.calculator_group_list);
        // The list's last child is the add row; clicking it adds a group with a width field.
        groups.getChildAt(groups.getChildCount() - 1).performClick(); // "+ Add group"
        AppFlow.idle();
        // One ACTION_DOWN at (5, 5) with no ACTION_UP, then the looper clock moves 300 ms before
        // the remote icon is looked for.
        long t = SystemClock.uptimeMillis();
        groups.findViewById(R.id.valueLabelWidth).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppFlow.idle(Duration.ofMillis(300));
        // The icon may sit in a window other than the activity's, so every window's root view is
        // searched and each visible icon is clicked.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View remote = root.findViewById(R.id.remote_icon);
            if (remote != null && remote.isShown()) {
                remote.performClick();
            }
        }
        AppFlow.idle();
        DialogFragment remote = (DialogFragment) calc.get().getFragmentManager().findFragmentByTag("dialog");
        View dialog = remote.getView();
        TextView laser = dialog.findViewById(R.id.btn_switch_laser);

        meter.setTarget(2.345f);
        laser.performClick();
        // The button's text turns to "Measure" once the laser is on; the second click then
        // measures.
        AppFlow.await("the laser", () -> laser.getText().toString().equals("Measure"));
        laser.performClick();
        TextView result = dialog.findViewById(R.id.distance_measurement_result);
        AppFlow.await("the result", () -> result.getText().length() > 0);
        // 2.345 m, shown in feet and inches as in the list test.
        assertEquals("7′8″ 5/16", result.getText().toString());
        return calc;
    }

    /** The remote dialog's receivers are registered as not exported, as Android 14 on requires. */
    @Test
    public void remoteDialogWithItsReceiversNotExported() throws Throwable {
        // Runs the whole calculator test with receiver export flags validated; the property is
        // cleared afterwards even on failure.
        AppFlow.withReceiverExportChecked(this::remoteDialogOfTheCalculatorTriggersTheMeterAndShowsTheResult);
    }

    static List<DistanceMeasurement> stored() {
        // The app's shared measurement manager, which holds what the running app stored.
        return ((MeasuringMasterApp) AppFlow.app()).getMeasurementManager().getMeasurements();
    }

    /** Connects through the Bluetooth screen; the meter's controller is ready. */
    static IBTDeviceManager connect(MainActivity main) {
        IBTDeviceManager bt = AppFlow.connect(main);
        // AppFlow.connect also accepts a null controller, as for a thermo detector; these tests
        // need a meter controller that exists and is ready.
        awaitReady(bt);
        return bt;
    }

    static void awaitReady(IBTDeviceManager bt) {
        AppFlow.await("the meter", () -> {
            // Read anew on each poll, since the controller may not exist yet when waiting starts.
            GLMDeviceController controller = bt.getGLMDeviceController();
            return controller != null && controller.isReady();
        });
    }
}
