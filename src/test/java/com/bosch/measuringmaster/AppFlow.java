package com.bosch.measuringmaster;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.ui.activity.BluetoothConnectionActivity;

import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Walks the app the way a user does, from the launcher activity on. */
public final class AppFlow {

    private AppFlow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launches the splash screen, lets its delay pass and follows it to the project overview. */
    public static MainActivity start() {
        return startController().get();
    }

    /** Starts the activity that the manifest names as the launcher, with the launcher's intent. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String launcher = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent.setClassName(app(), launcher)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As start(), but keeps the overview's controller, so a test can leave the overview and return. */
    public static ActivityController<MainActivity> startController() {
        grantStorage();
        Activity splash = launch();
        idle(Duration.ofSeconds(3));
        return followController(splash, MainActivity.class);
    }

    /** Builds the activity that {@code from} started last, with the intent it was started with. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return followController(from, expected).get();
    }

    public static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        idle();
        return controller;
    }

    /**
     * From the overview, creates a project through the phone's customer-data screen and opens it:
     * returns the project screen.
     */
    public static RetrieveCustomerData createProject(MainActivity main, String name, String customer) {
        return createProjectController(main, name, customer).get();
    }

    /** As createProject, but keeps the project screen's controller (to bring it back to the front). */
    /** Saves the screen's state and builds it anew from that state, as after the process was killed. */
    public static RetrieveCustomerData recreateAfterProcessDeath(ActivityController<RetrieveCustomerData> project) {
        Bundle saved = new Bundle();
        project.pause().stop().saveInstanceState(saved).destroy();
        return Robolectric.buildActivity(RetrieveCustomerData.class, project.getIntent()).setup(saved).get();
    }

    public static ActivityController<RetrieveCustomerData> createProjectController(MainActivity main, String name, String customer) {
        main.findViewById(R.id.imgBtnCreateNewProject).performClick();
        EntryCustomerDataPhone entry = follow(main, EntryCustomerDataPhone.class);
        type(entry, R.id.editText_ProjectName, name);
        type(entry, R.id.editConatctPerson, customer);
        type(entry, R.id.editCity, "Springfield");
        entry.findViewById(R.id.btn_create_project).performClick();
        idle();
        assertEquals(99, shadowOf(entry).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, EntryCustomerDataPhone.class), 99, shadowOf(entry).getResultIntent());
        idle();
        return followController(main, RetrieveCustomerData.class);
    }

    /** On the project screen: opens a list from the drawer, taps "new" and saves the name dialog. */
    public static void saveNew(RetrieveCustomerData project, int drawerItem, int newButton, String dialogTag,
                               int nameField, int saveButton, String name) {
        click(project, drawerItem);
        click(project, newButton);
        View dialog = ((DialogFragment) project.getFragmentManager().findFragmentByTag(dialogTag))
                .getDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(nameField)).setText(name);
        dialog.findViewById(saveButton).performClick();
        idle();
    }

    /** From the project screen: drawer plans, a new plan named {@code name}; returns its editor's controller. */
    public static ActivityController<PlanActivity> newPlanController(RetrieveCustomerData project, String name) {
        saveNew(project, R.id.lyt_plans, R.id.imageCreateIcon, "planDialog", R.id.plan_edit_text,
                R.id.saveButton_plan, name);
        return followController(project, PlanActivity.class);
    }

    public static PlanActivity newPlan(RetrieveCustomerData project, String name) {
        return newPlanController(project, name).get();
    }

    /**
     * From the project screen: drawer walls, a new wall named {@code name} (worked on by {@code edit}
     * in its wall view, if given), back to the customer data.
     */
    public static void addWall(RetrieveCustomerData project, String name, Consumer<WallViewActivity> edit) {
        idle(Duration.ofSeconds(1));
        saveNew(project, R.id.lyt_walls, R.id.imageCreateWallIcon, "wallDialog", R.id.wall_edit_text,
                R.id.saveButton_wall, name);
        ActivityController<WallViewActivity> wall = followController(project, WallViewActivity.class);
        if (edit != null) {
            edit.accept(wall.get());
        }
        wall.get().onBackPressed();
        wall.pause().stop().destroy();
        idle();
        click(project, R.id.txt_customer_data);
    }

    /** Connects the app to the meter (or thermo detector) through the Bluetooth screen of the action bar. */
    public static IBTDeviceManager connect(MainActivity main) {
        click(main, R.id.icon_nav_bluetooth);
        BluetoothConnectionActivity screen = follow(main, BluetoothConnectionActivity.class);
        ViewGroup devices = screen.findViewById(R.id.device_list);
        await("the device", () -> devices.getChildCount() > 0);
        devices.getChildAt(0).findViewById(R.id.chkbxConnectedDevice).performClick();
        IBTDeviceManager bt = MeasuringMasterApp.getBTDeviceManager(screen);
        await("the connection", bt::isConnected);
        // the controller is set up 100 ms after the connection
        idle(Duration.ofMillis(150));
        // a thermo detector gets no meter controller
        await("the meter's controller", () -> bt.getGLMDeviceController() == null || bt.getGLMDeviceController().isReady());
        click(screen, R.id.icon_nav_close);
        return bt;
    }

    /** Runs the IntentService that {@code expected} names, as started last, with the app's own intent. */
    public static Intent runService(Class<? extends IntentService> expected) {
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(expected.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(expected, service).create().handleIntent();
        idle();
        return service;
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger drag on the view from (x0, y0) to (x1, y1); a tap when both are equal. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    public static void tap(View v, float x, float y) {
        drag(v, x, y, x, y);
    }

    /** Runs the main looper, without moving its clock, until done holds while background threads work (20 s at most). */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static void await(BooleanSupplier done) {
        await("the condition", done);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs {@code steps} as the platform does from Android 14 on: a receiver for other than system
     * broadcasts is refused unless it is registered as exported or as not exported.
     */
    public static void withReceiverExportChecked(ThrowingRunnable steps) throws Throwable {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            steps.run();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }
}
