/*
 * Supplies strict JSON lookup helpers for protocol type serializers. Each helper reads a key or an
 * index and returns the value only if it already has the expected Java type, with no conversion.
 * The opt variants return null, false or 0 when the value is missing, while the get variants throw
 * JSONException. Object lookups go through opt, so a key holding JSON null is treated like a
 * missing key. Two string checks reject empty text and text that starts or ends with a space or
 * control character. One throws the checked MessageDeserializationException for incoming data; the
 * other throws IllegalArgumentException for outgoing data.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Common JSON helpers for serializing and deserializing protocol messages.
 */
abstract class TypeSerializerCommon<T> implements TypeSerializer<T> {

    /**
     * Returns null if the key is absent.
     */
    protected String optString(final JSONObject o, final String key) throws JSONException {
        // A value of another type is not converted: for example, the number 5 under this key
        // throws instead of becoming "5".
        final var v = opt(o, key);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a String.");
    }

    /**
     * Returns false if the key is absent.
     */
    protected boolean optBoolean(final JSONObject o, final String key) throws JSONException {
        // Only a real Boolean is accepted, so the string "true" throws.
        final var v = opt(o, key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Boolean.");
    }

    /**
     * Returns 0 if the key is absent.
     */
    protected int optInt(final JSONObject o, final String key) throws JSONException {
        // Only an Integer value passes; a Long or Double throws rather than being narrowed.
        final var v = opt(o, key);
        if (v == null) {
            return 0;
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an Integer.");
    }

    /**
     * Throws an exception if the key is absent.
     */
    protected boolean getBoolean(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Boolean.");
    }

    /**
     * Throws an exception if the key is absent.
     */
    protected String getString(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a String.");
    }

    /**
     * Throws an exception if the key is absent.
     */
    protected JSONArray getArray(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an array.");
    }

    /**
     * Throws an exception if the key is absent.
     */
    protected JSONObject getObject(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONObject.");
    }

    /**
     * Returns null if the key is absent.
     */
    protected JSONObject optObject(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            return null;
        }
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONObject.");
    }

    /**
     * a.opt(i) gives null for an index outside the array, which is reported as not found. An
     * element holding JSON null fails the String check instead.
     */
    protected String getString(final JSONArray a, final int i) throws JSONException {
        final var v = a.opt(i);
        if (v == null) {
            throw new JSONException("JSONArray[" + i + "] not found.");
        }
        if (v instanceof String) {
            return (String) v;
        }
        throw new JSONException("JSONArray[" + i + "] is not a String.");
    }

    protected int getInt(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an Integer.");
    }

    protected long getLong(final JSONObject o, final String key) throws JSONException {
        final var v = opt(o, key);
        if (v == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        // An Integer is widened, so a number stored as Integer 42 returns 42L.
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Long.");
    }

    /**
     * Returns {@code null} if the key is absent.
     */
    protected Object opt(final JSONObject o, final String key) {
        // A null key is rejected here with NullPointerException before the lookup.
        Objects.requireNonNull(key);
        final var v = o.opt(key);
        // Absent keys, JSONObject.NULL and JSONObject.EXPLICIT_NULL all become null, so every
        // helper built on opt treats JSON null exactly like a missing key.
        if (v == null || JSONObject.NULL.equals(v) || JSONObject.EXPLICIT_NULL.equals(v)) {
            return null;
        }
        return v;
    }

    /**
     * Throw an exception if the string is empty or contains spurious whitespace.
     */
    protected void checkDeserializedString(final String label, final String input) throws MessageDeserializationException {
        Objects.requireNonNull(label);
        // input must not be null, because length() throws NullPointerException on null.
        final int len = input.length();
        if (len == 0) {
            throw new MessageDeserializationException(label + " empty");
        }
        // Only the first and last characters are tested, and any char up to ' ' (space and all
        // control characters) fails. For example, " id" and "id\n" fail while "a b" passes. For a
        // single character, both tests look at the same char.
        if (input.charAt(0) <= ' ' || input.charAt(len - 1) <= ' ' ) {
            throw new MessageDeserializationException(label + " contains spurious whitespace");
        }
    }

    /**
     * Throw an exception if the string is empty or contains spurious whitespace.
     */
    protected void checkSerializedString(final String label, final String input) {
        Objects.requireNonNull(label);
        final int len = input.length();
        if (len == 0) {
            throw new IllegalArgumentException(label + " is empty");
        }
        // Applies the same rule as checkDeserializedString but throws the unchecked
        // IllegalArgumentException, so callers need not declare it.
        if (input.charAt(0) <= ' ' || input.charAt(len - 1) <= ' ' ) {
            throw new IllegalArgumentException(label + " contains spurious whitespace");
        }
    }

}
