/*
 * Room entity for one row of the "labels" table, keyed by a string id, with a unique index on
 * labelName so the database rejects a second row with the same name. New labels are usually built
 * with create(), which picks a random id, while equals and hashCode compare both id and name.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.local;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Objects;
import java.util.UUID;

@Entity(tableName = "labels", indices = {@Index(value = "labelName", unique = true)})
public class LabelEntity {

    @PrimaryKey
    @NonNull
    private String id;

    private String labelName;

    public LabelEntity(@NonNull String id, String labelName) {
        this.id = id;
        this.labelName = labelName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LabelEntity entity = (LabelEntity) o;
        return Objects.equals(id, entity.id) &&
               Objects.equals(labelName, entity.labelName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, labelName);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    // Returns the same field as getLabelName; the mapper uses this one.
    public String getName() {
        return labelName;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    // creates a label with a random id
    public static LabelEntity create(String name) {
        // The id is a random UUID string, so labels made on different devices are unlikely to
        // collide.
        return new LabelEntity(UUID.randomUUID().toString(), name);
    }
}
