/*
 * Maps a ServerMessage to and from the JSON object holding only its type and message id.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"type":..,"messageId":..}; the type is required, the message id optional.
 */
class TypeSerializerServerMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String TYPE = "type";
    private static final String MESSAGE_ID = "messageId";

    TypeSerializerServerMessage() {
        super(ServerMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        ServerMessage msg = (ServerMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(TYPE, msg.getType());
        // A null message id leaves the key out under Jettison's put.
        o.put(MESSAGE_ID, msg.getMessageId());
        return o;
    }

    @Override
    public ServerMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException {
        JSONObject o = (JSONObject) root;
        ServerMessage msg = new ServerMessage();
        // The type is read with getString and the message id with optString; the declared throws
        // leaves out MessageDeserializationException, so this read reports a bad object only as
        // JSONException.
        msg.setType(getString(o, TYPE));
        msg.setMessageId(optString(o, MESSAGE_ID));
        return msg;
    }
}
