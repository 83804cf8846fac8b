/*
 * Drives the area calculator under Robolectric with the AppFlow and Calc helpers. The main test
 * switches the app to German, opens a calculator and types feet and inches on the pad. It then
 * checks the row text, the area, the millimetre values stored for a reloaded project, the
 * calculator's cell on the project screen, and reopening from that cell. The other tests open a
 * calculator from the list fragment built by its factory, and recreate the screen after a process
 * death while the delete dialog is open.
 */
package com.bosch.measuringmaster.projects;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;
import com.bosch.measuringmaster.ui.fragment.CalculatorListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaCalculatorTest {

    /** The feet value goes through the field as text; a language with a decimal comma must read it back. */
    @SuppressWarnings("unchecked")
    @Test
    public void feetAndInchesTypedOnThePadGiveTheArea() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        Spinner languages = settings.findViewById(R.id.spinner_language);
        // The spinner is set by the enum's position in its adapter, not by a fixed index.
        languages.setSelection(((ArrayAdapter<AppLanguageNA>) languages.getAdapter()).getPosition(AppLanguageNA.GERMAN));
        AppFlow.idle();
        AppFlow.click(settings, R.id.settings_button_save);
        main = AppFlow.follow(settings, MainActivity.class); // a new language restarts the app
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(main, "House", "Alice");
        CalculatorActivity calc = Calc.open(project.get(), "Floors");

        // default unit feet-inch-fraction: OK walks feet -> inches -> fraction -> next field
        Calc.touch(calc, R.id.valueLabelWidth);
        Calc.keys("12");
        // Before OK, the typed digits show on the pad's own label.
        assertEquals("12", AppFlow.text(Calc.pad(R.id.valueLabel1).getRootView(), R.id.valueLabel1));
        Calc.ok();
        Calc.keys("6");
        // The second OK skips the fraction step, so the width reads 12′6″.
        Calc.ok();
        Calc.ok();
        assertEquals("12′6″", Calc.row(calc, R.id.valueLabelWidth).trim());
        Calc.keys("10");
        Calc.ok();
        Calc.ok();
        Calc.ok();
        // After the height of 10 ft, OK passes inches, fraction and quantity 1; then the pad
        // closes, shown by the lookup returning null.
        Calc.ok(); // quantity 1
        assertNull(Calc.pad(R.id.cal_keyboard_numeric));
        assertEquals("10′00″", Calc.row(calc, R.id.valueLabelHeight).trim());
        // 12.5 ft × 10 ft = 125 ft², shown both in the row and in the total.
        assertEquals("125", Calc.row(calc, R.id.itemArea));
        assertEquals("125", AppFlow.text(calc.getWindow().getDecorView(), R.id.totalArea));

        IProjectManager fresh = ProjectManagerImpl.newInstance(calc);
        ProjectModel saved = fresh.getProjectById(MeasuringMasterApp.getSelectedprojID());
        fresh.loadProjectCalculators(saved, 20);
        ItemCalculator item = saved.getCalculator().get(0).getItemCalculatorGroups().get(0).getItemCalculators().get(0);
        // The lengths are stored in millimetres: 12.5 × 304.8 = 3810 and 10 × 304.8 = 3048.
        assertEquals("3810", item.getWidth()); // millimetres
        assertEquals("3048", item.getHeight());

        // back on the project screen the calculator is listed with its group and total
        calc.onBackPressed();
        // The project screen runs through a full restart back to resumed before its grid is read.
        project.pause().stop().restart().start().resume();
        AppFlow.idle();
        GridView grid = project.get().findViewById(R.id.grid_view_calculator);
        // The new calculator's cell is the last one in the grid.
        View cell = grid.getAdapter().getView(grid.getCount() - 1, null, grid);
        assertEquals("Floors", AppFlow.text(cell, R.id.label_calculator_name));
        assertEquals("1", AppFlow.text(cell, R.id.calc_group_count));
        assertEquals("125", AppFlow.text(cell, R.id.label_room_one_area));
        assertEquals("125", AppFlow.text(cell, R.id.label_room_three_area));
        // Reopening from the cell must show the same 125 total.
        grid.performItemClick(cell, grid.getCount() - 1, 0);
        calc = AppFlow.follow(project.get(), CalculatorActivity.class);
        assertEquals("125", AppFlow.text(calc.getWindow().getDecorView(), R.id.totalArea));
    }

    /** The calculator list made by its factory, without the drawer's arguments, opens a listed calculator. */
    @Test
    public void listFromItsFactoryOpensACalculator() {
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "House", "Alice");
        Calc.open(project, "Floors").onBackPressed();
        project.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, CalculatorListFragment.newInstance()).commit();
        AppFlow.idle();
        GridView grid = project.findViewById(R.id.grid_view_calculator);
        // Position 1 opens the project's first calculator, whose identifier is passed as the
        // intent extra checked below.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        CalculatorActivity calc = AppFlow.follow(project, CalculatorActivity.class);
        assertEquals(project.getCurrentProject().getCalculator().get(0).getIdentifier(),
                calc.getIntent().getStringExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID"));
    }

    /** The process dies while the delete question for a calculator is open: the list comes back, the calculator stays. */
    @Test
    public void deleteQuestionOpenWhenTheProcessDies() {
        ActivityController<RetrieveCustomerData> project = AppFlow.createProjectController(AppFlow.start(), "House", "Alice");
        Calc.open(project.get(), "Floors").onBackPressed();
        // The screen is paused and resumed before the grid is read.
        project.pause().resume();
        GridView grid = project.get().findViewById(R.id.grid_view_calculator);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon_delete_calculator).performClick();
        AppFlow.idle();
        CalculatorListFragment.currentCalculator = null; // the statics die with the process
        RetrieveCustomerData back = AppFlow.recreateAfterProcessDeath(project);
        // The dialog is gone after recreation, and both cells remain, so the calculator was not
        // deleted.
        assertNull(back.getFragmentManager().findFragmentByTag("MyDialog"));
        assertEquals(2, ((GridView) back.findViewById(R.id.grid_view_calculator)).getCount());
    }
}
