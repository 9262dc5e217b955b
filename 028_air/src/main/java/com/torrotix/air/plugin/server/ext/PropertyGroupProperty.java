/*
 * Describes one plugin property: a name, a required flag, an optional list of allowed select
 * values and an optional UI descriptor. Plain equality compares every field, while apiEquals
 * compares only the required flag, the allowed value strings and, when this side has one, the UI.
 */
package com.torrotix.air.plugin.server.ext;

import org.apache.commons.lang.builder.EqualsBuilder;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An individual property for a plugin.
 */
public class PropertyGroupProperty {
    private String name;
    private boolean required;
    /**
     * May be null until addAllowedValue creates a list; the constructor keeps the list it is
     * given.
     */
    private List<SelectValue> allowedValues;
    private PropertyGroupPropertyUI propertyUI;

    public PropertyGroupProperty(String name, boolean required, List<SelectValue> allowedValues) {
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

    /**
     * Skips a value the list already contains, as judged by SelectValue.equals.
     */
    public void addAllowedValue(SelectValue value) {
        if (allowedValues == null) {
            allowedValues = new ArrayList<SelectValue>();
        }
        if (!allowedValues.contains(value)) {
            allowedValues.add(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every field, including name and propertyUI, unlike apiEquals.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    /**
     * Name is ignored. Allowed values become sets of value strings, so order and duplicates don't
     * matter and a null list matches an empty one: [a, b] equals [b, a].
     */
    public boolean apiEquals(PropertyGroupProperty that) {
        boolean result = (this.isRequired() == that.isRequired());
        if (result) {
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
        // If this side has no UI, the other side's UI is never checked.
        if (result && this.propertyUI != null) {
            result = this.propertyUI.apiEquals(that.propertyUI);
        }
        return result;
    }
}
