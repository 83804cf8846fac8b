/*
 * Lets the user link a to-do to one item of the current project, or shows the item it is already
 * linked to. onCreate reads the launch extras: an attached id of "0" makes openAttachList fill six
 * sections (plans, quick sketches, walls, thermo items, pictures, thermal pictures), and any other
 * id makes showAttachedName show that item's name. Tapping a row or the name opens the item's
 * editor with request code 2000 and the to-do id. onActivityResult then passes the returned note
 * and attachment ids back to this activity's caller and finishes. The model lists filled by
 * openAttachList are read again by onItemClick, which maps a tapped position back to a model by
 * index.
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
 * Acts as the item-click listener for all six section lists, so onItemClick tells the sections
 * apart by the parent view's id.
 */
public class ToDoAttachActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra with the id of the item the to-do is already attached to. The value "0" means no
     * attachment, and the pick lists are shown instead.
     */
    public static final String KEY_TODO_ATTACHED_ID = "com.bosch.measuringmaster.ui.activity.KEY_TODO_ATTACHED_ID";
    /**
     * Extra with the to-do id that is sent as the note id when the user picks a new item from the
     * lists.
     */
    public static final String KEY_TODO_ID_TO_BE_ATTACHED = "com.bosch.measuringmaster.ui.activity.KEY_TODO_ID_TO_BE_ATTACHED";
    public static final String KEY_TODO_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_TODO_PROJECT_ID";
    /**
     * Extra with the to-do id that is sent as the note id when the user opens the item already
     * attached.
     */
    public static final String KEY_TODO_ID = "com.bosch.measuringmaster.ui.activity.KEY_TODO_ID";
    public static final String TODO_ACTIVITY = "com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY";


    /**
     * Shows either the "added to" label with the attached item's name or the no-items message; it
     * is only clickable after showAttachedName sets a listener.
     */
    TextView attachedName;
    /**
     * Each list is paired with a header text view below; when a section is empty, openAttachList
     * hides both together.
     */
    ListView plan_list;
    ListView wall_list;
    ListView sketch_list;
    ListView thermo_list;
    ListView picture_list;
    ListView thermal_picture_list;
    TextView text_plan;
    TextView text_wall;
    TextView text_sketch;
    TextView text_thermo;
    TextView text_picture;
    TextView text_thermal_picture;
    /**
     * layout_attach_todo holds the pick lists and layout_no_list holds attachedName; the no-items
     * case and showAttachedName hide the first and show the second.
     */
    LinearLayout layout_attach_todo;
    RelativeLayout layout_no_list;

    NotesTodoAttachmentListAdapter toDoPlanListAdapter;
    NotesTodoAttachmentListAdapter toDoSketchListAdapter;
    NotesTodoAttachmentListAdapter toDoWallListAdapter;
    NotesTodoAttachmentListAdapter toDoThermoListAdapter;
    NotesTodoAttachmentListAdapter toDoPictureListAdapter;
    NotesTodoAttachmentListAdapter toDoThermalPictureListAdapter;
    private ProjectModel currentProject;
    /**
     * Model lists kept in the same order as the adapter rows, so a row position indexes straight
     * into them. pictureList holds both normal and thermal pictures; onItemClick splits it again.
     */
    private List<PlanModel> plansList = null;
    private List<PlanModel> sketchList = null;
    private List<WallModel> wallList = null;
    private List<ThermoModel> thermoList = null;
    private List<PictureModel> pictureList = null;
    /**
     * Taken from the launch extras in onCreate.
     */
    String attachedId;
    String todoModelId;

    String todoIdToBeAttached;

    private boolean ifFromTodoNote = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent and populated before setContentView, so every findViewById goes
        // through rootView rather than the activity.
        View rootView = View.inflate(this, R.layout.activity_to_do_attach, null);
        if (!DeviceUtils.checkStoragePermission(this)) {
            this.restartActivity(this);
        } else {
            // getCurrentProject also assigns the field itself; the later steps read currentProject
            // from this point on.
            currentProject = getCurrentProject();

            text_plan = (TextView) rootView.findViewById(R.id.text_plan);
            text_wall = (TextView) rootView.findViewById(R.id.text_wall);
            text_sketch = (TextView) rootView.findViewById(R.id.text_sketch);
            text_thermo = (TextView) rootView.findViewById(R.id.text_thermo);
            text_picture = (TextView) rootView.findViewById(R.id.text_picture);
            text_thermal_picture = (TextView) rootView.findViewById(R.id.text_thermal_picture);
            plan_list = (ListView) rootView.findViewById(R.id.plan_list);
            wall_list = (ListView) rootView.findViewById(R.id.wall_list);
            sketch_list = (ListView) rootView.findViewById(R.id.sketch_list);
            thermo_list = (ListView) rootView.findViewById(R.id.thermo_list);
            picture_list = (ListView) rootView.findViewById(R.id.picture_list);
            thermal_picture_list = (ListView) rootView.findViewById(R.id.thermal_picture_list);
            attachedName = (TextView) rootView.findViewById(R.id.plan_attached_name);
            layout_attach_todo = (LinearLayout) rootView.findViewById(R.id.layout_list_todo);
            layout_no_list = (RelativeLayout) rootView.findViewById(R.id.layout_no_list);

            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(23);

            // The caller must supply extras containing KEY_TODO_ATTACHED_ID, since equals is
            // called on it directly below.
            Bundle extras = getIntent().getExtras();

            attachedId = extras.getString(KEY_TODO_ATTACHED_ID);
            todoIdToBeAttached = extras.getString(KEY_TODO_ID_TO_BE_ATTACHED);
            todoModelId = extras.getString(KEY_TODO_ID);

            ifFromTodoNote = extras.getBoolean(TODO_ACTIVITY);

            // "0" selects choosing a new attachment. Any other value is treated as an item id and
            // looked up among the project's items.
            if (attachedId.equals("0")) {
                openAttachList();
            } else {
                showAttachedName();
            }
            // Set last so the screen first appears with its lists or label already filled.
            setContentView(rootView);
        }

    }

    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * The local lists below have the same names as the model fields but hold display rows. Inside
     * this method, "this." refers to the PlanModel/WallModel/etc. fields and the bare names refer
     * to the adapter row lists.
     */
    public void openAttachList() {
        ArrayList<ToDoAttachModel> plansList = new ArrayList<>();
        ArrayList<ToDoAttachModel> sketchList = new ArrayList<>();
        ArrayList<ToDoAttachModel> wallList = new ArrayList<>();
        ArrayList<ToDoAttachModel> thermoList = new ArrayList<>();
        ArrayList<ToDoAttachModel> pictureList = new ArrayList<>();
        ArrayList<ToDoAttachModel> thermalPictureList = new ArrayList<>();
        if (currentProject != null) {

            List<PlanModel> planModels = currentProject.getPlans();

            // Plans are split by isQuickSketch into regular plans and quick sketches, keeping
            // project order. Example: plans [A, S1, B] with S1 a quick sketch give plansList [A,
            // B] and sketchList [S1].
            this.plansList = new ArrayList<>();
            this.sketchList = new ArrayList<>();

            // Walls, thermo items and pictures come straight from the project's getters without
            // filtering here.
            this.wallList = currentProject.getWalls();
            this.thermoList = currentProject.getThermoList();
            this.pictureList = currentProject.getPictures();

            for (PlanModel planModel : planModels) {
                if (!planModel.isQuickSketch()) {
                    this.plansList.add(planModel);
                } else {
                    this.sketchList.add(planModel);
                }
            }

        }

        // When all five model lists are empty, the pick lists are hidden and only the no-items
        // message shows. Thermal pictures count through pictureList.
        if (this.plansList.isEmpty() && this.wallList.isEmpty() && this.sketchList.isEmpty() && this.thermoList.isEmpty() && this.pictureList.isEmpty()) {
            layout_attach_todo.setVisibility(View.GONE);
            layout_no_list.setVisibility(View.VISIBLE);
            attachedName.setText(getResources().getString(R.string.no_items_found));

        } else {


            // Each non-empty section gets one row per model carrying only its name, in model-list
            // order. An empty section has its header and list hidden, but its adapter is still set
            // below with no rows.
            if (this.plansList.size() > 0) {
                for (PlanModel planModel : this.plansList) {
                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();

                    todoAttachModel.setName(planModel.getName());

                    plansList.add(todoAttachModel);
                }
            } else {
                text_plan.setVisibility(View.GONE);
                plan_list.setVisibility(View.GONE);
            }


            if (this.sketchList.size() > 0) {
                for (PlanModel planModel : this.sketchList) {
                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();

                    todoAttachModel.setName(planModel.getName());

                    sketchList.add(todoAttachModel);
                }
            } else {
                text_sketch.setVisibility(View.GONE);
                sketch_list.setVisibility(View.GONE);
            }

            if (this.wallList.size() > 0) {
                for (WallModel wallModel : this.wallList) {

                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();

                    todoAttachModel.setName(wallModel.getName());

                    wallList.add(todoAttachModel);
                }
            } else {
                text_wall.setVisibility(View.GONE);
                wall_list.setVisibility(View.GONE);
            }


            if (this.thermoList.size() > 0) {
                for (ThermoModel thermoModel : this.thermoList) {
                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();

                    todoAttachModel.setName(thermoModel.getName());

                    thermoList.add(todoAttachModel);
                }
            } else {
                text_thermo.setVisibility(View.GONE);
                thermo_list.setVisibility(View.GONE);
            }

            // The picture section is gated by hasPictureList rather than by size. The loop keeps
            // only non-thermal pictures, so a row's position counts only those pictures.
            if (currentProject.hasPictureList()) {
                for (PictureModel pictureModel : this.pictureList) {
                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();
                    if (!pictureModel.isThermalPicture()) {
                        todoAttachModel.setName(pictureModel.getName());

                        pictureList.add(todoAttachModel);
                    }
                }
            } else {
                text_picture.setVisibility(View.GONE);
                picture_list.setVisibility(View.GONE);
            }


            // Same as the picture section but keeps only thermal pictures, so thermal row
            // positions count thermal pictures alone.
            if (currentProject.hasThermalList()) {
                for (PictureModel pictureModel : this.pictureList) {
                    ToDoAttachModel todoAttachModel = new ToDoAttachModel();
                    if (pictureModel.isThermalPicture()) {
                        todoAttachModel.setName(pictureModel.getName());

                        thermalPictureList.add(todoAttachModel);
                    }
                }
            } else {
                text_thermal_picture.setVisibility(View.GONE);
                thermal_picture_list.setVisibility(View.GONE);
            }


            // Every section, hidden or not, gets its adapter and this activity as click listener.
            // The height helper then sizes each list to the full height of its rows so no list
            // scrolls on its own.
            toDoPlanListAdapter = new NotesTodoAttachmentListAdapter(plansList, this);
            plan_list.setAdapter(toDoPlanListAdapter);
            plan_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(plan_list);

            toDoSketchListAdapter = new NotesTodoAttachmentListAdapter(sketchList, this);
            sketch_list.setAdapter(toDoSketchListAdapter);
            sketch_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(sketch_list);

            toDoWallListAdapter = new NotesTodoAttachmentListAdapter(wallList, this);
            wall_list.setAdapter(toDoWallListAdapter);
            wall_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(wall_list);


            toDoThermoListAdapter = new NotesTodoAttachmentListAdapter(thermoList, this);
            thermo_list.setAdapter(toDoThermoListAdapter);
            thermo_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(thermo_list);

            toDoPictureListAdapter = new NotesTodoAttachmentListAdapter(pictureList, this);
            picture_list.setAdapter(toDoPictureListAdapter);
            picture_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(picture_list);

            toDoThermalPictureListAdapter = new NotesTodoAttachmentListAdapter(thermalPictureList, this);
            thermal_picture_list.setAdapter(toDoThermalPictureListAdapter);
            thermal_picture_list.setOnItemClickListener(this);
            setListViewHeightBasedOnChildren(thermal_picture_list);
        }


    }

    /**
     * Looks up the app's selected project id through the project manager. The result is stored in
     * currentProject as well as returned.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }


    /**
     * Gives the list an explicit height: the sum of every row's measured height plus one divider
     * between each pair of rows. Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
     * 304 px. A null list or a list without an adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                // pre-condition
                return;
            }

            int totalHeight = 0;
            View view = null;
            // Built in UNSPECIFIED mode, so the list's current width, which can still be 0 before
            // layout, does not limit the measured width.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous row view is passed back as the convertView, so rows may be measured
                // in a reused view instead of a new one each time.
                view = listAdapter.getView(i, view, listView);

                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Height is measured unconstrained, so each row reports the full height its
                // content wants.
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The divider count is one less than the row count, since dividers sit only between
            // rows.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            // Asks for a new layout pass so the changed height takes effect.
            listView.requestLayout();
        }

    }

    /**
     * Hides the pick lists and fills the label for the attached item. attachedId is checked as a
     * plan, wall, thermo item and picture in that order. Each match marks the model modified and
     * replaces the label text and click listener, so a later match wins. If nothing matches, the
     * label keeps its layout text and gets no listener.
     */
    public void showAttachedName() {
        layout_attach_todo.setVisibility(View.GONE);
        layout_no_list.setVisibility(View.VISIBLE);

        if (currentProject != null) {

            // The same id is looked up again on the next lines to set the modified flag; both
            // lookups use the same project and id.
            final PlanModel plan = currentProject.getPlanById(attachedId);
            if (plan != null ) {
                final PlanModel tempPlan = currentProject.getPlanById(attachedId);
                tempPlan.setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " \"" + plan.getName() + "\"");
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (!plan.isQuickSketch()) {
                            Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoModelId);
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
                            // Every editor launch in this class uses request code 2000, which
                            // onActivityResult checks for.
                            startActivityForResult(intent, 2000);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoModelId);
                            intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
                            startActivityForResult(intent, 2000);
                        }


                    }
                });
            }

            final WallModel wall = currentProject.getWallById(attachedId);
            if (wall != null) {
                currentProject.getWallById(attachedId).setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " \"" + wall.getName() + "\"");
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getApplicationContext(), WallViewActivity.class);
                        // Wall extras use keys prefixed with WallViewActivity, unlike the other
                        // editors, and also carry the project id.
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_NOTE_ID", todoModelId);
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.TODO_ACTIVITY", true);
                        startActivityForResult(intent, 2000);


                    }
                });
            }

            final ThermoModel thermo = currentProject.getThermoById(attachedId);
            if (thermo != null) {
                currentProject.getThermoById(attachedId).setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " \"" + thermo.getName() + "\""
                );
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getApplicationContext(), ThermoActivity.class);
                        // The thermo item's id is sent under the KEY_PLAN_ID key, as the picture
                        // branch below also does.
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", thermo.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoModelId);
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
                        startActivityForResult(intent, 2000);

                    }
                });
            }


            final PictureModel picture = currentProject.getPictureModelById(attachedId);
            if (picture != null) {
                currentProject.getPictureModelById(attachedId).setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " \"" + picture.getName() + "\"");
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The target activity is chosen per picture: thermal pictures open
                        // ThermalActivity, others open PictureActivity.
                        Intent intent = new Intent(getApplicationContext(), (picture.isThermalPicture() ? ThermalActivity.class : PictureActivity.class));
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", picture.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoModelId);
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
                        startActivityForResult(intent, 2000);

                    }
                });
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the model field lists, which openAttachList filled in the same order as
        // each section's rows. That shared order is what maps a tapped row back to its model.
        if (parent != null && parent.getId() == R.id.plan_list) {
            PlanModel planToAttach = plansList.get(position);
                Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", planToAttach.getIdentifier());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoIdToBeAttached);
                intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
                startActivityForResult(intent, 2000);
        }

        if (parent != null && parent.getId() == R.id.sketch_list) {
            PlanModel planToAttach = sketchList.get(position);
            Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", planToAttach.getIdentifier());
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoIdToBeAttached);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
            startActivityForResult(intent, 2000);
        }

        if (parent != null && parent.getId() == R.id.wall_list) {
            WallModel wallToAttachModel = wallList.get(position);
            Intent intent = new Intent(getApplicationContext(), WallViewActivity.class);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", wallToAttachModel.getIdentifier());
            // The wall editor receives the project id and prefixed keys, the same as when opening
            // an attached wall.
            intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
            intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_NOTE_ID", todoIdToBeAttached);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.TODO_ACTIVITY", true);
            startActivityForResult(intent, 2000);
        }


        if (parent != null && parent.getId() == R.id.thermo_list) {
            ThermoModel thermoToAttachModel = thermoList.get(position);
            Intent intent = new Intent(getApplicationContext(), ThermoActivity.class);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", thermoToAttachModel.getIdentifier());
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoIdToBeAttached);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            startActivityForResult(intent, 2000);
        }

        // Both picture sections share this branch. pictureList is split again in the same order as
        // openAttachList, so each section's position indexes the matching sublist. Example: [P1,
        // T1, P2] with T1 thermal gives picture rows P1, P2; tapping position 1 in picture_list
        // selects P2.
        if (parent != null && (parent.getId() == R.id.picture_list || parent.getId() == R.id.thermal_picture_list)) {
            List<PictureModel> pictureModelList = new ArrayList<>();
            List<PictureModel> thermalModelList = new ArrayList<>();

            for (PictureModel pictureModel : pictureList) {
                if (pictureModel.isThermalPicture()) {
                    thermalModelList.add(pictureModel);
                } else {
                    pictureModelList.add(pictureModel);
                }
            }

            // The chosen list depends on the section tapped, and the editor class depends on the
            // picture itself. A thermal-section pick opens ThermalActivity.
            PictureModel toAttachModel = parent.getId() == R.id.picture_list ? pictureModelList.get(position) : thermalModelList.get(position);
            Intent intent = new Intent(getApplicationContext(), (toAttachModel.isThermalPicture() ? ThermalActivity.class : PictureActivity.class));
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", toAttachModel.getIdentifier());
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", todoIdToBeAttached);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY", true);
            intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            startActivityForResult(intent, 2000);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success from an editor, the note id and attachment id it returned are copied onto
        // this activity's launching intent and sent back as its result. data must be non-null
        // here, since its extras are read directly.
        if (resultCode == RESULT_OK && (requestCode == 2000 || requestCode == 2000)) {

            Intent intent = getIntent();
            String attachedId = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String attachedCategoryId =data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            // The result is set only when a note id came back. Otherwise the activity finishes
            // without calling setResult.
            if (attachedId != null) {
                intent.putExtra("EXTRA_KEY_NOTE_ID", attachedId);
                intent.putExtra("EXTRA_KEY_ATTACHED_ID",attachedCategoryId);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (resultCode == 1) {
            setResult(1, getIntent());
            finish();
        } else {
            // Any other outcome also closes this activity, so returning from an editor always ends
            // it.
            finish();
        }

    }
}
