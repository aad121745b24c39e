/*
 * Passes each call straight to one SQLiteDatabase and adds nothing but a narrower surface; the
 * constructor is package-private, so DatabaseHelper in this package makes the shared instance.
 * Callers pair beginTransaction with endTransaction, normally in a finally block, and call
 * setTransactionSuccessful before ending each level they want kept.
 */
package com.brabetia.spamhound.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * Thin wrapper over the local SQLite database. Transactions nest: only the outermost
 * endTransaction commits, and it commits only if every level called setTransactionSuccessful.
 */
public class DatabaseWrapper {
    private final SQLiteDatabase mDatabase;

    DatabaseWrapper(final SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Starts an exclusive transaction; other connections cannot write until the outermost level
     * ends.
     */
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    public Cursor rawQuery(final String sql, final String[] args) {
        return mDatabase.rawQuery(sql, args);
    }

    public Cursor query(final String table, final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having,
            final String orderBy) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(final String table, final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having,
            final String orderBy, final String limit) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    /**
     * The builder supplies the tables and any where clause appended to it, which it joins to
     * selection with AND.
     */
    public Cursor query(final SQLiteQueryBuilder qb, final String[] projection,
            final String selection, final String[] selectionArgs, final String groupBy,
            final String having, final String sortOrder, final String limit) {
        return qb.query(mDatabase, projection, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        // Returns the number of rows changed; zero when nothing matched.
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        // Returns the number of rows deleted; a null whereClause deletes every row of the table.
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(final String table, final String nullColumnHack,
            final ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }
}
