/*
 * Keeps the ids of conversations selected while an action mode is open and forwards action menu
 * clicks, together with that selection, to a Listener. toggleSelect adds or removes an id and
 * calls onActionBarHome once the selection becomes empty. onDestroyActionMode sets the listener to
 * null and clears the selection, so toggleSelect and menu clicks must happen before the mode is
 * destroyed.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;

import java.util.ArrayList;
import java.util.Collection;

public class MultiSelectActionModeCallback implements ActionMode.Callback {

    public interface Listener {
        void onActionBarHome();
        void onActionBarArchive(Collection<String> conversationIds, boolean isArchived);
        void onActionBarSpam(Collection<String> conversationIds, boolean isSpamed);
        void onActionBarDelete(Collection<String> conversationIds);
        void onActionBarFlag(Collection<String> conversationIds);
        void onActionBarLabel(Collection<String> conversationIds);
    }

    private Listener mListener;
    /**
     * Holds no duplicates, since toggleSelect adds an id only when it is absent. The listener is
     * handed this same list object, which onDestroyActionMode later empties.
     */
    private final ArrayList<String> mSelectedConversations;

    public MultiSelectActionModeCallback(Listener listener) {
        mListener = listener;
        mSelectedConversations = new ArrayList<>();
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Returning true lets the action mode be created with this menu.
        mode.getMenuInflater().inflate(R.menu.conversation_list_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Nothing changes on prepare; true is returned every time.
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        // Every handled menu item returns true. Home calls onActionBarHome but breaks out and
        // returns false, so that click is reported as not handled.
        switch (menuItem.getItemId()) {
            case R.id.inbox_action_menu_archive:
                mListener.onActionBarArchive(mSelectedConversations, true);
                return true;
            case R.id.inbox_action_menu_unarchive:
                mListener.onActionBarArchive(mSelectedConversations, false);
                return true;
            case R.id.inbox_action_menu_spam:
                mListener.onActionBarSpam(mSelectedConversations, true);
                return true;
            case R.id.inbox_action_menu_unspam:
                mListener.onActionBarSpam(mSelectedConversations, false);
                return true;
            case R.id.inbox_action_menu_delete:
                mListener.onActionBarDelete(mSelectedConversations);
                return true;
            case R.id.inbox_action_menu_flag:
                mListener.onActionBarFlag(mSelectedConversations);
                return true;
            case R.id.inbox_action_menu_label:
                mListener.onActionBarLabel(mSelectedConversations);
                return true;
            case android.R.id.home:
                mListener.onActionBarHome();
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        mListener = null;
        mSelectedConversations.clear();
    }

    /**
     * Example: empty selection, toggle "a" gives [a]; toggle "a" again removes it, leaves the list
     * empty and calls onActionBarHome.
     */
    public void toggleSelect(ConversationListItemData conversationListItemData) {
        String conversationId = conversationListItemData.getConversationId();
        // indexOf compares with equals, so an equal id string counts as the same conversation.
        if (mSelectedConversations.indexOf(conversationId) >= 0) {
            mSelectedConversations.remove(conversationId);
        } else {
            mSelectedConversations.add(conversationId);
        }
        // Notify if done with selection
        if (mSelectedConversations.isEmpty()) {
            // Quit selection
            mListener.onActionBarHome();
        }
    }

    /**
     * This is a linear search over the selected ids.
     */
    public boolean isSelected(String conversationId) {
        return mSelectedConversations.indexOf(conversationId) >= 0;
    }
}
