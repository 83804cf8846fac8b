/*
 * Shows the current project's text notes as a searchable grid and lets the user create, open and
 * delete them. When storage permission is granted, onCreateView binds the views and restores the
 * saved dialog and search state. onResume and onActivityResult then rebuild the list through
 * refreshNoteList, put it in a new adapter and reapply searchQuery as the filter. refreshNoteList
 * gathers the project's own notes plus the text notes of its plans, walls, pictures and thermo
 * entries. Tapping a delete icon stores the note in the static currentNote and shows
 * MyDialogFragment. Its delete button removes the note and calls onActivityResult with
 * REFRESH_FRAGMENT, which rebuilds the grid.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.adapter.NotesListAdapter;
import com.bosch.measuringmaster.ui.adapter.ProjectListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesListFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{

	public static View planView;
	private LinearLayout linearLayoutNoNotes;




	private RelativeLayout relativeLayoutwithNotes;
	private RelativeLayout relativeLayoutNoNotes;
	private ImageView imageCreateIcon;

	private GridView gridViewNote;
	private NotesListAdapter noteAdapter;
	private ProjectListAdapter projectAdapter;
	private static final int EMPTY_PLAN_LIST = 1;
	/**
	 * Request code given to the delete dialog as its target request code. onActivityResult
	 * rebuilds the list only when this code arrives together with RESULT_OK.
	 */
	private static final int REFRESH_FRAGMENT = 1;
	/**
	 * Bundle key for the open state of the delete dialog. It is written only while that state is
	 * true.
	 */
	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";

	/**
	 * noteList holds the collected notes in gathering order. preparedNotesList is the sorted copy
	 * with a leading null tile, and it is what the adapter shows.
	 */
	private ArrayList<NoteModel> noteList;
	private ArrayList<NoteModel> preparedNotesList;
	TextView label_plan_name;
	ProjectModel currentProject;
	private TextView searchText;
	/**
	 * Static so that the nested static MyDialogFragment can read the note chosen for deletion. It
	 * is set on each delete click.
	 */
	public static NoteModel currentNote;
	NoteModel note;
	ExportSettings exportSettings;


	/**
	 * Set true when a delete icon is tapped and restored from the bundle. When true on recreation,
	 * the soft keyboard is kept hidden.
	 */
	Boolean isShowingDialog = false;

	/**
	 * Whether the "no results" label was visible when state was saved. Both fields start false.
	 */
	private Boolean searchTextVisible = isShowingDialog = false;
	SearchView search_view;
	/**
	 * Query kept across pause and resume so the filter can be reapplied. It is set to null
	 * whenever the search is cleared for a new note or a deletion.
	 */
	private volatile String searchQuery;

	public static NotesListFragment newInstance() {
		// An empty arguments bundle, since opening and creating a note copy the arguments into
		// the intent.
		NotesListFragment fragment = new NotesListFragment();
		// newInstance gives the fragment an empty arguments bundle so those copies have a bundle
		// to read.
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_notes_list, container, false);

		// Without storage permission the inflated view is returned with no fields bound.
		// linearLayoutNoNotes then stays null, which makes onResume skip the list.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			currentProject = getCurrentProject();

			linearLayoutNoNotes = (LinearLayout) view.findViewById(R.id.linearLayoutNoNotes);
			linearLayoutNoNotes.setOnClickListener(this);
			relativeLayoutwithNotes = (RelativeLayout) view.findViewById(R.id.relativeLayoutwithNotes);
			relativeLayoutwithNotes.setOnClickListener(this);

			gridViewNote = (GridView) view.findViewById(R.id.grid_view_note);

			gridViewNote.setOnItemClickListener(this);

			imageCreateIcon = (ImageView) view.findViewById(R.id.imageCreateIcon);
			imageCreateIcon.setOnClickListener(this);

			linearLayoutNoNotes = (LinearLayout) view.findViewById(R.id.linearLayoutNoNotes);
			linearLayoutNoNotes.setOnClickListener(this);
			relativeLayoutNoNotes = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoNotes);
			relativeLayoutNoNotes.setOnClickListener(this);


			label_plan_name = (TextView)view.findViewById(R.id.label_plan_name);

			if (DeviceUtils.isTablet(getActivity())) {
				// Only tablets read the query back from the bundle here. On phones searchQuery
				// keeps whatever onPause stored in this instance.
				if (savedInstanceState != null) {
					searchQuery = savedInstanceState.getString("queryValue");

				}
			} else {

				// Force the overflow menu to show even on devices with a hardware menu key
				try {
					ViewConfiguration config = ViewConfiguration.get(getActivity());
					// Reflection clears the ViewConfiguration field that reports a hardware menu
					// key. Any failure, such as the field being absent, is logged and ignored.
					Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
					if (menuKeyField != null) {
						menuKeyField.setAccessible(true);
						menuKeyField.setBoolean(config, false);
					}
				} catch (Exception ex) {
					Log.e("NotesListFragment ","Exception ",ex);
				}


			}


			if (savedInstanceState != null) {
				isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
				if (isShowingDialog) {
					// A recreated delete dialog would otherwise open with the keyboard over it.
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				searchTextVisible = savedInstanceState.getBoolean("SEARCH_TEXT_VISIBLE");
			}
			searchText = (TextView) view.findViewById(R.id.search_result_text_notes);


			// INVISIBLE keeps the label's space in the layout.
			if (searchTextVisible) {
				searchText.setVisibility(View.VISIBLE);
			} else {
				searchText.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only true is stored, so a missing key reads back as false in onCreateView.
		if (isShowingDialog)
			outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
		if (search_view != null) {
			outState.putString("queryValue", search_view.getQuery().toString());
		}

		// A visibility of 0 is View.VISIBLE. The flag is saved only while the "no results" label
		// is showing.
		if (searchText != null && searchText.getVisibility() == 0) {
			searchTextVisible = true;
			outState.putBoolean("SEARCH_TEXT_VISIBLE", searchTextVisible);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// These cases have no break, so tapping either empty-state layout runs the create
			// branch below.
			case R.id.linearLayoutNoNotes:

				;
			case R.id.relativeLayoutNoNotes:
				;
			case R.id.imageCreateIcon:

				newNote();
				if (search_view != null) {
					// Clearing with submit true also fires onQueryTextChange with an empty string.
					// Nulling searchQuery keeps the next onResume from reapplying the old filter.
					search_view.setQuery("", true);
					search_view.clearFocus();
					search_view.setFocusable(false);
					searchQuery = null;
				}


				break;
			// The adapter receives this fragment as its click listener in onResume. Each delete
			// icon carries its NoteModel as the view tag.
			case R.id.icon_delete_plan:
				;
				isShowingDialog = true;
				currentNote = (NoteModel) v.getTag();
				if (search_view != null) {
					search_view.setQuery("", true);
					search_view.clearFocus();
					search_view.setFocusable(false);
					searchQuery = null;
				}
				onDeleteNote((NoteModel) v.getTag());
				break;

			default:
				break;
		}
	}


	private void onDeleteNote(NoteModel noteModel) {
		deleteDialog = new MyDialogFragment();
		deleteDialog.setNoteData(noteModel);
		// Making this fragment the target with REFRESH_FRAGMENT is what lets the dialog trigger
		// the list rebuild in onActivityResult.
		deleteDialog.setTargetFragment(this, REFRESH_FRAGMENT);
		deleteDialog.show(getFragmentManager(), "MyDialog");
	}

	private MyDialogFragment deleteDialog;

	@Override
	public void onPause() {

		// The query is snapshotted here so onResume can refilter the new adapter it creates.
		if (DeviceUtils.checkStoragePermission(getActivity())){
			saveTextTitle();

			if (search_view != null) {
				searchQuery = search_view.getQuery().toString();
			}

		}

		super.onPause();
	}

	private void saveTextTitle() {
		// On phones the export title is reset to the "note" string and stored on each pause.
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(R.string.note));
				exportSettings.store();
			}
		}

	}

	private ExportSettings getExportSettings() {
		// Fetched lazily and cached. It stays null while the fragment has no activity.
		if (exportSettings == null) {
			if (getActivity() != null) {
				exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
			}

		}

		return exportSettings;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DeviceUtils.checkStoragePermission(getActivity()) && linearLayoutNoNotes != null) {

			List<NoteModel> noteList = refreshNoteList(linearLayoutNoNotes, relativeLayoutwithNotes);


			if (gridViewNote != null) {
				// Each resume builds a fresh adapter over the rebuilt list. The filter then
				// restores the visible subset for the saved query.
				noteAdapter = new NotesListAdapter(getActivity(), noteList);
				noteAdapter.setOnClickListener(this);

				gridViewNote.setAdapter(noteAdapter);

				noteAdapter.getFilter().filter(searchQuery);


			}

		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int viewId = 0;
		// A null parent leaves viewId at 0, which matches neither branch, so nothing happens.
		if (parent != null) {
			viewId = parent.getId();
		}

		if (viewId == R.id.grid_view_projects) {
			ProjectModel projectModel = projectAdapter.getItem(position);
			setCurrentProject(projectModel);
		} else if (viewId == R.id.grid_view_note) {
			NoteModel note = noteAdapter.getItem(position);

			// Position 0 holds the null tile that refreshNoteList prepends, so tapping it creates
			// a note.
			if (note == null) {
				newNote();
				if (search_view != null) {
					search_view.setQuery("", true);
					search_view.clearFocus();
					search_view.setFocusable(false);
					searchQuery = null;
				}

			} else {


				if (search_view != null) {
					searchQuery = search_view.getQuery().toString();
				}
				Intent intent = new Intent(getActivity(), NoteActivity.class);
				// The fragment arguments are copied first, then the note and attachment ids.
				// KEY_NOTE_CREATED false marks that an existing note is being opened.
				intent.putExtras(getArguments());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", note.getIdentifier());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID", note.getAttachedIdentifier());
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_NOTE_CREATED", false);

				startActivity(intent);
			}
		}

	}


	private void setCurrentProject(ProjectModel currentProject) {
		projectAdapter.setSelectedItem(currentProject);

		this.currentProject = currentProject;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
			List<NoteModel> noteList = refreshNoteList(linearLayoutNoNotes, relativeLayoutwithNotes);

			if (gridViewNote != null) {

				noteAdapter = new NotesListAdapter(getActivity(), noteList);
				noteAdapter.setOnClickListener(this);
				gridViewNote.setAdapter(noteAdapter);
				noteAdapter.getFilter().filter(searchQuery);

			}

		}
	}

	/**
	 * Each project collection is loaded only when the project does not have it yet. The project's
	 * own notes are added with null entries skipped. From plans, walls, pictures and thermo
	 * entries only notes of type NoteType.Text are taken. Example: 2 project notes plus a plan
	 * with one text note and one other note gives noteList size 3, and preparedNotesList becomes
	 * [null, three sorted notes].
	 */
	public List<NoteModel> refreshNoteList(LinearLayout linearLayoutNoNotes, RelativeLayout relativeLayoutwithNotes) {

		noteList = new ArrayList<NoteModel>();
		if (currentProject != null) {

			if (!currentProject.hasNote()) {
				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectNote(currentProject, 20.0F);
			}

			for (int i = 0; i < currentProject.getNote().size(); i++) {

				if (currentProject.getNote().get(i) != null) {
					Log.e("noteList", "noteList" + noteList.size());
					noteList.add(currentProject.getNote().get(i));
				}

			}
			if (!currentProject.hasPlans()) {
				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20.0F);
			}

			if (!currentProject.hasWalls()) {
				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20.0F);
			}

			if (!currentProject.hasPictureList()) {

				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0F);
			}

			if (!currentProject.hasThermoMeasuring()) {

				MeasuringMasterApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20.0F);
			}


			for (int i = 0; i < currentProject.getPlans().size(); i++) {
				List<NoteModel> noteListModel = currentProject.getPlans().get(i).getAllNotes();
				for (NoteModel notemodel : noteListModel) {
					if (notemodel.getNoteType().equals(NoteType.Text)) {

						noteList.add(notemodel);
					}

				}
			}

			for (int i = 0; i < currentProject.getWalls().size(); i++) {
				List<NoteModel> noteListModel = currentProject.getWalls().get(i).getAllNotes();
				for (NoteModel notemodel : noteListModel) {
					if (notemodel.getNoteType().equals(NoteType.Text)) {

						noteList.add(notemodel);
					}

				}
			}

			for (int i = 0; i < currentProject.getPictures().size(); i++) {
				List<NoteModel> noteListModel = currentProject.getPictures().get(i).getAllNotes();
				for (NoteModel notemodel : noteListModel) {
					if (notemodel.getNoteType().equals(NoteType.Text)) {

						noteList.add(notemodel);
					}

				}
			}

			for (int i = 0; i < currentProject.getThermoList().size(); i++) {
				List<NoteModel> noteListModel = currentProject.getThermoList().get(i).getAllNotes();
				for (NoteModel notemodel : noteListModel) {
					if (notemodel.getNoteType().equals(NoteType.Text)) {

						noteList.add(notemodel);
					}

				}
			}


			preparedNotesList = new ArrayList<NoteModel>();
			preparedNotesList.addAll(noteList);
			// Sorting happens before the null tile is inserted, so the comparator never sees null.
			Collections.sort(preparedNotesList, NoteModel.getComparator(3));
			// Leading null entry is the "create new note" tile
			preparedNotesList.add(0, null);
		}

		// Size 1 means only the create tile is present. In that case the empty layout is shown
		// instead of the grid.
		if (preparedNotesList.size() == 1) {
			linearLayoutNoNotes.setVisibility(View.VISIBLE);
			relativeLayoutwithNotes.setVisibility(View.GONE);
		} else {
			relativeLayoutwithNotes.setVisibility(View.VISIBLE);
			linearLayoutNoNotes.setVisibility(View.GONE);

			// The SearchView is looked up in this fragment's own layout (the activity may still hold
			// the one of the list this fragment replaced). It is wired only when there are notes to
			// search.
			search_view = (SearchView) getView().findViewById(R.id.search_view);
			search_view.setOnQueryTextListener(this);
			search_view.clearFocus();
			search_view.setFocusable(false);
			// The platform's search plate id is looked up by name. The null check covers the case
			// where no such view is found.
			int magId = search_view.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View magImage = search_view.findViewById(magId);
			if (magImage != null) {
				magImage.setBackgroundColor(Color.WHITE);
			}
		}
		return preparedNotesList;

	}

	@Override
	public boolean onQueryTextChange(String newText) {


		// In both branches the listener shows the "no results" label when the filter ends with
		// zero matches and makes it INVISIBLE otherwise.
		if (!newText.isEmpty() && !newText.equals(null)) {
			// If filtered
			noteAdapter.getFilter().filter(newText, new Filter.FilterListener() {
				public void onFilterComplete(int count) {
					if (count == 0) {
						searchText.setVisibility(View.VISIBLE);
					} else {
						searchText.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			noteAdapter.getFilter().filter(newText,
					new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							if (count == 0) {
								searchText.setVisibility(View.VISIBLE);

							} else {
								searchText.setVisibility(View.INVISIBLE);
							}

						}
					});

		}
		// Returning false leaves the SearchView's default handling in place.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String query) {


		return false;
	}


	/**
	 * Delete confirmation dialog. The message and the deletion both use the static currentNote;
	 * noteData is only stored.
	 */
	public static class MyDialogFragment extends DialogFragment {

		NoteModel noteData;

		public void setNoteData(NoteModel noteModel) {
			this.noteData = noteModel;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Brought back after the process was killed, the static currentNote is gone, so the
			// dialog closes instead of asking about a note it does not know.
			if (currentNote == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// currentNote is read here without a null check. onCreate has already dismissed the
			// dialog when currentNote is null.
			String Message = currentNote.getName();

			builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + Message + "?");
			builder.setTitle(R.string.delete_note_dialog);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					IProjectManager iProjectManager = MeasuringMasterApp.getProjectManager(getActivity());
					// Notes whose attached identifier equals "0" go through deleteUnattachedNote,
					// followed by an explicit saveProject. All other notes go through deleteNote.
					if (currentNote.getAttachedIdentifier() != null && currentNote.getAttachedIdentifier().equals("0")) {

						// The project is looked up by the app's selected project id, not taken
						// from the fragment's currentProject.
						ProjectModel currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
						iProjectManager.deleteUnattachedNote(currentProject, currentNote);
						iProjectManager.saveProject(MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()));
					} else {
						ProjectModel currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
						iProjectManager.deleteNote(currentProject, currentNote);
					}
					// Result 130 is set on the host activity. The target fragment's
					// onActivityResult is then called directly with its request code and
					// RESULT_OK, which rebuilds the grid.
					getActivity().setResult(130);


					Intent i = new Intent().putExtra("delete", 130);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling only closes the dialog, and no note is removed.
					dialog.cancel();
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

}
