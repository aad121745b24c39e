/*
 * At startup it sizes a bitmap pool, registers the factory and then, through Factory.get(), runs
 * its startup hook and Firebase sync init before starting the Facebook SDK and crash reporting.
 * Memory-trim calls go to the factory and then to the bitmap pool.
 */
package com.brabetia.spamhound;

import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.glidebitmappool.GlideBitmapPool;
import com.brabetia.spamhound.util.CrashReportingUtil;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // 10 * 1024 * 1024 is 10,485,760 bytes, a 10 MiB pool.
        GlideBitmapPool.initialize(10 * 1024 * 1024);
        // Must come before the Factory.get() calls below, since register is what installs the
        // instance they read.
        FactoryImpl.register(this.getApplicationContext());
        Factory.get().onApplicationCreated();
        Factory.get().getFirebaseSyncManager().init();
        FacebookSdk.sdkInitialize(getApplicationContext());
        CrashReportingUtil.init(this, false);
    }

    private void initStrictMode() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedClosableObjects()
                .detectLeakedRegistrationObjects()
                .detectLeakedSqlLiteObjects()
                .detectFileUriExposure()
                .penaltyLog()
                .build());

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .detectCustomSlowCalls()
                .penaltyLog()
                .build());
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        Factory.get().onTrimMemory();
        GlideBitmapPool.trimMemory(level);
    }
}
