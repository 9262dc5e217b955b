/*
 * Unchecked exception that reports a failed connection check, with a message and optionally the
 * exception that caused it.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class ConnectionValidationException 
    extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionValidationException(final String msg) {
        super(msg);
    }
    
    public ConnectionValidationException(final String msg, final Exception e) {
        super(msg, e);
    }

}
