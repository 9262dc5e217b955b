/*
 * Describes how one property group changes in a migration: its name, previous name and type, plus
 * a list of property upgrades and a list of removed property names that callers fill through the
 * add methods. The getters return read-only views over the live lists, so entries added later show
 * through a view that was returned earlier.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The migration of one property group: its renamed and removed properties.
 */
public class PropertyGroupUpgrade {

    private String name;
    private String oldName;
    private String type;
    private List<PropertyUpgrade> properties = new ArrayList<PropertyUpgrade>();
    private List<String> removedProperties = new ArrayList<String>();

    public PropertyGroupUpgrade(String name, String oldName, String type) {
        this.name = name;
        this.oldName = oldName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public String getType() {
        return type;
    }

    /**
     * Entries keep insertion order, and duplicates are not checked.
     */
    public void addPropertyUpgrade(PropertyUpgrade property) {
        properties.add(property);
    }

    public List<PropertyUpgrade> getPropertyUpgradeList() {
        return Collections.unmodifiableList(properties);
    }

    /**
     * Removed names are kept as plain strings, in the order added.
     */
    public void addRemovedProperty(String name) {
        removedProperties.add(name);
    }

    public List<String> getRemovedPropertiesList() {
        return Collections.unmodifiableList(removedProperties);
    }
}
