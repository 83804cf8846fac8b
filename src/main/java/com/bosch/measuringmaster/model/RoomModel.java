/*
 * Builds a room from an ordered ring of corner points and computes everything in the constructor:
 * its centroid, its winding direction and its net floor surface. The surface starts as the
 * shoelace area of the polygon. For each room edge that has a wall, the part of that wall's
 * thickness on the inside of the room is subtracted, and the full outline area of each unused wall
 * is also subtracted. Results are not updated if points move later.
 */
package com.bosch.measuringmaster.model;

import com.bosch.measuringmaster.utils.MathUtils;

import java.util.List;
import java.util.Locale;

public class RoomModel {

    public static RoomModel createWithPoints(List<PointModel> points, WallsContainer walls, List<WallModel> unusedWalls) {
        return new RoomModel(points, walls, unusedWalls);
    }

    /**
     * Shoelace area of a quadrilateral taken in the given order. Example: (0,0), (2,0), (2,2),
     * (0,2) gives 0 + 4 + 4 + 0 = 8, and 8 / 2 = 4.
     */
    private static double calcSurface(CGPoint mt, CGPoint mb, CGPoint bb, CGPoint bt) {
        double s = (double) (mt.x * mb.y - mb.x * mt.y) +
                   (double) (mb.x * bb.y - bb.x * mb.y) +
                   (double) (bb.x * bt.y - bt.x * bb.y) +
                   (double) (bt.x * mt.y - mt.x * bt.y);

        return Math.abs(s / 2d);
    }

    /**
     * Same shoelace area, applied to the six-corner outline of a wall.
     */
    private static double calcSurface2(CGPoint mt, CGPoint mb, CGPoint bb, CGPoint bt, CGPoint tt, CGPoint tb) {
        double s = (double) (mt.x * mb.y - mb.x * mt.y) +
                   (double) (mb.x * bb.y - bb.x * mb.y) +
                   (double) (bb.x * bt.y - bt.x * bb.y) +
                   (double) (bt.x * tt.y - tt.x * bt.y) +
                   (double) (tt.x * tb.y - tb.x * tt.y) +
                   (double) (tb.x * mt.y - mt.x * tb.y);

        return Math.abs(s / 2d);
    }

    /**
     * Kept as the caller's list, not copied.
     */
    private final List<PointModel> points;
    private final List<WallModel> unusedWalls;

    private final CGPoint centerPosition;
    private final boolean clockwise;
    private double surface;
    

    public RoomModel(List<PointModel> points, WallsContainer walls, List<WallModel> unusedWalls) {
        int count;
        double fAreaAccum;
        double fCxAccum;
        double fCyAccum;

        this.points = points;
        this.unusedWalls = unusedWalls;
        count = points.size();
        fAreaAccum = 0;
        fCxAccum = 0;
        fCyAccum = 0;

        // Shoelace sums, with (i + 1) % count closing the ring. Centroid is sum((x1 + x2) * cross)
        // / (6A), where A = accum / 2, which gives the 3 * accum divisor below. Example: square
        // 0..2 gives accum 8 and Cx 24 / 24 = 1.
        for (int i = 0; i < count; i++) {
            CGPoint p1 = points.get(i).getPosition();
            CGPoint p2 = points.get((i + 1) % count).getPosition();
            double fAreaSlice = (p1.x * p2.y - p2.x * p1.y);

            fAreaAccum += fAreaSlice;
            fCxAccum += (p1.x + p2.x) * fAreaSlice;
            fCyAccum += (p1.y + p2.y) * fAreaSlice;
        }

        // An empty list or a zero-area ring makes the divisor zero, so the centroid coordinates
        // become NaN or infinite.
        centerPosition = CGPoint.Make(fCxAccum / (3 * fAreaAccum), fCyAccum / (3 * fAreaAccum));
        // True when the signed shoelace sum is positive.
        clockwise = fAreaAccum > 0;
        surface = Math.abs(fAreaAccum / 2d);

        if (surface < 0) {
            surface = -surface;
        }

        double diff = 0;

        // For each edge backed by a wall, the wall side whose start point lies inside the room is
        // taken as the inner face, and the strip between that face and the wall's centerline is
        // subtracted. Edges without a wall are skipped.
        for (int i = 0; i < count; i++) {
            WallModel wall = walls.wallBetweenPoints(points.get(i), points.get((i + 1) % count));

            if (wall == null) {
                continue;
            }

            if (isPointInside(wall.getPs1())) {
                diff += calcSurface(wall.getPs1(), wall.getPe1(), wall.getEndPosition(), wall.getStartPosition());
            } else {
                diff += calcSurface(wall.getPs2(), wall.getPe2(), wall.getEndPosition(), wall.getStartPosition());
            }
        }

        surface = surface - diff;

        double uWallsSurface = 0;

        // Unused walls do not lie on the boundary, so their whole six-corner outline is
        // subtracted.
        for (WallModel wall : unusedWalls) {
            uWallsSurface += calcSurface2(wall.getPs1(),
                    wall.getPe1(),
                    wall.getEndPosition(),
                    wall.getPe2(),
                    wall.getPs2(),
                    wall.getStartPosition());
        }

        surface = surface - uWallsSurface;
    }

    public CGPoint getCenterPosition() {
        return centerPosition;
    }

    public List<PointModel> getPoints() {
        return points;
    }

    public double getSurface() {
        return surface;
    }

    public boolean isClockwise() {
        return clockwise;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();

        for (PointModel point : points) {
            if (b.length() != 0) {
                b.append(",");
            }

            b.append(MathUtils.StringFromCGPoint(point.getPosition()));
        }

        // The surface is divided by 1,000,000 before printing; for example, 12,000,000 prints as
        // 12.000.
        return String.format(Locale.ENGLISH, "<BPTRoomModel Surface: %.03fm, Clockwise: %s [%s]>",
                surface / 1000.0 / 1000.0,
                clockwise ? "true" : "false",
                b.toString());
    }

    /**
     * Ray-crossing test: each edge that spans the point's y and whose crossing lies at or right of
     * the point toggles c, and an odd count means inside. The >= on both y tests means a
     * horizontal edge never passes the first check, so the division never has a zero divisor. A
     * point equal to a corner counts as inside.
     */
    private boolean isPointInside(CGPoint locationInRoom) {
        boolean c = false;
        int count = points.size();

        for (int i = 0; i < count; i++) {
            PointModel pointI = points.get(i);
            PointModel pointJ = points.get((i + 1) % count);
            CGPoint positionI = pointI.getPosition();
            CGPoint positionJ = pointJ.getPosition();

            if (MathUtils.CGPointEqualToPoint(locationInRoom, positionI)) {
                // Position is a corner of the room
                return true;
            }

            if (((positionI.y >= locationInRoom.y) != (positionJ.y >= locationInRoom.y)) && ((locationInRoom.x - positionI.x) <= (double) (locationInRoom.y - positionI.y) * (positionJ.x - positionI.x) / (positionJ.y - positionI.y))) {
                c = !c;
            }
        }

        return c;
    }
}
