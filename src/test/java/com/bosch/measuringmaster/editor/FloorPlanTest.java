package com.bosch.measuringmaster.editor;

import android.view.View;
import android.widget.GridView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    @Test
    public void drawWallsTypeALengthUndoRedoAndTheSavedPlanHasThem() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        PlanActivity editor = AppFlow.newPlan(project, "Ground floor");
        View draw = editor.findViewById(R.id.plan_draw_view);
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 300);
        PlanModel plan = editor.getPlan();
        assertEquals(2, plan.getAllWalls().size());
        WallModel first = plan.getAllWalls().get(0);
        double drawn = first.getWallLength();

        // select the first wall and type 10 ft (default unit; OK walks feet -> inches -> fraction)
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 160, 150);
        EditorFlow.edit(editor, R.id.length1Field);
        EditorFlow.keys(editor, NumAction.Num_1, NumAction.Num_0);
        EditorFlow.ok(editor, 3);
        double typed = (10 * 12 + drawn / 25.4 % 12) * 25.4; // the inches stay as they were
        assertEquals(typed, first.getWallLength(), 1);
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(drawn, first.getWallLength(), 0.01);
        AppFlow.click(editor, R.id.menu_redo);
        assertEquals(typed, first.getWallLength(), 1);

        AppFlow.click(editor, R.id.text_nav_back);
        // read back from disk (as after a restart), the list opens it again with the select tool
        MeasuringMasterApp.getProjectManager(project).loadProjectPlans(editor.getCurrentProject(), 20f);
        AppFlow.click(project, R.id.lyt_plans);
        GridView grid = project.findViewById(R.id.grid_view_plans);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PlanActivity reopened = AppFlow.follow(project, PlanActivity.class);
        PlanModel saved = reopened.getPlan();
        assertNotSame(plan, saved);
        assertEquals("Ground floor", saved.getName());
        assertEquals(2, saved.getAllWalls().size());
        assertEquals(typed, saved.getWallById(first.getIdentifier()).getWallLength(), 1);
        assertEquals(PlanActionMode.Select, reopened.actionMode);
    }
}
