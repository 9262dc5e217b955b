/*
 * Static string helpers: null and blank tests, joining, and a pair of methods that escape text as
 * a Java string literal and turn it back. unescapeJava reads each form escapeJava writes.
 */
package com.torrotix.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The trimmed string, or null when it is null or blank. */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Joins the parts in array order with the separator between them.
     */
    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    /** Escapes quotes, backslashes and control characters the way a Java string literal writes them. */
    public static String escapeJava(String s) {
        if (s == null) {
            return null;
        }
        // Sized for the input plus a few escapes, so short strings rarely need to grow.
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /** Reverses {@link #escapeJava(String)}. */
    public static String unescapeJava(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash with nothing after it is kept as a plain character.
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            // Steps past the backslash, so the loop resumes after the escaped character.
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                    out.append(e);
                    break;
                // Quotes, backslashes and any other escaped character lose only the backslash:
                // "\\\"" becomes '"'.
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
