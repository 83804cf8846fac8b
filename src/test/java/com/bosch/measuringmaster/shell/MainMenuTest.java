/*
 * Robolectric tests of the main screen's options menu. Each test starts MainActivity through
 * AppFlow, clicks menu items through the activity's shadow and checks what follows: the intents
 * the clicks start, the toast shown when no mail app exists, and that a video link with no handler
 * does not end the activity.
 */
package com.bosch.measuringmaster.shell;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void onlineTheMenuOpensThePrivacyPageTheVideoAndAMailToUs() {
        MainActivity main = AppFlow.start();
        ShadowActivity screen = shadowOf(main);
        // Each getNextStartedActivity call takes one intent off Robolectric's queue of started
        // activities, so each click is read before the next one is made.
        screen.clickMenuItem(R.id.action_privacy_statement);
        assertEquals(main.getString(R.string.url_privacy), screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.action_video_tutorial);
        Intent video = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("www.youtube.com", video.getData().getHost());

        // without a mail app the code says so; with one it offers the mail to the contact address
        screen.clickMenuItem(R.id.action_contact_us);
        assertEquals(main.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
        // Registers a made-up activity with a SENDTO filter for the mailto scheme and the default
        // category. The package manager then resolves a mail intent, so the second contact click
        // must open a chooser instead of the toast.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mailApp, mailto);
        screen.clickMenuItem(R.id.action_contact_us);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + main.getString(R.string.contact_us_mail_address_measure_on), mail.getDataString());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must open with the version label and ": "; the rest of the text is not
        // checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.app_version) + ": "));
    }

    @Test
    public void withoutABrowserTheVideoTutorialLeavesTheAppRunning() {
        MainActivity main = AppFlow.start();
        // With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
        // when no registered activity handles the intent. The click below must cope with that
        // without finishing MainActivity.
        shadowOf(AppFlow.app()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_video_tutorial);
        assertFalse(main.isFinishing());
    }
}
