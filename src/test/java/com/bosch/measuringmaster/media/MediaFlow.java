package com.bosch.measuringmaster.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.service.project.ImportPlanSketchService;
import com.bosch.measuringmaster.ui.activity.BluetoothConnectionActivity;
import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the picture and thermal tests share. */
final class MediaFlow {

    private MediaFlow() {
    }

    static ActivityController<RetrieveCustomerData> newProject(String name) {
        return newProject(AppFlow.start(), name);
    }

    /** As AppFlow.createProject, but keeps the project screen's controller (to bring it back to the front). */
    static ActivityController<RetrieveCustomerData> newProject(MainActivity main, String name) {
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        EntryCustomerDataPhone entry = AppFlow.follow(main, EntryCustomerDataPhone.class);
        AppFlow.type(entry, R.id.editText_ProjectName, name);
        AppFlow.type(entry, R.id.editConatctPerson, "Bob");
        AppFlow.click(entry, R.id.btn_create_project);
        shadowOf(main).receiveResult(new Intent(main, EntryCustomerDataPhone.class), 99, shadowOf(entry).getResultIntent());
        AppFlow.idle();
        return AppFlow.followController(main, RetrieveCustomerData.class);
    }

    /** The camera stores its photo where the app asked it to; the app's sketch service takes it in. */
    static void takePhoto(Activity screen) throws IOException {
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getDataDir(), "plan.jpeg"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        AppFlow.idle();
        Intent service = shadowOf(AppFlow.app()).getNextStartedService();
        Robolectric.buildIntentService(ImportPlanSketchService.class, service).create().handleIntent();
        AppFlow.idle();
    }

    /** Connects the app to the meter (or thermo detector) through the Bluetooth screen of the action bar. */
    static void connect(MainActivity main) throws InterruptedException {
        AppFlow.click(main, R.id.icon_nav_bluetooth);
        BluetoothConnectionActivity screen = AppFlow.follow(main, BluetoothConnectionActivity.class);
        ViewGroup devices = screen.findViewById(R.id.device_list);
        await("the meter", () -> devices.getChildCount() > 0);
        devices.getChildAt(0).findViewById(R.id.chkbxConnectedDevice).performClick();
        IBTDeviceManager bt = MeasuringMasterApp.getBTDeviceManager(screen);
        await("the connection", bt::isConnected);
        // the controller is set up 100 ms after the connection
        AppFlow.idle(Duration.ofMillis(150));
        // a thermo detector gets no meter controller
        await("the meter's controller", () -> bt.getGLMDeviceController() == null || bt.getGLMDeviceController().isReady());
        AppFlow.click(screen, R.id.icon_nav_close);
    }

    /** Runs the main looper until done holds, while background threads work (20 s at most). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppFlow.idle();
        }
    }
}
