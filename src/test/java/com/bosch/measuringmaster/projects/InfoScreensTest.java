/*
 * Checks the screens behind the overview's menu and two behaviours that span the app: a language
 * change restarts the overview in the new locale, and thermal imaging users are asked for an
 * interview on start. A page's content is read through the shadow of the first WebView in its
 * screen's content view. Depending on how the page was loaded, the test reads either the HTML last
 * passed as data or the URL last loaded. Each test starts with AppFlow.start() and moves from one
 * activity to the next with AppFlow.follow().
 */
package com.bosch.measuringmaster.projects;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.activity.FaqActivity;
import com.bosch.measuringmaster.ui.activity.LicenseInfoActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.PrivacyActivity;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static WebView web(Activity screen) {
        // Takes the WebView to be the first child of the content view; any other first child fails
        // the cast.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String page(Activity screen) {
        // Returns the HTML most recently passed to loadDataWithBaseURL, not a URL.
        return shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
    }

    /** The overview's menu opens the FAQ, the licences and (offline) the built-in privacy statement. */
    @Test
    public void menuOpensFaqLicencesAndPrivacyWithTheirTexts() throws Exception {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_faq);
        assertTrue(page(AppFlow.follow(main, FaqActivity.class)).contains("<h2>Frequently asked questions</h2>"));

        shadowOf(main).clickMenuItem(R.id.action_license_info);
        String url = shadowOf(web(AppFlow.follow(main, LicenseInfoActivity.class))).getLastLoadedUrl();
        // The licences are loaded as a URL pointing into the app's assets, not as data.
        assertEquals("file:///android_asset/App_License_Info_Measure_On.html", url);
        assertTrue(new String(main.getAssets().open(url.substring(22)).readAllBytes(), "UTF-8").contains("<h2>Licence information</h2>"));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the privacy screen shows the statement it carries itself, which
        // is found by its heading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.action_privacy_statement);
        assertTrue(page(AppFlow.follow(main, PrivacyActivity.class)).contains("<h2>Privacy statement</h2>"));
    }

    /** A new language restarts the app in its locale: numbers are shown with its decimal comma. */
    @SuppressWarnings("unchecked")
    @Test
    public void aNewLanguageRestartsTheAppInItsLocale() {
        MainActivity main = AppFlow.start();
        // Metres with two decimal places are set first, so the wall thickness reads "0.2" in
        // English.
        Calc.settings(main, Unit.m, 2);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        assertEquals("0.2", AppFlow.text(settings.getWindow().getDecorView(), R.id.edittext_wall_thickness));
        Spinner languages = settings.findViewById(R.id.spinner_language);
        languages.setSelection(((ArrayAdapter<AppLanguageNA>) languages.getAdapter()).getPosition(AppLanguageNA.GERMAN));
        AppFlow.idle();
        AppFlow.click(settings, R.id.settings_button_save);
        // Saving a new language finishes the settings screen and starts a new overview, which
        // replaces the old reference.
        main = AppFlow.follow(settings, MainActivity.class);
        assertEquals("de", AbstractBaseActivity.getLocale().getLanguage());
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = AppFlow.follow(main, SettingsActivity.class);
        // The same wall thickness now uses the German decimal comma.
        assertEquals("0,2", AppFlow.text(settings.getWindow().getDecorView(), R.id.edittext_wall_thickness));
    }

    /** On the first start in a surveyed language, a user of thermal imaging is asked for an interview. */
    @Test
    @Config(qualifiers = "de")
    public void thermalImagingUsersAreAskedForAnInterview() {
        // A project with three thermal imaging ids is saved before the app starts, so the overview
        // finds a thermal imaging user on its first start.
        IProjectManager projects = ((MeasuringMasterApp) AppFlow.app()).getProjectManager();
        ProjectModel loft = projects.createProjectWithName("Loft");
        for (String id : new String[]{"t1", "t2", "t3"}) {
            loft.setThermoIdentifiers(id);
        }
        projects.saveProject(loft);
        // Registers an app that can handle the mailto intent, so there is a target for the mail
        // the interview button sends.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(AppFlow.app().getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        MainActivity main = AppFlow.start();
        // The overview shows the interview request on start as a dialog fragment under this tag.
        DialogFragment ask = (DialogFragment) main.getFragmentManager().findFragmentByTag("user_interview_dialog");
        ask.getView().findViewById(R.id.confirmButton).performClick();
        AppFlow.idle();
        // Confirming starts a chooser; the mail intent inside it carries the subject and the
        // mailto address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("User interview", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("mailto:support@example.com", sent.getDataString());
    }
}
