// Stand-in for Android's telephony provider, which Robolectric lacks.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Serves content://sms (sms, sms/#, sms/inbox...) and content://mms-sms (threadID?recipient=...,
 * conversations, conversations/#, canonical-addresses) from one in-memory SQLite database per
 * application, shared by the instances registered for each authority.
 */
public class TelephonyProviderStandIn extends ContentProvider {
    private static final WeakHashMap<Context, SQLiteDatabase> sDatabases = new WeakHashMap<>();
    private static final String[] SMS_FOLDERS = {"", "inbox", "sent", "draft", "outbox", "failed",
            "queued"};

    private SQLiteDatabase db() {
        final Context app = getContext().getApplicationContext();
        synchronized (sDatabases) {
            SQLiteDatabase db = sDatabases.get(app);
            if (db == null) {
                db = SQLiteDatabase.create(null);
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                        + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                        + " creator TEXT, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE canonical_addresses"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
                sDatabases.put(app, db);
            }
            return db;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection,
            String[] selectionArgs, final String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final String table;
        if ("sms".equals(uri.getAuthority())) {
            table = "sms";
            selection = smsWhere(path, selection);
        } else if (path.size() > 0 && "threadID".equals(path.get(0))) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {getOrCreateThreadId(uri.getQueryParameters("recipient"))});
            return cursor;
        } else if (path.size() > 0 && path.get(0).startsWith("canonical-address")) {
            table = "canonical_addresses";
            if (path.size() > 1) {
                selection = and(selection, "_id=" + Long.parseLong(path.get(1)));
            }
        } else if (path.size() > 0 && "conversations".equals(path.get(0))) {
            // conversations and conversations/# give rows of the threads table itself, whereas the
            // platform provider gives the latest message of each thread and the messages of that
            // one thread.
            table = "threads";
            if (path.size() > 1) {
                selection = and(selection, "_id=" + Long.parseLong(path.get(1)));
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        if (!"sms".equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Insert not supported " + uri);
        }
        final ContentValues values = new ContentValues(initialValues);
        final List<String> path = uri.getPathSegments();
        if (path.size() == 1 && folderType(path.get(0)) > 0) {
            values.put("type", folderType(path.get(0)));
        }
        if (values.getAsLong("thread_id") == null && values.getAsString("address") != null) {
            values.put("thread_id", getOrCreateThreadId(
                    Collections.singletonList(values.getAsString("address"))));
        }
        if (values.getAsLong("date") == null) {
            values.put("date", System.currentTimeMillis());
        }
        // Nothing updates the thread's message_count, snippet or date after an insert or delete,
        // which the platform's database keeps current, so they keep the values set when the thread
        // was made.
        final long id = db().insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        final Uri result = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        if (!"sms".equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Update not supported " + uri);
        }
        return db().update("sms", values, smsWhere(uri.getPathSegments(), selection),
                selectionArgs);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final List<String> path = uri.getPathSegments();
        if ("sms".equals(uri.getAuthority())) {
            return db().delete("sms", smsWhere(path, selection), selectionArgs);
        }
        if (path.size() == 2 && "conversations".equals(path.get(0))) {
            final long threadId = Long.parseLong(path.get(1));
            final int count = db().delete("sms", and(selection, "thread_id=" + threadId),
                    selectionArgs);
            db().delete("threads", "_id=" + threadId, null);
            return count;
        }
        throw new IllegalArgumentException("Delete not supported " + uri);
    }

    @Override
    public String getType(final Uri uri) {
        // No MIME type is returned, unlike the platform's SMS provider, which gives one for sms
        // URIs.
        return null;
    }

    /**
     * sms/# selects one row, sms/inbox (sent, outbox...) one folder.
     */
    private static String smsWhere(final List<String> path, final String selection) {
        if (path.isEmpty()) {
            return selection;
        }
        // Only the first path segment is read, so sms/inbox/5 selects the whole inbox, where the
        // platform provider selects message 5.
        if (TextUtils.isDigitsOnly(path.get(0))) {
            return and(selection, "_id=" + Long.parseLong(path.get(0)));
        }
        if (folderType(path.get(0)) > 0) {
            return and(selection, "type=" + folderType(path.get(0)));
        }
        throw new IllegalArgumentException("Unknown sms path " + path);
    }

    private static int folderType(final String segment) {
        for (int i = 1; i < SMS_FOLDERS.length; i++) {
            if (SMS_FOLDERS[i].equals(segment)) {
                return i;
            }
        }
        return -1;
    }

    private static String and(final String selection, final String clause) {
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    /**
     * The thread of exactly these recipients; numbers are compared as phone numbers.
     */
    private long getOrCreateThreadId(final List<String> recipients) {
        synchronized (sDatabases) {
            return getOrCreateThreadIdLocked(recipients);
        }
    }

    private long getOrCreateThreadIdLocked(final List<String> recipients) {
        final SQLiteDatabase db = db();
        final List<Long> ids = new ArrayList<>();
        for (final String recipient : recipients) {
            long id = -1;
            try (Cursor cursor = db.query("canonical_addresses", new String[] {"_id", "address"},
                    null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    final String address = cursor.getString(1);
                    if (recipient.contains("@") ? recipient.equalsIgnoreCase(address)
                            : PhoneNumberUtils.compare(recipient, address)) {
                        id = cursor.getLong(0);
                        break;
                    }
                }
            }
            if (id < 0) {
                final ContentValues values = new ContentValues();
                values.put("address", recipient);
                id = db.insert("canonical_addresses", null, values);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        final String recipientIds = TextUtils.join(" ", ids);
        try (Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids=?",
                new String[] {recipientIds}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        final ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }
}
