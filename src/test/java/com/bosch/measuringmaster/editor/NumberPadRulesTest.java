/*
 * Drives the wall popover of a fresh plan through the number pad, using the EditorFlow steps a
 * user takes: open a length field, press keys, confirm. planWithSelectedWall draws two joined
 * walls and selects the first, and each test reads back the field text and the WallModel lengths.
 * The rules checked are one decimal separator and the decimal limit in metric units, and re-entry
 * of a separator after backspace. They also cover plan scaling on the first length with undo,
 * rounding and the upper limit in feet, and that a zero entry changes nothing drawn.
 */
package com.bosch.measuringmaster.editor;

import android.view.View;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.popover.MenuValueField;
import com.bosch.measuringmaster.ui.view.PlanDrawView;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** Entering wall lengths on the number pad of the plan's wall popover. */
@RunWith(RobolectricTestRunner.class)
public class NumberPadRulesTest {

    /**
     * Two 200-pixel drags make an L-shaped pair of walls meeting at (260, 150). After switching to
     * select mode, a tap at (160, 150), the middle of the first wall, opens its popover.
     */
    private static PlanActivity planWithSelectedWall(MainActivity main) {
        PlanActivity editor = AppFlow.newPlan(AppFlow.createProject(main, "H", "A"), "P");
        View draw = editor.findViewById(R.id.plan_draw_view);
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 350);
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 160, 150);
        return editor;
    }

    @Test
    public void metricEntryTakesOneSeparatorAndTheSetDecimalsFirstLengthScalesThePlan() {
        MainActivity main = AppFlow.start();
        AppSettings settings = MeasuringMasterApp.getSettingsManager(main).getAppSettings();
        // Unit and decimals are set on the shared settings before the plan is opened, so the
        // popover works in metres with two decimals.
        settings.setUnit(Unit.m);
        settings.setDecimalPlaces(2);
        PlanActivity editor = planWithSelectedWall(main);
        PlanModel plan = editor.getPlan();
        WallModel first = plan.getAllWalls().get(0);
        WallModel second = plan.getAllWalls().get(1);
        // Both walls were drawn 200 pixels long, so they start equal.
        assertEquals(first.getWallLength(), second.getWallLength(), 0.01);
        double drawn = first.getWallLength();

        EditorFlow.edit(editor, R.id.length1Field);
        // Trace: 2, 7 and backspace leave 2; the first dot gives 2.; 5 gives 2.5; the second dot
        // is ignored; 6 gives 2.56; and 7 would be a third decimal, so it is dropped.
        EditorFlow.keys(editor, NumAction.Num_2, NumAction.Num_7, NumAction.Backspace, NumAction.Dot,
                NumAction.Num_5, NumAction.Dot, NumAction.Num_6, NumAction.Num_7);
        MenuValueField field = editor.findViewById(R.id.length1Field);
        assertEquals("2.56", ((TextView) field.getActiveField()).getText().toString());
        EditorFlow.ok(editor, 1);
        // Metres are stored as millimetres, so 2.56 becomes 2560.
        assertEquals(2560, first.getMeasureLength1(), 0.01);
        // the first length of a plan scales the whole plan: the other wall keeps the proportion
        assertEquals(first.getWallLength(), second.getWallLength(), 1);
        double scaled = first.getWallLength();

        // a later length stretches along its own wall only
        EditorFlow.tapWall(editor, second);
        EditorFlow.edit(editor, R.id.length1Field);
        EditorFlow.keys(editor, NumAction.Num_1);
        EditorFlow.ok(editor, 1);
        assertEquals(1000, second.getMeasureLength1(), 0.01);
        assertEquals(scaled, first.getWallLength(), 1);
        // The second wall's entry of 1 m is 1560 mm less than the 2560 it had after scaling, so
        // that wall shrinks by that much while the first stays as it was.
        assertEquals(scaled - (2560 - 1000), second.getWallLength(), 1);

        // Each undo reverts one length entry, newest first: the first undo brings back the scaled
        // second wall, and the second restores the lengths as drawn.
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(scaled, second.getWallLength(), 1);
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(drawn, first.getWallLength(), 0.01);
        assertEquals(drawn, second.getWallLength(), 0.01);
    }

    @Test
    public void aSeparatorRemovedWithBackspaceCanBeTypedAgain() {
        MainActivity main = AppFlow.start();
        AppSettings settings = MeasuringMasterApp.getSettingsManager(main).getAppSettings();
        settings.setUnit(Unit.m);
        settings.setDecimalPlaces(2);
        PlanActivity editor = planWithSelectedWall(main);
        EditorFlow.edit(editor, R.id.length1Field);
        // The two backspaces remove the 5 and the dot, leaving 2, so the separator can be typed
        // again.
        EditorFlow.keys(editor, NumAction.Num_2, NumAction.Dot, NumAction.Num_5, NumAction.Backspace,
                NumAction.Backspace, NumAction.Dot, NumAction.Num_7);
        MenuValueField field = editor.findViewById(R.id.length1Field);
        assertEquals("2.7", ((TextView) field.getActiveField()).getText().toString());
    }

    @Test
    public void feetShowRoundedToWhole32ndsAndAboveTheLimitCommitAtOnceCutTo164Feet() {
        // Nothing is set on the settings here, so the feet labels below come from the unit the app
        // starts with.
        PlanActivity editor = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "H", "A"), "P");
        PlanDrawView draw = editor.findViewById(R.id.plan_draw_view);
        float px = (float) (2438.1 * draw.getTranslationScale() / draw.getScreenScale()); // 7' 11 63/64"
        // px converts 2438.1 mm into screen pixels with the same scale factors that
        // EditorFlow.tapWall uses.
        AppFlow.drag(draw, 60, 150, 60 + px, 150);
        WallModel wall = editor.getPlan().getAllWalls().get(0);
        assertEquals(2438.1, wall.getWallLength(), 0.1);
        AppFlow.click(editor, R.id.menu_select);
        AppFlow.tap(draw, 60 + px / 2, 150);
        MenuValueField field = editor.findViewById(R.id.length1Field);
        // 2438.1 mm is 95.99 inches, or 7 feet 11.99 inches; 0.99 × 32 is 31.6, which rounds to
        // 32/32, so the field shows 8′ 00″.
        assertEquals("8\u2032", field.getValueLabel1().getText().toString());
        assertEquals("00\u2033", field.getValueLabel2().getText().toString());

        EditorFlow.edit(editor, R.id.length1Field);
        // 200 feet is above the limit, so the value is cut to 164 feet, which is 164 × 304.8 =
        // 49987.2 mm.
        EditorFlow.keys(editor, NumAction.Num_2, NumAction.Num_0, NumAction.Num_0);
        EditorFlow.ok(editor, 1); // no walk on to the inch field
        assertEquals(164 * 304.8, wall.getMeasureLength1(), 0.5);
    }

    @Test
    public void aZeroLengthIsIgnoredAndTheFieldShowsTheDrawnLengthAgain() {
        MainActivity main = AppFlow.start();
        AppSettings settings = MeasuringMasterApp.getSettingsManager(main).getAppSettings();
        settings.setUnit(Unit.m);
        settings.setDecimalPlaces(3);
        PlanActivity editor = planWithSelectedWall(main);
        WallModel wall = editor.getPlan().getAllWalls().get(0);
        double drawn = wall.getWallLength();
        TextView shown = ((MenuValueField) editor.findViewById(R.id.length1Field)).getValueLabel();
        String before = shown.getText().toString();
        // without a measured length the field shows the drawn length of the wall's first side
        assertEquals(String.format(Locale.US, "%.3f", wall.getWallSideLength(WallSideSelection.First) / 1000), before);

        EditorFlow.edit(editor, R.id.length1Field);
        // While typing, the single 0 replaces the shown value in the label.
        EditorFlow.keys(editor, NumAction.Num_0);
        assertEquals("0", shown.getText().toString());
        EditorFlow.ok(editor, 1);
        // The zero is stored as the measured length but changes nothing drawn: the wall keeps its
        // length and the label returns to its earlier text.
        assertEquals(0, wall.getMeasureLength1(), 0);
        assertEquals(drawn, wall.getWallLength(), 0.01);
        assertEquals(before, shown.getText().toString());
    }
}
