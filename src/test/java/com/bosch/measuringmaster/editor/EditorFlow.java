package com.bosch.measuringmaster.editor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.view.PlanDrawView;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the plan and wall editors, done on their screens as a user does them. */
final class EditorFlow {

    private EditorFlow() {
    }

    /**
     * Saves a new sketch through the project screen's sketch dialog and returns the plan editor
     * that opens for it.
     */
    static PlanActivity newSketch(RetrieveCustomerData project, String name) {
        AppFlow.saveNew(project, R.id.lyt_sketch, R.id.linearLayoutNoSketches, "sketchDialog",
                R.id.sketch_edit_text, R.id.saveButton_sketch, name);
        return AppFlow.follow(project, PlanActivity.class);
    }

    static WallViewActivity newWall(RetrieveCustomerData project, String name) {
        AppFlow.saveNew(project, R.id.lyt_walls, R.id.imageCreateWallIcon, "wallDialog", R.id.wall_edit_text,
                R.id.saveButton_wall, name);
        return AppFlow.follow(project, WallViewActivity.class);
    }

    /**
     * From a note or to-do screen: attach it (its attach line, then the attach screen's first wall),
     * tap the wall view at (x, 250) for each x and go back to the project screen.
     */
    static void attachToFirstWall(Activity item, int attachLine, Class<? extends Activity> attachScreen, float... xs) {
        AppFlow.click(item, attachLine);
        // The attach screen is the activity started by the item screen, so the same screen gets
        // the result when backing out below.
        Activity attach = AppFlow.follow(item, attachScreen);
        ListView walls = attach.findViewById(R.id.wall_list);
        // The row view comes from the adapter, so this click on position 0 does not depend on the
        // list having laid out its children.
        walls.performItemClick(walls.getAdapter().getView(0, null, walls), 0, 0);
        WallViewActivity wallView = AppFlow.follow(attach, WallViewActivity.class);
        for (float x : xs) {
            AppFlow.tap(wallView.findViewById(R.id.wall_draw_view), x, 250);
        }
        // Backs out wall view first, then the attach screen. Robolectric does not hand a finished
        // activity's result to the one below, so each result is passed down by hand in that order.
        for (Activity[] back : new Activity[][]{{wallView, attach}, {attach, item}}) {
            back[0].onBackPressed();
            AppFlow.idle();
            shadowOf(back[1]).receiveResult(back[0].getIntent(), shadowOf(back[0]).getResultCode(), shadowOf(back[0]).getResultIntent());
            AppFlow.idle();
        }
        // The item screen itself closes last, back to the project screen.
        item.onBackPressed();
        AppFlow.idle();
    }

    /** Taps the middle of a wall where the plan view shows it now. */
    static void tapWall(PlanActivity editor, WallModel wall) {
        PlanDrawView view = editor.findViewById(R.id.plan_draw_view);
        // Plan units become pixels by translationScale / screenScale, and the extra / 2 takes the
        // middle of the summed ends. For example, ends at x 0 and 2000 with a ratio of 0.1 give (0
        // + 2000) * 0.05 + dx = 100 + dx.
        float f = view.getTranslationScale() / view.getScreenScale() / 2;
        AppFlow.tap(view, (wall.getStartPosition().x + wall.getEndPosition().x) * f + view.getTranslationDx(),
                (wall.getStartPosition().y + wall.getEndPosition().y) * f + view.getTranslationDy());
    }

    /** Opens the number pad of a value field of the open popover. */
    static void edit(Activity activity, int field) {
        activity.findViewById(field).findViewById(R.id.boxView).performClick();
        AppFlow.idle();
    }

    /** Opens the number pad of the value field shown in the open popover. */
    static void editShown(Activity activity) {
        press(shown(activity.getWindow().getDecorView(), null, R.id.boxView), "value field");
    }

    /** Chooses an item of the open popover's menu (e.g. a wall's length, thickness, view, colour). */
    static void item(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.menuItemList)).getChildAt(index).findViewById(R.id.menu_item_name).performClick();
        AppFlow.idle();
    }

    /** Presses the shown number-pad keys, in order. */
    static void keys(Activity activity, NumAction... actions) {
        for (NumAction action : actions) {
            // Key views are matched by a tag equal to their NumAction, and the name only labels
            // the failure.
            press(shown(activity.getWindow().getDecorView(), action, 0), action.name());
        }
    }

    /** Presses the shown OK of the number pad {@code times} times (feet, inches, fraction). */
    static void ok(Activity activity, int times) {
        for (int i = 0; i < times; i++) {
            // A feet entry takes 3 presses (feet, inches, fraction), while a metric entry takes 1.
            press(shown(activity.getWindow().getDecorView(), null, R.id.tick_icon), "OK");
        }
    }

    private static void press(View view, String name) {
        // A missing or hidden view fails with its name here rather than with a null pointer on the
        // click.
        assertNotNull(name + " shown", view);
        view.performClick();
        AppFlow.idle();
    }

    /** Popovers each have their own pad: only the one shown counts. */
    private static View shown(View view, Object tag, int id) {
        // Matches by tag when one is given, else by id. A match that is not shown is passed over
        // and the search goes on, depth first in child order, so the first shown match wins. The
        // result is null if none is shown.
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
