/*
 * Drives the to-do screens under Robolectric with the AppFlow and Steps helpers. The first test
 * creates a list of three entries, ticks one and deletes one. It checks the count label, the
 * strike-through on the ticked entry and the stored result after reloading with a new project
 * manager. The other tests cover process death while the delete dialog is open, and opening a
 * to-do from the list fragment built by its factory.
 */
package com.bosch.measuringmaster.notes;

import android.graphics.Paint;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.ui.fragment.ToDoListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToDoTest {

    @Test
    public void keepsAToDoListWithTickedAndDeletedEntries() {
        ToDoActivity todo = Steps.newToDo(AppFlow.createProject(AppFlow.start(), "Flat", "Carol"), "Bathroom",
                "Buy tiles", "Call plumber", "Fix door");
        String projectId = MeasuringMasterApp.getSelectedprojID();
        ListView open = todo.findViewById(R.id.todo_list);
        // The label counts all three entries before any change.
        assertEquals("3 To-dos", AppFlow.text(todo.getWindow().getDecorView(), R.id.todo_count));
        // Clicking an entry's text ticks it and moves it to the completed list; the delete icon
        // removes an entry. That leaves 3 − 1 − 1 = 1 open row.
        Steps.row(open, "Call plumber").findViewById(R.id.todo_text).performClick();
        AppFlow.idle();
        Steps.row(open, "Fix door").findViewById(R.id.todo_delete).performClick();
        AppFlow.idle();
        assertEquals(1, open.getAdapter().getCount());
        TextView ticked = Steps.row((ListView) todo.findViewById(R.id.todo_list_completed), "Call plumber")
                .findViewById(R.id.todo_text);
        // The ticked row's text paint has the strike-through bit set.
        assertTrue((ticked.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        todo.onBackPressed();
        AppFlow.idle();

        // A new manager reloads from storage: two entries remain, one open and one done, and the
        // deleted one is gone.
        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(projectId);
        fresh.loadProjectTodo(loaded, 20f);
        NoteModel list = loaded.getTodo().get(0);
        assertEquals("Bathroom", list.getName());
        assertEquals(2, list.getTodos().size());
        assertEquals("Buy tiles", list.getAllOpenTodos().get(0).getText());
        assertEquals("Call plumber", list.getAllDoneTodos().get(0).getText());
    }

    /** The process dies while the delete question for a to-do list is open: the list comes back, the to-do stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "Flat", "Carol");
        Steps.newToDo(project.get(), "Bathroom", "Buy tiles").onBackPressed();
        AppFlow.click(project.get(), R.id.txt_todo);
        GridView grid = project.get().findViewById(R.id.grid_view_todo);
        // The list's cell sits at position 1 of a two-cell grid; its delete icon opens the
        // question.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_todo).performClick();
        AppFlow.idle();
        ToDoListFragment.currentTodo = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        // Both cells survive the recreation, so the pending delete was not carried out.
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_todo)).getCount());
    }

    /** The to-do list made by its factory, without the drawer's arguments, opens a listed to-do. */
    @Test
    public void listFromItsFactoryOpensAToDo() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Carol");
        Steps.newToDo(project, "Bathroom", "Buy tiles").onBackPressed();
        project.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, ToDoListFragment.newInstance()).commit();
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_view_todo);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        AppFlow.follow(project, ToDoActivity.class);
    }
}
