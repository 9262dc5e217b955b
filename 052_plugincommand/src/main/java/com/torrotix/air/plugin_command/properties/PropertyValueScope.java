package com.torrotix.air.plugin_command.properties;

import java.util.Map;
import java.util.Properties;

/**
 * Property values of one scope (step input, step environment, process environment); a name not
 * set here is looked up in the parent scope.
 */
public class PropertyValueScope {

    private final Properties properties = new Properties();
    private PropertyValueScope parent;

    public PropertyValueScope(Properties properties) {
        this.properties.putAll(properties);
    }

    public PropertyValueScope(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    public void setParent(PropertyValueScope parent) {
        this.parent = parent;
    }

    public String get(String name) {
        String result = properties.getProperty(name);
        if (result == null && parent != null) {
            result = parent.get(name);
        }
        return result;
    }

    public void put(String name, String value) {
        properties.setProperty(name, value);
    }

    /** The values set in this scope only. */
    public Properties getCurrentProperties() {
        Properties result = new Properties();
        result.putAll(properties);
        return result;
    }

    /** The values of this scope and its parents; this scope's values win. */
    public Properties getAllProperties() {
        Properties result = parent == null ? new Properties() : parent.getAllProperties();
        result.putAll(properties);
        return result;
    }
}
