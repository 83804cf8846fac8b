package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.utils.UndoManager;

public class CreateBaseDialogFragment extends DialogFragment {

    /**
     * Items being edited; a null value makes the matching save method create a new item first.
     */
    public PlanModel currentPlan;
    public WallModel currentWall;
    public CalculatorModel currentCalculator;
    public NoteModel currentTodo;
    public NoteModel currentNote;
    /**
     * Project passed to the per-item save calls. Each setCurrent method overwrites it, so the most
     * recent call decides it for every item type.
     */
    public ProjectModel project;
    /**
     * Project resolved by getCurrentProject from the selected project id; new items are added to
     * this one.
     */
    public ProjectModel currentProject;
    /**
     * Hold the most recently created or assigned item of each kind, separate from the current*
     * fields.
     */
    public PlanModel plan;
    public WallModel wall;
    public CalculatorModel calculator;
    public NoteModel todo;
    public NoteModel note;

    /**
     * View references that subclasses fill in from their own layouts; editTxtName is read by every
     * store method.
     */
    TextView headerTitle;
    EditText editTxtName;
    TextView name;
    Typeface mFont_boschsans_regular;
    TextView dialogTitleText;

    /**
     * Create a new instance of CreateBaseDialogFragment
     */
    public static CreateBaseDialogFragment newInstance() {
        return new CreateBaseDialogFragment();
    }

    /**
     * The image flag only matters when a plan has to be created, where it is passed to
     * PlanModel.newInstance as the gallery flag.
     */
    public void saveDetails(Boolean isCreatePlanFromImage) {
        if (currentPlan == null) {
            createNewPlan(isCreatePlanFromImage);
        }
        onSave();
        closeDialog();
    }
    public void saveWallDetails() {
        if (currentWall == null) {
            createNewWall();
        }
        onSaveWall();
        closeDialog();
    }

    public void savePictureDetails() {
        if (currentPlan == null) {
            createNewPicture();
        }
        onSavePicture();
        closeDialog();
    }
    public void saveCalculatorDetails() {
        if (currentCalculator == null) {
            createNewCalculator();
        }
        onSaveCalculator();
        closeDialog();
    }

    public void saveTodoDeatils() {
        if (currentTodo == null) {
            createNewTodo();
        }
        onSaveTodo();
        closeDialog();
    }

    public void saveNoteDetails() {
        if (currentNote == null) {
            createNewNote();
        }
        onSaveNote();
        closeDialog();
    }

    /**
     * Each onSave method skips storing when no item is current, which can only happen if the
     * create step did not assign one.
     */
    private void onSavePicture() {
        if (currentPlan != null) {
            PlanModel plan = currentPlan;
            storePictureDetails(plan);
        }
    }

    private void onSaveCalculator() {
        if (currentCalculator != null) {
            CalculatorModel calculator = currentCalculator;
            storeCalculatorDetails(calculator);
        }
    }

    private void onSaveTodo() {
        if (currentTodo != null) {
            NoteModel todo = currentTodo;
            storeTodoDetails(todo);
        }
    }

    private void onSaveNote() {
        if (currentNote != null) {
            NoteModel noteModel = currentNote;
            storeNoteDetails(noteModel);
        }
    }

