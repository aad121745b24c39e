/*
 * Pushes local rule changes to the remote store for the signed-in user. Each static entry point
 * builds an action whose parameter bundle carries an action type plus the data for that change: a
 * whole rule, a set of rule ids to delete, or one rule's active flag. executeAction reads the type
 * back and dispatches to the matching private helper, and each helper blocks until its remote call
 * completes. Because a rule must travel in a Bundle, getBundle flattens it to primitives and
 * string arrays, and getRule rebuilds it when the action runs.
 */
package com.brabetia.spamhound.datamodel.action.local_to_firebase;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FRuleData;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload changed rules when it's necessary
 */
public class UploadRulesToFirebaseAction extends Action {

    /**
     * The rule's fields are copied into the bundle at construction, so later changes to the
     * caller's object do not reach the upload.
     */
    public static void saveRule(@NonNull RuleEntity rule) {
        final UploadRulesToFirebaseAction action = new UploadRulesToFirebaseAction(rule);
        action.start();
    }

    public static void deleteRules(@NonNull String... ruleIds) {
        final UploadRulesToFirebaseAction action = new UploadRulesToFirebaseAction(ruleIds);
        action.start();
    }

    public static void updateRuleActiveStatus(@NonNull String ruleId, boolean isActive) {
        final UploadRulesToFirebaseAction action = new UploadRulesToFirebaseAction(ruleId, isActive);
        action.start();
    }

    private UploadRulesToFirebaseAction(@NonNull final RuleEntity rule) {
        actionParameters.putInt(Keys.KEY_ACTION_TYPE, ActionType.SAVE_RULE);
        actionParameters.putAll(getBundle(rule));
    }

    private UploadRulesToFirebaseAction(@NonNull final String... ruleIds) {
        actionParameters.putInt(Keys.KEY_ACTION_TYPE, ActionType.DELETE_RULES);
        actionParameters.putStringArray(Keys.KEY_RULES_TO_DELETE, ruleIds);
    }

    private UploadRulesToFirebaseAction(@NonNull final String ruleId, boolean isActive) {
        actionParameters.putInt(Keys.KEY_ACTION_TYPE, ActionType.CHANGE_RULE_ACTIVE_STATE);
        actionParameters.putString(Keys.KEY_RULE_ID, ruleId);
        actionParameters.putBoolean(Keys.KEY_IS_ACTIVE, isActive);
    }

    @Override
    protected Bundle executeAction() {
        // -1 marks a bundle with no action type. Such an action, an unknown type, or a run with no
        // signed-in user sends nothing.
        int actionType = actionParameters.getInt(Keys.KEY_ACTION_TYPE, -1);
        String userId = Factory.get().getRulesProvider().getUserId().blockingGet();

        if (actionType != -1 && userId != null) {
            switch (actionType) {
                case ActionType.SAVE_RULE:
                    saveRule(userId, getRule(actionParameters));
                    break;
                case ActionType.DELETE_RULES:
                    deleteRules(userId, actionParameters.getStringArray(Keys.KEY_RULES_TO_DELETE));
                    break;
                case ActionType.CHANGE_RULE_ACTIVE_STATE:
                    changeRuleActiveState(userId,
                            actionParameters.getString(Keys.KEY_RULE_ID),
                            actionParameters.getBoolean(Keys.KEY_IS_ACTIVE));
                    break;
            }
        }

        // Returns whatever the base Action returns for this call.
        return super.executeAction();
    }

    private void saveRule(String userId, @NonNull RuleEntity rule) {
        // Reading the remote copy first lets a missing rule (null) be created, while an existing
        // one is overwritten only when its content differs.
        FRuleData fRule = Factory.get().getRulesProvider().getUserRule(userId, rule.getId()).blockingGet();

        // no need to save if there are no changes
        if (fRule == null || !LocalRemoteMapper.getInstance().equals(rule, fRule)) {
            Factory.get().getRulesProvider().saveRuleRemote(userId, LocalRemoteMapper.getInstance().toRemote(rule)).blockingAwait();
        }
    }

    private void changeRuleActiveState(String userId, String ruleId, boolean isActive) {
        Factory.get().getRulesProvider().changeRuleActiveStateRemote(userId, ruleId, isActive).blockingAwait();
    }

    private void deleteRules(String userId, String... ruleIds) {
        Factory.get().getRulesProvider().deleteUserRulesRemote(userId, ruleIds).blockingAwait();
    }

