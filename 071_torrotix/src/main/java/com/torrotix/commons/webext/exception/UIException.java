package com.torrotix.commons.webext.exception;

/**
 * A failure to report to the user of a web resource.
 */
public class UIException extends Exception {
    private static final long serialVersionUID = 1L;

    public UIException(String message) {
        super(message);
    }
}
