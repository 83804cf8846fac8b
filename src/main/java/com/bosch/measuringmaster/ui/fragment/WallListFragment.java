/*
 * Shows the walls of the current project as a grid whose first tile creates a new wall, and
 * switches to an empty-state layout when the project has no walls. onResume and the delete
 * dialog's callback both rebuild the list through refreshWallList and attach a fresh
 * WallListAdapter, with this fragment as the click listener for item buttons. Tapping a wall
 * starts WallViewActivity with the wall and project identifiers. Tapping a delete icon stores that
 * wall in the static currentWall, which MyDialogFragment reads to confirm and delete it before
 * calling back onActivityResult. View setup, resume and pause work are skipped when the storage
 * permission check fails.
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
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.ui.adapter.WallListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as click listener for the layouts and the adapter's item buttons, as grid item listener,
 * and as close listener for the plan preview dialog, whose only effect here is clearing
 * isShowingPreviewDialog.
 */
public class WallListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PlanPreviewFragmentDialog.OnFragmentCloseListener
{
    /**
     * Bundle key under which onSaveInstanceState records that the delete dialog was open;
     * onCreateView reads it back.
     */
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";

    private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";

    private static final int EMPTY_SKETCH_LIST = 1;

    /**
     * Request code given to the delete dialog as its target request code; onActivityResult
     * refreshes only when this code comes back with RESULT_OK.
     */
    private static final int REFRESH_FRAGMENT = 1;

    private GridView gridViewPlans;

    /**
     * Rebuilt by each refreshWallList call; index 0 holds null for the create tile and the walls
     * follow in sorted order.
     */
    private ArrayList<WallModel> wallList;

    /**
     * Static so the delete dialog, a separate static class, can read the wall chosen for deletion;
     * onClick sets it before the dialog is shown.
     */
    public static WallModel currentWall;

    private ImageView imageCreateWallIcon;

    private ProjectListAdapter projectAdapter;

    private WallListAdapter wallListAdapter;

    private RelativeLayout relativeLayoutNoWall;

    private TextView txt_works_with_glm;

    private LinearLayout linearLayoutNoWall;

    private RelativeLayout relativeLayoutWithWall;

    ProjectModel currentProject;

    private MyDialogFragment deleteDialog;

    PlanModel plan;

    public static View planView;

    /**
     * Boxed flags, both false at start; the preview flag copies isShowingDialog at construction,
     * which is false then.
     */
    Boolean isShowingDialog = false;

    Boolean isShowingPreviewDialog = isShowingDialog;

    ExportSettings exportSettings;

    TextView label_wall_name;

    /**
     * Both parameters are ignored. The arguments bundle set here is empty, since onItemClick
     * copies getArguments() into the intent.
     */
    public static WallListFragment newInstance(String param1, String param2)
    {
        WallListFragment fragment = new WallListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wall_list, container, false);
        // Without storage permission no views are bound and every view field stays null; onResume
        // and onPause repeat the check so they skip the same work.
        if (DeviceUtils.checkStoragePermission(getActivity()))
        {
            currentProject = getCurrentProject();
            linearLayoutNoWall = (LinearLayout) view.findViewById(R.id.linearLayoutNoWall);
            linearLayoutNoWall.setOnClickListener(this);

            relativeLayoutWithWall = (RelativeLayout) view.findViewById(R.id.relativeLayoutwithWall);
            relativeLayoutWithWall.setOnClickListener(this);

            gridViewPlans = (GridView) view.findViewById(R.id.grid_view_plans);
            gridViewPlans.setOnItemClickListener(this);

            imageCreateWallIcon = (ImageView) view.findViewById(R.id.imageCreateWallIcon);
            imageCreateWallIcon.setOnClickListener(this);

            relativeLayoutNoWall = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoWall);
            relativeLayoutNoWall.setOnClickListener(this);

            label_wall_name = (TextView) view.findViewById(R.id.txt_wall_title);

            txt_works_with_glm = (TextView) view.findViewById(R.id.txt_works_with_glm);

