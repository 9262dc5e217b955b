/*
 * Typed field readers for Jettison JSON objects and arrays, for the serializers that extend this
 * class. The opt readers turn a missing or JSON-null field into a default of null, false or 0. The
 * get readers throw JSONException when the field is absent. Both kinds throw JSONException when
 * the value has the wrong Java type instead of converting it, so the string "5" is rejected where
 * an int is expected. Each reader that takes a String name dereferences it first, so a null name
 * fails before the JSON is read.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 *
 * NOT PUBLIC
 * Functions common to only some serializers.
 */
abstract class TypeSerializerCommon<T> implements TypeSerializer<T> {
    protected String optString(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        // isNull is true both for an absent key and for an explicit JSON null, so both return null
        // and the caller cannot tell them apart.
        if (o.isNull(name)) {
            return null;
        }

        Object ret = o.opt(name);
        // There is no coercion: a number or boolean stored under this key is an error, not
        // converted to text.
        if (ret instanceof String) {
            return (String) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not a String."
        );
    }

    protected boolean optBoolean(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        if (o.isNull(name)) {
            // An absent or null field reads as false, the same as an explicit false value.
            return false;
        }

        Object ret = o.opt(name);
        if (ret instanceof Boolean) {
            return (Boolean) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not a Boolean."
        );
    }

    protected int optInt(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        if (o.isNull(name)) {
            return 0;
        }

        Object ret = o.opt(name);
        // Only an Integer passes, so a value held as Long or Double is rejected, even 3.0.
        if (ret instanceof Integer) {
            return (Integer) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not an Integer."
        );
    }

    protected boolean getBoolean(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        Object ret = o.opt(name);
        // Unlike the opt readers, only a truly absent key throws here. An explicit JSON null comes
        // back from opt as JSONObject.NULL, skips this check and is reported as the wrong type
        // below.
        if (ret == null) {
            throw new JSONException(
                "JSONObject[" + JSONObject.quote(name) + "] not found."
            );
        }
        if (ret instanceof Boolean) {
            return (Boolean) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not a Boolean."
        );
    }

    protected String getString(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        Object ret = o.opt(name);
        if (ret == null) {
            throw new JSONException(
                "JSONObject[" + JSONObject.quote(name) + "] not found."
            );
        }
        if (ret instanceof String) {
            return (String) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not a String."
        );
    }

    protected String getString(JSONArray o, int name)
            throws JSONException {
        // opt returns null for an index outside the array, so index 5 in a 3-element array reports
        // not found instead of throwing an index exception.
        Object ret = o.opt(name);
        if (ret == null) {
            throw new JSONException(
                "JSONArray[" + name + "] not found."
            );
        }
        if (ret instanceof String) {
            return (String) ret;
        }

        throw new JSONException(
            "JSONArray[" + name + "] is not a String."
        );
    }

    protected int getInt(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        Object ret = o.opt(name);
        if (ret == null) {
            throw new JSONException(
                "JSONObject[" + JSONObject.quote(name) + "] not found."
            );
        }
        if (ret instanceof Integer) {
            return (Integer) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not an Integer."
        );
    }

    protected long getLong(JSONObject o, String name)
    throws JSONException {
        name.getClass();  // throws NullPointerException

        Object ret = o.opt(name);
        if (ret == null) {
            throw new JSONException(
                "JSONObject[" + JSONObject.quote(name) + "] not found."
            );
        }
        // Either width is accepted: an Integer such as 42 widens to 42L, so small numbers stored
        // as Integer still read as long.
        if (ret instanceof Integer) {
            return (Integer) ret;
        }
        if (ret instanceof Long) {
            return (Long) ret;
        }

        throw new JSONException(
            "JSONObject[" + JSONObject.quote(name) + "] is not a Long."
        );
    }
}
