/*
 * Maps an ErrorMessage to and from a flat JSON object of error id, message text, request id and
 * attempt number, reading every key through the optional helpers so no single key is needed.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"errorId":..,"message":..,"requestId":..,"requestAttempt":1}; all optional.
 */
class TypeSerializerErrorMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String ERROR_ID = "errorId";
    private static final String MESSAGE = "message";
    private static final String REQUEST_ID = "requestId";
    private static final String REQUEST_ATTEMPT = "requestAttempt";

    TypeSerializerErrorMessage() {
        super(ErrorMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        ErrorMessage msg = (ErrorMessage) object;
        JSONObject o = (JSONObject) root;
        // Under Jettison a put with a null value drops that key, so a message holding only an
        // error id is written as a one-key object.
        o.put(ERROR_ID, msg.getErrorId());
        o.put(MESSAGE, msg.getMessage());
        o.put(REQUEST_ID, msg.getRequestId());
        o.put(REQUEST_ATTEMPT, msg.getRequestAttempt());
        return o;
    }

    @Override
    public ErrorMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        ErrorMessage msg = new ErrorMessage();
        msg.setErrorId(optString(o, ERROR_ID));
        msg.setMessage(optString(o, MESSAGE));
        msg.setRequestId(optString(o, REQUEST_ID));
        // The attempt number is the only numeric key and is read with optInt; the three strings
        // use optString.
        msg.setRequestAttempt(optInt(o, REQUEST_ATTEMPT));
        return msg;
    }
}
