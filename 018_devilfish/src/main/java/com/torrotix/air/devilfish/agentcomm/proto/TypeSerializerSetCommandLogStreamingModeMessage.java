/*
 * Maps a SetCommandLogStreamingModeMessage to and from a JSON object with the single boolean key
 * logStreamingMode.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"logStreamingMode":true}; required.
 */
class TypeSerializerSetCommandLogStreamingModeMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String LOG_STREAMING_MODE = "logStreamingMode";

    TypeSerializerSetCommandLogStreamingModeMessage() {
        super(SetCommandLogStreamingModeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandLogStreamingModeMessage msg = (SetCommandLogStreamingModeMessage) object;
        JSONObject o = (JSONObject) root;
        // The flag is written as a JSON boolean, the form getBoolean reads back.
        o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
        return o;
    }

    @Override
    public SetCommandLogStreamingModeMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetCommandLogStreamingModeMessage msg = new SetCommandLogStreamingModeMessage();
        // getBoolean is the only read, so the decoded message carries nothing but the flag and any
        // other keys in the object are ignored.
        msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        return msg;
    }
}
