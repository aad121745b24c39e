package com.brabetia.spamhound.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;

import java.util.List;
import java.util.Locale;

/**
 * Phone number formatting and subscription info for one SIM. Get instances through the Factory.
 */
public abstract class PhoneUtils {

    /**
     * The instance for the default SMS subscription.
     */
    public static PhoneUtils getDefault() {
        return Factory.get().getPhoneUtils(-1);
    }

    public static PhoneUtils get(final int subId) {
        return Factory.get().getPhoneUtils(subId);
    }

    /**
     * Only valid from Android 5.1 on, where the factory creates PhoneUtilsLMR1 instances.
     */
    public abstract PhoneUtilsLMR1 toLMr1();

    /**
     * The number in E.164 form for the country of the SIM (the system locale when the SIM gives
     * none). Email addresses and numbers that are no valid phone number, such as short codes and
     * alphanumeric senders, are returned as given.
     */
    public String getCanonicalBySimLocale(final String phoneText) {
        return getCanonicalByCountry(phoneText, getSimCountry());
    }

    /**
     * The number in E.164 form for the country of the system locale, else as given.
     */
    public String getCanonicalBySystemLocale(final String phoneText) {
        return getCanonicalByCountry(phoneText, getLocaleCountry());
    }

    /**
     * Upper case ISO country code of the SIM, or of the system locale when there is no SIM.
     */
    public String getSimCountry() {
        final TelephonyManager telephonyManager = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        return TextUtils.isEmpty(country) ? getLocaleCountry() : country.toUpperCase(Locale.US);
    }

    private static String getLocaleCountry() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    private static String getCanonicalByCountry(final String phoneText, final String country) {
        if (TextUtils.isEmpty(phoneText) || phoneText.contains("@")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return phoneText;
        }
        final String canonical = PhoneNumberUtils.formatNumberToE164(phoneText, country);
        return canonical == null ? phoneText : canonical;
    }

    private static Context getContext() {
        return Factory.get().getApplicationContext();
    }

    /**
     * Before Android 5.1 there is one SIM and no subscription API.
     */
    public static class PhoneUtilsPreLMR1 extends PhoneUtils {

        public PhoneUtilsPreLMR1() {
        }

        @Override
        public PhoneUtilsLMR1 toLMr1() {
            throw new IllegalStateException("No subscription API before Android 5.1");
        }
    }

    /**
     * From Android 5.1 on: one instance per subscription id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static class PhoneUtilsLMR1 extends PhoneUtils {
        private final int mSubId;

        public PhoneUtilsLMR1(final int subId) {
            mSubId = subId;
        }

        public int getSubId() {
            return mSubId;
        }

        @Override
        public PhoneUtilsLMR1 toLMr1() {
            return this;
        }

        /**
         * The active SIMs; null when there is none. Needs READ_PHONE_STATE.
         */
        public List<SubscriptionInfo> getActiveSubscriptionInfoList() {
            return SubscriptionManager.from(getContext()).getActiveSubscriptionInfoList();
        }
    }
}
