package com.brabetia.spamhound.datamodel.sync;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.util.LogUtil;
import com.brabetia.spamhound.util.OsUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps the contact details of the participants (name, photo, contact id) in step with the
 * contacts provider and refreshes the conversations whose participants changed.
 */
public class ParticipantRefresh {
    private static final String TAG = ParticipantRefresh.class.getSimpleName();

    private static final String[] PARTICIPANT_COLUMNS = new String[] {
            "_id", "send_destination", "full_name", "profile_photo_uri", "contact_id", "lookup_key"
    };

    private static final String[] CONTACT_COLUMNS = new String[] {
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.LOOKUP_KEY
    };

    /**
     * Called when an activity resumes: refreshes the participants in the background when the
     * contacts may have changed since the last refresh.
     */
    public static void refreshParticipantsIfNeeded() {
        if (!OsUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
            return;
        }
        final ContactContentObserver observer = Factory.get().getContactContentObserver();
        observer.initialize();
        if (observer.mContactsChanged.getAndSet(false)) {
            Completable.fromAction(ParticipantRefresh::refreshParticipants)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> { },
                            e -> LogUtil.e(TAG, "Participant refresh failed", e));
        }
    }

    /**
     * Re-reads the contact of every other participant and refreshes the conversations of those
     * whose details changed.
     */
    static void refreshParticipants() {
        final Context context = Factory.get().getApplicationContext();
        final DatabaseWrapper db = Factory.get().getDatabase();
        final ArrayList<String> changedIds = new ArrayList<>();
        try (Cursor cursor = db.query("participants", PARTICIPANT_COLUMNS, "sub_id=?",
                new String[] {Integer.toString(ParticipantData.OTHER_THAN_SELF_SUB_ID)}, null, null, null)) {
            while (cursor.moveToNext()) {
                final ContentValues values = lookupContact(context, cursor.getString(1));
                if (!TextUtils.equals(cursor.getString(2), values.getAsString("full_name"))
                        || !TextUtils.equals(cursor.getString(3),
                                values.getAsString("profile_photo_uri"))
                        || cursor.getLong(4) != values.getAsLong("contact_id")
                        || !TextUtils.equals(cursor.getString(5), values.getAsString("lookup_key"))) {
                    final String id = cursor.getString(0);
                    db.update("participants", values, "_id=?", new String[] {id});
                    changedIds.add(id);
                }
            }
        }
        if (!changedIds.isEmpty()) {
            ConversationOperations.refreshConversationsForParticipants(changedIds);
        }
    }

    /**
     * The participant columns for the contact that has this number; no contact gives empty
     * details and contact id -1.
     */
    public static ContentValues lookupContact(final Context context, final String destination) {
        final ContentValues values = new ContentValues();
        values.putNull("full_name");
        values.putNull("profile_photo_uri");
        values.put("contact_id", -1L);
        values.putNull("lookup_key");
        if (TextUtils.isEmpty(destination)) {
            return values;
        }
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(destination));
        try (Cursor cursor = context.getContentResolver().query(uri, CONTACT_COLUMNS, null, null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                values.put("full_name", cursor.getString(0));
                values.put("profile_photo_uri", cursor.getString(1));
                values.put("contact_id", cursor.getLong(2));
                values.put("lookup_key", cursor.getString(3));
            }
        }
        return values;
    }

    /**
     * Marks the participants for refresh when the contacts provider reports a change. It is
     * registered on first use, once the app may read contacts.
     */
    public static class ContactContentObserver extends ContentObserver {
        // Contacts may have changed while the app was not running, so the first check refreshes.
        private final AtomicBoolean mContactsChanged = new AtomicBoolean(true);
        private boolean mRegistered;

        public ContactContentObserver() {
            super(null);
        }

        public synchronized void initialize() {
            if (!mRegistered) {
                Factory.get().getApplicationContext().getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, this);
                mRegistered = true;
            }
        }

        @Override
        public void onChange(final boolean selfChange) {
            mContactsChanged.set(true);
        }
    }
}
