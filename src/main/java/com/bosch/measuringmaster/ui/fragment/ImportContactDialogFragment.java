/*
 * Lets the user pick a device contact and copy its name, phone numbers, one email and one address
 * into form fields of the hosting activity. onCreateView binds the views and calls
 * openContactList, which queries all contacts sorted by display name and, if any exist, starts
 * LoadContact. LoadContact walks that shared cursor on a background thread, runs three lookups per
 * contact (phones, emails, postal addresses) and fills contactInfos; onPostExecute then attaches
 * the list adapter and routes row taps to openContactDetail. openContactDetail switches the dialog
 * from list mode to detail mode, preselects the first entry of each section, and the OK button
 * writes the selections into the activity's edit fields.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ContactPersonAddress;
import com.bosch.measuringmaster.model.Contacts;
import com.bosch.measuringmaster.ui.adapter.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImportContactDialogFragment extends DialogFragment {

    ListView contactsList;
    ContentResolver resolver;
    RelativeLayout rlProgressBar;
    LinearLayout searchlayout;
    LinearLayout linearLayoutContactDetails;
    SearchView search;
    ListView listViewPhone;
    ListView listViewEmail;
    ListView listViewAddress;
    ImageButton imageCloseButton;
    TextView txPhoneHeaderFont;
    TextView txEmailHeaderFont;
    TextView txAddressHeaderFont;
    Typeface mFont_boschsans_regular;
    Button okBtn;
    View contactsViewTwo;
    ScrollView scrollView;
    TextView contactPerson;
    ImageButton imgBack;
    LinearLayout fragmentLayout;
    /**
     * Kept so the list-mode close button can cancel the loader while it is still running.
     */
    LoadContact loadContact;
    /**
     * Stays null until LoadContact.onPostExecute, so the search listener does nothing before the
     * contacts are loaded.
     */
    ContactListAdapter adapter;
    /**
     * Contacts cursor opened by openContactList and consumed by LoadContact.doInBackground; the
     * two must run in that order.
     */
    Cursor phones;
    /**
     * Filled in cursor order by the background task and handed to ContactListAdapter; row taps
     * look contacts up in it by position.
     */
    ArrayList<Contacts> contactInfos;

    /**
     * Create new instance of ImportContactDialogFragment.
     */
    public static ImportContactDialogFragment newInstance(Context context) {
        // Returns a fresh fragment with no arguments bundle; the context parameter is not stored.
        return new ImportContactDialogFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_contacts, container);
        // Done inside onCreateView, before the dialog window's content is set, which is when
        // requestFeature must be called.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        linearLayoutContactDetails = (LinearLayout) root.findViewById(R.id.linearLayoutContactDetail);
        searchlayout = (LinearLayout) root.findViewById(R.id.searchLayout);
        contactsList = (ListView) root.findViewById(R.id.contacts_list);
        txPhoneHeaderFont = (TextView) root.findViewById(R.id.detailedPhone);
        txEmailHeaderFont = (TextView) root.findViewById(R.id.detailedEmail);
        txAddressHeaderFont = (TextView) root.findViewById(R.id.detailedAddress);
        listViewAddress = (ListView) root.findViewById(R.id.listviewAddress);
        listViewEmail = (ListView) root.findViewById(R.id.listviewEmail);
        listViewPhone = (ListView) root.findViewById(R.id.listviewPhone);
        okBtn = (Button) root.findViewById(R.id.okBtn);
        imageCloseButton = (ImageButton) root.findViewById(R.id.closeButton);
        imgBack = (ImageButton) root.findViewById(R.id.fragment_back);
        fragmentLayout = (LinearLayout) root.findViewById(R.id.dialog_content);
        search = (SearchView) root.findViewById(R.id.searchView);
        scrollView = (ScrollView) root.findViewById(R.id.scrollContactDetail);
        contactPerson = (TextView) root.findViewById(R.id.dialog_title_text);
        rlProgressBar = (RelativeLayout) root.findViewById(R.id.progressLayoutId);
        // Must run after the lookups above, because it installs listeners on search and
        // imageCloseButton.
        openContactList();

        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return root;
    }

    private void openContactList() {
        try {
            contactInfos = new ArrayList<>();
            resolver = getActivity().getContentResolver();
            // A null projection returns every column; sorting ascending by DISPLAY_NAME fixes the
            // order in which LoadContact appends to contactInfos.
            phones = getActivity().getContentResolver().query
                    (ContactsContract.Contacts.CONTENT_URI,
                            null,
                            null,
                            null,
                            ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            // If the query yields no cursor, neither the toast nor the loader runs, and the list
            // stays empty.
            if (phones != null) {
                // With zero contacts only a toast is shown; the search and close listeners below
                // are still installed.
                if (phones.getCount() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();
                } else {
                    // A new task is created on each call because an AsyncTask instance can be
                    // executed only once.
                    loadContact = new LoadContact();
                    loadContact.execute();
                }
            }

            // Give the search field a white background
            int searchPlateId = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = search.findViewById(searchPlateId);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.WHITE);
            }

            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit handling to the SearchView's default
                    // behaviour.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {

                    final String text = s;
                    // Blank or whitespace-only queries are passed on as an empty filter, so
                    // clearing the field shows the whole list again. Text is trimmed before
                    // filtering, so " ab " filters as "ab".
                    if (adapter != null && text != null) {
                        adapter.filter(text.trim());
                    }
                    return false;
                }
            });

            imageCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling means onPostExecute will not run, so no adapter is attached after
                    // the dialog has gone.
                    if (loadContact != null)
                        loadContact.cancel(true);

                    dismiss();
                }
            });
        } catch (Exception exception) {
            // Any failure during setup is only logged; the dialog stays open with whatever was
            // wired before the exception.
            Log.e("ImportContactDialogFragment ","Exception ",exception);
        }


    }

    /**
     * Sizes a ListView to the full height of all its rows so it can sit inside the ScrollView
     * without scrolling itself. Each row is measured and the heights are summed, then dividers are
     * added; for example three 48 px rows with a 2 px divider give 144 + 2 × 2 = 148 px. Null
     * lists and lists without an adapter are left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View view = null;
        // The list's width is wrapped in an UNSPECIFIED spec, so rows are measured with no width
        // constraint.
        int listWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so adapters that recycle
            // views measure one view repeatedly.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(listWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(listWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one; a single row adds no divider
        // height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Switches the dialog from the contact list to the detail view for one contact and wires the
     * selection and OK handling. Phone numbers may be toggled on and off, while email and address
     * keep one current choice each.
     */
    private void openContactDetail(final Contacts data) {
        scrollView.setVisibility(View.VISIBLE);
        setListViewHeightBasedOnChildren(null);
        imgBack.setVisibility(View.VISIBLE);
        linearLayoutContactDetails.setVisibility(View.VISIBLE);
        searchlayout.setVisibility(View.GONE);
        contactsList.setVisibility(View.GONE);
        listViewPhone.setVisibility(View.VISIBLE);
        listViewEmail.setVisibility(View.VISIBLE);
        listViewAddress.setVisibility(View.VISIBLE);
        // The font is loaded from assets each time a contact's details are opened.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/boschsans_regular.ttf");

        contactPerson.setText(data.getName());
        // Names longer than five characters are forced onto one line in the title.
        if (data.getName().length() > 5) {
            contactPerson.setSingleLine(true);
        }

        txPhoneHeaderFont.setTypeface(mFont_boschsans_regular);
        txEmailHeaderFont.setTypeface(mFont_boschsans_regular);
        txAddressHeaderFont.setTypeface(mFont_boschsans_regular);



        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contactsViewTwo = inflater2.inflate(R.layout.single_select_contact_list, null);
        CheckedTextView checkedTextView = (CheckedTextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
        checkedTextView.setTypeface(mFont_boschsans_regular);

        // Holds the chosen values copied on OK: slot 1 email, 2 street, 3 postal code, 4 city, 5
        // country.
        final String[] detailSelect = new String[6];
        // Selected phone numbers in the order they were chosen; the OK handler joins them with
        // commas.
        final List<String> phoneNums = new ArrayList<String>();

        // A contact without numbers hides the phone section, leaving phoneNums empty so OK writes
        // an empty phone field.
        if (data.getPhoneList() == null || data.getPhoneList().size() == 0) {
            listViewPhone.setAdapter(null);
            listViewPhone.setVisibility(View.GONE);
        } else {
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.single_select_contact_list, data.getPhoneList());
            listViewPhone.setAdapter(adapter);
            setListViewHeightBasedOnChildren(listViewPhone);
            // The first number is checked and preselected, so pressing OK without any tap copies
            // just that number.
            listViewPhone.setItemChecked(0,true);
            phoneNums.add(data.getPhoneList().get(0));

            TextView checkedTextView2 = (TextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
            checkedTextView2.setTypeface(mFont_boschsans_regular);
        }

        // With no emails the section is hidden and detailSelect[1] stays null, which clears the
        // email field on OK.
        if (data.getEmailList() == null || data.getEmailList().isEmpty() || data.getEmailList().size() == 0) {
            listViewEmail.setAdapter(null);
            listViewEmail.setVisibility(View.GONE);
        } else {
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.single_select_contact_list, data.getEmailList());
            listViewEmail.setAdapter(adapter);
            setListViewHeightBasedOnChildren(listViewEmail);
            listViewEmail.setItemChecked(0, true);
            detailSelect[1] = data.getEmailList().get(0);

            TextView checkedTextView2 = (TextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
            checkedTextView2.setTypeface(mFont_boschsans_regular);
        }
        if (data.getAddressList() == null || data.getAddressList().isEmpty() || data.getAddressList().size() == 0) {
            listViewAddress.setAdapter(null);
            listViewAddress.setVisibility(View.GONE);
        } else {
            List<String> arrayList = new ArrayList<>();
            // Builds one display string per address. For street "Main St 1", postal code "12345",
            // city "Town", country "Land" and no PO box the result is "Main St 1  \n12345 Town
            // \nLand"; a null street starts the string with a single space.
            for (ContactPersonAddress contactPersonAddress : data.getAddressList()) {
                String address;
                if (contactPersonAddress.getStreet() != null) {
                    address = contactPersonAddress.getStreet() + " ";
                } else {
                    address = " ";
                }
                if (contactPersonAddress.getPoBoxNumber() != null) {
                    address += " " + contactPersonAddress.getPoBoxNumber();
                }
                if (contactPersonAddress.getPostalCode() != null) {
                    address += " \n" + contactPersonAddress.getPostalCode();
                }
                if (contactPersonAddress.getCity() != null) {
                    address += " " + contactPersonAddress.getCity();
                }
                if (contactPersonAddress.getCountry() != null) {
                    address += " \n" + contactPersonAddress.getCountry();
                }

                arrayList.add(address);
            }
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.single_select_contact_list, arrayList);
            listViewAddress.setAdapter(adapter);
            setListViewHeightBasedOnChildren(listViewAddress);
            listViewAddress.setItemChecked(0, true);
            // The first address is preselected into slots 2 to 5; the PO box shown in the list is
            // not copied.
            detailSelect[2] = data.getAddressList().get(0).getStreet();
            detailSelect[3] = data.getAddressList().get(0).getPostalCode();
            detailSelect[4] = data.getAddressList().get(0).getCity();
            detailSelect[5] = data.getAddressList().get(0).getCountry();

            TextView checkedTextView2 = (TextView) contactsViewTwo.findViewById(R.id.contactDetailItem);
            checkedTextView2.setTypeface(mFont_boschsans_regular);
        }

        listViewPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping toggles the tapped number's membership: present means remove, absent
                // means add. Matching is by string value, so two equal numbers on one contact
                // share one entry.
                if (phoneNums !=null) {
                    if (!phoneNums.contains(data.getPhoneList().get(position)))
                        phoneNums.add(data.getPhoneList().get(position));
                    else
                        phoneNums.remove(data.getPhoneList().get(position));
                }
            }
        });

        listViewEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last tapped email is kept.
                detailSelect[1] = data.getEmailList().get(position);
            }
        });
        listViewAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The four parts of the tapped address overwrite the previous choice together.
                detailSelect[2] = data.getAddressList().get(position).getStreet();
                detailSelect[3] = data.getAddressList().get(position).getPostalCode();
                detailSelect[4] = data.getAddressList().get(position).getCity();
                detailSelect[5] = data.getAddressList().get(position).getCountry();
            }
        });
        okBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target fields are looked up by id in the host activity's layout, so the
                // activity must contain these edit fields.
                dismiss();
                ((EditText) getActivity().findViewById(R.id.editConatctPerson)).setText(data.getName().toString());

                // Joins the numbers with commas and no trailing comma: ["111", "222"] gives
                // "111,222", and an empty list gives "".
                String phoneNumbers = "";
                for (int i = 0; i < phoneNums.size(); i++) {
                    if (i == phoneNums.size()-1)
                        phoneNumbers += phoneNums.get(i);
                    else
                        phoneNumbers += phoneNums.get(i) + ",";
                }
                ((EditText) getActivity().findViewById(R.id.editPhone)).setText(phoneNumbers);
                ((EditText) getActivity().findViewById(R.id.editEmail)).setText(detailSelect[1]);
                ((EditText) getActivity().findViewById(R.id.editStreet)).setText(detailSelect[2]);
                ((EditText) getActivity().findViewById(R.id.editZip)).setText(detailSelect[3]);
                ((EditText) getActivity().findViewById(R.id.editCity)).setText(detailSelect[4]);
                ((EditText) getActivity().findViewById(R.id.editCountry)).setText(detailSelect[5]);
            }
        });

        imageCloseButton.setVisibility(View.VISIBLE);
        // Replaces the list-mode listener; the loader has already finished here, since rows can
        // only be tapped after onPostExecute, so only dismissal is needed.
        imageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Returns to list mode without reloading: the loaded contacts and adapter are kept, and
        // the title is reset to the contacts string.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPerson.setText(getResources().getString(R.string.contacts));
                fragmentLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                imgBack.setVisibility(View.GONE);
                linearLayoutContactDetails.setVisibility(View.GONE);
                searchlayout.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Builds the Contacts list off the UI thread, then attaches it to the list view once done. It
     * reads the phones cursor prepared by openContactList.
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Search is hidden while loading and shown again in onPostExecute, when the adapter
            // exists.
            searchlayout.setVisibility(View.GONE);
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (phones != null) {
                while (phones.moveToNext()) {
                    List<String> phoneList = new ArrayList<String>();
                    List<String> emailList = new ArrayList<String>();
                    List<ContactPersonAddress> addressList = new ArrayList<>();
                    // The contact's _ID is used as the CONTACT_ID filter in the three data queries
                    // below.
                    String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Queries go through the application context's resolver, so the loop does not
                    // use the fragment's activity; the contact id is bound as a selection
                    // argument.
                    Cursor cp = MeasuringMasterApp.getMMAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {contactId}, null);
                    while (cp.moveToNext()) {
                        String phoneNumber = cp.getString(cp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneList.add(phoneNumber);
                    }
                    cp.close();
                    Cursor cp1 = MeasuringMasterApp.getMMAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
                    while (cp1.moveToNext()) {
                        String emailNumber = cp1.getString(cp1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        emailList.add(emailNumber);
                    }
                    cp1.close();
                    Cursor cp2 = MeasuringMasterApp.getMMAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contactId.toString(), null, null);
                    while (cp2.moveToNext()) {
                        String str = cp2.getString(cp2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String poBox = cp2.getString(cp2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String city = cp2.getString(cp2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String country = cp2.getString(cp2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalcode = cp2.getString(cp2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        ContactPersonAddress contactPersonAddress = new ContactPersonAddress();
                        contactPersonAddress.setCountry(country);
                        contactPersonAddress.setCity(city);
                        contactPersonAddress.setStreet(str);
                        contactPersonAddress.setPostalCode(postalcode);
                        contactPersonAddress.setPoBoxNumber(poBox);
                        addressList.add(contactPersonAddress);
                    }
                    // Each per-contact cursor is closed right after its rows are read, before the
                    // next contact is processed.
                    cp2.close();
                    Contacts contacts = new Contacts();
                    contacts.setName(name);
                    contacts.setPhoneList(phoneList);
                    contacts.setEmailList(emailList);
                    contacts.setAddressList(addressList);
                    // Appended in the outer cursor's order, so contactInfos is sorted by display
                    // name.
                    contactInfos.add(contacts);
                }
            } else {
                // With no cursor nothing is loaded; onPostExecute still runs and attaches an
                // adapter over the empty list.
                Log.e("Cursor close 1", "----------------");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground returns, and not at all if the task was
            // cancelled.
            rlProgressBar.setVisibility(View.GONE);
            searchlayout.setVisibility(View.VISIBLE);


            adapter = new ContactListAdapter(contactInfos, getActivity());
            contactsList.setAdapter(adapter);

            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

                    // The tapped position is used directly as an index into contactInfos.
                    Contacts contacts = contactInfos.get(position);
                    openContactDetail(contacts);
                }
            });

            // Fast scrolling adds a drag handle for long contact lists.
            contactsList.setFastScrollEnabled(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // The task never publishes progress, so this only keeps the default behaviour.
            super.onProgressUpdate(values);
        }


    }
}
