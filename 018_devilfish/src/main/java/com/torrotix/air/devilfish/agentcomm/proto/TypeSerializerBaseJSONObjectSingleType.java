package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of a serializer for exactly one class, written as one JSON object.
 */
abstract class TypeSerializerBaseJSONObjectSingleType extends TypeSerializerCommon<JSONObject> {
    private final Class<?> type;

    TypeSerializerBaseJSONObjectSingleType(Class<?> type) {
        this.type = type;
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Collections.<Class<?>>singletonList(type);
    }

    @Override
    public JSONObject createSerializationRoot() {
        return new JSONObject();
    }

    @Override
    public JSONObject parseSerializationRoot(String json) throws JSONException {
        return new JSONObject(json);
    }

    /** A map of strings as a JSON object, null for null. */
    protected static JSONObject toJson(Map<String, String> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        return o;
    }

    /** A set of strings as a JSON array, null for null. */
    protected static JSONArray toJson(Set<String> set) throws JSONException {
        return set == null ? null : new JSONArray(set);
    }

    /** Every value must be a string; a missing key gives null. */
    protected Map<String, String> optMap(JSONObject o, String key) throws JSONException {
        JSONObject m = optObject(o, key);
        if (m == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> i = m.keys();
        while (i.hasNext()) {
            String k = (String) i.next();
            map.put(k, getString(m, k));
        }
        return map;
    }

    /** Every element must be a string; a missing key gives null. */
    protected Set<String> optSet(JSONObject o, String key) throws JSONException {
        Object v = opt(o, key);
        if (v == null) {
            return null;
        }
        JSONArray a = getArray(o, key);
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < a.length(); i++) {
            set.add(getString(a, i));
        }
        return set;
    }
}
