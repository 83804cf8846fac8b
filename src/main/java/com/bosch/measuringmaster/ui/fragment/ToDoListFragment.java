package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.ui.adapter.ToDoListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens for clicks on its own layouts and on the delete icons in the adapter's cells, and for
 * item clicks on the to-do grid.
 */
public class ToDoListFragment extends BaseListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Request code given to the delete dialog as its target code; onActivityResult refreshes only
     * when it sees this code.
     */
    private static final int REFRESH_FRAGMENT = 1;
    private RelativeLayout relativeLayoutWithTodo,relativeLayoutNoTodo;
    private LinearLayout linearLayoutNoTodo;
    public static View planView;
    private GridView gridViewTodo;
    ProjectModel currentProject;
    private ImageView imageCreateIcon;
    private ProjectListAdapter projectAdapter;
    private ToDoListAdapter todoAdapter;
    NoteModel todo;
    TextView label_todo_name;
    private MyDialogFragment deleteDialog;
    /**
     * Static so the nested static dialog can read the to-do chosen for deletion; it survives a
     * configuration change but not the loss of the process.
     */
    public static NoteModel currentTodo ;
    private ArrayList<NoteModel> todoList;
    ExportSettings exportSettings;
    /**
     * A list of size 1 holds only the null create placeholder, so the project has no to-dos.
     */
    private static final int EMPTY_PLAN_LIST = 1;
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    /**
     * Set when a delete icon is clicked and written to the saved state, so a recreated fragment
     * knows the delete popup was open.
     */
    Boolean isShowingDialog = false;

    public static ToDoListFragment newInstance() {
        // An empty arguments bundle, since opening and creating a to-do copy the arguments into
        // the intent.
        ToDoListFragment fragment = new ToDoListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_to_do_list, container, false);
        // Without permission no view is bound and the fields stay null, which onResume checks
        // through linearLayoutNoTodo before refreshing.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            currentProject = getCurrentProject();

            // Empty to-do list
            linearLayoutNoTodo = (LinearLayout) view.findViewById(R.id.linearLayoutNoToDo);
            linearLayoutNoTodo.setOnClickListener(this);

            // To-do grid
            relativeLayoutWithTodo = (RelativeLayout) view.findViewById(R.id.relativeLayoutwithToDo);
            relativeLayoutWithTodo.setOnClickListener(this);
            gridViewTodo = (GridView) view.findViewById(R.id.grid_view_todo);
            gridViewTodo.setOnItemClickListener(this);

            // Create to-do icon
            imageCreateIcon = (ImageView) view.findViewById(R.id.imageCreateIcon);
            imageCreateIcon.setOnClickListener(this);

            relativeLayoutNoTodo = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoToDo);
            relativeLayoutNoTodo.setOnClickListener(this);

            // When the delete popup was open before recreation, the soft keyboard is kept hidden
            // while the dialog comes back.
            if(savedInstanceState!=null){
                isShowingDialog= savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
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
        // The key is only written when true; a missing key reads back as false from getBoolean, so
        // both cases restore correctly.
        if(isShowingDialog){
            outState.putBoolean(DELETE_POPUP_OPEN,isShowingDialog);
        }

    }



    @Override public void onClick(View view) {
        // The first three cases fall through on purpose, so the create icon and both empty-state
        // layouts all start a new to-do.
        switch (view.getId()) {
            case R.id.imageCreateIcon:

            case R.id.linearLayoutNoToDo:

            case R.id.relativeLayoutNoToDo:
                newtoDo();
                break;



            // The delete icon's tag carries its NoteModel; it is stored in currentTodo before the
            // dialog is shown, because the dialog builds its message and deletes from that static
            // field.
            case R.id.icon_delete_todo:
                isShowingDialog = true;
                currentTodo= (NoteModel) view.getTag();
            onDeleteTodo((NoteModel) view.getTag());
                break;



        }
    }

    /**
     * Targeting this fragment with REFRESH_FRAGMENT lets the dialog's delete button call back into
     * onActivityResult and refresh the grid.
     */
    private void onDeleteTodo(NoteModel todo) {
        deleteDialog = new MyDialogFragment();
        deleteDialog.setTodoData(todo);
        deleteDialog.setTargetFragment(this, REFRESH_FRAGMENT);
        deleteDialog.show(getFragmentManager(), "MyDialog");

    }
    

    /**
     * Static nested class, so the framework can recreate it with its no-argument constructor after
     * a configuration change.
     */
    public static class MyDialogFragment extends DialogFragment {
        NoteModel todoData;

        public void setTodoData(NoteModel data) {
            todoData = data;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Brought back after the process was killed, the static currentTodo is gone, so the
            // dialog closes instead of asking about a to-do it does not know.
            if (currentTodo == null) {
                setShowsDialog(false);
                dismiss();
            }
        }


        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The question ends with the to-do's name and a question mark, taken from currentTodo.
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentTodo.getName() + "?");

            builder.setTitle(R.string.delete_to_do_dialog);

            builder.setCancelable(true);

            builder.setPositiveButton(R.string.delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
                            // An attached identifier equal to exactly "0" is deleted with
                            // deleteTodo and then the project is saved here. Any other value, null
                            // included, goes through deleteNote with no save in this method.
                            if(currentTodo.getAttachedIdentifier() == null
                                    || !currentTodo.getAttachedIdentifier().equals("0")){
                                projectManager.deleteNote(
                                        MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                                                .getProjectById(MeasuringMasterApp.getSelectedprojID()), currentTodo);
                            }else{
                                projectManager.deleteTodo(
                                        MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                                                .getProjectById(MeasuringMasterApp.getSelectedprojID()), currentTodo);
                                projectManager.saveProject(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                                        .getProjectById(MeasuringMasterApp.getSelectedprojID()));
                            }


                            // The extra and result code 130 are not read by this fragment's
                            // onActivityResult, which checks only the request code and RESULT_OK.
                            getActivity().setResult(130);
                            Intent intent = new Intent().putExtra("delete", 130);
                            // Calling the target directly rather than through the activity is what
                            // makes the grid refresh as soon as the delete is confirmed.
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK, intent);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });


            // Get the AlertDialog from create()
            return builder.create();
        }
    }



        /**
         * Only saves when permission is granted, matching onCreateView, which binds nothing
         * without it.
         */
        @Override public void onPause() {

            if (DeviceUtils
                    .checkStoragePermission(getActivity())) {
                saveTextTitle();
            }
            super.onPause();
        }

        /**
         * On phones only, stores the to-do list title in the export settings before the screen
         * goes away.
         */
        private void saveTextTitle() {

            if (!DeviceUtils.isTablet(getActivity())) {
                ExportSettings exportSettings = getExportSettings();
                if (exportSettings != null) {
                    exportSettings.setTitleName(getResources().getString(R.string.to_do_list));
                    exportSettings.store();
                }
            }
        }

        /**
         * Loads the export settings once and caches them in the field; it returns null while the
         * fragment has no activity.
         */
        private ExportSettings getExportSettings() {
            if (exportSettings == null && getActivity() != null) {
                exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
            }
            return exportSettings;
        }

    @Override public void onResume() {
        super.onResume();
        if (DeviceUtils
                .checkStoragePermission(getActivity()) && linearLayoutNoTodo != null) {
        List<NoteModel> noteList=refreshPlanList(linearLayoutNoTodo, relativeLayoutWithTodo);
        if (gridViewTodo != null) {
            // Create the adapter to convert the array to views
            todoAdapter = new ToDoListAdapter(getActivity(), noteList);
            todoAdapter.setOnClickListener(this);
            gridViewTodo.setAdapter(todoAdapter);

        }
        }
    }
    /**
     * Marks the project as selected in the project adapter and makes it the project used by later
     * refreshes.
     */
    private void setCurrentProject(ProjectModel currentProject) {
        projectAdapter.setSelectedItem(currentProject);
        this.currentProject = currentProject;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null parent leaves the id at 0, which matches neither grid, so the click is ignored.
        int parentViewId = 0;
        if (parent != null) {
            parentViewId = parent.getId();
        }

        if (parentViewId == R.id.grid_view_projects) {

            setCurrentProject(projectAdapter.getItem(position));
        } else if (parentViewId == R.id.grid_view_todo) {

                // Position 0 holds the null placeholder from refreshPlanList, so tapping it
                // creates a new to-do instead of opening one.
                NoteModel tod = todoAdapter.getItem(position);
            if (tod == null) {
                newtoDo();
            } else {
                Intent intent = new Intent(getActivity(), ToDoActivity.class);
                // The fragment's arguments are copied first, then the to-do id, its attached id
                // and a created flag of false are added, so the activity opens an existing to-do.
                intent.putExtras(this.getArguments());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_ID", tod.getIdentifier());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID", tod.getAttachedIdentifier());
                intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_CREATED", false);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the delete dialog's confirmed result triggers a refresh; other results leave the
        // grid unchanged.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            List<NoteModel> todolList=refreshPlanList(linearLayoutNoTodo, relativeLayoutWithTodo);
            if (gridViewTodo != null) {
                // Create the adapter to convert the array to views
                todoAdapter = new ToDoListAdapter(getActivity(),  todolList);
                todoAdapter.setOnClickListener(this);
                gridViewTodo.setAdapter(todoAdapter);

            }
        }
    }

    public List<NoteModel> refreshPlanList(LinearLayout noToDosLayout, RelativeLayout todoLayout) {
        todoList=new ArrayList<>();
        if (currentProject != null) {
            // Project to-dos are loaded from storage only when the project does not hold them yet.
            if(!currentProject.hasTodo()){
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectTodo(currentProject, 20f);
                Log.e("loadProjectTodo","todosize"+todoList.size());
            }
            // Null entries in the project's own to-do list are skipped.
            for (int i=0;i<currentProject.getTodo().size();i++){
                if(currentProject.getTodo().get(i)!=null){
                    todoList.add(currentProject.getTodo().get(i));
                }
            }
            // Each collection is loaded only if the project does not have it yet, so the loops
            // below see loaded plans, walls, pictures and thermo measurements.
            if (!currentProject.hasPlans()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20f);
            }
            if (!currentProject.hasWalls()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20f);
            }
            if (!currentProject.hasPictureList()) {

                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20f);
            }
            if (!currentProject.hasThermoMeasuring()) {

                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20f);
            }

            List<PlanModel> plans=currentProject.getPlans();
            for(PlanModel plan:plans){
                List<NoteModel> todoList2=plan.getAllNotes();
                for(NoteModel note:todoList2){
                    if(note.getNoteType()== NoteType.Todos){
                        todoList.add(note);
                    }
                }
            }
            List<WallModel> walls=currentProject.getWalls();
            for(WallModel wall:walls){
                List<NoteModel> todoList3=wall.getAllNotes();
                for(NoteModel note:todoList3){
                    if(note.getNoteType()== NoteType.Todos){
                        todoList.add(note);
                    }
                }
            }
            List<PictureModel> pictures=currentProject.getPictures();
            for(PictureModel picture:pictures){
                List<NoteModel> todoList4=picture.getAllNotes();
                for(NoteModel note:todoList4){
                    if(note.getNoteType()== NoteType.Todos){
                        todoList.add(note);
                    }
                }
            }
            List<ThermoModel> thermos=currentProject.getThermoList();
            for(ThermoModel thermo:thermos){
                List<NoteModel> todoList5=thermo.getAllNotes();
                for(NoteModel note:todoList5){
                    if(note.getNoteType()== NoteType.Todos){
                        todoList.add(note);
                    }
                }
            }

            // Sorting happens before the placeholder is inserted, so the comparator never sees the
            // null entry.
            Collections.sort(todoList, NoteModel.getComparator(3));

            // The null at index 0 is the create tile; onItemClick treats a null item as a request
            // for a new to-do.
            todoList.add(0,null);
        }

        Log.e("todosize","todosize"+todoList.size());
        // Size 1 means the placeholder is the only entry, so the empty-state layout is shown and
        // the grid layout is hidden.
        if (todoList.size() == EMPTY_PLAN_LIST) {
            noToDosLayout.setVisibility(View.VISIBLE);
            todoLayout.setVisibility(View.GONE);


        } else {
            noToDosLayout.setVisibility(View.GONE);
            todoLayout.setVisibility(View.VISIBLE);
        }
    return todoList;
    }

}
