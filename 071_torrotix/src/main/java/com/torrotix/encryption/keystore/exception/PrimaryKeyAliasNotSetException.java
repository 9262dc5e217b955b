/*
 * Checked exception with only a message; as a GeneralSecurityException it passes through any
 * method declaring that type.
 */
package com.torrotix.encryption.keystore.exception;

import java.security.GeneralSecurityException;

public class PrimaryKeyAliasNotSetException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public PrimaryKeyAliasNotSetException(String message) {
        super(message);
    }
}
