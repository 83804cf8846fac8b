/*
 * Robolectric tests that drive the project screen through the AppFlow helpers. Each test creates
 * its own project, adds walls, and shows the wall list in the grid. It then checks the grid count
 * and the wall that a grid tap opens.
 */
package com.bosch.measuringmaster.projects;

import android.view.View;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.fragment.WallListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectListsTest {

    /** The project's walls are listed after the create tile, and a tap opens the wall. */
    @Test
    public void wallsAreListedAndOpenedFromTheList() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Alice");
        AppFlow.addWall(project, "North", null);
        AppFlow.addWall(project, "South", null);
        AppFlow.click(project, R.id.lyt_walls);
        GridView grid = project.findViewById(R.id.grid_view_plans);
        // Two walls give a count of 3, so the grid holds one entry besides the walls and the walls
        // start at position 1.
        assertEquals(3, grid.getCount());
        // The view is built straight from the adapter, so the test reads the label the grid would
        // show at position 2.
        View south = grid.getAdapter().getView(2, null, grid);
        String name = AppFlow.text(south, R.id.label_plan_name);
        grid.performItemClick(south, 2, 2);
        WallViewActivity wall = AppFlow.follow(project, WallViewActivity.class);
        // Comparing with the label read from the tapped cell ties the opened wall to that cell,
        // not to a fixed name.
        assertEquals(name, wall.getWall().getName());
        assertTrue(project.getCurrentProject().getWallIdentifiers().contains(wall.getWall().getIdentifier()));
    }

    /** The process dies while the delete question for a wall is open: the project screen comes back, the wall stays. */
    @Test
    public void wallDeleteQuestionOpenWhenTheProcessDies() {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "Flat", "Alice");
        AppFlow.addWall(project.get(), "North", null);
        AppFlow.click(project.get(), R.id.lyt_walls);
        GridView grid = project.get().findViewById(R.id.grid_view_plans);
        // Position 1 is the only wall; tapping its delete icon opens the question dialog, and idle
        // lets that show before the recreate.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        WallListFragment.currentWall = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        // One wall plus the extra entry still gives 2, so the wall survived.
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_plans)).getCount());
    }

    /** The wall list made by its factory, without the drawer's arguments, opens a listed wall. */
    @Test
    public void wallListFromItsFactoryOpensAWall() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Alice");
        AppFlow.addWall(project, "North", null);
        // Commit is asynchronous; the idle call below runs the replace before the grid is looked
        // up.
        project.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, WallListFragment.newInstance(null, null)).commit();
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_view_plans);
        // Position 1 is the single wall added, so the opened wall must be named North.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("North", AppFlow.follow(project, WallViewActivity.class).getWall().getName());
    }
}
