/*
 * Null-safe equality: two nulls are equal, and otherwise the first argument's equals decides.
 */
package com.torrotix.commons.util;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
