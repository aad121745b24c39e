/*
 * Tests whether the data value contains the filter value as a substring, lowercasing both sides
 * when isCase is false. For SMS, a filter that TextUtil classes as a phone or short number is
 * passed through TextUtil.normalizePhone first. isValid accepts any non-empty pattern.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.brabetia.spamhound.util.TextUtil;

public class ContainsMatcherDelegate implements FilterMatcherDelegate {
    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        if (isSMS && (TextUtil.isPhoneNumber(filterValue) || TextUtil.isShortNumberOnlyNumber(filterValue))) {
            filterValue = TextUtil.normalizePhone(filterValue);
        }
        // Only the filter is normalized; the data value is compared as given. Without isCase, "Win
        // a PRIZE" contains "prize". An empty filter matches any value.
        if (!isCase){
            dataValue = dataValue.toLowerCase();
            filterValue = filterValue.toLowerCase();
        }
        return dataValue.contains(filterValue);
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        return !TextUtils.isEmpty(pattern);
    }
}
