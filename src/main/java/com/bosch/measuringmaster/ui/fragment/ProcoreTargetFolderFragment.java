/*
 * Lets the user pick a Procore company, project, folder and optional sub-folder in a dialog, then
 * hands the choice to the host activity as JSON. Each level is fetched with an
 * HttpRequestAsyncTask tagged 302 to 305. Its text result comes back through onTaskDone, which
 * clears the lower levels and fills the matching spinner. Selecting a spinner item stores it in a
 * selected* field, drops the lower selections and requests the next level, so the requests run in
 * a chain from company down. The Done button reads those fields, builds the folder JSON and passes
 * it to the activity captured in onAttach.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.procore.KeyValueEntity;
import com.bosch.measuringmaster.ui.activity.procore.HttpRequestAsyncTask;
import com.bosch.measuringmaster.ui.activity.procore.HttpRequestAsyncTaskInformer;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcoreTargetFolderFragment extends AbstractDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, HttpRequestAsyncTaskInformer {

    /**
     * Static, so each newInstance call overwrites it for every instance; all instances see the
     * value from the latest call.
     */
    private static String EXPORT_KEY_TITLE = "";
    /**
     * Key of the dialog title in the arguments Bundle built by newInstance.
     */
    private static final String KEY_TITLE = "title";
    private Spinner projectSpinner;
    private Spinner companySpinner;
    private Spinner levelOneFolderSpinner;
    private Spinner levelTwoFolderSpinner;
    /**
     * The current choice at each level, or null when nothing is chosen; onItemSelected resets
     * every level below the one just chosen to null.
     */
    private KeyValueEntity selectedCompany;
    private KeyValueEntity selectedProject;
    private KeyValueEntity selectedlevelOneFolder;
    private KeyValueEntity selectedlevelTwoFolder;
    private Button btnCancel;
    private Button btnDone;
    /**
     * Optional; set through the setter and checked for null before each call in onClick.
     */
    onProcoreTargetFolderDismissListner procoreTargetFolderDismissListener;
    /**
     * Set only in onAttach(Activity) by casting the host; onDoneButtonClicked calls it without a
     * null check.
     */
    ontargetFolderSelectedEventListener targetFolderSelectedEventListener;

    /**
     * Called from onClick just before dismiss().
     */
    public interface onProcoreTargetFolderDismissListner {
        public void onDialogDismiss(boolean isCancel);
    }

    public onProcoreTargetFolderDismissListner getProcoreTargetFolderDismissListnerr() {
        return procoreTargetFolderDismissListener;
    }

    public void setProcoreTargetFolderDismissListner(onProcoreTargetFolderDismissListner procoreTargetFolderDismissListnerr) {
        this.procoreTargetFolderDismissListener = procoreTargetFolderDismissListnerr;
    }

    // Container Activity must implement this interface
    public interface ontargetFolderSelectedEventListener {
        /**
         * Receives the JSON text built in onDoneButtonClicked, with keys companyId, companyName,
         * projectId, projectName, folderId and folderName.
         */
        public void targetFolderSelectedEvent(String folderJson);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity so we can send the selected target folder to it
            targetFolderSelectedEventListener = (ontargetFolderSelectedEventListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ontargetFolderSelectedEventListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Puts a fixed title and the layout resource id into the arguments Bundle; context is not read
     * here, and exportKeyTitle goes into the static field rather than the Bundle.
     */
    public static ProcoreTargetFolderFragment newInstance(Context context,
                                                          String exportKeyTitle) {
        ProcoreTargetFolderFragment frag = new ProcoreTargetFolderFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, "Select Procore Target Folder");
        args.putInt("content", R.layout.activity_procore_target_folder);
        frag.setArguments(args);
        EXPORT_KEY_TITLE = exportKeyTitle;
        return frag;
    }

    /**
     * The four selections start as null, so the Done check fails until a selection sets
     * them. getCompanies is called before the spinner
     * listeners are set, so it relies on the result arriving after this method has returned.
     */
    @Override
    void onCreated() {
        selectedCompany = null;
        selectedProject = null;
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        getCompanies();

        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        findViewById(R.id.procore_button_done).setOnClickListener(this);
        findViewById(R.id.procore_button_cancel).setOnClickListener(this);
        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        // All four spinners share onItemSelected, which tells them apart by view id.
        companySpinner.setOnItemSelectedListener(this);
        projectSpinner.setOnItemSelectedListener(this);
        levelOneFolderSpinner.setOnItemSelectedListener(this);
        levelTwoFolderSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Starts the chain: the company list comes back as task 302 and ends up in the company spinner
     * through onTaskDone.
     */
    public void getCompanies() {
        String companiesUrl = ProcoreOAuthUtil.getApiUrl() + "/vapid/companies";
        // The task reports back to this fragment's onTaskDone with taskId 302.
        new HttpRequestAsyncTask(this, 302).execute(companiesUrl);
    }

    /**
     * Runs before a new company list is shown. A new company list makes every project and folder
     * stale, so the three lower spinners lose their adapters and Done is disabled until a folder
     * list arrives.
     */
    public void cleanUpBeforeSetCompaniesInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);
        selectedProject = null;
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        projectSpinner.setAdapter(null);

        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Expects a JSON array of objects with id and name; for example [{"id":7,"name":"C1"}] gives
     * one entry with key "7". A missing field leaves null in that entry rather than skipping it.
     */
    public void setCompaniesInSpinner(String companiesJson) {
        Log.d("ProcoreTargetFolderFragment", "Procore Companies: " + companiesJson);
        List<KeyValueEntity> items = new ArrayList<>();
        try {
            JSONArray jArr;

            // Text that is not a JSON array throws here, and the catch only prints the trace; the
            // company spinner keeps its old adapter while the lower ones stay cleared.
            jArr = new JSONArray(companiesJson);
            int companiesCount = jArr.length();
            for (int i = 0; i < companiesCount; i++) {
                JSONObject jsonCompany = jArr.getJSONObject(i);

                String companyId = null;
                if (jsonCompany.has("id"))
                    companyId = jsonCompany.getString("id");

                String companyName = null;
                if (jsonCompany.has("name"))
                    companyName = jsonCompany.getString("name");

                KeyValueEntity item = new KeyValueEntity(companyId, companyName);
                items.add(item);
            }
            companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
            // ArrayAdapter shows each entity's toString() in the spinner, and the same dropdown
            // layout is used for both the closed view and the list.
            ArrayAdapter<KeyValueEntity> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting the adapter makes the spinner select its first item, which calls
            // onItemSelected and so fetches that company's projects.
            companySpinner.setAdapter(spinnerArrayAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the chosen company's projects as task 303, passing the company id to the task as
     * well as in the query. A null or empty id only logs, so the project spinner stays as it was.
     */
    public void getProjects(String companyId) {
        String projectsUrl = ProcoreOAuthUtil.getApiUrl() + "/vapid/projects?company_id=" + companyId;
        if (companyId != null && !companyId.isEmpty())
            new HttpRequestAsyncTask(this, 303, companyId).execute(projectsUrl);
        else
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
    }

    /**
     * A new project list makes any folder choice stale, so both folder spinners are emptied and
     * Done is disabled; setProjectsInSpinner replaces the project spinner itself.
     */
    public void cleanUpBeforeSetProjectsInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Parses the project array the same way setCompaniesInSpinner parses companies; the automatic
     * selection of the first project leads to getFolders.
     */
    public void setProjectsInSpinner(String projectsJson) {
        Log.d("ProcoreTargetFolderFragment", "Procore Projects: " + projectsJson);
        List<KeyValueEntity> items = new ArrayList<>();
        try {
            JSONArray jArr;

            jArr = new JSONArray(projectsJson);
            int projectsCount = jArr.length();
            for (int i = 0; i < projectsCount; i++) {
                JSONObject jsonProject = jArr.getJSONObject(i);
                String projectId = null;
                if (jsonProject.has("id"))
                    projectId = jsonProject.getString("id");

                String projectName = null;
                if (jsonProject.has("name"))
                    projectName = jsonProject.getString("name");

                KeyValueEntity item = new KeyValueEntity(projectId, projectName);
                items.add(item);
            }
            projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
            ArrayAdapter<KeyValueEntity> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            projectSpinner.setAdapter(spinnerArrayAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs selectedCompany to be set, since its key is read without a null check; the empty-id
     * check applies to the company, not to projectId. Results come back as task 304.
     */
    public void getFolders(String projectId) {
        String companyId = selectedCompany.getKey();
        // For example, projectId "42" gives the API url followed by /vapid/folders?project_id=42.
        String foldersUrl = ProcoreOAuthUtil.getApiUrl() + "/vapid/folders?project_id=" + projectId;
        if (companyId != null && !companyId.isEmpty())
            new HttpRequestAsyncTask(this, 304, companyId).execute(foldersUrl);
        else
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
    }

    /**
     * Unlike the two cleanups above, this enables Done, because a company and project are chosen
     * by now; onClick still requires a level-one folder. Only the sub-folder level is reset, and
     * the level-one spinner is replaced next.
     */
    public void cleanUpBeforeSetFoldersInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);
        selectedlevelTwoFolder = null;

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Expects an object whose folders key holds the array, for example
     * {"folders":[{"id":100,"name":"Docs"}]}; a missing folders key throws and no folder list is
     * shown.
     */
    public void setFoldersInSpinner(String foldersJson) {
        Log.d("ProcoreTargetFolderFragment", "Procore Folders: " + foldersJson);
        List<KeyValueEntity> items;
        try {
            items = new ArrayList<>();
            JSONObject jsonFolders = new JSONObject(foldersJson);
            // The folders value is turned back into text and parsed again as an array.
            JSONArray jArr = new JSONArray(jsonFolders.get("folders").toString());
            int companiesCount = jArr.length();
            for (int i = 0; i < companiesCount; i++) {
                JSONObject jsonFolder = jArr.getJSONObject(i);

                String folderId = null;
                if (jsonFolder.has("id"))
                    folderId = jsonFolder.getString("id");

                String folderName = null;
                if (jsonFolder.has("name"))
                    folderName = jsonFolder.getString("name");

                KeyValueEntity item = new KeyValueEntity(folderId, folderName);
                items.add(item);
            }
            levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
            ArrayAdapter<KeyValueEntity> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelOneFolderSpinner.setAdapter(spinnerArrayAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same company check as getFolders; for example folderId "100" and projectId "42"
     * request /vapid/folders/100?project_id=42 as task 305.
     */
    public void getSubFolders(String projectId, String folderId) {
        String companyId = selectedCompany.getKey();
        String subFoldersUrl = ProcoreOAuthUtil.getApiUrl() + "/vapid/folders/" + folderId + "?project_id=" + projectId;
        if (companyId != null && !companyId.isEmpty())
            new HttpRequestAsyncTask(this, 305, companyId).execute(subFoldersUrl);
        else
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
    }

    /**
     * Keeps the current selections and the old sub-folder list; setSubFoldersInSpinner then swaps
     * in the new list.
     */
    public void cleanUpBeforeSetSubFoldersInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);
    }

    /**
     * Same shape as the first-level folder response. The result fills only the level-two spinner,
     * after a blank entry without an id that the spinner selects first, so the parent folder is
     * returned unless the user picks a sub-folder.
     */
    public void setSubFoldersInSpinner(String foldersJson) {
        Log.d("ProcoreTargetFolderFragment", "Procore Sub-Folders: " + foldersJson);
        List<KeyValueEntity> items;
        try {
            items = new ArrayList<>();
            items.add(new KeyValueEntity());
            JSONObject jsonFolders = new JSONObject(foldersJson);
            JSONArray jArr = new JSONArray(jsonFolders.get("folders").toString());
            int companiesCount = jArr.length();
            for (int i = 0; i < companiesCount; i++) {
                JSONObject jsonFolder = jArr.getJSONObject(i);

                String folderId = null;
                if (jsonFolder.has("id"))
                    folderId = jsonFolder.getString("id");

                String folderName = null;
                if (jsonFolder.has("name"))
                    folderName = jsonFolder.getString("name");

                KeyValueEntity item = new KeyValueEntity(folderId, folderName);
                items.add(item);
            }
            levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
            ArrayAdapter<KeyValueEntity> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelTwoFolderSpinner.setAdapter(spinnerArrayAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel sends nothing to the host activity; only the dismiss listener hears of it.
            case R.id.procore_button_cancel:
                if (procoreTargetFolderDismissListener != null) {
                    procoreTargetFolderDismissListener
                            .onDialogDismiss(false);
                }

                dismiss();
                break;

            // The dismiss listener is told false, the same value as Cancel, so a listener cannot
            // tell Done from Cancel by the flag. onDoneButtonClicked may return early after a
            // toast, and the dialog then stays open.
            case R.id.procore_button_done:
                onDoneButtonClicked();
                if (selectedCompany == null || selectedProject == null || selectedlevelOneFolder == null)
                    break;
                if (procoreTargetFolderDismissListener != null) {
                    procoreTargetFolderDismissListener
                            .onDialogDismiss(false);
                }
                dismiss();
                break;
        }
    }

    /**
     * Builds the target folder JSON and gives it to the host. A sub-folder with a key replaces the
     * level-one folder in the output rather than being added beside it.
     */
    public void onDoneButtonClicked() {
        String companyId = null, companyName = null,
                projectId = null, projectName = null,
                folderId = null, folderName = null,
                subFolderId = null, subFolderName = null;
        // The sub-folder is optional; company, project and level-one folder are required.
        if (selectedCompany == null || selectedProject == null || selectedlevelOneFolder == null) {
            Toast.makeText(getActivity(), "Company, Project and Folder are required", Toast.LENGTH_SHORT).show();
            return;
        }
        companyId = selectedCompany.getKey();
        companyName = selectedCompany.getValue();
        projectId = selectedProject.getKey();
        projectName = selectedProject.getValue();
        folderId = selectedlevelOneFolder.getKey();
        folderName = selectedlevelOneFolder.getValue();

        // For example, with level-one folder {"100","Docs"} and a sub-folder whose key is null,
        // subFolderId stays null and folderId is "100"; a sub-folder keyed "101" makes folderId
        // "101".
        if (selectedlevelTwoFolder != null) {
            subFolderId = selectedlevelTwoFolder.getKey();
            subFolderName = selectedlevelTwoFolder.getValue();
        }

        JSONObject targetFolder = new JSONObject();
        try {
            targetFolder.put("companyId", companyId);
            targetFolder.put("companyName", companyName);
            targetFolder.put("projectId", projectId);
            targetFolder.put("projectName", projectName);
            if (subFolderId != null) {
                targetFolder.put("folderId", subFolderId);
                targetFolder.put("folderName", subFolderName);
            } else {
                targetFolder.put("folderId", folderId);
                targetFolder.put("folderName", folderName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        targetFolderSelectedEventListener.targetFolderSelectedEvent(targetFolder.toString());
    }

    /**
     * Each case stores the new choice, nulls the levels below it and requests the next level; the
     * level-two case only stores. The casts assume every adapter holds KeyValueEntity items.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        switch (adapterView.getId()) {

            case R.id.spinner_procore_company:
                selectedCompany = (KeyValueEntity) adapterView.getSelectedItem();
                selectedProject = null;
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                // A company whose key is null or empty only logs in getProjects and requests
                // nothing.
                getProjects(selectedCompany.getKey());
                break;

            case R.id.spinner_procore_project:
                selectedProject = (KeyValueEntity) adapterView.getSelectedItem();
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                // getFolders reads selectedCompany, which the company case sets before any project
                // list can be loaded.
                getFolders(selectedProject.getKey());
                break;

            case R.id.spinner_procore_levelOneFolder:
                selectedlevelOneFolder = (KeyValueEntity) adapterView.getSelectedItem();
                selectedlevelTwoFolder = null;
                // Needs selectedProject to be non-null, which holds once a project item has been
                // selected.
                getSubFolders(selectedProject.getKey(), selectedlevelOneFolder.getKey());
                break;

            case R.id.spinner_procore_levelTwoFolder:
                // The blank first entry also lands here, so this field is non-null once a
                // sub-folder list appears; onDoneButtonClicked decides by its key.
                selectedlevelTwoFolder = (KeyValueEntity) adapterView.getSelectedItem();

                break;

        }
    }

    /**
     * Selections are reset by the cleanup methods and the cases above, not here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Called with the id given to HttpRequestAsyncTask; each case clears the levels the new data
     * makes stale, then fills its spinner.
     */
    @Override
    public void onTaskDone(int taskId, String result) {
        // A null result leaves every spinner and selection as it was and shows no message.
        if (result == null)
            return;

        // 302: companies, 303: projects, 304: folders, 305: sub-folders
        switch (taskId) {
            case 302:
                if (result == null)
                    Toast.makeText(getActivity(), "No companies present",
                            Toast.LENGTH_SHORT).show();
                else {
                    cleanUpBeforeSetCompaniesInSpinner();
                    setCompaniesInSpinner(result);
                }
                break;

            case 303:
                if (result == null)
                    Toast.makeText(getActivity(), "No projects present",
                            Toast.LENGTH_SHORT).show();
                else {
                    cleanUpBeforeSetProjectsInSpinner();
                    setProjectsInSpinner(result);
                }
                break;

            case 304:
                if (result == null)
                    Toast.makeText(getActivity(), "No folders present",
                            Toast.LENGTH_SHORT).show();
                else {
                    cleanUpBeforeSetFoldersInSpinner();
                    setFoldersInSpinner(result);
                }
                break;

            case 305:
                if (result == null)
                    Toast.makeText(getActivity(), "No sub-folders present",
                            Toast.LENGTH_SHORT).show();
                else {
                    cleanUpBeforeSetSubFoldersInSpinner();
                    setSubFoldersInSpinner(result);
                }
                break;
        }
    }
}
