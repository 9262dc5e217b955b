package com.torrotix.air.plugin.exceptions;

/**
 * Unchecked; thrown when a required input is empty. The message is shown to the user as is.
 */
public class MissingInputException extends RuntimeException {

    public MissingInputException(String message) {
        super(message);
    }
}
