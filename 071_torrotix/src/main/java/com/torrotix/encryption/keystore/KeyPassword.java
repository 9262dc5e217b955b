package com.torrotix.encryption.keystore;

/**
 * The password that protects the key entries of a keystore.
 */
public class KeyPassword {

    private final char[] password;

    public KeyPassword(char[] password) {
        this.password = password;
    }

    public char[] get() {
        return password;
    }
}
