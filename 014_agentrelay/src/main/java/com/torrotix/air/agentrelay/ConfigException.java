package com.torrotix.air.agentrelay;

/**
 * Raised when the relay configuration is missing or malformed; the relay then exits with status 1.
 */
public class ConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