    /**
     * Only each filter's pattern is kept. Example: sender filters with patterns "a" and "b" become
     * the array {"a", "b"}. A null filter list leaves its key out of the bundle, and getRule then
     * leaves that list unset on the rebuilt rule.
     */
    private static Bundle getBundle(@NonNull RuleEntity rule) {
        Bundle bundle = new Bundle();
        bundle.putString(Keys.KEY_RULE_ID, rule.getId());
        bundle.putString(Keys.KEY_RULE_NAME, rule.getName());
        bundle.putInt(Keys.KEY_RULE_TYPE, rule.getRuleType());
        bundle.putBoolean(Keys.KEY_SENDER_CASE_SENSITIVE, rule.isSenderCaseSensitive());
        bundle.putBoolean(Keys.KEY_BODY_CASE_SENSITIVE, rule.isBodyCaseSensitive());
        bundle.putInt(Keys.KEY_SENDER_FILTER_TYPE, rule.getSenderFilterType());
        bundle.putInt(Keys.KEY_BODY_FILTER_TYPE, rule.getBodyFilterType());

        if (rule.getSenderFilters() != null) {
            String[] filters = new String[rule.getSenderFilters().size()];
            for (int i = 0, senderFiltersSize = rule.getSenderFilters().size(); i < senderFiltersSize; i++) {
                filters[i] = rule.getSenderFilters().get(i).getPattern();
            }
            bundle.putStringArray(Keys.KEY_SENDER_FILTERS, filters);
        }

        if (rule.getBodyFilters() != null) {
            String[] filters = new String[rule.getBodyFilters().size()];
            for (int i = 0, bodyFiltersSize = rule.getBodyFilters().size(); i < bodyFiltersSize; i++) {
                filters[i] = rule.getBodyFilters().get(i).getPattern();
            }
            bundle.putStringArray(Keys.KEY_BODY_FILTERS, filters);
        }

        return bundle;
    }

    /**
     * Inverse of getBundle. A missing id falls back to "NO_ID", and missing type or case keys fall
     * back to 0 or false. Every rebuilt filter takes the rule's id and the field type of the list
     * it came from.
     */
    private static RuleEntity getRule(Bundle bundle) {
        RuleEntity rule = new RuleEntity();
        rule.setId(bundle.getString(Keys.KEY_RULE_ID, "NO_ID"));
        rule.setName(bundle.getString(Keys.KEY_RULE_NAME));
        rule.setRuleType(bundle.getInt(Keys.KEY_RULE_TYPE));
        rule.setSenderCaseSensitive(bundle.getBoolean(Keys.KEY_SENDER_CASE_SENSITIVE));
        rule.setBodyCaseSensitive(bundle.getBoolean(Keys.KEY_BODY_CASE_SENSITIVE));
        rule.setSenderFilterType(bundle.getInt(Keys.KEY_SENDER_FILTER_TYPE));
        rule.setBodyFilterType(bundle.getInt(Keys.KEY_BODY_FILTER_TYPE));

        String[] filters = bundle.getStringArray(Keys.KEY_SENDER_FILTERS);

        if (filters != null) {
            List<FilterEntity> senderFilters = new ArrayList<>(filters.length);
            for (String senderFilter : filters) {
                senderFilters.add(new FilterEntity("", rule.getId(), FieldType.FIELD_SENDER, senderFilter));
            }

            rule.setSenderFilters(senderFilters);
        }

        filters = bundle.getStringArray(Keys.KEY_BODY_FILTERS);

        if (filters != null) {
            List<FilterEntity> bodyFilters = new ArrayList<>(filters.length);
            for (String bodyFilter : filters) {
                bodyFilters.add(new FilterEntity("", rule.getId(), FieldType.FIELD_BODY, bodyFilter));
            }

            rule.setBodyFilters(bodyFilters);
        }

        return rule;
    }

    /**
     * Values stored under KEY_ACTION_TYPE. They must stay distinct from each other and from -1,
     * which executeAction treats as unset.
     */
    @IntDef({ActionType.SAVE_RULE,
            ActionType.DELETE_RULES,
            ActionType.CHANGE_RULE_ACTIVE_STATE})
    private @interface ActionType {
        int SAVE_RULE = 0;
        int DELETE_RULES = 1;
        int CHANGE_RULE_ACTIVE_STATE = 2;
    }

    /**
     * Bundle keys shared by the constructors, getBundle, getRule and executeAction; renaming a key
     * on one side only breaks the round trip.
     */
    private interface Keys {
        String KEY_RULE_ID = "rule_id";
        String KEY_RULE_NAME = "rule_name";
        String KEY_RULE_TYPE = "rule_type";
        String KEY_SENDER_CASE_SENSITIVE = "sender_case_sensitive";
        String KEY_BODY_CASE_SENSITIVE = "body_case_sensitive";
        String KEY_SENDER_FILTERS = "sender_filters";
        String KEY_BODY_FILTERS = "body_filters";
        String KEY_SENDER_FILTER_TYPE = "sender_filter_type";
        String KEY_BODY_FILTER_TYPE = "body_filter_type";
        String KEY_ACTION_TYPE = "action_type";
        String KEY_IS_ACTIVE = "rule_is_active";
        String KEY_RULES_TO_DELETE = "rules_to_delete";
    }

    /**
     * Used by CREATOR to rebuild the action from a Parcel.
     */
    protected UploadRulesToFirebaseAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UploadRulesToFirebaseAction> CREATOR
            = new Parcelable.Creator<UploadRulesToFirebaseAction>() {
        @Override
        public UploadRulesToFirebaseAction createFromParcel(Parcel in) {
            return new UploadRulesToFirebaseAction(in);
        }

        @Override
        public UploadRulesToFirebaseAction[] newArray(int size) {
            return new UploadRulesToFirebaseAction[size];
        }
    };
}
