/*
 * Pairs a plugin type with an ordered list of property groups, hands the groups out only as
 * copies, and compares extensions by type alone.
 */
package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class PluginExtension implements Extension {
    private final PluginType type;
    /**
     * Keeps insertion order; duplicates and nulls are accepted because add does no checks.
     */
    private final List<PluginPropertyGroup> propertyGroupList = new ArrayList<PluginPropertyGroup>();

    public PluginExtension(PluginType type) {
        this.type = type;
    }

    /**
     * @return the type
     */
    public PluginType getType() {
        return type;
    }


    public void addPropertyGroup(PluginPropertyGroup propertyGroup) {
        propertyGroupList.add(propertyGroup);
    }
    
    public List<PluginPropertyGroup> getPropertyGroups() {
        // A new list each call, so callers cannot add or remove groups here, though the group
        // objects themselves are shared.
        return new ArrayList<PluginPropertyGroup>(propertyGroupList);
    }

    public boolean apiEquals(Extension extension) {
        // Starts true, so a null or any non-PluginExtension argument counts as API-equal.
        boolean apiEquals = true;
        if (extension instanceof PluginExtension) {
            PluginExtension pluginExtension = (PluginExtension) extension; 
            // ObjectUtils.equals counts two null types as equal and one null as unequal; property
            // groups play no part.
            apiEquals = ObjectUtils.equals(getType(), pluginExtension.getType());
        }
        return apiEquals;
    }
}
