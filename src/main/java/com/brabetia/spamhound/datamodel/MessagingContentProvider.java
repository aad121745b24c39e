/*
 * Serves read-only cursors over the local database: each uri is matched to a query code, a
 * SQLiteQueryBuilder is set up for it and run through the shared DatabaseWrapper, while insert,
 * update and delete always throw. Conversation lists read conversation_list_view, message lists
 * join messages with their parts and senders, and the label list first asks the Room-side provider
 * for conversation ids and blocks until it answers. The static build methods make the uris the
 * matcher accepts, and the notify methods send changes to those uris so open cursors reload.
 */
package com.brabetia.spamhound.datamodel;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the local conversations, messages and participants. Every list cursor watches
 * CONVERSATIONS_URI, and notifications go to the conversation's own uri below it, so a change to a
 * conversation or its messages refreshes the lists as well.
 */
public class MessagingContentProvider extends ContentProvider {
    public static final String AUTHORITY =
            "com.brabetia.spamhound.datamodel.MessagingContentProvider";
    /**
     * Base of every uri here, ending in a slash so a path can be appended directly.
     */
    private static final String CONTENT_AUTHORITY = "content://" + AUTHORITY + "/";

    private static final String CONVERSATIONS_QUERY = "conversations";
    private static final String PARTS_QUERY = "parts";
    private static final String ARCHIVE_QUERY = "archive";
    private static final String SPAM_QUERY = "spam";
    private static final String LABEL_QUERY = "label";
    private static final String FLAG_QUERY = "flag";
    private static final String MESSAGES_QUERY = "messages";
    private static final String PARTICIPANTS_QUERY = "participants";

    public static final Uri CONVERSATIONS_URI = Uri.parse(CONTENT_AUTHORITY + CONVERSATIONS_QUERY);
    public static final Uri CONVERSATION_PARTS_URI = Uri.parse(CONTENT_AUTHORITY + PARTS_QUERY);
    public static final Uri CONVERSATIONS_ARCHIVE_URI =
            Uri.parse(CONTENT_AUTHORITY + CONVERSATIONS_QUERY + "/" + ARCHIVE_QUERY);
    public static final Uri CONVERSATIONS_SPAM_URI =
            Uri.parse(CONTENT_AUTHORITY + CONVERSATIONS_QUERY + "/" + SPAM_QUERY);

    /**
     * Codes returned by sURIMatcher; only their being distinct matters.
     */
    private static final int CONVERSATIONS_QUERY_CODE = 10;
    private static final int CONVERSATION_QUERY_CODE = 20;
    private static final int PARTS_QUERY_CODE = 30;
    private static final int ARCHIVE_QUERY_CODE = 40;
    private static final int SPAM_QUERY_CODE = 50;
    private static final int LABEL_QUERY_CODE = 60;
    private static final int FLAG_QUERY_CODE = 70;
    private static final int MESSAGES_QUERY_CODE = 80;
    private static final int FOLDER_MESSAGES_QUERY_CODE = 90;
    private static final int PARTICIPANTS_QUERY_CODE = 100;

    private static final String VIEW = "conversation_list_view";

    /**
     * Columns of a message row: the message, its text part and its sender.
     */
    private static final String MESSAGES_TABLES = "messages"
            + " LEFT JOIN parts ON parts.message_id=messages._id"
            + " LEFT JOIN participants ON participants._id=messages.sender_id";

    /**
     * "#" matches one numeric segment and "*" any one segment, so "conversations/archive" and
     * "conversations/5" never collide; any other path maps to NO_MATCH and query throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY, CONVERSATIONS_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, PARTS_QUERY, PARTS_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/" + ARCHIVE_QUERY, ARCHIVE_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/" + SPAM_QUERY, SPAM_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/" + LABEL_QUERY + "/*",
                LABEL_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/" + FLAG_QUERY + "/#",
                FLAG_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/#", CONVERSATION_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/#/" + MESSAGES_QUERY,
                MESSAGES_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/#/" + MESSAGES_QUERY + "/#",
                FOLDER_MESSAGES_QUERY_CODE);
        sURIMatcher.addURI(AUTHORITY, CONVERSATIONS_QUERY + "/#/" + PARTICIPANTS_QUERY,
                PARTICIPANTS_QUERY_CODE);
    }

    private DatabaseHelper mDatabaseHelper;

    public static Uri buildConversationUri(final String conversationId) {
        // For id "5" this gives .../conversations/5, matched as CONVERSATION_QUERY_CODE.
        return CONVERSATIONS_URI.buildUpon().appendPath(conversationId).build();
    }

    public static Uri buildConversationMessagesUri(final String conversationId) {
        // For id "5" this gives .../conversations/5/messages, the uri message cursors watch.
        return buildConversationUri(conversationId).buildUpon().appendPath(MESSAGES_QUERY).build();
    }

    /**
     * type is ConversationListItemData.FOLDER_ARCHIVE or FOLDER_SPAM.
     */
    public static Uri buildFolderMessagesUri(final String conversationId, final int type) {
        // For id "5" and type t this gives .../conversations/5/messages/t, matched as
        // FOLDER_MESSAGES_QUERY_CODE; t must be a number to match "#".
        return buildConversationMessagesUri(conversationId).buildUpon()
                .appendPath(String.valueOf(type)).build();
    }

