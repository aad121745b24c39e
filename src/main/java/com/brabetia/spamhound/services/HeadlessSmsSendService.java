package com.brabetia.spamhound.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared as a started service only; binding to it always fails with an exception.
 */
public class HeadlessSmsSendService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
