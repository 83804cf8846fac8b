package com.bosch.measuringmaster.projects;

import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;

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
}
