/*
 * Drives the notes screens of a project through the AppFlow helpers and Steps under Robolectric.
 * It covers the notes grid with its search and delete, the attach screen, a camera photo in the
 * picture editor and the tablet details panel. Each test starts the app, creates a project and
 * then works only through views, clicks and started intents. The private helpers turn the grid's
 * laid-out children into a compact string, so that a whole list is compared in one assertion.
 * Persistence is checked at the end by reading the project again through a new ProjectManagerImpl,
 * which shows what was stored and not what the open screens hold.
 */
package com.bosch.measuringmaster.notes;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.EditNotePictureActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.NoteAttachActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The notes list, the name dialog and panel, the attach screen and the picture editor. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    /** The cards of the notes grid: "+" for the create card, the name, "@" when attached. */
    private static String cards(GridView grid) {
        // Walks only the children currently laid out, in grid order, and counts a card whose
        // detail container is not visible as the create card; a result looks like "+;Hall;<note
        // name>@;Kitchen;".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (card.findViewById(R.id.relativeLayoutPlanDetailContainer).getVisibility() != View.VISIBLE) {
                s.append("+;");
            } else {
                s.append(AppFlow.text(card, R.id.label_plan_name))
                        .append(card.findViewById(R.id.img_attached_note).getVisibility() == View.VISIBLE ? "@;" : ";");
            }
        }
        return s.toString();
    }

    private static View card(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matches the whole name exactly and returns the first match; if no card matches, the
            // test fails with an AssertionError.
            if (name.equals(AppFlow.text(grid.getChildAt(i), R.id.label_plan_name))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    private static void search(RetrieveCustomerData project, String query, String expected) throws Exception {
        ((SearchView) project.findViewById(R.id.search_view)).setQuery(query, false);
        GridView grid = project.findViewById(R.id.grid_view_note);
        // Passing false to setQuery filters without submitting, and AppFlow.await waits until the
        // grid shows the expected cards instead of checking only once.
        AppFlow.await(() -> expected.equals(cards(grid)));
    }

    /** A plan with a note and a to-do placed on it. */
    private static void planWithNoteAndToDo(RetrieveCustomerData project) {
        // Places a note and then a to-do at two different points of the plan; Back and idle let
        // the plan close before the caller goes on.
        PlanActivity plan = AppFlow.newPlan(project, "Ground floor");
        AppFlow.click(plan, R.id.menu_feedback_note);
        AppFlow.tap(plan.findViewById(R.id.plan_draw_view), 100, 150);
        AppFlow.click(plan, R.id.menu_feedback_todo);
        AppFlow.tap(plan.findViewById(R.id.plan_draw_view), 200, 300);
        plan.onBackPressed();
        AppFlow.idle();
    }

    @Test
    public void notesListIsNewestFirstSearchableAndDeletable() throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        String projectId = MeasuringMasterApp.getSelectedprojID();
        AppFlow.click(project, R.id.txt_notes);
        AppFlow.click(project, R.id.imageCreateIcon);
        View dialog = ((DialogFragment) project.getFragmentManager().findFragmentByTag("planDialog")).getView();
        EditText name = dialog.findViewById(R.id.note_edit_text);
        assertEquals("New note", name.getText().toString());
        // A touch on the name field clears the suggested "New note" name.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("", name.getText().toString());
        // A name made only of spaces counts as empty and keeps Save disabled.
        name.setText("   ");
        assertFalse(dialog.findViewById(R.id.saveButton_note).isEnabled());
        name.setText("Kitchen");
        dialog.findViewById(R.id.saveButton_note).performClick();
        AppFlow.idle();
        AppFlow.follow(project, NoteActivity.class).onBackPressed();
        // The waits space out the creation times, and the newest-first order of the grid depends
        // on them.
        AppFlow.idle(Duration.ofSeconds(2));
        planWithNoteAndToDo(project);
        AppFlow.idle(Duration.ofSeconds(2));
        Steps.newNote(project, "Hall").onBackPressed();

        // choosing Notes again while the notes list is shown
        AppFlow.click(project, R.id.txt_notes);
        GridView grid = project.findViewById(R.id.grid_view_note);
        String planNote = project.getString(R.string.note);
        // The items were created in the order Kitchen, plan note, Hall, so after the create card
        // they show newest first. The plan's note uses the note string and is marked "@" as
        // attached, and the plan's to-do does not appear in this grid.
        assertEquals("+;Hall;" + planNote + "@;Kitchen;", cards(grid));
        // Search ignores case and hides the create card while a query is set.
        search(project, "KIT", "Kitchen;");
        search(project, "zzz", "");
        // When nothing matches, the grid is empty and the search result text is shown.
        assertEquals(View.VISIBLE, project.findViewById(R.id.search_result_text_notes).getVisibility());
        search(project, "", "+;Hall;" + planNote + "@;Kitchen;");

        card(grid, "Kitchen").findViewById(R.id.icon_delete_plan).performClick();
        AppFlow.idle();
        // Deleting asks for confirmation, and the card goes only once the positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertEquals("+;Hall;" + planNote + "@;", cards(grid));
        // A new manager reads the stored project, so these checks cover what was saved rather than
        // the open screen's model.
        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(projectId);
        fresh.loadProjectNote(loaded, 20f);
        // Only the loose note Hall remains in the project's own note list; the plan's note is not
        // counted there.
        assertEquals(1, loaded.getNote().size());
        assertEquals("Hall", loaded.getNote().get(0).getName());
    }

    @Test
    public void attachScreenOffersNothingInAnEmptyProjectAndShowsWhereANoteIs() throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        String projectId = MeasuringMasterApp.getSelectedprojID();
        // A note created in a project that has no plans yet, to reach the attach screen's empty
        // state.
        NoteActivity loose = Steps.newNote(project, "Loose");
        AppFlow.click(loose, R.id.note_attach_text);
        NoteAttachActivity attach = AppFlow.follow(loose, NoteAttachActivity.class);
        // With nothing to attach to, the screen shows the no-items text and hides the to-do list
        // section.
        assertEquals("No items found", AppFlow.text(attach.getWindow().getDecorView(), R.id.plan_attached_name));
        assertEquals(View.GONE, attach.findViewById(R.id.layout_list_todo).getVisibility());
        attach.finish();
        loose.onBackPressed();
        AppFlow.idle();

        planWithNoteAndToDo(project);
        AppFlow.click(project, R.id.txt_notes);
        GridView grid = project.findViewById(R.id.grid_view_note);
        View planNote = card(grid, project.getString(R.string.note));
        grid.performItemClick(planNote, grid.indexOfChild(planNote), 0);
        NoteActivity note = AppFlow.follow(project, NoteActivity.class);
        assertEquals("Added to \"Ground floor\"", AppFlow.text(note.getWindow().getDecorView(), R.id.note_attach_text));
        ListView elements = note.findViewById(R.id.note_elements_list);
        ((EditText) elements.getChildAt(0).findViewById(R.id.note_edit_text)).setText("Crack in wall");
        AppFlow.click(note, R.id.note_attach_text);
        attach = AppFlow.follow(note, NoteAttachActivity.class);
        assertEquals("Added to \"Ground floor\"", AppFlow.text(attach.getWindow().getDecorView(), R.id.plan_attached_name));
        // Clicking the attached plan starts PlanActivity with the plan id and the note id as
        // extras, checked against the first plan and its first note.
        AppFlow.click(attach, R.id.plan_attached_name);
        Intent opened = shadowOf(attach).getNextStartedActivity();
        assertEquals(PlanActivity.class.getName(), opened.getComponent().getClassName());
        ProjectModel current = MeasuringMasterApp.getProjectManager(note).getProjectById(projectId);
        String planId = current.getPlans().get(0).getIdentifier();
        assertEquals(planId, opened.getStringExtra(PlanActivity.KEY_PLAN_ID));
        assertEquals(current.getPlans().get(0).getAllNotes().get(0).getIdentifier(), opened.getStringExtra(PlanActivity.KEY_NOTE_ID));
        attach.finish();
        note.onBackPressed();
        AppFlow.idle();

        ProjectModel loaded = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(projectId, 1f);
        // The edited text must be found on the plan's first note after a fresh load.
        assertEquals("Crack in wall", loaded.getPlanById(planId).getAllNotes().get(0).getNoteElements().get(0).getElementText());
    }

    @Test
    public void cameraPhotoIsRotatedAndRemovedInThePictureEditor() throws Exception {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        String projectId = MeasuringMasterApp.getSelectedprojID();
        NoteActivity note = Steps.newNote(project, "Kitchen");
        AppFlow.click(note, R.id.icon_camera);
        // The item at index 1 of the chooser leads to the image-capture intent asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppFlow.idle();
        Intent camera = shadowOf(note).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its photo where the app asked it to
        try (OutputStream out = note.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // The width is 40 and the height 30, so the rotation can be seen later as swapped
            // dimensions.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK with no data makes the note take the photo as its first element.
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, null);
        AppFlow.idle();
        ListView list = note.findViewById(R.id.note_elements_list);
        NoteElementModel element = (NoteElementModel) list.getAdapter().getItem(0);
        View image = list.getChildAt(0).findViewById(R.id.note_image_view);
        assertEquals(View.VISIBLE, image.getVisibility());

        image.performClick();
        AppFlow.idle();
        EditNotePictureActivity editor = AppFlow.follow(note, EditNotePictureActivity.class);
        AppFlow.click(editor, R.id.btn_rotate_picture);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which reads the size of the saved file without loading its
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(element.getImageFile().getAbsolutePath(), size);
        // 30 × 40 after one rotation shows that the rotated image was written back to the
        // element's file.
        assertEquals(30, size.outWidth);
        assertEquals(40, size.outHeight);
        AppFlow.click(editor, R.id.btn_delete_picture);
        // Once the picture is removed, the delete button is disabled.
        assertFalse(editor.findViewById(R.id.btn_delete_picture).isEnabled());
        editor.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(projectId);
        fresh.loadProjectNote(loaded, 20f);
        // The reload shows that the removal was stored and not only shown on screen.
        assertFalse(loaded.getNote().get(0).getNoteElements().get(0).hasImage());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletANewNoteIsNamedInItsDetailsPanel() {
        MainActivity main = AppFlow.start();
        // The project is created from the main screen's dialog with a name only.
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        DialogFragment entry = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) entry.getDialog().findViewById(R.id.editText_ProjectName)).setText("House");
        entry.getDialog().findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        AppFlow.idle(Duration.ofSeconds(1));
        AppFlow.click(project, R.id.txt_notes);
        AppFlow.click(project, R.id.imageCreateIcon);
        NoteActivity note = AppFlow.follow(project, NoteActivity.class);
        AppFlow.idle(Duration.ofSeconds(1));
        View panel = note.findViewById(R.id.note_details_slide_in);
        // The details panel is open right after the note is created and holds the suggested "New
        // note".
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText name = note.findViewById(R.id.plan_name_edit_text);
        assertEquals("New note", name.getText().toString());
        name.setText("Hallway");
        AppFlow.click(note, R.id.btn_save);
        AppFlow.idle(Duration.ofSeconds(1));
        // Saving closes the panel and puts the new name in the header.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Hallway", AppFlow.text(note.getWindow().getDecorView(), R.id.text_customer_project_name));
        // closing the panel again drops a name that was not saved
        AppFlow.click(note, R.id.icon_nav_arrow);
        assertEquals(View.VISIBLE, panel.getVisibility());
        name.setText("Hall");
        // The first Back drops the unsaved "Hall" and the field shows the saved name again; the
        // second Back then leaves the note.
        note.onBackPressed();
        AppFlow.idle(Duration.ofSeconds(1));
        assertEquals("Hallway", name.getText().toString());
        note.onBackPressed();
        AppFlow.idle();

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(MeasuringMasterApp.getSelectedprojID());
        fresh.loadProjectNote(loaded, 20f);
        // Only the saved name reaches storage.
        assertEquals("Hallway", loaded.getNote().get(0).getName());
    }
}
