/*
 * Shows one conversation's messages in a bottom-anchored list, with a compose view below it, and
 * drives all actions on that conversation and its messages. Three cursor loaders feed it: messages
 * go to the adapter, conversation metadata is parsed through an Rx Single, and participants are
 * reloaded on every resume. The self subscription is resolved only once both the metadata and the
 * participants are present, whichever arrives last. The folder type read from the arguments
 * (mTypeSms) switches spam and archive conversations to read-only mode: the input is hidden and an
 * indefinite snackbar offers to move the conversation back. The host must be attached through
 * setHost before onResume, which calls into it.
 */
package com.brabetia.spamhound.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.action.AddFlagToConversationsAction;
import com.brabetia.spamhound.datamodel.action.ClearLabelsInConversationsAction;
import com.brabetia.spamhound.datamodel.action.DeleteConversationAction;
import com.brabetia.spamhound.datamodel.action.DeleteMessageAction;
import com.brabetia.spamhound.datamodel.action.InsertNewMessageAction;
import com.brabetia.spamhound.datamodel.action.MarkAsReadAction;
import com.brabetia.spamhound.datamodel.action.MoveFromArchiveAction;
import com.brabetia.spamhound.datamodel.action.MoveFromSpamAction;
import com.brabetia.spamhound.datamodel.action.MoveToArchiveAction;
import com.brabetia.spamhound.datamodel.action.MoveToSpamAction;
import com.brabetia.spamhound.datamodel.action.RedownloadMmsAction;
import com.brabetia.spamhound.datamodel.action.ResendMessageAction;
import com.brabetia.spamhound.datamodel.action.UpdateConversationSelfAction;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.datamodel.data.ConversationMessageData;
import com.brabetia.spamhound.datamodel.data.ConversationParticipantsData;
import com.brabetia.spamhound.datamodel.data.DraftMessageData;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.MessagePartData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.ui.ConversationDrawables;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.adapter.ConversationAdapter;
import com.brabetia.spamhound.ui.dialog.SelectFlagDialog;
import com.brabetia.spamhound.ui.dialog.SelectLabelDialog;
import com.brabetia.spamhound.ui.mediapicker.ConversationInputManager;
import com.brabetia.spamhound.ui.view.ComposeMessageView;
import com.brabetia.spamhound.ui.view.ConversationMessageView;
import com.brabetia.spamhound.ui.view.SimSelectorView;
import com.brabetia.spamhound.util.ChangeDefaultSmsAppHelper;
import com.brabetia.spamhound.util.DialogUtil;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.RxUtils;
import com.brabetia.spamhound.util.UiUtils;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays conversation.
 */
