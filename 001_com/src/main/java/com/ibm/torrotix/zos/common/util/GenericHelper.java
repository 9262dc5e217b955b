package com.ibm.torrotix.zos.common.util;

public class GenericHelper {
    /**
     * Check if a string is null, empty or only whitespace
     *
     * @param str the string to check
     * @return true if str is null, empty or only whitespace
     */
    public static boolean isNullOrEmpty(final String str) {
        // Whitespace-only counts as empty. Short-circuiting keeps trim from running on null.
        return str == null || str.trim().isEmpty();
    }
}
