package com.torrotix.air.plugin.command.utils;

/**
 * Represents a custom run time exception for when an input value is invalid.
 * Extends RuntimeException
 */
public class InvalidInputException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is kept unchanged.
     */
    public InvalidInputException(String message){
        super(message);
    }
}
