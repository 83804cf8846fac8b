/*
 * A tablet dialog fragment that collects a project name, a customer's address and contact details,
 * and a set of feature checkboxes, then passes a new project model to the host activity. The role
 * spinner presets the checkboxes. The user-defined role restores its own checkbox choice from
 * shared preferences and saves it again. The import button asks for the contacts permission where
 * needed, then opens a popup whose list is filled by a background task reading phones, emails and
 * postal addresses per contact. Picking a contact shows a detail view whose OK button copies the
 * chosen values into the form. Popup, detail mode, list index and search text are saved across
 * recreation, so onCreated and the task's onPostExecute can reopen the same view.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.ui.adapter.ContactListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most lifecycle hooks, onCreated and openContactDetail do their work only when
 * DeviceUtils.checkStoragePermission passes for the activity; otherwise the views stay unbound and
 * the listeners are not set.
 */
public class EntryCustomerDataTablet extends AbstractDialogFragment implements OnItemSelectedListener {
    View contactsView;
    View contactsViewTwo;
    EditText textProjectName;
    EditText streetName;
    EditText zipCode;
    EditText city;
    EditText country;
    EditText phone;
    EditText emailAddress;
    EditText customerName;

    /**
     * Cursor over all contacts, opened in openContactList and walked by LoadContact on its
     * background thread.
     */
    Cursor phones;
    OnFragmentChangedListener mCallback;
    RelativeLayout rlProgressBar;
    SearchView search;
    ListView listView;
    Context mContext;
    /**
     * True while the popup shows one contact's details instead of the list; it is saved with the
     * popup state so onPostExecute can reopen the detail view after recreation.
     */
    boolean isDetailPopUpOpen = false;
    /**
     * Position of the selected role spinner entry. It starts at 9, the user-defined role whose
     * checkbox choice lives in preferences, is overwritten by onItemSelected, and is copied into
     * the project by the create button.
     */
    int userRole = 9;

    /**
     * Loaded once by setCustomFont and reused for the labels of the contact detail view.
     */
    Typeface mFont_boschsans_regular;
    /**
     * Index into contactInfos of the last clicked contact. It is static, so all instances share
     * it, and it is also saved in the state bundle so the same entry can be reopened.
     */
    static int position;

    /**
     * Last non-blank search query; reapplied as the list filter when the detail view is restored,
     * and cleared on dismiss or on the back button.
     */
    String search_string = "";
    private static final String KEY_TITLE = "title";
    /**
     * Anchor under which the contact popup drops down.
     */
    private Button importContact;
    private Button okBtn;
    private CheckBox checkboxDetailedPlan;
    private CheckBox checkboxAreaCalculator;
    private CheckBox checkboxQuickSketch;
    private CheckBox checkboxWall;
    private CheckBox checkboxPicture;
    private CheckBox checkboxThermoMeasuring;
    private CheckBox checkboxThermalImages;
    private LinearLayout llayoutThermoMeasuring;
    private LinearLayout llayoutThermalImges;
    ContentResolver resolver;
    ScrollView scrollView;
    /**
     * Contacts read by LoadContact, in the cursor's name order; openContactList replaces it with a
     * new list each time, and list positions index into it.
     */
    ArrayList<Contacts> contactInfos = null;
    ContactListAdapter adapter;
    /**
     * Background contact loader, kept so that a dismiss or a new onCreate can cancel it.
     */
    LoadContact loadContact;
    /**
     * Last contact clicked in the list; replaced on each click.
     */
    Contacts contactData = new Contacts();
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Bundle keys written only while the contact popup is showing; when absent, onCreate reads
     * them back as false, 0 and null.
     */
    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";
    private static final String STATE_POSITION = "POSITION";
    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";
    private static final String SEARCH_STRING = "SEARCH_STRING";
    /**
     * Created anew by each openContactList call that finds contacts; until then it is null, which
     * onSaveInstanceState checks before use.
     */
    private PopupWindow popupWindowContacts;
    /**
     * True from openContactList until the popup is dismissed; when restored as true, onCreated
     * reopens the contact list.
     */
    private boolean isPopUpOpen = false;

