package com.bosch.measuringmaster.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.service.project.ImportPlanSketchService;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Steps the picture and thermal tests share. */
final class MediaFlow {

    /**
     * Only static steps; never instantiated.
     */
    private MediaFlow() {
    }

    /** The camera stores its photo where the app asked it to; the app's sketch service takes it in. */
    static void takePhoto(Activity screen) throws IOException {
        // Must run right after the screen asked for a photo, since it consumes that started
        // activity.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getDataDir(), "plan.jpeg"))) {
            // A 400 x 300 JPEG at quality 90 gives a non-empty file for the later size check.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        AppFlow.idle();
        // The photo is only taken into the picture once this service has run.
        AppFlow.runService(ImportPlanSketchService.class);
    }
}
