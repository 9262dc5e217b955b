package com.torrotix.encryption.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Replaces the keystore file: the new content is written beside it and then moved over it, so
 * the file is never left half written.
 */
public class KeyStoreFileReplacer {

    private final Path path;

    public KeyStoreFileReplacer(Path path) {
        this.path = path;
    }

    public void replace(byte[] content) throws IOException {
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmp, content);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        finally {
            Files.deleteIfExists(tmp);
        }
    }
}
