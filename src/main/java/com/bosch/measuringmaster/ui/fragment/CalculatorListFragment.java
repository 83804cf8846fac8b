/*
 * Shows the current project's calculators in a grid whose first cell is a create-new slot, and
 * switches to an empty-state layout when the project has none. onCreateView binds the views only
 * when storage permission is granted. onResume and onActivityResult both rebuild the list through
 * refreshCalculatorList and install a fresh CalculatorListAdapter. Tapping a calculator starts
 * CalculatorActivity with its identifier. The delete icon opens MyDialogFragment, which reads the
 * chosen calculator from the static currentCalculator, deletes it from the selected project and
 * calls back onActivityResult with REFRESH_FRAGMENT.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.adapter.CalculatorListAdapter;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalculatorListFragment extends BaseListFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AppSettings.OnSettingsChangedListener {

	// ** Fields * */
	private final static int EMPTY_PLAN_LIST = 1;
	/**
	 * Bundle key recording that the delete dialog was open; it is written only when true, so a
	 * missing key reads back as false.
	 */
	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";

	private ProjectListAdapter projectAdapter;
	private CalculatorListAdapter planAdapter;

	ExportSettings exportSettings;
	private GridView gridViewcalculator;
	private LinearLayout linearLayoutNoCalculator;
	private RelativeLayout relativeLayoutWithCalculator;
	private RelativeLayout relativeLayoutNoCalculator;

	private ImageView imageCreateIcon;
	private ArrayList<CalculatorModel> planList;

	/**
	 * Request code given to the delete dialog as its target request code; onActivityResult ignores
	 * any other code.
	 */
	private static final int REFRESH_FRAGMENT = 1;
	/**
	 * Static so the static nested MyDialogFragment can reach the calculator picked for deletion;
	 * onClick sets it before the dialog is shown.
	 */
	public static CalculatorModel currentCalculator;
	TextView label_calculator_name;

	private TextView txt_works_with_glm;

	ProjectModel currentProject;

	CalculatorModel plan;

	AppSettings appSettings;

	private MyDialogFragment deleteDialog;

	Boolean isShowingDialog = false;
	
	public static View planView;

	// ** Methods * */
	public static CalculatorListFragment newInstance() {
		// An empty arguments bundle, since opening and creating a calculator copy the arguments
		// into the intent.
		CalculatorListFragment instance = new CalculatorListFragment();
		instance.setArguments(new Bundle());
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calculator_list, container, false);

		// Without storage permission every view field stays null, so onResume checks
		// linearLayoutNoCalculator and skips the refresh.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			currentProject = getCurrentProject();
			appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
			linearLayoutNoCalculator = (LinearLayout) view.findViewById(R.id.linearLayoutNoCalculator);
			linearLayoutNoCalculator.setOnClickListener(this);

			relativeLayoutWithCalculator = (RelativeLayout) view.findViewById(R.id.relativeLayoutwithCalculator);
			relativeLayoutWithCalculator.setOnClickListener(this);

			gridViewcalculator = (GridView) view.findViewById(R.id.grid_view_calculator);
			gridViewcalculator.setOnItemClickListener(this);

			imageCreateIcon = (ImageView) view.findViewById(R.id.imageCreateIcon);
			imageCreateIcon.setOnClickListener(this);

			linearLayoutNoCalculator = (LinearLayout) view.findViewById(R.id.linearLayoutNoCalculator);
			linearLayoutNoCalculator.setOnClickListener(this);

			relativeLayoutNoCalculator = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoCalculator);
			relativeLayoutNoCalculator.setOnClickListener(this);
			label_calculator_name = (TextView) view.findViewById(R.id.label_calculator_name);
			txt_works_with_glm = (TextView) view.findViewById(R.id.txt_works_with_glm);
			
			// When the delete dialog was open before recreation, the soft keyboard is kept hidden
			// while it comes back.
			if(savedInstanceState!=null){
				isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
				if(isShowingDialog){
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				
			}

		}
		return view;

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(isShowingDialog){
			outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
		}
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.imageCreateIcon:
		case R.id.relativeLayoutNoCalculator:
		case R.id.linearLayoutNoCalculator: {
			newCalculator();
		}
			break;
			
		// The adapter's delete icon carries its CalculatorModel as the view tag, and the static
		// field is set first because the dialog reads the calculator from there.
		case R.id.icon_delete_calculator: {
			isShowingDialog = true;
			currentCalculator = (CalculatorModel) view.getTag();
			 onDeleteCalculator((CalculatorModel) view.getTag());
		}

		default:
			break;
		}

	}

	private void onDeleteCalculator(CalculatorModel calculatorModel) {
		deleteDialog = new MyDialogFragment();
		deleteDialog.setCalculatorData(calculatorModel);
		// The target fragment lets the positive button call this fragment's onActivityResult
		// directly with REFRESH_FRAGMENT.
		deleteDialog.setTargetFragment(this, REFRESH_FRAGMENT);
		deleteDialog.show(getFragmentManager(), "MyDialog");

	}

	public static class MyDialogFragment extends DialogFragment {

		CalculatorModel calculatorData;

		public void setCalculatorData(CalculatorModel calculatorData) {
			this.calculatorData = calculatorData;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Brought back after the process was killed, the static currentCalculator is gone, so
			// the dialog closes instead of asking about a calculator it does not know.
			if (currentCalculator == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The message uses the static currentCalculator; onCreate has closed a dialog brought
			// back without it after process death.
			builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " "
					+ currentCalculator.getName() + "?");
			builder.setTitle(R.string.delete_calculator_dialog);

			builder.setCancelable(true);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The calculator is removed from the project looked up by the app's selected
					// project ID, not from this fragment's currentProject.
					MeasuringMasterApp.getProjectManager(getActivity()).deleteCalculator(
							MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
									.getProjectById(MeasuringMasterApp.getSelectedprojID()), currentCalculator);
					getActivity().setResult(130);
					Intent returnIntent = new Intent().putExtra("delete", 130);
					// RESULT_OK with the REFRESH_FRAGMENT request code makes the target rebuild
					// its grid without the deleted entry.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);

				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// Create the AlertDialog
			return builder.create();
		}
	}





	@Override
	public void onPause() {
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			saveTextTitle();
		}

		super.onPause();
	}

	private void saveTextTitle() {

		// Only on phones, each pause resets the export title to the area-calculator string and
		// stores it.
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings mExportSettings = getExportSettings();
			if (mExportSettings != null) {
				final Resources resources = getResources();
				final String areaCalculator = resources.getString(R.string.area_calculator);

				mExportSettings.setTitleName(areaCalculator);
				mExportSettings.store();
			}
		}
	}

	/**
	 * Retrieves the export settings.
	 * 
	 * @return The export settings or <code>null</code> if not available.
	 */
	private ExportSettings getExportSettings() {
		// Cached on first success; while the fragment is detached it stays null, so a later call
		// tries again.
		if (exportSettings == null) {
			// Try to retrieve export settings
			if (getActivity() != null) {
				exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
			}
		}
		return exportSettings;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoCalculator != null) {
			List<CalculatorModel> calculators = refreshCalculatorList(linearLayoutNoCalculator, relativeLayoutWithCalculator);
			if (gridViewcalculator != null) {
				// A new adapter is built on every resume so calculators added or changed in
				// CalculatorActivity appear.
				planAdapter = new CalculatorListAdapter(getActivity(), calculators, appSettings);
				planAdapter.setOnClickListener(this);
				gridViewcalculator.setAdapter(planAdapter);
			}
		}
	}
	private void setCurrentProject(ProjectModel project) {
		projectAdapter.setSelectedItem(project);
		currentProject = project;
	}
	@Override
	public void onItemClick(AdapterView<?> container, View view, int position, long id) {
		// A null container maps to id 0, which matches no case, so the click is ignored.
		int containerId = (container != null) ? container.getId() : 0;
		switch (containerId) {

		case R.id.grid_view_projects: {

			setCurrentProject(projectAdapter.getItem(position));

		}
			break;
		case R.id.grid_view_calculator: {

			CalculatorModel plan = planAdapter.getItem(position);

			// Position 0 holds the null create-new placeholder, so tapping it creates a calculator
			// instead of opening one.
			if (plan == null) {
				newCalculator();
			} else {
				Intent Calculatorintent = new Intent(getActivity(), CalculatorActivity.class);
				// The fragment's arguments, an empty bundle from newInstance, are copied first,
				// then the calculator ID and a created flag of false are added to open an existing
				// calculator.
				Calculatorintent.putExtras(getArguments());
				Calculatorintent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID", plan.getIdentifier());
				Calculatorintent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_CREATED", false);
				startActivity(Calculatorintent);
			}
		}
			break;
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == REFRESH_FRAGMENT) {

			if (result == Activity.RESULT_OK) {

				List<CalculatorModel> calculators = refreshCalculatorList(linearLayoutNoCalculator, relativeLayoutWithCalculator);
				if (gridViewcalculator != null) {
					planAdapter = new CalculatorListAdapter(getActivity(), calculators, appSettings);
					planAdapter.setOnClickListener(this);
					gridViewcalculator.setAdapter(planAdapter);

				}

			}

		}

	}

	public List<CalculatorModel> refreshCalculatorList(LinearLayout linearLayoutNoCalculator,
			RelativeLayout relativeLayoutWithCalculator) {

		// The list is rebuilt on every call and kept in planList, which the adapter receives.
		planList = new ArrayList<CalculatorModel>();
		if (currentProject != null) {
			// try to Load CalculatorData for currentProject.

			if (!currentProject.hasCalculators()) {
				// Calculators are loaded only when the project has none in memory yet, so later
				// refreshes reuse the loaded list.
				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectCalculators(currentProject, 20.0F);
			}
			for (int i = 0; i < currentProject.getCalculator().size(); i++) {

				// Null entries are skipped so the leading placeholder is the only null in the
				// list.
				if (currentProject.getCalculator().get(i) != null) {
					planList.add(currentProject.getCalculator().get(i));
				}

			}

			// Sorting happens before the placeholder is inserted, so the comparator never sees
			// null.
			Collections.sort(planList, CalculatorModel.getComparator(3));
			planList.add(0, null);
			// Add NULL as first entry for 'Create-New' entry
		}

		// A size of 1 means only the placeholder. For example, two calculators give [null, a, b]
		// of size 3 and show the grid. With no current project the list stays at size 0, so the
		// grid layout is shown with no cells.
		if (planList.size() == EMPTY_PLAN_LIST) {
			// No calculators added, show only create calculator screen
			linearLayoutNoCalculator.setVisibility(View.VISIBLE);
			relativeLayoutWithCalculator.setVisibility(View.GONE);
			txt_works_with_glm.setVisibility(View.VISIBLE);
		} else {
			linearLayoutNoCalculator.setVisibility(View.GONE);
			relativeLayoutWithCalculator.setVisibility(View.VISIBLE);
			txt_works_with_glm.setVisibility(View.GONE);

		}

		return planList;

	}

	/**
	 * Settings changes trigger nothing here; adapters pick up appSettings only when they are
	 * rebuilt.
	 */
	@Override
	public void onSettingsChanged(AppSettings appSettings) {
		

	}
}
