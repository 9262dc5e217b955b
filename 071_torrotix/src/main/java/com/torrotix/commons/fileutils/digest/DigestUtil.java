/*
 * Computes a message digest of a file or stream with the named algorithm and returns it as hex or
 * Base64 text. Both public methods feed their input through the shared private read loop, and only
 * the file variant opens and closes its own stream.
 */
package com.torrotix.commons.fileutils.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Message digests of files and streams, as lower-case hex or Base64 text.
 */
public final class DigestUtil {

    public static String getHexDigest(File file, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        try (InputStream in = new FileInputStream(file)) {
            return Hex.encodeHexString(digest(in, algorithm));
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static String getBase64Digest(InputStream in, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        return Base64.encodeBase64String(digest(in, algorithm));
    }

    private static byte[] digest(InputStream in, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[8192];
        int count;
        // Each chunk of up to 8192 bytes goes to the digest as it is read, so an empty stream
        // still yields the algorithm's digest of zero bytes.
        while ((count = in.read(buffer)) != -1) {
            digest.update(buffer, 0, count);
        }
        return digest.digest();
    }

    private DigestUtil() {
    }
}
