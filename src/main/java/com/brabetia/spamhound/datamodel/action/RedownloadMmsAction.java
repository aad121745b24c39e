/*
 * Records a request to download a message again. The message id is stored in actionParameters when
 * the action is built. When the action runs, the id is only read back to write a warning to the
 * log.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.util.LogUtil;

/**
 * Downloads a multimedia message again. The app receives only SMS, so there is nothing to
 * download and the request is only logged.
 */
public class RedownloadMmsAction extends Action {
    private static final String TAG = RedownloadMmsAction.class.getSimpleName();
    /**
     * Key of the message id in actionParameters. The constructor sets it and executeAction reads
     * it.
     */
    private static final String KEY_MESSAGE_ID = "message_id";

    public static void redownloadMessage(final String messageId) {
        new RedownloadMmsAction(messageId).start();
    }

    private RedownloadMmsAction(final String messageId) {
        actionParameters.putString(KEY_MESSAGE_ID, messageId);
    }

    @Override
    protected Bundle executeAction() {
        // Nothing is read from the database. A null id is simply printed as "null" in the log
        // line.
        LogUtil.w(TAG, "No multimedia download for message "
                + actionParameters.getString(KEY_MESSAGE_ID));
        // No result bundle is returned.
        return null;
    }

    private RedownloadMmsAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RedownloadMmsAction> CREATOR =
            new Parcelable.Creator<RedownloadMmsAction>() {
        @Override
        public RedownloadMmsAction createFromParcel(final Parcel in) {
            return new RedownloadMmsAction(in);
        }

        @Override
        public RedownloadMmsAction[] newArray(final int size) {
            return new RedownloadMmsAction[size];
        }
    };
}
