/*
 * Immutable label/value pair for a selectable property value; equality and hash use reflection
 * over both fields, so two entries are equal only when label and value both match.
 */
package com.torrotix.air.plugin_command.properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One allowed value of a plugin property: the label shown and the value stored.
 */
public class SelectValue {
    private final String label;
    private final String value;

    public SelectValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
