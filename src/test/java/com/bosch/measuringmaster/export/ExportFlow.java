package com.bosch.measuringmaster.export;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.webkit.WebView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Steps the export tests share. */
final class ExportFlow {

    /**
     * Only static helpers; no instances.
     */
    private ExportFlow() {
    }

    /** Robolectric keeps the public directories apart from the storage root; a device has them below it. */
    static void deviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
    }

    /**
     * Lets an ACTION_VIEW for application/pdf resolve. Without a viewer, the export offers the
     * file to a mail app instead, as MailShareTest shows.
     */
    static void installPdfViewer() {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.Viewer";
        shadowOf(AppFlow.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }

    /**
     * Lets an ACTION_SEND of a PDF resolve, so the share chooser has an app to offer.
     */
    static void installMailApp() {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(AppFlow.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), mailApp);
    }

    /** Project screen -> material calculator, all walls chosen -> calculated list. */
    static MaterialCalculatorListActivity materialList(RetrieveCustomerData project) {
        AppFlow.click(project, R.id.btn_Material_Calculator);
        MaterialCalculatorActivity calculator = AppFlow.follow(project, MaterialCalculatorActivity.class);
        // Chooses all walls before calculating, so the list covers every wall.
        AppFlow.click(calculator, R.id.btn_choose);
        AppFlow.click(calculator, R.id.btn_calculate);
        return AppFlow.follow(calculator, MaterialCalculatorListActivity.class);
    }

    /** Starts the activity {@code from} started last in front of it: {@code from} is paused and stopped, as on a device. */
    static <T extends Activity> T cover(Activity from, Class<T> expected) {
        // Framework lifecycle methods reached by reflection. The names and parameter types must
        // match the Activity class of the SDK Robolectric runs, or the call fails.
        ReflectionHelpers.callInstanceMethod(from, "performPause");
        ReflectionHelpers.callInstanceMethod(from, "performStop", from(boolean.class, false), from(String.class, "covered"));
        return AppFlow.follow(from, expected);
    }

    /** {@code finished} has closed: {@code back} comes to the front again and gets its result. */
    static void uncover(Activity back, Activity finished) {
        // Only an activity that has finished hands back a result.
        assertTrue(finished.isFinishing());
        // Restart, then the result, then resume: the order a device uses when the covering
        // activity closes.
        ReflectionHelpers.callInstanceMethod(back, "performRestart", from(boolean.class, true));
        // The result answers the last request started for a result, with the finished activity's
        // code and data.
        shadowOf(back).receiveResult(shadowOf(back).getNextStartedActivityForResult().intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ReflectionHelpers.callInstanceMethod(back, "performResume", from(boolean.class, false), from(String.class, "uncovered"));
        AppFlow.idle();
    }

    /** The sign-in browser arrives at {@code url}, e.g. the server's redirect: the page reports it as loaded. */
    static void browserArrivesAt(OAuth2ProcoreActivity signIn, String url) {
        WebView web = signIn.findViewById(R.id.procore_login_web_view);
        web.loadUrl(url);
        // Robolectric's WebView loads nothing and so reports no progress; this one has finished.
        shadowOf(web).getWebChromeClient().onProgressChanged(new WebView(signIn) {
            @Override
            public int getProgress() {
                return 100;
            }

            @Override
            public String getUrl() {
                return url;
            }
        }, 100);
    }

    /** Adds walls "Wall 1" .. "Wall n" to the open project, as the wall list would, and saves it. */
    static void addWalls(RetrieveCustomerData project, int n) {
        IProjectManager projects = MeasuringMasterApp.getProjectManager(project);
        ProjectModel model = projects.getProjectById(MeasuringMasterApp.getSelectedprojID());
        // Names count from 1: n = 3 adds Wall 1, Wall 2 and Wall 3. If n is 0 or less, nothing is
        // added, but the project is still saved.
        for (int i = 1; i <= n; i++) {
            model.addWall(WallModel.newInstance("Wall " + i));
        }
        // Saved once, after all walls are added.
        projects.saveProjectWithWall(model);
    }

    /**
     * Exports the open project through the chooser, everything chosen: the chooser opens the file in
     * the device's PDF viewer, whose PDF is read back.
     */
    static PdfText exportPdf(RetrieveCustomerData project) throws Exception {
        AppFlow.click(project, R.id.btn_export_chooser);
        ProjectExportOptionsChooserActivity chooser = cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_choose_all);
        AppFlow.click(chooser, R.id.export_calculate);
        AppFlow.runService(PDFExportService.class);
        // The viewer intent is the next activity the chooser started. It exists only if
        // installPdfViewer ran first.
        Intent view = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Read through the content resolver from the intent's URI, as the viewer would read it.
        try (InputStream in = chooser.getContentResolver().openInputStream(view.getData())) {
            return new PdfText(in);
        }
    }
}
