package com.torrotix.air.plugin.exceptions;

/**
 * Unchecked; thrown when an input value is not valid. The message is shown to the user as is.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
