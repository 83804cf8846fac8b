/*
 * Turns plan and wall geometry into the area figures and object counts of a material calculator,
 * returning them as formatted strings inside MaterialCalculatorPlan, MaterialCalculatorOverview
 * and MaterialCalculatorWall results. A raw wall area starts as height times length. It is then
 * reduced by the doors and windows on the wall, by four slope triangles per side and by top and
 * bottom suspension strips. Each compute entry point picks the export or app unit, scales the raw
 * sum by that unit's factor, formats it through AppSettings and adds an area suffix. Object
 * counters and the last wall's side areas live in static fields. Calls must therefore run one at a
 * time, and areaSide1 and areaSide2 are only meaningful right after computeWallArea.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.AddExteriorOrInteriorWall;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.MaterialCalculatorPlan;
import com.bosch.measuringmaster.model.MaterialCalculatorWall;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.RoomModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless in its API, since every method is static, but it keeps scratch results in static
 * fields that several methods read and write, so one caller's intermediate values can be seen by
 * the next call.
 */
public class MaterialCalculatorUtils {

    /**
     * Per-plan tallies filled by computePlanDetails while it walks a plan's walls and plan
     * objects. They are copied into the result and set back to zero at the end of that method.
     */
    private static int attachedWallDoorCount, attachedWallWindowCount, attachedWallEnergyCount, planObjectsCount;
    /**
     * Scratch results written by computeWallArea; areaSide1 and areaSide2 hold the last wall's
     * reduced side areas, which computeWallObjects and the wall branch of
     * computeTotalOverviewCalculations read straight after calling it.
     */
    private static double areaSide1, areaSide2, doorArea, windowArea, area, suspendedTopSide1, suspendedTopSide2,
            suspendedBottomSide1, suspendedBottomSide2;
    /**
     * Project-wide tallies built up by computeTotalOverviewCalculations; the attached group counts
     * objects on walls of the plans named by planKeys, the unattached group counts objects on the
     * walls passed in directly. All seven are zeroed after each overview is built.
     */
    private static int totalUnattachedWallDoorCount = 0, totalUnattachedWallWindowCount = 0,
            totalUnattachedWallEnergyCount = 0, totalAttachedWallDoorCount = 0, totalAttachedWallWindowCount = 0,
            totalAttachedWallEnergyCount = 0, totalAttachedWallStairsCount = 0;


    /**
     * Calculates the side 1 area of all interior walls of the plan, reduced by doors, windows,
     * slopes and suspensions.
     *
     * @param plan
     * @return
     */
    public static double calculateTotalInteriorWallArea(PlanModel plan) {
        // Running sum over all interior walls; stays 0 when the plan has no recognised interior
        // walls.
        double totalInteriorAreaSide1 = 0;
        double areaSide1 = 0.0;

        double height;
        // The map's "interiorWalls" entry is read here; a missing map or key leaves the empty list
        // below, so the loop is skipped and 0 is returned.
        HashMap<String, ArrayList<AddExteriorOrInteriorWall>> innerOuterWalls = plan.getRecognisedExteriorInteriorWalls();
        ArrayList<AddExteriorOrInteriorWall> interiorWalls = new ArrayList<>();
        if (innerOuterWalls != null && innerOuterWalls.get("interiorWalls") != null) {
            interiorWalls = innerOuterWalls.get("interiorWalls");
        }
        int count = interiorWalls.size();
        if (count > 0) {
            for (int i = 0; i < interiorWalls.size(); i++) {
                AddExteriorOrInteriorWall in = interiorWalls.get(i);
                // The length comes from the recognised segment's start and end points, not from
                // the wall's stored measure length, and it also scales the suspension strips
                // below.
                double length = MathUtils.DistanceBetweenPoints(in.getStartPoint(), in.getEndPoint());
                WallModel wallModel = in.getWall();
                //areaside1
                double areaScaledDownSide1 = 0;

                height = wallModel.getMeasureHeight1();
                // Only an exact zero triggers the 2450 default; a negative height is used as it
                // is.
                if (wallModel.getMeasureHeight1() == 0) {
                    height = 2450;
                }
                // Example: a 4000 long segment with height 0 falls back to 2450, giving 2450 ×
                // 4000 = 9,800,000 before any reductions.
                areaSide1 = height * length;
                // Doors and windows come off first, then slopes, then suspensions. All three steps
                // only subtract, so their order does not change the total.
                areaScaledDownSide1 = calculateObjectArea(areaSide1, wallModel);

                double slopedAreaSide1 = calculateTotalSlopeAreaSide1(wallModel, areaScaledDownSide1);
                // Continuing the example, a 1000 × 1000 window and a top suspension of 100 leave
                // 9,800,000 − 1,000,000 − 100 × 4000 = 8,400,000, assuming no slope.
                totalInteriorAreaSide1 += calculateSuspensionSide1(wallModel, length, slopedAreaSide1);
            }
        }
        return totalInteriorAreaSide1;
    }