public class ConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ComposeMessageView.IComposeMessageViewHost,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        ConversationInputManager.ConversationInputHost,
        EmojiFragment.EmojiHost, ConversationMessageView.MessageViewHost {
    // The id of the input type SMS key of arguments.
    public static final String BUNDLE_TYPE_SMS = "bundle_type_sms";
    public static final int MESSAGE_ANIMATION_MAX_WAIT = 500;
    public static final String FRAGMENT_TAG = "conversation";
    public static final String TAG = ConversationFragment.class.getName();
    // Loader indexes.
    private static final int MESSAGES_LOADER = 1;
    private static final int CONVERSATION_LOADER = 2;
    /**
     * Messages and conversation loaders start once in onViewCreated, but this one is restarted in
     * every onResume so participant changes are picked up; any other id makes onCreateLoader
     * throw.
     */
    private static final int PARTICIPANT_LOADER = 3;
    // RecyclerView that presents messages of conversation.
    @BindView(R.id.conversation_recycler)
    RecyclerView mConversationRecycler;
    /**
     * Hidden and shown together with the compose view by setChatInputVisibility.
     */
    @BindView(R.id.conversation_divider)
    View mDivider;
    /**
     * Made visible only for regular conversations whose metadata reports that reply is not
     * supported.
     */
    @BindView(R.id.conversation_no_reply_notification)
    TextView mNoReplyView;
    /**
     * Anchor for the indefinite chat-unavailable snackbar of spam and archived conversations.
     */
    @BindView(R.id.conversation_parent)
    View parentView;
    // Adapter for mConversationRecycler.
    private ConversationAdapter mConversationAdapter;
    // Reference to host activity, fragment host.
    private ConversationFragmentHost mHost;
    // Contains compose message view.
    @BindView(R.id.conversation_compose_view)
    ComposeMessageView mComposeMessageView;
    // Helps to handle actions which require changing the default sms app.
    private ChangeDefaultSmsAppHelper mChangeDefaultSmsAppHelper;
    // Id of the conversation from which this fragment is created.
    private String mConversationId;
    // Text received from ConversationActivity after forwarding;
    private String mForwardText;
    // Type of messages which are showed in conversation.
    private int mTypeSms;

    /**
     * Kept from onCreateOptionsMenu so handleConversationDataLoaded can update its visibility once
     * metadata arrives; null until the menu is first created.
     */
    private MenuItem mConversationCallMenuItem;
    /**
     * Kept so setMenuItemArchiveVisibility can toggle it whenever the message count changes; null
     * until the menu exists.
     */
    private MenuItem mConversationArchiveMenuItem;

    /**
     * Null until the conversation cursor has been parsed and delivered to
     * handleConversationDataLoaded; several menu and title paths check it before use.
     */
    @Nullable
    private ConversationListItemData mConversationListItemData;
    /**
     * Null until the participants loader first finishes; rebuilt from a fresh cursor after each
     * resume.
     */
    @Nullable
    private ConversationParticipantsData mConversationParticipantsData;

    /**
     * Set when a message is forwarded from the action mode and never reset in this class; read by
     * the host through the getter below.
     */
    private boolean hasBeenForwardedFromThisFragment = false;
    /**
     * Becomes true after sendMessage inserts a message and is reported by isDestinationReached.
     */
    private boolean isMessageSent = false;

    /**
     * Refreshed from the compose view on every resume.
     */
    private List<SubscriptionInfo> activeSubscriptions;
    /**
     * The pending metadata parse; disposed before a newer cursor is parsed and in onDestroy so a
     * stale result is not delivered.
     */
    private Disposable handleConversationCursorDisposable;

    /**
     * Non-null while a message is long-pressed and its action mode is active; its presence makes
     * onCreateOptionsMenu leave the menu untouched.
     */
    private ConversationMessageView mSelectedMessage;

    public boolean isHasBeenForwardedFromThisFragment() {
        return hasBeenForwardedFromThisFragment;
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives configuration changes, so fields such as the loaded metadata and
        // the selected message persist while only the view is recreated.
        setRetainInstance(true);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(
            final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up conversation recycler.
        mConversationAdapter = new ConversationAdapter(getContext(), null, this);

        // A drag ends any running ChangeBounds transition started by handleMessageClick, so rows
        // are not animated while the user scrolls.
        mConversationRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    TransitionManager.endTransitions(mConversationRecycler);
                }
            }
        });
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest message at the bottom and pins a short list
        // against the compose view.
        layoutManager.setStackFromEnd(true);
        mConversationRecycler.setLayoutManager(layoutManager);
        mConversationRecycler.setAdapter(mConversationAdapter);

        // Gets arguments from activity.
        final Bundle bundle = getArguments();
        // Without arguments the id stays null and mTypeSms stays 0, which selects the regular
        // conversation URI in onCreateLoader.
        if (bundle != null) {
            mConversationId = bundle.getString("conversation_id");
            mForwardText = bundle.getString("fragment_forward_message_text");
            mTypeSms = bundle.getInt(BUNDLE_TYPE_SMS);
        }
        // Must run after mTypeSms is read, because isMessagingAllowed depends on the folder type.
        mConversationAdapter.setMessagingAllowed(isMessagingAllowed());
        // Sets up compose message view and input manager.
        mComposeMessageView.bind(new DraftMessageData(mConversationId), this);
        // The input manager receives the same draft data object that the compose view was just
        // bound to, so both work on one draft.
        final ConversationInputManager conversationInputManager = new ConversationInputManager(
                getActivity(),
                this,
                mComposeMessageView,
                getChildFragmentManager(),
                mComposeMessageView.getDraftMessageData());
        mComposeMessageView.setInputManager(conversationInputManager);
        // Prefills text forwarded from another conversation; a null or empty value leaves the
        // field empty.
        mComposeMessageView.getComposeEditText().setText(TextUtils.isEmpty(mForwardText) ? "" : mForwardText);


        // Start loading messages and conversation data
        getLoaderManager().initLoader(MESSAGES_LOADER, null, this);
        // initLoader reuses existing loaders when the view is recreated, so a retained instance
        // does not restart these queries.
        getLoaderManager().initLoader(CONVERSATION_LOADER, null, this);

        // Cleared again with null in onDestroy.
        Factory.get().setFocusedConversation(mConversationId);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // While a message is selected the contextual action mode owns the menu, so nothing is
        // rebuilt here.
        if (!isSelectedMessage()) {
            // Clearing first keeps repeated invalidations from stacking a second copy of the
            // items.
            menu.clear();
            inflater.inflate(R.menu.conversation_menu, menu);
            mConversationCallMenuItem = menu.findItem(R.id.conversation_menu_call);
            mConversationArchiveMenuItem = menu.findItem(R.id.conversation_menu_archive);
            final MenuItem toSpam = menu.findItem(R.id.conversation_menu_to_spam);
            final MenuItem label = menu.findItem(R.id.conversation_menu_label);
            final MenuItem flag = menu.findItem(R.id.conversation_menu_flag);
            final MenuItem fromSpam = menu.findItem(R.id.conversation_menu_from_spam);
            final MenuItem fromArchive = menu.findItem(R.id.conversation_menu_from_archive);

            // Items follow the folder: a regular conversation shows to-spam, label and flag; spam
            // shows from-spam; archive shows from-archive. For example, with mTypeSms equal to
            // FOLDER_SPAM, to-spam, label and flag are hidden and from-spam is shown.
            toSpam.setVisible(!(isArchiveConversation() || isSpamConversation()));

            fromSpam.setVisible(isSpamConversation());

            fromArchive.setVisible(isArchiveConversation());

            label.setVisible(!(isArchiveConversation() || isSpamConversation()));
            flag.setVisible(!(isArchiveConversation() || isSpamConversation()));

            // Metadata may not be loaded yet; handleConversationDataLoaded applies the same rule
            // when it arrives.
            if (mConversationListItemData != null && mConversationCallMenuItem != null) {
                // Don't allow calling group conversations.
                mConversationCallMenuItem.setVisible(
                        !mConversationListItemData.getIsGroup()
                                && mConversationListItemData.isReplySupported());
            }

            if (mConversationAdapter != null) {
                // The adapter count reflects the last swapped messages cursor, so an empty
                // conversation gets no archive item.
                setMenuItemArchiveVisibility(mConversationAdapter.getItemCount() > 0);
            }
        }

    }

    /**
     * Shown only when there are messages and the conversation is in neither the archive nor the
     * spam folder.
     */
    private void setMenuItemArchiveVisibility(boolean visibility) {
        final boolean isArchiveConversation = isArchiveConversation();

        if (mConversationArchiveMenuItem != null) {
            mConversationArchiveMenuItem.setVisible(visibility && !isArchiveConversation && !isSpamConversation());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The label and flag dialogs take a list of conversations, so this one id is wrapped in a
        // list.
        ArrayList<String> selectedConversation = new ArrayList<>();
        selectedConversation.add(mConversationId);

        switch (item.getItemId()) {
            // Dials the other participant's send destination; if participants are not loaded or
            // there is no other participant, the activity is finished instead.
            case R.id.conversation_menu_call:
                if (mConversationParticipantsData != null
                        && mConversationParticipantsData.getOtherParticipant() != null) {
                    final String phoneNumber = mConversationParticipantsData
                            .getOtherParticipant().getSendDestination();
                    final Intent intent = new Intent(
                            Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                    startActivity(intent);
                } else {
                    finish();
                }
                break;
            case R.id.conversation_menu_delete:
                // When not ready, the helper shows the warning and receives the delete as the
                // action to retry once the conditions are resolved.
                if (isReadyForAction()) {
                    showDeleteConversationDialog();
                } else {
                    warnOfMissingActionConditions(false /*sending*/, this::deleteConversationAndFinish);
                }
                break;
            case R.id.conversation_menu_to_spam:
                showSpamConversationDialog();
                break;
            case R.id.conversation_menu_from_spam:
                showUnSpamConversationDialog();
                break;
            case R.id.conversation_menu_label:
                new SelectLabelDialog.Builder(getActivity())
                        .withConversations(new ArrayList<>(selectedConversation))
                        .build();
                break;
            case R.id.conversation_menu_flag:
                new SelectFlagDialog.Builder(getActivity())
                        .withConversations(new ArrayList<>(selectedConversation))
                        .build();
                break;
            case R.id.conversation_menu_archive:
                showArchiveConversationDialog();
                break;
            case R.id.conversation_menu_from_archive:
                showUnArchiveConversationDialog();
                break;
            default:
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each dialog helper does nothing once the fragment is detached, since there is no activity to
     * show it in.
     */
    private void showDeleteConversationDialog() {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.delete_conversation_dialog_title, 0,
                    R.string.delete,
                    this::deleteConversationAndFinish,
                    R.string.cancel, null, false);
        }
    }

    private void showArchiveConversationDialog() {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_to_archive_conversation_dialog_title, 0,
                    R.string.move_to_archive,
                    this::moveConversationToArchiveAndFinish,
                    R.string.cancel, null, false);
        }
    }

    private void showUnArchiveConversationDialog() {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_from_archive_conversation_dialog_title, 0,
                    R.string.move_from_archive,
                    this::moveConversationFromArchiveAndFinish,
                    R.string.cancel, null, false);
        }
    }

    /**
     * Variant whose cancel action is supplied by the caller; the archived-conversation snackbar
     * uses it so cancelling shows the snackbar again.
     */
    private void showUnArchiveConversationDialog(final @Nullable Runnable onCancel) {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_from_archive_conversation_dialog_title, 0,
                    R.string.move_from_archive,
                    this::moveConversationFromArchiveAndFinish,
                    R.string.cancel, onCancel, false);
        }
    }

    private void showSpamConversationDialog() {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_to_spam_conversation_dialog_title,
                    R.string.move_to_spam_conversation_dialog_description,
                    R.string.move_to_spam,
                    this::moveConversationToSpamAndFinish,
                    R.string.cancel, null, false);
        }
    }

    private void showUnSpamConversationDialog() {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_from_spam_conversation_dialog_title, 0,
                    R.string.move_from_spam,
                    this::moveConversationFromSpamAndFinish,
                    R.string.cancel, null, false);
        }
    }

    /**
     * Spam counterpart of the overload above, with a caller-supplied cancel action.
     */
    private void showUnSpamConversationDialog(final @Nullable Runnable onCancel) {
        if (getActivity() != null) {
            DialogUtil.showDialog(
                    getActivity(),
                    R.string.move_from_spam_conversation_dialog_title, 0,
                    R.string.move_from_spam,
                    this::moveConversationFromSpamAndFinish,
                    R.string.cancel, onCancel, false);
        }
    }

    /**
     * Passes the folder flags with the id, then finishes the activity at once without waiting for
     * the action.
     */
    private void deleteConversationAndFinish() {
        DeleteConversationAction.deleteConversation(
                mConversationId,
                isSpamConversation(),
                isArchiveConversation());
        finish();
    }

    /**
     * Before archiving, the conversation gets the flag call with value 0 and its labels cleared;
     * the spam move below repeats the same sequence.
     */
    private void moveConversationToArchiveAndFinish() {
        AddFlagToConversationsAction.addFlagToConversations(mConversationId, 0);
        ArrayList<String> conversationList = new ArrayList<>();
        conversationList.add(mConversationId);
        ClearLabelsInConversationsAction.clearLabels(conversationList);
        MoveToArchiveAction.markAsArchived(mConversationId);
        finish();
    }

    /**
     * Moving out of the archive only clears the archive mark; flags and labels are not restored.
     */
    private void moveConversationFromArchiveAndFinish() {
        MoveFromArchiveAction.unMarkAsArchived(mConversationId);
        finish();
    }

    private void moveConversationToSpamAndFinish() {
        AddFlagToConversationsAction.addFlagToConversations(mConversationId, 0);
        ArrayList<String> conversationList = new ArrayList<>();
        conversationList.add(mConversationId);
        ClearLabelsInConversationsAction.clearLabels(conversationList);
        MoveToSpamAction.markAsSpamed(mConversationId);
        finish();
    }

    private void moveConversationFromSpamAndFinish() {
        MoveFromSpamAction.unMarkAsSpamed(mConversationId);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The conversation is marked read on every resume, with its folder flags.
        MarkAsReadAction.markAsRead(mConversationId, isArchiveConversation(), isSpamConversation());

        // mHost is dereferenced here, so setHost has to be called before the fragment resumes.
        if (mHost.shouldResumeComposeMessage()) {
            mComposeMessageView.resumeComposeMessage();
        }

        // The active subscriptions are refreshed from the compose view on each resume.
        activeSubscriptions = mComposeMessageView.setActiveSubscriptions();

        // Restart participants loader on every resume.
        getLoaderManager().restartLoader(PARTICIPANT_LOADER, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the bound view can be absent when onDestroy runs.
        if (mComposeMessageView != null) {
            mComposeMessageView.onDestroy();
        }

        Factory.get().setFocusedConversation(null);
        // Disposing here keeps a parse still in flight from calling handleConversationDataLoaded
        // on a destroyed fragment.
        if (handleConversationCursorDisposable != null) {
            handleConversationCursorDisposable.dispose();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case MESSAGES_LOADER:
                // mTypeSms 0 loads the conversation's messages; any other value loads that
                // folder's messages, for example the spam folder.
                Uri uri = (mTypeSms == 0) ?
                        MessagingContentProvider.buildConversationMessagesUri(mConversationId)
                        : MessagingContentProvider.buildFolderMessagesUri(mConversationId, mTypeSms);
                // The projection must match what ConversationMessageData reads from the adapter's
                // cursor.
                return new CursorLoader(getContext(), uri,
                        ConversationMessageData.getProjection(), null, null, null);

            case CONVERSATION_LOADER:
                return new CursorLoader(
                        getContext(),
                        MessagingContentProvider.buildConversationUri(mConversationId),
                        ConversationListItemData.getProjection(),
                        null/*selection*/,
                        null/*selectionArgs*/,
                        null/*sortOrder*/
                );

            case PARTICIPANT_LOADER:
                return new CursorLoader(
                        getContext(),
                        MessagingContentProvider.buildConversationParticipantsUri(mConversationId),
                        ParticipantData.ParticipantsQuery.PROJECTION,
                        null/*selection*/,
                        null/*selectionArgs*/,
                        null/*sortOrder*/
                );
            default:
                // Only the three ids declared above are valid.
                throw new IllegalArgumentException("Unrecognized loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case MESSAGES_LOADER:
                // Archive item visibility tracks the new cursor's count before the adapter swap.
                setMenuItemArchiveVisibility(cursor.getCount() > 0);

                // Remember the previous count prior to conversation adapter swapping.
                final int previousItemCount = mConversationAdapter.getItemCount();
                mConversationAdapter.swapCursor(cursor);
                final int currentItemCount = mConversationAdapter.getItemCount();
                // A changed count means messages were added or removed: 5 to 6 scrolls smoothly to
                // the newest, 5 to 0 finishes the activity. A first load with 0 messages counts as
                // unchanged, so it does not finish.
                if (previousItemCount != currentItemCount) {
                    if (currentItemCount == 0) {
                        // No more messages in the conversation. End the activity.
                        finish();
                        return;
                    }
                    mConversationRecycler.smoothScrollToPosition(mConversationAdapter.getItemCount());
                } else {
                    // Keep the same distance from the bottom.
                    mConversationRecycler.scrollToPosition(
                            Math.max(mConversationAdapter.getItemCount() - 1
                                    - getScrollPositionFromBottom(), 0));
                }
                break;

            case CONVERSATION_LOADER:
                // Metadata is parsed asynchronously and applied in handleConversationDataLoaded.
                handleConversationItemViewCursor(cursor);
                break;

            case PARTICIPANT_LOADER:
                // Rebuilt on each participants load; the adapter refreshes its messages, and the
                // self subscription is resolved here only if metadata has already arrived.
                mConversationParticipantsData = ConversationParticipantsData.fromCursor(cursor);
                mConversationAdapter.updateMessages();
                if (mConversationListItemData != null) {
                    setSelfParticipant();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requires both the participants and the metadata to be non-null. The compose view picks the
     * self subscription from the self-only participants and the stored one; if it returns a
     * different id, for example "1" while "2" is stored, the conversation is updated to "1". A
     * null result changes nothing.
     */
    private void setSelfParticipant() {
        final ParticipantData self = mComposeMessageView.setSelfSubscription(
                mConversationParticipantsData.getParticipantListOnlySelf(),
                mConversationParticipantsData.getParticipantById(mConversationListItemData.getSelfId()));
        final String selfParticipantId = self == null ? null : self.getId();
        if (self != null && !TextUtils.equals(selfParticipantId, mConversationListItemData.getSelfId())) {
            // Update select self subscription to be the default subscription.
            UpdateConversationSelfAction.updateConversationSelf(mConversationId, selfParticipantId);
        }
    }

    private void handleConversationItemViewCursor(final Cursor cursor) {
        // An empty cursor ends the conversation only if no metadata was loaded before; otherwise
        // the earlier data is kept.
        if (cursor.moveToNext()) {
            // Only the newest cursor's parse may deliver a result, so any earlier one is cancelled
            // first.
            if (handleConversationCursorDisposable != null) {
                handleConversationCursorDisposable.dispose();
                handleConversationCursorDisposable = null;
            }

            // The row is parsed inside a Single composed with RxUtils.getSingleWrap, and the
            // result goes to handleConversationDataLoaded.
            handleConversationCursorDisposable = Single.fromCallable(() -> ConversationListItemData.fromCursor(cursor))
                    .compose(RxUtils.getSingleWrap())
                    .subscribe(this::handleConversationDataLoaded);
        } else if (mConversationListItemData == null) {
            onConversationNotFound();
        }
    }

    private void handleConversationDataLoaded(ConversationListItemData data) {
        mConversationListItemData = data;
        // A missing name counts as a missing conversation.
        if (mConversationListItemData == null ||
                TextUtils.isEmpty(mConversationListItemData.getName())) {
            onConversationNotFound();
        }

        // The name becomes the title only when the host asks for participants in the title;
        // otherwise the title is set to an empty string.
        setTitle(mHost.isParticipantInTitleHasShow() ? mConversationListItemData.getName() : "");
        // Rebuilds the menu so the items that depend on metadata are refreshed.
        invalidateOptionsMenu();

        // The folder from the arguments wins over the metadata: archive and spam show the
        // snackbar, and only a regular conversation is checked for reply support.
        if (isArchiveConversation()) {
            setUpViewsForArchivedConversation();
        } else if (isSpamConversation()) {
            setUpViewsForSpamConversation();
        } else if (!mConversationListItemData.isReplySupported()) {
            // Without reply support the input is hidden, the list gets bottom padding for the
            // notice, and the notice is shown.
            setChatInputVisibility(false);
            setConversationRVBottomPadding(
                    getResources().getDimensionPixelOffset(R.dimen.no_reply_bottom_padding));
            mNoReplyView.setVisibility(View.VISIBLE);
        }

        if (mConversationCallMenuItem != null) {
            // Don't allow calling group conversations and conversation that doesn't support reply.
            mConversationCallMenuItem.setVisible(
                    !mConversationListItemData.getIsGroup() && mConversationListItemData.isReplySupported());
        }

        // Participants may have loaded first; in that case the self subscription is resolved here.
        if (mConversationParticipantsData != null) {
            setSelfParticipant();
        }
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
        // Only the messages cursor is held by the adapter, so only it has to be released when its
        // loader resets.
        if (loader.getId() == MESSAGES_LOADER) {
            mConversationAdapter.swapCursor(null);
        }
    }

    /**
     * Counts the rows below the last visible one; with 10 items and row 7 last visible it returns
     * 2, and it is clamped at 0.
     */
    private int getScrollPositionFromBottom() {
        final int lastVisibleRow = ((LinearLayoutManager) mConversationRecycler.getLayoutManager())
                .findLastVisibleItemPosition();
        return Math.max(mConversationAdapter.getItemCount() - 1 - lastVisibleRow, 0);
    }

    public void updateActionBar(final ActionBar actionBar) {
        // Let compose view first to customize the actionBar
        if (mComposeMessageView == null || !mComposeMessageView.updateActionBar(actionBar)) {
            updateActionAndStatusBarColor(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // Resource id 0 restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(0);

            if (mConversationListItemData != null) {
                String inboxTitle = mConversationListItemData.getName();
                if (mHost.isParticipantInTitleHasShow()) {
                    setTitle(inboxTitle);
                }
            }

            // In landscape mode, show the action bar only when the keyboard is not visible.
            // ToDo figure out how to handle the action bar.
            if (mHost.isImeOpen() && UiUtils.isLandscapeMode()) {
                mHost.hideToolbar();
            } else {
                actionBar.show();
            }
        }
    }

    private void updateActionAndStatusBarColor(final ActionBar actionBar) {
        // The same theme color paints both the action bar and the status bar.
        final int selectedConversationColor =
                ConversationDrawables.get().getConversationThemeColor();
        // Update the action and status bar colors.
        actionBar.setBackgroundDrawable(new ColorDrawable(selectedConversationColor));
        UiUtils.setStatusBarColor(getActivity(), selectedConversationColor);
    }

    /**
     * Returns the attachments clear/keep flags.
     * <p>
     * Overrides {@link ComposeMessageView.IComposeMessageViewHost#getAttachmentsClearedFlags()}.
     *
     * @return {@link DraftMessageData#ATTACHMENTS_CHANGED}
     */
    @Override
    public int getAttachmentsClearedFlags() {
        return DraftMessageData.ATTACHMENTS_CHANGED;
    }

    @Override
    public void sendMessage(MessageData message) {
        // The insert is handed to the action, and the flag reported by isDestinationReached is
        // set.
        InsertNewMessageAction.insertNewMessage(message);
        isMessageSent = true;
    }

    @Override
    public boolean isReadyForAction() {
        return UiUtils.isReadyForAction();
    }

    @Override
    public void displayPhoto(Uri photoUri, Rect imageBounds, boolean isDraft) {
    }

    @Override
    public void promptForSelfPhoneNumber() {
    }

    @Override
    public void warnOfExceedingMessageLimit(final boolean hasPendingMessages, boolean showMediaSize) {
        // With pending messages a toast appears only when showMediaSize is true; without pending
        // messages the composing-limit toast is always shown.
        if (hasPendingMessages) {
            if (showMediaSize) {
                UiUtils.showToastAtBottom(R.string.video_attachment_limit_exceeded_when_sending);
            }
        } else {
            // TODO: Add copy to make the error message clearer.
            UiUtils.showToastAtBottom(R.string.attachment_limit_reached_dialog_message_when_composing);
        }
    }

    @Override
    public void showHideSimSelector(boolean show) {
    }

    @Override
    public void warnOfMissingActionConditions(
            final boolean sendingMessage, final Runnable actionToRetryAfterResolution) {
        // Created lazily and shared with onActivityResult.
        if (mChangeDefaultSmsAppHelper == null) {
            mChangeDefaultSmsAppHelper = new ChangeDefaultSmsAppHelper();
        }
        mChangeDefaultSmsAppHelper.warnOfMissingActionConditions(sendingMessage,
                actionToRetryAfterResolution, mComposeMessageView, mConversationRecycler, getActivity(), this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mChangeDefaultSmsAppHelper == null) {
            mChangeDefaultSmsAppHelper = new ChangeDefaultSmsAppHelper();
        }

        // If the helper consumes the result, the superclass never sees it.
        if (mChangeDefaultSmsAppHelper.handleChangeDefaultSmsResult(requestCode, resultCode, null)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDownloadButtonClick() {

    }

    @Override
    public void onAttachmentsCleared() {

    }

    @Override
    public void showAttachmentChooser() {
    }

    @Override
    public void onEmojiconClicked(final Emojicon emojicon) {
        // Emoji picks and backspace are forwarded to the compose view, which edits the draft text.
        mComposeMessageView.onEmojiconClicked(emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(final View view) {
        mComposeMessageView.onEmojiconBackspaceClicked(view);
    }

    @Override
    public void notifyOfAttachmentLoadFailed() {
        UiUtils.showToastAtBottom(R.string.attachment_load_failed_dialog_message);
    }

    /**
     * Must be called before the fragment resumes, because onResume and many callbacks use mHost
     * without a null check.
     */
    public void setHost(final ConversationFragmentHost host) {
        mHost = host;
    }

    @Override
    public void invalidateActionBar() {
        mHost.invalidateActionBar();
    }

    /**
     * Skipped when detached, since there is no activity menu to invalidate.
     */
    private void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void replaceEmojiWithKeyboard(final boolean shouldShowKeyboard) {
        mComposeMessageView.setDisplayKeyboardEmojiIcon(shouldShowKeyboard);
    }

    @Override
    public boolean isMessagingAllowed() {
        // Messaging is allowed only outside the spam and archive folders; the adapter and resend
        // paths consult this.
        return !(isSpamConversation() || isArchiveConversation());
    }

    @Override
    public void dismissActionMode() {
        mHost.dismissActionMode();
        // After the host dismisses the mode, the action bar is rebuilt; the host activity is
        // assumed to be an AppCompatActivity.
        updateActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
    }

    @Override
    public void onStartComposeMessage() {
        mHost.onStartComposeMessage();
    }

    @Override
    public EmojiFragment createEmojiFragment() {
        return EmojiFragment.newInstance(this);
    }

    public boolean isDestinationReached() {
        // True once sendMessage has run in this instance.
        return isMessageSent;
    }

    @Override
    public void selectSim(final ParticipantData sim) {
        // The chosen SIM is shown in the compose view, the host is told composing started, and the
        // SIM is saved as the conversation's self participant.
        mComposeMessageView.selectSim(sim);
        mHost.onStartComposeMessage();
        UpdateConversationSelfAction.updateConversationSelf(mConversationId, sim.getId());
    }

    @Override
    public SimSelectorView getSimSelectorView() {
        // Needs the fragment's view to exist.
        return getView().findViewById(R.id.sim_selector);
    }

    @Override
    public int getSimSelectorItemLayoutId() {
        return R.layout.sim_selector_item_view;
    }

    @Override
    public int getConversationSelfSubId() {
        // Returns 0 before metadata arrives; otherwise the self id is parsed as an integer, and a
        // non-numeric id throws NumberFormatException.
        return (mConversationListItemData == null) ? 0 :
                Integer.parseInt(mConversationListItemData.getSelfId());
    }

    /**
     * Host interface that host activity must implement.
     */
    public interface ConversationFragmentHost extends ImeUtil.ImeStateHost {
        public boolean isActiveAndFocused();

        public void invalidateActionBar();

        public void dismissActionMode();

        public void onStartComposeMessage();

        public void onFinishCurrentConversation();

        public void onConversationMetadataUpdated();

        public void onConversationParticipantDataLoaded(final int participantCount);

        public void handleMediaPickerVisibility(boolean visible);

        public void onConversationMessagesUpdated(final int messageCount);

        public void hideToolbar();

        /**
         * Decides whether the conversation name is put in the title, both on metadata load and in
         * updateActionBar.
         */
        public boolean isParticipantInTitleHasShow();

        /**
         * Consulted on every resume to decide whether the compose view resumes composing.
         */
        public boolean shouldResumeComposeMessage();

        public void onMediaAttachmentClick(String mediaUri, View view, String conversationName, String senderAndCaption);

        ActionMode getActionMode();
        /**
         * Starts the contextual mode that selectMessage opens for a long-pressed message.
         */
        ActionMode startSupportActionMode(ActionMode.Callback callback);
    }

    @Override
    public void onMessageClick(ConversationMessageView message, boolean longClick) {
        // A long click always selects, replacing any earlier selection; a short click clears an
        // existing selection, or otherwise handles the message itself.
        if (!longClick) {
            if (!isSelectedMessage()) {
                handleMessageClick(message);
            } else {
                unSelectMessageAndDismissActionMode();
            }
        } else {
            selectMessage(message);
        }
    }

    public void dispatchKeyboardHidden() {
        if (mComposeMessageView != null) {
            mComposeMessageView.dispatchKeyboardHidden();
        }
    }

    @Override
    public void onMediaClick(View anchorView, String mediaUri, String participantName, String caption) {
        if (mConversationListItemData != null) {
            mHost.onMediaAttachmentClick(mediaUri, anchorView, mConversationListItemData.getName(),
                    caption.isEmpty() ? participantName : String.format("%s, %s", participantName, caption));

        }
    }

    @Override
    public ParticipantData getSelfParticipant(String participantId) {
        // Returns null until participants have loaded.
        if (mConversationParticipantsData != null) {
            return mConversationParticipantsData.getParticipantById(participantId);
        }

        return null;
    }

    /**
     * Handle messages clicks depending on status (resend or download).
     */
    private void handleMessageClick(final ConversationMessageView messageView) {
        final ConversationMessageData data = messageView.getData();

        // Download handling needs both readiness and a regular folder.
        boolean readyForAction = isReadyForAction() && isMessagingAllowed();

        // A failed SMS marked for one-click resend needs only messaging to be allowed; retrySend
        // checks readiness itself.
        if (data.getProtocol() == MessageData.PROTOCOL_SMS && data.getOneClickResendMessage() && isMessagingAllowed()) {
            // SMS failed messages have everything needed to resend in one click
            retrySend(data.getMessageId());
        } else if (data.getShowResendMessage() && readyForAction) {
            // Messages that can be resent are left as they are on a simple click.
        } else if (data.getShowDownloadMessage() && readyForAction) {
            // A message with a download prompt re-downloads only when ready; otherwise the click
            // falls through to the transition branch.
            retryDownload(data.getMessageId());
        } else {
            // Any other click animates the resulting bounds change of the list's rows.
            TransitionManager.beginDelayedTransition(mConversationRecycler, new ChangeBounds());
        }
    }

    public void retryDownload(final String messageId) {
        // Without readiness the warning is shown with no action to retry.
        if (isReadyForAction()) {
            RedownloadMmsAction.redownloadMessage(messageId);
        } else {
            warnOfMissingActionConditions(false /*sending*/, null /*actionToRetry*/);
        }
    }

    public void retrySend(final String messageId) {
        // Does nothing in spam or archive; the retry lambda calls this method again, so both
        // checks repeat after resolution.
        if (isMessagingAllowed()) {
            if (isReadyForAction()) {
                ResendMessageAction.resendMessage(messageId);
            } else {
                warnOfMissingActionConditions(true /*sending*/,
                        () -> retrySend(messageId) /*actionToRetry*/);
            }
        }
    }

    private void onConversationNotFound() {
        // The toast is shown even when detached; finishing needs an activity.
        UiUtils.showToast(R.string.error_conversation_not_found);
        if (getActivity() != null) {
            finish();
        }

    }

    /**
     * The snackbar action opens the unarchive dialog; cancelling it reruns this method, and
     * because the action reset lastReasonRes, the snackbar is shown again.
     */
    private void setUpViewsForArchivedConversation() {
        //  The conversation is archived.
        setChatUnavailable(R.string.move_chat_from_archive_message, R.string.unarchive,
                () -> showUnArchiveConversationDialog(this::setUpViewsForArchivedConversation));
    }

    private void setUpViewsForSpamConversation() {
        //  The conversation is placed to spam.
        setChatUnavailable(R.string.move_chat_from_spam_message, R.string.move_from_spam,
                () -> showUnSpamConversationDialog(this::setUpViewsForSpamConversation));
    }

    /**
     * Resource ids of the snackbar currently shown; -1 means none.
     */
    int lastReasonRes = -1;
    int lastActionText = -1;

    private void setChatUnavailable(@StringRes int reason,
                                    @StringRes int actionText,
                                    @Nullable final Runnable action) {
        // The snackbar is indefinite, so showing it again for the same reason and action would
        // stack duplicates each time the conversation data reloads. The pair is remembered and a
        // repeat call returns early, until the snackbar's action forgets it.
        if (lastReasonRes == reason && lastActionText == actionText) {
            return;
        }

        setChatInputVisibility(false);
        Snackbar snackbar = Snackbar.make(parentView, reason, Snackbar.LENGTH_INDEFINITE);
        // The button is added only when both an action and a non-zero text id are given.
        if (action != null && actionText != 0) {
            snackbar.setAction(actionText, view -> {
                // The action dismisses the snackbar, so the next call shows it again.
                lastReasonRes = -1;
                action.run();
            });
            snackbar.setActionTextColor(ResourcesCompat.getColor(getResources(), R.color.snackbar_action_color, null));
        }

        // The snackbar text may use up to three lines and shrinks uniformly to fit them.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(3);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(final Snackbar snackbar) {
                // Once the snackbar is laid out, the list is padded by its height plus 16dp so the
                // last message stays visible; a 48px snackbar at density 2 gives 48 + 32 = 80px.
                // The callback then removes itself, so only the first showing applies padding.
                final int margin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 16,
                        snackbar.getView().getContext().getResources().getDisplayMetrics());

                setConversationRVBottomPadding(snackbar.getView().getHeight() + margin);
                snackbar.removeCallback(this);
            }
        });

        snackbar.show();
        // Recorded only after showing, so an early return means the same snackbar is already up.
        lastReasonRes = reason;
        lastActionText = actionText;
    }

    private void setChatInputVisibility(boolean visible) {
        if (mComposeMessageView != null) {
            mComposeMessageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (mDivider != null) {
            mDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setConversationRVBottomPadding(@Px int bottomPadding) {
        if (mConversationRecycler != null &&
                mConversationRecycler.getPaddingBottom() != bottomPadding) {
            mConversationRecycler.setPadding(
                    mConversationRecycler.getPaddingLeft(),
                    mConversationRecycler.getPaddingTop(),
                    mConversationRecycler.getPaddingRight(),
                    bottomPadding
            );
        }
    }

    private void finish() {
        // Finishing does nothing once the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private boolean isSpamConversation() {
        // Folder membership comes only from the argument, never from the loaded metadata.
        return mTypeSms == ConversationListItemData.FOLDER_SPAM;
    }

    private boolean isArchiveConversation() {
        return mTypeSms == ConversationListItemData.FOLDER_ARCHIVE;
    }

    /**
     * Check if the message in the selected conversation is selected.
     *
     * @return {@code true} if the message is selected.
     */
    public boolean isSelectedMessage() {
        return mSelectedMessage != null;
    }

    /**
     * Select or deselect the message in the selected conversation.
     *
     * @param messageView The message to be selected.
     */
    private void selectMessage(final ConversationMessageView messageView) {
        // A null view clears the adapter highlight; otherwise the message id is highlighted and
        // the host starts the action mode, whose destruction calls back here with null.
        mSelectedMessage = messageView;

        if (mSelectedMessage == null) {
            mConversationAdapter.setSelectedMessage(null);
        } else {
            mConversationAdapter.setSelectedMessage(messageView.getData().getMessageId());
            mHost.startSupportActionMode(mActionModeCallback);
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Captured on each item click so deleteMessage, run later from a dialog or a retry, still
        // has the message after the selection is cleared.
        private ConversationMessageData mConversationMessageData;


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Assumes mSelectedMessage is set, which selectMessage does before starting the mode.
            menu.clear();
            final ConversationMessageData data = mSelectedMessage.getData();
            mode.getMenuInflater().inflate(R.menu.conversation_action_menu, menu);

            // The expression reduces to: visible on API 21 and above, and below that only for
            // messages with nothing but text.
            menu.findItem(R.id.action_menu_share).setVisible(checkBuildVersionHigherAndroid5() || !(checkBuildVersionHigherAndroid5()) && !data.hasAnyTypeExceptText());
            // Copy, forward and calendar all require the message's copy-share-forward permission;
            // calendar also needs an app that handles the insert.
            menu.findItem(R.id.action_menu_forward).setVisible(data.getCanCopyShareForwardMessage());
            menu.findItem(R.id.action_menu_copy).setVisible(data.getCanCopyShareForwardMessage());
            menu.findItem(R.id.action_menu_add_to_calendar).setVisible(data.getCanCopyShareForwardMessage() && hasCalendarApplication());

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mConversationMessageData = mSelectedMessage.getData();

            switch (item.getItemId()) {
                case R.id.action_menu_add_to_calendar:
                    // The event title is the localized prefix plus the conversation name, and the
                    // description is the message text.
                    Intent addToCalendarIntent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE,
                                      getResources().getString(R.string.add_to_calendar_title) + " " +
                                      mConversationListItemData.getName())
                            .putExtra(CalendarContract.Events.DESCRIPTION, mConversationMessageData.getText());
                    startActivity(addToCalendarIntent);
                    dismissActionMode();
                    break;
                case R.id.action_menu_copy:
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text goes to the clipboard as plain text with no label.
                    ClipData  copiedData = ClipData.newPlainText(null, mConversationMessageData.getText());
                    clipboard.setPrimaryClip(copiedData);
                    dismissActionMode();
                    break;
                case R.id.action_menu_delete:
                    // When not ready, the warning is shown and deleteMessage is passed as the
                    // action to retry.
                    if (isReadyForAction()) {
                        DialogUtil.showDialog(
                                getActivity(),
                                R.string.delete_message_title, 0,
                                R.string.delete,
                                this::deleteMessage,
                                R.string.cancel, null, false);
                    } else {
                        warnOfMissingActionConditions(false /*sending*/, this::deleteMessage);
                    }
                    break;
                case R.id.action_menu_forward:
                    // Flags the forward, opens a new conversation screen with the text, then
                    // clears the selection and the mode.
                    hasBeenForwardedFromThisFragment = true;

                    Intent forwardIntent = new Intent(getContext(), ConversationActivity.class)
                            .putExtra(ConversationActivity.CONVERSATION_ACTIVITY_FORWARD_TEXT,
                                      mConversationMessageData.getText());
                    startActivity(forwardIntent);
                    unSelectMessageAndDismissActionMode();
                    break;
                case R.id.action_menu_share:
                    shareMessage(mConversationMessageData);
                    unSelectMessageAndDismissActionMode();
                    break;
            }

            // Returns false even after handling an item.
            return false;
        }

        private void deleteMessage() {
            // Uses the data captured at click time, not the current selection.
            DeleteMessageAction.deleteMessage(mConversationMessageData.getMessageId());
            dismissActionMode();
        }

        private void shareMessage(final ConversationMessageData data) {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            // text/plain is set first; any non-text part below replaces it with its own type.
            if (!TextUtils.isEmpty(data.getText())) {
                shareIntent.setType("text/plain");
            }

            // Each text part overwrites EXTRA_TEXT, and each other part overwrites EXTRA_STREAM
            // and the type, so the last of each wins; a text plus an image shares both, typed as
            // the image.
            for (MessagePartData messagePart : data.getParts()) {
                if (messagePart.isText()) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, messagePart.getText());
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, messagePart.getContentUri());
                    shareIntent.setType(messagePart.getContentType());

                }
            }
            final CharSequence title = getResources().getText(R.string.share);
            startActivity(Intent.createChooser(shareIntent, title));
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode by any path clears the selection and the adapter highlight.
            selectMessage(null);
        }
    };


    private boolean hasCalendarApplication() {
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // True when at least one activity can handle a calendar event insert.
        return  getContext().getPackageManager().queryIntentActivities(calendarIntent, 0).size() > 0;
    }

    private void unSelectMessageAndDismissActionMode() {
        // Clears the selection before asking the host to dismiss the mode and rebuild the action
        // bar.
        selectMessage(null);
        dismissActionMode();
    }

    private boolean checkBuildVersionHigherAndroid5() {
        // LOLLIPOP is API 21, the split used for the share item's visibility.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
