/*
 * Base activity for conversation-list screens. It hosts a BaseConversationListFragment and turns
 * item clicks either into opening a conversation or into toggling selection in a multi-select
 * action mode, then carries out the bulk actions that mode offers. The fragment is captured in
 * onAttachFragment, and the activity calls back into it to redraw single rows, the whole list and
 * the search UI. Selection itself lives in the MultiSelectActionModeCallback; the activity only
 * remembers the folder type of the last toggled item. Moving and deleting actions ask for
 * confirmation in a dialog, apply the change to each conversation through static action classes,
 * and then dismiss the action mode.
 */
package com.brabetia.spamhound.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.AddFlagToConversationsAction;
import com.brabetia.spamhound.datamodel.action.ClearLabelsInConversationsAction;
import com.brabetia.spamhound.datamodel.action.DeleteConversationAction;
import com.brabetia.spamhound.datamodel.action.MoveFromArchiveAction;
import com.brabetia.spamhound.datamodel.action.MoveFromSpamAction;
import com.brabetia.spamhound.datamodel.action.MoveToArchiveAction;
import com.brabetia.spamhound.datamodel.action.MoveToSpamAction;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.ui.adapter.MultiSelectActionModeCallback;
import com.brabetia.spamhound.ui.dialog.SelectFlagDialog;
import com.brabetia.spamhound.ui.dialog.SelectLabelDialog;
import com.brabetia.spamhound.ui.fragments.BaseConversationListFragment;
import com.brabetia.spamhound.ui.fragments.ConversationFragment;

import java.util.ArrayList;
import java.util.Collection;

