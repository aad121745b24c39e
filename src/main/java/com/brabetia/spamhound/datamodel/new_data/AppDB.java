/*
 * Declares the Room database that holds the app's own data apart from the messaging tables, and
 * hands out one DAO per data group. Room generates the implementation of this class and of each
 * DAO getter from the entity list and version in the annotation.
 */
package com.brabetia.spamhound.datamodel.new_data;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelDao;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelJoin;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelDao;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.RuleDao;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.statistics.local.StatisticsDao;
import com.brabetia.spamhound.datamodel.new_data.statistics.local.StatisticsEntity;

/**
 * The Room database (file "room_db"): labels, rules with their filters, statistics and the
 * conversation-label joins.
 */
@Database(entities = {LabelEntity.class, RuleEntity.class, FilterEntity.class,
        ConversationLabelJoin.class, StatisticsEntity.class}, version = 7, exportSchema = false)
public abstract class AppDB extends RoomDatabase {

    // Room implements each getter, and callers reach labels, rules, conversation labels and
    // statistics only through these DAOs.
    public abstract LabelDao getLabelsDao();

    public abstract RuleDao getRulesDao();

    public abstract ConversationLabelDao getConversationLabelDao();

    public abstract StatisticsDao getStatisticsDao();
}
