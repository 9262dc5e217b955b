/*
 * Maps one JavaHomeInfo to and from a JSON object of name, home, vendor and version.
 * TypeSerializerJavaHomeList passes each of its members to the SerializationContext as a
 * JavaHomeInfo, the one class this serializer declares.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"name":..,"home":..,"vendor":..,"version":..}; the name is required.
 */
class TypeSerializerJavaHomeInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String NAME = "name";
    private static final String HOME = "home";
    private static final String VENDOR = "vendor";
    private static final String VERSION = "version";

    TypeSerializerJavaHomeInfo() {
        super(JavaHomeInfo.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        JavaHomeInfo msg = (JavaHomeInfo) object;
        // A null home, vendor or version is left out of the object by Jettison's put rather than
        // written as JSON null.
        JSONObject o = (JSONObject) root;
        o.put(NAME, msg.getName());
        o.put(HOME, msg.getHome());
        o.put(VENDOR, msg.getVendor());
        o.put(VERSION, msg.getVersion());
        return o;
    }

    @Override
    public JavaHomeInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        JavaHomeInfo msg = new JavaHomeInfo();
        // Only the name is read with getString; the other three use optString, so the name is the
        // one key read the strict way.
        msg.setName(getString(o, NAME));
        msg.setHome(optString(o, HOME));
        msg.setVendor(optString(o, VENDOR));
        msg.setVersion(optString(o, VERSION));
        return msg;
    }
}
