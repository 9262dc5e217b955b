package com.torrotix.air.plugin_command.runtime;

/**
 * A download failed in a way that is worth retrying after a delay.
 */
public class RetriableException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int initialDelay;

    /**
     * @param initialDelay milliseconds to wait at most before the first retry
     */
    public RetriableException(String message, int initialDelay) {
        super(message);
        this.initialDelay = initialDelay;
    }

    public RetriableException(String message, int initialDelay, Throwable cause) {
        super(message, cause);
        this.initialDelay = initialDelay;
    }

    public int getInitialDelay() {
        return initialDelay;
    }
}
