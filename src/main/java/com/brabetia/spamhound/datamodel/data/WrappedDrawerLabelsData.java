/*
 * One drawer row for a label: its id, name and a count of its conversations. Labels and their
 * conversations live in Room, so the query is built from arguments given in threes (label id,
 * label name, comma-separated conversation ids) and counts the rows in the messaging database.
 * rawQuery gets no arguments here, so the values are inlined: text escaped, ids parsed as numbers.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WrappedDrawerLabelsData implements Parcelable {

    private final String mLabelId;
    private final String mLabelName;
    private final int mCount;

    /**
     * One row per label (label_id, label_name, count) with the number of its conversations that
     * hold unread messages.
     */
    public static String getDrawerWrappedLabelQuery(String... args) {
        return buildQuery("read=0", args);
    }

    /**
     * Same rows, counting all of the label's conversations.
     */
    public static String getDrawerWrappedLabelQueryAllMessages(String... args) {
        return buildQuery(null, args);
    }

    private static String buildQuery(String condition, String... args) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; args != null && i + 2 < args.length; i += 3) {
            List<String> ids = new ArrayList<>();
            for (String id : TextUtils.split(args[i + 2] == null ? "" : args[i + 2], ",")) {
                ids.add(String.valueOf(Long.parseLong(id.trim())));
            }
            rows.add("SELECT " + DatabaseUtils.sqlEscapeString(args[i]) + " AS label_id, "
                    + DatabaseUtils.sqlEscapeString(args[i + 1] == null ? "" : args[i + 1]) + " AS label_name, "
                    + "(SELECT COUNT(*) FROM conversation_list_view WHERE _id IN ("
                    + TextUtils.join(",", ids) + ")" + (condition == null ? "" : " AND " + condition)
                    + ") AS count");
        }
        if (rows.isEmpty()) {
            return "SELECT NULL AS label_id, NULL AS label_name, 0 AS count WHERE 0";
        }
        return TextUtils.join(" UNION ALL ", rows);
    }

    public static WrappedDrawerLabelsData fromCursor(Cursor cursor) {
        return new WrappedDrawerLabelsData(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
    }

    public WrappedDrawerLabelsData(String labelId, String labelName, int count) {
        mLabelId = labelId;
        mLabelName = labelName;
        mCount = count;
    }

    public String getLabelId() {
        return mLabelId;
    }

    public String getLabelName() {
        return mLabelName;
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
        dest.writeString(mLabelId);
        dest.writeString(mLabelName);
        dest.writeInt(mCount);
    }

    public static final Creator<WrappedDrawerLabelsData> CREATOR = new Creator<WrappedDrawerLabelsData>() {
        @Override
        public WrappedDrawerLabelsData createFromParcel(Parcel in) {
            return new WrappedDrawerLabelsData(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public WrappedDrawerLabelsData[] newArray(int size) {
            return new WrappedDrawerLabelsData[size];
        }
    };
}
