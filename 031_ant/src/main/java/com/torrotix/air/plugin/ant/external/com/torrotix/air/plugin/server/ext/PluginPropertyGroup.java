/*
 * An Extension describing a named group of properties of a fixed PropertyGroupType. Properties are
 * kept in insertion order and looked up by name. apiEquals checks two things in turn: that both
 * groups have the same set of property names, and that each property is API-equal to its
 * same-named counterpart. Name, description and type are not compared.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the definition of a property group: a named set of properties
 * of a given property group type.
 */
public class PluginPropertyGroup 
implements Extension {
    private String name;
    private String description;
    /**
     * The type and propertyList fields are package-private, so classes in the same package can
     * read the list directly without the copy that getProperties makes.
     */
    final PropertyGroupType type;
    
    final List<PropertyGroupProperty> propertyList = 
            new ArrayList<PropertyGroupProperty>();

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
        return new ArrayList<PropertyGroupProperty>(this.propertyList);
    }
    
    public PropertyGroupProperty getProperty(String name) {
        PropertyGroupProperty matchingProperty = null;
        
        // This is a linear scan in list order, so if two properties share a name the first one
        // wins. It returns null when no property matches.
        for (PropertyGroupProperty property : this.propertyList) {
            if (name.equals(property.getName())) {
               matchingProperty = property;
               break;
            }
        }
        
        return matchingProperty;
    }
    
    public void addProperty(PropertyGroupProperty property) {
        this.propertyList.add(property);
    }
    
    @Override
    public boolean apiEquals(Extension extension) {
        boolean result = true;
        
        if (extension instanceof PluginPropertyGroup) {
            PluginPropertyGroup pluginPropertyGroup = (PluginPropertyGroup) extension;
            
            // Comparing names as sets ignores order and duplicates: {a, b} equals {b, a}, and a
            // list with two "a" entries yields the same set as a list with one.
            Set<String> thisPropNames = new HashSet<String>();
            for (PropertyGroupProperty thisProp : getProperties()) {
                thisPropNames.add(thisProp.getName());
            }
            
            Set<String> thatPropNames = new HashSet<String>();
            for (PropertyGroupProperty thatProp : pluginPropertyGroup.getProperties()) {
                thatPropNames.add(thatProp.getName());
            }
            
            // Make sure that the property groups have the same properties. 
            result = thisPropNames.equals(thatPropNames);
        }
        
        // This second pass runs only if the name sets matched. For example, if both groups have
        // {a, b} but b is required on only one side, the first pass gives true and this pass turns
        // the result to false at b.
        if (result && extension instanceof PluginPropertyGroup) {
            PluginPropertyGroup pluginPropertyGroup = (PluginPropertyGroup) extension;
            // Make sure that the property groups have the same properties and that the
            // properties have proper api equivalence. 
            for (PropertyGroupProperty thisProp : this.propertyList) {
                PropertyGroupProperty thatProp = pluginPropertyGroup.getProperty(thisProp.getName());
                // A missing counterpart keeps the result false and stops the loop; the first
                // mismatch ends the comparison.
                result = (thatProp != null) && thisProp.apiEquals(thatProp);
                if (!result) {
                    break;
                }
            }
        }
        
        return result;
    }
}
