/*
 * Maps the Java home, vendor and version of an agent to and from a flat JSON object, one key per
 * field, reading each key through optString rather than the getString used for required keys
 * elsewhere in these serializers.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"home":..,"vendor":..,"version":..}; all optional.
 */
class TypeSerializerAgentJavaInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String HOME = "home";
    private static final String VENDOR = "vendor";
    private static final String VERSION = "version";

    TypeSerializerAgentJavaInfo() {
        super(AgentJavaInfo.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        AgentJavaInfo msg = (AgentJavaInfo) object;
        JSONObject o = (JSONObject) root;
        // Getter values go in as they are; with Jettison's JSONObject, putting a null value leaves
        // the key out instead of writing JSON null.
        o.put(HOME, msg.getHome());
        o.put(VENDOR, msg.getVendor());
        o.put(VERSION, msg.getVersion());
        return o;
    }

    @Override
    public AgentJavaInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        // A fresh AgentJavaInfo is filled on each call, so nothing is shared between reads.
        AgentJavaInfo msg = new AgentJavaInfo();
        msg.setHome(optString(o, HOME));
        msg.setVendor(optString(o, VENDOR));
        msg.setVersion(optString(o, VERSION));
        return msg;
    }
}
