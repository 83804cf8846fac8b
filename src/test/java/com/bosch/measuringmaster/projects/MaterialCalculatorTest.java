/*
 * Tests how the material calculator opens from a project under Robolectric. On a phone-size
 * screen, the calculator button is enabled only once the project has a wall. The calculate button
 * is enabled only after walls are chosen, and the list page shows the chosen wall's side and total
 * areas in metres. With a tablet qualifier, the project is created through its dialog and the wall
 * is saved through the project manager. The button then opens the calculator as a dialog fragment
 * while a receiver export check is active.
 */
package com.bosch.measuringmaster.projects;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorListActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialCalculatorTest {

    @Test
    public void chosenWallIsListedWithItsAreas() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat", "Alice");
        // The unit is set straight on the settings, so the areas read in m².
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        // The button is off while the project has no wall, and on after one is added.
        assertFalse(project.findViewById(R.id.btn_Material_Calculator).isEnabled());
        AppFlow.addWall(project, "North", null);
        assertTrue(project.findViewById(R.id.btn_Material_Calculator).isEnabled());
        AppFlow.click(project, R.id.btn_Material_Calculator);
        MaterialCalculatorActivity choose = AppFlow.follow(project, MaterialCalculatorActivity.class);
        // Calculate stays off until choose picks the walls.
        assertFalse(choose.findViewById(R.id.btn_calculate).isEnabled());
        AppFlow.click(choose, R.id.btn_choose);
        assertTrue(choose.findViewById(R.id.btn_calculate).isEnabled());
        AppFlow.click(choose, R.id.btn_calculate);
        MaterialCalculatorListActivity list = AppFlow.follow(choose, MaterialCalculatorListActivity.class);

        // an unmeasured wall counts 2450 mm by 2450 mm on each side: 6.0025 m2 per side, with its unit
        View page = list.findViewById(R.id.wall_screen);
        assertEquals("North", AppFlow.text(page, R.id.unattachedWalls_wall));
        assertEquals("6 m²", AppFlow.text(page, R.id.value_wall_area1_wall));
        assertEquals("6 m²", AppFlow.text(page, R.id.value_wall_area2_wall));
        // The shown values are rounded: each side of 6.0025 m² reads "6 m²", and both sides,
        // 12.005 m², read "12 m²".
        assertEquals("12 m²", AppFlow.text(page, R.id.value_total_wall_area_wall));
    }

    /** On a tablet the calculator opens as a dialog, its receiver registered as not exported as Android 14 on requires. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheCalculatorDialogOpensWithItsReceiverNotExported() throws Throwable {
        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        // The create-project dialog is found by its fragment tag "dialog".
        Dialog entry = ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) entry.findViewById(R.id.editText_ProjectName)).setText("Flat");
        entry.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        IProjectManager projects = MeasuringMasterApp.getProjectManager(project);
        // The wall is added to the stored project model and saved directly, without going through
        // the wall screens.
        ProjectModel model = projects.getProjectById(MeasuringMasterApp.getSelectedprojID());
        model.addWall(WallModel.newInstance("North"));
        projects.saveProjectWithWall(model);
        AppFlow.click(project, R.id.txt_customer_data);
        // Opening the calculator runs inside the receiver export check, which wraps the click that
        // registers the receiver.
        AppFlow.withReceiverExportChecked(() -> AppFlow.click(project, R.id.btn_Material_Calculator));
        // On this screen size the calculator appears as a fragment tagged
        // "material_calculator_dialog".
        assertNotNull(project.getFragmentManager().findFragmentByTag("material_calculator_dialog"));
    }
}
