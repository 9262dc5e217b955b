/*
 * Writes a JavaHomeInfoList as one JSON object whose members array holds each JavaHomeInfo as the
 * SerializationContext serializes it, and reads it back by asking the context for a JavaHomeInfo
 * per element. The nested objects thus follow whatever serializer the registry holds for that
 * class; this class itself handles only the directory, active and configured strings.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {"directory":..,"members":[{JavaHomeInfo}..],"active":..,"configured":..}; members is required.
 * The keys must not be "type" or "messageId", because the Java home list message spreads them
 * into its own object.
 */
class TypeSerializerJavaHomeList extends TypeSerializerBaseJSONObjectSingleType {
    private static final String DIRECTORY = "directory";
    private static final String MEMBERS = "members";
    private static final String ACTIVE = "active";
    private static final String CONFIGURED = "configured";

    TypeSerializerJavaHomeList() {
        super(JavaHomeInfoList.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        JavaHomeInfoList list = (JavaHomeInfoList) object;
        JSONObject o = (JSONObject) root;
        JSONArray members = new JSONArray();
        // A null member list is written as an empty array, so the members key is always present,
        // as the getArray read expects.
        if (list.getMembers() != null) {
            for (JavaHomeInfo info : list.getMembers()) {
                // The cast to Object selects JSONArray.put(Object) for the generic result of
                // context.serialize.
                members.put((Object) context.serialize(info));
            }
        }
        o.put(DIRECTORY, list.getDirectory());
        o.put(MEMBERS, members);
        o.put(ACTIVE, list.getActive());
        o.put(CONFIGURED, list.getConfigured());
        return o;
    }

    @Override
    public JavaHomeInfoList deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        JSONArray a = getArray(o, MEMBERS);
        List<JavaHomeInfo> members = new ArrayList<JavaHomeInfo>();
        for (int i = 0; i < a.length(); i++) {
            // getJSONObject rejects a non-object member with JSONException before the context sees
            // it; an empty array gives an empty, non-null member list.
            members.add(context.deserialize(JavaHomeInfo.class, a.getJSONObject(i)));
        }
        JavaHomeInfoList list = new JavaHomeInfoList();
        list.setDirectory(optString(o, DIRECTORY));
        list.setMembers(members);
        list.setActive(optString(o, ACTIVE));
        list.setConfigured(optString(o, CONFIGURED));
        return list;
    }
}
