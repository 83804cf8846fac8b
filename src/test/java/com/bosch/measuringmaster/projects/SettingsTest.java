package com.bosch.measuringmaster.projects;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenUnitIsSavedAndUsedByTheCalculator() {
        MainActivity main = AppFlow.start();
        SettingsActivity settings = Calc.settings(main, Unit.m, 2);
        assertTrue(settings.isFinishing());
        AppSettings saved = MeasuringMasterApp.getSettingsManager(main).getAppSettings();
        assertEquals(Unit.m, saved.getUnit());
        assertEquals(2, saved.getDecimalPlaces());

        CalculatorActivity calc = Calc.open(AppFlow.createProject(main, "House", "Alice"), "Floors");
        assertEquals("m", Calc.row(calc, R.id.unitLabelWidth));
        Calc.touch(calc, R.id.valueLabelWidth);
        Calc.keys("4.5");
        assertEquals("4.5", Calc.row(calc, R.id.valueLabelWidth));
        Calc.ok();
        Calc.keys("2");
        Calc.ok();
        Calc.ok();
        assertEquals("9", Calc.text(calc.getWindow().getDecorView(), R.id.totalArea));
    }
}
