/*
 * Builds the project overview page of the material calculator from the plan and wall UUID lists
 * passed in its arguments. onCreateView picks a tablet or phone layout, resolves the UUIDs against
 * the currently selected project, and passes the resolved models to MaterialCalculatorUtils for
 * summary totals. It then fills the area labels and packs the door, window, socket and stair
 * counts into four display rows. The two info icons share this fragment as click listener, and
 * each opens a popup with an explanatory text. Views that exist on only one device type are stored
 * in separate fields, so only one of each pair is non-null.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MaterialCalculatorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The door, window and socket counters written here are not declared in this class, so they come
 * from MaterialCalcCalculationsFragment and keep their prior values whenever neither summary
 * branch below assigns them.
 */
public class MaterialCalculaterOverviewFragment extends MaterialCalcCalculationsFragment implements View.OnClickListener {
    /**
     * Bundle keys under which the pager adapter stores the plan and wall UUID lists that
     * onCreateView reads back.
     */
    public static final String ARG_PLANLIST = "planlist";
    public static final String ARG_WALLLIST = "walllist";
    /**
     * index and plan hold the same key string; the adapter stores the page position under index.
     */
    public static final String index = "section_number";
    public static final String plan = "section_number";
    View rootView;
    RelativeLayout lyt_objects,lyt_objects_tab;
    TextView value_total_floor_area,value_total_wall_area,value_wall_area_interior,value_wall_area_exterior,
            value_wall_area1,value_wall_area2,value_total_wall_area_walls;
    TextView outlets,doors,windows,stairs,txt_overview;
    TextView text_outlets,text_door,text_windows,text_stairs;
    List<PlanModel> plansList;
    List<WallModel> wallList;
    ProjectModel currentProject;
    private PlanModel planModel;
    private WallModel wallModel;
    ExportSettings expSettings;
    AppSettings appSettings;

    /**
     * Stair count from the plan summary; it stays 0 when no plans were resolved.
     */
    int planObjectsCount=0;
    ImageView info_exterior,info_interior,img_plan;
    /**
     * Created in onCreateView and used only to post the popup display from openOverviewPopup.
     */
    private Handler popUpWindowHandler;
    /**
     * Both lists start empty so that the size checks in onCreateView work when no summary was
     * computed; only element 0 of each is ever read.
     */
    private ArrayList<MaterialCalculatorOverview> selectedOverviewPlanDetails = new ArrayList<>();
    private ArrayList<MaterialCalculatorOverview> selectedOverviewWallDetails = new ArrayList<>();
    /**
     * The phone layout uses LinearLayout containers under the same ids that the tablet layout uses
     * as RelativeLayouts, hence the separate fields.
     */
    private LinearLayout lyt_floorplans_phone;
    private LinearLayout lyt_UnattachedWalls_phone;
    private RelativeLayout lyt_floorplans;
    private RelativeLayout lyt_UnattachedWalls;
    /**
     * Tablet-only views; on a phone they stay null and are only touched inside isTablet branches.
     */
    private View plan_view,wall_view;
    View objects_view;

