/*
 * Both wrappers pass their arguments straight to the ContentResolver and catch only
 * SQLiteException, SecurityException and IllegalArgumentException; any other exception still
 * reaches the caller. The context argument is accepted but not read.
 */
package com.brabetia.spamhound.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.brabetia.spamhound.util.LogUtil;

/**
 * Content resolver calls to other providers (telephony) that log and return null or -1 when the
 * provider fails instead of throwing.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {
    }

    public static Cursor query(final Context context, final ContentResolver resolver,
            final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        try {
            // A null cursor can come from the provider itself or from a caught failure, so callers
            // cannot tell the two apart and must handle null in both cases.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (final SQLiteException | SecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "query failed: " + uri + " " + e);
            return null;
        }
    }

    public static int update(final Context context, final ContentResolver resolver,
            final Uri uri, final ContentValues values, final String where,
            final String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (final SQLiteException | SecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "update failed: " + uri + " " + e);
            // Returning -1 keeps a failure distinct from a successful update that matched zero
            // rows.
            return -1;
        }
    }
}
