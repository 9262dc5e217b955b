/*
 * Holds a process-wide CryptoTable that maps names to the built-in MAC, cipher and suite, behind
 * synchronized get and set. A static initializer builds the two algorithm instances first, then
 * the anonymous table whose instance initializers index them by getName.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultCryptoTable {

    private static CryptoTable defaultTable;

    static final CipherAlgorithmAES128 aes128;

    static final MACAlgorithmSHA256 sha256;

    static {
        try {
            // Both constructors probe the JCA; a failure becomes ExceptionInInitializerError,
            // which leaves this class unusable for the rest of the run.
            aes128 = new CipherAlgorithmAES128();
            sha256 = new MACAlgorithmSHA256();
        }
        catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }

        // Lookups are plain HashMap gets: "HMAC:SHA256", "AES:128" and "AES:128-HMAC:SHA256"
        // resolve, and any other name, including null, returns null.
        defaultTable = new CryptoTable() {

            final Map<String, MACAlgorithm> macs;
            {
                macs = new HashMap<>();
                macs.put(sha256.getName(), sha256);
            }

            final Map<String, CipherAlgorithm> ciphers;
            final Map<String, CryptoSuite> suites;
            {
                ciphers = new HashMap<>();
                ciphers.put(aes128.getName(), aes128);

                // The suite reuses the same cipher and MAC instances stored in the other maps, so
                // all three lookups share objects.
                final CryptoSuiteAES128SHA256 aes128sha256 = new CryptoSuiteAES128SHA256(aes128, sha256);
                suites  = new HashMap<>();
                suites.put(aes128sha256.getName(), aes128sha256);
            }

            @Override
            public MACAlgorithm getMACAlgorithm(String name) {
                return macs.get(name);
            }

            @Override
            public CipherAlgorithm getCipherAlgorithm(String name) {
                return ciphers.get(name);
            }

            @Override
            public CryptoSuite getCryptoSuite(String name) {
                return suites.get(name);
            }
        };
    }

    public static synchronized CryptoTable get() {
        return defaultTable;
    }

    /**
     * Returns the previous table so it can be restored; DefaultCryptoEngine's built-in lookups
     * read whatever table is current.
     */
    public static synchronized CryptoTable set(CryptoTable table) {
        final CryptoTable old = defaultTable;
        defaultTable = table;
        return old;
    }

    private DefaultCryptoTable() { }
}
