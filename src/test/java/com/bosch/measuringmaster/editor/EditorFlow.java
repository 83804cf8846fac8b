package com.bosch.measuringmaster.editor;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.view.PlanDrawView;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import static org.junit.Assert.assertNotNull;

/** Steps of the plan and wall editors, done on their screens as a user does them. */
final class EditorFlow {

    private EditorFlow() {
    }

    /** On the project screen: opens a list from the drawer, taps "new" and saves the name dialog. */
    static void saveNew(RetrieveCustomerData project, int drawerItem, int newButton, String dialogTag,
                        int nameField, int saveButton, String name) {
        AppFlow.click(project, drawerItem);
        AppFlow.click(project, newButton);
        View dialog = ((DialogFragment) project.getFragmentManager().findFragmentByTag(dialogTag))
                .getDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(nameField)).setText(name);
        dialog.findViewById(saveButton).performClick();
        AppFlow.idle();
    }

    /** Creates a plan from the project screen; the plan editor is started next. */
    static void saveNewPlan(RetrieveCustomerData project, String name) {
        saveNew(project, R.id.lyt_plans, R.id.imageCreateIcon, "planDialog", R.id.plan_edit_text,
                R.id.saveButton_plan, name);
    }

    static PlanActivity newPlan(RetrieveCustomerData project, String name) {
        saveNewPlan(project, name);
        return AppFlow.follow(project, PlanActivity.class);
    }

    static PlanActivity newSketch(RetrieveCustomerData project, String name) {
        saveNew(project, R.id.lyt_sketch, R.id.linearLayoutNoSketches, "sketchDialog",
                R.id.sketch_edit_text, R.id.saveButton_sketch, name);
        return AppFlow.follow(project, PlanActivity.class);
    }

    static WallViewActivity newWall(RetrieveCustomerData project, String name) {
        saveNew(project, R.id.lyt_walls, R.id.imageCreateWallIcon, "wallDialog", R.id.wall_edit_text,
                R.id.saveButton_wall, name);
        return AppFlow.follow(project, WallViewActivity.class);
    }

    /** A finger drag on the view from (x0, y0) to (x1, y1); a tap when both are equal. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        AppFlow.idle();
    }

    static void tap(View v, float x, float y) {
        drag(v, x, y, x, y);
    }

    /** Taps the middle of a wall where the plan view shows it now. */
    static void tapWall(PlanActivity editor, WallModel wall) {
        PlanDrawView view = editor.findViewById(R.id.plan_draw_view);
        float f = view.getTranslationScale() / view.getScreenScale() / 2;
        tap(view, (wall.getStartPosition().x + wall.getEndPosition().x) * f + view.getTranslationDx(),
                (wall.getStartPosition().y + wall.getEndPosition().y) * f + view.getTranslationDy());
    }

    /** Opens the number pad of a value field of the open popover. */
    static void edit(Activity activity, int field) {
        activity.findViewById(field).findViewById(R.id.boxView).performClick();
        AppFlow.idle();
    }

    /** Presses the shown number-pad keys, in order. */
    static void keys(Activity activity, NumAction... actions) {
        for (NumAction action : actions) {
            press(shown(activity.getWindow().getDecorView(), action, 0), action.name());
        }
    }

    /** Presses the shown OK of the number pad {@code times} times (feet, inches, fraction). */
    static void ok(Activity activity, int times) {
        for (int i = 0; i < times; i++) {
            press(shown(activity.getWindow().getDecorView(), null, R.id.tick_icon), "OK");
        }
    }

    private static void press(View view, String name) {
        assertNotNull(name + " shown", view);
        view.performClick();
        AppFlow.idle();
    }

    /** Popovers each have their own pad: only the one shown counts. */
    private static View shown(View view, Object tag, int id) {
        if ((tag != null ? tag.equals(view.getTag()) : view.getId() == id) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), tag, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
