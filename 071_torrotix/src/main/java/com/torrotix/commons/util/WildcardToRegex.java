/*
 * Builds a regex from a wildcard by collecting runs of ordinary characters and quoting each run,
 * with '*' becoming ".*" and '?' becoming '.'.
 */
package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Turns a wildcard ("*" any text, "?" one character) into a pattern that matches whole strings.
 */
public final class WildcardToRegex {

    private WildcardToRegex() {
    }

    public static Pattern convert(String wildcard) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    // Quoting makes regex metacharacters literal: "a.b*" becomes the quoted "a.b"
                    // followed by ".*", so the '.' only matches a dot.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            }
            else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets '*' and '?' also match line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
