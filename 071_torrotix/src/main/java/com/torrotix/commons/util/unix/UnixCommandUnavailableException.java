package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * A Unix utility the code needs was not found.
 */
public class UnixCommandUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnixCommandUnavailableException(String message) {
        super(message);
    }
}
