package com.torrotix.air.plugin.command.utils;

/**
 * Represent a custom run time exception when exception to occur when accessing datasets.
 * Extends the RuntimeException
 */
public final class DatasetException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message is kept unchanged.
     */
    public DatasetException(String s){
        super(s);
    }

}