    /**
     * Builds the view in a fixed order: settings, layout inflation, model resolution, summary
     * computation, label filling and then object-row packing. Each later step reads fields that an
     * earlier step sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = null;
        bundle = this.getArguments();
        // planIdList and wallsList are iterated without null checks whenever a project is
        // selected, so the adapter must always supply both lists.
        ArrayList<String> planIdList = bundle.getStringArrayList(ARG_PLANLIST);
        ArrayList<String> wallsList = bundle.getStringArrayList(ARG_WALLLIST);
        if (getActivity() instanceof Activity) {
            appSettings = MeasuringMasterApp
                    .getSettingsManager(getActivity()).getAppSettings();
        }
        expSettings = MeasuringMasterApp
                .getSettingsManager(getActivity()).getExportSettings();
        // If no changes to default export settings then set the measurement
        // unit before rendering
        if ((expSettings != null) && (!expSettings.isSettingsModified())) {
            expSettings.setUnit(appSettings.getUnit());
        }
        // The tablet reuses the material calculator dialog layout and hides its content, list and
        // title, leaving only the paged overview area.
        if (DeviceUtils.isTablet(getActivity())) {
            rootView = inflater.inflate(R.layout.fragment_material_calculator,
                    container, false);
            LinearLayout lyt_content = (LinearLayout) rootView
                    .findViewById(R.id.dialog_content);
            LinearLayout lyt_content_list = (LinearLayout) rootView
                    .findViewById(R.id.dialog_content_list);
            TextView dialog_title = (TextView) rootView
                    .findViewById(R.id.dialog_title_material);
            lyt_objects_tab = (RelativeLayout) rootView
                    .findViewById(R.id.lyt_objects);
            objects_view =  rootView
                    .findViewById(R.id.objects_view);
            plan_view =  rootView
                    .findViewById(R.id.plan_view);
            wall_view =  rootView
                    .findViewById(R.id.wall_view);
            lyt_floorplans =  (RelativeLayout) rootView
                    .findViewById(R.id.lyt_floorplans);
            lyt_UnattachedWalls =  (RelativeLayout) rootView
                    .findViewById(R.id.lyt_UnattachedWalls);
            lyt_content.setVisibility(View.GONE);
            lyt_content_list.setVisibility(View.GONE);
            dialog_title.setVisibility(View.GONE);

        }else{
            rootView = inflater.inflate(
                    R.layout.activity_material_calculator_list, container, false);
            txt_overview = (TextView)rootView.findViewById(R.id.txt_overview);
            lyt_objects = (RelativeLayout) rootView
                    .findViewById(R.id.lyt_objects);
            lyt_floorplans_phone =  (LinearLayout) rootView
                    .findViewById(R.id.lyt_floorplans);
            lyt_UnattachedWalls_phone =  (LinearLayout) rootView
                    .findViewById(R.id.lyt_UnattachedWalls);
            // Wrapping the title in <u> tags through Html.fromHtml renders it underlined.
            txt_overview.setText(Html.fromHtml("<u>"+getResources().getString(R.string.project_overview)+"</u>"));
        }

        ScrollView page = (ScrollView) rootView.findViewById(R.id.pagerView);
        page.setVisibility(View.VISIBLE);
        value_total_floor_area = (TextView)rootView.findViewById(R.id.value_total_floor_area);
        value_total_wall_area = (TextView)rootView.findViewById(R.id.value_total_wall_area);
        value_wall_area_interior = (TextView)rootView.findViewById(R.id.value_wall_area_interior);
        value_wall_area_exterior = (TextView)rootView.findViewById(R.id.value_wall_area_exterior);
        value_wall_area1 = (TextView)rootView.findViewById(R.id.value_wall_area1);
        value_wall_area2 = (TextView)rootView.findViewById(R.id.value_wall_area2);
        value_total_wall_area_walls = (TextView)rootView.findViewById(R.id.value_total_wall_area_walls);
        outlets = (TextView)rootView.findViewById(R.id.value_outlets);
        doors = (TextView)rootView.findViewById(R.id.value_door);
        windows = (TextView)rootView.findViewById(R.id.value_window);
        stairs = (TextView)rootView.findViewById(R.id.value_stairs);
        text_outlets = (TextView)rootView.findViewById(R.id.outlets);
        text_door = (TextView)rootView.findViewById(R.id.door);
        text_windows = (TextView)rootView.findViewById(R.id.window);
        text_stairs = (TextView)rootView.findViewById(R.id.stairs);
        info_exterior = (ImageView)rootView.findViewById(R.id.info_exterior);
        info_interior = (ImageView)rootView.findViewById(R.id.info_interior);
        // Both icons route to onClick, which tells them apart by view id.
        info_interior.setOnClickListener(this);
        info_exterior.setOnClickListener(this);
        // The project comes from the app-wide selected project id, not from the arguments.
        currentProject = getCurrentProject();
        popUpWindowHandler = new Handler();
        // When no project is selected, plansList and wallList stay null, no summary is computed,
        // and all labels keep their layout defaults.
        if (currentProject != null){
            plansList = new ArrayList<>();
            if(plansList != null && plansList.size() == 0) {
                plansList.clear();

            }
            // The contains check drops duplicates, so a plan listed twice in planIdList is added
            // only once.
            for (String planUUID : planIdList) {
                if (planUUID != null && !planUUID.isEmpty()) {
                    planModel = currentProject.getPlanById(planUUID);

                }
                if(planModel!=null ) {
                    if(plansList != null && !plansList.contains(planModel)) {
                        plansList.add(planModel);
                    }
                }
            }
            wallList = new ArrayList<>();
            if(wallList != null && wallList.size() == 0) {
                wallList.clear();


            }
            // The wall UUIDs are resolved the same way as the plans, with duplicates skipped by
            // contains.
            for (String wallUUID : wallsList) {
                if (wallUUID != null && !wallUUID.isEmpty()) {
                    wallModel = currentProject.getWallById(wallUUID);

                }
                if(wallModel!=null ) {
                    if(wallList != null && !wallList.contains(wallModel)) {
                        wallList.add(wallModel);
                    }
                }
            }
        }

        // computeTotalOverviewCalculations is called once with true for the plan summary and once
        // with false for the wall summary; each call runs only if its own list has at least one
        // model.
        if(plansList!=null && plansList.size()>0)
            selectedOverviewPlanDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList,
                    wallList,planIdList, currentProject, appSettings, expSettings,getActivity().getApplicationContext(),true, false);
        if(wallList!=null && wallList.size()>0)
            selectedOverviewWallDetails = MaterialCalculatorUtils.computeTotalOverviewCalculations(plansList,
                    wallList,planIdList, currentProject, appSettings, expSettings,getActivity().getApplicationContext(),false, false);



        // Only the overview container is shown on this page; the plan and wall detail containers
        // share the layout but are hidden here.
        LinearLayout plan_screen = (LinearLayout)rootView.findViewById(R.id.plan_screen);
        LinearLayout overview_screen = (LinearLayout)rootView.findViewById(R.id.overview_screen);
        LinearLayout wall_screen = (LinearLayout)rootView.findViewById(R.id.wall_screen);
        wall_screen.setVisibility(View.GONE);
        overview_screen.setVisibility(View.VISIBLE);
        plan_screen.setVisibility(View.GONE);
        // When both plans and walls are selected, both sections are shown and the object counts
        // add up wall-attached and unattached totals.
        if(selectedOverviewPlanDetails.size()>0 && selectedOverviewWallDetails.size()>0){
            if(DeviceUtils.isTablet(getActivity().getApplicationContext())) {
                plan_view.setVisibility(View.VISIBLE);
                wall_view.setVisibility(View.VISIBLE);
                lyt_floorplans.setVisibility(View.VISIBLE);
                lyt_UnattachedWalls.setVisibility(View.VISIBLE);
            }else{
                lyt_floorplans_phone.setVisibility(View.VISIBLE);
                lyt_UnattachedWalls_phone.setVisibility(View.VISIBLE);
            }
            // For example, 2 doors on unattached walls plus 3 doors on plan walls gives
            // unattachedWallDoorCount = 5.
            unattachedWallDoorCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallDoorCount() + selectedOverviewPlanDetails.get(0).getTotalAttachedWallDoorCount();
            unattachedWallWindowCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallWindowCount() + selectedOverviewPlanDetails.get(0).getTotalAttachedWallWindowCount();
            unattachedWallEnergyCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallEnergyCount() + selectedOverviewPlanDetails.get(0).getTotalAttachedWallEnergyCount();
            planObjectsCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallStairsCount();
            value_total_floor_area.setText(selectedOverviewPlanDetails.get(0).getTotalPlanAreaLabel());
            value_total_wall_area.setText(selectedOverviewPlanDetails.get(0).getTotalWallAreaPlanLabel());
            value_wall_area_interior.setText(selectedOverviewPlanDetails.get(0).getTotalInteriorWallAreaLabel());
            value_wall_area_exterior.setText(selectedOverviewPlanDetails.get(0).getTotalExteriorWallAreaLabel());
            value_wall_area1.setText(selectedOverviewWallDetails.get(0).getTotalAreaSide1Label());
            value_wall_area2.setText(selectedOverviewWallDetails.get(0).getTotalAreaSide2Label());
            value_total_wall_area_walls.setText(selectedOverviewWallDetails.get(0).getTotalWallAreaLabel());

        }
        // With plans only, the wall section is hidden and the counts come from the plan summary
        // alone.
        if(selectedOverviewPlanDetails.size()>0 && selectedOverviewWallDetails.size()==0){
            if(DeviceUtils.isTablet(getActivity().getApplicationContext())) {
                plan_view.setVisibility(View.VISIBLE);
                wall_view.setVisibility(View.GONE);
                lyt_floorplans.setVisibility(View.VISIBLE);
                lyt_UnattachedWalls.setVisibility(View.GONE);
            }else{
                lyt_floorplans_phone.setVisibility(View.VISIBLE);
                lyt_UnattachedWalls_phone.setVisibility(View.GONE);
            }
            unattachedWallDoorCount =  selectedOverviewPlanDetails.get(0).getTotalAttachedWallDoorCount();
            unattachedWallWindowCount =  selectedOverviewPlanDetails.get(0).getTotalAttachedWallWindowCount();
            unattachedWallEnergyCount =  selectedOverviewPlanDetails.get(0).getTotalAttachedWallEnergyCount();
            planObjectsCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallStairsCount();
            value_total_floor_area.setText(selectedOverviewPlanDetails.get(0).getTotalPlanAreaLabel());
            value_total_wall_area.setText(selectedOverviewPlanDetails.get(0).getTotalWallAreaPlanLabel());
            value_wall_area_interior.setText(selectedOverviewPlanDetails.get(0).getTotalInteriorWallAreaLabel());
            value_wall_area_exterior.setText(selectedOverviewPlanDetails.get(0).getTotalExteriorWallAreaLabel());


        }else if(selectedOverviewWallDetails.size()>0 && selectedOverviewPlanDetails.size()==0){
            // With walls only, the plan section is hidden, and planObjectsCount stays 0 because
            // stairs are only counted from plans.
            if(DeviceUtils.isTablet(getActivity().getApplicationContext())) {
                plan_view.setVisibility(View.GONE);
                wall_view.setVisibility(View.VISIBLE);
                lyt_floorplans.setVisibility(View.GONE);
                lyt_UnattachedWalls.setVisibility(View.VISIBLE);
            }else{
                lyt_floorplans_phone.setVisibility(View.GONE);
                lyt_UnattachedWalls_phone.setVisibility(View.VISIBLE);
            }
            unattachedWallDoorCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallDoorCount();
            unattachedWallWindowCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallWindowCount();
            unattachedWallEnergyCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallEnergyCount();
            value_wall_area1.setText(selectedOverviewWallDetails.get(0).getTotalAreaSide1Label());
            value_wall_area2.setText(selectedOverviewWallDetails.get(0).getTotalAreaSide2Label());
            value_total_wall_area_walls.setText(selectedOverviewWallDetails.get(0).getTotalWallAreaLabel());
        }
        // If every count is zero, the whole objects block is hidden and the rows filled below are
        // never seen.
        if(unattachedWallDoorCount==0 && unattachedWallWindowCount==0 && unattachedWallEnergyCount==0 && planObjectsCount==0 ){

            if (DeviceUtils.isTablet(getActivity())) {
                lyt_objects_tab.setVisibility(View.GONE);
                objects_view.setVisibility(View.GONE);
            }else{
                lyt_objects.setVisibility(View.GONE);
            }

        }
        // Each count is turned into a string with the x_postfix resource appended.
        String total_outlets = String.valueOf(unattachedWallEnergyCount)+getResources().getString(R.string.x_postfix);
        String total_windows = String.valueOf(unattachedWallWindowCount)+getResources().getString(R.string.x_postfix);
        String total_door = String.valueOf(unattachedWallDoorCount)+getResources().getString(R.string.x_postfix);
        String total_stairs = String.valueOf(planObjectsCount)+getResources().getString(R.string.x_postfix);

        // Packs the non-zero counts into the four rows top-down in the order sockets, windows,
        // doors, stairs, so zero counts leave no gaps. For example, sockets 0, windows 2, doors 0
        // and stairs 1 put "window 2" in the outlets row and "stairs 1" in the windows row. Rows
        // that receive no count are left unchanged.
        if(unattachedWallEnergyCount>0){
            text_outlets.setText(R.string.sockets);
            outlets.setText(total_outlets);
            if(unattachedWallWindowCount>0){
                text_windows.setText(R.string.window);
                windows.setText(total_windows);
                if(unattachedWallDoorCount>0){
                    text_door.setText(R.string.door);
                    doors.setText(total_door);
                    if(planObjectsCount>0){
                        text_stairs.setText(R.string.stairs);
                        stairs.setText(total_stairs);
                    }

                }else{
                    if(planObjectsCount>0){
                        text_door.setText(R.string.stairs);
                        doors.setText(total_stairs);
                    }

                }

            }else{
                if(unattachedWallDoorCount>0){
                    text_windows.setText(R.string.door);
                    windows.setText(total_door);
                    if(planObjectsCount>0){
                        text_door.setText(R.string.stairs);
                        doors.setText(total_stairs);
                    }

                }else{
                    if(planObjectsCount>0){
                        text_windows.setText(R.string.stairs);
                        windows.setText(total_stairs);
                    }
                }

            }

        }else{
            if(unattachedWallWindowCount>0){
                text_outlets.setText(R.string.window);
                outlets.setText(total_windows);
                if(unattachedWallDoorCount>0){
                    text_windows.setText(R.string.door);
                    windows.setText(total_door);
                    if(planObjectsCount>0){
                        text_door.setText(R.string.stairs);
                        doors.setText(total_stairs);
                    }

                }else{
                    if(planObjectsCount>0){
                        text_windows.setText(R.string.stairs);
                        windows.setText(total_stairs);
                    }
                }
            }else{
                if(unattachedWallDoorCount>0){
                    text_outlets.setText(R.string.door);
                    outlets.setText(total_door);
                    if(planObjectsCount>0){
                        text_windows.setText(R.string.stairs);
                        windows.setText(total_stairs);
                    }

                }else{
                    if(planObjectsCount>0){
                        text_outlets.setText(R.string.stairs);
                        outlets.setText(total_stairs);
                    }

                }

            }
        }

        // This page is always position 0 in the pager, so only the right navigation arrow is
        // shown.
        ImageView left_nav = (ImageView)rootView.findViewById(R.id.left_nav);
        left_nav.setVisibility(View.GONE);
        ImageView right_nav = (ImageView)rootView.findViewById(R.id.right_nav);
        right_nav.setVisibility(View.VISIBLE);


        return rootView;
    }

    /**
     * Also stores the result in currentProject as a side effect; it returns null when no project
     * matches the selected id.
     */
    private ProjectModel getCurrentProject() {
        // Get the current selected project
        currentProject = MeasuringMasterApp.getProjectManager(
                MeasuringMasterApp.getActivity()).getProjectById(
                MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Both info icons open the same popup; openOverviewPopup picks the text by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_interior:
                openOverviewPopup(v);
                break;

            case R.id.info_exterior:
                openOverviewPopup(v);
                break;
        }

    }

