/*
 * Exports the project PDF on a device with only a mail app installed and checks the fallback. A
 * toast must say a PDF viewer is missing, and a chooser must open that wraps a send intent with
 * the PDF type and the project name as subject. The PDF is offered as a readable content URI from
 * the app's provider, and the file must read back as the project's PDF. The second test reruns the
 * same flow with the receiver export check.
 */
package com.bosch.measuringmaster.export;

import android.content.Intent;
import android.net.Uri;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailShareTest {

    @Test
    public void withoutAPdfViewerTheExportIsOfferedToTheMailApp() throws Exception {
        ExportFlow.deviceStorage();
        // With a mail app and no PDF viewer, the export cannot be previewed and has to be shared.
        ExportFlow.installMailApp();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        AppFlow.click(project, R.id.btn_export_chooser);
        ProjectExportOptionsChooserActivity chooser = ExportFlow.cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_choose_all);
        AppFlow.click(chooser, R.id.export_calculate);
        AppFlow.runService(PDFExportService.class);

        assertEquals(chooser.getString(R.string.pdf_preview_not_present), ShadowToast.getTextOfLatestToast());
        Intent choice = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choice.getAction());
        Intent mail = choice.getParcelableExtra(Intent.EXTRA_INTENT);
        // Action, type and subject are joined so that one comparison checks all three.
        assertEquals(Intent.ACTION_SEND + " application/pdf Flat 7", mail.getAction() + " " + mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without the read grant, the mail app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF goes out through a content provider's authority, not as a file path.
        assertEquals("content com.bosch.boschmeasureon.provider", file.getScheme() + " " + file.getAuthority());
        try (InputStream in = chooser.getContentResolver().openInputStream(file)) {
            // The shared file is read through the same content URI the mail app would get.
            assertTrue(new PdfText(in).text.startsWith("Measuring App\nProject: \nFlat 7\n"));
        }
    }

    /** The same, with the project screen's receivers registered as not exported, as Android 14 on requires. */
    @Test
    public void theMailShareWorksWithTheReceiversNotExported() throws Throwable {
        AppFlow.withReceiverExportChecked(this::withoutAPdfViewerTheExportIsOfferedToTheMailApp);
    }
}
