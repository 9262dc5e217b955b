package com.torrotix.air.plugin_command.schema_migration;

/**
 * A plugin document that does not pass its schema or its further checks.
 */
public class SchemaValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchemaValidationException(String message) {
        super(message);
    }

    public SchemaValidationException(Throwable cause) {
        super(cause);
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
