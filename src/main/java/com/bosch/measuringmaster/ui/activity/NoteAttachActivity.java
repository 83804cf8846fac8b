/*
 * Lets a note be attached to one item of the selected project (a plan, quick sketch, wall, thermo
 * item, picture or thermal picture), or shows the item it is already attached to. onCreate reads
 * three string extras. An attached id of "0" leads to openAttachList, which splits the project's
 * items into six name-only lists; any other id leads to showAttachedName, which shows the matching
 * item as one clickable label. Either click starts that item's activity with request code 2000,
 * and onActivityResult passes the returned note and attached ids back to this activity's caller
 * and finishes. onItemClick reads the model lists filled in openAttachList, so their order must
 * match the rows.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.ToDoAttachModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.adapter.NotesTodoAttachmentListAdapter;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent activity for attach notes to separate items.
 * <p/>
 */
public class NoteAttachActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra read in onCreate; the value "0" means the note has no attachment yet and the pick
     * lists are shown, any other value is looked up as an item id in showAttachedName.
     */
    public static final String KEY_NOTE_ATTACHED_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ATTACHED_ID";
    /**
     * Extra holding the note id that onItemClick forwards when a new item is picked from the
     * lists.
     */
    public static final String KEY_NOTE_ID_TO_BE_ATTACHED = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID_TO_BE_ATTACHED";
    /**
     * Extra holding the note id that showAttachedName forwards when the already attached item is
     * opened.
     */
    public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID";

    TextView headerName;
    TextView attachedName;
    /**
     * Headers and list views form six pairs (plan, sketch, wall, thermo, picture, thermal
     * picture); openAttachList hides both views of a pair together when that pair's check finds
     * nothing to show.
     */
    TextView text_plan;
    TextView text_sketch;
    TextView text_wall;
    TextView text_thermo;
    TextView text_picture;
    TextView text_thermal_picture;
    ListView plan_list;
    ListView wall_list;
    ListView sketch_list;
    ListView thermo_list;
    ListView picture_list;
    ListView thermal_picture_list;
    /**
     * Container of the six lists; set to GONE in favour of layout_no_list when nothing can be
     * picked or when an item is already attached.
     */
    LinearLayout layout_attach_notes;
    RelativeLayout layout_no_list;
    TextView selectHintText;
    NotesTodoAttachmentListAdapter attachmentPlanListAdapter;
    NotesTodoAttachmentListAdapter attachmentSketchListAdapter;
    NotesTodoAttachmentListAdapter attachmentWallListAdapter;
    NotesTodoAttachmentListAdapter attachmentThermoListAdapter;
    NotesTodoAttachmentListAdapter attachmentPictureListAdapter;
    NotesTodoAttachmentListAdapter attachmentThermalPictureListAdapter;

    /**
     * All three ids are copied from the launching intent's extras in onCreate and stay unchanged
     * afterwards.
     */
    String attachedId;
    String noteIdToBeAttached;
    String noteModelId;
    /**
     * Filled by getCurrentProject in onCreate; openAttachList and showAttachedName both read it.
     */
    private ProjectModel currentProject = null;

    /**
     * plansList and sketchList split the project's plans by isQuickSketch; each list view's row
     * order follows its model list, which lets onItemClick turn a row position into a model.
     */
    private List<PlanModel> plansList = null;
    private List<PlanModel> sketchList = null;
    /**
     * Held as the project returns them; pictureList mixes normal and thermal pictures, and both
     * openAttachList and onItemClick separate them by isThermalPicture.
     */
    private List<WallModel> wallList = null;
    private List<ThermoModel> thermoList = null;
    private List<PictureModel> pictureList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated without a parent and set as the content view only at the end,
        // after the chosen branch has filled its views.
        View wrappedView = View.inflate(this, R.layout.activity_to_do_attach, null);

        // Without storage permission the activity is restarted and returns at once, before any
        // extras are read or content view is set.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        } else {
            // Must run before openAttachList or showAttachedName, since both depend on
            // currentProject.
            currentProject = getCurrentProject();
            text_plan = (TextView) wrappedView.findViewById(R.id.text_plan);
            text_wall = (TextView) wrappedView.findViewById(R.id.text_wall);
            text_sketch = (TextView) wrappedView.findViewById(R.id.text_sketch);
            text_thermo = (TextView) wrappedView.findViewById(R.id.text_thermo);
            text_picture = (TextView) wrappedView.findViewById(R.id.text_picture);
            text_thermal_picture = (TextView) wrappedView.findViewById(R.id.text_thermal_picture);

            plan_list = (ListView) wrappedView.findViewById(R.id.plan_list);
            wall_list = (ListView) wrappedView.findViewById(R.id.wall_list);
            sketch_list = (ListView) wrappedView.findViewById(R.id.sketch_list);
            thermo_list = (ListView) wrappedView.findViewById(R.id.thermo_list);
            picture_list = (ListView) wrappedView.findViewById(R.id.picture_list);
            thermal_picture_list = (ListView) wrappedView.findViewById(R.id.thermal_picture_list);
            attachedName = (TextView) wrappedView.findViewById(R.id.plan_attached_name);
            layout_attach_notes = (LinearLayout) wrappedView.findViewById(R.id.layout_list_todo);
            layout_no_list = (RelativeLayout) wrappedView.findViewById(R.id.layout_no_list);
            selectHintText = (TextView) wrappedView.findViewById(R.id.text_select);
            selectHintText.setText(getResources().getString(R.string.select_to_add_note));
            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);

            setActionBarMode(23);
            setTitle(getResources().getString(R.string.note_attached_in));

            // getExtras and attachedId are dereferenced without checks, so the launching intent
            // has to carry the extras, and KEY_NOTE_ATTACHED_ID in particular.
            Bundle bundle = getIntent().getExtras();
            attachedId = bundle.getString(KEY_NOTE_ATTACHED_ID);
            noteIdToBeAttached = bundle.getString(KEY_NOTE_ID_TO_BE_ATTACHED);
            noteModelId = bundle.getString(KEY_NOTE_ID);

            // For example, attachedId "0" fills and shows the pick lists, while a plan's
            // identifier shows that plan's name as the only content.
            if (attachedId.equals("0")) {
                openAttachList();
            } else {
                showAttachedName();
            }
            setContentView(wrappedView);
        }
    }


    /**
     * Handler action bar clicks.
     *
     * @param view the view
     */
    @Override
    public void onActionBarItemClick(View view) {
        // Only the close icon is handled; it finishes without setting a result.
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Open list of items from Note Projects for note attach.
     */
    public void openAttachList() {
        // Six row lists, one per list view; rows hold only names, and a row's index is the link
        // back to its model.
        ArrayList<ToDoAttachModel> planItems = new ArrayList<ToDoAttachModel>();
        ArrayList<ToDoAttachModel> sketchItems = new ArrayList<ToDoAttachModel>();
        ArrayList<ToDoAttachModel> wallItems = new ArrayList<ToDoAttachModel>();
        ArrayList<ToDoAttachModel> thermoItems = new ArrayList<ToDoAttachModel>();
        ArrayList<ToDoAttachModel> pictureItems = new ArrayList<ToDoAttachModel>();
        ArrayList<ToDoAttachModel> thermalPictureItem = new ArrayList<ToDoAttachModel>();

        if (currentProject != null) {
            // Plans feed two sections: quick sketches go to sketchList and all others to
            // plansList, each keeping the project's order.
            List<PlanModel> allPlansList = currentProject.getPlans();
            plansList = new ArrayList<>();
            sketchList = new ArrayList<>();
            wallList = currentProject.getWalls();
            thermoList = currentProject.getThermoList();
            pictureList = currentProject.getPictures();

            for (PlanModel plan : allPlansList) {
                if (!plan.isQuickSketch()) {
                    plansList.add(plan);
                } else {
                    sketchList.add(plan);
                }
            }
        }
        // Five model lists are checked; both picture kinds count through pictureList. If all are
        // empty the lists are hidden, the no-items message is shown and no adapter is set.
        if (plansList.isEmpty() && wallList.isEmpty() && sketchList.isEmpty() && thermoList.isEmpty() && pictureList.isEmpty()) {
            layout_attach_notes.setVisibility(View.GONE);
            layout_no_list.setVisibility(View.VISIBLE);
            attachedName.setText(getResources().getString(R.string.no_items_found));
        } else {
            // Each non-empty list becomes name rows in the same order, so row position equals
            // model index; an empty list hides its header and list view.
            if (plansList.size() > 0) {
                for (PlanModel plan : plansList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    model.setName(plan.getName());
                    planItems.add(model);
                }
            } else {
                text_plan.setVisibility(View.GONE);
                plan_list.setVisibility(View.GONE);
            }
            if (sketchList.size() > 0) {
                for (PlanModel plan : sketchList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    model.setName(plan.getName());
                    sketchItems.add(model);
                }
            } else {
                text_sketch.setVisibility(View.GONE);
                sketch_list.setVisibility(View.GONE);
            }
            if (wallList.size() > 0) {
                for (WallModel wall : wallList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    model.setName(wall.getName());
                    wallItems.add(model);
                }
            } else {
                text_wall.setVisibility(View.GONE);
                wall_list.setVisibility(View.GONE);
            }
            if (thermoList.size() > 0) {
                for (ThermoModel thermoModel : thermoList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    model.setName(thermoModel.getName());
                    thermoItems.add(model);
                }
            }
            else {
                text_thermo.setVisibility(View.GONE);
                thermo_list.setVisibility(View.GONE);
            }

            // The picture and thermal sections depend on the project's hasPictureList and
            // hasThermalList, and both walk the same pictureList, keeping non-thermal or thermal
            // entries. For example, pictures [P1, T1, P2] with T1 thermal give picture rows P1, P2
            // and thermal row T1.
            if(currentProject.hasPictureList()) {
                for (PictureModel picture : pictureList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    if(!picture.isThermalPicture()) {
                        model.setName(picture.getName());
                        pictureItems.add(model);
                    }
                }
            }
            else {
                text_picture.setVisibility(View.GONE);
                picture_list.setVisibility(View.GONE);
            }

            if(currentProject.hasThermalList()) {
                for (PictureModel picture : pictureList) {
                    ToDoAttachModel model = new ToDoAttachModel();
                    if(picture.isThermalPicture()) {
                        model.setName(picture.getName());
                        thermalPictureItem.add(model);
                    }
                }
            }
            else {
                text_thermal_picture.setVisibility(View.GONE);
                thermal_picture_list.setVisibility(View.GONE);
            }

            // Adapters are set even for hidden sections. The activity is the click listener for
            // all six lists and tells them apart by view id. Sizing must follow setAdapter, since
            // it reads the adapter's rows.
            attachmentPlanListAdapter = new NotesTodoAttachmentListAdapter(planItems, this);
            plan_list.setAdapter(attachmentPlanListAdapter);
            plan_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(plan_list);

            attachmentSketchListAdapter = new NotesTodoAttachmentListAdapter(sketchItems, this);
            sketch_list.setAdapter(attachmentSketchListAdapter);
            sketch_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(sketch_list);

            attachmentWallListAdapter = new NotesTodoAttachmentListAdapter(wallItems, this);
            wall_list.setAdapter(attachmentWallListAdapter);
            wall_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(wall_list);

            attachmentThermoListAdapter = new NotesTodoAttachmentListAdapter(thermoItems, this);
            thermo_list.setAdapter(attachmentThermoListAdapter);
            thermo_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(thermo_list);


            attachmentPictureListAdapter = new NotesTodoAttachmentListAdapter(pictureItems, this);
            picture_list.setAdapter(attachmentPictureListAdapter);
            picture_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(picture_list);

            attachmentThermalPictureListAdapter = new NotesTodoAttachmentListAdapter(thermalPictureItem, this);
            thermal_picture_list.setAdapter(attachmentThermalPictureListAdapter);
            thermal_picture_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(thermal_picture_list);

        }
    }

    /**
     * Looks up the project by the app-wide selected project id and both stores it in
     * currentProject and returns it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Sets a list's height to the measured height of every adapter row plus the dividers between
     * them, so all rows are laid out at once. Returns without change if the list or its adapter is
     * null.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // The spec carries the list's current width but in UNSPECIFIED mode, so rows are measured
        // without a width limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so the adapter may reuse
            // one view for all measurements.
            view = listAdapter.getView(i, view, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only sit between rows, hence count minus one. For example, three rows of 48 px
        // with a 2 px divider give 144 + 2 × 2 = 148 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Requests a new layout pass so the new height takes effect.
        listView.requestLayout();
    }

    /**
     * Show name and attached model to the note.
     */
    public void showAttachedName() {
        // Swaps the lists for the single label, then checks the attached id against plans, walls,
        // thermo items and pictures in that order. Each match overwrites the label text and click
        // listener, so if an id matched several kinds the last one wins; with no match the label
        // keeps its layout text.
        layout_attach_notes.setVisibility(View.GONE);
        layout_no_list.setVisibility(View.VISIBLE);

        if (currentProject != null) {
            final PlanModel plan = currentProject.getPlanById(attachedId);

            if (plan != null) {
                // The plan is looked up again by id only to mark it modified.
                currentProject.getPlanById(attachedId).setModified(true);
                // For a plan named Kitchen the label reads the added_to string, a space, then
                // "Kitchen" in quotes.
                String attachedModelName = "\"" + plan.getName() + "\"";
                attachedName.setText(getResources().getString(R.string.added_to) + " " + attachedModelName);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both branches build the same intent, so plans and quick sketches both
                        // open PlanActivity; here noteModelId is sent, not noteIdToBeAttached.
                        if (!plan.isQuickSketch()) {
                            Intent planViewIntent = new Intent(getApplicationContext(), PlanActivity.class);
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteModelId);
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
                            // Request code 2000 is shared by every launch here and in onItemClick,
                            // and onActivityResult handles it.
                            startActivityForResult(planViewIntent, 2000);
                        } else {
                            Intent planViewIntent = new Intent(getApplicationContext(), PlanActivity.class);
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteModelId);
                            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
                            startActivityForResult(planViewIntent, 2000);
                        }
                    }
                });
            }

            final WallModel wall = currentProject.getWallById(attachedId);
            if (wall != null) {
                currentProject.getWallById(attachedId).setModified(true);
                String attachedModelName = "\"" + wall.getName() + "\"";
                attachedName.setText(getResources().getString(R.string.added_to) + " " + attachedModelName);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent wallViewIntent = new Intent(getApplicationContext(), WallViewActivity.class);
                        // WallViewActivity uses its own key prefix and, unlike plans, also
                        // receives the project id.
                        wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
                        wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_NOTE_ID", noteModelId);
                        wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.NOTE_ACTIVITY", true);
                        startActivityForResult(wallViewIntent, 2000);
                    }
                });
            }

            final ThermoModel thermoModel = currentProject.getThermoById(attachedId);
            if(thermoModel!=null){
                currentProject.getThermoById(attachedId).setModified(true);
                String attachedModelName = "\"" + thermoModel.getName() + "\"";
                attachedName.setText(getResources().getString(R.string.added_to) + " " + attachedModelName);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent thermoViewIntent = new Intent(getApplicationContext(), ThermoActivity.class);
                        // Thermo items pass their identifier under the KEY_PLAN_ID key.
                        thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", thermoModel.getIdentifier());
                        thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteModelId);
                        thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
                        startActivityForResult(thermoViewIntent, 2000);
                    }
                });
            }

            final PictureModel pictureModel = currentProject.getPictureModelById(attachedId);
            if(pictureModel!=null){
                currentProject.getPictureModelById(attachedId).setModified(true);
                String attachedModelName = "\"" + pictureModel.getName() + "\"";
                attachedName.setText(getResources().getString(R.string.added_to) + " " + attachedModelName);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent pictureViewIntent;
                        // The picture's thermal flag selects ThermalActivity or PictureActivity;
                        // the extras are the same for both.
                        if(pictureModel.isThermalPicture()) {
                            pictureViewIntent = new Intent(getApplicationContext(), ThermalActivity.class);
                        }
                        else {
                            pictureViewIntent = new Intent(getApplicationContext(), PictureActivity.class);
                        }
                        pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", pictureModel.getIdentifier());
                        pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteModelId);
                        pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
                        startActivityForResult(pictureViewIntent, 2000);
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent != null && parent.getId() == R.id.plan_list) {
            PlanModel planModel = plansList.get(position);
            Intent planViewIntent = new Intent(getApplicationContext(), PlanActivity.class);
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", planModel.getIdentifier());
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteIdToBeAttached);
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
            startActivityForResult(planViewIntent, 2000);
        }
        if (parent != null && parent.getId() == R.id.sketch_list) {
            PlanModel planModel = sketchList.get(position);
            Intent planViewIntent = new Intent(getApplicationContext(), PlanActivity.class);
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", planModel.getIdentifier());
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteIdToBeAttached);
            planViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
            startActivityForResult(planViewIntent, 2000);
        }



        if (parent != null && parent.getId() == R.id.wall_list) {
            WallModel wallModel = wallList.get(position);
            Intent wallViewIntent = new Intent(getApplicationContext(), WallViewActivity.class);
            wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", wallModel.getIdentifier());
            // The wall and thermo intents also carry the project id, read from currentProject.
            wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
            wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_NOTE_ID", noteIdToBeAttached);
            wallViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.NOTE_ACTIVITY", true);
            startActivityForResult(wallViewIntent, 2000);
        }

        if (parent != null && parent.getId() == R.id.thermo_list) {
            ThermoModel thermoModel = thermoList.get(position);
            Intent thermoViewIntent = new Intent(getApplicationContext(), ThermoActivity.class);
            thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", thermoModel.getIdentifier());
            thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteIdToBeAttached);
            thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
            thermoViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            startActivityForResult(thermoViewIntent, 2000);
        }

        // Pictures are split again the same way as in openAttachList, so a position in either
        // picture list indexes the matching split list. With pictures [P1, T1, P2], position 1 in
        // picture_list gives P2 and position 0 in thermal_picture_list gives T1.
        if (parent != null && (parent.getId() == R.id.picture_list || parent.getId() == R.id.thermal_picture_list)) {
            final List<PictureModel> allPictures = new ArrayList<>();
            final List<PictureModel> thermalPictures = new ArrayList<>();
            for (PictureModel pictureModel : pictureList) {
                if(pictureModel.isThermalPicture()) {
                    thermalPictures.add(pictureModel);
                }
                else {
                    allPictures.add(pictureModel);
                }
            }

            PictureModel pictureModel;

            if(parent.getId() == R.id.picture_list)
                pictureModel = allPictures.get(position);
            else
                pictureModel = thermalPictures.get(position);

            final Intent pictureViewIntent;
            // The chosen picture's own flag picks the activity, so rows from the thermal list open
            // ThermalActivity.
            if(pictureModel.isThermalPicture()) {
                pictureViewIntent = new Intent(getApplicationContext(), ThermalActivity.class);
            }
            else {
                pictureViewIntent = new Intent(getApplicationContext(), PictureActivity.class);
            }
            pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", pictureModel.getIdentifier());
            pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", noteIdToBeAttached);
            pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY", true);
            pictureViewIntent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            startActivityForResult(pictureViewIntent, 2000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK for request 2000 the returned note and attached ids are copied onto this
        // activity's own launch intent, which becomes the result, but only when a note id came
        // back. Every branch finishes, so any return from a child, cancel included, closes this
        // screen.
        if(resultCode==RESULT_OK&&(requestCode==2000||requestCode==2000)){
            Intent resultIntent = getIntent();
            String noteId = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String idAttached = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            if(noteId != null) {
                resultIntent.putExtra("EXTRA_KEY_NOTE_ID", noteId);
                resultIntent.putExtra("EXTRA_KEY_ATTACHED_ID", idAttached);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        } else if (resultCode==1){
            // A result code of 1 is forwarded to the caller with the unchanged launch intent.
            setResult(1,getIntent());
            finish();
        }else {
            finish();
        }
    }
}
