/*
 * Checked exception with only a message, passing through methods that declare
 * GeneralSecurityException.
 */
package com.torrotix.encryption.keystore.exception;

import java.security.GeneralSecurityException;

public class PrimaryKeyNotFoundException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public PrimaryKeyNotFoundException(String message) {
        super(message);
    }
}
