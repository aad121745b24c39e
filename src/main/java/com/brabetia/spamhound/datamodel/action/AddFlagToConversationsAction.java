/*
 * Sets flag_id on one or more conversations given by thread id strings, then tells observers about
 * the change. Its parameters live only in the actionParameters bundle, so the parcel path through
 * CREATOR and the private constructor depends on super(parcel) rebuilding that bundle.
 * executeAction writes every update inside one transaction and sends the notifications only after
 * the transaction has ended.
 */
package com.brabetia.spamhound.datamodel.action;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;

import java.util.ArrayList;

public class AddFlagToConversationsAction extends Action {

    /**
     * Required by Parcelable; rebuilds the action from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<AddFlagToConversationsAction> CREATOR =
            new Parcelable.Creator<AddFlagToConversationsAction>() {
                @Override
                public AddFlagToConversationsAction createFromParcel(Parcel parcel) {
                    return new AddFlagToConversationsAction(parcel);
                }

                @Override
                public AddFlagToConversationsAction[] newArray(int i) {
                    return new AddFlagToConversationsAction[i];
                }
            };

    // Params
    private static final String KEY_CONVERSATION_IDS = "conversation_ids";
    private static final String KEY_FLAG_ID = "flag_id";

    public static void addFlagToConversations(ArrayList<String> threadIds, int flagId) {
        new AddFlagToConversationsAction(threadIds, flagId).start();
    }

    /**
     * Wraps the single id in a one-element list so both entry points build the action the same
     * way.
     */
    public static void addFlagToConversations(String threadId, int flagId) {
        ArrayList<String> threadIds = new ArrayList<String>();
        threadIds.add(threadId);
        new AddFlagToConversationsAction(threadIds, flagId).start();
    }

    public AddFlagToConversationsAction(ArrayList<String> threadIds, int flagId) {
        super();
        actionParameters.putStringArrayList(KEY_CONVERSATION_IDS, threadIds);
        actionParameters.putInt(KEY_FLAG_ID, flagId);
    }

    @Override
    protected Bundle executeAction() {
        ArrayList<String> threadIds = actionParameters.getStringArrayList(KEY_CONVERSATION_IDS);
        // Bundle.getInt returns 0 when the key is missing.
        int flagId = actionParameters.getInt(KEY_FLAG_ID);
        DatabaseWrapper database = Factory.get().getDatabase();
        // A null list skips both the database work and the per-thread notifications, but the flag
        // notification below still fires.
        if (threadIds != null) {
            // If any update throws, setTransactionSuccessful is never reached and the finally
            // block ends the transaction without marking it successful.
            database.beginTransaction();
            try {
                // One ContentValues instance is reused for every thread.
                ContentValues updateValues = new ContentValues(1);
                updateValues.put("flag_id", flagId);
                for (String threadId : threadIds) {
                    ConversationOperations
                            .updateConversationsFlag(database, threadId, updateValues);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        Bundle result = new Bundle();
        if (threadIds != null) {
            // Runs after endTransaction, so observers that re-query see the committed flags.
            for (String threadId : threadIds) {
                MessagingContentProvider.notifyConversationMetadataChanged(threadId);
            }
        }
        FlagLabelContentProvider.notifyAllFlagsChanged();
        return result;
    }

    private AddFlagToConversationsAction(Parcel parcel) {
        super(parcel);
    }
}
