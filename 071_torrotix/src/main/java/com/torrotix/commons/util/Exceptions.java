package com.torrotix.commons.util;

/**
 * Exception helpers.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /** Throws {@code t} as it is, checked or not, without declaring it. */
    public static void throwIt(Throwable t) {
        Exceptions.<RuntimeException>sneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
