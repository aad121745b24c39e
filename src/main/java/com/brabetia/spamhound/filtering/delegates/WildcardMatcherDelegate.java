/*
 * Converts the filter's wildcard syntax to a regular expression with JWildcard.wildcardToRegex.
 * The result must match the entire data value, case-insensitively unless isCase is set; isSMS is
 * ignored. isValid applies the same conversion and compile step, and any exception counts as
 * invalid.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;

import com.brabetia.spamhound.util.wildcard.JWildcard;

import java.util.regex.Pattern;

public class WildcardMatcherDelegate implements FilterMatcherDelegate {
    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        try {
            final String regex = JWildcard.wildcardToRegex(filterValue);
            final int caseInsensitive = isCase ? 0 : Pattern.CASE_INSENSITIVE;
            final Pattern pattern = Pattern.compile(regex, caseInsensitive);
            // Uses matches() rather than find(), unlike the regex delegate, so the wildcard must
            // account for every character of the value.
            return pattern.matcher(dataValue).matches();
        } catch (final Exception e) {
            // A conversion or compile failure makes the filter simply not match, rather than
            // throw.
            return false;
        }
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        try {
            pattern = JWildcard.wildcardToRegex(pattern);
            return Pattern.compile(pattern) != null;
        } catch (final Exception e) {
            return false;
        }
    }
}
