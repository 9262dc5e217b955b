package com.torrotix.air.devilfish.jms.secure;

/**
 * An encrypted message lacks what is needed to read it.
 */
public class BadMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadMessageException(String message) {
        super(message);
    }
}
