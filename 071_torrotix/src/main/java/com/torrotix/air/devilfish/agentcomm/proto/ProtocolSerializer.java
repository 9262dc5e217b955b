/*
 * Converts protocol message objects to JSON text and back through a registry that maps each
 * message class to one TypeSerializer, filled only by the constructor. serialize and deserialize
 * each start a new Context. A TypeSerializer that meets a nested value calls back through that
 * Context into serializeToJsonType or deserializeFromJsonType, so one top-level call walks the
 * whole object tree using the same registry. JSONException becomes a RuntimeException when writing
 * and a MessageDeserializationException when reading.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;

public class ProtocolSerializer {
    
    private final Map<Class<?>,TypeSerializer<?>> serializers
        = new HashMap<Class<?>,TypeSerializer<?>>();
    
    
    /**
     * Registration order only decides which serializer is named as oldSource when two serializers
     * claim the same class. Any such clash makes this constructor throw, so no instance exists
     * with an ambiguous mapping.
     */
    public ProtocolSerializer() {
        
        addSerializer(new TypeSerializerAgentMessage());
        addSerializer(new TypeSerializerRelayMessage());
        addSerializer(new TypeSerializerSetAgentCommTestResultMessage());
        addSerializer(new TypeSerializerAgentCommandStateSummaryListMessage());
        addSerializer(new TypeSerializerAgentCommandMessage());
        addSerializer(new TypeSerializerServerMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeMessage());
        addSerializer(new TypeSerializerSetCommandOutcomeConflictMessage());
        addSerializer(new TypeSerializerSetCommandStateMessage());
        addSerializer(new TypeSerializerSetCommandStateConflictMessage());
        addSerializer(new TypeSerializerSetAgentPropertiesMessage());
        addSerializer(new TypeSerializerSetCommandLogStreamingModeMessage());
        addSerializer(new TypeSerializerAgentFeatures());
        addSerializer(new TypeSerializerRelayFeatures());
        addSerializer(new TypeSerializerErrorMessage());
        addSerializer(new TypeSerializerAgentRelayInfo());
        addSerializer(new TypeSerializerAgentJavaInfo());
        addSerializer(new TypeSerializerJavaHomeInfo());
        addSerializer(new TypeSerializerVerifyServerConfigMessage());
        addSerializer(new TypeSerializerSetRelayCommTestResultMessage());
        addSerializer(new TypeSerializerJavaHomeList());
        
    }
    
    
    public String serialize(
            Object message) {
        try {
            // Lookup uses the runtime class, so a null message throws NullPointerException, and a
            // subclass of a registered type is rejected by getSerializer as having no serializer.
            @SuppressWarnings("unchecked")
            TypeSerializer<Object> ser
                = (TypeSerializer<Object>) getSerializer(message.getClass());
            Object jsonMessage = ser.createSerializationRoot();
            // The serializer returns the root to use, which need not be the object passed in, and
            // the JSON text is the toString of that returned value.
            jsonMessage = ser.serialize(message, jsonMessage, new Context());
            return jsonMessage.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e); // shouldn't happen
        }
    }
    
    public <T> T deserialize(
            Class<T> messageClass,
            String json)
        throws MessageDeserializationException {
        
        try {
            @SuppressWarnings("unchecked")
            TypeSerializer<T> ser = (TypeSerializer<T>) getSerializer(messageClass);
            // parseSerializationRoot first turns the text into the serializer's root form. The
            // cast then throws ClassCastException if the serializer hands back an object of
            // another class. A missing serializer surfaces as a RuntimeException, not a
            // MessageDeserializationException.
            return messageClass.cast(ser.deserialize(messageClass,
                    ser.parseSerializationRoot(json),
                    new Context()));
        }
        catch (JSONException e)
        {
            throw new MessageDeserializationException(e);
        }
        
    }
    
    
    private void addSerializer(
            TypeSerializer<?> serializer) {
        for (Class<?> t : serializer.getKnownTypes()) {
            if (serializers.containsKey(t)) {
                // duplicates are rejected below
            }
            // put runs before the duplicate check, so a clash is detected from the previous value
            // it returns, and the exception aborts the constructor.
            TypeSerializer<?> old = serializers.put(t, serializer);
            if (old != null) {
                throw new RuntimeException(
                        String.format("duplicate serializer: type=%s oldSource=%s newSource=%s",
                                t.getName(),
                                old.getClass().getName(),
                                serializer.getClass().getName()));
            }
        }
    }
    

    protected <T> T serializeToJsonType(
            Object message,
            T serializationRoot,
            SerializationContext context) {
        try {
            @SuppressWarnings("unchecked")
            TypeSerializer<Object> ser = (TypeSerializer<Object>) getSerializer(message.getClass());
            // Nested calls from Context pass null, so each nested value gets a fresh root from its
            // own serializer. A caller may instead pass an existing root to fill.
            if (serializationRoot == null) {
                @SuppressWarnings("unchecked")
                T t = (T) ser.createSerializationRoot();
                serializationRoot = t;
            }
            Class<?> rootClass = serializationRoot.getClass();
            @SuppressWarnings("unchecked")
            T result = (T) rootClass.cast(ser.serialize(message, serializationRoot, context));
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e); // shouldn't happen
        }
    }
    
    protected <T> T deserializeFromJsonType(
            Class<T> messageClass,
            Object jsonObject,
            SerializationContext context)
        throws MessageDeserializationException {
        
        try {
            @SuppressWarnings("unchecked")
            TypeSerializer<T> ser = (TypeSerializer<T>) getSerializer(messageClass);
            return messageClass.cast(ser.deserialize(messageClass, jsonObject, context));
        }
        catch (JSONException e)
        {
            throw new MessageDeserializationException(e);
        }
        
    }
    
    
    /**
     * HashMap lookup on the exact class, with no fallback to superclasses or interfaces, so an
     * unregistered class fails at once with its name in the message.
     */
    protected TypeSerializer<?> getSerializer(Class<?> messageClass) {
        TypeSerializer<?> ts = serializers.get(messageClass);
        if (ts == null) {
            throw new RuntimeException("no serializer for type: " + messageClass.getName());
        }
        return ts;
    }
    
    
    class Context implements SerializationContext {
        @Override
        public <T> T serialize(Object o) {
            return serializeToJsonType(o, null, this);
        }
        
        @Override
        public <T> T deserialize(Class<T> c, Object unserialized)
                throws MessageDeserializationException {
            return deserializeFromJsonType(c, unserialized, this);
        }
    }
    

}
