/*
 * Static guards that return an argument that passes, so a check fits inside an assignment, and
 * otherwise throw IllegalArgumentException.
 */
package com.torrotix.commons.util;

/**
 * Argument checks that throw on a bad value.
 */
public final class Check {

    private Check() {
    }

    public static <T> T nonNull(T value) {
        return nonNull(value, "value");
    }

    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    public static String nonBlank(String value, String name) {
        // A null value fails in nonNull first. "  " trims to empty and fails as blank, while " a "
        // passes and is returned untrimmed.
        if (nonNull(value, name).trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    public static int positive(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("value must be positive: " + value);
        }
        return value;
    }
}
