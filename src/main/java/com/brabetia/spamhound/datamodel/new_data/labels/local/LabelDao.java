/*
 * Declares the Room operations on the labels table, whose columns are id and labelName: blocking
 * writes and lookups, Flowable queries that re-emit when the table changes, and a Single name
 * count.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.local;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface LabelDao {

    @Insert
    void insert(LabelEntity... labels);

    @Update
    void update(LabelEntity label);

    @Query("DELETE FROM labels WHERE id = :labelId")
    void delete(String labelId);

    @Query("SELECT * FROM labels ORDER BY labelName")
    Flowable<List<LabelEntity>> getLabels();

    /**
     * Both id-list queries sort by labelName, so rows do not come back in the order of the ids
     * passed in.
     */
    @Query("SELECT * FROM labels WHERE id IN(:ids) ORDER BY labelName")
    Flowable<List<LabelEntity>> getLabels(String... ids);

    @Query("SELECT * FROM labels WHERE id IN(:ids) ORDER BY labelName")
    List<LabelEntity> getLabelsSync(String... ids);

    /**
     * Returns null when no label has that name; with duplicate names, LIMIT 1 yields only one of
     * them.
     */
    @Query("SELECT * FROM labels WHERE labelName = :name LIMIT 1")
    LabelEntity findLabelWithName(String name);

    @Query("SELECT count(*) FROM labels WHERE labelName = :labelName")
    Single<Integer> getLabelsCountByName(String labelName);

    /**
     * ConversationLabelsDataProvider observes one such stream per label id.
     */
    @Query("SELECT * FROM labels WHERE id = :labelId")
    Flowable<LabelEntity> getLabel(String labelId);
}
