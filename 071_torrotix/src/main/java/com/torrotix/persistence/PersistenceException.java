package com.torrotix.persistence;

/**
 * Unchecked wrapper for a failure of the persistence layer.
 */
public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
