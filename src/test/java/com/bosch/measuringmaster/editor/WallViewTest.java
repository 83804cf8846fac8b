/*
 * Checks the wall view for a wall reached from a plan and for a wall created from the project's
 * wall list. The plan path draws a wall, selects it, picks "Change view" and the second side. The
 * tests then place objects or enter values, leave with back, and reload the project from storage
 * to check what was saved. Placing goes through the create menu and a tap at the middle of the
 * wall. The last test instead attaches a new note and a new to-do to the project's first wall and
 * reads them back through a fresh project manager.
 */
package com.bosch.measuringmaster.editor;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectSubType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.NoteAttachActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.ui.activity.ToDoAttachActivity;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WallViewTest {

    /** Picks a tool of the wall view's create menu and taps it into the middle of the wall. */
    static void place(WallViewActivity wallView, int tool) {
        // The create menu must be open before the tool's item can be clicked. The tap at (120,
        // 250) then lands on the wall.
        AppFlow.click(wallView, R.id.menu_create);
        AppFlow.click(wallView, tool);
        AppFlow.tap(wallView.findViewById(R.id.wall_draw_view), 120, 250);
    }

    /** Draws a wall in a new plan and chooses its second side; returns the plan editor, which opens the wall view. */
    static PlanActivity secondSideOfANewPlanWall() {
        // The drag draws a single wall from (60, 150) to (260, 150). The tap at (160, 150) hits
        // its middle and selects it for the item menu.
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        PlanActivity editor = AppFlow.newPlan(project, "Ground floor");
        View draw = editor.findViewById(R.id.plan_draw_view);
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 160, 150);
        // Choosing side 2 starts the wall view, and callers pick it up with AppFlow.follow.
        EditorFlow.item(editor, 2); // "Change view"
        AppFlow.click(editor, R.id.wallside_side2Button);
        return editor;
    }

    @Test
    public void doorOnSecondSideOfAPlanWallIsSavedWithThePlan() {
        PlanActivity editor = secondSideOfANewPlanWall();
        WallViewActivity wallView = AppFlow.follow(editor, WallViewActivity.class);
        assertEquals(WallSideSelection.Second, wallView.getWallSideModel().getWallSide());
        place(wallView, R.id.menu_create_door);
        AppFlow.click(wallView, R.id.text_nav_back);
        AppFlow.idle();

        ProjectModel current = editor.getCurrentProject();
        String wallId = editor.getPlan().getAllWalls().get(0).getIdentifier();
        // The project is reloaded from storage, and the wall is found again by the identifier read
        // before the reload.
        MeasuringMasterApp.getProjectManager(editor).loadProjectPlans(current, 20f);
        WallModel saved = current.getPlanById(editor.getPlan().getIdentifier()).getWallById(wallId);
        List<ObjectModel> objects = saved.getAllObjects();
        assertEquals(1, objects.size());
        assertEquals(ObjectType.Door, objects.get(0).getObjectType());
        // The door keeps the side it was placed on after saving.
        assertEquals(WallSideSelection.Second, objects.get(0).getWallSide());
    }

    @Test
    public void floorSpaceEnteredOnTheSecondSideStaysOnThatSide() {
        PlanActivity editor = secondSideOfANewPlanWall();
        WallViewActivity wallView = AppFlow.follow(editor, WallViewActivity.class);
        wallView.onShowCeilingHeightPopover(true, 250, false); // the floor icon's popover
        EditorFlow.keys(wallView, NumAction.Num_1);
        EditorFlow.ok(wallView, 3);
        WallModel wall = wallView.getWall();
        // One foot, 304.8 mm, is stored in the second side's bottom value, and the first side's
        // value stays 0.
        assertEquals(304.8, wall.getSuspendedHeightBottom2(), 0.5);
        assertEquals(0, wall.getSuspendedHeightBottom1(), 0);
    }

    @Test
    public void windowOnAWallOfTheWallListGetsItsTypeFromThePopoverAndIsSaved() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        WallViewActivity wallView = EditorFlow.newWall(project, "Kitchen wall");
        place(wallView, R.id.menu_create_window);
        ObjectModel window = wallView.getWall().getAllObjects().get(0);
        // The subtype before the change is kept so the undo below can be checked against it.
        ObjectSubType type = window.getObjectSubTypeForWallSide(window.getWallSide());
        EditorFlow.item(wallView, 2); // the object popover's type grid
        ((GridView) wallView.findViewById(R.id.object_subtype_grid)).getChildAt(1).performClick();
        // The grid's second cell is WingUp. Undo restores the earlier subtype on the same object,
        // and redo sets WingUp again before saving.
        assertEquals(ObjectSubType.WingUp, window.getObjectSubTypeForWallSide(window.getWallSide()));
        AppFlow.click(wallView, R.id.menu_undo);
        assertEquals(type, window.getObjectSubTypeForWallSide(window.getWallSide()));
        AppFlow.click(wallView, R.id.menu_redo);
        AppFlow.click(wallView, R.id.text_nav_back);
        AppFlow.idle();

        ProjectModel current = wallView.currentProject;
        // This wall belongs to the project's wall list rather than a plan, so the walls, not the
        // plans, are reloaded.
        MeasuringMasterApp.getProjectManager(project).loadProjectWalls(current, 20f);
        WallModel saved = current.getWallById(wallView.getWall().getIdentifier());
        assertEquals("Kitchen wall", saved.getName());
        assertEquals(1, saved.getAllObjects().size());
        assertEquals(ObjectType.Window, saved.getAllObjects().get(0).getObjectType());
        assertEquals(ObjectSubType.WingUp, saved.getAllObjects().get(0).getObjectSubTypeForWallSide(window.getWallSide()));
    }

    @Test
    public void noteAndToDoOfTheProjectAreAttachedToAWallAndSavedWithIt() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        AppFlow.addWall(project, "Kitchen wall", null);
        AppFlow.saveNew(project, R.id.txt_notes, R.id.imageCreateIcon, "planDialog", R.id.note_edit_text,
                R.id.saveButton_note, "Tiles");
        NoteActivity note = AppFlow.follow(project, NoteActivity.class);
        ListView elements = note.findViewById(R.id.note_elements_list);
        ((EditText) elements.getChildAt(0).findViewById(R.id.note_edit_text)).setText("Cracked");
        // The one-second idle that follows gives the attach and save time to finish before the
        // to-do is created.
        EditorFlow.attachToFirstWall(note, R.id.note_attach_text, NoteAttachActivity.class, 100);
        AppFlow.idle(Duration.ofSeconds(1));
        AppFlow.saveNew(project, R.id.txt_todo, R.id.imageCreateIcon, "planDialog", R.id.todo_edit_text,
                R.id.saveButton_todo, "Paint");
        ToDoActivity todo = AppFlow.follow(project, ToDoActivity.class);
        AppFlow.type(todo, R.id.todo_input, "Sand");
        AppFlow.click(todo, R.id.todo_add_button);
        // a tap on the note only selects it: the to-do goes where the next tap places it
        EditorFlow.attachToFirstWall(todo, R.id.todo_attach_text, ToDoAttachActivity.class, 100, 200);

        // New ProjectManagerImpl instances read the project and its walls again, apart from the
        // models the activities hold.
        ProjectModel loaded = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(MeasuringMasterApp.getSelectedprojID(), 1f);
        ProjectManagerImpl.newInstance(AppFlow.app()).loadProjectWalls(loaded, 20f);
        List<NoteModel> notes = loaded.getWalls().get(0).getAllNotes();
        assertEquals(2, notes.size());
        assertEquals("Tiles", notes.get(0).getName());
        assertEquals("Cracked", notes.get(0).getNoteElements().get(0).getElementText());
        assertEquals("Paint", notes.get(1).getName());
        // Only the to-do entered in the to-do screen is open, so the list prints as "[Sand]".
        assertEquals("[Sand]", notes.get(1).getAllOpenTodos().toString());
    }
}
