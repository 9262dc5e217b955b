/*
 * Wraps Jettison lookups so that a missing or JSON-null member reads as null. A member that cannot
 * be read as the requested type throws an unchecked IllegalArgumentException with the
 * JSONException as its cause.
 */
package com.torrotix.commons.webext.util;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads optional members of submitted JSON: each getter gives null when the key is missing or
 * null.
 */
public class JSONUtilities {

    public static String getStringFromJsonObject(JSONObject json, String key) {
        try {
            // isNull is true both for an absent key and for an explicit null, so the typed getter
            // runs only on a present value.
            return json.isNull(key) ? null : json.getString(key);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Boolean getBooleanFromJsonObject(JSONObject json, String key) {
        try {
            // Returns a boxed Boolean, so the null for an absent member does not need a separate
            // signature.
            return json.isNull(key) ? null : json.getBoolean(key);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject json, String key) {
        try {
            return json.isNull(key) ? null : json.getJSONArray(key);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
