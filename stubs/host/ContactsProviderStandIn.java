// Stand-in for Android's contacts provider, which Robolectric lacks: phone numbers of contacts in an in-memory database.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

/**
 * Holds one row per phone number: the contact's id, name and lookup key with the number, its type
 * and label, and the starred flag and contact count that make it a frequent contact. Answers
 * Phone.CONTENT_URI (all numbers), Phone.CONTENT_FILTER_URI (name or digits contain the text) and
 * PhoneLookup.CONTENT_FILTER_URI (the contact that has this number). An insert into
 * Phone.CONTENT_URI with at least display_name and data1 (the number) adds a number, to the
 * contact of that name if there is one. The system property start.contacts
 * ("NAME=NUMBER;NAME=NUMBER") adds numbers at start.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int PHONES = 1;
    private static final int PHONES_FILTER = 2;
    private static final int PHONE_LOOKUP = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "contact_id INTEGER, display_name TEXT, display_name_alt TEXT, "
                        + "sort_key TEXT, lookup TEXT, photo_id INTEGER DEFAULT 0, "
                        + "photo_thumb_uri TEXT, starred INTEGER DEFAULT 0, "
                        + "times_contacted INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER, "
                        + "data3 TEXT, data4 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        for (String contact : System.getProperty("start.contacts", "").split(";")) {
            final String[] nameNumber = contact.split("=", 2);
            if (nameNumber.length == 2) {
                final ContentValues values = new ContentValues();
                values.put(Phone.DISPLAY_NAME_PRIMARY, nameNumber[0].trim());
                values.put(Phone.NUMBER, nameNumber[1].trim());
                insert(Phone.CONTENT_URI, values);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final Cursor cursor;
        switch (MATCHER.match(uri)) {
            case PHONES:
                cursor = db.query("phones", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case PHONES_FILTER: {
                final String text = uri.getLastPathSegment();
                // The text is matched anywhere in the name or, as bare digits, anywhere in data4,
                // whereas the platform provider matches names by the start of their words.
                final String digits = text.replaceAll("[^0-9]", "");
                String where = "(display_name LIKE ? ESCAPE '\\' OR data4 LIKE ?)";
                final String[] args = DatabaseUtils.appendSelectionArgs(new String[]{
                        "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%",
                        digits.isEmpty() ? "" : "%" + digits + "%"},
                        selectionArgs == null ? new String[0] : selectionArgs);
                if (selection != null) {
                    where += " AND (" + selection + ")";
                }
                cursor = db.query("phones", projection, where, args, null, null, sortOrder);
                break;
            }
            case PHONE_LOOKUP: {
                final String number = uri.getLastPathSegment();
                String[] columns = projection;
                // With a null projection every column comes back and _id stays the phone row's id,
                // whereas the platform's PhoneLookup _id is always the contact's id.
                if (columns != null) {
                    // PhoneLookup's _id is the contact's id.
                    columns = columns.clone();
                    for (int i = 0; i < columns.length; i++) {
                        if (ContactsContract.PhoneLookup._ID.equals(columns[i])) {
                            columns[i] = "contact_id AS _id";
                        }
                    }
                }
                // Only the first stored number that PhoneNumberUtils.compare accepts is returned,
                // so there is at most one row, where the platform provider returns every matching
                // contact.
                String matchingId = "-1";
                try (Cursor all = db.query("phones", new String[]{"_id", "data1"}, null, null,
                        null, null, null)) {
                    while (all.moveToNext()) {
                        if (PhoneNumberUtils.compare(number, all.getString(1))) {
                            matchingId = all.getString(0);
                            break;
                        }
                    }
                }
                cursor = db.query("phones", columns, "_id=?", new String[]{matchingId}, null, null,
                        null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues row = new ContentValues(values);
        final String name = row.getAsString(Phone.DISPLAY_NAME_PRIMARY);
        long contactId = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(contact_id), 0) + 1 FROM phones", null);
        try (Cursor same = db.query("phones", new String[]{"contact_id"}, "display_name=?",
                new String[]{name}, null, null, null)) {
            if (same.moveToFirst()) {
                contactId = same.getLong(0);
            }
        }
        row.put(Phone.CONTACT_ID, contactId);
        row.put(Phone.LOOKUP_KEY, "lookup" + contactId);
        row.put(Phone.SORT_KEY_PRIMARY, name);
        // data4 gets only the number's digits, not the E.164 form the platform stores as the
        // normalized number.
        row.put(Phone.NORMALIZED_NUMBER, row.getAsString(Phone.NUMBER).replaceAll("[^0-9]", ""));
        if (!row.containsKey(Phone.DISPLAY_NAME_ALTERNATIVE)) {
            row.put(Phone.DISPLAY_NAME_ALTERNATIVE, name);
        }
        if (!row.containsKey(Phone.TYPE)) {
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
        }
        final long id = db.insert("phones", null, row);
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw here; the platform provider supports both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, unlike the platform provider, which returns one for each of these
        // URIs.
        return null;
    }
}
