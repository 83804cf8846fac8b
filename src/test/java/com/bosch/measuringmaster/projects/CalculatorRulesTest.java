package com.bosch.measuringmaster.projects;

import android.widget.ExpandableListView;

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
public class CalculatorRulesTest {

    private static String total(CalculatorActivity calc) {
        return AppFlow.text(calc.getWindow().getDecorView(), R.id.totalArea);
    }

    /** Decimals are cut to the setting, lengths capped at 50 m, and a unit change re-shows what is stored. */
    @Test
    public void padLimitsAndUnitChangeWhileOpen() {
        MainActivity main = AppFlow.start();
        SettingsActivity settings = Calc.settings(main, Unit.m, 4);
        assertTrue(settings.isFinishing());
        AppSettings saved = MeasuringMasterApp.getSettingsManager(main).getAppSettings();
        assertEquals(Unit.m, saved.getUnit());
        assertEquals(4, saved.getDecimalPlaces());
        CalculatorActivity calc = Calc.open(AppFlow.createProject(main, "House", "Alice"), "Floors");
        assertEquals("m", Calc.row(calc, R.id.unitLabelWidth));
        Calc.touch(calc, R.id.valueLabelWidth);
        Calc.keys("2.43815");
        assertEquals("2.4381", Calc.row(calc, R.id.valueLabelWidth));
        Calc.ok();
        Calc.keys("60");
        assertEquals("50", Calc.row(calc, R.id.valueLabelHeight));
        Calc.ok();
        Calc.keys("3");
        Calc.ok();
        assertEquals("365.715", total(calc));

        // 2438.1 mm is 7 ft 11 63/64 in, shown to the 1/32 inch: 8 ft
        Calc.settings(calc, Unit.ftfractin, 0);
        AppFlow.idle();
        assertEquals("8′00″", Calc.row(calc, R.id.valueLabelWidth).trim());
        assertEquals("164′00″", Calc.row(calc, R.id.valueLabelHeight).trim());
        assertEquals("3937", total(calc)); // 365.715 m2 in ft2
    }

    /** A quantity unit picked for the first of two groups is shown on that group's rows only. */
    @Test
    public void quantityUnitIsShownOnTheRowsOfItsGroup() {
        CalculatorActivity calc = Calc.open(AppFlow.createProject(AppFlow.start(), "House", "Alice"), "Floors");
        ExpandableListView list = calc.findViewById(R.id.calculator_group_list);
        list.getChildAt(list.getChildCount() - 1).performClick(); // footer "+ Add group"
        AppFlow.idle();
        list.getChildAt(0).findViewById(R.id.btn_quantity).performClick();
        AppFlow.idle();
        Calc.pad(R.id.txt_pieces).performClick();
        // as picked, before the list is laid out again: rows 0 and 1 are the first group and its row
        assertEquals("pcs", AppFlow.text(list.getChildAt(0), R.id.btn_quantity));
        assertEquals("pcs", AppFlow.text(list.getChildAt(1), R.id.unitLabelArea));
        assertEquals(calc.getString(R.string.qty), AppFlow.text(list.getChildAt(2), R.id.btn_quantity));
        assertEquals(calc.getString(R.string.qty), AppFlow.text(list.getChildAt(3), R.id.unitLabelArea));
    }

    /** A length of zero is refused: the field stays empty and the row adds no area. */
    @Test
    public void zeroLengthLeavesTheFieldEmpty() {
        CalculatorActivity calc = Calc.open(AppFlow.createProject(AppFlow.start(), "House", "Alice"), "Floors");
        Calc.touch(calc, R.id.valueLabelWidth);
        Calc.keys("0");
        Calc.ok();
        Calc.ok();
        Calc.ok();
        assertEquals("", Calc.row(calc, R.id.valueLabelWidth).trim());
        Calc.keys("10");
        Calc.ok();
        Calc.ok();
        Calc.ok();
        Calc.keys("2");
        Calc.ok();
        assertEquals("10′00″", Calc.row(calc, R.id.valueLabelHeight).trim());
        assertEquals("0", Calc.row(calc, R.id.itemArea));
        assertEquals("0", total(calc));
    }
}
