/*
 * Edits the currently selected project's name, customer contact data, user role and feature
 * checkboxes in a dialog, then writes the changes back through the project manager. onCreate loads
 * the project and restores the contact-popup state; onCreated fills the form from the project and
 * wires the role spinner, the buttons and a text watcher. Import Contact asks for READ_CONTACTS
 * when needed, then openContactList queries the contacts provider and starts LoadContact.
 * LoadContact collects phones, emails and postal addresses for each contact in the background and
 * fills the list. Choosing a contact shows openContactDetail, whose OK button copies the chosen
 * values into the form fields. The fields position, isPopUpOpen, isDetailPopUpOpen and
 * search_string link these steps and are saved across recreation.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ContactPersonAddress;
import com.bosch.measuringmaster.model.Contacts;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.adapter.ContactListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemSelectedListener for the role spinner and OnTouchListener so that only
 * selections made by a touch change the feature checkboxes.
 */
public class EditCustomerDataTablet extends AbstractDialogFragment implements
        AdapterView.OnItemSelectedListener, View.OnTouchListener {
    private static final String KEY_TITLE = "title";
    private static final int DATEPICKER_FRAGMENT = 1;
    /**
     * Static, so it holds the project-name field of the most recently built dialog view, shared by
     * all instances.
     */
    static EditText textProjectName;
    private Button cancelButton;
    EditText streetName;
    EditText city;
    EditText country;
    EditText emailAddress;
    /**
     * Writes the feature choices for role 9 into "MMPreferences"; onItemSelected reads them back
     * through preferences when role 9 is picked.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    private LinearLayout llayoutThermoMeasuring;
    private LinearLayout llayoutThermalImages;
    /**
     * Contact chooser popup; onSaveInstanceState checks that it exists and is showing before
     * saving the popup state.
     */
    private PopupWindow popupWindowContacts;
    /**
     * Contact last tapped in the contact list.
     */
    Contacts contactData = new Contacts();
    /**
     * Spinner position of the chosen role; seeded from the project and written back to it on save.
     */
    private int userRole;
    RelativeLayout rlProgressBar;
    /**
     * True while the detail view of one contact is shown inside the popup; after recreation
     * LoadContact uses it to reopen that detail.
     */
    boolean isDetailPopUpOpen = false;
    /**
     * Set by onTouch and cleared after one handled selection, so programmatic spinner changes
     * leave the checkboxes alone.
     */
    private boolean userSelect = false;

    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";
    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";
    private static final String STATE_POSITION = "POSITION";
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private static final String SEARCH_STRING = "SEARCH_STRING";
    private CheckBox checkboxDetailedPlan;
    private CheckBox checkboxAreaCalculator;
    private CheckBox checkboxQuickSketch;
    private CheckBox checkboxWall;
    private CheckBox checkboxPicture;
    private CheckBox checkboxThermoMeasuring;
    private CheckBox checkboxThermalImages;
    private ProjectModel project;
    EditText zipCode;
    EditText phone;
    EditText customerName;
    Typeface mFont_boschsans_regular;
    private Button importContact;
    /**
     * Cursor over all contacts sorted by display name; openContactList opens it and LoadContact
     * walks it.
     */
    Cursor phones;
    ContentResolver resolver;
    ListView listView;
    ContactListAdapter adapter;
    /**
     * Contacts gathered by LoadContact; indices into this list are what position refers to.
     */
    ArrayList<Contacts> contactInfos = null;
    /**
     * Background loader for the popup list; cancelled on dismiss and when a new fragment is
     * created.
     */
    LoadContact loadContact;
    /**
     * Root view of the contact popup; list, search, detail and buttons are all looked up inside
     * it.
     */
    View contactsView;
    View contactsViewTwo;
    private Button okBtn;
    EditText streetNo;
    SearchView search;
    /**
     * Index of the last opened contact in contactInfos; static and also saved in the state bundle,
     * so a recreated dialog can reopen the same detail.
     */
    static int position;
    private boolean isPopUpOpen = false;
    private boolean isDeleteDialogOpen = false;
    /**
     * Current contact search text; restored after recreation and reset to "" whenever the popup
     * closes or returns to the list.
     */
    String search_string = "";
    ScrollView scrollView;

    /**
     * Packs the title and the content layout id into the arguments under KEY_TITLE and "content".
     */
    public static EditCustomerDataTablet newInstance(Context context, String title) {
        EditCustomerDataTablet baseActivityFragment = new EditCustomerDataTablet();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putInt("content", R.layout.fragment_create_customer_data);
        baseActivityFragment.setArguments(bundle);
        return baseActivityFragment;
    }

    /**
     * All setup runs only when DeviceUtils.checkStoragePermission passes; otherwise project stays
     * null and onCreated, which makes the same check, does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            importContact = (Button) findViewById(R.id.btnImportContact);
            if (contactInfos == null) contactInfos = new ArrayList<>();
            // These keys are written only when the popup was showing; if they are absent, the
            // flags default to false, position to 0 and search_string to null, which is why
            // onPostExecute checks it for null.
            if (savedInstanceState != null) {
                isPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN);
                isDetailPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN_DETAIL);
                position = savedInstanceState.getInt(STATE_POSITION, 0);
                isDeleteDialogOpen = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
                search_string = savedInstanceState.getString(SEARCH_STRING);
            }
            // Cancels a loader left over in this instance before any new popup starts another.
            if (loadContact != null)
                loadContact.cancel(true);
            // Looks up the edited project by the app-wide selected project id; if there is no
            // project manager, project stays null.
            com.bosch.measuringmaster.project.IProjectManager projectManager = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity());
            if (projectManager != null)
                project = projectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());
            preferences = getActivity().getSharedPreferences("MMPreferences", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
        }
    }

    /**
     * The flags must be written before dismiss, because the popup's OnDismissListener resets
     * isPopUpOpen, isDetailPopUpOpen and search_string. Dismissing here also keeps the popup from
     * outliving the old view.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (popupWindowContacts != null && popupWindowContacts.isShowing()) {
            savedInstanceState.putBoolean(STATE_POPUP_OPEN, isPopUpOpen);
            savedInstanceState.putBoolean(STATE_POPUP_OPEN_DETAIL, isDetailPopUpOpen);
            savedInstanceState.putInt(STATE_POSITION, position);
            savedInstanceState.putString(SEARCH_STRING, search_string);
            this.popupWindowContacts.dismiss();
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Requires project to be set by onCreate; every field is filled from the project before the
     * listeners are attached.
     */
    @Override
    void onCreated() {
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
            textProjectName.setText(project.getName());
            // Puts the cursor at the end of the existing name.
            textProjectName.setSelection(project.getName().length());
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
            checkboxAreaCalculator = (CheckBox) findViewById(R.id.checkboxAreaCalcualtor);
            checkboxAreaCalculator.setChecked(project.isCheckboxAreaCalulator());
            checkboxQuickSketch = (CheckBox) findViewById(R.id.checkboxQuickSketch);
            checkboxQuickSketch.setChecked(project.isCheckboxQuickSketch());
            checkboxWall = (CheckBox) findViewById(R.id.checkboxWall);
            checkboxWall.setChecked(project.isCheckboxWall());
            checkboxPicture = (CheckBox) findViewById(R.id.checkboxPicture);
            checkboxPicture.setChecked(project.isCheckboxPicture());
            checkboxThermoMeasuring = (CheckBox) findViewById(R.id.checkboxThermoMeasuring);
            checkboxThermoMeasuring.setChecked(project.isCheckboxThermoMeasuring());
            checkboxThermalImages = (CheckBox) findViewById(R.id.checkboxThermalImages);
            checkboxThermalImages.setChecked(project.isCheckboxThermalImages());
            llayoutThermoMeasuring = (LinearLayout) findViewById(R.id.llayoutThermoMeasuring);
            llayoutThermalImages = (LinearLayout) findViewById(R.id.llayoutThermalImages);
            // The thermo rows are hidden, so only the five other feature checkboxes can be seen
            // and changed by the user.
            llayoutThermoMeasuring.setVisibility(View.INVISIBLE);
            llayoutThermalImages.setVisibility(View.GONE);
            // Locks checkboxes for features that already hold content, before the user can change
            // anything.
            disableUserSelectedFeatures();
            // Must run before any contact detail opens, since openContactDetail applies
            // mFont_boschsans_regular.
            setCustomFont();
            // Spinner
            Spinner spinner = (Spinner) findViewById(R.id.spinner_selectRole);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.role_selection, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // The touch listener sets userSelect, which marks the next selection as made by the
            // user.
            spinner.setOnTouchListener(this);
            // setSelection may call onItemSelected, but userSelect is still false, so the saved
            // checkbox states are not overwritten by a role preset.
            userRole = project.getUserRole();
            spinner.setSelection(project.getUserRole());
            cancelButton = (Button) findViewById(R.id.button_cancel);
            // Places Cancel to the left of the save button, which this dialog relabels as Save
            // Changes.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.btn_create_project);
            cancelButton.setLayoutParams(params);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            importContact = (Button) findViewById(R.id.btnImportContact);
            importContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Hides the keyboard so it does not cover the contact popup.
                    InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Runtime permission checks apply only from API 23; older versions grant
                    // READ_CONTACTS at install, so the list opens directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // Android M Permission check
                            requestContactsPermission();
                        } else {
                            openContactList();
                        }
                    } else {
                        openContactList();
                    }
                }
            });
            Button btnCreate = (Button) findViewById(R.id.btn_create_project);
            btnCreate.setText(getResources().getString(R.string.save_changes));
            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are trimmed, so a name made only of spaces counts as empty and
                    // blocks saving.
                    IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
                    String projectName = textProjectName.getText().toString().trim();
                    String street = streetName.getText().toString().trim();
                    String zip = zipCode.getText().toString().trim();
                    String cityText = city.getText().toString().trim();
                    String phoneText = phone.getText().toString().trim();
                    String emailText = emailAddress.getText().toString().trim();
                    String countryText = country.getText().toString().trim();
                    String customerNameText = customerName.getText().toString().trim();
                    // The project is changed, saved and the dialog closed only when the name is
                    // non-empty; otherwise the name field shows the "required" error and nothing
                    // is saved.
                    if (!projectName.isEmpty()) {
                        project.setName(projectName);
                        project.setStreet(street);
                        project.setZipCode(zip);
                        project.setCity(cityText);
                        project.setCustomerName(customerNameText);
                        project.setCountry(countryText);
                        project.setPhone(phoneText);
                        project.setEmail(emailText);
                        project.setCheckboxDetailedPlan(checkboxDetailedPlan.isChecked());
                        project.setCheckboxAreaCalulator(checkboxAreaCalculator.isChecked());
                        project.setCheckboxQuickSketch(checkboxQuickSketch.isChecked());
                        project.setCheckboxWall(checkboxWall.isChecked());
                        project.setCheckboxPicture(checkboxPicture.isChecked());
                        project.setUserRole(userRole);
                        project.setModified(true);
                        projectManager.saveProject(project);
                        // Reports result code 120 to the target fragment through sendResult.
                        sendResult(120);
                        dismiss();
                    } else {
                        textProjectName.setError(getResources().getString(R.string.required));
                    }
                    // For role 9 the five checkbox states are stored as that role's defaults,
                    // whether or not the save above went through; commit writes them
                    // synchronously.
                    if (userRole == 9) {
                        preferencesEditor.putBoolean("prefDetailedPlan", checkboxDetailedPlan.isChecked());
                        preferencesEditor.putBoolean("prefAreaCalc", checkboxAreaCalculator.isChecked());
                        preferencesEditor.putBoolean("prefQuickSketch", checkboxQuickSketch.isChecked());
                        preferencesEditor.putBoolean("prefWall", checkboxWall.isChecked());
                        preferencesEditor.putBoolean("prefPictures", checkboxPicture.isChecked());
                        preferencesEditor.commit();

                    }
                }
            });
            // Clears the "required" error as soon as the user edits the name.
            textProjectName.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    textProjectName.setError(null);
                }
            });
            // Reopens the contact popup after recreation when it was open before, with the
            // keyboard kept hidden.
            if (isPopUpOpen) {
                getDialog().getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                openContactList();
            }

            if (isDeleteDialogOpen) {
                getDialog().getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * Uses request code 40, which onRequestPermissionsResult matches. When
     * shouldShowRequestPermissionRationale is false, an OK/Cancel explanation comes first and only
     * OK sends the request; otherwise the request is sent at once.
     */
    private void requestContactsPermission() {
        // Should we show an explanation?
        if (!this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            // Explain to the user why we need to read the contacts
            showMessageOKCancel(getString(R.string.request_contacts_permission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Prompt the user once explanation has been shown
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 40);
                }
            });
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 40);
        }
    }

    /**
     * The Cancel button has no listener, so it only closes the dialog and no permission request is
     * sent.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A granted first result opens the contact list. A denial, or an empty result array
            // from a cancelled request, shows a short toast.
            case 40: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Contacts Permission granted
                    openContactList();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.contacts_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Any feature that the project has enabled and that already holds content is forced on, faded
     * to 0.4 alpha and disabled, so the user cannot switch off a feature that has data.
     * setSelectedRoles calls it again after a preset, so those locks always win over a role
     * preset.
     */
    private void disableUserSelectedFeatures() {

        if ((project.isCheckboxAreaCalulator()) && (project.hasCalculators())) {
            checkboxAreaCalculator.setChecked(true);
            checkboxAreaCalculator.setAlpha(0.4f);
            checkboxAreaCalculator.setEnabled(false);
        }

        // quickSketchAvailable becomes true if any plan is a quick sketch.
        // alreadydetailedPlanAvailable stays true only when every plan is a quick sketch or there
        // are no plans. For example, plans [quick sketch, detailed] give true and false, so both
        // plan checkboxes are locked.
        boolean quickSketchAvailable = false;
        boolean alreadydetailedPlanAvailable = true;

        if (project != null) {
            // Loads the plans first when none are held yet, so the loop below sees them.
            if (!project.hasPlans()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPlans(project, 20f);
            }

            for (int i = 0; i < project.getPlans().size(); i++) {
                PlanModel plan = project.getPlans().get(i);
                if (plan.isQuickSketch()) quickSketchAvailable = true;
                else alreadydetailedPlanAvailable = false;

            }
        }


        // Locks the detailed-plan box only when at least one plan is not a quick sketch.
        if ((project.isCheckboxDetailedPlan()) && (project.hasPlans()) && !alreadydetailedPlanAvailable) {
            checkboxDetailedPlan.setChecked(true);
            checkboxDetailedPlan.setAlpha(0.4f);
            checkboxDetailedPlan.setEnabled(false);
        }

        if ((project.isCheckboxQuickSketch()) && (quickSketchAvailable)) {
            checkboxQuickSketch.setChecked(true);
            checkboxQuickSketch.setAlpha(0.4f);
            checkboxQuickSketch.setEnabled(false);
        }

        if ((project.isCheckboxWall()) && (project.hasWalls())) {
            checkboxWall.setChecked(true);
            checkboxWall.setAlpha(0.4f);
            checkboxWall.setEnabled(false);
        }

        if ((project.isCheckboxPicture()) && (project.hasPictureList())) {
            checkboxPicture.setChecked(true);
            checkboxPicture.setAlpha(0.4f);
            checkboxPicture.setEnabled(false);
        }

        if ((project.isCheckboxThermoMeasuring()) && (project.hasThermoMeasuring())) {
        }

        if ((project.isCheckboxThermalImages()) && (project.hasThermalList())) {
        }

    }

    /**
     * Only a DATEPICKER_FRAGMENT result with RESULT_OK is passed on; its int extra "delete"
     * becomes the result code sent to the target fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case DATEPICKER_FRAGMENT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    sendResult(extras.getInt("delete"));
                }
                break;
            default:
        }

    }

    /**
     * Calls the target fragment's onActivityResult directly with the stored target request code
     * and an empty Intent; this needs a target fragment to have been set.
     */
    private void sendResult(int options) {
        Intent i = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), options, i);
    }

    /**
     * Open Contact List Dialog.
     */
    private void openContactList() {
        // Each call inflates a fresh popup view and clears contactInfos, so the list is always
        // rebuilt from the provider.
        try {

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            isPopUpOpen = true;
            contactsView = layoutInflater.inflate(R.layout.bg_contacts_popup_window, (ViewGroup) findViewById(R.id.contacts_list_popup));
            contactInfos = new ArrayList<>();
            resolver = getActivity().getContentResolver();
            listView = (ListView) contactsView.findViewById(R.id.contacts_list);
            // Reads every contact row, sorted by display name A to Z; LoadContact then walks this
            // cursor.
            phones = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

            if (phones != null) {
                // With no contacts, a toast is shown, and no popup or loader is created.
                if (phones.getCount() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();

                } else {
                    // A focusable popup sized by integer resources, so it takes key and touch
                    // input while shown.
                    popupWindowContacts = new PopupWindow(contactsView, getResources().getInteger(R.integer.contacts_width), getResources().getInteger(R.integer.contacts_height), true);
                    // A transparent ColorDrawable background lets touches outside the popup
                    // dismiss it.
                    popupWindowContacts.setBackgroundDrawable(new ColorDrawable());
                    // Showing is posted to the main looper, so it runs after the current message,
                    // anchored below the import button with offsets taken from resources.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindowContacts.showAsDropDown(importContact,
                                    getResources().getInteger(R.integer.contacts_popup_offset_x),
                                    getResources().getInteger(R.integer.contacts_popup_offset_y));
                        }
                    });

                    // On any dismissal: stops the loader, lifts the orientation lock set by
                    // LoadContact and resets the popup state, so a later rotation does not reopen
                    // it.
                    popupWindowContacts.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            if (loadContact != null)
                                loadContact.cancel(true);
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            isPopUpOpen = false;
                            isDetailPopUpOpen = false;
                            search_string = "";
                        }
                    });
                    // A new AsyncTask is built for each opening, because one AsyncTask instance
                    // can run only once.
                    loadContact = new LoadContact();
                    loadContact.execute();
                }

            }
            search = (SearchView) contactsView.findViewById(R.id.searchView);
            // Looks up the platform's internal search_plate id by name; if it is not found, the
            // view is null and the white background is skipped.
            int searchPlateId = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = search.findViewById(searchPlateId);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.WHITE);
            }
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Keeps the query so it can be reapplied after recreation, then filters the
                    // adapter's list.
                    search_string = newText;
                    adapter.filter(newText);
                    return false;
                }
            });
        } catch (Exception e) {
            // Any exception while building the popup is only logged, and the form stays usable.
            Log.e("EditCustomerDataTablet", "Exception ", e);
        }
    }

    /**
     * open contact detail Dialog.
     */
    private void openContactDetail(final Contacts data) {
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            isDetailPopUpOpen = true;
            final LinearLayout linearLayoutDetail = (LinearLayout) contactsView.findViewById(R.id.linearLayoutContactDetail);
            final LinearLayout search1 = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
            final ListView listView1 = (ListView) contactsView.findViewById(R.id.contacts_list);
            linearLayoutDetail.setVisibility(View.VISIBLE);
            search1.setVisibility(View.GONE);
            listView1.setVisibility(View.GONE);
            scrollView = (ScrollView) contactsView.findViewById(R.id.scrollContactDetail);
            scrollView.setVisibility(View.VISIBLE);
            DeviceUtils.setListViewHeightBasedOnChildren(null);
            final ListView listviewAddress = (ListView) contactsView.findViewById(R.id.listviewAddress);
            final ListView listviewEmail = (ListView) contactsView.findViewById(R.id.listviewEmail);
            final ListView listViewPhone = (ListView) contactsView.findViewById(R.id.listviewPhone);
            listViewPhone.setVisibility(View.VISIBLE);
            listviewEmail.setVisibility(View.VISIBLE);
            listviewAddress.setVisibility(View.VISIBLE);
            TextView txt_contacts = (TextView) contactsView.findViewById(R.id.txt_contacts);
            txt_contacts.setText(data.getName());
            txt_contacts.setTypeface(mFont_boschsans_regular);
            TextView textView1 = (TextView) contactsView.findViewById(R.id.detailedPhone);
            textView1.setTypeface(mFont_boschsans_regular);
            TextView textView2 = (TextView) contactsView.findViewById(R.id.detailedEmail);
            textView2.setTypeface(mFont_boschsans_regular);
            TextView textView3 = (TextView) contactsView.findViewById(R.id.detailedAddress);
            textView3.setTypeface(mFont_boschsans_regular);
            contactsViewTwo = View.inflate(getActivity(), R.layout.single_select_contact_list, null);
            CheckedTextView checkedTextView = (CheckedTextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
            checkedTextView.setTypeface(mFont_boschsans_regular);
            // Holds the chosen single values: slot 1 email, 2 street, 3 postal code, 4 city, 5
            // country. The OK button copies them into the form.
            String[] data_Array = new String[6];
            // Multi-select list of phone numbers in the order they were picked; it starts with the
            // first number, which is shown as checked.
            final List<String> phoneList = new ArrayList<>();
            if ((data.getPhoneList() != null) && (data.getPhoneList().size() != 0)) {
                listViewPhone.setAdapter(new ArrayAdapter<>(getActivity().getBaseContext(), R.layout.single_select_contact_list, data.getPhoneList()));
                DeviceUtils.setListViewHeightBasedOnChildren(listViewPhone);
                // The first item starts checked and matches the value seeded into phoneList, so
                // the UI and the chosen values agree.
                listViewPhone.setItemChecked(0, true);
                phoneList.add(data.getPhoneList().get(0));
            } else {
                listViewPhone.setAdapter(null);
                listViewPhone.setVisibility(View.GONE);
            }

            if ((data.getEmailList() != null) && (!data.getEmailList().isEmpty()) && (data.getEmailList().size() != 0)) {
                listviewEmail.setAdapter(new ArrayAdapter<>(getActivity().getBaseContext(), R.layout.single_select_contact_list, data.getEmailList()));
                DeviceUtils.setListViewHeightBasedOnChildren(listviewEmail);
                listviewEmail.setItemChecked(0, true);
                data_Array[1] = data.getEmailList().get(0);
            } else {
                listviewEmail.setAdapter(null);
                listviewEmail.setVisibility(View.GONE);
            }

            if ((data.getAddressList() != null) && (!data.getAddressList().isEmpty()) && (data.getAddressList().size() != 0)) {
                List<String> getAddressData = new ArrayList<>();
                // Builds one display string per address and skips null parts. For example, street
                // "Main St", postal code "10115", city "Springfield", no PO box and no country
                // gives "Main St  \n10115 Springfield".
                for (ContactPersonAddress address : data.getAddressList()) {
                    String addressdata = " ";
                    if (address.getStreet() != null)
                        addressdata = address.getStreet() + " ";
                    if (address.getPoBoxNumber() != null) {
                        addressdata = addressdata + " " + address.getPoBoxNumber();
                    }
                    if (address.getPostalCode() != null) {
                        addressdata += " \n" + address.getPostalCode();
                    }
                    if (address.getCity() != null) {
                        addressdata = addressdata + " " + address.getCity();
                    }
                    if (address.getCountry() != null) {
                        addressdata += " \n" + address.getCountry();
                    }
                    getAddressData.add(addressdata);
                }
                listviewAddress.setAdapter(new ArrayAdapter<>(getActivity().getBaseContext(), R.layout.single_select_contact_list, getAddressData));
                DeviceUtils.setListViewHeightBasedOnChildren(listviewAddress);
                listviewAddress.setItemChecked(0, true);
                // The first address is preselected; its street, postal code, city and country are
                // copied into slots 2 to 5, and the PO box is left out.
                data_Array[2] = data.getAddressList().get(0).getStreet();
                data_Array[3] = data.getAddressList().get(0).getPostalCode();
                data_Array[4] = data.getAddressList().get(0).getCity();
                data_Array[5] = data.getAddressList().get(0).getCountry();
            } else {
                listviewAddress.setAdapter(null);
                listviewAddress.setVisibility(View.GONE);
            }
            // Tapping a number toggles it in phoneList, adding it if absent and removing it if
            // present.
            listViewPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (phoneList != null) {
                        if (!phoneList.contains(data.getPhoneList().get(position))) {
                            phoneList.add(data.getPhoneList().get(position));
                        } else
                            phoneList.remove(data.getPhoneList().get(position));
                    }
                }
            });
            // Email is single choice: each tap replaces slot 1.
            listviewEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    data_Array[1] = data.getEmailList().get(position);
                }
            });

            // Each tap replaces all four address slots with the tapped address.
            listviewAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    data_Array[2] = data.getAddressList().get(position).getStreet();
                    data_Array[3] = data.getAddressList().get(position).getPostalCode();
                    data_Array[4] = data.getAddressList().get(position).getCity();
                    data_Array[5] = data.getAddressList().get(position).getCountry();
                }
            });
            okBtn = (Button) contactsView.findViewById(R.id.okBtn);
            okBtn.setVisibility(View.VISIBLE);
            // Closes the popup, which also runs the dismiss reset, then writes the contact into
            // the form. Phones are joined with commas, so ["111","222"] gives "111,222" and an
            // empty list gives "". Null slots set empty text.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPopUpOpen = false;
                    popupWindowContacts.dismiss();
                    search_string = "";
                    ((EditText) findViewById(R.id.editConatctPerson)).setText(data.getName().toString());
                    String phone = "";
                    for (int i = 0; i < phoneList.size(); i++) {
                        if (i == phoneList.size() - 1)
                            phone += phoneList.get(i);
                        else
                            phone += phoneList.get(i) + ",";
                    }
                    if (phone != null) {
                        ((EditText) findViewById(R.id.editPhone)).setText(phone);
                    }
                    ((EditText) findViewById(R.id.editEmail)).setText(data_Array[1]);
                    ((EditText) findViewById(R.id.editStreet)).setText(data_Array[2]);
                    ((EditText) findViewById(R.id.editZip)).setText(data_Array[3]);
                    ((EditText) findViewById(R.id.editCity)).setText(data_Array[4]);
                    ((EditText) findViewById(R.id.editCountry)).setText(data_Array[5]);
                }
            });
            // Goes back from detail to the list view, restores the "Contacts" title, hides OK and
            // Back, and clears the detail flag and search text.
            ImageButton backBtn = (ImageButton) contactsView.findViewById(R.id.backBtn);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout linearLayoutDetail = (LinearLayout) contactsView.findViewById(R.id.linearLayoutContactDetail);
                    LinearLayout search = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
                    ListView listView = (ListView) contactsView.findViewById(R.id.contacts_list);
                    View okBtn = contactsView.findViewById(R.id.okBtn);
                    View backBtn = contactsView.findViewById(R.id.backBtn);
                    TextView txt_contacts = (TextView) contactsView.findViewById(R.id.txt_contacts);
                    txt_contacts.setText(getResources().getString(R.string.contacts));
                    okBtn.setVisibility(View.GONE);
                    backBtn.setVisibility(View.GONE);
                    linearLayoutDetail.setVisibility(View.GONE);
                    search.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    isDetailPopUpOpen = false;
                    search_string = "";
                }
            });
        }
    }

    /**
     * Keeps the keyboard hidden each time the dialog returns to the foreground, but only when the
     * storage check passes, as in onCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtils.checkStoragePermission(getActivity()))
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs only for touch-started selections. It maps the spinner position to a feature preset
     * through setSelectedRoles, in argument order detailedPlan, quickSketch, wall, areaCalc,
     * thermoMeasuring, thermalImages, pictures. For example, position 4 turns quick sketch and
     * pictures on and detailed plan, wall and area calculator off.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (userSelect) {
            userRole = position;
            switch (position) {

                case 0:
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
                    setSelectedRoles(true, true, true, true, false, true, true);
                    break;

                case 8:
                    setSelectedRoles(false, false, false, true, false, false, true);
                    break;

                // Keys missing from preferences default to true, so a role 9 never saved turns on
                // every feature.
                case 9:
                    // Role with the user's own saved feature selection
                    setSelectedRoles(preferences.getBoolean("prefDetailedPlan", true),
                            preferences.getBoolean("prefQuickSketch", true),
                            preferences.getBoolean("prefWall", true),
                            preferences.getBoolean("prefAreaCalc", true),
                            preferences.getBoolean("prefThermoMeasuring", true),
                            preferences.getBoolean("prefThermalImages", true),
                            preferences.getBoolean("prefPictures", true));
                    break;

            }
            // Reset so the next selection must again start from a touch.
            userSelect = false;
        }
    }

    /**
     * Sets the detailed-plan, area-calculator, quick-sketch, wall and picture checkboxes. It then
     * reapplies the locks for features that already hold content, so a preset cannot uncheck them.
     */
    public void setSelectedRoles(boolean detailedPlan, boolean quickSketch, boolean wall, boolean areaCalc, boolean thermoMeasuring, boolean thermalImages, boolean pictures) {
        checkboxDetailedPlan.setChecked(detailedPlan);
        checkboxAreaCalculator.setChecked(areaCalc);
        checkboxQuickSketch.setChecked(quickSketch);
        checkboxWall.setChecked(wall);
        checkboxPicture.setChecked(pictures);
        disableUserSelectedFeatures();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Loads the font from assets once and stores it in mFont_boschsans_regular for the detail
     * view. The project-name label gets a red asterisk through Html.fromHtml to mark it as
     * required.
     */
    private void setCustomFont() {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");
        TextView textViewProjectName = (TextView) findViewById(R.id.textViewProjectName);
        textViewProjectName.setTypeface(mFont_boschsans_regular);
        textViewProjectName.setText(Html.fromHtml(getResources().getString(R.string.project_name) + " <font color='#EE0000'>*</font>"));
        TextView textStreet = (TextView) findViewById(R.id.textStreet);
        textStreet.setTypeface(mFont_boschsans_regular);
        TextView zip = (TextView) findViewById(R.id.zip);
        zip.setTypeface(mFont_boschsans_regular);
        TextView textCountry = (TextView) findViewById(R.id.textCountry);
        textCountry.setTypeface(mFont_boschsans_regular);
        TextView email = (TextView) findViewById(R.id.email);
        email.setTypeface(mFont_boschsans_regular);
        TextView CustomerName = (TextView) findViewById(R.id.textContactPerson);
        CustomerName.setTypeface(mFont_boschsans_regular);
        TextView numberPhone = (TextView) findViewById(R.id.numberPhone);
        numberPhone.setTypeface(mFont_boschsans_regular);
        TextView predefined = (TextView) findViewById(R.id.textpredefined);
        predefined.setTypeface(mFont_boschsans_regular);
        TextView textQuickSketch = (TextView) findViewById(R.id.textQuickSketch);
        textQuickSketch.setTypeface(mFont_boschsans_regular);
        TextView textDetailedPlan = (TextView) findViewById(R.id.textDetailedPlan);
        textDetailedPlan.setTypeface(mFont_boschsans_regular);
        TextView textWall = (TextView) findViewById(R.id.textWall);
        textWall.setTypeface(mFont_boschsans_regular);
        TextView textAreaCalcualtor = (TextView) findViewById(R.id.textAreaCalcualtor);
        textAreaCalcualtor.setTypeface(mFont_boschsans_regular);
        TextView thermoMeasuring = (TextView) findViewById(R.id.textThermoMeasuring);
        thermoMeasuring.setTypeface(mFont_boschsans_regular);
        TextView thermalImages = (TextView) findViewById(R.id.textThermalImages);
        thermalImages.setTypeface(mFont_boschsans_regular);
        TextView picture = (TextView) findViewById(R.id.textPicture);
        picture.setTypeface(mFont_boschsans_regular);
        TextView display_info = (TextView) findViewById(R.id.display_info_personalsettings);
        display_info.setTypeface(mFont_boschsans_regular);
    }

    /**
     * Returns false so the spinner still handles the touch and opens its dropdown.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        return false;
    }

    /**
     * Async Task to Show Contacts
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work: it shows the progress layout and
            // hides the search bar until loading ends.
            rlProgressBar = (RelativeLayout) contactsView.findViewById(R.id.progressLayoutId);
            super.onPreExecute();
            rlProgressBar.setVisibility(View.VISIBLE);
            LinearLayout search = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
            search.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... f_url) {
            // Locks orientation while loading. SCREEN_ORIENTATION_LOCKED exists from API 18, so
            // older versions fall back to sensor landscape or portrait to match the current
            // orientation. onPostExecute and onDismiss lift the lock.
            if (Build.VERSION.SDK_INT < 18) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }

            // For each contact, three further queries by contact id gather its phone numbers,
            // email addresses and postal addresses. Each sub-cursor is closed after use.
            if (phones != null) {
                // A cancelled task stops reading the cursor, as the fragment may be detached.
                while (!isCancelled() && phones.moveToNext()) {
                    String contactNumber;
                    List<String> phoneNumbersList = new ArrayList<>();
                    List<String> emailId = new ArrayList<>();
                    List<ContactPersonAddress> contactAddressList = new ArrayList<>();
                    String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Cursor numbers = getActivity().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = ?", new String[]{id},
                            null);

                    while (numbers.moveToNext()) {
                        contactNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumbersList.add(contactNumber);

                    }
                    numbers.close();

                    // email

                    Cursor emailCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    // The DATA column of an Email row holds the address itself.
                    while (emailCur.moveToNext()) {
                        String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailId.add(email);
                    }
                    emailCur.close();

                    // Address
                    Cursor addressCur = getActivity().getContentResolver().query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                                    + "=" + id.toString(), null, null);
                    // Each postal row becomes one ContactPersonAddress, and any of its parts may
                    // be null.
                    while (addressCur.moveToNext()) {
                        String street = addressCur.getString(addressCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String poBox = addressCur.getString(addressCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String city = addressCur.getString(addressCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String country = addressCur.getString(addressCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalCode = addressCur.getString(addressCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        ContactPersonAddress contactAddress = new ContactPersonAddress();
                        contactAddress.setCountry(country);
                        contactAddress.setCity(city);
                        contactAddress.setStreet(street);
                        contactAddress.setPostalCode(postalCode);
                        contactAddress.setPoBoxNumber(poBox);
                        contactAddressList.add(contactAddress);

                    }
                    addressCur.close();

                    // Every contact is added, even one with no phone, email or address; those have
                    // empty lists.
                    Contacts info = new Contacts();
                    info.setName(contactName);
                    info.setId(id);
                    info.setPhoneList(phoneNumbersList);
                    info.setEmailList(emailId);
                    info.setAddressList(contactAddressList);
                    contactInfos.add(info);
                }
            } else {
                Log.e("Cursor close 1", "----------------");
            }
            return null;
        }

        /**
         * Runs on the UI thread. It hides the progress view, shows the search bar, and sets a new
         * ContactListAdapter over contactInfos on the list.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            rlProgressBar.setVisibility(View.GONE);
            LinearLayout search1 = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
            search1.setVisibility(View.VISIBLE);
            adapter = new ContactListAdapter(contactInfos, getActivity());
            listView.setAdapter(adapter);

            try {
                // After recreation, reapplies the saved search and reopens the detail for the
                // contact at the saved position. Any failure is logged and the list stays shown.
                if (isDetailPopUpOpen) {
                    if (search_string != null) {
                        adapter.filter(search_string);
                    }
                    openContactDetail(contactInfos.get(position));
                }
            } catch (Exception e) {
                Log.e("EditCustomerDataTablet ", "error in opening the contact item e", e);
            }
            // Stores the tapped contact and its index in the static position, so a rotation can
            // reopen the same detail.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    contactData = contactInfos.get(i);
                    position = i;
                    openContactDetail(contactData);
                }
            });
            listView.setFastScrollEnabled(true);
            // Lifts the orientation lock set in doInBackground once loading is done.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
