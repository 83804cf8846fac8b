/*
 * Checks that the plan editor's create icon reopens the tool chosen last, here the rectangle, even
 * after the select tool was used in between. It also checks that recreating the activity, as a
 * rotation does, keeps both the drawn walls and the active tool. actionMode is read directly from
 * the activity to see which tool is active.
 */
package com.bosch.measuringmaster.editor;

import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The tool menus of the plan editor choose the drawing tool. */
@RunWith(RobolectricTestRunner.class)
public class PlanToolRulesTest {

    @Test
    public void createIconRecallsTheLastToolAndARotationKeepsToolAndWalls() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "H", "A");
        ActivityController<PlanActivity> controller = AppFlow.newPlanController(project, "P");
        PlanActivity editor = controller.get();
        assertEquals(PlanActionMode.Draw, editor.actionMode); // a new plan starts with the line tool
        AppFlow.click(editor, R.id.menu_create);
        AppFlow.click(editor, R.id.menu_create_rectangle);
        AppFlow.click(editor, R.id.menu_select);
        assertEquals(PlanActionMode.Select, editor.actionMode);
        // No submenu item is clicked here. The drag that follows still yields four walls, which
        // shows the rectangle tool was restored.
        AppFlow.click(editor, R.id.menu_create); // the module icon: rectangle again
        AppFlow.drag(editor.findViewById(R.id.plan_draw_view), 60, 120, 200, 220);
        assertEquals(4, editor.getPlan().getAllWalls().size());

        // recreate() destroys the activity and builds a new instance. The editor reference must be
        // fetched again from the controller.
        controller.recreate();
        AppFlow.idle();
        editor = controller.get();
        assertEquals(4, editor.getPlan().getAllWalls().size());
        View draw = editor.findViewById(R.id.plan_draw_view);
        // A second rectangle below the first adds four more walls, giving 8. This shows the
        // rectangle tool survived the recreation.
        AppFlow.drag(draw, 60, 250, 200, 350);
        assertEquals(8, editor.getPlan().getAllWalls().size());
    }
}
