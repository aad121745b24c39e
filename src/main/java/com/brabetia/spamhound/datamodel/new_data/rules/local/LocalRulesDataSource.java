/*
 * Reads and writes spam rules through RuleDao and attaches each rule's filter rows, which the rule
 * queries alone never load. Every rule read, whether a one-shot Single or an observed LiveData,
 * passes through loadFilters, which runs one filter query per rule and splits the result by field
 * type. Writes are wrapped in Completables, so nothing reaches the database until the caller
 * subscribes.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.support.annotation.WorkerThread;

import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.util.CommonUtils;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public class LocalRulesDataSource {

    private final RuleDao ruleDao;

    public LocalRulesDataSource(AppDB appDB) {
        ruleDao = appDB.getRulesDao();
    }

    /**
     * The map runs where the Single emits and adds one filter query per rule, so three rules cost
     * four queries.
     */
    public Single<List<RuleEntity>> getRulesOnce() {
        return ruleDao.getRulesSingle()
                .map(rules -> {
                    for (RuleEntity rule : rules) {
                        loadFilters(rule);
                    }
                    return rules;
                });
    }

    public Single<List<RuleEntity>> getRulesOnce(@RuleType int ruleType) {
        return ruleDao.getRulesSingle(ruleType)
                .map(rules -> {
                    for (RuleEntity rule : rules) {
                        loadFilters(rule);
                    }
                    return rules;
                });
    }

    public LiveData<List<RuleEntity>> getRules() {
        LiveData<List<RuleEntity>> rules = ruleDao.getRulesLiveData();
        // Each time the rules table changes, the whole list is emitted again and every rule's
        // filters are queried again.
        return Transformations.map(rules, this::loadFilters);
    }

    public LiveData<List<RuleEntity>> getRules(@RuleType int ruleType) {
        LiveData<List<RuleEntity>> rules = ruleDao.getRulesLiveData(ruleType);
        return Transformations.map(rules, this::loadFilters);
    }

    public LiveData<RuleEntity> getRule(String ruleId) {
        LiveData<RuleEntity> rule = ruleDao.getRuleLiveData(ruleId);
        // When no rule has this id the source emits null, and loadFilters passes the null through
        // instead of failing.
        return Transformations.map(rule, this::loadFilters);
    }

    /**
     * Counts rule rows only, without loading filters; the result is zero when no rule has this
     * type.
     */
    public Single<Integer> getRuleCount(@RuleType int ruleType) {
        return ruleDao.getRulesCountSingle(ruleType);
    }

    @WorkerThread
    private List<RuleEntity> loadFilters(List<RuleEntity> rules) {
        for (RuleEntity r : rules) {
            loadFilters(r);
        }
        return rules;
    }

    @WorkerThread
    private RuleEntity loadFilters(RuleEntity rule) {
        if (rule == null) {
            return null;
        }
        // If the filter query throws, the lists keep their earlier value, which is null for a
        // freshly read row.
        try {
            // Blocks on a second query per rule: the Single mappings call it on their worker
            // threads, the LiveData mappings on the main thread, which the database allows.
            List<FilterEntity> filters = ruleDao.getRuleFiltersSingle(rule.getId()).blockingGet();
            List<FilterEntity> senderFilters =
                    CommonUtils.filter(filters, f -> f.getFieldType() == FieldType.FIELD_SENDER);
            List<FilterEntity> bodyFilters =
                    CommonUtils.filter(filters, f -> f.getFieldType() == FieldType.FIELD_BODY);
            rule.setSenderFilters(senderFilters);
            rule.setBodyFilters(bodyFilters);
        } catch (Exception e) {
            // in this case we just don't set sender and body filters
        }
        return rule;
    }

    public Completable saveRule(RuleEntity rule) {
        return Completable.fromAction(() -> ruleDao.saveRuleWithFilters(rule));
    }

    public Completable deleteRules(String... ids) {
        // Filter rows of the deleted rules go with them through the cascade on the filters foreign
        // key.
        return Completable.fromAction(() -> ruleDao.deleteRules(ids));
    }

    public Completable changeRuleActiveState(String id, boolean newIsActiveState) {
        return Completable.fromAction(() -> ruleDao.updateActiveStatus(id, newIsActiveState));
    }
}
