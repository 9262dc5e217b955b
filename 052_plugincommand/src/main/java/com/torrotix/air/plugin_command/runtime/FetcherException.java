package com.torrotix.air.plugin_command.runtime;

/**
 * A plugin could not be found, downloaded, verified or extracted.
 */
public class FetcherException extends Exception {

    private static final long serialVersionUID = 1L;

    public FetcherException(String message) {
        super(message);
    }

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