    /**
     * Inflates info_popup and shows only its text view, with the image hidden. The text is
     * interior or exterior according to which icon v is.
     */
    public void openOverviewPopup(final View v){

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        @SuppressLint("InflateParams")
        View popupOverview = inflater.inflate(R.layout.info_popup,
                (ViewGroup) rootView.findViewById(R.id.info));

        img_plan = (ImageView)popupOverview.findViewById(R.id.img_plan);
        TextView tv = (TextView)popupOverview.findViewById(R.id.overview_info_text);
        tv.setVisibility(View.VISIBLE);
        img_plan.setVisibility(View.GONE);
        if(v.getId() == R.id.info_interior)
        {
            tv.setText(R.string.info_text_interior);

        }else if(v.getId() == R.id.info_exterior){
            tv.setText(R.string.info_text_exterior);
        }
        // The width comes from an integer resource and the height wraps the text; the true
        // argument makes the popup focusable.
        final PopupWindow popupWindowOverview = new PopupWindow(
                popupOverview,
                getResources().getInteger(R.integer.info_popup_width), RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        // The non-null transparent background lets touches outside the popup dismiss it, together
        // with setOutsideTouchable.
        popupWindowOverview.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindowOverview.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindowOverview.setFocusable(true);
        popupWindowOverview.setOutsideTouchable(true);

        // Showing the popup is posted to the handler's queue, so it runs after the current click
        // dispatch returns, anchored below v with a horizontal offset from a resource.
        popUpWindowHandler.post(new Runnable() {
            @Override
            public void run() {
                popupWindowOverview.showAsDropDown(v, getResources().getInteger(R.integer.info_xoffset), 0);
            }
        });
    }

}
