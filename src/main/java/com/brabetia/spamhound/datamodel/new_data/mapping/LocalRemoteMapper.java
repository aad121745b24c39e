/*
 * Converts rules, labels and settings between the Room entities and the Firebase data classes, and
 * compares a local object with a remote one field by field. It holds no state and is shared
 * through a lazily created instance. Scalar fields are copied one to one, while filter lists are
 * rebuilt from patterns only, because the remote filter type holds just a pattern.
 */
package com.brabetia.spamhound.datamodel.new_data.mapping;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.datamodel.new_data.labels.remote.FLabelData;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FFilterData;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FRuleData;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.datamodel.new_data.user.remote.FSettingsData;
import com.brabetia.spamhound.util.CommonUtils;

import java.util.List;

public class LocalRemoteMapper {

    @NonNull
    public static LocalRemoteMapper getInstance() {
        // The holder class is initialised on first access, so the instance is created lazily and
        // the JVM's class-init rules make that thread-safe.
        return SingletonHolder.HOLDER_INSTANCE;
    }

    // rules
    @NonNull
    public List<RuleEntity> toLocal(@NonNull List<FRuleData> ruleDataList) {
        // Applies the single-rule toLocal to each element.
        return CommonUtils.map(ruleDataList, this::toLocal);
    }

    @NonNull
    public RuleEntity toLocal(@NonNull FRuleData data) {
        RuleEntity ruleEntity = new RuleEntity();
        // The id is set first because the filter lambdas below read ruleEntity.getId() to tag each
        // FilterEntity with its rule.
        ruleEntity.setId(data.getId());
        ruleEntity.setName(data.getName());
        ruleEntity.setActive(data.getIsActive());
        ruleEntity.setRuleType(data.getRuleType());
        ruleEntity.setSenderCaseSensitive(data.isSenderCaseSensitive());
        ruleEntity.setSenderFilterType(data.getSenderFilterType());
        // A null remote list leaves the entity's sender filters unset rather than setting an empty
        // list.
        if (data.getSenderFilters() != null) {
            ruleEntity.setSenderFilters(
                    CommonUtils.map(data.getSenderFilters(), senderFilter -> FilterEntity.create(
                            ruleEntity.getId(), FieldType.FIELD_SENDER, senderFilter.getPattern())));
        }
        ruleEntity.setBodyCaseSensitive(data.isBodyCaseSensitive());
        ruleEntity.setBodyFilterType(data.getBodyFilterType());
        if (data.getBodyFilters() != null) {
            ruleEntity.setBodyFilters(
                    CommonUtils.map(data.getBodyFilters(), bodyFilter -> FilterEntity.create(
                            ruleEntity.getId(), FieldType.FIELD_BODY, bodyFilter.getPattern())));
        }
        return ruleEntity;
    }

    @NonNull
    public List<FRuleData> toRemote(@NonNull List<RuleEntity> ruleDataList) {
        return CommonUtils.map(ruleDataList, this::toRemote);
    }

    @NonNull
    public FRuleData toRemote(@NonNull RuleEntity entity) {
        FRuleData fRuleData = new FRuleData();
        fRuleData.setId(entity.getId());
        fRuleData.setName(entity.getName());
        fRuleData.setIsActive(entity.isActive());
        fRuleData.setRuleType(entity.getRuleType());
        fRuleData.setSenderCaseSensitive(entity.isSenderCaseSensitive());
        fRuleData.setSenderFilterType(entity.getSenderFilterType());
        // Each remote filter keeps only the pattern, dropping the rule id and field type, which
        // toLocal restores from the rule id and the list position.
        if (entity.getSenderFilters() != null) {
            fRuleData.setSenderFilters(CommonUtils.map(entity.getSenderFilters(),
                    filter -> new FFilterData(filter.getPattern())));
        }
        fRuleData.setBodyCaseSensitive(entity.isBodyCaseSensitive());
        fRuleData.setBodyFilterType(entity.getBodyFilterType());
        if (entity.getBodyFilters() != null) {
            fRuleData.setBodyFilters(CommonUtils.map(entity.getBodyFilters(),
                    filter -> new FFilterData(filter.getPattern())));
        }
        return fRuleData;
    }

    //labels
    @NonNull
    public LabelEntity toLocal(@NonNull FLabelData data) {
        // Copies the label's id and name across.
        return new LabelEntity(data.getId(), data.getName());
    }

    @NonNull
    public FLabelData toRemote(@NonNull LabelEntity entity) {
        return new FLabelData(entity.getId(), entity.getName());
    }

    // compare
    public boolean equals(@NonNull RuleEntity entity, @NonNull FRuleData data) {
        // Compares every scalar field and then both filter lists. Filters match on pattern alone,
        // so two rules whose filters differ only in rule id or field type still compare equal.
        return TextUtils.equals(entity.getId(), data.getId()) &&
               TextUtils.equals(entity.getName(), data.getName()) &&
               entity.getRuleType() == data.getRuleType() &&
               entity.isActive() == data.getIsActive() &&

               entity.getSenderFilterType() == data.getSenderFilterType() &&
               entity.isSenderCaseSensitive() == data.isSenderCaseSensitive() &&

               entity.getBodyFilterType() == data.getBodyFilterType() &&
               entity.isBodyCaseSensitive() == data.isBodyCaseSensitive() &&

               equals(entity.getSenderFilters(), data.getSenderFilters()) &&
               equals(entity.getBodyFilters(), data.getBodyFilters());
    }

    public boolean equals(@Nullable List<FilterEntity> entities, @Nullable List<FFilterData> data) {
        return CommonUtils.listEquals(entities, data, this::equals);
    }

    /**
     * The entity's rule id and field type are ignored because the remote filter has only a
     * pattern.
     */
    public boolean equals(@NonNull FilterEntity entity, @NonNull FFilterData data) {
        return TextUtils.equals(entity.getPattern(), data.getPattern());
    }

    // settings
    @NonNull
    public UserSettings toLocal(@NonNull FSettingsData data) {
        // Arguments are passed in the order blockLinks, blockShortPhoneNumbers, autoDeleteSpam,
        // the same order toRemote uses.
        return new UserSettings(data.isBlockLinks(), data.isBlockShortPhoneNumbers(),
                data.isAutoDeleteSpam());
    }

    @NonNull
    public FSettingsData toRemote(@NonNull UserSettings settings) {
        return new FSettingsData(settings.isBlockLinks(), settings.isBlockShortPhoneNumbers(),
                settings.isAutoDeleteSpam());
    }

    public boolean equals(@NonNull UserSettings settings, @NonNull FSettingsData data) {
        return settings.isBlockLinks() == data.isBlockLinks() &&
               settings.isBlockShortPhoneNumbers() == data.isBlockShortPhoneNumbers() &&
               settings.isAutoDeleteSpam() == data.isAutoDeleteSpam();
    }

    /**
     * Equal when both id and name match by TextUtils.equals, which treats two nulls as equal.
     */
    public boolean equals(@NonNull LabelEntity entity, @NonNull FLabelData data) {
        return TextUtils.equals(entity.getId(), data.getId()) &&
               TextUtils.equals(entity.getName(), data.getName());
    }

    public static class SingletonHolder {

        /**
         * Created once, when SingletonHolder is first loaded.
         */
        static final LocalRemoteMapper HOLDER_INSTANCE = new LocalRemoteMapper();
    }
}
