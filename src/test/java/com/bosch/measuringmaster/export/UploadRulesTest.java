/*
 * Robolectric tests of exporting a project to a local DocumentServer that the tests start
 * themselves. Each test gets a new server and a new project named "Flat 7". The tests then set the
 * token in shared preferences, click the export button and check which screen comes up. They cover
 * the choice between the sign-in screen and the folder chooser, a denied sign-in, the folder
 * chooser's done button, and an upload the server refuses after the PDF was built. Any token must
 * be written before the export button is clicked, because the click reads it.
 */
package com.bosch.measuringmaster.export;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import remote.docserver.DocumentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in state, a refused sign-in and a refused upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    /**
     * A new server comes from openProject before each test and is shut down after it. Tests add
     * projects to it and issue or revoke tokens on it.
     */
    private DocumentServer server;
    private RetrieveCustomerData project;

    @Before
    public void openProject() throws Exception {
        // A fresh temporary directory means the server starts with no uploads, which the last test
        // relies on when it checks that getUploads is empty.
        server = new DocumentServer(Files.createTempDirectory("uploads").toFile());
        server.start();
        ExportFlow.deviceStorage();
        project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * These are the preferences and keys ("accessToken", "expires") that the export button reads
     * to choose between signing in and picking a folder.
     */
    private SharedPreferences tokens() {
        return project.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call reports
     * only the screen started by this click.
     */
    private String nextScreen() {
        AppFlow.click(project, R.id.btn_export_procore_chooser);
        return shadowOf(project).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInIsAskedForUntilTheStoredTokenIsValid() {
        // With no stored token the button opens the sign-in screen.
        assertEquals(OAuth2ProcoreActivity.class.getName(), nextScreen());
        // A token that expired a second ago still leads to sign-in.
        tokens().edit().putString("accessToken", server.issueAccessToken()).putLong("expires", System.currentTimeMillis() - 1000).commit();
        assertEquals(OAuth2ProcoreActivity.class.getName(), nextScreen());
        // Only the expiry is moved 60 s ahead; the token written above stays, and now the folder
        // chooser opens.
        tokens().edit().putLong("expires", System.currentTimeMillis() + 60_000).commit();
        assertEquals(ProcoreTargetFolderActivity.class.getName(), nextScreen());
    }

    @Test
    public void deniedSignInStoresNoTokenAndOffersNoFolders() throws Exception {
        AppFlow.click(project, R.id.btn_export_procore_chooser);
        OAuth2ProcoreActivity signIn = ExportFlow.cover(project, OAuth2ProcoreActivity.class);
        // The redirect brings an error and no code, so the sign-in screen has nothing to swap for
        // a token.
        ExportFlow.browserArrivesAt(signIn, "https://oauth-redirect.example?error=access_denied&state=E3ZYKC1T6H2yP4z");
        AppFlow.await(signIn::isFinishing);
        assertNull(tokens().getString("accessToken", null));
        ExportFlow.uncover(project, signIn);
        // Once the sign-in screen is gone, the project screen starts nothing more, so no folder
        // list is shown.
        assertNull(shadowOf(project).getNextStartedActivity());
    }

    @Test
    public void doneWithNoFolderChosenIsRefused() {
        // Adds a second project with no folders next to the server's default one.
        server.addProject("1", "11", "Empty project");
        tokens().edit().putString("accessToken", server.issueAccessToken()).putLong("expires", System.currentTimeMillis() + 60_000).commit();
        AppFlow.click(project, R.id.btn_export_procore_chooser);
        ProcoreTargetFolderActivity folders = ExportFlow.cover(project, ProcoreTargetFolderActivity.class);
        Spinner subFolders = folders.findViewById(R.id.spinner_procore_levelTwoFolder);
        // Two sub-folder entries mean the first project and its folders have fully loaded before
        // the selection changes.
        AppFlow.await(() -> subFolders.getCount() == 2);
        // The second project has no folders: its empty list leaves nothing to choose.
        ((Spinner) folders.findViewById(R.id.spinner_procore_project)).setSelection(1);
        Spinner folderList = folders.findViewById(R.id.spinner_procore_levelOneFolder);
        AppFlow.await(() -> folderList.getCount() == 0);
        // The button stays enabled, so the refusal comes from the check run on click, not from a
        // disabled button.
        assertTrue(folders.findViewById(R.id.procore_button_done).isEnabled());
        AppFlow.click(folders, R.id.procore_button_done);
        assertEquals("Company, Project and Folder are required", ShadowToast.getTextOfLatestToast());
        assertFalse(folders.isFinishing());
    }

    @Test
    public void doneWithoutASubFolderReturnsTheFolder() {
        tokens().edit().putString("accessToken", server.issueAccessToken()).putLong("expires", System.currentTimeMillis() + 60_000).commit();
        AppFlow.click(project, R.id.btn_export_procore_chooser);
        ProcoreTargetFolderActivity folders = ExportFlow.cover(project, ProcoreTargetFolderActivity.class);
        Spinner subFolders = folders.findViewById(R.id.spinner_procore_levelTwoFolder);
        // "Plans" has the sub-folder "Ground floor"; none is picked
        AppFlow.await(() -> subFolders.getCount() > 0);
        AppFlow.click(folders, R.id.procore_button_done);
        // With no sub-folder picked, the result carries the first-level folder "Plans" and its id.
        assertEquals("100", shadowOf(folders).getResultIntent().getStringExtra("folderId"));
        assertEquals("Plans", shadowOf(folders).getResultIntent().getStringExtra("folderName"));
    }

    @Test
    public void uploadRefusedByTheServerIsReportedAndNothingIsStored() throws Exception {
        tokens().edit().putString("accessToken", server.issueAccessToken()).putLong("expires", System.currentTimeMillis() + 60_000).commit();
        AppFlow.click(project, R.id.btn_export_procore_chooser);
        ProcoreTargetFolderActivity folders = ExportFlow.cover(project, ProcoreTargetFolderActivity.class);
        Spinner subFolders = folders.findViewById(R.id.spinner_procore_levelTwoFolder);
        // The chooser is confirmed as soon as loading ends, keeping its default project and
        // folder.
        AppFlow.await(() -> subFolders.getCount() == 2);
        AppFlow.click(folders, R.id.procore_button_done);
        ExportFlow.uncover(project, folders);
        ProjectExportOptionsChooserActivity chooser = ExportFlow.cover(project, ProjectExportOptionsChooserActivity.class);
        AppFlow.click(chooser, R.id.export_calculate);
        AppFlow.runService(PDFExportService.class);

        // Tokens are revoked only after the PDF is built. The token stored on the phone is still
        // unexpired, so the app starts the upload and only the server refuses it.
        server.revokeAccessTokens();
        AppFlow.runService(UploadToVendorProcore.class);
        // Waits until the progress dialog has been replaced by the result dialog.
        AppFlow.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The message uses the document title, in which the space of "Flat 7" has become an
        // underscore: "Flat_7".
        assertEquals("Document titled Flat_7 failed to upload", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(server.getUploads().isEmpty());
    }
}
