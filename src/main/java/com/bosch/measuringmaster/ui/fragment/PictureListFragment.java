/*
 * Lists the current project's non-thermal pictures in a grid whose first cell is a null
 * placeholder for creating a new picture, and routes taps to creating, opening, previewing or
 * deleting a picture. onResume and onActivityResult both rebuild the adapter from refreshPlanList,
 * which also switches between the empty-state and grid layouts and notifies the host activity.
 * Deletion runs through the nested dialog, which reads the picture from the static currentPlan set
 * on tap, removes and saves it through the project manager, then calls this fragment's
 * onActivityResult to refresh. Two flags record whether the delete or preview dialog is open, so
 * that state survives recreation.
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
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.adapter.PictureListAdapter;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a Picture list of current project
 */
public class PictureListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PlanPreviewFragmentDialog.OnFragmentCloseListener {

	/**
	 * Interface to update the measurement list.
	 */
	public interface OnPictureListUpdateListener {
		/**
		 * Called at the end of every refreshPlanList run, after the layouts have been switched.
		 */
		void onExportPictures();
	}
	private static final int EMPTY_PLAN_LIST = 1;
	/**
	 * Request code given to the delete dialog as its target request code; onActivityResult
	 * refreshes only when it gets this code back.
	 */
	private static final int REFRESH_FRAGMENT = 1;
	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
	private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";
	/**
	 * Last preview icon tapped; its tag supplies the plan when the preview flag is restored.
	 */
	public View planView;
	private ArrayList<PictureModel> planList;
	private ArrayList<PictureModel> thermalList;
	OnPictureListUpdateListener measurementListUpdateListener;
	private ProjectListAdapter projectAdapter;
	private PictureListAdapter planAdapter;
	ProjectModel currentProject;
	private LinearLayout linearLayoutNoPlans;
	private RelativeLayout relativeLayoutNoPlans;
	private RelativeLayout relativeLayoutWithPlans;
	private ImageView imageCreateIcon;
	private GridView gridViewPlans;
	private MyDialogFragment deleteDialog;
	TextView label_plan_name;
	/**
	 * Static so the nested delete dialog can read the picture to delete; set on each delete tap
	 * and checked by the dialog when it is created.
	 */
	public static PictureModel currentPlan;
	ExportSettings exportSettings;
	Boolean isShowingDialog = false, isShowingPreviewDialog = false;
	private TextView txt_works_with_glm;

	/**
	 * The title and message parameters are not read, and the instance built is a PlanListFragment.
	 */
	public static PlanListFragment newInstance(String title, String message) {
		PlanListFragment f = new PlanListFragment();
		// An empty arguments bundle, since opening a plan copies the arguments into the intent.
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host activity must implement OnPictureListUpdateListener, or this cast throws
		// ClassCastException; refreshPlanList calls it on every refresh.
		measurementListUpdateListener = (OnPictureListUpdateListener) getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.fragment_picture_list, container, false);
		// set up the picture list only if storage permission is granted.
		boolean permission_status = DeviceUtils.checkStoragePermission(getActivity());// return true or false
		// Without storage permission the layout is returned unwired and every view field stays
		// null, which is why onResume checks linearLayoutNoPlans before refreshing.
		if (permission_status) {
		currentProject = getCurrentProject();
			setHasOptionsMenu(true);
			linearLayoutNoPlans = (LinearLayout) v.findViewById(R.id.linearLayoutNoPlans);
			linearLayoutNoPlans.setOnClickListener(this);
			relativeLayoutWithPlans = (RelativeLayout) v.findViewById(R.id.relativeLayoutwithPlans);
			relativeLayoutWithPlans.setOnClickListener(this);
			gridViewPlans = (GridView) v.findViewById(R.id.grid_view_plans);
			gridViewPlans.setOnItemClickListener(this);
			imageCreateIcon = (ImageView) v.findViewById(R.id.imageCreateIcon);
			imageCreateIcon.setOnClickListener(this);
			linearLayoutNoPlans = (LinearLayout) v.findViewById(R.id.linearLayoutNoPlans);
			linearLayoutNoPlans.setOnClickListener(this);
			relativeLayoutNoPlans = (RelativeLayout) v.findViewById(R.id.relativeLayoutNoPlans);
			relativeLayoutNoPlans.setOnClickListener(this);
			label_plan_name = (TextView) v.findViewById(R.id.label_plan_name);
			txt_works_with_glm = (TextView) v.findViewById(R.id.txt_works_with_glm);
		
			// On recreation the dialog flags come back from onSaveInstanceState; the delete dialog
			// itself is re-shown by the fragment manager, so only the soft keyboard is hidden
			// here.
			if (savedInstanceState != null) {
				isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
				isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);
				if (isShowingDialog) {
					getActivity().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				if (isShowingPreviewDialog) {
					// The preview is reopened only if planView is still set on this instance; its
					// tag supplies the plan.
					if (planView != null) {
						PlanModel plan = (PlanModel) planView.getTag();
						onShowPlanPreview(plan);
					}
				}
			}

		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// Each flag is stored only when true, so a closed dialog leaves no key and
		// Bundle.getBoolean reads it back as false.
		if (isShowingDialog) {
			
			outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
		}
		if (isShowingPreviewDialog) {
			outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
		}
	}

	
	@Override
	public void onClick(View view) {
		// The three create targets share one branch; the delete and preview icons carry their
		// model in the view tag.
		switch (view.getId()) {

			case R.id.imageCreateIcon:
			case R.id.linearLayoutNoPlans:
			case R.id.relativeLayoutNoPlans:
				newPicture();
				break;

			case R.id.icon_delete_plan:
				// The flag and the static currentPlan are set before the dialog is shown, because
				// the dialog reads currentPlan rather than the picture passed to setPlanData.
				isShowingDialog = true;
				currentPlan = (PictureModel) view.getTag();
				onDeletePlan((PictureModel)view.getTag());
				break;

			case R.id.icon_show_plan_preview:
				isShowingPreviewDialog = true;
				planView = view;
				PlanModel plan = (PlanModel) view.getTag();
				onShowPlanPreview(plan);
				break;
			default:
		}
	}

