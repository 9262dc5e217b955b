package com.torrotix.air.plugin.command.utils;

/**
 * Custom run time exception for when a required input is blank.
 */
public class MissingInputException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is kept unchanged.
     */
    public MissingInputException(String message){
        super(message);
    }
}
