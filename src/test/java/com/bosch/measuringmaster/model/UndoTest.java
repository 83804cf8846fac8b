/*
 * Checks the plan model's undo history under Robolectric. Each test edits its own PlanModel
 * through small helpers: `create` builds a wall while registration is off, and `wall` then adds
 * it, so each add is one undo step. The tests cover three cases: splitting a wall with a branch
 * that undoes and redoes as one step, scaling the plan from a first measured length and rolling
 * back a conflicting one, and undoing a rectangle corner change.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Color;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.utils.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UndoTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty plan and
     * an empty undo history.
     */
    private final PlanModel plan = PlanModel.newInstance("P", false);

    private PointModel point(float x, float y) {
        return plan.createPointWithPosition(new CGPoint(x, y));
    }

    /** Made with registration off, as the plan view does; adding it is the undoable step. */
    private WallModel create(PointModel a, PointModel b) {
        plan.getUndoManager().disableUndoRegistration();
        WallModel w = plan.createWallWithStartPoint(a, b, false, Color.BLACK, 100f);
        // Registration must be back on before returning, since the caller's following addWall or
        // edit is the step the test undoes.
        plan.getUndoManager().enableUndoRegistration();
        return w;
    }

    private WallModel wall(PointModel a, PointModel b) {
        WallModel w = create(a, b);
        plan.addWall(w);
        return w;
    }

    /**
     * Builds a snapshot of the positions' text, separated by spaces; two equal snapshots show that
     * no corner moved.
     */
    private static String corners(PointModel... points) {
        StringBuilder text = new StringBuilder();
        for (PointModel p : points) {
            text.append(p.getPosition()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void splitAndAddUndoAsOneStepAndANewStepClearsRedo() {
        UndoManager undo = plan.getUndoManager();
        PointModel end = point(4000, 0);
        WallModel base = wall(point(0, 0), end);
        WallModel branch = create(point(2000, 0), point(2000, 3000));
        // The branch starts at (2000, 0) on base, so base is split there: base now ends at x =
        // 2000 and the plan holds three walls.
        plan.addWall(branch, base, null);
        assertEquals(3, plan.getAllWalls().size());
        assertEquals(2000, base.getEndPoint().getX(), 0);

        // One undo takes back both the split and the branch, so the count goes from 3 to 1 and
        // base gets its original end point object back.
        undo.undo();
        assertEquals(1, plan.getAllWalls().size());
        assertSame(end, base.getEndPoint());
        assertTrue(undo.canRedo());
        undo.redo();
        assertEquals(3, plan.getAllWalls().size());

        // The second undo removes base itself, which `wall` added as its own step.
        undo.undo();
        undo.undo();
        assertEquals(0, plan.getAllWalls().size());
        assertFalse(undo.canUndo());
        undo.redo();
        assertEquals(1, plan.getAllWalls().size());
        // Adding a wall after a redo is a new step, so the redo history is dropped.
        wall(point(0, 500), point(0, 900));
        assertFalse(undo.canRedo());
        assertEquals(2, plan.getAllWalls().size());
    }

    @Test
    public void firstLengthScalesThePlanAndAConflictingOneIsRolledBackUnlocked() {
        PointModel a = point(0, 0), b = point(4000, 0), c = point(4000, 3000), d = point(0, 3000);
        WallModel top = wall(a, b);
        WallModel right = wall(b, c);
        WallModel bottom = wall(c, d);
        wall(d, a);
        plan.calculateAllWallCorners();

        // Top is the first wall to get a length, so the whole plan scales: right becomes 3000 ×
        // 4900 / 4000 = 3675 mm (±1), and top is locked.
        plan.setMeasureLength(5000, top, true, null);
        plan.calculateAllWallCorners();
        assertEquals(5000, top.getWallSideLength(WallSideSelection.First), 1);
        assertEquals(3000 * 4900 / 4000, right.getWallLength(), 1);
        assertTrue(top.isMeasureLock1());

        String before = corners(a, b, c, d);
        // Bottom sits opposite the locked top, so 6500 cannot be applied. The corners stay as in
        // the snapshot, and the length is kept but unlocked.
        plan.setMeasureLength(6500, bottom, true, null);
        assertEquals(before, corners(a, b, c, d));
        assertEquals(6500, bottom.getMeasureLength1(), 0);
        assertFalse(bottom.isMeasureLock1());
        assertTrue(top.isMeasureLock1());
        assertFalse(plan.getUndoManager().canRedo());

        // The undo drops the stored 6500, back to 0, without moving any corner.
        plan.getUndoManager().undo();
        assertEquals(0, bottom.getMeasureLength1(), 0);
        assertEquals(before, corners(a, b, c, d));
    }

    @Test
    public void undoingANewFirstCornerOfARectangleRestoresThatCorner() {
        UndoManager undo = plan.getUndoManager();
        PointModel first = point(0, 0), third = point(0, 300);
        undo.disableUndoRegistration();
        // The rectangle is built with registration off, so only setPoint1 can be undone.
        WallRectModel rect = new WallRectModel(first, point(400, 0), third, point(400, 300), false, undo);
        undo.enableUndoRegistration();
        rect.setPoint1(point(50, 50));
        // The undo must bring back the original corner objects, checked with assertSame, and leave
        // the third corner as the same object.
        undo.undo();
        assertSame(first, rect.getPoint1());
        assertSame(third, rect.getPoint3());
    }
}
