/*
 * Thrown when no secret can be had; EnvelopeCodec raises it for a null or empty secret.
 */
package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

public class SecretUnavailableException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public SecretUnavailableException(String message) {
        super(message);
    }
}
