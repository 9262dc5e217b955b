package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.builder.EqualsBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the server plugin definition of a property within a 
 * plugin property group.
 *
 */
public class PropertyGroupProperty {
    
    private String name;
    private boolean required;
    /**
     * May be null when passed in through the constructor. addAllowedValue creates the list on
     * first use.
     */
    private List<SelectValue> allowedValues;
    private PropertyGroupPropertyUI propertyUI;
    
    public PropertyGroupProperty(String name, boolean required,
            List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Returns the list itself, not a copy, so callers can change it.
     */
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }

    public PropertyGroupPropertyUI getPropertyUI() {
        return propertyUI;
    }

    public void setPropertyUI(PropertyGroupPropertyUI propertyUI) {
        this.propertyUI = propertyUI;
    }

    @Override
    public String toString() {
        return "PluginProperty(" + name + ", " + required + ")";
    }

    public void addAllowedValue(SelectValue value) {
        if (this.allowedValues == null) {
            this.allowedValues = new ArrayList<SelectValue>();
        }
        // Skips a value already present according to SelectValue.equals.
        if (!this.allowedValues.contains(value)) {
            this.allowedValues.add(value);
        }
    }

    /**
     * Compares every field by reflection, including allowedValues and propertyUI.
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    /**
     * Checks if the given property group property is compatible with this property group property
     * based on the API contract. This method checks if properties have the same required
     * value, the same allowed values and the same UI type. If these are equivalent then the
     * property is compatible. 
     * 
     */
    public boolean apiEquals(PropertyGroupProperty that) {
        // A null allowedValues list counts as empty, and the UI is compared only when this side has
        // one.
        boolean result = isRequired() == that.isRequired();
        
        if (result) {
            // check if the allowed values are the same. 
            Set<String> thisValues = new HashSet<String>();
            // Only getValue strings are compared, so order and repeats are ignored: [a, b] and [b,
            // a, a] match.
            if (this.allowedValues != null) {
                for (SelectValue val : this.allowedValues) {
                    thisValues.add(val.getValue());
                }
            }
            Set<String> thatValues = new HashSet<String>();
            if (that.allowedValues != null) {
                for (SelectValue val : that.allowedValues) {
                    thatValues.add(val.getValue());
                }
            }
            
            result = thisValues.equals(thatValues);
        }
        
        if (result && this.propertyUI != null) {
            // Only the UI type is compared here.
            result = this.propertyUI.apiEquals(that.propertyUI);
        }

        return result;
    }
}
