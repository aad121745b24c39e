/*
 * Exposes the rules table through content URIs: "rules" for the whole table and "rules/#" for one
 * row by numeric id. Each operation first maps its URI through the shared static UriMatcher, then
 * runs against a DatabaseWrapper fetched lazily from the DatabaseHelper set in onCreate, so
 * onCreate must run before query, insert, delete or update. Query results watch their own URI for
 * change notifications, insert notifies on the new row's URI, and notifyAllRulesChanged lets other
 * code notify the whole table URI.
 */
package com.brabetia.spamhound.datamodel;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brabetia.spamhound.Factory;

/**
 * Provides access to the rules table.
 */

public class RuleContentProvider extends ContentProvider {

    /**
     * Static and built on the application context from Factory, so code that changed rules can
     * call it without a provider instance.
     */
    public static void notifyAllRulesChanged() {
        Context context = Factory.get().getApplicationContext();
        context.getContentResolver().notifyChange(RULES_URI, null);
    }

    public static final String TAG = RuleContentProvider.class.getSimpleName();

    private static final int RULES_QUERY_CODE = 10;

    private static final int RULE_QUERY_CODE = 20;

    public static final String AUTHORITY = "com.brabetia.spamhound.datamodel.RuleContentProvider";

    private static final String CONTENT_AUTHORITY = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/";

    private static final String RULES_QUERY = "rules";

    public static final Uri RULES_URI = Uri.parse(CONTENT_AUTHORITY + RULES_QUERY);

    private static final UriMatcher sURIMatcher;

    static {
        // NO_MATCH makes match() return -1 for any URI not registered below, which every switch
        // here sends to its default branch.
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(AUTHORITY, RULES_QUERY, RULES_QUERY_CODE);
        // "#" matches one all-digit segment, so "rules/7" gets RULE_QUERY_CODE while "rules/abc"
        // gets no match.
        sURIMatcher.addURI(AUTHORITY, RULES_QUERY + "/#", RULE_QUERY_CODE);
    }

    private DatabaseWrapper mDatabaseWrapper;

    private DatabaseHelper mDatabaseHelper;

    /**
     * Fetched on first use rather than in onCreate; it relies on mDatabaseHelper already being
     * set.
     */
    private DatabaseWrapper getDatabaseWrapper() {
        if (mDatabaseWrapper == null) {
            mDatabaseWrapper = mDatabaseHelper.getDatabase();
        }
        return mDatabaseWrapper;
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = getDatabase();
        return true;
    }

    /**
     * Protected, so a subclass can override which helper the provider uses.
     */
    protected DatabaseHelper getDatabase() {
        return DatabaseHelper.getInstance(getContext());
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriCode = sURIMatcher.match(uri);
        switch (uriCode) {
            case RULES_QUERY_CODE: {
                queryBuilder.setTables(RULES_QUERY);
                break;
            }
            case RULE_QUERY_CODE: {
                queryBuilder.setTables(RULES_QUERY);
                if (uri.getPathSegments().size() == 2) {
                    queryBuilder.appendWhere("_id=?");
                    // The id is put first in the args because the appended "_id=?" comes before
                    // any caller placeholders in the built WHERE clause. Example: "rules/7" with
                    // selection "enabled=?" and args ["1"] binds "7" to _id and "1" to enabled.
                    selectionArgs = prependArgs(selectionArgs, uri.getPathSegments().get(1));
                } else {
                    throw new IllegalArgumentException("Malformed URI " + uri);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = getDatabaseWrapper().query(queryBuilder, projection, selection,
                selectionArgs, null, null, sortOrder, null);
        // Ties the cursor to this URI so it is told when a change is notified on it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns a new array with args first, then selectionArgs. Example: selectionArgs null and
     * args ["7"] give ["7"]; selectionArgs ["1"] gives ["7", "1"]. Empty or null args return
     * selectionArgs itself.
     */
    private String[] prependArgs(String[] selectionArgs, String... args) {
        // NOTE: not the most efficient solution, but since there will be only one argument
        // to prepend, that will do the work
        if (args == null || args.length == 0) {
            return selectionArgs;
        }
        int originArgsLength = selectionArgs == null ? 0 : selectionArgs.length;
        String[] newArgs = new String[originArgsLength + args.length];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        if (originArgsLength > 0) {
            System.arraycopy(selectionArgs, 0, newArgs, args.length, originArgsLength);
        }
        return newArgs;
    }

    @Override
    public String getType(Uri uri) {
        StringBuilder type = new StringBuilder(ContentResolver.CURSOR_DIR_BASE_TYPE).append(
                "/vnd.android.messaging.");
        // Only the table URI has a type; a single-row URI such as "rules/7" falls to the default
        // and throws.
        switch (sURIMatcher.match(uri)) {
            case RULES_QUERY_CODE:
                type.append(RULES_QUERY);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned row id becomes the last segment of the result, e.g. 12 gives
        // ".../rules/12".
        long id = getDatabaseWrapper().insert(RULES_QUERY, null, values);
        Uri returnUri = ContentUris.withAppendedId(RULES_URI, id);
        getContext().getContentResolver().notifyChange(returnUri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sURIMatcher.match(uri)) {
            case RULES_QUERY_CODE:
                // A table URI leaves the caller's selection and args untouched.
                Log.d(TAG, "got result code: " + RULES_QUERY_CODE);
                break;
            case RULE_QUERY_CODE:
                // The matcher's "#" allows only digits here, so the id is a plain number when put
                // into the SQL text. Example: "rules/7" with selection "enabled=0" becomes
                // "(enabled=0) AND _id = 7".
                String ruleId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // The id from the path is combined with any caller selection using AND, so the
                    // row must match both; the parentheses keep an OR in the selection inside it.
                    selection = "_id = " + ruleId;
                } else {
                    selection = "(" + selection + ") AND _id = " + ruleId;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        return getDatabaseWrapper().delete(RULES_QUERY, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (sURIMatcher.match(uri)) {
            case RULES_QUERY_CODE:
                // As in delete, a table URI keeps the caller's selection unchanged.
                Log.d(TAG, "got result code: " + RULES_QUERY_CODE);
                break;
            case RULE_QUERY_CODE:
                String ruleId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = " + ruleId;
                } else {
                    selection = "(" + selection + ") AND _id = " + ruleId;
                }
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // Uses the same id-narrowing as delete.
        return getDatabaseWrapper().update(RULES_QUERY, values, selection, selectionArgs);
    }
}
