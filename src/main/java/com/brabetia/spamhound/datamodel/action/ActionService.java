package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;

/**
 * Starts and schedules actions and receives their results or failures from the background worker.
 */

public interface ActionService {

    /**
     * Schedules an action to run again every repeatPeriod after an initial delay.
     */
    public void scheduleRepeatingAction(Action action, int requestCode, long initialDelay,
                                        long repeatPeriod);

    void scheduleAction(Action action, int requestCode, long triggerTimeMillis);

    void startAction(Action action);

    /**
     * Called with the Bundle returned by an action's background execution.
     */
    void handleResponseFromBackgroundWorker(Action action, Bundle response);

    void handleFailureFromBackgroundWorker(Action action, Exception e);
}
