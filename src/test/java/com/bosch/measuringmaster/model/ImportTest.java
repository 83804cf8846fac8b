/*
 * Imports projects, plans, notes and measurements from another floor plan app through the main
 * screen's import dialog. Test data is written as JSON files under the external storage folder
 * named ImportData.GLM_FLOOR_PLAN. The tests then register that app's package, start the import
 * from the offer dialog and read the results back with a fresh ProjectManagerImpl or the
 * measurement manager. The last test runs the import twice to check that measurements are not
 * added a second time.
 */
package com.bosch.measuringmaster.model;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.dataimport.ImportData;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Writes JSON given with single quotes: each ' is turned into a double quote before the text
     * is written as UTF-8, and missing parent folders are created first.
     */
    private static void write(String path, String json) throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), ImportData.GLM_FLOOR_PLAN), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void floorPlanAppProjectsAreImportedFromTheOverview() throws Exception {
        write("projects/F1/project.json", "{'identifier':'F1','name':'Old house','customerName':'Eve',"
                + "'zipCity':'Springfield','createdDate':'2019-03-01T10:00:00Z','modifiedDate':'2019-03-02T10:00:00Z'}");
        write("projects/F1/plans/P1/plan.json", "{'identifier':'P1','name':'Cellar','modifiedDate':'2019-03-02T10:00:00Z',"
                + "'points':[{'identifier':'A','position.x':0,'position.y':0},{'identifier':'B','position.x':3000,'position.y':0}],"
                + "'walls':[{'identifier':'W','startPoint.identifier':'A','endPoint.identifier':'B','thickness':100}]}");
        write("measurements.json", "{'measurements':[{'value':2345,'date':'2019-03-02T09:00:00Z'}]}");
        // The app's package is registered only after its files are written, and before the main
        // screen starts.
        installFloorPlanApp();

        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.btn_nav_import);
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ViewGroup apps = offer.getDialog().findViewById(R.id.import_app_list);
        // The first entry in the app list is disabled, while entry 2 is the floor plan app
        // installed above.
        assertFalse(apps.getChildAt(0).isEnabled());
        Button floorPlan = (Button) apps.getChildAt(2);
        assertEquals(ImportData.GLM_FLOOR_PLAN, floorPlan.getText().toString());
        floorPlan.performClick();
        // The import has finished once a fragment tagged "import_dialog" appears.
        AppFlow.await("the import", () -> main.getFragmentManager().findFragmentByTag("import_dialog") != null);

        GridView grid = main.findViewById(R.id.grid_view_projects);
        // The imported project appears at position 1 of the project grid.
        assertEquals("Old house", ((ProjectModel) grid.getItemAtPosition(1)).getName());
        ProjectModel read = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById("F1", 1f);
        assertEquals("Eve", read.getCustomerName());
        assertEquals("Springfield", read.getCity());
        PlanModel plan = read.getPlans().get(0);
        assertEquals("Cellar", plan.getName());
        // Points A (0, 0) and B (3000, 0) give the wall a length of 3000, within 1.
        assertEquals(3000, plan.getAllWalls().get(0).getWallLength(), 1);
        assertTrue(plan.isFromFloorPlan());
        // The raw value 2345 is read back as 2.345, so the import divides it by 1000.
        assertEquals(2.345f, MeasuringMasterApp.getMeasurementManager(main).getMeasurements().get(0).getResultValue(), 1e-4);
    }

    @Test
    public void floorPlanTextNoteKeepsItsElements() throws Exception {
        // A minimal project with only a plan, used to check that a note's elements survive the
        // import.
        write("projects/F2/project.json", "{'identifier':'F2','name':'Barn','modifiedDate':'2019-03-02T10:00:00Z'}");
        write("projects/F2/plans/P2/plan.json", "{'identifier':'P2','name':'Loft','modifiedDate':'2019-03-02T10:00:00Z',"
                + "'notes':[{'identifier':'N','noteType':1,'name':'Roof','noteElements':[{'identifier':'E','elementText':'Leaks'}]}]}");
        installFloorPlanApp();

        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.btn_nav_import);
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((ViewGroup) offer.getDialog().findViewById(R.id.import_app_list)).getChildAt(2).performClick();
        AppFlow.await("the import", () -> main.getFragmentManager().findFragmentByTag("import_dialog") != null);

        ProjectModel read = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById("F2", 1f);
        NoteModel note = read.getPlans().get(0).getAllNotes().get(0);
        // The note of type 1 keeps its element text "Leaks".
        assertEquals("Leaks", note.getNoteElements().get(0).getElementText());
    }

    @Test
    public void importingTheSameAppAgainKeepsItsMeasurementsOnce() throws Exception {
        write("projects/F3/project.json", "{'identifier':'F3','name':'Shed','modifiedDate':'2019-03-02T10:00:00Z'}");
        write("measurements.json", "{'measurements':[{'value':2345,'date':'2019-03-02T09:00:00Z'}]}");
        installFloorPlanApp();

        MainActivity main = AppFlow.start();
        for (int run = 0; run < 2; run++) {
            AppFlow.click(main, R.id.btn_nav_import);
            DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
            ((ViewGroup) offer.getDialog().findViewById(R.id.import_app_list)).getChildAt(2).performClick();
            // The latest dialog is taken right after the click, so the wait tracks the progress
            // dialog of this run and not of the earlier run.
            Dialog progress = ShadowDialog.getLatestDialog();
            AppFlow.await("the import", () -> !progress.isShowing());
        }

        // One measurement after two imports of the same file, so the second run does not add a
        // duplicate.
        assertEquals(1, MeasuringMasterApp.getMeasurementManager(main).getMeasurements().size());
    }

    /**
     * Mounts external storage so the import can read the files, and registers the app's package
     * with the shadow package manager so its entry is offered.
     */
    private static void installFloorPlanApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo floorPlanApp = new PackageInfo();
        floorPlanApp.packageName = "com.bosch.floorplan";
        shadowOf(AppFlow.app().getPackageManager()).installPackage(floorPlanApp);
    }
}
