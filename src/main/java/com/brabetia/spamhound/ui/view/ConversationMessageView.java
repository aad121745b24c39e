/*
 * Builds one message row from a cursor row: bind copies the row into a fresh
 * ConversationMessageData, then sets the side, the sender icon, the bubble background and text
 * colour, the text, one child view per attachment part and a status line. Clicks on the row and on
 * its attachments go to the MessageViewHost that bind stores in mHost. The click listeners read
 * mHost, so bind has to run before any click arrives. The host also supplies the self participant
 * whose subscription name is added to outgoing timestamps.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.ConversationMessageData;
import com.brabetia.spamhound.datamodel.data.MessagePartData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.media.descriptor.ContactImageDescriptor;
import com.brabetia.spamhound.mmslib.ContentType;
import com.brabetia.spamhound.ui.AudioAttachmentView;
import com.brabetia.spamhound.ui.ConversationDrawables;
import com.brabetia.spamhound.ui.VideoThumbnailView;

/**
 * One message of a conversation: a bubble with its parts, text and time/status, on the left with
 * the sender's icon for incoming messages and on the right for outgoing ones.
 */
public class ConversationMessageView extends LinearLayout {
    private ConversationMessageData mData;
    private ContactIconView mContactIcon;
    private LinearLayout mBubble;
    private LinearLayout mAttachments;
    private TextView mText;
    private TextView mStatus;
    private MessageViewHost mHost;