            if (savedInstanceState != null)
            {
                // A key missing from the bundle reads as false, which matches onSaveInstanceState
                // writing the keys only when a flag is true.
                isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
                isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);
                if (isShowingDialog)
                {
                    // Keeps the soft keyboard hidden while the recreated delete dialog is on
                    // screen.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (isShowingDialog)
        {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if (isShowingPreviewDialog)
        {
            outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The delete icon's tag carries the WallModel of its grid item; it goes into
            // currentWall first because the dialog builds its message from that static field.
            case R.id.icon_delete_plan:
                isShowingDialog = true;
                currentWall = (WallModel) v.getTag();
                onDeletePlan((WallModel) v.getTag());
                break;
            // The create icon and both empty-state layouts all start a new wall.
            case R.id.imageCreateWallIcon:
            case R.id.relativeLayoutNoWall:
            case R.id.linearLayoutNoWall:
                newWall();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause()
    {
        // Skipped without storage permission, matching onCreateView.
        if (DeviceUtils.checkStoragePermission(getActivity()))
        {
            saveTextTitle();
        }
        super.onPause();
    }

    /**
     * On phones only, stores the localized "wall" string as the export title name and persists it
     * with store(); tablets leave the export settings unchanged.
     */
    private void saveTextTitle()
    {
        if (!DeviceUtils.isTablet(getActivity()))
        {
            ExportSettings mExportSettings = getExportSettings();
            if (mExportSettings != null)
            {
                mExportSettings.setTitleName(getResources().getString(R.string.wall));
                mExportSettings.store();
            }
        }
    }

    /**
     * Fetches the export settings once and caches them; returns null while the fragment has no
     * activity, which saveTextTitle checks.
     */
    private ExportSettings getExportSettings()
    {
        if (exportSettings == null && getActivity() != null)
        {
            exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Confirmation dialog for deleting a wall. It takes the wall to name and delete from the
     * static currentWall, and it needs a target fragment, since a confirmed delete is reported by
     * calling that fragment's onActivityResult directly.
     */
    public static class MyDialogFragment extends DialogFragment
    {

        WallModel wallData;

        /**
         * Stores the wall in wallData; the message and the delete in onCreateDialog read
         * currentWall.
         */
        public void setWallData(WallModel wallData)
        {
            this.wallData = wallData;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Brought back after the process was killed, the static currentWall is gone, so the
            // dialog closes instead of asking about a wall it does not know.
            if (currentWall == null)
            {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Example: for a wall named Kitchen the message reads the sure-you-want-to-delete text
            // followed by " Kitchen?".
            String message = getResources().getString(R.string.sure_you_want_to_delete);
            message += " " + currentWall.getName() + "?";

            builder.setMessage(message);
            builder.setTitle(R.string.delete_wall);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The project is looked up again by the app's selected project id rather than
                    // taken from the fragment's currentProject, and the wall is deleted from it
                    // through the project manager.
                    MeasuringMasterApp.getProjectManager(getActivity()).deleteWall(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()), currentWall);
                    // Result code 130 is set on the host activity and also put into the "delete"
                    // extra of the intent passed back.
                    getActivity().setResult(130);
                    Intent intent = new Intent().putExtra("delete", 130);
                    // Calls the target's onActivityResult directly with the code set in
                    // onDeletePlan and RESULT_OK, so WallListFragment rebuilds its grid without
                    // the deleted wall.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling leaves the wall and the list as they are.
                    dialog.cancel();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }

    }

    @Override
    public void closeFragment()
    {
        isShowingPreviewDialog = false;
    }

    /**
     * A new dialog is created on each delete tap; the target fragment and REFRESH_FRAGMENT code
     * must be set before show so the positive button can report back.
     */
    private void onDeletePlan(WallModel wallData)
    {
        deleteDialog = new MyDialogFragment();
        deleteDialog.setWallData(wallData);
        deleteDialog.setTargetFragment(this, REFRESH_FRAGMENT);
        deleteDialog.show(getFragmentManager(), "MyDialog");

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The null check on linearLayoutNoWall covers the case where onCreateView bound no views.
        // Rebuilding the adapter on every resume makes walls added or changed in WallViewActivity
        // appear when the user returns.
        if (DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoWall != null)
        {
            List<WallModel> wallList = refreshWallList(linearLayoutNoWall, relativeLayoutWithWall);
            if (gridViewPlans != null)
            {
                wallListAdapter = new WallListAdapter(getActivity(), wallList);
                wallListAdapter.setOnClickListener(this);
                gridViewPlans.setAdapter(wallListAdapter);
            }
        }
    }

    /**
     * Marks the project as selected in projectAdapter and makes it the project whose walls
     * refreshWallList reads.
     */
    private void setCurrentProject(ProjectModel project)
    {
        projectAdapter.setSelectedItem(project);
        currentProject = project;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long identifyer)
    {
        WallModel item;
        // A null parent leaves parentId at 0, which matches no case, so the click is ignored.
        int parentId = 0;
        if (parent != null)
        {
            parentId = parent.getId();
        }
        switch (parentId)
        {

            case R.id.grid_view_projects:
                setCurrentProject(projectAdapter.getItem(position));
                break;

            case R.id.grid_view_plans:
                item = wallListAdapter.getItem(position);
                // Position 0 is the null tile that refreshWallList inserts.
                if (item == null)
                {
                    // only create new wall
                    newWall();
                }
                else
                {
                    // edit wall
                    Intent viewDwgIntent = new Intent(getActivity(), WallViewActivity.class);
                    // Copies the fragment's arguments, an empty bundle when created through
                    // newInstance, then adds the wall and project identifiers; KEY_WALL_CREATED
                    // false marks an existing wall being opened.
                    viewDwgIntent.putExtras(getArguments());
                    viewDwgIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", item.getIdentifier());
                    viewDwgIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
                    viewDwgIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_CREATED", false);
                    startActivity(viewDwgIntent);
                }
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the delete dialog's callback matches this request code and result, and it triggers
        // the same rebuild as onResume.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK)
        {
            List<WallModel> wallList = refreshWallList(linearLayoutNoWall, relativeLayoutWithWall);
            if (gridViewPlans != null)
            {
                wallListAdapter = new WallListAdapter(getActivity(), wallList);
                wallListAdapter.setOnClickListener(this);
                gridViewPlans.setAdapter(wallListAdapter);
            }
        }
    }

    /**
     * Builds the list from currentProject, loading the project's walls through the project manager
     * when it has none yet, dropping null entries and sorting with WallModel.getComparator(3). It
     * also makes the empty-state or the list layout visible and returns the list that becomes the
     * adapter's data.
     */
    public List<WallModel> refreshWallList(LinearLayout linearLayoutNoWall, RelativeLayout relativeLayoutWithWall)
    {
        wallList = new ArrayList<WallModel>();
        if (currentProject != null)
        {
            if (!currentProject.hasWalls())
            {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20.0F);
            }

            for (int i = 0; i < currentProject.getWalls().size(); i++)
            {
                if (currentProject.getWalls().get(i) != null)
                {
                    wallList.add((currentProject.getWalls()).get(i));
                }
            }
            // Sorting runs before the null tile is inserted, so the comparator never sees that
            // null.
            Collections.sort(wallList, WallModel.getComparator(3));
            // leading null entry is the "create new wall" tile
            wallList.add(0, null);
        }

        // Size 1 means a project with no walls, where only the create tile remains, so the
        // empty-state layout and the works-with text are shown. Example: 3 walls give size 4 and
        // the grid layout; with no current project the list stays at size 0 and the grid layout is
        // shown with no tiles.
        if (wallList.size() == 1)
        {
            linearLayoutNoWall.setVisibility(View.VISIBLE);
            relativeLayoutWithWall.setVisibility(View.GONE);
            txt_works_with_glm.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayoutNoWall.setVisibility(View.GONE);
            relativeLayoutWithWall.setVisibility(View.VISIBLE);
            txt_works_with_glm.setVisibility(View.GONE);
        }
        return wallList;
    }
}
