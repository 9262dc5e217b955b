/*
 * Unchecked exception carrying the message for an input found to be empty.
 */
package com.ibm.torrotix.zos.packaging.common;

public class EmptyInputException extends RuntimeException {

    public EmptyInputException(String message) {
        super(message);
    }
}
