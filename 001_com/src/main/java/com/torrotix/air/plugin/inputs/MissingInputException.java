package com.torrotix.air.plugin.inputs;

/**
 * Thrown by the input classes of this package when a required input is empty; callers may catch it as the
 * plugin.exceptions type.
 */
public class MissingInputException extends com.torrotix.air.plugin.exceptions.MissingInputException {

    public MissingInputException(String message) {
        super(message);
    }
}
