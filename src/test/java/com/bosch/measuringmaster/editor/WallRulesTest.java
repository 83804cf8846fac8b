/*
 * Works in the wall view of a new, screen-centred wall. It checks that a door is placed only when
 * the tap hits the wall and that placing it is a single undo step. It also checks height entry on
 * the wall's left edge: the first value sets both sides, and a later one asks which side to
 * change.
 */
package com.bosch.measuringmaster.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.widgets.NumericKeyboard.NumAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

/** Placing objects and entering heights in the wall view of a new wall (centred on the screen). */
@RunWith(RobolectricTestRunner.class)
public class WallRulesTest {

    @Test
    public void objectsArePlacedOnlyOnTheWallAsOneUndoStep() {
        WallViewActivity wallView = EditorFlow.newWall(AppFlow.createProject(AppFlow.start(), "H", "A"), "W");
        View draw = wallView.findViewById(R.id.wall_draw_view);
        AppFlow.click(wallView, R.id.menu_create);
        AppFlow.click(wallView, R.id.menu_create_door);
        // x = 20 lies left of the wall, so no object is created.
        AppFlow.tap(draw, 20, 250); // left of the wall
        assertEquals(0, wallView.getWall().getAllObjects().size());
        AppFlow.tap(draw, 160, 200);
        assertEquals(1, wallView.getWall().getAllObjects().size());
        AppFlow.click(wallView, R.id.menu_undo);
        assertEquals(0, wallView.getWall().getAllObjects().size());
        AppFlow.click(wallView, R.id.menu_redo);
        assertEquals(1, wallView.getWall().getAllObjects().size());
    }

    @Test
    public void firstHeightSetsBothSidesALaterOneAsksForWhichSide() {
        WallViewActivity wallView = EditorFlow.newWall(AppFlow.createProject(AppFlow.start(), "H", "A"), "W");
        View draw = wallView.findViewById(R.id.wall_draw_view);
        WallModel wall = wallView.getWall();
        AppFlow.tap(draw, 72, 240); // the left edge opens the height popover
        EditorFlow.keys(wallView, NumAction.Num_9);
        EditorFlow.ok(wallView, 3);
        double nine = wall.getMeasureHeight1();
        // Heights are held in millimetres: 9 feet is 9 × 304.8 = 2743.2. The one-inch tolerance
        // allows for the inches and fraction kept from the default height.
        assertEquals(9 * 304.8, nine, 25.4); // inches and fraction of the default height stay
        assertEquals(nine, wall.getMeasureHeight2(), 0.01);

        AppFlow.tap(draw, 72, 240);
        EditorFlow.keys(wallView, NumAction.Num_1, NumAction.Num_0);
        EditorFlow.ok(wallView, 3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button applies the new height to side 1 only, so height 2 keeps the first
        // value.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // this side only
        AppFlow.idle();
        // Ten feet replaces nine while the same inches stay, so height 1 grows by exactly one
        // foot, 304.8 mm.
        assertEquals(nine + 304.8, wall.getMeasureHeight1(), 0.5);
        assertEquals(nine, wall.getMeasureHeight2(), 0.01);
    }
}
