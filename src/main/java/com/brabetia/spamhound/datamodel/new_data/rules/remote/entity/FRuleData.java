/*
 * Models one rule as stored in the realtime database and converts it in both directions. Reading
 * goes through fromDataSnapshot: the Firebase mapper fills the scalar properties, then the id is
 * taken from the snapshot key and the two filter lists are rebuilt child by child. Writing goes
 * through toMap, whose keys come from Fields, the same names used in the @PropertyName
 * annotations. Unknown keys in stored data are ignored because of @IgnoreExtraProperties.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.remote.entity;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class FRuleData {
    /**
     * Not part of the stored value. It is the child key of the rule node, set by fromDataSnapshot
     * on read and by saveRule when a new key is pushed.
     */
    private String id;

    @PropertyName(Fields.FIELD_NAME)
    private String name;

    @PropertyName(Fields.FIELD_RULE_TYPE)
    @RuleType
    private int ruleType;

    /**
     * A newly built rule is active unless set otherwise.
     */
    @PropertyName(Fields.FIELD_IS_ACTIVE)
    private boolean isActive = true;

    @PropertyName(Fields.FIELD_SENDER_FILTER_TYPE)
    @FilterType
    private int senderFilterType;

    /**
     * Stored under the key "sender", not under the field name.
     */
    @PropertyName(Fields.FIELD_SENDER_FILTERS)
    private List<FFilterData> senderFilters;

    @PropertyName(Fields.FIELD_SENDER_CASE_SENSITIVE)
    private boolean senderCaseSensitive;

    @PropertyName(Fields.FIELD_BODY_FILTER_TYPE)
    @FilterType
    private int bodyFilterType;

    @PropertyName(Fields.FIELD_BODY_FILTERS)
    private List<FFilterData> bodyFilters;

    @PropertyName(Fields.FIELD_BODY_CASE_SENSITIVE)
    private boolean bodyCaseSensitive;

    /**
     * Stays 0 when never set.
     */
    @PropertyName(Fields.FIELD_FLAG_ID)
    private int flagId = 0;

    @PropertyName(Fields.FIELD_LABEL_ID)
    private List<String> labelIds;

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

    @RuleType
    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(@RuleType int ruleType) {
        this.ruleType = ruleType;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isSenderCaseSensitive() {
        return senderCaseSensitive;
    }

    public void setSenderCaseSensitive(boolean senderCaseSensitive) {
        this.senderCaseSensitive = senderCaseSensitive;
    }

    public int getSenderFilterType() {
        return senderFilterType;
    }

    public void setSenderFilterType(int senderFilterType) {
        this.senderFilterType = senderFilterType;
    }

    public List<FFilterData> getSenderFilters() {
        return senderFilters;
    }

    public void setSenderFilters(List<FFilterData> senderFilters) {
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

    public List<FFilterData> getBodyFilters() {
        return bodyFilters;
    }

    public void setBodyFilters(List<FFilterData> bodyFilters) {
        this.bodyFilters = bodyFilters;
    }

    /**
     * Named after the stored key "sender", which lets the bean-style mapper match that key;
     * fromDataSnapshot then replaces whatever it set.
     */
    public void setSender(List<FFilterData> senderFilters) {
        setSenderFilters(senderFilters);
    }

    /**
     * Counterpart of setSender for the "body" key.
     */
    public void setBody(List<FFilterData> bodyFilters) { setBodyFilters(bodyFilters); }

    public void setFlagId(int flagId) {
        this.flagId = flagId;
    }

    public int getFlagId() {
        return flagId;
    }

    public List<String> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(List<String> labelIds) {
        this.labelIds = labelIds;
    }

    /**
     * Builds the value map for an updateChildren write. Scalars are always written. A filter list
     * is written only when it is non-null, so a null list leaves the stored filters untouched.
     * labelIds is always written, so a null value there deletes the stored labels.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put(Fields.FIELD_NAME, name);
        result.put(Fields.FIELD_RULE_TYPE, ruleType);
        result.put(Fields.FIELD_IS_ACTIVE, isActive);

        result.put(Fields.FIELD_SENDER_FILTER_TYPE, senderFilterType);
        result.put(Fields.FIELD_SENDER_CASE_SENSITIVE, senderCaseSensitive);
        if(senderFilters != null) {
            // Keeps only filters whose pattern is non-null and non-blank after trimming, so a
            // filter with pattern "  " is dropped. The result is then passed to checkOrNull
            // together with a test on isEmpty.
            List<FFilterData> filters = CommonUtils.checkOrNull(
                    CommonUtils.filter(senderFilters, filter -> filter.getPattern() != null && !TextUtils.isEmpty(filter.getPattern().trim())),
                    filter -> !filter.isEmpty()
            );

            result.put(Fields.FIELD_SENDER_FILTERS, filters);
        }

        result.put(Fields.FIELD_BODY_FILTER_TYPE, bodyFilterType);
        result.put(Fields.FIELD_BODY_CASE_SENSITIVE, bodyCaseSensitive);
        if(bodyFilters != null) {
            List<FFilterData> filters = CommonUtils.checkOrNull(
                    CommonUtils.filter(bodyFilters, filter -> filter.getPattern() != null && !TextUtils.isEmpty(filter.getPattern().trim())),
                    filter -> !filter.isEmpty()
            );

            result.put(Fields.FIELD_BODY_FILTERS, filters);
        }
        result.put(Fields.FIELD_FLAG_ID, flagId);
        result.put(Fields.FIELD_LABEL_ID, labelIds);
        return result;
    }

    @Nullable
    public static FRuleData fromDataSnapshot(DataSnapshot ruleDataSnapshot) {
        if(ruleDataSnapshot == null) {
            return null;
        }
        String ruleDataKey = ruleDataSnapshot.getKey();
        FRuleData ruleData = ruleDataSnapshot.getValue(FRuleData.class);
        if(ruleData != null) {
            ruleData.setId(ruleDataKey);
            // The filter lists are rebuilt from the snapshot children here. A missing key yields
            // an empty list rather than null, because child() of a snapshot returns a snapshot
            // with no children.
            ruleData.setSenderFilters(extractFilters(ruleDataSnapshot.child(FRuleData.Fields.FIELD_SENDER_FILTERS)));
            ruleData.setBodyFilters(extractFilters(ruleDataSnapshot.child(FRuleData.Fields.FIELD_BODY_FILTERS)));
            return ruleData;
        }

        return null;
    }

    @Nullable
    private static List<FFilterData> extractFilters(DataSnapshot filtersSnapshot) {
        if(filtersSnapshot == null) {
            return null;
        }

        List<FFilterData> filters = new ArrayList<>((int) filtersSnapshot.getChildrenCount());
        for(DataSnapshot filterSnapshot : filtersSnapshot.getChildren()) {
            FFilterData filter = filterSnapshot.getValue(FFilterData.class);
            if(filter != null) {
                filters.add(filter);
            }
        }

        return filters;
    }

    /**
     * Database key names. Three are public because RemoteRulesDataSource addresses those keys
     * directly for queries and partial updates; the others are used only inside FRuleData.
     */
    public static final class Fields {
        public static final String FIELD_IS_ACTIVE = "isActive";
        public static final String FIELD_RULE_TYPE = "ruleType";
        public static final String FIELD_LABEL_ID = "labelIds";
        private static final String FIELD_NAME = "name";
        private static final String FIELD_SENDER_FILTER_TYPE = "senderFilterType";
        private static final String FIELD_SENDER_FILTERS = "sender";
        private static final String FIELD_SENDER_CASE_SENSITIVE = "senderCaseSensitive";
        private static final String FIELD_BODY_FILTER_TYPE = "bodyFilterType";
        private static final String FIELD_BODY_FILTERS = "body";
        private static final String FIELD_BODY_CASE_SENSITIVE = "bodyCaseSensitive";
        private static final String FIELD_FLAG_ID = "flagId";
    }
}
