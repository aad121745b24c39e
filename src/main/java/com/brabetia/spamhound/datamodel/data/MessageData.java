/*
 * Carries one message between the database, parcels and the spam filter. Rows come in through bind
 * in PROJECTION order and go out through toContentValues. Parts are not part of the row: bind
 * leaves them unchanged, and toContentValues leaves out both the parts and the id. Parcels write
 * and read the same fields in the same order, with the parts last. Received messages are built by
 * createReceivedSmsMessage and then given a spam flag by checkMessage. Outgoing messages start as
 * drafts from createDraftSmsMessage.
 */
package com.brabetia.spamhound.datamodel.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.LocalRulesDataSource;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.statistics.local.StatisticsEntity;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.filtering.FilterMatcherFactory;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.util.LogUtil;
import com.brabetia.spamhound.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the messages table with its parts.
 */
public class MessageData implements Parcelable {
    private static final String TAG = "MessageData";

    public static final int PROTOCOL_SMS = 0;

    public static final int STATUS_OUTGOING_COMPLETE = 1;
    public static final int STATUS_OUTGOING_SENDING = 2;
    /** Drafts are left out of the conversation's latest message. */
    private static final int STATUS_DRAFT = 3;
    public static final int STATUS_OUTGOING_FAILED = 4;
    /**
     * isIncoming compares with >=, so this is the lowest incoming status. All outgoing and draft
     * statuses stay below it.
     */
    public static final int STATUS_INCOMING_COMPLETE = 100;

    /**
     * bind reads these columns by position, so the order must stay as written.
     */
    public static final String[] PROJECTION = {
            "_id",
            "conversation_id",
            "sender_id",
            "self_id",
            "sent_timestamp",
            "received_timestamp",
            "message_protocol",
            "message_status",
            "seen",
            "read",
            "sms_message_uri",
            "mms_subject",
            "archive",
            "spam"
    };

    private String mMessageId;
    private String mConversationId;
    private String mParticipantId;
    private String mSelfId;
    private long mSentTimestamp;
    private long mReceivedTimestamp;
    /**
     * Messages built in code default to SMS. bind overwrites the value from the row.
     */
    private int mProtocol = PROTOCOL_SMS;
    private int mStatus;
    private boolean mSeen;
    private boolean mRead;
    private Uri mSmsMessageUri;
    private String mMmsSubject;
    private boolean mArchive;
    private boolean mSpam;
    private final List<MessagePartData> mParts = new ArrayList<>();

    public MessageData() {
    }

    /**
     * Stores the text as a single text part and marks the message as incoming complete. The spam
     * flag stays false until checkMessage sets it.
     */
    public static MessageData createReceivedSmsMessage(final Uri smsUri,
            final String conversationId, final String participantId, final String selfId,
            final String messageText, final String subject, final long sentTimestamp,
            final long receivedTimestamp, final boolean seen, final boolean read,
            final boolean archive) {
        final MessageData message = new MessageData();
        message.mSmsMessageUri = smsUri;
        message.mConversationId = conversationId;
        message.mParticipantId = participantId;
        message.mSelfId = selfId;
        message.mMmsSubject = subject;
        message.mSentTimestamp = sentTimestamp;
        message.mReceivedTimestamp = receivedTimestamp;
        message.mSeen = seen;
        message.mRead = read;
        message.mArchive = archive;
        message.mStatus = STATUS_INCOMING_COMPLETE;
        message.mParts.add(MessagePartData.createTextMessagePart(messageText));
        return message;
    }

    /**
     * An outgoing SMS from the user's self participant, not yet sent.
     */
    public static MessageData createDraftSmsMessage(final String conversationId,
            final String selfId, final String messageText) {
        // The sender is the self participant, and read and seen are both set to true.
        final MessageData message = new MessageData();
        message.mConversationId = conversationId;
        message.mParticipantId = selfId;
        message.mSelfId = selfId;
        message.mStatus = STATUS_DRAFT;
        message.mRead = true;
        message.mSeen = true;
        message.mParts.add(MessagePartData.createTextMessagePart(messageText));
        return message;
    }

