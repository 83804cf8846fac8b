package com.bosch.measuringmaster.project;

import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;

import java.io.File;
import java.util.List;

/**
 * Interface defining the generic business/operation functionalities
 *
 */
public interface IProjectManager {

    /**
     * Returns the list of existent projects
     *
     * @return The list of projects
     */
    List<ProjectModel> getProjects();

    /**
     * Copies the source image file into the app's local storage and associates it with the given
     * picture model.
     */
    void copyImageFileFromPicturesToLocalDir(File src, PictureModel pictureModel);

    /**
     * Sets the given file as the image of the thermo model.
     */
    void setThermoPictureImage(ThermoModel tModel, File mFile);

    /**
     * Sets the given file as the image of the picture model used for a plan.
     */
    void setPlanPictureImage(PictureModel pictureModel, File src);

    /**
     * Copies the imported images into the gallery under the given picture title and description.
     */
    void copyImportedImagesToGallery(File pdfFilePath, PictureModel pictureModel,
                                     String pictureTitle, String pictureDescription);

    /**
     * Returns a project's basic information by given id
     *
     * @param projectId The project id for accessing the project
     * @return The project
     */
    ProjectModel getProjectById(String projectId);

    /**
     * Creates and returns a new project with the given name.
     */
    ProjectModel createProjectWithName(String projectName);

    /**
     * Registers the listener to be notified when the project list changes.
     */
    void setOnProjectListChangedListener(OnProjectListChangedListener listener);

    /**
     * Returns a project's basic information by given id including
     * the extended information such as metadata, notes, pictures,
     * plans, etc.
     *
     * @param projectId The project id for accessing the project
     * @param pictureNoteScaleFactor The bitmap scaling factor for the picture notes
     * @return The project
     */
    ProjectModel getProjectById(String projectId, float pictureNoteScaleFactor);

    /**
     * Save the project to local storage
     *
     * @param projectModel The project to be saved
     */
    void saveProject(ProjectModel projectModel);

    /**
     * Delete the project from local storage
     *
     * @param projectModel The project to be deleted
     * @return True if delete was successful, false otherwise
     */
    boolean deleteProject(ProjectModel projectModel);

    /**
     * Save the project together with its notes
     *
     * @param projectModel The project to be saved
     */
    void saveProjectWithNote(ProjectModel projectModel);
    void saveProjectWithTodo(ProjectModel projectModel);
    /**
     * Saves the project together with its walls.
     */
    void saveProjectWithWall(ProjectModel projectModel);
    /**
     * Saves the project together with its calculators.
     */
    void saveProjectWithCalculator(ProjectModel projectModel);
    void saveProjectAttachedTodos(ProjectModel projectModel);


    /**
     * Adds a project from the file at the given path
     *
     * @param pdfFilePath The path of the file to be imported
     * @return True if the project was added successfully, false otherwise
     */
    boolean addProjectFromGISApp(String pdfFilePath);
    /**
     * Adds a project from the file at the given path; returns true on success, false otherwise.
     */
    boolean addProjectFromGLMApp(String pdfFilePath);
    /**
     * Adds a project from the file at the given path; returns true on success, false otherwise.
     */
    boolean addProjectFromFloorPlanApp(String pdfFilePath);

    /**
     * Saves a picture model
     *
     * @param projectModel The project to be saved
     * @param pictureModel The picture model to be saved
     */
    void savePictureModel(ProjectModel projectModel, PictureModel pictureModel);
    /**
     * Saves a thermo model as part of the given project.
     */
    void saveThermoModel(ProjectModel projectModel,  ThermoModel tModel);

    /**
     * Saves the project's thermo data.
     */
    void saveThermoProject(ProjectModel projectModel);
    /**
     * Saves the project's picture data.
     */
    void savePictureProject(ProjectModel projectModel);

    /**
     * Saves a plan model
     *
     * @param projectModel The project to be saved
     * @param planModel The plan model to be saved
     */
    void savePlan(ProjectModel projectModel, PlanModel planModel);


    /**
     * Saves a note model
     *
     * @param projectModel The project to be saved
     * @param note The note to be saved
     */
    void saveNote(ProjectModel projectModel, NoteModel note);
    void saveTodo(ProjectModel projectModel, NoteModel todo);
    /**
     * Saves a calculator model as part of the given project.
     */
    void saveCalculator(ProjectModel projectModel, CalculatorModel calculator);
    /**
     * Saves a wall model as part of the given project.
     */
    void saveWall(ProjectModel projectModel, WallModel wallModel);

    // Methods which deal with the actual deletion of an object
    // from local storage

    boolean deleteNote(ProjectModel projectModel, NoteModel note);
    boolean deleteTodo(ProjectModel projectModel, NoteModel todo);
    /**
     * Deletes the calculator from local storage and returns whether the deletion succeeded.
     */
    boolean deleteCalculator(ProjectModel projectModel, CalculatorModel calculator);

    /**
     * Delete an unattached note from the project's metadata
     *
     * @param projectModel The project to be operated on
     * @param todo The note to be deleted
     */
    boolean deleteUnattachedNote(ProjectModel projectModel, NoteModel todo);

    /**
     * Deletes the wall from local storage and returns whether the deletion succeeded.
     */
    boolean deleteWall(ProjectModel projectModel, WallModel wall);
    /**
     * The boolean flag is passed through unchanged to the implementation as given.
     */
    boolean deleteThermoModel(ProjectModel projectModel, ThermoModel thermo , boolean releation);
    /**
     * Deletes the plan from local storage and returns whether the deletion succeeded.
     */
    boolean deletePlan(ProjectModel projectModel, PlanModel plan);
    /**
     * The boolean flag is passed through unchanged to the implementation as given.
     */
    boolean deletePictureModel(ProjectModel projectModel, PictureModel pictureModel, boolean releation );

    /**
     * Sets the project image from the given file; the flag controls whether the image directory
     * changes.
     */
    void setProjectImage(ProjectModel projectModel, File theFilePath, boolean changeImageDirectory);

    /**
     * Load project picture notes
     *
     * @param projectModel The project
     * @param factor The bitmap scaling factor for storing the picture note thumbnails
     */
    void loadProjectNote(ProjectModel projectModel, float factor);
    /**
     * The factor is the bitmap scaling factor, as with loadProjectNote.
     */
    void loadProjectTodo(ProjectModel projectModel, float factor);
    /**
     * Loads the project's calculators using the given bitmap scaling factor.
     */
    void loadProjectCalculators(ProjectModel projectModel, float factor);
    /**
     * Loads the project's pictures using the given bitmap scaling factor.
     */
    void loadProjectPicture(ProjectModel projectModel, float factor);
    /**
     * Loads the project's thermo models using the given bitmap scaling factor.
     */
    void loadProjectThermo(ProjectModel projectModel, float factor);
    /**
     * Loads the project's plans using the given bitmap scaling factor.
     */
    void loadProjectPlans(ProjectModel projectModel, float factor);
    /**
     * Loads the project's walls using the given bitmap scaling factor.
     */
    void loadProjectWalls(ProjectModel projectModel, float factor);

    /**
     * Get a new suggestion of a project name which does not
     * conflict with other project names present in the application
     *
     * @return The new project name
     */
    String getNewProjectName();

}
