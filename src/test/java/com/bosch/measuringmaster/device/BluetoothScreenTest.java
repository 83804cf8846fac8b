/*
 * Drives the Bluetooth connection screen opened from the project overview's action bar. One test
 * attaches a meter, waits for it in the found list, connects by tapping it and detaches it again,
 * checking lists, status texts and the action-bar icon at each stage. Two others make the
 * Robolectric adapter unsupported or disabled and check the message, the layouts, and that
 * cancelling the enable request finishes the screen. open() and icon() are shared by the tests,
 * and the meter field lets the @After method detach a meter that a failed test left attached.
 */
package com.bosch.measuringmaster.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.ui.activity.BluetoothConnectionActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import remote.lasermeter.LaserMeterStandIn;

import static com.bosch.measuringmaster.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth screen of the action bar: search, connect, the state shown, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScreenTest {

    /**
     * Set only by the test that uses a meter and null in the others, which is why detach() checks
     * it.
     */
    private LaserMeterStandIn meter;

    @After
    public void detach() {
        if (meter != null) {
            meter.detach();
        }
    }

    @Test
    public void foundMeterIsListedConnectedAndShownLostWhenItGoes() throws Exception {
        meter = LaserMeterStandIn.syncMeter();
        meter.attach();
        MainActivity main = AppFlow.start();
        BluetoothConnectionActivity screen = open(main);
        ViewGroup found = screen.findViewById(R.id.device_list);
        // Discovery is asynchronous, so the test waits for the first row instead of reading the
        // list at once.
        AppFlow.await(() -> found.getChildCount() > 0);
        View row = found.getChildAt(0);
        assertEquals("Laser Meter 100", text(row, R.id.chkbxConnectedDevice));
        assertEquals("Not connected", text(row, R.id.connection_status));
        assertEquals(View.GONE, screen.findViewById(R.id.connected_layout).getVisibility());
        assertEquals(R.drawable.ab_bluetooth_off, icon(main));

        // Tapping the name check box of the found row starts the connection; the connected list
        // then gets exactly one row.
        row.findViewById(R.id.chkbxConnectedDevice).performClick();
        IBTDeviceManager bt = MeasuringMasterApp.getBTDeviceManager(screen);
        ViewGroup connected = screen.findViewById(R.id.connected_device_list);
        AppFlow.await(() -> connected.getChildCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connected_layout).getVisibility());
        assertEquals("Laser Meter 100", text(connected.getChildAt(0), R.id.chkbxConnectedDevice));
        assertEquals("Connected", text(connected.getChildAt(0), R.id.connection_status));
        assertEquals(View.VISIBLE, connected.getChildAt(0).findViewById(R.id.settings).getVisibility());
        // the connected meter leaves the list of found ones
        assertEquals(0, found.getChildCount());
        assertEquals(R.drawable.ab_bluetooth_on, icon(main));
        assertEquals("Connected to Laser Meter 100", bt.getStatusText());

        // Detaching the meter drops the link. The manager notices first, and the extra idle lets
        // the screen catch up before its layout and icon are checked.
        meter.detach();
        AppFlow.await(() -> !bt.isConnected());
        AppFlow.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.connected_layout).getVisibility());
        assertEquals(0, connected.getChildCount());
        assertEquals(R.drawable.ab_bluetooth_off, icon(main));
    }

    @Test
    public void phoneWithoutBluetoothGetsTheCodesMessage() {
        // With Bluetooth unsupported, Robolectric's default adapter is null, which is the case
        // this screen reports with a toast and the not-active layout.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothConnectionActivity screen = open(AppFlow.start());
        assertEquals("Bluetooth is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_bluetooth_not_active).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_device).getVisibility());
        assertEquals("This device does not support Bluetooth",
                MeasuringMasterApp.getBTDeviceManager(screen).getStatusText());
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalClosesTheScreen() {
        // The shadow of the default adapter is switched off, so opening the screen asks the system
        // to enable Bluetooth.
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        BluetoothConnectionActivity screen = open(AppFlow.start());
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertEquals("Bluetooth is not active", text(screen.findViewById(R.id.ll_bluetooth_not_active), R.id.txt_no_bluetooth));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_bluetooth_not_active).getVisibility());
        assertFalse(screen.isFinishing());

        // Feeding back RESULT_CANCELED for that same intent plays the user's refusal, after which
        // the screen finishes itself.
        shadowOf(screen).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    /**
     * Clicks the Bluetooth icon and returns the BluetoothConnectionActivity that the click started
     * from the overview.
     */
    private static BluetoothConnectionActivity open(MainActivity main) {
        AppFlow.click(main, R.id.icon_nav_bluetooth);
        return AppFlow.follow(main, BluetoothConnectionActivity.class);
    }

    /** The Bluetooth icon of the overview's action bar. */
    private static int icon(MainActivity main) {
        // Robolectric's drawable shadow reports the resource id the icon was created from, so the
        // on and off drawables can be compared as ids.
        return shadowOf(((ImageView) main.findViewById(R.id.icon_nav_bluetooth)).getDrawable()).getCreatedFromResId();
    }
}
