/*
 * Lists the current project's quick sketches in a grid whose first cell is a null entry for a new
 * sketch. onCreateView binds the views only when storage permission is granted, and onResume
 * rebuilds the adapter from the project's plans each time the fragment comes back. Taps reach
 * onItemClick to open or create a sketch, or onClick for the empty-state view and the delete
 * icons. Deleting goes through a confirmation dialog, which onPause dismisses if it is still
 * showing. On phones, onPause also stores the quick sketch title as the export title.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.adapter.QuickSketchAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of the current project's quick sketches, led by a "new sketch" cell. A tap opens the
 * sketch in the plan screen; the delete icon asks before deleting it.
 */
public class QuickSketchFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These stay null when permission was missing in onCreateView; onResume checks
     * gridViewSketches before refreshing.
     */
    private LinearLayout linearLayoutNoSketches;
    private RelativeLayout relativeLayoutWithSketches;
    private GridView gridViewSketches;
    private QuickSketchAdapter sketchAdapter;
    /**
     * The last confirmation dialog, kept so that onPause can dismiss it.
     */
    private AlertDialog deleteDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_sketch_list, container, false);
        // Without permission the layout is returned with nothing bound and no project read.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();
            linearLayoutNoSketches = (LinearLayout) view.findViewById(R.id.linearLayoutNoSketches);
            linearLayoutNoSketches.setOnClickListener(this);
            relativeLayoutWithSketches = (RelativeLayout) view.findViewById(R.id.relativeLayoutWithSketches);
            gridViewSketches = (GridView) view.findViewById(R.id.grid_view_sketches);
            gridViewSketches.setOnItemClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gridViewSketches != null) {
            refreshSketchList();
        }
    }

    @Override
    public void onPause() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        // Only on phones, and only with storage permission, is the stored export title changed.
        if (DeviceUtils.checkStoragePermission(getActivity()) && !DeviceUtils.isTablet(getActivity())) {
            // On phones the export title follows the list last shown.
            ExportSettings exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.quick_sketch));
                exportSettings.store();
            }
        }
        super.onPause();
    }

    /** Fills the grid with the project's sketches, sorted like the plan list, after the new cell. */
    private void refreshSketchList() {
        List<PlanModel> sketches = new ArrayList<>();
        if (currentProject != null) {
            // Plans are loaded only when the project has none yet.
            if (!currentProject.hasPlans()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20);
            }
            for (PlanModel plan : currentProject.getPlans()) {
                // Only quick sketches are kept. A project with 4 plans of which 1 is a quick
                // sketch gives a grid of 2 cells: the new cell and that sketch.
                if (plan.isQuickSketch()) {
                    sketches.add(plan);
                }
            }
            Collections.sort(sketches, PlanModel.getComparator(3));
        }
        // Visibility is decided before the null cell is inserted, since afterwards the list would
        // never be empty.
        linearLayoutNoSketches.setVisibility(sketches.isEmpty() ? View.VISIBLE : View.GONE);
        relativeLayoutWithSketches.setVisibility(sketches.isEmpty() ? View.GONE : View.VISIBLE);
        // The null cell at the front is the "new sketch" tile.
        sketches.add(0, null);
        // A new adapter is built on every refresh, which also resets the grid's scroll position.
        sketchAdapter = new QuickSketchAdapter(getActivity(), sketches);
        // The adapter passes the delete icon clicks on to onClick.
        sketchAdapter.setOnClickListener(this);
        gridViewSketches.setAdapter(sketchAdapter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.linearLayoutNoSketches) {
            newSketch();
        } else if (id == R.id.icon_delete_plan && view.getTag() instanceof PlanModel) {
            confirmDelete((PlanModel) view.getTag());
        }
    }

    private void confirmDelete(final PlanModel sketch) {
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_sketch_dialog)
                .setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + sketch.getName() + "?")
                .setCancelable(true)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
                        // The grid is refreshed even when the deletion is skipped because the
                        // manager or project is null.
                        if (projectManager != null && currentProject != null) {
                            projectManager.deletePlan(currentProject, sketch);
                        }
                        refreshSketchList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        deleteDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 holds the null cell, so tapping it starts a new sketch.
        PlanModel sketch = sketchAdapter.getItem(position);
        if (sketch == null) {
            newSketch();
        } else {
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            // The fragment's arguments are copied first, so the plan id and created flag below
            // override any matching keys.
            if (getArguments() != null) {
                intent.putExtras(getArguments());
            }
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", sketch.getIdentifier());
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
            startActivity(intent);
        }
    }
}
