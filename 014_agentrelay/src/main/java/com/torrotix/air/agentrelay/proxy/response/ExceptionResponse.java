/*
 * Base for error responses whose body text comes from a Throwable that is held alongside the relay
 * id.
 */
package com.torrotix.air.agentrelay.proxy.response;

import com.torrotix.air.devilfish.agentcomm.RelayId;

public abstract class ExceptionResponse extends ProxyResponse {
    protected final Throwable cause;

    public ExceptionResponse(RelayId relayId, Throwable cause) {
        super(relayId);
        this.cause = cause;
    }

    public ExceptionResponse(RelayId relayId, String message, Throwable cause) {
        super(relayId);
        // Wraps the message together with the original cause, so the message becomes the body and
        // the cause stays attached.
        this.cause = new Exception(message, cause);
    }

    @Override
    protected String getMessage() {
        String msg;
        // Returns the trimmed message, e.g. " refused \n" becomes "refused"; a null cause or a
        // null or blank message yields null, which means an empty body.
        if (cause != null && (msg = cause.getMessage()) != null && !(msg = msg.trim()).isEmpty()) {
            return msg;
        }
        return null;
    }
}
