/*
 * Builds and holds the app-wide service objects (SMS sync, the older SQLite database, carrier
 * config, media, action service, filter matching, a Room database and data providers backed by
 * Room and Firebase Realtime Database) and hands them out through the Factory getters. register
 * must run first: it makes the new instance the global Factory and fills each field, and the
 * getters then return those same objects. PhoneUtils objects live in static state, cached per
 * subscription id on API 22 and up and as one lazily built object below that. The class also keeps
 * the focused conversation id so that isFocusedConversation can compare against it.
 */
package com.brabetia.spamhound;

import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.brabetia.spamhound.datamodel.DatabaseHelper;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.action.ActionService;
import com.brabetia.spamhound.datamodel.action.ActionServiceImpl;
import com.brabetia.spamhound.datamodel.action.BackgroundWorkerService;
import com.brabetia.spamhound.datamodel.action.ProcessPendingMessagesAction;
import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.Migrations;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelsDataProvider;
import com.brabetia.spamhound.datamodel.new_data.labels.LabelDataProvider;
import com.brabetia.spamhound.datamodel.new_data.rules.RulesDataProvider;
import com.brabetia.spamhound.datamodel.new_data.user.UserDataProvider;
import com.brabetia.spamhound.datamodel.sync.FirebaseSyncManager;
import com.brabetia.spamhound.datamodel.sync.ParticipantRefresh;
import com.brabetia.spamhound.datamodel.sync.SyncManager;
import com.brabetia.spamhound.filtering.FilterMatcherFactory;
import com.brabetia.spamhound.services.NotificationService;
import com.brabetia.spamhound.sms.BugleCarrierConfigValuesLoader;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.MediaUtil;
import com.brabetia.spamhound.util.MediaUtilImpl;
import com.brabetia.spamhound.util.OsUtil;
import com.brabetia.spamhound.util.PhoneUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-level factory.
 */
class FactoryImpl extends Factory {
    private static final String TAG = FactoryImpl.class.getCanonicalName();

    private Context mApplicationContext;

    private DatabaseHelper mDatabaseHelper;

    private ParticipantRefresh.ContactContentObserver mContactContentObserver;

    private SyncManager mSyncManager;

    private BugleCarrierConfigValuesLoader mCarrierConfigValuesLoader;

    private String mFocusedConversation;

    private MediaUtil mMediaUtil;

    private ActionService mActionService;

    private FilterMatcherFactory filterMatcherFactory;

    private AppDB roomDb;
    private RulesDataProvider rulesDataProvider;
    private LabelDataProvider labelDataProvider;
    private ConversationLabelsDataProvider conversationLabelsDataProvider;
    private UserDataProvider userDataProvider;
    private FirebaseSyncManager firebaseSyncManager;

    private FactoryImpl() {
    }

    /**
     * Register a new factory for the application.
     */
    public static Factory register(Context context) {
        final FactoryImpl factory = new FactoryImpl();
        // The instance becomes the global Factory before any field is set, so anything reaching
        // Factory.get() during the steps below sees a field as null until its line has run.
        Factory.setInstance(factory);
        sRegistered = true;

        factory.mApplicationContext = context;
        factory.mSyncManager = new SyncManager();
        factory.mDatabaseHelper = DatabaseHelper.getInstance(factory.mApplicationContext);
        factory.mContactContentObserver = new ParticipantRefresh.ContactContentObserver();
        factory.mCarrierConfigValuesLoader =
                new BugleCarrierConfigValuesLoader(factory.mApplicationContext);
        // Focus is compared as a string, so this starting value only matches a caller that passes
        // "-1".
        factory.mFocusedConversation = "-1";
        factory.mMediaUtil = new MediaUtilImpl();
        factory.mActionService = new ActionServiceImpl();
        factory.filterMatcherFactory = new FilterMatcherFactory(context);
        // Upgrading from version 6 to 7 runs MIGRATION_6_7; any other version change with no
        // migration drops and recreates the database, losing local rows, and
        // allowMainThreadQueries stops Room from throwing when queried on the UI thread.
        factory.roomDb = Room.databaseBuilder(context, AppDB.class, "room_db")
                .addMigrations(Migrations.MIGRATION_6_7)
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        // Firebase needs disk persistence enabled before the database instance is used in any
        // other way, so this comes before the providers below receive it.
        FirebaseDatabase firebaseDatabase = CommonUtils.with(FirebaseDatabase.getInstance(),
                database -> database.setPersistenceEnabled(true));
        // The label and rules providers get both Room and Firebase, the conversation-label
        // provider gets Room only, and the user provider gets the context and Firebase.
        factory.labelDataProvider = new LabelDataProvider(factory.roomDb, firebaseDatabase);
        factory.rulesDataProvider = new RulesDataProvider(factory.roomDb, firebaseDatabase);
        factory.userDataProvider = new UserDataProvider(factory.mApplicationContext, firebaseDatabase);
        factory.conversationLabelsDataProvider = new ConversationLabelsDataProvider(factory.roomDb);
        factory.firebaseSyncManager = new FirebaseSyncManager();
        // If permissions are already granted at launch, initialization is marked now; otherwise it
        // waits for a later call of onRequiredPermissionsAcquired.
        if (OsUtil.hasRequiredPermissions()) {
            factory.onRequiredPermissionsAcquired();
        }

        return factory;
    }

