/*
 * Checked exception with only a message; being a GeneralSecurityException, callers catching that
 * type handle it.
 */
package com.torrotix.encryption.keystore.exception;

import java.security.GeneralSecurityException;

public class PrimaryKeyWrongTypeException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public PrimaryKeyWrongTypeException(String message) {
        super(message);
    }
}
