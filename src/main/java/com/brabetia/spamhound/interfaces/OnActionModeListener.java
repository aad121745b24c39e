package com.brabetia.spamhound.interfaces;

public interface OnActionModeListener {
    /**
     * Reports the current number of selected items while action mode is active.
     */
    void onSelectedCountChanged(int count);

    // Called when an action mode is shown.
    void onActionModeStarted();

    // Called when an action mode is finished.
    void onActionModeEnded();
}
