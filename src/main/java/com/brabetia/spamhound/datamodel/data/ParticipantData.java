/*
 * Models a participant row and builds it in four ways: from a participants cursor through bind,
 * from a raw incoming address with getFromRawPhoneBySimLocale, as a self participant for a
 * subscription, or from a Parcel. The sub id decides the kind, with OTHER_THAN_SELF_SUB_ID marking
 * the other party and any other value a self participant. Names are resolved by getDisplayName,
 * which generateConversationName applies to a whole list. toContentValues writes every projected
 * column except _id.
 */
package com.brabetia.spamhound.datamodel.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.util.OsUtil;
import com.brabetia.spamhound.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the participants table: the other party of a conversation, or a self participant
 * (one per subscription, sub_id >= -1). Other parties have sub_id OTHER_THAN_SELF_SUB_ID.
 */
public class ParticipantData extends Data {
    /**
     * This sentinel marks other parties. isSelf tests against this value alone, so -1 and every
     * non-negative sub id count as self.
     */
    public static final int OTHER_THAN_SELF_SUB_ID = -2;

    /**
     * Marks a sender whose address is missing. Such an address skips phone normalization and gets
     * a localized name in getDisplayName.
     */
    private static final String UNKNOWN_SENDER_DESTINATION = "unknown_sender";

    public static class ParticipantsQuery {
        public static final String[] PROJECTION = {
                "_id",
                "sub_id",
                "normalized_destination",
                "send_destination",
                "display_destination",
                "full_name",
                "first_name",
                "profile_photo_uri",
                "contact_id",
                "lookup_key",
                "subscription_name"
        };

        /**
         * These positions follow PROJECTION, and bind reads each column by them, so reordering the
         * array means changing these indices with it.
         */
        public static final int INDEX_ID = 0;
        private static final int INDEX_SUB_ID = 1;
        public static final int INDEX_NORMALIZED_DESTINATION = 2;
        private static final int INDEX_SEND_DESTINATION = 3;
        private static final int INDEX_DISPLAY_DESTINATION = 4;
        private static final int INDEX_FULL_NAME = 5;
        private static final int INDEX_FIRST_NAME = 6;
        private static final int INDEX_PROFILE_PHOTO_URI = 7;
        private static final int INDEX_CONTACT_ID = 8;
        private static final int INDEX_LOOKUP_KEY = 9;
        private static final int INDEX_SUBSCRIPTION_NAME = 10;
    }

    private String mParticipantId;
    private int mSubId;
    private String mNormalizedDestination;
    private String mSendDestination;
    private String mDisplayDestination;
    private String mFullName;
    private String mFirstName;
    private String mProfilePhotoUri;
    /**
     * Starts at -1 for participants built in code, which carry no contact. bind and the parcel
     * constructor overwrite it.
     */
    private long mContactId = -1;
    private String mLookupKey;
    private String mSubscriptionName;

    private ParticipantData() {
    }

    public static ParticipantData getFromCursor(final Cursor cursor) {
        final ParticipantData participant = new ParticipantData();
        participant.bind(cursor);
        return participant;
    }

    /**
     * The other party of a message. Phone numbers are normalized for the SIM's country, the form
     * sender filters compare against.
     */
    public static ParticipantData getFromRawPhoneBySimLocale(final String rawDestination,
            final int subId) {
        final ParticipantData participant = new ParticipantData();
        // The sub id argument only chooses the SIM locale used for normalization. The participant
        // itself is always marked as another party.
        participant.mSubId = OTHER_THAN_SELF_SUB_ID;
        // The send destination must be set before the isUnknownSender check below, because that
        // check reads it.
        participant.mSendDestination = rawDestination;
        participant.mDisplayDestination = rawDestination;
        String normalized = rawDestination;
        // Empty and unknown-sender addresses are kept as given; for example, unknown_sender stays
        // unknown_sender as the normalized form. Other addresses are canonicalized by the
        // PhoneUtils of the given sub id.
        if (!TextUtils.isEmpty(rawDestination) && !participant.isUnknownSender()) {
            normalized = PhoneUtils.get(subId).getCanonicalBySimLocale(rawDestination);
        }
        participant.mNormalizedDestination = normalized;
        return participant;
    }

    /**
     * The user's own participant for a subscription (-1: the default one).
     */
    public static ParticipantData getSelfParticipant(final int subId) {
        final ParticipantData self = new ParticipantData();
        self.mSubId = subId;
        self.mSubscriptionName = "";
        // The subscription lookup needs API 22 and a real sub id, so -1 and older platforms keep
        // the empty name.
        if (OsUtil.isAtLeastL_MR1() && subId >= 0) {
            try {
                final SubscriptionInfo info = SubscriptionManager
                        .from(Factory.get().getApplicationContext())
                        .getActiveSubscriptionInfo(subId);
                // The display name can be absent, in which case the empty name set above stays.
                if (info != null && info.getDisplayName() != null) {
                    self.mSubscriptionName = info.getDisplayName().toString();
                }
            } catch (final SecurityException e) {
                // Without the phone permission the name stays empty.
            }
        }
        return self;
    }

    public static String getUnknownSenderDestination() {
        return UNKNOWN_SENDER_DESTINATION;
    }

