package com.torrotix.air.plugin_command.properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import com.torrotix.air.plugin_command.Extensible;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is a representation of a plugin's command's property.
 */
public class PluginCommandProperty implements Extensible {

    private String name;

    private boolean required;

    private List<SelectValue> allowedValues;

    private Extension extension;

    /**
     * Constructor.
     * @param name
     * @param required
     * @param allowedValues
     */
    public PluginCommandProperty(String name, boolean required,
                                 List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        // allowedValues may be null. addAllowedValue then creates the list, and getAllowedValues
        // returns null until then.
        this.allowedValues = allowedValues;
    }


    /**
     * Gets the name of the given property.
     * @return the name of the given property.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if this property is required.
     * @return true if this property is required.
     */
    public boolean isRequired() {
        return required;
    }


    /**
     * Add a value to the internal list of allowed values
     * @param value of allowed value
     */
    public void addAllowedValue(SelectValue value) {
        if (allowedValues == null) {
            allowedValues = new ArrayList<SelectValue>();
        }

        // Duplicates, as judged by SelectValue.equals, are skipped.
        if (!allowedValues.contains(value)) {
            allowedValues.add(value);
        }
    }


    /**
     * Get a list of allowed values for the property
     * @return list of allowed values
     */
    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }


    /**
     * Gets this property's extensions.
     *
     * @return null if does not exist
     */
    public Extension getExtension() {
        return extension;
    }


    /**
     * Sets this property's extensions.
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }


    @Override
    public String toString() {
        return "PluginProperty(" + name + ", " + required + ")";
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }


    /**
     * Two properties are API compatible when their required flags match, both or neither have
     * allowed values, and the allowed value strings match. Names are not compared, since Command
     * pairs properties by name.
     */
    public boolean apiEquals(PluginCommandProperty that) {
        boolean result = this.isRequired() == that.isRequired();

        // A null list and an empty list count as different.
        if (that.allowedValues == null && this.allowedValues != null
                || that.allowedValues != null && this.allowedValues == null) {
            result = false;
        }

        if (result && that.allowedValues != null && this.allowedValues != null) {
            Set<String> thisValues = new HashSet<String>();
            for (SelectValue val : allowedValues) {
                thisValues.add(val.getValue());
            }
            Set<String> thatValues = new HashSet<String>();
            for (SelectValue val : that.allowedValues) {
                thatValues.add(val.getValue());
            }

            // Only value strings are compared, as sets, so order and repeated values do not
            // matter.
            result = thisValues.equals(thatValues);
        }

        // The extension is checked only when this property has one.
        if (result && extension != null) {
            result = extension.apiEquals(that.extension);
        }

        return result;
    }
}
