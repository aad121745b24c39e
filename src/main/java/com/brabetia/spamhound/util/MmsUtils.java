/*
 * Telephony provider helpers: one resolves a conversation thread id for a recipient list through
 * ConversationOperations, and the other marks a thread's received SMS as read through
 * SqliteWrapper. Both use the application's content resolver.
 */
package com.brabetia.spamhound.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.SqliteWrapper;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Telephony provider helpers for threads and SMS rows.
 */
public class MmsUtils {

    public static long getOrCreateThreadId(final Context context,
            final ArrayList<String> recipients) {
        // The HashSet drops duplicates and order, so ["a","b","a"] and ["b","a"] resolve to the
        // same thread.
        return ConversationOperations.getOrCreateThreadId(context, new HashSet<>(recipients));
    }

    /**
     * Marks the thread's unread SMS received up to the given time as read and seen.
     */
    public static void updateSmsReadStatus(final long threadId, final long beforeTimestamp) {
        final Context context = Factory.get().getApplicationContext();
        final ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        // The two arguments bind in order to the two '?' marks. The date bound is inclusive, and
        // READ=0 limits the update to rows still unread.
        SqliteWrapper.update(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI,
                values, Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.DATE + "<=? AND "
                        + Telephony.Sms.READ + "=0",
                new String[] {Long.toString(threadId), Long.toString(beforeTimestamp)});
    }
}
