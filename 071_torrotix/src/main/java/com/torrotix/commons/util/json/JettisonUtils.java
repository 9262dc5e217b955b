/*
 * Reads typed values out of Jettison JSONObject and JSONArray instances with strict type checks in
 * place of Jettison's own coercion. Every accessor first goes through one of the opt methods,
 * which map the JSON null sentinels to Java null, so an absent key and a null value look the same.
 * The get variants then throw a JSONException for that null, and the opt variants return a default
 * of 0, false or null. A shared decode helper per type throws when the value has any other runtime
 * class.
 */
package com.torrotix.commons.util.json;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JettisonUtils {

    /**
     * Throws "not found" for a missing key or a JSON null; any non-Integer value, such as a Long
     * or a String holding digits, fails in decodeObjectInt.
     */
    public int getInt(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return decodeObjectInt(obj, key);
    }
    
    /**
     * Defaults to 0 only for a missing or null value; a present value of the wrong type still
     * throws.
     */
    public int optInt(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            return 0;
        }
        return decodeObjectInt(obj, key);
    }
    
    /**
     * Accepts only Integer, with no widening or parsing, so 3.0 or "3" is rejected.
     */
    private int decodeObjectInt(Object obj, String key) throws JSONException {
        if (obj instanceof Integer) {
            return (int) obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an Integer.");
        }
    }

    public boolean getBoolean(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return decodeObjectBoolean(obj, key);
    }
    
    public boolean optBoolean(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            return false;
        }
        return decodeObjectBoolean(obj, key);
    }
    
    /**
     * Unlike optBoolean, defaults to false only when the key is absent; a key present with a JSON
     * null reaches decodeObjectBoolean with null, which fails the instanceof test and throws "is
     * not a Boolean".
     */
    public boolean optBooleanNotNull(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null && !jObj.has(key)) {
            return false;
        }
        return decodeObjectBoolean(obj, key);
    }
    
    private boolean decodeObjectBoolean(Object obj, String key) throws JSONException {
        if (obj instanceof Boolean) {
            return (boolean) obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Boolean.");
        }
    }
    
    public String getString(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return decodeObjectString(obj, key);
    }
    
    /**
     * Returns null for both a missing key and a JSON null, so callers cannot tell them apart.
     */
    public String optString(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            return null;
        }
        return decodeObjectString(obj, key);
    }
    
    private String decodeObjectString(Object obj, String key) throws JSONException {
        if (obj instanceof String) {
            return (String) obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a String.");
        }
    }
    
    public JSONArray getArray(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an array.");
        }
    }
    
    /**
     * Index checks happen in opt, so -1 throws "is not a valid index" and length() throws "is out
     * of range", both before the null test here.
     */
    public JSONObject getObject(JSONArray jArray, int index) throws JSONException {
        Object obj = opt(jArray, index);
        if (obj == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        else {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
    }

    public JSONObject getObject(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return decodeObjectObject(obj, key);
    }
    
    public JSONObject optObject(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            return null;
        }
        return decodeObjectObject(obj, key);
    }
    
    private JSONObject decodeObjectObject(Object obj, String key) throws JSONException {
        if(obj instanceof JSONObject){
            return (JSONObject)obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONObject.");
        }
    }

    /**
     * Same bounds and null handling as getObject on arrays, but requires a String element.
     */
    public String getString(JSONArray jsonArray, int index) throws JSONException {
        Object obj = opt(jsonArray, index);
        if (obj == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        if (obj instanceof String) {
            return (String) obj;
        } else {
            throw new JSONException("JSONArray[" + index + "] is not a String.");
        }
    }

    /**
     * The getClass call makes a null key fail with NullPointerException before the lookup.
     */
    public Object opt(JSONObject jObj, String key) {
        key.getClass();
        Object obj = jObj.opt(key);
        return decodeNull(obj);
    }
    
    /**
     * Bounds are checked here rather than left to Jettison, so an out-of-range index throws
     * instead of yielding null.
     */
    public Object opt(JSONArray jArray, int index) throws JSONException {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] is not a valid index.");
        }
        if (index >= jArray.length()) {
            throw new JSONException("JSONArray[" + index + "] is out of range.");
        }
        Object obj = jArray.opt(index);
        return decodeNull(obj);
    }
    
    /**
     * Compares by identity against both sentinel objects, so only those exact instances become
     * null.
     */
    private Object decodeNull(Object obj) {
        if (obj == JSONObject.NULL || obj == JSONObject.EXPLICIT_NULL) {
            return null;
        }
        else {
            return obj;
        }
    }

    public long getLong(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        return decodeObjectLong(obj, key);
    }
    
    public long optLong(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null) {
            return 0;
        }
        return decodeObjectLong(obj, key);
    }
    
    /**
     * Same rule as optBooleanNotNull: an absent key gives 0, but an explicit JSON null throws "is
     * not a Long".
     */
    public long optLongNotNull(JSONObject jObj, String key) throws JSONException {
        Object obj = opt(jObj, key);
        if (obj == null && !jObj.has(key)) {
            return 0;
        }
        return decodeObjectLong(obj, key);
    }
    
    /**
     * Widens Integer to long, so a value parsed as Integer 5 returns 5L; Double or String values
     * throw.
     */
    private long decodeObjectLong(Object obj, String key) throws JSONException {
        if(obj instanceof Integer){
            return (Integer)obj;
        } else if (obj instanceof Long) {
            return (long)obj;
        } else {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Long.");
        }
    }
}
