package com.bosch.measuringmaster.projects;

import android.view.View;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
        // The create tile plus the two walls.
        assertEquals(3, grid.getCount());
        // Position 0 is the create tile, so position 2 is the second wall.
        View south = grid.getAdapter().getView(2, null, grid);
        String name = AppFlow.text(south, R.id.label_plan_name);
        grid.performItemClick(south, 2, 2);
        WallViewActivity wall = AppFlow.follow(project, WallViewActivity.class);
        assertEquals(name, wall.getWall().getName());
        // The opened wall is the tapped one and belongs to the project.
        assertTrue(project.getCurrentProject().getWallIdentifiers().contains(wall.getWall().getIdentifier()));
    }
}
