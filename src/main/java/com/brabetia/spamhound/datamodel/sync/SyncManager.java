package com.brabetia.spamhound.datamodel.sync;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Publishes the sync state: the value is true while no sync is running, false while one is.
 */
public class SyncManager {

    private final Subject<Boolean> mSyncSubject =
            BehaviorSubject.createDefault(true).toSerialized();

    /**
     * Emits the current state at once and then each change, on the main thread.
     */
    public Observable<Boolean> getSyncSubject() {
        return mSyncSubject.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Called by the sync code: false when a sync starts, true when it has ended.
     */
    public void setOnline(final boolean isOnline) {
        mSyncSubject.onNext(isOnline);
    }
}