    public static Uri buildConversationParticipantsUri(final String conversationId) {
        return buildConversationUri(conversationId).buildUpon().appendPath(PARTICIPANTS_QUERY)
                .build();
    }

    public static Uri buildConversationsByLabelUri(final String labelId) {
        // The label id becomes one path segment, read back in query as segments.get(2).
        return CONVERSATIONS_URI.buildUpon().appendPath(LABEL_QUERY).appendPath(labelId).build();
    }

    public static Uri buildConversationsByFlagUri(final int flagId) {
        return CONVERSATIONS_URI.buildUpon().appendPath(FLAG_QUERY)
                .appendPath(String.valueOf(flagId)).build();
    }

    private static void notifyChange(final Uri uri) {
        // Needs the Factory registered, unlike the provider's own onCreate.
        final ContentResolver cr = Factory.get().getApplicationContext().getContentResolver();
        cr.notifyChange(uri, null);
    }

    public static void notifyConversationListChanged() {
        // A change sent to this uri also reaches cursors watching uris below it, such as one
        // conversation's messages or participants.
        notifyChange(CONVERSATIONS_URI);
    }

    public static void notifyConversationMetadataChanged(final String conversationId) {
        notifyChange(buildConversationUri(conversationId));
    }

    public static void notifyMessagesChanged(final String conversationId) {
        notifyChange(buildConversationMessagesUri(conversationId));
    }

    /**
     * The folder flags tell which list shows the message; all of them watch the same uri.
     */
    public static void notifyMessagesChanged(final String conversationId, final boolean isSpam,
            final boolean isArchive) {
        notifyMessagesChanged(conversationId);
    }

    public static void notifyParticipantsChanged(final String conversationId) {
        notifyChange(buildConversationParticipantsUri(conversationId));
    }

    public static void notifyPartsChanged() {
        notifyChange(CONVERSATION_PARTS_URI);
    }

