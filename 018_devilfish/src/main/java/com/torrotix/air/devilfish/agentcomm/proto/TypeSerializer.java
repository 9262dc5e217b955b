package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.List;

import org.codehaus.jettison.json.JSONException;

/**
 * Converts the message types it knows to and from a JSON root of type R (a JSONObject or a
 * JSONArray). Nested values go through the SerializationContext.
 */
public interface TypeSerializer<R> {

    /** The exact classes this serializer handles. */
    List<Class<?>> getKnownTypes();

    R createSerializationRoot();

    R parseSerializationRoot(String json) throws JSONException;

    /** Writes object into root and returns the root. */
    R serialize(Object object, Object root, SerializationContext context) throws JSONException;

    /** Reads an object of the given type from root. */
    Object deserialize(Class<?> type, Object root, SerializationContext context)
        throws JSONException, MessageDeserializationException;
}
