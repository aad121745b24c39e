package com.brabetia.spamhound.datamodel;

import android.content.ContentValues;

/**
 * Shared helpers of the operations classes that read and write the local database.
 */
public class DatabaseOperations {
    protected static final String TAG = "DatabaseOperations";

    /**
     * Updates the row whose idColumn equals id; true if a row was changed.
     */
    public static boolean updateRowIfExists(final DatabaseWrapper db, final String table,
            final String idColumn, final String id, final ContentValues values) {
        return db.update(table, values, idColumn + "=?", new String[] {id}) > 0;
    }
}
