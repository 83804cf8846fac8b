/*
 * Sets values through the widgets of the settings screen and the export settings screen, then
 * saves both screens. A new SettingsManagerImpl then proves the values were written, not just held
 * in memory. The second test types a wall thickness, changes the unit and saves. It checks that
 * the stored length does not change with the unit.
 */
package com.bosch.measuringmaster.model;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.settings.impl.SettingsManagerImpl;
import com.bosch.measuringmaster.ui.activity.ExportGlobalSettingsActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingsChosenOnTheSettingsScreensOutliveTheManagers() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);

        ((Spinner) settings.findViewById(R.id.spinner_unit)).setSelection(Unit.m.ordinal());
        AppFlow.idle();
        ((Spinner) settings.findViewById(R.id.spinner_decimal)).setSelection(2);
        AppFlow.idle();
        // The thickness is typed in metres, since the unit was just set to m.
        AppFlow.type(settings, R.id.edittext_wall_thickness, "0.15");
        ((Switch) settings.findViewById(R.id.switch_temperature_unit)).setChecked(true);
        ((Switch) settings.findViewById(R.id.switch_change_usage_data)).setChecked(true);

        // The export settings are saved on their own screen, which closes, before the main
        // settings are saved.
        AppFlow.click(settings, R.id.export_global_settings_layout);
        ExportGlobalSettingsActivity export = AppFlow.follow(settings, ExportGlobalSettingsActivity.class);
        ((CheckBox) export.findViewById(R.id.export_global_notes_checkbox)).setChecked(false);
        ((Spinner) export.findViewById(R.id.spinner_unit)).setSelection(Unit.mm.ordinal());
        AppFlow.idle();
        AppFlow.click(export, R.id.button_export_global_save);
        assertTrue(export.isFinishing());

        AppFlow.click(settings, R.id.settings_button_save);
        assertTrue(settings.isFinishing());

        ISettingsManager fresh = SettingsManagerImpl.newInstance(AppFlow.app());
        AppSettings app = fresh.getAppSettings();
        assertEquals(Unit.m, app.getUnit());
        assertEquals(2, app.getDecimalPlaces());
        // 0.15 m is stored as 150, so the stored wall thickness is in millimetres.
        assertEquals(150, app.getWallThickness(), 0.01);
        assertTrue(app.isSwapTemperatureUnit());
        assertTrue(app.isChangeUsageDatalabel());
        // 1234 mm in metres with two decimal places gives 1.234, which rounds to "1.23 m".
        assertEquals("1.23 m", app.getFormattedUnitValue(1234, true, true));
        ExportSettings exp = fresh.getExportSettings();
        assertFalse(exp.isExportNotes());
        // The export unit is kept apart from the app unit: the app is set to m and the export to
        // mm.
        assertEquals(Unit.mm, exp.getUnit());
    }

    @Test
    public void wallThicknessTypedBeforeAUnitChangeKeepsItsLength() {
        MainActivity main = AppFlow.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(main, SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.spinner_unit)).setSelection(Unit.m.ordinal());
        AppFlow.idle();
        // 0.15 is typed while the unit is m. After the switch to cm, the save must still store 150
        // mm, not a value read in the new unit.
        AppFlow.type(settings, R.id.edittext_wall_thickness, "0.15");
        ((Spinner) settings.findViewById(R.id.spinner_unit)).setSelection(Unit.cm.ordinal());
        AppFlow.idle();
        AppFlow.click(settings, R.id.settings_button_save);

        assertEquals(150, SettingsManagerImpl.newInstance(AppFlow.app()).getAppSettings().getWallThickness(), 0.01);
    }
}
