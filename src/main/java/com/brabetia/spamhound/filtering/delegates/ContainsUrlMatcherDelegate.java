/*
 * Matches when at least one whitespace-separated word of the message fully matches the filter as a
 * Java regular expression. isCase and isSMS are ignored. isValid accepts only a non-empty pattern
 * that compiles.
 */
package com.brabetia.spamhound.filtering.delegates;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class ContainsUrlMatcherDelegate implements FilterMatcherDelegate {

    @Override
    public boolean matches(@NonNull String filterValue, @NonNull String dataValue, boolean isCase, boolean isSMS) {
        return containsLink(filterValue, dataValue);
    }

    private boolean containsLink(String pattern, String message) {
        // Runs of spaces, tabs or newlines count as one separator. A message with leading
        // whitespace yields an empty first word, which the pattern is also tested against.
        String[] words = message.split("\\s+");
        boolean hasURL = false;
        for (String word : words) {
            // The pattern is compiled again for each word. matches() needs the whole word to
            // match, so "a.b" matches the word "axb" but not "axbc".
            if (Pattern.compile(pattern).matcher(word).matches()) {
                hasURL = true;
                break;
            }
        }
        return hasURL;
    }

    @Override
    public boolean isValid(@NonNull String pattern) {
        // The pattern must compile, as matches compiles it without catching errors.
        try {
            return !TextUtils.isEmpty(pattern) && Pattern.compile(pattern) != null;
        } catch (final Exception e) {
            return false;
        }
    }

}
