/*
 * Writes the feature names of an AgentFeatures as a JSON array of strings and reads such an array
 * back, passing each string to addFeature in array order.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;

import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * The feature names as a JSON array of strings. Unknown names are kept; a name of bad syntax
 * makes addFeature throw.
 */
class TypeSerializerAgentFeatures extends TypeSerializerCommon<JSONArray> {

    @Override
    public List<Class<?>> getKnownTypes() {
        return Collections.<Class<?>>singletonList(AgentFeatures.class);
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }

    @Override
    public JSONArray parseSerializationRoot(String json) throws JSONException {
        return new JSONArray(json);
    }

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) {
        JSONArray a = (JSONArray) root;
        // The array follows the order in which iterable() yields the features.
        for (String feature : ((AgentFeatures) object).iterable()) {
            a.put(feature);
        }
        return a;
    }

    @Override
    public AgentFeatures deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        // A root of another JSON type becomes a MessageDeserializationException here instead of a
        // ClassCastException at the cast below.
        if (!(root instanceof JSONArray)) {
            throw new MessageDeserializationException("features are not an array");
        }
        JSONArray a = (JSONArray) root;
        AgentFeatures features = new AgentFeatures();
        // An empty array yields an AgentFeatures with no features added, not null.
        for (int i = 0; i < a.length(); i++) {
            features.addFeature(getString(a, i));
        }
        return features;
    }
}
