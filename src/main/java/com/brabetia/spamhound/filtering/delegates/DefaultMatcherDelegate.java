/*
 * Fallback matcher: matches never returns true and isValid rejects every pattern, whatever the
 * case or SMS flags are.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;

public class DefaultMatcherDelegate implements FilterMatcherDelegate {

    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        return false;
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        return false;
    }

}
