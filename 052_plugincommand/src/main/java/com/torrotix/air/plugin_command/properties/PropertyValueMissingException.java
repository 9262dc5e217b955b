/*
 * Checked exception that carries the required step properties lacking a value; its message lists
 * them through the list's toString.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Required step properties that have no value.
 */
public class PropertyValueMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final List<PluginCommandProperty> propertiesWithNoValues;

    public PropertyValueMissingException(List<PluginCommandProperty> propertiesWithNoValues) {
        super("Required properties have no value: " + propertiesWithNoValues);
        // Copies the list so that the caller's later changes to its own list do not alter what the
        // getter returns.
        this.propertiesWithNoValues = new ArrayList<PluginCommandProperty>(propertiesWithNoValues);
    }

    /**
     * Returns the stored copy itself, not a further copy.
     */
    public List<PluginCommandProperty> getListOfPluginPropertiesWithNoValues() {
        return propertiesWithNoValues;
    }
}
