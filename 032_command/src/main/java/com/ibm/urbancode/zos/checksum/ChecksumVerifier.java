package com.ibm.urbancode.zos.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Checks the files of a downloaded version against the version's versionChecksum.properties: one line per file,
 * the path relative to the version directory and the file's SHA-256 digest in hex.
 */
public final class ChecksumVerifier {
    public static final String CHECKSUM_FILE = "versionChecksum.properties";

    private ChecksumVerifier() {
    }

    /**
     * @throws IOException when a listed file is missing or its digest differs
     */
    public static void verify(String versionDirPath) throws IOException {
        Path versionDir = Paths.get(versionDirPath);
        Properties checksums = new Properties();
        try (InputStream in = Files.newInputStream(versionDir.resolve(CHECKSUM_FILE))) {
            checksums.load(in);
        }
        for (Map.Entry<Object, Object> entry : checksums.entrySet()) {
            Path file = versionDir.resolve(entry.getKey().toString());
            if (!Files.isRegularFile(file)) {
                throw new IOException("Checksum verification failed: " + entry.getKey() + " not found");
            }
            String digest;
            try (InputStream in = Files.newInputStream(file)) {
                digest = DigestUtils.sha256Hex(in);
            }
            if (!digest.equalsIgnoreCase(entry.getValue().toString().trim())) {
                throw new IOException("Checksum verification failed for " + entry.getKey());
            }
        }
        System.out.println(" [Info] Checksums of " + checksums.size() + " files verified");
    }
}
