package com.torrotix.air.agent.javahome;

import java.io.IOException;

/**
 * A path that is not a usable Java home.
 */
public class BadJavaHomeException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadJavaHomeException(String message) {
        super(message);
    }

    public BadJavaHomeException(String message, Throwable cause) {
        super(message, cause);
    }
}
