/*
 * Writes the relay id of an AgentRelayInfo as a single string key and reads it back, checking the
 * text with RelayId.isRelayId before building the RelayId.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"relayId":"agentRelay-.."}; a relay id that is not valid is refused.
 */
class TypeSerializerAgentRelayInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String RELAY_ID = "relayId";

    TypeSerializerAgentRelayInfo() {
        super(AgentRelayInfo.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        AgentRelayInfo info = (AgentRelayInfo) object;
        JSONObject o = (JSONObject) root;
        // getRelayId() must be non-null here, otherwise getId() throws NullPointerException.
        o.put(RELAY_ID, info.getRelayId().getId());
        return o;
    }

    @Override
    public AgentRelayInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        String id = getString((JSONObject) root, RELAY_ID);
        // The check runs before the RelayId is built, so a bad id from the wire is reported as a
        // MessageDeserializationException that quotes the id.
        if (!RelayId.isRelayId(id)) {
            throw new MessageDeserializationException("invalid relay ID: " + id);
        }
        AgentRelayInfo info = new AgentRelayInfo();
        info.setRelayId(new RelayId(id));
        return info;
    }
}
