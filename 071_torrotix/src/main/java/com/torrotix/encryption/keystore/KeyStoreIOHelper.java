/*
 * Wraps KeyStore creation, loading and storing around one keystore password, so a keystore
 * serialised by toBytes can be read back by load on the same helper.
 */
package com.torrotix.encryption.keystore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Reads, creates and serialises keystores with the keystore password.
 */
public class KeyStoreIOHelper {

    static final String PKCS12 = "PKCS12";

    private final KeyStorePassword keyStorePassword;

    public KeyStoreIOHelper(KeyStorePassword keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public KeyStore load(String type, Path path) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, keyStorePassword.get());
        }
        return keyStore;
    }

    public KeyStore create(String type) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        // A KeyStore must be loaded before it can be used; loading from null gives an empty
        // keystore of the requested type.
        keyStore.load(null, null);
        return keyStore;
    }

    public byte[] toBytes(KeyStore keyStore) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stores with the same password that load uses, so a converted keystore keeps the password
        // of the file it replaces.
        keyStore.store(out, keyStorePassword.get());
        return out.toByteArray();
    }
}
