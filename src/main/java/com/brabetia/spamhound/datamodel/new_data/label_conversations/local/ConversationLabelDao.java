/*
 * Room DAO over the conversation_labels table that adds one join, deletes all joins of a
 * conversation, and reads label ids or joins either once or as streams.
 */
package com.brabetia.spamhound.datamodel.new_data.label_conversations.local;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Room DAO for the conversation-label joins.
 */
@Dao
public interface ConversationLabelDao {

    /**
     * REPLACE makes adding a label that the conversation already has a no-op.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ConversationLabelJoin join);

    /**
     * Removes every label from one conversation; the label rows themselves stay.
     */
    @Query("DELETE FROM conversation_labels WHERE conversationId = :conversationId")
    void deleteConversationLabels(String conversationId);

    /**
     * Blocking call that returns an empty list when the conversation has no labels; Room rejects
     * it on the main thread unless the builder allows that.
     */
    @Query("SELECT labelId FROM conversation_labels WHERE conversationId = :conversationId")
    List<String> getConversationLabelIdsSync(String conversationId);

    @Query("SELECT * FROM conversation_labels")
    Flowable<List<ConversationLabelJoin>> queryAll();

    /**
     * Re-emits the whole matching list each time conversation_labels changes; with no ids the IN()
     * set is empty, so the list is empty.
     */
    @Query("SELECT * FROM conversation_labels WHERE labelId IN(:labelIds)")
    Flowable<List<ConversationLabelJoin>> getJoinsWithLabels(String... labelIds);

    /**
     * Same query, read once when subscribed.
     */
    @Query("SELECT * FROM conversation_labels WHERE labelId IN(:labelIds)")
    Single<List<ConversationLabelJoin>> getJoinsWithLabelsSingle(String... labelIds);
}
