package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.brabetia.spamhound.util.TextUtil;

/**
 * Matches when the data begins with the filter text, after the optional phone normalization.
 */
public class StartsWithMatcherDelegate implements FilterMatcherDelegate {
    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        if (isSMS && (TextUtil.isPhoneNumber(filterValue) || TextUtil.isShortNumberOnlyNumber(filterValue))) {
            filterValue = TextUtil.normalizePhone(filterValue);
        }
        // Case folding is applied to both sides after normalization, so the normalized form is
        // what gets compared.
        if (!isCase){
            dataValue = dataValue.toLowerCase();
            filterValue = filterValue.toLowerCase();
        }


        return dataValue.startsWith(filterValue);
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        return !TextUtils.isEmpty(pattern);
    }
}