    @Override
    public boolean onCreate() {
        // Only keeps the helper; the database opens on the first query.
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection,
            @Nullable final String selection, @Nullable String[] selectionArgs,
            @Nullable String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final List<String> segments = uri.getPathSegments();
        // List cursors watch the list uri; single conversation, message and participant queries
        // narrow it below.
        Uri notifyUri = CONVERSATIONS_URI;
        String groupBy = null;
        switch (sURIMatcher.match(uri)) {
            case CONVERSATIONS_QUERY_CODE:
                // The inbox: conversations with a message outside archive and spam.
                qb.setTables(VIEW);
                // Keeps only conversations whose inbox timestamp has been set.
                qb.appendWhere("sort_timestamp>0");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "sort_timestamp DESC";
                }
                break;
            case PARTS_QUERY_CODE:
                // Inbox search over conversation names and message texts.
                qb.setTables(VIEW + " JOIN parts ON parts.conversation_id=" + VIEW + "._id");
                qb.appendWhere("sort_timestamp>0");
                groupBy = VIEW + "._id";
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "sort_timestamp DESC";
                }
                break;
            case ARCHIVE_QUERY_CODE:
            case SPAM_QUERY_CODE:
                // No row filter or default order here; the caller's selection and sortOrder decide
                // which conversations are listed.
                qb.setTables(VIEW);
                break;
            case LABEL_QUERY_CODE: {
                qb.setTables(VIEW);
                // The label to conversation joins are kept in Room.
                final List<String> ids = Factory.get().getConversationLabelsProvider()
                        .getConversationIdsWithLabelsSingle(segments.get(2)).blockingGet();
                final List<String> quoted = new ArrayList<>();
                for (final String id : ids) {
                    // Each id is quoted as a SQL literal, so a quote inside an id stays part of
                    // the literal; an empty id list gives "_id IN ()", which matches no rows.
                    quoted.add(DatabaseUtils.sqlEscapeString(id));
                }
                qb.appendWhere("_id IN (" + TextUtils.join(",", quoted) + ")");
                if (TextUtils.isEmpty(sortOrder)) {
                    // Labelled or flagged conversations may sit in any folder, so they sort by the
                    // newest of the three folder timestamps.
                    sortOrder = "max(sort_timestamp, archive_sort_timestamp, spam_sort_timestamp) DESC";
                }
                break;
            }
            case FLAG_QUERY_CODE:
                qb.setTables(VIEW);
                qb.appendWhere("flag_id=");
                // The number arrives quoted, as in flag_id='3'; the column's integer affinity
                // makes it compare as 3.
                qb.appendWhereEscapeString(segments.get(2));
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "max(sort_timestamp, archive_sort_timestamp, spam_sort_timestamp) DESC";
                }
                break;
            case CONVERSATION_QUERY_CODE:
                qb.setTables(VIEW);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(segments.get(1));
                // A single conversation cursor watches its own uri, which lies below
                // CONVERSATIONS_URI, so a list-wide change reaches it too.
                notifyUri = buildConversationUri(segments.get(1));
                break;
            case MESSAGES_QUERY_CODE:
            case FOLDER_MESSAGES_QUERY_CODE: {
                qb.setTables(MESSAGES_TABLES);
                qb.appendWhere("messages.conversation_id=");
                qb.appendWhereEscapeString(segments.get(1));
                // conversations/5/messages/t has four segments; a plain messages uri has three and
                // keeps every message of the conversation.
                if (segments.size() == 4) {
                    final int type = Integer.parseInt(segments.get(3));
                    // A type that is neither archive nor spam adds nothing, so such a uri lists
                    // all the conversation's messages.
                    qb.appendWhere(type == ConversationListItemData.FOLDER_ARCHIVE ? " AND messages.archive=1"
                            : type == ConversationListItemData.FOLDER_SPAM ? " AND messages.spam=1" : "");
                }
                // The left joins give several rows for a message with several parts; grouping
                // keeps one row per message.
                groupBy = "messages._id";
                if (TextUtils.isEmpty(sortOrder)) {
                    // Oldest first, so the thread reads top to bottom.
                    sortOrder = "messages.received_timestamp ASC";
                }
                notifyUri = buildConversationMessagesUri(segments.get(1));
                break;
            }
            case PARTICIPANTS_QUERY_CODE:
                // The conversation's participants and every self participant.
                qb.setTables("participants");
                qb.appendWhere("_id IN (SELECT participant_id FROM conversation_participants"
                        + " WHERE conversation_id=");
                qb.appendWhereEscapeString(segments.get(1));
                // appendWhere concatenates, giving "_id IN (SELECT ... WHERE conversation_id='5')
                // OR sub_id<>-2"; the builder wraps this whole clause in parentheses before ANDing
                // the caller's selection, so the OR stays inside it.
                qb.appendWhere(") OR sub_id<>-2");
                notifyUri = buildConversationParticipantsUri(segments.get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final Cursor cursor = mDatabaseHelper.getDatabase().query(qb, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null);
        // The cursor is told of changes to this uri and to every uri below it, which is how a list
        // reloads when one conversation changes.
        cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull final Uri uri) {
        // For .../conversations/5/messages this gives
        // vnd.android.cursor.dir/vnd.android.messaging.messages; every uri is typed as a
        // directory.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.android.messaging."
                + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values) {
        throw new IllegalStateException("Insert not supported " + uri);
    }

    @Override
    public int delete(@NonNull final Uri uri, @Nullable final String selection,
            @Nullable final String[] selectionArgs) {
        throw new IllegalArgumentException("Delete not supported: " + uri);
    }

    @Override
    public int update(@NonNull final Uri uri, @Nullable final ContentValues values,
            @Nullable final String selection, @Nullable final String[] selectionArgs) {
        throw new IllegalArgumentException("Update not supported: " + uri);
    }
}
