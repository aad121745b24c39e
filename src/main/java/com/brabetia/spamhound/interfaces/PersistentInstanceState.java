/*
 * Contract for saving, restoring and resetting state, with the state carried as a Parcelable.
 */
package com.brabetia.spamhound.interfaces;

import android.os.Parcelable;

public interface PersistentInstanceState {
    Parcelable saveState();

    void restoreState(Parcelable state);

    void resetState();
}
