/*
 * Builds one page of a material-calculation pager that shows the totals for either one plan or one
 * wall that is not attached to a plan. onCreateView reads lists of plan and wall ids and a section
 * number from the fragment arguments, and resolves the ids against the currently selected project.
 * The section number picks the page: numbers up to the plan count show a plan, and higher numbers
 * show a wall. The totals and counts come from the inherited computePlanObjects and
 * computeWallObjects, which fill inherited fields that this class reads and then zeroes. The two
 * info icons open a popup about interior and exterior walls for the plan last shown, so a plan
 * page must have been built first.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.AddExteriorOrInteriorWall;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Pager page for the material calculator. It also listens for clicks on the interior and exterior
 * info icons of the plan screen.
 */
public class MaterialCalcPlanOrWallFragment extends MaterialCalcCalculationsFragment implements View.OnClickListener {

    /**
     * Argument key for the 1-based page position. It is stored in count unless the lists hold
     * exactly one item in total.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument key that is read into planNumber, but that value is replaced by the plan count
     * before it is used.
     */
    public static final String ARG_SECTION_PLAN_NUMBER = "plan_number";
    /**
     * Argument key for the string list of plan ids. The list must be present whenever a current
     * project exists, because it is iterated without a null check.
     */
    public static final String ARG_PLANLIST = "planlist";
    public static final String ARG_WALLLIST = "walllist";
    /**
     * Assigned only when the host is an Activity. Later it is dereferenced without a check, both
     * for the unit and for formatting.
     */
    AppSettings appSettings;
    ExportSettings expSettings;
    /**
     * Inflated layout returned by onCreateView. It also serves as the parent lookup for the info
     * popup layout.
     */
    View rootView;
    ImageView img_plan = null;
    View objects_view_plan;
    View objects_view_wall;
    RelativeLayout lyt_objects_plan;
    RelativeLayout lyt_objects_wall;
    /**
     * Plan whose totals were last written to the plan screen. The info popup reads its recognised
     * walls and draws its thumbnail.
     */
    PlanModel selectedPlan;
    ImageView info_interior_plan, info_exterior_plan;
    /** The Handler used for registering actions on the pop-up window. */
    private Handler popUpWindowHandler;
    TextView outlets, doors, windows, stairs;
    TextView outlets_plan, doors_plan, windows_plan, stairs_plan;
    TextView value_floor_area, value_total_wall_area_plan, value_wall_area_exterior_plan, value_wall_area_interior_plan;
    TextView value_wall_area1_wall, value_wall_area2_wall, value_total_wall_area_wall;
    TextView text_outlets_plan, text_door_plan, text_windows_plan, text_stairs_plan;
    TextView text_outlets_wall, text_door_wall, text_windows_wall, text_stairs_wall;
    /**
     * Plans resolved from ARG_PLANLIST, without duplicates and sorted with comparator 3 before
     * indexing.
     */
    List<PlanModel> plansList;
    List<WallModel> wallList;
    /**
     * Ends up holding plansList.size(), which is the boundary between plan pages and wall pages.
     */
    int planNumber;
    /**
     * 1-based page position. Pages 1 through planNumber are plans, and the pages after them are
     * walls in sorted order.
     */
    int count=0;
    /**
     * Kept as a field across loop iterations. An empty or null id leaves the previous plan here,
     * and the contains check then stops it from being added twice.
     */
    private PlanModel planModel;
    private WallModel wallModel;
    ProjectModel currentProject;
    TextView plan_name;
    TextView wall_name;


