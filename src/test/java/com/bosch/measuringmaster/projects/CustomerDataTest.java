/*
 * Drives the creation and editing of a project's customer data through the overview and the
 * project screen on three paths. On a phone the form is its own activity, and the test hands its
 * result back by hand. On a wide landscape tablet the same form is a dialog fragment tagged
 * "dialog". In the third path a contact is imported from a fake contacts provider. After each save
 * the test checks the project screen's labels and then looks the project up through a newly made
 * project manager to see what was stored. dialog() and set() reach into a shown dialog's views,
 * and text() reads a label from anywhere in an activity's window.
 */
package com.bosch.measuringmaster.projects;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import remote.contacts.AddressBook;

import java.util.Date;

import static com.bosch.measuringmaster.AppFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerDataTest {

    private static String text(android.app.Activity a, int id) {
        return AppFlow.text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void createdProjectShowsItsCustomerDataAndEditsAreSaved() {
        MainActivity main = AppFlow.start();
        main.findViewById(R.id.imgBtnCreateNewProject).performClick();
        EntryCustomerDataPhone entry = AppFlow.follow(main, EntryCustomerDataPhone.class);
        type(entry, R.id.editText_ProjectName, "Attic");
        type(entry, R.id.editConatctPerson, "Alice Smith");
        type(entry, R.id.editStreet, "Elm Street 5");
        type(entry, R.id.editZip, "12345");
        type(entry, R.id.editCity, "Springfield");
        type(entry, R.id.editCountry, "Utopia");
        type(entry, R.id.editPhone, "555-1234");
        type(entry, R.id.editEmail, "alice@example.org");
        AppFlow.click(entry, R.id.btn_create_project);
        // Saving a new project finishes the entry screen with result code 99 and the entered data
        // as its result intent; passing both to the overview makes it open the project screen.
        assertEquals(99, shadowOf(entry).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, EntryCustomerDataPhone.class), 99, shadowOf(entry).getResultIntent());
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);

        assertEquals("Attic", text(project, R.id.textProjectName));
        assertEquals("Alice Smith", text(project, R.id.text_customer_name));
        assertEquals("Elm Street 5", text(project, R.id.text_customer_address_line1).trim());
        // Zip and city share one line, joined by a space; the street line is trimmed before
        // comparing.
        assertEquals("12345 Springfield", text(project, R.id.text_customer_address_line2));
        assertEquals("Utopia", text(project, R.id.text_customer_address_line3));
        assertEquals("555-1234", text(project, R.id.text_customer_phone_number));
        assertEquals("alice@example.org", text(project, R.id.text_customer_email_address));

        // the project was made some time ago; editing it keeps that date
        Date created = new Date(1600000000000L);
        // The date is set on the in-memory model of the selected project, so the later edit must
        // carry it over into what is saved.
        MeasuringMasterApp.getProjectManager(main).getProjectById(MeasuringMasterApp.getSelectedprojID()).setCreatedDate(created);
        AppFlow.click(project, R.id.btn_edit_project);
        EntryCustomerDataPhone edit = AppFlow.follow(project, EntryCustomerDataPhone.class);
        // The edit screen comes up filled with the project's current data.
        assertEquals("Elm Street 5", ((EditText) edit.findViewById(R.id.editStreet)).getText().toString());
        type(edit, R.id.editConatctPerson, "Bob Jones");
        type(edit, R.id.editStreet, "Oak Road 7");
        AppFlow.click(edit, R.id.btn_create_project);
        // An edit finishes with code 120; the project screen gets that code together with the
        // intent it started the edit with, and then shows the new name and street.
        assertEquals(120, shadowOf(edit).getResultCode());
        shadowOf(project).receiveResult(shadowOf(project).getNextStartedActivityForResult().intent, 120, null);
        AppFlow.idle();
        assertEquals("Bob Jones", text(project, R.id.text_customer_name));
        assertEquals("Oak Road 7", text(project, R.id.text_customer_address_line1).trim());

        // The project is looked up through a newly made manager, not the app's own one; the edited
        // fields, the untouched city and the earlier created date must all be there.
        ProjectModel saved = ProjectManagerImpl.newInstance(main).getProjectById(MeasuringMasterApp.getSelectedprojID());
        assertEquals("Bob Jones", saved.getCustomerName());
        assertEquals("Oak Road 7", saved.getStreet());
        assertEquals("Springfield", saved.getCity());
        assertEquals(created, saved.getCreatedDate());
    }

    /** The content of the dialog fragment shown under the tag. */
    static View dialog(FragmentManager fm, String tag) {
        // If no fragment carries the tag, findFragmentByTag returns null and the cast chain fails
        // with a NullPointerException.
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /**
     * Writes straight into the EditText; the dialog paths have only views, while AppFlow.type is
     * called with an activity and an id.
     */
    static void set(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletEntersAndEditsTheCustomerDataInDialogs() {
        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        // Under the 1280 by 800 dp landscape qualifiers, the create button starts no activity; the
        // form is the fragment tagged "dialog" instead.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        View entry = dialog(main.getFragmentManager(), "dialog");
        set(entry, R.id.editText_ProjectName, "Barn");
        set(entry, R.id.editConatctPerson, "Carol White");
        set(entry, R.id.editCity, "Shelbyville");
        // In the dialog, saving leads straight to the project screen, with no activity result to
        // hand back.
        entry.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        assertEquals("Barn", text(project, R.id.textProjectName));
        assertEquals("Carol White", text(project, R.id.text_customer_name));

        AppFlow.click(project, R.id.btn_edit_project);
        // Editing also opens a "dialog" fragment, this time on the project screen, filled with the
        // stored city.
        View edit = dialog(project.getFragmentManager(), "dialog");
        assertEquals("Shelbyville", AppFlow.text(edit, R.id.editCity));
        set(edit, R.id.editConatctPerson, "Dan Brown");
        set(edit, R.id.editPhone, "555-9876");
        edit.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        // The project screen shows the edited values without any result being passed in.
        assertEquals("Dan Brown", text(project, R.id.text_customer_name));
        assertEquals("555-9876", text(project, R.id.text_customer_phone_number));
        ProjectModel saved = ProjectManagerImpl.newInstance(main).getProjectById(MeasuringMasterApp.getSelectedprojID());
        assertEquals("Dan Brown", saved.getCustomerName());
        assertEquals("Shelbyville", saved.getCity());
    }

    @Test
    public void aContactFromThePhoneFillsTheCustomerData() {
        // The fake address book is registered under the contacts authority, so the app's queries
        // for contacts reach it.
        AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Each entry has an id, a name, phone numbers, emails and one or more addresses; every
        // address array ends with the postal code, which lands in the zip field below.
        book.add("7", "Erin Green", new String[]{"555-0101"}, new String[]{"erin@example.org"},
                new String[]{"Pine Lane 3", null, "Ogdenville", "Utopia", "54321"});
        book.add("8", "Finn Gray", new String[]{"555-0201", "555-0202"}, new String[]{"finn@example.org", "gray@example.org"},
                new String[]{"Oak Road 9", null, "Capital City", "Utopia", "67890"}, new String[]{"Bay Road 1", null, "Cypress Creek", "Utopia", "11111"});
        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        EntryCustomerDataPhone entry = AppFlow.follow(main, EntryCustomerDataPhone.class);
        AppFlow.click(entry, R.id.btnImportContact);
        View contacts = dialog(entry.getFragmentManager(), "dialog");
        ListView list = contacts.findViewById(R.id.contacts_list);
        // The contacts list gets its adapter only after loading, so the test waits for it before
        // searching.
        AppFlow.await("the contacts", () -> list.getAdapter() != null);
        // clearing the search brings the whole list back
        SearchView search = contacts.findViewById(R.id.searchView);
        // The query "finn" leaves one contact; an empty query brings back both, with the second
        // contact at position 1.
        search.setQuery("finn", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Finn Gray", AppFlow.text(list.getAdapter().getView(1, null, list), R.id.contactName));
        // Clicking a contact switches the same dialog to that contact's details, titled with the
        // name.
        list.performItemClick(null, 1, 1);
        AppFlow.idle();
        assertEquals("Finn Gray", AppFlow.text(contacts, R.id.dialog_title_text));
        ListView phones = contacts.findViewById(R.id.listviewPhone);
        // The first email, the first address and the first phone start out checked.
        assertTrue(((ListView) contacts.findViewById(R.id.listviewEmail)).isItemChecked(0));
        assertTrue(((ListView) contacts.findViewById(R.id.listviewAddress)).isItemChecked(0));
        assertTrue(phones.isItemChecked(0));
        // Checking the second phone adds it to the first rather than replacing it, so the phone
        // field gets both numbers joined by a comma.
        phones.performItemClick(null, 1, 1);
        assertTrue(phones.isItemChecked(1));
        contacts.findViewById(R.id.okBtn).performClick();
        AppFlow.idle();
        assertEquals("Finn Gray", text(entry, R.id.editConatctPerson));
        assertEquals("555-0201,555-0202", text(entry, R.id.editPhone));
        assertEquals("finn@example.org", text(entry, R.id.editEmail));
        // Only the checked first address is used, split into the street, zip, city and country
        // fields.
        assertEquals("Oak Road 9", text(entry, R.id.editStreet));
        assertEquals("67890", text(entry, R.id.editZip));
        assertEquals("Capital City", text(entry, R.id.editCity));
        assertEquals("Utopia", text(entry, R.id.editCountry));
    }
}
