package com.torrotix.commons.util;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * UUID helpers.
 */
public final class UUIDUtil {

    private static final Pattern CANONICAL =
            Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");

    private UUIDUtil() {
    }

    /** Parses the canonical 36-character form only; anything else is an IllegalArgumentException. */
    public static UUID fromString(String s) {
        if (s == null || !CANONICAL.matcher(s).matches()) {
            throw new IllegalArgumentException("Invalid UUID: " + s);
        }
        return UUID.fromString(s);
    }
}
