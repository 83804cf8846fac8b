package com.bosch.measuringmaster.projects;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.SettingsActivity;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;

import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps through the project screens as a user takes them: walls, the area calculator, its number pad. */
final class Calc {

    /**
     * Only static steps; never instantiated.
     */
    private Calc() {
    }

    /** Drawer "Area calculator", new calculator named {@code name}; returns the calculator with one group added. */
    static CalculatorActivity open(RetrieveCustomerData project, String name) {
        // a finger on the screen puts the device into touch mode, as after any tap
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The naming dialog is looked up under the tag "calculatorDialog".
        AppFlow.saveNew(project, R.id.lyt_area_calculator, R.id.imageCreateIcon, "calculatorDialog",
                R.id.calculator_edit_text, R.id.saveButton_calculator, name);
        CalculatorActivity calc = AppFlow.follow(project, CalculatorActivity.class);
        ExpandableListView list = calc.findViewById(R.id.calculator_group_list);
        // The footer row is the last child of the group list.
        list.getChildAt(list.getChildCount() - 1).performClick(); // footer "+ Add group"
        AppFlow.idle();
        return calc;
    }

    /** Touches a field of the first row ({@code R.id.valueLabelWidth} ...), which opens the number pad. */
    static void touch(CalculatorActivity calc, int field) {
        // The down and event time are both now.
        long t = SystemClock.uptimeMillis();
        calc.findViewById(R.id.calculator_group_list).findViewById(field)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The pad opens after a short delay, so 300 ms of clock time is run.
        AppFlow.idle(Duration.ofMillis(300));
    }

    /** A view of the shown number pad, or null when it is closed. */
    static View pad(int id) {
        View found = null;
        // The pad lives in a popup window, so every window root is searched, and only a shown view
        // inside a PopupDecorView counts. When several match, the last one wins.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown() && root.getClass().getSimpleName().equals("PopupDecorView")) {
                found = v;
            }
        }
        return found;
    }

    /** Presses the number-pad keys labelled by the characters of {@code keys}. */
    static void keys(String keys) {
        // The pad must be open; with no pad shown, pad() returns null.
        ViewGroup pad = (ViewGroup) pad(R.id.cal_keyboard_numeric);
        for (char c : keys.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                View key = pad.getChildAt(i);
                // Keys are matched by their label, and only the first match is pressed. A
                // character without a key is skipped silently.
                if (AppFlow.text(key, R.id.key_text).equals(String.valueOf(c))) {
                    key.performClick();
                    break;
                }
            }
        }
        AppFlow.idle();
    }

    /** OK on the number pad; when the pad closes, the next field's pad opens after a moment. */
    static void ok() {
        pad(R.id.tick_icon).performClick();
        // The 300 ms covers the delay before the next field's pad opens.
        AppFlow.idle(Duration.ofMillis(300));
    }

    /** Options menu "Settings" of {@code from}: picks the unit and the decimal places and saves. */
    @SuppressWarnings("unchecked")
    static SettingsActivity settings(Activity from, Unit unit, int decimals) {
        shadowOf(from).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppFlow.follow(from, SettingsActivity.class);
        Spinner units = settings.findViewById(R.id.spinner_unit);
        // The adapter's position of the enum value is the spinner index.
        units.setSelection(((ArrayAdapter<Unit>) units.getAdapter()).getPosition(unit));
        AppFlow.idle();
        ((Spinner) settings.findViewById(R.id.spinner_decimal)).setSelection(decimals);
        // The number of decimal places is used directly as the spinner position.
        AppFlow.idle();
        AppFlow.click(settings, R.id.settings_button_save);
        return settings;
    }

    /** In the wall view: the door tool, tapped into the middle of the wall. */
    static void placeDoor(WallViewActivity wall) {
        AppFlow.click(wall, R.id.menu_create_door);
        View draw = wall.findViewById(R.id.wall_draw_view);
        // Halving the width and height gives the middle, so the view must be laid out; a view of
        // size 0 taps at (0, 0).
        AppFlow.tap(draw, draw.getWidth() / 2f, draw.getHeight() / 2f);
    }

    static String row(CalculatorActivity calc, int id) {
        return AppFlow.text(calc.findViewById(R.id.calculator_group_list), id);
    }
}
