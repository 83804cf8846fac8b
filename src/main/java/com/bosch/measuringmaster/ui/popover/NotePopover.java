package com.bosch.measuringmaster.ui.popover;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.activity.EditNotePictureActivity;
import com.bosch.measuringmaster.ui.adapter.NoteAdapter;
import com.bosch.measuringmaster.ui.adapter.TodoAdapter;
import com.bosch.measuringmaster.ui.fragment.dialog.AudioDialogFragment;
import com.bosch.measuringmaster.utils.FileNameUtil;
import com.bosch.measuringmaster.utils.Screen;

import java.io.File;

/**
 * An pop over for creating and showing notes.
 */
@SuppressWarnings({"AccessStaticViaInstance", "FieldCanBeLocal", "RedundantFieldInitialization",
        "unused", "UnusedAssignment"})
public class NotePopover extends TitlePopover implements TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, AbstractBaseActivity.ImageImporter,
        View.OnFocusChangeListener, View.OnClickListener, AudioDialogFragment.AudioNoteDialogListener {

    /**
     * Interface for notifying other components that the audio note has been modified.
     */
    public interface AudioNoteModified {
        /**
         * Called after the recording of the note list's last element is saved or deleted through
         * the audio dialog.
         */
        void onAudioNoteModified();
    }

    /**
     * Container for the the complete note components.
     */
    private final ViewGroup mNoteContainer;

    /*
     * Components for the rich notes.
     */
    private final ListView mNoteList;
    // Adapter behind mNoteList; its last item is the element that image imports, the audio icon
    // and the audio dialog work on.
    private final NoteAdapter mNoteAdapter;

    // Last element of the note list, re-read from mNoteList before each image or audio action; it
    // is null when the lookup finds no element.
    private NoteElementModel noteElement;
    /*
     * Components for the todos.
     */
    private final ViewGroup mTodoContainer;
    private final TodoAdapter mTodoAdapter, mTodoCompletedListAdapter;
    private final ListView mTodoList, mTodoCompletedList;
    private final EditText mTodoInput;
    /**
     * Position of the pop-over before it was moved to the top.
     */
    private Rect oldPosition;
    private Button mAddToDo;
    private TextView mTodoHeader, mTodoCompletedHeader;
    private ImageView pictureNote;
    private ImageView audioNote;
    // Optional receiver of onAudioNoteModified, set through setListener; while null, audio changes
    // notify no one.
    private AudioNoteModified noteModifiedListener;

    public NotePopover(ViewGroup parentContainer) {
        super(parentContainer);
        View rootView = setContentView(R.layout.popover_note);
        // Pan mode shifts the window instead of resizing it when the keyboard opens, and the
        // hidden state keeps the keyboard closed when the popover first shows.
        getActivity()
                .getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mNoteContainer = (ViewGroup) rootView
                .findViewById(R.id.popover_note_text_container);
        mNoteAdapter = new NoteAdapter(getContext(), R.layout.list_item_note);
        mNoteAdapter.setOnItemClickListener(this);
        mNoteList = (ListView) findViewById(R.id.popover_note_elements_list);
        mNoteList.setAdapter(mNoteAdapter);
        mNoteList.setOnFocusChangeListener(this);
        pictureNote = (ImageView) rootView.findViewById(R.id.icon_camera);
        audioNote = (ImageView) rootView.findViewById(R.id.icon_audio);
        // Sets the audio icon from whatever the note list holds at this point; it is set again
        // after each audio save or delete.
        refreshAudioIcon();
        pictureNote.setOnClickListener(this);
        audioNote.setOnClickListener(this);

        mTodoContainer = (ViewGroup) rootView.findViewById(R.id.popover_note_todo_container);
        mTodoAdapter = new TodoAdapter(getContext(), R.layout.list_item_todo, false);
        mTodoAdapter.setOnItemClickListener(this);
        mTodoList = (ListView) rootView.findViewById(R.id.popover_note_todo_list);
        mTodoList.setAdapter(mTodoAdapter);
        mTodoCompletedListAdapter = new TodoAdapter(getContext(), R.layout.list_item_todo, true);
        mTodoCompletedListAdapter.setOnItemClickListener(this);
        mTodoCompletedList = (ListView) rootView.findViewById(R.id.popover_note_todo_list_completed);
        mTodoCompletedList.setAdapter(mTodoCompletedListAdapter);

        mAddToDo = (Button) rootView.findViewById(R.id.popover_note_todo_add_button);
        mAddToDo.setOnClickListener(this);
        mAddToDo.setEnabled(false);

        mTodoInput = (EditText) rootView.findViewById(R.id.popover_note_todo_input);
        mTodoInput.setOnFocusChangeListener(this);
        mTodoInput.setOnEditorActionListener(this);
        // Both containers get a 300 dp minimum width here; setWidth later overrides it with the
        // popover's current width.
        if (mNoteContainer != null) {
            mNoteContainer.setMinimumWidth(Screen.dip2px(300));
        }
        if (mTodoContainer != null) {
            mTodoContainer.setMinimumWidth(Screen.dip2px(300));
        }
        mTodoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, matching the trim check in addToDo, so
                // the button is never enabled for text that would be dropped.
                if (s.toString().trim().length() > 0) {
                    mAddToDo.setBackgroundResource(R.drawable.ic_add_active);
                    mAddToDo.setEnabled(true);
                } else {
                    mAddToDo.setBackgroundResource(R.drawable.ic_add);
                    mAddToDo.setEnabled(false);
                }
            }
        });
        mTodoHeader = (TextView) rootView.findViewById(R.id.popover_note_todo_count);
        mTodoCompletedHeader  = (TextView) rootView.findViewById(R.id.popover_note_completed_header);
        if (null != mTodoList) {
            setListViewHeightBasedOnChildren(mTodoList);
        }
        if (null != mTodoCompletedList) {
            setListViewHeightBasedOnChildren(mTodoCompletedList);
        }
    }

    @Override
    protected void afterLayout() {
        // Not needed for this pop up or currently implemented.
    }

    /**
     * @return the mNoteAdapter
     */
    public NoteAdapter getNoteAdapter() {
        return mNoteAdapter;
    }

    /**
     * @return the noteElement
     */
    public NoteElementModel getNoteElement() {
        return noteElement;
    }

    /*
     * (non-Javadoc)
     * @see com.bosch.measuringmaster.ui.activity.AbstractBaseActivity.ImageImporter#importFileFromContentUri(android.content.Intent)
     */
    public void importFileFromContentUri(Intent data) {
        // The chosen image is attached to the last element of the note list, and the note is
        // flagged as modified.
        Uri selectedImage = FileNameUtil.getUri(data);
        noteElement = (NoteElementModel) mNoteList
                .getItemAtPosition(mNoteList.getCount() - 1);
        noteElement
                .setImage(getContext(), selectedNote.getImagesFolder(), selectedImage);

        getSelectedNote().setModified(true);
    }

    /*
     * (non-Javadoc)
     * @see com.bosch.measuringmaster.ui.activity.AbstractBaseActivity.ImageImporter#importFileFromPath(android.net.Uri)
     */
    public void importFileFromPath(Uri filePath) {
        noteElement = (NoteElementModel) mNoteList
                .getItemAtPosition(mNoteList.getCount() - 1);
        // From Android N (API 24) on, the Uri itself goes to setImage; on older versions the plain
        // path string from filePath.getPath() is passed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noteElement.setImage(getContext(),
                    selectedNote.getImagesFolder(),
                    filePath);
        } else {
            noteElement.setImage(getContext(),
                    selectedNote.getImagesFolder(),
                    filePath.getPath());
        }

        getSelectedNote().setModified(true);
    }

    public void refreshAudioIcon() {
        // Shows the play icon when the last note element has a non-empty audio path, and the plain
        // audio icon otherwise, including when no element is found.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null && noteElement.getAudioFilePath() != null
                && !noteElement.getAudioFilePath().isEmpty()) {

            audioNote.setImageResource(R.drawable.ic_audio_play_default);
        } else {
            audioNote.setImageResource(R.drawable.ic_audio);
        }
    }

    @Override
    public void onDismiss() {
        // Closes the soft keyboard before the base class dismisses, but only when the context is
        // an AbstractBaseActivity.
        if (getContext() instanceof AbstractBaseActivity) {
            ((AbstractBaseActivity) getContext()).closeSoftKeyboard();
        }
        super.onDismiss();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mTodoInput && actionId == EditorInfo.IME_ACTION_DONE) {
            // input was done.
            addToDo();
        } else if (v == mTodoInput && event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // input was done.
            addToDo();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (selectedNote != null && selectedNote.getNoteType() != NoteType.Text) {
            if (hasFocus) {
                // Text field has got the focus.
                moveToTop();
            } else {
                // Text field has lost the focus.
                moveBack();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent != null && parent.getId() == R.id.popover_note_todo_list) {
            final NoteTodoModel todo = mTodoAdapter.getItem(position);
            if (todo != null) {
                if (id == R.id.todo_delete) {
                    // the todo must be removed from the data model.
                    selectedNote.removeTodo(todo);
                } else if (id == R.id.todo_text) {
                    // todo has been checked or unchecked.
                    selectedNote.setTodo(todo, !todo.isDone());
                }
                refreshToDoPopOver();
                return;
            }
        }

        if (parent != null && parent.getId() == R.id.popover_note_todo_list_completed) {
            final NoteTodoModel todo = mTodoCompletedListAdapter.getItem(position);
            if (todo != null) {
                if (id == R.id.todo_delete) {
                    // the todo must be removed from the data model.
                    selectedNote.removeTodo(todo);
                } else if (id == R.id.todo_text) {
                    // todo has been checked or unchecked.
                    selectedNote.setTodo(todo, !todo.isDone());
                }
                refreshToDoPopOver();
                return;
            }
        }

        // A tap on an image opens EditNotePictureActivity with the element, note and attached
        // identifiers; elementId stays null if the adapter returns no item.
        if (parent != null && parent.getId() == R.id.popover_note_elements_list) {
            NoteElementModel elementModel = mNoteAdapter.getItem(position);

            String elementId = null;
            if (elementModel != null) {
                elementId = elementModel.getIdentifier();
            }

            if (id == R.id.note_image_view) {
                Intent editActivity = new Intent(getActivity(), EditNotePictureActivity.class);
                editActivity.putExtra("NOTE_ELEMENT_ID",
                        elementId);
                editActivity.putExtra("NOTE_ID", selectedNote.getIdentifier());
                editActivity.putExtra("ATTACHED_ID", selectedNote.getAttachedIdentifier());

                getActivity().startActivity(editActivity);

            } else if (id == R.id.note_audio_view) {
                // The dialog opens on the recording of the note list's last element, as
                // openAudioPopUp always reads that element.
                openAudioPopUp(false);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bosch.measuringmaster.ui.popover.PopOver#setSelectedNote(com.bosch.measuringmaster.model.NoteModel)
     */
    @Override
    public void setSelectedNote(NoteModel note) {
        // A null note returns right after the base call, leaving title, lists and visibility as
        // they were.
        super.setSelectedNote(note);
        if (note == null) {
            return;
        }
        if (note.getNoteType() == NoteType.Text) {
            setTitle(R.string.note);
            mNoteAdapter.set(note.getNoteElements());
            mNoteContainer.setVisibility(View.VISIBLE);
            mTodoContainer.setVisibility(View.GONE);
        } else if (note.getNoteType() == NoteType.Image) {
            setTitle(R.string.picture);
            mNoteContainer.setVisibility(View.GONE);
            mTodoContainer.setVisibility(View.GONE);
        } else if (note.getNoteType() == NoteType.Todos) {
            setTitle(R.string.to_dos);
            refreshToDoPopOver();
            mTodoAdapter.set(note.getTodos());
            mNoteContainer.setVisibility(View.GONE);
            mTodoContainer.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bosch.measuringmaster.ui.popover.Popover#setWidth(int)
     */
    @Override
    public void setWidth(int width) {
        // Keeps both containers at least as wide as the popover; moveToTop, moveBack and measure
        // all change width through here.
        super.setWidth(width);
        if (mNoteContainer != null) {
            mNoteContainer.setMinimumWidth(width);
        }

        if (mTodoContainer != null) {
            mTodoContainer.setMinimumWidth(width);
        }
    }

    /**
     * Open the image gallery and query for an image other device.
     */
    private void addImageFromGallery() {
        // Passes this popover as the ImageImporter, so the picked image comes back through one of
        // the import methods above; nothing happens without an activity.
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromGallery(this);
        }
    }

    /**
     * Add a photo to the note.
     */
    private void addPhoto() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            // Same flow as the gallery request, but the activity asks the camera for the image.
            activity.requestImageFromCamera(this);
        }
    }

    /**
     * Adds the todo based on the input fields and sets them to open.
     */
    private void addToDo() {
        String todoText = mTodoInput.getText().toString();
        mTodoInput.getText().clear();
        if (todoText != null && todoText.trim().length() > 0) {
            final NoteTodoModel todo = new NoteTodoModel(todoText);
            selectedNote.addTodo(todo);
            refreshToDoPopOver();
        }
    }

    /**
     * Returns the main activity.
     */
    private AbstractBaseActivity getActivity() {
        // Returns null when the popover was built with a context that is not an
        // AbstractBaseActivity; addImageFromGallery and addPhoto check for this.
        Context c = getContext();
        if (c instanceof AbstractBaseActivity) {
            return (AbstractBaseActivity) c;
        }
        return null;
    }

    /**
     * Sets the default position in the default width.
     */
    private void moveBack() {
        // Restores the rectangle saved by moveToTop and clears it so the next focus gain saves a
        // fresh one; does nothing if the popover was never moved.
        if (oldPosition != null) {
            setPosition(oldPosition.left, oldPosition.top);
            setWidth(oldPosition.width());
            oldPosition = null;
        }
    }

    /**
     * Moves the current pop-over to the top of the screen if there is currently this pop-over is
     * displayed on screen.
     */
    private void moveToTop() {
        // Only the first focus gain while visible saves a position; later gains while already
        // moved are ignored, so the top position never overwrites the saved one.
        if (isVisible() && oldPosition == null) {
            // remember old position.
            oldPosition = new Rect();
            getGlobalVisibleRect(oldPosition);

            // move textfield to the top of screen. Still keep the axis start points.
            final Rect parentRect = getParentRect();
            // Example: a parent 1000 px wide gives a width of 750 and xLeft (1000 - 750) / 2 =
            // 125, centring the popover horizontally 12 dp from the top.
            final int desiredWidth = (int) (parentRect.width() * 0.75f);
            final int xLeft = (parentRect.width() - desiredWidth) / 2;
            setPosition(xLeft, Screen.dip2px(12));
            setWidth(desiredWidth);
        }
    }

    @Override
    protected void measure() {
        // After the base measuring, the width is reset to 300 dp, which also resets the
        // containers' minimum width through setWidth.
        super.measure();
        setWidth(Screen.dip2px(300));
    }

    /**
     * Refreshes the todo adapters and makes the list headers visible.
     */
    public void refreshToDoPopOver() {
        // Clearing the input fires the text watcher, which disables the add button again.
        mTodoInput.getText().clear();
        if (selectedNote.getAllOpenTodos().size() > 0) {
            mTodoHeader.setVisibility(View.VISIBLE /* ListView.VISIBLE */);
            mTodoList.setVisibility(View.VISIBLE /* ListView.VISIBLE */);
            if (selectedNote.getAllOpenTodos().size() == 1) {
                mTodoHeader.setText(selectedNote.getAllOpenTodos().size() + " " + getResources()
                        .getString(R.string.to_do));
            } else {
                mTodoHeader.setText(selectedNote.getAllOpenTodos().size() + " " + getResources()
                        .getString(R.string.to_dos));
            }

        } else {
            mTodoHeader.setVisibility(View.GONE);
            mTodoList.setVisibility(View.GONE);
        }

        final int numberOfCompletedTodos = selectedNote.getTodos().size()
                - selectedNote.getAllOpenTodos().size();
        if (numberOfCompletedTodos > 0) {
            mTodoCompletedHeader.setVisibility(View.VISIBLE /* ListView.VISIBLE */);
            mTodoCompletedList.setVisibility(View.VISIBLE /* ListView.VISIBLE */);
        } else {
            mTodoCompletedHeader.setVisibility(View.GONE /* ListView.GONE */);
            mTodoCompletedList.setVisibility(View.GONE /* ListView.GONE */);
        }

        mTodoAdapter.set(selectedNote.getTodos());
        mTodoAdapter.notifyDataSetChanged();
        mTodoCompletedListAdapter.set(selectedNote.getTodos());
        mTodoCompletedListAdapter.notifyDataSetChanged();
        // List View resize
        setListViewHeightBasedOnChildren(mTodoList);
        setListViewHeightBasedOnChildren(mTodoCompletedList);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // Restore pending undo text of the last note element.
        noteElement = (NoteElementModel) mNoteList
                .getItemAtPosition(mNoteList.getCount() - 1);
        // Before any click is handled, a pending undo text on the last element is written back as
        // its text, then replaced by a single space; an undo text that is empty or ends in a space
        // is left alone.
        if (noteElement != null && !noteElement.getNoteUndoText().endsWith(" ")
                && !noteElement.getNoteUndoText().isEmpty()) {
            noteElement.setElementText(noteElement.getNoteUndoText());
            noteElement.setNoteUndoText(" ");
        }
        switch (view.getId()) {
            case R.id.icon_camera:
                openPictureImportOptions();
                break;
            case R.id.icon_audio:
                // An existing recording opens the dialog on that file; otherwise a new recording
                // is set up in the note's audio folder.
                if (noteElement != null && noteElement.getAudioFilePath() != null
                        && !noteElement.getAudioFilePath().isEmpty()) {
                    openAudioPopUp(false);
                } else {
                    openAudioPopUp(true);
                }
                break;
            case R.id.popover_note_todo_add_button:
                addToDo();
                break;
            default:
                break;
        }

    }

    public void refreshNoteAdapter() {
        if (mNoteAdapter != null) {
            mNoteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens dialog that shows possible operations to import pictures.
     */
    private void openPictureImportOptions() {
        // The item order fixes the which index: 0 is gallery and 1 is camera; the dialog is
        // dismissed before the request starts.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] items = new String[2];
        items[0] = getResources().getString(R.string.import_from_gallery);
        items[1] = getResources().getString(R.string.take_photo);
        builder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                addImageFromGallery();
                                break;
                            case 1:
                                addPhoto();
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void openAudioPopUp(boolean createNew) {

        // Any dialog tagged "AudioDialog" is removed in the same transaction that shows the new
        // one, so two audio dialogs are not stacked.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment prevDialog = getActivity().getFragmentManager().findFragmentByTag("AudioDialog");
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);

        AudioDialogFragment newAudioDialog = AudioDialogFragment.newInstance(getActivity());
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null) {
            // createNew gives the dialog the note's audio folder with false; otherwise it gets the
            // last element's existing file with true. With no element, neither call is made.
            if (createNew) {
                newAudioDialog.setAudioFile(selectedNote.getAudioFolder(), false);
            } else {
                newAudioDialog.setAudioFile(new File(noteElement.getAudioFilePath()), true);
            }

        }
        newAudioDialog.setListener(this);
        // Not cancelable, so closing is left to the dialog's save, delete and cancel callbacks
        // below.
        newAudioDialog.setCancelable(false);
        newAudioDialog.show(ft, "AudioDialog");
    }

    /**
     * Method for Setting the Height of the ListView dynamically.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView != null) {
            TodoAdapter listAdapter = (TodoAdapter) listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;
            View view = null;
            // Rows are measured with the list's current width in unspecified mode, and the height
            // spec of 0 is also unspecified, so each row reports its natural height.
            int viewItem = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each row view is passed back as the convertView for the next position, so the
                // adapter can reuse one view for all measurements.
                view = listAdapter.getView(i, view, listView);
                view.setLayoutParams(new ViewGroup.LayoutParams(viewItem, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.measure(viewItem, 0);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Example: three rows of 48 px with a 1 px divider give 144 + 1 * 2 = 146; with an
            // empty adapter the sum is 0 minus one divider height.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    @Override
    public void onSaveClick(AudioDialogFragment dialog, File audioFile) {
        // Stores the new file and its absolute path on the last note element, flags the note as
        // modified, notifies the listener, refreshes the list and icon, then hands screen
        // orientation back to the sensor.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.setAudioFile(audioFile);
        noteElement.setAudioFilePath(audioFile.getAbsolutePath());
        selectedNote.setModified(true);
        if (noteModifiedListener != null) {
            noteModifiedListener.onAudioNoteModified();
        }
        refreshNoteAdapter();
        refreshAudioIcon();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onDeleteClick(AudioDialogFragment dialog) {
        // Removes the last element's recording, then runs the same modified, notify, refresh and
        // orientation steps as a save.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.deleteAudioFile();
        selectedNote.setModified(true);
        if (noteModifiedListener != null) {
            noteModifiedListener.onAudioNoteModified();
        }
        refreshNoteAdapter();
        refreshAudioIcon();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCancelClick() {
        // Cancelling changes no note data; only the screen orientation goes back to sensor
        // control.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public AudioNoteModified getListener() {
        return noteModifiedListener;
    }

    // Replaces any earlier listener; passing null stops audio change notifications.
    public void setListener(AudioNoteModified listener) {
        this.noteModifiedListener = listener;
    }
}
