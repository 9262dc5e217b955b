/*
 * Converts a SetCommandStateMessage to and from a JSON object that the caller supplies. Both
 * states travel as enum names and the version as an int. deserialize mirrors serialize key for
 * key, so a key added on one side must also be added on the other.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"expectState":"RUNNING","expectStateVersion":1,"updateState":"DONE"}; all keys required.
 */
class TypeSerializerSetCommandStateMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String EXPECT_STATE = "expectState";
    private static final String EXPECT_STATE_VERSION = "expectStateVersion";
    private static final String UPDATE_STATE = "updateState";

    TypeSerializerSetCommandStateMessage() {
        super(SetCommandStateMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateMessage msg = (SetCommandStateMessage) object;
        JSONObject o = (JSONObject) root;
        // The keys are put in order, so a null update state throws only after both expect keys are
        // already in the root object.
        o.put(EXPECT_STATE, msg.getExpectState().name());
        o.put(EXPECT_STATE_VERSION, msg.getExpectStateVersion());
        o.put(UPDATE_STATE, msg.getUpdateState().name());
        return o;
    }

    @Override
    public SetCommandStateMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetCommandStateMessage msg = new SetCommandStateMessage();
        // Each state name goes through CommandState.valueOf, so a lowercase or unknown name throws
        // IllegalArgumentException and no message is returned.
        msg.setExpectState(CommandState.valueOf(getString(o, EXPECT_STATE)));
        msg.setExpectStateVersion(getInt(o, EXPECT_STATE_VERSION));
        msg.setUpdateState(CommandState.valueOf(getString(o, UPDATE_STATE)));
        return msg;
    }
}
