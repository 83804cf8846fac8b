package com.bosch.measuringmaster.model;

import android.graphics.Color;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectStoreTest {

    /** Read back with every value that was written (the reader may fill in defaults for unset ones). */
    private static void assertSame(Object made, Object read) throws JSONException {
        // Keys are checked only one way, so read may carry extra keys. Leaves compare with equals,
        // so numbers must also match in boxed type.
        if (made instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) made).keys(); keys.hasNext(); ) {
                String key = keys.next();
                assertTrue(key, ((JSONObject) read).has(key));
                assertSame(((JSONObject) made).get(key), ((JSONObject) read).get(key));
            }
        } else if (made instanceof JSONArray) {
            // The array's text is the message, so a length mismatch shows what was written.
            assertEquals(made.toString(), ((JSONArray) made).length(), ((JSONArray) read).length());
            for (int i = 0; i < ((JSONArray) made).length(); i++) {
                assertSame(((JSONArray) made).get(i), ((JSONArray) read).get(i));
            }
        } else {
            assertEquals(made, read);
        }
    }

    /**
     * Parts are paired by index, so the reader must keep the order in which they were added.
     */
    private static <T> void assertSaved(List<T> made, List<T> read, Function<T, JSONObject> json) throws JSONException {
        assertEquals(made.size(), read.size());
        for (int i = 0; i < made.size(); i++) {
            assertSame(json.apply(made.get(i)), json.apply(read.get(i)));
        }
    }

    @Test
    public void projectWithAllItsPartsIsSavedReadBackRenamedAndDeleted() throws JSONException {
        MainActivity main = AppFlow.start();
        RetrieveCustomerData screen = AppFlow.createProject(main, "Loft", "Ann");
        IProjectManager pm = MeasuringMasterApp.getProjectManager(screen);
        ProjectModel project = pm.getProjectById(MeasuringMasterApp.getSelectedprojID());

        PlanModel plan = PlanModel.newInstance("Ground floor", false);
        // The three points form a right triangle 4000 by 3000, and its walls go a to b, b to c,
        // then c back to a; the middle wall differs in colour and thickness.
        PointModel a = plan.createPointWithPosition(new CGPoint(0, 0));
        PointModel b = plan.createPointWithPosition(new CGPoint(4000, 0));
        PointModel c = plan.createPointWithPosition(new CGPoint(0, 3000));
        plan.addWall(plan.createWallWithStartPoint(a, b, false, Color.BLACK, 100f));
        plan.addWall(plan.createWallWithStartPoint(b, c, false, Color.BLUE, 120f));
        plan.addWall(plan.createWallWithStartPoint(c, a, false, Color.BLACK, 100f));
        plan.calculateAllWallCorners();
        plan.addPlanObject(plan.createPlanObjectAtPosition(new CGPoint(500, 500), PlanObjectType.Stairs));
        plan.addMeasureLine(plan.createMeasureLineWithStartPoint(new CGPoint(0, 100), new CGPoint(2000, 100)));
        NoteModel planNote = plan.createNoteAtPosition("Socket", new CGPoint(900, 300), NoteType.Text);
        plan.addNote(planNote);
        plan.setModified(true);
        project.addPlan(plan);
        pm.saveProject(project);

        WallModel wall = WallModel.newInstance("North wall");
        // The window sits on the wall's first side and shares the wall's undo manager.
        wall.addObject(new ObjectModel(new CGPoint(1200, 800), ObjectType.Window, WallSideSelection.First, wall.getUndoManager()));
        project.addWall(wall);
        pm.saveProjectWithWall(project);

        PictureModel photo = PictureModel.newInstance("Facade", new Date(), false);
        photo.addWallLine(photo.createLineWithStartPoint(photo.createPointWithPosition(new CGPoint(10, 10)),
                photo.createPointWithPosition(new CGPoint(300, 10)), false, Color.RED, 3f));
        // The second picture differs from the first only in its boolean flag and its lack of
        // lines.
        PictureModel thermal = PictureModel.newInstance("Window frame", new Date(), true);
        for (PictureModel picture : new PictureModel[]{photo, thermal}) {
            picture.setModified(true);
            project.addPictureModel(picture);
        }
        pm.savePictureProject(project);

        NoteModel note = new NoteModel("Keys at the neighbour", new CGPoint(), NoteType.Text, new UndoManager(),
                project.getImagesFolder(), project.getAudioFolder(), "0");
        note.setModified(true);
        project.addNote(note);
        pm.saveProjectWithNote(project);
        NoteModel todo = new NoteModel("Order", new CGPoint(), NoteType.Todos, new UndoManager(),
                project.getImagesFolder(), project.getAudioFolder(), "0");
        todo.addTodo(new NoteTodoModel("Paint"));
        todo.setModified(true);
        project.addTodo(todo);
        pm.saveProjectWithTodo(project);

        File folder = new File(FileUtils.getDirectory("projects"), project.getIdentifier());
        // Each part gets its own folder named by its identifier, under a subfolder for its kind.
        assertTrue(new File(folder, "plans/" + plan.getIdentifier() + "/plan.json").isFile());
        assertTrue(new File(folder, "walls/" + wall.getIdentifier() + "/wall.json").isFile());
        assertTrue(new File(folder, "pictures/" + thermal.getIdentifier() + "/picture.json").isFile());
        assertTrue(new File(folder, "note/" + note.getIdentifier() + "/note.json").isFile());
        assertTrue(new File(folder, "todo/" + todo.getIdentifier() + "/todo.json").isFile());

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        // Only this test's project is on disk, so a fresh manager lists exactly one.
        assertEquals(1, fresh.getProjects().size());
        ProjectModel read = fresh.getProjectById(project.getIdentifier(), 1f);
        fresh.loadProjectWalls(read, 1f);
        fresh.loadProjectNote(read, 1f);
        fresh.loadProjectTodo(read, 1f);
        assertSame(project.toJSON(), read.toJSON());
        assertEquals("Ann", read.getCustomerName());
        assertSaved(project.getPlans(), read.getPlans(), PlanModel::toJSON);
        // All three triangle walls come back with the plan.
        assertEquals(3, read.getPlans().get(0).getAllWalls().size());
        // a wall of the list is written with new corner points each time
        assertSaved(project.getWalls(), read.getWalls(), w -> {
            JSONObject json = w.toWallJSON();
            // The two corner ids are removed from both sides, so every other wall key must still
            // match.
            json.remove("startPoint.identifier");
            json.remove("endPoint.identifier");
            return json;
        });
        assertSaved(project.getPictures(), read.getPictures(), PictureModel::toJSON);
        assertSaved(project.getNote(), read.getNote(), NoteModel::toJSON);
        assertSaved(project.getTodo(), read.getTodo(), NoteModel::toJSON);

        // The rename goes through the phone edit screen, as a user would do it.
        AppFlow.click(screen, R.id.btn_edit_project);
        EntryCustomerDataPhone edit = AppFlow.follow(screen, EntryCustomerDataPhone.class);
        AppFlow.type(edit, R.id.editText_ProjectName, "Attic");
        AppFlow.click(edit, R.id.btn_create_project);
        // The edit screen was started for a result. Robolectric does not deliver it on its own, so
        // the test hands it to the project screen with the code shown.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 120, null);
        AppFlow.idle();
        // A new manager reads the new name from disk.
        assertEquals("Attic", ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(project.getIdentifier()).getName());

        // Deleting removes the whole project folder, and a new manager no longer finds the
        // project.
        assertTrue(pm.deleteProject(project));
        assertFalse(folder.exists());
        assertNull(ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(project.getIdentifier()));
    }

    /** A plan made in the new-plan dialog is stored under the name typed there, before its editor saves it. */
    @Test
    public void aNewPlanIsStoredUnderTheNameOfItsDialog() {
        RetrieveCustomerData screen = AppFlow.createProject(AppFlow.start(), "Loft", "Ann");
        AppFlow.newPlan(screen, "Ground floor");
        // The plan is read through a new manager, so its name must already be in the saved files.
        ProjectModel read = ProjectManagerImpl.newInstance(AppFlow.app()).getProjectById(MeasuringMasterApp.getSelectedprojID(), 1f);
        assertEquals("Ground floor", read.getPlans().get(0).getName());
    }
}
