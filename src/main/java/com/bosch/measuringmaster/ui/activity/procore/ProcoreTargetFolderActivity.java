/*
 * Lets the user pick a target location through four chained spinners (company, project, folder and
 * an optional sub-folder), each filled from a JSON reply from the API whose base URL comes from
 * ProcoreOAuthUtil. Each request runs on an HttpRequestAsyncTask tagged with a code from 302 to
 * 305. onTaskDone dispatches on that code: it first clears the lower levels, then fills the
 * matching spinner. Choosing an item in one spinner resets the selected entities below it and
 * requests the next level, so the levels load from the top down. The Done button returns the
 * chosen ids and names in a result Intent, and the Cancel button closes the screen without one.
 */
package com.bosch.measuringmaster.ui.activity.procore;

import android.app.Activity;
import android.content.Intent;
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
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcoreTargetFolderActivity extends AbstractBaseActivity implements
        AdapterView.OnItemSelectedListener, HttpRequestAsyncTaskInformer {

    /**
     * Each spinner and button is looked up again with findViewById before use, so these fields are
     * reassigned in several methods rather than set once.
     */
    private Spinner  companySpinner, projectSpinner, levelOneFolderSpinner, levelTwoFolderSpinner;
    private Button   btnDone, btnCancel;
    /**
     * Current choice per level; null means not chosen yet, or reset by a change at a higher level
     * or by a cleanup. selectedCompany starts as an empty entity, so getFolders and getSubFolders
     * can read its key before any company is chosen.
     */
    private KeyValueEntity   selectedCompany, selectedProject, selectedlevelOneFolder, selectedlevelTwoFolder;
    private static final String TAG = "ProcoreTargetFolderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_procore_target_folder);

        selectedCompany = new KeyValueEntity();
        selectedProject = new KeyValueEntity();
        selectedlevelOneFolder = new KeyValueEntity();
        selectedlevelTwoFolder = new KeyValueEntity();

        // The request is asynchronous, so the listeners below are attached before any company list
        // arrives and fills the spinner.
        getCompanies();
        addListenerOnButton();
        addListenerOnSpinnerItemSelection();
    }

    public void getCompanies() {
        // Code 302 routes the reply to the company cleanup and parser in onTaskDone.
        new HttpRequestAsyncTask(this, 302).execute(ProcoreOAuthUtil.getApiUrl() + "/vapid/companies");
    }

    /**
     * Runs before a new company list is shown: it disables Done and empties the project and folder
     * spinners, so no lower level from an earlier list stays visible.
     */
    public void cleanUpBeforeSetCompaniesInSpinner() {
        btnDone = findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);
        selectedProject = null;
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        projectSpinner = findViewById(R.id.spinner_procore_project);
        projectSpinner.setAdapter(null);

        levelOneFolderSpinner = findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Builds one KeyValueEntity per array element from its "id" and "name" fields; a missing field
     * gives null. org.json's getString turns a numeric id into text, so {"id":7,"name":"A"}
     * becomes key "7" and value "A". A malformed reply only prints the stack trace and leaves this
     * spinner unchanged.
     */
    public void setCompaniesInSpinner(String result) {
        ArrayList<KeyValueEntity> mySpinnerDataList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String companyId = null, companyName = null;
                if(jsonObject.has("id")) {
                    companyId = jsonObject.getString("id");
                }
                if(jsonObject.has("name")) {
                    companyName = jsonObject.getString("name");
                }
                KeyValueEntity spinnerData = new KeyValueEntity(companyId, companyName);
                mySpinnerDataList.add(spinnerData);
            }
            companySpinner = findViewById(R.id.spinner_procore_company);
            ArrayAdapter<KeyValueEntity> companySpinnerAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    mySpinnerDataList
            );
            companySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting a non-empty adapter makes the spinner report its first item through
            // onItemSelected, which requests that company's projects and so starts the cascade
            // down the levels.
            companySpinner.setAdapter(companySpinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getProjects(String companyId) {
        final String URLString = ProcoreOAuthUtil.getApiUrl() + "/vapid/projects?company_id=" + companyId;

        // A null or empty key stops the chain here: no request is sent, and the lower spinners
        // keep whatever they last showed.
        if(companyId == null || companyId.isEmpty()) {
            Log.d(TAG, "CompanyId is null or empty");
            return;
        }
        // The company id is handed to the task along with the URL; code 303 routes the reply to
        // the project spinner.
        new HttpRequestAsyncTask(this, 303, companyId).execute(URLString);
    }

    /**
     * Keeps the company and project choice but drops both folder levels, and disables Done until a
     * folder list arrives.
     */
    public void cleanUpBeforeSetProjectsInSpinner() {
        btnDone = findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        levelOneFolderSpinner = findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Parses like setCompaniesInSpinner but fills the project spinner; its first item is then
     * reported as selected, which requests that project's folders.
     */
    public void setProjectsInSpinner(String result) {
        ArrayList<KeyValueEntity> mySpinnerDataList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String projectId = null, projectName = null;
                if(jsonObject.has("id")) {
                    projectId = jsonObject.getString("id");
                }
                if(jsonObject.has("name")) {
                    projectName = jsonObject.getString("name");
                }
                KeyValueEntity spinnerData = new KeyValueEntity(projectId, projectName);
                mySpinnerDataList.add(spinnerData);
            }
            projectSpinner = findViewById(R.id.spinner_procore_project);
            ArrayAdapter<KeyValueEntity> projectSpinnerAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    mySpinnerDataList
            );
            projectSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            projectSpinner.setAdapter(projectSpinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the company key is validated here; the project id goes into the URL as given.
     */
    public void getFolders(String projectId) {
        String companyId = selectedCompany.getKey();
        final String URLString = ProcoreOAuthUtil.getApiUrl() + "/vapid/folders?project_id=" + projectId;

        if(companyId == null || companyId.isEmpty()) {
            Log.d(TAG, "CompanyId is null or empty");
            return;
        }
        new HttpRequestAsyncTask(this, 304, companyId).execute(URLString);
    }

    /**
     * Done is enabled as soon as a folder list arrives, because a folder is the lowest required
     * level; onDoneButtonClicked still rejects a null folder.
     */
    public void cleanUpBeforeSetFoldersInSpinner() {
        btnDone = findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);
        selectedlevelTwoFolder = null;
        levelTwoFolderSpinner = findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Expects an object whose "folders" member holds the array; that member is turned into text
     * and parsed again as a JSONArray. A missing "folders" key throws JSONException, which is
     * caught below, so the folder spinner keeps its previous adapter.
     */
    public void setFoldersInSpinner(String result) {
        try {
            ArrayList<KeyValueEntity> mySpinnerDataList = new ArrayList<>();

            JSONObject object = new JSONObject(result);
            Object folders = object.get("folders").toString();
            JSONArray jsonArray = new JSONArray(String.valueOf(folders));

            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String folderId = null, folderName = null;
                if(jsonObject.has("id")) {
                    folderId = jsonObject.getString("id");
                }
                if(jsonObject.has("name")) {
                    folderName = jsonObject.getString("name");
                }
                KeyValueEntity spinnerData = new KeyValueEntity(folderId, folderName);
                mySpinnerDataList.add(spinnerData);
            }
            levelOneFolderSpinner = findViewById(R.id.spinner_procore_levelOneFolder);
            ArrayAdapter<KeyValueEntity> companySpinnerAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    mySpinnerDataList
            );
            companySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // As with companies, the first folder is reported as selected, which requests its
            // sub-folders.
            levelOneFolderSpinner.setAdapter(companySpinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same company-key check as getFolders, with the folder id as a path segment: for
     * example, folder 12 in project 5 gives .../vapid/folders/12?project_id=5.
     */
    public void getSubFolders(String projectId, String folderId) {
        String companyId = selectedCompany.getKey();
        final String URLString = ProcoreOAuthUtil.getApiUrl() + "/vapid/folders/" + folderId + "?project_id=" + projectId;

        if(companyId == null || companyId.isEmpty()) {
            Log.d(TAG, "CompanyId is null or empty");
            return;
        }
        new HttpRequestAsyncTask(this, 305, companyId).execute(URLString);
    }

    /**
     * Only re-enables Done; the current sub-folder choice stays set until setSubFoldersInSpinner
     * installs a new adapter.
     */
    public void cleanUpBeforeSetSubFoldersInSpinner() {
        btnDone = findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);

    }

    public void setSubFoldersInSpinner(String result) {
        try {
            ArrayList<KeyValueEntity> mySpinnerDataList = new ArrayList<>();

            // This parses the same "folders" object shape as setFoldersInSpinner. The list starts
            // with a blank entry without an id, which the spinner selects first, so the parent
            // folder is returned unless the user picks a sub-folder.
            mySpinnerDataList.add(new KeyValueEntity());
            JSONObject object = new JSONObject(result);
            Object folders = object.get("folders").toString();
            JSONArray jsonArray = new JSONArray(String.valueOf(folders));

            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String folderId = null, folderName = null;
                if(jsonObject.has("id")) {
                    folderId = jsonObject.getString("id");
                }
                if(jsonObject.has("name")) {
                    folderName = jsonObject.getString("name");
                }
                KeyValueEntity spinnerData = new KeyValueEntity(folderId, folderName);
                mySpinnerDataList.add(spinnerData);
            }
            levelTwoFolderSpinner = findViewById(R.id.spinner_procore_levelTwoFolder);
            ArrayAdapter<KeyValueEntity> companySpinnerAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    mySpinnerDataList
            );
            companySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The blank first entry becomes the reported selection, so selectedlevelTwoFolder is
            // set to that entry rather than staying null.
            levelTwoFolderSpinner.setAdapter(companySpinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * This activity is the single listener for all four spinners; onItemSelected tells them apart
     * by view id.
     */
    public void addListenerOnSpinnerItemSelection() {
        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);

        companySpinner.setOnItemSelectedListener(this);
        projectSpinner.setOnItemSelectedListener(this);
        levelOneFolderSpinner.setOnItemSelectedListener(this);
        levelTwoFolderSpinner.setOnItemSelectedListener(this);
    }

    public void addListenerOnButton() {
        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);

        btnCancel = findViewById(R.id.procore_button_cancel);
        btnDone = findViewById(R.id.procore_button_done);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneButtonClicked();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller receives the default canceled
                // result and no extras.
                ProcoreTargetFolderActivity.this.finish();
            }
        });
    }

    /**
     * Debug logging only. Callers must make sure selectedCompany and selectedProject are non-null,
     * as onDoneButtonClicked does before calling it.
     */
    public void printAllSelection() {
        final boolean isSelectedFolder = selectedlevelOneFolder != null;
        final boolean isSelectedSubFolder = selectedlevelTwoFolder != null;
        String selectedFolder = isSelectedFolder ? String.valueOf(selectedlevelOneFolder.getValue()) : "Folder empty";
        String selectedSubFolder = isSelectedSubFolder ? String.valueOf(selectedlevelTwoFolder.getValue()): "Sub-Folder empty";

        Log.d(TAG,
                "\nSelected Company : " + selectedCompany.getValue() +
                        "\nSelected Project : " + selectedProject.getValue() +
                        "\nSelected Folder: " + selectedFolder +
                        "\nSelected Sub-Folder: " + selectedSubFolder
        );
    }

    public void onDoneButtonClicked() {
        // The sub-folder is optional, so only the three upper levels are required.
        if(selectedCompany != null && selectedProject != null && selectedlevelOneFolder != null) {
            printAllSelection();

            String companyId = selectedCompany.getKey();
            String companyName = selectedCompany.getValue();
            String projectId = selectedProject.getKey();
            String projectName = selectedProject.getValue();
            String folderId = selectedlevelOneFolder.getKey();
            String folderName = selectedlevelOneFolder.getValue();
            String subFolderId = null;
            String subFolderName = null;
            // subFolderId also stays null when the selected entry's getKey returns null; that is
            // how the blank first entry falls back to the folder.
            if(selectedlevelTwoFolder != null) {
                subFolderId = selectedlevelTwoFolder.getKey();
                subFolderName = selectedlevelTwoFolder.getValue();
            }

            Intent returnIntent = new Intent();
            // The action string and the extra keys form the result the caller reads, so renaming
            // any of them changes what the caller receives.
            returnIntent.setAction("PROJECT_FOLDER_SELECTED");
            returnIntent.putExtra("companyId", companyId);
            returnIntent.putExtra("companyName", companyName);
            returnIntent.putExtra("projectId", projectId);
            returnIntent.putExtra("projectName", projectName);
            // Send the sub-folder if one is selected, else send the folder.
            if(subFolderId != null) {
                returnIntent.putExtra("folderId", subFolderId);
                returnIntent.putExtra("folderName", subFolderName);
            } else {
                returnIntent.putExtra("folderId", folderId);
                returnIntent.putExtra("folderName", folderName);
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            Toast.makeText(this, "Company, Project and Folder are required", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each case clears the levels below it before requesting the next one, so pressing Done
        // early cannot pair a new project with a folder from the old one.
        switch (parent.getId()) {
            case R.id.spinner_procore_company:
                // getSelectedItem returns the entity from the adapter's list, so its key is the id
                // parsed from the reply.
                selectedCompany = (KeyValueEntity) parent.getSelectedItem();
                selectedProject = null;
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                getProjects(selectedCompany.getKey());
                break;
            case R.id.spinner_procore_project:
                selectedProject = (KeyValueEntity) parent.getSelectedItem();
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                getFolders(selectedProject.getKey());
                break;
            case R.id.spinner_procore_levelOneFolder:
                selectedlevelOneFolder = (KeyValueEntity) parent.getSelectedItem();
                selectedlevelTwoFolder = null;
                // selectedProject is already set by the project spinner's own selection, which
                // happens before any folder list exists.
                getSubFolders(selectedProject.getKey(), selectedlevelOneFolder.getKey());
                break;
            case R.id.spinner_procore_levelTwoFolder: // Handle sub-folder
                // No request follows, because this is the deepest level.
                selectedlevelTwoFolder = (KeyValueEntity) parent.getSelectedItem();
                break;
        }
    }

    /**
     * Nothing to reset here: selections are cleared only by changes at higher levels and by the
     * cleanup methods.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onTaskDone(int resultCode, String result) {
        // A null result leaves every spinner, every selection and the Done button as they are.
        if (result == null) {
            return;
        }
        // The code is the one each get method gave its HttpRequestAsyncTask. Cleanup always runs
        // before parsing, so a malformed reply still clears the lower levels.
        switch (resultCode) {
            case 302:
                if(result == null) {
                    Toast.makeText(this, "No companies present", Toast.LENGTH_SHORT).show();
                    return;
                }
                cleanUpBeforeSetCompaniesInSpinner();
                setCompaniesInSpinner(result);
                break;

            case 303:
                if(result == null) {
                    Toast.makeText(this, "No projects present", Toast.LENGTH_SHORT).show();
                    return;
                }
                cleanUpBeforeSetProjectsInSpinner();
                setProjectsInSpinner(result);
                break;
            case 304:
                if(result == null) {
                    Toast.makeText(this, "No folders present", Toast.LENGTH_SHORT).show();
                    return;
                }
                cleanUpBeforeSetFoldersInSpinner();
                setFoldersInSpinner(result);
                break;
            case 305:
                if(result == null) {
                    Toast.makeText(this, "No sub-folders present", Toast.LENGTH_SHORT).show();
                    return;
                }
                cleanUpBeforeSetSubFoldersInSpinner();
                setSubFoldersInSpinner(result);
                break;
            // An unknown code is only logged, and the screen is left unchanged.
            default:
                Log.d(TAG, "Unknown result code onTaskDone");
                break;
        }
    }

}
