/*
 * Drives the note screens end to end under Robolectric with the AppFlow and Steps helpers. The
 * first test creates a project and a plan, then writes a note with text, a gallery picture and an
 * audio recording. It attaches the note to the plan by tapping a spot on it, then reloads
 * everything with a new project manager to show what was stored. The other two tests recreate the
 * project screen after a process death while the delete dialog is open, and open a note from a
 * list fragment built by its factory.
 */
package com.bosch.measuringmaster.notes;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.NoteAttachActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.fragment.NotesListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void writesANoteWithPictureAndAudioAndAttachesItToAPlan() throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        // The id is read right after creation, while this project is the selected one, so it can
        // be reloaded at the end.
        String projectId = MeasuringMasterApp.getSelectedprojID();
        // The plan is left at once; it is only needed as the attach target later.
        AppFlow.newPlan(project, "Ground floor").onBackPressed();
        NoteActivity note = Steps.newNote(project, "Kitchen");
        ListView list = note.findViewById(R.id.note_elements_list);
        ((EditText) list.getChildAt(0).findViewById(R.id.note_edit_text)).setText("Tiles cracked");

        // a picture from the gallery
        AppFlow.click(note, R.id.icon_camera);
        // The first item of the newest alert dialog starts a pick for result, and the next line
        // captures that intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppFlow.idle();
        Intent pick = shadowOf(note).getNextStartedActivityForResult().intent;
        // A real 40 × 30 JPEG is written so that the Uri returned as the RESULT_OK data points to
        // a readable image.
        File photo = new File(AppFlow.app().getCacheDir(), "tiles.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppFlow.idle();

        // an audio record: start, stop, done
        AppFlow.click(note, R.id.icon_audio);
        View audio = ((DialogFragment) note.getFragmentManager().findFragmentByTag("AudioDialog")).getView();
        // The same record button is clicked twice, so the first click starts recording and the
        // second stops it.
        audio.findViewById(R.id.ic_audio_record).performClick();
        audio.findViewById(R.id.ic_audio_record).performClick();
        audio.findViewById(R.id.save_audio).performClick();
        AppFlow.idle();

        // attach: pick the plan, place the note on it, go back
        AppFlow.click(note, R.id.note_attach_text);
        NoteAttachActivity attach = AppFlow.follow(note, NoteAttachActivity.class);
        ListView plans = attach.findViewById(R.id.plan_list);
        // The adapter's view at position 0 stands for the only plan, "Ground floor".
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        PlanActivity plan = AppFlow.follow(attach, PlanActivity.class);
        // Tapping the draw view at (150, 200) places the note on the plan.
        AppFlow.tap(plan.findViewById(R.id.plan_draw_view), 150, 200);
        plan.onBackPressed();
        AppFlow.idle();
        // Results go back innermost first: from the plan to the attach screen, then from the
        // attach screen to the note.
        Steps.returnResult(plan, attach);
        Steps.returnResult(attach, note);
        assertEquals("Added to \"Ground floor\"", AppFlow.text(note.getWindow().getDecorView(), R.id.note_attach_text));
        note.onBackPressed();
        AppFlow.idle();

        // A new manager reads from storage rather than from the models in memory, so the asserts
        // below check what was saved.
        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(projectId, 1f);
        fresh.loadProjectNote(loaded, 20f);
        // The attached note is stored under the plan, so the project's own note list stays empty.
        assertTrue(loaded.getNote().isEmpty());
        PlanModel groundFloor = loaded.getPlans().get(0);
        assertEquals(1, groundFloor.getAllNotes().size());
        NoteModel saved = groundFloor.getAllNotes().get(0);
        assertEquals("Kitchen", saved.getName());
        NoteElementModel element = saved.getNoteElements().get(0);
        assertEquals("Tiles cracked", element.getElementText());
        assertTrue(element.hasImage());
        // The audio recording is stored as a .3gp file.
        assertTrue(element.getAudioFilePath().endsWith(".3gp"));
    }

    /** The process dies while the delete question for a note is open: the list comes back, the note stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "House", "Alice");
        Steps.newNote(project.get(), "Kitchen").onBackPressed();
        AppFlow.click(project.get(), R.id.txt_notes);
        GridView grid = project.get().findViewById(R.id.grid_view_note);
        // The grid has two cells (the count asserted below), and the note's cell is at position 1.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        NotesListFragment.currentNote = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        // After recreation the dialog is gone and both cells remain, so the pending delete was not
        // carried out.
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_note)).getCount());
    }

    /** The note list made by its factory, without the drawer's arguments, opens a listed note. */
    @Test
    public void listFromItsFactoryOpensANote() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        Steps.newNote(project, "Kitchen").onBackPressed();
        // The list fragment from newInstance replaces the screen content without the drawer's
        // arguments.
        project.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, NotesListFragment.newInstance()).commit();
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_view_note);
        // The click on the note's cell at position 1 is expected to start the NoteActivity that
        // follow picks up.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        AppFlow.follow(project, NoteActivity.class);
    }
}
