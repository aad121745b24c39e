/*
 * Treats the filter value as a Java regular expression and matches when it occurs anywhere in the
 * data value. Matching is case-insensitive unless isCase is set, and isSMS is ignored. A compile
 * or match error yields false. isValid accepts any pattern that compiles, including an empty one,
 * which matches every value.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcherDelegate implements FilterMatcherDelegate {
    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        // Flag 0 keeps matching case-sensitive. CASE_INSENSITIVE without UNICODE_CASE folds only
        // ASCII letters, so "SALE" matches "sale".
        final int caseInsensitive = isCase ? 0 : Pattern.CASE_INSENSITIVE;
        try {
            final Pattern pattern = Pattern.compile(filterValue, caseInsensitive);
            final Matcher matcher = pattern.matcher(dataValue);
            // The match counts if the whole string matches or if some substring matches.
            return matcher.matches() || matcher.find();
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        try {
            // Compiles without the case flag; that flag does not decide whether the syntax is
            // valid.
            return Pattern.compile(pattern) != null;
        } catch (final Exception e) {
            return false;
        }
    }
}
