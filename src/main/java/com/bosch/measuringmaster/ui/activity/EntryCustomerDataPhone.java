/*
 * Shows a form for a project's name, customer address, contact data and feature checkboxes, either
 * to create a new project or, when the intent extra "Calling Activity" is 120, to edit the
 * currently selected project loaded through IProjectManager. onCreate wires every view and
 * listener. The save button reads the trimmed fields and checkboxes into a ProjectModel, saves it
 * and finishes with result 99 for a new project or 120 for an edit. A role spinner presets the
 * checkboxes through chooseUserRoles and setSelectedRoles; in edit mode,
 * disableUserSelectedFeatures then locks each feature that already has content in the project.
 * Contacts can be imported into a dialog once READ_CONTACTS is granted, which needs a runtime
 * check on API 23 and up. callingActivity, project, userRole and the checkbox references are
 * shared state that onCreate fills before any listener runs.
 */
package com.bosch.measuringmaster.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.fragment.ImportContactDialogFragment;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.KeyboardUtils;

import java.util.Date;

/**
 * Listens to its own role spinner both for selections and for touches, and uses the touch to tell
 * a user's choice apart from the selection made during setup.
 */
public class EntryCustomerDataPhone extends AbstractBaseActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    EditText textProjectName;
    EditText streetName;
    EditText zipCode;
    EditText emailAddress;
    EditText country;
    EditText city;
    EditText customerName;
    EditText phone;
    final Context context = this;
    private CheckBox checkboxDetailedPlan, checkboxAreaCalculator, checkboxQuickSketch, checkboxWall, checkboxPicture, checkboxThermoMeasuring, checkboxThermalImages;
    /**
     * Value of the "Calling Activity" intent extra, 0 when absent; 120 switches the screen to
     * editing the selected project, and any other value to creating one.
     */
    private int callingActivity;
    /**
     * Project found by the app's selected project id; only the edit-mode paths read and update it,
     * while creating builds a separate model.
     */
    private ProjectModel project;
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;

    // import contacts
    private Button importContact;
    /**
     * Contacts cursor from openContacts, held in a field so it outlives the query method.
     */
    Cursor phones;

    Typeface mFont_boschsans_regular;

    // User Roles
    private int userRole = 9; // Default it will be 9

    private LinearLayout llayoutThermoMeasuring, llayoutThermalImges;

    /**
     * Becomes true on the first touch of the role spinner and is never reset. In edit mode it
     * keeps the spinner's initial selection callback from overwriting the project's saved
     * checkboxes.
     */
    private boolean userSelect = false;

    KeyboardUtils.KeyboardVisibilityListener mKeyboardVisibilityListener;

    /**
     * Sets up the whole screen in one pass; every later callback relies on the view fields found
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasPermission = DeviceUtils.checkStoragePermission(this);
        // Without storage permission, restartActivity is called and the rest of setup is skipped,
        // so this instance gets no layout, view fields or listeners.
        if (!hasPermission) {
            restartActivity(this);
        }
        else {
            setContentView(R.layout.activity_entry_customer_data_phone);
            setCustomFont();
            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
            // get the data from previous intent
            callingActivity = getIntent().getIntExtra("Calling Activity", 0);

            // get the reference of current project
            IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(this);
            // This lookup runs in create mode too, but only edit-mode code uses its result.
            project = mProjectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());

            // Hides the save button, and in edit mode the delete button too, while the soft
            // keyboard is open, and shows them again when it closes.
            mKeyboardVisibilityListener = new KeyboardUtils.KeyboardVisibilityListener() {
                @Override
                public void onKeyboardVisibilityChanged(boolean visible) {
                    findViewById(R.id.btn_create_project).setVisibility(visible ? View.GONE : View.VISIBLE);

                    if (callingActivity == 120) {
                        findViewById(R.id.button_delete).setVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                }
            };

            KeyboardUtils.setKeyboardVisibilityListener(this, mKeyboardVisibilityListener);

            // Edit mode fills each field and checkbox from the stored project before the spinner
            // and the locks are applied, because disableUserSelectedFeatures works on these
            // checkbox references.
            if (callingActivity == 120) {
                setActionBarMode(10);
                textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
                // A blank stored name leaves the layout's own text in place; otherwise the cursor
                // is placed after the last character.
                if (project.getName().trim().length() > 0) {
                    textProjectName.setText(project.getName());
                    textProjectName.setSelection(project.getName().length());
                }
                streetName = (EditText) findViewById(R.id.editStreet);
                streetName.setText(project.getStreet());
                zipCode = (EditText) findViewById(R.id.editZip);
                zipCode.setText(project.getZipCode());
                city = (EditText) findViewById(R.id.editCity);
                city.setText(project.getCity());
                country = (EditText) findViewById(R.id.editCountry);
                country.setText(project.getCountry());
                phone = (EditText) findViewById(R.id.editPhone);
                phone.setText(project.getPhone());
                emailAddress = (EditText) findViewById(R.id.editEmail);
                emailAddress.setText(project.getEmail());
                customerName = (EditText) findViewById(R.id.editConatctPerson);
                customerName.setText(project.getCustomerName());
                checkboxDetailedPlan = (CheckBox) findViewById(R.id.checkboxDetailedPlan);
                checkboxDetailedPlan.setChecked(project.isCheckboxDetailedPlan());
                checkboxAreaCalculator = (CheckBox) findViewById(R.id.checkbox_area_calculator);
                checkboxAreaCalculator.setChecked(project.isCheckboxAreaCalulator());
                checkboxQuickSketch = (CheckBox) findViewById(R.id.checkboxQuickSketch);
                checkboxQuickSketch.setChecked(project.isCheckboxQuickSketch());
                checkboxWall = (CheckBox) findViewById(R.id.checkboxWall);
                checkboxWall.setChecked(project.isCheckboxWall());
                checkboxPicture = (CheckBox) findViewById(R.id.checkboxPicture);
                checkboxPicture.setChecked(project.isCheckboxPicture());

                // Runs after every checkbox is loaded, so the locks start from the saved values.
                disableUserSelectedFeatures();
            } else {
                setActionBarMode(6);
                textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
                streetName = (EditText) findViewById(R.id.editStreet);
                zipCode = (EditText) findViewById(R.id.editZip);
                city = (EditText) findViewById(R.id.editCity);
                country = (EditText) findViewById(R.id.editCountry);
                phone = (EditText) findViewById(R.id.editPhone);
                emailAddress = (EditText) findViewById(R.id.editEmail);
                customerName = (EditText) findViewById(R.id.editConatctPerson);
                checkboxDetailedPlan = (CheckBox) findViewById(R.id.checkboxDetailedPlan);
                checkboxAreaCalculator = (CheckBox) findViewById(R.id.checkbox_area_calculator);
                checkboxQuickSketch = (CheckBox) findViewById(R.id.checkboxQuickSketch);
                checkboxWall = (CheckBox) findViewById(R.id.checkboxWall);
                checkboxPicture = (CheckBox) findViewById(R.id.checkboxPicture);
                // New projects start with a default name from resources, with the cursor at its
                // end, so saving at once passes the non-empty name check.
                textProjectName.setText(R.string.new_project_name);
                textProjectName.setSelection(textProjectName.getText().length());
            }

            // The editor is created once and reused by the save button. The same preferences
            // object is read for role 9 in chooseUserRoles, which the spinner selection below calls.
            preferences = getSharedPreferences("MMPreferences", MODE_PRIVATE);
            preferencesEditor = preferences.edit();
         /*role spinner*/
            if (getBaseContext() != null) {
                Spinner rolespinner = (Spinner) findViewById(R.id.spinner_selectRole);
                ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(getBaseContext(),
                        R.array.role_selection, R.layout.simple_spinner_item_modified);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                rolespinner.setAdapter(spinnerArrayAdapter);
                rolespinner.setOnItemSelectedListener(this);
                rolespinner.setOnTouchListener(this);

                // Edit mode shows the project's stored role. Create mode shows the default 9,
                // which chooseUserRoles maps to the checkbox states saved in MMPreferences.
                if (callingActivity == 120) {
                    if (project != null) {
                        userRole = project.getUserRole();
                    }
                }

                // The selection leads to an onItemSelected call. In create mode that applies the
                // role preset to the checkboxes; in edit mode userSelect is still false, so the
                // loaded values stay.
                rolespinner.setSelection(userRole);
            }
            llayoutThermoMeasuring = (LinearLayout) findViewById(R.id.llayoutThermoMeasuring);
            llayoutThermalImges = (LinearLayout) findViewById(R.id.llayoutThermalImages);
            // Both thermal rows are hidden: the first keeps its space (INVISIBLE), the second
            // collapses (GONE).
            llayoutThermoMeasuring.setVisibility(View.INVISIBLE);
            llayoutThermalImges.setVisibility(View.GONE);

            //Listener to create new project
            findViewById(R.id.btn_create_project).setOnClickListener(new View.OnClickListener() {
                //the click listener for save button
                @Override
                public void onClick(View v) {
                    // Every input is read as a trimmed string, so leading and trailing spaces are
                    // never stored.
                    String projectName, custCity, custCountry,
                            custConName, projectDetails,
                            custStreet, custPhone, custZIP, custEmail;
                    projectName = textProjectName.getText().toString().trim();
                    custStreet = streetName.getText().toString().trim();
                    custZIP = zipCode.getText().toString().trim();
                    custCity = city.getText().toString().trim();
                    custPhone = phone.getText().toString().trim();
                    custEmail = emailAddress.getText().toString().trim();
                    custCountry = country.getText().toString().trim();
                    custConName = customerName.getText().toString().trim();

                    projectDetails = getprojectDetails();
                    //check the project detail empty
                    IProjectManager proj = MeasuringMasterApp.getProjectManager(EntryCustomerDataPhone.this);
                    // An empty trimmed name saves nothing and keeps the screen open with a
                    // required-field error; a name made only of spaces counts as empty.
                    if (!projectDetails.isEmpty()) {
                        if (callingActivity != 120) {
                            // create a new project
                            //Creating object for project modal class.
                            ProjectModel proj1 = proj.createProjectWithName(projectName);
                            proj1.setCreatedDate(new Date());
                            proj1.setName(projectName);
                            proj1.setStreet(custStreet);
                            proj1.setZipCode(custZIP);
                            proj1.setCity(custCity);
                            proj1.setCustomerName(custConName);
                            proj1.setCountry(custCountry);
                            proj1.setCreatedDate(new Date());
                            proj1.setPhone(custPhone);
                            proj1.setEmail(custEmail);
                            if (checkboxDetailedPlan.isChecked()) {
                                proj1.setCheckboxDetailedPlan(true);
                            }
                            if (checkboxAreaCalculator.isChecked()) {
                                proj1.setCheckboxAreaCalulator(true);
                            }
                            if (checkboxQuickSketch.isChecked()) {
                                proj1.setCheckboxQuickSketch(true);
                            }
                            if (checkboxWall.isChecked()) {
                                proj1.setCheckboxWall(true);
                            }
                            if (checkboxPicture.isChecked()) {
                                proj1.setCheckboxPicture(true);
                            }
                            if (checkboxThermoMeasuring != null) {
                                checkboxThermoMeasuring.isChecked();
                            }
                            if (checkboxThermalImages != null) {
                                checkboxThermalImages.isChecked();
                            }

                            // add user-role to project model
                            proj1.setUserRole(userRole);
                            // The model is flagged modified before saveProject writes it.
                            proj1.setModified(true);
                            proj.saveProject(proj1);

                            // Stores the new project's id as the app's selected project, so a
                            // later getSelectedprojID lookup finds it.
                            MeasuringMasterApp.saveSelectedProjID(proj1.getIdentifier());
                            setResult(99);
                            finish();
                        } else {
                            // update the existing project
                            project.setName(projectName);
                            project.setStreet(custStreet);
                            project.setZipCode(custZIP);
                            project.setCity(custCity);
                            project.setCustomerName(custConName);
                            project.setCountry(custCountry);
                            project.setPhone(custPhone);
                            project.setEmail(custEmail);
                            // Unlike the create branch, each checkbox state is written whether
                            // checked or not, so unchecking a box clears that flag on the project.
                            project.setCheckboxDetailedPlan(checkboxDetailedPlan.isChecked());
                            project.setCheckboxAreaCalulator(checkboxAreaCalculator.isChecked());
                            project.setCheckboxQuickSketch(checkboxQuickSketch.isChecked());
                            project.setCheckboxWall(checkboxWall.isChecked());
                            project.setCheckboxPicture(checkboxPicture.isChecked());

                            // update user role
                            project.setUserRole(userRole);
                            project.setModified(true);
                            proj.saveProject(project);

                            // Result 120 on edit, against 99 on create, tells the caller which
                            // branch ran.
                            setResult(120);
                            finish();
                        }
                    } else {
                        textProjectName.setError(getResources().getString(R.string.required));
                    }

                    // Runs after either branch and also when the name was empty, because finish()
                    // does not end this method. Only role 9 writes its checkbox states back, as
                    // the defaults that chooseUserRoles reads for role 9.
                    if (userRole == 9) {
                        preferencesEditor.putBoolean("prefDetailedPlan", checkboxDetailedPlan.isChecked());
                        preferencesEditor.putBoolean("prefAreaCalc", checkboxAreaCalculator.isChecked());
                        preferencesEditor.putBoolean("prefQuickSketch", checkboxQuickSketch.isChecked());
                        preferencesEditor.putBoolean("prefWall", checkboxWall.isChecked());
                        preferencesEditor.putBoolean("prefPictures", checkboxPicture.isChecked());
                        // apply() writes asynchronously. The two thermal keys read in
                        // chooseUserRoles are not written here, so they keep their default of
                        // true.
                        preferencesEditor.apply();
                    }
                }
            });

            //Text change listener
            textProjectName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // clear the mandatory field error of the project name
                    textProjectName.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // list all the contact list
            importContact = (Button) findViewById(R.id.btnImportContact);
            importContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On API 23 and up, the runtime READ_CONTACTS permission is checked first;
                    // below that the install-time grant applies and contacts open at once.
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Marshmallow+
                        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestContactsPermission();
                        }
                        else {
                            // open contacts
                            openContacts();
                        }
                    } else {
                        // Pre-Marshmallow
                        // open contacts
                        openContacts();
                    }
                }
            });
        }
    }

    /**
     * Queries all contacts, sorted by display name, into the field phones. A null cursor does
     * nothing, an empty one shows a toast, and otherwise the import dialog is shown with this
     * activity passed to newInstance.
     */
    private void openContacts() {
        phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
        if (phones != null) {

            if (phones.getCount() == 0) {
                Toast.makeText(EntryCustomerDataPhone.this, getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();
            } else {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ImportContactDialogFragment dialog = ImportContactDialogFragment.newInstance(this);
                dialog.show(ft, "dialog");
            }
        }
    }

    /**
     * When the system reports that no rationale is needed, an explanation dialog is shown and the
     * request is made only on OK; otherwise the request is made directly. Both use request code
     * 40, which onRequestPermissionsResult matches.
     */
    private void requestContactsPermission() {
        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
            //Show Information about why you need the permission
            showMessageOKCancel(getString(R.string.request_contacts_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                                    40);
                        }
                    });
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                    40);
        }
    }
    /**
     * Cancel has no listener, so it only closes the dialog and no permission request follows.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.app.AlertDialog.Builder(EntryCustomerDataPhone.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 40 is handled here, and any other code goes to the superclass. A grant
        // opens contacts at once; a denial or an empty result array shows a short toast.
        switch (requestCode) {
            case 40:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Good to go
                    openContacts();
                }
                else {
                    Toast.makeText(EntryCustomerDataPhone.this, getString(R.string.contacts_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Locks a feature checkbox (checked, dimmed to 0.4 alpha and disabled) when the project has
     * that feature flag set and already holds content for it, so a feature in use cannot be
     * switched off. It reads the project's saved flags, not the current checkbox states.
     */
    private void disableUserSelectedFeatures() {
        // disable and select calculator check-box
        if (project.isCheckboxAreaCalulator()) {
            if (project.hasCalculators()) {
                checkboxAreaCalculator.setChecked(true);
                checkboxAreaCalculator.setAlpha(0.4f);
                checkboxAreaCalculator.setEnabled(false);
            }
        }

        boolean quickSketch = false;
        boolean detailedPlan = true;

        // Plans are loaded from the database only when none are in memory, so the loop below sees
        // them.
        if (project != null) {
            // check plan, if detailed plan / quick sketch is already created, disable them
            if (!project.hasPlans()) {
                // reload the plans from db
                IProjectManager mProjectManager = MeasuringMasterApp.getProjectManager(this);
                mProjectManager.loadProjectPlans(project, 20f);
            }
            // now start iteration
            for (int i = 0; i < project.getPlans().size(); i++) {
                PlanModel planModel = project.getPlans().get(i);
                if (planModel.isQuickSketch()) {
                    quickSketch = true;
                }
                else {
                    detailedPlan = false;
                }
            }
        }

        // check main condition now after finding the stuff
        if (project.isCheckboxDetailedPlan()) {
            // Both conditions are needed: the project must have plans, and at least one of them
            // must be detailed. A project with only quick sketches leaves checkboxDetailedPlan editable.
            if (project.hasPlans() && !detailedPlan) {
                checkboxDetailedPlan.setChecked(true);
                checkboxDetailedPlan.setAlpha(0.4f);
                checkboxDetailedPlan.setEnabled(false);
            }
        }

        // check main condition now after finding the stuff
        if (project.isCheckboxQuickSketch()) {
            if (quickSketch) {
                checkboxQuickSketch.setChecked(true);
                checkboxQuickSketch.setAlpha(0.4f);
                checkboxQuickSketch.setEnabled(false);
            }
        }

        // check if wall is already created, disable
        if (project.isCheckboxWall()) {
            // The same lock rule applies to walls here and to pictures below: the saved flag must
            // be set and the content must exist.
            if (project.hasWalls()) {
                checkboxWall.setChecked(true);
                checkboxWall.setAlpha(0.4f);
                checkboxWall.setEnabled(false);
            }
        }

        // check if its already there, disable
        if (project.isCheckboxPicture()) {
            if (project.hasPictureList()) {
                checkboxPicture.setChecked(true);
                checkboxPicture.setAlpha(0.4f);
                checkboxPicture.setEnabled(false);
            }
        }

        if (project.isCheckboxThermoMeasuring()) {
            project.hasThermoMeasuring();
        }

        if (project.isCheckboxThermalImages()) {
            project.hasThermalList();
        }
    }

    /**
     * Implement here all the action bar items
     * press.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onActionBarItemClick(View view) {
        // do here fragment specific action bar item click listener
        int id = view.getId();

        // Closing from the action bar hides the keyboard and finishes without saving and without
        // setting a result.
        if (id == R.id.icon_nav_close) {
            closeSoftKeyboard();
            finish();
        }
    }

    /**
     * The save button checks this trimmed name for emptiness; it is the same value saved as
     * projectName.
     */
    private String getprojectDetails() {
        return textProjectName.getText().toString().trim();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no action; other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads the font from assets and applies it to each label; the project name label also gets a
     * red asterisk, added through HTML, to mark it as required.
     */
    private void setCustomFont() {
        mFont_boschsans_regular = Typeface.createFromAsset(getAssets(), "fonts/boschsans_regular.ttf");
        TextView projectName = (TextView) findViewById(R.id.textViewProjectName);

        // set project name with mandatory indication
        projectName.setTypeface(mFont_boschsans_regular);
        projectName.setText(Html.fromHtml((getResources().getString(R.string.project_name) + " <font color='#EE0000'>*</font>" )));

        ((TextView) findViewById(R.id.textStreet)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.zip)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textCountry)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textContactPerson)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.numberPhone)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textpredefined)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textDetailedPlan)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textQuickSketch)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textThermoMeasuring)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textThermalImages)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textareacalculator)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textWall)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.textPicture)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.email)).setTypeface(mFont_boschsans_regular);
        ((TextView) findViewById(R.id.display_info_personalsettings)).setTypeface(mFont_boschsans_regular);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
        if (userSelect && callingActivity == 120) {
            userRole = i;
            chooseUserRoles(i);
        }
        else if (callingActivity != 120) {
            userRole = i;
            chooseUserRoles(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Maps a role to a checkbox preset, with arguments in setSelectedRoles' order: detailed plan,
     * quick sketch, wall, area calc, thermo measuring, thermal images, pictures. Roles 2, 3 and 5
     * share one preset, as do 1 and 7, and a role outside 0 to 9 changes nothing. Example: role 8
     * passes (false, false, false, true, false, false, true), which checks only area calc and
     * pictures.
     */
    private void chooseUserRoles(int userRole) {
        switch (userRole) {
            case 0:
                // calling individual method to set selection of particular roles
                setSelectedRoles(true, false, true, true, true, true, true);
                break;
            case 1:
                setSelectedRoles(true, true, true, true, false, false, true);
                break;
            case 2:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 3:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 4:
                setSelectedRoles(false, true, false, false, true, true, true);
                break;
            case 5:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 6:
                setSelectedRoles(true, true, false, true, true, true, true);
                break;
            case 7:
                setSelectedRoles(true, true, true, true, false, false, true);
                break;
            case 8:
                setSelectedRoles(false, false, false, true, false, false, true);
                break;
            // Role 9 reads the presets saved by the save button, each defaulting to true when
            // never stored, so on a first run every box is checked.
            case 9:
                setSelectedRoles(preferences.getBoolean("prefDetailedPlan", true),
                        preferences.getBoolean("prefQuickSketch", true),
                        preferences.getBoolean("prefWall", true),
                        preferences.getBoolean("prefAreaCalc", true),
                        preferences.getBoolean("prefThermoMeasuring", true),
                        preferences.getBoolean("prefThermalImages", true),
                        preferences.getBoolean("prefPictures", true));
                break;
        }

    }

    /**
     * The parameter order is not the checkbox order. checkboxAreaCalculator takes areaCalc (4th) and
     * checkboxQuickSketch takes quickSketch (2nd). For example, role 4 passes (false, true, false, false,
     * ...), which checks quick sketch (checkboxQuickSketch) and leaves area calc (checkboxAreaCalculator) unchecked.
     * thermoMeasuring and thermalImages are accepted but set no checkbox here.
     */
    public void setSelectedRoles(boolean detailedPlan, boolean quickSketch, boolean wall, boolean areaCalc,
                                  boolean thermoMeasuring, boolean thermalImages, boolean pictures) {
        checkboxDetailedPlan.setChecked(detailedPlan);
        checkboxAreaCalculator.setChecked(areaCalc);
        checkboxQuickSketch.setChecked(quickSketch);
        checkboxWall.setChecked(wall);
        checkboxPicture.setChecked(pictures);

        // In edit mode the locks are applied again after the preset, so a feature that already has
        // content is checked again. Example: for a project with walls and its wall flag set,
        // switching to role 4 unchecks the wall box, and disableUserSelectedFeatures then rechecks
        // and disables it.
        if (callingActivity == 120) {
            disableUserSelectedFeatures();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Marks that the user touched the spinner; returning false lets the spinner still handle
        // the touch and open its list.
        userSelect = true;
        return false;
    }



}
