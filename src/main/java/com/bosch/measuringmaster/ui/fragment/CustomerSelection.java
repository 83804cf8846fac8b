/*
 * Builds a side menu of project sections and swaps the section's content fragment into the
 * frameLayoutCustomerDetails container when a row is tapped. A tap clears every row's highlight
 * and highlights the tapped row. It then copies the current project's details into an argument
 * bundle, replaces the container's fragment, stores a numeric section code in selectedItem and
 * reports that code to the hosting activity through OnFragmentInteractionListener.
 * refreshDrawerList binds the views and hides rows according to the current project's checkbox
 * flags, so it has to run before any method that restyles rows. selectedItem is saved in the
 * instance state, and on recreation onCreateView uses it to restore the highlight.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;

/**
 * The section codes shared by the switch in onCreateView, the click listener and the listener
 * callback are: 1 customer data, 2 plans, 3 sketch, 4 walls, 5 area calculator, 6 notes, 7 to-dos,
 * 8 thermo measuring, 9 pictures, 10 measurement list and 12 thermal image. No row uses code 11.
 */
public class CustomerSelection extends Fragment {
    /**
     * Root view inflated in onCreateView; every findViewById call in refreshDrawerList and
     * setCustomFont searches this view, so it must be set before those run.
     */
    View customer_selected_view;

    /**
     * Bundle key for selectedItem; onSaveInstanceState writes it and onCreate reads it back with a
     * default of 0.
     */
    private static final String STATE_POSITION = "POSITION";
    /**
     * Numeric code of the highlighted section, or 0 when none has been stored; only a nonzero
     * value is saved, and the onCreateView switch acts only on the codes it lists.
     */
    private int selectedItem;

    /**
     * Project shown by the menu, cached by getCurrentProject; may be null, in which case
     * refreshDrawerList keeps every row visible and populateProjectDetailsForPlan leaves argument
     * bundles empty.
     */
    private ProjectModel currentProject;

    /**
     * The hosting activity, cast in onCreate; every section change is reported to it by code, so
     * the activity must implement the interface or the cast in onCreate throws.
     */
    OnFragmentInteractionListener fragmentInteractionListener;
    // The Views
    TextView txt_measurement_list, txt_customer_data, txt_plans, txt_walls, txt_area, txt_notes, txt_todo, txt_thermo_measuring, txt_thermal_image, txt_pictures, txt_thermo, textview_measurement_selection;
    private TextView txt_sketch;
    /**
     * Narrow "head" views beside each row, colored with the selected color while their row is
     * highlighted, plus the floor plan section heading, which refreshDrawerList hides when both
     * plans and sketch are off.
     */
    TextView txt_measurement_list_head, txt_customer_data_head, txt_plans_head, txt_walls_head, txt_area_head, txt_notes_head, txt_todo_head, txt_thermo_measuring_head, txt_thermal_image_head, txt_pictures_head, txt_floorplan;
    private TextView txt_sketch_head;
    /**
     * Clickable row containers; for these sections the click listener is attached to the layout
     * rather than to the text, so view.getId() in onClick matches the lyt_ ids.
     */
    LinearLayout lyt_plans, lyt_walls, lyt_area_calculator, lyt_thermo_measuring, lyt_thermal_image, lyt_measurement_list, lyt_pictures, lyt_sketch;
    /**
     * Divider lines under each row, hidden together with their row when the project disables that
     * section.
     */
    private View txt_walls_divider, txt_area_divider, txt_thermo_measuring_divider, txt_thermal_image_divider, txt_pictures_divider,textview_measurement_divider;
    private View txt_sketch_divider, txt_plans_divider,floorplan_divider_top,floorplan_divider_bottom;
    /**
     * Icons inside the row layouts, recolored together with their row's text and layout.
     */
    ImageView img_plans, img_sketch,img_walls, img_area_calculator, img_thermo_measuring, img_thermal_image, img_measurement_list, img_pictures;

    // The Custom Font
    Typeface mFont_boschsans_medium, mFont_boschsans_regular;

    /**
     * Creates the fragment with no arguments; all state comes from the saved bundle, setSelected
     * and the app-wide project selection.
     */
    public static CustomerSelection newInstance() {
        return new CustomerSelection();
    }

