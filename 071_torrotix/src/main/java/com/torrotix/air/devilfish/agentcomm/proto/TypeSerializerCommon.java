/*
 * Base for TypeSerializer implementations that supplies JSON field accessors and string checks.
 * Each accessor forwards to the single JettisonUtils created in the constructor and reached
 * through getJettisonUtils, so a subclass overriding that getter changes every accessor at once.
 * The two check methods apply the same rule and differ only in the exception: a checked
 * MessageDeserializationException for incoming data and an IllegalArgumentException for outgoing
 * data.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.commons.util.json.JettisonUtils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An abstract class that has some common serialization methods.
 */
abstract class TypeSerializerCommon<T> implements TypeSerializer<T> {
    
    /**
     * Created once per serializer instance and never reassigned.
     */
    private final JettisonUtils jettisonUtils;
    
    
    protected TypeSerializerCommon() {
        jettisonUtils = new JettisonUtils();
    }
    
    
    protected String optString(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().optString(o, key);
    }
    
    protected boolean optBoolean(JSONObject jsonObject, String key)
            throws JSONException {
        return getJettisonUtils().optBoolean(jsonObject, key);
    }
    
    protected int optInt(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().optInt(o, key);
    }
    
    protected boolean getBoolean(JSONObject jsonObject, String key)
            throws JSONException {
        return getJettisonUtils().getBoolean(jsonObject, key);
    }
    
    protected String getString(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().getString(o, key);
    }
    
    protected JSONArray getArray(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().getArray(o, key);
    }
    
    
    protected JSONObject getObject(JSONObject o, String key)
        throws JSONException
    {
        return getJettisonUtils().getObject(o, key);
    }
    
    
    protected JSONObject optObject(JSONObject o, String key)
        throws JSONException
    {
        return getJettisonUtils().optObject(o, key);
    }
    
    
    protected String getString(JSONArray jsonArray, int i)
            throws JSONException {
        return getJettisonUtils().getString(jsonArray, i);
    }
    
    protected int getInt(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().getInt(o, key);
    }
    
    protected long getLong(JSONObject o, String key)
            throws JSONException {
        return getJettisonUtils().getLong(o, key);
    }
    

    protected JettisonUtils getJettisonUtils() {
        return jettisonUtils;
    }
    
    
    /**
     * Checks a string that's part of a deserialized message.
     */
    protected void checkDeserializedString(String label, String s)
            throws MessageDeserializationException {
        // A null label is rejected outright, and a null s fails with NullPointerException at
        // s.length().
        if (label == null) {
            throw new NullPointerException();
        }
        int len = s.length();
        // This check must come before the charAt calls, which would throw
        // StringIndexOutOfBoundsException on an empty string.
        if (len == 0) {
            throw new MessageDeserializationException(label + " empty");
        }
        // Only the first and last characters are tested, and each must be above the space
        // character (code 32), so inner whitespace is allowed. For example "a b" passes, while "
        // ab" and "ab\n" fail, as does any string with a leading or trailing control character.
        if (s.charAt(0) > ' ' && s.charAt(len - 1) > ' ') {
            return;
        }
        throw new MessageDeserializationException(label + " contains spurious whitespace");
    }
    
    /**
     * Checks a string that's part of a serialized message.
     * If the string is not valid an {@link IllegalArgumentException}
     * will be thrown.
     *
     * @param label a string that describes the string being checked.
     * @param s the string to check.
     */
    protected void checkSerializedString(String label, String s) {
        // Same rule as checkDeserializedString: a null label throws, a null s throws at
        // s.length(), and empty strings or strings with edge whitespace are refused.
        if (label == null) {
            throw new NullPointerException();
        }
        int len = s.length();
        if (len == 0) {
            throw new IllegalArgumentException(label + " is empty");
        }
        if (s.charAt(0) > ' ' && s.charAt(len - 1) > ' ') {
            return;
        }
        throw new IllegalArgumentException(label + " contains spurious whitespace");
    }

}
