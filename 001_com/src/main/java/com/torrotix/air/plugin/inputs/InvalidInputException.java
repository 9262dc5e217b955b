package com.torrotix.air.plugin.inputs;

/**
 * Thrown by the input classes of this package when an input value is not valid; callers may catch it as the
 * plugin.exceptions type.
 */
public class InvalidInputException extends com.torrotix.air.plugin.exceptions.InvalidInputException {

    public InvalidInputException(String message) {
        super(message);
    }
}
