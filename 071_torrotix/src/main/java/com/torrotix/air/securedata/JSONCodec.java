/*
 * Serializes a Jettison JSONObject to the UTF-8 bytes of its text and parses such bytes back,
 * throwing JSONException when the text is not a JSON object.
 */
package com.torrotix.air.securedata;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONCodec {

    public byte[] encode(JSONObject data) {
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject decode(byte[] data) throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
