/*
 * Describes HMAC-SHA256 for the JCA, creating Mac objects and keys by name. The constructor probes
 * that the platform provides HmacSHA256, so an unsupported platform fails with a
 * GeneralSecurityException at construction rather than on first use.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class MACAlgorithmSHA256
        implements MACAlgorithm {

    private final String algorithm = "HmacSHA256";
    private final int keyLength    = 64;

    MACAlgorithmSHA256()
            throws GeneralSecurityException {
        testAlgorithms();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getAlgorithm() {
        return "HmacSHA256";
    }

    @Override
    public int getKeyLength() {
        // 64 bytes matches the SHA-256 block size, the largest HMAC key used without first hashing
        // it.
        return 64;
    }

    @Override
    public String toJavaAlgorithm() {
        return getAlgorithm();
    }

    @Override
    public String getName() {
        return "HMAC:SHA256";
    }

    @Override
    public Mac createMac() {
        try {
            // Each call returns a new, uninitialized Mac; the caller must init it with a key from
            // createKey before use.
            return Mac.getInstance(toJavaAlgorithm());
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SecretKey createKey(byte[] keyBytes) {
        // The key bytes are tagged with the HmacSHA256 algorithm name so Mac.init accepts them.
        return new SecretKeySpec(keyBytes, toJavaAlgorithm());
    }

    private void testAlgorithms()
            throws GeneralSecurityException {
        // Only looks up the algorithm; the returned Mac is discarded.
        Mac.getInstance(toJavaAlgorithm());
    }
}