    /**
     * Subtracts the area of every door and window attached to the wall.
     *
     * @param areaScaledDownSide1
     * @param wallModel
     * @return
     */
    public static double calculateObjectArea(double areaScaledDownSide1, WallModel wallModel) {
        // Only Door and Window objects reduce the area; Energy and any other type is skipped.
        // There is no lower bound, so objects larger than the wall make the result negative.
        List<ObjectModel> objects = wallModel.getAllObjects();
        for (ObjectModel obj : objects) {
            if (obj.getObjectType().equals(ObjectType.Door)) {
                // Example: a 900 × 2000 door on a 9,800,000 wall leaves 9,800,000 − 1,800,000 =
                // 8,000,000.
                double diminishedArea = obj.getWidth() * obj.getHeight();
                areaScaledDownSide1 -= diminishedArea;
            }
            if (obj.getObjectType().equals(ObjectType.Window)) {
                double diminishedArea = obj.getWidth() * obj.getHeight();
                areaScaledDownSide1 -= diminishedArea;
            }
        }
        return areaScaledDownSide1;
    }

    /**
     * Calculates the side 2 area of all exterior walls of the plan, reduced by doors, windows,
     * slopes and suspensions.
     *
     * @param plan
     * @return
     */
    public static double calculateTotalExteriorWallArea(PlanModel plan) {
        // Mirrors calculateTotalInteriorWallArea, but works on side 2: it uses measure height 2,
        // side 2 slopes and side 2 suspensions.
        double totalExteriorAreaSide2 = 0;
        double areaSide2 = 0.0;
        double height;

        HashMap<String, ArrayList<AddExteriorOrInteriorWall>> innerOuterWalls = plan.getRecognisedExteriorInteriorWalls();
        ArrayList<AddExteriorOrInteriorWall> exteriorWalls = new ArrayList<>();
        // Exterior walls are stored under the "externalWall" key; if it is absent the result is 0.
        if (innerOuterWalls != null && innerOuterWalls.get("externalWall") != null) {
            exteriorWalls = innerOuterWalls.get("externalWall");
        }
        int count = exteriorWalls.size();
        if (count > 0) {
            for (int i = 0; i < exteriorWalls.size(); i++) {
                AddExteriorOrInteriorWall ext = exteriorWalls.get(i);
                double length = MathUtils.DistanceBetweenPoints(ext.getStartPoint(), ext.getEndPoint());
                WallModel wallModel = ext.getWall();
                //areaside2
                double areaScaledDownSide2 = 0;

                height = wallModel.getMeasureHeight2();
                // As on the interior path, only an exact zero height falls back to 2450.
                if (wallModel.getMeasureHeight2() == 0) {
                    height = 2450;
                }
                areaSide2 = height * length;
                areaScaledDownSide2 = calculateObjectArea(areaSide2, wallModel);

                double slopedAreaSide2 = calculateTotalSlopeAreaSide2(wallModel, areaScaledDownSide2);
                // Each exterior wall contributes its side 2 area after objects, slopes and
                // suspensions have all been subtracted.
                totalExteriorAreaSide2 += calculateSuspensionSide2(wallModel, length, slopedAreaSide2);
            }
        }
        return totalExteriorAreaSide2;
    }

    /**
     * Subtracts the top and bottom suspended strips, each as a height times the given length.
     * Example: top 200, bottom 0 and length 3000 remove 600,000 from the incoming area.
     */
    public static double calculateSuspensionSide2(WallModel wall, double measureLength2, double areaScaledDownSide2) {
        double upperSuspensionSide2, bottomSuspensionSide2, suspensionSide2;
        upperSuspensionSide2 = wall.getSuspendedHeightTop2() * measureLength2;
        bottomSuspensionSide2 = wall.getSuspendedHeightBottom2() * measureLength2;
        suspensionSide2 = upperSuspensionSide2 + bottomSuspensionSide2;
        suspensionSide2 = areaScaledDownSide2 - suspensionSide2;
        return suspensionSide2;
    }

