/*
 * End-to-end test of sending the project PDF to a DocumentServer that runs locally, with a new
 * server in a temp directory for each test. Sign-in follows the server's redirect into the sign-in
 * screen, then two folder spinners are filled and chosen. The export options are picked, and the
 * PDF export service and the upload service are run by hand in that order. The test then checks
 * the one upload the server got: its folder and name fields, the PDF's text, and the success
 * dialog.
 */
package com.bosch.measuringmaster.export;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import remote.docserver.DocumentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentServerUploadTest {

    /**
     * Started before and shut down after each test, so its upload list only holds this test's
     * uploads.
     */
    private DocumentServer server;

    @Before
    public void startServer() throws Exception {
        server = new DocumentServer(Files.createTempDirectory("uploads").toFile());
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void signInChooseFolderAndUploadTheProjectPdf() throws Exception {
        ExportFlow.deviceStorage();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        AppFlow.click(project, R.id.btn_export_procore_chooser);

        // Sign-in page: the server sends the browser on to the app's redirect address.
        OAuth2ProcoreActivity signIn = ExportFlow.cover(project, OAuth2ProcoreActivity.class);
        // The page the WebView loaded is fetched directly, with redirects turned off so the
        // Location header can be read instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf((WebView) signIn.findViewById(R.id.procore_login_web_view)).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The redirect target is handed to the sign-in screen as if the browser had arrived there,
        // which should make it store the token and finish.
        ExportFlow.browserArrivesAt(signIn, page.getHeaderField("Location"));
        AppFlow.await(signIn::isFinishing);
        // The stored expiry time must be in the future.
        assertTrue(signIn.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE).getLong("expires", 0) > System.currentTimeMillis());
        ExportFlow.uncover(project, signIn);

        // Folder choice: each list loads after the one above it.
        ProcoreTargetFolderActivity folders = ExportFlow.cover(project, ProcoreTargetFolderActivity.class);
        Spinner subFolders = folders.findViewById(R.id.spinner_procore_levelTwoFolder);
        // The second spinner is filled only after the first has loaded, so the test waits for its
        // two entries.
        AppFlow.await(() -> subFolders.getCount() == 2);
        assertEquals("Plans", ((Spinner) folders.findViewById(R.id.spinner_procore_levelOneFolder)).getSelectedItem().toString());
        subFolders.setSelection(1);
        AppFlow.idle();
        AppFlow.click(folders, R.id.procore_button_done);
        ExportFlow.uncover(project, folders);

        ProjectExportOptionsChooserActivity chooser = ExportFlow.cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_choose_all);
        AppFlow.click(chooser, R.id.export_calculate);
        // The PDF service runs before the upload service, because the upload sends the exported
        // PDF.
        AppFlow.runService(PDFExportService.class);
        AppFlow.runService(UploadToVendorProcore.class);
        // The progress dialog being replaced marks the end of the upload.
        AppFlow.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        DocumentServer.Upload upload = server.getUploads().get(0);
        assertEquals(1, server.getUploads().size());
        assertEquals("1000", upload.fields.get("parentFolderId"));
        assertEquals("Ground floor", upload.fields.get("parentFolderName"));
        // The space in "Flat 7" becomes an underscore in the uploaded file name.
        assertEquals("Flat_7", upload.fields.get("fileName"));
        try (FileInputStream in = new FileInputStream(upload.file)) {
            assertTrue(new PdfText(in).text.contains("Project: \nFlat 7\n"));
        }
        assertEquals("Document titled Flat_7 successfully uploaded", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
