/*
 * Seeds the projects folder before the app starts with three kinds of damage: a readable project
 * whose plan list names one plan with no file and one with cut-off JSON, a project whose own file
 * is cut off, and a folder with no project file. The test then checks that the project grid and
 * the opened project cope.
 */
package com.bosch.measuringmaster.model;

import android.widget.GridView;
import android.widget.ListAdapter;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DamagedStoreTest {

    /**
     * Paths are relative to the projects folder, and missing parent folders are created first.
     */
    private static void write(String path, String text) throws Exception {
        File file = new File(FileUtils.getDirectory("projects"), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void unreadableFilesAreSkippedAndTheRestOpens() throws Exception {
        String now = JsonUtils.dateToRfc3339(new Date());
        write("G1/project.json", new JSONObject().put("identifier", "G1").put("name", "Garage")
                .put("customerName", "Ann").put("createdDate", now).put("modifiedDate", now)
                .put("planIdentifiers", new JSONArray().put("P1").put("P2")).toString());
        write("G1/plans/P2/plan.json", "{\"identifier\":\"P2\",\"name\":");
        write("B1/project.json", "{\"identifier\":\"B1\",\"name\":\"Broken");
        new File(FileUtils.getDirectory("projects"), "E1").mkdirs();

        MainActivity main = AppFlow.start();
        ListAdapter grid = ((GridView) main.findViewById(R.id.grid_view_projects)).getAdapter();
        // The grid shows two entries, and the one readable project sits at position 1.
        assertEquals(2, grid.getCount());
        assertEquals("Garage", ((ProjectModel) grid.getItem(1)).getName());

        ((GridView) main.findViewById(R.id.grid_view_projects)).performItemClick(null, 1, 1);
        AppFlow.idle();
        RetrieveCustomerData screen = AppFlow.follow(main, RetrieveCustomerData.class);
        ProjectModel open = MeasuringMasterApp.getProjectManager(screen).getProjectById("G1");
        assertEquals("Ann", open.getCustomerName());
        // Neither the plan without a file nor the plan with cut-off JSON is loaded.
        assertTrue(open.getPlans().isEmpty());
    }
}
