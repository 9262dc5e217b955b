package com.torrotix.air.plugin.command.utils;

/**
 * Represent a custom run time exception for errors related to files.
 * Extends the RuntimeException
 */
public class FileException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is kept unchanged.
     */
    public FileException(String s){
        super(s);
    }
}
