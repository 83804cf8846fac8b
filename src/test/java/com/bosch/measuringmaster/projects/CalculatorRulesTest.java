package com.bosch.measuringmaster.projects;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {

    private static String total(CalculatorActivity calc) {
        return Calc.text(calc.getWindow().getDecorView(), R.id.totalArea);
    }

    /** The feet value goes through the field as text; a language with a decimal comma must read it back. */
    @SuppressWarnings("unchecked")
    @Test
    public void feetAndInchesUnderADecimalCommaLanguage() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        Spinner languages = settings.findViewById(R.id.spinner_language);
        languages.setSelection(((ArrayAdapter<AppLanguageNA>) languages.getAdapter()).getPosition(AppLanguageNA.GERMAN));
        AppFlow.idle();
        AppFlow.click(settings, R.id.settings_button_save);
        main = AppFlow.follow(settings, MainActivity.class); // a new language restarts the app

        CalculatorActivity calc = Calc.open(AppFlow.createProject(main, "Haus", "Anna"), "Böden");
        Calc.touch(calc, R.id.valueLabelWidth);
        Calc.keys("12");
        Calc.ok();
        Calc.keys("6");
        Calc.ok();
        Calc.ok();
        Calc.keys("10");
        Calc.ok();
        Calc.ok();
        Calc.ok();
        Calc.ok();
        assertEquals("12′6″", Calc.row(calc, R.id.valueLabelWidth).trim());
        assertEquals("10′00″", Calc.row(calc, R.id.valueLabelHeight).trim());
        assertEquals("125", total(calc));
    }

    /** Decimals are cut to the setting, lengths capped at 50 m, and a unit change re-shows what is stored. */
    @Test
    public void padLimitsAndUnitChangeWhileOpen() {
        MainActivity main = AppFlow.start();
        Calc.settings(main, Unit.m, 4);
        CalculatorActivity calc = Calc.open(AppFlow.createProject(main, "House", "Alice"), "Floors");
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
}
