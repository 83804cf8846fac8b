package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.adapter.TodoAdapter;
import com.bosch.measuringmaster.ui.fragment.ToDoDetailsFragment;
import com.bosch.measuringmaster.ui.popover.NotePopover;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

/**
 * Shows one to-do list of the project: open and completed entries, a field to add entries, and
 * the place it is attached to. On tablets the list's details (name, project data) slide in from
 * the top.
 */
public class ToDoActivity extends AbstractBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, NoteModel.OnTodoChangedListener {

    /**
     * KEY_TODO_ID and KEY_ATTACHED_ID are read from both the intent extras and the saved state.
     * KEY_TODO_CREATED and KEY_PROJECT_ID are read only from the extras.
     */
    public static final String KEY_TODO_ID = "com.bosch.measuringmaster.ui.activity.KEY_TODO_ID";
    public static final String KEY_ATTACHED_ID = "com.bosch.measuringmaster.ui.activity.KEY_ATTACHED_ID";
    public static final String KEY_TODO_CREATED = "com.bosch.measuringmaster.ui.activity.KEY_TODO_CREATED";
    public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";

    /** request code of the attach screen */
    private static final int REQUEST_ATTACH_TODO = 2200;
    /** result code of the attach screen when the to-do list no longer exists */
    private static final int RESULT_TODO_DELETED = 1;

    /**
     * Taken from KEY_PROJECT_ID when that resolves, otherwise from the app's selected project.
     */
    private ProjectModel project;
    private NoteModel todo;
    /**
     * Defaults to "0" when the extra is absent, and openAttachScreen also sends "0" for null.
     */
    private String attachedId;
    /**
     * True only on the first launch for a freshly created list. After recreation it is forced to
     * false, so the panel does not reopen in edit mode.
     */
    private boolean todoCreatedFlag;

    /**
     * Both adapters are filled with the note's full entry list and differ only in the boolean
     * passed to their constructor.
     */
    private TodoAdapter openTodoAdapter;
    private TodoAdapter completedTodoAdapter;
    private ListView openTodoList;
    private ListView completedTodoList;
    private TextView openTodoHeader;
    private TextView completedTodoHeader;
    private EditText todoInput;
    private Button addTodoButton;
    private TextView attachText;

