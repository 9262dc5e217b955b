/*
 * Holds a property's name, required flag, optional list of allowed values and an attached
 * extension. It offers two notions of equality: equals compares every field by reflection, while
 * apiEquals ignores the name and compares the required flag, the allowed value strings as sets,
 * and the extension. addAllowedValue creates the list on first use and appends only values not
 * already present.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.Extensible;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.builder.EqualsBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Value Object for plugin process properties
 */
public class PluginCommandProperty implements Extensible {
  
    private String name;
    private boolean required;
    /**
     * May be null until addAllowedValue runs; the constructor stores the caller's list reference
     * itself, so later additions go into that same list.
     */
    private List<SelectValue> allowedValues;
    
    private Extension extension;
    
    public PluginCommandProperty(String name, 
                          boolean required, 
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

    public void addAllowedValue(SelectValue value) {
        if (allowedValues == null) {
            allowedValues = new ArrayList<SelectValue>();
        }
        // Membership uses SelectValue.equals, so adding an equal value twice leaves one entry.
        if (allowedValues.contains(value) == false) {
            allowedValues.add(value);
        }
    }
    
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }

    @Override
    public Extension getExtension() {
        return extension;
    }
    
    @Override
    public void setExtension(Extension extension) {
        this.extension = extension;
    }
  
    public String toString() {
        return "PluginProperty(" + name + ", " + required + ")";
    }
    
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
    
    /**
     * The argument must be non-null, since its required flag is read at once. Values are compared
     * by getValue as sets, so order and repeats do not matter: [a, b, a] matches [b, a]. One list
     * null and the other not gives false; both null passes this step.
     */
    public boolean apiEquals(PluginCommandProperty that) {
        boolean result = this.isRequired() == that.isRequired();
        
        // Compare enum sets, noticing if either one is null before determining the name set of each one.
        if ((that.allowedValues == null && this.allowedValues != null) 
                || (that.allowedValues != null && this.allowedValues == null)) {
            result = false;
        }
        if (result == true && that.allowedValues != null && this.allowedValues != null) {
            Set<String> thisValues = new HashSet<String>();
            for (SelectValue val : this.allowedValues) { 
                thisValues.add(val.getValue());
            }
            Set<String> thatValues = new HashSet<String>();
            for (SelectValue val : that.allowedValues) { 
                thatValues.add(val.getValue());
            }
            result = thisValues.equals(thatValues);
        }
        
        // Compare the sub-extension, if it is present
        if(result == true && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }
        
        return result;
    }
}
