/*
 * Unchecked error for invalid Base64 text; EnvelopeCodec reports it as BadEnvelopeException.
 */
package com.torrotix.air.securedata;

public class BadBase64DataException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public BadBase64DataException() {
        super("bad Base64 data");
    }
}