    /**
     * Builds the left slope and the right slope of side 1, each from an upper and a lower
     * triangle. All points are positions relative to the wall edge, so the origin (0,0) is the
     * shared corner of every triangle.
     */
    public static double calculateTotalSlopeAreaSide1(WallModel wall, double areaScaledDownSide1) {
        double totalSlopedAreaSide1 = 0.0;
        // Side 1 uses the getOriginal…Second points of the slope model, while
        // calculateTotalSlopeAreaSide2 uses the points without that suffix.
        CGPoint leftBottomPointReference = wall.getWallSlopeInfoModel().getOriginalLeftBottomPointSecond().getReferencePositionToEdge();
        CGPoint leftCenterPointReference = wall.getWallSlopeInfoModel().getOriginalLeftCenterPointSecond().getReferencePositionToEdge();
        CGPoint leftTopPointReference = wall.getWallSlopeInfoModel().getOriginalLeftTopPointSecond().getReferencePositionToEdge();

        CGPoint rightBottomPointReference = wall.getWallSlopeInfoModel().getOriginalRightBottomPointSecond().getReferencePositionToEdge();
        CGPoint rightCenterPointReference = wall.getWallSlopeInfoModel().getOriginalRightCenterPointSecond().getReferencePositionToEdge();
        CGPoint rightTopPointReference = wall.getWallSlopeInfoModel().getOriginalRightTopPointSecond().getReferencePositionToEdge();

        // Slope triangle areas via Heron's formula
        double upperTriangleA = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftTopPointReference);
        // Triangle origin → top → center. Example: top (0,3) and center (4,0) give sides 3, 5 and
        // 4, so s = 6 and the area is √(6·3·1·2) = 6.
        double upperTriangleB = MathUtils.DistanceBetweenPoints(leftTopPointReference, leftCenterPointReference);
        double upperTriangleC = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftCenterPointReference);
        double upperTriangleS = (upperTriangleA + upperTriangleB + upperTriangleC) / 2;
        double upperTriangleArea = Math.sqrt(upperTriangleS * (upperTriangleS - upperTriangleA) * (upperTriangleS - upperTriangleB) * (upperTriangleS - upperTriangleC));

        double bottomTriangleA = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftBottomPointReference);
        double bottomTriangleB = MathUtils.DistanceBetweenPoints(leftBottomPointReference, leftCenterPointReference);
        // Both triangles on one side share the origin-to-center edge, so that length is reused
        // instead of being measured again.
        double bottomTriangleC = upperTriangleC;
        double bottomTriangleS = (bottomTriangleA + bottomTriangleB + bottomTriangleC) / 2;
        double bottomTriangleArea = Math.sqrt(bottomTriangleS * (bottomTriangleS - bottomTriangleA) * (bottomTriangleS - bottomTriangleB) * (bottomTriangleS - bottomTriangleC));


        // When all three reference points sit at the origin, every side is 0 and the slope adds
        // nothing, leaving the incoming area unchanged.
        double slopedAreaLeft = upperTriangleArea + bottomTriangleArea;

        double upperTriangleA1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightTopPointReference);
        double upperTriangleB1 = MathUtils.DistanceBetweenPoints(rightTopPointReference, rightCenterPointReference);
        double upperTriangleC1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightCenterPointReference);
        double upperTriangleS1 = (upperTriangleA1 + upperTriangleB1 + upperTriangleC1) / 2;
        double upperTriangleArea1 = Math.sqrt(upperTriangleS1 * (upperTriangleS1 - upperTriangleA1) * (upperTriangleS1 - upperTriangleB1) * (upperTriangleS1 - upperTriangleC1));

        double bottomTriangleA1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightBottomPointReference);
        double bottomTriangleB1 = MathUtils.DistanceBetweenPoints(rightBottomPointReference, rightCenterPointReference);
        double bottomTriangleC1 = upperTriangleC1;
        double bottomTriangleS1 = (bottomTriangleA1 + bottomTriangleB1 + bottomTriangleC1) / 2;
        double bottomTriangleArea1 = Math.sqrt(bottomTriangleS1 * (bottomTriangleS1 - bottomTriangleA1) * (bottomTriangleS1 - bottomTriangleB1) * (bottomTriangleS1 - bottomTriangleC1));

        double slopedAreaRight = upperTriangleArea1 + bottomTriangleArea1;

        // The four triangle areas are subtracted from the already reduced area; the result has no
        // lower bound.
        totalSlopedAreaSide1 = areaScaledDownSide1 - (slopedAreaLeft + slopedAreaRight);
        return totalSlopedAreaSide1;
    }

    /**
     * Adds the surfaces of all detected rooms in the plan. A null plan or a quick sketch yields 0.
     */
    public static double computePlanArea(PlanModel plan, ExportSettings exportSettings, AppSettings appSettings, List<PlanModel> allPlans) {
        double totalRoomArea = 0;
        if (plan != null && !plan.isQuickSketch()) {
            // Rooms bounded by wall brackets are not counted.
            for (RoomModel room : plan.getAllDetectedRooms()) {
                // The wall ids are collected from every corner point of the room; as a set, a wall
                // shared by two corners is only checked once.
                Set<String> wallsIds = new HashSet<>();
                for (PointModel p : room.getPoints()) {
                    wallsIds.addAll(p.getWallIdentifiers());
                }
                // The room's surface is counted only when PlanUtils reports no wall bracket among
                // those walls.
                if (!PlanUtils.checkIfWallBracketsPresent(wallsIds, plan)) {
                    totalRoomArea += room.getSurface();
                }
            }
        }
        return totalRoomArea;
    }

    /**
     * Computes both faces of one wall and stores the partial results in the static fields. Callers
     * such as computeWallObjects read areaSide1 and areaSide2 after this returns.
     */
    public static double computeWallArea(WallModel wall) {
        double lengthSide1 = wall.getMeasureLength1();
        double widthSide1 = wall.getMeasureHeight1();

        // Every non-positive dimension, whether height or length, falls back to 2450. Example: a
        // wall with nothing measured gets 2450 × 2450 = 6,002,500 on each side.
        if (widthSide1 <= 0) {
            widthSide1 = 2450;
        }

        if (lengthSide1 <= 0) {
            lengthSide1 = 2450;
        }

        // lengthSide2 holds the side 2 height and widthSide2 the side 2 length, so areaSide2 is
        // still height times length.
        double lengthSide2 = wall.getMeasureHeight2();
        double widthSide2 = wall.getMeasureLength2();

        if (lengthSide2 <= 0) {
            lengthSide2 = 2450;
        }

        if (widthSide2 <= 0) {
            widthSide2 = 2450;
        }
        areaSide1 = widthSide1 * lengthSide1;
        areaSide2 = lengthSide2 * widthSide2;

        List<ObjectModel> objects = wall.getAllObjects();
        for (ObjectModel obj : objects) {
            // Each door or window is subtracted from both faces, since an opening passes through
            // the whole wall.
            if (obj.getObjectType().equals(ObjectType.Door)) {
                doorArea = obj.getWidth() * obj.getHeight();
                areaSide1 -= doorArea;
                areaSide2 -= doorArea;
            }
            if (obj.getObjectType().equals(ObjectType.Window)) {
                windowArea = obj.getWidth() * obj.getHeight();
                areaSide1 -= windowArea;
                areaSide2 -= windowArea;
            }
        }
        // Suspension strips on both sides scale with the side's length (lengthSide1 is measure
        // length 1, widthSide2 is measure length 2).
        suspendedTopSide1 = wall.getSuspendedHeightTop1() * lengthSide1;
        suspendedTopSide2 = wall.getSuspendedHeightTop2() * widthSide2;

        suspendedBottomSide1 = wall.getSuspendedHeightBottom1() * lengthSide1;
        suspendedBottomSide2 = wall.getSuspendedHeightBottom2() * widthSide2;

        areaSide1 = areaSide1 - suspendedTopSide1 - suspendedBottomSide1;
        // Slopes come off last; side 1 uses the …Second slope points and side 2 the others, as on
        // the plan-wide paths.
        areaSide1 = calculateTotalSlopeAreaSide1(wall, areaSide1);

        areaSide2 = areaSide2 - suspendedTopSide2 - suspendedBottomSide2;
        areaSide2 = calculateTotalSlopeAreaSide2(wall, areaSide2);

        // The returned total is the sum of both reduced faces. Example: two 6,002,500 faces with
        // one 1000 × 2000 door give 2 × 4,002,500 = 8,005,000.
        area = areaSide1 + areaSide2;

        return area;
    }

    /**
     * Side 1 counterpart of calculateSuspensionSide2: (top 1 + bottom 1) × length is taken off the
     * incoming area.
     */
    public static double calculateSuspensionSide1(WallModel wall, double measuredLength1, double areaScaledDownSide1) {
        double upperSuspensionSide1, bottomSuspensionSide1, calculatedSuspensionSide1;
        upperSuspensionSide1 = wall.getSuspendedHeightTop1() * measuredLength1;
        bottomSuspensionSide1 = wall.getSuspendedHeightBottom1() * measuredLength1;
        calculatedSuspensionSide1 = upperSuspensionSide1 + bottomSuspensionSide1;
        calculatedSuspensionSide1 = areaScaledDownSide1 - calculatedSuspensionSide1;

        return calculatedSuspensionSide1;
    }

    /**
     * Same triangle construction as calculateTotalSlopeAreaSide1, but read from the slope model's
     * points without the Second suffix, which the side 2 paths use.
     */
    public static double calculateTotalSlopeAreaSide2(WallModel wall, double areaScaledDownSide2) {
        double totalSlopedAreaSide2 = 0.0;
        CGPoint leftBottomPointReference = wall.getWallSlopeInfoModel().getOriginalLeftBottomPoint().getReferencePositionToEdge();
        CGPoint leftCenterPointReference = wall.getWallSlopeInfoModel().getOriginalLeftCenterPoint().getReferencePositionToEdge();
        CGPoint leftTopPointReference = wall.getWallSlopeInfoModel().getOriginalLeftTopPoint().getReferencePositionToEdge();

        CGPoint rightBottomPointReference = wall.getWallSlopeInfoModel().getOriginalRightBottomPoint().getReferencePositionToEdge();
        CGPoint rightCenterPointReference = wall.getWallSlopeInfoModel().getOriginalRightCenterPoint().getReferencePositionToEdge();
        CGPoint rightTopPointReference = wall.getWallSlopeInfoModel().getOriginalRightTopPoint().getReferencePositionToEdge();

        // Slope triangle areas via Heron's formula
        double upperTriangleA = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftTopPointReference);
        double upperTriangleB = MathUtils.DistanceBetweenPoints(leftTopPointReference, leftCenterPointReference);
        double upperTriangleC = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftCenterPointReference);
        double upperTriangleS = (upperTriangleA + upperTriangleB + upperTriangleC) / 2;
        double upperTriangleArea = Math.sqrt(upperTriangleS * (upperTriangleS - upperTriangleA) * (upperTriangleS - upperTriangleB) * (upperTriangleS - upperTriangleC));

        double bottomTriangleA = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), leftBottomPointReference);
        double bottomTriangleB = MathUtils.DistanceBetweenPoints(leftBottomPointReference, leftCenterPointReference);
        // The lower triangle shares the origin-to-center edge with the upper one.
        double bottomTriangleC = upperTriangleC;
        double bottomTriangleS = (bottomTriangleA + bottomTriangleB + bottomTriangleC) / 2;
        double bottomTriangleArea = Math.sqrt(bottomTriangleS * (bottomTriangleS - bottomTriangleA) * (bottomTriangleS - bottomTriangleB) * (bottomTriangleS - bottomTriangleC));


        double slopedAreaLeft = upperTriangleArea + bottomTriangleArea;

        double upperTriangleA1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightTopPointReference);
        double upperTriangleB1 = MathUtils.DistanceBetweenPoints(rightTopPointReference, rightCenterPointReference);
        double upperTriangleC1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightCenterPointReference);
        double upperTriangleS1 = (upperTriangleA1 + upperTriangleB1 + upperTriangleC1) / 2;
        double upperTriangleArea1 = Math.sqrt(upperTriangleS1 * (upperTriangleS1 - upperTriangleA1) * (upperTriangleS1 - upperTriangleB1) * (upperTriangleS1 - upperTriangleC1));

        double bottomTriangleA1 = MathUtils.DistanceBetweenPoints(CGPoint.Make(0, 0), rightBottomPointReference);
        double bottomTriangleB1 = MathUtils.DistanceBetweenPoints(rightBottomPointReference, rightCenterPointReference);
        double bottomTriangleC1 = upperTriangleC1;
        double bottomTriangleS1 = (bottomTriangleA1 + bottomTriangleB1 + bottomTriangleC1) / 2;
        double bottomTriangleArea1 = Math.sqrt(bottomTriangleS1 * (bottomTriangleS1 - bottomTriangleA1) * (bottomTriangleS1 - bottomTriangleB1) * (bottomTriangleS1 - bottomTriangleC1));

        double slopedAreaRight = upperTriangleArea1 + bottomTriangleArea1;

        // The left and right slope areas are removed together from the side 2 area passed in.
        totalSlopedAreaSide2 = areaScaledDownSide2 - (slopedAreaLeft + slopedAreaRight);
        return totalSlopedAreaSide2;
    }

    /**
     * Produces one plan's summary: floor area, interior, exterior and combined wall areas as unit
     * strings, plus counts of plan objects and of doors, windows and energy objects on its walls.
     */
    public static MaterialCalculatorPlan computePlanDetails(PlanModel plan, ExportSettings exportSettings, AppSettings appSettings, List<PlanModel> allPlans, Context context, Boolean isExport) {

        Double __using_unit_factor = new Double(0);
        Unit unit;
        // isExport is unboxed here and in the ternaries below, so it must not be null. true
        // selects the export unit; false selects the app unit.
        if (isExport == true) {
            __using_unit_factor = exportSettings.getUnit().getFactor();
            unit = exportSettings.getUnit();
        } else {
            __using_unit_factor = appSettings.getUnit().getFactor();
            unit = appSettings.getUnit();
        }

        if (plan != null) {
            List<PlanObjectModel> planObjects = plan.getAllPlanObjects();
            // Adds to the static tally rather than assigning, so the count relies on the reset at
            // the end of the previous call.
            planObjectsCount += planObjects.size();
            // Count the objects on the plan's walls
            List<WallModel> addedPlanWalls = plan.getAllWalls();
            for (WallModel addedWall : addedPlanWalls) {
                // Null entries in the wall list are skipped; each object is checked against all
                // three types, so each object adds to at most one counter.
                if (addedWall != null) {
                    List<ObjectModel> objects = addedWall.getAllObjects();
                    for (ObjectModel obj : objects) {
                        if (obj.getObjectType().equals(ObjectType.Door)) {
                            attachedWallDoorCount++;
                        }
                        if (obj.getObjectType().equals(ObjectType.Window)) {
                            attachedWallWindowCount++;
                        }
                        if (obj.getObjectType().equals(ObjectType.Energy)) {
                            attachedWallEnergyCount++;
                        }
                    }
                }
            }
        }

        // Floor area follows computePlanArea's rules, so quick sketches and bracketed rooms
        // contribute nothing.
        double floorArea = computePlanArea(plan, (isExport) ? exportSettings : null, appSettings, allPlans);
        double interiorWall = calculateTotalInteriorWallArea(plan);
        double exteriorWall = calculateTotalExteriorWallArea(plan);

        // Converted to selected unit
        String areaInterior = appSettings.getFormattedUnitValue(interiorWall * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        // If the unit's short name matches the unit_taiwanese_foot resource string, that text
        // inside the formatted value is replaced by 坪. Otherwise a superscript two is appended.
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
            areaInterior = areaInterior.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            areaInterior += "\u00B2";
        }
        String areaExterior = appSettings.getFormattedUnitValue(exteriorWall * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
            areaExterior = areaExterior.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            areaExterior += "\u00B2";
        }
        String strFloorArea = appSettings.getFormattedUnitValue(floorArea * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
            strFloorArea = strFloorArea.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            strFloorArea += "\u00B2";
        }
        // The combined wall figure is the interior and exterior sum, formatted the same way as the
        // three values above.
        String totalWallArea = appSettings.getFormattedUnitValue(((interiorWall + exteriorWall) * __using_unit_factor), true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
            totalWallArea = totalWallArea.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            totalWallArea += "\u00B2";
        }
        MaterialCalculatorPlan materialPlanModel = new MaterialCalculatorPlan(plan.getName(), strFloorArea, totalWallArea, areaInterior, areaExterior, attachedWallEnergyCount, attachedWallWindowCount, attachedWallDoorCount, planObjectsCount);
        // The counters are zeroed only after the result has copied them, so the next plan starts
        // from 0.
        attachedWallDoorCount = attachedWallEnergyCount = attachedWallWindowCount = planObjectsCount = 0;
        return materialPlanModel;
    }


    /**
     * Builds one overview for either plans (isPlan true) or loose walls (isPlan false). It returns
     * a one-element list; the strings for the branch not taken stay null.
     */
    public static ArrayList<MaterialCalculatorOverview> computeTotalOverviewCalculations(List<PlanModel> allPlans, List<WallModel> allWalls, ArrayList<String> planKeys, ProjectModel project, AppSettings appSettings, ExportSettings exportSettings, Context context, Boolean isPlan, Boolean isExport) {
        String totalFloorArea = null;
        String totalRoomArea = null;
        String totalAreaInterior = null;
        String totalAreaExterior = null;

        String totalAreaSide1Walls = null;
        String totalAreaSide2Walls = null;
        String strAreaTotalWalls = null;

        ArrayList<MaterialCalculatorOverview> AllMaterialCalculationOverViewModels = new ArrayList<>();
        double plansTotalArea = 0;
        double totalInteriorWall = 0;
        double totalExtWall = 0;
        double totalFloorAreaCalculate = 0;
        double areaSide1TotalWalls = 0;
        double areaSide2TotalWalls = 0;
        MaterialCalculatorOverview materialCalOverviewModel;
        Double __using_unit_factor = 0.0;
        Unit unit;
        if (isExport == true) {
            __using_unit_factor = exportSettings.getUnit().getFactor();
            unit = exportSettings.getUnit();

        } else {
            __using_unit_factor = appSettings.getUnit().getFactor();
            unit = appSettings.getUnit();
        }
        if (isPlan) {
            if (allPlans != null && allPlans.size() > 0) {
                // Sorts the caller's list in place with comparator 2 before summing, so the caller
                // sees the new order.
                Collections.sort(allPlans, PlanModel.getComparator(2));
                for (PlanModel plan : allPlans) {
                    // Quick sketches are left out of all area totals here.
                    if (plan != null && !plan.isQuickSketch()) {
                        double rooms = 0;
                        //floor areas
                        for (RoomModel room : plan.getAllDetectedRooms()) {
                            // Unlike computePlanArea, every detected room is summed here, with no
                            // wall-bracket check.
                            rooms += room.getSurface();
                        }
                        //interior walls
                        double interiorWall = calculateTotalInteriorWallArea(plan);
                        //exterior walls
                        double exteriorWall = calculateTotalExteriorWallArea(plan);

                        // Total area of interior and exterior walls
                        totalInteriorWall += interiorWall;
                        totalExtWall += exteriorWall;

                        totalFloorAreaCalculate += rooms;

                        // Reassigned after each plan from the running totals, so after the loop it
                        // holds all interior plus all exterior wall area.
                        plansTotalArea = totalInteriorWall + totalExtWall;

                    }
                }

                // Converted to selected unit
                totalFloorArea = appSettings.getFormattedUnitValue(totalFloorAreaCalculate * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                // Same unit handling as in computePlanDetails: the unit_taiwanese_foot text is
                // replaced by 坪, otherwise a superscript two is appended.
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalFloorArea = totalFloorArea.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalFloorArea += "\u00B2";

                // Converted to selected unit
                totalAreaInterior = appSettings.getFormattedUnitValue(totalInteriorWall * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalAreaInterior = totalAreaInterior.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalAreaInterior += "\u00B2";

                // Converted to selected unit
                totalAreaExterior = appSettings.getFormattedUnitValue(totalExtWall * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalAreaExterior = totalAreaExterior.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalAreaExterior += "\u00B2";

                // Converted to selected unit
                totalRoomArea = appSettings.getFormattedUnitValue(plansTotalArea * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalRoomArea = totalRoomArea.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalRoomArea += "\u00B2";

                // Object counts come from the plans looked up by planKeys in the project, not from
                // allPlans, and quick sketches are not excluded here. Unknown keys are skipped.
                for (String key : planKeys) {
                    PlanModel planModel = project.getPlanById(key);
                    if (planModel != null) {
                        List<PlanObjectModel> objects = planModel.getAllPlanObjects();
                        // Every plan object adds one to this counter, whatever its kind.
                        totalAttachedWallStairsCount += objects.size();

                        // Count the wall objects
                        List<WallModel> addedPlanWalls = planModel.getAllWalls();
                        for (WallModel addedWall : addedPlanWalls) {
                            if (addedWall != null) {
                                List<ObjectModel> objs = addedWall.getAllObjects();
                                for (ObjectModel obj : objs) {
                                    if (obj.getObjectType().equals(ObjectType.Door)) {
                                        totalAttachedWallDoorCount++;
                                    }
                                    if (obj.getObjectType().equals(ObjectType.Window)) {
                                        totalAttachedWallWindowCount++;
                                    }
                                    if (obj.getObjectType().equals(ObjectType.Energy)) {
                                        totalAttachedWallEnergyCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {

            if (allWalls != null && allWalls.size() > 0) {
                // Sorts the caller's wall list in place with comparator 2.
                Collections.sort(allWalls, WallModel.getComparator(2));
                for (WallModel wall : allWalls) {
                    if (wall != null) {
                        // computeWallArea refreshes the static areaSide1 and areaSide2, and the
                        // next lines read them. They must therefore come after this call and
                        // before the next wall.
                        double wallArea = computeWallArea(wall);

                        calculateTotalSlopeAreaSide1(wall, areaSide1);
                        calculateTotalSlopeAreaSide2(wall, areaSide2);

                        areaSide1TotalWalls += areaSide1;
                        areaSide2TotalWalls += areaSide2;

                        // In wall mode plansTotalArea sums the wall totals, which are both faces
                        // of every non-null wall.
                        plansTotalArea += wallArea;
                    }
                }

                // Converted to selected unit
                totalAreaSide1Walls = appSettings.getFormattedUnitValue(areaSide1TotalWalls * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalAreaSide1Walls = totalAreaSide1Walls.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalAreaSide1Walls += "\u00B2";

                // Converted to selected unit
                totalAreaSide2Walls = appSettings.getFormattedUnitValue(areaSide2TotalWalls * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    totalAreaSide2Walls = totalAreaSide2Walls.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    totalAreaSide2Walls += "\u00B2";

                // Converted to selected unit
                strAreaTotalWalls = appSettings.getFormattedUnitValue(plansTotalArea * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
                if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
                    strAreaTotalWalls = strAreaTotalWalls.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                else
                    strAreaTotalWalls += "\u00B2";
                // Count the wall objects
                for (WallModel wall : allWalls) {
                    if (wall != null) {
                        List<ObjectModel> objects = wall.getAllObjects();
                        for (ObjectModel obj : objects) {
                            if (obj.getObjectType().equals(ObjectType.Door)) {
                                totalUnattachedWallDoorCount++;
                            }
                            if (obj.getObjectType().equals(ObjectType.Window)) {
                                totalUnattachedWallWindowCount++;
                            }
                            if (obj.getObjectType().equals(ObjectType.Energy)) {
                                totalUnattachedWallEnergyCount++;
                            }
                        }
                    }
                }

            }
        }
        // Counters not touched by the chosen branch still hold 0 from the last reset.
        materialCalOverviewModel = new MaterialCalculatorOverview(totalFloorArea, totalRoomArea, totalAreaInterior, totalAreaExterior, totalAttachedWallEnergyCount,
                totalAttachedWallWindowCount,
                totalAttachedWallDoorCount,
                totalAttachedWallStairsCount,
                strAreaTotalWalls, totalAreaSide1Walls, totalAreaSide2Walls,
                totalUnattachedWallEnergyCount,
                totalUnattachedWallWindowCount,
                totalUnattachedWallDoorCount);
        AllMaterialCalculationOverViewModels.add(materialCalOverviewModel);
        // All seven project counters are cleared after the overview has copied them, so repeated
        // calls do not pile up.
        totalUnattachedWallDoorCount = totalUnattachedWallWindowCount = totalUnattachedWallEnergyCount = totalAttachedWallStairsCount = totalAttachedWallWindowCount = totalAttachedWallDoorCount = totalAttachedWallEnergyCount = 0;

        return AllMaterialCalculationOverViewModels;
    }

    /**
     * Summarises a single wall: its two face areas, their total and its door, window and energy
     * counts.
     */
    public static MaterialCalculatorWall computeWallObjects(WallModel wallModel, ExportSettings exportSettings, AppSettings appSettings, Context context, Boolean isExport) {

        Double __using_unit_factor = new Double(0);
        Unit unit;

        if (isExport == true) {
            __using_unit_factor = exportSettings.getUnit().getFactor();
            unit = exportSettings.getUnit();
        } else {
            __using_unit_factor = appSettings.getUnit().getFactor();
            unit = appSettings.getUnit();
        }

        int doorCount = 0;
        int windowCount = 0;
        int energyCount = 0;

        // A null wall leaves all three counts at 0.
        if (wallModel != null) {
            // Count the wall objects
            List<ObjectModel> objects = wallModel.getAllObjects();
            for (ObjectModel obj : objects) {
                if (obj.getObjectType().equals(ObjectType.Door)) {
                    doorCount++;
                }
                if (obj.getObjectType().equals(ObjectType.Window)) {
                    windowCount++;
                }

                if (obj.getObjectType().equals(ObjectType.Energy)) {
                    energyCount++;
                }
            }
        }
        // Sets the static areaSide1 and areaSide2 that the next two formatted strings read, so
        // this call must stay before them.
        double area = computeWallArea(wallModel);

        // Converted to selected unit
        String strAreaSide1Wall = appSettings.getFormattedUnitValue(areaSide1 * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
            strAreaSide1Wall = strAreaSide1Wall.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        else
            strAreaSide1Wall += "\u00B2";

        // Converted to selected unit
        String strAreaSide2Wall = appSettings.getFormattedUnitValue(areaSide2 * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
            strAreaSide2Wall = strAreaSide2Wall.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        else
            strAreaSide2Wall += "\u00B2";

        // Converted to selected unit
        String strAreaTotalWall = appSettings.getFormattedUnitValue(area * __using_unit_factor, true, true, (isExport) ? exportSettings : null);
        if (unit.getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
            strAreaTotalWall = strAreaTotalWall.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
        else
            strAreaTotalWall += "\u00B2";

        // The name comes from the same wallModel that computeWallArea has already used above.
        return new MaterialCalculatorWall(wallModel.getName(), strAreaSide1Wall, strAreaSide2Wall, strAreaTotalWall, energyCount, windowCount, doorCount);
    }
}
