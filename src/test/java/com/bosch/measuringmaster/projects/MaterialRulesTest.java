/*
 * Tests the material calculator's wall selection and result pages under Robolectric. Two walls are
 * added, the second with a door. Ticking a wall's checkbox switches the calculate button on and
 * off. One chosen wall gives a single page without arrows and with the door deducted; both walls
 * give an overview page with summed areas, followed by one page per wall, reached with the arrows.
 * The `arrow` helper finds the screen's own arrows among the pager's siblings. A project id that
 * matches no project leaves nothing to calculate.
 */
package com.bosch.measuringmaster.projects;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialRulesTest {

    @Test
    public void selectionPagesDoorDeductionAndOverviewSums() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Alice");
        AppFlow.addWall(project, "North", null);
        // placeDoor is passed to addWall as the step that furnishes the South wall.
        AppFlow.addWall(project, "South", Calc::placeDoor); // a 900 x 1900 mm door
        AppFlow.click(project, R.id.btn_Material_Calculator);
        MaterialCalculatorActivity choose = AppFlow.follow(project, MaterialCalculatorActivity.class);
        GridView grid = choose.findViewById(R.id.grid_material_plan);
        // The grid cell at index 3 is South's, as the label assert confirms.
        View south = grid.getChildAt(3).findViewById(R.id.checkbox_material_calculator);
        assertEquals("South", AppFlow.text(grid.getChildAt(3), R.id.label_name));
        south.performClick();
        assertTrue(choose.findViewById(R.id.btn_calculate).isEnabled());
        south.performClick();
        assertFalse(choose.findViewById(R.id.btn_calculate).isEnabled());
        // Three clicks select, deselect and select again, so only South is chosen.
        south.performClick();

        // one wall: its page alone, no arrows; the door comes off both sides: 6.0025 - 1.71 m2 = 46.20 ft2
        AppFlow.click(choose, R.id.btn_calculate);
        MaterialCalculatorListActivity one = AppFlow.follow(choose, MaterialCalculatorListActivity.class);
        // A single chosen wall gives exactly one page and hides the right arrow.
        assertEquals(1, ((ViewPager) one.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, arrow(one, R.id.right_nav).getVisibility());
        View page = one.findViewById(R.id.wall_screen);
        assertEquals("South", AppFlow.text(page, R.id.unattachedWalls_wall));
        assertEquals("46′2″ 7/16²", AppFlow.text(page, R.id.value_wall_area1_wall));
        // The total covers both sides: 2 × 46.20 ft² ≈ 92.4 ft², shown in feet, inches and
        // fractions.
        assertEquals("92′4″ 29/32²", AppFlow.text(page, R.id.value_total_wall_area_wall));
        assertEquals("1x", AppFlow.text(page, R.id.value_outlets_wall));

        // both walls: the overview first, sides summed (64.61 + 46.20 ft2), then one page per wall
        AppFlow.click(choose, R.id.btn_choose);
        AppFlow.click(choose, R.id.btn_calculate);
        MaterialCalculatorListActivity all = AppFlow.follow(choose, MaterialCalculatorListActivity.class);
        ViewPager pager = all.findViewById(R.id.pager);
        // Two walls give three pages: the overview plus one per wall.
        assertEquals(3, pager.getAdapter().getCount());
        View overview = pager.getChildAt(0);
        assertEquals("110′9″ 25/32²", AppFlow.text(overview, R.id.value_wall_area1));
        // The side sum is 64.61 + 46.20 = 110.81 ft², and the total for both sides is about 221.6
        // ft².
        assertEquals("221′7″ 9/16²", AppFlow.text(overview, R.id.value_total_wall_area_walls));
        assertEquals("1x", AppFlow.text(overview, R.id.value_outlets));
        arrow(all, R.id.right_nav).performClick();
        // Two right clicks move from page 0 to the last page, 2, where the right arrow is hidden
        // and the left one shown.
        arrow(all, R.id.right_nav).performClick();
        AppFlow.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, arrow(all, R.id.right_nav).getVisibility());
        assertEquals(View.VISIBLE, arrow(all, R.id.left_nav).getVisibility());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager's children are not in page order, so page 2 is found by its left edge at
            // twice the pager's width.
            if (pager.getChildAt(i).getLeft() == 2 * pager.getWidth()) {
                assertEquals("North", AppFlow.text(pager.getChildAt(i), R.id.unattachedWalls_wall));
                // North has no door, so its side keeps the full 6.0025 m² = 64.61 ft².
                assertEquals("64′7″ 5/16²", AppFlow.text(pager.getChildAt(i), R.id.value_wall_area1_wall));
                return;
            }
        }
        // Fails the test when no child sits at page 2's offset.
        throw new AssertionError("no page 2");
    }

    /** With a project id that matches no project, choose-all leaves nothing to calculate. */
    @Test
    public void chooseAllWithNoMatchingProjectSelectsNothing() {
        AppFlow.start();
        Intent unknown = new Intent(AppFlow.app(), MaterialCalculatorActivity.class)
                .putExtra(MaterialCalculatorActivity.KEY_PROJECT_ID, "no such project");
        MaterialCalculatorActivity choose = Robolectric.buildActivity(MaterialCalculatorActivity.class, unknown).setup().get();
        AppFlow.click(choose, R.id.btn_choose);
        assertFalse(choose.findViewById(R.id.btn_calculate).isEnabled());
    }

    /** The screen's own arrows lie over the pages (each page repeats the screen's layout). */
    private static View arrow(MaterialCalculatorListActivity list, int id) {
        ViewGroup root = (ViewGroup) list.findViewById(R.id.pager).getParent();
        // The search scans only the pager parent's direct children, from the last one down, so it
        // returns the screen's arrow and never a same-id view inside a page.
        for (int i = root.getChildCount() - 1; ; i--) {
            if (root.getChildAt(i).getId() == id) {
                return root.getChildAt(i);
            }
        }
    }
}
