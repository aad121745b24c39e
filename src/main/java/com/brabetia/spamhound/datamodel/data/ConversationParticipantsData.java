/*
 * Collects every participant row of a cursor into one list and answers lookups on it: the single
 * other party, the self participants, and a participant by id.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The participants of one conversation together with every self participant, as returned for
 * MessagingContentProvider.buildConversationParticipantsUri.
 */
public class ConversationParticipantsData {
    private final List<ParticipantData> mParticipants = new ArrayList<>();

    public static ConversationParticipantsData fromCursor(final Cursor cursor) {
        final ConversationParticipantsData data = new ConversationParticipantsData();
        if (cursor != null) {
            // Rewinding to -1 makes the loop start at the first row even if the cursor was already
            // moved. A null cursor gives an empty list.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                data.mParticipants.add(ParticipantData.getFromCursor(cursor));
            }
        }
        return data;
    }

    /**
     * The only other participant, or null in a group or an empty conversation.
     */
    public ParticipantData getOtherParticipant() {
        // Returns null as soon as a second non-self participant is seen. Two or more other
        // participants and no other participant both give null.
        ParticipantData other = null;
        for (final ParticipantData participant : mParticipants) {
            if (!participant.isSelf()) {
                if (other != null) {
                    return null;
                }
                other = participant;
            }
        }
        return other;
    }

    /**
     * A new list is returned each time, so changing it does not affect the stored participants.
     */
    public List<ParticipantData> getParticipantListOnlySelf() {
        final List<ParticipantData> selfs = new ArrayList<>();
        for (final ParticipantData participant : mParticipants) {
            if (participant.isSelf()) {
                selfs.add(participant);
            }
        }
        return selfs;
    }

    public ParticipantData getParticipantById(final String participantId) {
        for (final ParticipantData participant : mParticipants) {
            // TextUtils.equals treats two nulls as equal, so a null id finds the first participant
            // whose id is null.
            if (TextUtils.equals(participant.getId(), participantId)) {
                return participant;
            }
        }
        return null;
    }
}
