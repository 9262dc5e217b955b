/*
 * Digests the encoded bytes of a key or certificate with the algorithm chosen by the factory
 * method, then formats the digest; the three factories differ only in the algorithm name.
 */
package com.torrotix.air.securedata;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Digest of a public key or certificate (its encoded form) as upper-case hex byte pairs joined by
 * colons, e.g. "AB:01:...".
 */
public class FingerPrinter {

    private final String digestAlgorithm;

    private FingerPrinter(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public static FingerPrinter hexMD5() {
        return new FingerPrinter("MD5");
    }

    public static FingerPrinter hexSHA1() {
        return new FingerPrinter("SHA-1");
    }

    public static FingerPrinter hexSHA256() {
        return new FingerPrinter("SHA-256");
    }

    public String fingerprint(PublicKey key) {
        return fingerprint(key.getEncoded());
    }

    public String fingerprint(X509Certificate certificate) throws CertificateEncodingException {
        return fingerprint(certificate.getEncoded());
    }

    private String fingerprint(byte[] data) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(digestAlgorithm).digest(data);
        }
        catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm becomes an unchecked IllegalStateException, so callers
            // need not catch it.
            throw new IllegalStateException(e);
        }
        // Three characters per byte cover two digits and a colon; a 32-byte SHA-256 digest gives
        // 95 characters, since the last byte has no colon.
        StringBuilder result = new StringBuilder(digest.length * 3);
        for (byte b : digest) {
            if (result.length() > 0) {
                result.append(':');
            }
            // Masking gives 0 to 255, so byte -1 prints as "FF" and byte 10 as "0A".
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }
}