public class AbstractConversationListActivity extends BaseActivity
        implements ConversationListFragmentHost, MultiSelectActionModeCallback.Listener {

    /**
     * Fragment currently hosted, set in onAttachFragment; click handlers, exitMultiSelectState and
     * updateSearch dereference it without a null check, so they rely on a fragment having attached
     * first.
     */
    protected BaseConversationListFragment mConversationListFragment;

    /**
     * Folder type of the most recently toggled item in select mode: onConversationClick stores 1,
     * onConversationFolderClick stores its type argument, and it stays 0 until a toggle happens.
     * Only deleteConversation reads it, so the last toggle sets the folder flags for every
     * conversation deleted.
     */
    private int folderConversation;

    @Override
    public void onAttachFragment(Fragment fragment) {
        // The reference check skips setHost when the same fragment instance attaches again.
        if (fragment instanceof BaseConversationListFragment
                && mConversationListFragment != fragment) {
            mConversationListFragment = (BaseConversationListFragment) fragment;
            mConversationListFragment.setHost(this);
        }
    }

    @Override
    public void onBackPressed() {
        // While an action mode is open, back leaves select mode instead of leaving the activity.
        if (getActionMode() != null) {
            exitMultiSelectState();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean isInConversationListSelectMode() {
        // Select mode is recognised by the type of the active callback, so an action mode with any
        // other callback does not count.
        return getActionModeCallback() instanceof MultiSelectActionModeCallback;
    }

    protected void startMultiSelectActionMode() {
        startSupportActionMode(new MultiSelectActionModeCallback(this));
    }


    @Override
    public void onConversationClick(ConversationListItemData item, boolean longClick, int position) {
        // The mode is started before the next check, so a long press both opens select mode and
        // toggles the pressed item as the first selection.
        if (longClick && !isInConversationListSelectMode()) {
            // we are in long click on an item and we are not in select mode yet
            startMultiSelectActionMode();
        }
        if (isInConversationListSelectMode()) {
            ((MultiSelectActionModeCallback) getActionModeCallback()).toggleSelect(item);
            // Only the row at this position is redrawn so its selected state shows.
            mConversationListFragment.onItemUpdated(position);
            folderConversation = 1;
        } else {
            Intent intent = new Intent(this, ConversationActivity.class);
            Bundle bundle = new Bundle();
            // The id travels in a Bundle under "conversation_id", the same key the folder variant
            // sets directly with putExtra.
            bundle.putString("conversation_id", item.getConversationId());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onConversationFolderClick(ConversationListItemData item, boolean longClick, int position, int type) {
        if (longClick && !isInConversationListSelectMode()) {
            // we are in long click on an item and we are not in select mode yet
            startMultiSelectActionMode();
        }
        if (isInConversationListSelectMode()) {
            ((MultiSelectActionModeCallback) getActionModeCallback()).toggleSelect(item);
            mConversationListFragment.onItemUpdated(position);
            folderConversation = type;
        } else {
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("conversation_id", item.getConversationId());
            // Folder clicks also pass their type under ConversationFragment's BUNDLE_TYPE_SMS key.
            intent.putExtra(ConversationFragment.BUNDLE_TYPE_SMS, type);
            startActivity(intent);
        }
    }

    /**
     * After the mode is dismissed, the whole list and the search UI are refreshed so rows drawn as
     * selected are redrawn.
     */
    protected void exitMultiSelectState() {
        dismissActionMode();
        mConversationListFragment.updateUI();
        updateSearch();
    }


    protected void updateSearch() {
        mConversationListFragment.updateSearchUI();
    }

    @Override
    public boolean isConversationSelected(String conversationId) {
        // Outside select mode nothing counts as selected; the short-circuit also keeps the cast
        // from running on another callback type.
        return isInConversationListSelectMode()
                && ((MultiSelectActionModeCallback) getActionModeCallback()).isSelected(conversationId);
    }

    @Override
    public boolean isActiveActionMode() {
        return isInConversationListSelectMode();
    }

    @Override
    public void onActionBarDelete(final Collection<String> conversations) {
        // Android lets only the default SMS app write to the SMS provider, so deletion is offered
        // only in that case; otherwise a toast asks the user to make this app the default.
        if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_conversation_dialog_title)
                    .setPositiveButton(R.string.delete, (dialog, which) -> deleteConversation(conversations))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        else {
            Toast.makeText(this, R.string.msg_need_set_default_app, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onActionBarArchive(final Collection<String> conversations, boolean isArchived) {
        // True moves the conversations into the archive, false restores them from it; each path
        // confirms in its own dialog.
        if (isArchived) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.move_to_archive_conversation_dialog_title)
                    .setPositiveButton(R.string.move_to_archive, (dialog, which) -> moveToArchive(conversations))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.move_from_archive_conversation_dialog_title)
                    .setPositiveButton(R.string.move_from_archive, (dialog, which) -> moveFromArchive(conversations))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onActionBarSpam(final Collection<String> conversations, boolean isSpamed) {
        // Same pattern as archiving: true marks as spam with an extra explanation in the dialog,
        // false takes the conversations out of spam.
        if (isSpamed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.move_to_spam_conversation_dialog_title)
                    .setMessage(R.string.move_to_spam_conversation_dialog_description)
                    .setPositiveButton(R.string.move_to_spam, (dialog, which) -> moveToSpam(conversations))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.move_from_spam_conversation_dialog_title)
                    .setPositiveButton(R.string.move_from_spam, (dialog, which) -> moveFromSpam(conversations))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onActionBarLabel(final Collection<String> conversations) {
        // The dialog gets an ArrayList copy of the ids and ends select mode whenever it is
        // dismissed, whatever the user chose.
        new SelectLabelDialog.Builder(this)
                .withDismissListener(dialog -> exitMultiSelectState())
                .withConversations(new ArrayList<>(conversations))
                .build();
    }

    @Override
    public void onActionBarFlag(final Collection<String> conversations) {
        new SelectFlagDialog.Builder(this)
                .withDismissListener(dialog -> exitMultiSelectState())
                .withConversations(new ArrayList<>(conversations))
                .build();
    }

    private void moveToSpam(final Collection<String> conversations) {
        // Null or empty input does nothing at all, leaving the action mode open.
        if (conversations != null && conversations.size() > 0) {
            for (String conversation : conversations) {
                // Each conversation first gets flag 0 and has its labels cleared, through a
                // one-element list built per conversation, before it is marked as spam.
                AddFlagToConversationsAction.addFlagToConversations(conversation, 0);
                ArrayList<String> conversationsL = new ArrayList<>();
                conversationsL.add(conversation);
                ClearLabelsInConversationsAction.clearLabels(conversationsL);
                MoveToSpamAction.markAsSpamed(conversation);
            }
            // Dismissed once after the loop; unlike exitMultiSelectState this skips the fragment's
            // updateUI.
            dismissActionMode();
            updateSearch();
            Toast.makeText(this, getString(R.string.moved_to_spam), Toast.LENGTH_SHORT).show();
        }
    }

    private void moveToArchive(final Collection<String> conversations) {
        if (conversations != null && conversations.size() > 0) {
            for (String conversation : conversations) {
                // Archiving repeats the spam sequence: flag 0, labels cleared, then marked as
                // archived.
                AddFlagToConversationsAction.addFlagToConversations(conversation, 0);
                ArrayList<String> conversationsL = new ArrayList<>();
                conversationsL.add(conversation);
                ClearLabelsInConversationsAction.clearLabels(conversationsL);
                MoveToArchiveAction.markAsArchived(conversation);
            }
            dismissActionMode();
            updateSearch();
            Toast.makeText(this, getString(R.string.moved_to_archive), Toast.LENGTH_SHORT).show();
        }
    }

    private void moveFromArchive(final Collection<String> conversations) {
        if (conversations != null && conversations.size() > 0) {
            for (String conversation : conversations) {
                MoveFromArchiveAction.unMarkAsArchived(conversation);
            }
            // Restoring from the archive dismisses the mode but, unlike the moves into a folder,
            // does not refresh search.
            dismissActionMode();
            Toast.makeText(this, getString(R.string.moved_from_archive), Toast.LENGTH_SHORT).show();
        }
    }

    private void moveFromSpam(final Collection<String> conversations) {
        if (conversations != null && conversations.size() > 0) {
            for (String conversation : conversations) {
                MoveFromSpamAction.unMarkAsSpamed(conversation);
            }
            dismissActionMode();
            // Restoring from spam likewise skips updateSearch.
            Toast.makeText(this, getString(R.string.moved_from_spam), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteConversation(final Collection<String> conversations) {
        if (conversations != null && conversations.size() > 0) {
            for (String conversation : conversations) {
                // The two booleans come from folderConversation: if the last toggled item had type
                // FOLDER_SPAM, each conversation is deleted with spam true and archive false, and
                // with type 1 both come out false unless one of those constants equals 1.
                DeleteConversationAction.deleteConversation(conversation, (folderConversation == ConversationListItemData.FOLDER_SPAM), (folderConversation == ConversationListItemData.FOLDER_ARCHIVE));
            }
            // No toast follows a delete, unlike the move actions.
            dismissActionMode();
            updateSearch();
        }
    }

    @Override
    public void onActionBarHome() {
        // The action bar's home button leaves select mode the same way back does.
        exitMultiSelectState();
    }
}