    public ConversationMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContactIcon = findViewById(R.id.message_contact_icon);
        mBubble = findViewById(R.id.message_bubble);
        mAttachments = findViewById(R.id.message_attachments);
        mText = findViewById(R.id.message_text);
        mStatus = findViewById(R.id.message_status);
        // A short click passes longClick=false and a long click passes true, and the host tells
        // them apart by that flag.
        setOnClickListener(v -> mHost.onMessageClick(this, false));
        setOnLongClickListener(v -> {
            mHost.onMessageClick(this, true);
            // Returning true consumes the long press, so no short click follows it.
            return true;
        });
    }

    public void bind(final Cursor cursor, final MessageViewHost host,
                     final boolean messagingAllowed, final String selectedMessageId) {
        mHost = host;
        // A new data object each bind, so data taken by the host keeps its message.
        mData = new ConversationMessageData();
        mData.bind(cursor);
        final boolean incoming = mData.getIsIncoming();
        // TextUtils.equals treats two nulls as equal, so a null selectedMessageId also matches a
        // message whose id is null.
        final boolean selected = TextUtils.equals(mData.getMessageId(), selectedMessageId);

        // Gravity on this LinearLayout pushes the icon and bubble to the start side for incoming
        // messages and to the end side for outgoing ones.
        setGravity(incoming ? Gravity.START : Gravity.END);
        mContactIcon.setVisibility(incoming ? VISIBLE : GONE);
        if (incoming) {
            final String photoUri = mData.getSenderProfilePhotoUri();
            mContactIcon.setLetter(mData.getSenderDisplayName(), 1);
            // A null photo URI is passed on as null instead of being parsed. The descriptor gets
            // the icon's current width and height as its target size.
            mContactIcon.setImageRequestDescriptor(new ContactImageDescriptor(
                    photoUri == null ? null : Uri.parse(photoUri),
                    mContactIcon.getWidth(), mContactIcon.getHeight(), -1, -1));
        }
        mBubble.setBackground(ConversationDrawables.get().getBubbleDrawable(incoming, selected));
        // Only an unselected incoming bubble gets the incoming text colour; a selected bubble on
        // either side gets the other colour to match its selected background.
        final int textColor = ConversationDrawables.get().getBubbleTextColor(incoming && !selected);
        mText.setTextColor(textColor);
        mStatus.setTextColor(textColor);

        mText.setText(mData.getText());
        // Null or empty text hides the text view, so a message with only attachments shows no
        // blank line.
        mText.setVisibility(TextUtils.isEmpty(mData.getText()) ? GONE : VISIBLE);
        bindAttachments(incoming, selected);
        mStatus.setText(getStatusText(messagingAllowed));
    }

    /**
     * Checks run in priority order: a failed message (resend or one-click resend) wins over a
     * pending download, which wins over sending, and only otherwise is the time shown. For
     * example, a failed message while messaging is not allowed shows
     * convui_message_failed_not_allowed, never the time.
     */
    private CharSequence getStatusText(final boolean messagingAllowed) {
        if (mData.getShowResendMessage() || mData.getOneClickResendMessage()) {
            return getResources().getString(messagingAllowed
                    ? R.string.convui_message_failed : R.string.convui_message_failed_not_allowed);
        }
        if (mData.getShowDownloadMessage()) {
            return getResources().getString(R.string.convui_message_download);
        }
        if (mData.getIsSending()) {
            return getResources().getString(R.string.convui_message_sending);
        }
        final String time = DateUtils.formatDateTime(getContext(), mData.getReceivedTimeStamp(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Incoming messages and a missing host get the bare time. Otherwise the result is "<time>
        // · <subscription name>" when the self participant has a non-empty subscription name.
        if (!mData.getIsIncoming() && mHost != null) {
            // With several SIMs the outgoing message tells which one it went from.
            final ParticipantData self = mHost.getSelfParticipant(mData.getSelfParticipantId());
            if (self != null && !TextUtils.isEmpty(self.getSubscriptionName())) {
                return time + " · " + self.getSubscriptionName();
            }
        }
        return time;
    }

    /**
     * Rebuilds the attachment row on every bind, because bind can run again on the same view.
     * Parts that are not attachments are skipped. Audio gets an AudioAttachmentView at its own
     * size, and every other part gets a square size-by-size tile.
     */
    private void bindAttachments(final boolean incoming, final boolean selected) {
        mAttachments.removeAllViews();
        final int size = getResources().getDimensionPixelSize(R.dimen.convui_attachment_size);
        for (final MessagePartData part : mData.getParts()) {
            if (!part.isAttachment()) {
                continue;
            }
            final String contentType = part.getContentType();
            final View partView;
            if (ContentType.isAudioType(contentType)) {
                final AudioAttachmentView audioView = new AudioAttachmentView(getContext(), null);
                audioView.bindMessagePartData(part, incoming, selected);
                mAttachments.addView(audioView);
                // The continue skips the click listeners and the fixed square size below, so audio
                // keeps its own layout and handling.
                continue;
            } else if (ContentType.isVideoType(contentType)) {
                final VideoThumbnailView videoView = new VideoThumbnailView(getContext(), null);
                videoView.setSource(part, incoming);
                partView = videoView;
            } else {
                final ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(imageView).load(part.getContentUri()).into(imageView);
                partView = imageView;
            }
            // A null part text becomes an empty caption. A long click on a tile selects the whole
            // message, the same as a long click on the row.
            partView.setOnClickListener(v -> mHost.onMediaClick(v, part.getContentUri().toString(),
                    mData.getSenderDisplayName(), part.getText() == null ? "" : part.getText()));
            partView.setOnLongClickListener(v -> {
                mHost.onMessageClick(this, true);
                return true;
            });
            mAttachments.addView(partView, new ViewGroup.LayoutParams(size, size));
        }
        // The row is hidden when no part produced a view.
        mAttachments.setVisibility(mAttachments.getChildCount() == 0 ? GONE : VISIBLE);
    }

    public ConversationMessageData getData() {
        return mData;
    }

    /**
     * Implemented by the owner of the rows; it receives row and media clicks and resolves self
     * participant ids for the status line.
     */
    public interface MessageViewHost {
        void onMessageClick(ConversationMessageView message, boolean longClick);

        void onMediaClick(View anchorView, String mediaUri, String participantName, String caption);

        ParticipantData getSelfParticipant(String participantId);

        void onDownloadButtonClick();
    }
}
