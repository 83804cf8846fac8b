/*
 * Stand-in for the phone's contacts provider, which Robolectric does not have; tests only, not part
 * of the app. It holds the contacts a test adds and answers each query with the rows of the contact
 * id asked for, in the columns the import reads.
 */
package remote.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressBook extends ContentProvider {
    /** Rows as {kind (the query URI's last segment), contact id, column values...}. */
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds a contact; each postal address is street, PO box, city, country, postcode. */
    public void add(String id, String name, String[] phones, String[] mails, String[]... postals) {
        rows.add(new Object[]{"contacts", id, id, name});
        for (String phone : phones) rows.add(new Object[]{"phones", id, phone});
        for (String mail : mails) rows.add(new Object[]{"emails", id, mail});
        for (String[] postal : postals) rows.add(new Object[]{"postals", id, postal[0], postal[1], postal[2], postal[3], postal[4]});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String kind = uri.getLastPathSegment();
        String id = args != null ? args[0] : selection == null ? null : selection.substring(selection.indexOf('=') + 1).trim();
        // The columns are fixed per kind and the projection is ignored, so emails also come back
        // under Phone.NUMBER; the contacts provider returns the columns asked for.
        MatrixCursor cursor = new MatrixCursor(kind.equals("contacts")
                ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}
                : kind.equals("postals") ? new String[]{StructuredPostal.STREET, StructuredPostal.POBOX,
                StructuredPostal.CITY, StructuredPostal.COUNTRY, StructuredPostal.POSTCODE}
                : new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (Object[] row : rows) {
            if (row[0].equals(kind) && (id == null || row[1].equals(id))) {
                cursor.addRow(Arrays.copyOfRange(row, 2, row.length));
            }
        }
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