    //region Events
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // A code of 0 is not written, so on restore onCreate falls back to the default 0 and
        // onCreateView's switch selects nothing beyond the default customer-data highlight.
        if (selectedItem != 0)
            bundle.putInt(STATE_POSITION, selectedItem);
        // The position is put into the bundle before the superclass saves its own state, so both
        // end up in the same bundle.
        super.onSaveInstanceState(bundle);
    }

    /**
     * Restores the selected code and binds the listener before the view exists, so the
     * onCreateView switch can both restyle and notify the activity.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // bundle is null on a first creation, leaving selectedItem at 0 or at whatever setSelected
        // stored.
        if (bundle!=null)
            selectedItem = bundle.getInt(STATE_POSITION, 0);

        // A ClassCastException is thrown here if the hosting activity does not implement
        // OnFragmentInteractionListener, because the cast is unchecked.
        fragmentInteractionListener = (OnFragmentInteractionListener) getActivity();

        super.onCreate(bundle);
    }

    /**
     * Inflates the menu and, when storage permission is granted, binds and filters the rows,
     * re-applies the saved selection, wires clicks and sets fonts; without permission the bare
     * inflated layout is returned, with no fields bound and no listeners attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        customer_selected_view = inflater.inflate(R.layout.fragment_customer_selection, container, false);

        // Everything below depends on the bound views, so when this check fails every view field
        // stays null and the rows do not respond to taps.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            // Binds the view fields and leaves customer data highlighted by default, so with
            // selectedItem 0 the menu still shows one highlighted row.
            refreshDrawerList();

            // Update the menu based on saved state
            switch (selectedItem) {
                // Each case clears all highlights, then highlights the saved row and reports the
                // code, for example a restored 4 recolors the walls text, layout, icon and head
                // and calls onFragmentInteraction(4); the container's fragment itself is not
                // replaced here.
                case 1:
                    disableOtherTextColor();
                    fragmentInteractionListener.onFragmentInteraction(1);
                    txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));

                    selectedItem = 1;
                    break;
                // The plans row sets its colors on the layout, text and icon separately; coloring
                // only the layout would leave the child views in the unselected color.
                case 2:
                    disableOtherTextColor();
                    fragmentInteractionListener.onFragmentInteraction(2);
                    lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    selectedItem = 2;
                    break;
                // Here selectedItem is reassigned and the activity notified before
                // disableOtherTextColor runs; the order does not change the result, because only
                // colors are touched afterwards.
                case 3:
                    selectedItem = 3;
                    fragmentInteractionListener.onFragmentInteraction(3);
                    disableOtherTextColor();
                    //sketch
                    lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 4:
                    selectedItem = 4;
                    fragmentInteractionListener.onFragmentInteraction(4);
                    disableOtherTextColor();
                    //walls
                    txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 5:
                    selectedItem = 5;
                    disableOtherTextColor();
                    fragmentInteractionListener.onFragmentInteraction(5);
                    //area_calculator
                    txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 6:
                    selectedItem = 6;
                    fragmentInteractionListener.onFragmentInteraction(6);
                    disableOtherTextColor();
                    //notes
                    txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                // Notes and to-dos are plain text rows with no layout or icon, so only the text
                // and its head are recolored.
                case 7:
                    selectedItem = 7;
                    fragmentInteractionListener.onFragmentInteraction(7);
                    disableOtherTextColor();
                    //todos
                    txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 8:
                    selectedItem = 8;
                    fragmentInteractionListener.onFragmentInteraction(8);
                    disableOtherTextColor();

                    txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 9:
                    selectedItem = 9;
                    disableOtherTextColor();
                    fragmentInteractionListener.onFragmentInteraction(9);
                    txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                case 10:
                    selectedItem = 10;
                    fragmentInteractionListener.onFragmentInteraction(10);
                    disableOtherTextColor();
                    txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
                // Thermal image uses code 12, not 11, matching the value the click listener stores
                // for lyt_thermal_image.
                case 12:
                    selectedItem = 12;
                    fragmentInteractionListener.onFragmentInteraction(12);
                    disableOtherTextColor();
                    txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    break;
            }


            // Add click listeners to the different menu item(s)
            txt_customer_data.setOnClickListener(clickListener);

            // All rows share one listener, which dispatches on the clicked view's id; the customer
            // data, notes and to-do rows are wired through their TextView ids, the rest through
            // their layout ids.
            lyt_plans.setOnClickListener(clickListener);
            lyt_sketch.setOnClickListener(clickListener);
            lyt_walls.setOnClickListener(clickListener);
            lyt_area_calculator.setOnClickListener(clickListener);

            txt_notes.setOnClickListener(clickListener);
            txt_todo.setOnClickListener(clickListener);

            lyt_thermo_measuring.setOnClickListener(clickListener);
            lyt_thermal_image.setOnClickListener(clickListener);

            lyt_pictures.setOnClickListener(clickListener);

            lyt_measurement_list.setOnClickListener(clickListener);

            // Runs again after refreshDrawerList has already applied the fonts; both calls need
            // the views bound first.
            setCustomFont();

            //Show project details view on launch.
            if (bundle == null) {
                // On a first creation (bundle null) the content container starts with the project
                // details screen; on recreation this is skipped so a second copy is not added on
                // top of the fragment the framework restores.
                ProjectDetailsFragment addFragment = new ProjectDetailsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // add, not replace, because the container is empty on a first creation.
                ft.add(R.id.frameLayoutCustomerDetails, addFragment);
                ft.commit();
            }
        }

        // Returned whether or not the permission check passed.
        return customer_selected_view;
    }
    //endregion

    public interface OnFragmentInteractionListener {
        /**
         * position is one of the section codes listed on the class; the switch in onCreateView
         * calls it on restore and the click listener calls it after each tap.
         */
        void onFragmentInteraction(int position);
    }


    /**
     * Selects the plans menu item and shows the plan list.
     */

    public void handleBackButtonOnExport() {
        // Selects the plans row and shows PlanListFragment in the container, as a tap on plans
        // does, but it neither notifies the listener nor reads the project again; it uses the
        // currentProject cached by the last refreshDrawerList. It needs the views bound by
        // onCreateView.
        disableOtherTextColor();
        lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));

        // Filled from the cached project; stays empty if no project is cached.
        Bundle mBundle = new Bundle();

        populateProjectDetailsForPlan(mBundle, currentProject);

        PlanListFragment fragment = new PlanListFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment addFragment = fragment;
        addFragment.setArguments(mBundle);
        // replace removes whatever fragment the container holds, so the plan list becomes the only
        // content.
        fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, addFragment);
        // Commit the transaction
        fragmentTransaction.commit();
        // Recording code 2 makes a later save and restore re-highlight the plans row.
        selectedItem = 2;

    }

    /**
     * Available menu options are shown based on project selected
     */
    public void refreshDrawerList() {
        // Re-reads the project from the project manager on every call, so the menu reflects the
        // latest selected project id and its current checkbox flags.
        currentProject = getCurrentProject();
        // Initializing the View Objects

        txt_customer_data = (TextView) customer_selected_view.findViewById(R.id.txt_customer_data);

        // Each lookup assumes customer_selected_view is inflated; calling this before onCreateView
        // would fail at the first findViewById.
        txt_plans = (TextView) customer_selected_view.findViewById(R.id.txt_plans);
        img_plans = (ImageView) customer_selected_view.findViewById(R.id.img_plans);
        img_sketch = (ImageView) customer_selected_view.findViewById(R.id.img_sketch);

        img_walls = (ImageView) customer_selected_view.findViewById(R.id.img_walls);
        img_area_calculator = (ImageView) customer_selected_view.findViewById(R.id.img_area_calculator);

        img_thermo_measuring = (ImageView) customer_selected_view.findViewById(R.id.img_thermo_measuring);
        img_thermal_image = (ImageView) customer_selected_view.findViewById(R.id.img_thermal_image);
        img_pictures = (ImageView) customer_selected_view.findViewById(R.id.img_pictures);

        img_measurement_list = (ImageView) customer_selected_view.findViewById(R.id.img_measurement_list);
        lyt_plans = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_plans);
        lyt_sketch = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_sketch);
        lyt_walls = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_walls);
        lyt_area_calculator = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_area_calculator);
        lyt_thermo_measuring = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_thermo_measuring);
        lyt_thermal_image = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_thermal_image);
        lyt_pictures = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_pictures);
        lyt_measurement_list = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_measurement_list);
        txt_sketch = (TextView) customer_selected_view.findViewById(R.id.txt_sketch);
        txt_walls = (TextView) customer_selected_view.findViewById(R.id.txt_walls);
        txt_area = (TextView) customer_selected_view.findViewById(R.id.txt_area_calculator);
        txt_notes = (TextView) customer_selected_view.findViewById(R.id.txt_notes);
        txt_todo = (TextView) customer_selected_view.findViewById(R.id.txt_todo);
        txt_thermo_measuring = (TextView) customer_selected_view.findViewById(R.id.txt_thermo_measuring);
        txt_thermal_image = (TextView) customer_selected_view.findViewById(R.id.txt_thermal_image);
        txt_pictures = (TextView) customer_selected_view.findViewById(R.id.txt_pictures);

        txt_customer_data_head = (TextView) customer_selected_view.findViewById(R.id.txt_customer_data_head);
        txt_plans_head = (TextView) customer_selected_view.findViewById(R.id.txt_plans_head);
        txt_sketch_head = (TextView) customer_selected_view.findViewById(R.id.txt_sketch_head);
        txt_walls_head = (TextView) customer_selected_view.findViewById(R.id.txt_walls_head);
        txt_area_head = (TextView) customer_selected_view.findViewById(R.id.txt_area_calculator_head);
        txt_notes_head = (TextView) customer_selected_view.findViewById(R.id.txt_notes_head);
        txt_todo_head = (TextView) customer_selected_view.findViewById(R.id.txt_todo_head);
        txt_thermo_measuring_head = (TextView) customer_selected_view.findViewById(R.id.txt_thermo_measuring_head);
        txt_thermal_image_head = (TextView) customer_selected_view.findViewById(R.id.txt_thermal_image_head);
        txt_pictures_head = (TextView) customer_selected_view.findViewById(R.id.txt_pictures_head);
        textview_measurement_selection = (TextView) customer_selected_view.findViewById(R.id.textview_measurement_selection);
        txt_walls_divider = customer_selected_view.findViewById(R.id.txt_walls_divider_bottom);
        txt_area_divider = customer_selected_view.findViewById(R.id.txt_area_calculator_divider_bottom);
        txt_thermo_measuring_divider = customer_selected_view.findViewById(R.id.txt_thermo_measuring_divider_bottom);
        txt_thermal_image_divider = customer_selected_view.findViewById(R.id.txt_thermal_image_divider_bottom);
        txt_pictures_divider = customer_selected_view.findViewById(R.id.txt_pictures_divider_bottom);
        textview_measurement_divider = customer_selected_view.findViewById(R.id.textview_measurement_selection_divider_bottom);
        txt_sketch_divider = customer_selected_view.findViewById(R.id.txt_sketch_divider_bottom);
        txt_plans_divider = customer_selected_view.findViewById(R.id.txt_plans_divider_bottom);
        txt_floorplan =(TextView)customer_selected_view.findViewById(R.id.textview_floorplan_selection);
        floorplan_divider_top=customer_selected_view.findViewById(R.id.floor_plan_divider_top);
        floorplan_divider_bottom=customer_selected_view.findViewById(R.id.floor_plan_divider_bottom);
        // Sets the default highlight on customer data without clearing other rows, so a caller
        // that wants a single highlighted row runs disableOtherTextColor before highlighting
        // another one, as the onCreateView switch does.
        txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
        // The measurement list views are bound after the default highlight but before
        // setCustomFont, which sets a font on txt_measurement_list and would fail if it were still
        // unbound.
        txt_measurement_list = (TextView) customer_selected_view.findViewById(R.id.txt_measurement_list);
        txt_measurement_list_head = (TextView) customer_selected_view.findViewById(R.id.txt_measurement_list_head);
        txt_thermo = (TextView) customer_selected_view.findViewById(R.id.textview_thermo_selection);
        // Fonts need every row text bound, so this runs only after all the lookups above.
        setCustomFont();
        // Every row, head and divider is first made visible and then hidden per project flag
        // below, so a section the project enables again reappears on the next refresh.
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
        txt_pictures_head.setVisibility(View.VISIBLE);

        lyt_thermo_measuring.setVisibility(View.VISIBLE);
        lyt_thermal_image.setVisibility(View.VISIBLE);
        txt_thermo_measuring_divider.setVisibility(View.VISIBLE);
        txt_thermal_image_divider.setVisibility(View.VISIBLE);
        txt_thermo_measuring_head.setVisibility(View.VISIBLE);
        txt_thermal_image_head.setVisibility(View.VISIBLE);
        textview_measurement_divider.setVisibility(View.VISIBLE);
        textview_measurement_selection.setVisibility(View.VISIBLE);


        txt_sketch_divider.setVisibility(View.VISIBLE);
        txt_plans_divider.setVisibility(View.VISIBLE);
        txt_floorplan.setVisibility(View.VISIBLE);
        txt_thermo.setVisibility(View.VISIBLE);
        // With no project, every section stays visible from the reset above.
        if(currentProject!=null) {
            // Each flag controls its row, head and bottom divider as a group, so a hidden section
            // leaves no stray divider or colored head.
            if (!currentProject.isCheckboxDetailedPlan()) {
                //get plans
                lyt_plans.setVisibility(View.GONE);
                txt_plans_head.setVisibility(View.GONE);
                txt_plans_divider.setVisibility(View.GONE);
            }

            if (!currentProject.isCheckboxQuickSketch()) {
                //get sketch
                lyt_sketch.setVisibility(View.GONE);
                txt_sketch_head.setVisibility(View.GONE);
                txt_sketch_divider.setVisibility(View.GONE);
            }

            if (!currentProject.isCheckboxWall()) {
                //Walls display
                lyt_walls.setVisibility(View.GONE);
                txt_walls_divider.setVisibility(View.GONE);
                txt_walls_head.setVisibility(View.GONE);

            }

            if (!currentProject.isCheckboxAreaCalulator()) {// area calculator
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
            // The thermo section heading is hidden only when both thermo measuring and thermal
            // images are off; for example, measuring off and images on keeps the heading and the
            // thermal image row and hides only the measuring row.
            if (!currentProject.isCheckboxThermoMeasuring() && !currentProject.isCheckboxThermalImages()) {

                lyt_thermo_measuring.setVisibility(View.GONE);
                txt_thermo_measuring_divider.setVisibility(View.GONE);
                txt_thermo_measuring_head.setVisibility(View.GONE);
                lyt_thermal_image.setVisibility(View.GONE);
                txt_thermal_image_head.setVisibility(View.GONE);
                txt_thermo.setVisibility(View.GONE);
            }

            // Same rule for the floor plan heading: it and its top and bottom dividers disappear
            // only when both detailed plans and quick sketch are disabled.
            if (!currentProject.isCheckboxDetailedPlan() && !currentProject.isCheckboxQuickSketch()) {
                txt_floorplan.setVisibility(View.GONE);
                floorplan_divider_top.setVisibility(View.GONE);
                floorplan_divider_bottom.setVisibility(View.GONE);
            }
        }


    }


    /**
     * Handles every menu row; each case runs the same steps: clear highlights, highlight the
     * tapped row, (except customer data and plans) set the activity title, build the argument
     * bundle, replace the container's fragment, then store and report the code.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Matches the id of the view the listener was attached to, which is the layout for
            // most rows and the text for customer data, notes and to-dos.
            switch (view.getId()) {

                // The customer data screen gets no argument bundle, unlike the other sections, and
                // the activity title is left unchanged.
                case R.id.txt_customer_data:
                    // Removing the selected style on the previous menu item
                    disableOtherTextColor();

                    txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));

                    //Fragments
                    ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();

                    // Each case commits its own transaction with replace, so the container holds
                    // only the newly chosen section's fragment.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment addFragment = projectDetailsFragment;
                    // Adding the fragment
                    fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, addFragment);
                    // Commit the transaction
                    fragmentTransaction.commit();
                    // selectedItem is updated only after the commit so that a save afterwards
                    // records the section now shown; here the code is 1.
                    selectedItem = 1;
                    fragmentInteractionListener.onFragmentInteraction(1);
                    break;

                // Same work as handleBackButtonOnExport, plus the listener call with code 2.
                case R.id.lyt_plans:
                    disableOtherTextColor();
                    lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));

                    // populateProjectDetailsForPlan reads the cached currentProject; if that is
                    // null the plan list receives an empty argument bundle.
                    Bundle bundle = new Bundle();
                    populateProjectDetailsForPlan(bundle, currentProject);
                    PlanListFragment planListFragment = new PlanListFragment();

                    FragmentTransaction fragmentTransaction2 = getFragmentManager().beginTransaction();
                    Fragment addFragment2 = planListFragment;
                    addFragment2.setArguments(bundle);
                    //Adding the fragment
                    fragmentTransaction2.replace(R.id.frameLayoutCustomerDetails, addFragment2);
                    // Commit the transaction
                    fragmentTransaction2.commit();
                    selectedItem = 2;
                    fragmentInteractionListener.onFragmentInteraction(2);
                    break;
                // Besides the highlight, the sketch case sets the activity title from the
                // quick_sketch string and passes the same project bundle to QuickSketchFragment.
                case R.id.lyt_sketch:
                    disableOtherTextColor();
                    //Sketch
                    txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    // getActivity() is used without a null check, so this relies on the fragment
                    // still being attached when the tap arrives.
                    getActivity().setTitle(getResources().getString(R.string.quick_sketch));
                    Bundle bundles1 = new Bundle();
                    populateProjectDetailsForPlan(bundles1, currentProject);
                    QuickSketchFragment quickSketchFragment = new QuickSketchFragment();

                    FragmentTransaction fragmentTransaction3 = getFragmentManager().beginTransaction();
                    Fragment addFragment3 = quickSketchFragment;
                    addFragment3.setArguments(bundles1);
                    // Adding the fragment
                    fragmentTransaction3.replace(R.id.frameLayoutCustomerDetails, addFragment3);
                    // Commit the transaction
                    fragmentTransaction3.commit();
                    fragmentInteractionListener.onFragmentInteraction(3);
                    selectedItem = 3;
                    break;

                // Walls shows WallListFragment with the project bundle and reports code 4.
                case R.id.lyt_walls:
                    disableOtherTextColor();
                    //Walls
                    txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.wall));
                    Bundle bundles2 = new Bundle();
                    populateProjectDetailsForPlan(bundles2, currentProject);
                    WallListFragment wallListFragment = new WallListFragment();

                    FragmentTransaction fragmentTransaction4 = getFragmentManager().beginTransaction();
                    Fragment addFragment4 = wallListFragment;
                    addFragment4.setArguments(bundles2);
                    // Adding the fragment
                    fragmentTransaction4.replace(R.id.frameLayoutCustomerDetails, addFragment4);
                    // Commit the transaction
                    fragmentTransaction4.commit();
                    selectedItem = 4;
                    fragmentInteractionListener.onFragmentInteraction(4);

                    break;
                // Area calculator shows CalculatorListFragment and reports code 5.
                case R.id.lyt_area_calculator:
                    disableOtherTextColor();
                    //area calculator
                    txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.area_calculator));
                    Bundle bundles3 = new Bundle();
                    populateProjectDetailsForPlan(bundles3, currentProject);
                    CalculatorListFragment calculatorListFragment = new CalculatorListFragment();

                    FragmentTransaction fragmentTransaction5 = getFragmentManager().beginTransaction();
                    Fragment addFragment5 = calculatorListFragment;
                    addFragment5.setArguments(bundles3);
                    // Adding the fragment
                    fragmentTransaction5.replace(R.id.frameLayoutCustomerDetails, addFragment5);
                    // Commit the transaction
                    fragmentTransaction5.commit();
                    selectedItem = 5;
                    fragmentInteractionListener.onFragmentInteraction(5);
                    break;
                // Notes is wired on its TextView, so the id matched here is txt_notes rather than
                // a layout id.
                case R.id.txt_notes:
                    disableOtherTextColor();
                    //notes
                    txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.note));
                    Bundle mBundle1 = new Bundle();
                    populateProjectDetailsForPlan(mBundle1, currentProject);
                    NotesListFragment notesListFragment = new NotesListFragment();

                    FragmentTransaction fragmentTransaction6 = getFragmentManager().beginTransaction();
                    Fragment addFragment6 = notesListFragment;
                    addFragment6.setArguments(mBundle1);
                    // Adding the fragment
                    fragmentTransaction6.replace(R.id.frameLayoutCustomerDetails, addFragment6);
                    // Commit the transaction
                    fragmentTransaction6.commit();
                    selectedItem = 6;
                    fragmentInteractionListener.onFragmentInteraction(6);
                    break;

                // To-dos likewise matches the txt_todo TextView id and reports code 7.
                case R.id.txt_todo:
                    disableOtherTextColor();
                    //todos
                    txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.to_do));
                    Bundle mBundle = new Bundle();
                    populateProjectDetailsForPlan(mBundle, currentProject);
                    ToDoListFragment toDoListFragment = new ToDoListFragment();

                    FragmentTransaction fragmentTransaction7 = getFragmentManager().beginTransaction();
                    Fragment addFragment7 = toDoListFragment;
                    addFragment7.setArguments(mBundle);
                    // Adding the fragment
                    fragmentTransaction7.replace(R.id.frameLayoutCustomerDetails, addFragment7);
                    // Commit the transaction
                    fragmentTransaction7.commit();
                    selectedItem = 7;
                    fragmentInteractionListener.onFragmentInteraction(7);
                    break;

                // Thermo measuring shows ThermoListFragment and reports code 8, the value the
                // onCreateView switch maps back to this row.
                case R.id.lyt_thermo_measuring:
                    disableOtherTextColor();
                    //thermo_measuring
                    txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.thermo_measuring));
                    Bundle bundle4 = new Bundle();
                    populateProjectDetailsForPlan(bundle4, currentProject);
                    ThermoListFragment thermoListFragment = new ThermoListFragment();

                    FragmentTransaction fragmentTransaction8 = getFragmentManager().beginTransaction();
                    Fragment addFragment8 = thermoListFragment;
                    addFragment8.setArguments(bundle4);
                    //Adding the fragment
                    fragmentTransaction8.replace(R.id.frameLayoutCustomerDetails, addFragment8);
                    // Commit the transaction
                    fragmentTransaction8.commit();
                    selectedItem = 8;
                    fragmentInteractionListener.onFragmentInteraction(8);


                    break;

                // The only case that also changes screen orientation: it requests portrait before
                // showing ThermalImageListFragment.
                case R.id.lyt_thermal_image:
                    // The orientation request runs on a separate thread started here; the
                    // highlighting and fragment transaction below run without waiting for it.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity() is read inside the thread when it runs, not at the
                            // moment of the tap.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                    });
                    thread.start();
                    // The highlight and fragment switch run on the click thread regardless of when
                    // the orientation request executes.
                    disableOtherTextColor();
                    //thermal_image
                    txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.thermal_image));
                    Bundle bundle5 = new Bundle();
                    populateProjectDetailsForPlan(bundle5, currentProject);
                    ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();

                    FragmentTransaction fragmentTransaction9 = getFragmentManager().beginTransaction();
                    Fragment addFragment9 = thermalImageListFragment;
                    addFragment9.setArguments(bundle5);
                    //Adding the fragment
                    fragmentTransaction9.replace(R.id.frameLayoutCustomerDetails, addFragment9);
                    // Commit the transaction
                    fragmentTransaction9.commit();
                    // Stored as 12, which the onCreateView switch maps back to the thermal image
                    // row.
                    selectedItem = 12;
                    fragmentInteractionListener.onFragmentInteraction(12);

                    break;


                // Pictures reports code 9 even though it sits in the menu after the thermo rows;
                // the codes follow the onCreateView switch, not screen order.
                case R.id.lyt_pictures:
                    disableOtherTextColor();
                    //pictures
                    txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.pictures));
                    Bundle bundle6 = new Bundle();
                    populateProjectDetailsForPlan(bundle6, currentProject);
                    PictureListFragment pictureListFragment = new PictureListFragment();

                    FragmentTransaction fragmentTransaction10 = getFragmentManager().beginTransaction();
                    Fragment addFragment10 = pictureListFragment;
                    addFragment10.setArguments(bundle6);
                    // Adding the fragment
                    fragmentTransaction10.replace(R.id.frameLayoutCustomerDetails, addFragment10);
                    // Commit the transaction
                    fragmentTransaction10.commit();
                    selectedItem = 9;
                    fragmentInteractionListener.onFragmentInteraction(9);

                    break;


                // Measurement list shows RemoteMeasurementListFragment and reports code 10.
                case R.id.lyt_measurement_list:
                    disableOtherTextColor();
                    txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.measurement_list));
                    Bundle bundle7 = new Bundle();
                    populateProjectDetailsForPlan(bundle7, currentProject);
                    RemoteMeasurementListFragment remoteMeasurementListFragment = new RemoteMeasurementListFragment();

                    FragmentTransaction fragmentTransaction11 = getFragmentManager().beginTransaction();
                    Fragment addFragment11 = remoteMeasurementListFragment;
                    addFragment11.setArguments(bundle7);
                    //Adding the fragment
                    fragmentTransaction11.replace(R.id.frameLayoutCustomerDetails, addFragment11);
                    // Commit the transaction
                    fragmentTransaction11.commit();

                    // Code 10 is stored after the commit, as in the other cases.
                    selectedItem = 10;
                    fragmentInteractionListener.onFragmentInteraction(10);


                    break;
            }
        }
    };

    /**
     * Set all the menu items to unselected state
     */
    private void disableOtherTextColor() {
        // Paints every row's text, layout and icon and every head in the unselected color, so
        // afterwards exactly one row is highlighted once the caller colors its chosen row; section
        // headings and dividers are not touched. Needs all row views bound by refreshDrawerList.
        txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        // Heads are reset separately from their rows because highlighting gives them a different
        // color (menu_item_selected) from the row background.
        txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));


    }

    /**
     * Puts the project details into the bundle
     *
     * @param bundle  Bundle that receives the project details
     * @param project project
     */
    private void populateProjectDetailsForPlan(Bundle bundle, ProjectModel project) {
        // A null project leaves the bundle unchanged, so the receiving fragment gets an empty
        // argument bundle rather than null arguments.
        if (project != null) {
            bundle.putString("project_identifier", project.getIdentifier());
            bundle.putString("project_name", project.getName());
            bundle.putString("street", project.getStreet());
            bundle.putString("street_num", project.getStreetNo());
            bundle.putString("city", project.getCity());
            bundle.putString("zip_code", project.getZipCode());
            bundle.putString("country", project.getCountry());
            bundle.putString("customer_name", project.getCustomerName());
            bundle.putString("phone", project.getPhone());
            bundle.putString("email", project.getEmail());
            // The modified date goes through JsonUtils.formatPlanDate before it is stored, so
            // receivers get the formatted string under modified_date, not the raw value.
            bundle.putString("modified_date", JsonUtils.formatPlanDate(project.getModifiedDate()));
            // project_image is written only for a non-null picture path, so receivers see the key
            // absent rather than present with null.
            if (project.getPathToPicture() != null)
                bundle.putString("project_image", project.getPathToPicture());
        }
    }

    /**
     * Only stores the code; nothing is restyled until the next onCreateView runs its switch, and
     * the value is also what onSaveInstanceState writes.
     */
    public void setSelected(int value) {
        selectedItem = value;
    }

    /**
     * Set custom fonts
     */
    private void setCustomFont() {
        // Both typefaces are loaded from the app's assets on every call, and the call depends on
        // an attached activity for getAssets().
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");
        mFont_boschsans_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // Section headings are looked up here rather than kept in fields and get the regular
        // weight; the row texts below get the medium weight.
        TextView textview_project_selection = (TextView) customer_selected_view.findViewById(R.id.textview_Project_selection);
        textview_project_selection.setTypeface(mFont_boschsans_regular);
        TextView textview_floor_plan = (TextView) customer_selected_view.findViewById(R.id.textview_floorplan_selection);
        textview_floor_plan.setTypeface(mFont_boschsans_regular);
        TextView textview_measurement = (TextView) customer_selected_view.findViewById(R.id.textview_measurement_selection);
        textview_measurement.setTypeface(mFont_boschsans_regular);
        TextView textview_attachment_selection = (TextView) customer_selected_view.findViewById(R.id.textview_attachment_selection);
        textview_attachment_selection.setTypeface(mFont_boschsans_regular);
        // These row texts must already be bound by refreshDrawerList, or setTypeface is called on
        // a null field.
        txt_customer_data.setTypeface(mFont_boschsans_medium);
        txt_plans.setTypeface(mFont_boschsans_medium);
        txt_walls.setTypeface(mFont_boschsans_medium);
        txt_sketch.setTypeface(mFont_boschsans_medium);
        txt_area.setTypeface(mFont_boschsans_medium);
        txt_notes.setTypeface(mFont_boschsans_medium);
        txt_todo.setTypeface(mFont_boschsans_medium);
        txt_thermo_measuring.setTypeface(mFont_boschsans_medium);
        txt_thermal_image.setTypeface(mFont_boschsans_medium);
        txt_pictures.setTypeface(mFont_boschsans_medium);
        txt_measurement_list.setTypeface(mFont_boschsans_medium);


    }

    //region  Getters and Setters
    public ProjectModel getCurrentProject() {

        // Fetches the project for the app-wide selected project id through the project manager,
        // overwriting the cached field as a side effect, so later bundle building uses this
        // result; the code treats a null result as no project.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        // Returns the same object just stored in currentProject.
        return currentProject;
    }
    //endregion
}
