/*
 * Host callbacks for a conversation list. Plain item clicks carry one position, and folder clicks
 * carry group and child positions. The host also answers whether a thread id is selected and
 * whether action mode is active.
 */
package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.datamodel.data.ConversationListItemData;

public interface ConversationListFragmentHost {
    void onConversationClick(ConversationListItemData conversationListItemData, boolean unread, int pos);
    void onConversationFolderClick(ConversationListItemData conversationListItemData, boolean unread, int groupPosition, int childPosition);
    boolean isConversationSelected(String threadId);
    boolean isActiveActionMode();
}
