package com.torrotix.persistence.hibernate.audit;

/**
 * An audited value could not be read.
 */
public class AuditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuditException(String message, Throwable cause) {
        super(message, cause);
    }
}
