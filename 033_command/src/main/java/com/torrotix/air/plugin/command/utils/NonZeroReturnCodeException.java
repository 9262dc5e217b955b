package com.torrotix.air.plugin.command.utils;

/**
 * Represent a custom Runtime Exception for a non-zero return code.
 */
public class NonZeroReturnCodeException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is kept unchanged.
     */
    public NonZeroReturnCodeException(String s){
        super(s);
    }
}
