/*
 * Lists the current project's plans in a grid, leaving out quick sketches. The list starts with a
 * null entry that acts as the create-plan cell, and the fragment switches to a no-plans layout
 * when only that entry is left. Tapping a plan cell opens PlanActivity, and the adapter's preview
 * and delete icons send their clicks back to onClick. A delete goes through the nested
 * MyDialogFragment, which removes the plan and calls this fragment's onActivityResult so the grid
 * is rebuilt. Two flags kept in the instance state, plus the static currentPlan and planView, let
 * the preview and delete dialogs come back after recreation.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.adapter.PlanListAdapter;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        PlanPreviewFragmentDialog.OnFragmentCloseListener {

    /**
     * Size of the list when it holds only the null create-plan entry that refreshPlanList inserts,
     * meaning the project has no real plans to show.
     */
    private static final int EMPTY_PLAN_LIST = 1;
    /**
     * Request code given to the delete dialog as its target request code; onActivityResult
     * refreshes only for this code with RESULT_OK. It has the same value as EMPTY_PLAN_LIST but an
     * unrelated meaning.
     */
    private static final int REFRESH_FRAGMENT = 1;
    /**
     * Instance-state keys; each is written only while its flag is true, and Bundle.getBoolean
     * reads a missing key as false.
     */
    private static final String PREVIEW_POPUP_OPEN ="PREVIEW_POPUP_OPEN";
    private static final String DELETE_POPUP_OPEN ="DELETE_POPUP_OPEN";

    private LinearLayout linearLayoutNoPlans;
    private RelativeLayout relativeLayoutNoPlans;
    private RelativeLayout relativeLayoutWithPlans;

    private GridView gridViewPlans;

    private ImageView imageCreateIcon;

    private ProjectListAdapter projectAdapter;

    private PlanListAdapter planAdapter;

    private TextView txt_works_with_glm;
    /**
     * Set when a preview icon is tapped and cleared by closeFragment or by any grid item click;
     * onCreateView reads its saved value to reopen the preview.
     */
    Boolean isShowingPreviewDialog = false;
    /**
     * Set when a delete icon is tapped; once restored, it keeps the soft keyboard hidden while the
     * delete dialog returns.
     */
    Boolean isShowingDialog = false;


    ProjectModel currentProject;
    ExportSettings exportSettings;
    /**
     * Static so the static nested MyDialogFragment can read the plan to delete; it outlives the
     * fragment instance but not the process.
     */
    public static PlanModel currentPlan;
    /**
     * Last tapped preview icon; its tag holds the PlanModel used to reopen the preview after
     * recreation.
     */
    public static View planView;

    private ArrayList<PlanModel> planList;

    TextView label_plan_name;

    PlanModel plan;

    private MyDialogFragment deleteDialog;

    public static PlanListFragment newInstance() {
        // An empty arguments bundle, since opening and creating a plan copy the arguments into
        // the intent.
        PlanListFragment fragment = new PlanListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_plan_list, container, false);

        // Views are bound only with storage permission; without it they stay null, which onResume
        // checks for before it uses them.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();

            linearLayoutNoPlans = (LinearLayout) view.findViewById(R.id.linearLayoutNoPlans);
            linearLayoutNoPlans.setOnClickListener(this);

            relativeLayoutWithPlans = (RelativeLayout) view.findViewById(R.id.relativeLayoutwithPlans);
            relativeLayoutWithPlans.setOnClickListener(this);

            gridViewPlans = (GridView) view.findViewById(R.id.grid_view_plans);
            gridViewPlans.setOnItemClickListener(this);

            imageCreateIcon = (ImageView) view.findViewById(R.id.imageCreateIcon);
            imageCreateIcon.setOnClickListener(this);

            linearLayoutNoPlans = (LinearLayout) view.findViewById(R.id.linearLayoutNoPlans);
            linearLayoutNoPlans.setOnClickListener(this);
            relativeLayoutNoPlans = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoPlans);
            relativeLayoutNoPlans.setOnClickListener(this);

            label_plan_name = (TextView) view.findViewById(R.id.label_plan_name);

            txt_works_with_glm = (TextView) view.findViewById(R.id.txt_works_with_glm);

            // Each flag reads false when its key was not saved, because onSaveInstanceState writes
            // a key only while its flag is true.
            if(savedInstanceState != null) {
                isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
                isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);
                if(isShowingDialog ) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                if(isShowingPreviewDialog && planView != null) {
                    // Shows the preview again from the static planView tag; this is skipped when
                    // planView was not set by a tap before recreation.
                    onShowPlanPreview((PlanModel)planView.getTag());
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(isShowingDialog) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if (isShowingPreviewDialog) {
            outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the empty-state views, the create icon and the per-plan icons that
        // PlanListAdapter reports through setOnClickListener(this); each icon carries its
        // PlanModel as the view tag.
        switch (view.getId()) {
            case R.id.linearLayoutNoPlans:
            case R.id.relativeLayoutNoPlans:
            case R.id.imageCreateIcon:
                newPlan();
                break;
            case R.id.icon_show_plan_preview:
                isShowingPreviewDialog = true;
                planView = view;
                onShowPlanPreview((PlanModel)view.getTag());
                break;
            case R.id.icon_delete_plan:
                isShowingDialog = true;
                // Stored statically because MyDialogFragment builds its message and its deletion
                // from currentPlan.
                currentPlan = (PlanModel) view.getTag();
                onDeletePlan((PlanModel)view.getTag());
                break;
        }
    }

    /**
     * A new preview dialog is built on each call, with this fragment as its close listener so
     * closeFragment can clear isShowingPreviewDialog.
     */
    private void onShowPlanPreview(PlanModel plan) {
        PlanPreviewFragmentDialog dialog = PlanPreviewFragmentDialog.newInstance(getActivity());

        dialog.setOnFragmentCloseListener(this);

        String tag = PlanPreviewFragmentDialog.class.getName();

        dialog.setPlan(plan);

        dialog.show(getFragmentManager(), tag);
    }

    private void onDeletePlan(PlanModel plan) {
        deleteDialog = new MyDialogFragment();
        deleteDialog.setPlanData(plan);
        // The target fragment and REFRESH_FRAGMENT let the dialog report a finished delete
        // straight to onActivityResult, which rebuilds the grid.
        deleteDialog.setTargetFragment(PlanListFragment.this,REFRESH_FRAGMENT);
        deleteDialog.show(getFragmentManager(), "MyDialog");
    }

    @Override
    public void closeFragment() {
        this.isShowingPreviewDialog = false;
    }

    @Override
    public void onPause() {
        // On phones only, the stored export title is reset to the plans string before the fragment
        // leaves the screen.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            saveTextTitle();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list and a new adapter are rebuilt on every resume, so changes made in PlanActivity
        // show on return; the null check skips this when onCreateView bound no views.
        if (DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoPlans != null) {
            List<PlanModel> planList = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);
            if (gridViewPlans != null) {
                planAdapter = new PlanListAdapter(getActivity(), planList);
                planAdapter.setOnClickListener(this);
                gridViewPlans.setAdapter(planAdapter);
            }
        }
    }

    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.plans));
                exportSettings.store();
            }
        }
    }

    /**
     * Fetched lazily and cached in the field; returns null while nothing is cached and the
     * fragment has no activity.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = MeasuringMasterApp.getSettingsManager(getActivity())
                    .getExportSettings();
        }

        return exportSettings;
    }

    private void setCurrentProject(ProjectModel project) {
        this.projectAdapter.setSelectedItem(project);
        this.currentProject = project;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent's id picks the branch; a null parent leaves the id at 0, which matches
        // neither grid.
        int parentId = 0;

        if (parent != null) {
            parentId = parent.getId();
        }
        if (parentId == R.id.grid_view_projects) {
            ProjectModel project = projectAdapter.getItem(position);
            setCurrentProject(project);
        } else if (parentId == R.id.grid_view_plans) {
            PlanModel plan = planAdapter.getItem(position);

            // Position 0 holds the null placeholder from refreshPlanList, so tapping it creates a
            // plan instead of opening one.
            if (plan == null) {
                newPlan();
            } else {
                Intent intent = new Intent(getActivity(), PlanActivity.class);
                // Copies the fragment arguments (an empty bundle from newInstance), then adds the
                // plan id with KEY_PLAN_CREATED false so PlanActivity opens the existing plan.
                intent.putExtras(this.getArguments());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
                startActivity(intent);
            }
        }
        isShowingPreviewDialog = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the delete dialog's callback matches: request code REFRESH_FRAGMENT together with
        // RESULT_OK.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            List<PlanModel> planList = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);
            if (gridViewPlans != null) {
                planAdapter = new PlanListAdapter(getActivity(), planList);
                planAdapter.setOnClickListener(this);
                gridViewPlans.setAdapter(planAdapter);
            }
        }
    }

    /**
     * Builds a fresh list on each call and also stores it in the planList field. It loads the
     * project's plans when the project has none yet, keeps those that are not quick sketches,
     * sorts them with PlanModel.getComparator(3) and puts null at index 0. Example: two plans and
     * one quick sketch give [null, planA, planB], size 3, so the grid layout shows; only a quick
     * sketch gives [null], size 1, and the no-plans layout shows.
     */
    public List<PlanModel> refreshPlanList(LinearLayout linearlayoutNoPlans, RelativeLayout relativelayoutwithPlans) {
        planList = new ArrayList<>();
        if (currentProject != null) {
            if (!currentProject.hasPlans()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20);
            }

            for (int i = 0; i < currentProject.getPlans().size(); i++) {
                if (!currentProject.getPlans().get(i).isQuickSketch())
                    planList.add(currentProject.getPlans().get(i));
            }

            Collections.sort(planList, PlanModel.getComparator(3));
            planList.add(0, null);
        }

        // With no current project the list stays empty (size 0) and takes the else branch.
        if (planList.size() == EMPTY_PLAN_LIST) {
            linearlayoutNoPlans.setVisibility(View.VISIBLE);
            relativelayoutwithPlans.setVisibility(View.GONE);
            txt_works_with_glm.setVisibility(View.VISIBLE);
        } else {
            linearlayoutNoPlans.setVisibility(View.GONE);
            relativelayoutwithPlans.setVisibility(View.VISIBLE);
            txt_works_with_glm.setVisibility(View.GONE);
        }

        return planList;
    }

    /**
     * Confirmation dialog for deleting the plan held in the static currentPlan. On confirm, it
     * deletes that plan from the project found by the app's selected project id and reports back
     * to its target fragment.
     */
    public static  class MyDialogFragment extends DialogFragment {
        PlanModel planData;
        public void setPlanData(PlanModel plan) {
            this.planData = plan;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Brought back after the process was killed, the static currentPlan is gone, so the
            // dialog closes instead of asking about a plan it does not know.
            if (currentPlan == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message names the plan held in the static currentPlan.
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete)+" "+currentPlan.getName()+"?")
                    .setTitle(R.string.delete_plan_dialog);

            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    MeasuringMasterApp.getProjectManager(getActivity())
                            .deletePlan(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                            .getProjectById(MeasuringMasterApp.getSelectedprojID()), currentPlan);
                    // Sets result code 130 on the hosting activity and passes the same value in
                    // the intent's delete extra.
                    getActivity().setResult(130);
                    Intent intent = new Intent();
                    intent.putExtra("delete", 130);
                    // Calls the target's onActivityResult directly, with REFRESH_FRAGMENT as the
                    // request code and RESULT_OK, so PlanListFragment rebuilds the grid without
                    // the deleted plan.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
