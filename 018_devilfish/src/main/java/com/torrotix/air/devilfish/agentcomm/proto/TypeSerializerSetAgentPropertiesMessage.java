/*
 * Maps a SetAgentPropertiesMessage to and from a JSON object of property cookie, version and a
 * nested object of string properties, using the base helpers toJson and optMap for the map.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"propertyCookie":..,"version":..,"properties":{..}}; the cookie is required.
 */
class TypeSerializerSetAgentPropertiesMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String PROPERTY_COOKIE = "propertyCookie";
    private static final String VERSION = "version";
    private static final String PROPERTIES = "properties";

    TypeSerializerSetAgentPropertiesMessage() {
        super(SetAgentPropertiesMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetAgentPropertiesMessage msg = (SetAgentPropertiesMessage) object;
        JSONObject o = (JSONObject) root;
        o.put(PROPERTY_COOKIE, msg.getPropertyCookie());
        o.put(VERSION, msg.getVersion());
        // toJson turns a null map into null, which put then leaves out, and a non-null map into an
        // object with one string entry per key; an empty map gives {}.
        o.put(PROPERTIES, toJson(msg.getProperties()));
        return o;
    }

    @Override
    public SetAgentPropertiesMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetAgentPropertiesMessage msg = new SetAgentPropertiesMessage();
        msg.setPropertyCookie(getString(o, PROPERTY_COOKIE));
        msg.setVersion(optString(o, VERSION));
        // optMap gives null when the key is missing and otherwise a new HashMap, so {} and a
        // missing key read back differently: an empty map versus null.
        msg.setProperties(optMap(o, PROPERTIES));
        return msg;
    }
}
