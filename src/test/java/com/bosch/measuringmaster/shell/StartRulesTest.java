/*
 * Robolectric tests of starting the app. Backing out of SplashScreenActivity must stop it from
 * opening anything. MainActivity must keep project creation disabled until storage permission is
 * granted, which comes after an explanation dialog and a request with code 42.
 */
package com.bosch.measuringmaster.shell;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Test
    public void backOnTheSplashScreenCancelsTheStart() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.onBackPressed();
        // Three seconds of idle time are enough for the splash screen to move on in the next test,
        // yet here nothing must have been started.
        AppFlow.idle(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void projectsCanBeCreatedOnlyOnceStorageIsGranted() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppFlow.idle(Duration.ofSeconds(3));
        MainActivity main = AppFlow.follow(splash, MainActivity.class);
        View create = main.findViewById(R.id.imgBtnCreateNewProject);
        // Before any permission result the create button is disabled, and an explanation dialog
        // has been shown.
        assertFalse(create.isEnabled());

        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.request_storage_permission), shadowOf(explanation).getMessage().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(42, request.requestCode);

        // The results are passed in by hand with the captured request's permissions, one result
        // per entry. Denial keeps the button disabled and shows a toast.
        main.onRequestPermissionsResult(42, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(create.isEnabled());
        assertEquals(main.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());

        // Granting through AppFlow first and then reporting the grant must enable the button. With
        // no projects stored, it must also show the empty create-project layout.
        AppFlow.grantStorage();
        main.onRequestPermissionsResult(42, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(create.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutCreateProjectListEmpty).getVisibility());
    }
}
