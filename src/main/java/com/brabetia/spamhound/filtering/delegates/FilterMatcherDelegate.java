/*
 * Strategy contract for filter kinds: matches tests a data value against a filter value, and
 * isValid checks a pattern.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;

public interface FilterMatcherDelegate {
    boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS);

    boolean isValid(@NonNull String pattern);
}
