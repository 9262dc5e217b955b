package com.torrotix.air.property.prop_def.parser;

import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Reads allowed values from JSON. The base path (dot separated, e.g. "data.items") leads to the
 * array of entries; in each entry the value path and label path lead to value and label. An empty
 * path means the item itself; without a label path the label is the value.
 */
public class JsonParser {

    public static List<PropDefAllowedValue> parseJson(String data, HttpPropInfo info)
    throws JSONException {
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        Object items = select(new JSONTokener(data).nextValue(), info.getBasePath());
        JSONArray array = items instanceof JSONArray ? (JSONArray) items : new JSONArray().put(items);
        for (int i = 0; i < array.length(); i++) {
            Object value = select(array.get(i), info.getValuePath());
            if (value != null && value != JSONObject.NULL) {
                Object label = StringUtil.isEmpty(info.getLabelPath()) ? value : select(array.get(i), info.getLabelPath());
                String labelString = label == null || label == JSONObject.NULL ? value.toString() : label.toString();
                result.add(new PropDefAllowedValue(info.getPropDef(), value.toString(), labelString));
            }
        }
        return result;
    }

    private static Object select(Object node, String path) {
        if (!StringUtil.isEmpty(path)) {
            for (String step : path.split("\\.")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(step) : null;
            }
        }
        return node;
    }
}
