package com.bosch.measuringmaster.notes;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The text-box dialog on a plan: trimmed text, the counter, and removal of empty text boxes. */
@RunWith(RobolectricTestRunner.class)
public class TextBoxTest {

    /**
     * Looked up on every call, so a dialog opened by a later tap is found rather than an earlier
     * one.
     */
    private static View dialog(PlanActivity plan) {
        return ((DialogFragment) plan.getFragmentManager().findFragmentByTag("noteDialog")).getView();
    }

    @Test
    public void emptyTextBoxesAreRemoved() {
        PlanActivity plan = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "House", "Alice"), "Ground floor");
        PlanModel model = MeasuringMasterApp.getProjectManager(plan)
                .getProjectById(MeasuringMasterApp.getSelectedprojID()).getPlans().get(0);
        View canvas = plan.findViewById(R.id.plan_draw_view);

        // a new text box left with Back is dropped
        AppFlow.click(plan, R.id.menu_text);
        AppFlow.tap(canvas, 100, 150);
        // The tap adds the text box to the model at once, before any text is entered.
        assertEquals(1, model.getAllNotes().size());
        ((DialogFragment) plan.getFragmentManager().findFragmentByTag("noteDialog")).getDialog()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The Back key goes to the dialog's window, not to the activity, so only the dialog is
        // closed.
        AppFlow.idle();
        assertTrue(model.getAllNotes().isEmpty());

        // text is stored trimmed; the counter shows what is left of 30 characters
        AppFlow.click(plan, R.id.menu_text);
        AppFlow.tap(canvas, 100, 150);
        EditText text = dialog(plan).findViewById(R.id.txt_edit_note);
        text.setText("  Door  ");
        // The counter counts the untrimmed input: 30 - 8 characters of "  Door  " = 22.
        assertEquals("22", AppFlow.text(dialog(plan), R.id.txt_note_len));
        // Done commits the text; it is trimmed only when stored.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
        NoteModel box = model.getAllNotes().get(0);
        assertEquals(NoteType.TextBox, box.getNoteType());
        assertEquals("Door", box.getNoteTextBoxElements().get(0).getText());

        // emptying an existing text box deletes it
        // one frame is drawn so that the text box knows where it is on screen
        canvas.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // The select tool, tapped at the same point (100, 150), reopens the existing box.
        AppFlow.click(plan, R.id.menu_select);
        AppFlow.tap(canvas, 100, 150);
        text = dialog(plan).findViewById(R.id.txt_edit_note);
        assertEquals("Door", text.getText().toString());
        // A single space is empty once trimmed.
        text.setText(" ");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
        assertTrue(model.getAllNotes().isEmpty());
    }
}
