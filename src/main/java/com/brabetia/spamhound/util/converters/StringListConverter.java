/*
 * Converts a list of strings to and from the text of a JSON array so Room can store it in one
 * column. The two methods are inverses for non-null lists, and null maps to null in both
 * directions.
 */
package com.brabetia.spamhound.util.converters;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Room converter that stores a list of strings as a JSON array.
 */
public class StringListConverter {

    @TypeConverter
    public static String fromList(List<String> list) {
        return list == null ? null : new JSONArray(list).toString();
    }

    @TypeConverter
    public static List<String> toList(String value) {
        if (value == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(value);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            // Text that does not parse as a JSON array, such as "abc", gives an empty mutable list
            // instead of throwing.
            return new ArrayList<>();
        }
    }
}
