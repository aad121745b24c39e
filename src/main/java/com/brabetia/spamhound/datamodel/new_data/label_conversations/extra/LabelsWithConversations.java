/*
 * Pairs one label with the ids of the conversations that carry it; the constructor keeps the given
 * list without copying it.
 */
package com.brabetia.spamhound.datamodel.new_data.label_conversations.extra;

import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;

import java.util.List;

/**
 * A label and the ids of the conversations that carry it.
 */
public class LabelsWithConversations {
    private final LabelEntity label;
    private final List<String> conversationIds;

    public LabelsWithConversations(LabelEntity label, List<String> conversationIds) {
        this.label = label;
        this.conversationIds = conversationIds;
    }

    public LabelEntity getLabel() {
        return label;
    }

    public List<String> getConversationIds() {
        return conversationIds;
    }
}
