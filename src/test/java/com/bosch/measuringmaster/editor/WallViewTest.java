package com.bosch.measuringmaster.editor;

import android.view.View;
import android.view.ViewGroup;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WallViewTest {

    /** Picks a tool of the wall view's create menu and taps it into the middle of the wall. */
    static void place(WallViewActivity wallView, int tool) {
        AppFlow.click(wallView, R.id.menu_create);
        AppFlow.click(wallView, tool);
        AppFlow.tap(wallView.findViewById(R.id.wall_draw_view), 120, 250);
    }

    @Test
    public void doorOnSecondSideOfAPlanWallIsSavedWithThePlan() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        PlanActivity editor = AppFlow.newPlan(project, "Ground floor");
        View draw = editor.findViewById(R.id.plan_draw_view);
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 160, 150);
        // "Change view" is the wall popover's third item
        ((ViewGroup) editor.findViewById(R.id.menuItemList)).getChildAt(2).findViewById(R.id.menu_item_name).performClick();
        AppFlow.click(editor, R.id.wallside_side2Button);
        WallViewActivity wallView = AppFlow.follow(editor, WallViewActivity.class);
        assertEquals(WallSideSelection.Second, wallView.getWallSideModel().getWallSide());
        place(wallView, R.id.menu_create_door);
        AppFlow.click(wallView, R.id.text_nav_back);
        AppFlow.idle();

        ProjectModel current = editor.getCurrentProject();
        String wallId = editor.getPlan().getAllWalls().get(0).getIdentifier();
        MeasuringMasterApp.getProjectManager(project).loadProjectPlans(current, 20f);
        WallModel saved = current.getPlanById(editor.getPlan().getIdentifier()).getWallById(wallId);
        List<ObjectModel> objects = saved.getAllObjects();
        assertEquals(1, objects.size());
        assertEquals(ObjectType.Door, objects.get(0).getObjectType());
        assertEquals(WallSideSelection.Second, objects.get(0).getWallSide());
    }

    @Test
    public void windowOnAWallOfTheWallListIsSaved() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        WallViewActivity wallView = EditorFlow.newWall(project, "Kitchen wall");
        place(wallView, R.id.menu_create_window);
        AppFlow.click(wallView, R.id.text_nav_back);
        AppFlow.idle();

        ProjectModel current = wallView.currentProject;
        MeasuringMasterApp.getProjectManager(project).loadProjectWalls(current, 20f);
        WallModel saved = current.getWallById(wallView.getWall().getIdentifier());
        assertEquals("Kitchen wall", saved.getName());
        assertEquals(1, saved.getAllObjects().size());
        assertEquals(ObjectType.Window, saved.getAllObjects().get(0).getObjectType());
    }
}
