// Stand-in for the Crashlytics core kit (crash reporting service): reports nothing remotely, so its switch has nothing to turn off.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
