package com.brabetia.spamhound.sms;

import android.content.Context;

/**
 * Holder of the carrier configuration; the Factory keeps one for the application.
 */
public class BugleCarrierConfigValuesLoader {
    private final Context mContext;

    public BugleCarrierConfigValuesLoader(final Context context) {
        mContext = context;
    }
}
