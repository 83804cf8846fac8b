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

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Helpers for the project overview tests: seeded projects, the grid, its search and delete. */
final class Overview {

    /**
     * This class only holds static helpers and has no instances.
     */
    private Overview() {
    }

    static IProjectManager projects() {
        // The cast requires the running application to be a MeasuringMasterApp.
        return ((MeasuringMasterApp) AppFlow.app()).getProjectManager();
    }

    /** Saves a project as an earlier session of the app would have left it. */
    static ProjectModel seed(String name, long modified) {
        ProjectModel project = projects().createProjectWithName(name);
        // The date is set before saving so it is stored. The grid lists newer projects first, for
        // example Porch at 2000 before Yard at 1000.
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
        // With submit false, only the text changes. The filter is awaited instead of assumed to be
        // immediate.
        AppFlow.await("the filter", () -> grid(main).getCount() == rows);
    }

    /** The project names the grid shows, in order ("+" for the create-project cell). */
    static List<String> shown(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(main).getCount(); i++) {
            ProjectModel project = (ProjectModel) grid(main).getItemAtPosition(i);
            // A null item is the create-project cell.
            names.add(project == null ? "+" : project.getName());
        }
        return names;
    }

    /** Taps the delete icon on the grid cell of the project at the position; returns the question. */
    static AlertDialog tapDelete(MainActivity main, int position) {
        // getChildAt counts the laid-out children, so it matches the position only while the grid
        // is scrolled to the top.
        grid(main).getChildAt(position).findViewById(R.id.icon_delete_project).performClick();
        // Idling lets the dialog appear before the latest one is read.
        AppFlow.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
