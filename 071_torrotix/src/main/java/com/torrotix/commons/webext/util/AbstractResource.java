/*
 * Turns entities into Jettison JSON from parts that a subclass provides. toJSON starts from the
 * basic object and merges the linked and extended parts into it as the requested output types ask,
 * or returns only the export form when EXPORT is among them. The collection overload maps each
 * element through the single-object method. Subclasses must supply getBasicJSON; the other parts
 * default to empty objects or, for export, to the basic form, and JSON input is rejected unless
 * setValuesFromJSON is overridden.
 */
package com.torrotix.commons.webext.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the REST resources that write an entity as JSON. Subclasses give the parts; toJSON joins
 * the parts the output types ask for (see JSONOutputType). No type means BASIC.
 */
public abstract class AbstractResource<T> {

    protected abstract JSONObject getBasicJSON(T obj) throws Exception;

    protected JSONObject getLinkedJSON(T obj) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExtendedJSON(T obj) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExportJSON(T obj) throws Exception {
        return getBasicJSON(obj);
    }

    public void setValuesFromJSON(T obj, JSONObject json) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " takes no JSON input.");
    }

    /**
     * @return the JSON of the object, or null for a null object.
     */
    public JSONObject toJSON(T obj, JSONOutputType... outputTypes) throws Exception {
        JSONObject result = null;
        if (obj != null) {
            List<JSONOutputType> types = Arrays.asList(outputTypes);
            // EXPORT takes precedence over any other types passed with it.
            if (types.contains(JSONOutputType.EXPORT)) {
                result = getExportJSON(obj);
            }
            else {
                result = getBasicJSON(obj);
                // ALL, or LINKED and EXTENDED together, yields basic plus linked plus extended.
                // With no types, only the basic part is returned.
                boolean all = types.contains(JSONOutputType.ALL);
                if (all || types.contains(JSONOutputType.LINKED)) {
                    // Merging writes into the basic object itself. A key present in several parts
                    // ends with the value of the last part merged, so extended overrides linked
                    // and both override basic.
                    merge(result, getLinkedJSON(obj));
                }
                if (all || types.contains(JSONOutputType.EXTENDED)) {
                    merge(result, getExtendedJSON(obj));
                }
            }
        }
        return result;
    }

    public JSONArray toJSON(Collection<T> objs, JSONOutputType... outputTypes) throws Exception {
        JSONArray result = new JSONArray();
        for (T obj : objs) {
            // A null element gives null from toJSON, and that null is put into the array.
            result.put(toJSON(obj, outputTypes));
        }
        return result;
    }

    private void merge(JSONObject target, JSONObject source) throws Exception {
        // keys() returns a raw Iterator, hence the cast to String.
        Iterator<?> keys = source.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            target.put(key, source.get(key));
        }
    }
}
