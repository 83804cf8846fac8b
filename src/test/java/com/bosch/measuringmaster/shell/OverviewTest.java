/*
 * A single Robolectric test walks the project overview end to end. It creates a project through
 * the app, leaves it and finds it in the grid. It then filters to it with the search field and
 * deletes it, checking the grid, the project manager and the project's folder on disk.
 */
package com.bosch.measuringmaster.shell;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /** Create a project in the app, find it in the grid on return, search for it, delete it. */
    @Test
    public void projectsAreCreatedFoundAndDeletedInTheOverview() {
        // Garage gets an old date, so the newly created Kitchen lists before it.
        Overview.seed("Garage", 1000);
        ActivityController<MainActivity> controller = AppFlow.startController();
        MainActivity main = controller.get();

        RetrieveCustomerData opened = AppFlow.createProject(main, "Kitchen", "Ann");
        AppFlow.click(opened, R.id.btn_leave_project);
        assertTrue(opened.isFinishing());
        // Leaving finishes the project screen; this lifecycle sequence brings MainActivity back to
        // the front, where the grid must then show three cells.
        controller.pause().stop().restart().start().resume();
        AppFlow.await(() -> Overview.grid(main).getCount() == 3);
        assertEquals(Arrays.asList("+", "Kitchen", "Garage"), Overview.shown(main));
        assertEquals("Kitchen", ((TextView) Overview.grid(main).getChildAt(1).findViewById(R.id.label_project_name)).getText().toString());

        Overview.search(main, "kit", 1);
        assertEquals(Arrays.asList("Kitchen"), Overview.shown(main));

        ProjectModel kitchen = (ProjectModel) Overview.grid(main).getItemAtPosition(0);
        // The project's folder is named by its identifier under the projects directory and holds
        // project.json; deleting must remove the whole folder.
        File folder = new File(FileUtils.getDirectory("projects"), kitchen.getIdentifier());
        assertTrue(new File(folder, "project.json").isFile());
        AlertDialog question = Overview.tapDelete(main, 0);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete the grid lists all projects again rather than the "kit" filter: the
        // create cell and Garage.
        AppFlow.await(() -> Overview.grid(main).getCount() == 2);

        assertEquals(Arrays.asList("+", "Garage"), Overview.shown(main));
        assertEquals(1, Overview.projects().getProjects().size());
        assertFalse(folder.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutWithProjects).getVisibility());
    }
}
