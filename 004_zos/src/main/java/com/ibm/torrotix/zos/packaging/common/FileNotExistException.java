/*
 * Unchecked exception carrying the message for a path that does not exist.
 */
package com.ibm.torrotix.zos.packaging.common;

public class FileNotExistException extends RuntimeException {

    public FileNotExistException(String message) {
        super(message);
    }
}
