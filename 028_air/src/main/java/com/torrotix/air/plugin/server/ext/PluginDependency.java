/*
 * Value object for a required plugin; equals and hashCode use reflection over pluginId and
 * minVersion, so a null minVersion equals only another null.
 */
package com.torrotix.air.plugin.server.ext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A plugin this plugin needs, optionally at a minimum version.
 */
public class PluginDependency {
    private final String pluginId;
    private final Integer minVersion;

    public PluginDependency(String pluginId, Integer minVersion) {
        this.pluginId = pluginId;
        this.minVersion = minVersion;
    }

    @Override
    public boolean equals(Object o) {
        // reflectionEquals also returns false when o is not of a compatible class.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