    /**
     * The spam check of a received message. The sender's normalized address and the text are
     * matched against the user's active rules: a white rule's match keeps the message out of
     * spam, a black rule's match makes it spam. Otherwise the "block links" and "block short
     * numbers" settings decide. The rule type that caught the message is counted in the
     * statistics. Runs on the worker thread.
     */
    public void checkMessage(final ParticipantData sender, final String conversationId) {
        // A null address or null text is matched as an empty string, so the matchers never get
        // null.
        final String senderAddress = sender.getNormalizedDestination() == null ? ""
                : sender.getNormalizedDestination();
        final String text = getMessageText() == null ? "" : getMessageText();
        final FilterMatcherFactory matcherFactory = Factory.get().getFilterMatcherFactory();

        boolean whiteMatch = false;
        boolean blackMatch = false;
        // read on this thread: a hop to the main thread here, inside the receive transaction,
        // would wait on any main-thread read of the messaging database
        final List<RuleEntity> rules =
                new LocalRulesDataSource(Factory.get().getRoomDB()).getRulesOnce().blockingGet();
        // Every active rule is checked instead of stopping at the first match. That way, a message
        // hit by both a white rule and a black rule is still treated as not spam.
        for (final RuleEntity rule : rules) {
            if (!rule.isActive() || !ruleMatches(matcherFactory, rule, senderAddress, text)) {
                continue;
            }
            if (rule.getRuleType() == RuleType.WHITE_RULE) {
                whiteMatch = true;
            } else if (rule.getRuleType() == RuleType.BLACK_RULE) {
                blackMatch = true;
            }
        }

        final Context context = Factory.get().getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A white match takes precedence over a black one. For example, if a white rule and a
        // black rule both match, mSpam becomes false and the statistic is counted for WHITE_RULE.
        if (whiteMatch) {
            mSpam = false;
            saveStatistics(RuleType.WHITE_RULE);
        } else if (blackMatch) {
            mSpam = true;
            saveStatistics(RuleType.BLACK_RULE);
        } else {
            // With no rule match, the message is spam only if "block links" is on and the URL
            // matcher accepts the text against the WEB_URL pattern, or if "block short numbers" is
            // on and TextUtil treats the sender as a short number. Both settings default to false,
            // and no statistic is saved in this branch.
            mSpam = (preferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_LINKS, false)
                    && matcherFactory.getFor(FilterType.TYPE_CONTAINS_URL)
                            .matches(Patterns.WEB_URL.pattern(), text, false, false))
                    || (preferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_SHORT_NUMBERS, false)
                            && TextUtil.isShortNumberOnlyNumber(senderAddress));
        }
        // A spam message is never also archived. A message that is not spam keeps the archive flag
        // it was created with.
        if (mSpam) {
            mArchive = false;
        }
        LogUtil.d(TAG, "checkMessage: conversation " + conversationId + " spam=" + mSpam);
    }

    /**
     * A rule matches when every side (sender, body) that has a non-empty pattern has one that
     * matches; a rule without any pattern matches nothing.
     */
    private static boolean ruleMatches(final FilterMatcherFactory matcherFactory,
            final RuleEntity rule, final String sender, final String text) {
        // Sender patterns are matched with the last argument true, and body patterns with false.
        final Boolean senderMatch = sideMatches(matcherFactory, rule.getSenderFilters(),
                rule.getSenderFilterType(), rule.isSenderCaseSensitive(), sender, true);
        final Boolean bodyMatch = sideMatches(matcherFactory, rule.getBodyFilters(),
                rule.getBodyFilterType(), rule.isBodyCaseSensitive(), text, false);
        // For example, a rule with no sender pattern and a matching body pattern gives null and
        // true, which counts as a match. A failing sender pattern with a matching body pattern
        // gives false.
        if (senderMatch == null && bodyMatch == null) {
            return false;
        }
        return (senderMatch == null || senderMatch) && (bodyMatch == null || bodyMatch);
    }

    /**
     * null when the side has no pattern, else whether any pattern matches.
     */
    private static Boolean sideMatches(final FilterMatcherFactory matcherFactory,
            final List<FilterEntity> filters, final int filterType, final boolean caseSensitive,
            final String value, final boolean isSms) {
        // Empty patterns are skipped. The result stays null only when there is no non-empty
        // pattern, and becomes false once a non-empty pattern fails.
        Boolean matches = null;
        if (filters != null) {
            for (final FilterEntity filter : filters) {
                if (TextUtils.isEmpty(filter.getPattern())) {
                    continue;
                }
                if (matcherFactory.getFor(filterType)
                        .matches(filter.getPattern(), value, caseSensitive, isSms)) {
                    // The first matching pattern ends the search, whatever the patterns after it
                    // would give.
                    return true;
                }
                matches = false;
            }
        }
        return matches;
    }

    private void saveStatistics(@RuleType final int ruleType) {
        // The statistic is recorded with the message's sent time.
        Factory.get().getRoomDB().getStatisticsDao()
                .saveStatistics(new StatisticsEntity(ruleType, mSentTimestamp));
    }

    /**
     * Reads columns by position in PROJECTION order. mParts is left as it is.
     */
    public void bind(final Cursor cursor) {
        mMessageId = cursor.getString(0);
        mConversationId = cursor.getString(1);
        mParticipantId = cursor.getString(2);
        mSelfId = cursor.getString(3);
        mSentTimestamp = cursor.getLong(4);
        mReceivedTimestamp = cursor.getLong(5);
        mProtocol = cursor.getInt(6);
        mStatus = cursor.getInt(7);
        mSeen = cursor.getInt(8) != 0;
        mRead = cursor.getInt(9) != 0;
        final String uri = cursor.getString(10);
        mSmsMessageUri = uri == null ? null : Uri.parse(uri);
        mMmsSubject = cursor.getString(11);
        mArchive = cursor.getInt(12) != 0;
        mSpam = cursor.getInt(13) != 0;
    }

    /**
     * Leaves out the id and the parts. The boolean flags are stored as 1 or 0, and a null URI is
     * stored as null.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("conversation_id", mConversationId);
        values.put("sender_id", mParticipantId);
        values.put("self_id", mSelfId);
        values.put("sent_timestamp", mSentTimestamp);
        values.put("received_timestamp", mReceivedTimestamp);
        values.put("message_protocol", mProtocol);
        values.put("message_status", mStatus);
        values.put("seen", mSeen ? 1 : 0);
        values.put("read", mRead ? 1 : 0);
        values.put("sms_message_uri", mSmsMessageUri == null ? null : mSmsMessageUri.toString());
        values.put("mms_subject", mMmsSubject);
        values.put("archive", mArchive ? 1 : 0);
        values.put("spam", mSpam ? 1 : 0);
        return values;
    }

    public void addPart(final MessagePartData part) {
        mParts.add(part);
    }

    public Iterable<MessagePartData> getParts() {
        return mParts;
    }

    /**
     * The text parts joined by new lines; null without text.
     */
    public String getMessageText() {
        final List<String> texts = new ArrayList<>();
        for (final MessagePartData part : mParts) {
            if (part.isText() && part.getText() != null) {
                texts.add(part.getText());
            }
        }
        // For example, parts "Hi" and "there" give "Hi" and "there" on two lines. A message with
        // no text parts gives null.
        return texts.isEmpty() ? null : TextUtils.join("\n", texts);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(final String messageId) {
        mMessageId = messageId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getSelfId() {
        return mSelfId;
    }

    public long getReceivedTimeStamp() {
        return mReceivedTimestamp;
    }

    /**
     * Sent and received times of an outgoing message are both the time it is queued.
     */
    public void setTimestamps(final long timestamp) {
        mSentTimestamp = timestamp;
        mReceivedTimestamp = timestamp;
    }

    public int getProtocol() {
        return mProtocol;
    }

    public void setStatus(final int status) {
        mStatus = status;
    }

    public boolean isIncoming() {
        // For example, status 100 is incoming, while 1, 2, 3 and 4 are not.
        return mStatus >= STATUS_INCOMING_COMPLETE;
    }

    public Uri getSmsMessageUri() {
        return mSmsMessageUri;
    }

    public void setSmsMessageUri(final Uri smsMessageUri) {
        mSmsMessageUri = smsMessageUri;
    }

    public String getMmsSubject() {
        return mMmsSubject;
    }

    public boolean isArchive() {
        return mArchive;
    }

    public boolean isSpam() {
        return mSpam;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A change to one must be made in the other
     * as well.
     */
    protected MessageData(final Parcel in) {
        mMessageId = in.readString();
        mConversationId = in.readString();
        mParticipantId = in.readString();
        mSelfId = in.readString();
        mSentTimestamp = in.readLong();
        mReceivedTimestamp = in.readLong();
        mProtocol = in.readInt();
        mStatus = in.readInt();
        mSeen = in.readInt() != 0;
        mRead = in.readInt() != 0;
        final String uri = in.readString();
        // A URI written as null is read back as null.
        mSmsMessageUri = uri == null ? null : Uri.parse(uri);
        mMmsSubject = in.readString();
        mArchive = in.readInt() != 0;
        mSpam = in.readInt() != 0;
        // Fills the part list with the parceled parts, which were written last.
        in.readTypedList(mParts, MessagePartData.CREATOR);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mMessageId);
        dest.writeString(mConversationId);
        dest.writeString(mParticipantId);
        dest.writeString(mSelfId);
        dest.writeLong(mSentTimestamp);
        dest.writeLong(mReceivedTimestamp);
        dest.writeInt(mProtocol);
        dest.writeInt(mStatus);
        dest.writeInt(mSeen ? 1 : 0);
        dest.writeInt(mRead ? 1 : 0);
        // A null URI is written as a null string, which the parcel constructor reads back as null.
        dest.writeString(mSmsMessageUri == null ? null : mSmsMessageUri.toString());
        dest.writeString(mMmsSubject);
        dest.writeInt(mArchive ? 1 : 0);
        dest.writeInt(mSpam ? 1 : 0);
        dest.writeTypedList(mParts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MessageData> CREATOR =
            new Parcelable.Creator<MessageData>() {
        @Override
        public MessageData createFromParcel(final Parcel in) {
            return new MessageData(in);
        }

        @Override
        public MessageData[] newArray(final int size) {
            return new MessageData[size];
        }
    };
}
