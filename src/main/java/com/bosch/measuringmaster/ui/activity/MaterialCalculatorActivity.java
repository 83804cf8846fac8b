/*
 * Shows the plans and unattached walls of one project as a grid of checkable rows and passes the
 * ticked identifiers to MaterialCalculatorListActivity. onCreate finds the project named by the
 * KEY_PROJECT_ID extra and filters its plans. prepareItemsListElements then flattens plans and
 * walls into one item list with section headers. Each checkbox tap arrives from the adapter
 * through onCheckboxClick, which flips the row and keeps selectedPlanIds and selectedWallIds in
 * step with it. Those two lists decide whether the calculate button is enabled, and they are what
 * it sends on.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.MaterialAdapterItem;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.adapter.MaterialCalculatorAdapter;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaterialCalculatorActivity extends AbstractBaseActivity
        implements View.OnClickListener, MaterialCalculatorAdapter.OnCheckBoxSelectionChanges {

    private GridView gridViewMaterial;
    List<PlanModel> plansList = null;
    List<WallModel> wallList = null;
    /**
     * Flat row list handed to the adapter; a row index reported by the adapter is an index into
     * this list.
     */
    List<MaterialAdapterItem> items;
    private MaterialCalculatorAdapter materialCalculatorAdapter;
    private IProjectManager projectController;
    private ProjectModel currentProject;
    Button calculateItems;
    Button chooseAllItems;
    /**
     * Identifiers of the ticked plan rows and wall rows; they are added and removed as rows change
     * state, and the calculate button sends them on.
     */
    ArrayList<String> selectedPlanIds;
    ArrayList<String> selectedWallIds;

    /**
     * Intent extra key holding the identifier of the project to show.
     */
    public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity restarts itself and none of the views or lists
        // below are set up.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
        } else {
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(10);
            setTitle(R.string.material_calculator);
            Bundle param = getIntent().getExtras();
            String projectId = param.getString(KEY_PROJECT_ID);
            this.projectController = MeasuringMasterApp.getProjectManager(this);
            setContentView(R.layout.activity_material_calculator);
            this.gridViewMaterial = (GridView) findViewById(R.id.grid_material_plan);
            this.calculateItems = (Button) findViewById(R.id.btn_calculate);
            this.chooseAllItems = (Button) findViewById(R.id.btn_choose);
            this.chooseAllItems.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    checkAllListItems();
                }
            });

            // Project identifiers are compared ignoring case. If several match, the last one wins;
            // if none does, currentProject stays null and the grid gets no adapter.
            for (int i = 0; i < projectController.getProjects().size(); i++) {
                if (projectController.getProjects().get(i).getIdentifier().equalsIgnoreCase(projectId)) {
                    currentProject = projectController.getProjects().get(i);
                }
            }

            if (currentProject != null) {
                List<PlanModel> plans = currentProject.getPlans();
                // loadProjectWalls is called only when the project has no walls yet, before
                // getWalls reads them.
                if (!currentProject.hasWalls()) {
                    MeasuringMasterApp.getProjectManager(this).loadProjectWalls(currentProject, 20.0f);
                }
                this.wallList = currentProject.getWalls();
                this.plansList = new ArrayList<>();
                for (int i = 0; i < plans.size(); i++) {
                    // Quick sketches and plans without any detected room are left out, so the plan
                    // section can be empty even when the project has plans.
                    if (!plans.get(i).isQuickSketch()
                            && plans.get(i).getAllDetectedRooms().size() > 0) {
                        this.plansList.add(plans.get(i));
                    }
                }
                prepareItemsListElements(this.plansList, this.wallList);
                if (this.plansList.size() == 0 && this.wallList.size() == 0) {
                    this.calculateItems.setEnabled(false);
                } else {
                    this.calculateItems.setEnabled(true);
                }
            }
            this.selectedPlanIds = new ArrayList();
            this.selectedWallIds = new ArrayList();
            if (this.selectedPlanIds != null) {
                this.selectedPlanIds.clear();
            }
            if (this.selectedWallIds != null) {
                this.selectedWallIds.clear();
            }
            // Both selection lists are empty here, so this leaves the calculate button disabled
            // until a row is ticked.
            handleCalculateSelection(this.selectedPlanIds, this.selectedWallIds);

            this.calculateItems.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    processSelectedListItems(selectedPlanIds, selectedWallIds);
                }
            });
        }
    }

    /**
     * Enables calculation when at least one plan or wall identifier is selected, and disables it
     * otherwise.
     */
    private void handleCalculateSelection(List<String> planIdArray, List<String> wallIdArray) {
        if (planIdArray.size() != 0 || wallIdArray.size() != 0) {
            this.calculateItems.setEnabled(true);
        } else {
            this.calculateItems.setEnabled(false);
        }
    }

    /**
     * Both sections have the same shape: a header row with a null identifier, then one row per
     * model, or a single blank row with a null identifier when the section is empty. For two plans
     * and no walls this gives five rows: plans header, plan, plan, walls header, blank. The null
     * identifiers keep headers and blanks out of the selection lists.
     */
    private void prepareItemsListElements(List<PlanModel> planList, List<WallModel> wallList) {
        int i;
        // The lists passed in are sorted in place, so the caller's lists keep this order.
        Collections.sort(planList, PlanModel.getComparator(3));
        Collections.sort(wallList, WallModel.getComparator(3));
        this.items = new ArrayList();
        MaterialAdapterItem headerItem;
        if (planList.size() > 0) {
            headerItem = new MaterialAdapterItem();
            headerItem.setName(getResources().getString(R.string.plans));
            headerItem.setIdentifier(null);
            headerItem.setPreviewImage(null);
            headerItem.setIsPlan(false);
            headerItem.setSectionSeperator(true);
            this.items.add(0, headerItem);
            for (i = 0; i < planList.size(); i++) {
                MaterialAdapterItem item = new MaterialAdapterItem();
                item.setName(planList.get(i).getName());
                item.setIdentifier(planList.get(i).getIdentifier());
                // Each plan's thumbnail is created at the project grid image height and stored on
                // the plan before it is used as the row preview.
                planList.get(i).setThumbImage(planList.get(i).createThumbImage(
                        getResources().getDimensionPixelSize(R.dimen.project_grid_item_image_height), true));
                item.setPreviewImage(planList.get(i).getThumbImage());
                item.setSectionSeperator(false);
                item.setIsPlan(true);
                item.setSelected(false);
                this.items.add(item);
            }
        } else if (planList.size() == 0) {
            headerItem = new MaterialAdapterItem();
            headerItem.setName(getResources().getString(R.string.plans));
            headerItem.setIdentifier(null);
            headerItem.setPreviewImage(null);
            headerItem.setIsPlan(false);
            headerItem.setSectionSeperator(true);
            this.items.add(0, headerItem);
            MaterialAdapterItem emptyItem = new MaterialAdapterItem();
            emptyItem.setName("");
            emptyItem.setIdentifier(null);
            emptyItem.setPreviewImage(null);
            emptyItem.setIsPlan(false);
            emptyItem.setSectionSeperator(false);
            emptyItem.setSelected(false);
            this.items.add(emptyItem);
        }
        MaterialAdapterItem headerWall;
        if (wallList.size() > 0) {
            headerWall = new MaterialAdapterItem();
            headerWall.setName(getResources().getString(R.string.unattached_walls));
            headerWall.setIdentifier(null);
            headerWall.setPreviewImage(null);
            headerWall.setIsPlan(false);
            headerWall.setSectionSeperator(true);
            // The walls section is appended after the plans section, so plan rows always come
            // first.
            this.items.add(headerWall);
            for (i = 0; i < wallList.size(); i++) {
                MaterialAdapterItem wallItem = new MaterialAdapterItem();
                wallItem.setName(wallList.get(i).getName());
                wallItem.setIdentifier(wallList.get(i).getIdentifier());
                wallItem.setPreviewImage(wallList.get(i).getThumbImage());
                wallItem.setSectionSeperator(false);
                wallItem.setIsPlan(false);
                wallItem.setSelected(false);
                this.items.add(wallItem);
            }
        } else if (wallList.size() == 0) {
            headerWall = new MaterialAdapterItem();
            headerWall.setName(getResources().getString(R.string.unattached_walls));
            headerWall.setIdentifier(null);
            headerWall.setPreviewImage(null);
            headerWall.setIsPlan(false);
            headerWall.setSectionSeperator(true);
            this.items.add(headerWall);
            MaterialAdapterItem emptyWall = new MaterialAdapterItem();
            emptyWall.setName("");
            emptyWall.setIdentifier(null);
            emptyWall.setPreviewImage(null);
            emptyWall.setIsPlan(false);
            emptyWall.setSectionSeperator(false);
            emptyWall.setSelected(false);
            this.items.add(emptyWall);
        }
        refreshCalculatorItems();
    }

    /**
     * A new adapter is built on every call, binding the grid to the current items list. The grid
     * uses three columns on tablets and one otherwise.
     */
    private void refreshCalculatorItems() {
        this.materialCalculatorAdapter = new MaterialCalculatorAdapter(this, this.items, 0);
        this.materialCalculatorAdapter.setCheckBoxChangesListner(this);
        this.gridViewMaterial.setNumColumns(DeviceUtils.isTablet(this) ? 3 : 1);
        this.gridViewMaterial.setAdapter(this.materialCalculatorAdapter);
    }

    @Override
    public void onActionBarItemClick(View v) {
        if (v.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    @Override public void onCheckboxClick(int row, int value) {
        // Section headers are never toggled; any other row flips its selected state before the
        // selection lists are updated from it.
        if (!(this.items == null || row >= this.items.size() || this.items.get(row).isSectionSeperator())) {
            this.items.get(row).setSelected(!this.items.get(row).isSelected());
        }
        createSelectedDataList(this.items, row);
        this.materialCalculatorAdapter.notifyDataSetChanged();
    }

    private void createSelectedDataList(List<MaterialAdapterItem> itemlist, int position) {
        // A selected row adds its identifier and a cleared row removes it, with isPlan choosing
        // the plan or wall list; rows with a null identifier change neither list. Because each tap
        // flips the state, adds and removes alternate, so tapping never adds an identifier twice.
        if (itemlist.get(position).isSelected() && itemlist.get(position).getIdentifier() != null) {
            if (itemlist.get(position).isPlan()) {
                this.selectedPlanIds.add(itemlist.get(position).getIdentifier());
            } else {
                this.selectedWallIds.add(itemlist.get(position).getIdentifier());
            }
        }
        if (!itemlist.get(position).isSelected() && itemlist.get(position).getIdentifier() != null) {
            if (itemlist.get(position).isPlan()) {
                this.selectedPlanIds.remove(itemlist.get(position).getIdentifier());
            } else {
                this.selectedWallIds.remove(itemlist.get(position).getIdentifier());
            }
        }
        handleCalculateSelection(this.selectedPlanIds, this.selectedWallIds);
    }

    /**
     * The buttons use their own listeners, so this interface method has nothing to do.
     */
    @Override public void onClick(View v) {
    }

    /**
     * Selects every row that has an identifier and is not yet selected, and records it.
     * Already-selected rows are skipped, so no identifier is added twice, and nothing is
     * deselected here.
     */
    private void checkAllListItems() {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (!this.items.get(i).isSectionSeperator()
                        && this.items.get(i).getIdentifier() != null
                        && !this.items.get(i).isSelected()) {
                    this.items.get(i).setSelected(true);
                    createSelectedDataList(this.items, i);
                }
            }
            // The adapter is rebuilt so the grid shows the new checked states.
            refreshCalculatorItems();
            this.materialCalculatorAdapter.notifyDataSetChanged();
        }
    }

    private void processSelectedListItems(ArrayList<String> selectedListPlans, ArrayList<String> selectedListWalls) {
        Intent intent = new Intent(this, MaterialCalculatorListActivity.class);
        // The selected identifiers are passed under the selectedPlanIds and selectedWallIds
        // extras.
        intent.putExtra("selectedPlanIds", selectedListPlans);
        intent.putExtra("selectedWallIds", selectedListWalls);
        startActivity(intent);
    }
}