    /**
     * Builds the page. With 2 plans and 3 walls, section 2 shows plan index 1, and section 4 runs
     * the wall loop for i = 2 and 3, so k goes 0 then 1 and wall index 1 is left on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {             // first inflate the layout for this fragment

        // Throws if the fragment was created without arguments, since the bundle is used directly.
        Bundle plannum = getArguments();
        ArrayList<String> arrList = plannum.getStringArrayList(ARG_PLANLIST);
        ArrayList<String> wallArrList = plannum.getStringArrayList(ARG_WALLLIST);

        // All views are built only when storage permission is granted. Otherwise rootView is
        // returned unchanged, which is null unless an earlier call set it.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            if (getActivity() instanceof Activity) {
                appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
            }
            expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
            if (expSettings != null) {
                // The export unit follows the app unit until the user has changed the export
                // settings.
                if (expSettings.isSettingsModified() == false) {
                    expSettings.setUnit(appSettings.getUnit());
                }
            }

            // Tablets use the dialog layout with its title and content sections hidden. Phones use
            // the list layout with the left and right navigation arrows shown.
            if (DeviceUtils.isTablet(getActivity())) {
                rootView = inflater.inflate(R.layout.fragment_material_calculator, container, false);
                LinearLayout dialogContent = (LinearLayout) rootView.findViewById(R.id.dialog_content);
                LinearLayout dialogContentList = (LinearLayout) rootView.findViewById(R.id.dialog_content_list);
                TextView dialogTitle = (TextView) rootView.findViewById(R.id.dialog_title_material);
                objects_view_plan = rootView.findViewById(R.id.objects_view_plan);
                objects_view_wall = rootView.findViewById(R.id.objects_view_wall);

                dialogContent.setVisibility(View.GONE);
                dialogContentList.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.GONE);
            } else {
                rootView = inflater.inflate(R.layout.activity_material_calculator_list, container, false);
                ImageView left_nav = (ImageView) rootView.findViewById(R.id.left_nav);
                ImageView right_nav = (ImageView) rootView.findViewById(R.id.right_nav);
                left_nav.setVisibility(View.VISIBLE);
                right_nav.setVisibility(View.VISIBLE);

            }

            ScrollView pager = (ScrollView) rootView.findViewById(R.id.pagerView);
            pager.setVisibility(View.VISIBLE);

            LinearLayout planScreen = (LinearLayout) rootView.findViewById(R.id.plan_screen);
            LinearLayout overviewScreen = (LinearLayout) rootView.findViewById(R.id.overview_screen);
            LinearLayout wallScreen = (LinearLayout) rootView.findViewById(R.id.wall_screen);
            info_interior_plan = (ImageView) rootView.findViewById(R.id.info_interior_plan);
            info_exterior_plan = (ImageView) rootView.findViewById(R.id.info_exterior_plan);
            // Both info icons route to onClick, which opens the same popup with the clicked view.
            info_interior_plan.setOnClickListener(this);
            info_exterior_plan.setOnClickListener(this);
            plan_name = (TextView) rootView.findViewById(R.id.txt_detailed_plan);
            wall_name = (TextView) rootView.findViewById(R.id.unattachedWalls_wall);
            outlets = (TextView) rootView.findViewById(R.id.value_outlets_wall);
            doors = (TextView) rootView.findViewById(R.id.value_door_wall);
            windows = (TextView) rootView.findViewById(R.id.value_window_wall);
            stairs = (TextView) rootView.findViewById(R.id.value_stairs_wall);

            value_wall_area1_wall = (TextView) rootView.findViewById(R.id.value_wall_area1_wall);
            value_wall_area2_wall = (TextView) rootView.findViewById(R.id.value_wall_area2_wall);
            value_total_wall_area_wall = (TextView) rootView.findViewById(R.id.value_total_wall_area_wall);
            text_outlets_wall = (TextView) rootView.findViewById(R.id.outlets_wall);
            text_door_wall = (TextView) rootView.findViewById(R.id.door_wall);
            text_windows_wall = (TextView) rootView.findViewById(R.id.window_wall);
            text_stairs_wall = (TextView) rootView.findViewById(R.id.stairs_wall);

            outlets_plan = (TextView) rootView.findViewById(R.id.value_outlets_plan);
            doors_plan = (TextView) rootView.findViewById(R.id.value_door_plan);
            windows_plan = (TextView) rootView.findViewById(R.id.value_window_plan);
            stairs_plan = (TextView) rootView.findViewById(R.id.value_stairs_plan);

            value_floor_area = (TextView) rootView.findViewById(R.id.value_floor_area);
            value_total_wall_area_plan = (TextView) rootView.findViewById(R.id.value_total_wall_area_plan);
            value_wall_area_interior_plan = (TextView) rootView.findViewById(R.id.value_wall_area_interior_plan);
            value_wall_area_exterior_plan = (TextView) rootView.findViewById(R.id.value_wall_area_exterior_plan);
            text_outlets_plan = (TextView) rootView.findViewById(R.id.outlets_plan);
            text_door_plan = (TextView) rootView.findViewById(R.id.door_plan);
            text_windows_plan = (TextView) rootView.findViewById(R.id.window_plan);
            text_stairs_plan = (TextView) rootView.findViewById(R.id.stairs_plan);

            lyt_objects_plan = (RelativeLayout) rootView.findViewById(R.id.lyt_objects_plan);
            lyt_objects_wall = (RelativeLayout) rootView.findViewById(R.id.lyt_objects_wall);


            currentProject = getCurrentProject();
            // Getting a handle to the main Handler
            popUpWindowHandler = new Handler();



            // Both lists start empty, so the size checks below work when no current project is
            // found.
            plansList = new ArrayList<>();
            wallList = new ArrayList<>();
            if (currentProject != null) {

                plansList = new ArrayList<>();
                if (plansList != null && plansList.size() == 0) {
                    plansList.clear();
                }
                // Each non-empty id is looked up in the project, and a plan found there is added
                // only if it is not already listed.
                for (String planId : arrList) {
                    if (planId != null && !planId.isEmpty()) {
                        planModel = currentProject.getPlanById(planId);
                    }

                    if (planModel != null) {
                        if (plansList != null && !plansList.contains(planModel)) {
                            plansList.add(planModel);
                        }
                    }
                }

                wallList = new ArrayList<>();
                if (wallList != null && wallList.size() == 0) {
                    wallList.clear();
                }
                // Walls are resolved the same way as plans. The previous wallModel stays in place
                // for an empty id, and the contains check keeps it from being added twice.
                for (String wallId : wallArrList) {
                    if (wallId != null && !wallId.isEmpty()) {
                        wallModel = currentProject.getWallById(wallId);
                    }

                    if (wallModel != null) {
                        if (wallList != null && !wallList.contains(wallModel)) {
                            if (wallList != null) {
                                wallList.add(wallModel);
                            }
                        }
                    }
                }
            }

            // This value is overwritten at the plan-count assignment below, before anything reads
            // it.
            planNumber = plannum.getInt(ARG_SECTION_PLAN_NUMBER);
            // When the lists hold exactly one item in total, that item is page 1, whatever section
            // number was passed.
            if (wallList.size() == 1 && plansList.size() == 0) {
                count = 1;

            } else if (plansList.size() == 1 && wallList.size() == 0) {
                count = 1;
            } else {
                count = plannum.getInt(ARG_SECTION_NUMBER);
            }


            // The plan count becomes the boundary. For example, with 3 plans, sections 1 to 3 are
            // plan pages and section 4 is the first wall page.
            planNumber = plansList.size();

            // A section up to the plan count shows a plan. A count of 0 with plans present skips
            // the loop and leaves the page without data.
            if (count <= planNumber) {

                int j = 0;
                // Runs count times, filling the same views for plans 0 to count-1 in turn, so only
                // plan count-1 remains visible.
                for (int i = 0; i < count; i++) {

                    if (plansList != null && plansList.size() > 0) {
                        if (plansList.size() > 1) {
                            // Both lists are sorted before indexing, so the page position maps
                            // onto sorted order, not argument order. Both lists are sorted here,
                            // on each pass.
                            Collections.sort(plansList, PlanModel.getComparator(3));
                        }
                        if (wallList.size() > 1) {
                            Collections.sort(wallList, WallModel.getComparator(3));
                        }
                        wallScreen.setVisibility(View.GONE);
                        overviewScreen.setVisibility(View.GONE);
                        planScreen.setVisibility(View.VISIBLE);

                        // The plan name is shown underlined through HTML markup.
                        plan_name.setText(Html.fromHtml("<u>" + plansList.get(j).getName() + "</u>"));

                        // Fills the inherited counters, the interiorWallArea and exteriorWallArea
                        // fields, and the area labels read below.
                        computePlanObjects(plansList.get(j),expSettings,appSettings,plansList);


                        // The total wall area is the sum of interior and exterior area, converted
                        // by the unit factor before formatting. For example, 10 plus 5 gives 15
                        // times the factor.
                        double totalAreaPlan = interiorWallArea + exteriorWallArea;
                        total_wall_area_plan_label = appSettings.getFormattedUnitValue(totalAreaPlan * appSettings.getUnit().getFactor(), true, false);
                        // For the Taiwanese unit, the unit's short name inside the label is
                        // replaced with the character 坪. Every other unit gets a superscript two
                        // appended instead.
                        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                            total_wall_area_plan_label = total_wall_area_plan_label.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                        } else {
                            total_wall_area_plan_label = total_wall_area_plan_label + "\u00b2";
                        }


                        // Remembered so that the info popup draws the plan that is on screen.
                        selectedPlan = plansList.get(j);
                        value_floor_area.setText(planAreaLabel);
                        value_total_wall_area_plan.setText(total_wall_area_plan_label);
                        value_wall_area_interior_plan.setText(interiorWallAreaLabel);
                        value_wall_area_exterior_plan.setText(exteriorWallAreaLAbel);

                        // The objects section is shown when any object count is non-zero.
                        // objects_view_plan is only toggled on tablets.
                        if (attachedWallEnergyCount != 0 || attachedWallWindowCount != 0 || attachedWallDoorCount != 0 || planObjectsCount != 0) {
                            if (DeviceUtils.isTablet(getActivity())) {
                                objects_view_plan.setVisibility(View.VISIBLE);
                            }
                            lyt_objects_plan.setVisibility(View.VISIBLE);
                        } else {
                            if (DeviceUtils.isTablet(getActivity())) {
                                objects_view_plan.setVisibility(View.GONE);
                            }
                            lyt_objects_plan.setVisibility(View.GONE);
                        }

                        // Each value reads as the count followed by the x_postfix resource string.
                        String energyM = attachedWallEnergyCount + getResources().getString(R.string.x_postfix);
                        String windowM = attachedWallWindowCount + getResources().getString(R.string.x_postfix);
                        String doorM = attachedWallDoorCount + getResources().getString(R.string.x_postfix);
                        String objectM = planObjectsCount + getResources().getString(R.string.x_postfix);


                        // All four rows are hidden first. The branches below then fill slots from
                        // the top and relabel them, so no blank row appears between the categories
                        // that are present.
                        doors_plan.setVisibility(View.GONE);
                        windows_plan.setVisibility(View.GONE);
                        outlets_plan.setVisibility(View.GONE);
                        stairs_plan.setVisibility(View.GONE);
                        text_outlets_plan.setVisibility(View.GONE);
                        text_windows_plan.setVisibility(View.GONE);
                        text_door_plan.setVisibility(View.GONE);
                        text_stairs_plan.setVisibility(View.GONE);
                        // fill the visible rows in order: sockets, windows, doors, stairs
                        if (attachedWallEnergyCount == 0 && attachedWallWindowCount == 0 && attachedWallDoorCount == 0 && planObjectsCount == 0) {
                            doors_plan.setVisibility(View.GONE);
                            windows_plan.setVisibility(View.GONE);
                            outlets_plan.setVisibility(View.GONE);
                            stairs_plan.setVisibility(View.GONE);
                            text_outlets_plan.setVisibility(View.GONE);
                            text_windows_plan.setVisibility(View.GONE);
                            text_door_plan.setVisibility(View.GONE);
                            text_stairs_plan.setVisibility(View.GONE);
                        } else if (attachedWallEnergyCount > 0) {
                            outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setText(R.string.sockets);
                            outlets_plan.setText(energyM);
                            if (attachedWallWindowCount > 0) {
                                windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setText(R.string.window);
                                windows_plan.setText(windowM);
                                if (attachedWallDoorCount > 0) {
                                    doors_plan.setVisibility(View.VISIBLE);
                                    text_door_plan.setVisibility(View.VISIBLE);
                                    text_door_plan.setText(R.string.door);
                                    doors_plan.setText(doorM);

                                    if (planObjectsCount > 0) {
                                        stairs_plan.setVisibility(View.VISIBLE);
                                        text_stairs_plan.setVisibility(View.VISIBLE);
                                        text_stairs_plan.setText(R.string.stairs);
                                        stairs_plan.setText(objectM);
                                    }

                                } else {
                                    if (planObjectsCount > 0) {
                                        doors_plan.setVisibility(View.VISIBLE);
                                        text_door_plan.setVisibility(View.VISIBLE);
                                        text_door_plan.setText(R.string.stairs);
                                        doors_plan.setText(objectM);
                                    }
                                }
                            } else {
                                if (attachedWallDoorCount > 0) {
                                    windows_plan.setVisibility(View.VISIBLE);
                                    text_windows_plan.setVisibility(View.VISIBLE);
                                    text_windows_plan.setText(R.string.door);
                                    windows_plan.setText(doorM);
                                    if (planObjectsCount > 0) {
                                        doors_plan.setVisibility(View.VISIBLE);
                                        text_door_plan.setVisibility(View.VISIBLE);
                                        text_door_plan.setText(R.string.stairs);
                                        doors_plan.setText(objectM);
                                    }
                                } else {
                                    if (planObjectsCount > 0) {
                                        windows_plan.setVisibility(View.VISIBLE);
                                        text_windows_plan.setVisibility(View.VISIBLE);
                                        text_windows_plan.setText(R.string.stairs);
                                        windows_plan.setText(objectM);
                                    }
                                }
                            }
                        } else if (attachedWallWindowCount > 0) {
                            outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setText(R.string.window);
                            outlets_plan.setText(windowM);

                            if (attachedWallDoorCount > 0) {
                                windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setText(R.string.door);
                                windows_plan.setText(doorM);
                                if (planObjectsCount > 0) {
                                    doors_plan.setVisibility(View.VISIBLE);
                                    text_door_plan.setVisibility(View.VISIBLE);
                                    text_door_plan.setText(R.string.stairs);
                                    doors_plan.setText(objectM);
                                }
                            } else {
                                if (planObjectsCount > 0) {
                                    windows_plan.setVisibility(View.VISIBLE);
                                    text_windows_plan.setVisibility(View.VISIBLE);
                                    text_windows_plan.setText(R.string.stairs);
                                    windows_plan.setText(objectM);
                                }
                            }
                        } else if (attachedWallDoorCount > 0) {
                            outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setVisibility(View.VISIBLE);
                            text_outlets_plan.setText(R.string.door);
                            outlets_plan.setText(doorM);
                            if (planObjectsCount > 0) {
                                windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setVisibility(View.VISIBLE);
                                text_windows_plan.setText(R.string.stairs);
                                windows_plan.setText(objectM);
                            }
                        } else {
                            if (planObjectsCount > 0) {
                                outlets_plan.setVisibility(View.VISIBLE);
                                text_outlets_plan.setVisibility(View.VISIBLE);
                                text_outlets_plan.setText(R.string.stairs);
                                outlets_plan.setText(objectM);
                            }
                        }

                        // The counters and wall areas are cleared after display, so the next pass
                        // and later pages start from zero on these shared inherited fields.
                        j++;
                        attachedWallEnergyCount = 0;
                        attachedWallWindowCount = 0;
                        attachedWallDoorCount = 0;
                        planObjectsCount = 0;
                        exteriorWallArea = 0;
                        interiorWallArea = 0;

                    }
                }
            } else {

                // k walks the sorted wall list, one step for each page past the plans. For
                // example, planNumber 2 and count 3 run once and show wall index 0.
                int k = 0;
                for (int i = planNumber; i < count; i++) {

                    if (wallList != null && wallList.size() > 0) {

                        // Stops when the section number points past the last wall. The views then
                        // keep whatever the last pass wrote.
                        if (k > wallList.size() - 1) {
                            break;
                        } else {

                            planScreen.setVisibility(View.GONE);
                            overviewScreen.setVisibility(View.GONE);
                            wallScreen.setVisibility(View.VISIBLE);

                            wall_name.setText(Html.fromHtml("<u>" + wallList.get(k).getName() + "</u>"));

                            // Fills the side-one, side-two and total area labels and the inherited
                            // counts for this wall.
                            computeWallObjects(wallList.get(k), expSettings, appSettings);

                            value_wall_area1_wall.setText(areaSide1Label);
                            value_wall_area2_wall.setText(areaSide2Label);
                            value_total_wall_area_wall.setText(toalWallAreaLabel);

                            String energyM = unattachedWallEnergyCount + getResources().getString(R.string.x_postfix);
                            String windowM = unattachedWallWindowCount + getResources().getString(R.string.x_postfix);
                            String doorM = unattachedWallDoorCount + getResources().getString(R.string.x_postfix);


                            // The objects section is shown when the wall holds any socket, window
                            // or door. objects_view_wall is only toggled on tablets.
                            if (unattachedWallEnergyCount != 0 || unattachedWallWindowCount != 0 || unattachedWallDoorCount != 0) {
                                if (DeviceUtils.isTablet(getActivity())) {
                                    objects_view_wall.setVisibility(View.VISIBLE);
                                }
                                lyt_objects_wall.setVisibility(View.VISIBLE);

                            } else {
                                if (DeviceUtils.isTablet(getActivity())) {
                                    objects_view_wall.setVisibility(View.GONE);
                                }
                                lyt_objects_wall.setVisibility(View.GONE);
                            }


                            // The wall version of the slot packing uses three rows: sockets,
                            // windows and doors, each moved up when an earlier category is absent.
                            doors.setVisibility(View.GONE);
                            windows.setVisibility(View.GONE);
                            outlets.setVisibility(View.GONE);
                            text_outlets_wall.setVisibility(View.GONE);
                            text_windows_wall.setVisibility(View.GONE);
                            text_door_wall.setVisibility(View.GONE);
                            if (unattachedWallEnergyCount == 0 && unattachedWallWindowCount == 0 && unattachedWallDoorCount == 0) {
                                doors.setVisibility(View.GONE);
                                windows.setVisibility(View.GONE);
                                outlets.setVisibility(View.GONE);
                                text_outlets_wall.setVisibility(View.GONE);
                                text_windows_wall.setVisibility(View.GONE);
                                text_door_wall.setVisibility(View.GONE);
                            } else if (unattachedWallEnergyCount > 0) {
                                outlets.setVisibility(View.VISIBLE);
                                text_outlets_wall.setVisibility(View.VISIBLE);
                                text_outlets_wall.setText(R.string.sockets);
                                outlets.setText(energyM);
                                if (unattachedWallWindowCount > 0) {
                                    windows.setVisibility(View.VISIBLE);
                                    text_windows_wall.setVisibility(View.VISIBLE);
                                    text_windows_wall.setText(R.string.window);
                                    windows.setText(windowM);
                                    if (unattachedWallDoorCount > 0) {
                                        doors.setVisibility(View.VISIBLE);
                                        text_door_wall.setVisibility(View.VISIBLE);
                                        text_door_wall.setText(R.string.door);
                                        doors.setText(doorM);
                                    }

                                } else if (unattachedWallDoorCount > 0) {
                                    windows.setVisibility(View.VISIBLE);
                                    text_windows_wall.setVisibility(View.VISIBLE);
                                    text_windows_wall.setText(R.string.door);
                                    windows.setText(doorM);
                                }
                            } else {
                                if (unattachedWallWindowCount > 0) {
                                    outlets.setVisibility(View.VISIBLE);
                                    text_outlets_wall.setVisibility(View.VISIBLE);
                                    text_outlets_wall.setText(R.string.window);
                                    outlets.setText(windowM);
                                    if (unattachedWallDoorCount > 0) {
                                        windows.setVisibility(View.VISIBLE);
                                        text_windows_wall.setVisibility(View.VISIBLE);
                                        text_windows_wall.setText(R.string.door);
                                        windows.setText(doorM);
                                    }
                                } else if (unattachedWallDoorCount > 0) {
                                    outlets.setVisibility(View.VISIBLE);
                                    text_outlets_wall.setVisibility(View.VISIBLE);
                                    text_outlets_wall.setText(R.string.door);
                                    outlets.setText(doorM);
                                }

                            }


                            // The wall counters are cleared so the next pass starts from zero. The
                            // area labels are simply overwritten by the next computation.
                            k++;
                            unattachedWallEnergyCount = 0;
                            unattachedWallWindowCount = 0;
                            unattachedWallDoorCount = 0;
                        }
                    }
                }
            }
        }
        return rootView;
    }


    /**
     * Looks up the selected project id through the app-wide project manager, stores the result in
     * the field, and returns it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Both info icons lead to the same popup. The clicked view decides the anchor, the thumbnail
     * and the fallback text.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_interior_plan:
            case R.id.info_exterior_plan:
                openInteriorExteriorWallPopup(view);
                break;

        }
    }

    /**
     * Shows a popup for selectedPlan, which must be set, so a plan page must have been built. The
     * "externalWall" and "interiorWalls" entries of the plan's recognised-wall map decide between
     * a thumbnail and a text explanation.
     */
    public void openInteriorExteriorWallPopup(final View view) {
        ArrayList<AddExteriorOrInteriorWall> exteriorWallsList = null, interiorWallList = null;
        final HashMap<String, ArrayList<AddExteriorOrInteriorWall>> recognisedExteriorinteriorWalls = selectedPlan.getRecognisedExteriorInteriorWalls();

        if (recognisedExteriorinteriorWalls != null && recognisedExteriorinteriorWalls.get("externalWall") != null) {
            exteriorWallsList = recognisedExteriorinteriorWalls.get("externalWall");

        }
        if (recognisedExteriorinteriorWalls != null && recognisedExteriorinteriorWalls.get("interiorWalls") != null) {
            interiorWallList = recognisedExteriorinteriorWalls.get("interiorWalls");
        }


        // inflate the custom popup layout
        final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup layout is inflated with the view found as R.id.info in rootView as its parent.
        final View customView = inflater.inflate(R.layout.info_popup, (ViewGroup) rootView.findViewById(R.id.info));


        img_plan = (ImageView) customView.findViewById(R.id.img_plan);
        final TextView text = (TextView) customView.findViewById(R.id.overview_info_text);


        // The text is hidden by default and shown only when the thumbnail cannot be drawn.
        text.setVisibility(View.GONE);


        // create the popup window
        final PopupWindow popupWindowInteriorExterior = new PopupWindow(
                customView,
                getResources().getInteger(R.integer.info_popup_width),
                getResources().getInteger(R.integer.info_popup_width),
                true
        );


        // A transparent background, together with focus and outside touch, lets a tap outside the
        // popup dismiss it. The popup's width and height both come from info_popup_width.
        popupWindowInteriorExterior.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindowInteriorExterior.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindowInteriorExterior.setFocusable(true);
        popupWindowInteriorExterior.setOutsideTouchable(true);
        // show the popup below the clicked info icon
        popUpWindowHandler.post(new Runnable() {
            @Override
            public void run() {
                popupWindowInteriorExterior.showAsDropDown(view, getResources().getInteger(R.integer.info_xoffset), 0);


            }
        });

        // A thumbnail is drawn only when the plan has both exterior and interior walls recognised.
        // Its size is info_popup_width converted from dip to pixels, and the clicked icon's id is
        // passed in.
        if (exteriorWallsList != null && exteriorWallsList.size() > 0 && interiorWallList != null && interiorWallList.size() > 0) {
            Bitmap thumbPlanImage = null;
            if (selectedPlan != null) {
                thumbPlanImage = selectedPlan.createThumbImageInteriorExterior(Screen.dip2px(getResources().getInteger(R
                        .integer.info_popup_width)), true, view.getId());
                // The image is stored on the plan and read back, and img_plan is set only when
                // that read returns a bitmap.
                selectedPlan.setInfoPlanImage(thumbPlanImage);
            }

            if (selectedPlan != null) {
                thumbPlanImage = selectedPlan.getInfoPlanImage();
            }


            if (selectedPlan != null && thumbPlanImage != null) {
                img_plan.setImageBitmap(thumbPlanImage);
            }

        } else {
            // Without both wall lists, the image is hidden and the text explaining the clicked
            // icon's wall type is shown instead.
            if (view.getId() == R.id.info_interior_plan) {
                text.setText(R.string.info_text_interior);
            } else if (view.getId() == R.id.info_exterior_plan) {
                text.setText(R.string.info_text_exterior);
            }
            img_plan.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }

    }
}
