/*
 * Computes material-calculation figures for a plan and for a single wall, and keeps them in fields
 * together with formatted labels: object counts by type, per-side and total wall areas, plan area,
 * and interior and exterior wall areas. computeWallObjects counts the objects on one wall and
 * calls computeWallArea, which writes areaSide1, areaSide2 and area before the labels are built
 * from them. computePlanObjects counts plan objects and the objects attached to every wall, then
 * takes the plan and wall totals from MaterialCalculatorUtils. Both label paths read the unit from
 * AppSettings and call getResources, so the fragment must be attached when they run.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.MaterialCalculatorUtils;

import java.util.List;

public class MaterialCalcCalculationsFragment extends Fragment {

    /**
     * Counters incremented by computeWallObjects; nothing in this class resets them, so repeated
     * calls keep adding to earlier totals.
     */
    protected int unattachedWallDoorCount = 0;
    protected int unattachedWallWindowCount = 0;
    protected int unattachedWallEnergyCount = 0;

    /**
     * Incremented by computePlanObjects over every wall of the plan and, like the unattached
     * counters, never reset here, unlike planObjectsCount.
     */
    protected int attachedWallDoorCount = 0;
    protected int attachedWallWindowCount = 0;
    protected int attachedWallEnergyCount = 0;
    /**
     * Set to the size of the plan's object list on each computePlanObjects call with a non-null
     * plan; otherwise it keeps its earlier value.
     */
    protected int planObjectsCount = 0;
    protected double planArea;
    String planAreaLabel;
    double totalWallArea = 0;
    double interiorWallArea = 0;

    double exteriorWallArea = 0;
    double totalWallAreaSide1, totalWallAreaSide2;

    /**
     * Written only by computeWallArea, in the model's own units; the labels multiply these values
     * by the unit factor before formatting.
     */
    double areaSide1, areaSide2, area;
    protected String areaSide1Label;
    protected String areaSide2Label;
    protected String toalWallAreaLabel;


    public String total_wall_area_plan_label;
    public String interiorWallAreaLabel;
    public String exteriorWallAreaLAbel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * This counts doors, windows and energy objects on one wall into the unattached counters, then
     * fills the per-side and total area labels. The counters only ever increase here. The area
     * step is skipped when wallModel is null, and the labels then use the previous area values.
     */
    protected void computeWallObjects(WallModel wallModel, ExportSettings settings, AppSettings appSettings) {



        if (wallModel != null) {

            List<ObjectModel> objectList = wallModel.getAllObjects();


            for (ObjectModel obj : objectList) {

                if (obj.getObjectType().equals(ObjectType.Door)) {
                    unattachedWallDoorCount++;
                }

                if (obj.getObjectType().equals(ObjectType.Window)) {
                    unattachedWallWindowCount++;

                }
                if (obj.getObjectType().equals(ObjectType.Energy)) {
                    unattachedWallEnergyCount++;
                }


            }

        }

        /*
         * SELECTED WALL AREA
         *
         * */

        if (wallModel != null)
            computeWallArea(wallModel);


        //Area 1

        areaSide1Label = appSettings.getFormattedUnitValue(areaSide1 * appSettings.getUnit().getFactor(), true, true);

        // When the unit's short name equals the Taiwanese foot resource string, that name inside
        // the formatted label is replaced with a fixed area unit string; every other unit gets a
        // superscript two appended, turning a length label into an area label.
        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            areaSide1Label = areaSide1Label.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            areaSide1Label = areaSide1Label + "\u00B2";
        }

        //Area 2

        areaSide2Label = appSettings.getFormattedUnitValue(areaSide2 * appSettings.getUnit().getFactor(), true, true);

        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            // The same unit swap or ² suffix is applied to side 2, using the current areaSide2
            // value.
            areaSide2Label = areaSide2Label.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            areaSide2Label = areaSide2Label + "\u00B2";
        }

        //Total Area


        toalWallAreaLabel = appSettings.getFormattedUnitValue(area * appSettings.getUnit().getFactor(), true, true);

        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            // The total label is formatted from area, which is the sum of both sides as last set
            // by computeWallArea.
            toalWallAreaLabel = toalWallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            toalWallAreaLabel = toalWallAreaLabel + "\u00B2";
        }


    }

    /**
     * Sets areaSide1, areaSide2 and area for one wall. Each side is height times length, minus the
     * door and window openings, minus the top and bottom suspended strips, and is then passed to
     * that side's slope helper. Example: height1 of 0 and length1 of 3000 give 2450 × 3000 =
     * 7,350,000; a 900 × 2000 door then removes 1,800,000, leaving 5,550,000 before the strips are
     * subtracted.
     */
    public void computeWallArea(WallModel wallModel) {

        double height1 = wallModel.getMeasureHeight1();
        double length1 = wallModel.getMeasureLength1();

        // Any zero or negative measurement is replaced by 2450, so a wall with no measurements
        // still gets a positive base area of 2450 × 2450.
        if (height1 <= 0)
            height1 = 2450;

        if (length1 <= 0)
            length1 = 2450;


        double height2 = wallModel.getMeasureHeight2();
        double length2 = wallModel.getMeasureLength2();

        if (height2 <= 0)
            height2 = 2450;

        if (length2 <= 0)
            length2 = 2450;


        areaSide1 = height1 * length1;
        areaSide2 = height2 * length2;

        // Each door and each window subtracts its full width × height from both sides alike;
        // Energy objects and other types leave the areas unchanged.
        for (ObjectModel obj : wallModel.getAllObjects()) {

            if (obj.getObjectType().equals(ObjectType.Door)) {

                double a1, a2;

                a1 = obj.getWidth() * obj.getHeight();
                a2 = obj.getWidth() * obj.getHeight();

                areaSide1 = areaSide1 - a1;
                areaSide2 = areaSide2 - a2;
            }
            if (obj.getObjectType().equals(ObjectType.Window)) {

                double a1, a2;

                a1 = obj.getWidth() * obj.getHeight();
                a2 = obj.getWidth() * obj.getHeight();
                areaSide1 = areaSide1 - a1;
                areaSide2 = areaSide2 - a2;
            }
        }

        double a1, a2, b1, b2;

        // The strips use the adjusted lengths, so a wall with no measured length still loses
        // suspended height × 2450 on that side.
        a1 = wallModel.getSuspendedHeightTop1() * length1;
        a2 = wallModel.getSuspendedHeightTop2() * length2;
        b1 = wallModel.getSuspendedHeightBottom1() * length1;
        b2 = wallModel.getSuspendedHeightBottom2() * length2;

        areaSide1 = areaSide1 - a1 - b1;
        // The slope helper receives the area after the openings and strips are subtracted, and its
        // return value becomes the side's final area.
        areaSide1 = MaterialCalculatorUtils.calculateTotalSlopeAreaSide1(wallModel, areaSide1);
        areaSide2 = areaSide2 - a2 - b2;
        areaSide2 = MaterialCalculatorUtils.calculateTotalSlopeAreaSide2(wallModel, areaSide2);

        // No clamp is applied, so large openings or strips can make a side, and therefore the
        // total, negative.
        area = areaSide1 + areaSide2;
    }

    public void computePlanObjects(PlanModel planModel, ExportSettings settings, AppSettings appSettings, List<PlanModel> planModels) {


        // With a null plan the counting is skipped, but the helper calls below still receive the
        // null plan.
        if (planModel != null) {

            planObjectsCount = 0;

            List<PlanObjectModel> objectList = planModel.getAllPlanObjects();

            planObjectsCount = planObjectsCount + objectList.size();

            List<WallModel> wallModels = planModel.getAllWalls();


            for (WallModel wallModel : wallModels) {
                // Null entries in the wall list are skipped rather than counted.
                if (wallModel != null) {
                    List<ObjectModel> attachedObjectList = wallModel.getAllObjects();

                    for (ObjectModel obj : attachedObjectList) {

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


        /*
         * Total PLAN AREA
         */


        planArea = MaterialCalculatorUtils.computePlanArea(planModel, settings, appSettings, planModels);

          /*
         * Total Interior wall area
         */

        interiorWallArea = MaterialCalculatorUtils.calculateTotalInteriorWallArea(planModel);

          /*
         * Total exterior wall area
         */

        exteriorWallArea = MaterialCalculatorUtils.calculateTotalExteriorWallArea(planModel);


        //Interior
        interiorWallAreaLabel = appSettings.getFormattedUnitValue(interiorWallArea * appSettings.getUnit().getFactor(), true, true);


        // The interior label follows the same pattern as the wall labels: the area is scaled by
        // the unit factor and formatted, then the unit name is swapped or ² is appended.
        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            interiorWallAreaLabel = interiorWallAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            interiorWallAreaLabel = interiorWallAreaLabel + "\u00B2";
        }

        //Exterior
        exteriorWallAreaLAbel = appSettings.getFormattedUnitValue(exteriorWallArea * appSettings.getUnit().getFactor(), true, true);

        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            exteriorWallAreaLAbel = exteriorWallAreaLAbel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            exteriorWallAreaLAbel = exteriorWallAreaLAbel + "\u00B2";
        }


        // The plan area comes from computePlanArea, which also receives the export settings and
        // the full list of plans, and is labelled like the wall totals.
        planAreaLabel = appSettings.getFormattedUnitValue(planArea * appSettings.getUnit().getFactor(), true, true);

        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
            planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
        } else {
            planAreaLabel = planAreaLabel + "\u00B2";
        }


    }


}
