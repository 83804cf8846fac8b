/*
 * Exercises to-do lists through the project screen, the to-do editor, the attach screen and a plan
 * under Robolectric, using Steps and AppFlow for the shared clicks. The card helper turns a to-do
 * card into one string holding the name, the open and done counts, an attached mark and the
 * preview lines, with struck lines marked. That lets one assertion check a whole card. Attaching
 * needs its results handed back by hand, from the plan to the attach screen and from there to the
 * editor. The final checks read the project again through a new ProjectManagerImpl to see what was
 * stored.
 */
package com.bosch.measuringmaster.notes;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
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
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.ui.activity.ToDoAttachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Open and completed entries, the to-do cards, attaching a list to a plan and deleting it there,
 * undo of entries on a plan.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoRulesTest {

    /** A card of the to-do grid: name, open/done counts, "@" when attached, the preview lines ("~" struck). */
    private static String card(View card) {
        // A card without a visible preview row is the create card.
        if (card.findViewById(R.id.detailsPreviewRow).getVisibility() != View.VISIBLE) {
            return "+";
        }
        StringBuilder s = new StringBuilder(AppFlow.text(card, R.id.label_todo_name)).append(' ')
                .append(AppFlow.text(card, R.id.icon_card_todo_open_count)).append('/')
                .append(AppFlow.text(card, R.id.icon_card_todo_done_count))
                .append(card.findViewById(R.id.icon_card_todo_attached).getVisibility() == View.VISIBLE ? "@" : "");
        // Only the visible preview lines are added, at most four, and a line counts as done when
        // its text carries a StrikethroughSpan.
        for (int id : new int[]{R.id.label_todo_one, R.id.label_todo_two, R.id.label_todo_three, R.id.label_todo_four}) {
            TextView line = card.findViewById(id);
            if (line.getVisibility() == View.VISIBLE) {
                CharSequence text = line.getText();
                boolean struck = text instanceof Spanned
                        && ((Spanned) text).getSpans(0, text.length(), StrikethroughSpan.class).length > 0;
                s.append('|').append(text).append(struck ? "~" : "");
            }
        }
        return s.toString();
    }

    private static void click(View row, int id) {
        // Idles after the click so that the lists have updated before the next row lookup.
        row.findViewById(id).performClick();
        AppFlow.idle();
    }

    @Test
    public void completedEntriesMoveDownAndBackAndCardsListOpenOnesFirst() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Carol");
        // The entries are added one second apart, in the order Mow, Rake, Weed.
        ToDoActivity todo = Steps.newToDo(project, "Garden", "Mow", "Rake", "Weed");
        ListView open = todo.findViewById(R.id.todo_list);
        ListView done = todo.findViewById(R.id.todo_list_completed);
        View completedHeader = todo.findViewById(R.id.todo_completed_header);
        // The completed header stays hidden while no entry is done.
        assertEquals(View.GONE, completedHeader.getVisibility());
        // Clicking an entry's text in the open list ticks it and moves it to the completed list.
        click(Steps.row(open, "Mow"), R.id.todo_text);
        click(Steps.row(open, "Rake"), R.id.todo_text);
        // After ticking Mow and Rake only Weed is open, so the count reads 1.
        assertEquals("1 " + todo.getString(R.string.to_do), AppFlow.text(todo.getWindow().getDecorView(), R.id.todo_count));
        // Clicking a completed entry reopens it, and it goes after Weed, below the entries that
        // stayed open.
        click(Steps.row(done, "Rake"), R.id.todo_text);
        assertEquals(2, open.getAdapter().getCount());
        assertEquals("Weed", AppFlow.text(open.getChildAt(0), R.id.todo_text));
        assertEquals("Rake", AppFlow.text(open.getChildAt(1), R.id.todo_text));
        assertEquals(1, done.getAdapter().getCount());
        assertEquals(View.VISIBLE, completedHeader.getVisibility());
        todo.onBackPressed();
        AppFlow.idle();

        AppFlow.click(project, R.id.txt_todo);
        GridView grid = project.findViewById(R.id.grid_view_todo);
        assertEquals("+", card(grid.getChildAt(0)));
        // The card counts 2 open and 1 done and lists the open entries first: Weed and Rake, then
        // the struck Mow.
        assertEquals("Garden 2/1|\u2022 Weed|\u2022 Rake|\u2022 Mow~", card(grid.getChildAt(1)));
    }

    @Test
    public void attachingMovesTheListOntoThePlanWhereItIsDeletedFromTheCards() throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Carol");
        String projectId = MeasuringMasterApp.getSelectedprojID();
        // A plan must exist so that the attach screen has something to list.
        AppFlow.newPlan(project, "Ground floor").onBackPressed();
        ToDoActivity todo = Steps.newToDo(project, "Bathroom", "Buy tiles", "Call plumber");
        click(Steps.row((ListView) todo.findViewById(R.id.todo_list), "Call plumber"), R.id.todo_text);

        AppFlow.click(todo, R.id.todo_attach_text);
        ToDoAttachActivity attach = AppFlow.follow(todo, ToDoAttachActivity.class);
        ListView plans = attach.findViewById(R.id.plan_list);
        // The wall list stays hidden, and only plans are offered.
        assertEquals(View.GONE, attach.findViewById(R.id.wall_list).getVisibility());
        // The row view comes from the adapter because performItemClick needs a view for position
        // 0.
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        PlanActivity plan = AppFlow.follow(attach, PlanActivity.class);
        // The tap places the list on the plan.
        AppFlow.tap(plan.findViewById(R.id.plan_draw_view), 150, 200);
        plan.onBackPressed();
        AppFlow.idle();
        // The shadow activities need each result handed back with receiveResult, so it goes in
        // turn from the plan to the attach screen and from the attach screen to the editor.
        Steps.returnResult(plan, attach);
        Steps.returnResult(attach, todo);
        assertEquals("Added to \"Ground floor\"", AppFlow.text(todo.getWindow().getDecorView(), R.id.todo_attach_text));
        // Attaching keeps each entry's state: Buy tiles stays open and Call plumber stays done.
        Steps.row((ListView) todo.findViewById(R.id.todo_list), "Buy tiles");
        Steps.row((ListView) todo.findViewById(R.id.todo_list_completed), "Call plumber");
        todo.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(projectId, 1f);
        fresh.loadProjectTodo(loaded, 20f);
        // After attaching, the project's own to-do list is empty, and the list lives on as a note
        // on the plan with its name and entries.
        assertTrue(loaded.getTodo().isEmpty());
        NoteModel moved = loaded.getPlans().get(0).getAllNotes().get(0);
        assertEquals("Bathroom", moved.getName());
        assertEquals("Buy tiles", moved.getAllOpenTodos().get(0).getText());
        assertEquals("Call plumber", moved.getAllDoneTodos().get(0).getText());

        AppFlow.click(project, R.id.txt_todo);
        GridView grid = project.findViewById(R.id.grid_view_todo);
        // The card still appears in the grid, now marked "@" as attached, with 1 open and 1 done
        // entry.
        assertEquals("Bathroom 1/1@|\u2022 Buy tiles|\u2022 Call plumber~", card(grid.getChildAt(1)));
        grid.getChildAt(1).findViewById(R.id.icon_delete_todo).performClick();
        AppFlow.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // Deleting the only card shows the empty placeholder, and the reload shows that the note
        // was also removed from the plan.
        assertEquals(View.VISIBLE, project.findViewById(R.id.linearLayoutNoToDo).getVisibility());
        loaded = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(projectId, 1f);
        assertTrue(loaded.getPlans().get(0).getAllNotes().isEmpty());
    }

    @Test
    public void entriesAddedAndTickedOnAPlanAreUndoneAndRedone() {
        PlanActivity plan = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "Flat", "Carol"), "Ground floor");
        AppFlow.click(plan, R.id.menu_feedback_todo);
        AppFlow.tap(plan.findViewById(R.id.plan_draw_view), 150, 200);
        NoteModel todo = MeasuringMasterApp.getProjectManager(plan)
                .getProjectById(MeasuringMasterApp.getSelectedprojID()).getPlans().get(0).getAllNotes().get(0);
        for (String entry : new String[]{"Sand", "Paint"}) {
            AppFlow.type(plan, R.id.popover_note_todo_input, entry);
            AppFlow.click(plan, R.id.popover_note_todo_add_button);
        }
        // Ticking Sand in the plan's popover makes it the only done entry.
        click(Steps.row((ListView) plan.findViewById(R.id.popover_note_todo_list), "Sand"), R.id.todo_text);
        assertEquals("[Sand]", todo.getAllDoneTodos().toString());
        AppFlow.click(plan, R.id.menu_undo);
        // Undoing the tick reopens Sand after Paint.
        assertEquals("[Paint, Sand]", todo.getAllOpenTodos().toString());
        AppFlow.click(plan, R.id.menu_redo);
        assertEquals("[Sand]", todo.getAllDoneTodos().toString());
        AppFlow.click(plan, R.id.menu_undo);
        AppFlow.click(plan, R.id.menu_undo);
        // Of the two undos, the first unticks Sand again and the second removes Paint, which
        // leaves only Sand.
        assertEquals("[Sand]", todo.getTodos().toString());
    }
}
