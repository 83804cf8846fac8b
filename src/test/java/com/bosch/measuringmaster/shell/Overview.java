package com.bosch.measuringmaster.shell;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.SearchView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Helpers for the project overview tests: the overview's controller and waiting for its filter. */
final class Overview {

    private Overview() {
    }

    /** Like AppFlow.start(), but keeps the overview's controller so the test can leave and return. */
    static ActivityController<MainActivity> start() {
        AppFlow.grantStorage();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppFlow.idle(Duration.ofSeconds(3));
        return AppFlow.followController(splash, MainActivity.class);
    }

    /** Runs posted work until the condition holds (the grid's filter runs on its own thread). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            AppFlow.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static IProjectManager projects() {
        return ((MeasuringMasterApp) AppFlow.app()).getProjectManager();
    }

    /** Saves a project as an earlier session of the app would have left it. */
    static ProjectModel seed(String name, long modified) {
        ProjectModel project = projects().createProjectWithName(name);
        project.setModifiedDate(new Date(modified));
        projects().saveProject(project);
        return project;
    }

    static GridView grid(MainActivity main) {
        return main.findViewById(R.id.grid_view_projects);
    }

    /** Types into the overview's search field and waits for the grid to show the given count. */
    static void search(MainActivity main, String text, int rows) {
        ((SearchView) main.findViewById(R.id.search_view)).setQuery(text, false);
        await(() -> grid(main).getCount() == rows);
    }

    /** The project names the grid shows, in order ("+" for the create-project cell). */
    static List<String> shown(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(main).getCount(); i++) {
            ProjectModel project = (ProjectModel) grid(main).getItemAtPosition(i);
            names.add(project == null ? "+" : project.getName());
        }
        return names;
    }

    /** Taps the delete icon on the grid cell of the project at the position; returns the question. */
    static AlertDialog tapDelete(MainActivity main, int position) {
        grid(main).getChildAt(position).findViewById(R.id.icon_delete_project).performClick();
        AppFlow.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
