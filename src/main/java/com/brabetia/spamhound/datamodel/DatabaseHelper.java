/*
 * Opens one SQLite file through SQLiteOpenHelper and creates its schema from CREATE_SQL on first
 * open. getInstance keeps a single helper per application context, and getDatabase lazily opens
 * the writable database and wraps it once, so all callers share one DatabaseWrapper and one
 * connection. Foreign keys are switched on in onConfigure on every open, which makes the ON DELETE
 * CASCADE clauses take effect. Any change to DATABASE_VERSION runs onUpgrade, which drops every
 * table and the view and recreates them empty.
 */
package com.brabetia.spamhound.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local messaging database (conversations, messages, parts, participants and the
 * legacy flags, labels and rules tables). Content providers create it before the application
 * object is set up, so nothing here may go through Factory.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "spamhound.db";
    /**
     * Raising this number makes the next open call onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Run in this order by onCreate; the view at the end reads the conversations, messages and
     * participants tables created before it.
     */
    private static final String[] CREATE_SQL = {
            "CREATE TABLE conversations ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sms_thread_id INTEGER DEFAULT 0, "
                    + "name TEXT, "
                    + "latest_message_id INTEGER, "
                    + "snippet_text TEXT, "
                    + "subject_text TEXT, "
                    + "preview_uri TEXT, "
                    + "preview_content_type TEXT, "
                    + "sort_timestamp INTEGER NOT NULL DEFAULT 0, "
                    + "last_read_timestamp INTEGER DEFAULT 0, "
                    + "icon TEXT, "
                    + "participant_count INTEGER DEFAULT 0, "
                    + "current_self_id TEXT, "
                    + "include_email_addr INTEGER DEFAULT 0, "
                    + "sms_service_center TEXT, "
                    + "participant_normalized_destination TEXT, "
                    + "participant_contact_id INTEGER DEFAULT -1, "
                    + "participant_lookup_key TEXT, "
                    + "flag_id INTEGER NOT NULL DEFAULT 0, "
                    + "archive_last_message_id INTEGER DEFAULT 0, "
                    + "archive_sort_timestamp INTEGER NOT NULL DEFAULT 0, "
                    + "archive_text TEXT, "
                    + "spam_last_message_id INTEGER DEFAULT 0, "
                    + "spam_sort_timestamp INTEGER NOT NULL DEFAULT 0, "
                    + "spam_text TEXT)",
            "CREATE INDEX index_conversations_sms_thread_id ON conversations(sms_thread_id)",
            "CREATE TABLE participants ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sub_id INTEGER DEFAULT -2, "
                    + "normalized_destination TEXT, "
                    + "send_destination TEXT, "
                    + "display_destination TEXT, "
                    + "full_name TEXT, "
                    + "first_name TEXT, "
                    + "profile_photo_uri TEXT, "
                    + "contact_id INTEGER DEFAULT -1, "
                    + "lookup_key TEXT, "
                    + "subscription_name TEXT)",
            "CREATE TABLE conversation_participants ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "conversation_id INTEGER, "
                    + "participant_id INTEGER, "
                    + "UNIQUE(conversation_id, participant_id) ON CONFLICT FAIL, "
                    + "FOREIGN KEY (conversation_id) REFERENCES conversations(_id) ON DELETE CASCADE)",
            "CREATE TABLE messages ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "conversation_id INTEGER, "
                    + "sender_id INTEGER, "
                    + "self_id INTEGER, "
                    + "sent_timestamp INTEGER DEFAULT 0, "
                    + "received_timestamp INTEGER DEFAULT 0, "
                    + "message_protocol INTEGER DEFAULT 0, "
                    + "message_status INTEGER DEFAULT 0, "
                    + "seen INTEGER NOT NULL DEFAULT 0, "
                    + "read INTEGER NOT NULL DEFAULT 0, "
                    + "sms_message_uri TEXT, "
                    + "mms_subject TEXT, "
                    + "archive INTEGER NOT NULL DEFAULT 0, "
                    + "spam INTEGER NOT NULL DEFAULT 0, "
                    + "FOREIGN KEY (conversation_id) REFERENCES conversations(_id) ON DELETE CASCADE)",
            "CREATE INDEX index_messages_conversation_id ON messages(conversation_id)",
            "CREATE TABLE parts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "message_id INTEGER, "
                    + "conversation_id INTEGER, "
                    + "text TEXT, "
                    + "content_type TEXT, "
                    + "content_uri TEXT, "
                    + "width INTEGER DEFAULT -1, "
                    + "height INTEGER DEFAULT -1, "
                    + "FOREIGN KEY (message_id) REFERENCES messages(_id) ON DELETE CASCADE)",
            "CREATE INDEX index_parts_message_id ON parts(message_id)",
            "CREATE TABLE flags (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, labelName TEXT)",
            "CREATE TABLE rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, "
                    + "isActive INTEGER NOT NULL DEFAULT 1, name TEXT, ruleType INTEGER DEFAULT 0, "
                    + "senderCaseSensitive INTEGER DEFAULT 0, senderFilterType INTEGER DEFAULT 0, "
                    + "bodyCaseSensitive INTEGER DEFAULT 0, bodyFilterType INTEGER DEFAULT 0)",
            // One row per conversation: its own columns, whether the inbox, archive and spam
            // parts hold unread messages, and the other participant's display details.
            "CREATE VIEW conversation_list_view AS SELECT conversations.*, "
                    + "NOT EXISTS (SELECT 1 FROM messages m WHERE m.conversation_id=conversations._id"
                    + " AND m.read=0 AND m.archive=0 AND m.spam=0) AS read, "
                    + "NOT EXISTS (SELECT 1 FROM messages m WHERE m.conversation_id=conversations._id"
                    + " AND m.read=0 AND m.archive=1) AS archive_read, "
                    + "NOT EXISTS (SELECT 1 FROM messages m WHERE m.conversation_id=conversations._id"
                    + " AND m.read=0 AND m.spam=1) AS spam_read, "
                    + "(SELECT p.profile_photo_uri FROM participants p"
                    + " WHERE p.normalized_destination=conversations.participant_normalized_destination"
                    + " AND p.sub_id=-2 LIMIT 1) AS participant_photo_uri "
                    + "FROM conversations"
    };

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static DatabaseHelper sInstance;

    private DatabaseWrapper mDatabaseWrapper;

    private final Context mContext;

    /**
     * One helper per application object.
     */
    public static synchronized DatabaseHelper getInstance(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // A new helper is made when none exists or the application context differs, such as a new
        // application object in the same process; the old helper and its wrapper are then no
        // longer handed out.
        if (sInstance == null || sInstance.mContext != applicationContext) {
            sInstance = new DatabaseHelper(applicationContext);
        }
        return sInstance;
    }

    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The same wrapper is handed to every caller, so transactions nest across callers.
     */
    public synchronized DatabaseWrapper getDatabase() {
        // Opening happens on the first call, on the caller's thread; getWritableDatabase also runs
        // onCreate or onUpgrade when needed, so the first caller pays for building the schema.
        if (mDatabaseWrapper == null) {
            mDatabaseWrapper = new DatabaseWrapper(getWritableDatabase());
        }
        return mDatabaseWrapper;
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        // Runs on each open, before onCreate or onUpgrade. SQLite keeps foreign keys off per
        // connection unless asked; with them on, deleting a conversation removes its messages and
        // conversation_participants rows, and deleting a message removes its parts.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SQLiteOpenHelper runs this inside a transaction, so a failing statement leaves no
        // half-built schema.
        for (final String sql : CREATE_SQL) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The view goes first, then each table before the tables it references, so no drop runs
        // against rows still pointing at it while foreign keys are on.
        db.execSQL("DROP VIEW IF EXISTS conversation_list_view");
        for (final String table : new String[] {"parts", "messages", "conversation_participants",
                "participants", "conversations", "flags", "labels", "rules"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // The same statements as a fresh install; the old and new version numbers are not
        // consulted, so every upgrade path ends with empty tables.
        onCreate(db);
    }
}
