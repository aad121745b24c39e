package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.util.LogUtil;

/**
 * Base of the actions. Parameters live in actionParameters so that an action survives parcelling;
 * start() hands the action to the ActionService, which runs executeAction() on a background thread
 * and delivers its result through processBackgroundResponse/processBackgroundFailure on the main
 * thread.
 */
public abstract class Action implements Parcelable {
    private static final String TAG = Action.class.getSimpleName();

    protected final Bundle actionParameters;

    public Action() {
        actionParameters = new Bundle();
    }

    protected Action(final Parcel in) {
        // The class loader must find app classes and framework ones such as ContentValues.
        actionParameters = in.readBundle(Action.class.getClassLoader());
    }

    /**
     * Queues this action for execution on a background thread.
     */
    public void start() {
        Factory.get().getActionService().startAction(this);
    }

    /**
     * Runs on a background thread.
     *
     * @return the response handed to processBackgroundResponse, may be null
     */
    protected Bundle executeAction() {
        return null;
    }

    /**
     * Called on the main thread with the Bundle that executeAction returned.
     */
    protected void processBackgroundResponse(final Bundle response) {
    }

    /**
     * Called on the main thread when executeAction threw.
     */
    protected void processBackgroundFailure(final Exception exception) {
        LogUtil.e(TAG, getClass().getSimpleName() + " failed", exception);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeBundle(actionParameters);
    }
}
