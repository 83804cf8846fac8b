/*
 * Shows the current project's thermo measurements in a grid, opens a tapped one in ThermoActivity,
 * starts a new one from the create tile or the empty-state views, and deletes one after a
 * confirmation dialog. onResume and the dialog's delete button both rebuild the grid through
 * refreshPlanList, which reloads the project's thermos, sorts them, puts a null "create" tile
 * first and switches between the empty and populated layouts. The static currentThermo carries the
 * tapped item from onClick into MyDialogFragment. Most view work is skipped when DeviceUtils
 * reports no storage permission.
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
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.ui.adapter.ThermoListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermoListFragment extends BaseListFragment implements  View.OnClickListener, AdapterView.OnItemClickListener, PlanPreviewFragmentDialog.OnFragmentCloseListener{

	/**
	 * List size that counts as empty: a loaded project with no thermos still holds the prepended
	 * null tile, so its size is one.
	 */
	private static final int EMPTY_PLAN_LIST = 1;
	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
	public static View planView;
	private GridView gridViewThermos;
	private LinearLayout linearLayoutNoThermos;
	private RelativeLayout relativeLayoutNoThermos;
	private RelativeLayout relativeLayoutWithThermos;
	private ImageView imageCreateIcon;
	private ThermoListAdapter thermoAdapter;
	private ProjectListAdapter projectAdapter;
	private ArrayList<ThermoModel> thermoList;
	private MyDialogFragment deleteDialog;
	TextView label_thermo_name, txt_works_with_gis;
	/**
	 * Request code given to the delete dialog as its target request code and matched again in
	 * onActivityResult.
	 */
	private static final int REFRESH_FRAGMENT = 1;

	ProjectModel currentProject;
	/**
	 * Static so the nested dialog can read it without a reference to this fragment; onClick sets
	 * it before the dialog is shown.
	 */
	public static ThermoModel currentThermo;
	ExportSettings exportSettings;
	OnThermoListUpdateListener thermoListUpdateListener;
	/**
	 * Set when the delete icon is clicked, saved in onSaveInstanceState and read back in
	 * onCreateView to keep the soft keyboard hidden.
	 */
	Boolean isShowingDialog = false;
	/**
	 * The host activity must implement this: onCreate casts the activity to it, and
	 * refreshPlanList calls onExportThermo on every refresh.
	 */
	public interface OnThermoListUpdateListener {
		public void onExportThermo();
	}

	/**
	 * @return A new instance of fragment PlanListFragment.
	 */
	public static PlanListFragment newInstance(String param1, String param2) {
		PlanListFragment fragment = new PlanListFragment();
		// An empty arguments bundle, since opening a plan copies the arguments into the intent.
		fragment.setArguments(new Bundle());
		return fragment;
	}
	public ThermoListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment is already attached here, so getActivity is set; a host that does not
		// implement the listener fails this cast.
		thermoListUpdateListener = (OnThermoListUpdateListener) getActivity();
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment


		View view = inflater.inflate(R.layout.fragment_thermo_list,
				container, false);
		// Without storage permission no views are looked up and the fields stay null; onResume
		// checks linearLayoutNoThermos for null before refreshing.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			// Read once per view creation; refreshPlanList and onItemClick both use this project.
			currentProject = getCurrentProject();
			linearLayoutNoThermos = (LinearLayout)view.findViewById(R.id.linearLayoutNoThermos);
			linearLayoutNoThermos.setOnClickListener(this);
			relativeLayoutWithThermos = (RelativeLayout)view.findViewById(R.id.relativeLayoutwithThermos);
			relativeLayoutWithThermos.setOnClickListener(this);
			setHasOptionsMenu(true);
			//GridView
			gridViewThermos = (GridView) view
					.findViewById(R.id.grid_view_thermos);
			// Taps on a tile go to onItemClick, while taps on a tile's delete icon reach onClick
			// through the adapter listener set in onResume.
			gridViewThermos.setOnItemClickListener(this);
			imageCreateIcon = (ImageView)view.findViewById(R.id.imageCreateIcon);
			imageCreateIcon.setOnClickListener(this);
			linearLayoutNoThermos = (LinearLayout)view.findViewById(R.id.linearLayoutNoThermos);
			linearLayoutNoThermos.setOnClickListener(this);
			relativeLayoutNoThermos = (RelativeLayout)view.findViewById(R.id.relativeLayoutNoThermos);
			relativeLayoutNoThermos.setOnClickListener(this);
			label_thermo_name = (TextView)view.findViewById(R.id.label_plan_name);
			//if no plan in that particular project
			txt_works_with_gis = (TextView)view.findViewById(R.id.txt_works_with_gis);
			//set the view based on condition
			if(savedInstanceState!=null)
			{
				// getBoolean returns false when the key is absent, which matches
				// onSaveInstanceState writing the key only when it is true.
				isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
				if(isShowingDialog)
				{
					getActivity().getWindow()
							.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}

		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(isShowingDialog)
		{
			outState.putBoolean(DELETE_POPUP_OPEN,isShowingDialog);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The delete icon's tag is cast to ThermoModel, so the adapter must tag each icon with its
		// measurement.
		switch (v.getId()) {
		case R.id.icon_delete_plan:
			isShowingDialog = true;
			// Stored before the dialog is created because the dialog builds its message and
			// deletes from currentThermo.
			currentThermo = (ThermoModel) v.getTag();
			onDeletePlan((ThermoModel) (v.getTag()));
			break;

			case R.id.imageCreateIcon:
			case R.id.linearLayoutNoThermos:
			case R.id.relativeLayoutNoThermos:
				newThermo();
			break;
		}

	}

	/**
	 * To create a popup window dialog for delete
	 * @param model
	 */
	private void onDeletePlan(ThermoModel model) {
			 deleteDialog = new MyDialogFragment();
			 deleteDialog.setThermoData(model);
			// The target fragment and request code let the dialog call onActivityResult on this
			// fragment directly after a delete.
			deleteDialog.setTargetFragment(ThermoListFragment.this, REFRESH_FRAGMENT);
			deleteDialog.show(getFragmentManager(), "MyDialog");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoThermos != null) {


			// Rebuilt on every resume with a new adapter, so measurements added or changed in
			// ThermoActivity appear on return.
			List<ThermoModel> plans = refreshPlanList(
					linearLayoutNoThermos, relativeLayoutWithThermos);

			if (gridViewThermos != null) {
				thermoAdapter = new ThermoListAdapter(getActivity(),
						plans);
				thermoAdapter.setOnClickListener(this);
				gridViewThermos.setAdapter(thermoAdapter);
			}

			getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	public void onPause() {
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			// Only phones store the title; saveTextTitle returns early on tablets.
			saveTextTitle();
		}
		super.onPause();
	}

	/**
	 * Method save the title of the thermo measuring to the export settings
	 * 
	 */
	private void saveTextTitle() {
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(
						R.string.thermo_measuring));
				exportSettings.store();
			}
		}
	}

	private ExportSettings getExportSettings() {
		// Fetched from the settings manager once and cached in the field for later calls.
		if (exportSettings == null && getActivity() != null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(
					getActivity()).getExportSettings();
		}
		return exportSettings;
	}

	private void setCurrentProject(ProjectModel projectModel) {
		projectAdapter.setSelectedItem(projectModel);
		currentProject = projectModel;
	}

	// Handle item click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id argument is replaced by the parent's view id, so the branch follows which grid
		// was tapped; a null parent gives 0 and matches neither branch.
		id = parent != null ? parent.getId() : 0;
		if (id == R.id.grid_view_projects) {
			setCurrentProject(projectAdapter.getItem(position));
		} else if (id == R.id.grid_view_thermos) {
			ThermoModel thermoModel = thermoAdapter.getItem(position);
			// Position 0 holds the null create tile added by refreshPlanList.
			if (thermoModel == null) {
				// Create new thermo
				newThermo();
			} else {
				Intent intentPlanView = new Intent(getActivity(),
						ThermoActivity.class);
				// The fragment's arguments go in first, then the plan and project ids and
				// KEY_PLAN_CREATED false, marking an existing measurement rather than a new one.
				intentPlanView.putExtras(getArguments());
				intentPlanView
						.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID",
								thermoModel.getIdentifier());
				intentPlanView.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID",
						currentProject.getIdentifier());
				intentPlanView.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", false);
				startActivity(intentPlanView);

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REFRESH_FRAGMENT:
			// Only RESULT_OK triggers a rebuild; the dialog sends it after a delete, and cancel
			// sends nothing.
			if (resultCode == Activity.RESULT_OK) {
				List<ThermoModel> plans = refreshPlanList(
						linearLayoutNoThermos, relativeLayoutWithThermos);

				if (gridViewThermos != null) {
					thermoAdapter = new ThermoListAdapter(getActivity(),
							plans);
					thermoAdapter.setOnClickListener(this);
					gridViewThermos.setAdapter(thermoAdapter);
				}

			}
		
		}

	}

	public List<ThermoModel> refreshPlanList(LinearLayout linearLayoutNoThermos,
			RelativeLayout relativeLayoutWithThermos) {
		// A fresh list on each call; with no current project it stays at size 0, which is not
		// EMPTY_PLAN_LIST, so the populated layout shows an empty grid.
		thermoList = new ArrayList<ThermoModel>();
		if (currentProject != null) {
			// Loads the project's thermos before their list is copied, so the copy reflects stored
			// data.
			MeasuringMasterApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20f);
			for (int i = 0; i < currentProject.getThermoList().size(); i++) {
				thermoList.add(currentProject.getThermoList().get(i));
			}
			// Sorting happens before the null tile is inserted, so the comparator never sees null
			// and the tile stays first.
			Collections.sort(thermoList,
					ThermoModel.getComparator(3));
			// Leading null entry is the "create new" tile
			thermoList.add(0, null);
		}

		//Setting the view if no thermo available
		if(thermoList.size()==EMPTY_PLAN_LIST)
		{
			linearLayoutNoThermos.setVisibility(View.VISIBLE);
			relativeLayoutWithThermos.setVisibility(View.GONE);
			txt_works_with_gis.setVisibility(View.VISIBLE);
		}
		else
		{
			linearLayoutNoThermos.setVisibility(View.GONE);
			relativeLayoutWithThermos.setVisibility(View.VISIBLE);
			txt_works_with_gis.setVisibility(View.GONE);
		}
		// Called on every refresh, empty or not, so the host can update its export state.
		thermoListUpdateListener.onExportThermo();
		return thermoList;

	}


	public static class MyDialogFragment extends DialogFragment {

		ThermoModel thermoData;

		public MyDialogFragment() {
		}
		public void setThermoData (ThermoModel plan) {
			this.thermoData = plan;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Brought back after the process was killed, the static currentThermo is gone, so the
			// dialog closes instead of asking about a thermo measurement it does not know.
			if (currentThermo == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Reads the static currentThermo rather than thermoData, so the message shows whatever
			// onClick last stored there. A dialog brought back after the process was killed, with
			// currentThermo null, has been closed in onCreate and is not built.
			builder.setMessage(getResources().getString(
					R.string.sure_you_want_to_delete) + " " + currentThermo.getName() + "?");
			builder.setTitle(R.string.delete_thermo);
			builder.setCancelable(true);
			//Create a common alert dialog box for deleting a plan
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					IProjectManager controller = MeasuringMasterApp
							.getProjectManager(MyDialogFragment.this.getActivity());
					// Deletes from the project looked up by the app's selected project id, not
					// from this fragment's currentProject, then saves that same project.
					controller.deleteThermoModel(MeasuringMasterApp
							.getProjectManager(MeasuringMasterApp.getActivity())
							.getProjectById(MeasuringMasterApp.getSelectedprojID()),currentThermo, true);
					controller.saveProject(MeasuringMasterApp
							.getProjectManager(MeasuringMasterApp.getActivity())
							.getProjectById(MeasuringMasterApp.getSelectedprojID()));
					getActivity().setResult(130);
					Intent intent = new Intent().putExtra("delete", 130);
					// Calls the target directly with REFRESH_FRAGMENT and RESULT_OK, so the grid
					// is rebuilt without leaving the screen.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				}
			});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Cancelling makes no callback, so the grid is left as it was.
							dialog.cancel();
						}
					});

			return builder.create();
		}
	}

	/**
	 * Required by OnFragmentCloseListener; this fragment takes no action when the preview closes.
	 */
	@Override
	public void closeFragment() {
	}
}
