package com.bosch.measuringmaster.projects;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.ListView;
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

import static com.bosch.measuringmaster.AppFlow.type;
import static org.junit.Assert.assertEquals;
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
        assertEquals(99, shadowOf(entry).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, EntryCustomerDataPhone.class), 99, shadowOf(entry).getResultIntent());
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);

        assertEquals("Attic", text(project, R.id.textProjectName));
        assertEquals("Alice Smith", text(project, R.id.text_customer_name));
        assertEquals("Elm Street 5", text(project, R.id.text_customer_address_line1).trim());
        assertEquals("12345 Springfield", text(project, R.id.text_customer_address_line2));
        assertEquals("Utopia", text(project, R.id.text_customer_address_line3));
        assertEquals("555-1234", text(project, R.id.text_customer_phone_number));
        assertEquals("alice@example.org", text(project, R.id.text_customer_email_address));

        AppFlow.click(project, R.id.btn_edit_project);
        EntryCustomerDataPhone edit = AppFlow.follow(project, EntryCustomerDataPhone.class);
        assertEquals("Elm Street 5", ((EditText) edit.findViewById(R.id.editStreet)).getText().toString());
        type(edit, R.id.editConatctPerson, "Bob Jones");
        type(edit, R.id.editStreet, "Oak Road 7");
        AppFlow.click(edit, R.id.btn_create_project);
        assertEquals(120, shadowOf(edit).getResultCode());
        shadowOf(project).receiveResult(shadowOf(project).getNextStartedActivityForResult().intent, 120, null);
        AppFlow.idle();
        assertEquals("Bob Jones", text(project, R.id.text_customer_name));
        assertEquals("Oak Road 7", text(project, R.id.text_customer_address_line1).trim());

        ProjectModel saved = ProjectManagerImpl.newInstance(main).getProjectById(MeasuringMasterApp.getSelectedprojID());
        assertEquals("Bob Jones", saved.getCustomerName());
        assertEquals("Oak Road 7", saved.getStreet());
        assertEquals("Springfield", saved.getCity());
    }

    /** The content of the dialog fragment shown under the tag. */
    static View dialog(FragmentManager fm, String tag) {
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    static void set(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletEntersAndEditsTheCustomerDataInDialogs() {
        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        View entry = dialog(main.getFragmentManager(), "dialog");
        set(entry, R.id.editText_ProjectName, "Barn");
        set(entry, R.id.editConatctPerson, "Carol White");
        set(entry, R.id.editCity, "Shelbyville");
        entry.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        RetrieveCustomerData project = AppFlow.follow(main, RetrieveCustomerData.class);
        assertEquals("Barn", text(project, R.id.textProjectName));
        assertEquals("Carol White", text(project, R.id.text_customer_name));

        AppFlow.click(project, R.id.btn_edit_project);
        View edit = dialog(project.getFragmentManager(), "dialog");
        assertEquals("Shelbyville", AppFlow.text(edit, R.id.editCity));
        set(edit, R.id.editConatctPerson, "Dan Brown");
        set(edit, R.id.editPhone, "555-9876");
        edit.findViewById(R.id.btn_create_project).performClick();
        AppFlow.idle();
        assertEquals("Dan Brown", text(project, R.id.text_customer_name));
        assertEquals("555-9876", text(project, R.id.text_customer_phone_number));
        ProjectModel saved = ProjectManagerImpl.newInstance(main).getProjectById(MeasuringMasterApp.getSelectedprojID());
        assertEquals("Dan Brown", saved.getCustomerName());
        assertEquals("Shelbyville", saved.getCity());
    }

    /** The phone's address book, holding one contact with the columns the import reads. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String kind = uri.getLastPathSegment();
            if (kind.equals("contacts")) {
                return row(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, "7", "Erin Green");
            } else if (kind.equals("postals")) {
                return row(new String[]{StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.CITY,
                        StructuredPostal.COUNTRY, StructuredPostal.POSTCODE}, "Pine Lane 3", null, "Ogdenville", "Utopia", "54321");
            }
            return row(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, kind.equals("phones") ? "555-0101" : "erin@example.org");
        }

        private static Cursor row(String[] columns, Object... values) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactFromThePhoneFillsTheCustomerData() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        MainActivity main = AppFlow.start();
        AppFlow.click(main, R.id.imgBtnCreateNewProject);
        EntryCustomerDataPhone entry = AppFlow.follow(main, EntryCustomerDataPhone.class);
        AppFlow.click(entry, R.id.btnImportContact);
        View contacts = dialog(entry.getFragmentManager(), "dialog");
        ListView list = contacts.findViewById(R.id.contacts_list);
        AppFlow.await("the contacts", () -> list.getAdapter() != null);
        assertEquals("Erin Green", AppFlow.text(list.getAdapter().getView(0, null, list), R.id.contactName));
        list.performItemClick(null, 0, 0);
        AppFlow.idle();
        assertEquals("Erin Green", AppFlow.text(contacts, R.id.dialog_title_text));
        contacts.findViewById(R.id.okBtn).performClick();
        AppFlow.idle();
        assertEquals("Erin Green", text(entry, R.id.editConatctPerson));
        assertEquals("555-0101", text(entry, R.id.editPhone));
        assertEquals("erin@example.org", text(entry, R.id.editEmail));
        assertEquals("Pine Lane 3", text(entry, R.id.editStreet));
        assertEquals("54321", text(entry, R.id.editZip));
        assertEquals("Ogdenville", text(entry, R.id.editCity));
        assertEquals("Utopia", text(entry, R.id.editCountry));
    }
}
