/*
 * Compares the whole data value with the filter value: exactly when isCase is set, with
 * equalsIgnoreCase otherwise. For SMS, a filter that TextUtil classes as a phone or short number
 * is normalized first. isValid accepts any non-empty pattern.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.brabetia.spamhound.util.TextUtil;

public class EqualsMatcherDelegate implements FilterMatcherDelegate {
    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        if (isSMS && (TextUtil.isPhoneNumber(filterValue) || TextUtil.isShortNumberOnlyNumber(filterValue))) {
            filterValue = TextUtil.normalizePhone(filterValue);
        }
        // Without isCase, "STOP" equals "stop". Only the filter is normalized, so an SMS value
        // matches only if it already has that form.
        if (isCase){
            return dataValue.equals(filterValue);
        } else {
            return dataValue.equalsIgnoreCase(filterValue);
        }
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        return !TextUtils.isEmpty(pattern);
    }

}
