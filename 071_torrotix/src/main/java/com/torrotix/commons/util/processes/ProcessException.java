/*
 * Exception for a process that ended with a non-zero exit code. It extends IOException, so callers
 * that catch I/O failures also catch it.
 */
package com.torrotix.commons.util.processes;

import java.io.IOException;

/**
 * A process ended with a non-zero exit code.
 */
public class ProcessException extends IOException {

    private static final long serialVersionUID = 1L;

    public ProcessException(int exitCode, String error) {
        // A null or empty error text leaves only the code in the message; for example, exit code 2
        // gives "Process failed with exit code 2".
        super("Process failed with exit code " + exitCode + (error == null || error.isEmpty() ? "" : ": " + error));
    }

    public ProcessException(int exitCode, Throwable cause) {
        super("Process failed with exit code " + exitCode, cause);
    }
}
