package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;

/**
 * A serializer will convert objects to JSON strings and JSON strings to
 * objects.
 */
public class ProtocolSerializer {
    // fields =================================================================

    /**
     * serializers indexed by the classes they know how to deal with
     */
    private final Map<Class<?>, TypeSerializer<?>> serializers;

    // constructors ===========================================================

    /**
     * constructs a new serializer with the default known type serializers
     */
    public ProtocolSerializer() {
        // Keys are exact runtime classes; lookups never fall back to superclasses or interfaces.
        this.serializers = new HashMap<Class<?>, TypeSerializer<?>>();

        // primary types
        this.addSerializer(new TypeSerializerAgentMessage());
        // Registration order does not matter: any type claimed by two serializers makes this
        // constructor throw.
        this.addSerializer(new TypeSerializerRelayMessage());
        this.addSerializer(new TypeSerializerSetAgentCommTestResultMessage());
        this.addSerializer(new TypeSerializerAgentCommandStateSummaryListMessage());
        this.addSerializer(new TypeSerializerAgentCommandMessage());
        this.addSerializer(new TypeSerializerServerMessage());
        this.addSerializer(new TypeSerializerSetCommandOutcomeMessage());
        this.addSerializer(new TypeSerializerSetCommandOutcomeConflictMessage());
        this.addSerializer(new TypeSerializerSetCommandStateMessage());
        this.addSerializer(new TypeSerializerSetCommandStateConflictMessage());
        this.addSerializer(new TypeSerializerSetAgentPropertiesMessage());
        this.addSerializer(new TypeSerializerSetCommandLogStreamingModeMessage());
        this.addSerializer(new TypeSerializerAgentFeatures());
        this.addSerializer(new TypeSerializerRelayFeatures());
        this.addSerializer(new TypeSerializerErrorMessage());
        this.addSerializer(new TypeSerializerAgentRelayInfo());
        this.addSerializer(new TypeSerializerVerifyServerConfigMessage());
        this.addSerializer(new TypeSerializerSetRelayCommTestResultMessage());
    }

    // serialization methods ==================================================

    /**
     * serializes the given object into a string
     * 
     * @param o the object to serialize
     * @return the string containing the serialized object
     */
    public String serialize(Object o) {
        try {
            // Looks up by the object's exact runtime class, so a subclass of a registered type has
            // no serializer; a null object fails here with NullPointerException.
            TypeSerializer<?> ser = this.getSerializer(o.getClass());
            // Each top-level call gets its own Context, so nested values use this instance's
            // registry.
            return ser.serialize(o, ser.createSerializationRoot(),
                new Context()).toString();
        }
        catch (JSONException e) {
            // Wrapped unchecked so serialize declares no checked exception; only deserialize
            // reports parse problems as a checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * deserializes a string into an object of the given type
     * 
     * @param type the type of object to deserialize
     * @param json the string to deserialize
     * @return the deserialized object
     * @throws MessageDeserializationException if any problem occurred when
     * parsing or deserializing the input
     */
    public <T> T deserialize(Class<T> type, String json)
            throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = getSerializer(type);
            // The cast throws ClassCastException if the serializer returns an object not
            // assignable to the requested type.
            return type.cast(ser.deserialize(type,
                ser.parseSerializationRoot(json), new Context()));
        }
        catch (JSONException e) {
            throw new MessageDeserializationException(e);
        }
    }

    // contributors ===========================================================

    /**
     * adds the given type serializer to this serializer
     * 
     * @param serializer the type serializer to add
     */
    private void addSerializer(TypeSerializer<?> serializer) {
        TypeSerializer<?> old;
        for (Class<?> t : serializer.getKnownTypes()) {
            if (this.serializers.containsKey(t)) {
                // duplicate!
            }
            // Duplicates are detected from put's return value; the throw aborts construction, so
            // the overwritten entry is never used.
            old = this.serializers.put(t, serializer);
            if (old != null) {
                throw new RuntimeException(String.format(
                    "duplicate serializer: type=%s oldSource=%s newSource=%s",
                    t.getName(), old.getClass().getName(),
                    serializer.getClass().getName()));
            }
        }
    }

    // utility methods ========================================================

    /**
     * Serializes the given object. If the root object is not null, the
     * contents of the given object graph are merged with the given object
     * graph; otherwise a new object graph is created and its contents
     * populated with the returned object graph contents.
     * 
     * @param o the object to serialize
     * @param root the json object to use as the root object or null to use
     * a new object
     * @param context the current serialization context
     * @return the serialized object
     */
    @SuppressWarnings("unchecked")
    protected <T> T serializeToJsonType(Object o, T root,
            SerializationContext context) {
        try {
            TypeSerializer<?> ser = this.getSerializer(o.getClass());
            if (root == null) {
                // A null root means the nested value gets a fresh root from its own serializer
                // rather than merging into the caller's.
                root = (T) ser.createSerializationRoot();
            }
            Class<?> rootType = root.getClass();
            // The serializer must return an object of the root's runtime class, otherwise
            // ClassCastException.
            return (T) rootType.cast(ser.serialize(o, root, context));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deserializes a json object into an object of the given type.
     * 
     * @param type the type of object to deserialize
     * @param root the json object to deserialize
     * @param context the current deserialization context
     * @return the deserialized object
     * @throws MessageDeserializationException if any problem occurred
     * during deserialization
     */
    protected <T> T deserializeFromJsonType(Class<T> type, Object root,
            SerializationContext context) throws MessageDeserializationException {
        try {
            TypeSerializer<?> ser = this.getSerializer(type);
            Object o = ser.deserialize(type, root, context);
            return type.cast(o);
        }
        catch (JSONException e) {
            throw new MessageDeserializationException(e);
        }
    }

    /**
     * gets the type serializer that knows how to deal with the given class
     * 
     * @param o the class to get the serializer for
     * @return the serializer to use (never null)
     * @throws RuntimeException if no serializer knows how to deal with the
     * given class
     */
    protected TypeSerializer<?> getSerializer(Class<?> o) {
        // Exact-class match only; unregistered types fail here with an unchecked exception.
        TypeSerializer<?> ser = this.serializers.get(o);
        if (ser == null) {
            throw new RuntimeException("no serializer for type: " + o.getName());
        }
        return ser;
    }

    /**
     * Non-static so nested calls route back through the owning serializer's registry and carry the
     * same context down the object graph.
     */
    class Context
            implements SerializationContext {
        @Override
        public <T> T serialize(Object o) {
            // Passing null makes every nested object start its own root.
            return ProtocolSerializer.this.<T>serializeToJsonType(o, null, this);
        }

        @Override
        public <T> T deserialize(Class<T> type, Object root)
                throws MessageDeserializationException {
            return ProtocolSerializer.this.deserializeFromJsonType(type, root, this);
        }
    }
}
