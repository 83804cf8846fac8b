/*
 * Draws one line in a new quick sketch, leaves the editor with the back button, and reloads the
 * project's plans from storage. It then checks that the plan was saved under its name, is flagged
 * as a quick sketch and holds the wall.
 */
package com.bosch.measuringmaster.editor;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuickSketchTest {

    @Test
    public void sketchedLineIsSavedAsAQuickSketch() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Ann");
        PlanActivity editor = EditorFlow.newSketch(project, "Garage");
        AppFlow.drag(editor.findViewById(R.id.plan_draw_view), 60, 150, 260, 150);
        assertEquals(1, editor.getPlan().getAllWalls().size());
        // Going back is what stores the plan. The idle call lets the queued work finish before the
        // reload.
        AppFlow.click(editor, R.id.text_nav_back);
        AppFlow.idle();

        ProjectModel current = editor.getCurrentProject();
        // Reloading replaces the in-memory plans with the stored ones, so the assertions that
        // follow check what was saved, not the editor's live model.
        MeasuringMasterApp.getProjectManager(project).loadProjectPlans(current, 20f);
        PlanModel saved = current.getPlanById(editor.getPlan().getIdentifier());
        assertEquals("Garage", saved.getName());
        assertTrue(saved.isQuickSketch());
        assertEquals(1, saved.getAllWalls().size());
    }
}
