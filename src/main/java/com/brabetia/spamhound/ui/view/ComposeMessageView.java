/*
 * Runs the compose area under a conversation. After inflation it wires the buttons: emoji and SIM
 * forward to the ConversationInputManager, so setInputManager must come before those buttons are
 * tapped, and send goes through sendMessageInternal. bind supplies the draft, which each text
 * change keeps up to date, and the host that sends messages and shows photos. SIM state is held in
 * two lists, self participants and active subscriptions; their intersection feeds the SIM
 * selector. mSelf is the chosen sender, and its id goes into each sent message.
 */
package com.brabetia.spamhound.ui.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.UpdateParticipantSelfAction;
import com.brabetia.spamhound.datamodel.data.DraftMessageData;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.MessagePartData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.ui.adapter.AttachmentPreviewAdapter;
import com.brabetia.spamhound.ui.mediapicker.ConversationInputManager;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.OsUtil;

import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The compose area under a conversation: the text field, the draft's attachments, the
 * emoji/keyboard toggle, the SIM choice and the send button.
 */
public class ComposeMessageView extends LinearLayout implements TextWatcher,
        AttachmentPreviewAdapter.OnAttachmentClickListener {
    private EditText mComposeEditText;
    private Button mEmojiButton;
    private Button mSimButton;
    private RecyclerView mAttachmentsView;
    private DraftMessageData mDraft;
    private IComposeMessageViewHost mHost;
    private ConversationInputManager mInputManager;
    /**
     * Every self participant last passed to setSelfSubscription; never null.
     */
    private List<ParticipantData> mSelfParticipants = new ArrayList<>();
    private ParticipantData mSelf;
    /**
     * Empty until setActiveSubscriptions runs; the SIM button stays hidden while it holds fewer
     * than two entries.
     */
    private List<SubscriptionInfo> mActiveSubscriptions = Collections.emptyList();
    /**
     * True while the emoji button shows the keyboard label; a tap then calls showHideEmoji(false).
     */
    private boolean mShowKeyboardIcon;

    public ComposeMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mComposeEditText = findViewById(R.id.compose_message_text);
        mEmojiButton = findViewById(R.id.compose_emoji_button);
        mSimButton = findViewById(R.id.compose_sim_button);
        mAttachmentsView = findViewById(R.id.compose_attachments);
        mAttachmentsView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        mComposeEditText.addTextChangedListener(this);
        // Tapping the text field closes the emoji panel and the SIM selector before typing starts.
        mComposeEditText.setOnClickListener(v -> {
            if (mInputManager != null) {
                mInputManager.onComposeStarted();
            }
        });
        findViewById(R.id.compose_send_button).setOnClickListener(v -> sendMessageInternal());
        mEmojiButton.setOnClickListener(v -> mInputManager.showHideEmoji(!mShowKeyboardIcon));
        mSimButton.setOnClickListener(v ->
                mInputManager.showHideSimSelector(!mInputManager.isSimSelectorOpen()));
    }

    public void bind(final DraftMessageData draft, final IComposeMessageViewHost host) {
        mDraft = draft;
        mHost = host;
        // The adapter gets the draft's attachment list, and updateAttachmentsView refreshes it
        // after each change.
        mAttachmentsView.setAdapter(new AttachmentPreviewAdapter(mDraft.getAttachments(), this));
        updateAttachmentsView();
    }

    public DraftMessageData getDraftMessageData() {
        return mDraft;
    }

    public void setInputManager(final ConversationInputManager inputManager) {
        mInputManager = inputManager;
    }

    public EditText getComposeEditText() {
        return mComposeEditText;
    }

    public void resumeComposeMessage() {
        mComposeEditText.requestFocus();
        ImeUtil.get().showImeKeyboard(getContext(), mComposeEditText);
    }

    /**
     * Reads the SIMs that are active now; the SIM button shows only when there are several, and
     * then each of them gets its self participant to choose from.
     */
    public List<SubscriptionInfo> setActiveSubscriptions() {
        List<SubscriptionInfo> subscriptions = null;
        // Without READ_PHONE_STATE the list stays empty, so the SIM button stays hidden.
        if (OsUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            subscriptions = SubscriptionManager.from(getContext()).getActiveSubscriptionInfoList();
        }
        mActiveSubscriptions = subscriptions == null
                ? Collections.<SubscriptionInfo>emptyList() : subscriptions;
        // The conversation's self participant is updated only when several SIMs are active.
        if (mActiveSubscriptions.size() > 1) {
            UpdateParticipantSelfAction.updateConversationSelf(mDraft.getConversationId());
        }
        updateSimButton();
        return mActiveSubscriptions;
    }

    /**
     * Keeps the conversation's own self participant when there is one; otherwise takes the one of
     * the default SMS SIM, or the first. Returns the chosen self, or null when there is none.
     */
    public ParticipantData setSelfSubscription(final List<ParticipantData> selfParticipants,
                                               final ParticipantData current) {
        mSelfParticipants = selfParticipants == null ? new ArrayList<>() : selfParticipants;
        ParticipantData self = current;
        if (self == null) {
            final int defaultSubId = SubscriptionManager.getDefaultSmsSubscriptionId();
            for (final ParticipantData participant : mSelfParticipants) {
                // The first participant is taken, and any later one on the default SMS SIM
                // replaces it. With sub ids [3, 5, 7] and default 5, the result is 5; with no
                // match it is 3; with an empty list it is null.
                if (self == null || participant.getSubId() == defaultSubId) {
                    self = participant;
                }
            }
        }
        mSelf = self;
        updateSimButton();
        return self;
    }

    /**
     * The self participants of the SIMs that are active now.
     */
    public List<ParticipantData> getSelfParticipants() {
        final List<ParticipantData> selves = new ArrayList<>();
        for (final ParticipantData self : mSelfParticipants) {
            // A self participant is kept only if an active subscription has the same id; with no
            // active SIMs the result is empty.
            for (final SubscriptionInfo subscription : mActiveSubscriptions) {
                if (subscription.getSubscriptionId() == self.getSubId()) {
                    selves.add(self);
                }
            }
        }
        return selves;
    }

    public void selectSim(final ParticipantData sim) {
        mSelf = sim;
        updateSimButton();
    }

    private void updateSimButton() {
        mSimButton.setVisibility(mActiveSubscriptions.size() > 1 ? VISIBLE : GONE);
        // A self participant without a subscription name leaves the button's previous text in
        // place.
        if (mSelf != null && !TextUtils.isEmpty(mSelf.getSubscriptionName())) {
            mSimButton.setText(mSelf.getSubscriptionName());
        }
    }

    public boolean updateActionBar(final ActionBar actionBar) {
        // The compose view has no action bar of its own; the fragment sets it up.
        return false;
    }

    public void onEmojiconClicked(final Emojicon emojicon) {
        EmojiconsFragment.input(mComposeEditText, emojicon);
    }

    public void onEmojiconBackspaceClicked(final View view) {
        EmojiconsFragment.backspace(mComposeEditText);
    }

    public void setDisplayKeyboardEmojiIcon(final boolean showKeyboardIcon) {
        mShowKeyboardIcon = showKeyboardIcon;
        mEmojiButton.setText(showKeyboardIcon ? R.string.convui_keyboard : R.string.convui_emoji);
    }

    public void dispatchKeyboardHidden() {
        if (mInputManager != null) {
            mInputManager.onKeyboardHidden();
        }
    }

    /**
     * Saves the unsent text into the draft.
     */
    public void onDestroy() {
        if (mDraft != null) {
            mDraft.setMessageText(mComposeEditText.getText().toString());
        }
    }

    /**
     * An empty message (no text, no attachment) is not sent; when the app can't send yet, the host
     * says why and sending is tried again once that is resolved.
     */
    private void sendMessageInternal() {
        final String text = mComposeEditText.getText().toString();
        // Returns silently when there is no host, messaging is not allowed, or the text is blank
        // with no attachments; "   " alone sends nothing.
        if (mHost == null || !mHost.isMessagingAllowed()
                || (TextUtils.getTrimmedLength(text) == 0 && mDraft.getAttachments().isEmpty())) {
            return;
        }
        if (!mHost.isReadyForAction()) {
            // The retry is this method itself, so every check runs again once the host's
            // conditions are resolved.
            mHost.warnOfMissingActionConditions(true /*sending*/, this::sendMessageInternal);
            return;
        }
        // The text is written first, so the prepared message carries what is on screen now.
        mDraft.setMessageText(text);
        // With no self participant chosen, a null self id is passed.
        final MessageData message = mDraft.prepareMessageForSending(mSelf == null ? null : mSelf.getId());
        mHost.sendMessage(message);
        // Cleanup runs only after the message is handed to the host. Clearing the field fires
        // afterTextChanged, which also writes the empty text into the draft.
        mDraft.clearAttachments(mHost.getAttachmentsClearedFlags());
        mComposeEditText.setText("");
        updateAttachmentsView();
        mHost.onAttachmentsCleared();
    }

    private void updateAttachmentsView() {
        mAttachmentsView.getAdapter().notifyDataSetChanged();
        mAttachmentsView.setVisibility(mDraft.getAttachments().isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Text changes that arrive before bind have no draft to write to.
        if (mDraft != null) {
            mDraft.setMessageText(s.toString());
        }
    }

    @Override
    public boolean onAttachmentClick(final MessagePartData attachment, final Rect bounds,
                                     final boolean longClick) {
        // A short click opens the photo and returns false; a long click does nothing here and
        // returns true.
        if (!longClick) {
            mHost.displayPhoto(attachment.getContentUri(), bounds, true /*isDraft*/);
        }
        return longClick;
    }

    @Override
    public void onAttachmentClose(final MessagePartData attachment) {
        mDraft.removeAttachment(attachment);
        updateAttachmentsView();
        // The host is told only when the last attachment is removed.
        if (mDraft.getAttachments().isEmpty()) {
            mHost.onAttachmentsCleared();
        }
    }

    /**
     * What the compose view needs from the conversation that hosts it.
     */
    public interface IComposeMessageViewHost {
        void sendMessage(MessageData message);

        boolean isReadyForAction();

        void displayPhoto(Uri photoUri, Rect imageBounds, boolean isDraft);

        void promptForSelfPhoneNumber();

        void warnOfExceedingMessageLimit(boolean hasPendingMessages, boolean showMediaSize);

        void warnOfMissingActionConditions(boolean sending, Runnable actionToRetryAfterResolution);

        void onAttachmentsCleared();

        void showAttachmentChooser();

        void notifyOfAttachmentLoadFailed();

        /**
         * Flags telling which draft attachments to clear once a message is sent.
         */
        int getAttachmentsClearedFlags();

        int getConversationSelfSubId();

        boolean isMessagingAllowed();
    }
}
