package com.torrotix.air.devilfish.agentcomm.proto;

import org.codehaus.jettison.json.JSONException;

/**
 * A received frame or response body could not be read as the expected message.
 */
public class MessageDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageDeserializationException(String message) {
        super(message);
    }

    public MessageDeserializationException(JSONException cause) {
        super(cause.getMessage(), cause);
    }
}
