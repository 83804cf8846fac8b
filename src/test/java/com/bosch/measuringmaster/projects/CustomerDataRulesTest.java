/*
 * Checks the entry rules for a project's customer data on a phone: a blank name is refused, a
 * picked role presets the feature checkboxes, user-defined choices carry over to the next new
 * project, and a feature the project already uses cannot be turned off. The helpers open the entry
 * screen from the overview and save it by clicking create. They then hand the overview the result
 * it would get back and follow it to the project screen. boxes() turns the checkbox states into a
 * string so that a whole preset is compared in one assertion.
 */
package com.bosch.measuringmaster.projects;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerDataRulesTest {

    /**
     * The order here sets each digit's place in boxes(): detailed plan, quick sketch, wall, area
     * calculator, picture.
     */
    private static final int[] BOXES = {R.id.checkboxDetailedPlan, R.id.checkboxQuickSketch, R.id.checkboxWall,
            R.id.checkbox_area_calculator, R.id.checkboxPicture};

    /** The feature boxes, in the order of {@link #BOXES}, as "10011". */
    private static String boxes(EntryCustomerDataPhone entry) {
        StringBuilder s = new StringBuilder();
        for (int id : BOXES) {
            // One character is added per id, in array order, so the string has as many digits as
            // BOXES has entries.
            s.append(((CheckBox) entry.findViewById(id)).isChecked() ? '1' : '0');
        }
        return s.toString();
    }

    private static EntryCustomerDataPhone newEntry(MainActivity main) {
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        return AppFlow.follow(main, EntryCustomerDataPhone.class);
    }

    private static RetrieveCustomerData save(MainActivity main, EntryCustomerDataPhone entry) {
        AppFlow.click(entry, R.id.btn_create_project);
        // The runner does not pass a finished activity's result back on its own, so the overview
        // is given result code 99 with no data; it then starts the project screen, which follow()
        // picks up.
        shadowOf(main).receiveResult(new Intent(main, EntryCustomerDataPhone.class), 99, null);
        AppFlow.idle();
        return AppFlow.follow(main, RetrieveCustomerData.class);
    }

    @Test
    public void nameIsRequiredAndARolePresetsTheFeatures() {
        MainActivity main = AppFlow.start();
        EntryCustomerDataPhone entry = newEntry(main);
        // A name of only spaces counts as empty: the screen stays open, the field shows "Required"
        // and no project is stored.
        AppFlow.type(entry, R.id.editText_ProjectName, "   ");
        AppFlow.click(entry, R.id.btn_create_project);
        assertFalse(entry.isFinishing());
        assertEquals("Required", ((EditText) entry.findViewById(R.id.editText_ProjectName)).getError().toString());
        assertTrue(MeasuringMasterApp.getProjectManager(main).getProjects().isEmpty());

        ((Spinner) entry.findViewById(R.id.spinner_selectRole)).setSelection(4); // floor layer
        AppFlow.idle();
        // Picking the role unticks detailed plan, wall and area calculator and leaves quick sketch
        // and picture ticked.
        assertEquals("01001", boxes(entry));
        AppFlow.type(entry, R.id.editText_ProjectName, "Hall");
        RetrieveCustomerData project = save(main, entry);
        ProjectModel model = project.getCurrentProject();
        // The role index and the preset features are stored on the model, and the project screen
        // shows only the tiles of enabled features.
        assertEquals(4, model.getUserRole());
        assertTrue(model.isCheckboxQuickSketch());
        assertFalse(model.isCheckboxAreaCalulator());
        assertEquals(View.VISIBLE, project.findViewById(R.id.lyt_sketch).getVisibility());
        assertEquals(View.GONE, project.findViewById(R.id.lyt_area_calculator).getVisibility());
    }

    @Test
    public void userDefinedChoicesAreRememberedAndFeaturesInUseStayOn() {
        MainActivity main = AppFlow.start();
        EntryCustomerDataPhone entry = newEntry(main);
        assertEquals("11111", boxes(entry)); // user defined, nothing remembered yet
        ((CheckBox) entry.findViewById(R.id.checkboxWall)).setChecked(false);
        RetrieveCustomerData project = save(main, entry);
        // Opening a calculator and leaving it puts the area calculator in use in this project,
        // which later locks its box.
        Calc.open(project, "Floors").onBackPressed();
        AppFlow.click(project, R.id.txt_customer_data);

        AppFlow.click(project, R.id.btn_edit_project);
        EntryCustomerDataPhone edit = AppFlow.follow(project, EntryCustomerDataPhone.class);
        // The edit screen shows the choices made at creation: wall off, everything else on.
        assertEquals("11011", boxes(edit));
        CheckBox calculator = edit.findViewById(R.id.checkbox_area_calculator);
        assertFalse(calculator.isEnabled()); // the project has a calculator
        ((CheckBox) edit.findViewById(R.id.checkboxPicture)).setChecked(false);
        AppFlow.click(edit, R.id.btn_create_project);
        // Saving an edit finishes with result code 120 and updates the project's model straight
        // away; the locked calculator stays on and the picture is off.
        assertEquals(120, shadowOf(edit).getResultCode());
        assertTrue(project.getCurrentProject().isCheckboxAreaCalulator());
        assertFalse(project.getCurrentProject().isCheckboxPicture());

        // The next new project starts from the last user-defined choices, so both wall and picture
        // are now off.
        assertEquals("11010", boxes(newEntry(main)));
    }
}
