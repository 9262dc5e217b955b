/*
 * Unchecked exception raised when a file lacks the requested read or write permission.
 */
package com.ibm.torrotix.zos.packaging.common;

public class InsufficientFilePermissionsException extends RuntimeException {

    public InsufficientFilePermissionsException(String message) {
        super(message);
    }
}
