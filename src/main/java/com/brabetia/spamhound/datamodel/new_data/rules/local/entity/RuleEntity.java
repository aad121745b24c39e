/*
 * Room entity for a spam rule in the rules table. Its name, white or black type, active flag, and
 * per-field case and filter-type settings are columns. The sender and body filter lists are
 * @Ignore, so Room neither stores nor loads them; LocalRulesDataSource fills them after each read
 * and RuleDao.saveRuleWithFilters writes them to the filters table. New rules come from create,
 * which assigns a random UUID id.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.util.converters.StringListConverter;

import java.util.List;
import java.util.UUID;

@Entity(tableName = "rules")
@TypeConverters({StringListConverter.class})
public class RuleEntity {

    @PrimaryKey
    @NonNull
    private String id = "DEFAULT_ID"; // placeholder until the real id is assigned
    // New rules start active unless this flag is changed.
    private boolean isActive = true;
    private String name;
    // Left at 0 by the no-arg constructor, so such a rule counts as WHITE_RULE until it is set.
    @RuleType
    private int ruleType;

    private boolean senderCaseSensitive;
    @FilterType
    private int senderFilterType;
    // Null until loadFilters or a setter fills it.
    @Ignore
    private List<FilterEntity> senderFilters;

    private boolean bodyCaseSensitive;
    @FilterType
    private int bodyFilterType;
    @Ignore
    private List<FilterEntity> bodyFilters;

    // Room builds rows through this constructor, since the other one is @Ignore; the fields are
    // then filled in.
    public RuleEntity() {

    }

    @Ignore
    private RuleEntity(@NonNull String id, String name, @RuleType int ruleType) {
        this.id = id;
        this.name = name;
        this.ruleType = ruleType;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isSenderCaseSensitive() {
        return senderCaseSensitive;
    }

    public void setSenderCaseSensitive(boolean caseSensitive) {
        this.senderCaseSensitive = caseSensitive;
    }

    public int getSenderFilterType() {
        return senderFilterType;
    }

    public void setSenderFilterType(int senderFilterType) {
        this.senderFilterType = senderFilterType;
    }

    public List<FilterEntity> getSenderFilters() {
        return senderFilters;
    }

    public void setSenderFilters(List<FilterEntity> senderFilters) {
        this.senderFilters = senderFilters;
    }

    public boolean isBodyCaseSensitive() {
        return bodyCaseSensitive;
    }

    public void setBodyCaseSensitive(boolean bodyCaseSensitive) {
        this.bodyCaseSensitive = bodyCaseSensitive;
    }

    public int getBodyFilterType() {
        return bodyFilterType;
    }

    public void setBodyFilterType(int bodyFilterType) {
        this.bodyFilterType = bodyFilterType;
    }

    public List<FilterEntity> getBodyFilters() {
        return bodyFilters;
    }

    public void setBodyFilters(List<FilterEntity> bodyFilters) {
        this.bodyFilters = bodyFilters;
    }

    public static RuleEntity create(String name, @RuleType int ruleType) {
        return new RuleEntity(UUID.randomUUID().toString(), name, ruleType);
    }

    // Mixes id, name, type, both filter lists and both case flags with the usual 31 multiplier.
    // isActive and the two filter types are left out, so rules that differ only there hash alike.
    // The filter lists add FilterEntity hashes, so a rule with loaded filters hashes differently
    // from the same row before loading.
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + ruleType;
        result = 31 * result + (senderFilters != null ? senderFilters.hashCode() : 0);
        result = 31 * result + (bodyFilters != null ? bodyFilters.hashCode() : 0);
        result = 31 * result + (isSenderCaseSensitive() ? 1 : 0);
        result = 31 * result + (isBodyCaseSensitive() ? 1 : 0);
        return result;
    }
}
