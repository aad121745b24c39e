/*
 * Room DAO for the statistics table, which holds one row per event with a rule type and a sent
 * timestamp. Rows are inserted one at a time, cleared all at once, or observed as a stream
 * filtered by rule type and time.
 */
package com.brabetia.spamhound.datamodel.new_data.statistics.local;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface StatisticsDao {
    /**
     * An insert whose primary key already exists replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveStatistics(StatisticsEntity statisticsEntity);

    @Query("DELETE FROM statistics")
    void clearStatistics();

    /**
     * Returns the matching rows rather than a count, so callers count the list. The time bound is
     * strict, so a row stamped exactly dateTime is excluded. The Flowable emits again whenever the
     * statistics table changes.
     */
    @Query("SELECT * FROM statistics WHERE ruleType = :ruleType AND sentTimestamp > :dateTime")
    Flowable<List<StatisticsEntity>> getStatisticsCountFlowable(@RuleType int ruleType, long dateTime);
}
