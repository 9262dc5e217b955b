/*
 * As a GeneralSecurityException it is checked, so decoding callers catch malformed envelopes
 * together with MAC and cipher failures.
 */
package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

/**
 * The data is not a well-formed envelope.
 */
public class BadEnvelopeException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public BadEnvelopeException(String message) {
        super(message);
    }

    public BadEnvelopeException(String message, Throwable cause) {
        super(message, cause);
    }
}
