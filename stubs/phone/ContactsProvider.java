/*
 * Answers only four paths (contacts, data/phones, data and groups) from an in-memory SQLite
 * database that tests fill through its own add methods, unlike the platform contacts provider,
 * which serves many more URIs.
 */
package phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. An in-memory SQLite database answers queries on Contacts, Phone, Data and Groups with
 * the caller's own projection, selection, arguments and sort order; the script fills it. Like the
 * phone's provider, it refuses to be read without READ_CONTACTS.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static ContactsProvider install() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, is_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY, title TEXT UNIQUE)");
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, CAST(EXISTS (SELECT 1 FROM data"
                + " WHERE contact_id = people._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS INTEGER) AS has_phone_number FROM people");
        db.execSQL("CREATE VIEW phones AS SELECT data.*, display_name FROM data JOIN people"
                + " ON people._id = contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    public long addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return db.insert("people", null, values);
    }

    public void addNumber(long contact, String number, int type, boolean primary) {
        ContentValues values = data(contact, Phone.CONTENT_ITEM_TYPE, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.IS_PRIMARY, primary ? 1 : 0);
        db.insert("data", null, values);
    }

    public void addToGroup(long contact, String title) {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        db.insertWithOnConflict("contact_groups", null, group, SQLiteDatabase.CONFLICT_IGNORE);
        long id = DatabaseUtils.longForQuery(db,
                "SELECT _id FROM contact_groups WHERE title = ?", new String[] { title });
        db.insert("data", null, data(contact, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id)));
    }

    private static ContentValues data(long contact, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contact);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, "reading contacts");
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String table(Uri uri) {
        switch (uri.getPath()) {
            case "/contacts": return "contacts";
            case "/data/phones": return "phones";
            case "/data": return "data";
            case "/groups": return "contact_groups";
            default: throw new IllegalArgumentException("no such table: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas the platform contacts provider reports a MIME type
        // for the URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, like update and delete below, throws here, whereas the platform provider accepts
        // writes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
