/*
 * Detects a JCEKS keystore by its first four bytes and loads one with the keystore password,
 * through its own KeyStoreIOHelper built from that password.
 */
package com.torrotix.encryption.keystore;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Recognises and reads keystores in the JCEKS format.
 */
public class JCEKeyStoreReader {

    static final String JCEKS = "JCEKS";

    private static final int JCEKS_MAGIC = 0xCECECECE;

    private final KeyStoreIOHelper ioHelper;

    public JCEKeyStoreReader(KeyStorePassword keyStorePassword, KeyPassword keyPassword) {
        this.ioHelper = new KeyStoreIOHelper(keyStorePassword);
    }

    /**
     * A file shorter than the 4-byte magic number is not a JCEKS keystore.
     */
    public boolean isJCEKeyStore(Path path) throws IOException {
        // DataInputStream.readInt is big-endian, so the four bytes are compared in file order;
        // try-with-resources closes the stream whether or not the check succeeds.
        try (InputStream in = Files.newInputStream(path)) {
            return new DataInputStream(in).readInt() == JCEKS_MAGIC;
        }
        catch (EOFException e) {
            return false;
        }
    }

    public KeyStore read(Path path) throws IOException, GeneralSecurityException {
        return ioHelper.load(JCEKS, path);
    }
}
