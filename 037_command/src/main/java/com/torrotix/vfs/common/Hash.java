package com.torrotix.vfs.common;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * A content hash, kept as lower-case hex text.
 */
public final class Hash {
    private final String value;

    private Hash(String value) {
        this.value = value;
    }

    /**
     * The hash of what was fed to the digest; completes the digest.
     */
    public static Hash hashForMessageDigest(MessageDigest digest) {
        return new Hash(Hex.encodeHexString(digest.digest()));
    }

    public String getValue() {
        return value;
    }
}
