/*
 * Supplies the material calculator pages to a pager. With several items, page 0 is the project
 * overview and each later page is a MaterialCalcPlanOrWallFragment. With a single item, only one
 * plan-or-wall page is shown. getCount resolves the UUID lists into plan and wall models on every
 * call. getItem reads the plan count that the last getCount call left.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The UUID lists are held as given and passed unchanged into every page's arguments.
 */
public class MaterialCalculaterScreenAdapter extends FragmentStatePagerAdapter {
    ArrayList<String> plansList = new ArrayList<>();
    private ArrayList<String> wallsList;
    ProjectModel currentProject;
    private List<PlanModel> planList;
    private PlanModel planModel;
    private WallModel wallModel;
    private List<WallModel> wallList;

    public MaterialCalculaterScreenAdapter(FragmentManager fm, ArrayList<String> planListItems,ArrayList<String> wallListItems, ProjectModel currentProject) {

        super(fm);
        this.plansList = planListItems;
        this.wallsList =wallListItems;
        this.currentProject = currentProject;
    }


    /**
     * Rebuilds planList and wallList from the UUIDs on each call, dropping duplicates. Exactly one
     * plan and no walls, or one wall and no plans, gives 1 page; otherwise the count is 1 + plans
     * + walls. For example, 2 plans and 1 wall give 4 pages, and no items at all give 1.
     */
    @Override
    public int getCount() {

        if (currentProject != null){
            planList = new ArrayList<>();
            if(planList != null && planList.size() == 0) {
                planList.clear();

            }
            for (String planUUID : this.plansList) {
                if (planUUID != null && !planUUID.isEmpty()) {
                    planModel = currentProject.getPlanById(planUUID);

                }
                if(planModel!=null ) {
                    if(planList != null && !planList.contains(planModel)) {
                        planList.add(planModel);
                    }
                }
            }
            wallList = new ArrayList<>();
            if(wallList != null && wallList.size() == 0) {
                wallList.clear();

            }
            for (String wallUUID : this.wallsList) {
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

        return (wallList.size() == 1 && planList.size() == 0) || (planList.size() == 1 && wallList.size() == 0)? 1 : 1+(planList.size()+wallList.size());
    }

    /**
     * plan_count is read before getCount runs here, so it reflects the lists left by the previous
     * getCount call.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        Bundle args = null;
        int plan_count = planList.size();
        if(getCount()==1){
            fragment = new MaterialCalcPlanOrWallFragment();
            args = new Bundle();
            args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_PLANLIST, this.plansList);
            args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_WALLLIST, this.wallsList);
            args.putInt(MaterialCalculaterOverviewFragment.index, i);
            args.putInt("plan_number", plan_count);
            fragment.setArguments(args);
        }else{
            // Positions other than 0 get the page index and the plan count, from which the page
            // can tell plans from walls.
            if(i!=0 ){
                fragment = new MaterialCalcPlanOrWallFragment();
                args = new Bundle();
                args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_PLANLIST, this.plansList);
                args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_WALLLIST, this.wallsList);
                args.putInt(MaterialCalculaterOverviewFragment.index, i);
                args.putInt("plan_number", plan_count);
                fragment.setArguments(args);
            }else{
                fragment = new MaterialCalculaterOverviewFragment();
                args = new Bundle();
                args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_PLANLIST, this.plansList);
                args.putStringArrayList(MaterialCalculaterOverviewFragment.ARG_WALLLIST, this.wallsList);
                fragment.setArguments(args);
            }
        }



        return fragment;
    }
    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of keeping
     * existing fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
