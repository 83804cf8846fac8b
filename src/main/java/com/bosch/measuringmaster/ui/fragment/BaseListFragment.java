/*
 * Creates new project items (plans, sketches, walls, pictures, thermo records, calculators, to-dos
 * and notes) and imports thermal images into the current project. Each public new* method branches
 * on device type. On a phone it shows the matching dialog fragment. On a tablet it builds the
 * model, adds it to currentProject, saves through the project manager where a save step exists,
 * and starts the editing activity with this fragment's arguments plus the new item's identifiers.
 * currentProject is filled only by getCurrentProject. Call that first, because the tablet paths
 * and the wall, picture and thermo dialogs read it.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.PictureActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.ui.fragment.dialog.CalculatorDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.NoteDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.PicturesDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.PlanDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.QuickSketchDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.ThermoDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.TodoDialogFragment;
import com.bosch.measuringmaster.ui.fragment.dialog.WallDialogFragment;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class BaseListFragment extends Fragment {

	/**
	 * Shared by the create and set helpers. currentProject stays null until getCurrentProject
	 * runs. Each of the other model fields holds the last item of its kind created here, and the
	 * tablet paths read it back to fill the intent.
	 */
	ProjectModel          currentProject;
	PictureModel          thermal;
	PlanModel             plan;
	NoteModel             note;
	NoteModel             todo;
	WallModel             wall;
	CalculatorModel       calculator;
	/**
	 * Loaded by newThermalImage and read by createNewThermal, so it is only valid once an import
	 * has started.
	 */
	private AppSettings   appSettings;

	/**
	 * Title and subtitle are ignored and no arguments are set. Any arguments the tablet paths copy
	 * into their intents must be supplied by the caller through setArguments.
	 */
	public static BaseListFragment newInstance(String title, String subtitle)
	{
		return new BaseListFragment();
	}

	@SuppressLint("CommitTransaction")
	public void newPlan()
	{
		FragmentTransaction fragmentTransaction;
		// Phones get a dialog that handles creation itself. Tablets create the item here and open
		// the full editor activity directly.
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			PlanDialogFragment.newInstance(getActivity(), true).show(fragmentTransaction,
					"planDialog");
		}
		else
		{
			// Must run before the intent is built, because it assigns the plan field whose
			// identifier is read two lines below.
			createNewPlan(false);
			Intent intent = new Intent(getActivity(), PlanActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
			startActivity(intent);
		}
	}

	public void newSketch()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			QuickSketchDialogFragment.newInstance(getActivity(), true).show(fragmentTransaction,
					"sketchDialog");
		}
		else
		{
			// Same flow as newPlan, except that the sketch flag selects the sketch title and the
			// sketch dialog.
			createNewPlan(true);
			Intent intent = new Intent(getActivity(), PlanActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
			startActivity(intent);
		}
	}

	public void newWall()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			// The wall dialog finds its project through the "PROJECT_ID" argument, so
			// currentProject must already be loaded here.
			args.putString("PROJECT_ID", currentProject.getIdentifier());

			DialogFragment fragment = WallDialogFragment.newInstance(getActivity(), true);
			fragment.setArguments(args);
			fragment.show(fragmentTransaction, "wallDialog");
		}
		else
		{
			createNewWall();
			wall.setModified(true);
			Intent intent = new Intent(getActivity(), WallViewActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_PROJECT_ID",
					currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.WallViewActivity.KEY_WALL_CREATED", true);
			startActivity(intent);
		}
	}

	public void newPicture()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();

			Bundle args = new Bundle();
			args.putString("PROJECT_ID", currentProject.getIdentifier());

			DialogFragment fragment = PicturesDialogFragment
					.newInstance(getActivity(), true);
			fragment.setArguments(args);
			fragment.show(fragmentTransaction, "pictureDialog");
		}
		else
		{
			// Unlike the plan, wall, calculator, to-do and note paths, nothing is saved here. The
			// new picture is only added to the in-memory project before the activity opens.
			PictureModel pictureModel = PictureModel.newInstance(getResources().getString(R.string.new_picture),
					new Date(), false);
			pictureModel.setProjectIdentifier(currentProject.getIdentifier());
			currentProject.addPictureModel(pictureModel);

			Intent intent = new Intent(getActivity(), PictureActivity.class);
			intent.putExtras(getArguments());
			// The picture's identifier travels under the plan-id key, with the project id and both
			// created flags next to it.
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", pictureModel.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
			intent.putExtra("com.bosch.measuringmaster.ui.activity.activity.KEY_PICTURE_CREATED", true);
			startActivity(intent);
		}
	}

	/**
	 * Settings are loaded once before the loop because createNewThermal reads them for every
	 * entry. Each list entry becomes its own picture model and shares the same fileName. An empty
	 * list creates nothing.
	 */
	public void newThermalImage(List<String> list, String fileName)
	{
		appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();

		for (int i = 0; i < list.size(); i++)
		{
			createNewThermal(list.get(i), fileName);
		}

	}

	/**
	 * Order matters here. The model is registered with the project, then its folders are created,
	 * then its images folder is set, and only then are images copied and the project saved.
	 */
	private void createNewThermal(String name, String fileName)
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());

		thermal = PictureModel.newInstance(name, new Date(), true);
		thermal.setModified(true);
		currentProject.addPictureModel(thermal);
		currentProject.setModified(true);
		setThermal(thermal);

		/** IMAGES FOLDER **/
		File projectDirectory = FileUtils.getDirectory("projects/" + currentProject.getIdentifier());
		// The layout is projects/<project id>/pictures/<picture id>. mkdir creates only the final
		// directory, so the pictures folder must already exist under the project directory.
		File imagesFolder = new File(projectDirectory, "pictures/" + thermal.getIdentifier());
		if (!imagesFolder.exists())
		{
			imagesFolder.mkdir();
		}


		File thermalImages = new File(imagesFolder, "images");


		// Only when fileName contains "GTC" is a directory of that exact name created under the
		// public Pictures folder. This is the folder the gallery copies further down receive as
		// fileName.
		if (fileName.contains("GTC")){
			File fileGtcDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), fileName);
			if (!fileGtcDir.exists())
			{
				fileGtcDir.mkdir();
			}
		}


		if (!thermalImages.exists())
		{
			thermalImages.mkdir();
		}
		// Set before the copy calls, which take the folder from thermal.getImagesFolder().
		thermal.setImagesFolder(thermalImages);

		mProjectManager.setPlanPictureImage(thermal, new File(FileUtils.getDataDir().toString()));

		mProjectManager.copyImageFileFromPicturesToLocalDir(thermal.getImagesFolder(), thermal);
		// With the GTC label setting on, the picture is copied to the gallery under its own name
		// and under a second name. For a name like "IMG_0001X.JPG", the second copy is
		// "IMG_0001Y.JPG". If the name does not contain "X.JPG", both calls use the same name.
		if (appSettings.isShowGtcLabel())
		{
			String name_x = thermal.getName();

			mProjectManager.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, name_x, fileName);


			String name_y = thermal.getName().replace("X.JPG", "Y.JPG");
			mProjectManager.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, name_y, fileName);
		}

		thermal.setModified(true);
		// Runs once per imported image, so a list of three entries saves the project three times.
		mProjectManager.savePictureProject(currentProject);


	}


	public void newThermo()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();

			Bundle args = new Bundle();
			args.putString("PROJECT_ID", currentProject.getIdentifier());

			DialogFragment fragment = ThermoDialogFragment.newInstance(getActivity(), true);
			fragment.setArguments(args);
			fragment.show(fragmentTransaction, "thermoDialog");
		}
		else
		{
			ThermoModel thermoModel = ThermoModel.newInstance(getResources().getString(R.string.new_thermo));
			thermoModel.setProjectIdentifier(currentProject.getIdentifier());
			currentProject.addThermoModel(thermoModel);

			Intent intent = new Intent(getActivity(), ThermoActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID", thermoModel.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED", true);
			intent.putExtra("com.bosch.measuringmaster.ui.activity.activity.KEY_PICTURE_CREATED", true);
			startActivity(intent);
		}
	}


	public void newCalculator()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))    // Handle phone UI
		{
			fragmentTransaction = getFragmentManager().beginTransaction();

			DialogFragment fragment = CalculatorDialogFragment.newInstance(getActivity(), true);
			fragment.show(fragmentTransaction, "calculatorDialog");
		}
		else
		{
			createNewCalculator();
			Intent intent = new Intent(getActivity(), CalculatorActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_ID", calculator.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_CALCULATOR_CREATED", true);
			startActivity(intent);
		}
	}

	public void newtoDo()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			TodoDialogFragment.newInstance(getActivity(), true).show(fragmentTransaction,
					"planDialog");
		}
		else
		{
			createNewTodo();
			Intent intent = new Intent(getActivity(), ToDoActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_ID", todo.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID", todo.getAttachedIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_TODO_CREATED", true);
			startActivity(intent);
		}
	}


	public void newNote()
	{
		FragmentTransaction fragmentTransaction;
		if (!DeviceUtils.isTablet(getActivity()))
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			NoteDialogFragment.newInstance(getActivity(), true).show(fragmentTransaction,
					"planDialog");
		}
		else
		{
			createNewNote();
			Intent intent = new Intent(getActivity(), NoteActivity.class);
			intent.putExtras(getArguments());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", note.getIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID", note.getAttachedIdentifier());
			intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_CREATED", true);
			startActivity(intent);
		}
	}

	/**
	 * Boolean is unboxed by the if, so passing null throws. true gives the sketch title and sketch
	 * flag, false gives the plan title.
	 */
	private void createNewPlan(Boolean isCurrentSketch)
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
		if (isCurrentSketch)
		{
			plan = PlanModel.newInstance(getResources().getString(R.string.new_sketch), true);
		}
		else
		{
			plan = PlanModel.newInstance(getResources().getString(R.string.title_plan), false);
		}
		plan.setModified(true);
		// The plan is added and the project marked modified before saveProject, so the saved
		// project already contains it.
		currentProject.addPlan(plan);
		currentProject.setModified(true);
		setPlan(plan);

		// need to save to disk now
		mProjectManager.saveProject(currentProject);
	}

	private void createNewWall()
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
		wall = WallModel.newInstance(getResources().getString(R.string.new_wall));
		wall.setModified(true);
		currentProject.addWall(wall);
		currentProject.setModified(true);
		setWall(wall);

		// need to save to disk now
		mProjectManager.saveProjectWithWall(currentProject);
	}

	private void createNewCalculator()
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
		calculator = CalculatorModel.newInstance(getResources().getString(R.string.txt_new_calculator));
		calculator.setModified(true);
		currentProject.addCalculator(calculator);
		currentProject.setModified(true);
		setCalculator(calculator);

		// need to save to disk now
		mProjectManager.saveProjectWithCalculator(currentProject);
	}

	private void createNewTodo()
	{
		todo = new NoteModel(getResources().getString(R.string.to_do_hint), new CGPoint(), NoteType.Todos, new UndoManager(),
				currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
		todo.setModified(true);
		currentProject.addTodo(todo);
		currentProject.setModified(true);
		setTodo(todo);

		// need to save to disk now
		mProjectManager.saveProjectWithTodo(currentProject);
	}

	private void createNewNote()
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
		// Built like a to-do but with NoteType.Text and the new-note title. It is saved through
		// the note-specific save call.
		note = new NoteModel(getResources().getString(R.string.new_note), new CGPoint(), NoteType.Text,
				new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
		note.setModified(true);
		currentProject.addNote(note);
		currentProject.setModified(true);
		setNote(note);

		// need to save to disk now
		mProjectManager.saveProjectWithNote(currentProject);
	}

	private void setPlan(PlanModel plan)
	{
		// A null argument leaves the plan field unchanged.
		if (plan == null) return;

		this.plan = plan;
		final PlanDetailsFragment detailsFragment = new PlanDetailsFragment();
		detailsFragment.setCurrentPlan(currentProject, this.plan);
	}

	private void setWall(WallModel wall)
	{
		if (wall == null) return;

		this.wall = wall;
		final WallDetailsFragment detailsFragment = new WallDetailsFragment();
		detailsFragment.setCurrentWall(currentProject, this.wall);
	}

	private void setCalculator(CalculatorModel calculator)
	{
		if (calculator == null) return;

		this.calculator = calculator;
		final CalculatorDetailsFragment detailsFragment = new CalculatorDetailsFragment();
		detailsFragment.setCurrentCalculator(currentProject, this.calculator);
	}

	private void setTodo(NoteModel todo)
	{
		if (todo == null) return;

		this.todo = todo;
		final ToDoDetailsFragment detailsFragment = new ToDoDetailsFragment();
		detailsFragment.setCurrentTodo(currentProject, this.todo);
	}

	private void setNote(NoteModel note)
	{
		if (note == null) return;

		this.note = note;
		final NoteDetailsFragment detailsFragment = new NoteDetailsFragment();
		detailsFragment.setCurrentNote(currentProject, this.note);
	}

	/**
	 * Stores the picture only. No details fragment is involved, unlike the other setters.
	 */
	private void setThermal(PictureModel picture)
	{
		if (picture == null) return;
		thermal = picture;
	}

	/**
	 * Fetches the project on every call, using the app-wide selected project id and the app's
	 * activity, and overwrites currentProject. Edits made on the previous reference are not
	 * reloaded.
	 */
	public ProjectModel getCurrentProject()
	{
		IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity());
		currentProject = mProjectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());

		return currentProject;
	}
}
