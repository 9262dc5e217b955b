/*
 * Describes how one command changes in a plugin upgrade step. It records the command's current and
 * previous names, the property upgrades appended through addPropertyUpgrade, and the names of
 * removed properties. Both getters return read-only views over the live lists.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a step in the plugin upgrade from one version to the
 * next.
 */
public class CommandUpgrade {

    private String name;
    private String oldName;
    private List<PropertyUpgrade> properties;
    /**
     * Holds property names in the order they were added. Duplicates are kept.
     */
    private List<String> removedProperties = new ArrayList<String>();

    public CommandUpgrade(String name, String oldName) {
        this.properties = new ArrayList<PropertyUpgrade>();
        
        this.name = name;
        this.oldName = oldName;
    }

    public String getName() {
        return name;
    }
    
    public String getOldName() {
        return oldName;
    }

    public void addPropertyUpgrade(PropertyUpgrade property) {
        properties.add(property);
    }

    public List<PropertyUpgrade> getPropertyUpgradeList() {
        // This is a view, not a snapshot, so properties added later through addPropertyUpgrade
        // show up in it.
        return Collections.unmodifiableList(properties);
    }

    public void addRemovedProperty(String name) {
        removedProperties.add(name);
    }

    public List<String> getRemovedPropertiesList() {
        return Collections.unmodifiableList(removedProperties);
    }
}
