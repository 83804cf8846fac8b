/*
 * Robolectric tests of rules on the project overview grid in MainActivity. They cover the scaled
 * preview of a project photo, and the search field's no-result text and its query surviving a
 * visit to a project. They also cover the delete question and the empty screen, the import
 * button's enabled state, and the imprint menu item online and offline. Projects are seeded
 * through the Overview helpers before the activity starts, and grid counts include the
 * create-project cell except while a search filters it.
 */
package com.bosch.measuringmaster.shell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.ImprintActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewRulesTest {

    /**
     * rows counts every grid cell, so startWithGrid(2) means the create-project cell plus one
     * seeded project.
     */
    private static MainActivity startWithGrid(int rows) {
        MainActivity main = AppFlow.start();
        AppFlow.await(() -> Overview.grid(main).getCount() == rows);
        return main;
    }

    @Test
    public void aProjectPhotoShowsScaledDownAsThePreview() throws Exception {
        File photo = new File(AppFlow.app().getCacheDir(), "front.png");
        // Writes a real 1200 by 800 PNG into the cache directory for Porch to point at.
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", photo);
        Overview.seed("Porch", 2000).setPathToPicture(photo.getPath());
        Overview.seed("Yard", 1000);
        // Porch, modified at 2000, is newer than Yard at 1000 and comes right after the create
        // cell: Porch at position 1, Yard at 2.
        MainActivity main = startWithGrid(3);
        View porch = Overview.grid(main).getChildAt(1);
        ImageView preview = porch.findViewById(R.id.img_project_preview);
        AppFlow.await(() -> preview.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The 1200 by 800 photo must appear at 600 by 400, halved on each side so its 3:2 shape
        // stays.
        assertEquals(600, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(View.GONE, porch.findViewById(R.id.ic_no_project_picture).getVisibility());
        // Yard's cell is built straight from the adapter rather than read from the grid's
        // children; with no photo it must show the no-picture icon.
        View yard = Overview.grid(main).getAdapter().getView(2, null, Overview.grid(main));
        assertEquals(View.VISIBLE, yard.findViewById(R.id.ic_no_project_picture).getVisibility());
    }

    @Test
    public void searchSaysWhenNothingMatches() {
        Overview.seed("Garage", 2000);
        MainActivity main = startWithGrid(2);
        View noResult = main.findViewById(R.id.search_result_text);
        // Filtering drops the create-project cell too: "attic" leaves 0 rows, and clearing the
        // query brings back both cells.
        Overview.search(main, "attic", 0);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        Overview.search(main, "", 2);
        // After a match the no-result text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, noResult.getVisibility());
    }

    @Test
    public void searchStaysAppliedAfterReturningFromAProject() {
        Overview.seed("Kitchen", 2000);
        Overview.seed("Garage", 1000);
        ActivityController<MainActivity> controller = AppFlow.startController();
        MainActivity main = controller.get();
        AppFlow.await(() -> Overview.grid(main).getCount() == 3);
        Overview.search(main, "gar", 1);

        // With the filter on, Garage is the only cell, at position 0.
        Overview.grid(main).performItemClick(Overview.grid(main).getChildAt(0), 0, 0);
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        assertEquals("Garage", ((android.widget.TextView) project.findViewById(R.id.textProjectName)).getText().toString());
        project.onBackPressed();
        // This lifecycle sequence acts out MainActivity coming back to the front. The grid must
        // still be filtered to Garage, and the field must still hold "gar".
        controller.pause().stop().restart().start().resume();
        AppFlow.await(() -> Overview.grid(main).getCount() == 1);
        assertEquals(Arrays.asList("Garage"), Overview.shown(main));
        assertEquals("gar", ((SearchView) main.findViewById(R.id.search_view)).getQuery().toString());
    }

    @Test
    public void cancellingKeepsTheProjectAndDeletingTheLastShowsTheEmptyScreen() {
        Overview.seed("Shed", 1000);
        MainActivity main = startWithGrid(2);
        View empty = main.findViewById(R.id.relativeLayoutCreateProjectListEmpty);
        View withProjects = main.findViewById(R.id.relativeLayoutWithProjects);
        assertEquals(View.GONE, empty.getVisibility());

        AlertDialog question = Overview.tapDelete(main, 1);
        // Cancel must close the question, keep the project stored and keep the grid layout shown.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        assertFalse(question.isShowing());
        assertEquals(1, Overview.projects().getProjects().size());
        assertEquals(View.VISIBLE, withProjects.getVisibility());

        // Confirming deletes the last project, so the empty layout replaces the grid layout.
        Overview.tapDelete(main, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(Overview.projects().getProjects().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, withProjects.getVisibility());
    }

    @Test
    public void importIsOfferedOnlyWhenASourceAppIsInstalled() {
        ActivityController<MainActivity> controller = AppFlow.startController();
        View importButton = controller.get().findViewById(R.id.btn_nav_import);
        assertEquals(View.VISIBLE, importButton.getVisibility());
        // With no source app installed, the import button is shown but disabled.
        assertFalse(importButton.isEnabled());

        PackageInfo source = new PackageInfo();
        source.packageName = "com.bosch.floorplan";
        shadowOf(AppFlow.app().getPackageManager()).installPackage(source);
        // Only a pause and resume come between installing the package and the check. The button's
        // state must therefore be refreshed on resume, at full opacity.
        controller.pause().resume();
        assertTrue(importButton.isEnabled());
        assertEquals(1.0f, importButton.getAlpha(), 0f);
    }

    @Test
    public void imprintOpensTheWebPageOnlineAndTheBuiltInScreenOffline() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_imprint);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(main.getString(R.string.url_imprint), web.getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The same menu item must then open the built-in
        // ImprintActivity, which the test follows to from main.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.action_imprint);
        AppFlow.follow(main, ImprintActivity.class);
    }
}
