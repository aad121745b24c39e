package com.brabetia.spamhound.datamodel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The message being composed in a conversation: its text and picked attachments.
 */
public class DraftMessageData {
    /** Flag of clearAttachments: the attachment list changed. */
    public static final int ATTACHMENTS_CHANGED = 1 << 0;

    private final String mConversationId;
    private String mMessageText = "";
    private final List<MessagePartData> mAttachments = new ArrayList<>();

    public DraftMessageData(final String conversationId) {
        mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public void setMessageText(final String messageText) {
        mMessageText = messageText;
    }

    /**
     * The live list, shared with the attachment strip's adapter.
     */
    public List<MessagePartData> getAttachments() {
        return mAttachments;
    }

    public void removeAttachment(final MessagePartData attachment) {
        mAttachments.remove(attachment);
    }

    /**
     * Empties the list when flags hold ATTACHMENTS_CHANGED.
     */
    public void clearAttachments(final int flags) {
        if ((flags & ATTACHMENTS_CHANGED) != 0) {
            mAttachments.clear();
        }
    }

    /**
     * A message from the self participant with the draft's text and attachments; the draft
     * text is cleared.
     */
    public MessageData prepareMessageForSending(final String selfId) {
        final MessageData message = MessageData.createDraftSmsMessage(mConversationId, selfId,
                mMessageText);
        for (final MessagePartData attachment : mAttachments) {
            if (!(attachment instanceof PendingAttachmentData)) {
                message.addPart(attachment);
            }
        }
        mMessageText = "";
        return message;
    }
}
