/*
 * Room entity for the conversation_labels join table, pairing a conversation id string with a
 * label id. The composite primary key stores each pair only once. The labelId index lets lookups
 * by label, and the cascade from the labels table, find rows without scanning the whole table.
 */
package com.brabetia.spamhound.datamodel.new_data.label_conversations.local;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;

/**
 * One label on one conversation. The conversation id is the legacy database's conversations._id;
 * the row goes when its label is deleted.
 */
@Entity(tableName = "conversation_labels",
        primaryKeys = {"conversationId", "labelId"},
        indices = {@Index("labelId")},
        foreignKeys = @ForeignKey(entity = LabelEntity.class,
                parentColumns = "id",
                childColumns = "labelId",
                onDelete = ForeignKey.CASCADE))
public class ConversationLabelJoin {
    // Part of the composite key, so it can never be null.
    @NonNull
    private String conversationId;

    @NonNull
    private String labelId;

    // The class has no setters, so Room fills each row through this constructor. Both ids must be
    // non-null because they form the primary key.
    public ConversationLabelJoin(@NonNull String conversationId, @NonNull String labelId) {
        this.conversationId = conversationId;
        this.labelId = labelId;
    }

    @NonNull
    public String getConversationId() {
        return conversationId;
    }

    @NonNull
    public String getLabelId() {
        return labelId;
    }

    // Static factory that does exactly what the constructor does and adds no checks.
    public static ConversationLabelJoin create(@NonNull String conversationId, @NonNull String labelId) {
        return new ConversationLabelJoin(conversationId, labelId);
    }
}
