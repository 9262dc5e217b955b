package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * Lets a serializer hand nested values back to the registry that called it.
 */
public interface SerializationContext {

    <T> T serialize(Object o);

    <T> T deserialize(Class<T> c, Object unserialized) throws MessageDeserializationException;
}
