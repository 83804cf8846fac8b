/*
 * A Robolectric test that creates a project through AppFlow and drives its navigation drawer. Once
 * the drawer has opened on its own, each drawer item is clicked in turn. Each one must place its
 * list fragment in the content frame, set the screen title and close the drawer.
 */
package com.bosch.measuringmaster.shell;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.CalculatorListFragment;
import com.bosch.measuringmaster.ui.fragment.NotesListFragment;
import com.bosch.measuringmaster.ui.fragment.PictureListFragment;
import com.bosch.measuringmaster.ui.fragment.PlanListFragment;
import com.bosch.measuringmaster.ui.fragment.ProjectDetailsFragment;
import com.bosch.measuringmaster.ui.fragment.QuickSketchFragment;
import com.bosch.measuringmaster.ui.fragment.RemoteMeasurementListFragment;
import com.bosch.measuringmaster.ui.fragment.ToDoListFragment;
import com.bosch.measuringmaster.ui.fragment.WallListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectNavigationTest {

    /** In an opened project the drawer opens by itself once; each item shows its list in the content. */
    @Test
    public void drawerItemsOpenTheirLists() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Office", "Bob");
        DrawerLayout drawer = project.findViewById(R.id.drawer_layout);
        AppFlow.idle(Duration.ofMillis(400));
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Each row is the drawer view id, the fragment class that must fill
        // frameLayoutCustomerDetails, and the string that must become the title.
        Object[][] items = {{R.id.lyt_plans, PlanListFragment.class, R.string.plans},
                {R.id.lyt_sketch, QuickSketchFragment.class, R.string.quick_sketch},
                {R.id.lyt_walls, WallListFragment.class, R.string.wall},
                {R.id.lyt_pictures, PictureListFragment.class, R.string.pictures},
                {R.id.lyt_area_calculator, CalculatorListFragment.class, R.string.area_calculator},
                {R.id.txt_notes, NotesListFragment.class, R.string.note},
                {R.id.txt_todo, ToDoListFragment.class, R.string.to_do_list},
                {R.id.lyt_measurement_list, RemoteMeasurementListFragment.class, R.string.measurement_list},
                {R.id.txt_customer_data, ProjectDetailsFragment.class, R.string.customer_data}};
        for (Object[] item : items) {
            // Every item click closes the drawer, so from the second item on, the menu icon must
            // reopen it before the next item can be shown.
            if (!drawer.isDrawerOpen(Gravity.START)) {
                AppFlow.click(project, R.id.icon_nav_menu);
            }
            // isShown is true only when the view and all its ancestors are visible, so the item
            // must be reachable in the open drawer.
            assertTrue(project.findViewById((Integer) item[0]).isShown());
            AppFlow.click(project, (Integer) item[0]);
            Fragment content = project.getFragmentManager().findFragmentById(R.id.frameLayoutCustomerDetails);
            assertEquals(item[1], content.getClass());
            // A parent proves the fragment's view is attached to the layout, not only created.
            assertNotNull(content.getView().getParent());
            assertEquals(project.getString((Integer) item[2]), project.getTitle().toString());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
        // After all nine lists the header must still name the project.
        assertEquals("Office", ((android.widget.TextView) project.findViewById(R.id.textProjectName)).getText().toString());
    }
}
