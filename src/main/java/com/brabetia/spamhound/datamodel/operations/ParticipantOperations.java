/*
 * Resolves telephony threads to addresses through two content-provider queries and keeps the local
 * participants table in step with them. Rows are looked up or inserted per participant: self rows
 * are keyed by subscription, and all others share OTHER_THAN_SELF_SUB_ID and are told apart by
 * normalized destination. A found or new row id is written back onto the ParticipantData passed
 * in. A one-to-one conversation's values take the details of its single other participant. All
 * methods are static and share no state.
 */
package com.brabetia.spamhound.datamodel.operations;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseOperations;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.SqliteWrapper;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.sync.ParticipantRefresh;
import com.brabetia.spamhound.util.OsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the participants table.
 */
public class ParticipantOperations extends DatabaseOperations {
    /**
     * Queried with simple=true to read a thread's space-separated recipient_ids, which are row ids
     * in CANONICAL_ADDRESSES_URI.
     */
    private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations");
    private static final Uri CANONICAL_ADDRESSES_URI =
            Uri.parse("content://mms-sms/canonical-addresses");

    /**
     * The addresses of a telephony thread, from its recipient ids and the canonical addresses.
     */
    public static ArrayList<String> getRecipientsByThread(final long threadId) {
        final ArrayList<String> recipients = new ArrayList<>();
        final android.content.Context context = Factory.get().getApplicationContext();
        final Cursor thread = SqliteWrapper.query(context, context.getContentResolver(),
                THREADS_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                new String[] {"recipient_ids"}, "_id=?", new String[] {Long.toString(threadId)},
                null);
        // Stays null when the provider returns no cursor or no row for the thread, and then the
        // empty list is returned.
        String recipientIds = null;
        if (thread != null) {
            try {
                if (thread.moveToFirst()) {
                    recipientIds = thread.getString(0);
                }
            } finally {
                thread.close();
            }
        }
        if (TextUtils.isEmpty(recipientIds)) {
            return recipients;
        }
        // One address query per id: "3 7" makes two queries and yields at most two addresses, in
        // the thread's order. An id with no canonical row adds nothing, so the list can be shorter
        // than the id list.
        for (final String id : recipientIds.trim().split(" ")) {
            final Cursor address = SqliteWrapper.query(context, context.getContentResolver(),
                    CANONICAL_ADDRESSES_URI, new String[] {"address"}, "_id=?",
                    new String[] {id}, null);
            if (address != null) {
                try {
                    if (address.moveToFirst()) {
                        recipients.add(address.getString(0));
                    }
                } finally {
                    address.close();
                }
            }
        }
        return recipients;
    }

    public static ArrayList<ParticipantData> getParticipantsFromRecipients(
            final ArrayList<String> recipients, final int subId) {
        return ConversationOperations.getConversationParticipantsFromRecipients(recipients, subId);
    }

    /**
     * The id of the participant's row: self participants are found by subscription, others by
     * normalized destination; a new row is inserted when none exists, with the contact details of
     * a participant other than self.
     */
    public static String getOrCreateParticipantInTransaction(final DatabaseWrapper dbWrapper,
            final ParticipantData participant) {
        final Cursor cursor;
        // Self rows are matched on sub_id alone, so each subscription has one self row. Every
        // other participant has sub_id OTHER_THAN_SELF_SUB_ID and needs the destination to tell it
        // apart.
        if (participant.isSelf()) {
            cursor = dbWrapper.query("participants", new String[] {"_id"}, "sub_id=?",
                    new String[] {Integer.toString(participant.getSubId())}, null, null, null);
        } else {
            cursor = dbWrapper.query("participants", new String[] {"_id"},
                    "sub_id=? AND normalized_destination=?",
                    new String[] {Integer.toString(ParticipantData.OTHER_THAN_SELF_SUB_ID),
                            participant.getNormalizedDestination()}, null, null, null);
        }
        String participantId = null;
        try {
            // If several rows match, the first one's id is used.
            if (cursor.moveToFirst()) {
                participantId = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (participantId == null) {
            final ContentValues values = participant.toContentValues();
            // Contact columns from lookupContact replace those from toContentValues that have the
            // same keys. With no matching contact they are null and contact_id is -1. Self
            // participants, and all participants when READ_CONTACTS is not granted, keep only the
            // values from toContentValues.
            if (!participant.isSelf() && OsUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
                values.putAll(ParticipantRefresh.lookupContact(Factory.get().getApplicationContext(),
                        participant.getSendDestination()));
            }
            participantId = Long.toString(dbWrapper.insert("participants", null, values));
        }
        // Set on both paths, so the caller's object carries the row id whether it was found or
        // inserted.
        participant.setId(participantId);
        return participantId;
    }

    /**
     * Puts the other participant's destination and contact details of a one-to-one
     * conversation into the conversation's values.
     */
    public static void fillParticipantData(final ContentValues values,
            final List<ParticipantData> participants) {
        // Only exactly one other participant counts as one-to-one; an empty list or a group of,
        // say, three clears the columns below.
        if (participants.size() == 1) {
            final ParticipantData participant = participants.get(0);
            values.put("participant_normalized_destination",
                    participant.getNormalizedDestination());
            values.put("participant_contact_id", participant.getContactId());
            values.put("participant_lookup_key", participant.getLookupKey());
            values.put("icon", participant.getProfilePhotoUri());
        } else {
            values.putNull("participant_normalized_destination");
            // -1 is the same no-contact value that lookupContact uses.
            values.put("participant_contact_id", -1);
            values.putNull("participant_lookup_key");
            values.putNull("icon");
        }
    }

    /**
     * The conversation's participants other than the self participant.
     */
    public static List<ParticipantData> getParticipantsForConversation(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final List<ParticipantData> participants = new ArrayList<>();
        // The subquery gives every participant id linked to the conversation. The sub_id condition
        // keeps those stored with OTHER_THAN_SELF_SUB_ID, as non-self rows are in
        // getOrCreateParticipantInTransaction.
        final Cursor cursor = dbWrapper.query("participants",
                ParticipantData.ParticipantsQuery.PROJECTION,
                "_id IN (SELECT participant_id FROM conversation_participants"
                        + " WHERE conversation_id=?) AND sub_id=?",
                new String[] {conversationId,
                        Integer.toString(ParticipantData.OTHER_THAN_SELF_SUB_ID)},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                participants.add(ParticipantData.getFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return participants;
    }

    /**
     * The participant with this row id, or null when there is none.
     */
    public static ParticipantData getExistingParticipant(final DatabaseWrapper dbWrapper,
            final String participantId) {
        ParticipantData participant = null;
        final Cursor cursor = dbWrapper.query("participants",
                ParticipantData.ParticipantsQuery.PROJECTION, "_id=?",
                new String[] {participantId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                participant = ParticipantData.getFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return participant;
    }
}
