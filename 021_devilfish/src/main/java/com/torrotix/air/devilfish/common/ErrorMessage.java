/*
 * Immutable pairing of a status code with the raw message it refers to; it serializes only if that
 * raw message does too.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;

/**
 * A reply telling that a raw message could not be taken.
 */
public class ErrorMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;
    private final SaRawMsg originalMessage;

    public ErrorMessage(StatusCode statusCode, SaRawMsg originalMessage) {
        this.statusCode = statusCode;
        this.originalMessage = originalMessage;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public SaRawMsg getOriginalMessage() {
        return originalMessage;
    }
}
