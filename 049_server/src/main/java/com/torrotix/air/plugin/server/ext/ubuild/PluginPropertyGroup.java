package com.torrotix.air.plugin.server.ext.ubuild;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model of how plugin properties are organized into property groups.
 */
public class PluginPropertyGroup implements Extension {
    
    private String name;
    private String description;
    private ValidationScript validationScript;
    
    final PropertyGroupType type;
    final List<PropertyGroupProperty> propertyList = new ArrayList<PropertyGroupProperty>();
    
    /**
     * Construct a plugin property group
     * @param type the type of the property group
     */
    public PluginPropertyGroup(PropertyGroupType type) {
        this.type = type;
    }

    /**
     * Sets the name of the property group
     * @param name name of the group
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets description for this property group
     * @param desc new description
     */
    public void setDescription(String desc) {
        this.description = desc;
    }
    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the validation script of this property group
     * @param validationScript the script
     */
    public void setValidationScript(ValidationScript validationScript) {
        this.validationScript = validationScript;
    }
    
    /**
     * @return the validation script, null if the group has none
     */
    public ValidationScript getValidationScript() {
        return validationScript;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the type
     */
    public PropertyGroupType getType() {
        return type;
    }

    /**
     * Get the list (as a copy) of PluginProperty objects.
     * The list is a copy of the internal one, so modifying it won't change the plugin property set.
     * @return A list of the property objects for the plugin.
     */
    public List<PropertyGroupProperty> getProperties() {
        return new ArrayList<PropertyGroupProperty>(this.propertyList);
    }
    
    /**
     * Get a property of this group with a given name.
     * @param name the name of the property
     * @return the property, or null if it does not exist in this group.
     */
    public PropertyGroupProperty getProperty(String name) {
        // name must not be null. When names repeat, the first property added wins.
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
     * Add a property definition to the set.
     * @param property
     */
    public void addProperty(PropertyGroupProperty property) {
        // Duplicate names are not rejected; getProperty then returns the earliest one.
        this.propertyList.add(property);
    }

    /**
     * Name, description and type of the group are not compared, only its properties. Any argument
     * that is not a PluginPropertyGroup, including null, counts as equal.
     */
    public boolean apiEquals(Extension extension) {
        boolean result = true;
        
        if (extension instanceof PluginPropertyGroup) {
            PluginPropertyGroup pluginPropertyGroup = (PluginPropertyGroup)extension;
            
            // check that both have the exact same set of properties
            Set<String> thisPropNames = new HashSet<String>();
            for (PropertyGroupProperty thisProp : this.getProperties()) {
                thisPropNames.add(thisProp.getName());
            }
            
            Set<String> thatPropNames = new HashSet<String>();
            for (PropertyGroupProperty thatProp : pluginPropertyGroup.getProperties()) {
                thatPropNames.add(thatProp.getName());
            }
            
            // Sets drop order and duplicates, so names [a, a, b] and [b, a] count as equal here.
            result = thisPropNames.equals(thatPropNames);
            
            if (result) {
                // Each property is paired by name with the other group's first match; with
                // duplicate names, every copy is checked against that single match.
                for (PropertyGroupProperty thisProp : propertyList) {
                    PropertyGroupProperty thatProp = pluginPropertyGroup.getProperty(thisProp.getName());
                    result = thatProp != null && thisProp.apiEquals(thatProp);
                    if (!result) {
                        break;
                    }
                }
            }
        }
        
        return result;
    }
}