    /**
     * Puts the title and the layout resource into the arguments bundle. The context goes into a
     * plain field, which the system does not keep when it recreates the fragment, so onAttach sets
     * it again.
     */
    public static EntryCustomerDataTablet newInstance(Context mContext, String title) {
        EntryCustomerDataTablet sampleDialog = new EntryCustomerDataTablet();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putInt("content", R.layout.fragment_create_customer_data);
        sampleDialog.mContext = mContext;
        sampleDialog.setArguments(args);
        return sampleDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state restore and the preferences setup below run only when the storage permission
        // check passes.
        if (DeviceUtils.checkStoragePermission(getActivity())) {

            importContact = (Button) findViewById(R.id.btnImportContact);

            if (contactInfos == null)
                contactInfos = new ArrayList<Contacts>();
            // Restores what onSaveInstanceState wrote; since those keys exist only if the popup
            // was showing, the flags otherwise read false, the position 0 and the search text
            // null.
            if (savedInstanceState != null) {
                isPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN);
                isDetailPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN_DETAIL);
                position = savedInstanceState.getInt(STATE_POSITION, 0);
                search_string = savedInstanceState.getString(SEARCH_STRING);
            }
            // Stops a contact load still running on this instance so it cannot keep filling
            // contactInfos.
            if (loadContact != null) {
                loadContact.cancel(true);
            }
            // Preferences must be ready before onCreated selects the spinner role, because role 9
            // reads its checkbox defaults from them. Mode 0 keeps the file private to the app.
            preferences = getActivity().getSharedPreferences("MMPreferences", 0);
            preferencesEditor = preferences.edit();


        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values go into the bundle before the dismiss, because the dismiss listener resets
        // isPopUpOpen, isDetailPopUpOpen and search_string. The same listener also hands
        // orientation back to the sensor.
        if (popupWindowContacts != null && popupWindowContacts.isShowing()) {
            outState.putBoolean(STATE_POPUP_OPEN, isPopUpOpen);
            outState.putBoolean(STATE_POPUP_OPEN_DETAIL, isDetailPopUpOpen);
            outState.putInt(STATE_POSITION, position);
            outState.putString(SEARCH_STRING, search_string);
            popupWindowContacts.dismiss();
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 40 matches both requestPermissions calls in requestContactsPermission; any
        // other code goes to the superclass.
        switch (requestCode) {
            case 40: {
                // An empty or denied result only shows a toast; a grant opens the contact list
                // straight away.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openContactList();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.contacts_permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    void onCreated() {
        // Binds the form, wires its buttons and applies the role preset; all of it is skipped when
        // the storage permission check fails.
        if (DeviceUtils.checkStoragePermission(getActivity())) {

            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            textProjectName = (EditText) findViewById(R.id.editText_ProjectName);

            streetName = (EditText) findViewById(R.id.editStreet);
            zipCode = (EditText) findViewById(R.id.editZip);
            city = (EditText) findViewById(R.id.editCity);
            country = (EditText) findViewById(R.id.editCountry);
            phone = (EditText) findViewById(R.id.editPhone);
            emailAddress = (EditText) findViewById(R.id.editEmail);
            customerName = (EditText) findViewById(R.id.editConatctPerson);


            setCustomFont();

            checkboxDetailedPlan = (CheckBox) findViewById(R.id.checkboxDetailedPlan);
            checkboxAreaCalculator = (CheckBox) findViewById(R.id.checkboxAreaCalcualtor);
            checkboxQuickSketch = (CheckBox) findViewById(R.id.checkboxQuickSketch);
            checkboxWall = (CheckBox) findViewById(R.id.checkboxWall);
            checkboxPicture = (CheckBox) findViewById(R.id.checkboxPicture);

            checkboxThermoMeasuring = (CheckBox) findViewById(R.id.checkboxThermoMeasuring);
            checkboxThermalImages = (CheckBox) findViewById(R.id.checkboxThermalImages);
            llayoutThermoMeasuring = (LinearLayout) findViewById(R.id.llayoutThermoMeasuring);
            llayoutThermalImges = (LinearLayout) findViewById(R.id.llayoutThermalImages);

            // INVISIBLE keeps the thermo row's space in the layout, while GONE removes the thermal
            // images row from the layout entirely.
            llayoutThermoMeasuring.setVisibility(View.INVISIBLE);
            llayoutThermalImges.setVisibility(View.GONE);

            // Fills in the default project name and puts the cursor after it, so typing extends
            // the name.
            textProjectName.setText(R.string.new_project_name);
            textProjectName.setSelection(textProjectName.getText().length());
            // The spinner is only set up when newInstance or onAttach stored a context; without
            // one, userRole stays 9 and the checkboxes keep their layout defaults.
            if (mContext != null) {
                Spinner spinner = (Spinner) findViewById(R.id.spinner_selectRole);
                // Create an ArrayAdapter using the string array and a default
                // spinner layout
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                        R.array.role_selection, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(this);
                // Selecting the role fires onItemSelected, which uses preferences and the
                // checkboxes. It must stay after both are initialised, which happens in
                // onCreate and just above.
                spinner.setSelection(userRole);
            }

            findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dismiss();
                }

            });
            importContact = (Button) findViewById(R.id.btnImportContact);
            importContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The keyboard is hidden before the popup opens under this button.
                    InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // From API 23 the contacts permission is granted at run time, so it is checked
                    // first; on older versions it is granted at install and the list opens
                    // directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestContactsPermission();
                        } else
                            openContactList();

                    } else
                        openContactList();

                }
            });

            findViewById(R.id.btn_create_project).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Every field is trimmed, so a name made only of spaces counts as empty and
                    // only shows the required error.
                    IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
                    String projectName = textProjectName.getText().toString().trim();
                    String street = streetName.getText().toString().trim();
                    String zip = zipCode.getText().toString().trim();
                    String cityView = city.getText().toString().trim();
                    String phoneView = phone.getText().toString().trim();
                    String email = emailAddress.getText().toString().trim();
                    String countryView = country.getText().toString().trim();
                    String customer = customerName.getText().toString().trim();


                    if (!projectName.isEmpty()) {
                        // The remaining fields are copied as trimmed text, so a blank field
                        // becomes an empty string on the model.
                        ProjectModel projectModel = projectManager.createProjectWithName(projectName);

                        projectModel.setName(projectName);
                        projectModel.setStreet(street);
                        projectModel.setZipCode(zip);
                        projectModel.setCity(cityView);
                        projectModel.setCustomerName(customer);
                        projectModel.setCountry(countryView);
                        projectModel.setCreatedDate(new Date());
                        projectModel.setPhone(phoneView);
                        projectModel.setEmail(email);

                        // Flags are only ever set to true here; an unchecked box leaves whatever
                        // default the model already has.
                        if (checkboxDetailedPlan.isChecked())
                            projectModel.setCheckboxDetailedPlan(true);
                        if (checkboxAreaCalculator.isChecked())
                            projectModel.setCheckboxAreaCalulator(true);
                        if (checkboxQuickSketch.isChecked())
                            projectModel.setCheckboxQuickSketch(true);
                        if (checkboxWall.isChecked())
                            projectModel.setCheckboxWall(true);
                        if (checkboxPicture.isChecked())
                            projectModel.setCheckboxPicture(true);
                        if (checkboxThermoMeasuring.isChecked()) {

                        }
                        if (checkboxThermalImages.isChecked()) {

                        }
                        // The role index and the modified flag travel with the model; the host
                        // receives it through mCallback before the dialog closes.
                        projectModel.setUserRole(userRole);
                        projectModel.setModified(true);
                        mCallback.onProjectCreate(projectModel);
                        dismiss();
                    } else {
                        textProjectName.setError(getResources().getString(R.string.required));
                    }


                    // the user-defined role stores its checkbox selection as defaults
                    if (userRole == 9) {

                        preferencesEditor.putBoolean("prefDetailedPlan", checkboxDetailedPlan.isChecked());
                        preferencesEditor.putBoolean("prefAreaCalc", checkboxAreaCalculator.isChecked());
                        preferencesEditor.putBoolean("prefQuickSketch", checkboxQuickSketch.isChecked());
                        preferencesEditor.putBoolean("prefWall", checkboxWall.isChecked());
                        preferencesEditor.putBoolean("prefPictures", checkboxPicture.isChecked());

                        // commit writes synchronously. This block sits outside the name check, so
                        // pressing create with an empty name still saves the role 9 defaults.
                        preferencesEditor.commit();
                    }


                }

            });

            textProjectName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clears the required error as soon as the name changes.
                    textProjectName.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // After recreation with the popup open, the list is reopened with the keyboard hidden;
            // LoadContact then restores the detail view if it was showing.
            if (isPopUpOpen) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                openContactList();
            }
        }
    }


    /**
     * When the system reports that no rationale is needed, an explanation dialog comes first and
     * the request goes out only on OK, while cancel does nothing. Otherwise the request goes out
     * directly. Both paths use code 40, which onRequestPermissionsResult answers.
     */
    private void requestContactsPermission() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            showMessageOKCancel(getString(R.string.request_contacts_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    40);
                        }
                    }
            );
            return;
        }
        // request all requested permissions

        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 40);
    }

    /**
     * The negative button has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Builds the popup anew on each call. Everything sits in one try block, so any failure is only
     * logged and the popup may simply not appear.
     */
    private void openContactList() {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            isPopUpOpen = true;
            contactsView = inflater.inflate(R.layout.bg_contacts_popup_window,
                    (ViewGroup) findViewById(R.id.contacts_list_popup));

            // A fresh list on each opening, so contacts from an earlier opening are not repeated.
            contactInfos = new ArrayList<Contacts>();
            resolver = getActivity().getContentResolver();
            listView = (ListView) contactsView.findViewById(R.id.contacts_list);


            // Queries every contact sorted by display name ascending. The cursor stays open in
            // phones for LoadContact, so list positions follow this order.
            phones = getActivity().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (phones != null) {

                // With no contacts only a toast appears: no popup is created and no load starts,
                // though the search view below is still wired.
                if (phones.getCount() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();
                } else {
                    int width = getResources().getInteger(R.integer.contacts_width);
                    int height = getResources().getInteger(R.integer.contacts_height);
                    // Width and height come from integer resources. The last argument makes the
                    // popup focusable so its search view can take keyboard input, and the empty
                    // ColorDrawable gives it a transparent background.
                    popupWindowContacts = new PopupWindow(contactsView, width, height, true);
                    popupWindowContacts.setBackgroundDrawable(new ColorDrawable());


                    // Showing is posted to the main looper, so it runs after the current work
                    // finishes rather than inside it; the popup drops below the import button at
                    // offsets taken from resources.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            popupWindowContacts.showAsDropDown(importContact, getResources().getInteger(R.integer.contacts_popup_offset_x), getResources().getInteger(R.integer.contacts_popup_offset_y));
                        }
                    });
                    // Any dismissal, whether from OK or from onSaveInstanceState, stops the load,
                    // returns orientation to the sensor after LoadContact locked it, and clears
                    // the popup state.
                    popupWindowContacts.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            if (loadContact != null) {
                                loadContact.cancel(true);
                            }
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            isPopUpOpen = false;
                            isDetailPopUpOpen = false;
                            search_string = "";
                        }
                    });

                    // A new task each time, because an AsyncTask instance can execute only once.
                    loadContact = new LoadContact();
                    loadContact.execute();
                }

            }


            // Finds the framework's search plate by resource name and paints it white; if the
            // platform has no such view, the default background stays.
            search = (SearchView) contactsView.findViewById(R.id.searchView);
            int searchPlateId = search.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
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
                    // Only non-blank queries are remembered. Typing a, then an, then erasing
                    // everything leaves search_string as a, while the filter itself receives the
                    // empty trimmed query.
                    if (adapter != null && newText != null && !newText.trim().equals("")) {
                        search_string = newText;
                    }
                    adapter.filter(newText.trim());
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e("EntryCustomerDataTablet ", "error in opening the contact item e", e);
        }
    }

    /**
     * Switches the popup from list mode to detail mode for one contact and wires the choices.
     * Phones allow several picks, collected in phoneNums, while email and address keep one pick
     * each in contactDetails, starting from the first entry. Nothing reaches the form until OK is
     * pressed.
     */
    private void openContactDetail(final Contacts data) {
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            // Set before the views change, so a save during detail mode restores this view.
            isDetailPopUpOpen = true;
            LinearLayout linelayout = (LinearLayout) contactsView.findViewById(R.id.linearLayoutContactDetail);
            LinearLayout searchLayout = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
            ListView listview = (ListView) contactsView.findViewById(R.id.contacts_list);
            linelayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            listview.setVisibility(View.GONE);
            scrollView = (ScrollView) contactsView.findViewById(R.id.scrollContactDetail);
            scrollView.setVisibility(View.VISIBLE);
            DeviceUtils.setListViewHeightBasedOnChildren(null);
            ListView addressList = (ListView) contactsView.findViewById(R.id.listviewAddress);
            ListView emailList = (ListView) contactsView.findViewById(R.id.listviewEmail);
            ListView phoneList = (ListView) contactsView.findViewById(R.id.listviewPhone);
            phoneList.setVisibility(View.VISIBLE);
            emailList.setVisibility(View.VISIBLE);
            addressList.setVisibility(View.VISIBLE);

            TextView name = (TextView) contactsView.findViewById(R.id.txt_contacts);
            name.setText(data.getName());
            name.setTypeface(mFont_boschsans_regular);

            TextView textHeading = (TextView) contactsView.findViewById(R.id.detailedPhone);
            textHeading.setTypeface(mFont_boschsans_regular);

            textHeading = (TextView) contactsView.findViewById(R.id.detailedEmail);
            textHeading.setTypeface(mFont_boschsans_regular);
            textHeading = (TextView) contactsView.findViewById(R.id.detailedAddress);
            textHeading.setTypeface(mFont_boschsans_regular);


            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            contactsViewTwo = inflater.inflate(R.layout.single_select_contact_list, null);
            textHeading = (TextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
            textHeading.setTypeface(mFont_boschsans_regular);


            String name_contact = data.getName();
            Log.d("name of the contact", name_contact);
            Log.d("address of the contact", "address" + data.getAddressList());
            Log.d("email of the contact", "emails" + data.getEmailList());

            // 0: phone, 1: email, 2: street, 3: postal code, 4: city, 5: country
            String[] contactDetails = new String[6];

            // Phones picked for the form, in pick order; the first phone is added up front to
            // match its pre-checked row.
            final List<String> phoneNums = new ArrayList<String>();


            // With no phones the list is hidden and its adapter dropped, so phoneNums stays empty
            // and OK writes an empty phone field.
            if (data.getPhoneList() == null || data.getPhoneList().size() == 0) {
                phoneList.setAdapter(null);
                phoneList.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_select_contact_list, data.getPhoneList());

                phoneList.setAdapter(adapter);
                DeviceUtils.setListViewHeightBasedOnChildren(phoneList);
                // Pre-checks the first row to match the phone already added to phoneNums below.
                phoneList.setItemChecked(0, true);

                phoneNums.add(data.getPhoneList().get(0));
                textHeading.setTypeface(mFont_boschsans_regular);
            }

            // Without emails, contactDetails[1] stays null, so OK empties the email field.
            if (data.getEmailList() == null || data.getEmailList().isEmpty() || data.getEmailList().size() == 0) {
                emailList.setAdapter(null);
                emailList.setVisibility(View.GONE);
            } else {
                ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_select_contact_list, data.getEmailList());
                emailList.setAdapter(emailAdapter);
                DeviceUtils.setListViewHeightBasedOnChildren(emailList);
                emailList.setItemChecked(0, true);
                contactDetails[1] = data.getEmailList().get(0);
                textHeading.setTypeface(mFont_boschsans_regular);
            }


            if (data.getAddressList() == null || data.getAddressList().isEmpty() || data.getAddressList().size() == 0) {
                addressList.setAdapter(null);
                addressList.setVisibility(View.GONE);
            } else {

                // Each address becomes one display text: the street plus a space, or a single
                // space if there is no street, then a space and the PO box, then a space, newline
                // and postal code, then a space and the city, then a space, newline and country,
                // skipping null parts. Street A, postal 1, city B and country C give A, two
                // spaces, newline, 1 B, space, newline, C.
                List<String> finalAddress = new ArrayList<String>();
                for (ContactPersonAddress contactPersonAddress : data.getAddressList()) {
                    String address = "";


                    if (contactPersonAddress.getStreet() != null) {
                        address = contactPersonAddress.getStreet() + " ";
                    } else {
                        address = " ";
                    }
                    if (contactPersonAddress.getPoBoxNumber() != null) {
                        address = address + " " + contactPersonAddress.getPoBoxNumber();
                    }
                    if (contactPersonAddress.getPostalCode() != null) {
                        address = address + " " + "\n" + contactPersonAddress.getPostalCode();
                    }
                    if (contactPersonAddress.getCity() != null) {
                        address = address + " " + contactPersonAddress.getCity();
                    }
                    if (contactPersonAddress.getCountry() != null) {
                        address = address + " " + "\n" + contactPersonAddress.getCountry();
                    }
                    finalAddress.add(address);
                }


                ArrayAdapter<String> addressAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.single_select_contact_list, finalAddress);

                addressList.setAdapter(addressAdapter);


                DeviceUtils.setListViewHeightBasedOnChildren(addressList);
                addressList.setItemChecked(0, true);
                // The form gets the first address's fields one by one, not the joined display
                // text, and the PO box is not carried over.
                contactDetails[2] = data.getAddressList().get(0).getStreet();

                contactDetails[3] = data.getAddressList().get(0).getPostalCode();

                contactDetails[4] = data.getAddressList().get(0).getCity();

                contactDetails[5] = data.getAddressList().get(0).getCountry();
                textHeading.setTypeface(mFont_boschsans_regular);
            }

            phoneList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Clicking a phone toggles it. With phones 111 and 222 and 111 preselected,
                    // clicking 222 gives [111, 222]; clicking 111 next gives [222].
                    if (phoneNums != null) {
                        if (!phoneNums.contains(data.getPhoneList().get(position))) {
                            phoneNums.add(data.getPhoneList().get(position));
                        } else {
                            phoneNums.remove(data.getPhoneList().get(position));
                        }
                    }
                }
            });
            emailList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Email is a single choice; the last clicked row wins.
                    contactDetails[1] = data.getEmailList().get(position);
                }
            });

            addressList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {


                    // As with email, the last clicked address wins and replaces all four fields,
                    // null parts included.
                    contactDetails[2] = data.getAddressList().get(position).getStreet();

                    contactDetails[3] = data.getAddressList().get(position).getPostalCode();

                    contactDetails[4] = data.getAddressList().get(position).getCity();

                    contactDetails[5] = data.getAddressList().get(position).getCountry();

                }
            });
            okBtn = (Button) contactsView.findViewById(R.id.okBtn);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Dismissing fires the dismiss listener, which resets the remaining popup
                    // state; the form is then filled from the picks.
                    isPopUpOpen = false;
                    popupWindowContacts.dismiss();
                    // These locals look the form fields up again on the dialog view and shadow the
                    // fields with the same names.
                    EditText contactPerson = (EditText) findViewById(R.id.editConatctPerson);
                    contactPerson.setText(data.getName().toString());
                    String phoneNumList = "";
                    contactDetails[0] = "";
                    // Joins the picked phones with commas and no spaces: [111, 222] becomes
                    // 111,222, and an empty list gives an empty string.
                    for (int i = 0; i < phoneNums.size(); i++) {
                        if (i == phoneNums.size() - 1) {
                            phoneNumList += phoneNums.get(i);
                        } else {
                            phoneNumList += phoneNums.get(i) + ",";
                        }
                    }
                    EditText phone = (EditText) findViewById(R.id.editPhone);
                    phone.setText(phoneNumList);

                    EditText email = (EditText) findViewById(R.id.editEmail);
                    email.setText(contactDetails[1]);

                    EditText street = (EditText) findViewById(R.id.editStreet);
                    street.setText(contactDetails[2]);

                    EditText zip = (EditText) findViewById(R.id.editZip);
                    zip.setText(contactDetails[3]);

                    EditText city = (EditText) findViewById(R.id.editCity);
                    city.setText(contactDetails[4]);

                    EditText country = (EditText) findViewById(R.id.editCountry);
                    country.setText(contactDetails[5]);

                }
            });

            ImageButton backBtn = (ImageButton) contactsView.findViewById(R.id.backBtn);
            backBtn.setVisibility(View.VISIBLE);
            // Returns to list mode without touching the list filter, and clears the detail flag
            // and search_string, so a later save does not restore detail mode.
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LinearLayout linelayout = (LinearLayout) contactsView.findViewById(R.id.linearLayoutContactDetail);
                    LinearLayout searchLayout = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
                    ListView listview = (ListView) contactsView.findViewById(R.id.contacts_list);
                    View okBtn = contactsView.findViewById(R.id.okBtn);
                    View backBtn = contactsView.findViewById(R.id.backBtn);
                    TextView name = (TextView) contactsView.findViewById(R.id.txt_contacts);
                    name.setText(getResources().getString(R.string.contacts));
                    okBtn.setVisibility(View.GONE);
                    backBtn.setVisibility(View.GONE);
                    linelayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    listview.setVisibility(View.VISIBLE);
                    isDetailPopUpOpen = false;
                    search_string = "";
                }
            });
        }
    }

    /**
     * Keeps the keyboard hidden whenever the dialog resumes, including after recreation.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtils.checkStoragePermission(getActivity())) {

            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Replaces the context from newInstance with the activity's base context and requires the host
     * to implement OnFragmentChangedListener, or a ClassCastException with a message is thrown.
     * When the storage permission check fails, both steps are skipped and mCallback stays unset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            mContext = (activity.getBaseContext());
            try {
                mCallback = (OnFragmentChangedListener) activity;
            } catch (ClassCastException e) {
                Log.e("EntryCustomerDataTablet ", "ClassCastException ", e);
                throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    /**
     * Turns the contacts cursor into contactInfos off the main thread. onPreExecute shows
     * progress, doInBackground reads each contact with three child queries, and onPostExecute
     * builds the adapter and restores the detail view. It relies on contactsView, listView and
     * phones, which openContactList sets before execute.
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Progress replaces the search bar until loading ends.
            rlProgressBar = (RelativeLayout) contactsView.findViewById(R.id.progressLayoutId);
            super.onPreExecute();

            LinearLayout linelayout = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
            linelayout.setVisibility(View.GONE);
            rlProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // keep the orientation fixed while contacts are loading
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // SCREEN_ORIENTATION_LOCKED exists from API 18; older versions instead pin the
                // current orientation through its sensor variant.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }


            if (phones != null) {
                // Cancellation is checked once per contact, so after a dismiss the load stops once
                // the current contact is done.
                while (!isCancelled() && phones.moveToNext()) {


                    List<String> phoneNumList = new ArrayList<String>();
                    List<String> emailList = new ArrayList<String>();
                    List<ContactPersonAddress> addressList = new ArrayList<ContactPersonAddress>();

                    String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Each contact costs three more queries, for phones, emails and postal
                    // addresses, all matched on its id; each child cursor is closed before the
                    // next one opens.
                    Cursor phonesCursor = getActivity().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);


                    while (phonesCursor.moveToNext()) {
                        String phoneNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumList.add(phoneNumber);
                    }
                    phonesCursor.close();


                    Cursor emails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (emails.moveToNext()) {
                        String emailAddress = emails.getString(
                                emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailList.add(emailAddress);
                    }
                    emails.close();


                    // Any of the five postal columns may be null; openContactDetail skips null
                    // parts when it builds the display text.
                    Cursor cursor = getActivity().getContentResolver().query(StructuredPostal.CONTENT_URI, null, StructuredPostal.CONTACT_ID + "=" + id.toString(), null, null);
                    while (cursor.moveToNext()) {
                        String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
                        String poBox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
                        String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
                        String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
                        String postalCode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));


                        ContactPersonAddress contactPersonAddress = new ContactPersonAddress();
                        contactPersonAddress.setCountry(country);
                        contactPersonAddress.setCity(city);
                        contactPersonAddress.setStreet(street);
                        contactPersonAddress.setPostalCode(postalCode);
                        contactPersonAddress.setPoBoxNumber(poBox);
                        addressList.add(contactPersonAddress);
                    }
                    cursor.close();


                    Contacts contactInfo = new Contacts();
                    contactInfo.setName(name);
                    contactInfo.setPhoneList(phoneNumList);
                    contactInfo.setEmailList(emailList);
                    contactInfo.setAddressList(addressList);

                    // Appended on the background thread; the list is read only in onPostExecute,
                    // after the loop ends, and by the click handler set there.
                    contactInfos.add(contactInfo);
                }


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once loading is done, so the list and search bar can be
            // shown again.
            rlProgressBar.setVisibility(View.GONE);
            LinearLayout linelayout = (LinearLayout) contactsView.findViewById(R.id.searchLayout);

            linelayout.setVisibility(View.VISIBLE);
            adapter = new ContactListAdapter(contactInfos, getActivity());
            listView.setAdapter(adapter);


            // When the popup was recreated in detail mode, the saved query is reapplied, then the
            // contact at the saved position is reopened; any failure, such as an index past the
            // end, is only logged.
            try {
                if (isDetailPopUpOpen) {
                    if (search_string != null) {
                        adapter.filter(search_string);
                    }

                    openContactDetail(contactInfos.get(position));
                }
            } catch (Exception e) {
                Log.e("Exception ", "error in opening the contact item e", e);
            }

            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The click position indexes contactInfos directly and is stored in the static
                    // position for restoring after recreation.
                    contactData = contactInfos.get(position);
                    EntryCustomerDataTablet.position = position;
                    openContactDetail(contactData);
                }
            });

            listView.setFastScrollEnabled(true);
            // Loading is done, so rotation follows the sensor again.
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


    /**
     * Implemented by the host activity, which onAttach checks; onProjectCreate receives the filled
     * model just before the dialog dismisses.
     */
    public interface OnFragmentChangedListener {
        void onProjectCreate(ProjectModel projectModel);
    }

    /**
     * Loads the font from assets and applies it to the form labels. The project name label is
     * rebuilt as HTML with a red asterisk after its text, marking the field the create button
     * requires. It has to run after the views exist and before openContactDetail uses the
     * typeface.
     */
    private void setCustomFont() {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");
        TextView textHeading = (TextView) findViewById(R.id.textViewProjectName);
        textHeading.setTypeface(mFont_boschsans_regular);
        String sText = getResources().getString(R.string.project_name) + " <font color='#EE0000'>" + "*" + "</font>";
        textHeading.setText(Html.fromHtml(sText));
        textHeading = (TextView) findViewById(R.id.textStreet);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.zip);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textCountry);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.email);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textContactPerson);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.numberPhone);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textpredefined);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textQuickSketch);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textDetailedPlan);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textWall);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textAreaCalcualtor);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textThermoMeasuring);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textThermalImages);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.textPicture);
        textHeading.setTypeface(mFont_boschsans_regular);
        textHeading = (TextView) findViewById(R.id.display_info_personalsettings);
        textHeading.setTypeface(mFont_boschsans_regular);

    }

    /**
     * Stores the chosen position as the role and presets the checkboxes for it, with each row in
     * setSelectedRoles parameter order. For position 4, the row false, true, false, false, true,
     * true, true leaves detailed plan, wall and area calculator unchecked and checks quick sketch
     * and picture. Positions 2, 3 and 5 share one preset, and any position above 9 sets the role
     * but leaves the boxes as they were.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        userRole = pos;
        switch (pos) {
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
            // Position 8 checks only the area calculator and picture boxes.
            case 8:
                setSelectedRoles(false, false, false, true, false, false, true);
                break;
            case 9:
                // The stored keys are passed in parameter order, so "prefQuickSketch" feeds
                // checkboxQuickSketch and "prefAreaCalc" feeds checkboxAreaCalculator. That matches the keys written
                // on create. A missing key defaults to true, so a role 9 with nothing saved checks
                // every box.
                setSelectedRoles(preferences.getBoolean("prefDetailedPlan",true),
                        preferences.getBoolean("prefQuickSketch",true),
                        preferences.getBoolean("prefWall",true),
                        preferences.getBoolean("prefAreaCalc",true),
                        preferences.getBoolean("prefThermoMeasuring",true),
                        preferences.getBoolean("prefThermalImages",true),
                        preferences.getBoolean("prefPictures",true));
                break;
            default:
                break;
        }
    }

    /**
     * Only five of the seven flags reach the checkboxes, and the two thermo flags are dropped. The
     * parameter order (detailedPlan, quickSketch, wall, areaCalc, ...) is not the checkbox order:
     * quickSketch goes to checkboxQuickSketch and areaCalc to checkboxAreaCalculator. Each role row in onItemSelected
     * must follow the parameter order.
     */
    public void setSelectedRoles(boolean detailedPlan, boolean quickSketch, boolean wall, boolean areaCalc, boolean thermoMeasuring, boolean thermalImges, boolean pictures) {
        checkboxDetailedPlan.setChecked(detailedPlan);
        checkboxAreaCalculator.setChecked(areaCalc);
        checkboxQuickSketch.setChecked(quickSketch);
        checkboxWall.setChecked(wall);
        checkboxPicture.setChecked(pictures);
  }


    /**
     * Nothing is reset when the selection clears; userRole and the boxes keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
