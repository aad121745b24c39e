/*
 * Builds a regular-expression string from a wildcard pattern in one pass over its characters.
 * Literal runs are buffered, and each run is quoted whole when a wildcard or the end of the
 * pattern is reached.
 */
package com.brabetia.spamhound.util.wildcard;

import java.util.regex.Pattern;

/**
 * Wildcards to regular expressions: '*' is any run of characters, '?' one character, the rest is
 * literal.
 */
public class JWildcard {

    private JWildcard() {
    }

    public static String wildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    // The buffered run is flushed before the wildcard is appended to keep the
                    // order. For example, "a.b*" becomes \Qa.b\E.*, so the dot stays literal.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}
