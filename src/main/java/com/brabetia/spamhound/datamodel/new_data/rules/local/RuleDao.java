/*
 * Room DAO for the rules and filters tables. The abstract methods are generated from their SQL and
 * annotations, while saveRuleWithFilters combines them to store a rule and its filters in one
 * transaction. The LiveData reads emit again on table changes and the Single reads query once. No
 * rule read loads filter rows into RuleEntity; LocalRulesDataSource does that through
 * getRuleFiltersSingle.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;
import android.arch.persistence.room.Update;
import android.text.TextUtils;

import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.util.CommonUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

@Dao
public abstract class RuleDao {

    /**
     * Upserts the rule and then swaps its whole filter set, all or nothing. The rule row is
     * written first so the filters' foreign key finds its parent. For example, sender filters
     * "win" and "" with body null keep only "win": every old filter of that rule is deleted and
     * "win" is inserted. Filters are stored with the ruleId they already carry, which this method
     * does not set.
     */
    @Transaction
    void saveRuleWithFilters(RuleEntity rule) {
        // An existing id is updated in place; only a new id goes through the insert.
        RuleEntity existingRule = getRule(rule.getId());
        if (existingRule != null) {
            updateRule(rule);
        } else {
            saveRule(rule);
        }
        List<FilterEntity> filters = new ArrayList<>();
        if (rule.getSenderFilters() != null) {
            CommonUtils.forEach(rule.getSenderFilters(), f -> {
                // isEmpty also rejects null patterns.
                if (!TextUtils.isEmpty(f.getPattern())) {
                    filters.add(f);
                }
            });
        }
        if (rule.getBodyFilters() != null) {
            CommonUtils.forEach(rule.getBodyFilters(), f -> {
                if (!TextUtils.isEmpty(f.getPattern())) {
                    filters.add(f);
                }
            });
        }
        deleteRuleFilters(rule.getId());
        saveRuleFilters(filters);
    }

    @Query("SELECT * FROM rules")
    public abstract LiveData<List<RuleEntity>> getRulesLiveData();

    @Query("SELECT * FROM rules WHERE rules.ruleType = :ruleType")
    public abstract LiveData<List<RuleEntity>> getRulesLiveData(@RuleType int ruleType);

    @Query("SELECT * FROM rules WHERE id = :ruleId")
    public abstract LiveData<RuleEntity> getRuleLiveData(String ruleId);

    @Query("SELECT * FROM rules")
    public abstract Single<List<RuleEntity>> getRulesSingle();

    @Query("SELECT * FROM rules WHERE rules.ruleType = :ruleType")
    public abstract Single<List<RuleEntity>> getRulesSingle(@RuleType int ruleType);

    @Query("SELECT count(*) FROM rules WHERE ruleType = :ruleType")
    public abstract Single<Integer> getRulesCountSingle(@RuleType int ruleType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveRule(RuleEntity rule);

    /**
     * With ABORT, a constraint conflict during the update throws, which rolls back the surrounding
     * transaction.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    public abstract void updateRule(RuleEntity rule);

    @Query("SELECT * FROM rules WHERE id = :ruleId")
    public abstract RuleEntity getRule(String ruleId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void saveRuleFilters(List<FilterEntity> filters);

    @Query("SELECT * FROM filters WHERE ruleId = :ruleId")
    public abstract Single<List<FilterEntity>> getRuleFiltersSingle(String ruleId);

    /**
     * Rows in filters cascade away with their rule.
     */
    @Query("DELETE FROM rules WHERE id IN(:ids)")
    public abstract void deleteRules(String... ids);

    @Query("DELETE FROM filters WHERE ruleId = :ruleId")
    public abstract void deleteRuleFilters(String ruleId);

    @Query("UPDATE rules SET isActive = :isActiveNow WHERE id = :ruleId")
    public abstract void updateActiveStatus(String ruleId, boolean isActiveNow);
}
