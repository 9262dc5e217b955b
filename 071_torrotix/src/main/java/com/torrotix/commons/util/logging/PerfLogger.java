package com.torrotix.commons.util.logging;

/**
 * Times one operation from its start; {@link #format(String)} adds the elapsed time to a log message.
 */
public class PerfLogger {

    private final String operation;
    private final long start = System.nanoTime();

    PerfLogger(String operation) {
        this.operation = operation;
    }

    public String format(String message) {
        return "[" + operation + " " + (System.nanoTime() - start) / 1000000L + " ms] " + message;
    }
}
