package com.torrotix.air.plugin.runtime;

/**
 * A resolved value grew past the configured length limit.
 */
public class ResolutionLengthLimitExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResolutionLengthLimitExceededException(String message) {
        super(message);
    }
}
