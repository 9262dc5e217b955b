package com.torrotix.commons.validation;

/**
 * Validation rules could not be set up (bad rule XML, unknown class, bad parameter).
 */
public class ValidationConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationConfigurationException(String msg) {
        super(msg);
    }

    public ValidationConfigurationException(Throwable cause) {
        super(cause);
    }

    public ValidationConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
