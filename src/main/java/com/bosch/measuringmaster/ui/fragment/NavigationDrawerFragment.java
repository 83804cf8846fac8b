/*
 * Drives a side navigation drawer for one open project. It inflates the drawer layout, shows or
 * hides entries according to the features the project has enabled, and swaps the matching list or
 * detail fragment into the frameLayoutCustomerDetails container when an entry is tapped.
 * refreshDrawerList must run before any listener or highlight code, because it binds every entry,
 * header and divider view into fields; onCreateView calls it before attaching clickListener. The
 * host activity must implement NavigationDrawerCallbacks and must call setUp once the view exists,
 * since setUp supplies the DrawerLayout that every selection closes. A selection is shown by
 * painting all entries with the base color in disableOtherTextColor and then painting the chosen
 * label, row and header with highlight colors, and each content fragment receives the current
 * project's fields through a Bundle built by populateProjectDetailsForPlan.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.KeyboardUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	NavigationDrawerCallbacks navigationDrawerCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Set only by setUp and null until then, so isDrawerOpen returns false before setUp, and the
	 * close-on-select code and the nav_close handler depend on setUp having run first.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The drawer's own view inside the activity layout, looked up by setUp from the fragment id;
	 * isDrawerOpen asks about this specific view rather than about the START edge.
	 */
	private View mFragmentContainerView;

	/**
	 * Written into the instance state bundle under STATE_SELECTED_POSITION by onSaveInstanceState.
	 */
	private int mCurrentSelectedPosition = 0;

	/**
	 * Header strips beside each entry: the selected entry's header gets menu_item_selected and all
	 * others the base color. The floor-plan and measurement section labels are also kept here
	 * because their visibility follows the project's feature flags.
	 */
	TextView txt_customer_data_head, projectTitle, txt_plans_head,
			txt_sketch_head, txt_walls_head, txt_area_head, txt_notes_head,
			txt_todo_head, txt_thermo_measuring_head, txt_thermal_image_head,
			txt_pictures_head, textview_measurement_selection,
			txt_floorplan, txt_measurement_list_head;
	/**
	 * Entry labels; the selected one gets bg_nav_menu_highlighted. txt_customer_data, txt_notes
	 * and txt_todo are click targets themselves, the others sit inside a row layout, and
	 * txt_thermo is the label over the thermal section.
	 */
	TextView txt_thermo, txt_plans, txt_sketch, txt_walls, txt_area,
			txt_customer_data, txt_notes, txt_todo, txt_thermal_image,
			txt_thermo_measuring, txt_pictures, txt_measurement_list;

	/**
	 * Row containers that receive the taps for most entries. Each is highlighted together with its
	 * label, so a selected row shows one uniform background.
	 */
	LinearLayout lyt_plans, lyt_sketch, lyt_walls, lyt_area_calculator,
			lyt_thermo_measuring, lyt_thermal_image, lyt_pictures,
			lyt_measurement_list;

	/**
	 * Bottom dividers hidden together with their entry when the project disables that feature, so
	 * no separator is left under a removed row.
	 */
	private View textview_measurement_divider, txt_thermo_measuring_divider,
			txt_sketch_divider, txt_walls_divider, txt_pictures_divider,
			txt_plans_divider, txt_area_divider, txt_thermal_image_divider,
			txt_measurement_list_divider_bottom;
	private View floorplan_divider_top, floorplan_divider_bottom;

	/**
	 * Loaded again on every refreshDrawerList through setCustomFont. The regular face goes to
	 * section labels and the project title, the medium face to entry labels.
	 */
	Typeface mFont_boschsans_regular;
	private Typeface mFont_boschsans_medium;

	/**
	 * Filled lazily by getExportSettings; stays null until first requested while the fragment is
	 * attached.
	 */
	ExportSettings exportSettings;

	/**
	 * Project shown in the drawer. It is reloaded from the selected project id on every
	 * refreshDrawerList and read by each selection to fill fragment arguments; it is null when no
	 * project matches the id.
	 */
	private ProjectModel currentProject;

	/**
	 * Root of the inflated drawer layout. Every findViewById in this class searches it, so it must
	 * be set before refreshDrawerList or setCustomFont runs.
	 */
	View customerSelectedView;

	private Button btnLeaveProject;

	private TextView nav_close;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them, for
	 * example after a configuration change.
	 */
	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast runs before super.onCreate and throws ClassCastException when the host activity
		// does not implement NavigationDrawerCallbacks, so a wrong host fails at creation rather
		// than at the first tap.
		navigationDrawerCallbacks = (NavigationDrawerCallbacks) getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		customerSelectedView = inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		// projectTitle must be found before refreshDrawerList, which writes the project name into
		// it.
		projectTitle = (TextView) customerSelectedView
				.findViewById(R.id.textProjectName);

		// Binds every entry, header and divider field. The setOnClickListener calls below would
		// dereference null fields if they ran before this.
		refreshDrawerList();

		// One shared listener dispatches on view id. For entries that have a row, the row layout
		// is registered rather than its label, while customer data, notes and to-do register their
		// labels directly.
		txt_customer_data.setOnClickListener(clickListener);
		lyt_plans.setOnClickListener(clickListener);
		lyt_sketch.setOnClickListener(clickListener);
		lyt_walls.setOnClickListener(clickListener);
		lyt_pictures.setOnClickListener(clickListener);
		lyt_thermo_measuring.setOnClickListener(clickListener);
		lyt_area_calculator.setOnClickListener(clickListener);
		txt_notes.setOnClickListener(clickListener);
		txt_todo.setOnClickListener(clickListener);
		lyt_measurement_list.setOnClickListener(clickListener);
		lyt_thermal_image.setOnClickListener(clickListener);
		btnLeaveProject = (Button) customerSelectedView.findViewById(R.id.btn_leave_project);
		btnLeaveProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving a project clears the export title on phones, stores an empty selected
				// project id and closes the hosting activity, in that order.
				saveTextTitle();
				MeasuringMasterApp.saveSelectedProjID("");
				getActivity().finish();
			}

		});
		nav_close=(TextView)customerSelectedView.findViewById(R.id.nav_close);
		nav_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the DrawerLayout passed to setUp, so setUp must have run before this button
				// is tapped.
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});
		// Only on first creation. After recreation the fragment manager restores the fragment
		// already in the container, and adding another would stack a second details fragment on
		// top of it.
		if (savedInstanceState == null) {
			ProjectDetailsFragment frightFragment = new ProjectDetailsFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// add rather than replace because the container is empty on first creation; later
			// selections use replace.
			transaction.add(R.id.frameLayoutCustomerDetails, frightFragment);
			transaction.commit();
		}

		return customerSelectedView;
	}

	/**
	 * Clears the stored export title name on non-tablet devices only; on tablets the setting is
	 * left as it is. Nothing happens when getExportSettings returns null, which happens when the
	 * fragment is detached and nothing was cached.
	 */
	private void saveTextTitle() {
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName("");
				exportSettings.store();
			}
		}
	}

	/**
	 * Fetches the export settings from the application's settings manager once and keeps them in
	 * the field. When the fragment is not attached and nothing is cached it returns null, so
	 * callers check the result.
	 */
	private ExportSettings getExportSettings() {
		if (exportSettings == null && getActivity() != null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
		}

		return exportSettings;
	}

	/**
	 * Rebuilds the drawer from the current project. It reloads the project, rebinds all views,
	 * marks customer data as selected, reapplies fonts, and then sets visibility in two passes.
	 * The first pass shows every feature entry and the second hides the ones the project disables,
	 * so a repeated call after flags change both hides newly disabled entries and restores enabled
	 * ones. With a null project everything stays visible.
	 */
	public void refreshDrawerList() {

		// The assignment repeats what getCurrentProject already stores in the field. The title is
		// updated only when a project was found, so a missing project keeps the previous text.
		this.currentProject = getCurrentProject();
		if (currentProject != null)
			projectTitle.setText(currentProject.getName());

		/*
		 * Headers
		 */
		txt_customer_data = (TextView) customerSelectedView
				.findViewById(R.id.txt_customer_data);
		txt_plans = (TextView) customerSelectedView.findViewById(R.id.txt_plans);
		txt_sketch = (TextView) customerSelectedView.findViewById(R.id.txt_sketch);
		txt_walls = (TextView) customerSelectedView.findViewById(R.id.txt_walls);
		txt_area = (TextView) customerSelectedView
				.findViewById(R.id.txt_area_calculator);
		txt_notes = (TextView) customerSelectedView.findViewById(R.id.txt_notes);
		txt_todo = (TextView) customerSelectedView.findViewById(R.id.txt_todo);
		txt_thermo_measuring = (TextView) customerSelectedView
				.findViewById(R.id.txt_thermo_measuring);
		txt_thermal_image = (TextView) customerSelectedView
				.findViewById(R.id.txt_thermal_image);
		txt_pictures = (TextView) customerSelectedView.findViewById(R.id.txt_pictures);

		/*
		 * Layouts
		 */
		lyt_plans = (LinearLayout) customerSelectedView.findViewById(R.id.lyt_plans);
		lyt_sketch = (LinearLayout) customerSelectedView.findViewById(R.id.lyt_sketch);
		lyt_walls = (LinearLayout) customerSelectedView.findViewById(R.id.lyt_walls);
		lyt_area_calculator = (LinearLayout) customerSelectedView
				.findViewById(R.id.lyt_area_calculator);
		lyt_thermo_measuring = (LinearLayout) customerSelectedView
				.findViewById(R.id.lyt_thermo_measuring);
		lyt_thermal_image = (LinearLayout) customerSelectedView
				.findViewById(R.id.lyt_thermal_image);
		lyt_pictures = (LinearLayout) customerSelectedView.findViewById(R.id.lyt_pictures);
		lyt_measurement_list = (LinearLayout) customerSelectedView
				.findViewById(R.id.lyt_measurement_list);

		/*
		 * Header highlighted head
		 */
		txt_customer_data_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_customer_data_head);
		txt_plans_head = (TextView) customerSelectedView.findViewById(R.id.txt_plans_head);
		txt_sketch_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_sketch_head);
		txt_walls_head = (TextView) customerSelectedView.findViewById(R.id.txt_walls_head);
		txt_area_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_area_calculator_head);
		txt_notes_head = (TextView) customerSelectedView.findViewById(R.id.txt_notes_head);
		txt_todo_head = (TextView) customerSelectedView.findViewById(R.id.txt_todo_head);
		txt_thermo_measuring_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_thermo_measuring_head);
		txt_thermal_image_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_thermal_image_head);
		txt_pictures_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_pictures_head);
		textview_measurement_selection = (TextView) customerSelectedView
				.findViewById(R.id.textview_measurement_selection);
		/*
		 * Divider Bottom
		 */
		txt_walls_divider = customerSelectedView
				.findViewById(R.id.txt_walls_divider_bottom);
		txt_sketch_divider = customerSelectedView
				.findViewById(R.id.txt_sketch_divider_bottom);
		txt_plans_divider = customerSelectedView
				.findViewById(R.id.txt_plans_divider_bottom);
		txt_area_divider = customerSelectedView
				.findViewById(R.id.txt_area_calculator_divider_bottom);
		txt_thermo_measuring_divider = customerSelectedView
				.findViewById(R.id.txt_thermo_measuring_divider_bottom);
		txt_pictures_divider = customerSelectedView
				.findViewById(R.id.txt_pictures_divider_bottom);
		txt_thermal_image_divider = customerSelectedView
				.findViewById(R.id.txt_thermal_image_divider_bottom);
		textview_measurement_divider = customerSelectedView
				.findViewById(R.id.textview_measurement_selection_divider_bottom);
		txt_floorplan = (TextView) customerSelectedView
				.findViewById(R.id.textview_floorplan_selection);
		floorplan_divider_top = customerSelectedView
				.findViewById(R.id.floor_plan_divider_top);
		floorplan_divider_bottom = customerSelectedView
				.findViewById(R.id.floor_plan_divider_bottom);

		txt_measurement_list = (TextView) customerSelectedView
				.findViewById(R.id.txt_measurement_list);
		txt_measurement_list_head = (TextView) customerSelectedView
				.findViewById(R.id.txt_measurement_list_head);
		txt_measurement_list_divider_bottom = customerSelectedView
				.findViewById(R.id.txt_measurement_list_divider_bottom);

		txt_thermo = (TextView) customerSelectedView
				.findViewById(R.id.textview_thermo_selection);

		// this is by default the current selected view.
		txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.bg_nav_menu_highlighted));
		txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.menu_item_selected));

		/*
		 * ----apply custom fonts----
		 */
		setCustomFont();
		// First pass: show every feature entry with its header and divider, so the conditions
		// below always start from the same state.
		lyt_plans.setVisibility(View.VISIBLE);
		lyt_sketch.setVisibility(View.VISIBLE);
		txt_plans_head.setVisibility(View.VISIBLE);
		txt_sketch_head.setVisibility(View.VISIBLE);
		lyt_walls.setVisibility(View.VISIBLE);
		txt_walls_divider.setVisibility(View.VISIBLE);
		txt_walls_head.setVisibility(View.VISIBLE);
		lyt_area_calculator.setVisibility(View.VISIBLE);
		txt_area_divider.setVisibility(View.VISIBLE);
		txt_area_head.setVisibility(View.VISIBLE);
		lyt_pictures.setVisibility(View.VISIBLE);
		txt_pictures_divider.setVisibility(View.VISIBLE);
		txt_thermal_image_divider.setVisibility(View.VISIBLE);
		txt_pictures_head.setVisibility(View.VISIBLE);
		lyt_thermo_measuring.setVisibility(View.VISIBLE);
		txt_thermo_measuring_divider.setVisibility(View.VISIBLE);
		txt_thermo_measuring_head.setVisibility(View.VISIBLE);
		lyt_thermal_image.setVisibility(View.VISIBLE);
		txt_thermal_image_head.setVisibility(View.VISIBLE);
		textview_measurement_divider.setVisibility(View.VISIBLE);
		textview_measurement_selection.setVisibility(View.VISIBLE);
		txt_sketch_divider.setVisibility(View.VISIBLE);
		txt_plans_divider.setVisibility(View.VISIBLE);
		txt_floorplan.setVisibility(View.VISIBLE);
		txt_thermo.setVisibility(View.VISIBLE);
		lyt_measurement_list.setVisibility(View.VISIBLE);
		txt_measurement_list_head.setVisibility(View.VISIBLE);
		// Second pass: each disabled feature hides its row, header and divider. The combined
		// checks further down then hide section labels that would otherwise stand over an empty
		// group.
		if (currentProject != null) {
			if (!currentProject.isCheckboxDetailedPlan()) {
				lyt_plans.setVisibility(View.GONE);
				txt_plans_head.setVisibility(View.GONE);
				txt_plans_divider.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxQuickSketch()) {
				lyt_sketch.setVisibility(View.GONE);
				txt_sketch_head.setVisibility(View.GONE);
				txt_sketch_divider.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxWall()) {
				lyt_walls.setVisibility(View.GONE);
				txt_walls_divider.setVisibility(View.GONE);
				txt_walls_head.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxAreaCalulator()) {
				lyt_area_calculator.setVisibility(View.GONE);
				txt_area_divider.setVisibility(View.GONE);
				txt_area_head.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxPicture()) {
				lyt_pictures.setVisibility(View.GONE);
				txt_pictures_divider.setVisibility(View.GONE);
				txt_pictures_head.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxThermoMeasuring()) {
				lyt_thermo_measuring.setVisibility(View.GONE);
				txt_thermo_measuring_divider.setVisibility(View.GONE);
				txt_thermo_measuring_head.setVisibility(View.GONE);
			}
			if (!currentProject.isCheckboxThermalImages()) {
				lyt_thermal_image.setVisibility(View.GONE);
				txt_thermal_image_divider.setVisibility(View.GONE);
				txt_thermal_image_head.setVisibility(View.GONE);
			}
			// The thermal section label is hidden only when both thermal features are off. For
			// example, with thermo measuring off and thermal images on, the block above hides the
			// measuring row but the label and the thermal image row stay visible.
			if (!currentProject.isCheckboxThermoMeasuring()
					&& !currentProject.isCheckboxThermalImages()) {
				lyt_thermo_measuring.setVisibility(View.GONE);
				txt_thermo_measuring_divider.setVisibility(View.GONE);
				txt_thermo_measuring_head.setVisibility(View.GONE);
				lyt_thermal_image.setVisibility(View.GONE);
				txt_thermal_image_head.setVisibility(View.GONE);
				txt_thermo.setVisibility(View.GONE);
			}
			// The floor-plan label and both of its dividers go only when neither detailed plans
			// nor quick sketch is enabled; either one alone keeps them.
			if (!currentProject.isCheckboxDetailedPlan()
					&& !currentProject.isCheckboxQuickSketch()) {
				txt_floorplan.setVisibility(View.GONE);
				floorplan_divider_top.setVisibility(View.GONE);
				floorplan_divider_bottom.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every case follows the same order: reset all entries to the base color, highlight the tapped
	 * entry, set the activity title, build the project arguments, replace the content fragment,
	 * report a position code to the host, commit, and close the drawer if it is open. The codes
	 * sent are customer data 0, plans 1, sketch 2, walls 3, area 4, notes 5, to-do 6, thermo
	 * measuring 7, pictures 8, measurement list 9 and thermal image 11.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_customer_data:

				// Reset first, otherwise the previous selection would stay highlighted next to the
				// new one.
				disableOtherTextColor();
				// Setting update project fragment
				txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.customer_data));

				// Customer data is the one entry whose fragment gets no project bundle as
				// arguments.
				ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.frameLayoutCustomerDetails,
						projectDetailsFragment);
				// The host is notified before commit. commit only schedules the transaction, so
				// the new fragment is not yet attached when the callback runs.
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(0);
				ft.commit();

				// The check keeps a selection made while the drawer is already shut from calling
				// closeDrawer.
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);

				}

				break;
			// Plans and every following entry pass the project details as fragment arguments; with
			// no current project the bundle stays empty.
			case R.id.lyt_plans:
				disableOtherTextColor();

				// Setting plans fragment

				txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.plans));

				Bundle mBundlePlan = new Bundle();
				populateProjectDetailsForPlan(mBundlePlan, currentProject);
				PlanListFragment planListFragment = new PlanListFragment();
				FragmentTransaction ftplan = getFragmentManager()
						.beginTransaction();
				planListFragment.setArguments(mBundlePlan);
				ftplan.replace(R.id.frameLayoutCustomerDetails,
						planListFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(1);
				ftplan.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);

				}
				break;

			case R.id.lyt_sketch:
				disableOtherTextColor();

				// Setting update quick sketch fragment

				txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.quick_sketch));

				Bundle mBundleSketch = new Bundle();
				populateProjectDetailsForPlan(mBundleSketch, currentProject);
				QuickSketchFragment quickSketchFragment = new QuickSketchFragment();

				FragmentTransaction ftUpdateSketchs = getFragmentManager()
						.beginTransaction();

				quickSketchFragment.setArguments(mBundleSketch);
				ftUpdateSketchs.replace(R.id.frameLayoutCustomerDetails,
						quickSketchFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(2);
				ftUpdateSketchs.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;

			case R.id.lyt_walls:
				disableOtherTextColor();

				// Setting Update Wall fragment

				txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.wall));

				Bundle mBundleWalls = new Bundle();
				populateProjectDetailsForPlan(mBundleWalls, currentProject);
				WallListFragment wallListFragment = new WallListFragment();

				FragmentTransaction ft_walls = getFragmentManager()
						.beginTransaction();

				wallListFragment.setArguments(mBundleWalls);
				ft_walls.replace(R.id.frameLayoutCustomerDetails,
						wallListFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(3);
				ft_walls.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;

			case R.id.lyt_pictures:
				disableOtherTextColor();

				// Setting pictures fragment

				txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_pictures_head.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.pictures));

				Bundle mBundlePictures = new Bundle();
				populateProjectDetailsForPlan(mBundlePictures, currentProject);
				PictureListFragment pictureListFragment = new PictureListFragment();

				FragmentTransaction ft_pictures = getFragmentManager()
						.beginTransaction();

				pictureListFragment.setArguments(mBundlePictures);
				ft_pictures.replace(R.id.frameLayoutCustomerDetails,
						pictureListFragment);
				// Pictures report 8 although they come between walls and area in this switch; the
				// codes do not follow drawer order.
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(8);
				ft_pictures.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			case R.id.lyt_area_calculator:
				disableOtherTextColor();

				// Setting area calculator fragment

				txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.bg_nav_menu_highlighted));
				txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.area_calculator));

				Bundle calculatorBundle = new Bundle();
				populateProjectDetailsForPlan(calculatorBundle, currentProject);
				CalculatorListFragment calculatorListFragment = new CalculatorListFragment();
				FragmentTransaction ftCaculator = getFragmentManager()
						.beginTransaction();
				calculatorListFragment.setArguments(calculatorBundle);
				ftCaculator.replace(R.id.frameLayoutCustomerDetails,
						calculatorListFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(4);
				ftCaculator.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);

				}
				break;

			// Notes and to-do have no row layout, header visibility toggle or divider. Their label
			// is both the click target and the highlighted view, and refreshDrawerList never hides
			// them.
			case R.id.txt_notes:
				disableOtherTextColor();

				// Setting notes fragment

				txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.note));

				Bundle notesBundle = new Bundle();
				populateProjectDetailsForPlan(notesBundle, currentProject);
				NotesListFragment notesListFragment = new NotesListFragment();
				FragmentTransaction ft_note = getFragmentManager()
						.beginTransaction();
				notesListFragment.setArguments(notesBundle);
				ft_note.replace(R.id.frameLayoutCustomerDetails,
						notesListFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(5);
				ft_note.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);

				}
				break;
			case R.id.txt_todo:
				disableOtherTextColor();

				// Setting to-do list fragment

				txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.bg_nav_menu_highlighted));
				txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.to_do_list));

				Bundle todoBundle = new Bundle();
				populateProjectDetailsForPlan(todoBundle, currentProject);
				ToDoListFragment notesListFragmentTodo = new ToDoListFragment();
				FragmentTransaction ft_note_todo = getFragmentManager()
						.beginTransaction();
				notesListFragmentTodo.setArguments(todoBundle);
				ft_note_todo.replace(R.id.frameLayoutCustomerDetails,
						notesListFragmentTodo);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(6);
				ft_note_todo.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			// Reachable only while thermo measuring is enabled, because refreshDrawerList sets
			// this row to GONE otherwise and a GONE view receives no taps.
			case R.id.lyt_thermo_measuring:
				// Setting Current View on for Thermo Spot Measuring

				disableOtherTextColor();
				txt_thermo_measuring.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_thermo_measuring.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_thermo_measuring_head.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.thermo_spot_measurement));

				// Setting Thermo Measuring fragment
				Bundle thermoMeasuringBundle = new Bundle();
				populateProjectDetailsForPlan(thermoMeasuringBundle,
						currentProject);
				ThermoListFragment thermoListFragment = new ThermoListFragment();
				FragmentTransaction ftThermoMeasuring = getFragmentManager()
						.beginTransaction();
				thermoListFragment.setArguments(thermoMeasuringBundle);
				ftThermoMeasuring.replace(R.id.frameLayoutCustomerDetails,
						thermoListFragment);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(7);
				ftThermoMeasuring.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;

			case R.id.lyt_thermal_image:
				// Setting Current View on for Thermal image

				disableOtherTextColor();
				txt_thermal_image.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.bg_nav_menu_highlighted));
				txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.thermal_image));

				Bundle imageBundle = new Bundle();
				populateProjectDetailsForPlan(imageBundle, currentProject);
				ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();
				FragmentTransaction ftThermalImage = getFragmentManager()
						.beginTransaction();
				thermalImageListFragment.setArguments(imageBundle);
				ftThermalImage.replace(R.id.frameLayoutCustomerDetails,
						thermalImageListFragment);
				// Thermal image reports 11; no case in this listener sends 10.
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(11);
				ftThermalImage.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}

				break;

			// The measurement list entry is shown for every project, since refreshDrawerList has
			// no flag that hides it.
			case R.id.lyt_measurement_list:
				disableOtherTextColor();

				// Setting measurement list fragment

				txt_measurement_list
						.setBackgroundColor(ContextCompat.getColor(getActivity(),
								R.color.bg_nav_menu_highlighted));
				lyt_measurement_list
						.setBackgroundColor(ContextCompat.getColor(getActivity(),
								R.color.bg_nav_menu_highlighted));
				txt_measurement_list_head.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(
						getResources().getString(R.string.measurement_list));

				Bundle mBundleMList = new Bundle();
				populateProjectDetailsForPlan(mBundleMList, currentProject);
				RemoteMeasurementListFragment remoteMeasurementList = new RemoteMeasurementListFragment();
				FragmentTransaction ftMList = getFragmentManager()
						.beginTransaction();
				remoteMeasurementList.setArguments(mBundleMList);
				ftMList.replace(R.id.frameLayoutCustomerDetails,
						remoteMeasurementList);
				navigationDrawerCallbacks
						.onNavigationDrawerItemSelected(9);
				ftMList.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

					mDrawerLayout.closeDrawer(Gravity.START);

				}
				break;
			}
		}

	};

	/**
	 * False until setUp has supplied the DrawerLayout; after that it reports whether this
	 * fragment's drawer view is open.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout,
			int onNavigationDrawerItemSelected) {
		// The third argument is a position code that only chooses which entry to highlight; it
		// does not load a fragment or notify the host. Its numbering differs from the codes
		// clickListener sends: 1 customer data, 2 plans, 3 sketch, 4 walls, 5 pictures, 7 notes, 8
		// thermo measuring, 9 area, 10 measurement list, 11 thermal image. Any other value,
		// including 0 and 6, leaves the highlight that refreshDrawerList set. The views must
		// already be bound, so this runs after onCreateView.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		// The support-library toggle ties the action bar home button to this drawer and is
		// consulted again in onOptionsItemSelected.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), // Host Activity
				mDrawerLayout, R.drawable.bg_menu_item, 0, 1) {
			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Hides the soft keyboard for the focused view whenever the drawer opens; the null
				// checks skip this once the fragment is detached.
				if (getActivity() != null
						&& getActivity().getBaseContext() != null)
					KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(),
							getActivity().getBaseContext());
			}
		};

		// Installing the toggle as the drawer listener is what makes the open and closed callbacks
		// above run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// The result is used without a null check, so the host activity needs a framework action
		// bar.
		final ActionBar actionBar = getActionBar();

		// Shows the home affordance and makes it tappable; those taps reach onOptionsItemSelected,
		// where the toggle opens or closes the drawer.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		switch (onNavigationDrawerItemSelected) {
		case 1:
			// Each case repeats the highlight part of the matching clickListener case, without
			// changing the title or the content fragment.
			disableOtherTextColor();
			txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.menu_item_selected));

			break;
		case 2:
			disableOtherTextColor();
			txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));
			break;
		case 3:
			disableOtherTextColor();
			txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));
			break;
		case 4:
			disableOtherTextColor();
			txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));
			break;
		case 5:
			disableOtherTextColor();
			txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));
			break;

		case 7:

			disableOtherTextColor();
			txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));

			break;
		case 8:
			disableOtherTextColor();
			txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.bg_nav_menu_highlighted));
			txt_thermo_measuring_head
					.setBackgroundColor(ContextCompat.getColor(getActivity(),
							R.color.menu_item_selected));

			break;
		case 9:
			disableOtherTextColor();
			txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.bg_nav_menu_highlighted));
			lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.bg_nav_menu_highlighted));
			txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.menu_item_selected));
			break;
		case 10:
			disableOtherTextColor();
			txt_measurement_list
					.setBackgroundColor(ContextCompat.getColor(getActivity(),
							R.color.bg_nav_menu_highlighted));
			lyt_measurement_list
					.setBackgroundColor(ContextCompat.getColor(getActivity(),
							R.color.bg_nav_menu_highlighted));
			txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.menu_item_selected));
			break;
		case 11:
			disableOtherTextColor();
			txt_thermal_image.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.bg_nav_menu_highlighted));
			txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(
					getActivity(), R.color.menu_item_selected));

			break;
		}

	}

	/**
	 * Marks the plans entry as selected and shows a fresh plans list, as a tap on plans does, but
	 * reports no position code to the host. It relies on refreshDrawerList for bound views and on
	 * setUp for the DrawerLayout.
	 */
	public void exportPlanBackHandle() {
		disableOtherTextColor();
		// Setting plans fragment

		txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.bg_nav_menu_highlighted));
		lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.bg_nav_menu_highlighted));
		txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.menu_item_selected));
		getActivity().setTitle(getResources().getString(R.string.plans));

		Bundle mBundlePlan = new Bundle();
		populateProjectDetailsForPlan(mBundlePlan, currentProject);
		PlanListFragment planListFragment = new PlanListFragment();
		FragmentTransaction ftplan = getFragmentManager().beginTransaction();
		planListFragment.setArguments(mBundlePlan);
		ftplan.replace(R.id.frameLayoutCustomerDetails, planListFragment);

		ftplan.commit();

		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {

			mDrawerLayout.closeDrawer(Gravity.START);

		}

	}

	/**
	 * Copies the project's identifier, name, address, customer contact data and formatted modified
	 * date into string keys that the target fragments read. A null project leaves the bundle
	 * untouched. project_image is put only when a picture path exists, so readers must allow that
	 * key to be missing. The parameter shadows the field of the same name.
	 */
	private void populateProjectDetailsForPlan(Bundle bundle,
			ProjectModel currentProject) {
		if (currentProject != null) {
			bundle.putString("project_identifier", currentProject.getIdentifier());
			bundle.putString("project_name", currentProject.getName());// project title
			bundle.putString("street", currentProject.getStreet());
			bundle.putString("street_num", currentProject.getStreetNo());
			bundle.putString("city", currentProject.getCity());
			bundle.putString("zip_code", currentProject.getZipCode());
			bundle.putString("country", currentProject.getCountry());
			bundle.putString("customer_name",
					currentProject.getCustomerName());
			bundle.putString("phone", currentProject.getPhone());
			bundle.putString("email", currentProject.getEmail());
			bundle.putString("modified_date",
					JsonUtils.formatPlanDate(currentProject.getModifiedDate()));
			if (currentProject.getPathToPicture() != null)
				bundle.putString("project_image", currentProject.getPathToPicture());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home-button taps to open or close the drawer; everything else falls
		// through to the default handling. mDrawerToggle is created in setUp, so setUp must have
		// run before menu items arrive.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the action bar of the hosting activity.
	 */
	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Paints every entry label, row layout and header with the base color so that a single
	 * highlight can be applied afterwards. It uses views bound by refreshDrawerList, so that must
	 * have run first. Hidden entries are painted too, which keeps them correct if a later refresh
	 * shows them again.
	 */
	private void disableOtherTextColor() {

		// –––– Child Layout Selection Back color –––––
		txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_measurement_list.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));

		// –– Header Layout background –––
		txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
		txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(),
				R.color.boschBlueColor));
		txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(
				getActivity(), R.color.boschBlueColor));
	}

	/**
	 * Loads the regular and medium faces from the app's assets on each call. It applies regular to
	 * the section labels and project title and medium to every entry label. The local
	 * textview_measurement_selection shadows the field of that name, and projectTitle is looked up
	 * again, which returns the same view.
	 */
	private void setCustomFont() {
		mFont_boschsans_regular = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/boschsans_regular.ttf");
		mFont_boschsans_medium = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/boschsans_medium.ttf");
		TextView textview_Project_selection = (TextView) customerSelectedView
				.findViewById(R.id.textview_Project_selection);
		textview_Project_selection.setTypeface(mFont_boschsans_regular);
		projectTitle = (TextView) customerSelectedView
				.findViewById(R.id.textProjectName);// project_title
		projectTitle.setTypeface(mFont_boschsans_regular);
		TextView textview_floorplan_selection = (TextView) customerSelectedView
				.findViewById(R.id.textview_floorplan_selection);
		textview_floorplan_selection.setTypeface(mFont_boschsans_regular);
		TextView textview_measurement_selection = (TextView) customerSelectedView
				.findViewById(R.id.textview_measurement_selection);
		textview_measurement_selection.setTypeface(mFont_boschsans_regular);
		TextView textview_attachment_selection = (TextView) customerSelectedView
				.findViewById(R.id.textview_attachment_selection);
		textview_attachment_selection.setTypeface(mFont_boschsans_regular);

		txt_customer_data.setTypeface(mFont_boschsans_medium);
		txt_plans.setTypeface(mFont_boschsans_medium);
		txt_sketch.setTypeface(mFont_boschsans_medium);
		txt_walls.setTypeface(mFont_boschsans_medium);
		txt_area.setTypeface(mFont_boschsans_medium);

		txt_notes.setTypeface(mFont_boschsans_medium);
		txt_todo.setTypeface(mFont_boschsans_medium);
		txt_thermal_image.setTypeface(mFont_boschsans_medium);
		txt_thermo_measuring.setTypeface(mFont_boschsans_medium);
		txt_pictures.setTypeface(mFont_boschsans_medium);
		txt_measurement_list.setTypeface(mFont_boschsans_medium);

	}

	/**
	 * Looks up the project by the id the application stores as selected and keeps it in
	 * currentProject. Callers in this class handle a null result by skipping the title and the
	 * bundle contents.
	 */
	public ProjectModel getCurrentProject() {
		currentProject = MeasuringMasterApp.getProjectManager(
				MeasuringMasterApp.getActivity()).getProjectById(
				MeasuringMasterApp.getSelectedprojID());

		return currentProject;
	}

}
