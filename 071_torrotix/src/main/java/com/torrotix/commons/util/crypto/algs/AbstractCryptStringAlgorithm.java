/*
 * Shared helpers for the algorithm classes: UTF-8 encoding, Base64 through Commons Codec, and a
 * timing-independent string comparison.
 */
package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Helpers shared by the CryptStringAlgorithm implementations.
 */
public abstract class AbstractCryptStringAlgorithm {

    public AbstractCryptStringAlgorithm() {
        super();
    }

    protected byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    protected String encodeBase64String(byte[] data) {
        return Base64.encodeBase64String(data);
    }

    protected byte[] decodeBase64(String data) {
        return Base64.decodeBase64(data);
    }

    /**
     * Delegates to SecureEquals: the time taken does not depend on where the strings first differ,
     * and a null equals only another null.
     */
    protected boolean secureEquals(String a, String b) {
        return SecureEquals.secureEquals(a, b);
    }
}
