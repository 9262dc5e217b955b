/*
 * Computes a short fingerprint of a file by streaming its bytes in 8192-byte chunks through the
 * digester from IO.sha256Digester and returning the first 16 lowercase hex characters of the
 * digest.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

class FileDigester {
    public String digest(Path file) throws IOException {
        MessageDigest digest = IO.sha256Digester();
        int read;
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        // Each byte becomes two hex digits, so the 16 characters cover the first 8 digest bytes.
        return new String(Hex.encodeHex(bytes, true)).substring(0, 16);
    }
}