    /**
     * Both are set only on tablets and stay null on phones; the methods that use them check for
     * that first.
     */
    private ToDoDetailsFragment todoDetailsFragment;
    private View detailsSlideIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity restarts and returns before any field is set,
        // which is why saveTodo and onSaveInstanceState test for null.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
            return;
        }
        // getExtras() can be null, so an empty Bundle makes the reads below fall back to their
        // defaults: a null id, attachedId "0" and the flag false.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String todoId = extras.getString(KEY_TODO_ID);
        attachedId = extras.getString(KEY_ATTACHED_ID, "0");
        todoCreatedFlag = extras.getBoolean(KEY_TODO_CREATED, false);
        // Saved state wins over the extras because the activity may have switched to a new note id
        // after attaching, and onSaveInstanceState stores that current id.
        if (savedInstanceState != null) {
            todoId = savedInstanceState.getString(KEY_TODO_ID, todoId);
            attachedId = savedInstanceState.getString(KEY_ATTACHED_ID, attachedId);
            todoCreatedFlag = false;
        }

        IProjectManager projectManager = MeasuringMasterApp.getProjectManager(this);
        // The project id is never stored in the saved state, so after recreation it still comes
        // from the original extras.
        String projectId = extras.getString(KEY_PROJECT_ID);
        if (projectId != null) {
            project = projectManager.getProjectById(projectId);
        }
        if (project == null) {
            project = projectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());
        }
        // If the note can't be found, or it is a note of another type, the screen closes before
        // any view is inflated.
        todo = NoteActivity.findNote(this, project, todoId, attachedId);
        if (todo == null || todo.getNoteType() != NoteType.Todos) {
            finish();
            return;
        }
        // Lets onTodoUpdate mark the note modified when the note reports a change to its entries.
        todo.setTodoListener(this);

        View view = View.inflate(this, R.layout.activity_todo, null);
        setContentView(view);

        openTodoHeader = (TextView) view.findViewById(R.id.todo_count);
        completedTodoHeader = (TextView) view.findViewById(R.id.todo_completed_header);
        openTodoList = (ListView) view.findViewById(R.id.todo_list);
        completedTodoList = (ListView) view.findViewById(R.id.todo_list_completed);
        // Both adapters report item clicks to this activity, and onItemClick tells them apart by
        // their parent list.
        openTodoAdapter = new TodoAdapter(this, R.layout.list_item_todo, false);
        openTodoAdapter.setOnItemClickListener(this);
        openTodoList.setAdapter(openTodoAdapter);
        completedTodoAdapter = new TodoAdapter(this, R.layout.list_item_todo, true);
        completedTodoAdapter.setOnItemClickListener(this);
        completedTodoList.setAdapter(completedTodoAdapter);

        todoInput = (EditText) view.findViewById(R.id.todo_input);
        todoInput.setOnEditorActionListener(this);
        addTodoButton = (Button) view.findViewById(R.id.todo_add_button);
        addTodoButton.setOnClickListener(this);
        attachText = (TextView) view.findViewById(R.id.todo_attach_text);
        attachText.setOnClickListener(this);

        // Must run after all the views above are bound, since both refresh methods write into
        // them.
        refreshTodoLists();
        refreshAttachText();

        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = view.findViewById(R.id.todo_details_slide_in);
            todoDetailsFragment = ToDoDetailsFragment.newInstance();
            todoDetailsFragment.setOnClickListener(this);
            // commit() only schedules the transaction, so the fragment is not yet attached when
            // setArguments and the setters below configure it.
            getFragmentManager().beginTransaction().replace(R.id.todo_details_frame, todoDetailsFragment).commit();
            todoDetailsFragment.setArguments(new Bundle(extras));
            todoDetailsFragment.setCurrentTodo(project, todo);
            // A freshly created list opens the panel in edit and details mode; a reopened list
            // does not.
            todoDetailsFragment.setEditForFirstTime(todoCreatedFlag);
            todoDetailsFragment.setDetailsMode(todoCreatedFlag);
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(26);
            setNavTitle(todo.getName());
            if (todoCreatedFlag) {
                // Waits 500 ms before sliding the panel in and starting the name edit. The
                // isFinishing check skips both if the screen was closed in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            onShowOverview(true, true);
                            todoDetailsFragment.onEdit();
                        }
                    }
                }, 500);
            }
        } else {
            setupActionBar(true, ConstantsUtils.NOTES_HEADER);
            setActionBarMode(8);
            setTitle(todo.getName());
        }
    }

    private void refreshAttachText() {
        // A null name means the note is not attached to anything, so the prompt to choose a place
        // is shown instead; a name such as Room 1 is shown in quotes after the added_to text.
        String attachedName = NoteActivity.getAttachedName(project, attachedId);
        if (attachedName != null) {
            attachText.setText(getResources().getString(R.string.added_to) + " \"" + attachedName + "\"");
        } else {
            attachText.setText(R.string.select_to_add_note);
        }
    }

    /**
     * Fills both lists from the to-do list and shows their headers only when they have entries.
     */
    private void refreshTodoLists() {
        // Completed entries are counted as total minus open. For example, 5 entries with 3 open
        // show the header "3" plus the plural to_dos text, and the completed header appears for
        // the other 2.
        int openCount = todo.getAllOpenTodos().size();
        int completedCount = todo.getTodos().size() - openCount;
        // With no open entries the count header is hidden; with exactly one it uses the singular
        // to_do text.
        if (openCount > 0) {
            openTodoHeader.setVisibility(View.VISIBLE);
            openTodoHeader.setText(openCount + " " + getResources().getString(openCount == 1 ? R.string.to_do : R.string.to_dos));
        } else {
            openTodoHeader.setVisibility(View.GONE);
        }
        completedTodoHeader.setVisibility(completedCount > 0 ? View.VISIBLE : View.GONE);
        openTodoAdapter.set(todo.getTodos());
        completedTodoAdapter.set(todo.getTodos());
        // Runs after both adapters are refilled, so it works on the new entry counts.
        NotePopover.setListViewHeightBasedOnChildren(openTodoList);
        NotePopover.setListViewHeightBasedOnChildren(completedTodoList);
    }

    private void addTodo() {
        String text = todoInput.getText().toString();
        // The field is cleared even when the text is blank, so input such as "   " vanishes
        // without adding an entry.
        todoInput.getText().clear();
        if (text.trim().length() > 0) {
            todo.addTodo(new NoteTodoModel(text));
            todo.setModified(true);
            refreshTodoLists();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles the soft keyboard's Done action, where the event may be null, and a hardware
        // Enter key. Only the key-down is accepted, so one press does not add the entry twice.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            addTodo();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; then only the ids below are acted on.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.todo_add_button:
                addTodo();
                break;
            case R.id.todo_attach_text:
                openAttachScreen();
                break;
            // Save comes from the tablet details fragment, whose click listener is this activity.
            // The title is refreshed because the name may have changed, then the panel slides out.
            case R.id.btn_save:
                setNavTitle(todo.getName());
                onShowOverview(false, true);
                break;
            default:
                break;
        }
    }

    /**
     * A tap on an entry's text checks or unchecks it; the delete icon removes it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any parent other than the completed list is treated as the open list.
        TodoAdapter adapter = (parent == completedTodoList) ? completedTodoAdapter : openTodoAdapter;
        // Guards against positions that no longer match the adapter after a refresh.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        NoteTodoModel entry = adapter.getItem(position);
        // The id argument is compared with the delete icon's view id. Any other id flips the
        // entry's done state, so a tap on an open entry marks it done.
        if (id == R.id.todo_delete) {
            todo.removeTodo(entry);
        } else {
            todo.setTodo(entry, !entry.isDone());
        }
        todo.setModified(true);
        refreshTodoLists();
    }

    @Override
    public void onTodoUpdate() {
        // Only marks the note modified; the write happens later in saveTodo.
        todo.setModified(true);
    }

    private void openAttachScreen() {
        // Pending edits are stored before the other screen starts.
        saveTodo();
        Intent intent = new Intent(this, ToDoAttachActivity.class);
        intent.putExtra(ToDoAttachActivity.KEY_TODO_ATTACHED_ID, attachedId != null ? attachedId : "0");
        intent.putExtra(ToDoAttachActivity.KEY_TODO_ID_TO_BE_ATTACHED, todo.getIdentifier());
        // The same identifier is sent under two keys of the attach screen.
        intent.putExtra(ToDoAttachActivity.KEY_TODO_ID, todo.getIdentifier());
        intent.putExtra(ToDoAttachActivity.TODO_ACTIVITY, true);
        startActivityForResult(intent, REQUEST_ATTACH_TODO);
    }

    private void saveTodo() {
        if (project != null && todo != null && todo.isModified()) {
            MeasuringMasterApp.getProjectManager(this).saveTodo(project, todo);
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause(), so edits are stored whenever the screen leaves the
        // foreground.
        saveTodo();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (todo != null) {
            outState.putString(KEY_TODO_ID, todo.getIdentifier());
            outState.putString(KEY_ATTACHED_ID, attachedId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests are ignored.
        if (requestCode != REQUEST_ATTACH_TODO) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("EXTRA_KEY_NOTE_ID") != null) {
            // the entries were copied onto the chosen item under a new id
            String newTodoId = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String newAttachedId = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            // If the new note can't be found, the screen keeps showing the current one.
            NoteModel attachedTodo = NoteActivity.findNote(this, project, newTodoId, newAttachedId);
            if (attachedTodo != null) {
                todo = attachedTodo;
                attachedId = newAttachedId;
                // The listener is moved to the new note so that its changes still mark it
                // modified.
                todo.setTodoListener(this);
                refreshTodoLists();
                refreshAttachText();
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.setCurrentTodo(project, todo);
                }
            }
        } else if (resultCode == RESULT_TODO_DELETED) {
            finish();
        } else if (NoteActivity.findNote(this, project, todo.getIdentifier(), attachedId) == null) {
            finish();
        }
    }

    @Override
    public void onActionBarItemClick(View view) {
        // The nav arrow toggles the panel, and back hides the keyboard before onBackPressed, which
        // may only close the panel. The menu item closes the panel without animation, and the base
        // class sees every id afterwards.
        switch (view.getId()) {
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            case R.id.text_nav_back:
                hideSoftKeyboard();
                onBackPressed();
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            default:
                break;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    public void onBackPressed() {
        // While the tablet panel is open, back only closes it; a second back saves and leaves the
        // screen.
        if (DeviceUtils.isTablet(this) && detailsSlideIn != null && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }
        closeSoftKeyboard();
        saveTodo();
        super.onBackPressed();
    }

    private void toggleOverview(boolean animate) {
        // Does nothing on phones, where detailsSlideIn stays null.
        if (detailsSlideIn != null) {
            onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
        }
    }

    /**
     * Slides the details panel (tablet only) in from the top or out again; closing it drops
     * unsaved edits of the name.
     */
    private void onShowOverview(final boolean show, boolean animate) {
        // Returns when the panel is already in the requested state, for example show true while it
        // is visible, so cancel and the slide never run twice.
        if (!DeviceUtils.isTablet(this) || detailsSlideIn == null
                || show == (detailsSlideIn.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (!show) {
            todoDetailsFragment.cancel();
        }
        // The base activity performs the slide on the panel view.
        slideDetailsPanel(detailsSlideIn, show, animate);
    }
}
