/*
 * Gives read-only cursor access to the flag and label tables through an Android content provider.
 * Static URI constants and builders make the content URIs, and a static UriMatcher maps each path
 * to an integer code that query() and getType() switch on. Plain and single-row requests run
 * through a SQLiteQueryBuilder on the table of the same name, while the three wrapped paths run
 * raw SQL built by WrappedDrawerFlagsData and WrappedDrawerLabelsData. Each cursor returned by
 * query() is registered for change notifications on its request URI, which the static notify
 * methods fire so observers can re-query. Insert, delete and update always throw.
 */
package com.brabetia.spamhound.datamodel;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerFlagsData;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerLabelsData;

import java.util.List;

// "Content Provider" providing read Access to SpamHound's flags and labels.
public class FlagLabelContentProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.brabetia.spamhound.datamodel.FlagLabelContentProvider";
    private static final String CONTENT_AUTHORITY = "content://" + AUTHORITY + "/";
    private static final String FLAGS = "flags";
    private static final String LABELS = "labels";

    /**
     * The path segment and the table name are the same string, so a flags/... URI queries the
     * flags table directly; changing one without the other breaks that link.
     */
    private static final String FLAG_QUERY = FLAGS;

    private static final String LABEL_QUERY = LABELS;

    public static final Uri FLAG_URI = Uri.parse(CONTENT_AUTHORITY + FLAG_QUERY);

    public static final Uri LABEL_URI = Uri.parse(CONTENT_AUTHORITY + LABEL_QUERY);

    private static final String WRAPPED_FLAG_QUERY = "wrapped_flags";
    public static final Uri WRAPPED_FLAG_URI = Uri.parse(CONTENT_AUTHORITY + WRAPPED_FLAG_QUERY);

    private static final String WRAPPED_LABEL_QUERY = "wrapped_labels";
    public static final Uri WRAPPED_LABEL_URI = Uri.parse(CONTENT_AUTHORITY + WRAPPED_LABEL_QUERY);

    private static final String WRAPPED_LABEL_ALL_MESSAGES_QUERY = "wrapped_label_all_messages";
    public static final Uri WRAPPED_LABEL_ALL_MESSAGES_URI = Uri.parse(CONTENT_AUTHORITY + WRAPPED_LABEL_ALL_MESSAGES_QUERY);

    /**
     * With buildConversationFlagUri this yields paths such as flags/conversation/<id>.
     */
    public static final Uri CONVERSATION_FLAG_URI =
        Uri.parse(CONTENT_AUTHORITY + FLAG_QUERY + "/conversation");
    public static final Uri CONVERSATION_LABELS_URI =
        Uri.parse(CONTENT_AUTHORITY + LABEL_QUERY + "/conversation");

    /**
     * These codes only need to be distinct; query() and getType() dispatch on them.
     */
    private static final int FLAGS_QUERY_CODE = 10;
    private static final int FLAG_QUERY_CODE = 20;
    private static final int LABEL_QUERY_CODE = 30;
    private static final int LABELS_QUERY_CODE = 40;
    private static final int WRAPPED_FLAGS_QUERY_CODE = 50;
    private static final int WRAPPED_LABELS_QUERY_CODE = 60;
    private static final int WRAPPED_LABELS_ALL_MESSAGES_QUERY_CODE = 70;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        sURIMatcher.addURI(AUTHORITY, FLAG_QUERY, FLAGS_QUERY_CODE);
        // The "#" wildcard matches only a numeric segment, so flags/7 gets FLAG_QUERY_CODE while
        // flags/abc matches nothing and query() throws "Unknown URI".
        sURIMatcher.addURI(AUTHORITY, FLAG_QUERY + "/#", FLAG_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, LABEL_QUERY, LABELS_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, LABEL_QUERY + "/#", LABEL_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, WRAPPED_FLAG_QUERY, WRAPPED_FLAGS_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, WRAPPED_LABEL_QUERY, WRAPPED_LABELS_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, WRAPPED_LABEL_ALL_MESSAGES_QUERY, WRAPPED_LABELS_ALL_MESSAGES_QUERY_CODE);
    }

    public static final String TAG = "FlagLabelContentProvider";
    private DatabaseHelper mDatabaseHelper;
    private DatabaseWrapper mDatabaseWrapper;

    public FlagLabelContentProvider()
    {}

    /**
     * Notifies the plain and both wrapped label URIs, so cursors from any label query can refresh,
     * then broadcasts a drawer-update action.
     */
    public static void notifyAllLabelsChanged()
    {
        final ContentResolver cr = Factory.get().getApplicationContext().getContentResolver();
        cr.notifyChange(FlagLabelContentProvider.LABEL_URI, null);
        cr.notifyChange(FlagLabelContentProvider.WRAPPED_LABEL_URI, null);
        cr.notifyChange(FlagLabelContentProvider.WRAPPED_LABEL_ALL_MESSAGES_URI, null);
        Factory.get().getApplicationContext().sendBroadcast(new Intent("spamhound.action.update_main_drawer"));
    }

    /**
     * Covers the plain and wrapped flag URIs only; unlike the label version it sends no broadcast.
     */
    public static void notifyAllFlagsChanged()
    {
        final ContentResolver cr = Factory.get().getApplicationContext().getContentResolver();
        cr.notifyChange(FlagLabelContentProvider.FLAG_URI, null);
        cr.notifyChange(FlagLabelContentProvider.WRAPPED_FLAG_URI, null);
    }

    public static Uri buildFlagUri(final String id)
    {
        final Uri.Builder builder = FLAG_URI.buildUpon();
        builder.appendPath(id);
        return builder.build();
    }

    public static Uri buildLabelUri(final String id)
    {
        final Uri.Builder builder = LABEL_URI.buildUpon();
        builder.appendPath(id);
        return builder.build();
    }

    public static Uri buildConversationFlagUri(final String id)
    {
        final Uri.Builder builder = CONVERSATION_FLAG_URI.buildUpon();
        builder.appendPath(id);
        return builder.build();
    }

    public static Uri buildConversationLabelsUri(final String id)
    {
        final Uri.Builder builder = CONVERSATION_LABELS_URI.buildUpon();
        builder.appendPath(id);
        return builder.build();
    }

    /**
     * Constructs a {@link DatabaseWrapper} based on {@link #getDatabase()}, ensuring the same
     * instance is returned.
     */
    private DatabaseWrapper getDatabaseWrapper()
    {
        // Created on first use and cached in the field, so later calls reuse one wrapper;
        // mDatabaseHelper must already be set by onCreate().
        if (mDatabaseWrapper == null)
        {
            mDatabaseWrapper = mDatabaseHelper.getDatabase();
        }
        return mDatabaseWrapper;
    }

    @Override
    public boolean onCreate()
    {
        // Getting the helper through the overridable getDatabase() lets a subclass supply a
        // different helper.
        mDatabaseHelper = getDatabase();
        return true;
    }

    /**
     * Creates an instance of {@link DatabaseHelper} to be used in {@link #getDatabaseWrapper()}.
     */
    protected DatabaseHelper getDatabase()
    {
        return DatabaseHelper.getInstance(getContext());
    }

    @Override
    @Nullable
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection, @Nullable String selection,
        @Nullable String[] selectionArgs, @Nullable final String sortOrder)
    {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final int match = sURIMatcher.match(uri);
        // Plain and single-row cases fall through to the shared builder query below; the wrapped
        // cases return their own cursor and ignore projection, selection and sortOrder.
        switch (match)
        {
            case FLAGS_QUERY_CODE:
                // requesting flags without a specific id returns all flags
                qb.setTables(FLAGS);
                break;

            case LABELS_QUERY_CODE:
                // requesting labels without a specific id returns all labels
                qb.setTables(LABELS);
                break;

            case FLAG_QUERY_CODE:
            case LABEL_QUERY_CODE:
            {
                qb.setTables(match == FLAG_QUERY_CODE ? FLAGS : LABELS);

                // the second path segment is the requested row id
                final List<String> pathSegments = uri.getPathSegments();
                // A matching URI such as flags/7 has exactly two segments, "flags" and "7"; this
                // check guards the get(1) below.
                if (pathSegments.size() != 2)
                {
                    throw new IllegalArgumentException("Malformed URI " + uri);
                }
                qb.appendWhere("_id=?");
                // The row id must come first because the appendWhere clause precedes the caller's
                // selection in the final WHERE text; for flags/7 with selectionArgs {"x"} the
                // arguments become {"7", "x"}.
                selectionArgs = prependArgs(selectionArgs, pathSegments.get(1));
                break;
            }
            case WRAPPED_FLAGS_QUERY_CODE:
                return queryWrappedFlags(uri);
            case WRAPPED_LABELS_QUERY_CODE:
                {
                    // The caller's selectionArgs are passed to the query-string builder rather
                    // than bound as SQL parameters; the raw query below runs with no bind
                    // arguments.
                    return queryWrappedLabels(uri, selectionArgs);
                }
            case WRAPPED_LABELS_ALL_MESSAGES_QUERY_CODE:
            {
                return queryWrappedLabelsAllMessages(uri, selectionArgs);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        final DatabaseWrapper dbWrapper = getDatabaseWrapper();
        final Cursor cursor = dbWrapper.query(qb, projection, selection, selectionArgs, null, null,
            sortOrder, null /* limit */);
        // Registering the request URI lets the notify methods above make observers of this cursor
        // re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns a new array with newArgs first and the existing arguments after them. With null or
     * empty newArgs the original array, possibly null, is returned unchanged.
     */
    private String[] prependArgs(final String[] selectionArgs, final String... newArgs)
    {
        if (newArgs == null || newArgs.length == 0)
        {
            return selectionArgs;
        }
        else
        {
            // A null selectionArgs counts as length 0, so prepending "7" to null gives {"7"}.
            final int existingLen = (selectionArgs == null ? 0 : selectionArgs.length);
            final int newLen = newArgs.length;
            final String[] composite = new String[existingLen + newLen];

            System.arraycopy(newArgs, 0, composite, 0, newLen);
            if(existingLen > 0)
            {
                System.arraycopy(selectionArgs, 0, composite, newLen, existingLen);
            }
            return composite;
        }
    }

    private Cursor queryWrappedFlags(final Uri uri)
    {
        // The raw SQL comes complete from WrappedDrawerFlagsData, so no caller input reaches this
        // query.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        String rawQueryString = WrappedDrawerFlagsData.getDrawerWrappedFlagQuery();
        Cursor c = db.rawQuery(rawQueryString, null);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private Cursor queryWrappedLabels(final Uri uri, String... args)
    {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        String rawQueryString = WrappedDrawerLabelsData.getDrawerWrappedLabelQuery(args);
        Cursor c = db.rawQuery(rawQueryString, null);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private Cursor queryWrappedLabelsAllMessages(final Uri uri, String... args)
    {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final String rawQueryString = WrappedDrawerLabelsData.getDrawerWrappedLabelQueryAllMessages(args);
        final Cursor c = db.rawQuery(rawQueryString, null);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    @Nullable
    public String getType(@NonNull final Uri uri)
    {
        // The prefix is the cursor directory type, so a flags URI gives
        // vnd.android.cursor.dir/vnd.android.messaging.flags.
        final StringBuilder mimeType = new StringBuilder();
        mimeType.append(ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
            + "vnd.android.messaging"
            + ".");

        // Only the two all-rows URIs have a type; single-row and wrapped URIs throw here even
        // though query() accepts them.
        switch (sURIMatcher.match(uri))
        {
            case FLAGS_QUERY_CODE:
                mimeType.append(FLAGS);
                break;

            case LABELS_QUERY_CODE:
                mimeType.append(LABELS);
                break;

            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        return mimeType.toString();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        // Insert throws IllegalStateException, while delete and update throw
        // IllegalArgumentException, so callers catching one type will not catch all three.
        throw new IllegalStateException("Insert not supported " + uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        // Rows can be read through this provider but never deleted through it.
        throw new IllegalArgumentException("Delete not supported: " + uri);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        // Rows can be read through this provider but never updated through it.
        throw new IllegalArgumentException("Update not supported: " + uri);
    }
}
