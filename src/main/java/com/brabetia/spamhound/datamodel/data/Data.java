/*
 * Abstract base for parcelable data models that fill themselves from a database cursor row and
 * convert back to ContentValues for writing.
 */
package com.brabetia.spamhound.datamodel.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

public abstract class Data implements Parcelable {

    protected abstract void bind(Cursor cursor);

    public abstract ContentValues toContentValues();
}
