/*
 * Holds a typed group of plugin properties with a name and description, and decides whether two
 * groups expose the same API. Properties are kept in insertion order in a list that only
 * addProperty grows. getProperties hands out a separate list, while getProperty and apiEquals look
 * properties up by name and take the first match.
 */
package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PluginPropertyGroup implements Extension {
    private String name;
    private String description;

    /**
     * Set only by the constructor; apiEquals compares neither this nor the name or description.
     */
    final PropertyGroupType type;

    final List<PropertyGroupProperty> propertyList = new ArrayList<>();

    public PluginPropertyGroup(PropertyGroupType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return name;
    }

    public PropertyGroupType getType() {
        return this.type;
    }

    public List<PropertyGroupProperty> getProperties() {
        // make a shallow copy of the property list
        return new ArrayList<PropertyGroupProperty>(propertyList);
    }

    /**
     * Scans linearly in insertion order, so when names repeat the earliest added property wins;
     * returns null when nothing matches, and a null name throws NullPointerException as soon as
     * there is an element to compare.
     */
    public PropertyGroupProperty getProperty(String name) {
        PropertyGroupProperty matchingProperty = null;
        for (PropertyGroupProperty property : propertyList) {
            if (name.equals(property.getName())) {
                matchingProperty = property;
                break;
            }
        }
        return matchingProperty;
    }

    /**
     * Add a PropertyGroupProperty (without validation of uniqueness across properties within
     * this group).
     * @param property the property to add
     */
    public void addProperty(PropertyGroupProperty property) {
        propertyList.add(property);
    }

    @Override
    public boolean apiEquals(Extension extension) {
        // When the argument is another group, the first pass requires both groups to hold the same
        // set of property names, and the second pass checks each of this group's properties
        // against the other's property of the same name.
        boolean result = true;
        PluginPropertyGroup pluginPropertyGroup = this;

        if (extension instanceof PluginPropertyGroup) {
            pluginPropertyGroup = (PluginPropertyGroup) extension;

            Set<String> thisPropNames = new HashSet<String>();
            for (PropertyGroupProperty thisProp : getProperties()) {
                thisPropNames.add(thisProp.getName());
            }

            Set<String> thatPropNames = new HashSet<String>();
            for (PropertyGroupProperty thatProp : pluginPropertyGroup.getProperties()) {
                thatPropNames.add(thatProp.getName());
            }

            // Set comparison ignores order and repeats, so properties named {a, b, a} here match
            // {b, a} there.
            result = thisPropNames.equals(thatPropNames);
        }

        if (result) {
            for (PropertyGroupProperty thisProp : this.propertyList) {
                PropertyGroupProperty thatProp = pluginPropertyGroup.getProperty(thisProp.getName());
                result = thatProp != null && thisProp.apiEquals(thatProp);
                if (!result) {
                    break;
                }
            }
        }

        return result;
    }
}
