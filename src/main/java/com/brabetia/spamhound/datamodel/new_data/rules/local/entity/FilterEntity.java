/*
 * Room entity for one match pattern of a rule, stored in the filters table and tied to its parent
 * by ruleId. The index on ruleId serves the per-rule select and delete in RuleDao, and the cascade
 * removes a rule's filters when the rule row is deleted. fieldType decides whether
 * LocalRulesDataSource puts the filter in the rule's sender list or its body list.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;

import java.util.Objects;
import java.util.UUID;

@Entity(tableName = "filters",
        indices = {@Index("ruleId")},
        foreignKeys = @ForeignKey(entity = RuleEntity.class,
                parentColumns = "id",
                childColumns = "ruleId",
                onDelete = ForeignKey.CASCADE))
public class FilterEntity {

    @PrimaryKey
    @NonNull
    private String id;

    @NonNull
    private String ruleId;

    @FieldType
    private int fieldType;

    private String pattern;

    public FilterEntity(@NonNull String id, @NonNull String ruleId, @FieldType int fieldType, String pattern) {
        this.id = id;
        this.ruleId = ruleId;
        this.fieldType = fieldType;
        this.pattern = pattern;
    }

    // Compares all four fields, id included, so two filters with the same pattern but different
    // ids are not equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FilterEntity entity = (FilterEntity) o;
        return fieldType == entity.fieldType &&
                Objects.equals(id, entity.id) &&
                Objects.equals(ruleId, entity.ruleId) &&
                Objects.equals(pattern, entity.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, ruleId, fieldType, pattern);
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public void setRuleId(@NonNull String ruleId) {
        this.ruleId = ruleId;
    }

    public void setFieldType(@FieldType int fieldType) {
        this.fieldType = fieldType;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getRuleId() {
        return ruleId;
    }

    @FieldType
    public int getFieldType() {
        return fieldType;
    }

    public String getPattern() {
        return pattern;
    }

    // Leaves the pattern null; saveRuleWithFilters skips such a filter unless a pattern is set
    // before saving.
    public static FilterEntity create(@NonNull String ruleId, int fieldType) {
        return create(ruleId, fieldType, null);
    }

    // Each call draws a fresh random UUID for the id, so new filters get distinct ids.
    public static FilterEntity create(@NonNull String ruleId, int fieldType, String pattern) {
        return new FilterEntity(UUID.randomUUID().toString(), ruleId, fieldType, pattern);
    }
}
