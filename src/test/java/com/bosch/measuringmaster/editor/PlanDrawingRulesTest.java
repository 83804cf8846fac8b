/*
 * Drives a new plan editor under Robolectric with simulated drags, taps and menu clicks, then
 * checks the wall-and-point graph kept in PlanModel. Walls count as joined only when they hold the
 * very same point object, so wallFrom walks that graph by identity to follow chains of walls. The
 * tests check short drags that draw nothing, snapping to nearby ends, splitting a wall a line
 * starts on, rectangles closing into a loop, and how undo and redo group each of these actions.
 */
package com.bosch.measuringmaster.editor;

import android.view.View;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.activity.PlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Snapping, joining, splitting and undo grouping of walls drawn on the plan view. */
@RunWith(RobolectricTestRunner.class)
public class PlanDrawingRulesTest {

    private static WallModel wallFrom(PlanModel plan, WallModel other, boolean atStart) {
        for (WallModel wall : plan.getAllWalls()) {
            if (wall != other && (atStart ? wall.getStartPoint() : wall.getEndPoint())
                    == (atStart ? other.getEndPoint() : other.getStartPoint())) {
                return wall;
            }
        }
        return null;
    }

    @Test
    public void linesSnapToNearPointsSplitAWallTheyStartOnAndUndoAsOneStep() {
        // Every test starts with a fresh app, a new project and an empty plan, so the wall counts
        // below begin at zero.
        PlanActivity editor = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "H", "A"), "P");
        View draw = editor.findViewById(R.id.plan_draw_view);
        PlanModel plan = editor.getPlan();
        AppFlow.drag(draw, 100, 100, 110, 100); // shorter than the drag threshold: no wall
        assertEquals(0, plan.getAllWalls().size());

        AppFlow.drag(draw, 60, 150, 260, 150);
        WallModel a = plan.getAllWalls().get(0);
        // The drag starts 4 px right of and 4 px below a's end at (260, 150). It is still attached
        // to that end, so b shares a's end point object.
        AppFlow.drag(draw, 264, 154, 264, 300); // starts a few pixels off a's end
        WallModel b = wallFrom(plan, a, true);
        assertSame(a.getEndPoint(), b.getStartPoint());
        assertEquals(a.getEndPosition().x, b.getEndPosition().x, 0.01); // and keeps the snapped x

        // The length is read before the split. Afterwards a keeps only the part up to the split
        // point.
        double whole = a.getWallLength();
        // x = 160 is the midpoint of a, which was drawn from 60 to 260. a therefore keeps half its
        // length, checked to within 1%. The new walls are a, b, the rest of a and the new line,
        // giving 4.
        AppFlow.drag(draw, 160, 150, 160, 300); // starts on the body of a: a is split there
        assertEquals(4, plan.getAllWalls().size());
        assertEquals(whole / 2, a.getWallLength(), whole / 100);
        assertEquals(3, a.getEndPoint().getWallIdentifiers().size()); // a, its rest and the new line
        // Drawn back toward (62, 152), 2 px from a's start at (60, 150). The new wall ends on a's
        // existing start point, so wallFrom(a, false) finds it.
        AppFlow.drag(draw, 160, 300, 62, 152); // ends near a's start: closes on that point
        assertEquals(5, plan.getAllWalls().size());
        assertSame(a.getStartPoint(), wallFrom(plan, a, false).getEndPoint());

        // The first undo removes only the closing line, taking the count from 5 to 4. The second
        // undo removes the split together with the line that caused it, leaving a and b. Three
        // points remain: a's start, the point a and b share, and b's end.
        AppFlow.click(editor, R.id.menu_undo);
        AppFlow.click(editor, R.id.menu_undo); // the split and its line go back together
        assertEquals(2, plan.getAllWalls().size());
        assertSame(a.getEndPoint(), b.getStartPoint());
        assertEquals(3, plan.getAllPoints().size());
    }

    @Test
    public void rectangleIsFourClosedWallsAndOneUndoStepDeleteUndoes() {
        PlanActivity editor = AppFlow.newPlan(AppFlow.createProject(AppFlow.start(), "H", "A"), "P");
        View draw = editor.findViewById(R.id.plan_draw_view);
        PlanModel plan = editor.getPlan();
        AppFlow.click(editor, R.id.menu_create);
        AppFlow.click(editor, R.id.menu_create_rectangle);
        AppFlow.drag(draw, 60, 120, 200, 220);
        List<WallModel> walls = plan.getAllWalls();
        assertEquals(4, walls.size());
        WallModel wall = walls.get(0);
        // Each step follows from a wall's end to the wall that starts on it. Four steps around a
        // closed rectangle must lead back to the wall the walk began from.
        for (int i = 0; i < 4; i++) {
            wall = wallFrom(plan, wall, true);
        }
        assertSame(walls.get(0), wall); // four joins lead round to the first wall again

        // Undo removes all four walls at once, and redo brings all four back.
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(0, plan.getAllWalls().size());
        AppFlow.click(editor, R.id.menu_redo);
        assertEquals(4, plan.getAllWalls().size());

        AppFlow.click(editor, R.id.menu_select);
        // (130, 120) lies on the top edge, which runs from x 60 to 200 at y 120. The tap therefore
        // selects one wall, and deleting it leaves 3.
        AppFlow.tap(draw, 130, 120);
        AppFlow.click(editor, R.id.menu_delete);
        assertEquals(3, plan.getAllWalls().size());
        AppFlow.click(editor, R.id.menu_undo);
        assertEquals(4, plan.getAllWalls().size());
    }

    @Test
    public void quickSketchStraightensNearlyLevelStrokesIntoThinLines() {
        PlanActivity editor = EditorFlow.newSketch(AppFlow.createProject(AppFlow.start(), "H", "A"), "S");
        // The stroke runs 100 px across and 10 px down. The assertions require both ends at the
        // same y and a thickness of 20.
        AppFlow.drag(editor.findViewById(R.id.plan_draw_view), 100, 350, 200, 360);
        WallModel line = editor.getPlan().getAllWalls().get(0);
        assertEquals(line.getStartPosition().y, line.getEndPosition().y, 0.01);
        assertEquals(20, line.getWallThickness(), 0.01);
    }
}