    /**
     * The names of the participants joined by commas, e.g. "Ann, +15550123".
     */
    public static String generateConversationName(final List<ParticipantData> participants) {
        final List<String> names = new ArrayList<>();
        for (final ParticipantData participant : participants) {
            // One participant prefers the full name, several prefer first names. For example, Ann
            // Lee alone gives Ann Lee, but Ann Lee with Bob Ray gives Ann, Bob.
            names.add(participant.getDisplayName(participants.size() == 1));
        }
        // An empty list gives an empty string.
        return TextUtils.join(", ", names);
    }

    @Override
    protected void bind(final Cursor cursor) {
        // Reads every column of ParticipantsQuery.PROJECTION, so the cursor must come from a query
        // that uses that projection.
        mParticipantId = cursor.getString(ParticipantsQuery.INDEX_ID);
        mSubId = cursor.getInt(ParticipantsQuery.INDEX_SUB_ID);
        mNormalizedDestination = cursor.getString(ParticipantsQuery.INDEX_NORMALIZED_DESTINATION);
        mSendDestination = cursor.getString(ParticipantsQuery.INDEX_SEND_DESTINATION);
        mDisplayDestination = cursor.getString(ParticipantsQuery.INDEX_DISPLAY_DESTINATION);
        mFullName = cursor.getString(ParticipantsQuery.INDEX_FULL_NAME);
        mFirstName = cursor.getString(ParticipantsQuery.INDEX_FIRST_NAME);
        mProfilePhotoUri = cursor.getString(ParticipantsQuery.INDEX_PROFILE_PHOTO_URI);
        mContactId = cursor.getLong(ParticipantsQuery.INDEX_CONTACT_ID);
        mLookupKey = cursor.getString(ParticipantsQuery.INDEX_LOOKUP_KEY);
        mSubscriptionName = cursor.getString(ParticipantsQuery.INDEX_SUBSCRIPTION_NAME);
    }

    @Override
    public ContentValues toContentValues() {
        // The participant id is not put, so these values carry only the sub id and the descriptive
        // columns.
        final ContentValues values = new ContentValues();
        values.put("sub_id", mSubId);
        values.put("normalized_destination", mNormalizedDestination);
        values.put("send_destination", mSendDestination);
        values.put("display_destination", mDisplayDestination);
        values.put("full_name", mFullName);
        values.put("first_name", mFirstName);
        values.put("profile_photo_uri", mProfilePhotoUri);
        values.put("contact_id", mContactId);
        values.put("lookup_key", mLookupKey);
        values.put("subscription_name", mSubscriptionName);
        return values;
    }

    public String getId() {
        return mParticipantId;
    }

    public void setId(final String participantId) {
        mParticipantId = participantId;
    }

    public int getSubId() {
        return mSubId;
    }

    public boolean isSelf() {
        return mSubId != OTHER_THAN_SELF_SUB_ID;
    }

    public boolean isEmail() {
        // A null send destination is not an email. Any other value must fully match the platform
        // email pattern.
        return mSendDestination != null
                && Patterns.EMAIL_ADDRESS.matcher(mSendDestination).matches();
    }

    private boolean isUnknownSender() {
        return UNKNOWN_SENDER_DESTINATION.equals(mSendDestination);
    }

    public String getNormalizedDestination() {
        return mNormalizedDestination;
    }

    public String getSendDestination() {
        return mSendDestination;
    }

    public String getProfilePhotoUri() {
        return mProfilePhotoUri;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public String getSubscriptionName() {
        return mSubscriptionName;
    }

    /**
     * The contact's full (or first) name, else the destination as received.
     */
    public String getDisplayName(final boolean preferFullName) {
        // Picks the preferred name and falls back to the other one when it is empty. For example,
        // preferFullName false with an empty first name and a full name of Ann Lee gives Ann Lee.
        final String name = preferFullName ? (TextUtils.isEmpty(mFullName) ? mFirstName : mFullName)
                : (TextUtils.isEmpty(mFirstName) ? mFullName : mFirstName);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // This is checked only after both names turn out empty, so a contact name wins over the
        // unknown-sender label.
        if (isUnknownSender()) {
            return Factory.get().getApplicationContext().getString(R.string.msgdata_unknown_sender);
        }
        // The last resort is the destination as received, which is null if none was stored.
        return mDisplayDestination;
    }

    /**
     * Field order must match writeToParcel exactly. The contact id goes as a long between the
     * photo uri and the lookup key.
     */
    protected ParticipantData(final Parcel in) {
        mParticipantId = in.readString();
        mSubId = in.readInt();
        mNormalizedDestination = in.readString();
        mSendDestination = in.readString();
        mDisplayDestination = in.readString();
        mFullName = in.readString();
        mFirstName = in.readString();
        mProfilePhotoUri = in.readString();
        mContactId = in.readLong();
        mLookupKey = in.readString();
        mSubscriptionName = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mParticipantId);
        dest.writeInt(mSubId);
        dest.writeString(mNormalizedDestination);
        dest.writeString(mSendDestination);
        dest.writeString(mDisplayDestination);
        dest.writeString(mFullName);
        dest.writeString(mFirstName);
        dest.writeString(mProfilePhotoUri);
        dest.writeLong(mContactId);
        dest.writeString(mLookupKey);
        dest.writeString(mSubscriptionName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ParticipantData> CREATOR =
            new Parcelable.Creator<ParticipantData>() {
        @Override
        public ParticipantData createFromParcel(final Parcel in) {
            return new ParticipantData(in);
        }

        @Override
        public ParticipantData[] newArray(final int size) {
            return new ParticipantData[size];
        }
    };
}
