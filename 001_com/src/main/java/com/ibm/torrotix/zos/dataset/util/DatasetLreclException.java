package com.ibm.torrotix.zos.dataset.util;

/**
 * Unchecked; thrown when a record does not fit the record length of its dataset.
 */
public class DatasetLreclException extends RuntimeException {

    public DatasetLreclException(String message) {
        super(message);
    }
}
