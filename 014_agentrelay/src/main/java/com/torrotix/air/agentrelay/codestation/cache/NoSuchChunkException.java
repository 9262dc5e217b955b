/*
 * Signals that a requested chunk is missing from the cache; Tracker.open catches it to mark the
 * entry failed and drop it from the table.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;

public class NoSuchChunkException extends IOException {
    private static final long serialVersionUID = 1L;

    public NoSuchChunkException() {
        super();
    }

    public NoSuchChunkException(String message) {
        super(message);
    }

    public NoSuchChunkException(Throwable cause) {
        super(cause);
    }

    public NoSuchChunkException(String message, Throwable cause) {
        super(message, cause);
    }
}
