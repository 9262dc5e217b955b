package com.torrotix.air.plugin.server.ext.ubuild;

import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Plugin Property model for server properties.
 */
public class PropertyGroupProperty {

    private final String name;
    private final boolean required;
    
    private List<SelectValue> allowedValues;
    private PropertyGroupPropertyUI ui;
    
    /**
     * PluginProperty object constructor
     * @param name The name of the prop (name=value)
     * @param required Whether this prop is required or not (false indicates optional)
     * @param allowedValues
     */
    public PropertyGroupProperty(String name, boolean required, List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        // The given list is kept by reference, not copied, so addAllowedValue adds to the caller's
        // list.
        this.allowedValues = allowedValues;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the required
     */
    public boolean isRequired() {
        return required;
    }
    
    /**
     * @return the allowedValues
     */
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }
    
    /**
     * @return the ui
     */
    public PropertyGroupPropertyUI getPropertyUI() {
        return ui;
    }
    
    /**
     * Sets the UI for this property
     * @param ui the ui
     */
    public void setPropertyUI(PropertyGroupPropertyUI ui) {
        this.ui = ui;
    }

    @Override
    public String toString() {
        return "PluginProperty("+this.name+", "+this.required+")";
    }
    
    /**
     * Adds an allowed value for this property
     * @param value value
     */
    public void addAllowedValue(SelectValue value) {
        // The list is created on first use, so a null list from the constructor still accepts
        // values; values already contained are skipped.
        if (this.allowedValues == null) {
            this.allowedValues = new ArrayList<SelectValue>();
        }
        if (!this.allowedValues.contains(value)) {
            this.allowedValues.add(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field by reflection, including ui and allowedValues.
        return EqualsBuilder.reflectionEquals(this, o);
    }
    
    /**
     * Name is not compared; PluginPropertyGroup pairs properties by name beforehand. The required
     * flag, allowed values and UI must all match.
     */
    public boolean apiEquals(PropertyGroupProperty that) {
        boolean result = this.isRequired() == that.isRequired();
        
        if (result) {
            // Only the value strings count, compared as sets: order, duplicates and other
            // SelectValue fields are ignored, and a null list equals an empty one.
            Set<String> thisValues = new HashSet<String>();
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
        
        if (result && this.ui != null) {
            result = this.ui.apiEquals(that.ui);
        }
        
        return result;
    }
}
