/*
 * Robolectric tests that drive the plan editor and the plan lists as a user would, through the
 * AppFlow and EditorFlow helpers. Drags on the drawing view make walls, and the select tool,
 * popovers and numeric keyboard edit them. Undo and redo are checked on the same WallModel
 * objects, so the edits must change those walls in place. A plan is then left, read back from
 * storage and reopened from the project's list. Most assertions read the editor's PlanModel rather
 * than the screen, and each test starts from AppFlow.start() with a new project.
 */
package com.bosch.measuringmaster.editor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.PictureListFragment;
import com.bosch.measuringmaster.ui.fragment.PlanListFragment;
import com.bosch.measuringmaster.ui.fragment.ThermoListFragment;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanTest {

    @Test
    public void drawWallsTypeALengthUndoRedoPlaceAnOpeningAndTheListShowsTheSavedPlan() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        PlanActivity editor = AppFlow.newPlan(project, "Ground floor");
        View draw = editor.findViewById(R.id.plan_draw_view);
        // The two drags make an L: a horizontal wall at y 150 from x 60 to 260, then a vertical
        // wall that starts where the first ends and runs down to y 300.
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 300);
        PlanModel plan = editor.getPlan();
        assertEquals(2, plan.getAllWalls().size());
        WallModel first = plan.getAllWalls().get(0);
        // Lengths are in millimetres, and the drawn length is kept as the value undo has to
        // restore.
        double drawn = first.getWallLength();

        // select the first wall and type 10 ft (default unit; OK walks feet -> inches -> fraction)
        AppFlow.click(editor, R.id.menu_select);
        // x 160 is the middle of the horizontal wall, so the tap selects the first wall and not
        // the vertical one.
        AppFlow.tap(draw, 160, 150);
        EditorFlow.edit(editor, R.id.length1Field);
        EditorFlow.keys(editor, NumAction.Num_1, NumAction.Num_0);
        EditorFlow.ok(editor, 3);
        // Example: for a drawn length of 2000 mm, 2000 / 25.4 = 78.74 in and 78.74 % 12 = 6.74 in,
        // so typed = (120 + 6.74) * 25.4 = 3219.2 mm; the 1 mm tolerance allows for the inches not
        // being kept exactly.
        double typed = (10 * 12 + drawn / 25.4 % 12) * 25.4; // the inches stay as they were
        assertEquals(typed, first.getWallLength(), 1);
        AppFlow.click(editor, R.id.menu_undo);
        // Undo must bring back the drawn length almost exactly, and redo must bring back the typed
        // one.
        assertEquals(drawn, first.getWallLength(), 0.01);
        AppFlow.click(editor, R.id.menu_redo);
        assertEquals(typed, first.getWallLength(), 1);
        // an opening (breakthrough) in the first wall
        AppFlow.click(editor, R.id.menu_breakthrough);
        EditorFlow.tapWall(editor, first);
        // The opening must be the first object held by the wall it was tapped on.
        assertEquals(ObjectType.Breakthrough, first.getAllObjects().get(0).getObjectType());

        AppFlow.click(editor, R.id.text_nav_back);
        // read back from disk (as after a restart), the list opens it again with the select tool
        MeasuringMasterApp.getProjectManager(project).loadProjectPlans(editor.getCurrentProject(), 20f);
        AppFlow.click(project, R.id.lyt_plans);
        GridView grid = project.findViewById(R.id.grid_view_plans);
        // the list shows the plan with a preview of its walls
        View cell = grid.getChildAt(1);
        assertEquals("Ground floor", AppFlow.text(cell, R.id.label_plan_name));
        Bitmap preview = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.img_plan_preview)).getDrawable()).getBitmap();
        // A blank bitmap of the same size and config is the comparison, so the preview passes only
        // if something was drawn on it.
        assertFalse(preview.sameAs(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), preview.getConfig())));
        grid.performItemClick(cell, 1, 1);
        PlanActivity reopened = AppFlow.follow(project, PlanActivity.class);
        PlanModel saved = reopened.getPlan();
        // Not the same object, so the reopened plan was loaded anew.
        assertNotSame(plan, saved);
        assertEquals("Ground floor", saved.getName());
        assertEquals(2, saved.getAllWalls().size());
        // The wall is found by its identifier, so the test does not depend on the order of walls
        // after loading.
        WallModel savedFirst = saved.getWallById(first.getIdentifier());
        assertEquals(typed, savedFirst.getWallLength(), 1);
        assertEquals(ObjectType.Breakthrough, savedFirst.getAllObjects().get(0).getObjectType());
        assertEquals(PlanActionMode.Select, reopened.actionMode);
    }

    @Test
    public void wallPopoverSetsThicknessAndColourOfTheSelectedWallAndUndoRedoSwitchThem() {
        PlanActivity editor = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "H", "A"), "P");
        View draw = editor.findViewById(R.id.plan_draw_view);
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 300);
        WallModel wall = editor.getPlan().getAllWalls().get(0);
        WallModel other = editor.getPlan().getAllWalls().get(1);
        // The first wall's colour is kept so the second wall and the undo can be checked against
        // it.
        int colour = wall.getWallColor();
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 160, 150);

        EditorFlow.item(editor, 1); // thickness: 1 ft on the default 7 7/8"
        EditorFlow.editShown(editor);
        EditorFlow.keys(editor, NumAction.Num_1);
        EditorFlow.ok(editor, 3);
        // 12 in + 7.875 in = 19.875 in, * 25.4 = 504.8 mm.
        double thick = (12 + 7.875) * 25.4;
        assertEquals(thick, wall.getWallThickness(), 0.5);
        EditorFlow.item(editor, 3);
        GridView colours = editor.findViewById(R.id.wall_color);
        View swatch = colours.getChildAt(2); // tapped in its middle: it must have a size
        AppFlow.tap(colours, swatch.getX() + swatch.getWidth() / 2f, swatch.getY() + swatch.getHeight() / 2f);
        assertEquals(WallModel.wallColors[2], wall.getWallColor());
        // Only the selected wall changes: the other keeps the 200 mm default, which is what the
        // popover shows as 7 7/8" (200.03 mm).
        assertEquals(200, other.getWallThickness(), 0);
        assertEquals(colour, other.getWallColor());

        // Undo goes back in reverse order, colour first and then thickness, and two redos reapply
        // both.
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(colour, wall.getWallColor());
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(200, wall.getWallThickness(), 0);
        AppFlow.click(editor, R.id.menu_redo);
        AppFlow.click(editor, R.id.menu_redo);
        assertEquals(thick, wall.getWallThickness(), 0.5);
        assertEquals(WallModel.wallColors[2], wall.getWallColor());
    }

    /** The process dies while the delete question for a plan is open: the list comes back, the plan stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "House", "Ann");
        AppFlow.click(AppFlow.newPlan(project.get(), "Ground floor"), R.id.text_nav_back);
        AppFlow.click(project.get(), R.id.lyt_plans);
        GridView grid = project.get().findViewById(R.id.grid_view_plans);
        // The adapter builds a new view for position 1, and its delete icon is clicked to open the
        // question dialog.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        PlanListFragment.currentPlan = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        // After the recreate, the question dialog is gone and the plan was not deleted.
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_plans)).getCount());
    }

    /** A plan list made by a factory, without the drawer's arguments, opens a listed plan. */
    @Test
    public void listFromAFactoryOpensAPlan() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        AppFlow.click(AppFlow.newPlan(project, "Ground floor"), R.id.text_nav_back);
        // The picture and thermo lists are also PlanListFragments, and each of the three in turn
        // replaces the previous one in the details frame.
        for (PlanListFragment list : new PlanListFragment[] {PlanListFragment.newInstance(),
                PictureListFragment.newInstance(null, null), ThermoListFragment.newInstance(null, null)}) {
            project.getFragmentManager().beginTransaction().replace(R.id.frameLayoutCustomerDetails, list).commit();
            AppFlow.idle();
            GridView grid = project.findViewById(R.id.grid_view_plans);
            // A new cell made by the adapter is clicked at position 1, so no laid-out grid child
            // is needed.
            grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
            assertEquals("Ground floor", AppFlow.follow(project, PlanActivity.class).getPlan().getName());
        }
    }
}
