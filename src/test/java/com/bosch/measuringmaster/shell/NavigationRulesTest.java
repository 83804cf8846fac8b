/*
 * Robolectric tests of the navigation drawer and the top bar inside an opened project, on phone
 * and tablet layouts. Each test seeds one project that uses walls, pictures and thermo measuring,
 * then starts MainActivity. It opens that project from the overview grid through openProject. It
 * then uses assertShown with the SECTIONS and BAR id lists to demand which views are VISIBLE and
 * which are GONE.
 */
package com.bosch.measuringmaster.shell;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.CustomerSelection;
import com.bosch.measuringmaster.ui.fragment.PictureListFragment;
import com.bosch.measuringmaster.ui.fragment.WallListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    /** Seeds a project using walls, pictures and thermo measuring only and opens it from the overview. */
    private static RetrieveCustomerData openProject(MainActivity main) {
        // A count of 2 is the create-project cell plus the one seeded project, which sits at
        // position 1.
        AppFlow.await(() -> Overview.grid(main).getCount() == 2);
        Overview.grid(main).performItemClick(Overview.grid(main).getChildAt(1), 1, 1);
        return AppFlow.follow(main, RetrieveCustomerData.class);
    }

    private static void seedProject() {
        ProjectModel project = Overview.seed("Loft", 1000);
        project.setCheckboxWall(true);
        project.setCheckboxPicture(true);
        project.setCheckboxThermoMeasuring(true);
        Overview.projects().saveProject(project);
    }

    /** Asserts which of the ids are visible (the rest must be gone). */
    private static void assertShown(Activity activity, int[] ids, int... visible) {
        // Each id must be exactly VISIBLE when listed in visible and exactly GONE otherwise, so
        // INVISIBLE fails too. Example: BAR with only btn_nav_import passes when that button is
        // VISIBLE and the other nine are GONE. The resource entry name is the assert message, so a
        // failure names the view.
        for (int id : ids) {
            boolean expected = false;
            for (int v : visible) {
                expected |= v == id;
            }
            assertEquals(activity.getResources().getResourceEntryName(id), expected ? View.VISIBLE : View.GONE,
                    activity.findViewById(id).getVisibility());
        }
    }

    private static final int[] SECTIONS = {R.id.lyt_plans, R.id.lyt_sketch, R.id.textview_floorplan_selection, R.id.lyt_walls,
            R.id.lyt_pictures, R.id.lyt_area_calculator, R.id.lyt_thermo_measuring, R.id.lyt_thermal_image, R.id.textview_thermo_selection};

    /**
     * The ten top-bar views whose visibility the tests check; any not named in an assertShown call
     * must be GONE.
     */
    private static final int[] BAR = {R.id.btn_nav_import, R.id.icon_nav_contact_us, R.id.icon_nav_video, R.id.icon_nav_bluetooth,
            R.id.icon_nav_menu, R.id.text_nav_back, R.id.btn_nav_share, R.id.btn_nav_share_procore, R.id.icon_nav_wifi, R.id.icon_nav_close};

    @Test
    public void drawerOpensByItselfUntilTheUserHasSeenIt() {
        seedProject();
        ActivityController<MainActivity> controller = AppFlow.startController();
        MainActivity main = controller.get();
        RetrieveCustomerData first = openProject(main);
        // Idles 400 ms so the drawer has time to open on its own before the check.
        AppFlow.idle(Duration.ofMillis(400));
        assertTrue(((DrawerLayout) first.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        first.onBackPressed();
        // Runs MainActivity through pause, stop, restart, start and resume, as when it comes back
        // from the project screen. The same project is then opened again, and this time the drawer
        // must stay closed.
        controller.pause().stop().restart().start().resume();

        RetrieveCustomerData second = openProject(main);
        AppFlow.idle(Duration.ofMillis(400));
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerShowsOnlyTheSectionsTheProjectUsesAndTheBarTheItemsOfTheScreenAndList() {
        seedProject();
        MainActivity main = AppFlow.start();
        assertShown(main, BAR, R.id.btn_nav_import);
        RetrieveCustomerData project = openProject(main);
        // With only the wall, picture and thermo checkboxes set, the floor-plan label and the
        // plans, sketch, area calculator and thermal image rows must be GONE.
        assertShown(project, SECTIONS, R.id.lyt_walls, R.id.lyt_pictures, R.id.lyt_thermo_measuring, R.id.textview_thermo_selection);
        assertShown(project, BAR, R.id.icon_nav_menu);
        AppFlow.click(project, R.id.lyt_pictures);
        // The picture list adds both share buttons beside the menu icon; going back to the wall
        // list removes them again.
        assertShown(project, BAR, R.id.icon_nav_menu, R.id.btn_nav_share, R.id.btn_nav_share_procore);
        AppFlow.click(project, R.id.lyt_walls);
        assertShown(project, BAR, R.id.icon_nav_menu);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletListsTheSectionsBesideTheContent() {
        seedProject();
        MainActivity main = AppFlow.start();
        assertShown(main, BAR, R.id.btn_nav_import, R.id.icon_nav_contact_us, R.id.icon_nav_video, R.id.icon_nav_bluetooth);
        RetrieveCustomerData project = openProject(main);
        // Here the project screen holds a CustomerSelection fragment in its own pane, and section
        // clicks put the chosen list into frameLayoutCustomerDetails beside it.
        assertTrue(project.getFragmentManager().findFragmentById(R.id.fragment_customer_selection) instanceof CustomerSelection);
        assertShown(project, SECTIONS, R.id.lyt_walls, R.id.lyt_pictures, R.id.lyt_thermo_measuring, R.id.textview_thermo_selection);

        AppFlow.click(project, R.id.lyt_pictures);
        Fragment content = project.getFragmentManager().findFragmentById(R.id.frameLayoutCustomerDetails);
        assertTrue(content instanceof PictureListFragment);
        // On this layout the bar shows back and bluetooth instead of the menu icon; the share
        // button is shown but must be disabled.
        assertShown(project, BAR, R.id.text_nav_back, R.id.icon_nav_bluetooth, R.id.btn_nav_share, R.id.btn_nav_share_procore);
        assertFalse(project.findViewById(R.id.btn_nav_share).isEnabled());
        AppFlow.click(project, R.id.lyt_walls);
        assertTrue(project.getFragmentManager().findFragmentById(R.id.frameLayoutCustomerDetails) instanceof WallListFragment);
        assertShown(project, BAR, R.id.text_nav_back, R.id.icon_nav_bluetooth);
    }
}
