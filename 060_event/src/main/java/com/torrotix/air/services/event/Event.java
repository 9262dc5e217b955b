package com.torrotix.air.services.event;

import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Something that happened, described by its JSON properties. Subclasses fill the properties.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private JSONObject properties = new JSONObject();

    public Event() {
    }

    /**
     * An event with the given properties, e.g. one received as JSON text.
     */
    public Event(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    /**
     * @return the property as text, or null when it is missing or null.
     */
    public String getString(String key) {
        try {
            return properties.isNull(key) ? null : properties.getString(key);
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
