package com.torrotix.commons.util.crypto;

import java.security.SecureRandom;

/**
 * One shared SecureRandom, created on first use. SecureRandom is safe for use by several threads.
 */
public final class SecureRandomHelper {

    private static class Holder {
        static final SecureRandom RANDOM = new SecureRandom();
    }

    private SecureRandomHelper() {
    }

    public static SecureRandom getSecureRandom() {
        return Holder.RANDOM;
    }
}
