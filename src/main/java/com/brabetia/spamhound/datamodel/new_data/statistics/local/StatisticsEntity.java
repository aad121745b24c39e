package com.brabetia.spamhound.datamodel.new_data.statistics.local;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;

@Entity(tableName = "statistics")
public class StatisticsEntity {
    /**
     * Left at 0 on new entities so the insert gets a generated id.
     */
    @NonNull
    @PrimaryKey(autoGenerate = true)
    private int id;

    @RuleType
    private int ruleType;

    private long sentTimestamp;

    /**
     * id stays 0 until Room assigns it on insert.
     */
    public StatisticsEntity(@RuleType int ruleType, long sentTimestamp) {
        this.ruleType = ruleType;
        this.sentTimestamp = sentTimestamp;
    }

    @NonNull
    public Integer getId() {
        return id;
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setId(@NonNull int id) {
        this.id = id;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }
}
