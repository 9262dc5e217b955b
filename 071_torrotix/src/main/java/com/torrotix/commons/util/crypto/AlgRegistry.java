/*
 * Keeps the string-encoding algorithms in a map keyed by their prefix and looked up through
 * getAlg. The constructor registers PBE, two SHA digests, PBKDF2 and NeverHash, and fixes PBE as
 * the default cipher and PBKDF2 as the default hash. Each registration gives the algorithm the
 * shared SecureRandom when it has none. Every accessor that touches the map holds the instance
 * lock.
 */
package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.AbstractCryptAlgorithm;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.PBEAlg;
import com.torrotix.commons.util.crypto.algs.hash.NeverHash;
import com.torrotix.commons.util.crypto.algs.hash.PBKDF2WithHmacSHA1Alg;
import com.torrotix.commons.util.crypto.algs.hash.SHA256Alg;
import com.torrotix.commons.util.crypto.algs.hash.SHA512Alg;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The algorithms CryptStringUtil knows, by prefix. A later algorithm with the same prefix replaces
 * the earlier one. Until a keystore key is registered, PBE is the default cipher.
 */
public class AlgRegistry {

    public static final CryptStringAlgorithm PBE_ALG = new PBEAlg();

    /**
     * The legacy DESede algorithm. Its key is not part of this program, so values encoded with it
     * can be neither made nor read; it is not registered.
     */
    public static final CryptStringAlgorithm DES_ALG = new LegacyDESedeAlg();

    /**
     * Insertion-ordered. Replacing an algorithm under an existing prefix keeps that prefix's
     * original position.
     */
    private final Map<String, CryptStringAlgorithm> algs = new LinkedHashMap<>();
    private final CryptStringAlgorithm defaultCrypt;
    private final CryptStringAlgorithm defaultHash;

    public AlgRegistry() {
        // Kept in a local variable so the registered instance and defaultHash are the same object.
        CryptStringAlgorithm pbkdf2 = new PBKDF2WithHmacSHA1Alg();
        addCryptStringAlgorithm(PBE_ALG);
        addCryptStringAlgorithm(new SHA256Alg());
        addCryptStringAlgorithm(new SHA512Alg());
        addCryptStringAlgorithm(pbkdf2);
        addCryptStringAlgorithm(new NeverHash());
        // The defaults are fixed here. A later addCryptStringAlgorithm that reuses the same prefix
        // changes what getAlg returns, but not these.
        defaultCrypt = PBE_ALG;
        defaultHash = pbkdf2;
    }

    public synchronized void addCryptStringAlgorithm(CryptStringAlgorithm alg) {
        // Only fills a missing SecureRandom, so an algorithm that was given its own keeps it.
        if (alg.getSecureRandom() == null) {
            alg.setSecureRandom(SecureRandomHelper.getSecureRandom());
        }
        algs.put(alg.getAlgPrefix(), alg);
    }

    public synchronized Set<String> getAlogrithmPrefixes() {
        // Returns a copy, so callers can iterate while other threads register algorithms.
        return new LinkedHashSet<>(algs.keySet());
    }

    public synchronized Set<CryptStringAlgorithm> getAlogrithms() {
        return new LinkedHashSet<>(algs.values());
    }

    public synchronized CryptStringAlgorithm getAlg(String prefix) {
        return prefix == null ? null : algs.get(prefix);
    }

    public CryptStringAlgorithm getDefaultCrypt() {
        return defaultCrypt;
    }

    public CryptStringAlgorithm getDefaultHash() {
        return defaultHash;
    }

    /**
     * Reports itself as unsupported, and both directions throw NoSuchAlgorithmException, so "des"
     * values fail with a checked security exception.
     */
    private static class LegacyDESedeAlg extends AbstractCryptAlgorithm {

        @Override
        public String getAlgPrefix() {
            return "des";
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public String encode(String value) throws GeneralSecurityException {
            throw new NoSuchAlgorithmException("The legacy DESede key is not available");
        }

        @Override
        public String decode(String encoded) throws GeneralSecurityException {
            throw new NoSuchAlgorithmException("The legacy DESede key is not available");
        }
    }
}