    private static final Object PHONEUTILS_INSTANCE_LOCK = new Object();
    /**
     * Static, so cached PhoneUtils objects are shared by every caller and keyed by subscription
     * id.
     */
    private static final ConcurrentHashMap<Integer, PhoneUtils>
            sPhoneUtilsInstanceCacheLMR1 = new ConcurrentHashMap<>();
    private static PhoneUtils sPhoneUtilsInstancePreLMR1;

    @Override
    public void onRequiredPermissionsAcquired() {
        // The flag makes the body run once; each later call returns straight away.
        if (sInitialized) {
            return;
        }
        sInitialized = true;
    }

    @Override
    public SyncManager getSyncManager() {
        return mSyncManager;
    }

    @Override
    public DatabaseWrapper getDatabase() {
        // Asks the DatabaseHelper on each call; nothing is cached here.
        return mDatabaseHelper.getDatabase();
    }

    @Override
    public ParticipantRefresh.ContactContentObserver getContactContentObserver() {
        return mContactContentObserver;
    }

    @Override
    public BugleCarrierConfigValuesLoader getCarrierConfigValuesLoader() {
        return mCarrierConfigValuesLoader;
    }

    @Override
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    @Override
    @SuppressLint("NewApi")
    public PhoneUtils getPhoneUtils(int subId) {
        // API 22 (Lollipop MR1) and newer support one PhoneUtils per SIM subscription.
        if (OsUtil.isAtLeastL_MR1()) {
            // Passing in -1 means the default SMS subscription.
            if (subId == -1) {
                // For example, -1 becomes the device's default SMS subscription id; if that id is
                // itself negative, the check below logs it and uses -1 as the cache key.
                subId = SmsManager.getDefaultSmsSubscriptionId();
            }
            if (subId < 0) {
                Log.w(TAG, "PhoneUtils.getForLMR1(): invalid subId = " + subId);
                subId = -1;
            }
            // Reuse the previously created object for the given SIM if we can find one.
            PhoneUtils phoneUtils = sPhoneUtilsInstanceCacheLMR1.get(subId);
            if (phoneUtils == null) {
                phoneUtils = new PhoneUtils.PhoneUtilsLMR1(subId);
                sPhoneUtilsInstanceCacheLMR1.putIfAbsent(subId, phoneUtils);
            }
            return phoneUtils;
        } else {
            if (sPhoneUtilsInstancePreLMR1 == null) {
                synchronized (PHONEUTILS_INSTANCE_LOCK) {
                    // Checked again inside the lock so two threads that both pass the outer check
                    // still create only one object.
                    if (sPhoneUtilsInstancePreLMR1 == null) {
                        sPhoneUtilsInstancePreLMR1 = new PhoneUtils.PhoneUtilsPreLMR1();
                    }
                }
            }
            return sPhoneUtilsInstancePreLMR1;
        }
    }

    @Override
    public void onApplicationCreated() {
        // Processes the first pending message and makes sure the notification and background
        // channels exist.
        ProcessPendingMessagesAction.processFirstPendingMessage();
        NotificationService.createChannelIfNeeded(mApplicationContext);
        BackgroundWorkerService.createBackgroundChannelIfNeeded(mApplicationContext);
    }

    @Override
    public String setFocusedConversation(final String conversationId) {
        // Stored without checks; a null or empty id makes isFocusedConversation return false for
        // every id.
        mFocusedConversation = conversationId;
        return conversationId;
    }

    @Override
    public boolean isFocusedConversation(final String conversationId) {
        // With focus "42", the id "42" gives true and "7" gives false; an empty focus gives false
        // even when the id is also empty.
        return !TextUtils.isEmpty(mFocusedConversation) &&
                TextUtils.equals(mFocusedConversation, conversationId);
    }

    @Override
    public MediaUtil getMediaUtil() {
        return mMediaUtil;
    }

    @Override
    public ActionService getActionService() {
        return mActionService;
    }

    @Override
    public void onActivityResume() {
        // Runs on each activity resume; refreshParticipantsIfNeeded decides whether any work is
        // needed.
        ParticipantRefresh.refreshParticipantsIfNeeded();
    }

    @Override
    public FilterMatcherFactory getFilterMatcherFactory() {
        return filterMatcherFactory;
    }

    @Override
    public AppDB getRoomDB() {
        return roomDb;
    }

    @Override
    public RulesDataProvider getRulesProvider() {
        return rulesDataProvider;
    }

    @Override
    public LabelDataProvider getLabelsProvider() {
        return labelDataProvider;
    }

    @Override
    public ConversationLabelsDataProvider getConversationLabelsProvider() {
        return conversationLabelsDataProvider;
    }

    @Override
    public UserDataProvider getUserSettingsProvider() {
        return userDataProvider;
    }

    @Override
    public FirebaseSyncManager getFirebaseSyncManager() {
        return firebaseSyncManager;
    }

    @Override
    public void onTrimMemory() {
        // Forwards the trim only when the matcher factory exists, which register guarantees once
        // it has run.
        if (filterMatcherFactory != null) {
            filterMatcherFactory.onTrimMemory();
        }
    }
}
