/*
 * Holds a process-wide CryptoEngine behind synchronized get and set. The built-in engine makes a
 * new SecureRandom on each call and resolves algorithms by name through DefaultCryptoTable.
 */
package com.torrotix.air.securedata.crypto;

import java.security.SecureRandom;

public class DefaultCryptoEngine {

    private static CryptoEngine defaultEngine = new CryptoEngine() {

        @Override
        public SecureRandom getRandom() {
            return new SecureRandom();
        }

        @Override
        public MACAlgorithm getMACAlgorithm(String name) {
            // The table is fetched on every lookup, so a table later swapped in through
            // DefaultCryptoTable.set takes effect here at once.
            return DefaultCryptoTable.get().getMACAlgorithm(name);
        }

        @Override
        public CipherAlgorithm getCipherAlgorithm(String name) {
            return DefaultCryptoTable.get().getCipherAlgorithm(name);
        }

        @Override
        public CryptoSuite getCryptoSuite(String name) {
            return DefaultCryptoTable.get().getCryptoSuite(name);
        }
    };

    public static synchronized CryptoEngine get() {
        return defaultEngine;
    }

    /**
     * Returns the engine it replaced so a caller can restore it.
     */
    public static synchronized CryptoEngine set(CryptoEngine engine) {
        final CryptoEngine old = defaultEngine;
        defaultEngine = engine;
        return old;
    }

    private DefaultCryptoEngine() { }

}
