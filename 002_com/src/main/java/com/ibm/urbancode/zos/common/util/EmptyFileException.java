/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.ibm.urbancode.zos.common.util;

public class EmptyFileException extends RuntimeException {
    public EmptyFileException(String message) {
        super(message);
    }
}
