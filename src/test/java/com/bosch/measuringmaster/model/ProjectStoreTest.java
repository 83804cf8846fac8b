package com.bosch.measuringmaster.model;

import android.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectStoreTest {

    @Test
    public void createdProjectAndItsPlanComeBackAfterRestart() {
        MainActivity main = AppFlow.start();
        RetrieveCustomerData screen = AppFlow.createProject(main, "Attic", "Jane Roe");
        String id = MeasuringMasterApp.getSelectedprojID();
        File json = new File(FileUtils.getDirectory("projects/" + id), "project.json");
        assertTrue(json.exists());

        IProjectManager fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        ProjectModel loaded = fresh.getProjectById(id);
        assertEquals("Attic", loaded.getName());
        assertEquals("Jane Roe", loaded.getCustomerName());
        assertEquals("Springfield", loaded.getCity());

        AppFlow.idle(Duration.ofSeconds(1));
        AppFlow.click(screen, R.id.lyt_plans);
        AppFlow.click(screen, R.id.imageCreateIcon);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("planDialog");
        ((EditText) dialog.getView().findViewById(R.id.plan_edit_text)).setText("Ground floor");
        dialog.getView().findViewById(R.id.saveButton_plan).performClick();
        AppFlow.idle();
        ActivityController<PlanActivity> editor = AppFlow.followController(screen, PlanActivity.class);
        View canvas = editor.get().findViewById(R.id.plan_draw_view);
        long t = 0;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 150, 0));
        for (int x = 80; x <= 260; x += 20) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, 150, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 260, 150, 0));
        AppFlow.idle();
        editor.pause().stop();
        AppFlow.idle();
        WallModel drawn = MeasuringMasterApp.getProjectManager(main).getProjectById(id).getPlans().get(0).getAllWalls().get(0);
        assertTrue(drawn.getWallLength() > 0);

        fresh = ProjectManagerImpl.newInstance(AppFlow.app());
        loaded = fresh.getProjectById(id, 1f);
        assertEquals(1, loaded.getPlans().size());
        assertEquals("Ground floor", loaded.getPlans().get(0).getName());
        assertEquals(1, loaded.getPlans().get(0).getAllWalls().size());
        assertEquals(drawn.getWallLength(), loaded.getPlans().get(0).getAllWalls().get(0).getWallLength(), 1);
    }
}
