/*
 * Sets an own logo through the export settings and checks that it shows in a project PDF. A
 * red-banded photo is written where the camera intent asks for it, and the crop screen saves it.
 * The logo and the metre unit are then chosen and saved. A project with one wall is exported, and
 * the PDF's JPEG images are searched for the one with a 26:7 shape, whose sample pixels must all
 * be red. A second test checks that the settings screen, opened without storage permission, hands
 * over to the main screen and can still be torn down after a later grant.
 */
package com.bosch.measuringmaster.export;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.service.project.ExportLogoService;
import com.bosch.measuringmaster.ui.activity.ExportGlobalSettingsActivity;
import com.bosch.measuringmaster.ui.activity.LogoCropActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportSettingsLogoTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedLogoAndExportUnitShowInTheProjectPdf() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        AppFlow.click(settings, R.id.export_global_settings_layout);
        ExportGlobalSettingsActivity export = AppFlow.follow(settings, ExportGlobalSettingsActivity.class);

        // The camera takes a square photo with a red band across its middle.
        AppFlow.click(export, R.id.export_global_logo_upload);
        // The upload opens a chooser for a result, and its first initial intent is the camera
        // intent, whose EXTRA_OUTPUT file the test writes itself.
        Intent chooser = shadowOf(export).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Bitmap photo = Bitmap.createBitmap(520, 520, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The band covers rows 170 to 350 (180 px), centred on row 260. A 26:7 frame across the
        // full 520 px width is 140 px high, so a centred frame covers rows 190 to 330, which are
        // all red.
        new Canvas(photo).drawRect(0, 170, 520, 350, red);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data, so the photo can only be found through the output file
        // written above.
        shadowOf(export).receiveResult(chooser, Activity.RESULT_OK, null);
        AppFlow.runService(ExportLogoService.class);

        // The crop screen's 26:7 frame takes the band; saved, the logo can be chosen.
        LogoCropActivity crop = Robolectric.buildActivity(LogoCropActivity.class, shadowOf(AppFlow.app()).getNextStartedActivity()).setup().get();
        AppFlow.click(crop, R.id.btn_save);
        assertTrue(crop.isFinishing());
        CheckBox useLogo = export.findViewById(R.id.use_logo);
        assertTrue(useLogo.isEnabled());
        useLogo.setChecked(true);
        ((Spinner) export.findViewById(R.id.spinner_unit)).setSelection(Unit.m.ordinal());
        // Idling lets the unit selection be handled before the decimals are set.
        AppFlow.idle();
        ((Spinner) export.findViewById(R.id.spinner_decimal)).setSelection(2);
        AppFlow.click(export, R.id.button_export_global_save);

        RetrieveCustomerData project = AppFlow.createProject(main, "Flat 7", "Alice");
        AppFlow.addWall(project, "North wall", null);
        PdfText read = ExportFlow.exportPdf(project);
        String[] pages = read.text.split("\f");
        // A new wall is 2450 mm long and high, so 2.45 * 2.45 = 6.0025 m² per side and 12.005 m²
        // for both sides, which shows as 12.01.
        assertTrue(pages[3], pages[3].contains(" Total wall area \n 12.01 \n  m² \n"));
        // The own logo replaces the app's (a PNG): a JPEG of the frame's shape, all red.
        Matcher image = Pattern.compile("/DCTDecode\\s*/Width (\\d+)\\s*/Height (\\d+)[^>]*/Length (\\d+)\\s*>>\\s*stream\\n").matcher(read.raw);
        int logos = 0;
        while (image.find()) {
            // Only images within 0.05 of 26/7 (about 3.714) count as the logo.
            if (Math.abs(Double.parseDouble(image.group(1)) / Double.parseDouble(image.group(2)) - 26 / 7.0) < 0.05) {
                // ISO-8859-1 turns each char back into the byte of the same value, as long as raw
                // holds one char per byte.
                byte[] jpeg = read.raw.substring(image.end(), image.end() + Integer.parseInt(image.group(3))).getBytes(StandardCharsets.ISO_8859_1);
                Bitmap logo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // Six points, two or three pixels in from the edges, are sampled; the loose red,
                // green and blue bounds allow for JPEG colour drift.
                for (int x : new int[] {2, logo.getWidth() / 2, logo.getWidth() - 3}) {
                    for (int y : new int[] {2, logo.getHeight() - 3}) {
                        int pixel = logo.getPixel(x, y);
                        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
                    }
                }
                logos++;
            }
        }
        // Exactly one image has the frame's shape, so the own logo was used once.
        assertEquals(1, logos);
    }

    /** The export settings' logo receiver is registered as not exported, as Android 14 on requires. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedLogoWithTheReceiverNotExported() throws Throwable {
        // The whole logo test is rerun while AppFlow checks how receivers are registered.
        AppFlow.withReceiverExportChecked(this::croppedLogoAndExportUnitShowInTheProjectPdf);
    }

    /** Opened without storage permission the screen hands over to the overview; granted later, it still closes. */
    @Test
    public void screenOpenedWithoutStorageClosesAfterTheGrant() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        AppFlow.click(settings, R.id.export_global_settings_layout);
        shadowOf(AppFlow.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A controller is returned so the test can drive the screen's lifecycle itself after the
        // grant.
        ActivityController<ExportGlobalSettingsActivity> export = AppFlow.followController(settings, ExportGlobalSettingsActivity.class);
        assertTrue(export.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(export.get()).getNextStartedActivity().getComponent().getClassName());

        AppFlow.grantStorage();
        // Passes only if pausing, stopping and destroying the finished screen after the grant
        // throws nothing.
        export.pause().stop().destroy();
    }
}
