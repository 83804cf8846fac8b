package com.bosch.measuringmaster.project.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.Session;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DataMergeItemType;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.OnProjectListChangedListener;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManagerImpl implements IProjectManager {

    /**
     * Supplies resources, toasts, broadcasts and Session storage; it is dereferenced in the
     * constructor before any method runs.
     */
    private final Context context;
    /**
     * The single live list of projects; getProjects hands out this same list, new projects go to
     * index 0, and the import paths clear and rebuild it through init.
     */
    private final ArrayList<ProjectModel> projects;
    /**
     * Pixel size for plan thumbnails, read once from the grid item image height dimension and
     * passed to createThumbImage on every plan save.
     */
    private final int thumbImageSize;
    /**
     * At most one listener; a later setter call replaces it, null disables notification, and every
     * caller checks for null before use.
     */
    private OnProjectListChangedListener onProjectListChangedListener;

    /**
     * Each call builds a separate manager that rereads every project.json from disk in its
     * constructor.
     */
    public static IProjectManager newInstance(Context context) {
        return new ProjectManagerImpl(context);
    }

    /**
     * The context must be assigned first because both the thumbnail size and init depend on it.
     */
    protected ProjectManagerImpl(Context context) {
        this.context = context;
        projects = new ArrayList<>();
        thumbImageSize = this.context.getResources().getDimensionPixelSize(R.dimen.project_grid_item_image_height);
        // Filling the list here means a new manager already knows every project on disk before any
        // method is called.
        init();
    }

    @Override
    public ProjectModel createProjectWithName(String name) {
        // The project exists only in memory until one of the save methods writes its project.json.
        ProjectModel project = ProjectModel.newInstance(name);
        // Inserting at index 0 keeps the most recently created project first in the list the
        // listener's UI reads.
        projects.add(0, project);
        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
        return project;
    }

    /**
     * Deletes plans/<id> from disk only the first time the plan is flagged deleted, but still
     * tries to take it out of the project, so a plan already flagged deleted can be removed later;
     * returns true only when removePlan reports a removal, which also marks the project modified.
     */
    @Override
    public boolean deletePlan(ProjectModel project, PlanModel plan) {
        if (!plan.isDeleted()) {
            plan.setDeleted(true);
            File folder = getProjectFolder(project);
            FileUtils.deleteFolder(new File(folder, "plans/" + plan.getIdentifier()));
        }
        if (project.removePlan(plan)) {
            project.setModified(true);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * Searches plans, then walls, then pictures, then thermo items, and acts on the first
     * container whose note list contains the note, saving that container at once; every path,
     * including a null project or no container holding the note, ends by returning true.
     */
    @Override
    public boolean deleteNote(ProjectModel project, NoteModel note) {
        if (project != null) {
            if (project.getPlans() != null && project.getPlans().size() > 0) {
                for (int i = 0; i < project.getPlans().size(); i++) {
                    if (project.getPlans().get(i).getAllNotes() != null) {
                        if (project.getPlans().get(i).getAllNotes().contains(note)) {
                            List<NoteModel> list = project.getPlans().get(i).getAllNotes();
                            // Removal happens only if an entry with the same identifier is found;
                            // when contains matched but no identifier matches, nothing is removed
                            // and the method still returns true.
                            for (NoteModel item : list) {
                                if (item.getIdentifier().equals(note.getIdentifier())) {
                                    project.getPlans().get(i).setModified(true);
                                    project.getPlans().get(i).removeNote(note);
                                    // savePlan writes only because setModified(true) was applied
                                    // just above; without it the plan is skipped as unmodified.
                                    savePlan(project, project.getPlans().get(i));
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                }
            }

            if (project.getWalls() != null && project.getWalls().size() > 0) {
                for (int i = 0; i < project.getWalls().size(); i++) {
                    if (project.getWalls().get(i).getAllNotes() != null) {
                        if (project.getWalls().get(i).getAllNotes().contains(note)) {
                            List<NoteModel> list = project.getWalls().get(i).getAllNotes();
                            for (NoteModel item : list) {
                                if (item.getIdentifier().equals(note.getIdentifier())) {
                                    project.getWalls().get(i).setModified(true);
                                    project.getWalls().get(i).removeNote(note);
                                    // saveWall also requires the wall to be flagged modified and
                                    // still listed in the project, which the line above and the
                                    // search guarantee.
                                    saveWall(project, project.getWalls().get(i));
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                }
            }

            if (project.getPictures() != null && project.getPictures().size() > 0) {
                for (int i = 0; i < project.getPictures().size(); i++) {
                    if (project.getPictures().get(i).getAllNotes() != null) {
                        if (project.getPictures().get(i).getAllNotes().contains(note)) {
                            List<NoteModel> list = project.getPictures().get(i).getAllNotes();
                            for (NoteModel item : list) {
                                if (item.getIdentifier().equals(note.getIdentifier())) {
                                    project.getPictures().get(i).setModified(true);
                                    project.getPictures().get(i).removeNote(note);
                                    // Marking the project modified makes savePictureModel copy the
                                    // picture's modified date onto the project and rewrite
                                    // project.json as well.
                                    project.setModified(true);
                                    savePictureModel(project, project.getPictures().get(i));
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                }
            }

            if (project.getThermoList() != null && project.getThermoList().size() > 0) {
                for (int i = 0; i < project.getThermoList().size(); i++) {
                    if (project.getThermoList().get(i).getAllNotes() != null) {
                        if (project.getThermoList().get(i).getAllNotes().contains(note)) {
                            List<NoteModel> list = project.getThermoList().get(i).getAllNotes();
                            for (NoteModel item : list) {
                                if (item.getIdentifier().equals(note.getIdentifier())) {
                                    project.getThermoList().get(i).setModified(true);
                                    project.getThermoList().get(i).removeNote(note);
                                    // As with pictures, the project flag makes saveThermoModel
                                    // copy the thermo item's date to the project and save the
                                    // project.
                                    project.setModified(true);
                                    saveThermoModel(project, project.getThermoList().get(i));
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean deleteCalculator(ProjectModel project, CalculatorModel calculator) {
        if (!calculator.isDeleted()) {
            calculator.setDeleted(true);
            File folder = getProjectFolder(project);
            FileUtils.deleteFolder(new File(folder, "calculator/" + calculator.getIdentifier()));
        }
        if (project.removeCalculator(calculator)) {
            project.setModified(true);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean deletePictureModel(ProjectModel project, PictureModel pictureModel, boolean removeComplete) {
        if (!pictureModel.isDeleted()) {
            pictureModel.setDeleted(true);
            File folder = getProjectFolder(project);
            FileUtils.deleteFolder(new File(folder, "pictures/" + pictureModel.getIdentifier()));
        }
        if (project.removePictureModel(pictureModel)) {
            if (removeComplete) {
                project.setModified(true);
            }
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteTodo(ProjectModel project, NoteModel todoModel) {
        if (!todoModel.isDeleted()) {
            todoModel.setAttachedNoteAsDeleted(true);
        }
        if (project.removeTodo(todoModel)) {
            project.setModified(true);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteUnattachedNote(ProjectModel project, NoteModel note) {
        if (!note.isDeleted()) {
            note.setAttachedNoteAsDeleted(true);
        }
        if (project.removeNote(note)) {
            project.setModified(true);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteProject(ProjectModel project) {
        if (!project.isDeleted()) {
            project.setDeleted(true);
            FileUtils.deleteFolder(getProjectFolder(project));
        }
        if (projects.remove(project)) {
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public String getNewProjectName() {
        return context.getString(R.string.project);
    }

    @Override
    public ProjectModel getProjectById(String identifier, float scaleFactor) {
        for (ProjectModel project : projects) {
            if (TextUtils.equals(project.getIdentifier(), identifier)) {
                if (!project.hasPlans()) {
                    loadProjectPlans(project, scaleFactor);
                }

                if (!project.hasPictureList()) {
                    loadProjectPicture(project, scaleFactor);
                }

                if (project.getThermoList().size() > 0) {
                    loadProjectThermo(project, scaleFactor);
                }

                return project;
            }
        }
        return null;
    }

    @Override
    public ProjectModel getProjectById(String identifier) {
        for (ProjectModel project : projects) {
            if (TextUtils.equals(project.getIdentifier(), identifier)) {
                return project;
            }
        }
        return null;
    }

    @Override
    public List<ProjectModel> getProjects() {
        return projects;
    }

    @Override
    public void loadProjectPlans(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setPlans(plansFromFolder(new File(folder, "plans"), project.getPlanIdentifiers(), scaleFactor));
        }
    }

    @Override
    public void loadProjectCalculators(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setCalculatorList(calculatorFromFolder(new File(folder, "calculator"), project.getCalculatorIdentifiers(), scaleFactor));
        }
    }

    @Override
    public void loadProjectTodo(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setTodo(todoFromFolder(new File(folder, "todo"), project.getTodoIdentifiers(), scaleFactor));
        }
    }

    @Override
    public void loadProjectNote(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setNote(noteFromFolder(new File(folder, "note"), project.getNoteIdentifiers(), scaleFactor));
        }
    }

    /**
     * A null identifier list yields an empty list rather than null, so setCalculatorList always
     * receives a list.
     */
    private List<CalculatorModel> calculatorFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<CalculatorModel> calculatorModels = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                CalculatorModel calculatorModel = calculatorFromFile(new File(folder, "calculator.json"), scaleFactor);
                if (calculatorModel != null) {
                    calculatorModels.add(calculatorModel);
                }
            }
        }
        return calculatorModels;
    }

    private List<NoteModel> todoFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<NoteModel> todoModels = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                NoteModel todoModel = todoFromFile(new File(folder, "todo.json"), scaleFactor);
                if (todoModel != null) {
                    todoModels.add(todoModel);
                }
            }
        }
        return todoModels;
    }

    private List<NoteModel> noteFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<NoteModel> noteModels = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                NoteModel noteModel = noteFromFile(new File(folder, "note.json"), scaleFactor);
                if (noteModel != null) {
                    noteModels.add(noteModel);
                }
            }
        }
        return noteModels;
    }

    /**
     * The null or parsed JSON from the file is handed straight to CalculatorModel.fromJSON;
     * whatever that returns for a missing file decides whether the entry is dropped by the caller.
     */
    private CalculatorModel calculatorFromFile(File file, float scaleFactor) {
        return CalculatorModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor);
    }

    private NoteModel todoFromFile(File file, float scaleFactor) {
        return NoteModel.fromJSON(FileUtils.jsonObjectFromFile(file), new UndoManager(), 0);
    }

    private NoteModel noteFromFile(File file, float scaleFactor) {
        return NoteModel.fromJSON(FileUtils.jsonObjectFromFile(file), new UndoManager(), 0);
    }

    @Override
    public void loadProjectPicture(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setPictureList(picturesFromFolder(new File(folder, "pictures"), project.getPictureIdentifiers(), scaleFactor));
        }
    }

    @Override
    public void loadProjectWalls(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setWalls(wallsFromFolder(new File(folder, "walls"), project.getWallIdentifiers(), scaleFactor));
        }
    }

    /**
     * Reads walls/<id>/wall.json per identifier and keeps only the walls that parse.
     */
    private List<WallModel> wallsFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<WallModel> walls = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                WallModel wall = wallFromFile(new File(folder, "wall.json"), scaleFactor);
                if (wall != null) {
                    walls.add(wall);
                }
            }
        }
        return walls;
    }

    /**
     * Reads plans/<id>/plan.json per identifier; a missing or unparseable plan is skipped so the
     * rest still load.
     */
    private List<PlanModel> plansFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<PlanModel> plans = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                PlanModel plan = planFromFile(new File(folder, "plan.json"), scaleFactor);
                if (plan != null) {
                    plans.add(plan);
                }
            }
        }
        return plans;
    }

    /**
     * Reads pictures/<id>/picture.json per identifier and skips entries that do not parse.
     */
    private List<PictureModel> picturesFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<PictureModel> pictures = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                PictureModel picture = pictureFromFile(new File(folder, "picture.json"), scaleFactor);
                if (picture != null) {
                    pictures.add(picture);
                }
            }
        }
        return pictures;
    }

    private PlanModel planFromFile(File file, float scaleFactor) {
        // The images and audios folders are set beside plan.json, and the thumbnail is read back
        // from images/thumb.png, the file savePlan writes.
        PlanModel plan = PlanModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor, false);
        if (plan != null) {
            plan.setImagesFolder(new File(file.getParent(), "images"));
            plan.setAudioFolder(new File(file.getParent(), "audios"));
            plan.setThumbImage(BitmapUtils.loadImageAsBitmap(new File(plan.getImagesFolder(), "thumb.png")));
        }
        return plan;
    }

    /**
     * Used for imported plans: the crosshair flag is forwarded to PlanModel.fromJSON, no folders
     * are set, and the thumbnail is looked up in whatever images folder fromJSON left on the plan.
     */
    private PlanModel planFromFloorPlanFile(File file, float scaleFactor, boolean crosshaireData) {
        PlanModel plan = PlanModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor, crosshaireData);
        if (plan != null) {
            plan.setThumbImage(BitmapUtils.loadImageAsBitmap(new File(plan.getImagesFolder(), "thumb.png")));
        }
        return plan;
    }

    private PictureModel pictureFromFile(File file, float scaleFactor) {
        // Sets images and audios folders beside picture.json; unlike plans and walls, no thumbnail
        // is loaded.
        PictureModel picture = PictureModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor);
        if (picture != null) {
            picture.setImagesFolder(new File(file.getParent(), "images"));
            picture.setAudioFolder(new File(file.getParent(), "audios"));
        }
        return picture;
    }

    private WallModel wallFromFile(File file, float scaleFactor) {
        // Parsed with fromWallJSON and a fresh UndoManager; scaleFactor is not passed on. The
        // thumbnail is read from images/thumb.png as saveWall writes it.
        WallModel wall = WallModel.fromWallJSON(FileUtils.jsonObjectFromFile(file), new UndoManager());
        if (wall != null) {
            wall.setImagesFolder(new File(file.getParent(), "images"));
            wall.setAudioFolder(new File(file.getParent(), "audios"));
            wall.setThumbImage(BitmapUtils.loadImageAsBitmap(new File(wall.getImagesFolder(), "thumb.png")));
        }
        return wall;
    }

    @Override
    public void saveWall(ProjectModel project, WallModel wall) {
        if (project != null && wall != null && wall.isModified() && !wall.isDeleted()) {
            if (project.getWalls().contains(wall)) {
                File folder = getProjectFolder(project);
                if (project.getModifiedDate().compareTo(wall.getModifiedDate()) < 0) {
                    project.setModifiedDate(wall.getModifiedDate());
                    saveProjectModel(project);
                }

                // Phones and tablets whose screen_size integer resource is 10 render the thumbnail
                // at factor 0.100; other tablets use 0.055.
                if (!DeviceUtils.isTablet(context)) {
                    wall.setThumbImage(wall.createWallThumbImage(0.100f));
                } else if ((context.getResources().getInteger(R.integer.screen_size) == 10)) {
                    wall.setThumbImage(wall.createWallThumbImage(0.100f));
                } else {
                    wall.setThumbImage(wall.createWallThumbImage(0.055f));
                }

                saveWall(wall, folder);
                if (onProjectListChangedListener != null) {
                    onProjectListChangedListener.onProjectListChanged();
                }
            }
        }
    }

    private void saveProjectModel(ProjectModel model) {
        // Saves through the manager returned by MeasuringMasterApp for the current activity rather
        // than this object, and does nothing when that manager is null.
        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity());
        if (projectManager != null) {
            projectManager.saveProject(model);
        }
    }

    private void saveWall(WallModel wall, File folder) {
        // Writes walls/<id>/wall.json; the modified flag is cleared only after the JSON write
        // succeeds, so a failed write leaves the wall flagged and a later save tries again.
        if (wall != null && wall.isModified() && !wall.isDeleted()) {
            File wallDirectory = new File(folder, "walls/" + wall.getIdentifier());
            wallDirectory.mkdirs();
            File wallFile = new File(wallDirectory, "wall.json");

            if (FileUtils.jsonToFile(wall.toWallJSON(), wallFile)) {
                wall.setModified(false);

                Bitmap thumbnailImage = wall.getThumbImage();

                // The audios folder is created and assigned even when there is no thumbnail, so a
                // wall always has an audio folder after a successful save.
                File audioDirectory = new File(wallDirectory, "audios");
                wall.setAudioFolder(audioDirectory);
                audioDirectory.mkdirs();
                // The images folder and thumb.png are written only when a thumbnail exists;
                // wallFromFile later reads that same file back.
                if (thumbnailImage != null) {
                    File imagesFolder = new File(wallDirectory, "images");
                    wall.setImagesFolder(imagesFolder);
                    imagesFolder.mkdirs();

                    BitmapUtils.saveBitmapAsImage(new File(imagesFolder, "thumb.png"), thumbnailImage);
                }
            }
        }
    }

    @Override
    public void saveCalculator(ProjectModel project, CalculatorModel calculator) {
        if (project != null && calculator != null && calculator.isModified() && !calculator.isDeleted()) {
            if (project.getCalculator().contains(calculator)) {
                File folder = getProjectFolder(project);
                if (project.getModifiedDate().compareTo(calculator.getModifiedDate()) < 0) {
                    project.setModifiedDate(calculator.getModifiedDate());
                    saveProjectModel(project);
                }
                saveCalculator(calculator, folder);
                if (onProjectListChangedListener != null) {
                    onProjectListChangedListener.onProjectListChanged();
                }
            }
        }
    }

    @Override
    public void saveTodo(ProjectModel project, NoteModel todoModel) {
        if (project != null && todoModel != null && todoModel.isModified() && !todoModel.isDeleted()) {
            if (project.getTodo().contains(todoModel)) {
                File folder = getProjectFolder(project);
                if (project.getModifiedDate().compareTo(todoModel.getModifiedDate()) < 0) {
                    project.setModifiedDate(todoModel.getModifiedDate());
                    saveProjectModel(project);
                }
                saveTodo(todoModel, folder);
                if (onProjectListChangedListener != null) {
                    onProjectListChangedListener.onProjectListChanged();
                }
            } else if (project.getPlanById(todoModel.getAttachedIdentifier()) != null) {
                PlanModel planModel = project.getPlanById(todoModel.getAttachedIdentifier());
                planModel.setModified(true);
                savePlan(project, planModel);
            } else if (project.getPictureModelById(todoModel.getAttachedIdentifier()) != null) {
                PictureModel pictureModel = project.getPictureModelById(todoModel.getAttachedIdentifier());
                pictureModel.setModified(true);
                savePictureModel(project, pictureModel);
            } else if (project.getWallById(todoModel.getAttachedIdentifier()) != null) {
                WallModel wallModel = project.getWallById(todoModel.getAttachedIdentifier());
                wallModel.setModified(true);
                saveWall(project, wallModel);
            } else if (project.getThermoById(todoModel.getAttachedIdentifier()) != null) {
                ThermoModel wallModel = project.getThermoById(todoModel.getAttachedIdentifier());
                wallModel.setModified(true);
                saveThermoModel(project, wallModel);
            }
        }
    }

    @Override
    public void saveNote(ProjectModel project, NoteModel noteModel) {
        if (project != null && noteModel != null && noteModel.isModified() && !noteModel.isDeleted()) {
            if (project.getNote().contains(noteModel)) {
                File folder = getProjectFolder(project);
                if (project.getModifiedDate().compareTo(noteModel.getModifiedDate()) < 0) {
                    project.setModifiedDate(noteModel.getModifiedDate());
                    saveProjectModel(project);
                }
                saveNote(noteModel, folder);
                if (onProjectListChangedListener != null) {
                    onProjectListChangedListener.onProjectListChanged();
                }
            } else if (project.getPlanById(noteModel.getAttachedIdentifier()) != null) {
                PlanModel planModel = project.getPlanById(noteModel.getAttachedIdentifier());
                planModel.setModified(true);
                savePlan(project, planModel);
            } else if (project.getPictureModelById(noteModel.getAttachedIdentifier()) != null) {
                PictureModel pictureModel = project.getPictureModelById(noteModel.getAttachedIdentifier());
                pictureModel.setModified(true);
                savePictureModel(project, pictureModel);
            } else if (project.getWallById(noteModel.getAttachedIdentifier()) != null) {
                WallModel wallModel = project.getWallById(noteModel.getAttachedIdentifier());
                wallModel.setModified(true);
                saveWall(project, wallModel);
            } else if (project.getThermoById(noteModel.getAttachedIdentifier()) != null) {
                ThermoModel wallModel = project.getThermoById(noteModel.getAttachedIdentifier());
                wallModel.setModified(true);
                saveThermoModel(project, wallModel);
            }
        }
    }

    private void saveCalculator(CalculatorModel calculatorModel, File folder) {
        // Writes calculator/<id>/calculator.json and clears the flag only on a successful write.
        if (calculatorModel != null && calculatorModel.isModified() && !calculatorModel.isDeleted()) {
            File calculatorDirectory = new File(folder, "calculator/" + calculatorModel.getIdentifier());
            calculatorDirectory.mkdirs();
            File calculatorFile = new File(calculatorDirectory, "calculator.json");
            if (FileUtils.jsonToFile(calculatorModel.toJSON(), calculatorFile)) {
                calculatorModel.setModified(false);
            }
        }
    }

    private void saveTodo(NoteModel todoModel, File folder) {
        if (todoModel != null && todoModel.isModified() && !todoModel.isDeleted()) {
            File todoDirectory = new File(folder, "todo/" + todoModel.getIdentifier());
            todoDirectory.mkdirs();
            File todoFile = new File(todoDirectory, "todo.json");
            if (FileUtils.jsonToFile(todoModel.toJSON(), todoFile)) {
                todoModel.setModified(false);
            }
        }
    }

    private void saveNote(NoteModel noteModel, File folder) {
        // Images get a per-note folder, but audios point at the audios folder directly under the
        // project folder, so all project-level notes share one audio folder.
        if (noteModel != null && noteModel.isModified() && !noteModel.isDeleted()) {
            File noteDirectory = new File(folder, "note/" + noteModel.getIdentifier());
            noteDirectory.mkdirs();
            File noteFile = new File(noteDirectory, "note.json");
            File imageDirectory = new File(noteDirectory, "images");
            File audioDirectory = new File(folder, "audios");

            // Folders are assigned before the write so the JSON produced by toJSON can reflect
            // them.
            noteModel.setImagesFolder(imageDirectory);
            noteModel.setAudioFolder(audioDirectory);

            imageDirectory.mkdirs();
            audioDirectory.mkdirs();
            if (FileUtils.jsonToFile(noteModel.toJSON(), noteFile)) {
                noteModel.setModified(false);
            }
        }
    }

    @Override
    public boolean deleteWall(ProjectModel project, WallModel wallModel) {
        if (!wallModel.isDeleted()) {
            wallModel.setIsDeleted(true);
            File folder = getProjectFolder(project);
            FileUtils.deleteFolder(new File(folder, "walls/" + wallModel.getIdentifier()));
        }
        if (project.removeWall(wallModel)) {
            project.setModified(true);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public void savePlan(ProjectModel project, PlanModel plan) {
        if (project != null && plan != null && plan.isModified() && !plan.isDeleted()) {
            if (project.getPlans().contains(plan)) {
                File folder = getProjectFolder(project);
                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                    saveProjectModel(project);
                }
                plan.setThumbImage(plan.createThumbImage(thumbImageSize, true));
                savePlan(plan, folder);
                if (onProjectListChangedListener != null) {
                    onProjectListChangedListener.onProjectListChanged();
                }
            }
        }
    }

    private void savePlan(PlanModel plan, File folder) {
        // The plan's modified flag is cleared only after plan.json is written, and the folders and
        // thumbnail are handled only on that success path.
        if (plan != null && plan.isModified() && !plan.isDeleted()) {
            File planDirectory = new File(folder, "plans/" + plan.getIdentifier());
            planDirectory.mkdirs();
            File planFile = new File(planDirectory, "plan.json");
            if (FileUtils.jsonToFile(plan.toJSON(), planFile)) {
                plan.setModified(false);
                File audioDirectory = new File(planDirectory, "audios");
                plan.setAudioFolder(audioDirectory);
                audioDirectory.mkdirs();

                // Every wall in the plan is pointed at the plan's audio folder, so wall recordings
                // are stored beside the plan rather than in walls/<id>.
                if (plan.hasWalls()) {
                    for (WallModel wall : plan.getAllWalls()) {
                        wall.setAudioFolder(audioDirectory);
                    }
                }

                File imagesFolder = new File(planDirectory, "images");
                plan.setImagesFolder(imagesFolder);
                imagesFolder.mkdirs();
                Bitmap thumbnailImage = plan.getThumbImage();
                if (thumbnailImage != null) {
                    BitmapUtils.saveBitmapAsImage(new File(imagesFolder, "thumb.png"), thumbnailImage);
                }
            }
        }
    }

    @Override
    public void saveProjectAttachedTodos(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (PlanModel plan : project.getPlans()) {
                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                    saveProjectModel(project);
                } else {
                    plan.setModified(true);
                }
            }

            for (WallModel wall : project.getWalls()) {
                if (project.getModifiedDate().compareTo(wall.getModifiedDate()) < 0) {
                    project.setModifiedDate(wall.getModifiedDate());
                    saveProjectModel(project);
                    wall.setModified(true);
                } else {
                    wall.setModified(true);
                }
            }

            for (PictureModel pictureModel : project.getPictures()) {
                if (project.getModifiedDate().compareTo(pictureModel.getModifiedDate()) < 0) {
                    project.setModifiedDate(pictureModel.getModifiedDate());
                    saveProjectModel(project);
                } else {
                    pictureModel.setModified(true);
                }
            }

            for (ThermoModel thermoModel : project.getThermoList()) {
                if (project.getModifiedDate().compareTo(thermoModel.getModifiedDate()) < 0) {
                    project.setModifiedDate(thermoModel.getModifiedDate());
                    saveProjectModel(project);
                } else {
                    thermoModel.setModified(true);
                }
            }

            // The project flag is cleared only when project.json was written; the listener below
            // is notified either way.
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void saveProject(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (PlanModel plan : project.getPlans()) {
                // The in-memory project date is raised to the newest plan date seen while walking
                // the plans.
                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                }
                savePlan(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void savePictureProject(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));
        project.setAudioFolder(new File(folder, "audios"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (PictureModel plan : project.getPictures()) {
                savePicturePlan(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    private void savePicturePlan(PictureModel planModel, File folder) {
        // Assigns the images folder before writing and clears the flag only after picture.json is
        // written.
        if (planModel != null && planModel.isModified() && !planModel.isDeleted()) {
            File planDirectory = new File(folder, "pictures/" + planModel.getIdentifier());
            planDirectory.mkdirs();
            File planFile = new File(planDirectory, "picture.json");

            planModel.setImagesFolder(new File(planDirectory, "images"));

            if (FileUtils.jsonToFile(planModel.toJSON(), planFile)) {
                planModel.setModified(false);
            }
        }
    }

    @Override
    public void saveProjectWithWall(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));
        project.setAudioFolder(new File(folder, "audios"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (WallModel wall : project.getWalls()) {

                if (project.getModifiedDate().compareTo(wall.getModifiedDate()) < 0) {
                    project.setModifiedDate(wall.getModifiedDate());
                    saveProjectModel(project);
                } else {
                    wall.setModified(true);
                }
                saveWall(wall, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void saveProjectWithCalculator(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (CalculatorModel plan : project.getCalculator()) {

                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                    saveProjectModel(project);
                }
                saveCalculator(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void saveProjectWithTodo(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (NoteModel plan : project.getTodo()) {
                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                    saveProjectModel(project);
                }
                saveTodo(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void saveProjectWithNote(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));
        project.setAudioFolder(new File(folder, "audios"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (NoteModel plan : project.getNote()) {
                if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                    project.setModifiedDate(plan.getModifiedDate());
                    saveProjectModel(project);
                }
                saveNote(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void setOnProjectListChangedListener(OnProjectListChangedListener listener) {
        this.onProjectListChangedListener = listener;
    }

    @Override
    public void setProjectImage(ProjectModel project, File file, boolean deleteOld) {
        if (project != null && file != null && file.exists()) {
            project.getImagesFolder().mkdirs();
            File projectImage = new File(project.getImagesFolder(), "project.jpeg");
            BitmapUtils.deleteImageFiles(projectImage);

            if (file.renameTo(projectImage)) {
                project.setPathToPicture(projectImage.getAbsolutePath());
            }
        } else if (project != null && deleteOld) {
            BitmapUtils.deleteImageFiles(new File(project.getImagesFolder(), "project.jpeg"));
            project.setPathToPicture(null);
        }
    }

    private void init() {
        // Lists only subfolders of the projects directory; listFiles returns null when the folder
        // cannot be read, which leaves the list empty.
        File rootdir = FileUtils.getDirectory("projects");
        File[] files = rootdir.listFiles(FileUtils.getDirFilter());

        if (files != null) {
            for (File file : files) {
                // Only project.json is read here; a folder without a parsable file is skipped, and
                // child items are loaded later by the load methods.
                ProjectModel project = projectFromFile(new File(file, "project.json"));
                if (project != null) {
                    projects.add(project);
                }
            }
        }
    }

    @Override
    public boolean addProjectFromFloorPlanApp(String appName) {

        File sourceRootDir = FileUtils.getProjectDir(appName);
        // Toasts are posted to the UI thread through the current activity, and the method returns
        // before touching any local folder.
        if (!sourceRootDir.exists() && context != null) {
            MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        File localRootDir = FileUtils.getDirectory("projects");
        if (!localRootDir.exists()) {
            localRootDir.mkdir();
        }
        // Merge the measurements of the source app
        File sourceMeasurementsFile = new File(FileUtils.getRootDataDir(appName), "measurements.json");
        // Measurements are merged before any project is processed, and with the floor-plan flag so
        // their values are converted.
        saveMeasurementsFromOldApps(sourceMeasurementsFile, true);

        File[] sourceFilesFoldersArr = sourceRootDir.listFiles(FileUtils.getDirFilter());

        if (sourceFilesFoldersArr != null) {
            // An empty source folder toasts and returns false; a null listing skips the loop and
            // falls through to the final false without a toast.
            if (sourceFilesFoldersArr.length == 0 && context != null) {
                MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }

            boolean importSuccessful = false;
            for (File sourceFileFolder : sourceFilesFoldersArr) {
                ProjectModel project = projectFromFileForDataMerge(new File(sourceFileFolder, "project.json"), DataMergeItemType.GLM_floor_plan);
                boolean isProjectUpdate = false;
                if (project != null) {
                    ProjectModel existingprject = null;

                    // An update needs three things: the source project changed after the last
                    // recorded floor-plan import, a local project with the same identifier exists,
                    // and that local project has not been modified since its last import. Example:
                    // last import 1000, source 2000, local modified 1500 and imported 1600 gives
                    // an update; local modified 1700 does not.
                    if (project.getModifiedDate().getTime() > Session.getSession().getFloorPlanImportDate(context)) {
                        existingprject = getProjectById(project.getIdentifier());
                        if (existingprject != null && (existingprject.getModifiedDate().compareTo(existingprject.getDataImportedDate()) <= 0)) {
                            isProjectUpdate = true;
                        } else {
                            isProjectUpdate = false;
                        }
                    }

                    // The source date is kept because the saves below can raise the project date
                    // from its plans; it is restored at the end.
                    Date projectModifiedDate = project.getModifiedDate();
                    File subProjectDir = new File(localRootDir, project.getIdentifier());
                    // The identifier must name a folder directly inside the projects directory; an
                    // identifier with a separator or "..", which canonicalizes elsewhere, causes
                    // the project to be skipped.
                    if (!isDirectChild(localRootDir, subProjectDir)) {
                        continue;
                    }
                    // mkdirs returns true only when the folder did not exist and was created,
                    // which marks a new project; an existing folder without an update is skipped
                    // entirely.
                    boolean isSuccessfullyDirCreated = subProjectDir.mkdirs();
                    if (isSuccessfullyDirCreated || isProjectUpdate) {
                        //copy image
                        File sourceImageFile = new File(project.getImagesFolder(), "project.jpg");

                        if (sourceImageFile.exists()) {
                            project.setPathToPicture(sourceImageFile.getAbsolutePath());
                        }
                        copyProjectImageFromOtherApp(subProjectDir, project);
                        // Only new projects are added here; an updated project reaches the list
                        // through the init reload below.
                        if (isSuccessfullyDirCreated) {
                            projects.add(project);
                        }
                        //process plans;
                        File[] sourceFilesArr = sourceFileFolder.listFiles(FileUtils.getDirFilter());
                        if (sourceFilesArr != null) {
                            for (File sourceFile : sourceFilesArr) {
                                if (sourceFile.exists()) {
                                    createPlanData(project, subProjectDir, sourceFile, existingprject);
                                }
                            }
                        }
                        // The import date is set before saveProject so it is stored in
                        // project.json and can be compared on the next import.
                        project.setDataImportedDate(new Date());
                        saveProject(project);
                        // After an update the whole list is reread from disk, so project objects
                        // held elsewhere, including this one, are no longer the ones in the list.
                        if (isProjectUpdate) {
                            projects.clear();
                            init();
                        }
                        // Restores the source's modified date on the in-memory object after
                        // saving, so the next comparison uses the source timestamp.
                        project.setModifiedDate(projectModifiedDate);
                        importSuccessful = true;
                    }
                }
            }
            // The import date is stored only on success with a context; a null context falls
            // through to the final false even though projects were imported.
            if (importSuccessful) {
                if (context != null) {
                    Session.getSession().setFloorPlanImportDate(context, (new Date()).getTime());
                    return true;
                }
            } else {
                if (context != null) {
                    MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Reads each plan folder under sourceFolder at a fixed scale factor of 20 with crosshair data
     * on, copies its draft and note images into plans/<id>/images of the local project, fixes note
     * names and attachments, and saves each plan through saveImportPlanDetails.
     */
    private void createPlanData(ProjectModel localProject, File subProjectDir, File sourceFolder, ProjectModel existingProject) {
        List<PlanModel> localPlans = new ArrayList<>();
        File[] sourcePlans = sourceFolder.listFiles(FileUtils.getDirFilter());

        for (File sourcePlan : sourcePlans) {
            File filePlanSource = new File(sourcePlan, "plan.json");
            PlanModel planModel = planFromFloorPlanFile(filePlanSource, 20.0f, true);
            if (planModel != null) {
                File planDir = new File(subProjectDir, "plans/" + planModel.getIdentifier());
                // The plan identifier must name a folder directly inside the local plans folder,
                // otherwise the plan is skipped.
                if (!isDirectChild(new File(subProjectDir, "plans"), planDir)) {
                    continue;
                }
                // Source images are looked up in the images folder next to the source plan.json.
                File sourceImagesDir = new File(filePlanSource.getParent(), "images");

                if (!planDir.exists()) {
                    planDir.mkdirs();
                }

                File imageDirectory = new File(planDir, "images");
                File audioDirectory = new File(planDir, "audios");

                if (!audioDirectory.exists()) {
                    audioDirectory.mkdirs();
                }

                if (!imageDirectory.exists()) {
                    imageDirectory.mkdirs();
                }

                // The draft image is stored as images/<draftId>.jpg; a failed copy is logged and
                // the import continues with the remaining files.
                if (planModel.getDraftImageIdentifier() != null) {
                    File draftImageDestination = new File(imageDirectory, planModel.getDraftImageIdentifier() + ".jpg");
                    if (isDirectChild(imageDirectory, draftImageDestination)) {
                        try {
                            FileUtils.copyFile(new File(sourceImagesDir, planModel.getDraftImageFile().getAbsolutePath()), draftImageDestination);
                        } catch (IOException e) {
                            Log.e("projectManagerImpl", "Error in copying files ", e);
                        }
                    }
                }

                for (NoteModel noteModel : planModel.getAllNotes()) {
                    if (noteModel != null) {
                        if (context != null) {
                            if (noteModel.getNoteType() == NoteType.Text) {
                                if (noteModel.getName().equals("")) {
                                    noteModel.setName(context.getResources().getString(R.string.new_note));
                                }
                            } else if (noteModel.getNoteType() == NoteType.Todos) {
                                if (noteModel.getName().equals("")) {
                                    noteModel.setName(context.getResources().getString(R.string.new_todo));
                                }

                                NoteModel planNote = planModel.getNoteById(noteModel.getIdentifier());
                                planNote.setAttachedIdentifier(planModel.getIdentifier());
                            }
                        }
                    }

                    // Only the first note element's image is copied, to images/<imageId>.jpg, and
                    // only when that name stays directly inside the images folder; the note copy
                    // on the plan is then attached to the plan and its image file repointed to the
                    // local folder.
                    if (noteModel != null && noteModel.getNoteElements() != null && noteModel.getNoteElements().get(0) != null) {
                        if (noteModel.getNoteElements().get(0).getImageFile() != null && isDirectChild(imageDirectory, new File(imageDirectory, noteModel.getNoteElements().get(0).getImageIdentifier() + ".jpg"))) {
                            File destination = new File(imageDirectory.getAbsolutePath(), noteModel.getNoteElements().get(0).getImageIdentifier() + ".jpg");
                            try {
                                FileUtils.copyFile(new File(sourceImagesDir, noteModel.getNoteElements().get(0).getImageFile().getAbsolutePath()), destination);
                            } catch (IOException e) {
                                Log.e("projectManagerImpl", "Error in copying files ", e);
                            }

                            NoteModel planNote = planModel.getNoteById(noteModel.getIdentifier());
                            planNote.setAttachedIdentifier(planModel.getIdentifier());
                            planNote.getNoteElements().get(0).setImageFile(imageDirectory, noteModel.getNoteElements().get(0).getImageIdentifier());
                        }
                    }
                }

                // Wall notes get the same name default and image copy; each copied note is then
                // attached to the plan, tagged with its wall identifier and repointed to the
                // plan's images folder.
                for (WallModel wallModel : planModel.getAllWalls()) {
                    for (NoteModel noteModel : wallModel.getAllNotes()) {
                        if (noteModel != null) {
                            if (noteModel.getName().equals("")) {
                                if (context != null) {
                                    noteModel.setName(context.getResources().getString(R.string.new_note));
                                }
                            }
                        }


                        if (noteModel != null && noteModel.getNoteElements() != null && noteModel.getNoteElements().get(0) != null) {
                            if (noteModel.getNoteElements().get(0).getImageFile() != null && isDirectChild(imageDirectory, new File(imageDirectory, noteModel.getNoteElements().get(0).getImageIdentifier() + ".jpg"))) {
                                File destination = new File(imageDirectory.getAbsolutePath(), noteModel.getNoteElements().get(0).getImageIdentifier() + ".jpg");
                                try {
                                    FileUtils.copyFile(new File(sourceImagesDir, noteModel.getNoteElements().get(0).getImageFile().getAbsolutePath()), destination);
                                } catch (IOException e) {
                                    Log.e("projectManagerImpl", "Error in copying files ", e);
                                }

                                if (planModel.getWallById(wallModel.getIdentifier()).getNoteById(noteModel.getIdentifier()) != null) {
                                    planModel.getWallById(wallModel.getIdentifier()).getNoteById(noteModel.getIdentifier()).setAttachedIdentifier(planModel.getIdentifier());
                                }

                                wallModel.getNoteById(noteModel.getIdentifier()).setWallIdentifier(wallModel.getIdentifier());
                                wallModel.getNoteById(noteModel.getIdentifier()).getNoteElements().get(0).setImageFile(imageDirectory, noteModel.getNoteElements().get(0).getImageIdentifier());
                            }
                        }
                    }
                }
                // The import date is set on the project before saveImportPlanDetails writes
                // project.json.
                localProject.setDataImportedDate(new Date());
                saveImportPlanDetails(planModel, localProject, imageDirectory, audioDirectory, localPlans);
            }
        }
    }

    @Override
    public boolean addProjectFromGISApp(String appName) {
        File sourceRootDir = FileUtils.getProjectDir(appName);
        if (!sourceRootDir.exists() && context != null) {
            MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        File localRootDir = FileUtils.getDirectory("projects");
        if (!localRootDir.exists()) {
            localRootDir.mkdir();
        }

        File[] sourceFilesFoldersArr = sourceRootDir.listFiles(FileUtils.getDirFilter());

        if (sourceFilesFoldersArr != null) {
            if (sourceFilesFoldersArr.length == 0 && context != null) {
                MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }

            boolean importSuccessful = false;
            for (File sourceFileFolder : sourceFilesFoldersArr) {
                ProjectModel project = projectFromFileForDataMerge(new File(sourceFileFolder, "project.json"), DataMergeItemType.GIS_measure_and_document);
                boolean isProjectUpdate = false;
                ProjectModel existingprject = null;

                if (project != null) {
                    // Same update rule as the floor-plan import, compared against the stored GIS
                    // import date.
                    if (project.getModifiedDate().getTime() > Session.getSession().getGISImportDate(context)) {
                        existingprject = getProjectById(project.getIdentifier());
                        if (existingprject != null && (existingprject.getModifiedDate().compareTo(existingprject.getDataImportedDate()) <= 0)) {
                            isProjectUpdate = true;
                        } else {
                            isProjectUpdate = false;
                        }
                    }

                    File subProjectDir = new File(localRootDir, project.getIdentifier());
                    if (!isDirectChild(localRootDir, subProjectDir)) {
                        continue;
                    }
                    boolean isSuccessfullyDirCreated = subProjectDir.mkdirs();

                    if (isSuccessfullyDirCreated || isProjectUpdate) {
                        // The same feature flags and role value that projectFromFileForDataMerge
                        // sets are applied again here.
                        project.setCheckboxDetailedPlan(true);
                        project.setCheckboxAreaCalulator(true);
                        project.setCheckboxThermoMeasuring(false);
                        project.setCheckboxThermalImages(false);
                        project.setCheckboxWall(true);
                        project.setCheckboxPicture(true);
                        project.setCheckboxQuickSketch(true);
                        project.setUserRole(9);
                        // A project without a name gets the unassigned string, which
                        // createThermoData later compares against to decide whether an empty
                        // project is worth keeping.
                        if (project.getName() == null || project.getName().equals("")) {
                            project.setName(context.getResources().getString(R.string.unassigned_thermo));
                        }

                        //copy image
                        copyProjectImageFromOtherApp(subProjectDir, project);

                        //process plans;
                        boolean haveAWorks = false;

                        // haveAWorks becomes true if any subfolder's createThermoData call returns
                        // true.
                        File[] sourceFilesArr = sourceFileFolder.listFiles(FileUtils.getDirFilter());
                        if (sourceFilesArr != null) {
                            for (File sourceFile : sourceFilesArr) {
                                if (sourceFile.exists()) {
                                    haveAWorks |= createThermoData(project, subProjectDir, sourceRootDir, sourceFile, existingprject);
                                }
                            }
                        }

                        // A newly created folder that produced nothing is deleted and the project
                        // is not listed; for an update, the folder is kept whatever the result.
                        if (isSuccessfullyDirCreated) {
                            if (haveAWorks) {
                                projects.add(project);
                            } else {
                                FileUtils.deleteFolder(subProjectDir);
                            }
                        }

                        // Updates reload the list from disk, as in the floor-plan import.
                        if (isProjectUpdate) {
                            projects.clear();
                            init();
                        }
                        importSuccessful = true;
                    }
                }
            }
            // When nothing was imported the toast is shown and the method falls through to false
            // rather than returning inside the branch.
            if (importSuccessful) {
                if (context != null) {
                    Session.getSession().setGISImportDate(context, (new Date()).getTime());
                    return true;
                }
            } else {
                if (context != null) {
                    MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }
        return false;
    }

    /**
     * Builds thermo items from the plan folders inside sourceFile: each is parsed, given local
     * images and audios folders, has its image scaled and rotated into images/plan.jpeg, its
     * crosshair pictures copied and crosshair positions remapped, then is saved. Returns false
     * only when there are no plan folders and the project still carries the unassigned name.
     */
    private boolean createThermoData(ProjectModel localProject, File subProjectDir, File sourceRootDir, File sourceFile, ProjectModel existingProject) {
        ThermoModel thermoModel = new ThermoModel("");
        List<ThermoModel> localThermos = new ArrayList<>();

        File[] sourceFiles = sourceFile.listFiles(FileUtils.getDirFilter());

        if (sourceFiles != null && sourceFiles.length > 0) {
            for (File sourceFolder : sourceFiles) {
                // A scale factor of 1.0 is used, and the source's text notes are added to
                // localProject as a side effect of this call.
                thermoModel = thermoFromFileForDataMerge(new File(sourceFolder, "plan.json"), 1.0f, existingProject, localProject);
                if (thermoModel != null) {
                    File thermoDir = new File(subProjectDir, "thermos/" + thermoModel.getIdentifier());
                    if (!isDirectChild(new File(subProjectDir, "thermos"), thermoDir)) {
                        continue;
                    }
                    boolean isNewCreated = false;

                    // isNewCreated is true only when the thermo folder is created now, which
                    // decides where the picture is read from below.
                    if (!thermoDir.exists()) {
                        isNewCreated = thermoDir.mkdirs();
                    }

                    File imageDirectory = new File(thermoDir, "images");
                    File audioDirectory = new File(thermoDir, "audios");

                    if (!audioDirectory.exists()) {
                        audioDirectory.mkdirs();
                    }

                    if (!imageDirectory.exists()) {
                        imageDirectory.mkdirs();
                    }

                    if (isNewCreated) {
                        // For a new item the picture is read from the source app's
                        // plans/<id>/images/plan.jpeg under sourceRootDir; an existing item keeps
                        // the picture path that came from its JSON.
                        thermoModel.setPathToPicture(sourceRootDir + "/" + localProject.getIdentifier() + "/plans/" + thermoModel.getIdentifier() + "/images/plan.jpeg");
                    }

                    // The usable application area is read once and used both to orient the copied
                    // image and to remap crosshairs, so both steps see the same dimensions.
                    Point point = DeviceUtils.getApplicationUsable(context);

                    copyImageFileFromOtherApp(imageDirectory, thermoModel, point);


                    // A crosshair's picture is copied only when it has a picture path, a thermo
                    // measurement and a saving identifier, since the identifier names the copied
                    // file.
                    for (CrossHairModel crossHair : thermoModel.getAllCrossHairs()) {
                        if (crossHair != null) {
                            if (crossHair.getPathToGISPicture() != null && crossHair.getThermoMeasurement() != null && crossHair.getThermoMeasurement().getSavingMeasurementID() != null) {
                                copyGisFileFromOtherApp(imageDirectory, crossHair);
                            }
                        }
                    }

                    // Adjust the crosshair positions to the current display orientation
                    shapeHandlingOnImportGIS(thermoModel, point);

                    localProject.setDataImportedDate(new Date());
                    saveImportThermoDetails(thermoModel, localProject, imageDirectory, audioDirectory, subProjectDir, localThermos);
                }
            }
        } else {
            // With no plan folders, a named project is still saved as a project and counts as
            // imported, while a project with the unassigned name reports nothing imported.
            if (!localProject.getName().equals(context.getResources().getString(R.string.unassigned_thermo))) {
                localProject.setDataImportedDate(new Date());
                saveThermoProject(localProject);
            } else {
                return false; // no plans
            }
        }
        return true;
    }

    /**
     * Display rotation 0 to 3 means 0, 90, 180 and 270 degrees. On tablets the remap uses the
     * swapped layout when the usable area is wider than tall at rotation 0 or 180, or taller than
     * wide at 90 or 270; phones always use the unswapped layout.
     */
    private void shapeHandlingOnImportGIS(ThermoModel thermoModel, Point mDisplayPoint) {
        WindowManager windowManager = MeasuringMasterApp.getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenFlag = display.getRotation();

        boolean isCHangePointNeeded = false;
        if (mDisplayPoint.x > mDisplayPoint.y) {
            isCHangePointNeeded = true;
        } else {
            isCHangePointNeeded = false;
        }
        if (DeviceUtils.isTablet(context)) {
            if ((isCHangePointNeeded && (screenFlag == 0 || screenFlag == 2)) || (!isCHangePointNeeded && (screenFlag == 1 || screenFlag == 3))) {
                recalculateGISCrosshairPoints(thermoModel, mDisplayPoint, true);
            } else {
                recalculateGISCrosshairPoints(thermoModel, mDisplayPoint, false);
            }
        } else {
            recalculateGISCrosshairPoints(thermoModel, mDisplayPoint, false);
        }
    }

    /**
     * Maps crosshair positions from picture pixels to screen pixels with x' = scale*x + translateX
     * and y' = scale*y + translateY. Example without swap: usable area 1200x1920 and picture
     * 1200x1920 give scale 1, translateX 0, and translateY = (1920 - 1920 - actionBar/2)/2 times
     * the draft screen scale; with a 112 px action bar and draft scale 1 that is -28, so (100,
     * 200) becomes (100, 172).
     */
    private void recalculateGISCrosshairPoints(ThermoModel thermoModel, Point mDisplayPoint, boolean isLandscapChanged) {
        Matrix matrix = new Matrix();
        float height = mDisplayPoint.x;
        float width = mDisplayPoint.y;
        // Without a swap, height is made the larger side; with a swap, height is made the smaller
        // side.
        if (isLandscapChanged ? !(height < width) : !(height > width)) {
            float temp = height;
            height = width;
            width = temp;
        }

        // If the picture cannot be decoded, no positions are changed.
        Bitmap pictureImage = BitmapFactory.decodeFile(thermoModel.getPathToPicture());
        if (pictureImage != null) {
            int pictureWidth, pictureHeight;
            // With a swap the picture's width and height trade places to match the rotated layout.
            if (isLandscapChanged) {
                pictureWidth = pictureImage.getHeight();
                pictureHeight = pictureImage.getWidth();
            } else {
                pictureWidth = pictureImage.getWidth();
                pictureHeight = pictureImage.getHeight();
            }

            // These ratios are picture pixels per screen pixel; the swapped layout takes the
            // larger of the two and the other layout the smaller.
            float scaleW = pictureWidth / width;
            float scaleH = pictureHeight / height;
            float scale;
            if (isLandscapChanged) {
                scale = Math.max(scaleW, scaleH);
            } else {
                scale = Math.min(scaleW, scaleH);
            }

            float translateX;
            float translateY;
            if (isLandscapChanged) {
                translateX = (pictureHeight - height) * scaleH;
                translateY = (height - pictureHeight);
                translateY *= thermoModel.getDraftScreenScale();
            } else {
                translateX = (width - scaleW * pictureWidth) / 2;
                translateY = (height - pictureHeight - DeviceUtils.getActionBarHeight() * scaleH / 2);
                translateY /= 2.0;
                translateY *= thermoModel.getDraftScreenScale();
            }

            // Map crosshair positions from the source image space to the screen
            for (CrossHairModel crossHair : thermoModel.getAllCrossHairs()) {
                // postTranslate followed by preScale yields translate times scale, so each point
                // is scaled first and then shifted.
                matrix.reset();
                float xy[] = new float[2];
                // In the swapped layout x and y are exchanged on input and the output y is
                // mirrored as draftScreenScale times height minus the mapped y.
                xy[0] = isLandscapChanged ? crossHair.getPosition().y : crossHair.getPosition().x;
                xy[1] = isLandscapChanged ? crossHair.getPosition().x : crossHair.getPosition().y;
                matrix.postTranslate(translateX, translateY);
                matrix.preScale(scale, scale);
                matrix.mapPoints(xy);

                crossHair.setPosition(xy[0], isLandscapChanged ? thermoModel.getDraftScreenScale() * height - xy[1] : xy[1]);
            }
        }
    }

    /**
     * Returns a new bitmap rotated by the given degrees with filtering; the source bitmap is left
     * as it is.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    /**
     * Keeps the source modified date, sets the local folders and project identifier, writes
     * thermos/<id>/thermo.json through saveThermoModelDetails, adds the item to the project, then
     * saves the project through saveThermoProject.
     */
    private void saveImportThermoDetails(ThermoModel thermoModel, ProjectModel localProject, File imageDirectory, File audioDirectory, File subProjectDir, List<ThermoModel> localThermos) {
        Date thermoModelModifiedDate = thermoModel.getModifiedDate();
        thermoModel.setImagesFolder(imageDirectory);
        thermoModel.setAudioFolder(audioDirectory);
        thermoModel.setProjectIdentifier(localProject.getIdentifier());
        localProject.setModified(true);
        thermoModel.setModified(true);
        // The saved date is applied again right after each setModified(true), so the imported item
        // keeps the source timestamp.
        thermoModel.setModifiedDate(thermoModelModifiedDate);
        saveThermoModelDetails(thermoModel, subProjectDir);
        localProject.addThermoModel(thermoModel);
        // Flagging the item again after the first write lets saveThermoProject write it a second
        // time, this time with the images folder it assigns.
        thermoModel.setModified(true);
        thermoModel.setModifiedDate(thermoModelModifiedDate);
        localThermos.add(thermoModel);
        // Every identifier gathered so far in this call is passed to setThermoIdentifiers again
        // each time an item is added.
        for (int i = 0; i < localThermos.size(); i++) {
            localProject.setThermoIdentifiers(localThermos.get(i).getIdentifier());
        }
        // The thermo list is replaced by the items gathered in this call only.
        localProject.setThermoList(localThermos);
        saveThermoProject(localProject);
    }

    /**
     * Keeps the source plan date, assigns folders and the project identifier, then saves. The
     * public savePlan writes only when the project already lists the plan, as on an update;
     * otherwise the file is written by saveProject at the end, which writes every plan still
     * flagged modified.
     */
    private void saveImportPlanDetails(PlanModel planModel, ProjectModel localProject, File imageDirectory, File audioDirectory, List<PlanModel> localPlans) {
        Date planModelModifiedDate = planModel.getModifiedDate();
        planModel.setImagesFolder(imageDirectory);
        planModel.setAudioFolder(audioDirectory);
        planModel.setProjectIdentifier(localProject.getIdentifier());
        localProject.setModified(true);
        planModel.setModified(true);
        planModel.setModifiedDate(planModelModifiedDate);
        savePlan(localProject, planModel);
        localProject.addPlan(planModel);
        localPlans.add(planModel);
        for (int i = 0; i < localPlans.size(); i++) {
            localProject.setPlanIdentifiers(localPlans.get(i).getIdentifier());
        }
        // The project's plan list is replaced by the plans gathered in the current createPlanData
        // call.
        localProject.setPlans(localPlans);
        saveProject(localProject);

    }

    /**
     * Same flow for pictures. The project date is saved and restored because savePictureModel
     * copies the picture's date onto a modified project, and the project was just marked modified.
     */
    private void saveImportPictureDetails(PictureModel planModel, ProjectModel localProject, File imageDirectory, File audioDirectory, List<PictureModel> localPlans) {
        Date planModelModifiedDate = planModel.getModifiedDate();
        Date projectModifiedDate = localProject.getModifiedDate();
        planModel.setImagesFolder(imageDirectory);
        planModel.setAudioFolder(audioDirectory);
        planModel.setProjectIdentifier(localProject.getIdentifier());
        localProject.setModified(true);
        planModel.setModified(true);
        planModel.setModifiedDate(planModelModifiedDate);
        savePictureModel(localProject, planModel);
        localProject.setModifiedDate(projectModifiedDate);
        localProject.addPictureModel(planModel);
        localPlans.add(planModel);
        for (int i = 0; i < localPlans.size(); i++) {
            localProject.setPictureIdentifiers(localPlans.get(i).getIdentifier());
        }
        localProject.setPictureList(localPlans);
        // savePictureProject writes project.json and every picture still flagged modified.
        savePictureProject(localProject);
    }

    /**
     * Copies the project picture into images/project.jpeg of the local project; without a source
     * picture the path is cleared and any local project.jpeg from an earlier import is deleted.
     */
    private void copyProjectImageFromOtherApp(File subProjectDir, ProjectModel project) {
        File projectImageDir = new File(subProjectDir, "images");
        if (!projectImageDir.exists()) {
            projectImageDir.mkdirs();
        }

        if (project.getPathToPicture() != null) {
            File destination = new File(projectImageDir, "project.jpeg");
            // Creating an empty destination first guarantees the images folder and the target file
            // exist before the copy.
            checkFileExists(destination);

            File source = new File(project.getPathToPicture());
            File localDestination = new File(destination.getAbsolutePath());
            try {
                FileUtils.copyFile(source, localDestination);
            } catch (IOException e) {
                Log.e("projectManagerImpl", "Error in copying files ", e);
            }

            // The path is repointed to the local file even when the copy failed and only the empty
            // placeholder exists.
            project.setPathToPicture(localDestination.getAbsolutePath());
        } else {
            project.setPathToPicture(null);
            FileUtils.deleteFile(new File(projectImageDir, "project.jpeg").getAbsolutePath());
        }

    }

    /**
     * Copies a crosshair's picture to images/<savingMeasurementID>.jpeg and repoints the crosshair
     * at the copy; an identifier that would leave the images folder skips the copy.
     */
    private void copyGisFileFromOtherApp(File imageDirectory, CrossHairModel crossHair) {

        File destination = new File(imageDirectory, crossHair.getThermoMeasurement().getSavingMeasurementID() + ".jpeg");
        if (!isDirectChild(imageDirectory, destination)) {
            return;
        }
        checkFileExists(destination);


        if (crossHair.getPathToGISPicture() != null) {


            File source = new File(crossHair.getPathToGISPicture());
            File localDestination = new File(destination.getAbsolutePath());
            try {
                FileUtils.copyFile(source, localDestination);
            } catch (IOException e) {
                Log.e("projectManagerImpl", "Error in copying files ", e);
            }

            crossHair.setPathToGISPicture(localDestination.getAbsolutePath());
        }


    }

    @Override
    public void copyImageFileFromPicturesToLocalDir(File imageDirectory, PictureModel picture) {
        File destination = new File(imageDirectory, picture.getName());
        checkFileExists(destination);
        if (picture != null) {
            File source = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + ".GTC_TEMP" + "/" + picture.getName());
            File localDestination = new File(destination.getAbsolutePath());
            try {
                FileUtils.copyFile(source, localDestination);
            } catch (IOException e) {
                Log.e("projectManagerImpl", "Error in copying files ", e);
            }
            picture.setPathToPicture(localDestination.getAbsolutePath());

            copyYImageFile(imageDirectory, picture);
        }
    }

    @Override
    public void copyImportedImagesToGallery(File imageDirectory, PictureModel picture, String camName, String albumName) {
        File destination = new File(imageDirectory, camName);
        checkFileExists(destination);
        if (picture != null) {
            File localDestination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName + "/" + camName);
            File source = new File(destination.getAbsolutePath());

            try {
                FileUtils.copyFile(source, localDestination);
            } catch (IOException e) {
                Log.e("projectManagerImpl", "Error in copying files ", e);
            }

            // From API level 19 a single-file scan is requested; older releases get a
            // media-mounted broadcast for the whole external storage.
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName + "/" + camName));
                intent.setData(contentUri);
                context.sendBroadcast(intent);
            } else {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            // A further scan is requested for the picture's own name in the album, which can
            // differ from camName.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + albumName + "/" + picture.getName()))));
        }
    }

    /**
     * Passes the intent straight to the context's sendBroadcast.
     */
    public void sendBroadcast(Intent i) {
        context.sendBroadcast(i);
    }

    private void copyYImageFile(File imageDirectory, PictureModel picture) {
        // The Y file name is the picture name with X.JPG replaced by Y.JPG; for example IMG_X.JPG
        // becomes IMG_Y.JPG, and a name without X.JPG stays unchanged so the same file is copied
        // again.
        String yCamName = picture.getName().replace("X.JPG", "Y.JPG");

        File destination = new File(imageDirectory, yCamName);
        checkFileExists(destination);

        if (picture != null) {
            File source = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/" + ".GTC_TEMP" + "/" + yCamName);
            File localDestination = new File(destination.getAbsolutePath());
            try {
                FileUtils.copyFile(source, localDestination);
            } catch (IOException e) {
                Log.e("projectManagerImpl", "Error in copying files ", e);
            }
        }
    }

    /**
     * Decodes the thermo item's picture, scales it to the stored draft view size, rotates it on
     * tablets when the layout is swapped, writes it as images/plan.jpeg at JPEG quality 100, and
     * points the item at that file.
     */
    private void copyImageFileFromOtherApp(File imageDirectory, ThermoModel thermoModel, Point currentDisplayPoint) {
        File destinationImage = new File(imageDirectory, "plan.jpeg");
        checkFileExists(destinationImage);

        Point localPoint = currentDisplayPoint;

        // True when the usable area is wider than tall, the same test shapeHandlingOnImportGIS
        // uses.
        boolean isCHangePointNeeded = false;
        if (localPoint.y < localPoint.x) {
            isCHangePointNeeded = true;
        } else {
            isCHangePointNeeded = false;
        }


        if (thermoModel != null && thermoModel.getPathToPicture() != null) {
            Bitmap source = BitmapFactory.decodeFile(thermoModel.getPathToPicture());
            if (source != null) {
                int viewWidth = thermoModel.getDraftViewWidth();
                int viewHeight = thermoModel.getDraftViewHeight();

                Bitmap scaledBitmap;
                // Without a positive draft view size, a same-size copy is made instead.
                if (viewWidth > 0 && viewHeight > 0) {
                    scaledBitmap = Bitmap.createScaledBitmap(source, viewWidth, viewHeight, false);
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(source, source.getWidth(), source.getHeight(), false);
                }

                WindowManager windowManager = MeasuringMasterApp.getActivity().getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                int screenFlag = display.getRotation();

                if (DeviceUtils.isTablet(context)) {
                    // The condition matches the one that makes shapeHandlingOnImportGIS remap
                    // crosshairs in the swapped layout, so image and crosshairs are rotated
                    // together; the image turns 90 degrees counter-clockwise.
                    if ((isCHangePointNeeded && (screenFlag == 0 || screenFlag == 2)) || (!isCHangePointNeeded && (screenFlag == 1 || screenFlag == 3))) {
                        Matrix matrix = new Matrix();
                        matrix.preRotate(-(90));
                        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    }
                }
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(new File(destinationImage.getAbsolutePath()));
                    // Write errors are only printed; once the picture decodes, the path below is
                    // repointed whether or not the JPEG was written.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                thermoModel.setPathToPicture(destinationImage.getAbsolutePath());
            }
        }
    }

    /**
     * Rotates an imported picture for the current device and writes it as images/plan.jpeg. On
     * phones a landscape picture turns 90 degrees. On tablets whose landscape state matches
     * rotation 90/270 or portrait matches 0/180, a landscape picture turns 90 degrees; in the
     * opposite pairing a portrait picture turns -90 degrees; otherwise it is copied unrotated.
     */
    private void copyImageFileFromGLMApp(File imageDirectory, PictureModel model) {
        File destinationImage = new File(imageDirectory, "plan.jpeg");
        checkFileExists(destinationImage);

        WindowManager windowManager = MeasuringMasterApp.getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenFlag = display.getRotation();

        if (model != null && model.getPathToPicture() != null && destinationImage.getAbsolutePath() != null) {
            Bitmap source = BitmapFactory.decodeFile(model.getPathToPicture());
            if (source != null) {
                Matrix mat = new Matrix();
                if (!DeviceUtils.isTablet(context) && model.isLandscape()) {
                    mat.postRotate(90);
                } else if (DeviceUtils.isTablet(context)) {
                    if ((DeviceUtils.isLandscape(context) && (screenFlag == 1 || screenFlag == 3)) || (!DeviceUtils.isLandscape(context) && (screenFlag == 0 || screenFlag == 2))) {
                        if (model.isLandscape()) {
                            mat.postRotate(90);
                        }
                    } else if ((DeviceUtils.isLandscape(context) && (screenFlag == 0 || screenFlag == 2)) || (!DeviceUtils.isLandscape(context) && (screenFlag == 1 || screenFlag == 3))) {
                        if (!model.isLandscape()) {
                            mat.postRotate(-90);
                        }
                    }
                }
                Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mat, true);
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(new File(destinationImage.getAbsolutePath()));
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Later shape recalculation decodes this path, so it must point at the rotated
                // local copy before shapeHandlingOnImport runs.
                model.setPathToPicture(destinationImage.getAbsolutePath());
            }
        }
    }

    /**
     * Creates missing parent folders and an empty file so a following copy or stream has a target;
     * failures are only printed.
     */
    private void checkFileExists(File file) {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so links and "." or ".." parts are resolved first. Example: parent
     * /d/projects with child /d/projects/abc gives true; a child built from "../abc" resolves to
     * /d/abc and gives false, as does a/b whose parent is /d/projects/a. An IOException counts as
     * false.
     */
    private static boolean isDirectChild(File parent, File child) {
        try {
            File childParent = child.getCanonicalFile().getParentFile();
            return childParent != null && childParent.equals(parent.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean addProjectFromGLMApp(String appName) {

        File sourceRootDir = FileUtils.getProjectDir(appName);
        if (!sourceRootDir.exists() && context != null) {
            MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        File localRootDir = FileUtils.getDirectory("projects");
        if (!localRootDir.exists()) {
            localRootDir.mkdir();
        }

        // This app keeps its measurements under a Measurements subfolder, and they are merged
        // without conversion.
        File sourceParentMeasurementsFile = new File(FileUtils.getRootDataDir(appName), "Measurements");
        File sourceMeasurementsFile = new File(sourceParentMeasurementsFile, "measurements.json");
        saveMeasurementsFromOldApps(sourceMeasurementsFile, false);
        File[] sourceFilesFoldersArr = sourceRootDir.listFiles(FileUtils.getDirFilter());

        if (sourceFilesFoldersArr != null) {
            if (sourceFilesFoldersArr.length == 0 && context != null) {
                MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }

            boolean importSuccessful = false;
            for (File sourceFileFolder : sourceFilesFoldersArr) {
                ProjectModel project = projectFromFileForDataMerge(new File(sourceFileFolder, "project.json"), DataMergeItemType.GLM_measure_and_document);
                boolean isProjectUpdate = false;
                if (project != null) {

                    // Same update rule as the other imports, compared against the stored GLM
                    // import date.
                    if (project.getModifiedDate().getTime() > Session.getSession().getGLMImportDate(context)) {
                        ProjectModel existingprject = getProjectById(project.getIdentifier());
                        if (existingprject != null && (existingprject.getModifiedDate().compareTo(existingprject.getDataImportedDate()) <= 0)) {
                            isProjectUpdate = true;
                        } else {
                            isProjectUpdate = false;
                        }
                    }

                    File subProjectDir = new File(localRootDir, project.getIdentifier());
                    if (!isDirectChild(localRootDir, subProjectDir)) {
                        continue;
                    }
                    boolean isSuccessfullyDirCreated = subProjectDir.mkdirs();
                    if (isSuccessfullyDirCreated || isProjectUpdate) {
                        if (isSuccessfullyDirCreated) {
                            projects.add(project);
                        }
                        // Each subfolder of the source project folder is handed to
                        // createPictureData, which treats its subfolders as picture folders.
                        File[] sourceFilesArr = sourceFileFolder.listFiles(FileUtils.getDirFilter());
                        if (sourceFilesArr != null) {
                            for (File sourceFile : sourceFilesArr) {
                                if (sourceFile.exists()) {
                                    createPictureData(project, subProjectDir, sourceFile);
                                }
                            }
                        }
                        project.setDataImportedDate(new Date());
                        // The import date set just above is written into project.json with the
                        // pictures.
                        savePictureProject(project);
                        if (isProjectUpdate) {
                            projects.clear();
                            init();
                        }
                        importSuccessful = true;
                    }
                }
            }
            if (importSuccessful) {
                if (context != null) {
                    Session.getSession().setGLMImportDate(context, (new Date()).getTime());
                    return true;
                }
            } else {
                if (context != null) {
                    MeasuringMasterApp.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }

        return false;
    }

    /**
     * Chooses how recalculateShapePoints maps a picture's shapes. On a tablet whose landscape
     * state pairs with rotation 0/180, or portrait with 90/270, tablet orientation handling is
     * turned on and the rotation angle is set to 3 for portrait pictures or 0 for landscape ones.
     * In the matching pairing and on phones, the picture's landscape flag is passed inverted.
     */
    private void shapeHandlingOnImport(PictureModel pictureModel) {
        WindowManager windowManager = MeasuringMasterApp.getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenFlag = display.getRotation();
        if (DeviceUtils.isTablet(context)) {
            if ((DeviceUtils.isLandscape(context) && (screenFlag == 0 || screenFlag == 2)) || !DeviceUtils.isLandscape(context) && (screenFlag == 1 || screenFlag == 3)) {
                pictureModel.setTaborientationCheck(true);

                if (!pictureModel.isLandscape()) {
                    recalculateShapePoints(pictureModel, false, true);
                    pictureModel.setCreateRotationAngle(3);
                } else {
                    recalculateShapePoints(pictureModel, true, true);
                    pictureModel.setCreateRotationAngle(0);
                }

            } else {
                if ((DeviceUtils.isLandscape(context) && (screenFlag == 1 || screenFlag == 3)) || (!DeviceUtils.isLandscape(context) && (screenFlag == 0 || screenFlag == 2))) {
                    if (pictureModel.isLandscape()) {
                        recalculateShapePoints(pictureModel, false, false);
                    } else {
                        recalculateShapePoints(pictureModel, true, false);
                    }
                }
            }
        }
        //MOBILE
        else {
            if (pictureModel.isLandscape()) {
                recalculateShapePoints(pictureModel, false, false);
            } else {
                recalculateShapePoints(pictureModel, true, false);
            }
        }
    }

    /**
     * Fits the picture into the usable area, keeping its aspect ratio and centering it, and maps
     * every wall line, wall rectangle, wall angle and note position into that area. Example on a
     * phone with 1080x1920 and a 2160x3840 picture: scale = min(0.5, 0.5) = 0.5, offsets 0, and a
     * portrait start point (100, 200) is swapped to (200, 100), scaled to (100, 50) and mirrored
     * to x = 1080 - 100 = 980.
     */
    private void recalculateShapePoints(PictureModel pictureModel, boolean isLandscap, boolean isTabOrientation) {
        Point displayPoint = DeviceUtils.getApplicationUsable(context);
        float width;
        float height;


        // With tablet orientation handling both branches make width the larger side of the usable
        // area; without it the raw size is used.
        if (isTabOrientation && isLandscap) {
            width = displayPoint.x;
            height = displayPoint.y;
            //LANDSCAPE
            if (width < height) {
                width = displayPoint.y;
                height = displayPoint.x;
            }
        } else if (isTabOrientation && !isLandscap) {
            width = displayPoint.y;
            height = displayPoint.x;
            //LANDSCAPE
            if (width < height) {
                width = displayPoint.x;
                height = displayPoint.y;
            }
        } else {
            width = displayPoint.x;
            height = displayPoint.y;
        }


        // If the picture cannot be decoded, every shape keeps its old position.
        Bitmap pictureImage = BitmapFactory.decodeFile(pictureModel.getPathToPicture());

        if (pictureImage != null) {
            int pictureWidth = pictureImage.getWidth();
            int pictureHeight = pictureImage.getHeight();

            float scaleW = width / pictureWidth;
            float scaleH = height / pictureHeight;
            float scale = Math.min(scaleW, scaleH);

            // These offsets center the scaled picture, split evenly between both sides.
            float translateX = (width - pictureWidth * scale) / 2;
            float translateY = (height - pictureHeight * scale) / 2;

            if (pictureModel.hasWallLines()) {
                for (WallLineModel wallLineModel : pictureModel.getAllWallLines()) {
                    Matrix matrix = new Matrix();

                    float xy[] = new float[4];
                    // For non-landscape mapping x and y are exchanged on input, which together
                    // with the mirroring below turns the shape by 90 degrees.
                    xy[0] = isLandscap ? wallLineModel.getStartPoint().getX() : wallLineModel.getStartPoint().getY();
                    xy[1] = isLandscap ? wallLineModel.getStartPoint().getY() : wallLineModel.getStartPoint().getX();
                    xy[2] = isLandscap ? wallLineModel.getEndPoint().getX() : wallLineModel.getEndPoint().getY();
                    xy[3] = isLandscap ? wallLineModel.getEndPoint().getY() : wallLineModel.getEndPoint().getX();

                    matrix.postTranslate(translateX, translateY);
                    matrix.preScale(scale, scale);
                    matrix.mapPoints(xy);

                    // x is mirrored as width minus x only for non-landscape mapping without tablet
                    // orientation handling; y is mirrored as height minus y only for non-landscape
                    // mapping with tablet orientation handling; landscape mapping mirrors neither.
                    wallLineModel.setStartPoint(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[0] : xy[0], isTabOrientation && !isLandscap ? height - xy[1] : xy[1]), null));
                    wallLineModel.setEndPoint(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[2] : xy[2], isTabOrientation && !isLandscap ? height - xy[3] : xy[3]), null));


                }
            }

            if (pictureModel.hasWallRects()) {
                for (WallRectModel wallRectModel : pictureModel.getAllWallRects()) {
                    Matrix matrix = new Matrix();

                    float xy[] = new float[8];
                    // Rectangles map all four corners in one eight-value array, using the same
                    // swap and mirror rules as wall lines.
                    xy[0] = isLandscap ? wallRectModel.getPoint1().getX() : wallRectModel.getPoint1().getY();
                    xy[1] = isLandscap ? wallRectModel.getPoint1().getY() : wallRectModel.getPoint1().getX();
                    xy[2] = isLandscap ? wallRectModel.getPoint2().getX() : wallRectModel.getPoint2().getY();
                    xy[3] = isLandscap ? wallRectModel.getPoint2().getY() : wallRectModel.getPoint2().getX();
                    xy[4] = isLandscap ? wallRectModel.getPoint3().getX() : wallRectModel.getPoint3().getY();
                    xy[5] = isLandscap ? wallRectModel.getPoint3().getY() : wallRectModel.getPoint3().getX();
                    xy[6] = isLandscap ? wallRectModel.getPoint4().getX() : wallRectModel.getPoint4().getY();
                    xy[7] = isLandscap ? wallRectModel.getPoint4().getY() : wallRectModel.getPoint4().getX();


                    matrix.postTranslate(translateX, translateY);
                    matrix.preScale(scale, scale);
                    matrix.mapPoints(xy);


                    wallRectModel.setPoint1(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[0] : xy[0], isTabOrientation && !isLandscap ? height - xy[1] : xy[1]), null));
                    wallRectModel.setPoint2(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[2] : xy[2], isTabOrientation && !isLandscap ? height - xy[3] : xy[3]), null));
                    wallRectModel.setPoint3(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[4] : xy[4], isTabOrientation && !isLandscap ? height - xy[5] : xy[5]), null));
                    wallRectModel.setPoint4(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[6] : xy[6], isTabOrientation && !isLandscap ? height - xy[7] : xy[7]), null));
                }
            }

            if (pictureModel.hasWallAngles()) {
                for (WallDrawAngleModel wallAngleModel : pictureModel.getAllWallAngles()) {
                    Matrix matrix = new Matrix();

                    float xy[] = new float[6];
                    // Angles map their three points through the same matrix and rules.
                    xy[0] = isLandscap ? wallAngleModel.getPoint1().getX() : wallAngleModel.getPoint1().getY();
                    xy[1] = isLandscap ? wallAngleModel.getPoint1().getY() : wallAngleModel.getPoint1().getX();
                    xy[2] = isLandscap ? wallAngleModel.getPoint2().getX() : wallAngleModel.getPoint2().getY();
                    xy[3] = isLandscap ? wallAngleModel.getPoint2().getY() : wallAngleModel.getPoint2().getX();
                    xy[4] = isLandscap ? wallAngleModel.getPoint3().getX() : wallAngleModel.getPoint3().getY();
                    xy[5] = isLandscap ? wallAngleModel.getPoint3().getY() : wallAngleModel.getPoint3().getX();

                    matrix.postTranslate(translateX, translateY);
                    matrix.preScale(scale, scale);
                    matrix.mapPoints(xy);

                    wallAngleModel.setPoint1(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[0] : xy[0], isTabOrientation && !isLandscap ? height - xy[1] : xy[1]), null));
                    wallAngleModel.setPoint2(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[2] : xy[2], isTabOrientation && !isLandscap ? height - xy[3] : xy[3]), null));
                    wallAngleModel.setPoint3(new PointModel(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[4] : xy[4], isTabOrientation && !isLandscap ? height - xy[5] : xy[5]), null));
                }
            }

            if (pictureModel.hasNotes()) {
                for (NoteModel noteModel : pictureModel.getAllNotes()) {
                    Matrix matrix = new Matrix();

                    float xy[] = new float[2];
                    // Note positions follow the same mapping so notes stay on the shapes they
                    // annotate.
                    xy[0] = isLandscap ? noteModel.getPosition().x : noteModel.getPosition().y;
                    xy[1] = isLandscap ? noteModel.getPosition().y : noteModel.getPosition().x;

                    matrix.postTranslate(translateX, translateY);
                    matrix.preScale(scale, scale);
                    matrix.mapPoints(xy);

                    noteModel.setPosition(new CGPoint(!(isTabOrientation && !isLandscap) && !isLandscap ? width - xy[0] : xy[0], isTabOrientation && !isLandscap ? height - xy[1] : xy[1]));
                }
            }
        }
    }

    /**
     * Merges measurements from another app's file into the local measurements.json: source entries
     * not already present locally come first, followed by every local entry. When anything
     * results, the measurement manager is reloaded from the merged JSON and the file rewritten.
     * Returns true when the merged result has any entry.
     */
    private boolean saveMeasurementsFromOldApps(File sourceMeasurementsFile, boolean isFloorPlan) {
        boolean isMeasurementExists = false;
        JSONObject jsonMeasurements = null;
        JSONArray sourceJsonArray = null;
        JSONArray destinationJsonArray = null;
        JSONArray mergedJsonArray = new JSONArray();
        JSONObject destinationJsonMeasurments = null;

        jsonMeasurements = FileUtils.jsonObjectFromFile(sourceMeasurementsFile);

        File dataDir = FileUtils.getDataDir(context);
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        File localMeasuremnetsFile = new File(dataDir, "measurements.json");
        // A missing local file is created empty before it is read.
        if (!localMeasuremnetsFile.exists()) {
            try {
                localMeasuremnetsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (localMeasuremnetsFile.exists()) {
            destinationJsonMeasurments = FileUtils.jsonObjectFromFile(localMeasuremnetsFile);
            if (destinationJsonMeasurments != null) {
                destinationJsonArray = destinationJsonMeasurments.optJSONArray("measurements");
            }
        }


        if (jsonMeasurements != null) {
            sourceJsonArray = jsonMeasurements.optJSONArray("measurements");
        }

        if (sourceJsonArray != null) {
            JSONArray measurements = new JSONArray();
            // Floor-plan entries are converted into distance measurements: the value is divided by
            // 1000 (2500 becomes 2.5), a missing or unreadable date becomes the current time, the
            // result type is set to 1 and the project id is left empty.
            if (isFloorPlan) {
                DistanceMeasurement measurement;
                JSONObject innerJsonObj;
                JSONArray tempJsonArray = new JSONArray();
                JSONObject tempJsonObjectMeasurements = new JSONObject();

                try {
                    for (int index = 0; index < sourceJsonArray.length(); index++) {
                        innerJsonObj = sourceJsonArray.optJSONObject(index);
                        Date date = JsonUtils.dateFromRfc3339(innerJsonObj.optString("date"));
                        measurement = new DistanceMeasurement();
                        // getDouble throws when value is missing or not numeric; that aborts the
                        // whole conversion before the array is stored, so measurements becomes
                        // null and no source entry is merged.
                        measurement.setResultValue((float) innerJsonObj.getDouble("value") / 1000);
                        measurement.setResultTimestamp(date != null ? date.getTime() : new Date().getTime());
                        measurement.setCreatedDate(date != null ? date : new Date());
                        measurement.setModifiedDate(date != null ? date : new Date());
                        measurement.setResultType(1);
                        measurement.setProjectId("");
                        tempJsonArray.put(measurement.toJSON());
                    }
                    tempJsonObjectMeasurements.put("measurements", tempJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                measurements = tempJsonObjectMeasurements.optJSONArray("measurements");
            } else {
                for (int index = 0; index < sourceJsonArray.length(); index++) {
                    try {
                        // Entries from other apps are copied unchanged.
                        measurements.put(sourceJsonArray.get(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (measurements != null) {
                for (int index = 0; index < measurements.length(); index++) {

                    try {
                        // a measurement imported before is already among the local ones
                        if (!containsMeasurement(destinationJsonArray, measurements.optJSONObject(index))) {
                            mergedJsonArray.put(measurements.get(index));
                            isMeasurementExists = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        if (destinationJsonArray != null) {
            // Local entries are all kept and placed after the new ones.
            for (int index = 0; index < destinationJsonArray.length(); index++) {
                try {
                    mergedJsonArray.put(destinationJsonArray.get(index));
                    isMeasurementExists = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mergedJsonArray.length() > 0) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("measurements", mergedJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The measurement manager is reloaded from the merged JSON, then the same JSON is
            // written to disk so memory and file agree.
            IMeasurementManager measurementManager = MeasuringMasterApp.getMeasurementManager(MeasuringMasterApp.getActivity());
            if (measurementManager != null) {
                measurementManager.fromJSON(jsonObject);
            }
            FileUtils.jsonToFile(jsonObject, new File(dataDir, "measurements.json"));
        }
        return isMeasurementExists;
    }

    /**
     * The same measurement has the same result time and value (compared as the stored float).
     */
    private static boolean containsMeasurement(JSONArray measurements, JSONObject measurement) {
        // A null array or measurement gives false. Both fields default to 0 when missing, so two
        // entries lacking both match. Comparing as float treats a value read back as
        // 1.100000023841858 and 1.1 as the same.
        for (int index = 0; measurements != null && measurement != null && index < measurements.length(); index++) {
            JSONObject stored = measurements.optJSONObject(index);
            if (stored != null && stored.optLong("resultTimestamp") == measurement.optLong("resultTimestamp")
                    && (float) stored.optDouble("resultValue", 0) == (float) measurement.optDouble("resultValue", 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads each picture folder under sourceFolder at a fixed scale factor of 20, marks it as not
     * thermal, rotates its image into the local folder, remaps its shapes, clears its undo
     * history, copies note audio, and saves it through saveImportPictureDetails.
     */
    private void createPictureData(ProjectModel project, File subProjectDir, File sourceFolder) {
        List<PictureModel> pictures = new ArrayList<>();
        File[] sourcePlans = sourceFolder.listFiles(FileUtils.getDirFilter());

        for (File sourcePlan : sourcePlans) {
            File filePlanSource = new File(sourcePlan, "picture.json");
            PictureModel planModel = pictureFromFile(filePlanSource, 20.0f);

            if (planModel != null) {
                planModel.setThermalPicture(false);
                File planDir = new File(subProjectDir, "pictures/" + planModel.getIdentifier());
                // The picture identifier must name a folder directly inside the local pictures
                // folder, otherwise the picture is skipped.
                if (!isDirectChild(new File(subProjectDir, "pictures"), planDir)) {
                    continue;
                }

                if (!planDir.exists()) {
                    planDir.mkdirs();
                }

                File imageDirectory = new File(planDir, "images");
                File audioDirectory = new File(planDir, "audios");

                if (!audioDirectory.exists()) {
                    audioDirectory.mkdirs();
                }

                if (!imageDirectory.exists()) {
                    imageDirectory.mkdirs();
                }

                // The image is rotated and copied first because shapeHandlingOnImport decodes the
                // picture path this call repoints.
                copyImageFileFromGLMApp(imageDirectory, planModel);

                planModel.setImagesFolder(imageDirectory);
                planModel.setAudioFolder(audioDirectory);

                shapeHandlingOnImport(planModel);

                // The shape positions changed on import are not left as undoable steps.
                if (planModel.getUndoManager() != null)
                    planModel.getUndoManager().removeAllActions();


                for (NoteModel noteModel : planModel.getAllNotes()) {
                    if (noteModel != null) {
                        if (context != null) {
                            // Text notes with an empty name get the new-note string and their copy
                            // on the picture is attached to the picture; other note types keep
                            // their name.
                            if (noteModel.getNoteType() == NoteType.Text) {
                                if (noteModel.getName().equals("")) {
                                    noteModel.setName(context.getResources().getString(R.string.new_note));
                                }

                                NoteModel pictureNote = planModel.getNoteById(noteModel.getIdentifier());
                                pictureNote.setAttachedIdentifier(planModel.getIdentifier());

                            }
                        }
                    }

                    if (noteModel != null && noteModel.getNoteElements() != null && noteModel.getNoteElements().get(0) != null) {
                        // A non-empty audio path of the first note element is copied into
                        // audios/<current milliseconds>.3gp, and the picture's copy of the note is
                        // repointed to it; copy errors are logged.
                        if (!noteModel.getNoteElements().get(0).getAudioFilePath().equals("")) {
                            File audioNoteFile = new File(audioDirectory, System.currentTimeMillis() + ".3gp");

                            try {
                                FileUtils.copyFile(new File(noteModel.getNoteElements().get(0).getAudioFilePath()), audioNoteFile);
                            } catch (IOException e) {
                                Log.e("projectManagerImpl", "Error in copying files ", e);
                            }

                            NoteModel pictureNote = planModel.getNoteById(noteModel.getIdentifier());
                            pictureNote.getNoteElements().get(0).setAudioFilePath(audioNoteFile.getAbsolutePath());
                        }
                    }
                }

                // The import date is set before saveImportPictureDetails writes project.json.
                project.setDataImportedDate(new Date());
                saveImportPictureDetails(planModel, project, imageDirectory, audioDirectory, pictures);
            }
        }
    }


    private ProjectModel projectFromFile(File file) {
        // Sets images and audios folders beside project.json and records images/project.jpeg as
        // the project picture only when that file exists.
        ProjectModel project = ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(file));

        if (project != null) {
            project.setImagesFolder(new File(file.getParent(), "images"));
            project.setAudioFolder(new File(file.getParent(), "audios"));

            File image = new File(project.getImagesFolder(), "project.jpeg");
            if (image.exists()) {
                project.setPathToPicture(image.getAbsolutePath());
            }
        }
        return project;
    }

    /**
     * Like projectFromFile, plus fields by source type: floor-plan projects take the city from
     * zipCity, GIS projects take the customer name from userName and the city from location, and
     * GLM measure-and-document projects get no extra fields. Every type gets the same feature
     * flags and role value.
     */
    private ProjectModel projectFromFileForDataMerge(File file, DataMergeItemType type) {
        JSONObject jsonObject = FileUtils.jsonObjectFromFile(file);

        ProjectModel project = ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(file));
        if (project != null) {
            project.setImagesFolder(new File(file.getParent(), "images"));
            project.setAudioFolder(new File(file.getParent(), "audios"));
            File image = new File(project.getImagesFolder(), "project.jpeg");
            if (image.exists()) {
                project.setPathToPicture(image.getAbsolutePath());
            }

            if (type == DataMergeItemType.GLM_floor_plan) {
                if (jsonObject != null) {
                    project.setCity(jsonObject.optString("zipCity"));
                }
            } else if (type == DataMergeItemType.GIS_measure_and_document) {
                if (jsonObject != null) {
                    project.setCustomerName(jsonObject.optString("userName"));
                    project.setCity(jsonObject.optString("location"));
                }
            }

            project.setCheckboxDetailedPlan(true);
            project.setCheckboxAreaCalulator(true);
            project.setCheckboxThermoMeasuring(false);
            project.setCheckboxThermalImages(false);
            project.setCheckboxWall(true);
            project.setCheckboxPicture(true);
            project.setCheckboxQuickSketch(true);
            project.setUserRole(9);
        }
        return project;
    }

    private File getProjectFolder(ProjectModel project) {
        // Creates the folder on every call, so even lookups and deletions make sure projects/<id>
        // exists.
        File folder = FileUtils.getDirectory("projects/" + project.getIdentifier());
        folder.mkdirs();
        return folder;
    }

    @Override
    public void savePictureModel(ProjectModel project, PictureModel picture) {
        if (project != null && picture != null) {
            File folder = getProjectFolder(project);
            if (project.isModified()) {
                Date date = picture.getModifiedDate();
                project.setModifiedDate(date);
                saveProjectModel(project);
            }
            savePictureModelDetails(picture, folder);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
        }
    }

    private void savePictureModelDetails(PictureModel picture, File folder) {
        // Writes pictures/<id>/picture.json for a modified picture regardless of the deleted flag,
        // creating the audios folder first and clearing the flag only after a successful write.
        if (picture != null && picture.isModified()) {

            File pictureDirectory = new File(folder, "pictures/" + picture.getIdentifier());
            pictureDirectory.mkdirs();
            File pictureFile = new File(pictureDirectory, "picture.json");
            File audioDirectory = new File(pictureDirectory, "audios");
            picture.setAudioFolder(audioDirectory);
            audioDirectory.mkdir();

            if (FileUtils.jsonToFile(picture.toJSON(), pictureFile)) {
                picture.setModified(false);
            }
        }
    }

    @Override
    public void setPlanPictureImage(PictureModel model, File folder) {
        if (model != null && folder != null && folder.exists()) {
            File directory = model.getImagesFolder();
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }

            File source = new File(folder.getAbsolutePath(), "plan.jpeg");
            File destination = new File(model.getImagesFolder(), "plan.jpeg");

            if (destination.exists()) {
                BitmapUtils.deleteImageFiles(destination);
            }

            if (source.renameTo(destination)) {
                model.setImageFile(destination);
            }

            model.setPathToPicture(destination.getAbsolutePath());

        }
    }

    @Override
    public void setThermoPictureImage(ThermoModel model, File folder) {
        if (model != null && folder != null && folder.exists()) {
            File directory = model.getImagesFolder();
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }

            File source = new File(folder.getAbsolutePath(), "plan.jpeg");
            File destination = new File(model.getImagesFolder(), "plan.jpeg");

            BitmapUtils.deleteImageFiles(destination);
            if (source.renameTo(destination)) {
                model.setImageFile(destination);
            }

            model.setPathToPicture(destination.getAbsolutePath());

        }
    }

    @Override
    public boolean deleteThermoModel(ProjectModel project, ThermoModel pictureModel, boolean removeComplete) {
        if (!pictureModel.isDeleted()) {
            pictureModel.setDeleted(true);
            File folder = getProjectFolder(project);
            FileUtils.deleteFolder(new File(folder, "thermos/" + pictureModel.getIdentifier()));
        }
        if (project.removeThermoModel(pictureModel)) {
            if (removeComplete) {
                project.setModified(true);
            }
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public void loadProjectThermo(ProjectModel project, float scaleFactor) {
        if (project != null) {
            File folder = getProjectFolder(project);
            project.setThermoList(thermoFromFolder(new File(folder, "thermos"), project.getThermoIdentifiers(), scaleFactor));
        }
    }

    /**
     * Keeps identifier order and skips entries that do not parse.
     */
    private List<ThermoModel> thermoFromFolder(File path, List<String> identifiers, float scaleFactor) {
        List<ThermoModel> thermos = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                File folder = new File(path, identifier);
                ThermoModel thermo = thermoFromFile(new File(folder, "thermo.json"), scaleFactor);
                if (thermo != null) {
                    thermos.add(thermo);
                }
            }
        }
        return thermos;
    }

    /**
     * Each item gets a fresh UndoManager and folders beside thermo.json.
     */
    private ThermoModel thermoFromFile(File file, float scaleFactor) {
        ThermoModel thermoModel = ThermoModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor, new UndoManager());
        if (thermoModel != null) {
            thermoModel.setImagesFolder(new File(file.getParent(), "images"));
            thermoModel.setAudioFolder(new File(file.getParent(), "audios"));
        }
        return thermoModel;
    }

    /**
     * Parses the source plan.json as a thermo item, then reads its crosshairs again from
     * allCrossHairs and turns its allTextNotes into project-level notes of currentProject.
     */
    private ThermoModel thermoFromFileForDataMerge(File file, float scaleFactor, ProjectModel exsitingProject, ProjectModel currentProject) {
        JSONObject jsonObject = FileUtils.jsonObjectFromFile(file);
        ThermoModel thermoModel = ThermoModel.fromJSON(jsonObject, scaleFactor, new UndoManager());

        JSONArray jsonCrosshairs = jsonObject.optJSONArray("allCrossHairs");
        JSONObject jsonTextNotes = jsonObject.optJSONObject("allTextNotes");

        fetchAllCrossHairs(jsonCrosshairs, thermoModel);

        fetchAllTextNotes(jsonTextNotes, currentProject);

        return thermoModel;
    }


    /**
     * Builds each crosshair from its JSON, copies the stored position coordinates onto it
     * unchanged, attaches a thermo measurement with its project id and device id, and stores it
     * under its identifier, replacing any crosshair already held under that key.
     */
    private void fetchAllCrossHairs(JSONArray jsonCrosshairs, ThermoModel thermoModel) {
        if (jsonCrosshairs != null) {
            JSONObject innerJsonObj;
            for (int index = 0; index < jsonCrosshairs.length(); index++) {
                innerJsonObj = jsonCrosshairs.optJSONObject(index);
                CrossHairModel crossHairModel = CrossHairModel.fromJSON(innerJsonObj, thermoModel.getUndoManager(), thermoModel.getVersion());
                CGPoint position = JsonUtils.CGPointFromJson(innerJsonObj.optJSONObject("position"));
                if (crossHairModel != null) {
                    if (position != null) {

                        crossHairModel.position.x = position.x;
                        crossHairModel.position.y = position.y;
                    }

                    JSONObject jsonThermoMeasurement = innerJsonObj.optJSONObject("mThermoMeasurement");
                    if (jsonThermoMeasurement != null) {
                        ThermoMeasurement thermoMeasurement = ThermoMeasurement.fromJSON(jsonThermoMeasurement);
                        if (thermoMeasurement != null) {
                            thermoMeasurement.setProjectId(jsonThermoMeasurement.optString("projectId"));
                            thermoMeasurement.setDeviceId(jsonThermoMeasurement.optLong("deviceId"));

                            crossHairModel.setThermoMeasurement(thermoMeasurement);
                        }
                    }

                    thermoModel.allCrossHairs.put(crossHairModel.getIdentifier(), crossHairModel);
                }


            }
        }
    }

    /**
     * Creates a text note for each entry of the JSON object, keyed by its id, and saves the note
     * and the project after each one. Entries whose id would not name a folder directly inside
     * note are skipped, and a JSONException skips only that entry.
     */
    private void fetchAllTextNotes(JSONObject jsonTextNotes, ProjectModel currentProject) {
        if (jsonTextNotes != null) {
            Iterator iterator = jsonTextNotes.keys();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    try {
                        JSONObject jsonNote = (JSONObject) jsonTextNotes.get((String) iterator.next());
                        File noteFolder = new File(getProjectFolder(currentProject), "note");
                        if (!isDirectChild(noteFolder, new File(noteFolder, jsonNote.optString("id")))) {
                            continue;
                        }
                        NoteModel noteModel = new NoteModel("");
                        noteModel.setName(context.getResources().getString(R.string.note));
                        noteModel.setModified(true);
                        noteModel.setCreatedDate(JsonUtils.dateFromRfc3339(jsonNote.optString("createdDate")));
                        noteModel.setModifiedDate(JsonUtils.dateFromRfc3339(jsonNote.optString("modifiedDate")));
                        noteModel.setNoteType(NoteType.Text);
                        noteModel.setIdentifier(jsonNote.optString("id"));
                        noteModel.setProjectIdentifier(currentProject.getIdentifier());
                        // The attached identifier 0 matches no plan, picture, wall or thermo item
                        // lookup in saveNote; the note is found in the project's note list first
                        // anyway.
                        noteModel.setAttachedIdentifier("0");

                        NoteElementModel noteElementModel = new NoteElementModel(noteModel.getUndoManager());
                        noteElementModel.setNoteElementUndoManager(noteModel.getUndoManager());
                        noteElementModel.setElementText(jsonNote.optString("text"));
                        noteElementModel.setCreated(JsonUtils.dateFromRfc3339(jsonNote.optString("createdDate")));
                        noteModel.addNoteElement(noteElementModel);

                        currentProject.addNote(noteModel);
                        // addNote just above puts the note in the project list, so saveNote writes
                        // note/<id>/note.json instead of routing to an owner.
                        saveNote(currentProject, noteModel);
                        currentProject.setModified(true);
                        saveProject(currentProject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @Override
    public void saveThermoProject(ProjectModel project) {
        File folder = getProjectFolder(project);
        File projectFile = new File(folder, "project.json");
        project.setImagesFolder(new File(folder, "images"));

        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {

            for (ThermoModel plan : project.getThermoList()) {
                saveThermoPlan(plan, folder);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    private void saveThermoPlan(ThermoModel thermoModel, File folder) {
        // Assigns the images folder before writing and clears the flag only after thermo.json is
        // written.
        if (thermoModel != null && thermoModel.isModified() && !thermoModel.isDeleted()) {
            File thermoDirectory = new File(folder, "thermos/" + thermoModel.getIdentifier());
            thermoDirectory.mkdirs();
            File thermoFile = new File(thermoDirectory, "thermo.json");
            thermoModel.setImagesFolder(new File(thermoDirectory, "images"));
            if (FileUtils.jsonToFile(thermoModel.toJSON(), thermoFile)) {
                thermoModel.setModified(false);
            }
        }
    }

    private void saveThermoModelDetails(ThermoModel thermoModel, File folder) {
        // Like saveThermoPlan but without the deleted check; it assigns and creates the audios
        // folder instead of the images folder.
        if (thermoModel != null && thermoModel.isModified()) {
            File thermoDirectory = new File(folder, "thermos/" + thermoModel.getIdentifier());
            thermoDirectory.mkdirs();
            File thermoFile = new File(thermoDirectory, "thermo.json");
            File audioDirectory = new File(thermoDirectory, "audios");

            thermoModel.setAudioFolder(audioDirectory);
            audioDirectory.mkdir();

            if (FileUtils.jsonToFile(thermoModel.toJSON(), thermoFile)) {
                thermoModel.setModified(false);
            }
        }
    }

    @Override
    public void saveThermoModel(ProjectModel project, ThermoModel thermoModel) {
        if (project != null && thermoModel != null) {
            File folder = getProjectFolder(project);
            if (project.isModified()) {
                Date date = thermoModel.getModifiedDate();
                project.setModifiedDate(date);
                saveProjectModel(project);
            }
            saveThermoModelDetails(thermoModel, folder);
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
        }
    }
}
