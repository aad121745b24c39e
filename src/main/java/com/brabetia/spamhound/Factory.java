/*
 * Holds one process-wide Factory in a static field: a subclass passes itself to setInstance, and
 * callers reach each shared service through get() and its abstract getters. get() takes no lock
 * and returns whatever setInstance last stored, or null before any instance is set, so code that
 * may run before registration must not call it. The abstract hooks onApplicationCreated,
 * onRequiredPermissionsAcquired, onActivityResume and onTrimMemory let the subclass react to
 * lifecycle events; what each does is left to the subclass.
 */
package com.brabetia.spamhound;

import android.content.Context;

import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.action.ActionService;
import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelsDataProvider;
import com.brabetia.spamhound.datamodel.new_data.labels.LabelDataProvider;
import com.brabetia.spamhound.datamodel.new_data.rules.RulesDataProvider;
import com.brabetia.spamhound.datamodel.new_data.user.UserDataProvider;
import com.brabetia.spamhound.datamodel.sync.FirebaseSyncManager;
import com.brabetia.spamhound.datamodel.sync.ParticipantRefresh;
import com.brabetia.spamhound.datamodel.sync.SyncManager;
import com.brabetia.spamhound.filtering.FilterMatcherFactory;
import com.brabetia.spamhound.sms.BugleCarrierConfigValuesLoader;
import com.brabetia.spamhound.util.MediaUtil;
import com.brabetia.spamhound.util.PhoneUtils;

/**
 * Process-wide access point to the application's singletons. FactoryImpl registers the instance
 * from MainApplication.onCreate.
 */
public abstract class Factory {

    // Guarded by Factory.class
    private static volatile Factory sInstance;
    protected static boolean sRegistered;
    protected static boolean sInitialized;

    /**
     * Reads the field without taking the lock; volatile makes a factory stored by setInstance on
     * one thread visible here on any other thread.
     */
    public static Factory get() {
        return sInstance;
    }

    protected static void setInstance(final Factory factory) {
        // Writes are serialized on the class lock; a second call simply replaces the instance that
        // get() hands out from then on.
        synchronized (Factory.class) {
            sInstance = factory;
        }
    }

    public abstract void onRequiredPermissionsAcquired();

    public abstract SyncManager getSyncManager();

    public abstract DatabaseWrapper getDatabase();

    public abstract ParticipantRefresh.ContactContentObserver getContactContentObserver();

    public abstract BugleCarrierConfigValuesLoader getCarrierConfigValuesLoader();

    public abstract Context getApplicationContext();

    /**
     * @param subId the subscription id, or -1 for the default SMS subscription
     */
    public abstract PhoneUtils getPhoneUtils(int subId);

    public abstract void onApplicationCreated();

    public abstract String setFocusedConversation(String conversationId);

    public abstract boolean isFocusedConversation(String conversationId);

    public abstract MediaUtil getMediaUtil();

    public abstract ActionService getActionService();

    public abstract void onActivityResume();

    public abstract FilterMatcherFactory getFilterMatcherFactory();

    public abstract AppDB getRoomDB();

    public abstract RulesDataProvider getRulesProvider();

    public abstract LabelDataProvider getLabelsProvider();

    public abstract ConversationLabelsDataProvider getConversationLabelsProvider();

    public abstract UserDataProvider getUserSettingsProvider();

    public abstract FirebaseSyncManager getFirebaseSyncManager();

    public abstract void onTrimMemory();
}
