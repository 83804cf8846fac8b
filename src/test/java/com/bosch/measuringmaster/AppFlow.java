package com.bosch.measuringmaster;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        grantStorage();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(Duration.ofSeconds(3));
        return follow(splash, MainActivity.class);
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
        return follow(main, RetrieveCustomerData.class);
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
