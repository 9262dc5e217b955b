/*
 * Unchecked exception raised when a flag value is neither TRUE nor FALSE.
 */
package com.ibm.torrotix.zos.packaging.common;

public class InvalidBooleanException extends RuntimeException {
    public InvalidBooleanException (String message) {
        super(message);
    }
}
