/*
 * Launches the app's first screen under Robolectric with native graphics and checks that the
 * splash screen comes first. After three idle seconds it must have handed over to MainActivity,
 * whose application singleton, project manager, project grid and empty-list layout are then
 * checked. Along the way show() renders each screen, and an open dialog if there is one, into a
 * PNG under the start.dir directory. It also prints the non-empty texts of the shown views, which
 * collectTexts gathers for it.
 */
package com.bosch.measuringmaster;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/**
 * The start: launches the manifest's launcher activity in Robolectric, lets the splash hand over to
 * the project overview, writes a PNG of each screen it shows (to the directory of the system property
 * start.dir, which the build sets to its start folder) and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashLeadsToAnEmptyProjectOverview() throws IOException {
        // Storage access is granted before launch, ahead of anything the splash or the overview
        // does on start.
        AppFlow.grantStorage();
        Activity splash = AppFlow.launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        show(splash.getWindow().getDecorView(), "1-splash");
        // Three idle seconds let the splash's delayed hand-over run; follow then picks up the
        // MainActivity the splash started.
        AppFlow.idle(Duration.ofSeconds(3));
        MainActivity main = AppFlow.follow(splash, MainActivity.class);
        show(main.getWindow().getDecorView(), "2-projects");
        // getLatestDialog may return null or a dialog already dismissed, so the snapshot is taken
        // only while one is still on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), "3-projects-dialog");
        }

        assertSame(main.getApplication(), MeasuringMasterApp.getMMApplication());
        assertNotNull(MeasuringMasterApp.getProjectManager(main));
        assertNotNull(((GridView) main.findViewById(R.id.grid_view_projects)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutCreateProjectListEmpty).getVisibility());
    }

    private static void show(View root, String name) throws IOException {
        // The root must already be laid out, because Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // new File(null) throws NullPointerException, so the start.dir property must be set. The
        // result of mkdirs is not checked: an existing directory is fine, and a failed create
        // surfaces as the FileOutputStream's exception.
        File dir = new File(System.getProperty("start.dir"));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(name + ": " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Hidden subtrees are already cut off above, and empty TextViews are skipped, so the
        // printed line lists only visible words in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
