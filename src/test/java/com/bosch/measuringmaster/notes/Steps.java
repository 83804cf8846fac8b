package com.bosch.measuringmaster.notes;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps through the project screen that the note and to-do tests share. */
final class Steps {

    /**
     * Only static steps; never instantiated.
     */
    private Steps() {
    }

    /** Opens a drawer section, taps its create icon and names the new item in the dialog. */
    static <T extends Activity> T create(RetrieveCustomerData project, int section, int nameField, int save,
                                         String name, Class<T> editor) {
        // Notes and to-dos are named in a dialog that is looked up under the tag "planDialog".
        AppFlow.saveNew(project, section, R.id.imageCreateIcon, "planDialog", nameField, save, name);
        return AppFlow.follow(project, editor);
    }

    static NoteActivity newNote(RetrieveCustomerData project, String name) {
        return create(project, R.id.txt_notes, R.id.note_edit_text, R.id.saveButton_note, name, NoteActivity.class);
    }

    /** A new to-do list with the entries typed in order, one second apart. */
    static ToDoActivity newToDo(RetrieveCustomerData project, String name, String... entries) {
        ToDoActivity todo = create(project, R.id.txt_todo, R.id.todo_edit_text, R.id.saveButton_todo, name, ToDoActivity.class);
        for (String entry : entries) {
            // The pause runs before every entry, including the first, so the entries are created
            // one second apart.
            AppFlow.idle(Duration.ofSeconds(1));
            AppFlow.type(todo, R.id.todo_input, entry);
            AppFlow.click(todo, R.id.todo_add_button);
        }
        return todo;
    }

    /** Hands the result of {@code from} back to the activity that started it. */
    static void returnResult(Activity from, Activity to) {
        // The result is delivered against the intent that started {@code from}, with the code and
        // data {@code from} set. It reaches {@code to} only through this call.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppFlow.idle();
    }

    /** The laid-out row of a to-do list showing the entry. */
    static View row(ListView list, String entry) {
        // Only rows that are laid out are searched, so the entry must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (entry.equals(AppFlow.text(list.getChildAt(i), R.id.todo_text))) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test instead of returning null.
        throw new AssertionError("no row " + entry);
    }
}
