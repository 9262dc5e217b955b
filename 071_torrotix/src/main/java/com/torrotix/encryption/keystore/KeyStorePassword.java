package com.torrotix.encryption.keystore;

/**
 * The password that protects the keystore file.
 */
public class KeyStorePassword {

    private final char[] password;

    public KeyStorePassword(char[] password) {
        this.password = password;
    }

    public char[] get() {
        return password;
    }
}
