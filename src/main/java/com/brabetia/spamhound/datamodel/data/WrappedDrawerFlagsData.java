/*
 * One drawer row for a flag: the flag and how many conversations carry it. Built from the rows of
 * getDrawerWrappedFlagQuery and handed to FolderFragment, so it is Parcelable.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;

public class WrappedDrawerFlagsData implements Parcelable {

    private final int mFlagId;
    private final int mCount;

    /**
     * One row per flag in use: flag_id, count.
     */
    public static String getDrawerWrappedFlagQuery() {
        // Conversations with flag_id 0 are left out, so only flags in use get a row, in flag_id
        // order. A flag with no conversations has no row rather than a zero count.
        return "SELECT flag_id, COUNT(*) AS count FROM conversations WHERE flag_id != 0"
                + " GROUP BY flag_id ORDER BY flag_id";
    }

    public static WrappedDrawerFlagsData fromCursor(Cursor cursor) {
        // Reads by position, so the cursor must come from getDrawerWrappedFlagQuery, with column 0
        // as the flag id and column 1 as the count.
        return new WrappedDrawerFlagsData(cursor.getInt(0), cursor.getInt(1));
    }

    public WrappedDrawerFlagsData(int flagId, int count) {
        mFlagId = flagId;
        mCount = count;
    }

    public int getFlagId() {
        return mFlagId;
    }

    @StringRes
    public int getFlagName() {
        // The name and color are looked up from FlagEnum for the stored id on every call, since
        // only the id and count are kept.
        return FlagEnum.fromId(mFlagId).getNameRes();
    }

    @ColorRes
    public int getFlagColor() {
        return FlagEnum.fromId(mFlagId).getColorRes();
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFlagId);
        dest.writeInt(mCount);
    }

    public static final Creator<WrappedDrawerFlagsData> CREATOR = new Creator<WrappedDrawerFlagsData>() {
        @Override
        public WrappedDrawerFlagsData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the flag id and the
            // second is the count, the order writeToParcel uses.
            return new WrappedDrawerFlagsData(in.readInt(), in.readInt());
        }

        @Override
        public WrappedDrawerFlagsData[] newArray(int size) {
            return new WrappedDrawerFlagsData[size];
        }
    };
}