    private void storePictureDetails(PlanModel plan) {
        // Stores the raw field text without trimming, so any leading or trailing spaces are kept
        // in the name.
        plan.setName(editTxtName.getText().toString());
        plan.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).savePlan(project, plan);
    }

    private void onSaveWall() {
        if (currentWall != null) {
            WallModel wall = currentWall;
            storeWallDetails(wall);
        }
    }

    /**
     * Same steps as createNewPlan, but uses the picture default name and a false gallery flag, and
     * marks the plan as a picture before it is added.
     */
    private void createNewPicture() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        PlanModel plan = PlanModel.newInstance(getResources().getString(R.string.new_picture), false);
        this.plan = plan;
        this.plan.setIsPicture(true);
        this.plan.setModified(true);
        // The item is added to the project before the project is saved, so the saved project
        // already contains it; currentPlan is set last, which lets the following onSavePicture
        // find it.
        currentProject.addPlan(this.plan);
        currentProject.setModified(true);
        setPlan(this.plan);
        projectManager.saveProject(currentProject);
        currentPlan = this.plan;
    }

    private void createNewWall() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        WallModel wall = WallModel.newInstance(getResources().getString(R.string.new_wall));
        this.wall = wall;
        this.wall.setModified(true);
        currentProject.addWall(this.wall);
        currentProject.setModified(true);
        setWall(this.wall);
        projectManager.saveProjectWithWall(currentProject);
        currentWall = this.wall;
    }

    private void createNewCalculator() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        CalculatorModel calculator = CalculatorModel.newInstance(getResources().getString(R.string.txt_new_calculator));
        this.calculator = calculator;
        this.calculator.setModified(true);
        currentProject.addCalculator(this.calculator);
        currentProject.setModified(true);
        setCalculator(this.calculator);
        projectManager.saveProjectWithCalculator(currentProject);
        currentCalculator = this.calculator;
    }

    private void createNewTodo() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        NoteModel todo = new NoteModel("", new CGPoint(), NoteType.Todos, new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
        this.todo = todo;
        currentProject.addTodo(this.todo);
        currentProject.setModified(true);
        setToDo(this.todo);
        projectManager.saveProjectWithTodo(currentProject);
        currentTodo = this.todo;
    }

    private void createNewNote() {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        NoteModel note = new NoteModel("", new CGPoint(), NoteType.Text, new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
        this.note = note;
        this.note.setModified(true);
        currentProject.addNote(this.note);
        currentProject.setModified(true);
        setNote(this.note);
        projectManager.saveProjectWithNote(currentProject);
        currentNote = this.note;
    }

    public void closeDialog() {
        this.dismiss();
        // Forces the soft keyboard hidden on the host activity window so it does not stay open
        // after the dialog is dismissed.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onSave() {
        if (currentPlan != null) {
            PlanModel plan = currentPlan;
            storeDetails(plan);
        }
    }

    private void storeDetails(PlanModel plan) {
        plan.setName(editTxtName.getText().toString());
        plan.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).savePlan(project, plan);
    }

    private void storeWallDetails(WallModel wall) {
        wall.setName(editTxtName.getText().toString());
        wall.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).saveWall(project,wall);
    }

    private void storeCalculatorDetails(CalculatorModel calculator) {
        calculator.setName(editTxtName.getText().toString());
        calculator.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).saveCalculator(project, calculator);
    }

    private void storeTodoDetails(NoteModel todo) {
        todo.setName(editTxtName.getText().toString());
        todo.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).saveTodo(project, todo);
    }

    private void storeNoteDetails(NoteModel note) {
        note.setName(editTxtName.getText().toString());
        note.setModified(true);
        MeasuringMasterApp.getProjectManager(getActivity()).saveNote(project, note);
    }

    /**
     * Public so that saveDetails and subclasses can create a plan directly; it uses the plan title
     * string as the default name.
     */
    public void createNewPlan(Boolean isFromGallery) {
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
        PlanModel plan = PlanModel.newInstance(getResources().getString(R.string.title_plan), isFromGallery);
        this.plan = plan;
        this.plan.setModified(true);
        currentProject.addPlan(this.plan);
        currentProject.setModified(true);
        setPlan(this.plan);
        projectManager.saveProject(currentProject);
        currentPlan = this.plan;
    }

    /**
     * Ignores null; otherwise links the plan with currentProject, so storeDetails later saves it
     * against the project it was added to.
     */
    private void setPlan(PlanModel plan) {
        if (plan != null) {
            this.plan = plan;
            setCurrentPlan(currentProject, this.plan);
        }
    }

    private void setWall(WallModel wall) {
        if (wall != null) {
            this.wall = wall;
            CreateBaseDialogFragment baseDialogFragment = new CreateBaseDialogFragment();
            baseDialogFragment.setCurrentWall(currentProject, this.wall);
        }
    }

    /**
     * Links the calculator with currentProject through setCurrentCalculator, so the calculator
     * save uses the same project it was added to.
     */
    private void setCalculator(CalculatorModel calculator) {
        if (calculator != null) {
            this.calculator = calculator;
            setCurrentCalculator(currentProject, this.calculator);
        }
    }

    private void setToDo(NoteModel todo) {
        if (todo != null) {
            this.todo = todo;
            CreateBaseDialogFragment baseDialogFragment = new CreateBaseDialogFragment();
            baseDialogFragment.setCurrentToDo(currentProject, this.todo);
        }
    }

    private void setNote(NoteModel note) {
        if (note != null) {
            this.note = note;
            CreateBaseDialogFragment baseDialogFragment = new CreateBaseDialogFragment();
            baseDialogFragment.setCurrentNote(currentProject, this.note);
        }
    }

    /**
     * Looks up the project via the app-wide activity and selected project id rather than this
     * fragment's activity, caches the result in currentProject and returns it; the result may be
     * null when the id matches no project.
     */
    public ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(
                MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Passes the existing fields back through the setters, so project, currentPlan and
        // currentWall keep their values.
        setCurrentPlan(project, currentPlan);
        setCurrentWall(project,currentWall);
    }

    /**
     * Each setCurrent method sets the shared project together with one item field and leaves the
     * other item fields unchanged.
     */
    public void setCurrentPlan(ProjectModel project, PlanModel plan) {
        this.project = project;
        currentPlan = plan;
    }

    public void setCurrentWall(ProjectModel project, WallModel wall) {
        this.project = project;
        currentWall = wall;
    }

    public void setCurrentCalculator(ProjectModel project, CalculatorModel calculator) {
        this.project = project;
        currentCalculator = calculator;
    }

    public void setCurrentToDo(ProjectModel project, NoteModel todo) {
        this.project = project;
        currentTodo = todo;
    }

    public void setCurrentNote(ProjectModel project, NoteModel note) {
        this.project = project;
        currentNote = note;
    }
}
