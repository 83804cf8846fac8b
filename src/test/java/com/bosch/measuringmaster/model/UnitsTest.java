/*
 * Checks how AppSettings formats lengths, areas, volumes, slopes and temperatures, and how Unit
 * and Conversion convert to and from millimetres, under Robolectric. Every value goes in as
 * millimetres, square millimetres or cubic millimetres. Each assertion compares either the
 * formatted string or the converted number, with a tolerance for doubles. The default-unit test
 * relies on the settings still holding their default value.
 */
package com.bosch.measuringmaster.model;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.settings.impl.SettingsManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    /**
     * Comes from a new settings manager for each test instance, and every formatting call below
     * goes through it.
     */
    private final AppSettings settings = SettingsManagerImpl.newInstance(AppFlow.app()).getAppSettings();

    @Test
    public void lengthsInTheDefaultFeetAndInches() {
        assertEquals(Unit.ftfractin, settings.getUnit());
        // 2438.1 mm is 95.99 in, which rounds to 96 in and is shown as 8 feet and 00 inches.
        assertEquals("8\u203200\u2033", settings.getFormattedUnitValue(2438.1, true, true));
        // 1000 mm is 39.37 in, that is 3 ft 3.37 in, and the fraction rounds to the nearest
        // eighth, 3/8.
        assertEquals("3\u20323\u2033 3/8", settings.getFormattedUnitValue(1000, true, true));
        // 400000 / 304.8 = 1312.3359, so at this size the value is shown as decimal feet rather
        // than feet and inches.
        assertEquals("1312.336 ft", settings.getFormattedUnitValue(400000, true, true));
        // With fractin forced, the same 1000 mm stays whole inches: 39 3/8.
        assertEquals("39\u2033 3/8", settings.getFormattedUnitValue(1000, true, true, Unit.fractin, 0));
    }

    @Test
    public void otherUnitsKeepTheirOwnDecimalsAndConvertBothWays() {
        ExportSettings export = SettingsManagerImpl.newInstance(AppFlow.app()).getExportSettings();
        // With the export settings the value is shown in centimetres with no decimals, so 243.81
        // rounds to 244.
        assertEquals("244 cm", settings.getFormattedUnitValue(2438.1, true, true, export));
        // 12.5e6 mm² divided by 1000² gives 12.5 m².
        assertEquals("12.5 m\u00b2", settings.getFormattedUnitValue(12.5e6, true, true, Unit.m, 2, true));
        // 3.375e9 mm³ divided by 1000³ is 3.375, rounded to two decimals as 3.38.
        assertEquals("3.38 m", settings.getFormattedUnitAreaAndVolume(3.375e9, true, true, Unit.m, 2, 3));
        assertEquals(2.5e9, Unit.m.toMillimeter(Unit.m.fromMillimeter(2.5e9, 3), 3), 1e-3);
        // The second argument is the power: 25.4³ = 16387.064 mm³ per cubic inch.
        assertEquals(16387.064, Unit.in.toMillimeter(1, 3), 1e-6);
        // 1e6 mm² divided by 10² gives 1e4 cm².
        assertEquals(1e4, Unit.cm.fromMillimeter(1e6, 2), 1e-9);
        // Two feet at power 1 is 2 × 304.8 = 609.6 mm.
        assertEquals(609.6, Unit.ftfractin.toMillimeter(2, 1), 1e-9);
        Conversion degrees = new Conversion("\u00b0", 1);
        assertEquals(37.5, degrees.toMillimeter(degrees.fromMillimeter(37.5, 0), 0), 0);
    }

    /** Every unit of the settings' unit list: lengths, areas and volumes both ways, shown with its name. */
    @Test
    public void lengthsAreasAndVolumesInEachUnitOfTheSettings() {
        // Millimetres per one unit, indexed by Unit ordinal, so this order must follow the enum;
        // each entry is raised to the power n for areas and volumes.
        double[] mmPerUnit = {1, 10, 1000, 304.8, 25.4, 304.8, 25.4, 914.4, 303};
        for (Unit u : Unit.values(AppFlow.app())) {
            // The two fraction units show three decimals and the others two, even though 2 is
            // passed as the decimals.
            String digits = u == Unit.ftfractin || u == Unit.fractin ? "12.346 " : "12.35 ";
            for (int n = 1; n <= 3; n++) {
                double mm = 12.3456 * Math.pow(mmPerUnit[u.ordinal()], n);
                // The tolerance is relative, one part in a billion, because cubed factors make the
                // values large.
                assertEquals(u + "^" + n, mm, u.toMillimeter(12.3456, n), mm * 1e-9);
                String shown = n == 1 ? settings.getFormattedUnitValue(mm, false, true, u, 2)
                        : settings.getFormattedUnitAreaVolume(mm, true, true, n, u, 2);
                // Lengths, areas and volumes all end with the same short name of the unit.
                assertEquals(digits + u.getShortName(null), shown);
            }
        }
    }

    @Test
    public void slopesAndTemperatures() {
        // Slopes are given as angles in degrees, and tan 45° = 1 gives 100 %.
        assertEquals("100 %", AppSettings.formatAngle(AngleUnit.Percents, 45f));
        // tan 30° × 12 = 6.93, shown as 6.9 in/ft.
        assertEquals("6.9 in/ft", AppSettings.formatAngle(AngleUnit.InchesPerFoot, 30f));
        // tan 10° × 1000 = 176.3, shown without decimals.
        assertEquals("176 mm/m", AppSettings.formatAngle(AngleUnit.MillimetersPerMeter, 10f));
        assertEquals("12.3 \u00b0", AppSettings.formatAngle(AngleUnit.Degree, 12.34f));
        // 21.46 × 1.8 + 32 = 70.63 °F, shown with one decimal.
        assertEquals("70.6 \u2109", AppSettings.formatThermoMeasurement(21.46f, ThermoMeasurementUnit.FAHRENHEIT, AppFlow.app(), false, false));
        assertEquals("21.5 \u2103", AppSettings.formatThermoMeasurement(21.46f, ThermoMeasurementUnit.CELSIUS, AppFlow.app(), false, false));
    }
}
