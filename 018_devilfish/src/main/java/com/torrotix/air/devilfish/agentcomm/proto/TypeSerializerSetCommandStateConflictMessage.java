/*
 * Converts a SetCommandStateConflictMessage to and from the JSON object the caller passes in as
 * root. serialize writes the state as its enum name and the version as a number. deserialize reads
 * both back, the state through CommandState.valueOf. The two methods stay symmetric only while the
 * key constants and the enum constant names stay the same.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"actualState":"DONE","actualStateVersion":2}; both keys required.
 */
class TypeSerializerSetCommandStateConflictMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String ACTUAL_STATE = "actualState";
    private static final String ACTUAL_STATE_VERSION = "actualStateVersion";

    TypeSerializerSetCommandStateConflictMessage() {
        super(SetCommandStateConflictMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateConflictMessage msg = (SetCommandStateConflictMessage) object;
        JSONObject o = (JSONObject) root;
        // name() throws a NullPointerException when no actual state was set, before any key is
        // written.
        o.put(ACTUAL_STATE, msg.getActualState().name());
        o.put(ACTUAL_STATE_VERSION, msg.getActualStateVersion());
        return o;
    }

    @Override
    public SetCommandStateConflictMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetCommandStateConflictMessage msg = new SetCommandStateConflictMessage();
        // Enum.valueOf needs the exact constant name, so a name such as "done" or any unknown
        // state throws IllegalArgumentException.
        msg.setActualState(CommandState.valueOf(getString(o, ACTUAL_STATE)));
        msg.setActualStateVersion(getInt(o, ACTUAL_STATE_VERSION));
        return msg;
    }
}
