/*
 * Checks a project's photo through adding, replacing and removing it. The project screen runs in
 * an ActivityController, so the test can pause it while the picker is up and resume it when the
 * result comes back. openPicker() clicks and pauses; pick() hands back a written PNG, resumes the
 * screen and runs the import service by hand. What was stored is judged by decoding the saved
 * picture file and reading its width.
 */
package com.bosch.measuringmaster.projects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.service.project.ImportProjectImageService;
import com.bosch.measuringmaster.ui.activity.RemoveProjectPhotoActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets BitmapFactory decode the real PNG files written below, so their widths
 * can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectPhotoTest {

    /** Taps the photo (or the camera icon) and leaves for the picker; returns the picker's intent. */
    private static Intent openPicker(ActivityController<RetrieveCustomerData> screen, int id) {
        AppFlow.click(screen.get(), id);
        // The click starts a chooser for a result; its intent is kept so the result can be matched
        // against it.
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        screen.pause();
        return chooser;
    }

    /** Picks a w x h picture from the gallery and lets the import service make it the project's photo. */
    private static void pick(ActivityController<RetrieveCustomerData> screen, Intent chooser, int w, int h) throws Exception {
        // The file is named after the width, so the 800 and 400 pixel picks write separate files.
        File photo = new File(AppFlow.app().getCacheDir(), "pick" + w + ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The picked file's URI comes back as the result data, the way a gallery returns a choice.
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        screen.resume();
        // The image import runs in a service that the runner does not start on its own, so it is
        // run here after the screen has resumed.
        AppFlow.runService(ImportProjectImageService.class);
    }

    private static ProjectModel saved() {
        return ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(MeasuringMasterApp.getSelectedprojID());
    }

    private static int photoWidth(ProjectModel project) {
        // Decodes the stored file; the widths 800 and 400 tell the first and second photo apart.
        return BitmapFactory.decodeFile(project.getPathToPicture()).getWidth();
    }

    @Test
    public void aPhotoIsAddedReplacedAndRemoved() throws Exception {
        ActivityController<RetrieveCustomerData> screen = AppFlow.createProjectController(AppFlow.start(), "Porch", "Alice");
        RetrieveCustomerData project = screen.get();
        Intent chooser = openPicker(screen, R.id.img_camera);
        assertEquals(project.getString(R.string.add_photo_alert_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // With no photo yet, the chooser offers nothing besides the picker.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        pick(screen, chooser, 800, 600);
        assertEquals(View.GONE, project.findViewById(R.id.img_camera).getVisibility());
        screen.pause().resume();
        assertEquals(800, photoWidth(saved()));

        // a photo is there: "change" offers its removal beside the gallery
        chooser = openPicker(screen, R.id.img_project_picture);
        assertEquals(project.getString(R.string.change_photo_alert_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Once a photo exists, the first extra offer opens the activity that removes it.
        assertEquals(RemoveProjectPhotoActivity.class.getName(), ((Intent) extra[0]).getComponent().getClassName());
        pick(screen, chooser, 400, 300);
        screen.pause().resume();
        assertEquals(400, photoWidth(saved()));

        chooser = openPicker(screen, R.id.img_project_picture);
        Intent remove = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The removal activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(RemoveProjectPhotoActivity.class, remove).setup().get().isFinishing());
        // The chooser itself comes back cancelled, as when the removal offer is taken instead of a
        // gallery pick.
        shadowOf(project).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        screen.resume().pause().resume();
        // After resuming, the removal flag is cleared again, the project has no picture path and
        // the camera icon is back.
        assertFalse(RemoveProjectPhotoActivity.sRemoveImage);
        assertNull(saved().getPathToPicture());
        assertEquals(View.VISIBLE, project.findViewById(R.id.img_camera).getVisibility());
    }
}
