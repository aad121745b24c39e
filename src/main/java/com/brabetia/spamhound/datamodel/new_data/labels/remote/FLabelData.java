/*
 * Maps a label between the Realtime Database and the app. fromDataSnapshot turns a node into an
 * object and copies the node key into id. toMap builds the map to write back, and that map holds
 * only the name. A label therefore gets its id from fromDataSnapshot, the two-argument constructor
 * or setId, never from a stored field.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.remote;

import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

/**
 * Realtime Database model of one label under app/labels/<userId>/<labelId>. The id is the node
 * key, not a stored field.
 */
@IgnoreExtraProperties
public class FLabelData {
    private static final String FIELD_NAME = "name";

    private String id;

    @PropertyName(FIELD_NAME)
    private String name;

    /**
     * DataSnapshot.getValue needs this no-argument constructor to create the object before it
     * fills the fields.
     */
    public FLabelData() {
    }

    public FLabelData(String name) {
        this.name = name;
    }

    public FLabelData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a single-entry map containing only name. The id lives in the node path, so it is left
     * out, and a null name is put into the map as null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>(1);
        result.put(FIELD_NAME, name);
        return result;
    }

    /**
     * Returns null when the snapshot is null or when getValue finds no data at the node. Otherwise
     * it returns the label with its id set from the snapshot key.
     */
    @Nullable
    public static FLabelData fromDataSnapshot(DataSnapshot labelSnapshot) {
        if (labelSnapshot == null) {
            return null;
        }
        FLabelData labelData = labelSnapshot.getValue(FLabelData.class);
        if (labelData != null) {
            labelData.setId(labelSnapshot.getKey());
        }
        return labelData;
    }
}