	/**
	 * Targets this fragment with REFRESH_FRAGMENT so the dialog can report a delete back through
	 * onActivityResult.
	 */
	private void onDeletePlan(PictureModel picture) {
		deleteDialog = new MyDialogFragment();
		deleteDialog.setPlanData(picture);
		deleteDialog.setTargetFragment(this, REFRESH_FRAGMENT);
		deleteDialog.show(getFragmentManager(), "MyDialog");
	}

	@Override
	public void closeFragment() {
		isShowingPreviewDialog = false;
	}

	private void onShowPlanPreview(PlanModel plan) {
		PlanPreviewFragmentDialog menuFragment = PlanPreviewFragmentDialog.newInstance(getActivity());
		menuFragment.setOnFragmentCloseListener(this);
		String fragmentTag = PlanPreviewFragmentDialog.class.getName();
		menuFragment.setPlan(plan);
		menuFragment.show(getFragmentManager(), fragmentTag);
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh the picture list only if storage permission is granted.
		boolean permission_status = DeviceUtils.checkStoragePermission(getActivity());// return true or false
		// Both conditions are needed, since without permission onCreateView leaves the views null;
		// a fresh adapter is built on every resume, so changes to the project made while paused
		// are picked up.
		if (permission_status && linearLayoutNoPlans != null) {
		
			List<PictureModel> temp = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);
			if (gridViewPlans != null) {
				planAdapter = new PictureListAdapter(getActivity(), temp);
				planAdapter.setOnClickListener(this);
				gridViewPlans.setAdapter(planAdapter);
			}

			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		}
	}

	/**
	 * Marks the project as selected in the project adapter and makes it the source for the next
	 * list refresh.
	 */
	private void setCurrentProject(ProjectModel project) {
		projectAdapter.setSelectedItem(project);
		currentProject = project;

	}

	@Override
	public void onPause() {
		boolean permission_status = DeviceUtils.checkStoragePermission(getActivity());// return true or false
		// The title is saved only while storage permission is granted, matching the other
		// lifecycle methods.
		if (permission_status) {
			saveTextTitle();
		}
		super.onPause();
	}

	private void saveTextTitle() {
		// Only on non-tablet devices is the export title set to the localized pictures string and
		// persisted with store().
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();

			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(R.string.pictures));
				exportSettings.store();
			}
		}
	}

	private ExportSettings getExportSettings() {
		// Loaded lazily once and cached; returns null if the fragment is detached and nothing has
		// been cached yet.
		if (exportSettings == null && getActivity() != null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
		}
		return exportSettings;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null parent maps to id 0, which matches neither grid, so the click does nothing.
		int viewId = parent != null ? parent.getId() : 0;
		if (viewId == R.id.grid_view_projects) {
			setCurrentProject(projectAdapter.getItem(position));

		} else if (viewId == R.id.grid_view_plans) {
			PictureModel plan = planAdapter.getItem(position);
			// The null entry at position 0 is the create tile added by refreshPlanList.
			if (plan == null) {
				newPicture();
			} else {
				Intent intent = new Intent(getActivity(), PictureActivity.class);
				// The fragment's arguments go in first, so the three explicit extras below
				// override any matching keys.
				intent.putExtras(getArguments());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The delete dialog calls this directly with RESULT_OK; any other request code or result
		// leaves the list untouched.
		if (requestCode == REFRESH_FRAGMENT) {
			// If the Activity is cancelled don't do anything
			if (resultCode == Activity.RESULT_OK) {
				// If the Activity is successfully this call will refresh the measurement list content
				List<PictureModel> temp = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);

				if (gridViewPlans != null) {
					planAdapter = new PictureListAdapter(getActivity(), temp);
					planAdapter.setOnClickListener(this);
					gridViewPlans.setAdapter(planAdapter);
				}
			}
		}
	}

	/**
	 * Deletes the given picture from the project found by the selected project id, passing false
	 * where the delete dialog passes true, then saves that project; a null picture does nothing.
	 */
	private void onDeletePPictureListEmpty(PictureModel emptyPlan) {
		if (emptyPlan != null) {

			IProjectManager manager = MeasuringMasterApp.getProjectManager(getActivity());
			ProjectModel actualProject =
					MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(
							MeasuringMasterApp.getSelectedprojID());
			manager.deletePictureModel(actualProject, emptyPlan, false);

			manager.saveProject(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(
					MeasuringMasterApp.getSelectedprojID()));
		}
	}

	public List<PictureModel> refreshPlanList(LinearLayout linearLayoutNoPlans,
			RelativeLayout relativeLayoutWithPlans) {
		// A new list is built on each call, so a new adapter never shares its list with an earlier
		// refresh.
		planList = new ArrayList<PictureModel>();

		if (currentProject != null) {
			// Pictures are loaded into the project only when it has no picture list yet.
			if (!currentProject.hasPictureList()) {
				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20);
			}
			// Thermal pictures are dropped: a project with three pictures, one of them thermal,
			// yields two entries, which are sorted, and the null tile then makes three.
			for (int i = 0; i < currentProject.getPictures().size(); i++) {
				if (!currentProject.getPictures().get(i).isThermalPicture()) {
					planList.add(currentProject.getPictures().get(i));
				}
			}
			Collections.sort(planList, PictureModel.getComparator(3));
			// leading null entry stands for the "create new picture" tile
			planList.add(0, null);
		}
		// Size 1 means only the create tile, so the empty-state layout is shown; with no current
		// project the list stays empty (size 0) and falls into the grid branch.
		if (planList.size() == 1) {
			linearLayoutNoPlans.setVisibility(View.VISIBLE);
			relativeLayoutWithPlans.setVisibility(View.GONE);
			txt_works_with_glm.setVisibility(View.VISIBLE);
		} else {
			linearLayoutNoPlans.setVisibility(View.GONE);
			relativeLayoutWithPlans.setVisibility(View.VISIBLE);
			txt_works_with_glm.setVisibility(View.GONE);
		}

		measurementListUpdateListener.onExportPictures();
		return planList;
	}

	public static class MyDialogFragment extends DialogFragment {
		/**
		 * Set by onDeletePlan; the dialog's message and delete use the static currentPlan instead.
		 */
		PictureModel planData;

		public MyDialogFragment() {

		}

		public void setPlanData(PictureModel planData) {
			this.planData = planData;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Brought back after the process was killed, the static currentPlan is gone, so the
			// dialog closes instead of asking about a picture it does not know.
			if (currentPlan == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The message is the localized delete prompt, a space, the name of the static
			// currentPlan and a question mark.
			builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " "
					+ currentPlan.getName() + "?");
			builder.setTitle(R.string.delete_picture);

			builder.setCancelable(true);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IProjectManager manager;
					manager = MeasuringMasterApp.getProjectManager(getActivity());
					ProjectModel actualProject =
							MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
									.getProjectById(MeasuringMasterApp.getSelectedprojID());
					// Deletes currentPlan from the project resolved by the selected project id,
					// then saves the project looked up the same way.
					manager.deletePictureModel(actualProject, currentPlan, true);

					manager.saveProject(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
							.getProjectById(MeasuringMasterApp.getSelectedprojID()));
					// setting picture delete result to parent activity
					getActivity().setResult(130);
					// The extra carries the same 130 code passed to setResult just above.
					Intent intent =
							new Intent().putExtra("delete",
									130);
					// sending result to the target fragment
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				}

			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel closes the dialog without touching the project or the list.
					dialog.cancel();
				}
			});
			return builder.create();
		}
	}
}
